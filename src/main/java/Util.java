import java.util.Random;

/**
 * Small helpers shared by GameManager and View.
 */
class Util {
  private static final Random random = new Random();

  /**
   * A uniform roll over min..max, both included. A max below min gives min.
   */
  static int getRandomInt(int min, int max) {
    if (max <= min) {
      return min;
    }
    return min + random.nextInt(max - min + 1);
  }
}
