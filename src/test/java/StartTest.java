/*
 * Checks the first start's paused menu, the range of Util.getRandomInt, and the one-byte-per-key
 * flags Settings keeps in the DUNS store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void firstStartShowsTheMenuOverThePausedCanvas() throws Exception {
    GameManager gm = Phone.start().gameManager;
    assertTrue(gm.isShown());
    assertTrue(gm.isPaused());
    // New game, Help, Sound on, Exit
    assertArrayEquals(new boolean[] {false, true, false, false, true, false, true, true}, gm.options);
    assertEquals("New game", gm.dict.getString(Dictionary.MENU_0 + 1));
  }

  @Test
  public void randomRollsCoverTheRangeAndClampAnEmptyOne() {
    boolean[] seen = new boolean[8];
    for (int i = 0; i < 2000; ++i) {
      int roll = Util.getRandomInt(0, 7);
      assertTrue(roll >= 0 && roll <= 7);
      seen[roll] = true;
    }
    assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true}, seen);
    // A max below min gives min: getRandomInt(3, -4) returns 3.
    assertEquals(3, Util.getRandomInt(3, -4));
  }

  @Test
  public void flagsAreFalseUntilStoredAndRoundTrip() throws Exception {
    Phone.start();
    StringBuffer name = new StringBuffer("DUNS");
    // Fresh stores hold no record, so read returns null and getValue gives false.
    assertFalse(Settings.getValue(Settings.GM_SOUND, name));
    Settings.setValue(Settings.GM_SOUND, true, name);
    Settings.setValue(Settings.GM_LOAD, true, name);
    // Each setValue rewrites the whole three-byte record, so clearing GM_LOAD leaves GM_SOUND set.
    Settings.setValue(Settings.GM_LOAD, false, name);
    assertTrue(Settings.getValue(Settings.GM_SOUND, name));
    assertFalse(Settings.getValue(Settings.GM_LOAD, name));
    assertFalse(Settings.getValue(Settings.GM_CONT, name));
  }
}
