import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
  @Test
  public void aSlainMonsterStopsActingAndLeavesWhatItCarried() throws Exception {
    GameManager gm = Phone.level(1);
    View view = gm.view;
    // a new game's attack; monster 1 at (8,14) carries item 5, the boots
    gm.iAtt = 6;
    gm.iDex = 10;
    for (int i = 0; i < 1000 && view.monsterHP[1] > 0; ++i) {
      assertNotEquals(-1, view.attackMon(8, 14, gm.iAtt, gm.iDex));
    }
    assertEquals(0, view.monsterAction[1]);
    assertEquals(-1, view.attackMon(8, 14, gm.iAtt, gm.iDex));
    assertFalse(view.moveCollision(8, 14));
    assertEquals(0, Phone.use(gm, 8, 14));
    assertEquals(6, gm.invItem[0]);
  }

  @Test
  public void aMonsterBesideThePlayerStrikesHim() throws Exception {
    GameManager gm = Phone.level(1);
    View view = gm.view;
    // a new game's HP and Def, at (7,14) beside monster 1, which faces him
    gm.HP = 32;
    gm.iDef = 5;
    gm.xMap = 7;
    gm.yMap = 14;
    view.monsterDirec[1] = View.WEST;
    for (int i = 0; i < 1000 && gm.HP == 32; ++i) {
      view.ai();
    }
    assertTrue(gm.HP < 32);
    assertEquals(2, view.monsterAction[1]);
  }

  @Test
  public void deathEndsAtTheMenuWithNewGameUnderTheCursorAndNoContinue() throws Exception {
    GameManager gm = Phone.newGame();
    // the loop held while the blows land
    gm.stop();
    Thread.sleep(300);
    for (int i = 0; i < 100 && gm.status == 2; ++i) {
      gm.manHit(View.NORTH, 40, 7, 0);
    }
    assertEquals(4, gm.status);
    gm.start();
    assertTrue(Phone.waitFor(() -> gm.status == 0 && gm.isPaused(), 20000));
    assertFalse(gm.options[0]);
    // a new game waits at its story
    Phone.press(Phone.FIRE);
    assertEquals(5, gm.status);
    assertEquals(1, gm.gameLevel);
  }
}
