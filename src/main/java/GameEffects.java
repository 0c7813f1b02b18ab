import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * Images, sounds and the backlight. Each sound is a short tone of its own, played only while
 * soundOn and not paused.
 */
class GameEffects {
  public boolean soundOn;
  private boolean paused;
  private final MIDlet midlet;

  GameEffects(MIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * The resource image at name, or null when it cannot be read.
   */
  Image getGfx(String name) {
    try {
      return Image.createImage(name);
    }
    catch (IOException iOException) {
      return null;
    }
  }

  void lightsOn() {
    Display.getDisplay(this.midlet).flashBacklight(1000);
  }

  void pause() {
    this.paused = true;
  }

  void resume() {
    this.paused = false;
  }

  void playHit() {
    this.playTone(45, 120, 80);
  }

  void playSwoosh() {
    this.playTone(84, 60, 60);
  }

  void playDoor() {
    this.playTone(40, 90, 70);
  }

  void playCrys() {
    this.playTone(96, 150, 70);
  }

  void playScroll() {
    this.playTone(76, 200, 70);
  }

  /**
   * distance 0..3 tiles: the farther, the softer.
   */
  void playFoot(int distance) {
    this.playTone(30, 40, 60 - distance * 15);
  }

  private void playTone(int note, int duration, int volume) {
    if (!this.soundOn || this.paused) {
      return;
    }
    try {
      Manager.playTone(note, duration, volume);
    }
    catch (MediaException mediaException) {
    }
  }
}
