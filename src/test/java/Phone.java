import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a screen, as the program itself starts, with fresh
 * record stores, and presses the phone's keys.
 */
class Phone {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT = -6;
  static final int GAME_A = '1';
  static final int GAME_B = '3';
  static final int GAME_C = '7';

  static DarkHorde_Midlet start() throws InterruptedException {
    Headless.main(new String[] {"--appclassloader", "system", "DarkHorde_Midlet"});
    Thread.sleep(300);
    return (DarkHorde_Midlet)MIDletBridge.getCurrentMIDlet();
  }

  /** One press and release, then time for the game loop (a frame is 200 ms) to act on it. */
  static void press(int key) throws InterruptedException {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    display.keyReleased(key);
    Thread.sleep(450);
  }

  static void press(int key, int times) throws InterruptedException {
    for (int i = 0; i < times; ++i) {
      press(key);
    }
  }
}
