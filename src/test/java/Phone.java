import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a screen, as the program itself starts, and presses
 * the phone's keys. Record stores are files under user.home: start() begins without them,
 * restart() keeps them.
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
    File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
    for (int i = 0; stores != null && i < stores.length; ++i) {
      stores[i].delete();
    }
    return restart();
  }

  static DarkHorde_Midlet restart() throws InterruptedException {
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "DarkHorde_Midlet"});
    Thread.sleep(300);
    return (DarkHorde_Midlet)MIDletBridge.getCurrentMIDlet();
  }

  /** New game from the menu, past the story: level 1 in play at (3,16) facing north. */
  static GameManager newGame() throws InterruptedException {
    GameManager gm = start().gameManager;
    press(FIRE);
    press(FIRE);
    waitFor(() -> gm.status == 2, 2000);
    return gm;
  }

  /** One press and release, then time for the game loop (a frame is 200 ms) to act on it. */
  static void press(int key) throws InterruptedException {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    display.keyReleased(key);
    Thread.sleep(450);
  }

  /** Waits up to ms for the game to reach a state. */
  static boolean waitFor(BooleanSupplier state, long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; !state.getAsBoolean() && System.currentTimeMillis() < end; ) {
      Thread.sleep(100);
    }
    return state.getAsBoolean();
  }

  /** Level as tick() builds it for a new level, with the game loop stopped. */
  static GameManager level(int level) throws InterruptedException {
    GameManager gm = start().gameManager;
    gm.stop();
    Thread.sleep(300);
    gm.gameLevel = (byte)level;
    gm.setupView();
    gm.view.createMap(false);
    return gm;
  }

  /** Fire on the player's tile, as tick() calls checkSpecial after draw()'s getMap. */
  static int use(GameManager gm, int x, int y) {
    gm.view.getMap(gm.direction, x, y);
    return gm.view.checkSpecial(x, y);
  }

  static void press(int key, int times) throws InterruptedException {
    for (int i = 0; i < times; ++i) {
      press(key);
    }
  }
}
