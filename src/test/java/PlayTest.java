import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
  @Test
  public void leftAndRightTurnOneAndThreeStepAsideAndAWallStopsAStep() throws Exception {
    GameManager gm = Phone.newGame();
    Phone.press(Phone.LEFT);
    assertEquals(View.WEST, gm.direction);
    Phone.press(Phone.RIGHT, 2);
    assertEquals(View.EAST, gm.direction);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.GAME_A);
    assertEquals(2, gm.xMap);
    Phone.press(Phone.GAME_B, 2);
    assertEquals(4, gm.xMap);
    assertEquals(View.NORTH, gm.direction);
    // row 17 is solid
    Phone.press(Phone.DOWN);
    assertEquals(4, gm.xMap);
    assertEquals(16, gm.yMap);
  }

  @Test
  public void fireTakesItemsIntoFreeBackpackSlotsAndReadsTheScrollInHand() throws Exception {
    GameManager gm = Phone.level(1);
    View view = gm.view;
    // item 1, a dagger, at (5,16); item 4, the healing scroll, at (5,9)
    assertEquals(0, Phone.use(gm, 5, 16));
    assertEquals(0, Phone.use(gm, 5, 9));
    assertEquals(2, gm.invItem[0]);
    assertEquals(5, gm.invItem[1]);
    assertEquals(0, view.mapItem[5][9] & 1);

    gm.invItem[12] = gm.invItem[1];
    gm.invItem[1] = 0;
    gm.HP = 40;
    gm.maxHP = 63;
    assertEquals(0, Phone.use(gm, 5, 9));
    assertEquals(63, gm.HP);
    assertEquals(0, gm.invItem[12]);
    assertEquals(0, view.itemType[4]);

    // with the eight backpack slots full the helmet at (1,13) stays
    Arrays.fill(gm.invItem, 0, 8, (byte)2);
    assertEquals(2, Phone.use(gm, 1, 13));
    assertEquals(1, view.itemX[0]);
    assertEquals(1, view.mapItem[1][13] & 1);
  }

  @Test
  public void aScrollInForceShowsItsIconAtTheTopRightOfTheView() throws Exception {
    GameManager gm = Phone.newGame();
    View view = gm.view;
    // stillness in force, scrolls[0]: its icon is cut from i.png at (0,72), 0x3caaaa in the placeholder art
    view.scrolls[0] = 127;
    Thread.sleep(450);
    // a whole frame, not one half drawn
    gm.stop();
    Thread.sleep(300);
    Image shot = Image.createImage(gm.getWidth(), gm.getHeight());
    gm.paint(shot.getGraphics());
    int[] pixel = new int[1];
    shot.getRGB(pixel, 0, 1, view.xLoc + view.xSize - 6, view.yLoc + 6, 1, 1);
    assertEquals(0x3caaaa, pixel[0] & 0xffffff);
  }

  @Test
  public void aSecretIsFoundOnceBySteppingOnIt() throws Exception {
    GameManager gm = Phone.level(1);
    // secret 0 at (1,16)
    gm.view.checkMap(1, 16, true);
    assertEquals(1, gm.view.secretFound[0]);
    assertEquals(6, gm.showText);
    gm.showText = 0;
    gm.view.checkMap(1, 16, true);
    assertEquals(0, gm.showText);
  }

  @Test
  public void theInventoryRefusesAWrongSlotWearsHealsAndDrops() throws Exception {
    GameManager gm = Phone.newGame();
    View view = gm.view;
    // to the helmet, item 0, at (1,13) and the potion, item 2, at (5,12)
    Phone.press(Phone.GAME_A, 2);
    Phone.press(Phone.UP, 3);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.UP);
    Phone.press(Phone.GAME_B, 4);
    Phone.press(Phone.FIRE);
    assertEquals(1, gm.invItem[0]);
    assertEquals(3, gm.invItem[1]);

    // slots: backpack 0..7 in the two left columns; 8 helmet, 9 potion, 12 hand on the right
    Phone.press(Phone.GAME_C);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT, 2);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    assertEquals(0, gm.invItem[12]);
    assertEquals(1, gm.invItem[0]);

    // the refused helmet stays picked
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE);
    assertEquals(1, gm.invItem[8]);
    assertEquals(6, gm.iDef);

    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT, 2);
    Phone.press(Phone.FIRE);
    assertEquals(0, gm.invItem[1]);
    assertEquals(42, gm.HP);

    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE, 2);
    assertEquals(0, gm.invItem[8]);
    assertEquals(5, view.itemX[0]);
    assertEquals(12, view.itemY[0]);
    assertEquals(1, view.mapItem[5][12] & 1);
  }

  @Test
  public void sevenGoesToTheInventoryTheMapAndBackAndTheMapHoldsWhatWasSeen() throws Exception {
    GameManager gm = Phone.newGame();
    Phone.press(Phone.GAME_C);
    assertEquals(3, gm.status);
    Phone.press(Phone.GAME_C);
    assertEquals(7, gm.status);
    Phone.press(Phone.GAME_C);
    assertEquals(2, gm.status);
    // ahead of (3,16) facing north, but not the room behind the door at (6,14)
    assertNotEquals(0, gm.view.mapItem[3][13] & 4);
    assertEquals(0, gm.view.mapItem[8][14] & 4);
  }
}
