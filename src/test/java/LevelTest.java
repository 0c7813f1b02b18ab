/*
 * Drives a level by keys from the story screen to the next level's story, then checks level
 * building and two door mechanics on a View built by Phone.level with the game loop stopped,
 * calling View methods directly. Map cells are read as mapOne[x + (y << 5)], so a row is 32 bytes
 * wide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
  @Test
  public void aNewGameGoesFromTheStoryThroughLevelOneToLevelTwo() throws Exception {
    GameManager gm = Phone.start().gameManager;
    // With fresh record stores Continue is hidden and the cursor starts on New game, so this fire
    // starts a new game.
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> gm.status == 5 && gm.storyStr != null, 2000));
    assertTrue(gm.storyStr.startsWith("The cellar door"));
    Phone.press(Phone.FIRE);
    // Status 5 is the story screen; fire leaves it for play, status 2, at level 1.
    assertEquals(2, gm.status);
    assertEquals(1, gm.gameLevel);
    Phone.press(Phone.UP, 4);
    Phone.press(Phone.FIRE);
    // At 200 ms a frame, the pause gives the loop time to act on the fire before the walk goes on.
    Thread.sleep(2000);
    Phone.press(Phone.UP, 6);
    // Status 6 is the level's exit; the quick save is written there.
    assertEquals(6, gm.status);
    assertTrue(Phone.waitFor(() -> gm.gameLevel == 2 && gm.status == 5, 10000));
  }

  @Test
  public void everyLevelLoadsWithItsStartAndExitOnOpenGround() throws Exception {
    GameManager gm = Phone.level(1);
    for (byte level = 1; level <= 5; ++level) {
      // The view is dropped before setupView, as SaveTest does before a restore, so each level's
      // map is built anew.
      gm.view = null;
      gm.gameLevel = level;
      gm.setupView();
      // Nonzero low three bits mark open ground; the start (3,16) of level 1 reads mapOne[3 + 16 *
      // 32] = mapOne[515].
      assertNotEquals(0, gm.view.mapOne[gm.xMap + (gm.yMap << 5)] & 7);
      assertNotEquals(0, gm.view.mapOne[gm.xEnd + (gm.yEnd << 5)] & 7);
      assertFalse(gm.xMap == gm.xEnd && gm.yMap == gm.yEnd);
    }
  }

  @Test
  public void bothCrystalHoldersOfTheGroupOpenTheirCodeDoor() throws Exception {
    GameManager gm = Phone.level(3);
    View view = gm.view;
    // facing north at the start; the crystals, items 0 and 1 of map 2, picked up
    gm.invItem[0] = 1;
    gm.invItem[1] = 2;
    // One crystal holder alone leaves the door locked; the second opens it and both crystals leave
    // the inventory.
    Phone.use(gm, 2, 3);
    assertEquals(View.DOOR_LOCKED, view.doorStatus[0]);
    Phone.use(gm, 4, 3);
    assertEquals(View.DOOR_CLOSED ^ View.DOOR_OPEN, view.doorStatus[0]);
    assertEquals(0, gm.invItem[0] | gm.invItem[1]);
  }

  @Test
  public void aHoldingPlateOpensItsDoorAndLocksItWhenLeft() throws Exception {
    View view = Phone.level(2).view;
    // door 0 at (13,5), its plate at (13,6)
    assertEquals(View.DOOR_LOCKED, view.doorStatus[0]);
    // Stepping onto the plate; doorUpdate runs ten times so the door's opening can finish.
    view.checkMap(13, 6, true);
    for (int i = 0; i < 10; ++i) {
      view.doorUpdate();
    }
    assertFalse(view.moveCollision(13, 5));
    view.checkMap(13, 6, false);
    for (int i = 0; i < 10; ++i) {
      view.doorUpdate();
    }
    assertEquals(View.DOOR_LOCKED, view.doorStatus[0]);
  }
}
