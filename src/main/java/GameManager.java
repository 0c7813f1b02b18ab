/*
 * Runs the game on a GameCanvas with its own loop thread: run() calls input(), then tick() unless
 * paused, then draw() and flushGraphics(), about every 200 ms while the canvas is shown. input()
 * turns key states into action codes in the 32-slot ring gameAction, written at gameActionCount
 * and read at gameActionCurrent. tick() takes at most one code per frame and advances the state
 * machine held in status through new game, level story, play, inventory, map, death and level end.
 * draw() paints according to status and to flags such as redrawBG, showHP, showItem and showBlood
 * that tick() and the other methods set, and lays the pause menu built from options over the
 * scene. The View in view holds the level and is rebuilt by setupView() after each new game or
 * finished level, while Settings keeps flags and saved games.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStoreException;

class GameManager extends GameCanvas implements Runnable {
  /**
   * Target frame length in milliseconds; run() waits out whatever part of it a frame did not use.
   */
  static final int MILLIS_PER_TICK = 200;
  /**
   * Number of inventory slots: 0 to 7 form the pack and 8 to 15 are equipment slots, each of which
   * tick() lets hold only certain item categories.
   */
  static final int MAX_INV = 16;
  static final int STAND_INV = 8;
  /**
   * Facing values run clockwise, so tick() turns right by adding 1 and left by subtracting 1,
   * wrapping within 0..3, and moves use them to pick the axis and sign.
   */
  static final int NORTH = 0;
  static final int EAST = 1;
  static final int SOUTH = 2;
  static final int WEST = 3;
  /**
   * Action codes queued in gameAction by input() and consumed by tick(); 0 is not among them.
   * GM_LSIDE and GM_RSIDE move sideways without turning.
   */
  static final int GM_UP = 1;
  static final int GM_DOWN = 2;
  static final int GM_LEFT = 3;
  static final int GM_RIGHT = 4;
  static final int GM_FIRE = 5;
  static final int GM_LSIDE = 6;
  static final int GM_RSIDE = 7;

  /**
   * Values of status, one per screen that tick() and draw() handle.
   */
  public final int GM_MENU = 0;
  public final int GM_NEW_GAME = 1;
  public final int GM_PLAY = 2;
  public final int GM_INV = 3;
  public final int GM_DEAD = 4;
  public final int GM_NEW_LEVEL = 5;
  public final int GM_EOL = 6;
  public final int GM_MAP = 7;
  public final int GM_CONT = 8;

  private final DarkHorde_Midlet midlet;
  public final GameEffects gameEffects;
  public Dictionary dict;
  private Image splgfx;
  private Image invgfx;
  private Image inv2gfx;
  private Image bggfx;
  private Image menugfx;
  private Image MyImage;
  /**
   * Level state and scene renderer; null after a new game or a finished level until setupView()
   * builds the next one.
   */
  public View view;
  /**
   * Frame counter whose meaning depends on status: the story's scroll line in GM_NEW_LEVEL, the
   * animation step in GM_DEAD, GM_EOL and GM_MAP.
   */
  private int ticks;
  public int status;
  public int tempStatus;
  /**
   * Index of the menu entry under the cursor; input() moves it only onto entries whose options
   * flag is true.
   */
  private int option;
  /**
   * One flag per pause-menu entry, true when the entry is shown: 0 continue, 1 new game, 2 load
   * game, 3 save, 4 help, 5 sound off, 6 sound on, 7 exit. Only one of 5 and 6 is shown at a time,
   * and draw() prints entry i from Dictionary.MENU_0 + i.
   */
  public boolean[] options;
  private int gameWidth;
  private int gameHeight;
  /**
   * Set when the whole screen with the bottom panel must be painted again; drawBackground() clears
   * it, and it stays false on screens without the panel.
   */
  private boolean redrawBG;
  private boolean redrawAll;
  /**
   * True when the screen is taller than 65 pixels, leaving room for the bottom panel graphics.
   */
  private boolean availBG;
  /**
   * Each slot holds 0 when empty, else 1 plus an index into view.itemType. Between a finished
   * level and the next one the slots hold item types instead; tick() converts both ways.
   */
  public byte[] invItem;
  /**
   * Screen top-left corner of each inventory slot, filled once in the constructor.
   */
  private int[][] invSquareXY;
  private int invSquareSize;
  /**
   * Where the icon for an item lying in the player's cell is drawn.
   */
  private int itemX;
  private int itemY;
  /**
   * Slot under the inventory cursor; itemSelect is the slot picked by the first FIRE press, or -1
   * when none is picked.
   */
  private int itemCurrent;
  private int itemSelect;
  private boolean isGameOver;
  /**
   * Written under the canvas lock by pause() and resume() and read without it by the loop thread,
   * hence volatile.
   */
  private volatile boolean isPaused;
  /**
   * The loop in run() keeps going only while the thread running it is the one stored here;
   * clearing or replacing it ends that loop after its current frame.
   */
  private volatile Thread animationThread;
  private static final Font GAME_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final int fontHeight = GAME_FONT.getHeight();
  /**
   * Ring buffer of 32 queued action codes. gameActionCount is the slot last written and
   * gameActionCurrent the slot last read, both kept in 0..31; when they are equal nothing is
   * pending, and setting Count to Current throws pending actions away.
   */
  public byte[] gameAction;
  public int gameActionCount;
  public int gameActionCurrent;
  private boolean hasBeenShown;
  /**
   * Cell of the level exit; stepping onto it ends the level.
   */
  public int xEnd;
  public int yEnd;
  /**
   * Player's cell on the level map.
   */
  public int xMap;
  public int yMap;
  public int direction;
  /**
   * Kept between 0 and maxHP; the panel bar is HP >> 2 pixels wide.
   */
  public int HP;
  public int maxHP;
  /**
   * Number of play frames a swing locks out the next one; equipping items changes it through the
   * tables in view.
   */
  public int iDex;
  public int iAtt;
  public int iDef;
  public byte gameLevel;
  /**
   * Dictionary id of the message shown over the view, 0 for none; textTimer is the number of
   * frames it has left.
   */
  public int showText;
  public int textTimer;
  public boolean clearText;
  /**
   * In play, true while an item lies in the player's cell; in GM_NEW_LEVEL, a request to repaint
   * the story.
   */
  public boolean showItem;
  /**
   * Set after the item icon was drawn, so its patch is repainted from the panel once the item is
   * gone.
   */
  public boolean clearItem;
  /**
   * Requests a repaint of the HP bar on the next frame that draws the HUD.
   */
  public boolean showHP;
  /**
   * Requests drawHand() on the next frame that draws the HUD.
   */
  public boolean showHand;
  /**
   * Damage of the player's last swing, shown while iRecovery counts down; -1 at level start.
   */
  public int iHit;
  public int iRecovery;
  /**
   * Four hit markers as {damage, frames left}; manHit() fills them and draw() counts the frames
   * down.
   */
  public int[][] showBlood;
  /**
   * Facing last drawn on the compass; giving it any value other than direction makes draw()
   * repaint the compass.
   */
  public int compassDirec;
  /**
   * Offsets that centre the 120 by 106 layout on the screen; both 0 on small screens, where
   * rowBorder is then set to -5.
   */
  public int rowBorder;
  public int colBorder;
  /**
   * Description numbers by item type index (item type minus 1): one row of 8 per category, one
   * column per variant. drawInv() adds the entry to Dictionary.TEXT_DEX to get the string id.
   */
  public byte[] itemDsc = new byte[] {
    1, 2, 3, 0, 0, 0, 0, 0,
    4, 5, 6, 7, 0, 0, 0, 0,
    8, 9, 10, 0, 0, 0, 0, 0,
    11, 12, 13, 0, 0, 0, 0, 0,
    14, 15, 16, 17, 0, 0, 0, 0,
    18, 19, 0, 0, 0, 0, 0, 0,
    20, 0, 0, 0, 0, 0, 0, 0,
    21, 22, 0, 0, 0, 0, 0, 0,
    23, 24, 25, 26, 27, 28, 29, 0
  };
  public StringBuffer LevelText;
  public String LevelStr;
  /**
   * Raw bytes of the level story, at most 512; storyStr holds their decoded text, and bStory is
   * dropped when play starts.
   */
  public byte[] bStory;
  public String storyStr;
  /**
   * True while the story screen waits for FIRE.
   */
  public boolean bShowStory;
  /**
   * Requests from the menu to load the quick save or the stored game at the next level start;
   * tick() clears both once the level is built.
   */
  public boolean bLoadQuik;
  public boolean bLoadGame;
  /**
   * Set by draw() when the end of the story is on screen; tick() then ignores further DOWN
   * presses.
   */
  public boolean bEnd;
  public int c_startApp;
  public int c_pauseApp;
  public int c_hideNotify;
  public int c_showNotify;
  public int iLastKey;
  /**
   * Key-held flags from the previous frame, which input() uses to tell a new press from a held
   * key.
   */
  public boolean bFireHeld;
  public boolean bLeftHeld;
  public boolean bRightHeld;
  public boolean bUpHeld;
  public boolean bDownHeld;
  public boolean bAHeld;
  public boolean bBHeld;
  public boolean bCHeld;

  /**
   * Works out the screen layout once (borders, item icon position and the 16 slot positions) and
   * then resets the session through init(). super(true) asks GameCanvas to suppress key events for
   * game keys, which input() instead polls with getKeyStates().
   */
  GameManager(DarkHorde_Midlet midlet, GameEffects gameEffects) {
    super(true);
    this.ticks = 0;
    this.status = GM_NEW_GAME;
    this.options = new boolean[8];
    this.redrawAll = false;
    this.invItem = new byte[MAX_INV];
    this.invSquareXY = new int[MAX_INV][2];
    this.isGameOver = false;
    this.isPaused = false;
    this.animationThread = null;
    this.gameAction = new byte[32];
    this.hasBeenShown = false;
    this.showBlood = new int[4][2];
    this.c_startApp = 0;
    this.c_pauseApp = 0;
    this.c_hideNotify = 0;
    this.c_showNotify = 0;
    this.iLastKey = 0;
    this.bFireHeld = false;
    this.midlet = midlet;
    this.gameEffects = gameEffects;
    this.setFullScreenMode(true);
    this.MyImage = this.gameEffects.getGfx("/1.png");
    this.gameWidth = getWidth();
    this.gameHeight = getHeight();
    // Screens 65 pixels high or less get no borders and no panel graphics; the item icon sits 12
    // pixels above the bottom edge.
    if (this.gameHeight <= 65) {
      this.rowBorder = 0;
      this.colBorder = 0;
      this.itemX = 0;
      this.itemY = this.gameHeight - 12;
      this.availBG = false;
    } else {
      // Centres the 120 by 106 layout; subtraction binds tighter than the shift. Example: a 128 by
      // 160 screen gives rowBorder (160 - 106) >> 1 = 27, colBorder (128 - 120) >> 1 = 4, and the
      // item icon at (103, 115).
      this.rowBorder = this.gameHeight - 106 >> 1;
      this.colBorder = this.gameWidth - 120 >> 1;
      this.itemX = this.colBorder + 99;
      this.itemY = this.rowBorder + 88;
      this.availBG = true;
    }
    this.invSquareSize = 16;
    // Gap between squares: 2 pixels when the panel exists, 0 otherwise.
    byte spaceX = (byte)(this.availBG ? 2 : 0);
    // Row i gets four slots, 2i and 2i+1 in the left block and 2i+8 and 2i+9 in the right block,
    // rows being 16 + spaceX pixels apart. Example with spaceX 2, colBorder 4 and rowBorder 27:
    // row 0 is at y 31, row 1 at y 49, and the columns are at x 8, 26, 50 and 90.
    for (int i = 0; i < 4; ++i) {
      this.invSquareXY[i << 1][0] = this.colBorder + 4;
      this.invSquareXY[i << 1][1] = this.rowBorder + spaceX + spaceX + (this.invSquareSize + spaceX) * i;
      this.invSquareXY[(i << 1) + 1][0] = this.colBorder + 4 + (this.invSquareSize + spaceX);
      this.invSquareXY[(i << 1) + 1][1] = this.rowBorder + spaceX + spaceX + (this.invSquareSize + spaceX) * i;
      this.invSquareXY[(i << 1) + 8][0] = this.colBorder + 10 + (this.invSquareSize + spaceX << 1);
      this.invSquareXY[(i << 1) + 8][1] = this.rowBorder + spaceX + spaceX + (this.invSquareSize + spaceX) * i;
      this.invSquareXY[(i << 1) + 9][0] = this.availBG ? 68 : 62;
      this.invSquareXY[(i << 1) + 9][0] += this.colBorder + (this.invSquareSize + spaceX);
      this.invSquareXY[(i << 1) + 9][1] = this.rowBorder + spaceX + spaceX + (this.invSquareSize + spaceX) * i;
    }
    // Done after the slot positions, so the inventory keeps row offset 0 while the view created
    // later is placed 5 pixels higher.
    if (!this.availBG) {
      this.rowBorder = -5;
    }
    this.init(true, false);
  }

  /**
   * Resets the session to GM_NEW_GAME and rebuilds the menu flags from stored settings; isNew
   * false makes the next level start load a game, and bLoadQuik picks the quick save. Clearing
   * animationThread ends the running loop, so the caller must start or adopt a thread afterwards,
   * as choose() does.
   */
  void init(boolean isNew, boolean bLoadQuik) {
    this.gameEffects.soundOn = this.midlet.soundOn;
    this.animationThread = null;
    this.isGameOver = false;
    this.isPaused = false;
    this.hasBeenShown = false;
    this.status = GM_NEW_GAME;
    this.ticks = 0;
    this.gameEffects.lightsOn();
    for (int i = 0; i < this.options.length; ++i) {
      this.options[i] = false;
    }
    // New game, help and exit are always offered; continue and load follow the stored flags.
    this.options[1] = true;
    this.options[4] = true;
    this.options[7] = true;
    StringBuffer stringBuffer = new StringBuffer("DUNS");
    this.options[0] = Settings.getValue(Settings.GM_CONT, stringBuffer);
    this.options[2] = Settings.getValue(Settings.GM_LOAD, stringBuffer);
    // The stored sound setting overrides the value copied from the midlet above, and the menu
    // offers the opposite choice.
    this.gameEffects.soundOn = Settings.getValue(Settings.GM_SOUND, stringBuffer);
    this.options[5] = this.gameEffects.soundOn;
    this.options[6] = !this.gameEffects.soundOn;
    // The cursor starts on Continue when it is offered, otherwise on New game.
    this.option = this.options[0] ? 0 : 1;
    this.bLoadQuik = bLoadQuik;
    this.bLoadGame = !isNew;
    this.gameActionCount = 0;
    this.gameActionCurrent = 0;
  }

  /**
   * Builds the View on first use after it was cleared, then sets up the level's group: levels 1
   * and 2 give group 1, 3 and 4 group 2, 5 group 3.
   */
  void setupView() {
    byte group = (byte)(this.gameLevel + 1 >> 1);
    if (this.view == null) {
      int w = 120;
      int h = 80;
      // A screen exactly 65 pixels high gets the smaller 96 by 70 view.
      if (this.gameHeight == 65) {
        w = 96;
        h = 70;
      }
      this.view = new View(this, w, h, this.colBorder, this.rowBorder);
      this.view.initTile();
      this.invgfx = this.gameEffects.getGfx("/i.png");
      this.inv2gfx = this.gameEffects.getGfx("/i2.png");
      this.bggfx = this.gameEffects.getGfx("/b.png");
      Image image = this.gameEffects.getGfx("/1.png");
      // Work buffer of 64 * 64 pixels shared by every convertImage() call.
      int[] pixels = new int[4096];
      this.view.convertImage(0, image, pixels, 0);
      // Dropping the image references lets each image be collected before the next one is loaded.
      image = null;
      Image image2;
      // Slot 0 comes from the first sheet at offset 0. For slots 1 to 3, levels up to 3 read the
      // first sheet at offsets 64, 128 and 192; later levels read the second sheet at offsets 0,
      // 64 and 128 and set bigMon.
      byte mobAdj = 0;
      if (this.gameLevel <= 3) {
        image2 = this.gameEffects.getGfx("/1.png");
      } else {
        image2 = this.gameEffects.getGfx("/2.png");
        mobAdj = 1;
        this.view.bigMon = true;
      }
      for (byte i = 1; i < 4; ++i) {
        this.view.convertImage(i, image2, pixels, i - mobAdj << 6);
      }
      image2 = null;
      this.view.setColorDepth();
      this.view.init();
    }
    this.view.initLevel(group);
  }

  /**
   * Moves the cursor and sets the Continue flag, then stores the flag; a failed store is ignored,
   * so only the in-memory flag changes.
   */
  public void changeCont(int option, boolean cont) {
    StringBuffer stringBuffer = new StringBuffer("DUNS");
    this.option = option;
    this.options[0] = cont;
    try {
      Settings.setValue(Settings.GM_CONT, cont, stringBuffer);
    }
    catch (RecordStoreException recordStoreException) {
    }
  }

  /**
   * Frame loop. Input, update and painting happen only while the canvas is shown; a hidden canvas
   * keeps the loop idling at the same rate.
   */
  public void run() {
    Thread thread = Thread.currentThread();
    try {
      // Re-checked each frame, so stop() or init() ends the loop after the frame under way.
      while (thread == this.animationThread) {
        long time = System.currentTimeMillis();
        if (this.isShown()) {
          this.input();
          if (!this.isPaused) {
            // While paused, keys still reach the menu and draw() still paints it, but the game
            // does not advance.
            this.tick();
          }
          this.draw();
          this.flushGraphics();
        }
        // Waits out the rest of the 200 ms. Example: a frame that took 50 ms waits 150 ms; one
        // that took 200 ms or more only yields.
        if ((time = System.currentTimeMillis() - time) < MILLIS_PER_TICK) {
          synchronized (this) {
            this.wait(MILLIS_PER_TICK - time);
            continue;
          }
        }
        Thread.yield();
      }
      return;
    }
    catch (InterruptedException interruptedException) {
      return;
    }
  }

  /**
   * Reads the latched key state once per frame and either drives the pause menu or queues actions.
   * Each queued action pre-increments gameActionCount and writes at that value masked to 0..31.
   */
  public void input() {
    int keyStates = this.getKeyStates();
    // Left, right, A, B and C are ignored while the menu is on screen.
    if ((keyStates & LEFT_PRESSED) != 0 && (!this.isPaused || !this.isShown())) {
      if (!this.bLeftHeld) {
        // Left/right and A/B are edge-triggered: one action per press, not per frame held.
        this.gameAction[++this.gameActionCount & 31] = GM_LEFT;
      }
      this.bLeftHeld = true;
    } else {
      this.bLeftHeld = false;
    }
    if ((keyStates & RIGHT_PRESSED) != 0 && (!this.isPaused || !this.isShown())) {
      if (!this.bRightHeld) {
        this.gameAction[++this.gameActionCount & 31] = GM_RIGHT;
      }
      this.bRightHeld = true;
    } else {
      this.bRightHeld = false;
    }
    // In the menu, UP moves the cursor back past hidden entries, wrapping from 0 to 7, and gives
    // up after options.length steps. Example: from 1 with entry 0 hidden, the cursor goes to 0,
    // then -1, which wraps to 7.
    if ((keyStates & UP_PRESSED) != 0) {
      if (this.isPaused && this.isShown()) {
        --this.option;
        for (int i = 0; i < this.options.length; ++i) {
          if (this.option < 0) {
            this.option = this.options.length - 1;
          }
          if (this.option >= this.options.length) {
            this.option = 0;
          }
          if (this.options[this.option]) break;
          --this.option;
        }
      } else {
        // Held UP or DOWN repeats every frame in play, so the player keeps walking; in other
        // states it acts once per press.
        if (!this.bUpHeld || this.status == GM_PLAY) {
          this.gameAction[++this.gameActionCount & 31] = GM_UP;
        }
        this.bUpHeld = true;
      }
    } else {
      this.bUpHeld = false;
    }
    if ((keyStates & DOWN_PRESSED) != 0) {
      if (this.isPaused && this.isShown()) {
        // DOWN mirrors UP, wrapping from 7 to 0.
        ++this.option;
        for (int i = 0; i < this.options.length; ++i) {
          if (this.option < 0) {
            this.option = this.options.length - 1;
          }
          if (this.option >= this.options.length) {
            this.option = 0;
          }
          if (this.options[this.option]) break;
          ++this.option;
        }
      } else {
        if (!this.bDownHeld || this.status == GM_PLAY) {
          this.gameAction[++this.gameActionCount & 31] = GM_DOWN;
        }
        this.bDownHeld = true;
      }
    } else {
      this.bDownHeld = false;
    }
    // FIRE acts once per press; in the menu it calls choose() right on the loop thread.
    if ((keyStates & FIRE_PRESSED) != 0) {
      if (!this.bFireHeld) {
        if (this.isPaused && this.isShown()) {
          this.choose();
        } else {
          this.gameAction[++this.gameActionCount & 31] = GM_FIRE;
        }
      }
      this.bFireHeld = true;
    } else {
      this.bFireHeld = false;
    }
    if ((keyStates & GAME_A_PRESSED) != 0 && (!this.isPaused || !this.isShown())) {
      if (!this.bAHeld) {
        this.gameAction[++this.gameActionCount & 31] = GM_LSIDE;
      }
      this.bAHeld = true;
    } else {
      this.bAHeld = false;
    }
    if ((keyStates & GAME_B_PRESSED) != 0 && (!this.isPaused || !this.isShown())) {
      if (!this.bBHeld) {
        this.gameAction[++this.gameActionCount & 31] = GM_RSIDE;
      }
      this.bBHeld = true;
    } else {
      this.bBHeld = false;
    }
    // C cycles play, inventory and map, and drops pending actions so none carry into the new
    // screen. Entering the inventory clears the pick and puts the cursor on slot 0; the map starts
    // from ticks 0 so its grid is painted afresh.
    if ((keyStates & GAME_C_PRESSED) != 0 && (!this.isPaused || !this.isShown())) {
      if (!this.bCHeld) {
        if (this.status == GM_PLAY) {
          this.itemSelect = -1;
          this.itemCurrent = 0;
          this.status = GM_INV;
          this.gameActionCount = this.gameActionCurrent;
        } else if (this.status == GM_INV) {
          this.status = GM_MAP;
          this.ticks = 0;
          this.gameActionCount = this.gameActionCurrent;
        } else if (this.status == GM_MAP) {
          this.status = GM_PLAY;
          this.ticks = 0;
          this.gameActionCount = this.gameActionCurrent;
        }
      }
      this.bCHeld = true;
    } else {
      this.bCHeld = false;
    }
    // Writers may push gameActionCount past 31 within one call; masking keeps it comparable with
    // gameActionCurrent.
    this.gameActionCount &= 31;
  }

  /**
   * Starts a new loop thread; any earlier loop then sees a different thread stored and ends.
   */
  public synchronized void start() {
    this.animationThread = new Thread(this);
    this.animationThread.start();
  }

  /**
   * Ends the loop without interrupting it: the thread first finishes its frame and its wait.
   */
  public synchronized void stop() {
    this.animationThread = null;
  }

  public void pause() {
    synchronized (this) {
      this.isPaused = true;
    }
    this.gameEffects.pause();
  }

  public synchronized boolean isPaused() {
    return this.isPaused;
  }

  public void resume() {
    synchronized (this) {
      this.isPaused = false;
    }
    this.gameEffects.resume();
    // Nothing of the menu stays: the screen under it, the panel too, is drawn again. The map and
    // the level-complete wipe start over; in status 5 showItem redraws the story.
    this.redrawBG = this.availBG;
    this.showHP = true;
    // (direction + 1) & 3 never equals direction, so the compass is repainted on the next frame.
    this.compassDirec = this.direction + 1 & 3;
    if (this.status == GM_NEW_LEVEL) {
      this.showItem = true;
    }
    if (this.status == GM_EOL || this.status == GM_MAP) {
      this.ticks = 0;
    }
  }

  /**
   * Carries out the menu entry under the cursor. Continue goes back to a game under way, or at a
   * fresh start loads the quick save; New game and Load game start the loop's game anew.
   */
  private void choose() {
    switch (this.option) {
      case 0:
      case 1:
      case 2: {
        if (this.option == 0 && this.midlet.inGame) {
          this.resume();
          break;
        }
        // isNew is true only for entry 1; entry 0 sets bLoadQuik, and entry 2 leaves both false so
        // bLoadGame asks for the stored game. init() also clears isPaused, which closes the menu.
        this.init(this.option == 1, this.option == 0);
        // init() clears animationThread; the loop goes on in this thread.
        this.animationThread = Thread.currentThread();
        break;
      }
      case 3: {
        // Saves with the quick flag false, offers Load game from then on, and closes the menu.
        Settings.storeGame(false, this, this.view);
        this.options[2] = true;
        this.resume();
        break;
      }
      case 4: {
        this.midlet.showHelp();
        break;
      }
      case 5:
      case 6: {
        // Entry 6 turns sound on and entry 5 off; the menu then shows the other entry with the
        // cursor on it, and the choice is stored, a failed store being ignored.
        boolean soundOn = this.option == 6;
        this.midlet.soundOn = soundOn;
        this.gameEffects.soundOn = soundOn;
        this.options[5] = soundOn;
        this.options[6] = !soundOn;
        this.option = soundOn ? 5 : 6;
        try {
          Settings.setValue(Settings.GM_SOUND, soundOn, new StringBuffer("DUNS"));
        }
        catch (RecordStoreException recordStoreException) {
        }
        break;
      }
      case 7: {
        // Ends the loop before the midlet is destroyed.
        this.stop();
        this.midlet.notifyDestroyed();
      }
    }
  }

  /**
   * Any negative key code stops the loop and opens the midlet's menu, other codes being left to
   * polling. The second argument says whether a game is under way, meaning status is not GM_MENU,
   * GM_NEW_GAME or GM_DEAD.
   */
  public void keyPressed(int keyCode) {
    if (keyCode < 0) {
      this.stop();
      this.midlet.hordeCanvasMenu(this.options[0], this.status != GM_MENU && this.status != GM_NEW_GAME && this.status != GM_DEAD);
    }
  }

  /**
   * Applies a monster hit from an absolute side. A damage of 0 skips calcHit() and the marker
   * shows 0; otherwise damage is rolled against iDef with the player defending, and frames becomes
   * the marker's lifetime.
   */
  public void manHit(int side, int damage, int frames, int recovery) {
    if (damage != 0) {
      damage = this.calcHit(damage, recovery, this.iDef, 10, false, true);
    }
    this.HP -= damage;
    this.showHP = true;
    // Death needs HP below zero. HP is clamped to 0, the stored Continue flag is cleared with the
    // cursor moved to New game, Save is hidden, and the death animation starts at tick 0.
    if (this.HP < 0) {
      this.HP = 0;
      this.changeCont(1, false);
      this.options[3] = false;
      this.status = GM_DEAD;
      this.ticks = 0;
    }
    // Converts the absolute attack side into a side relative to facing, then picks a blood slot:
    // relative 0 -> slot 2, 1 -> 3, 2 -> 0, 3 -> 1, i.e. (relative + 2) & 3. For example, facing
    // EAST (1) and hit from NORTH (0) gives (0 - 1) & 3 = 3, so slot 1. draw() offsets slot 0 up,
    // 1 right, 2 down, 3 left, and uses [1] as a frame countdown.
    switch (side - this.direction & 3) {
      case 0: {
        this.showBlood[2][0] = damage;
        this.showBlood[2][1] = frames;
        break;
      }
      case 1: {
        this.showBlood[3][0] = damage;
        this.showBlood[3][1] = frames;
        break;
      }
      case 2: {
        this.showBlood[0][0] = damage;
        this.showBlood[0][1] = frames;
        break;
      }
      case 3: {
        this.showBlood[1][0] = damage;
        this.showBlood[1][1] = frames;
      }
    }
    // Only a hit that did damage plays the sound.
    if (damage > 0) {
      this.gameEffects.playHit();
    }
  }

  /**
   * Damage roll. str is taken from the unreduced attack before defence is subtracted. Example:
   * attack=12, defence=5 with no scrolls rolls Util.getRandomInt(0, 7). With playerDefends and
   * scrolls[1] the defence counts 1.5x: 12 - (5+2) = 5, so the range is 0..5. With playerAttacks
   * and scrolls[2], str = (12-5)>>1 = 3 and the range is 3..10. A negative roll is clamped to 0.
   */
  public int calcHit(int attack, int recovery, int defence, int n4, boolean playerAttacks, boolean playerDefends) {
    int str = 0;
    if (playerAttacks && this.view.scrolls[2] > 0) {
      str = attack - defence >> 1;
    }
    attack -= playerDefends && this.view.scrolls[1] > 0 ? defence + (defence >> 1) : defence;
    int hit = Util.getRandomInt(str, attack + str);
    if (hit < 0) {
      hit = 0;
    }
    return hit;
  }

  /**
   * Decodes UTF-8 of one to three bytes per character. Example: 0xC3 0xA9 gives ((0xC3 & 31) << 6)
   * + (0xA9 & 63) = 192 + 41 = 233, 'é'. Zero bytes left in the buffer after a short read become
   * NUL characters in the result.
   */
  String fromUTF8(byte[] bytes) {
    int length = bytes.length;
    char[] chars = new char[length];
    int c = 0;
    int count = 0;
    for (int i = 0; i < length; ++i) {
      // Bytes from 128 to 223 are read as the start of a two-byte sequence, 224 and up as the
      // start of a three-byte one; each consumes its following bytes by advancing i.
      if ((c = bytes[i] & 255) >= 128) {
        if (c < 224) {
          c = ((c & 31) << 6) + (bytes[++i] & 63);
        } else {
          c = ((c & 15) << 12) + ((bytes[++i] & 63) << 6) + (bytes[++i] & 63);
          // skip the byte order mark
          if (c == '\ufeff') continue;
        }
      }
      chars[count++] = (char)c;
    }
    return new String(chars, 0, count);
  }

  /**
   * Advances the state machine by one frame; the states that take input consume at most one queued
   * action.
   */
  private void tick() {
    switch (this.status) {
      case GM_MENU: {
        // Leaving for the menu: the loop stops and the menu is told there is nothing to continue.
        this.stop();
        this.options[0] = false;
        this.midlet.hordeCanvasMenu(false, false);
        break;
      }
      case GM_NEW_GAME: {
        this.view = null;
        this.menugfx = null;
        // Starting character: level 1, empty pack, 32 of 63 HP. view is cleared so setupView()
        // builds a new one.
        this.gameLevel = 1;
        for (int i = 0; i < MAX_INV; ++i) {
          this.invItem[i] = 0;
        }
        this.HP = 32;
        this.maxHP = 63;
        this.iDex = 10;
        this.iDef = 5;
        this.iAtt = 6;
        this.status = GM_NEW_LEVEL;
        this.gameActionCount = 0;
        this.gameActionCurrent = 0;
        this.ticks = 0;
        this.options[0] = true;
        break;
      }
      case GM_NEW_LEVEL: {
        // Play starts once FIRE has closed the story (ticks 50, bShowStory false), or at once when
        // a game is being loaded. With the story closed, ticks reaches 50 only through FIRE or a
        // failed story load.
        if (this.ticks >= 50 && !this.bShowStory || this.bLoadQuik || this.bLoadGame) {
          // After level 5 there is no further level, and control returns to the menu.
          if (this.gameLevel == 6) {
            this.gameActionCurrent = this.gameActionCount;
            this.LevelText = null;
            this.status = GM_MENU;
            this.ticks = 0;
            break;
          }
          if (this.bLoadQuik || this.bLoadGame) {
            // Loading calls Settings.getGame() twice: here without a view, before setupView(), and
            // again with the view after it.
            Settings.getGame(this.bLoadQuik, this, null, false);
          }
          this.bStory = null;
          this.setupView();
          for (int i = 0; i < 4; ++i) {
            this.showBlood[i][0] = 0;
            this.showBlood[i][1] = 0;
          }
          // On a fresh level other than the first, carried items are placed into view slots 32+i
          // and invItem points back at them. Example: invItem[3] holding type 10 sets itemType[35]
          // = 10 and invItem[3] = 36.
          if (!this.bLoadQuik && !this.bLoadGame || this.status == GM_EOL) {
            if (this.gameLevel != 1 || this.status == GM_EOL) {
              for (int i = 0; i < MAX_INV; ++i) {
                if (this.invItem[i] == 0) continue;
                this.view.itemType[32 + i] = this.invItem[i];
                this.view.itemX[32 + i] = 65;
                this.invItem[i] = (byte)(32 + i + 1);
              }
            }
            this.iHit = -1;
            this.iRecovery = 0;
          } else {
            Settings.getGame(this.bLoadQuik, this, this.view, true);
          }
          // createMap() gets true only when the level comes from a save.
          this.view.createMap((this.bLoadQuik || this.bLoadGame) && this.status != GM_EOL);
          this.bLoadQuik = false;
          this.bLoadGame = false;
          this.itemCurrent = 0;
          this.itemSelect = -1;
          this.gameActionCount = 0;
          this.gameActionCurrent = 0;
          // Forces a full repaint of the panel, the HP bar and the compass.
          this.redrawBG = this.availBG;
          this.showHP = true;
          this.showText = 0;
          this.textTimer = 0;
          this.showItem = false;
          this.compassDirec = this.direction + 1 & 3;
          this.options[3] = true;
          this.LevelText = null;
          this.status = GM_PLAY;
          break;
        }
        // First frame of a level: reads resource /<level>.txt into the 512-byte buffer and sets
        // ticks to 1, the first scroll line.
        if (this.ticks == 0) {
          this.bStory = new byte[512];
          this.bShowStory = true;
          ++this.ticks;
          DataInputStream dataInputStream = null;
          try {
            this.showItem = true;
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + this.gameLevel + ".txt"));
            dataInputStream.readFully(this.bStory);
            dataInputStream.close();
          }
          catch (EOFException eOFException) {
            // The story is shorter than bStory: all of it has been read.
            try {
              dataInputStream.close();
            }
            catch (IOException iOException) {
            }
          }
          catch (Exception exception) {
            // Any other failure, such as a missing resource, skips the story: bShowStory is
            // cleared and ticks set to gameHeight << 2, which is at least 50 on any screen 13 or
            // more pixels high, so the next frame starts play.
            this.ticks = this.gameHeight << 2;
            this.bShowStory = false;
            this.showItem = false;
          }
          this.storyStr = this.fromUTF8(this.bStory);
          break;
        }
        if (this.gameActionCount == this.gameActionCurrent) break;
        this.gameActionCurrent = this.gameActionCurrent + 1 & 31;
        if (this.gameAction[this.gameActionCurrent] == GM_UP) {
          --this.ticks;
          if (this.ticks < 1) {
            this.ticks = 1;
          }
          this.showItem = true;
        }
        if (this.gameAction[this.gameActionCurrent] == GM_DOWN && !this.bEnd) {
          ++this.ticks;
          this.showItem = true;
        }
        if (this.gameAction[this.gameActionCurrent] != GM_FIRE) break;
        this.ticks = 50;
        this.bShowStory = false;
        break;
      }
      case GM_PLAY: {
        // Moves are relative to facing. For NORTH, UP goes to y-1, DOWN to y+1, GM_LSIDE to x-1
        // and GM_RSIDE to x+1, and other facings rotate this; for example, facing EAST, GM_LSIDE
        // goes to y-1.
        int oldX = this.xMap;
        int oldY = this.yMap;
        int newX = this.xMap;
        int newY = this.yMap;
        // The swing lockout counts down every play frame, with or without input.
        if (this.iRecovery > 0) {
          --this.iRecovery;
        }
        if (this.gameActionCurrent != this.gameActionCount) {
          this.gameActionCurrent = this.gameActionCurrent + 1 & 31;
          if (this.gameAction[this.gameActionCurrent] == GM_UP) {
            if (this.direction == NORTH) {
              --newY;
            } else if (this.direction == EAST) {
              ++newX;
            } else if (this.direction == SOUTH) {
              ++newY;
            } else if (this.direction == WEST) {
              --newX;
            }
          }
          if (this.gameAction[this.gameActionCurrent] == GM_DOWN) {
            if (this.direction == NORTH) {
              ++newY;
            } else if (this.direction == EAST) {
              --newX;
            } else if (this.direction == SOUTH) {
              --newY;
            } else if (this.direction == WEST) {
              ++newX;
            }
          }
          if (this.gameAction[this.gameActionCurrent] == GM_LSIDE) {
            if (this.direction == NORTH) {
              --newX;
            } else if (this.direction == EAST) {
              --newY;
            } else if (this.direction == SOUTH) {
              ++newX;
            } else if (this.direction == WEST) {
              ++newY;
            }
          }
          if (this.gameAction[this.gameActionCurrent] == GM_RSIDE) {
            if (this.direction == NORTH) {
              ++newX;
            } else if (this.direction == EAST) {
              ++newY;
            } else if (this.direction == SOUTH) {
              --newX;
            } else if (this.direction == WEST) {
              --newY;
            }
          }
          // A move happens only if the target differs and the view reports no collision; it also
          // clears the message.
          if ((this.xMap != newX || this.yMap != newY) && !this.view.moveCollision(newX, newY)) {
            this.xMap = newX;
            this.yMap = newY;
            this.showText = 0;
          }
          if (this.gameAction[this.gameActionCurrent] == GM_LEFT) {
            --this.direction;
            if (this.direction < 0) {
              this.direction = WEST;
            }
            this.showText = 0;
          }
          if (this.gameAction[this.gameActionCurrent] == GM_RIGHT) {
            ++this.direction;
            if (this.direction > 3) {
              this.direction = NORTH;
            }
            this.showText = 0;
          }
          // FIRE targets the cell in front. While iRecovery is non-zero hit is forced to 0, so
          // neither branch below acts and the press is spent.
          if (this.gameAction[this.gameActionCurrent] == GM_FIRE) {
            newX = this.xMap;
            newY = this.yMap;
            if (this.direction == NORTH) {
              --newY;
            } else if (this.direction == EAST) {
              ++newX;
            } else if (this.direction == SOUTH) {
              ++newY;
            } else if (this.direction == WEST) {
              --newX;
            }
            int hit = this.iRecovery != 0 ? 0 : this.view.attackMon(newX, newY, this.iAtt, this.iDex);
            // -1 from attackMon() passes the press on: first to doorOpenClose() on the cell in
            // front, and if that reports false, to checkSpecial() on the player's own cell, whose
            // message shows for 30 frames.
            if (hit == -1) {
              if (!this.view.doorOpenClose(newX, newY)) {
                this.showText = this.view.checkSpecial(this.xMap, this.yMap);
                if (this.showText != 0) {
                  this.textTimer = 30;
                }
                this.showItem = (this.view.mapItem[this.xMap][this.yMap] & 1) != 0;
              }
            } else if (this.iRecovery <= 0) {
              this.iHit = hit;
              this.iRecovery = this.iDex;
              this.gameEffects.playSwoosh();
            }
          }
        }
        // On the exit cell the level ends: Save is hidden, each carried slot reference becomes the
        // item's type and type 49 is discarded, then Settings.storeGame(true, ...) runs before the
        // end screen. Example: invItem[0] = 36 with itemType[35] = 10 becomes 10.
        if (this.xMap == this.xEnd && this.yMap == this.yEnd) {
          this.options[3] = false;
          this.status = GM_EOL;
          for (int i = 0; i < MAX_INV; ++i) {
            if (this.invItem[i] != 0) {
              this.invItem[i] = this.view.itemType[this.invItem[i] - 1];
            }
            if (this.invItem[i] != 49) continue;
            this.invItem[i] = 0;
          }
          Settings.storeGame(true, this, this.view);
          this.ticks = 0;
          break;
        }
        // After a move, checkMap() updates the cell left and then the cell entered, and its result
        // for the new cell decides whether the item icon shows.
        if (this.xMap != oldX || this.yMap != oldY) {
          this.view.checkMap(oldX, oldY, false);
          this.showItem = this.view.checkMap(this.xMap, this.yMap, true);
        }
        // Doors, sight and monsters advance every play frame, even without input.
        this.view.doorUpdate();
        this.view.lineOfSite(this.xMap, this.yMap, this.direction);
        this.view.ai();
        break;
      }
      // Slots form four columns: 0,2,4,6 | 1,3,5,7 | 8,10,12,14 | 9,11,13,15. UP and DOWN wrap
      // within a column by 6; for example, UP from 1 goes to 7.
      case GM_INV: {
        if (this.gameActionCurrent == this.gameActionCount) break;
        this.gameActionCurrent = this.gameActionCurrent + 1 & 31;
        if (this.gameAction[this.gameActionCurrent] == GM_UP) {
          if (this.itemCurrent != 0 && this.itemCurrent != 1 && this.itemCurrent != 8 && this.itemCurrent != 9) {
            this.itemCurrent -= 2;
          } else {
            this.itemCurrent += 6;
          }
        }
        if (this.gameAction[this.gameActionCurrent] == GM_DOWN) {
          if (this.itemCurrent != 6 && this.itemCurrent != 7 && this.itemCurrent != 14 && this.itemCurrent != 15) {
            this.itemCurrent += 2;
          } else {
            this.itemCurrent -= 6;
          }
        }
        // LEFT and RIGHT wrap across the four columns, using i & 9 to tell the column: LEFT from 2
        // goes to 11 and from 10 to 3; RIGHT from 3 goes to 10 and from 11 to 2.
        if (this.gameAction[this.gameActionCurrent] == GM_LEFT) {
          if ((this.itemCurrent & 9) == 0) {
            this.itemCurrent += 9;
          } else if ((this.itemCurrent & 9) == 8) {
            this.itemCurrent -= 7;
          } else {
            --this.itemCurrent;
          }
        }
        if (this.gameAction[this.gameActionCurrent] == GM_RIGHT) {
          if ((this.itemCurrent & 9) == 1) {
            this.itemCurrent += 7;
          } else if ((this.itemCurrent & 9) == 9) {
            this.itemCurrent -= 9;
          } else {
            ++this.itemCurrent;
          }
        }
        if (this.gameAction[this.gameActionCurrent] != GM_FIRE) break;
        // The first FIRE picks a slot; slot 9 cannot be picked first, only dropped onto.
        if (this.itemSelect == -1) {
          if (this.itemCurrent == 9) break;
          this.itemSelect = this.itemCurrent;
          break;
        }
        // FIRE on the picked slot drops its item into the player's cell, or just cancels when the
        // slot is empty; touching slot 12 repaints the hand.
        if (this.itemSelect == this.itemCurrent) {
          if (this.itemCurrent == 12) {
            this.showHand = true;
          }
          if (this.invItem[this.itemCurrent] == 0) {
            this.itemSelect = -1;
            break;
          }
          this.view.dropItem(this.xMap, this.yMap, this.invItem[this.itemCurrent] - 1, true);
          this.showItem = true;
          this.invItem[this.itemCurrent] = 0;
          this.itemSelect = -1;
          break;
        }
        if (this.itemCurrent == 12 || this.itemSelect == 12) {
          this.showHand = true;
        }
        // Category is (item type - 1) >> 3, or -1 for an empty slot. Example: type 10 is category
        // 1, variant 1.
        int selectCategory = this.invItem[this.itemSelect] != 0 ? this.view.itemType[this.invItem[this.itemSelect] - 1] - 1 >> 3 : -1;
        int currentCategory = this.invItem[this.itemCurrent] != 0 ? this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1 >> 3 : -1;
        boolean allowed = true;
        // Pack slots take anything; equipment slots take one category each: 0 in 8, 1 and 8 in 12,
        // 2 in 11, 3 in 10, 4 in 13 or 14, 5 in 9, 7 in 15, and 6 in none. Both items are checked
        // because a swap moves each into the other's slot.
        if (this.itemCurrent >= 8 || this.itemSelect >= 8) {
          if (selectCategory == 0 && this.itemCurrent != 8 && this.itemCurrent >= 8 || currentCategory == 0 && this.itemSelect != 8 && this.itemSelect >= 8) {
            allowed = false;
          }
          if (selectCategory == 1 && this.itemCurrent != 12 && this.itemCurrent >= 8 || currentCategory == 1 && this.itemSelect != 12 && this.itemSelect >= 8) {
            allowed = false;
          }
          if (selectCategory == 2 && this.itemCurrent != 11 && this.itemCurrent >= 8 || currentCategory == 2 && this.itemSelect != 11 && this.itemSelect >= 8) {
            allowed = false;
          }
          if (selectCategory == 3 && this.itemCurrent != 10 && this.itemCurrent >= 8 || currentCategory == 3 && this.itemSelect != 10 && this.itemSelect >= 8) {
            allowed = false;
          }
          if (selectCategory == 4 && this.itemCurrent != 13 && this.itemCurrent != 14 && this.itemCurrent >= 8 || currentCategory == 4 && this.itemSelect != 13 && this.itemSelect != 14 && this.itemSelect >= 8) {
            allowed = false;
          }
          if (selectCategory == 5 && this.itemCurrent != 9 && this.itemCurrent >= 8 || currentCategory == 5 && this.itemSelect != 9 && this.itemSelect >= 8) {
            allowed = false;
          }
          if (selectCategory == 6 || currentCategory == 6) {
            allowed = false;
          }
          if (selectCategory == 7 && this.itemCurrent != 15 && this.itemCurrent >= 8 || currentCategory == 7 && this.itemSelect != 15 && this.itemSelect >= 8) {
            allowed = false;
          }
          if (selectCategory == 8 && this.itemCurrent != 12 && this.itemCurrent >= 8 || currentCategory == 8 && this.itemSelect != 12 && this.itemSelect >= 8) {
            allowed = false;
          }
        }
        if (!allowed) break;
        // Putting a category 5 item on slot 9 uses it up for 10 HP, capped at maxHP, instead of
        // swapping; at full HP nothing happens and the item stays. Example: HP 58 of 63 becomes
        // 63.
        if (this.itemCurrent == 9 && selectCategory == 5) {
          if (this.HP < this.maxHP) {
            this.invItem[this.itemSelect] = 0;
            this.HP += 10;
            if (this.HP > this.maxHP) {
              this.HP = this.maxHP;
            }
            this.showHP = true;
          }
        } else {
          // Stats follow items crossing between pack and equipment: the pack item going into an
          // equipment slot adds its bonus here, and the equipped item going to the pack takes its
          // bonus off below. Moves within the pack or within the equipment change nothing.
          if (selectCategory >= 0 && this.itemCurrent >= 8 && this.itemSelect < 8 || currentCategory >= 0 && this.itemSelect >= 8 && this.itemCurrent < 8) {
            int variant = this.itemCurrent < 8 ? this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1 & 7 : this.view.itemType[this.invItem[this.itemSelect] - 1] - 1 & 7;
            int category = this.itemCurrent < 8 ? currentCategory : selectCategory;
            // By category: helmet pairs {iDef gain, iDex loss} for 0 and 7, sword pairs {iAtt
            // gain, iDex loss} for 1 and {iDef gain, iDex loss} for 2 and 3, ring triples {iAtt,
            // iDef, iDex loss} for 4. The variant picks the entry; variant 2 of category 4 reads
            // ring[6] to ring[8].
            if (category == 0 || category == 7) {
              this.iDef += this.view.helmet[variant + variant];
              this.iDex -= this.view.helmet[variant + variant + 1];
            } else if (category == 1) {
              this.iAtt += this.view.sword[variant + variant];
              this.iDex -= this.view.sword[variant + variant + 1];
            } else if (category == 2 || category == 3) {
              this.iDef += this.view.sword[variant + variant];
              this.iDex -= this.view.sword[variant + variant + 1];
            } else if (category == 4) {
              this.iAtt += this.view.ring[variant + variant + variant];
              this.iDef += this.view.ring[variant + variant + variant + 1];
              this.iDex -= this.view.ring[variant + variant + variant + 2];
            }
          }
          if (selectCategory >= 0 && this.itemSelect >= 8 && this.itemCurrent < 8 || currentCategory >= 0 && this.itemCurrent >= 8 && this.itemSelect < 8) {
            int variant = this.itemSelect < 8 ? this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1 & 7 : this.view.itemType[this.invItem[this.itemSelect] - 1] - 1 & 7;
            int category = this.itemSelect < 8 ? currentCategory : selectCategory;
            if (category == 0 || category == 7) {
              this.iDef -= this.view.helmet[variant + variant];
              this.iDex += this.view.helmet[variant + variant + 1];
            } else if (category == 1) {
              this.iAtt -= this.view.sword[variant + variant];
              this.iDex += this.view.sword[variant + variant + 1];
            } else if (category == 2 || category == 3) {
              this.iDef -= this.view.sword[variant + variant];
              this.iDex += this.view.sword[variant + variant + 1];
            } else if (category == 4) {
              this.iAtt -= this.view.ring[variant + variant + variant];
              this.iDef -= this.view.ring[variant + variant + variant + 1];
              this.iDex += this.view.ring[variant + variant + variant + 2];
            }
          }
          // The picked slot may be empty, in which case the item simply moves.
          byte moved = this.invItem[this.itemCurrent];
          this.invItem[this.itemCurrent] = this.invItem[this.itemSelect];
          this.invItem[this.itemSelect] = moved;
        }
        this.itemSelect = -1;
        break;
      }
      // Death animation that uses view.itemType entries as per-column offsets: zero for the first
      // 8 frames, then each grows by Util.getRandomInt(0, 2) per frame; after 60 frames control
      // goes to the menu.
      case GM_DEAD: {
        for (int i = 0; i < this.view.xSize / 5; ++i) {
          this.view.itemType[i] = this.ticks >= 8 ? (byte)(this.view.itemType[i] + Util.getRandomInt(0, 2)) : 0;
        }
        ++this.ticks;
        if (this.ticks < 60) break;
        this.gameActionCurrent = this.gameActionCount;
        this.status = GM_MENU;
        this.ticks = 0;
        break;
      }
      // The level-end screen stays at least 20 frames, and actions queued in that time are thrown
      // away; from frame 21 to 30 a queued action moves on, and after 30 it moves on by itself.
      // Moving on raises gameLevel and drops the view so setupView() builds the next one.
      case GM_EOL: {
        ++this.ticks;
        if (this.ticks <= 30 && (this.gameActionCurrent == this.gameActionCount || this.ticks <= 20)) {
          this.gameActionCurrent = this.gameActionCount;
          break;
        }
        ++this.gameLevel;
        this.view = null;
        this.status = GM_NEW_LEVEL;
        this.gameActionCount = 0;
        this.gameActionCurrent = 0;
        this.ticks = 0;
        break;
      }
      // Tick 1 is the frame on which draw() paints the whole map; the counter wraps from 258 to 2
      // so that frame does not come again while bit 3 keeps blinking the player's marker.
      case GM_MAP: {
        ++this.ticks;
        if (this.ticks != 258) break;
        this.ticks = 2;
      }
    }
  }

  /**
   * Paints one frame for the current status, then the pause menu if paused. Most parts are
   * repainted only when a flag asks for it, so the rest of the screen keeps the previous frame's
   * pixels.
   */
  public void draw() {
    int x;
    int y;
    StringBuffer text;
    Graphics graphics = this.getGraphics();
    graphics.setFont(GAME_FONT);
    if (this.status == GM_NEW_GAME || this.status == GM_MENU) {
      graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
      graphics.setColor(0, 0, 0);
    }
    // While paused the scene is left as it was and only the menu is painted over it.
    if (!this.isPaused || this.redrawAll) {
      if (this.status == GM_EOL) {
        graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
        graphics.setColor(0, 0, 0);
        // Wipe: each of the first 8 frames draws a black line every 8 pixels, shifted by ticks.
        // Example: frame 3 covers columns 3, 11, 19 and so on; by frame 8 each column of the view
        // has been covered.
        if (this.ticks <= 8) {
          for (int i = 0; i < this.view.xSize >> 3; ++i) {
            if (this.ticks + (i << 3) >= this.view.xSize) continue;
            graphics.drawLine(this.colBorder + this.ticks + (i << 3), this.rowBorder, this.colBorder + this.ticks + (i << 3), this.rowBorder + this.view.ySize - 1);
          }
        } else {
          // Then shows how many secrets have secretFound set to 1 out of totSecret, above the
          // level-complete line.
          int found = 0;
          for (int i = 0; i < this.view.totSecret; ++i) {
            if (this.view.secretFound[i] != 1) continue;
            ++found;
          }
          text = new StringBuffer("");
          text.append(found);
          text.append(this.dict.getString(Dictionary.OF));
          text.append(this.view.totSecret);
          this.drawSmallText(graphics, this.gameWidth >> 1, this.rowBorder + (this.view.ySize >> 1) - (fontHeight << 1), text, 0);
          text = new StringBuffer(this.dict.getString(Dictionary.SECRETS_FOUND));
          this.drawSmallText(graphics, this.gameWidth >> 1, this.rowBorder + (this.view.ySize >> 1) - fontHeight, text, 0);
          text = new StringBuffer(this.dict.getString(Dictionary.LEVEL_COMPLETE));
          this.drawSmallText(graphics, this.gameWidth >> 1, this.rowBorder + (this.view.ySize >> 1) + fontHeight, text, 0);
        }
      } else if (this.status == GM_NEW_LEVEL && this.ticks != 0) {
        // The story is painted only when showItem asks, on a black screen; frames in between leave
        // it as it is.
        if (this.showItem) {
          graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
          graphics.setColor(255, 255, 255);
        }
        if (!this.isPaused) {
          if (this.showItem) {
            if (this.bStory == null) {
              return;
            }
            x = 2;
            // ticks is the scroll line: ticks 1 starts the text at y 0, ticks 3 two lines higher,
            // at -2 * fontHeight.
            y = fontHeight - fontHeight * this.ticks;
            int lineX = x;
            int lineY = y;
            int wordStart = 0;
            // Word wrap: each space or newline ends a segment that starts at wordStart, which
            // holds the previous separator. A segment that would pass gameWidth - 4 goes on a new
            // line with its leading space dropped, and painting stops once a line would start
            // below the screen.
            for (int i = 0; i < this.storyStr.length(); ++i) {
              if (this.storyStr.charAt(i) != ' ' && this.storyStr.charAt(i) != '\n') continue;
              if (lineX + GAME_FONT.stringWidth(this.storyStr.substring(wordStart, i)) > this.gameWidth - 4) {
                lineX = x;
                if ((lineY += fontHeight) > this.gameHeight) break;
                if (this.storyStr.charAt(wordStart) == ' ' && wordStart < i) {
                  ++wordStart;
                }
              }
              graphics.drawString(this.storyStr.substring(wordStart, i), lineX, lineY, Graphics.TOP | Graphics.LEFT);
              if (this.storyStr.charAt(i) == ' ') {
                lineX += GAME_FONT.stringWidth(this.storyStr.substring(wordStart, i));
                if (lineX == x) {
                  ++i;
                }
              }
              if (this.storyStr.charAt(i) == '\n') {
                lineX = x;
                if ((lineY += fontHeight) > this.gameHeight) break;
                ++i;
              }
              wordStart = i;
            }
            // bEnd is set when the last line painted starts at least one line height above the
            // bottom edge, so DOWN has nothing more to show.
            this.bEnd = false;
            if (lineY <= this.gameHeight - fontHeight) {
              this.bEnd = true;
            }
            this.showItem = false;
          }
        }
      } else if (this.status == GM_PLAY || this.status == GM_DEAD && this.ticks == 0 || this.status == GM_MAP && this.ticks == 1) {
        if (this.redrawBG) {
          this.drawBackground(graphics);
        }
        // The view's map, floor, ray and object steps run in this order each frame before
        // showView() paints the result.
        this.view.getMap(this.direction, this.xMap, this.yMap);
        graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
        this.view.floorToView();
        this.view.getRayCast();
        this.view.doRayCast();
        this.view.getObjectMap(this.direction);
        this.view.showView(graphics);
        // The item icon sits in a 16 by 11 clip taken from the sheet 16 pixels left and 85 up;
        // once the item is gone its patch is repainted from the panel image one time.
        if (this.showItem) {
          graphics.setClip(this.itemX, this.itemY, 16, 11);
          graphics.drawImage(this.invgfx, this.itemX - 16, this.itemY - 85, Graphics.TOP | Graphics.LEFT);
          this.clearItem = true;
        } else if (this.clearItem) {
          if (this.availBG) {
            graphics.setClip(this.itemX, this.itemY, 16, 11);
            graphics.drawImage(this.bggfx, this.colBorder, this.view.ySize + this.rowBorder + 2, Graphics.TOP | Graphics.LEFT);
          }
          this.clearItem = false;
        }
        // During the swing lockout the centre of the view shows a splash with the damage dealt.
        if (this.iRecovery > 0) {
          x = this.gameWidth - 16 >> 1;
          y = (this.view.ySize - 16 >> 1) + this.view.yLoc;
          graphics.setClip(x, y, 16, 16);
          graphics.drawImage(this.invgfx, x - 32, y - 80, Graphics.TOP | Graphics.LEFT);
          StringBuffer stringBuffer = new StringBuffer("");
          stringBuffer.append(this.iHit);
          graphics.setClip(x - 8, y - 9, 32, 32);
          graphics.setColor(255, 255, 255);
          graphics.drawString(stringBuffer.toString(), x + 8, y + 9 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        // The compass is repainted only when facing changes. The panel image holds 11-pixel frames
        // side by side; facing SOUTH (2) shifts it 22 pixels left.
        if (this.compassDirec != this.direction) {
          this.compassDirec = this.direction;
          x = this.view.xLoc + 62;
          y = this.view.yLoc + this.view.ySize + 11;
          graphics.setClip(x, y, 11, 11);
          graphics.drawImage(this.bggfx, x - this.compassDirec * 11, y - 24, Graphics.TOP | Graphics.LEFT);
        }
        if (this.showText != 0) {
          // A message stays for textTimer + 1 frames and is then cleared; with the 30 set by
          // tick() that is 31 frames.
          y = this.availBG ? this.view.yLoc + this.view.ySize - (fontHeight + 2) : this.gameHeight - 5;
          text = new StringBuffer("");
          text.append(this.dict.getString(this.showText));
          this.drawSmallText(graphics, this.gameWidth >> 1, y, text, 0);
          if (this.textTimer == 0) {
            this.showText = 0;
          } else {
            --this.textTimer;
          }
        }
        x = this.view.xLoc + this.view.xSize - 12;
        y = this.rowBorder + 2;
        // Scroll counters run down one per frame while their icons stack 12 pixels apart at the
        // view's top right. An icon shows while its counter is above 16, then only when bit 1 is
        // set, so it blinks through the last 16 frames; for example, 6 shows and 5 does not.
        for (int i = 0; i < this.view.scrolls.length; ++i) {
          graphics.setClip(x, y, 12, 12);
          if (this.view.scrolls[i] > 16 || (this.view.scrolls[i] & 2) != 0) {
            graphics.drawImage(this.invgfx, x - (i & 1) * 12, y - (72 + (i >> 1) * 12), Graphics.TOP | Graphics.LEFT);
          }
          if (this.view.scrolls[i] == 0) continue;
          --this.view.scrolls[i];
          y += 12;
        }
      } else if (this.status == GM_INV) {
        if (this.redrawBG) {
          this.drawBackground(graphics);
        }
        this.view.showView(graphics);
        this.drawInv(graphics);
      } else if (this.status == GM_DEAD && this.ticks != 0) {
        // Each 5-pixel column shows a 5 by 5 piece at its offset; near the top the clip is
        // shortened so the piece does not reach above rowBorder.
        for (int i = 0; i <= this.view.xSize / 5; ++i) {
          int left = i * 5 + this.colBorder;
          y = this.availBG ? this.view.itemType[i] + this.rowBorder : this.view.itemType[i];
          int top = y - 5;
          if (top < this.rowBorder) {
            graphics.setClip(left, this.rowBorder, 5, y - this.rowBorder);
          } else {
            graphics.setClip(left, top, 5, 5);
          }
          graphics.drawImage(this.invgfx, left - 36, top - 73, Graphics.TOP | Graphics.LEFT);
        }
      }
      if (this.status == GM_INV || this.status == GM_PLAY || this.status == GM_DEAD && this.ticks == 0 || this.status == GM_MAP && this.ticks == 1) {
        // Hand, HP bar and hit markers are drawn only on frames that also paint the scene or the
        // inventory.
        if (this.showHand && this.availBG) {
          this.drawHand(graphics);
          this.showHand = false;
        }
        // HP bar: HP >> 2 pixels, green above 32, yellow above 16, red otherwise, with the rest of
        // a 16-pixel bar black. Example: HP 40 gives 10 green and 6 black pixels. Small screens
        // redraw it every frame outside the inventory.
        if (this.showHP || !this.availBG) {
          if (this.availBG) {
            x = this.view.xLoc + 2;
            y = this.view.yLoc + this.view.ySize + 20;
            graphics.setClip(x, y, 32, 4);
            if (this.HP > 0) {
              if (this.HP > 32) {
                graphics.setColor(0, 255, 0);
              } else if (this.HP > 16) {
                graphics.setColor(255, 255, 0);
              } else {
                graphics.setColor(255, 0, 0);
              }
              graphics.fillRect(x, y, this.HP >> 2, 4);
            }
            if (this.HP < 64) {
              graphics.setColor(0, 0, 0);
              graphics.fillRect(x + (this.HP >> 2), y, 16 - (this.HP >> 2), 4);
            }
          } else if (this.status != GM_INV) {
            graphics.setClip(0, 16, 16, 2);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 16, 16, 2);
            if (this.HP > 32) {
              graphics.setColor(0, 255, 0);
            } else if (this.HP > 16) {
              graphics.setColor(255, 255, 0);
            } else {
              graphics.setColor(255, 0, 0);
            }
            graphics.fillRect(0, 16, this.HP >> 2, 4);
          }
          this.showHP = false;
        }
        if (this.status != GM_INV) {
          // A marker is drawn while frames remain; on its last frame the panel patch is restored
          // instead, and when slot 2 runs out the HP bar is queued for repainting.
          int offset = 1;
          for (int i = 0; i < 4; ++i) {
            if (this.showBlood[i][1] <= 0) continue;
            x = this.availBG ? this.view.xLoc + 1 : 0;
            y = this.availBG ? this.view.yLoc + this.view.ySize + 3 : 0;
            switch (i) {
              case 0: {
                y -= offset;
                break;
              }
              case 1: {
                x += offset;
                break;
              }
              case 2: {
                y += offset;
                break;
              }
              case 3: {
                x -= offset;
              }
            }
            graphics.setClip(x, y, 16, 16);
            if (this.showBlood[i][1] == 1) {
              if (this.availBG) {
                graphics.drawImage(this.bggfx, this.colBorder, this.view.ySize + this.rowBorder + 2, Graphics.TOP | Graphics.LEFT);
              }
            } else {
              graphics.drawImage(this.invgfx, x - 32, y - 80, Graphics.TOP | Graphics.LEFT);
              text = new StringBuffer("");
              text.append(this.showBlood[i][0]);
              graphics.setClip(x - 8, y - 9, 32, 32);
              graphics.setColor(255, 255, 255);
              graphics.drawString(text.toString(), x + 8, y + 9 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            --this.showBlood[i][1];
            if (i != 2 || this.showBlood[i][1] != 0) continue;
            this.showHP = true;
          }
        }
      }
      if (this.status == GM_MAP) {
        // The 32 by 32 level is drawn 2 pixels per cell in a 64-pixel square, three quarters of
        // the way across the view's free width. Example: a 120 by 80 view puts it 42 pixels right
        // of xLoc and 8 below yLoc.
        int mapX = this.view.xLoc + (this.view.xSize - 64 >> 2) * 3;
        int mapY = this.view.yLoc + (this.view.ySize - 64 >> 1);
        if (mapY < 0) {
          mapY = 0;
        }
        graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
        // The grid and cells are painted only on tick 1 or after a background repaint; later
        // frames only blink the marker.
        if (this.ticks == 1 || this.redrawBG) {
          if (this.redrawBG) {
            this.drawBackground(graphics);
          }
          graphics.setColor(0, 128, 54);
          graphics.fillRect(mapX, mapY, 64, 64);
          // Grid lines every 8 pixels, one per 4 cells.
          for (int i = 0; i <= 8; ++i) {
            graphics.setColor(0, 160, 54);
            graphics.drawLine(mapX, mapY + (i << 3), mapX + 64, mapY + (i << 3));
            graphics.drawLine(mapX + (i << 3), mapY, mapX + (i << 3), mapY + 64);
          }
          for (int i = 0; i < 32; ++i) {
            for (int j = 0; j < 32; ++j) {
              byte tile;
              // Only cells with bit 4 of mapItem set are shown. mapOne is indexed x + 32 * y, so
              // cell (3, 2) is at 67; a tile with both bits of 17 set is white, with one of them
              // light green.
              if ((this.view.mapItem[j][i] & 4) == 0) continue;
              tile = this.view.mapOne[j + (i << 5)];
              if ((tile & 17) != 0) {
                if ((tile & 17) == 17) {
                  graphics.setColor(255, 255, 255);
                } else {
                  graphics.setColor(172, 211, 115);
                }
                graphics.fillRect(mapX + (j << 1), mapY + (i << 1), 2, 2);
              } else if (j != 0 && this.view.mapOne[j + (i << 5) - 1] != 0 || j != 31 && this.view.mapOne[j + (i << 5) + 1] != 0 || i != 0 && this.view.mapOne[j + (i << 5) - 32] != 0 || i != 31 && this.view.mapOne[j + (i << 5) + 32] != 0) {
                // explored empty cell bordering a wall
                graphics.setColor(0, 0, 0);
                graphics.fillRect(mapX + (j << 1), mapY + (i << 1), 2, 2);
              }
            }
          }
        }
        // The player's marker changes colour every 8 ticks.
        if ((this.ticks & 8) == 0) {
          graphics.setColor(0, 0, 255);
        } else {
          graphics.setColor(172, 211, 115);
        }
        graphics.fillRect(mapX + (this.xMap << 1), mapY + (this.yMap << 1), 2, 2);
      }
      this.redrawAll = false;
    }
    if (this.isPaused) {
      // Menu box: one line per shown entry, centred on the view, or on the screen before a view
      // exists. Example: an 80-pixel-high view with 5 entries and a 12-pixel font starts at y 40 -
      // 32 = 8, plus yLoc.
      int count = 0;
      for (int i = 0; i < this.options.length; ++i) {
        if (!this.options[i]) continue;
        ++count;
      }
      x = this.gameWidth >> 1;
      y = this.view == null ? (this.gameHeight >> 1) - ((count - 2) * (fontHeight + 1) >> 1) : (this.view.ySize >> 1) - (count * (fontHeight + 1) >> 1);
      if (this.view != null && this.view.yLoc > 0) {
        y += this.view.yLoc;
      }
      graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(x - 35, y - 3, 70, count * (fontHeight + 1) + 4);
      graphics.setColor(255, 255, 0);
      graphics.drawRect(x - 35, y - 3, 70, count * (fontHeight + 1) + 4);
      for (int i = 0; i < this.options.length; ++i) {
        text = new StringBuffer(this.dict.getString(Dictionary.MENU_0 + i));
        if (!this.options[i]) continue;
        // The entry under the cursor is yellow, the others white.
        if (this.option == i) {
          this.drawSmallText(graphics, x, y, text, 1);
          y += fontHeight + 1;
          continue;
        }
        this.drawSmallText(graphics, x, y, text, 0);
        y += fontHeight + 1;
      }
    }
    graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
  }

  /**
   * Draws text centred on x, 2 pixels higher than asked, in yellow over a black shadow.
   */
  void showOption(Graphics graphics, int x, int y, StringBuffer text) {
    graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
    y -= 2;
    graphics.setColor(0, 0, 0);
    graphics.drawString(text.toString(), x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(255, 255, 0);
    graphics.drawString(text.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Draws centred text with a shadow. Text wider than the screen less both borders is split at its
   * first space into two lines, and with no space the second line is empty. Returns the extra
   * height used: 0, or fontHeight + 1 when split. Example: a 128-pixel screen with colBorder 4
   * allows 120 pixels.
   */
  int drawSmallText(Graphics graphics, int x, int y, StringBuffer text, int colour) {
    int split = 0;
    int extraLines = 0;
    if (GAME_FONT.stringWidth(text.toString()) > this.gameWidth - (this.colBorder << 1)) {
      extraLines = 1;
      for (split = 0; split < text.length() && text.charAt(split) != ' '; ++split) {
      }
    } else {
      split = text.length();
    }
    graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
    for (int i = 0; i <= extraLines; ++i) {
      // Each line is drawn twice: a black shadow at +1,+1, then in colour (0 white, 1 yellow, 2
      // cyan).
      graphics.setColor(0, 0, 0);
      if (i == 0) {
        graphics.drawString(text.toString().substring(0, split), x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawString(text.toString().substring(split, text.length()), x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
      }
      switch (colour) {
        case 0: {
          graphics.setColor(255, 255, 255);
          break;
        }
        case 1: {
          graphics.setColor(255, 255, 0);
          break;
        }
        case 2: {
          graphics.setColor(0, 255, 255);
        }
      }
      if (i == 0) {
        graphics.drawString(text.toString().substring(0, split), x, y, Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawString(text.toString().substring(split, text.length()), x, y, Graphics.TOP | Graphics.HCENTER);
      }
      y += fontHeight + 1;
    }
    return extraLines * (fontHeight + 1);
  }

  /**
   * Clears the screen to black and, when the panel exists, draws its 24-pixel strip just below the
   * view with the hand slot on it.
   */
  void drawBackground(Graphics graphics) {
    graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
    graphics.setClip(0, this.view.ySize + this.rowBorder + 2, this.gameWidth, 24);
    if (this.availBG) {
      graphics.drawImage(this.bggfx, this.colBorder, this.view.ySize + this.rowBorder + 2, Graphics.TOP | Graphics.LEFT);
      this.drawHand(graphics);
    }
    this.redrawBG = false;
  }

  /**
   * Repaints the hand slot from the panel image, then draws the item in slot 12, or the sheet icon
   * at column 0, row 2 when the slot is empty. Item icons sit at column 1 + (category & 1), row
   * category >> 1; category 3 uses column 2, row 1.
   */
  void drawHand(Graphics graphics) {
    if (this.view == null) {
      return;
    }
    int x = this.colBorder + 19;
    int y = this.view.ySize + this.rowBorder + 4;
    graphics.setClip(x, y, this.invSquareSize, this.invSquareSize);
    graphics.drawImage(this.bggfx, this.colBorder, this.view.ySize + this.rowBorder + 2, Graphics.TOP | Graphics.LEFT);
    if (this.invItem[12] != 0) {
      int category = this.view.itemType[this.invItem[12] - 1] - 1 >> 3;
      graphics.drawImage(this.invgfx, x - this.invSquareSize - (category & 1) * this.invSquareSize, y - (category >> 1) * this.invSquareSize, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.drawImage(this.invgfx, x, y - 2 * this.invSquareSize, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Paints the 16 slot frames (the picked slot's from row 1 of the sheet), the inv2gfx panel, each
   * item's icon with the same sheet layout as drawHand(), a red cursor frame, and for a filled
   * cursor slot its description and stat line.
   */
  void drawInv(Graphics graphics) {
    int x;
    int y;
    for (int i = 0; i < MAX_INV; ++i) {
      x = this.invSquareXY[i][0];
      y = this.invSquareXY[i][1];
      graphics.setClip(x, y, this.invSquareSize, this.invSquareSize);
      if (this.itemSelect == i) {
        graphics.drawImage(this.invgfx, x, y - this.invSquareSize, Graphics.TOP | Graphics.LEFT);
        continue;
      }
      graphics.drawImage(this.invgfx, x, y, Graphics.TOP | Graphics.LEFT);
    }
    int panelX = this.availBG ? 46 + this.view.xLoc : 60 + this.view.xLoc;
    int panelY = this.availBG ? this.view.yLoc + 3 : 8;
    graphics.setClip(panelX, panelY, 56, 72);
    graphics.drawImage(this.inv2gfx, panelX, panelY, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < MAX_INV; ++i) {
      if (this.invItem[i] == 0) continue;
      int category = this.view.itemType[this.invItem[i] - 1] - 1 >> 3;
      x = this.invSquareXY[i][0];
      y = this.invSquareXY[i][1];
      graphics.setClip(x, y, this.invSquareSize, this.invSquareSize);
      graphics.drawImage(this.invgfx, x - this.invSquareSize - (category & 1) * this.invSquareSize, y - (category >> 1) * this.invSquareSize, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, this.gameWidth, this.gameHeight);
    x = this.invSquareXY[this.itemCurrent][0];
    y = this.invSquareXY[this.itemCurrent][1];
    graphics.setColor(255, 0, 0);
    graphics.drawRect(x, y, this.invSquareSize - 1, this.invSquareSize - 1);
    int textX = this.gameWidth >> 1;
    int textY = this.availBG ? this.view.yLoc + this.view.ySize - (fontHeight << 1) : this.gameHeight - 14;
    if (this.invItem[this.itemCurrent] != 0) {
      StringBuffer description = new StringBuffer("");
      StringBuffer stats = new StringBuffer("");
      int typeIndex = this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1;
      int category = typeIndex >> 3;
      int att = 0;
      int def = 0;
      int dex = 0;
      description.append(this.dict.getString(this.itemDsc[typeIndex] + Dictionary.TEXT_DEX));
      this.drawSmallText(graphics, textX, textY, description, 0);
      int variant = typeIndex & 7;
      // Same tables that tick() uses to change the stats when an item is equipped.
      if (category == 0 || category == 7) {
        def += this.view.helmet[variant + variant];
        dex -= this.view.helmet[variant + variant + 1];
      } else if (category == 1) {
        att += this.view.sword[variant + variant];
        dex -= this.view.sword[variant + variant + 1];
      } else if (category == 2 || category == 3) {
        def += this.view.sword[variant + variant];
        dex -= this.view.sword[variant + variant + 1];
      } else if (category == 4) {
        att += this.view.ring[variant + variant + variant];
        def += this.view.ring[variant + variant + variant + 1];
        dex -= this.view.ring[variant + variant + variant + 2];
      }
      // dex holds the negated table value, so shownDex is the table entry itself. Each non-zero
      // stat is listed with its sign; an attack of 3 prints the TEXT_ATT string followed by +3.
      int shownDex = -dex;
      if (att != 0) {
        stats.append(this.dict.getString(Dictionary.TEXT_ATT));
        if (att > 0) {
          stats.append("+");
        }
        stats.append(att);
        stats.append(" ");
      }
      if (def != 0) {
        stats.append(this.dict.getString(Dictionary.TEXT_DEF));
        if (def > 0) {
          stats.append("+");
        }
        stats.append(def);
        stats.append(" ");
      }
      if (shownDex != 0) {
        stats.append(this.dict.getString(Dictionary.TEXT_DEX));
        if (shownDex > 0) {
          stats.append("+");
        }
        stats.append(shownDex);
      }
      this.drawSmallText(graphics, textX, textY + fontHeight, stats, 0);
    }
  }
}
