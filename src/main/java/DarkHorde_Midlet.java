import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the effects and the game canvas, and shows the menu that GameManager
 * draws while paused.
 */
public class DarkHorde_Midlet extends MIDlet {
  boolean soundOn;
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
    this.gameManager.pause();
    Display.getDisplay(this).setCurrent(this.gameManager);
    this.gameManager.start();
  }
}
