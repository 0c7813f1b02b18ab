/*
 * Checks the two kinds of save in Settings: a normal save made on a level 2 view is restored into
 * a new view field by field, and a quick save at the last level clears the flag that offers
 * Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
  @Test
  public void aNormalSaveIsRestoredIntoAFreshView() throws Exception {
    GameManager gm = Phone.level(2);
    View view = gm.view;
    // Each changed field takes a value a new level would not have, so the comparisons below show
    // it was restored and not rebuilt.
    view.changeWall(7, 6, 0);
    view.doorStatus[3] = View.DOOR_OPEN;
    view.monsterX[0] = 7;
    view.monsterY[0] = 8;
    view.monsterHP[0] = 4;
    view.monsterAction[0] = 2;
    view.mapMonster[7][8] = 1;
    view.itemType[40] = 49;
    view.itemX[40] = 65;
    view.mapItem[9][10] = 6;
    view.secretFound[1] = 1;
    view.specType[2] = 3;
    view.specText[2] = 41;
    view.scrolls[4] = 90;
    gm.xMap = 11;
    gm.yMap = 12;
    gm.direction = View.WEST;
    gm.HP = 20;
    gm.invItem[12] = 41;
    Settings.storeGame(false, gm, view);
    assertTrue(Settings.getValue(Settings.GM_LOAD, new StringBuffer("DUNS")));

    // The restore follows getGame's order: a first read without full sets the level and player,
    // setupView builds that level's view, the full read fills its state and createMap(true) builds
    // on it.
    gm.view = null;
    gm.HP = 1;
    gm.invItem[12] = 0;
    Settings.getGame(false, gm, null, false);
    gm.setupView();
    Settings.getGame(false, gm, gm.view, true);
    gm.view.createMap(true);
    assertEquals(20, gm.HP);
    assertEquals(41, gm.invItem[12]);
    assertEquals(11, gm.xMap);
    assertEquals(12, gm.yMap);
    assertEquals(View.WEST, gm.direction);
    assertArrayEquals(view.mapOne, gm.view.mapOne);
    assertArrayEquals(view.doorStatus, gm.view.doorStatus);
    assertArrayEquals(view.monsterX, gm.view.monsterX);
    assertArrayEquals(view.monsterHP, gm.view.monsterHP);
    assertArrayEquals(view.monsterAction, gm.view.monsterAction);
    // storeGame writes mapMonster masked with MON_AND, so only those bits are compared.
    assertEquals(1, gm.view.mapMonster[7][8] & View.MON_AND);
    assertArrayEquals(view.itemType, gm.view.itemType);
    assertArrayEquals(view.itemX, gm.view.itemX);
    assertEquals(6, gm.view.mapItem[9][10]);
    assertArrayEquals(view.secretFound, gm.view.secretFound);
    assertArrayEquals(view.specType, gm.view.specType);
    assertArrayEquals(view.specText, gm.view.specText);
    assertArrayEquals(view.scrolls, gm.view.scrolls);
  }

  @Test
  public void theLastLevelsExitLeavesNoLevelToContinueAt() throws Exception {
    GameManager gm = Phone.start().gameManager;
    gm.status = 6;
    gm.gameLevel = 4;
    // LAST_LEVEL is 5: an exit at level 4 leaves level 5 to continue at, so GM_CONT is set.
    Settings.storeGame(true, gm, null);
    assertTrue(Settings.getValue(Settings.GM_CONT, new StringBuffer("DUNS")));
    gm.gameLevel = 5;
    // At level 5 the same save clears GM_CONT.
    Settings.storeGame(true, gm, null);
    assertFalse(Settings.getValue(Settings.GM_CONT, new StringBuffer("DUNS")));
  }
}
