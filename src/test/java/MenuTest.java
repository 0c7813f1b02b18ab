/*
 * Works the menu by keys through Phone: the cursor, sound, help, exit, continue and both saves.
 * start() wipes the record stores, restart() keeps them, so a test can show what a flag or save
 * does after the game starts again. Hidden entries are skipped by the cursor in both directions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
  @Test
  public void theCursorSkipsHiddenEntriesBothWays() throws Exception {
    DarkHorde_Midlet midlet = Phone.start();
    // Help, Sound on, Exit, then New game past the hidden Continue; back up to Exit and Sound on
    Phone.press(Phone.DOWN, 4);
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE);
    assertTrue(midlet.soundOn);
  }

  @Test
  public void soundOnShowsSoundOffAndSurvivesARestart() throws Exception {
    GameManager gm = Phone.start().gameManager;
    // Two downs from New game reach Sound on; choosing it shows Sound off (options[5]) in its
    // place.
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    assertTrue(gm.gameEffects.soundOn);
    assertTrue(gm.options[5]);
    assertFalse(gm.options[6]);
    // The GM_SOUND flag is kept in the record store, so sound is still on after a restart.
    gm = Phone.restart().gameManager;
    assertTrue(gm.gameEffects.soundOn);
    assertTrue(gm.options[5]);
  }

  @Test
  public void helpShowsTheKeysAndComesBackToTheMenu() throws Exception {
    DarkHorde_Midlet midlet = Phone.start();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Displayable help = Display.getDisplay(midlet).getCurrent();
    assertTrue(help instanceof Alert);
    // Dismissing the Alert through the emulator's display access returns to the canvas, which is
    // still the paused menu.
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, help);
    assertTrue(Phone.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.gameManager, 2000));
    assertTrue(midlet.gameManager.isPaused());
  }

  @Test
  public void exitEndsTheApplication() throws Exception {
    DarkHorde_Midlet midlet = Phone.start();
    // Up from New game wraps to Exit, the last entry.
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void continueGoesBackToTheSameScreenAndSpot() throws Exception {
    GameManager gm = Phone.start().gameManager;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    // One step north to (3,15) and 7 to the inventory, status 3, before the soft key opens the
    // menu.
    Phone.press(Phone.UP);
    Phone.press(Phone.GAME_C);
    Phone.press(Phone.SOFT);
    assertTrue(gm.isPaused());
    // the menu silences the sounds, Continue lets them play again
    Field silenced = GameEffects.class.getDeclaredField("paused");
    silenced.setAccessible(true);
    assertTrue(silenced.getBoolean(gm.gameEffects));
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    assertFalse(gm.isPaused());
    assertFalse(silenced.getBoolean(gm.gameEffects));
    // Continue returns to the inventory screen and the spot (3,15), not to a fresh level.
    assertEquals(3, gm.status);
    assertEquals(15, gm.yMap);
  }

  @Test
  public void continueAtAFreshStartGoesOnAtTheLevelAfterTheQuickSave() throws Exception {
    GameManager gm = Phone.start().gameManager;
    // as written at level 1's exit, carrying a sword
    gm.gameLevel = 1;
    gm.status = 6;
    gm.HP = 20;
    gm.invItem[0] = 9;
    // A quick save skips every view field, so no view is needed.
    Settings.storeGame(true, gm, null);
    gm = Phone.restart().gameManager;
    // A quick save at level 1 sets GM_CONT, so Continue shows at the next start.
    assertTrue(gm.options[0]);
    Phone.press(Phone.FIRE);
    final GameManager loaded = gm;
    assertTrue(Phone.waitFor(() -> loaded.status == 2, 2000));
    assertEquals(2, gm.gameLevel);
    // Loading a status 6 save adds one level, and the player is placed at level 2's start (5,10),
    // keeping HP and the carried item.
    assertEquals(5, gm.xMap);
    assertEquals(10, gm.yMap);
    assertEquals(20, gm.HP);
    // The carried item is found again in the new level's item table at the index the slot points
    // to.
    assertEquals(9, gm.view.itemType[gm.invItem[0] - 1]);
  }

  @Test
  public void aSavedGameIsLoadedAfterARestartAtTheSavedSpot() throws Exception {
    GameManager gm = Phone.start().gameManager;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.SOFT);
    // past the hidden Load game to Save game
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertFalse(gm.isPaused());
    assertTrue(gm.options[2]);
    // A step after saving, so the restored yMap of 14 shows the save's spot and not the last one.
    Phone.press(Phone.UP);
    gm = Phone.restart().gameManager;
    // With no quick save Continue stays hidden, and one down from New game reaches Load game.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(2, gm.status);
    assertEquals(1, gm.gameLevel);
    assertEquals(14, gm.yMap);
  }
}
