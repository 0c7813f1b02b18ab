import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the effects and the game canvas, and shows the menu that GameManager
 * draws while paused.
 */
public class DarkHorde_Midlet extends MIDlet {
  boolean soundOn;
  boolean inGame;
  GameManager gameManager;

  protected void startApp() {
    if (this.gameManager == null) {
      this.gameManager = new GameManager(this, new GameEffects(this));
      this.gameManager.dict = new Dictionary();
      this.hordeCanvasMenu(this.gameManager.options[0], false);
    } else {
      this.gameManager.start();
    }
  }

  protected void pauseApp() {
    this.gameManager.stop();
  }

  protected void destroyApp(boolean unconditional) {
    if (this.gameManager != null) {
      this.gameManager.stop();
    }
  }

  /**
   * Both callers have stopped the loop. inGame is true while a game is under way.
   */
  void hordeCanvasMenu(boolean cont, boolean inGame) {
    this.inGame = inGame;
    this.gameManager.pause();
    Display.getDisplay(this).setCurrent(this.gameManager);
    this.gameManager.start();
  }

  /**
   * The keys, over the canvas; dismissing it comes back to the menu.
   */
  void showHelp() {
    Alert help = new Alert("Help", "Up/Down: walk. Left/Right: turn. 1/3: step aside. Fire: attack, open doors, use what is here, read the scroll in hand. 7: inventory, map, play. In the inventory fire picks an item and puts it on a slot. Soft keys: menu.", null, AlertType.INFO);
    help.setTimeout(Alert.FOREVER);
    Display.getDisplay(this).setCurrent(help, this.gameManager);
  }
}
