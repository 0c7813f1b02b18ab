/*
 * Holds one level of a 32x32 tile map and renders a first-person view of it into the int pixel
 * buffer view. loadMap reads the level resource and createMap expands its bytes into per-tile
 * wall, door, monster, pad and item arrays. The game logic methods (door animation, attacks,
 * pick-ups, pads, monster AI) then change those arrays along with fields of gameManager. Drawing
 * needs a fixed order: getMap copies the tiles ahead of the player into the show arrays,
 * getRayCast turns them into per-column wall spans in startEndZ, and doRayCast paints those walls
 * over the floor and ceiling from floorToView. getObjectMap then overlays doors, items, monsters
 * and specials using startEndZ as a depth buffer, and showView blits the result; init, and
 * initTile with convertImage for textures, must run before any drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class View {
	/**
	 * Numerator of each screen column's ray slope in getRayCast: slope = (64 << 14) / (half width
	 * - column), so a column 64 px from the centre gets slope 1.0 and looks along a 45 degree ray.
	 */
	static final int       PERSPECTIVE    = 64;
	/**
	 * Added before a texture column is taken modulo 64 so a negative offset still leaves a
	 * positive remainder; 672 % 64 is 32, so it also shifts the column by half a block.
	 */
	static final int       PERSP_OFFSET   = 672;
	/**
	 * A map tile is 64 units across; BLOCK_SHIFT is its log2, used to turn a texture column into
	 * its offset inside a 64x64 gfx tile.
	 */
	static final int       BLOCK_SIZE     = 64;
	static final int       BLOCK_SHIFT    = 6;
	/**
	 * Fixed-point shift: slopes and scaled positions carry 14 fraction bits, so 1.0 is 16384.
	 */
	static final long      ACCURACY       = 14L;
	/**
	 * The view window is 7 tiles wide with the player in column HALF_WIDE, and looks MAX_DEPTH
	 * rows ahead of the player's own row.
	 */
	static final int       TILES_WIDE     = 7;
	static final int       HALF_WIDE      = 3;
	static final int       MAX_DEPTH      = 4;
	/**
	 * The map is 32x32; mapOne is indexed (y << MAP_WIDTH_SHIFT) + x.
	 */
	static final int       MAP_WIDTH      = 32;
	static final int       MAP_WIDTH_SHIFT= 5;
	//Directions
	static final int NORTH  = 0;
	/**
	 * Directions run clockwise from NORTH = 0, so adding 1 and masking with 3 turns right and
	 * subtracting 1 turns left.
	 */
	static final int EAST   = 1;
	static final int SOUTH  = 2;
	static final int WEST   = 3;
	//Door Status
	static final byte  DOOR_LOCKED = 0x09;
	/**
	 * Door status: the low nibble is an animation step that indexes doorOffset, bit 0x10 marks
	 * opening (fully open at exactly 0x10), and bit 0x20 makes a door close and then relock;
	 * DOOR_LOCKED's step 9 gives the same lift of 0 as closed.
	 */
	static final byte  DOOR_CLOSED = 0x08;
	static final byte  DOOR_OPEN   = 0x10;
	/**
	 * doorUpdate turns any status whose 0x2f bits equal CLOSE_LOCK, a 0x20 door that has counted
	 * back up to step 8, into DOOR_LOCKED.
	 */
	static final byte  CLOSE_LOCK  = 0x28;
	//Map Constants
	static final byte  MAX_DOORS      = 32;
	static final byte  MAX_MONSTERS   = 16;
	/**
	 * A mapMonster byte packs the live monster's index + 1 in its low nibble (MON_AND) and the
	 * floor pad's index + 1 in its high nibble, so each nibble can name one of 16 slots.
	 */
	static final byte  MON_AND        = 0x0f;
	static final byte  MAX_PADS       = 16;
	static final byte  PAD_AND        = (byte) 0xf0;
	static final byte  PAD_SHIFT      = 4;
	static final byte  MAX_SPECIAL    = 16;
	static final byte  MAX_ITEMS      = 48;
	static final byte  MAX_SECRET     = 5;
	//Existing objects on the map
	public int[][]    showBlocks     = new int[TILES_WIDE][MAX_DEPTH + 2];
	/**
	 * Wall edges per tile built by createMap: bits 4-7 hold the texture of a wall on the tile's
	 * north edge, bits 0-3 one on its west edge, bits 12-15 the index + 1 of a special on the
	 * north edge and bits 8-11 one on the west edge.
	 */
	public int[][]    mapBlocks      = new int[MAP_WIDTH][MAP_WIDTH];
	/**
	 * The show arrays are [view column 0..6][view row] copies filled by getMap; row 0 is farthest,
	 * row MAX_DEPTH is the player's own tile, and wall bits are rotated so bits 4-7 always mean
	 * the far edge and bits 0-3 the left edge as seen by the player.
	 */
	public byte[][]   showDoors      = new byte[TILES_WIDE][MAX_DEPTH + 2];
	/**
	 * Door index + 1 for each doorway tile, numbered in createMap's row-major scan; 0 means no
	 * door.
	 */
	public byte[][]   mapDoors       = new byte[MAP_WIDTH][MAP_WIDTH];
	public byte[][]   showMonster    = new byte[TILES_WIDE][MAX_DEPTH + 2];
	public byte[][]   mapMonster     = new byte[MAP_WIDTH][MAP_WIDTH];
	public byte[][]   showItem       = new byte[TILES_WIDE][MAX_DEPTH + 2];
	/**
	 * Flag bits per tile: bit 0 means items lie here, bit 1 is set where a monster was killed, bit
	 * 2 once lineOfSite has seen the tile.
	 */
	public byte[][]   mapItem        = new byte[MAP_WIDTH][MAP_WIDTH];
	//Door Setup
	public byte         doorCount;
	/**
	 * NORTH when the tiles above and below a door are both open, otherwise WEST; getObjectMap
	 * compares it with the view direction to draw the door face-on or lengthwise.
	 */
	public byte[]       doorDirection  = new byte[MAX_DOORS];
	public byte[]       doorStatus     = new byte[MAX_DOORS];
	/**
	 * A nonzero code locks the door in createMap; checkSpecial opens the first locked door whose
	 * code equals the sum of a crystal group's codes.
	 */
	public byte[]       doorCode       = new byte[MAX_DOORS];
	/**
	 * Indexed by the low nibble of doorStatus, it gives how far a door is raised in 64ths of its
	 * height: step 0 (fully open, 0x10) lifts 56, step 8 (closed) and 9 (locked) lift 0, and each
	 * step between changes it by 8.
	 */
	public int[]        doorOffset     = new int[]{
			56, 48, 40, 32,
			24, 16,  8,  0,
			 0,  0,  0,  0,
			 0,  0,  0,  0};
	//Monsters Setup
	public byte[]       monsterDirec   = new byte[MAX_MONSTERS];
	/**
	 * 0 means dead, 1 wandering, 2 chasing the player; ai acts only on 1 and 2.
	 */
	public byte[]       monsterAction  = new byte[MAX_MONSTERS];
	public byte[]       monsterX       = new byte[MAX_MONSTERS];
	public byte[]       monsterY       = new byte[MAX_MONSTERS];
	public byte[]       monsterHP      = new byte[MAX_MONSTERS];
	/**
	 * Calls left before the monster may act again; set to monStartRec after each hit on the player
	 * and counted down by ai.
	 */
	public byte[]       monsterRec     = new byte[MAX_MONSTERS];
	/**
	 * Item slot dropped where the monster dies, or -1 for none.
	 */
	public byte[]       monsterItem    = new byte[MAX_MONSTERS];
	/**
	 * How many monster slots ai handles per call; with 4, four calls cover all 16.
	 */
	public byte         monsterSpeed;
	public byte         monStartHP;
	public byte         monStartRec;
	public byte         monAttack;
	//Special Setup
	public byte[]       specType       = new byte[MAX_SPECIAL];
	/**
	 * specType values handled by checkSpecial: 0 unused, 1 empty crystal holder, 2 to 4 holder
	 * with a crystal, 6 wall button, 7 stairs. For a holder, specText is the inventory value (item
	 * index + 1) of the crystal it holds, 0 when empty.
	 */
	public byte[]       specText       = new byte[MAX_SPECIAL];
	public byte[]       specX          = new byte[MAX_SPECIAL];
	public byte[]       specY          = new byte[MAX_SPECIAL];
	public byte[]       specDirec      = new byte[MAX_SPECIAL];
	/**
	 * Door index + 1 that this special locks in createMap and a wall button unlocks; 0 for none.
	 */
	public byte[]       specUnlock     = new byte[MAX_SPECIAL];
	/**
	 * Tile a wall button toggles in mapOne; checkSpecial also treats every special sharing a
	 * specWallX as one crystal group.
	 */
	public byte[]       specWallX      = new byte[MAX_SPECIAL];
	public byte[]       specWallY      = new byte[MAX_SPECIAL];
	/**
	 * Added up over a crystal group to find the door code to open; for an empty holder it also
	 * picks the holder type it becomes when filled.
	 */
	public byte[]       specCode       = new byte[MAX_SPECIAL];
	// Per special type: half width, texture offset, draw mode, start offset
	public int[]        specOffset     = new int[]{
			 8, -24, 16,  0,
			 8,  -8, 16,  0,
			 8,   8, 16,  0,
			 8,  24, 16,  0,
			22, -11, 46, 16,
			 5,  -4,  8, 16,
			15,  13,  8, 16,
			22, -11, 46, 16};
	//Pads Setup
	public byte[]       padType        = new byte[MAX_PADS];
	/**
	 * padType actions in checkMap: 0 and 1 open door padX (1 also relocks it when move is false),
	 * 2 and 3 toggle tile (padX, padY) (3 again when move is false), 4 turns the player left, 5
	 * clears and 6 sets the tile's bit 0. Pads are numbered in createMap's scan order.
	 */
	public byte[]       padX           = new byte[MAX_PADS];
	public byte[]       padY           = new byte[MAX_PADS];
	//Items Setup
	public byte[]       itemType       = new byte[MAX_ITEMS];
	/**
	 * Map coordinates of each item; 65 marks an item taken into the inventory, which createMap's
	 * bounds test then skips. Inventory slots hold item index + 1.
	 */
	public byte[]       itemX          = new byte[MAX_ITEMS];
	public byte[]       itemY          = new byte[MAX_ITEMS];
	/**
	 * Number of secretX/secretY entries checkMap checks; secretFound holds 1 once a secret tile is
	 * reached.
	 */
	public byte         totSecret      = 0;
	public byte[]       secretFound    = new byte[MAX_SECRET];
	public byte[]       secretX        = new byte[MAX_SECRET];
	public byte[]       secretY        = new byte[MAX_SECRET];
	//Inventory Items
	public byte[]       helmet         = new byte[]{0x01, -0x01, 0x01, 0x01, 0x02, 0x00, 0x00, 0x00};
	public byte[]       sword          = new byte[]{0x04, -0x02, 0x06, 0x01, 0x08, 0x00, 0x0c, 0x00};
	public byte[]       ring           = new byte[]{0x03, 0x03, 0x00, 0x04, 0x00, 0x00,
						 0x00, 0x04, 0x00, 0x00, 0x00, 0x04};
	/**
	 * First monster slot of the next ai batch.
	 */
	public byte         aiCount;
	/**
	 * checkSpecial sets an entry to 127 when the matching scroll is read; initLevel zeroes them
	 * all.
	 */
	public byte[]       scrolls        = new byte[6]; // invincible, strong, see, regen, invisible, quick
	//Map image
	public byte[]       mapOne         = new byte[1024];
	/**
	 * Column tables built in the constructor map a 0..63 texture column to a tile column, with -1
	 * for transparent; halfWall folds 0..63 into 0..31..0 and halfDoor into 32..63..32.
	 */
	public byte[]       rightCol       = new byte[64];
	public byte[]       leftCol        = new byte[64];
	public byte[]       frontCol       = new byte[64];
	public byte[]       halfWall       = new byte[64];
	public byte[]       halfDoor       = new byte[64];
	/**
	 * Per screen column: [0] top row, [1] bottom row, [2] texture column, [3] gfx tile to draw (0
	 * = nothing hit), [4] depth band z >> 5, used both for the depth test and the shade.
	 */
	public short[][]    startEndZ;
	/**
	 * halfColRowSize[z] is half the on-screen height of a wall at depth z, 2048 / z.
	 */
	public short[]      halfColRowSize;
	public int          iMaxHeight     = 0;
	/**
	 * pixelYData[h][r] is the texture row for screen row r of an h-row column, 64 * r / h.
	 */
	public byte[][]     pixelYData;
	//Draw
	public int            xLoc, yLoc, xSize, ySize, size;
	public GameManager    gameManager;
	/**
	 * Pixel buffer of size RGB ints, row-major with stride xSize, blitted by showView.
	 */
	public int[]          view;
	public int[]          floor;
	static final int      MAX_COLORS = 256;
	static final int      COLOR_DEPTH = 16;
	/**
	 * color[index][shade]: shade 0 is the source RGB and shades 1..15 are filled by setColorDepth;
	 * entry 0 is treated as transparent when sprites are drawn.
	 */
	public int[][]        color;
	public short          colorCount = 0;
	/**
	 * Four 64x64 tiles of palette indexes stored column by column, entry column * 64 + row.
	 */
	public short[][]      gfx;
	/**
	 * Picks the 64-column monster tables halfWall and halfDoor in getObjectMap instead of the
	 * 32-column ones.
	 */
	public boolean        bigMon;

	/**
	 * gameM.gameEffects must already exist because tempFloorSetup loads its image through it; init
	 * must still run before anything touches view.
	 */
	View(GameManager gameM, int xS, int yS, int x, int y) {
		gameManager = gameM;
		xLoc = x;
		yLoc = y;
		xSize = xS;
		ySize = yS;
		size = xSize * ySize;
		for (byte i = 0; i < 64; i++) {
			// Worked values: rightCol[16] = 32, rightCol[47] = 63, leftCol[16] = 63, frontCol[16]
			// = 0; columns outside 16..47 get -1 and are not drawn.
			rightCol[i] = (i >= 0x10 && i <= 0x2f) ? (byte) (0x10 + i) : (byte) -1;
			leftCol[i] = (i >= 0x10 && i <= 0x2f) ? (byte) (0x4f - i) : (byte) -1;
			frontCol[i] = (i >= 0x10 && i <= 0x2f) ? (byte) (-0x10 + i) : (byte) -1;
			// E.g. halfWall[40] = 63 - 40 = 23 and halfDoor[40] = 95 - 40 = 55; both tables mirror
			// around column 32.
			halfWall[i] = (i < 0x20) ? i : (byte) (0x3f - i);
			halfDoor[i] = (i < 0x20) ? (byte) (0x20 + i) : (byte) (0x5f - i);
		}
		tempFloorSetup();
		bigMon = false;
	}

	/**
	 * Allocates the pixel buffer and depth tables. halfColRowSize starts at depth 2048 / (xSize /
	 * 2): for xSize 120 the loop starts at 34, giving 4096 / 34 >> 1 = 60, and smaller depths stay
	 * 0.
	 */
	void init() {
		view = new int[size];
		startEndZ = new short[xSize][MAX_DEPTH + 1];
		halfColRowSize = new short[321];
		for (int i = 2048 / (xSize >> 1); i < 320; i++) {
			halfColRowSize[i] = (short) (4096 / i >> 1);
			if (halfColRowSize[i] > iMaxHeight)
				iMaxHeight = halfColRowSize[i];
		}

		// iMaxHeight becomes the tallest full column (120 in that example), so pixelYData can be
		// indexed by any column height minus one.
		iMaxHeight *= 2;
		pixelYData = new byte[iMaxHeight][iMaxHeight];
		for (int i = 0; i < iMaxHeight; i++) {
			for (int col = 0; col < i; col++) {
				// Only entries left of the diagonal are filled; e.g. pixelYData[32][16] = 32,
				// mapping row 16 of a 32-row column to texture row 32.
				pixelYData[i][col] = (byte) (64 * col / i);
			}
		}
	}

	/**
	 * Requires init first, since clear writes view. A loadMap failure is only printed and leaves
	 * arrays partly loaded; the per-tile arrays are built separately by createMap.
	 */
	void initLevel(byte map) {
		clear();
		try {
			loadMap(map);
		} catch (Exception e) {
			System.out.println(e);
		}
		aiCount = 0;
		for (int i = 0; i < scrolls.length; i++) {
			scrolls[i] = 0;
		}
	}

	/**
	 * Fresh palette and tile storage; colorCount is not reset here, so setColor continues
	 * numbering after earlier colours.
	 */
	void initTile() {
		color = new int[MAX_COLORS][COLOR_DEPTH];
		gfx = new short[4][64 * 64];
	}

	/**
	 * Reads a fixed layout from resource "/<mapNum>.a": 1024 tile bytes, nine 16-byte special
	 * arrays, 32 door codes, 32 item types, Xs and Ys, 16 monster drops, 48 pad bytes, 4 monster
	 * settings, 5 position bytes, 10 secret coordinates, the secret count and a 20-byte alternate
	 * block, 1400 bytes in all. The read order is the file format, and readByte throws
	 * EOFException on a short file.
	 */
	private void loadMap(byte mapNum) throws IOException {
		int i;
		DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/" + mapNum + ".a"));
		for (i = 0; i < 1024; i++) {
			mapOne[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specType[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specText[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specX[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specY[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specDirec[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specUnlock[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specWallX[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specWallY[i] = map.readByte();
		}
		for (i = 0; i < MAX_SPECIAL; i++) {
			specCode[i] = map.readByte();
		}
		for (i = 0; i < MAX_DOORS; i++) {
			doorCode[i] = map.readByte();
		}
		// Only the first 32 items come from the map file
		for (i = 0; i < 32; i++) {
			itemType[i] = map.readByte();
		}
		for (i = 0; i < 32; i++) {
			itemX[i] = map.readByte();
		}
		for (i = 0; i < 32; i++) {
			itemY[i] = map.readByte();
		}
		// Item slots 32 to 47 do not come from the file and start empty.
		for (i = 32; i < MAX_ITEMS; i++) {
			itemType[i] = 0x00;
			itemX[i] = 0x00;
			itemY[i] = 0x00;
		}
		for (i = 0; i < MAX_MONSTERS; i++) {
			monsterItem[i] = map.readByte();
		}
		for (i = 0; i < MAX_PADS; i++) {
			padType[i] = map.readByte();
		}
		for (i = 0; i < MAX_PADS; i++) {
			padX[i] = map.readByte();
		}
		for (i = 0; i < MAX_PADS; i++) {
			padY[i] = map.readByte();
		}
		//Init some monster parts
		monsterSpeed = map.readByte();
		monStartHP = map.readByte();
		monStartRec = map.readByte();
		monAttack = map.readByte();
		// Start position, facing and exit tile are written straight into gameManager.
		gameManager.xMap = map.readByte();
		gameManager.yMap = map.readByte();
		gameManager.direction = map.readByte();
		gameManager.xEnd = map.readByte();
		gameManager.yEnd = map.readByte();
		for (i = 0; i < MAX_SECRET; i++) {
			secretX[i] = map.readByte();
		}
		for (i = 0; i < MAX_SECRET; i++) {
			secretY[i] = map.readByte();
		}
		totSecret = map.readByte();
		// The 20 alternate bytes mirror the fields just read: 4 monster settings, xMap, yMap,
		// direction, xEnd, yEnd, 5 secretX, 5 secretY, totSecret.
		byte[] mapSet = new byte[5 * 4];
		for (i = 0; i < mapSet.length; i++) {
			mapSet[i] = map.readByte();
		}
		// Early even levels use the alternate settings block
		if (gameManager.gameLevel < 5 && (gameManager.gameLevel & 1) == 0) {
			// gameLevel 0, 2 and 4 qualify.
			monsterSpeed = mapSet[0];
			monStartHP = mapSet[1];
			monStartRec = mapSet[2];
			monAttack = mapSet[3];
			gameManager.xMap = mapSet[4];
			gameManager.yMap = mapSet[5];
			gameManager.direction = mapSet[6];
			gameManager.xEnd = mapSet[7];
			gameManager.yEnd = mapSet[8];
			for (i = 0; i < MAX_SECRET; i++) {
				secretX[i] = mapSet[9 + i];
			}
			for (i = 0; i < MAX_SECRET; i++) {
				secretY[i] = mapSet[14 + i];
			}
			totSecret = mapSet[19];
		}
		map.close();
	}

	/**
	 * Expands mapOne and the loaded tables into mapBlocks, mapDoors, mapMonster and mapItem. With
	 * savedGame true, door states, found secrets and monster placement are left as they are and
	 * only the layout is rebuilt.
	 */
	void createMap(boolean savedGame) {
		int i, j;
		// padCount starts at 1 because mapMonster stores pad index + 1; pads and monsters are
		// numbered in row-major scan order, which must match the order of their tables in the
		// file.
		byte monsterCount = 0, padCount = 1;
		doorCount = 0;
		if (!savedGame) {
			for (i = 0; i < MAX_DOORS; i++) {
				doorStatus[i] = DOOR_CLOSED;
			}
		}
		if (!savedGame) {
			for (i = 0; i < MAX_SECRET; i++) {
				secretFound[i] = 0;
			}
		}
		//Setup map with door and wall locations
		for (j = 0; j < MAP_WIDTH; j++) {
			for (i = 0; i < MAP_WIDTH; i++) {
				//Mark a blocks
				mapBlocks[i][j] = 0;
				if (j == 0 && (mapOne[(j << 5) + i] & 0x07) != 0) {
					mapBlocks[i][j] = (mapOne[(j << 5) + i] & 0x07) << 4;
				} else if (j > 0 && (mapOne[(j << 5) + i] & 0x07) != 0 &&
					   (mapOne[((j - 1) << 5) + i] & 0x07) == 0) {
					mapBlocks[i][j] = (mapOne[(j << 5) + i] & 0x07) << 4;
				} else if (j > 0 && (mapOne[(j << 5) + i] & 0x07) == 0 &&
					   (mapOne[((j - 1) << 5) + i] & 0x07) != 0) {
					mapBlocks[i][j] = (mapOne[((j - 1) << 5) + i] & 0x07) << 4;
				}
				// West edge, by the same rule along x, added into bits 0-3.
				if (i == 0 && (mapOne[(j << 5) + i] & 0x07) != 0) {
					mapBlocks[i][j] += (mapOne[(j << 5) + i] & 0x07);
				} else if (i > 0 && (mapOne[(j << 5) + i] & 0x07) != 0 &&
					   (mapOne[(j << 5) + (i - 1)] & 0x07) == 0) {
					mapBlocks[i][j] += (mapOne[(j << 5) + i] & 0x07);
				} else if (i > 0 && (mapOne[(j << 5) + i] & 0x07) == 0 &&
					   (mapOne[(j << 5) + (i - 1)] & 0x07) != 0) {
					mapBlocks[i][j] += (mapOne[(j << 5) + (i - 1)] & 0x07);
				}
				//Set up map for doors
				mapDoors[i][j] = (byte) ((mapOne[(j << 5) + i] >> 4) & 0x03);
				if (mapDoors[i][j] != 0) {
					doorDirection[doorCount] = (byte) ((j > 0 && (mapOne[((j - 1) << 5) + i] & 0x07) != 0 &&
							(mapOne[((j + 1) << 5) + i] & 0x07) != 0) ? NORTH : WEST);
					mapDoors[i][j] = ++doorCount;
				}
				if (!savedGame) {
					// Bit 6 places a monster, which starts wandering (action 1) with full HP.
					mapMonster[i][j] = (byte) ((mapOne[(j << 5) + i] >> 6) & 0x01);
					if (mapMonster[i][j] != 0) {
						monsterX[monsterCount] = (byte) i;
						monsterY[monsterCount] = (byte) j;
						monsterHP[monsterCount] = monStartHP;
						monsterAction[monsterCount] = 1;
						mapMonster[i][j] = ++monsterCount;
					}
				}
				// Bit 7 marks a pad; its index + 1 goes in the high nibble. On a new game, door
				// pads (types 0 and 1) start their door locked.
				if ((mapOne[(j << 5) + i] & 0x80) != 0) {
					mapMonster[i][j] += (byte) (padCount << PAD_SHIFT);
					if ((padType[padCount - 1] == 0 || padType[padCount - 1] == 1) && !savedGame) {
						doorStatus[padX[padCount - 1]] = DOOR_LOCKED;
					}
					padCount++;
				}
			}
		}
		//Mark all specials
		for (i = 0; i < MAX_SPECIAL; i++) {
			// A special facing NORTH stores index + 1 in bits 12-15 (north edge), any other in
			// bits 8-11 (west edge).
			if (specType[i] != 0) {
				if (specDirec[i] == NORTH) {
					mapBlocks[specX[i]][specY[i]] += ((i + 1) << 12);
				} else {
					mapBlocks[specX[i]][specY[i]] += ((i + 1) << 8);
				}
			}
			if (specUnlock[i] != 0 && !savedGame) {
				doorStatus[specUnlock[i] - 1] = DOOR_LOCKED;
			}
			// Stairs also force a wall bit on their edge so the ray caster draws a wall behind
			// them.
			if (specType[i] == 7) {
				if (specDirec[i] == NORTH) {
					mapBlocks[specX[i]][specY[i]] |= 0x10;
				} else {
					mapBlocks[specX[i]][specY[i]] |= 0x01;
				}
			}
		}
		//Mark all codes
		for (i = 0; i < MAX_DOORS; i++) {
			// Any door with a code starts locked on a new game.
			if (doorCode[i] != 0 && !savedGame) {
				doorStatus[i] = DOOR_LOCKED;
			}
		}
		//Mark items
		for (i = 0; i < MAX_ITEMS; i++) {
			// Taken items have itemX 65 and fail the bounds test, so only items lying on the map
			// set bit 0.
			if (itemType[i] != 0 && itemX[i] < MAP_WIDTH && itemY[i] < MAP_WIDTH) {
				mapItem[itemX[i]][itemY[i]] |= 0x01;
			}
		}
	}

	void clear() {
		int i;
		for (i = 0; i < size; i++) {
			view[i] = 0x000000;
		}
	}

	/**
	 * Blits view with stride xSize and no alpha processing.
	 */
	void showView(Graphics g) {
		g.drawRGB(view, 0, xSize, xLoc, yLoc, xSize, ySize, false);
	}

	/**
	 * Builds floor from /f.png: 30 rows when the view is 80 tall, else 26. The image is shifted
	 * left by (120 - xSize) / 2, which centres a 120-pixel-wide image, e.g. by 10 px for a
	 * 100-wide view.
	 */
	void tempFloorSetup() {
		Image floorF;
		if (ySize == 80) {
			floor = new int[xSize * 30];
		} else {
			floor = new int[xSize * 26];
		}
		floorF = gameManager.gameEffects.getGfx("/f.png");
		Image imageTempF = Image.createImage(xSize, floor.length / xSize);
		Graphics g = imageTempF.getGraphics();
		g.setClip(0, 0, xSize, ySize);
		g.drawImage(floorF, -((120 - xSize) >> 1), 0, Graphics.TOP | Graphics.LEFT);
		// getRGB copies the drawn rows into floor with stride xSize.
		imageTempF.getRGB(floor, 0, xSize, 0, 0, xSize, floor.length / xSize);
	}

	/**
	 * Paints floor and ceiling, then pads on the two nearest rows. With ySize 80 and 30 floor
	 * rows, rows 50..79 get the floor and rows 0..29 the floor reversed end to end, which flips it
	 * both vertically and horizontally.
	 */
	void floorToView() {
		int floorRows = floor.length / xSize;
		int loc = (ySize - floorRows) * xSize;
		int iF = floor.length, i;
		// Floor at the bottom, the same image mirrored as the ceiling at the top
		for (i = 0; i < floor.length; i++) {
			view[loc++] = floor[i];
			view[i] = floor[--iF];
		}
		// Rows between ceiling and floor (30..49 in that example) are set to black.
		for (i = floor.length; i < (ySize - floorRows) * xSize; i++) {
			view[i] = 0x000000;
		}
		// Draw floor pads on the two nearest rows
		long distance = 96;
		for (int depth = 1; depth <= 2; depth++) {
			long x = -192;
			for (int col = 0; col < TILES_WIDE; col++) {
				// A nonzero high nibble of the tile's mapMonster byte means a pad; depth 1 is view
				// row 3 and depth 2 row 2, with x stepping from -192 to 192 across the 7 columns.
				if ((byte) ((showMonster[col][4 - depth] & ~MON_AND) >> PAD_SHIFT) != 0) {
					// Project the pad centre: at depth 1 (distance 96) yOff = 32 * 64 / 96 = 21 px
					// below the horizon, and for column 0 xOff = -192 * 64 / 96 = -128.
					long yOff = (32 << ACCURACY) / distance * BLOCK_SIZE >> ACCURACY;
					long xOff = (x << ACCURACY) / distance * BLOCK_SIZE >> ACCURACY;
					int pos;
					int z4;
					if (depth == 1) {
						long startX = xOff + ((xSize >> 1) - 16);
						long startY = yOff + ((ySize >> 1) - 5);
						pos = (int) (startY * xSize);
						// The near pad reads tile 0 at source column c, row 52 + r: z4 grows by 64
						// per screen column and, after 32 columns (2048), subtracting 2047 nets
						// one row down.
						z4 = 52;
						for (int r = (int) startY; r < startY + 11; r++) {
							for (int c = (int) startX; c < startX + 32; c++) {
								if (c >= 0 && c < xSize && gfx[0][z4] > 0) {
									view[pos + c] = color[gfx[0][z4]][0];
								}
								z4 += 64;
							}
							z4 -= 2047;
							pos += xSize;
						}
					} else {
						long startX = xOff + ((xSize >> 1) - 10);
						long startY = yOff + ((ySize >> 1) - 2);
						pos = (int) (startY * xSize);
						// The far pad is 22x5 pixels starting at tile entry 2235; 22 columns add
						// 1408, so subtracting 1407 again steps one row.
						z4 = 2235;
						for (int r = (int) startY; r < startY + 5; r++) {
							for (int c = (int) startX; c < startX + 22; c++) {
								if (c >= 0 && c < xSize && gfx[0][z4] > 0) {
									view[pos + c] = color[gfx[0][z4]][0];
								}
								z4 += 64;
							}
							z4 -= 1407;
							pos += xSize;
						}
					}
				}
				x += BLOCK_SIZE;
			}
			distance += BLOCK_SIZE;
		}
	}

	//Copy the part of the map in front of the player into the show arrays
	public void getMap(int direction, int col, int row) {
		// Clears view rows 0..MAX_DEPTH, then copies tiles so row 0 is farthest and row MAX_DEPTH
		// holds the player's tile; off-map tiles stay 0.
		int i, j, mX, mY;

		for (j = 0; j <= MAX_DEPTH; j++) {
			for (i = 0; i < TILES_WIDE; i++) {
				showBlocks[i][j] = 0;
				showDoors[i][j] = 0;
				showMonster[i][j] = 0;
				showItem[i][j] = 0;
			}
		}
		switch (direction) {
		case NORTH:
			mX = col - HALF_WIDE;
			mY = row - MAX_DEPTH;
			for (j = 0; j <= MAX_DEPTH; j++) {
				for (i = 0; i < TILES_WIDE; i++) {
					if (mX + i >= 0 && mX + i < MAP_WIDTH && mY >= 0 && mY < MAP_WIDTH) {
						showBlocks[i][j] = mapBlocks[mX + i][mY];
						showDoors[i][j] = mapDoors[mX + i][mY];
						showMonster[i][j] = mapMonster[mX + i][mY];
						showItem[i][j] = mapItem[mX + i][mY];
					}
				}
				mY++;
			}
			break;
		case EAST:
			mX = col + MAX_DEPTH;
			mY = row - HALF_WIDE;
			for (j = 0; j <= MAX_DEPTH; j++) {
				for (i = 0; i < TILES_WIDE; i++) {
					if (mY + i >= 0 && mY + i < MAP_WIDTH && mX >= 0 && mX < MAP_WIDTH) {
						// Facing EAST, the far edge is the next tile's west edge (bits 0-3 and
						// 8-11 shifted up into 4-7 and 12-15) and the left edge is this tile's
						// north edge shifted down, matching the NORTH layout.
						showBlocks[i][j] = (mapBlocks[mX][mY + i] & 0xF0F0) >> 4;
						showDoors[i][j] = mapDoors[mX][mY + i];
						showMonster[i][j] = mapMonster[mX][mY + i];
						showItem[i][j] = mapItem[mX][mY + i];
					}
					if (mX + 1 >= 0 && mX + 1 < MAP_WIDTH && mY + i >= 0 && mY + i < MAP_WIDTH) {
						showBlocks[i][j] += ((mapBlocks[mX + 1][mY + i] & 0x0F0F) << 4);
					}
				}
				mX--;
			}
			break;
		case SOUTH:
			mX = col + HALF_WIDE;
			mY = row + MAX_DEPTH;
			for (j = 0; j <= MAX_DEPTH; j++) {
				for (i = 0; i < TILES_WIDE; i++) {
					if (mX - i >= 0 && mX - i < MAP_WIDTH && mY >= 0 && mY < MAP_WIDTH) {
						// Facing SOUTH, the left edge is the east neighbour's west edge, kept in
						// place, and the far edge is the south neighbour's north edge.
						showBlocks[i][j] = 0;
						showDoors[i][j] = mapDoors[mX - i][mY];
						showMonster[i][j] = mapMonster[mX - i][mY];
						showItem[i][j] = mapItem[mX - i][mY];
					}
					if (mX - (i - 1) >= 0 && mX - (i - 1) < MAP_WIDTH && mY >= 0 && mY < MAP_WIDTH) {
						showBlocks[i][j] += (mapBlocks[mX - (i - 1)][mY] & 0x0F0F);
					}
					if (mX - i >= 0 && mX - i < MAP_WIDTH && mY + 1 >= 0 && mY + 1 < MAP_WIDTH) {
						showBlocks[i][j] += (mapBlocks[mX - i][mY + 1] & 0xF0F0);
					}
				}
				mY--;
			}
			break;
		case WEST:
			mX = col - MAX_DEPTH;
			mY = row + HALF_WIDE;
			for (j = 0; j <= MAX_DEPTH; j++) {
				for (i = 0; i < TILES_WIDE; i++) {
					if (mY - i >= 0 && mY - i < MAP_WIDTH && mX >= 0 && mX < MAP_WIDTH) {
						// Facing WEST, the far edge is this tile's west edge moved up and the left
						// edge is the south neighbour's north edge moved down.
						showBlocks[i][j] = (mapBlocks[mX][mY - i] & 0x0F0F) << 4;
						showDoors[i][j] = mapDoors[mX][mY - i];
						showMonster[i][j] = mapMonster[mX][mY - i];
						showItem[i][j] = mapItem[mX][mY - i];
					}
					if (mY - (i - 1) >= 0 && mY - (i - 1) < MAP_WIDTH && mX >= 0 && mX < MAP_WIDTH) {
						showBlocks[i][j] += ((mapBlocks[mX][mY - (i - 1)] & 0xF0F0) >> 4);
					}
				}
				mX++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Walks one ray per screen column through showBlocks and records the first wall hit in
	 * startEndZ. z1 is the sideways distance to the next side edge, z2 the forward distance to the
	 * next far edge, and z3 the forward distance where the ray reaches z1; z3 below, above or
	 * equal to z2 means a side edge, a far edge or a corner comes first. row indexes view columns
	 * and col view rows; rays stop past 192 sideways or 256 forward.
	 */
	public void getRayCast() {
		long x1, y1, z1, z2, z3, z4;
		long longRemove;
		int row, col;
		int xHalfView = xSize >> 1;
		int yHalfView = ySize >> 1;
		long maxAcross = 192;
		long maxDepth = 256;

		for (x1 = 0; x1 < xSize; x1++) {
			// Reset to default
			startEndZ[(int) x1][3] = 0;
			//Slope of the ray for this screen column
			y1 = x1 == xHalfView ? 0 : (PERSPECTIVE << ACCURACY) / (xHalfView - x1);
			// Worked example for xSize 120, column 0: y1 = 1048576 / 60 = 17476; z3 = 32 * 17476
			// >> 14 = 34 < 64, so the left edge of the current tile is tested first; if open, z1 =
			// 96 gives z3 = 102 > 64, so the far edge is tested next.
			z1 = 32;
			z2 = 64;
			row = HALF_WIDE;
			col = MAX_DEPTH;
			// Columns left of centre get positive slopes and those right of it negative, so only
			// the magnitude is used and the screen half decides which side walls are checked.
			longRemove = y1 < 0 ? -y1 : y1;
			if (x1 <= xHalfView) {
				//Now Look at the room map
				while (z1 <= maxAcross && z2 <= maxDepth) {
					if (longRemove == 0) {
						// Straight ahead, only front walls can be hit
						int block = (showBlocks[row][col] & 0xF0) >> 4;
						if (block != 0) {
							startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z2]);
							startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z2]);
							// Column 31 is the peak of the halfWall fold, the middle of a wall
							// face.
							startEndZ[(int) x1][2] = 31;
							startEndZ[(int) x1][3] = (short) block;
							// Depth band z >> 5: a wall at z2 = 128 is band 4 and is later drawn
							// with shade 3.
							startEndZ[(int) x1][4] = (short) (z2 >> 5);
							break;
						}
						z2 += BLOCK_SIZE;//MOVE FORWARD
						col--;
					} else {
						z3 = z1 * longRemove >> ACCURACY;
						if (z3 == z2) {
							// Look at the side wall
							int block = showBlocks[row][col] & 0x0F;
							if (block != 0) {
								startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z3]);
								startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z3]);
								// (z3 % 64 << 6) / 64 is just z3 % 64, folded by halfWall; e.g. z3
								// = 34 gives column 29.
								startEndZ[(int) x1][2] = (short) halfWall[(byte) ((z3 % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
								startEndZ[(int) x1][3] = (short) block;
								startEndZ[(int) x1][4] = (short) (z2 >> 5);
								break;
							}
							//Check for a front wall
							block = (showBlocks[row][col] & 0xF0) >> 4;
							if (block != 0) {
								z4 = z2 * longRemove >> ACCURACY;
								startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z2]);
								startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z2]);
								startEndZ[(int) x1][2] = (short) halfWall[(byte) (((256 - z4) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
								startEndZ[(int) x1][3] = (short) block;
								startEndZ[(int) x1][4] = (short) (z2 >> 5);
								break;
							}
							//Check the next side wall
							if (col > 0) {
								block = showBlocks[row][col - 1] & 0x0F;
								if (block != 0) {
									z4 = z2 * longRemove >> ACCURACY;
									startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z2]);
									startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z2]);
									startEndZ[(int) x1][2] = (short) halfWall[(byte) (((256 - z4) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
									startEndZ[(int) x1][3] = (short) block;
									startEndZ[(int) x1][4] = (short) (z2 >> 5);
									break;
								}
							}
							//else so move across and forward
							z1 += BLOCK_SIZE;
							z2 += BLOCK_SIZE;
							row--;
							col--;
						} else if (z3 < z2) {
							// Check for a side wall
							int block = showBlocks[row][col] & 0x0F;
							if (block != 0) {
								startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z3]);
								startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z3]);
								startEndZ[(int) x1][2] = (short) halfWall[(byte) ((z3 % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
								startEndZ[(int) x1][3] = (short) block;
								startEndZ[(int) x1][4] = (short) (z3 >> 5);
								break;
							}
							z1 += BLOCK_SIZE;//MOVE Across
							row--;
						} else {
							int block = (showBlocks[row][col] & 0xF0) >> 4;
							if (block != 0) {
								// z4 is the sideways offset where the ray reaches depth z2; for z2
								// = 64 and slope 17476 it is 60, giving index (672 - 60) % 64 =
								// 36, folded to 27.
								z4 = (z2 << ACCURACY) / longRemove;
								startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z2]);
								startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z2]);
								startEndZ[(int) x1][2] = (short) halfWall[(byte) (((PERSP_OFFSET - z4) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
								startEndZ[(int) x1][3] = (short) block;
								startEndZ[(int) x1][4] = (short) (z2 >> 5);
								break;
							}
							z2 += BLOCK_SIZE;//MOVE FORWARD
							col--;
						}
					}
				}
			} else { // NOW GOING Right
				while (z1 <= maxAcross && z2 <= maxDepth) {
					z3 = z1 * longRemove >> ACCURACY;
					if (z3 == z2) {
						// Look at the side wall on the right
						int block = showBlocks[row + 1][col] & 0x0F;
						if (block != 0) {
							startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z3]);
							startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z3]);
							startEndZ[(int) x1][2] = (short) halfWall[(byte) ((z3 % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
							startEndZ[(int) x1][3] = (short) block;
							startEndZ[(int) x1][4] = (short) (z3 >> 5);
							break;
						}
						//Check for a front wall
						block = (showBlocks[row][col] & 0xF0) >> 4;
						if (block != 0) {
							z4 = (z2 << ACCURACY) / longRemove;
							startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z2]);
							startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z2]);
							startEndZ[(int) x1][2] = (short) halfWall[(byte) (((32 + z4) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
							startEndZ[(int) x1][3] = (short) block;
							startEndZ[(int) x1][4] = (short) (z3 >> 5);
							break;
						}
						//Check the right side for wall
						if (col > 0) {
							block = showBlocks[row + 1][col - 1] & 0x0F;
							if (block != 0) {
								z4 = z2 * longRemove >> ACCURACY;
								startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z2]);
								startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z2]);
								startEndZ[(int) x1][2] = (short) halfWall[(byte) (((256 - z4) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
								startEndZ[(int) x1][3] = (short) block;
								startEndZ[(int) x1][4] = (short) (z2 >> 5);
								break;
							}
						}
						//else so move across and forward
						z1 += BLOCK_SIZE;
						z2 += BLOCK_SIZE;
						row++;
						col--;
					} else if (z3 < z2) {
						// Look at the side wall on the right
						int block = showBlocks[row + 1][col] & 0x0F;
						if (block != 0) {
							startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z3]);
							startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z3]);
							startEndZ[(int) x1][2] = (short) halfWall[(byte) ((z3 % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
							startEndZ[(int) x1][3] = (short) block;
							startEndZ[(int) x1][4] = (short) (z3 >> 5);
							break;
						}
						z1 += BLOCK_SIZE;//MOVE Across
						row++;
					} else {
						int block = (showBlocks[row][col] & 0xF0) >> 4;
						if (block != 0) {
							z4 = (z2 << ACCURACY) / longRemove;
							startEndZ[(int) x1][0] = (short) (yHalfView - halfColRowSize[(int) z2]);
							startEndZ[(int) x1][1] = (short) (yHalfView + halfColRowSize[(int) z2]);
							startEndZ[(int) x1][2] = (short) halfWall[(byte) (((32 + z4) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE)];
							startEndZ[(int) x1][3] = (short) block;
							startEndZ[(int) x1][4] = (short) (z2 >> 5);
							break;
						}
						z2 += BLOCK_SIZE;//MOVE FORWARD
						col--;
					}
				}
			}
		}
	}

	/**
	 * Draws every column in which getRayCast found a wall; it must follow getRayCast and precede
	 * getObjectMap, which draws over these columns and reads the same startEndZ depths.
	 */
	public void doRayCast() {
		for (int x = 0; x < xSize; x++) {
			if (startEndZ[x][3] != 0) {
				doRayCast(startEndZ[x][3], x);
			}
		}
	}

	// Cast items, doors, monsters and specials over the walls
	public void getObjectMap(int direction) {
		// Rows 1..4 are handled far to near (curDepth 192 down to 0) and columns left to right
		// (curArrow -192..192), so nearer objects pass getDoorCast's depth test and overwrite
		// farther ones; view row 0 is not drawn here.
		int curRow, curCol, curDepth, curArrow;
		curDepth = 192;
		for (curRow = 1; curRow < 5; curRow++) {
			curArrow = -192;
			for (curCol = 0; curCol < TILES_WIDE; curCol++) {
				// The player's own tile shows no items, doors or monsters
				if (curRow != MAX_DEPTH || curCol != HALF_WIDE) {
					byte itemMap1 = (byte) (showItem[curCol][curRow] & 0x01);
					byte itemMap2 = (byte) (showItem[curCol][curRow] & 0x02);
					byte monMap = (byte) (showMonster[curCol][curRow] & MON_AND);
					byte doorMap = showDoors[curCol][curRow];
					// Bit 1 (a killed monster) and bit 0 (items) are drawn as 30-unit-wide flat
					// strips 16 units into the tile, with drawMode 24 placing them low on the
					// column.
					if (itemMap2 != 0) {
						getDoorCast(curArrow - 15, curArrow + 15, curDepth + 16, curDepth + 16, 32, 0, 14, 24, null);
					}
					if (itemMap1 != 0) {
						getDoorCast(curArrow - 15, curArrow + 15, curDepth + 16, curDepth + 16, 32, 0, -16, 24, null);
					}
					if (doorMap != 0) {
						byte door = (byte) (doorMap - 1);
						// A door whose orientation matches the viewing axis is drawn face-on
						// across the tile's middle; otherwise it is drawn as a plane running
						// forward through the column centre from curDepth to curDepth + 64.
						if ((doorDirection[door] == NORTH &&
								(direction == NORTH || direction == SOUTH)) ||
								(doorDirection[door] == WEST &&
								(direction == EAST || direction == WEST))) {
							// The lift comes from doorOffset by animation step, 56/64 of the
							// height when fully open.
							getDoorCast(curArrow - 32, curArrow + 32, curDepth + 32, curDepth + 32,
									doorOffset[doorStatus[door] & 0x0F], 1, 0, 0, halfDoor);
						} else if (curArrow < 0) {
							getDoorCast(curArrow, curArrow, curDepth, curDepth + BLOCK_SIZE,
									doorOffset[doorStatus[door] & 0x0F], 1, 0, 0, halfDoor);
						} else {
							getDoorCast(curArrow, curArrow, curDepth, curDepth + BLOCK_SIZE,
									doorOffset[doorStatus[door] & 0x0F], 1, 0, 0, halfDoor);
						}
					}
					if (monMap != 0) {
						byte mon = (byte) (monMap - 1);
						if (monsterAction[mon] != 0) {
							// Pick the sprite columns from the monster's facing relative to the view
							int depId = monsterDirec[mon] - direction;
							byte[] monLook;
							int spriteType;
							// depId is monster facing minus view direction: 0 means both face the
							// same way, plus or minus 2 means the monster faces the player (e.g.
							// monster SOUTH, viewer NORTH gives 2), and the rest are side views. A
							// monster facing the player with a nonzero recovery count uses other
							// columns.
							if (depId == 0) {
								monLook = bigMon ? halfWall : frontCol;
								spriteType = 2;
							} else if (depId == -2 || depId == 2) {
								if (monsterRec[mon] != 0) {
									monLook = bigMon ? halfDoor : rightCol;
									spriteType = 2;
								} else {
									monLook = bigMon ? halfWall : frontCol;
									spriteType = 3;
								}
							} else if (depId == 1 || depId == -3) {
								monLook = rightCol;
								spriteType = 3;
							} else { // -1 or 3
								monLook = leftCol;
								spriteType = 3;
							}
							getDoorCast(curArrow - 32, curArrow + 32, curDepth + 32, curDepth + 32,
									0, spriteType, 0, 0, monLook);
						}
					}
				}
				// Bits 12-15 hold a far-edge special, drawn flat at curDepth + 64 with its half
				// width from specOffset.
				int realSpot = (showBlocks[curCol][curRow] & 0xF000) >> 12;
				if (realSpot != 0) {
					// Operator precedence makes this (specType - 1) << 2.
					int spec = specType[realSpot - 1] - 1 << 2;
					getDoorCast(curArrow - specOffset[spec],
							curArrow + specOffset[spec] - 1,
							curDepth + BLOCK_SIZE,
							curDepth + BLOCK_SIZE,
							specOffset[spec + 3],
							0,
							specOffset[spec + 1],
							specOffset[spec + 2],
							null);
				}
				// Bits 8-11 hold a left-edge special, drawn at sideways curArrow - 32 and centred
				// at curDepth + 32; half width 8 spans depths +24 to +39.
				int sideSpot = (showBlocks[curCol][curRow] & 0xF00) >> 8;
				if (sideSpot != 0) {
					int spec = specType[sideSpot - 1] - 1 << 2;
					getDoorCast(curArrow - 32,
							curArrow - 32,
							curDepth + (32 - specOffset[spec]),
							curDepth + 32 + specOffset[spec] - 1,
							specOffset[spec + 3],
							0,
							specOffset[spec + 1],
							specOffset[spec + 2],
							null);
				}
				curArrow += BLOCK_SIZE;
			}
			curDepth -= BLOCK_SIZE;
		}
	}

	/**
	 * Projects a vertical plane onto screen columns and draws it over startEndZ. Going by the
	 * code, leftFront and leftBack are sideways offsets and rightFront and rightBack depths; equal
	 * depths give a plane facing the viewer, unequal ones a plane running away from it. type is
	 * the gfx tile, openOffset the lift in 64ths, texShift shifts the texture column, drawMode
	 * picks the vertical span, and door, when given, remaps or hides (-1) columns.
	 */
	public void getDoorCast(int leftFront, int leftBack, int rightFront, int rightBack, int openOffset, int type, int texShift, int drawMode, byte[] door) {
		// A plane with both ends at sideways 0 lies on the centre ray and is seen edge-on, so
		// nothing is drawn.
		if (leftFront == 0 && leftBack == 0) {
			return;
		}
		int yHalfView = ySize >> 1;
		if (leftFront > leftBack) {
			int temp = leftFront;
			leftFront = leftBack;
			leftBack = temp;
		}
		if (rightFront > rightBack) {
			int temp = rightFront;
			rightFront = rightBack;
			rightBack = temp;
		}
		// A depth of 0 is raised to 1 so the divisions below do not divide by zero.
		if (rightFront == 0) rightFront = 1;
		// z0x and z1x are screen offsets from the centre, about 64 * sideways / depth: for
		// sideways -32 at depth 224, (224 << 14) / -32 = -114688 and 1048576 / -114688 = -9.
		int z0x = (64 << 14) / ((rightFront << 14) / leftFront);
		int z1x = (64 << 14) / ((rightBack << 14) / leftBack);
		if (z0x > z1x) {
			int temp = z0x;
			z0x = z1x;
			z1x = temp;
		}

		int col = z0x + (xSize >> 1);
		for (int z = z0x; z <= z1x; z++, col++) {
			if (col >= 0 && col < xSize) {
				if (rightFront == rightBack) {
					long zEnd = z == 0 ? 0 : (64 << 14) / z;
					long offSet = zEnd == 0 ? 0 : (rightFront << ACCURACY) / zEnd;
					// Depth test: draw only when the column's stored band is the same or farther,
					// or nothing is stored; storing the new band lets later, nearer objects still
					// win.
					if (startEndZ[col][4] >= rightFront >> 5 || startEndZ[col][3] == 0) {
						startEndZ[col][0] = (short) (yHalfView - halfColRowSize[rightFront]);
						startEndZ[col][1] = (short) (yHalfView + halfColRowSize[rightFront]);
						// offSet recovers this column's sideways position at the plane's depth;
						// 672 keeps the sum positive before % 64.
						startEndZ[col][2] = (short) (((PERSP_OFFSET + offSet + texShift) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE);
						startEndZ[col][3] = (short) type;
						startEndZ[col][4] = (short) (rightFront >> 5);
						if (door != null) {
							startEndZ[col][2] = (short) door[startEndZ[col][2]];
						}
						// A -1 from the door table marks a transparent column, which is skipped.
						if (startEndZ[col][2] != -1) {
							// && binds before ||: door tiles (type 1) lift only columns 41 and up,
							// while any other type always lifts by height * openOffset / 64, e.g.
							// 56 for height 64 and openOffset 56.
							int lift = startEndZ[col][2] >= 41 && type == 1 || type != 1
									? (startEndZ[col][1] - startEndZ[col][0]) * openOffset >> 6 : 0;
							// drawMode 0 draws the full span, 8 and 16 from half a half-height
							// above the horizon down to just past it, and 24 the lower part; other
							// values draw nothing.
							switch (drawMode) {
							case 0:
								doRayCast(startEndZ[col][3], col, lift, startEndZ[col][0], startEndZ[col][1]);
								break;
							case 8:
								doRayCast(startEndZ[col][3], col, lift,
										yHalfView - halfColRowSize[rightFront] / 2, yHalfView + lift + 1);
								break;
							case 16:
								doRayCast(startEndZ[col][3], col, lift,
										yHalfView - halfColRowSize[rightFront] / 2, yHalfView + lift + 1);
								break;
							case 24:
								doRayCast(startEndZ[col][3], col, lift,
										yHalfView + halfColRowSize[rightFront] / 2,
										yHalfView + halfColRowSize[rightFront] + lift + 1);
								break;
							default:
								break;
							}
						}
					}
				} else {
					long zEnd = z == 0 ? 0 : (64 << 14) / z;
					// zStart is the plane's depth at this screen column, used for its height,
					// texture column and depth test.
					long zStart = zEnd == 0 ? 0 : leftFront * zEnd >> ACCURACY;
					if (startEndZ[col][4] >= zStart >> 5 || startEndZ[col][3] == 0) {
						startEndZ[col][0] = (short) (yHalfView - halfColRowSize[(int) zStart]);
						startEndZ[col][1] = (short) (yHalfView + halfColRowSize[(int) zStart]);
						startEndZ[col][2] = (short) (((zStart + texShift) % BLOCK_SIZE << BLOCK_SHIFT) / BLOCK_SIZE);
						startEndZ[col][3] = (short) type;
						startEndZ[col][4] = (short) (zStart >> 5);
						if (door != null) {
							startEndZ[col][2] = (short) door[startEndZ[col][2]];
						}
						int lift = startEndZ[col][2] >= 41 && type == 1 || type != 1
								? (startEndZ[col][1] - startEndZ[col][0]) * openOffset >> 6 : 0;
						switch (drawMode) {
						case 0:
							doRayCast(startEndZ[col][3], col, lift, startEndZ[col][0], startEndZ[col][1]);
							break;
						case 8:
							doRayCast(startEndZ[col][3], col, lift,
									yHalfView - halfColRowSize[(int) zStart] / 2, yHalfView + lift + 1);
							break;
						case 16:
							doRayCast(startEndZ[col][3], col, lift,
									yHalfView - halfColRowSize[(int) zStart] / 2, yHalfView + lift + 1);
							break;
						// For a plane running away from the viewer, mode 24 starts a quarter
						// rather than half of a half-height below the horizon.
						case 24:
							doRayCast(startEndZ[col][3], col, lift,
									yHalfView + halfColRowSize[(int) zStart] / 4,
									yHalfView + halfColRowSize[(int) zStart] + lift + 1);
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	// Step every opening or closing door one frame further
	public void doorUpdate() {
		// Steps the low nibble once per call: a status with 0x10 set counts down to 0x10 (open),
		// one without it counts up to 0x08 (closed), so 0x18 is open after 8 calls. The door sound
		// plays at steps 8 and 4 while opening and 0 and 4 while closing. A 0x20 door counting up
		// reaches 0x28 and is relocked on the following call.
		for (int i = 0; i < MAX_DOORS; i++) {
			if ((doorStatus[i] & 0x2f) == CLOSE_LOCK) {
				doorStatus[i] = DOOR_LOCKED;
			} else if (doorStatus[i] != DOOR_CLOSED && doorStatus[i] != DOOR_OPEN && doorStatus[i] != DOOR_LOCKED) {
				if ((doorStatus[i] & DOOR_OPEN) == DOOR_OPEN) {
					if ((doorStatus[i] & 0x0f) == 8 || (doorStatus[i] & 0x0f) == 4) {
						gameManager.gameEffects.playDoor();
					}
					doorStatus[i] = (byte) ((doorStatus[i] & 0xf0) + ((doorStatus[i] & 0x0f) - 1));
				} else if ((doorStatus[i] & DOOR_OPEN) == 0) {
					if ((doorStatus[i] & 0x0f) == 0 || (doorStatus[i] & 0x0f) == 4) {
						gameManager.gameEffects.playDoor();
					}
					doorStatus[i] = (byte) ((doorStatus[i] & 0xf0) + ((doorStatus[i] & 0x0f) + 1));
				}
			}
		}
	}

	/**
	 * Returns false when the tile has no door or holds a monster, otherwise true even if nothing
	 * changed. A locked door shows text 1 for 30 frames, a 0x20 door is left alone, and any other
	 * state flips bit 0x10, which also reverses a door mid-animation: 0x15 opening becomes 0x05
	 * closing.
	 */
	public boolean doorOpenClose(int xDoor, int yDoor) {
		int door = mapDoors[xDoor][yDoor];
		if (door == 0) {
			return false;
		}
		if ((mapMonster[xDoor][yDoor] & MON_AND) != 0) {
			return false;
		}
		door--;
		//pad locked?
		if (doorStatus[door] == DOOR_LOCKED) {
			gameManager.showText = 1;
			gameManager.textTimer = 30;
		} else if (doorStatus[door] != DOOR_LOCKED && (doorStatus[door] & 0x20) != 0x20) {
			doorStatus[door] ^= DOOR_OPEN;
			gameManager.gameEffects.playDoor();
		}
		return true;
	}

	/**
	 * Returns -1 when no living monster is on the tile or a scroll (types 65..72) is in the weapon
	 * slot, else the damage from gameManager.calcHit. While scrolls[3] is active the damage also
	 * heals the player, capped at maxHP.
	 */
	public int attackMon(int col, int row, int attackPower, int attackBonus) {
		byte monster = (byte) (mapMonster[col][row] & MON_AND);
		if (monster == 0) {
			return -1;
		}
		monster--;
		if (monsterAction[monster] == 0) {
			return -1;
		}
		if (gameManager.invItem[12] != 0) {  //weapon slot
			byte weaponID = itemType[gameManager.invItem[12] - 1];
			// A scroll in the hand is not a weapon
			if (weaponID > 64 && weaponID <= 72) {
				return -1;
			}
		}
		int damage = gameManager.calcHit(attackPower, attackBonus, 0, 10, true, false);
		monsterHP[monster] -= damage;
		if (scrolls[3] != 0) {
			gameManager.HP += damage;//DRAIN
			if (gameManager.HP > gameManager.maxHP) {
				gameManager.HP = gameManager.maxHP;
			}
			gameManager.showHP = true;
		}
		// On death the monster nibble is cleared while the pad nibble stays, bit 1 marks the tile,
		// and the monster's item, unless -1, is placed there.
		if (monsterHP[monster] <= 0) {
			monsterAction[monster] = 0;
			monsterHP[monster] = 0;
			mapMonster[col][row] &= ~MON_AND;
			mapItem[col][row] |= 0x02;
			byte doDrop = monsterItem[monster];
			if (doDrop != -1) {
				dropItem(col, row, doDrop, false);
			}
		}
		return damage;
	}

	/**
	 * Acts on the player's view tile [3][4]; col and row are its map coordinates. Returns 0 for
	 * nothing special, a pick-up or a scroll, 2 when the inventory is full, 3 when a button
	 * changed a door or wall and 5 for stairs. Without a special on the tile, items are picked up
	 * first and a held scroll is read only when none lie there.
	 */
	public int checkSpecial(int col, int row) {
		int itemNo = (showBlocks[3][4] & 0xf000) >> 12;
		int result = 0;
		if (itemNo == 0) { // no action with specials
			if ((showItem[3][4] & 0x01) != 0) {
				// Counts free slots among inventory 0..7, then takes items in slot order; itemAdd
				// drops for every item on the tile, so with 1 free slot and 2 items it ends at -1,
				// the second item stays and 2 is returned.
				int itemAdd = 0;
				for (int free = 0; free < 8; free++) {
					if (gameManager.invItem[free] == 0) {
						itemAdd++;
					}
				}
				//getting all items
				for (int d = 0; d < MAX_ITEMS; d++) {
					if (itemX[d] == col && itemY[d] == row && itemType[d] != 0) {
						if (itemAdd > 0) {
							// 65 is off the map, so the item is no longer drawn or picked up
							// again.
							itemX[d] = 65;
							for (int free = 0; free < 8; free++) {
								if (gameManager.invItem[free] == 0) {
									gameManager.invItem[free] = (byte) (d + 1);
									break;
								}
							}
						}
						itemAdd--;
					}
				}
				if (itemAdd >= 0) {
					showItem[3][4] &= 0xfe;
					mapItem[col][row] &= 0xfe;
					return 0;
				}
				return 2;
			}
			if (gameManager.invItem[12] != 0) {
				byte weaponID = itemType[gameManager.invItem[12] - 1];
				// Reading a scroll
				if (weaponID > 64 && weaponID <= 72) {
					// The scroll is used up: its item type becomes 0 and the weapon slot is
					// emptied.
					itemType[gameManager.invItem[12] - 1] = 0;
					gameManager.invItem[12] = 0;
					gameManager.showHand = true;
					gameManager.gameEffects.playScroll();
					switch (weaponID) {
					case 65:
						// heal
						gameManager.HP += 30;
						if (gameManager.HP > gameManager.maxHP) {
							gameManager.HP = gameManager.maxHP;
						}
						gameManager.showHP = true;
						break;
					case 66:
						scrolls[2] = 127;
						break;
					case 67:
						scrolls[1] = 127;
						break;
					case 68:
						scrolls[0] = 127;
						break;
					case 69:
						scrolls[3] = 127;
						break;
					case 70:
						scrolls[4] = 127;
						break;
					case 71:
						scrolls[5] = 127;
						break;
					default:
						break;
					}
				}
			}
			return 0;
		}
		itemNo--;
		boolean success = false;
		switch (specType[itemNo]) {
		// Takes the first inventory item whose type >> 3 is 6 (types 48..55) as the crystal;
		// specCode 1 or 2 makes the holder type 2 or 3, anything else type 4.
		case 1: {//empty crystal holder
			for (int free = 0; free < 8; free++) {
				if (gameManager.invItem[free] != 0 && itemType[gameManager.invItem[free] - 1] >> 3 == 6) {
					specText[itemNo] = gameManager.invItem[free];
					gameManager.invItem[free] = 0;
					success = true;
					break;
				}
			}
			if (success) {
				gameManager.gameEffects.playCrys();
				if (specCode[itemNo] == 1) {
					specType[itemNo] = 2;
				} else if (specCode[itemNo] == 2) {
					specType[itemNo] = 3;
				} else {
					specType[itemNo] = 4;
				}
				// Sums specCode over every special sharing this specWallX whose type is not 1,
				// then opens the first locked door with that code; filled holders coded 1 and 2
				// open the door coded 3. Setting CLOSED then flipping 0x10 gives 0x18, so
				// doorUpdate animates it open.
				int changeNo = 0;
				for (int check = 0; check < MAX_SPECIAL; check++) {
					if (specWallX[check] == specWallX[itemNo] && specType[check] != 1) {
						changeNo += specCode[check];
					}
				}
				if (changeNo != 0) {
					for (int check = 0; check < MAX_DOORS; check++) {
						if (doorCode[check] == changeNo && doorStatus[check] == DOOR_LOCKED) {
							doorStatus[check] = DOOR_CLOSED;
							doorStatus[check] ^= DOOR_OPEN;
							break;
						}
					}
				}
			}
			break;
		}
		case 2:
		case 3:
		case 4: {//holder with a crystal
			// Gives the crystal back to the first free slot (result 2 if none), empties the holder
			// and re-sums the group, which can open a door matching the smaller total.
			for (int free = 0; free < 8; free++) {
				if (gameManager.invItem[free] == 0) {
					gameManager.invItem[free] = specText[itemNo];
					specText[itemNo] = 0;
					success = true;
					break;
				}
			}
			if (!success) {
				result = 2;
				break;
			}
			gameManager.gameEffects.playCrys();
			specType[itemNo] = 1;
			int changeNo = 0;
			for (int check = 0; check < MAX_SPECIAL; check++) {
				if (specWallX[check] == specWallX[itemNo] && specType[check] != 1) {
					changeNo += specCode[check];
				}
			}
			if (changeNo != 0) {
				for (int check = 0; check < MAX_DOORS; check++) {
					if (doorCode[check] == changeNo && doorStatus[check] == DOOR_LOCKED) {
						doorStatus[check] = DOOR_CLOSED;
						doorStatus[check] ^= DOOR_OPEN;
						break;
					}
				}
			}
			break;
		}
		case 6://WALL BUTTON
			gameManager.gameEffects.playCrys();
			// A button first unlocks its door if that door is locked; otherwise it toggles the
			// tile at specWallX/specWallY when both are nonzero. The crystal sound plays either
			// way.
			if (specUnlock[itemNo] != 0 && doorStatus[specUnlock[itemNo] - 1] == DOOR_LOCKED) {
				doorStatus[specUnlock[itemNo] - 1] = DOOR_CLOSED;
				doorStatus[specUnlock[itemNo] - 1] ^= DOOR_OPEN;
				result = 3;
				break;
			}
			if (specWallX[itemNo] != 0 && specWallY[itemNo] != 0) {
				//Change a wall
				changeWall(specWallX[itemNo], specWallY[itemNo], 0);
				result = 3;
			}
			break;
		case 7://STAIRS
			result = 5;
			break;
		default:
			break;
		}
		return result;
	}

	// change: 1 clears the floor bit, 2 sets it, anything else toggles it
	boolean changeWall(int xChange, int yChange, int change) {
		// Changes bit 0 of the tile byte, then rebuilds the edges it shares with its four
		// neighbours: its own north and west edges, the north edge of the tile below and the west
		// edge of the tile to the right. A tile stays open while any low-nibble bit is set, so
		// 0x03 toggled is 0x02 and still open. Returns whether the byte changed, playing the door
		// sound if so.
		int row = yChange;
		int base = yChange << MAP_WIDTH_SHIFT;
		byte data = mapOne[xChange + base];
		switch (change) {
		case 1:
			mapOne[xChange + base] &= 0xfe;
			break;
		case 2:
			mapOne[xChange + base] |= 1;
			break;
		default:
			mapOne[xChange + base] ^= 1;
			break;
		}
		// Now solid: give a wall (texture 1) to every edge it shares with an open neighbour.
		if ((mapOne[xChange + base] & 0x0F) == 0) {
			if ((mapOne[xChange + base - MAP_WIDTH] & 0x0F) != 0) {
				mapBlocks[xChange][row] |= 0x10;
			}
			if ((mapOne[xChange + base + MAP_WIDTH] & 0x0F) != 0) {
				mapBlocks[xChange][row + 1] |= 0x10;
			}
			if ((mapOne[xChange - 1 + base] & 0x0F) != 0) {
				mapBlocks[xChange][row] |= 1;
			}
			if ((mapOne[xChange + 1 + base] & 0x0F) != 0) {
				mapBlocks[xChange + 1][row] |= 1;
			}
		} else {
			// Now open: remove edges shared with open neighbours, masking only that nibble so
			// special bits stay, and add texture-1 walls toward solid neighbours.
			if ((mapOne[xChange + base - MAP_WIDTH] & 0x0F) != 0) {
				mapBlocks[xChange][row] &= 0xff0f;
			} else {
				mapBlocks[xChange][row] |= 0x10;
			}
			if ((mapOne[xChange + base + MAP_WIDTH] & 0x0F) != 0) {
				mapBlocks[xChange][row + 1] &= 0xff0f;
			} else {
				mapBlocks[xChange][row + 1] |= 0x10;
			}
			if ((mapOne[xChange - 1 + base] & 0x0F) != 0) {
				mapBlocks[xChange][row] &= 0xfff0;
			} else {
				mapBlocks[xChange][row] |= 0x01;
			}
			if ((mapOne[xChange + 1 + base] & 0x0F) != 0) {
				mapBlocks[xChange + 1][row] &= 0xfff0;
			} else {
				mapBlocks[xChange + 1][row] |= 0x01;
			}
		}
		if (data != mapOne[xChange + base]) {
			gameManager.gameEffects.playDoor();
		}
		return data != mapOne[xChange + base];
	}

	/**
	 * Places item slot itemAdd on the tile; onPlayerTile also marks the view copy of the player's
	 * tile so checkSpecial sees it before the next getMap.
	 */
	public void dropItem(int col, int row, int itemAdd, boolean onPlayerTile) {
		if (onPlayerTile)
			showItem[3][4] |= 0x01;
		mapItem[col][row] |= 1;
		itemX[itemAdd] = (byte) col;
		itemY[itemAdd] = (byte) row;
	}

	/**
	 * Returns true when the tile blocks movement: a negative coordinate, a solid tile, a living
	 * monster or a door not fully open, so a door mid-animation still blocks. Callers keep
	 * coordinates below 32.
	 */
	public boolean moveCollision(int targetForX, int targetForY) {
		if (targetForX >= 0 && targetForY >= 0 && (mapOne[(targetForY << MAP_WIDTH_SHIFT) + targetForX] & 15) != 0) {
			byte mons = (byte) (mapMonster[targetForX][targetForY] & MON_AND);
			if (mons != 0 && monsterAction[mons - 1] != 0) {
				return true;
			}
			if (mapDoors[targetForX][targetForY] != 0 && doorStatus[mapDoors[targetForX][targetForY] - 1] != DOOR_OPEN) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Handles pads and secrets for a tile. With move true it records the first unfound secret
	 * there (text 6) and, if no item lies on the tile, fires the pad and returns false; a tile
	 * holding items returns true and leaves the pad alone. With move false only pad types 1 and 3
	 * react and the result is always false.
	 */
	public boolean checkMap(int xBlock, int yBlock, boolean move) {
		// mapMonster is a signed byte, so >> sign-extends pad numbers 9 to 16; e.g. byte 0x90 >> 4
		// is -7, and & 0x0f restores 9.
		byte pad = (byte) (mapMonster[xBlock][yBlock] >> PAD_SHIFT & MON_AND);
		if (move) {
			for (int xR = 0; xR < totSecret; xR++) {
				if (secretFound[xR] == 0 && secretX[xR] == xBlock && secretY[xR] == yBlock) {
					secretFound[xR] = 1;
					gameManager.showText = 6;
					gameManager.textTimer = 10;
					break;
				}
			}
			if ((mapItem[xBlock][yBlock] & 0x01) == 0) {
				if (pad != 0) {
					gameManager.gameEffects.playCrys();
					pad = (byte) (pad - 1);
					switch (padType[pad]) {
					case 0:
					case 1: {
						byte door = padX[pad];
						if (doorStatus[door] == DOOR_LOCKED) {
							// 24 is 0x18, the closed step with the opening bit set, so doorUpdate
							// animates it open.
							doorStatus[door] = 24;
							gameManager.showText = 3;
							gameManager.textTimer = 10;
							break;
						}
						if (doorStatus[door] != DOOR_OPEN) {
							// Keeping the low five bits and setting 0x10 turns a closing door
							// round; & 0x1f also drops the 0x20 relock flag.
							doorStatus[door] = (byte) (doorStatus[door] & 0x1f | DOOR_OPEN);
							gameManager.showText = 3;
							gameManager.textTimer = 10;
						}
						break;
					}
					case 2:
					case 3:
						if (changeWall(padX[pad], padY[pad], 0)) {
							gameManager.showText = 3;
							gameManager.textTimer = 10;
						}
						break;
					case 4: // turn
						// Direction minus one wraps with & 3, so NORTH becomes WEST and the pad
						// turns the player left.
						gameManager.direction--;
						gameManager.direction &= 0x3;
						gameManager.showText = 4;
						gameManager.textTimer = 10;
						break;
					case 5:
						if (changeWall(padX[pad], padY[pad], 1)) {
							gameManager.showText = 3;
							gameManager.textTimer = 10;
						}
						break;
					case 6:
						if (changeWall(padX[pad], padY[pad], 2)) {
							gameManager.showText = 3;
							gameManager.textTimer = 10;
						}
						break;
					default:
						break;
					}
				}
				return false;
			}
			return true;
		}
		if ((mapItem[xBlock][yBlock] & 0x01) == 0 && pad != 0) {
			pad = (byte) (pad - 1);
			gameManager.gameEffects.playCrys();
			switch (padType[pad]) {
			case 1: {
				byte door = padX[pad];
				if (doorStatus[door] != DOOR_LOCKED) {
					// Sets the 0x20 flag with 0x10 cleared, so doorUpdate closes and relocks the
					// door; open 0x10 becomes 0x20, counts up to 0x28 and turns into DOOR_LOCKED.
					doorStatus[door] = (byte) ((doorStatus[door] & 0x0f) + 32);
					gameManager.showText = 3;
					gameManager.textTimer = 10;
				}
				break;
			}
			case 3:
				if (changeWall(padX[pad], padY[pad], 0)) {
					gameManager.showText = 3;
					gameManager.textTimer = 10;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	// Mark the tiles the player can see on the map
	void lineOfSite(int xSee, int ySee, int direction) {
		// Sets bit 2 of mapItem on up to three tiles ahead starting at (xSee, ySee), and on the
		// four neighbours of each. A tile byte of 0 or a door that is not fully open stops the
		// walk after that tile is marked.
		int xStep = 0;
		int yStep = 0;
		switch (direction) {
		case NORTH:
			xStep = 0;
			yStep = -1;
			break;
		case EAST:
			xStep = 1;
			yStep = 0;
			break;
		case SOUTH:
			xStep = 0;
			yStep = 1;
			break;
		case WEST:
			xStep = -1;
			yStep = 0;
			break;
		default:
			break;
		}
		boolean blocked = false;
		for (int step = 0; step < 3; step++) {
			mapItem[xSee][ySee] |= 4;
			if (mapOne[xSee + (ySee << MAP_WIDTH_SHIFT)] == 0) {
				blocked = true;
			} else if (mapDoors[xSee][ySee] != 0 && doorStatus[mapDoors[xSee][ySee] - 1] != DOOR_OPEN) {
				blocked = true;
			}
			// Before a block every in-range neighbour is marked; after one, && binds before ||, so
			// a neighbour is marked only if it is not the one straight ahead and the matching
			// neighbour of the previous tile is open.
			if (xSee > 0 && (!blocked || direction != WEST
					&& mapOne[xSee - 1 + (ySee - yStep << MAP_WIDTH_SHIFT) - xStep] != 0)) {
				mapItem[xSee - 1][ySee] |= 4;
			}
			if (xSee < 31 && (!blocked || direction != EAST
					&& mapOne[xSee + 1 + (ySee - yStep << MAP_WIDTH_SHIFT) - xStep] != 0)) {
				mapItem[xSee + 1][ySee] |= 4;
			}
			if (ySee > 0 && (!blocked || direction != NORTH
					&& mapOne[xSee + (ySee - 1 - yStep << MAP_WIDTH_SHIFT) - xStep] != 0)) {
				mapItem[xSee][ySee - 1] |= 4;
			}
			if (ySee < 31 && (!blocked || direction != SOUTH
					&& mapOne[xSee + (ySee + 1 - yStep << MAP_WIDTH_SHIFT) - xStep] != 0)) {
				mapItem[xSee][ySee + 1] |= 4;
			}
			if (blocked) {
				break;
			}
			xSee += xStep;
			ySee += yStep;
			if (xSee < 0 || xSee >= MAP_WIDTH || ySee < 0 || ySee >= MAP_WIDTH) {
				break;
			}
		}
	}

	// Move a batch of monsters each call and play footsteps for the nearest one that moved
	public void ai() {
		// Skipped entirely while scrolls[0] is set; while scrolls[5] is set, monsters move only on
		// calls where its low two bits are 0. Otherwise handles monsterSpeed slots from aiCount,
		// then wraps aiCount to 0 at 16. A monster still recovering only counts down.
		byte nearest = 64;
		byte playerX = (byte) gameManager.xMap;
		byte playerY = (byte) gameManager.yMap;
		if (scrolls[0] == 0 && (scrolls[5] & 3) == 0) {
			for (int mon = aiCount; mon < aiCount + monsterSpeed; mon++) {
				if (monsterRec[mon] > 0) {
					monsterRec[mon]--;
				} else {
					byte oldX = monsterX[mon];
					byte oldY = monsterY[mon];
					if (monsterAction[mon] == 1) {
						monWander(mon, true);
					} else if (monsterAction[mon] == 2) {
						// A chasing monster that loses sight of the player returns to wandering
						// and moves without looking.
						if (checkInSite(monsterX[mon], monsterY[mon], monsterDirec[mon])) {
							monAttack(mon);
						} else {
							monsterAction[mon] = 1;
							monWander(mon, false);
						}
					}
					if (oldX != monsterX[mon] || oldY != monsterY[mon]) {
						// Distance is the larger of |dx| and |dy| for monsters that moved; a
						// monster at (5,7) with the player at (3,6) is 2 away, and footsteps play
						// for distances below 4.
						byte dx = (byte) (monsterX[mon] - playerX);
						byte dy = (byte) (monsterY[mon] - playerY);
						byte absX = dx < 0 ? (byte) -dx : dx;
						byte absY = dy < 0 ? (byte) -dy : dy;
						byte dist = absX > absY ? absX : absY;
						nearest = dist < nearest ? dist : nearest;
					}
				}
			}
			aiCount += monsterSpeed;
			if (aiCount >= MAX_MONSTERS) {
				aiCount = 0;
			}
		}
		if (nearest < 4) {
			gameManager.gameEffects.playFoot(nearest);
		}
	}

	/**
	 * Moves one monster at most one tile. When look is true and checkInSite finds the player, it
	 * switches to chasing and attacks instead. Otherwise it steps ahead, with chance below 5
	 * turning left and below 10 turning right when that side tile is free; a blocked front makes
	 * it try the tile to its right.
	 */
	public void monWander(int mon, boolean look) {
		byte aheadX = monsterX[mon];
		byte aheadY = monsterY[mon];
		byte turnX = aheadX;
		byte turnY = aheadY;
		int chance = Util.getRandomInt(0, 100);
		int newDirec = monsterDirec[mon];
		boolean seen = false;
		if (look) {
			seen = checkInSite(aheadX, aheadY, monsterDirec[mon]);
		}
		if (seen) {
			monsterAction[mon] = 2;
			monAttack(mon);
			return;
		}
		switch (monsterDirec[mon]) {
		case NORTH:
			aheadY--;
			break;
		case EAST:
			aheadX++;
			break;
		case SOUTH:
			aheadY++;
			break;
		case WEST:
			aheadX--;
			break;
		default:
			break;
		}
		boolean blocked;
		if (aheadX >= 0 && aheadX < MAP_WIDTH && aheadY >= 0 && aheadY < MAP_WIDTH) {
			blocked = moveCollision(aheadX, aheadY);
		} else {
			blocked = true;
		}
		if (blocked) {
			// Turn right, or turn around if that is blocked too
			monsterDirec[mon]++;
			monsterDirec[mon] &= 3;
			byte sideX = monsterX[mon];
			byte sideY = monsterY[mon];
			switch (monsterDirec[mon]) {
			case NORTH:
				sideY--;
				break;
			case EAST:
				sideX++;
				break;
			case SOUTH:
				sideY++;
				break;
			case WEST:
				sideX--;
				break;
			default:
				break;
			}
			boolean sideBlocked;
			if (sideX >= 0 && sideX < MAP_WIDTH && sideY >= 0 && sideY < MAP_WIDTH) {
				sideBlocked = moveCollision(sideX, sideY);
			} else {
				sideBlocked = true;
			}
			if (sideBlocked) {
				// After +1 and then +2 the monster faces its original direction minus one, e.g.
				// NORTH to EAST to WEST, and does not move this call.
				monsterDirec[mon] += 2;
				monsterDirec[mon] &= 3;
			} else {
				// Clearing only the low nibble keeps any pad number on the old tile.
				mapMonster[monsterX[mon]][monsterY[mon]] &= ~MON_AND;
				mapMonster[sideX][sideY] |= (byte) (mon + 1);
				monsterX[mon] = sideX;
				monsterY[mon] = sideY;
			}
		} else {
			// Sometimes wander off to the side
			if (chance < 5) {
				newDirec--;
			} else if (chance < 10) {
				newDirec++;
			}
			int direc = newDirec & 3;
			switch (direc) {
			case NORTH:
				turnY--;
				break;
			case EAST:
				turnX++;
				break;
			case SOUTH:
				turnY++;
				break;
			case WEST:
				turnX--;
				break;
			default:
				break;
			}
			boolean turnBlocked;
			if (turnX >= 0 && turnX < MAP_WIDTH && turnY >= 0 && turnY < MAP_WIDTH) {
				turnBlocked = moveCollision(turnX, turnY);
			} else {
				turnBlocked = true;
			}
			// If the random turn is blocked the monster keeps its facing and steps ahead; when
			// chance is 10 or more the turn tile is the tile ahead.
			if (turnBlocked) {
				mapMonster[monsterX[mon]][monsterY[mon]] &= ~MON_AND;
				mapMonster[aheadX][aheadY] |= (byte) (mon + 1);
				monsterX[mon] = aheadX;
				monsterY[mon] = aheadY;
			} else {
				mapMonster[monsterX[mon]][monsterY[mon]] &= ~MON_AND;
				mapMonster[turnX][turnY] |= (byte) (mon + 1);
				monsterX[mon] = turnX;
				monsterY[mon] = turnY;
				monsterDirec[mon] = (byte) direc;
			}
		}
	}

	/**
	 * Moves a chasing monster toward the player or, when orthogonally adjacent, turns to face the
	 * player and then hits. The test below is false only when one of dx and dy is plus or minus 1
	 * and the other 0, so sharing the player's tile counts as not adjacent.
	 */
	public void monAttack(int mon) {
		byte monX = monsterX[mon];
		byte monY = monsterY[mon];
		byte playerX = (byte) gameManager.xMap;
		byte playerY = (byte) gameManager.yMap;
		byte dx = (byte) (playerX - monX);
		byte dy = (byte) (playerY - monY);
		if (dx != 0 && dy != 0 || dx != -1 && dx != 1 && dy != -1 && dy != 1) {
			// Not next to the player: move towards him
			if (dx == 0) {
				if (dy < 0) {
					monsterDirec[mon] = NORTH;
				} else {
					monsterDirec[mon] = SOUTH;
				}
			} else if (dy == 0) {
				if (dx < 0) {
					monsterDirec[mon] = WEST;
				} else {
					monsterDirec[mon] = EAST;
				}
			}
			// It turns only when lined up with the player on one axis; off-axis it keeps its
			// facing and steps forward.
			switch (monsterDirec[mon]) {
			case NORTH:
				monY--;
				break;
			case EAST:
				monX++;
				break;
			case SOUTH:
				monY++;
				break;
			case WEST:
				monX--;
				break;
			default:
				break;
			}
			boolean blocked;
			if (monX >= 0 && monX < MAP_WIDTH && monY >= 0 && monY < MAP_WIDTH) {
				blocked = moveCollision(monX, monY);
			} else {
				blocked = true;
			}
			// A blocked step drops the monster back to wandering.
			if (blocked) {
				monsterAction[mon] = 1;
				monWander(mon, false);
			} else {
				mapMonster[monsterX[mon]][monsterY[mon]] &= ~MON_AND;
				mapMonster[monX][monY] |= (byte) (mon + 1);
				monsterX[mon] = monX;
				monsterY[mon] = monY;
			}
			return;
		}
		// Next to the player: face him, then hit
		if (dx == 1 && monsterDirec[mon] != EAST) {
			monsterDirec[mon] = EAST;
		} else if (dx == -1 && monsterDirec[mon] != WEST) {
			monsterDirec[mon] = WEST;
		} else if (dy == 1 && monsterDirec[mon] != SOUTH) {
			monsterDirec[mon] = SOUTH;
		} else if (dy == -1 && monsterDirec[mon] != NORTH) {
			monsterDirec[mon] = NORTH;
		} else {
			// Reached only once the monster already faces the player, since each call makes at
			// most one turn. scrolls[1] halves the hit and scrolls[4] cancels it; the recovery
			// passed on is monStartRec * (16 / monsterSpeed), e.g. 3 * 4 = 12 with speed 4.
			int damage = scrolls[1] != 0 ? monAttack >> 1 : monAttack;
			if (scrolls[4] != 0) {
				damage = 0;
			}
			gameManager.manHit(monsterDirec[mon], damage, 7, monStartRec * (16 / monsterSpeed));
			monsterRec[mon] = monStartRec;
		}
	}

	/**
	 * True when the player is orthogonally adjacent, whatever the facing, or within 3 tiles on
	 * both axes and strictly ahead of the facing; walls are not checked. Facing NORTH at (5,5), a
	 * player at (6,3) is seen and one at (7,5) is not.
	 */
	public boolean checkInSite(byte monX, byte monY, byte direc) {
		byte playerX = (byte) gameManager.xMap;
		byte playerY = (byte) gameManager.yMap;
		byte dx = (byte) (playerX - monX);
		byte dy = (byte) (playerY - monY);
		if (dx != 0 && dy != 0 || dx != -1 && dx != 1 && dy != -1 && dy != 1) {
			if (dx >= -3 && dx <= 3 && dy >= -3 && dy <= 3) {
				// The player is behind the monster
				if (direc == NORTH && dy >= 0 || direc == EAST && dx <= 0
						|| direc == SOUTH && dy <= 0 || direc == WEST && dx >= 0) {
					return false;
				}
				return true;
			}
			return false;
		}
		return true;
	}

	// Build the shared palette and store palette indexes for the tile
	public void setColor(int idx, int[] tileData) {
		// Palette entry 0 is white and sprite drawing treats entry 0 as transparent, so white
		// pixels are not drawn. Each pixel loses its alpha in tileData and is matched by a linear
		// search; once 256 colours exist, new ones map to entry 1.
		if (colorCount == 0) {
			color[0][0] = 0xffffff;
			colorCount++;
		}
		for (short key = 0; key < 64 * 64; key++) {
			tileData[key] &= 0xffffff;
			boolean found = false;
			for (short id = 0; id < colorCount; id++) {
				if (color[id][0] == tileData[key]) {
					gfx[idx][key] = id;
					found = true;
					break;
				}
			}
			if (!found) {
				if (colorCount < MAX_COLORS) {
					color[colorCount][0] = tileData[key];
					gfx[idx][key] = colorCount;
					colorCount++;
				} else {
					gfx[idx][key] = 1;
				}
			}
		}
	}

	/**
	 * Copies the 64x64 region at (0, yPos) with transform 4, Sprite.TRANS_MIRROR_ROT270, which
	 * transposes it; the rows from getRGB are then source columns, so gfx holds column * 64 + row
	 * as doRayCast reads it, and setColor stores the indexes in slot passedIdx.
	 */
	public void convertImage(int passedIdx, Image image, int[] tileData, int yPos) {
		Image tmpImg = Image.createImage(BLOCK_SIZE, BLOCK_SIZE);
		Graphics g = tmpImg.getGraphics();

		g.setClip(0, 0, BLOCK_SIZE, BLOCK_SIZE);

		g.drawRegion(image, 0, yPos, BLOCK_SIZE, BLOCK_SIZE, 4, 0, 0, Graphics.TOP | Graphics.LEFT);

		tmpImg.getRGB(tileData, 0, BLOCK_SIZE, 0, 0, BLOCK_SIZE, BLOCK_SIZE);

		setColor(passedIdx, tileData);
	}

	// Fill the darker shades of every palette color
	public void setColorDepth() {
		// Shade COLOR_DEPTH - yCol gets (yCol + 1) / 16 of each channel, so shade 1 is full
		// brightness and shade 15 is 2/16; red 0x80 at shade 2 becomes 0x80 * 15 / 16 = 0x78. Each
		// channel is masked after the shift so it cannot spill into the next.
		for (short yCol = 1; yCol < COLOR_DEPTH; yCol++) {
			for (short xCol = 0; xCol < MAX_COLORS; xCol++) {
				color[xCol][COLOR_DEPTH - yCol] = (color[xCol][0] & 0xFF0000) * (yCol + 1) >> 4 & 0xFF0000;
				color[xCol][COLOR_DEPTH - yCol] += (color[xCol][0] & 0x00FF00) * (yCol + 1) >> 4 & 0x00FF00;
				color[xCol][COLOR_DEPTH - yCol] += (color[xCol][0] & 0x0000FF) * (yCol + 1) >> 4 & 0x0000FF;
			}
		}
	}

	// Draw one wall column
	public void doRayCast(int blockType, int col) {
		// z4 (height - 1) picks the pixelYData row, z2 the texture column's start in the tile and
		// z3 the shade, depth band minus one, so a wall at band 4 uses shade 3. Rows above the
		// screen are skipped through z0, and the span is clamped to the view by rewriting
		// startEndZ[0] and [1].
		int z4 = startEndZ[col][1] - startEndZ[col][0] - 1;
		int z2 = startEndZ[col][2] << BLOCK_SHIFT;
		int z0 = 0;
		int z3 = startEndZ[col][4] > 0 ? startEndZ[col][4] - 1 : 0;
		int subSpot;
		if (startEndZ[col][0] < 0) {
			// z0 skips the texture rows above the screen
			z0 = 0 - startEndZ[col][0];
			subSpot = col;
			startEndZ[col][0] = 0;
		} else {
			subSpot = startEndZ[col][0] * xSize + col;
		}
		if (startEndZ[col][1] > ySize) {
			startEndZ[col][1] = (short) ySize;
		}
		for (int i = startEndZ[col][0]; i < startEndZ[col][1]; i++) {
			view[subSpot] = color[gfx[blockType][z2 + pixelYData[z4][z0++]]][z3];
			subSpot += xSize;
		}
	}

	// Draw one object column, skipping transparent pixels
	public void doRayCast(int blockType, int col, int lift, int startZN, int endZN) {
		// Set up like the wall version, but the span is startZN..endZN and palette entry 0 is
		// skipped. lift starts the texture lift rows lower and ends the span lift + 1 rows early,
		// so the image appears raised: with lift 56, texture row 56 is drawn at the top.
		int z4 = startEndZ[col][1] - startEndZ[col][0] - 1;
		int z2 = startEndZ[col][2] << BLOCK_SHIFT;
		int z0 = 0;
		int z3 = startEndZ[col][4] > 0 ? startEndZ[col][4] - 1 : 0;
		int subSpot;
		if (startZN < 0) {
			z0 = 0 - startZN;
			subSpot = col;
			startEndZ[col][0] = 0;
		} else {
			subSpot = startZN * xSize + col;
		}
		int endN = endZN - (lift + 1);
		if (endN > ySize) {
			endN = ySize;
		}
		int texRow = z0 + lift;
		for (int i = startZN; i < endN; i++) {
			// The short palette index is masked to 0..255.
			int posGFX = gfx[blockType][z2 + pixelYData[z4][texRow++]] & 0xff;
			if (posGFX > 0) {
				view[subSpot] = color[posGFX][z3];
			}
			subSpot += xSize;
		}
	}
}
