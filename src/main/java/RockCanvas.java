/*
 * Runs the whole game on one full-screen canvas: run() shows a splash, waits for the sound answer,
 * plays a timed logo animation, loads the binary tables /1.bin, /4.bin, /3.bin and /7.bin, and
 * then repaints about every 100 ms forever. Each repaint lands in paint(), which picks a screen by
 * gameState[0] and calls an update method that both advances that screen's logic by one tick and
 * draws it, so game time moves only through repaints. keyPressed and keyReleased set and clear
 * bits in heldKeys, which the update methods read through checkFlagBit and often zero after acting
 * on a press. The screens share the gameState array, the sprites slot table (slot 0 is the hero)
 * with its spriteTemplates rows, the tile map in mapData, and a 240x240 background image drawn
 * through bufferGraphics. Settings and progress persist as decimal text in the five records of the
 * "rec" RecordStore.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
/**
 * Full-screen canvas that drives itself from run(): a splash, an intro animation paced by
 * logoFrames, a one-time load of binary tables, then a repaint loop that never ends.
 */
final class RockCanvas extends FullCanvas implements Runnable {

	/**
	 * Rows of 5 shorts read from /3.bin. The first three are type, level + 1 and map number, and
	 * the last two become sprite fields 3 and 4. refreshEntities skips record 0, and
	 * updateStageSelect copies the first six shorts into the hero's slot.
	 */
	private short[] entityData;
	/**
	 * Row count from the /3.bin header. sprites and entityDirty get slotCount + 1 rows, and
	 * findFreeSlot and refreshEntities stop below slotCount.
	 */
	private int slotCount;

	/**
	 * The bitmask of keys currently held; keyPressed sets bits and keyReleased clears them.
	 */
	public long heldKeys; 
	/**
	 * Shared scalar state by index. Among the slots the code makes clear: [0] is the current
	 * screen state and [1] the previous one. [2] is a per-state step counter, where 0 means build
	 * the screen. [3] is lives, [4] the level and [5] the map within the level. [10] is the
	 * highest used sprite slot, [11] the refill items, [16] the live hero shots and [19] the
	 * selected weapon. [22] is facing (1 right, 0 left), [26] sound off and [45] the stage bits.
	 * [50] and [51] are the map size in tiles, and [52] is the horizontal scroll in pixels.
	 */
	public int[] gameState = new int[59];
	/**
	 * 0 on the ground, 1 rising, 2 falling. movePlayer sets 0 on landing and 2 when nothing is
	 * underfoot.
	 */
	private int jumpState;
	private int jumpLatch;
	/**
	 * 0 until updateMapTransition has loaded the target map of the current exit. Each exit found
	 * in updateGame resets it to 0.
	 */
	private int nextMapLoaded;
	/**
	 * Cleared on every drop-in and map change. During the boss entry it is also used as a slot
	 * index: when it is 1 on map 15, it raises sprites[1] health in step with the boss bar.
	 */
	private int combo;
	private int[] takenFlags;
	/**
	 * [0] is the score of the current run, [1] the best score loaded from record 3.
	 */
	private int[] scores;
	/**
	 * Per-weapon energy indexed by gameState[19], from 0 to 80. Entries 1 to 11 are refilled to 80
	 * on many screen changes. The bars draw ammo / 4 segments, so a full weapon shows 20. ammo[11]
	 * also counts down while platform types 67 and 69 are alive.
	 */
	private int[] ammo;
	/**
	 * Blink phase 0 to 6 for the stage-select cursor. Moving the cursor resets it to 0, so the
	 * cursor shows at once.
	 */
	private int cursorBlink;
	/**
	 * Strip counter of the map transition (0 to 15). The ending screen reuses it as a counter that
	 * steps by 2.
	 */
	private int exitCounter;
	private int menuIndex;
	/**
    * Key codes passed to checkFlagBit; 50, 56 and 53 are the character codes of the digits 2, 8 and 5.
    */
	private int keyUp;
	/**
	 * Each key field holds a bit number for checkFlagBit. 1, 6, 2, 5 and 8 are the MIDP game
	 * actions UP, DOWN, LEFT, RIGHT and FIRE, which keyPressed stores for navigation keys. Digits,
	 * # and * store their character codes, and 61 is the bit keyPressed sets for the right soft
	 * key (-7). updateKeyLayoutScreen overwrites these fields for the chosen layout.
	 */
	private int keyUpAlt;
	private int keyDown;
	private int keyDownAlt;
	private int keyLeft;
	private int keyLeftAlt;
	private int keyRight;
	private int keyRightAlt;
	private int keyPause;
	private int keyFire;
	private int keyFireAlt;
	private int keyFireAlt2;
	private int keyJump;
	private int keyJumpAlt;

	/**
	 * Per-slot marker: 0 for a fresh or changed unit, 1 once spawnUnit has let it spawn a child,
	 * -1 after clearSlot frees the slot. updateSpriteAi turns -1 back into 0.
	 */
	private short[] entityDirty;
	/**
	 * One row per sprite type from /7.bin, gameState[8] rows of gameState[9] shorts. Columns the
	 * code reads: [0],[1] velocity; [2],[3] width and height; [4],[5] offsets added on spawn or
	 * change; [6] sheet; [7] first frame; [8] animation period; [9] attackTable row; [10]
	 * moveOffsets row; [11] timer limit; [12] to [20] transition targets; [21] child type; [22]
	 * movement flags; [23] AI flags. The hero row's [7] is rewritten each tick as the hero's
	 * current frame.
	 */
	private short[][] spriteTemplates;
	/**
	 * Sprite slots of 14 shorts; slot 0 is the hero. [0] type, [1] level, [2] map, [3] x (map
	 * pixels, but screen pixels for the hero), [4] y of the bottom edge in screen pixels, [5]
	 * health. [6] is 1 active, 0 free, -1 freed this tick. [7] life timer, [8] moveOffsets step,
	 * [9] animation tick, [10] parent slot or 999, [11] child slot, [12] hit-flash countdown.
	 */
	private short[][] sprites;
	/**
	 * 240x240 scratch image. The scroll code copies the background into it and back at a 4 px
	 * offset, because an image cannot be drawn onto itself.
	 */
	private Image backBufferImage;
	private Graphics screenGraphics;
	/**
	 * Draws into background. Stage select and key layout recreate that image together with this
	 * context.
	 */
	private Graphics bufferGraphics;
	private Graphics offscreenGraphics;
	private Random random = new Random();

	/**
	 * 0 when off. Otherwise it counts 1 to 7 each tick while the stop weapon runs, and sprites do
	 * not move meanwhile.
	 */
	private int timeStop;
	/**
	 * Start data from the map file: the low byte of [0] is the start x, and the low 12 bits of [1]
	 * the landing y of the drop-in.
	 */
	private short[] startPosition;
	private int[] fastStars;
	private int[] midStars;
	private int[] enemyStates;
	/**
	 * Up to 100 tiles of the current map that blink. Each entry holds x in map pixels, y in screen
	 * pixels, and the tile drawn over it on alternate ticks; gameState[57] holds the count.
	 */
	private int[][] switchTiles;
	/**
	 * Projection centre of the ending starfield.
	 */
	private int centerX;
	private int centerY;
	private int cameraX;
	private int cameraY;
	private int[] stageScores;
	private int[] hitCounts;
	private int[] missCounts;
	private int[] bonusTimers;
	private int[] slowStars;
	// switchTiles[i][0]=x --
													// switchTiles[i][1]=y ---
													// switchTiles[i][2]=tile
	private int[] particlePositions;
	/**
	 * Labels reached by fixed index. 16 + weapon * 3 gives a weapon's name and two description
	 * lines. 22 + level * 3 gives the name of the weapon a level awards, the same entry as weapon
	 * level + 2. 89 to 97 are the story pages.
	 */
	private String[] menuLabels;

	private Image titleImage;
	private Image bottomImage;
	private Image logoImage;
	private Image levelImage;
	private Image soundQuestionImage;
	private Image exitBackground;
	/**
	 * Six logo images; logoFrames kinds 2 to 5 index this array directly.
	 */
	private Image[] logoPieces;
	private Image gplusLogo6;
	private Image gplusLogo7;
	private Image backgroundImage;
	/**
	 * Static intro flags, so they keep their values as long as the class stays loaded, even if a
	 * new canvas is made. showSplash, askingSound and logoAnimating each end one phase of run().
	 */
	private static boolean soundAccepted = false;
	private static boolean logoAnimating = true;
	private static boolean showSplash = true;
	private static boolean askingSound = true;
	private static String scoreUrl = "http://portal.example/gamecms/go/jpgd";
	private static boolean uploadPending = false;
	private int offsetX;
	private int offsetY;
	/**
	 * At most one player exists at a time: stopMusic closes it and playMusic creates the next.
	 */
	private Player musicPlayer;
	/**
	 * Each intro row holds three (kind, value) pairs for the left, middle and right logo slots,
	 * then the delay in milliseconds.
	 */
	private int[][] logoFrames;
	/**
	 * Width of one CJK ideograph in the UI font. drawWrappedText keeps a margin of two such
	 * widths.
	 */
	private byte fontCharWidth;
	private byte fontHeight;

	/**
	 * Sets defaults, centres a 240x240 play area on the screen, loads the splash and intro images
	 * and the intro music, and on first run creates the records. Every resource failure is
	 * swallowed, so any image may be left null.
	 */
	public RockCanvas(MIDlet app) {
		nextMapLoaded = 0;
		combo = 0;
		takenFlags = new int[40];
		scores = new int[2];
		ammo = new int[12];
		// The defaults also take the keypad digits 4 and 6 (52 and 54) for left and right, and 48,
		// the digit 0, for jump.
		keyUp = 1;
		keyUpAlt = 50;
		keyDown = 6;
		keyDownAlt = 56;
		keyLeft = 2;
		keyLeftAlt = 52;
		keyRight = 5;
		keyRightAlt = 54;
		// 61 is the bit of the right soft key. keyFireAlt2 of -5 makes checkFlagBit test bit 59,
		// because a long shift uses only the low six bits of its count.
		keyPause = 61;
		keyFire = 8;
		keyFireAlt = 53;
		keyFireAlt2 = -5;
		keyJump = 48;
		keyJumpAlt = 48;
		mapData = new byte[1400];
		savedMapData = new byte[1400];
		// One byte per side, indexed by exitDirection minus one: up, down, left, right. 0 means no
		// exit; any other value is the target map number plus one.
		exitFlags = new byte[4];
		spawnCount = 0;
		pauseTicks = 0;
		shieldSlot = 0;
		timeStop = 0;
		startPosition = new short[2];
		// Capacity of 100 entries; the switch-tile scan in updateMapTransition must not find more.
		switchTiles = new int[100][3];
		particlePositions = new int[12];
		// Position in this literal is the index other code uses, so inserting or removing an entry
		// shifts every later lookup.
		menuLabels = (new String[] { "", 
				"\u5267\u60c5\u6a21\u5f0f", 
				"\u6311\u6218\u6a21\u5f0f", 
				"\u64cd\u4f5c\u8bbe\u5b9a", 
				"\u58f0\u97f3:\u5f00", 
				"\u58f0\u97f3:\u5173", 
				"\u6700\u9ad8\u5206:", 
				"\u65b0\u6e38\u620f", 
				"\u7ee7\u7eed\u6e38\u620f", 
				"\u8fd4\u56de", 	
				"\u5b58\u6863\u8f7d\u5165\u4e2d", 
				"\u64cd\u4f5c1",
				"\u64cd\u4f5c2", 
				"\u64cd\u4f5c3", 
				"\u64cd\u4f5c4", 
				"\u9000\u51fa",
				"\u6d1b\u514b\u70ae\u5f39", 
				"\u53ef\u4ee5\u4e09\u8fde\u53d1\u5c04\u51fb", 
				"\u7684\u666e\u901a\u653b\u51fb", 
				"\u80fd\u6e90\u7f50",
				"\u751f\u547d\u529b\u5b8c\u5168\u6062\u590d", 
				"", 
				"\u6ce1\u6ce1\u70ae",
				"\u6cbf\u7740\u5730\u9762\u524d\u8fdb\u7684", 
				"\u6ce1\u6cab\u72b6\u98de\u5f39", 
				"\u9f99\u5377\u98ce", 
				"\u671d\u659c\u4e0a\u65b9\u5c04\u51fa\u4e09",
				"\u53d1\u9f99\u5377\u98ce\u653b\u51fb", 
				"\u6025\u901f\u56de\u529b\u9556", 
				"\u4ee5\u5f27\u7ebf\u653b\u51fb\u7684\u5c0f", 
				"\u578b\u98de\u6807",
				"\u94bb\u5934\u706b\u7130", 
				"\u84c4\u529b\u8d8a\u4e45\u5a01\u529b\u8d8a", 
				"\u5f3a\u7684\u706b\u7130\u5f39",
				"\u6811\u53f6\u76fe", 
				"\u5728\u8eab\u4f53\u5468\u56f4\u65cb\u8f6c",
				"\u7684\u6811\u53f6\u9632\u62a4\u7f69", 
				"\u91d1\u5c5e\u98de\u952f", 
				"\u671d\u6307\u5b9a\u65b9\u5411\u4e22\u51fa", 
				"\u7684\u65cb\u8f6c\u952f\u7247",
				"\u65f6\u95f4\u505c\u6b62\u5668", 
				"\u64cd\u63a7\u65f6\u95f4\u5c06\u654c\u4eba", 
				"\u52a8\u4f5c\u505c\u6b62\u7684\u6b66\u5668",
				"\u7535\u94bb\u7206\u5f39", 
				"\u80fd\u7834\u574f\u7279\u5b9a\u5899\u58c1", 
				"\u7684\u94bb\u5934\u7206\u5f39",
				"\u9053\u51771\u53f7", 
				"\u53ef\u540c\u65f6\u8bbe\u7f6e\u4e09\u4e2a", 
				"\u4e0a\u5347\u6d6e\u68af",
				"\u9053\u51772\u53f7", 
				"\u78b0\u4e0a\u969c\u788d\u7269\u5373\u505c", 
				"\u6b62\u7684\u6a2a\u79fb\u6d6e\u68af",
				"sjist[52]", 
				"sjist[53]", 
				"sjist[54]", 
				"sjist[55]", 
				"sjist[56]", 
				"sjist[57]",
				"\u5f00\u542f\u97f3\u6548", 
				"1 <= \u662f \u5426 => 2", 
				"\u662f\u5426\u4e0a\u4f20", 
				"\u5e95\u4e0b\u5206\u6570\uff1f", 
				"\u5f97\u5206:",
				"\u7ee7\u7eed", 
				"\u9009\u62e9\u5173\u5361", 
				"\u6e38\u620f\u7ed3\u675f", 
				"",
				"\u60a8\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f\uff1f", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"\u662f",
				"\u5426", 
				"\u9ad8\u5206 : ", 
				"\u6392\u884c\u699c", 
				"\u540d\u6b21    ", 
				"\u5206\u6570           ",
				"sjist[80]", 
				"sjist[81]", 
				"\u56de\u4f20", 
				"\u606d\u559c\u60a8\u901a\u5173!",
				" 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZcr.,'!:mis@gameov#=       ", 
				"\u83b7\u5f97\u6b66\u5668", 
				"\u901a\u4fe1\u4e2d", 
				"\u542f\u52a8\u4e2d",
				"\u5a01\u5229\u535a\u58eb\u4e4b\u8c1c",
				"200x\u5e74\u7531\u83b1\u5fb7\u535a\u58eb\u5236\u9020", 
				"\u7684\u8d85\u7ea7\u673a\u5668\u4eba-\u6d1b\u514b\u4eba",
				"\u6210\u529f\u963b\u6b62\u4e86\u5929\u624d\u79d1\u5b66\u5bb6", 
				"\u5a01\u5229\u535a\u58eb\u7684\u91ce\u5fc3\uff0c\u7ef4\u62a4", 
				"\u4e86\u4e16\u754c\u7684\u548c\u5e73\u3002\u4f46\u662f\uff0c", 
				"\u6267\u7740\u4e8e\u5f81\u670d\u4e16\u754c\u7684\u5a01\u5229",
				"\u535a\u58eb\uff0c\u81ea\u884c\u5f00\u53d1\u51fa\u516b\u4f4d", 
				"\u5168\u65b0\u7684\u673a\u5668\u4eba\uff0c\u518d\u6b21\u5411", 
				"\u6d1b\u514b\u4eba\u53d1\u51fa\u4e86\u6311\u6218..."});
		logoImage = null;
		levelImage = null;
		soundQuestionImage = null;
		exitBackground = null;
		lastFrameTime = 0L;
		musicPlayer = null;
		currentTrack = -1;
		// Vertical slide offsets for logo pieces. logoFrames copies the values when it is built,
		// so changing this array later does not change the rows.
		logoSlideOffsets = (new int[] { 
				16, 14, 5, 1, -3, -2, 2 
			});
		// Codes for kind-5 entries. paint matches the pair value against entries 0 to 2 to pick an
		// image; entry 3 (0) matches none, so that slot stays empty for the frame.
		logoFlipCodes = (new int[] { 
				18, 15, -2, 0  
			});
		// intro animation frames; column 6 is the delay in milliseconds
		logoFrames = (new int[][] {
				{ 
					2, logoSlideOffsets[6], 0, logoSlideOffsets[6], 1, logoSlideOffsets[6], 500             
				}, { 2, logoSlideOffsets[2], 0, logoSlideOffsets[2], 1, logoSlideOffsets[2], frameDelay  }, 
				{ 2, logoSlideOffsets[1], 0, logoSlideOffsets[1], 1, logoSlideOffsets[1], frameDelay }, 
				{ 2, logoSlideOffsets[0], 0, logoSlideOffsets[0], 1, logoSlideOffsets[0], frameDelay, 2 },
				{ -1, logoFlipCodes[0], -1, logoFlipCodes[0], -1, logoFlipCodes[0], frameDelay  }, 
				{ -1, logoFlipCodes[0],  5, logoFlipCodes[0], -1, logoFlipCodes[0],  frameDelay  }, 
				{ -1, logoFlipCodes[0],  5, logoFlipCodes[1], -1, logoFlipCodes[0],  frameDelay  }, 
				{ -1, logoFlipCodes[0],  5, logoFlipCodes[2], -1, logoFlipCodes[0],  frameDelay  }, 
				{ -1, logoFlipCodes[0],  5, logoFlipCodes[3], -1, logoFlipCodes[0],  frameDelay  }, 
				{ -1, logoFlipCodes[0],  5, logoFlipCodes[0], -1, logoFlipCodes[0],  frameDelay  }, 
				{ -1, logoFlipCodes[0],  5, logoFlipCodes[1],  5, logoFlipCodes[0],  frameDelay, 1  }, 
				{ -1, logoFlipCodes[0],  5, logoFlipCodes[2],  5, logoFlipCodes[1], frameDelay },
				{  5, logoFlipCodes[0],  5, logoFlipCodes[3],  5, logoFlipCodes[2], frameDelay },
				{  5, logoFlipCodes[1],  5, logoFlipCodes[0],  5, logoFlipCodes[3], frameDelay },
				{  5, logoFlipCodes[2],  5, logoFlipCodes[1],  5, logoFlipCodes[0], frameDelay }, 
				{  5, logoFlipCodes[3],  5, logoFlipCodes[2],  5, logoFlipCodes[1], frameDelay }, 
				{  5, logoFlipCodes[0],  5, logoFlipCodes[3],  5, logoFlipCodes[2], frameDelay },
				{  5, logoFlipCodes[1],  5, logoFlipCodes[0],  5, logoFlipCodes[3], frameDelay }, 
				{  5, logoFlipCodes[2],  2, logoSlideOffsets[0],  5, logoFlipCodes[0], frameDelay  }, 
				{  5, logoFlipCodes[3],  2, logoSlideOffsets[1],  5, logoFlipCodes[1], frameDelay  }, 
				{  5, logoFlipCodes[0],  2, logoSlideOffsets[2],  5, logoFlipCodes[2], frameDelay  }, 
				{  5, logoFlipCodes[1],  2, logoSlideOffsets[3],  5, logoFlipCodes[3], frameDelay  }, 
				{  5, logoFlipCodes[2],  2, logoSlideOffsets[4],  5, logoFlipCodes[0], frameDelay  }, 
				{  5, logoFlipCodes[3],  2, logoSlideOffsets[5],  5, logoFlipCodes[1], frameDelay },
				{  3, logoSlideOffsets[0],  2, logoSlideOffsets[6],  5, logoFlipCodes[2], frameDelay }, 
				{  3, logoSlideOffsets[1],  2, logoSlideOffsets[6],  5, logoFlipCodes[3], frameDelay  }, 
				{  3, logoSlideOffsets[2],  2, logoSlideOffsets[6],  5, logoFlipCodes[0], frameDelay  }, 
				{  3, logoSlideOffsets[3],  2, logoSlideOffsets[6],  5, logoFlipCodes[1], frameDelay },
				{  3, logoSlideOffsets[4],  2, logoSlideOffsets[6],  5, logoFlipCodes[2], frameDelay }, 
				{  3, logoSlideOffsets[5],  2, logoSlideOffsets[6],  5, logoFlipCodes[3], frameDelay },
				{  4, logoSlideOffsets[0],  2, logoSlideOffsets[6],  3, logoSlideOffsets[6], frameDelay },
				{ 4, logoSlideOffsets[1], 2, logoSlideOffsets[6], 3, logoSlideOffsets[6], frameDelay }, {
					4, logoSlideOffsets[2], 2, logoSlideOffsets[6], 3, logoSlideOffsets[6], frameDelay  }, { 4, logoSlideOffsets[6], 2, logoSlideOffsets[6], 3, logoSlideOffsets[6], 1000  }
		});
		// Both metrics come from the font field, which is initialised before this constructor body
		// runs.
		fontCharWidth = (byte) font.charWidth('\u4f60');
		fontHeight = (byte) font.getHeight();
		midlet = app;
		// The back buffer is 240x240 whatever the screen size.
		backBufferImage = Image.createImage(240, 240);
		offscreenGraphics = backBufferImage.getGraphics();
		gameState[49] = 80;
		// run() overwrites this: it sets state 0 and then 5 once the intro ends.
		gameState[0] = 300;
		gameState[28] = getWidth();
		gameState[29] = getHeight();
		// The offsets centre the 240x240 area and leave 25 px for the soft-key bar. On a 240x320
		// screen x is 0 and y is (320 - 25 - 240) / 2 = 27.
		gameState[36] = (gameState[28] - 240) / 2;
		gameState[37] = ((gameState[29] - 25) - 240) / 2;
		try {
			// One try covers all these loads, so the first failure leaves that image and every
			// later one, the player and the logo pieces null. paint checks most of them for null.
			logoImage = Image.createImage("/gplus/logo.png");
			levelImage = Image.createImage("/gplus/level.png");
			soundQuestionImage = Image.createImage("/gplus/soundask.png");
			exitBackground = Image.createImage("/gplus/exitbg.png");
			titleImage = Image.createImage("/top.png");
			bottomImage = Image.createImage("/bottom.png");
			musicPlayer = createPlayer("/gplus/sound.mid");
			loadGplusImages();
		} catch (Exception e) {

		}
		try {
			RecordStore recordstore;
			// first start: create the five records
			if((recordstore = RecordStore.openRecordStore("rec", true)).getNumRecords() == 0) {
				appendRecord(recordstore, 0);
				appendRecord(recordstore, 0);
				appendRecord(recordstore, 0);
				appendRecord(recordstore, 0);
				appendRecord(recordstore, 0);
				// Record ids start at 1. Record 4 starts as 4092, with bits 2 to 11 set, meaning
				// no stage beaten and no weapon won (see gameState[45]).
				saveRecord(4, 4092);
			}
			// Closed here; saveRecord and loadRecord open the store again for each access.
			recordstore.closeRecordStore();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Runs on its own thread. The phases follow the static flags in order, and only after they end
	 * does it load the tables and switch to state 5.
	 */
	public final void run() {
		try {
		// Splash: one paint, then a 2 s pause.
		if(showSplash) {
			repaint();
			serviceRepaints();
			Thread.sleep(2000);
			showSplash = false;
		}
		// Repaints back to back with no sleep until askingSound turns false.
		while(askingSound) {
			repaint();
			serviceRepaints();
		}
		while(logoAnimating) {
			// On the first intro frame, the sound answer decides whether the preloaded intro music
			// starts or is closed.
			if(logoFrame == 0) {
				try {
					if(soundAccepted) {
						if(musicPlayer != null) {
							musicPlayer.start();
						}
					} else {

						musicPlayer.close();
						musicPlayer = null;
					}
				} catch (Exception e) {}
			}
			repaint();
			serviceRepaints();
			// The row's own delay (column 6) is slept before moving to the next row.
			Thread.sleep(logoFrames[logoFrame][6]);
			logoFrame++;
			// Top-up pacing: if fewer than frameDelay ms passed since the previous timestamp,
			// sleep the rest. With frameDelay 40 and 30 ms elapsed it sleeps 10 ms more;
			// lastFrameTime is 0 before the first frame, so the first pass skips this.
			if(lastFrameTime != 0L) {
				long elapsed;
				if((elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}
			}
			lastFrameTime = System.currentTimeMillis();
			// logoFrame is static, so after the last row the intro does not play again in this
			// class load.
			if(logoFrame >= logoFrames.length) {
				logoAnimating = false;
			}
		}
		} catch(Exception e) {}
		// setState(5) stores the 0 written here as the previous state. The intro screen then
		// starts from its gameState[2] == 0 setup.
		gameState[0] = 0;
		gameState[2] = 0;
		if(gameState[0] == 0) {
			setState(5);
			gameState[2] = 0;
			System.gc();
			try {
				// /1.bin: two header shorts are skipped, then up to 800 bytes of 15-byte rows
				// indexed by template column 9. [0] is starting health, [1] contact damage to the
				// hero, [2] the score in hundreds. [3 + weapon] is the damage taken from that
				// weapon, and [13] and [14] the damage from charged shots.
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/1.bin"));
				attackTable = new byte[3200 / 4];
				stream.readShort();
				stream.readShort();
				stream.read(attackTable);
				stream.close();
				// /4.bin gives one kind per tile id 0 to 255. Kinds the code tests: 0 open, 1
				// solid, 2 ladder, 3 deadly.
				stream = new DataInputStream(getClass().getResourceAsStream("/4.bin"));
				tileKinds = new byte[256];
				for (int i = 0; i < 256; ++i)
					tileKinds[i] = (byte)stream.read();
				stream.close();
				stream = new DataInputStream(getClass().getResourceAsStream("/3.bin"));
				// Room for 3680/4 = 920 shorts. A header with rowLength * slotCount above 920 throws. The
				// catch below then leaves the later tables unloaded.
				entityData = new short[3680 / 4];
				slotCount = stream.readShort();
				short rowLength = stream.readShort();
				for (int i = 0; i < rowLength * slotCount; i++) {
					entityData[i] = stream.readShort();
				}
				stream.close();
				// One row more than slotCount; the hero keeps slot 0.
				sprites = new short[slotCount + 1][14];
				entityDirty = new short[slotCount + 1];
				// /7.bin: two big-endian shorts give the template count and width, then the
				// templates row by row. Each short is the high byte << 8 OR the low byte. read()
				// returns 0 to 255, so bytes 0x01 0x2C give 300, and 0xFF 0xFE give -2 after the
				// cast.
				stream = new DataInputStream(getClass().getResourceAsStream("/7.bin"));
				gameState[8] = (short)((short)(stream.read() << 8) | (short)stream.read());
				gameState[9] = (short)((short)(stream.read() << 8) | (short)stream.read());
				spriteTemplates = new short[gameState[8]][gameState[9]];
				for (int i = 0; i < gameState[8]; i++) {
					for (int j = 0; j < gameState[9]; j++) {
						spriteTemplates[i][j] = (short)((short)(stream.read() << 8) | (short)stream.read());
					}
				}
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sheet 2 holds the frames menus and HUD borders draw from here on.
			System.gc();
			loadSprite(2);
		}
		// Main loop: one repaint per pass, padded to 100 ms. A pass taking 30 ms sleeps 70; a pass
		// over 100 ms does not sleep. Exceptions are dropped, so the loop never ends.
		while(true) {
			try {
				long frameStart = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				long elapsed;
				if((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
					Thread.sleep(100L - elapsed);
				}
			} catch (Exception e) {
				
			}
		}
	}


	/**
	 * 240x240 picture behind most screens. Each state builds its picture (map tiles, menu panels)
	 * here once and blits it each tick, redrawing only what changes.
	 */
	private Image background;
	private MIDlet midlet;
	/**
	 * Sprite sheets by the id drawSprite takes. Image 4 is rebuilt by recolorHeroSheet with
	 * another palette per weapon.
	 */
	private Image[] images = new Image[11];
	/**
	 * Vertical step tables; a step is subtracted from y, so positive values move up. Rows 0 and 1
	 * are the hero's jump arcs: row 0 rises 58 px in 8 steps and row 1 rises 116 px in 16. The
	 * other rows are chosen by template column 10.
	 */
	private byte[][] moveOffsets = {{14, 14, 8, 8, 6, 4, 2, 2}, {14, 14, 14, 14, 8, 8, 8, 8, 6, 6, 4, 4, 2, 2, 2, 2},
			{6, 0, 0, 0, -6}, {-6, 0, 0, 0, 6},
			{-10, -4, -2, -2, -2, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 4, 10, 10, 4, 2, 2, 2, 2, 2, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -2, -2, -2, -2, -4, -10}, {10, 10, 6, 6, 4, 2, -2, -4, -6, -6, -10, -10},
			{-10, -10, -6, -6, -4, -2, 2, 4, 6, 6, 10, 10}, {20, 20, 12, 12, 8, 4, -4, -8, -12, -12, -20, -20},
			{14, 6, 0, -6, -14},
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2},
			{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{-14, -14, -10, -10, -4, -2, 0},
			{10, 10, 6, 6, 4, 2, -2, -4, -6, -6, -10, -10, -10, -10, -6, -6, -4, -2, 2, 4, 6, 6, 10, 10},
			{0, 0, 2, 6, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14}, {20, 20, 12, 12, 8, 4},
			{-4, -8, -12, -12, -20, -20}, {2, 0, -2, -6, -8, -8, -8, -8, -8, -8}};
	/**
	 * Cap on gameState[16], the live shot count, per weapon index; fire is refused once the count
	 * reaches it.
	 */
	private int[] maxShots = {3, 1, 2, 1, 4, 1, 1, 3, 1, 1, 3, 1};
	/**
	 * Boss names shown in the stage intro, indexed by gameState[4] 0 to 8.
	 */
	private String[] robotNames = {"\u6ce1\u6ce1\u4eba", "\u7a7a\u6c14\u4eba", "\u6025\u901f\u4eba", "\u55b7\u706b\u4eba",
			"\u5927\u6811\u4eba", "\u91d1\u5c5e\u4eba", "\u95ea\u5149\u4eba", "\u7535\u94bb\u4eba",
			"\u5a01\u5229\u535a\u58eb"};
	private Font font = Font.getFont(0, 0, 8);
	/**
	 * Set to 1 when tiles change during play. updateGame then redraws the whole map buffer once
	 * and clears it.
	 */
	private int frameCount = 0;
	private int[] logoSlideOffsets;
	private int[] logoFlipCodes;
	private String leftLabel;
	private String rightLabel;
	/**
    * Tiles are stored row-major with gameState[50] columns, so gameState[50] * gameState[51] must
    * not exceed 1400. savedMapData keeps the copy restored on restart.
    */
	private byte[] mapData;
	/**
	 * Progress 0 to 8 of the tile column updateGame writes into a boss room during the entry.
	 */
	private int doorStep = 0;
	private int frameIndex2;
	private byte[] savedMapData;
	private byte bank;
	/**
	 * Transform for drawRegion. updateGame sets 2, the MIDP mirror transform, for sprites with
	 * flag 0x2000 and resets it to 0 after each draw.
	 */
	private int drawMode;
	private Crc32Appender crc = new Crc32Appender();
	private int tempValue;
	/**
	 * Map files by number (level + 1) * 10 + map. loadLevel fills 18 entries; the rest stay empty
	 * arrays.
	 */
	private byte[][] mapFiles;
	private byte[] tileKinds;
	private int keyCode;
	private int spawnCount;
	private int pauseTicks;
	private int shieldSlot;
	private int spawnTimer;
	private int resetTimer;
	private byte[] exitFlags;
	private byte[] attackTable;
	private long lastFrameTime;
	/**
	 * Track number of musicPlayer, or -1 when there is none; lets playMusic restart the same track
	 * instead of reloading it.
	 */
	private int currentTrack;
	private byte[] pngBytes;
	private byte[] paletteBytes;
	/**
	 * Static and read when logoFrames is built, so changing it after construction does not change
	 * the stored row delays. It still changes the top-up pacing in run().
	 */
	private static int frameDelay = 40;
	/**
	 * Row of logoFrames being shown; paint and run share it.
	 */
	private static int logoFrame = 0;
    /**
     * Indexes into gameState used by name; the same slots are also reached by literal numbers
     * elsewhere.
     */
    private static final byte STAT_LEVEL = 4;
    private static final byte STAT_MAP = 5;

    private static final byte STAT_SOUND_OFF = 26;

    private static final byte STAT_SCREEN_W = 28;
    private static final byte STAT_SCREEN_H = 29;

    private static final byte STAT_OFFSET_X = 36;
    private static final byte STAT_OFFSET_Y = 37;

    private static final byte STAT_MAP_W = 50;
    private static final byte STAT_MAP_H = 51;

    /**
     * Values of gameState[0]. The intro/title screen (5) and the options menu (530) appear only as
     * literal numbers.
     */
    private static final int STATE_BOOT = 0;
    private static final int STATE_PLAYING = 20;
    private static final int STATE_STAGE_SELECT = 50;
    private static final int STATE_BOSS_INTRO = 60;
    private static final int STATE_DROP_IN = 70;
    private static final int STATE_PAUSE_MENU = 80;
    private static final int STATE_BOSS_ENTRY = 90;
    private static final int STATE_BOSS_FIGHT = 95;
    private static final int STATE_WEAPON_GET = 100;
    private static final int STATE_BOSS_DEFEATED = 140;
    private static final int STATE_MAP_SCROLL = 150;
    private static final int STATE_CELL_BREAK = 160;
    private static final int STATE_KEY_LAYOUT = 170;
    private static final int STATE_FINAL_CLEAR = 190;
    private static final int STATE_ENDING = 200;
    private static final int STATE_CONTINUE = 210;
    private static final int STATE_LORE_OUTRO = 250;

    private static final int STATE_STORY_SCROLL = 270;

    private static final int STATE_CORNER = 280;
    private static final int STATE_HELP = 500;
    private static final int STATE_ABOUT = 510;
    private static final int STATE_SETTINGS = 520;
    private static final int STATE_EXIT_CONFIRM = 550;
    private static final int STATE_EXIT_SCENE = 551;

    /**
     * Height of the soft-key bar at the bottom of the screen.
     */
    private static final int BOTTOM_BAR_H = 25;
    private static final int DEFAULT_W = 240;
    private static final int DEFAULT_H = 240;

    /**
     * Walk-cycle counter read by updatePlayerFrame. Ladder moves also bump it, and starting an
     * action resets it.
     */
    private int stepCount;
    private int readyTimer;
    /**
     * Slot of the weapon-11 platform shot, or 0. clearSlot and a head bump reset it.
     */
    private int platformSlot;

    /**
     * Called for each repaint from run(). The early intro phases draw their own screens and
     * return. Afterwards the frame, translation and clip are set, the state's update method runs,
     * and the soft-key bar is drawn last.
     */
    public final void paint(Graphics g) {
        this.screenGraphics = g;
        // Splash: logo at the top, the level image 10 px below it.
        if (showSplash) {
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            if (logoImage != null) {
                this.screenGraphics.drawImage(logoImage, this.gameState[STAT_SCREEN_W] >> 1, 10, 17);
            }

            if (levelImage != null) {
                // This position reads logoImage's height, so levelImage must not be set while logoImage
                // is null.
                this.screenGraphics.drawImage(levelImage, this.gameState[STAT_SCREEN_W] >> 1, 10 + this.logoImage.getHeight() + 10, 17);
            }
            return;
        }
        // Sound question: the splash images plus the question image 40 px below them.
        if (askingSound) {
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            if (logoImage != null) {
                this.screenGraphics.drawImage(logoImage, this.gameState[STAT_SCREEN_W] >> 1, 10, 17);
            }

            if (levelImage != null) {
                this.screenGraphics.drawImage(levelImage, this.gameState[STAT_SCREEN_W] >> 1, 10 + this.logoImage.getHeight() + 10, 17);
            }

            if (soundQuestionImage != null) {
                this.screenGraphics.drawImage(soundQuestionImage, this.gameState[STAT_SCREEN_W] >> 1, 10 + this.logoImage.getHeight() + this.levelImage.getHeight() + 40, 17);
            }
            return;
        }
        if (logoAnimating) {
            g.setColor(0);
            g.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            this.setTitles("", "");
            // Slot x positions are left (W - 105) / 2, centre W / 2 and right W - left - 1; on a
            // 240 px screen that is 67, 120 and 172.
            int[] x = new int[]{35, 88, 140};
            g.setColor(0);
            g.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            g.drawImage(this.backgroundImage, this.gameState[STAT_SCREEN_W] / 2, this.gameState[STAT_SCREEN_H] / 2, 3);
            x[0] = (this.gameState[STAT_SCREEN_W] - 105) / 2;
            x[1] = this.gameState[STAT_SCREEN_W] / 2;
            x[2] = this.gameState[STAT_SCREEN_W] - x[0] - 1;

            for (int i = 0; i < 3; ++i) {
                // Kind -1 leaves that slot empty for this frame.
                if (this.logoFrames[logoFrame][i << 1] != -1) {
                    int drawX = x[i];
                    if (this.logoFrames[logoFrame][i << 1] == 3) {
                        drawX = x[0];
                    } else if (this.logoFrames[logoFrame][i << 1] == 4) {
                        drawX = x[2];
                    }

                    // Kind 5 picks an image by matching the pair's value against logoFlipCodes, and a
                    // value matching none draws nothing. Other kinds use the value as a vertical
                    // offset from the screen centre.
                    if (this.logoFrames[logoFrame][i << 1] == 5) {
                        // The left slot keeps its x; the other two images shift 2 px left.
                        int[] logoOffsets = new int[]{0, -2, -2};
                        if (this.logoFrames[logoFrame][(i << 1) + 1] == this.logoFlipCodes[0]) {
                            g.drawImage(this.gplusLogo6, drawX + logoOffsets[i], this.gameState[STAT_SCREEN_H] / 2 - 30, 17);
                        } else if (this.logoFrames[logoFrame][(i << 1) + 1] == this.logoFlipCodes[1]) {
                            // This branch passes the kind, which is 5 here, as the index, so it
                            // draws logoPieces[5].
                            g.drawImage(this.logoPieces[this.logoFrames[logoFrame][i << 1]], drawX, this.gameState[STAT_SCREEN_H] / 2, 3);
                        } else if (this.logoFrames[logoFrame][(i << 1) + 1] == this.logoFlipCodes[2]) {
                            g.drawImage(this.gplusLogo7, drawX + logoOffsets[i], this.gameState[STAT_SCREEN_H] / 2 - 30, 17);
                        }
                    } else {
                        // Kinds 2 to 4 draw logoPieces[kind] centred at the screen middle plus the
                        // pair value; value 16 puts it 16 px below centre.
                        g.drawImage(this.logoPieces[this.logoFrames[logoFrame][i << 1]], drawX, this.logoFrames[logoFrame][(i << 1) + 1] + this.gameState[STAT_SCREEN_H] / 2, 3);
                    }
                }
            }
            return;
        }

        // States at or above 5, except the two exit screens, get the top and bottom images and
        // have drawing moved into the centred 240x240 area. drawSoftKeyBar undoes the translation
        // at the end.
        if (this.gameState[0] != STATE_BOOT && this.gameState[0] >= 5 && this.gameState[0] != STATE_EXIT_CONFIRM && this.gameState[0] != STATE_EXIT_SCENE) {
            if (titleImage != null) {
                this.screenGraphics.drawImage(titleImage, this.gameState[STAT_SCREEN_W] >> 1, 0, 17);
            }

            if (bottomImage != null) {
                g.drawImage(bottomImage, this.gameState[STAT_SCREEN_W] >> 1, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H - this.gameState[STAT_OFFSET_Y], 17);
            }

            this.screenGraphics.translate(this.gameState[STAT_OFFSET_X], this.gameState[STAT_OFFSET_Y]);
            g.setClip(0, 0, DEFAULT_W, DEFAULT_H);
        }

        g.setFont(this.font);
        // Each case both advances and draws its screen for one tick.
        switch (this.gameState[0]) {
            case 5:
                runIntro();
                break;
            case STATE_PLAYING:
            case STATE_DROP_IN:
            case STATE_BOSS_ENTRY:
            case STATE_BOSS_FIGHT:
            case STATE_BOSS_DEFEATED:
            case STATE_FINAL_CLEAR:
                updateGame();
                break;
            case STATE_STAGE_SELECT:
                updateStageSelect();
                break;
            case STATE_BOSS_INTRO:
                updateBossIntro();
                break;
            case STATE_PAUSE_MENU:
                updatePauseMenu();
                break;
            case STATE_WEAPON_GET:
            case STATE_CONTINUE:
                updateContinueScreen();
                break;
            case STATE_MAP_SCROLL:
                updateMapTransition();
                break;
            case STATE_CELL_BREAK:
                updateMapTransition();
                break;
            case STATE_KEY_LAYOUT:
                updateKeyLayoutScreen();
                break;
            case STATE_ENDING:
            case STATE_LORE_OUTRO:
            case STATE_STORY_SCROLL:
            case STATE_CORNER:
                updateEndingScreen();
                break;
            case STATE_HELP: {
                this.screenGraphics.setClip(0, 0, DEFAULT_W, DEFAULT_H);
                this.screenGraphics.setColor(0, 0, 0);
                this.screenGraphics.fillRect(0, 0, DEFAULT_W, DEFAULT_H);
                String[] helpText = new String[]{
                        "主菜单：",
                        "使用导航键控制窗口页，使用导航键中键确定/进入下一页。",
                        "\n",
                        "游戏操作：",
                        "使用导航键左、右或4、6控制人物左右移动，导航键上、下或2、8控制人物上下移动。0控制人物跳跃，导航键中键或者5键攻击/确定，游戏进行中可随时按功能键暂停游戏。"
                };
                drawWhiteTextCentered(this.screenGraphics, 5, "帮助");
                // Page height in lines is 240 / fontHeight - 2, for example 13 lines with a 16 px
                // font.
                drawWrappedText(this.screenGraphics, helpText, 30, DEFAULT_H / this.fontHeight - 2, true, 16777215, 16777215, false);
                setTitles("", "返回");
                break;
            }
            case STATE_ABOUT: {
                this.screenGraphics.setClip(0, 0, DEFAULT_W, DEFAULT_H);
                this.screenGraphics.setColor(0, 0, 0);
                this.screenGraphics.fillRect(0, 0, DEFAULT_W, DEFAULT_H);
                String[] aboutText = new String[]{
                        "晨光游戏:洛克人-威利博士之谜(正版)",
                        "\n",
                        "版本：1.0",
                        "\n",
                        "开发商：",
                        "晨光游戏",
                        "\n",
                        "晨光游戏公司授权星河工作室在中国大陆从事本游戏的商业运营。星河工作室同时负责处理本游戏运营的相关客户服务及技术支持。",
                        "\n",
                        "客服电话：",
                        "000-00000000",
                        "\n",
                        "客服邮箱：",
                        "support@studio.example"
                };
                drawWhiteTextCentered(this.screenGraphics, 5, "关于");
                drawWrappedText(this.screenGraphics, aboutText, 30, DEFAULT_H / this.fontHeight - 2, true, 16777215, 16777215, false);
                setTitles("", "返回");
                break;
            }
            case STATE_SETTINGS:
                this.screenGraphics.setClip(0, 0, DEFAULT_W, DEFAULT_H);
                this.screenGraphics.setColor(0, 0, 0);
                this.screenGraphics.fillRect(0, 0, DEFAULT_W, DEFAULT_H);
                // Cursor frame 49 beside the only setting.
                this.drawSprite(this.screenGraphics, 2, 16, 16, 75, 50, 49);
                drawWhiteTextCentered(this.screenGraphics, 5, "设置");
                // gameState[26] is 0 for sound on and 1 for off. keyPressed toggles it on this
                // screen and saves record 1.
                if (gameState[STAT_SOUND_OFF] == 0) {
                    drawWhiteTextCentered(this.screenGraphics, 50, menuLabels[4]);
                } else if (gameState[STAT_SOUND_OFF] == 1) {
                    drawWhiteTextCentered(this.screenGraphics, 50, menuLabels[5]);
                }

                setTitles("选择", "返回");
                break;
            case 530:
                updateMenu();
                break;
            case STATE_EXIT_CONFIRM: {
                // Exit confirmation. keyPressed turns -7 into the exit screen and -6 back into the
                // title.
                System.gc();
                System.gc();
                System.gc();
                this.screenGraphics.setClip(0, 0, DEFAULT_W, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H);
                this.screenGraphics.setColor(0, 0, 0);
                this.screenGraphics.fillRect(0, 0, DEFAULT_W, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H);
                Font smallFont = Font.getFont(0, 0, 8);
                this.screenGraphics.setFont(smallFont);
                this.drawWhiteTextCentered(this.screenGraphics, 120, "确认要退出游戏？");
                this.setTitles("否", "是");
                break;
            }
            // Exit screen. keyPressed handles -6 (open the game link, then quit) and -7 (quit).
            case STATE_EXIT_SCENE: {
                this.screenGraphics.setColor(0, 0, 0);
                this.screenGraphics.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H);
                Font smallFont = Font.getFont(0, 0, 8);
                this.screenGraphics.setFont(smallFont);
                if (this.exitBackground != null) {
                    this.screenGraphics.drawImage(this.exitBackground, this.gameState[STAT_SCREEN_W] >> 1, 0, 17);
                }

                this.setTitles("确定", "退出");
                break;
            }
            default:
                break;
        }

        // Reached by every branch past the intro, so the bar shows the latest setTitles call.
        drawSoftKeyBar();
    }

    // Soft-key bar at the bottom of the screen with the left and right labels.
    private void drawSoftKeyBar() {
        Font barFont = Font.getFont(0, 0, 8);
        screenGraphics.setFont(barFont);
        // Undo whatever translation paint applied, so the bar is placed in screen coordinates.
        this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), -this.screenGraphics.getTranslateY());
        this.screenGraphics.setClip(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
        this.screenGraphics.setColor(0);
        // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT; a null label is skipped.
        this.screenGraphics.fillRect(0, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H, this.gameState[STAT_SCREEN_W], BOTTOM_BAR_H);
        this.screenGraphics.setColor(16777215);
        if (leftLabel != null) {
            screenGraphics.drawString(leftLabel, 3, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H + 1, 20);
        }

        if (rightLabel != null) {
            screenGraphics.drawString(rightLabel, this.gameState[STAT_SCREEN_W] - 3, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H + 1, 24);
        }

    }

    /**
     * Copies map stageId from mapFiles into mapData and its reset copy, together with the exit
     * bytes and start position. File layout: width, height, width * height tile bytes, four exit
     * bytes, then start x and start y, each two bytes low byte first.
     */
    private void loadStageMap(int stageId) {
        try {
            // Width and height are signed bytes, so a map must be at most 127 tiles each way. A
            // number loadLevel did not fill is a zero-length array, so this read throws and
            // nothing changes.
            this.gameState[STAT_MAP_W] = this.mapFiles[stageId][0];
            this.gameState[STAT_MAP_H] = this.mapFiles[stageId][1];

            int idx;
            // Clear all 1400 bytes so no tiles of a larger previous map remain past the new map's
            // area.
            for (idx = 0; idx < this.mapData.length; ++idx) {
                this.mapData[idx] = 0;
                this.savedMapData[idx] = 0;
            }

            System.arraycopy(this.mapFiles[stageId], 2, this.mapData, 0, this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H]);
            System.arraycopy(this.mapFiles[stageId], 2, this.savedMapData, 0, this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H]);
            // Example: a 17x19 map has 323 tiles at 2..324, exits at 325..328, start x at 329..330
            // and start y at 331..332, 333 bytes in all.
            System.arraycopy(this.mapFiles[stageId], this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 2, this.exitFlags, 0, 4);
            // The low byte is masked to 0..255 and the high byte shifted into place, so bytes 0x40
            // 0x00 give 64.
            this.startPosition[0] = (short) (((
                            this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 6] & 255)
                                    | this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 7] << 8));
            this.startPosition[1] = (short) (((
                            this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 8] & 255)
                                    | this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 9] << 8));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads 18 consecutive map files starting at number (level + 1) * 10 + map, e.g. /11.m to
     * /28.m for level 0, map 1. A failing file prints a message and leaves its entry empty.
     */
    private void loadLevel() {
        this.mapFiles = null;
        System.gc();
        this.mapFiles = new byte[108][0];

        for (int idx = (this.gameState[STAT_LEVEL] + 1) * 10 + this.gameState[STAT_MAP]; idx < (this.gameState[STAT_LEVEL] + 1) * 10 + this.gameState[STAT_MAP] + 18; ++idx) {
            try {
                // The first two bytes give the map size; the file is then read again in full.
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(idx).append(".m").toString()));
                // The array size is width * height + 10: the tile area plus the 2 header and 8
                // trailer bytes loadStageMap reads.
                this.mapFiles[idx] = new byte[stream.read() * stream.read() + 10];
                stream.close();
                DataInputStream fullStream;
                (fullStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(idx).append(".m").toString()))).read(this.mapFiles[idx], 0, this.mapFiles[idx].length);
                fullStream.close();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Load_Map() Error: ").append(e.getMessage()).toString());
            }
        }

        System.gc();
    }

    /**
     * Repopulates the slots for the current level and map. It clears all slots but the hero's,
     * copies matching entityData records into consecutive slots from 1, gives each its template
     * health, and keeps taken pickups inactive.
     */
    private void refreshEntities() {
        int i;
        // Slot 0 is the hero and keeps its fields.
        for (i = 1; i < this.slotCount; ++i) {
            this.sprites[i][6] = 0;
            this.sprites[i][12] = 0;
        }

        for (i = 0; i < this.slotCount; ++i) {
            this.entityDirty[i] = 0;
        }

        // Pickup flags are cleared only on a fresh stage start (boss intro state); map changes and
        // respawns keep them.
        if (this.gameState[0] == STATE_BOSS_INTRO) {
            for (i = 0; i < 40; ++i) {
                this.takenFlags[i] = 0;
            }
        }

        i = 1;
        // Highest filled slot. The update loops scan slots 1 up to gameState[10] + 9.
        this.gameState[10] = 0;

        // entityData holds 5 shorts per record: type, level+1, map, and two values copied into
        // sprite fields 3 and 4. Record 0 is skipped. Because i never runs ahead of entry, packed
        // slots stay below slotCount.
        for (int entry = 1; entry < this.slotCount; ++entry) {
            if (this.gameState[STAT_MAP] == this.entityData[entry * 5 + 2] && this.gameState[STAT_LEVEL] + 1 == this.entityData[entry * 5 + 1]) {
                this.entityDirty[i] = 0;
                this.sprites[i][6] = 0;

                for (int field = 0; field < 14; ++field) {
                    if (field < 5) {
                        this.sprites[i][field] = this.entityData[entry * 5 + field];
                    } else {
                        this.sprites[i][field] = 0;
                    }
                }

                // Starting health comes from the attackTable row named by template column 9.
                this.sprites[i][5] = (short) this.attackTable[this.spriteTemplates[this.sprites[i][0]][9] * 15];
                this.sprites[i][6] = 1;
                // takenFlags keeps four flags per map, at map*4 plus 0..3. A set flag keeps the
                // matching template kind inactive when the map is repopulated. The 40 entries
                // cover maps 0 through 9.
                if (this.spriteTemplates[this.sprites[i][0]][6] == 7 && (this.spriteTemplates[this.sprites[i][0]][7] == 69 || this.spriteTemplates[this.sprites[i][0]][7] == 62 && this.spriteTemplates[this.sprites[i][0]][2] == 16) && this.takenFlags[this.gameState[STAT_MAP] << 2] == 1) {
                    this.sprites[i][6] = 0;
                }

                if (this.spriteTemplates[this.sprites[i][0]][6] == 4) {
                    if ((this.spriteTemplates[this.sprites[i][0]][7] == 24 || this.spriteTemplates[this.sprites[i][0]][7] == 68) && this.takenFlags[(this.gameState[STAT_MAP] << 2) + 1] == 1) {
                        this.sprites[i][6] = 0;
                    }

                    if (this.spriteTemplates[this.sprites[i][0]][7] == 13 && this.takenFlags[(this.gameState[STAT_MAP] << 2) + 2] == 1) {
                        this.sprites[i][6] = 0;
                    }

                    if (this.spriteTemplates[this.sprites[i][0]][2] == 16 && this.spriteTemplates[this.sprites[i][0]][6] == 4 && this.spriteTemplates[this.sprites[i][0]][7] == 82 && this.takenFlags[(this.gameState[STAT_MAP] << 2) + 3] == 1) {
                        this.sprites[i][6] = 0;
                    }
                }

                if (this.gameState[10] < i) {
                    this.gameState[10] = i;
                }

                ++i;
            }
        }

        // Resets the gate progress and the live hero-shot count, since every shot slot was just
        // cleared.
        this.doorStep = 0;
        this.gameState[16] = 0;
        System.gc();
    }

    /**
     * Switches a unit to the type in its template's transition column (12 to 20) when that value
     * is non-zero. The position moves by the new type's offsets [4] and [5], and the timers and
     * step restart. Health is reset only when the attackTable row changes. Example: x 100 with a
     * new offset of -8 gives 92.
     */
    private void evolveUnit(int entity, int transitionField) {
        short currentType = this.sprites[entity][0];
        if (this.spriteTemplates[currentType][transitionField] != 0) {
            this.sprites[entity][0] = this.spriteTemplates[currentType][transitionField];
            this.sprites[entity][3] = (short) (this.sprites[entity][3] + this.spriteTemplates[this.spriteTemplates[currentType][transitionField]][4]);
            this.sprites[entity][4] = (short) (this.sprites[entity][4] + this.spriteTemplates[this.spriteTemplates[currentType][transitionField]][5]);
            this.sprites[entity][8] = 0;
            this.sprites[entity][9] = 0;
            this.sprites[entity][7] = 0;
            this.entityDirty[entity] = 0;
            if (this.spriteTemplates[currentType][9] != this.spriteTemplates[this.spriteTemplates[currentType][transitionField]][9]) {
                this.sprites[entity][5] = (short) this.attackTable[this.spriteTemplates[this.spriteTemplates[currentType][transitionField]][9] * 15];
            }
        }

    }

    /**
     * Spawns the child type from template column 21 in a free slot. It is placed at the parent's
     * position plus the child's offsets and linked to the parent through field 10.
     */
    private void spawnUnit(int entity) {
        short type = this.sprites[entity][0];
        if (this.spriteTemplates[type][21] != 0) {
            short childType = this.spriteTemplates[type][21];
            int slot;
            if ((slot = this.findFreeSlot()) != -1) {
                // Types 43 and 44 count 2 extra toward the live shot limit.
                if (this.sprites[entity][0] == 43 || this.sprites[entity][0] == 44) {
                    this.gameState[16] += 2;
                }

                this.entityDirty[slot] = 0;
                this.sprites[slot][6] = 1;
                this.sprites[slot][3] = (short) (this.sprites[entity][3] + this.spriteTemplates[childType][4]);
                this.sprites[slot][4] = (short) (this.sprites[entity][4] + this.spriteTemplates[childType][5]);
                this.sprites[slot][5] = (short) this.attackTable[this.spriteTemplates[this.sprites[entity][0]][9] * 15];
                this.sprites[slot][7] = -1;
                this.sprites[slot][8] = 0;
                this.sprites[slot][9] = 0;
                // 999 means no parent to notify. It is passed on, so a chain spawned from such a
                // unit has none either.
                if (this.sprites[entity][10] == 999) {
                    this.sprites[slot][10] = 999;
                } else {
                    this.sprites[slot][10] = (short) entity;
                }

                this.sprites[slot][12] = 0;
                this.sprites[slot][2] = (short) this.gameState[STAT_MAP];
                this.sprites[slot][1] = (short) this.gameState[STAT_LEVEL];
                // With flag 0x8000 the parent remembers its child in field 11, and updateSpriteAi
                // then spawns no new child while field 11 is non-zero.
                if ((this.spriteTemplates[this.sprites[entity][0]][23] & 0x8000) != 0) {
                    this.sprites[entity][11] = (short) slot;
                }

                if ((type = this.spriteTemplates[type][21]) != 0) {
                    this.sprites[slot][0] = type;
                    this.sprites[slot][5] = (short) this.attackTable[this.spriteTemplates[this.sprites[slot][0]][9] * 15];
                }

                // entityDirty[slot] was just set to 0, so this runs each time: the parent is
                // marked 1 and the new unit spawns its own child. The chain ends at a type whose
                // column 21 is 0, or when no slot is free.
                if (this.entityDirty[slot] == 0) {
                    this.entityDirty[entity] = 1;
                    this.spawnUnit(slot);
                }

                if (this.gameState[10] < slot) {
                    this.gameState[10] = slot;
                }

            }
        }
    }
  private int jumpStep;
  private int mode3;
  private byte climbing;

  // Scrolls the map when the player walks towards a screen edge, or moves the player itself
  // when the map cannot scroll any further.
  private void scrollMap() {
    boolean touchingGround1 = false;
    boolean touchingGround2 = false;

    // Hero x is in screen pixels; gameState[52] is added to reach map pixels. gameState[20] is the
    // walk direction (2 left, 5 right, 0 none), and gameState[21] an extra push for this tick.
    int playerX = this.sprites[0][3];
    int playerY = this.sprites[0][4];

    if (playerX - 4 + this.gameState[21] < 0) {
      playerX -= 16;
    }

    try {
      // lPlayerY is 1 when the feet are between tile rows, so the probes cover the lower of the
      // two rows.
      int lPlayerY = playerY % 16 != 0 ? 3 : 2;
      lPlayerY -= 2;

      // Map row = screen row + 4 and map column = screen column + 1 + scroll / 16. These probes
      // therefore test the two tiles above the feet, 4 px to the left.
      if (this.tileKinds[
          255
              & this.mapData[
                  (playerY / 16 + 2 + lPlayerY) * this.gameState[50]
                      + (playerX - 4 + this.gameState[52] + this.gameState[21]) / 16
                      + 1]] != 1
          && this.tileKinds[
                  255
                      & this.mapData[
                          (playerY / 16 + 3 + lPlayerY) * this.gameState[50]
                              + (playerX - 4 + this.gameState[52] + this.gameState[21]) / 16
                              + 1]]
              != 1) {
        touchingGround1 = false;
      } else {
        touchingGround1 = true;
      }

      // Move left when walking left with the key held, or while knocked back (timers over 15),
      // with x above -12; a leftward push also moves left.
      if (!touchingGround1
          && (this.gameState[20] == 2
                  && (this.checkFlagBit(this.keyLeft) == 0
                      || this.checkFlagBit(this.keyLeftAlt) == 0
                      || this.gameState[7] > 15
                      || this.gameState[47] > 15)
                  && this.sprites[0][3] > -12
              || this.gameState[21] < 0)) {
        int scrollOffX = 0;
        if (this.gameState[20] == 2) {
          scrollOffX = -4;
        }

        // A deadly tile at the target kills the hero by setting health to 0.
        if (this.isGroundClear(playerX + 4, playerY) == 0) {
          this.sprites[0][5] = 0;
          return;
        }

        int push;
        // While the map is not at its left end and the hero is in the left half, the map scrolls 4
        // px instead of the hero moving.
        if (this.gameState[52] != 0 && this.sprites[0][3] <= 120) {
          if (scrollOffX != 0) {
            // Copy the background to the scratch image and back 4 px to the right, then clear the
            // 4 px strip that opened on the left.
            this.drawImageIfPresent(this.offscreenGraphics, this.background, 0, 0);
            this.drawImageIfPresent(this.bufferGraphics, this.backBufferImage, 4, 0);
            this.prepareFill(this.bufferGraphics);
            this.bufferGraphics.setClip(0, 0, 240, 240);
            this.bufferGraphics.fillRect(0, 0, 4, 240);
            int m = 0;

            while (true) {
              if (m >= 15) {
                this.gameState[52] += scrollOffX;
                break;
              }

              // Draw the 15 rows of the newly exposed column at x 4 - scroll % 16. Example with
              // scroll 32: column 3 is drawn at x 4 and, because 32 is tile-aligned, column 2 at x
              // -12; then scroll becomes 28.
              this.drawSprite(
                  this.bufferGraphics,
                  0,
                  16,
                  16,
                  4 - this.gameState[52] % 16,
                  16 * m % 240,
                  255
                      & this.mapData[
                          (m + 4) * this.gameState[50] + this.gameState[52] / 16 + 1]);
              if (this.gameState[52] % 16 == 0) {
                this.drawSprite(
                    this.bufferGraphics,
                    0,
                    16,
                    16,
                    -12,
                    16 * m % 240,
                    255 & this.mapData[(m + 4) * this.gameState[50] + this.gameState[52] / 16]);
              }

              ++m;
            }
          }

          // A leftward push scrolls the same way by its own amount, or moves the hero when the map
          // cannot scroll.
          if (this.gameState[21] < 0) {
            if (this.gameState[52] != 0 && this.sprites[0][3] <= 120) {
              this.drawImageIfPresent(this.offscreenGraphics, this.background, 0, 0);
              this.drawImageIfPresent(this.bufferGraphics, this.backBufferImage, 4, 0);
              int m = 0;

              while (true) {
                if (m >= 15) {
                  this.gameState[52] += this.gameState[21];
                  break;
                }

                this.drawSprite(
                    this.bufferGraphics,
                    0,
                    16,
                    16,
                    4 - this.gameState[52] % 16,
                    16 * m % 240,
                    255
                        & this.mapData[
                            (m + 4) * this.gameState[50] + this.gameState[52] / 16 + 1]);
                if (this.gameState[52] % 16 == 0) {
                  this.drawSprite(
                      this.bufferGraphics,
                      0,
                      16,
                      16,
                      -12,
                      16 * m % 240,
                      255 & this.mapData[(m + 4) * this.gameState[50] + this.gameState[52] / 16]);
                }

                ++m;
              }
            } else {
              // No scrolling possible: the hero moves by the walk step plus the push, and the push
              // is used up.
              push = this.gameState[21];
              this.gameState[21] = 0;
              this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollOffX + push));
            }
          }
        } else {
          push = this.gameState[21];
          this.gameState[21] = 0;
          this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollOffX + push));
        }
      }

      // The same probes on the right side, two columns past the hero's x.
      short currentX = this.sprites[0][3];
      if (this.tileKinds[
              255
                  & this.mapData[
                      (playerY / 16 + 2 + lPlayerY) * this.gameState[50]
                          + (currentX + this.gameState[52]) / 16
                          + 2]]
          != 1
          && this.tileKinds[
                  255
                      & this.mapData[
                          (playerY / 16 + 3 + lPlayerY) * this.gameState[50]
                              + (currentX + this.gameState[52]) / 16
                              + 2]]
              != 1) {
        touchingGround2 = false;
      } else {
        touchingGround2 = true;
      }

      if (touchingGround2) {
        // Against a wall on the right: snap x down to a multiple of 16.
        this.sprites[0][3] = (short) (this.sprites[0][3] / 16 * 16);
      } else if (
          this.gameState[20] == 5
              && (this.checkFlagBit(this.keyRight) == 0
                  || this.checkFlagBit(this.keyRightAlt) == 0
                  || this.gameState[7] > 15
                  || this.gameState[47] > 15)
              && this.sprites[0][3] < 232
          || this.gameState[21] > 0) {
        int scrollStep = 0;
        if (this.gameState[20] == 5) {
          scrollStep = 4;
        }

        if (this.isGroundClear(currentX + 10, playerY) == 0) {
          this.sprites[0][5] = 0;
          return;
        }

        int push;
        // Scroll right while the hero is at x 112 or more and the map is not at its right end,
        // (width - 17) * 16; a 40-tile map stops at 368.
        if (this.sprites[0][3] >= 112
            && this.gameState[52] != (this.gameState[50] - 17) * 16) {
          if (scrollStep != 0) {
            this.drawImageIfPresent(this.offscreenGraphics, this.background, 0, 0);
            this.drawImageIfPresent(this.bufferGraphics, this.backBufferImage, -4, 0);
            this.prepareFill(this.bufferGraphics);
            this.bufferGraphics.setClip(0, 0, 240, 240);
            // Clear the 4 px strip opened on the right, then draw the column at scroll + 240 into
            // it.
            this.bufferGraphics.fillRect(240 - 4, 0, 4, 240);
            int m = 0;

            while (true) {
              if (m >= 15) {
                this.gameState[52] = (short) (this.gameState[52] + scrollStep);
                break;
              }

              // Tile x 236 - scroll % 16 aligns the new column with the tiles already shifted
              // left.
              this.drawSprite(
                  this.bufferGraphics,
                  0,
                  16,
                  16,
                  240 - 4 - this.gameState[52] % 16,
                  16 * m % 240,
                  255
                      & this.mapData[
                          (m + 4) * this.gameState[50] + (this.gameState[52] + 240) / 16 + 1]);
              ++m;
            }
          }

          if (this.gameState[21] > 0) {
            if (this.sprites[0][3] >= 112
                && this.gameState[52] != (this.gameState[50] - 17) * 16) {
              this.drawImageIfPresent(this.offscreenGraphics, this.background, 0, 0);
              this.drawImageIfPresent(this.bufferGraphics, this.backBufferImage, -4, 0);
              int m = 0;

              while (true) {
                if (m >= 15) {
                  this.gameState[52] += this.gameState[21];
                  break;
                }

                this.drawSprite(
                    this.bufferGraphics,
                    0,
                    16,
                    16,
                    240 - 4 - this.gameState[52] % 16,
                    16 * m % 240,
                    255
                        & this.mapData[
                            (m + 4) * this.gameState[50]
                                + (this.gameState[52] + 240) / 16
                                + 1]);
                ++m;
              }
            } else {
              push = this.gameState[21];
              this.gameState[21] = 0;
              this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollStep + push));
            }
          }
        } else {
          push = this.gameState[21];
          this.gameState[21] = 0;
          this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollStep + push));
        }
      }
    } catch (Exception e) {
      // A probe outside the map arrays ends the move for this tick; the push is still cleared
      // below.
      ;
    }

    // The push applies for one tick only.
    this.gameState[21] = 0;
    // Holding left and right together stops walking.
    if ((this.checkFlagBit(this.keyRight) == 0 || this.checkFlagBit(this.keyRightAlt) == 0)
        && (this.checkFlagBit(this.keyLeft) == 0 || this.checkFlagBit(this.keyLeftAlt) == 0)) {
      this.gameState[20] = 0;
    }
  }

  // Advances one sprite by a frame: movement against the map, hits between sprites, and the
  // player's pickups and damage.
  private void updateSprite(int index) {
    try {
      // During the drop-in no sprite moves or collides.
      if (this.gameState[0] == STATE_DROP_IN) {
        return;
      }

      short x = this.sprites[index][3];
      short y = this.sprites[index][4];
      short type = this.sprites[index][0];
      short dx = this.spriteTemplates[type][0];
      short dy = this.spriteTemplates[type][1];
      short width = this.spriteTemplates[type][2];
      short height = this.spriteTemplates[type][3];
      short flags = this.spriteTemplates[type][22];
      short animIndex = this.spriteTemplates[type][10];
      short moveIndex = this.sprites[index][8];
      // When timeStop is not 0 sprites do not move; only the damage below applies, and only when
      // it is 1.
      if (this.timeStop == 0) {
        // The animation tick wraps at twice the template period (column 8).
        this.sprites[index][9]++;
        if (this.sprites[index][9] == this.spriteTemplates[type][8] * 2) {
          this.sprites[index][9] = 0;
        }

        // Life timer, compared with template column 11 in updateSpriteAi.
        this.sprites[index][7]++;
        short newX = (short) (x + dx);
        short newY = (short) (y + dy);
        // Flag 16: movement stops at tiles. An unaligned x overlaps one more column, so the width
        // probe grows by 16.
        if ((this.spriteTemplates[type][22] & 16) != 0) {
          int clear = 1;
          if (newX != newX / 16 * 16) {
            width = (short) (width + 16);
          }

          int col;
          if (dx < 0) {
            // Checks the tile row above the feet (map row y / 16 + 3) in each covered column; any
            // non-zero kind blocks.
            for (col = 0; col < width / 16; ++col) {
              if (this.tileKinds[
                      255 & this.mapData[(newY / 16 + 3) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                  != 0) {
                clear = 0;
              }
            }
          }

          if (dx > 0) {
            for (col = 0; col < width / 16; ++col) {
              if (this.tileKinds[
                      255 & this.mapData[(newY / 16 + 3) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                  != 0) {
                clear = 0;
              }
            }
          }

          int blocked = 0;
          if (dx != 0) {
            if (clear != 0) {
              this.sprites[index][3] = newX;
            } else {
              // Blocked: snap to the tile edge. Units without a motion row then take transition
              // 14.
              if (dx > 0) {
                this.sprites[index][3] = (short) (newX / 16 * 16);
              }

              if (dx < 0) {
                this.sprites[index][3] = (short) (this.sprites[index][3] / 16 * 16);
              }

              newX = this.sprites[index][3];
              if (this.spriteTemplates[this.sprites[index][0]][10] == 0) {
                this.evolveUnit(index, 14);
              }
            }
          }

          // Rising: probe the row at the head (y - height); units wider than 16 also probe the
          // next column.
          if (dy < 0) {
            if (this.tileKinds[
                    255
                        & this.mapData[
                            ((newY - height) / 16 + 4) * this.gameState[50] + newX / 16 + 1]]
                != 0) {
              blocked = 1;
            }

            if (width > 16
                && this.tileKinds[
                        255
                            & this.mapData[
                                ((newY - height) / 16 + 4) * this.gameState[50]
                                    + (newX + 16) / 16
                                    + 1]]
                    != 0) {
              blocked = 1;
            }
          }

          // Falling: probe at the previous y.
          if (dy > 0) {
            if (this.tileKinds[
                    255 & this.mapData[((newY - dy) / 16 + 4) * this.gameState[50] + newX / 16 + 1]]
                != 0) {
              blocked = 1;
            }

            if (width > 16
                && this.tileKinds[
                        255
                            & this.mapData[
                                ((newY - dy) / 16 + 4) * this.gameState[50] + (newX + 16) / 16 + 1]]
                    != 0) {
              blocked = 1;
            }
          }

          // A blocked vertical move keeps y or, for units without a motion row, takes transition
          // 14.
          if (dy != 0) {
            if (blocked == 0) {
              this.sprites[index][4] = newY;
            } else if (this.spriteTemplates[this.sprites[index][0]][10] == 0) {
              this.evolveUnit(index, 14);
            } else {
              newY = this.sprites[index][4];
            }
          }

          // Types 67 and 69 share ammo[11] as a lifetime. Each tick of each such unit takes 1, and
          // the unit that brings it to exactly 0 takes transition 14.
          if (this.sprites[index][0] == 67 || this.sprites[index][0] == 69) {
            this.ammo[11] += -1;
            if (this.ammo[11] == 0) {
              this.evolveUnit(index, 14);
            }
          }
        } else {
          // Without flag 16 the unit passes through tiles.
          this.sprites[index][3] = newX;
          this.sprites[index][4] = newY;
        }

        // Flag 64: when either foot has an open tile (kind 0) below it, take transition 17.
        if ((flags & 64) != 0) {
          if (this.tileKinds[
                      255
                          & this.mapData[
                              (newY / 16 + 4) * this.gameState[50] + newX / 16 + 1]]
                  == 0
              || this.tileKinds[
                      255 & this.mapData[(newY / 16 + 4) * this.gameState[50] + (newX + width) / 16]]
                  == 0) {
            this.evolveUnit(index, 17);
          }
        }

        short footWidth = this.spriteTemplates[type][2];
        // A motion row from column 10 moves y by moveOffsets[row][step] each tick, with the step
        // in field 8.
        if (this.spriteTemplates[type][10] != 0) {
          if (moveIndex <= this.moveOffsets[this.spriteTemplates[type][10]].length - 1) {
            this.sprites[index][4] = (short) (this.sprites[index][4] - this.moveOffsets[animIndex][moveIndex]);
          }

          y = this.sprites[index][4];
          if ((flags & 16) != 0 || (flags & 32) != 0) {
            footWidth = this.spriteTemplates[type][2];
            int col;
            // A negative step means falling. The unit lands on any non-zero tile under the feet
            // (map row y / 16 + 4): it snaps to the tile top, jumps the step to the row end and
            // takes transition 12. Below y 240 nothing lands.
            if (this.moveOffsets[animIndex][moveIndex] < 0) {
              boolean free = true;
              if (newX % 16 != 0) {
                footWidth = (short) (footWidth + 16);
              }

              if (footWidth < 16) {
                footWidth = 16;
              }

              for (col = 0; col < footWidth / 16; ++col) {
                if (this.tileKinds[
                        255 & this.mapData[(y / 16 + 4) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                    != 0) {
                  free = false;
                }
              }

              if (y > 240) {
                free = true;
              }

              if (!free) {
                this.sprites[index][4] = (short) (y / 16 * 16);
                this.sprites[index][8] = (short) (this.moveOffsets[animIndex].length - 1);
                this.evolveUnit(index, 12);
              }
            } else {
              // Rising: a solid tile at head height (map row y / 16 + 2) undoes the step, and
              // transition 14 follows unless flag 512 is set.
              boolean free = true;

              for (col = 0; col < footWidth / 16; ++col) {
                if (this.tileKinds[
                        255 & this.mapData[(y / 16 + 2) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                    == 1) {
                  free = false;
                }
              }

              if (y > 240) {
                free = true;
              }

              if (!free) {
                this.sprites[index][4] = (short) (this.sprites[index][4] + this.moveOffsets[animIndex][moveIndex]);
                if ((flags & 512) == 0) {
                  this.evolveUnit(index, 14);
                }
              }
            }
          }

          // Advance the step. At the row end, units without flags 16, 32 or 256 take transition
          // 12.
          if (moveIndex < this.moveOffsets[this.spriteTemplates[type][10]].length - 1) {
            this.sprites[index][8]++;
          } else if ((flags & 16) == 0 && (flags & 32) == 0 && (flags & 256) == 0) {
            this.evolveUnit(index, 12);
          }
        } else if ((flags & 32) != 0) {
          y = this.sprites[index][4];
          int clear = 1;
          int col;
          if (newX != newX / 16 * 16) {
            footWidth = (short) (footWidth + 16);
          }

          if (footWidth < 16) {
            footWidth = 16;
          }

          for (col = 0; col < footWidth / 16; ++col) {
            if (this.tileKinds[
                    255 & this.mapData[(y / 16 + 4) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                != 0) {
              clear = 0;
            }
          }

          if (clear != 0) {
            this.sprites[index][4] = (short) (this.sprites[index][4] + 16);
            clear = 1;

            for (col = 0; col < footWidth / 16; ++col) {
              if (this.tileKinds[
                      255
                          & this.mapData[
                              (this.sprites[index][4] / 16 + 4) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                  != 0) {
                clear = 0;
              }
            }

            if (clear == 0) {
              this.sprites[index][4] = (short) (this.sprites[index][4] / 16 * 16);
              if (this.spriteTemplates[type][10] == 0) {
                this.evolveUnit(index, 14);
              }
            }
          } else {
            this.sprites[index][4] = (short) (this.sprites[index][4] / 16 * 16);
            if ((flags & 256) == 0) {
              this.evolveUnit(index, 14);
            }
          }
        }
      } else if (
          this.attackTable[
                  this.spriteTemplates[this.sprites[index][0]][9] * 15 + this.gameState[19] + 3]
              == 10
          && this.timeStop == 1) {
        if (this.gameState[31] == 0) {
          this.sprites[index][5]--;
          this.gameState[34]--;
          this.gameState[31] = 1;
          this.handleSpriteDeath((short) index);
        } else {
          this.gameState[31] = 0;
        }
      }

      // A 16 px wide type drawing sheet 0 frame 224 that sits on a tile column writes tile 224
      // ((byte) -32) into the map at its position and draws it into the buffer, so the tile stays
      // after the unit moves on.
      if (this.sprites[index][3] % 16 == 0
          && this.spriteTemplates[this.sprites[index][0]][6] == 0
          && this.spriteTemplates[this.sprites[index][0]][7] == 224
          && this.spriteTemplates[this.sprites[index][0]][2] == 16) {
        this.mapData[
                (this.sprites[index][4] / 16 + 3) * this.gameState[50] + this.sprites[index][3] / 16 + 1] =
            -32;
        this.drawSprite(
            this.bufferGraphics,
            0,
            16,
            16,
            this.sprites[index][3],
            this.sprites[index][4] - 16,
            224);
      }

      // A dead hero stops all collision and pickup checks.
      if (this.sprites[0][5] <= 0) {
        return;
      }

      // Check this sprite against every later active sprite for hits.
      for (short other = (short) (index + 1); other < this.gameState[10] + 10; other++) {
        if (this.sprites[other][6] == 1 && this.sprites[index][6] == 1) {
          int attacker = 0;
          int target = 0;
          short targetFlags = 0;
          // A pair needs exactly one hero shot (types 10 to 69), which becomes the attacker. Two
          // shots skip; two non-shots leave both at 0 and nothing happens.
          if (classifySprite(type) == 1) {
            attacker = index;
            target = other;
            targetFlags = this.spriteTemplates[this.sprites[other][0]][22];
            if (classifySprite(this.sprites[other][0]) == 1) {
              continue;
            }
          } else if (classifySprite(this.sprites[other][0]) == 1) {
            attacker = other;
            target = index;
            targetFlags = this.spriteTemplates[this.sprites[index][0]][22];
          }

          // No hits register while weapon 8 is selected.
          if (attacker != 0 && target != 0 && this.gameState[19] != 8) {
            if (this.spritesOverlap(attacker, target) == 1 && (targetFlags & 2048) == 0) {
              // Flag 1024 guards the target. A shot whose type has no transition 16 is removed;
              // otherwise it takes transition 16. Either way this call ends.
              if ((targetFlags & 1024) != 0) {
                if (this.spriteTemplates[this.sprites[attacker][0]][16] == 0) {
                  if (classifySprite(this.sprites[attacker][0]) != 0) {
                    if (this.gameState[16] > 0) {
                      --this.gameState[16];
                    }
                    this.clearSlot(attacker);
                  }
                  return;
                }
                this.evolveUnit(attacker, 16);
                this.shieldSlot = 0;
                return;
              } else if (this.sprites[target][12] == 0 && this.sprites[target][5] > 0) {
                byte damage;
                // Charged shots 32/33 and 34/35 use attackTable columns 13 and 14; all other shots
                // use column 3 + weapon.
                if (this.sprites[attacker][0] == 33 || this.sprites[attacker][0] == 32) {
                  damage = this.attackTable[
                          this.spriteTemplates[this.sprites[target][0]][9] * 15 + 13];
                  this.sprites[target][5] = (short)(this.sprites[target][5] - damage);
                } else if (this.sprites[attacker][0] == 35 || this.sprites[attacker][0] == 34) {
                  damage = this.attackTable[
                          this.spriteTemplates[this.sprites[target][0]][9] * 15 + 14];
                  this.sprites[target][5] = (short)(this.sprites[target][5] - damage);
                } else {
                  damage = this.attackTable[
                          this.spriteTemplates[this.sprites[target][0]][9] * 15
                              + this.gameState[19]
                              + 3];
                  this.sprites[target][5] = (short)(this.sprites[target][5] - damage);
                }

                // Boss rooms have tile 241 at mapData[0]. A boss's health is capped at 20 and
                // mirrored in gameState[34], the boss bar; a hit flashes the boss for 10 ticks and
                // its linked slot for 11.
                if ((255 & this.mapData[0]) == 241
                    && this.spriteTemplates[this.sprites[target][0]][7] != 58) {
                  if (this.sprites[target][5] > 20) {
                    this.sprites[target][5] = 20;
                  }

                  if (damage > 0) {
                    this.sprites[target][12] = 10;
                    if (this.sprites[target][11] != 0) {
                      this.sprites[this.sprites[target][11]][12] = 11;
                    }
                  }

                  this.clearSlot(attacker);
                  this.handleSpriteDeath((short) target);
                  this.gameState[34] = this.sprites[target][5];
                } else {
                  // Ordinary target: 3 ticks of flash, and 4 for a guarding child with flag 1024.
                  // A hit doing 0 damage makes the shot take transition 16.
                  if (damage > 0) {
                    this.sprites[target][12] = 3;
                    if (this.sprites[target][11] != 0
                        && (this.spriteTemplates[this.sprites[this.sprites[target][11]][0]][22]
                                & 1024)
                            != 0) {
                      this.sprites[this.sprites[target][11]][12] = 4;
                    }
                  } else {
                    this.evolveUnit(attacker, 16);
                  }

                  // Killed: the score gains 100 times attackTable column 2. One in five kills
                  // drops a random item type 72 to 75; otherwise, in mode gameState[25] 1 only,
                  // one in twenty drops type 77.
                  if (this.sprites[target][5] <= 0) {
                    this.playMusic(1, 1);
                    this.scores[0] +=
                        100
                            * this.attackTable[
                                this.spriteTemplates[this.sprites[target][0]][9] * 15 + 2];
                    if (this.randomInt(5) == 0) {
                      this.spawnSprite(
                          this.sprites[target][3],
                          this.sprites[target][4],
                          72 + this.randomInt(4));
                    } else if (this.randomInt(20) == 0 && this.gameState[25] == 1) {
                      this.spawnSprite(
                          (short) (this.sprites[target][3] - 2),
                          (short) (this.sprites[target][4] - 4),
                          77);
                    }

                    this.evolveUnit(target, 16);
                  }

                  // A shot is used up when it did damage. With weapon 5 it is removed only when
                  // the target's health is not exactly 0 after the hit.
                  if (this.gameState[19] != 5) {
                    if (damage > 0) {
                      this.clearSlot(attacker);
                    }
                  } else if (this.sprites[target][5] != 0) {
                    this.clearSlot(attacker);
                    this.shieldSlot = 0;
                  }
                }
              }
            }
          }
        }
      }

      // After a boss has fallen during the clear sequence, or while gameState[48] is 1, the hero
      // no longer touches anything.
      if ((255 & this.mapData[0]) == 241
              && this.gameState[34] <= 0
              && this.gameState[0] == STATE_BOSS_DEFEATED
          || this.gameState[48] == 1) {
        return;
      }

      // Pickups and contact damage when the player touches this sprite.
      if (this.sprites[0][5] != 0 && this.spritesOverlap(0, index) == 1) {
        // Health pickups (sheet 7 frames 69 and 62) give +2 or +8, up to 20, and map flag 0 marks
        // them taken.
        if (this.spriteTemplates[this.sprites[index][0]][6] == 7
            && this.spriteTemplates[this.sprites[index][0]][7] == 69) {
          this.clearSlot(index);
          this.sprites[0][5] += 2;
          if (this.sprites[0][5] > 20) {
            this.sprites[0][5] = 20;
          }

          this.takenFlags[this.gameState[5] << 2] = 1;
          this.playMusic(3, 1);
        }

        if (this.spriteTemplates[this.sprites[index][0]][6] == 7
            && this.spriteTemplates[this.sprites[index][0]][7] == 62
            && this.spriteTemplates[this.sprites[index][0]][2] == 16) {
          this.clearSlot(index);
          this.sprites[0][5] += 8;
          if (this.sprites[0][5] > 20) {
            this.sprites[0][5] = 20;
          }

          this.takenFlags[this.gameState[5] << 2] = 1;
          this.playMusic(3, 1);
        }

        // Sheet 4 frame 82 adds a refill item to gameState[11]; pause-menu slot 1 spends them.
        if (this.spriteTemplates[this.sprites[index][0]][2] == 16
            && this.spriteTemplates[this.sprites[index][0]][6] == 4
            && this.spriteTemplates[this.sprites[index][0]][7] == 82) {
          this.gameState[11]++;
          this.clearSlot(index);
          this.playMusic(3, 1);
          this.takenFlags[(this.gameState[5] << 2) + 3] = 1;
        }

        if (this.spriteTemplates[this.sprites[index][0]][6] == 4) {
          // Energy pickups add 8 or 32 to the current weapon, capped at 80. Weapon 0 has no
          // energy.
          if (this.spriteTemplates[this.sprites[index][0]][7] == 24) {
            this.clearSlot(index);
            if (this.gameState[19] != 0) {
              this.ammo[this.gameState[19]] += 8;
              if (this.ammo[this.gameState[19]] > 80) {
                this.ammo[this.gameState[19]] = 80;
              }
            }

            this.playMusic(3, 1);
            this.takenFlags[(this.gameState[5] << 2) + 1] = 1;
          }

          if (this.spriteTemplates[this.sprites[index][0]][7] == 68) {
            this.clearSlot(index);
            if (this.gameState[19] != 0) {
              this.ammo[this.gameState[19]] += 32;
              if (this.ammo[this.gameState[19]] > 80) {
                this.ammo[this.gameState[19]] = 80;
              }
            }

            this.playMusic(3, 1);
            this.takenFlags[(this.gameState[5] << 2) + 1] = 1;
          }

          // Frame 13 adds a life, up to 10.
          if (this.spriteTemplates[this.sprites[index][0]][7] == 13) {
            this.clearSlot(index);
            if (this.gameState[3] <= 9) {
              ++this.gameState[3];
            }

            this.playMusic(3, 1);
            this.takenFlags[(this.gameState[5] << 2) + 2] = 1;
          }
        }

        // On the final level with the boss bar at 0 there is no contact damage.
        if (this.gameState[4] == 8 && this.gameState[34] == 0) {
          return;
        }

        // Contact damage applies when the hero is not invulnerable. The hero loses attackTable
        // column 1 health and gets 20 ticks of gameState[7], and controls lock while it is above
        // 15. It also takes a hurt frame for its facing and drops off any ladder into a fall.
        if (this.gameState[7] == 0
            && this.attackTable[
                    this.spriteTemplates[this.sprites[index][0]][9] * 15 + 1]
                > 0) {
          this.sprites[0][5] -= this.attackTable[
              this.spriteTemplates[this.sprites[index][0]][9] * 15 + 1];
          this.gameState[7] = 20;
          this.spriteTemplates[0][7] = 27;
          if (this.gameState[22] == 1) {
            this.spriteTemplates[0][7] = 13;
          }

          this.jumpState = 2;
          this.climbing = 0;
          this.playMusic(4, 1);
        }

        if (this.sprites[0][5] <= 0) {
          this.sprites[0][5] = 0;
          return;
        }
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
    /**
     * Options menu cursor (0 to 2) and level (0 list, 1 detail view).
     */
    private int optionsCursor;
    private int menuLevel;
    /**
     * Pixel offset of the scrolling text in drawWrappedText; runIntro starts it four text lines
     * above the bottom.
     */
    private int scrollOffset;

    // Template slot 22 holds movement flags (pushing the hero, leaving the screen),
    // slot 23 picks the next action from the distance to the hero.
    private void updateSpriteAi(int index) {
        short[] sprite = spriteTemplates[sprites[index][0]];
        int width = sprite[2];
        int height = sprite[3];
        short moveFlags = sprite[22];
        short aiFlags = sprite[23];
        int mapCol = sprites[index][3];
        int mapRow = sprites[index][4];
        // Hero x in map pixels, so it compares directly with unit x.
        int heroX = sprites[0][3] + gameState[52];
        int heroY = sprites[0][4];
        // While timeStop is nonzero nothing runs, including the off-screen exit and the
        // entityDirty reset.
        if (timeStop != 0) {
            return;
        }
        // When the life timer reaches column 11, the unit spawns its child (only if no child is
        // remembered or flag 0x8000 is clear) and takes transition 15. With neither a child nor a
        // transition it vanishes. The timer then restarts.
        if (sprite[11] != 0 && sprites[index][7] >= sprite[11]) {
            if (sprite[21] != 0 && (sprites[index][11] == 0 || sprites[index][11] != 0 && (spriteTemplates[sprites[index][0]][23] & 32768) == 0)) {
                spawnUnit(index);
            }
            if (sprite[15] != 0) {
                // Types 53 and 54 break tile 226 beside them (column +2 for 53, +0 for 54) into
                // 135 ((byte) -121). They also turn tile 226 above into 137 and below into 135,
                // then ask updateGame to redraw the map.
                if (sprites[index][0] == 53) {
                    playMusic(16, 1);
                    if ((mapData[(mapRow / 16 + 3) * gameState[50] + mapCol / 16 + 2] & 0xFF) == 226) {
                        mapData[(mapRow / 16 + 3) * gameState[50] + mapCol / 16 + 2] = -121;
                        if ((mapData[(mapRow / 16 + 2) * gameState[50] + mapCol / 16 + 2] & 0xFF) == 226) {
                            mapData[(mapRow / 16 + 2) * gameState[50] + mapCol / 16 + 2] = -119;
                        }
                        if ((mapData[(mapRow / 16 + 4) * gameState[50] + mapCol / 16 + 2] & 0xFF) == 226) {
                            mapData[(mapRow / 16 + 4) * gameState[50] + mapCol / 16 + 2] = -121;
                        }
                        frameCount = 1;
                    }
                }
                if (sprites[index][0] == 54) {
                    playMusic(16, 1);
                    if ((mapData[(mapRow / 16 + 3) * gameState[50] + mapCol / 16] & 0xFF) == 226) {
                        mapData[(mapRow / 16 + 3) * gameState[50] + mapCol / 16] = -121;
                        if ((mapData[(mapRow / 16 + 2) * gameState[50] + mapCol / 16] & 0xFF) == 226) {
                            mapData[(mapRow / 16 + 2) * gameState[50] + mapCol / 16] = -119;
                        }
                        if ((mapData[(mapRow / 16 + 4) * gameState[50] + mapCol / 16] & 0xFF) == 226) {
                            mapData[(mapRow / 16 + 4) * gameState[50] + mapCol / 16] = -121;
                        }
                        frameCount = 1;
                    }
                }
                evolveUnit(index, 15);
            }
            if (sprite[15] == 0 && sprite[21] == 0) {
                clearSlot(index);
            }
            sprites[index][7] = 0;
        }
        if (moveFlags != 0) {
            // The hero is pushed only when both tiles beside its body have palette value 0. The
            // slot in shieldSlot moves the same 2 pixels so it stays with the hero. Only the left
            // push also requires sprites[0][5] > 0.
            if ((moveFlags & 16384) != 0) {
                if (heroX < sprites[index][3] && sprites[0][5] > 0) {
                    if (tileKinds[mapData[(heroY / 16 + 2) * gameState[50] + (heroX - 2) / 16 + 1] & 255] == 0 && tileKinds[mapData[(heroY / 16 + 3) * gameState[50] + (heroX - 2) / 16 + 1] & 255] == 0) {
                        sprites[0][3] -= 2;
                        if (shieldSlot != 0) {
                            sprites[shieldSlot][3] -= 2;
                        }
                    }
                }
            }
            if ((moveFlags & 32768) != 0) {
                if (heroX > sprites[index][3]) {
                    if (tileKinds[mapData[(heroY / 16 + 2) * gameState[50] + (heroX + 2) / 16 + 2] & 255] == 0 && tileKinds[mapData[(heroY / 16 + 3) * gameState[50] + (heroX + 2) / 16 + 2] & 255] == 0) {
                        sprites[0][3] += 2;
                        if (shieldSlot != 0) {
                            sprites[shieldSlot][3] += 2;
                        }
                    }
                }
            }
            // Flag 4096: units 112 to 115 choose a turn at each tile centre from the track tile
            // under them (ids 176 to 179), using transitions 18 and 20.
            if ((moveFlags & 4096) != 0) {
                if ((sprites[index][3] + 8) % 16 == 0 && sprites[index][4] % 16 == 0) {
                    int tileId = (mapData[(mapRow / 16 + 3) * gameState[50] + (mapCol + 12) / 16 + 1] & 255);
                    if (sprites[index][0] == 112) {
                        if (tileId == 177) {
                            evolveUnit(index, 18);
                        } else if (tileId == 176) {
                            evolveUnit(index, 20);
                        }
                    } else if (sprites[index][0] == 113) {
                        if (tileId == 179) {
                            evolveUnit(index, 18);
                        } else if (tileId == 178) {
                            evolveUnit(index, 20);
                        }
                    } else if (sprites[index][0] == 114) {
                        if (tileId == 178) {
                            evolveUnit(index, 18);
                        } else if (tileId == 176) {
                            evolveUnit(index, 20);
                        }
                    } else if (sprites[index][0] == 115) {
                        if (tileId == 179) {
                            evolveUnit(index, 18);
                        } else if (tileId == 177) {
                            evolveUnit(index, 20);
                        }
                    }
                }
            }
        }
        if (aiFlags != 0) {
            // Flag 16 locks the hero's controls for 20 ticks through gameState[12]; updateGame
            // draws sparks meanwhile.
            if ((aiFlags & 16) != 0) {
                gameState[12] = 20;
            }
            // Flags 64 and 128 pick transition 18 or 19, or 18 to 20, at random on every tick.
            if ((aiFlags & 64) != 0) {
                evolveUnit(index, 18 + randomInt(2));
            }
            if ((aiFlags & 128) != 0) {
                evolveUnit(index, 18 + randomInt(3));
            }
            // Horizontal distance between the unit's centre and the hero's centre (hero x + 6).
            // Example: a unit at 200 with width 32 and a hero at 150 gives |216 - 156| = 60, which
            // is within 60, so flag 512 picks transition 18.
            int dx = Math.abs(mapCol + width / 2 - (heroX + 6));
            if ((aiFlags & 512) != 0) {
                if (sprite[18] != 0 && dx <= 60) {
                    evolveUnit(index, 18);
                } else if (sprite[20] != 0 && dx > 60) {
                    evolveUnit(index, 20);
                }
            } else if ((aiFlags & 1024) != 0) {
                if (sprite[18] != 0 && dx <= 120) {
                    evolveUnit(index, 18);
                } else if (sprite[20] != 0 && dx > 120) {
                    evolveUnit(index, 20);
                }
            } else if ((aiFlags & 1) != 0) {
                if (dx <= 2) {
                    evolveUnit(index, 19);
                } else if (sprite[18] != 0 && mapCol <= heroX) {
                    evolveUnit(index, 18);
                } else if (sprite[20] != 0 && mapCol > heroX) {
                    evolveUnit(index, 20);
                }
            }
            // Vertical versions of the same tests. Flag 2 compares the unit's middle with 16 px
            // above the hero's feet.
            int dy = Math.abs(mapRow - heroY);
            if ((aiFlags & 2048) != 0) {
                if (sprite[18] != 0 && dy <= 60) {
                    evolveUnit(index, 18);
                } else if (sprite[20] != 0 && dy > 60) {
                    evolveUnit(index, 20);
                }
            } else if ((aiFlags & 4096) != 0) {
                if (sprite[18] != 0 && dy <= 120) {
                    evolveUnit(index, 18);
                } else if (sprite[20] != 0 && dy > 120) {
                    evolveUnit(index, 20);
                }
            } else if ((aiFlags & 2) != 0) {
                if (mapRow == heroY) {
                    evolveUnit(index, 19);
                } else if (sprite[18] != 0 && mapRow - height / 2 <= heroY - 16) {
                    evolveUnit(index, 18);
                } else if (sprite[20] != 0 && mapRow - height / 2 > heroY - 16) {
                    evolveUnit(index, 20);
                }
            }
        }
        short currentWidth = spriteTemplates[sprites[index][0]][2];
        // Leaving the screen: flag 1 above the top, 2 at y 272 or more, 8 past the right edge
        // (scroll + 272), 4 past the left. The unit then takes transition 13, or vanishes if
        // column 13 is 0.
        if ((moveFlags & 1) != 0 && sprites[index][4] + height <= 0 || (moveFlags & 2) != 0 && sprites[index][4] >= 272
                || (moveFlags & 8) != 0 && sprites[index][3] >= gameState[52] + 272 || (moveFlags & 4) != 0 && sprites[index][3] + currentWidth <= gameState[52] + 4) {
            if (sprite[13] == 0) {
                clearSlot(index);
            } else {
                evolveUnit(index, 13);
            }
        }
        // A slot freed this tick gets its marker back to 0.
        if (entityDirty[index] == -1) {
            entityDirty[index] = 0;
        }
    }

    /**
     * Records the old state in gameState[1]. Callers reset gameState[2] themselves when the new
     * screen must rebuild.
     */
    private void setState(int state) {
        gameState[1] = gameState[0];
        gameState[0] = state;
        // Both masks clear one high bit of heldKeys each: bit 60 (-1152921504606846977 is ~(1L
        // << 60)) and bit 61 (~(1L << 61)). All other bits are kept across the state change.
        heldKeys &= -1152921504606846977L;
        heldKeys &= -2305843009213693953L;
    }

    // options menu: settings, help and return to the main menu
    private void updateMenu() {
        // Built once: weapons are refilled, the buffer is tiled with tile 225, and a blue panel is
        // drawn with a border of sheet-2 frames 36 to 43 and the text for the current level and
        // cursor. Any change sets gameState[2] to 0 so the panel is rebuilt.
        if (gameState[2] == 0) {
            heldKeys = 0L;
            gameState[12] = 0;
            System.gc();
            System.gc();
            for (int i = 1; i < 12; ++i) {
                ammo[i] = 80;
            }
            this.bufferGraphics.setClip(0, 0, 240, 240);
            for (int i = 0; i < 15; ++i) {
                for (int j = 0; j < 15; ++j) {
                    drawSprite(this.bufferGraphics, 0, 16, 16, j << 4, i << 4, 225);
                }
            }
            this.bufferGraphics.setColor(0, 0, 255);
            this.bufferGraphics.fillRect(48, 56, 144, 128);
            drawSprite(this.bufferGraphics, 2, 16, 16, 40, 48, 36);
            drawSprite(this.bufferGraphics, 2, 16, 16, 184, 48, 37);
            drawSprite(this.bufferGraphics, 2, 16, 16, 40, 176, 39);
            drawSprite(this.bufferGraphics, 2, 16, 16, 184, 176, 38);
            for (int i = 0; i < 8; ++i) {
                drawSprite(this.bufferGraphics, 2, 16, 16, (i << 4) + 56, 48, 40);
                drawSprite(this.bufferGraphics, 2, 16, 16, (i << 4) + 56, 176, 42);
            }
            for (int i = 0; i < 7; ++i) {
                drawSprite(this.bufferGraphics, 2, 16, 16, 40, i * 16 + 64, 43);
                drawSprite(this.bufferGraphics, 2, 16, 16, 184, i * 16 + 64, 41);
            }
            this.bufferGraphics.setColor(255, 255, 255);
            if (menuLevel == 0) {
                this.bufferGraphics.drawString("\u8bbe\u7f6e", 70, 90, 0); // Settings
                this.bufferGraphics.drawString("\u5e2e\u52a9", 70, 114, 0); // Help
                this.bufferGraphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 70, 138, 0); // Return to Main Menu
            } else if (optionsCursor == 0) {
                if (gameState[STAT_SOUND_OFF] == 0) {
                    this.bufferGraphics.drawString(menuLabels[4], 70, 90, 0);
                } else if (gameState[STAT_SOUND_OFF] == 1) {
                    this.bufferGraphics.drawString(menuLabels[5], 70, 90, 0);
                }
            } else if (optionsCursor == 1) {
                this.bufferGraphics.drawString("\u5e2e\u52a9", 95, 64, 0); // Help
                this.bufferGraphics.drawString("4/6\u952e:\u5de6/\u53f3\u79fb\u52a8", 50, 88, 0); // 4/6 Key: Left/Right move
                this.bufferGraphics.drawString("2/8\u952e:\u4e0a/\u4e0b\u79fb\u52a8", 50, 112, 0); // 2/8 Key: Up/Down move
                this.bufferGraphics.drawString("5\u952e:\u653b\u51fb", 50, 136, 0); // 5 Key: Attack
                this.bufferGraphics.drawString("0\u952e:\u8df3\u8dc3", 50, 160, 0); // 0 Key: Jump
            } else if (optionsCursor == 2) {
                this.bufferGraphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 70, 110, 0); // Return to Main Menu?
            }
            gameState[2] = 1;
        }
        drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
        if (menuLevel == 0) {
            // Up and down wrap over three entries. Clearing heldKeys makes one press move one
            // step.
            if (checkFlagBit(this.keyUp) == 0 || checkFlagBit(this.keyUpAlt) == 0) {
                heldKeys = 0L;
                --optionsCursor;
                if (optionsCursor == -1) {
                    optionsCursor = 2;
                }
            }
            if (checkFlagBit(keyDown) == 0 || checkFlagBit(keyDownAlt) == 0) {
                heldKeys = 0L;
                ++optionsCursor;
                if (optionsCursor == 3) {
                    optionsCursor = 0;
                }
            }
            if (optionsCursor == 0) {
                drawSprite(this.screenGraphics, 2, 16, 16, 54, 92, 49);
            }
            if (optionsCursor == 1) {
                drawSprite(this.screenGraphics, 2, 16, 16, 54, 116, 49);
            }
            if (optionsCursor == 2) {
                drawSprite(this.screenGraphics, 2, 16, 16, 54, 140, 49);
            }
        } else if (optionsCursor == 0) {
            drawSprite(this.screenGraphics, 2, 16, 16, 54, 92, 49);
        }
        // No confirm key is held (FIRE, the fire keys or the left soft key, bit 60). The pause key
        // backs out a level; otherwise only the soft-key labels change.
        if (checkFlagBit(8) != 0 && checkFlagBit(keyFire) != 0 && checkFlagBit(keyFireAlt) != 0 && checkFlagBit(keyFireAlt2) != 0 && checkFlagBit(60) != 0) {
            if (checkFlagBit(keyPause) == 0) {
                heldKeys = 0L;
                if (menuLevel == 0) {
                    setState(STATE_PAUSE_MENU);
                    optionsCursor = 0;
                } else if (menuLevel == 1) {
                    menuLevel = 0;
                }
                gameState[2] = 0;
            } else if (menuLevel == 1 && optionsCursor == 2) {
                setTitles("\u662f", "\u5426"); // Yes, No
            } else if (menuLevel == 1 && optionsCursor == 1) {
                setTitles("", "\u8fd4\u56de"); // Return
            } else {
                setTitles("\u9009\u62e9", "\u8fd4\u56de"); // Select, Return
            }
        } else {
            // A confirm key: enter the detail view, or within it toggle sound or leave for stage
            // select.
            heldKeys = 0L;
            if (menuLevel == 0) {
                menuLevel = 1;
            } else if (menuLevel == 1) {
                if (optionsCursor == 0) {
                    // With two values, decrementing and wrapping -1 to 1 toggles gameState[STAT_SOUND_OFF]
                    // between 0 and 1. The result is saved as record 1 straight away.
                    gameState[STAT_SOUND_OFF]--;
                    if (gameState[STAT_SOUND_OFF] == -1) {
                        gameState[STAT_SOUND_OFF] = 1;
                    }
                    saveRecord(1, gameState[STAT_SOUND_OFF]);
                } else if (optionsCursor == 2) {
                    this.screenGraphics.setClip(0, 0, 240, 240);
                    setState(STATE_STAGE_SELECT);
                    gameState[24] = 0;
                    gameState[23] = 0;
                    gameState[33] = 4;
                    optionsCursor = 0;
                    menuLevel = 0;
                    System.gc();
                }
            }
            gameState[2] = 0;
        }
    }

    // intro text sequence, then the title menu
    private void runIntro() {
        // Runs once: frees the intro images, stops music, loads the best score and sheets 5, 0 and
        // 7, then starts counting gameState[2] from 1.
        if (gameState[2] == 0) {
            try {
                this.backgroundImage = null;
                this.logoPieces[0] = null;
                this.logoPieces[1] = null;
                this.logoPieces[2] = null;
                this.logoPieces[3] = null;
                this.logoPieces[4] = null;
                this.logoPieces[5] = null;
                this.gplusLogo6 = null;
                this.gplusLogo7 = null;
                this.logoImage = null;
                this.levelImage = null;
                this.soundQuestionImage = null;
                System.gc();
            } catch (Exception e) {
                System.out.println("there is a error when uninit Gplus Resource");
            }
            this.screenGraphics.setClip(0, 0, 240, 240);
            stopMusic();
            scores[1] = loadRecord(3);
            if (scores[1] == -1) {
                scores[1] = 0;
            }
            System.gc();
            System.gc();
            loadSpriteWithPrefix(5, 12);
            loadSpriteWithPrefix(0, 14);
            loadSpriteWithPrefix(7, 13);
            gameState[3] = 2;
            gameState[17] = 0;
            gameState[25] = 0;
            gameState[2] = 1;
            setTitles("\u8df3\u8fc7", ""); // Skip
        }
        // 258 ends the title flash. Progress starts as 4092 (nothing won) unless title entry 11
        // was chosen, which reads records 4 and 5.
        if (gameState[2] == 258) {
            gameState[45] = 4092;
            if (gameState[25] == 11) {
                gameState[45] = loadRecord(4);
                gameState[11] = loadRecord(5);
            }
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            setState(STATE_STAGE_SELECT);
            gameState[2] = 0;
            return;
        }
        this.screenGraphics.setColor(0, 0, 0);
        this.screenGraphics.fillRect(0, 0, 240, 240);
        // gameState[2] runs the story: 1 to 200 show five text pages of 40 ticks each, 201 to 237
        // scroll the art, and 237 loads the title. keyPressed sets 236 to skip ahead.
        if (gameState[2] <= 237) {
            gameState[2]++;
        }
        // Loads the title sheets and moves to 238, the waiting title menu.
        if (gameState[2] == 237) {
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            loadSpriteWithPrefix(0, 1);
            loadSpriteWithPrefix(5, 12);
            loadSpriteWithPrefix(7, 13);
            scores[1] = loadRecord(3);
            if (scores[1] == -1) {
                scores[1] = 0;
            }
            gameState[3] = 2;
            gameState[17] = 0;
            gameState[25] = 0;
            gameState[2]++;
            this.scrollOffset = 240 - (this.fontHeight << 2);
        }
        if (gameState[2] <= 200) {
            drawImageIfPresent(this.screenGraphics, this.images[0], 0, -32);
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, 120);
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, 48);
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, -24);
        }
        Font font = Font.getFont(0, 0, 8);
        this.screenGraphics.setFont(font);
        if (gameState[2] <= 40) {
            drawWhiteTextCentered(this.screenGraphics, 195, menuLabels[89]);
            drawWhiteTextCentered(this.screenGraphics, 217, menuLabels[90]);
            return;
        } else if (gameState[2] <= 80) {
            drawWhiteTextCentered(this.screenGraphics, 195, menuLabels[91]);
            drawWhiteTextCentered(this.screenGraphics, 217, menuLabels[92]);
            return;
        } else if (gameState[2] <= 120) {
            drawWhiteTextCentered(this.screenGraphics, 195, menuLabels[93]);
            drawWhiteTextCentered(this.screenGraphics, 217, menuLabels[94]);
            return;
        } else if (gameState[2] <= 160) {
            drawWhiteTextCentered(this.screenGraphics, 195, menuLabels[95]);
            drawWhiteTextCentered(this.screenGraphics, 217, menuLabels[96]);
            return;
        } else if (gameState[2] <= 200) {
            drawWhiteTextCentered(this.screenGraphics, 195, menuLabels[97]);
            return;
        } else if (gameState[2] <= 237) {
            // Scrolls by (gameState[2] - 160) * 4 px; the shift binds after the subtraction, so at
            // 201 the image sits at -32 + 164 = 132.
            drawImageIfPresent(this.screenGraphics, this.images[0], 0, -32 + (gameState[2] - 160 << 2));
            for (int i = 0; i < 10; i++) {
                drawImageIfPresent(this.screenGraphics, this.images[5], 144, 192 - i * 72 + (gameState[2] - 160 << 3));
            }
            drawImageIfPresent(this.screenGraphics, this.images[7], 144, -528 + (gameState[2] - 160 << 3));
            return;
        }
        setTitles("\u9009\u62e9", "\u9000\u51fa"); // Choose, Exit
        // A start choice makes keyPressed set 239. From there the counter climbs each tick, and
        // odd values flash white until 258.
        if (gameState[2] > 238) {
            gameState[2]++;
        }
        this.screenGraphics.setClip(0, 0, 240, 240);
        if (gameState[2] % 2 != 0) {
            this.screenGraphics.setColor(255, 255, 255);
            this.screenGraphics.fillRect(0, 0, 240, 240);
            return;
        }
        drawImageIfPresent(this.screenGraphics, this.images[0], 9, 8);
        for (int i = 8; i < 10; i++) {
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, 192 - i * 72 + 624);
        }
        drawImageIfPresent(this.screenGraphics, this.images[7], 144, 96);
        drawBitmapText(this.screenGraphics, 228, menuLabels[0]);
        drawSprite(this.screenGraphics, 2, 16, 16, 16, 202, 48);
        drawSprite(this.screenGraphics, 2, 16, 16, 208, 202, 49);
        this.screenGraphics.setClip(0, 0, 240, 240);
        // gameState[25] is the title entry: 0 to 6 on the main row, 10 to 12 in the start
        // sub-list.
        if (gameState[25] == 0) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[1]);
        }
        if (gameState[25] == 1) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[2]);
        }
        if (gameState[25] == 2) {
            this.screenGraphics.setColor(255, 0, 0);
            this.screenGraphics.drawString("\u66f4\u591a\u6e38\u620f", 120, 202, 17); // More Games
        }
        if (gameState[25] == 3) { // Settings
            drawWhiteTextCentered(this.screenGraphics, 202, "\u8bbe\u7f6e");
        }
        if (gameState[25] == 4) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[6] + scores[1]);
        }
        if (gameState[25] == 5) { // Help
            drawWhiteTextCentered(this.screenGraphics, 202, "\u5e2e\u52a9");
        }
        if (gameState[25] == 6) { // About
            drawWhiteTextCentered(this.screenGraphics, 202, "\u5173\u4e8e");
        }
        if (gameState[25] == 10) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[7]);
        }
        if (gameState[25] == 11) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[8]);
        }
        if (gameState[25] == 12) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[9]);
        }
    }
    private int chargeLevel = 0;

   /**
    * Shows four key layouts in a 2x2 grid, selected by gameState[33] 0 to 3. The selected layout
    * is applied to the key fields on every tick, so the last highlighted layout is the one play
    * uses.
    */
   private void updateKeyLayoutScreen() {
      // Built once: panel, borders and the four layout titles.
      if(this.gameState[2] == 0) {
         this.background = Image.createImage(240, 240);
         this.bufferGraphics = this.background.getGraphics();
         this.bufferGraphics.setFont(this.font);
         this.gameState[33] = 0;

         this.bufferGraphics.setClip(0, 0, 240, 240);
         this.bufferGraphics.setColor(0, 0, 168);
         this.bufferGraphics.fillRect(0, 0, 240, 240);
         this.bufferGraphics.setColor(51, 204, 204);
         this.bufferGraphics.drawLine(82, 86, 82, 226);
         drawSprite(this.bufferGraphics, 2, 16, 16, 0, 0, 36);
         drawSprite(this.bufferGraphics, 2, 16, 16, 224, 0, 37);
         drawSprite(this.bufferGraphics, 2, 16, 16, 0, 224, 39);
         drawSprite(this.bufferGraphics, 2, 16, 16, 224, 224, 38);

         for(int i = 0; i < 13; ++i) {
            drawSprite(this.bufferGraphics, 2, 16, 16, (i << 4) + 16, 0, 40);
            drawSprite(this.bufferGraphics, 2, 16, 16, (i << 4) + 16, 224, 42);
            drawSprite(this.bufferGraphics, 2, 16, 16, (i << 4) + 16, 64, 42);
            drawSprite(this.bufferGraphics, 2, 16, 16, 0, i * 16 + 16, 43);
            drawSprite(this.bufferGraphics, 2, 16, 16, 224, i * 16 + 16, 41);
         }

         drawSprite(this.bufferGraphics, 2, 16, 16, 0, 64, 39);
         drawSprite(this.bufferGraphics, 2, 16, 16, 224, 64, 38);
         this.bufferGraphics.setClip(0, 0, 240, 240);
         drawOutlinedText(this.bufferGraphics, 32, 16,this.menuLabels[11]);
         drawOutlinedText(this.bufferGraphics, 32, 44,this.menuLabels[12]);
         drawOutlinedText(this.bufferGraphics, 140, 16,this.menuLabels[13]);
         drawOutlinedText(this.bufferGraphics, 140, 44,this.menuLabels[14]);
         this.gameState[2] = 1;
         setTitles("", "");
      }

      this.screenGraphics.setClip(0, 0, 240, 240);
      drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
      if(this.gameState[33] == 0) {
         drawSprite(this.screenGraphics, 2, 16, 16, 12, 20, 49);
      }

      if(this.gameState[33] == 1) {
         drawSprite(this.screenGraphics, 2, 16, 16, 12, 48, 49);
      }

      if(this.gameState[33] == 2) {
         drawSprite(this.screenGraphics, 2, 16, 16, 120, 20, 49);
      }

      if(this.gameState[33] == 3) {
         drawSprite(this.screenGraphics, 2, 16, 16, 120, 48, 49);
      }

      this.screenGraphics.setClip(0, 0, 240, 240);
      drawOutlinedText(this.screenGraphics, 16, 100, "上");
      drawOutlinedText(this.screenGraphics, 16, 128, "下");
      drawOutlinedText(this.screenGraphics, 16, 156, "左");
      drawOutlinedText(this.screenGraphics, 16, 184, "右");
      drawOutlinedText(this.screenGraphics, 92, 100, "攻击");
      drawOutlinedText(this.screenGraphics, 92, 128, "跳跃");
      drawOutlinedText(this.screenGraphics, 92, 156, "暂停");
      // the selected key layout decides the key codes used while playing
      if(this.gameState[33] == 0 || this.gameState[33] == 1) {
         drawOutlinedText(this.screenGraphics, 52, 100, "↑");
         drawOutlinedText(this.screenGraphics, 52, 128, "↓");
         drawOutlinedText(this.screenGraphics, 52, 156, "←");
         drawOutlinedText(this.screenGraphics, 52, 184, "→");
         // Layouts 0 and 1 move with the navigation game actions. keyLeftAlt and keyRightAlt keep
         // whatever values they had.
         this.keyUp = 1;
         this.keyUpAlt = 1;
         this.keyDown = 6;
         this.keyDownAlt = 6;
         this.keyLeft = 2;
         this.keyRight = 5;
      }

      if(this.gameState[33] == 0) {
         drawOutlinedText(this.screenGraphics, 164, 100, "7,9,0");
         drawOutlinedText(this.screenGraphics, 172, 128, "*,#");
         drawOutlinedText(this.screenGraphics, 96, 184, "右软键,4,6");
         // keyFire, keyFireAlt and keyFireAlt2 carry the three attack keys 7, 9 and 0 shown on
         // screen. keyJump and keyJumpAlt carry # and * for jump.
         this.keyFire = 55;
         this.keyFireAlt = 57;
         this.keyFireAlt2 = 48;
         this.keyJump = 35;
         this.keyJumpAlt = 42;
         this.keyPause = 61;
      }

      if(this.gameState[33] == 1) {
         drawOutlinedText(this.screenGraphics, 148, 100, "选择键");
         drawOutlinedText(this.screenGraphics, 172, 128, "↑");
         drawOutlinedText(this.screenGraphics, 124, 184, "右软键");
         // Layout 1: FIRE (8) attacks and UP (1) jumps.
         this.keyFire = 8;
         this.keyFireAlt = 8;
         this.keyFireAlt2 = 8;
         this.keyJump = 1;
         this.keyJumpAlt = 1;
         this.keyPause = 61;
      }

      if(this.gameState[33] == 2) {
         drawOutlinedText(this.screenGraphics, 44, 100, "1,2");
         drawOutlinedText(this.screenGraphics, 44, 128, "7,8");
         drawOutlinedText(this.screenGraphics, 52, 156, "4");
         drawOutlinedText(this.screenGraphics, 52, 184, "5");
         drawOutlinedText(this.screenGraphics, 172, 100, "9");
         drawOutlinedText(this.screenGraphics, 172, 128, "#");
         drawOutlinedText(this.screenGraphics, 116, 184, "右软键,6");
         // Layout 2: 1 and 2 move up, 7 and 8 down, 4 left and 5 right; 9 attacks and # jumps.
         this.keyUp = 49;
         this.keyUpAlt = 50;
         this.keyDown = 55;
         this.keyDownAlt = 56;
         this.keyLeft = 52;
         this.keyRight = 53;
         this.keyFire = 57;
         this.keyFireAlt = 57;
         this.keyFireAlt2 = 57;
         this.keyJump = 35;
         this.keyJumpAlt = 35;
         this.keyPause = 61;
      }

      if(this.gameState[33] == 3) {
         drawOutlinedText(this.screenGraphics, 52, 100, "2");
         drawOutlinedText(this.screenGraphics, 52, 128, "8");
         drawOutlinedText(this.screenGraphics, 52, 156, "4");
         drawOutlinedText(this.screenGraphics, 52, 184, "6");
         drawOutlinedText(this.screenGraphics, 172, 100, "0");
         drawOutlinedText(this.screenGraphics, 172, 128, "#");
         drawOutlinedText(this.screenGraphics, 116, 184, "右软键,*");
         // Layout 3: 2, 8, 4 and 6 move, 0 attacks and # jumps.
         this.keyUp = 50;
         this.keyUpAlt = 50;
         this.keyDown = 56;
         this.keyDownAlt = 56;
         this.keyLeft = 52;
         this.keyRight = 54;
         this.keyFire = 48;
         this.keyFireAlt = 48;
         this.keyFireAlt2 = 48;
         this.keyJump = 35;
         this.keyJumpAlt = 35;
         this.keyPause = 61;
      }

      // Cooldown set to 3 by handleKeyLayoutKey, so the cursor moves at most once every 3 ticks.
      if(this.gameState[13] != 0) {
         --this.gameState[13];
      }

   }

   /**
    * gameState[2] phases: 0 builds the buffer, and 1 to 16 reveal it in bands. At 17 it waits for
    * keyPressed, which picks a cell and bumps the counter to 18. From there the screen flashes on
    * odd ticks and starts the stage intro at 30.
    */
   private void updateStageSelect() {
      try {
         if(this.gameState[2] == 0) {
            this.gameState[5] = 0;
            System.gc();
            loadSprite(3);
            loadSpriteWithPrefix(10, 23);
            this.background = Image.createImage(240, 240);
            this.bufferGraphics = this.background.getGraphics();
            this.bufferGraphics.setFont(this.font);
            this.shieldSlot = 0;
            this.startPosition[0] = 0;
            this.startPosition[1] = 0;

            // The hero's slot takes the first six shorts of entityData.
            for(int i = 0; i < 6; ++i) {
               this.sprites[0][i] = this.entityData[i];
            }

            this.bufferGraphics.setClip(0, 0, 240, 240);
            this.bufferGraphics.setColor(0, 115, 239);
            this.bufferGraphics.fillRect(0, 0, 240, 240);

            for(int column = 0; column < 30; ++column) {
               for(int row = 0; row < 3; ++row) {
                  drawSprite(this.bufferGraphics, 2, 8, 8, column << 3, 40 + (row << 6), 61);
                  drawSprite(this.bufferGraphics, 2, 8, 8, column << 3, 40 + (row << 6) + 8, 62);
               }

               drawSprite(this.bufferGraphics, 2, 8, 8, column << 3, 224, 60);
            }

            // 3x3 grid of cells numbered row * 3 + column; the centre is cell 4.
            drawStageCell(this.bufferGraphics, 32, 24, 0);
            drawStageCell(this.bufferGraphics, 96, 24, 0);
            drawStageCell(this.bufferGraphics, 160, 24, 0);
            drawStageCell(this.bufferGraphics, 32, 88, 0);
            drawStageCell(this.bufferGraphics, 160, 88, 0);
            drawStageCell(this.bufferGraphics, 32, 152, 0);
            drawStageCell(this.bufferGraphics, 96, 152, 0);
            drawStageCell(this.bufferGraphics, 160, 152, 0);
            drawStageCell(this.bufferGraphics, 96, 88, 0);

            for(int column = 0; column < 8; ++column) {
               drawSprite(this.bufferGraphics, 2, 8, 8, column << 3, 16, 60);
               drawSprite(this.bufferGraphics, 2, 8, 8, 176 + (column << 3), 16, 60);
            }

            drawWhiteText(this.bufferGraphics, 120, 4, "请选择关卡");
            drawSprite(this.bufferGraphics, 10, 44, 12, 36, 72, 0);
            drawSprite(this.bufferGraphics, 10, 44, 12, 100, 72, 1);
            drawSprite(this.bufferGraphics, 10, 44, 12, 164, 72, 2);
            drawSprite(this.bufferGraphics, 10, 44, 12, 36, 136, 3);
            drawSprite(this.bufferGraphics, 10, 44, 12, 100, 136, 4);
            drawSprite(this.bufferGraphics, 10, 44, 12, 164, 136, 5);
            drawSprite(this.bufferGraphics, 10, 44, 12, 36, 200, 6);
            drawSprite(this.bufferGraphics, 10, 44, 12, 100, 200, 7);
            drawSprite(this.bufferGraphics, 10, 44, 12, 164, 200, 8);
            // bits of gameState[45] mark the stages that are already cleared
            if((this.gameState[45] & 4) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 40, 32, 0);
            }

            if((this.gameState[45] & 8) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 104, 32, 1);
            }

            if((this.gameState[45] & 16) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 168, 32, 2);
               drawSprite(this.bufferGraphics, 2, 8, 8, 192, 24, 63);
            }

            if((this.gameState[45] & 32) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 40, 96, 3);
            }

            if((this.gameState[45] & 64) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 168, 96, 4);
            }

            if((this.gameState[45] & 128) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 40, 160, 5);
            }

            if((this.gameState[45] & 256) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 104, 160, 6);
            }

            if((this.gameState[45] & 512) != 0) {
               drawSprite(this.bufferGraphics, 3, 32, 32, 168, 160, 7);
            }

            drawSprite(this.bufferGraphics, 3, 32, 32, 104, 96, 8);
            this.gameState[2] = 1;
            this.gameState[33] = 4;
            this.cursorBlink = 0;
            playMusic(28, -1);
            this.heldKeys = 0L;
            setTitles("选择", "返回");
         }

         if(this.gameState[2] > 16) {
            this.screenGraphics.setClip(0, 0, 240, 240);
            drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
            if(this.gameState[2] > 17) {
               ++this.gameState[2];
               if(this.gameState[2] % 2 == 1) {
                  this.screenGraphics.setColor(255, 255, 255);
                  this.screenGraphics.fillRect(0, 0, 240, 240);
                  return;
               }
            }

            // cursorBlink cycles from 0 to 6, so the cursor shows on 3 of every 7 frames and
            // blinks. The early white-frame return skips the increment, so the blink pauses during
            // the flash.
            if(this.cursorBlink < 3) {
               if(this.gameState[33] == 0) {
                  drawStageCell(this.screenGraphics, 32, 24, 1);
               }

               if(this.gameState[33] == 1) {
                  drawStageCell(this.screenGraphics, 96, 24, 1);
               }

               if(this.gameState[33] == 2) {
                  drawStageCell(this.screenGraphics, 160, 24, 1);
               }

               if(this.gameState[33] == 3) {
                  drawStageCell(this.screenGraphics, 32, 88, 1);
               }

               if(this.gameState[33] == 4) {
                  drawStageCell(this.screenGraphics, 96, 88, 1);
               }

               if(this.gameState[33] == 5) {
                  drawStageCell(this.screenGraphics, 160, 88, 1);
               }

               if(this.gameState[33] == 6) {
                  drawStageCell(this.screenGraphics, 32, 152, 1);
               }

               if(this.gameState[33] == 7) {
                  drawStageCell(this.screenGraphics, 96, 152, 1);
               }

               if(this.gameState[33] == 8) {
                  drawStageCell(this.screenGraphics, 160, 152, 1);
               }
            }

            // Tick 30 enters the stage intro with full weapons.
            if(this.gameState[2] == 30) {
               this.gameState[0] = STATE_BOSS_INTRO;
               this.gameState[2] = 0;
               System.gc();
               System.gc();

               for(int i = 1; i < 12; ++i) {
                  this.ammo[i] = 80;
               }
            }
         } else {
            // reveal the screen band by band
            for(int band = 0; band < 20; ++band) {
               // Band b starts 24 * b px from the top and grows 4 px per tick after tick b. At
               // tick 5, for example, band 0 shows 20 px and band 4 shows 4 px.
               if(this.gameState[2] > band) {
                  this.screenGraphics.setClip(0, band * 24, 240, this.gameState[2] - band << 2);
               }

               drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
            }

            ++this.gameState[2];
         }
      } catch (Exception e) {
      }

      ++this.cursorBlink;
      if(this.cursorBlink > 6) {
         this.cursorBlink = 0;
      }

   }

   /**
    * Stage intro: a starfield, a banner and the boss sliding in with its name; it then loads the
    * level and drops the hero in.
    */
   private void updateBossIntro() {
      // pairs of (sprite sheet, frame) for each stage's intro animation
      short[] introFrames = new short[]{5, 13, 5, 13, 5, 14, 5, 15, 5, 15, 5, 15, 5, 15, 5, 17, 5, 11, 5, 15, 5, 16, 5, 15, 5, 16, 5, 15, 5, 5, 5, 5, 5, 6, 5, 7, 5, 13, 5, 14, 5, 14, 5, 2, 5, 1, 5, 3, 5, 4, 5, 5, 5, 4, 5, 5, 5, 12, 5, 15, 5, 20, 5, 21, 5, 20, 5, 21, 5, 12, 5, 4, 5, 5, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5, 2, 5, 3, 5, 2, 5, 3, 5, 2, 5, 3, 5, 2, 5, 5, 5, 6, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 7, 40, 7, 40, 7, 40, 7, 40, 7, 40, 7, 40, 7, 40};
      int i;
      // Setup: star positions and counters are reset, the hero sheets loaded, and the boss picture
      // sheet /15+level.png loaded except on the final level.
      if(this.gameState[2] == 0) {
         this.fastStars = new int[10];
         this.midStars = new int[20];
         this.slowStars = new int[30];

         for(i = 0; i < 30; ++i) {
            if(i < 10) {
               this.fastStars[i] = randomInt(240);
            }

            if(i < 20) {
               this.midStars[i] = randomInt(240);
            }

            this.slowStars[i] = randomInt(240);
         }

         setTitles("", "");
         this.gameState[2] = 1;
         this.gameState[17] = 0;
         this.gameState[32] = 0;
         this.gameState[6] = 0;
         this.gameState[7] = 0;
         this.gameState[34] = 0;
         this.gameState[21] = 0;
         this.gameState[12] = 0;
         this.climbing = 0;
         this.timeStop = 0;
         loadSprite(0);
         loadSprite(7);
         playMusic(29, 1);
         if(this.gameState[4] != 8) {
            loadSpriteWithPrefix(5, 15 + this.gameState[4]);
         }
      }

      setRgbColor(this.screenGraphics, 0, 0, 0);
      this.screenGraphics.fillRect(0, 0, 240, 240);

      // three layers of scrolling stars, each moving at its own speed
      for(i = 0; i < 15; ++i) {
         if(i < 5) {
            setRgbColor(this.screenGraphics, 255, 255, 255);
            this.screenGraphics.fillRect(this.fastStars[i << 1], this.fastStars[(i << 1) + 1] + 1, 4, 2);
            this.screenGraphics.fillRect(this.fastStars[i << 1] + 1, this.fastStars[(i << 1) + 1], 2, 4);
            this.fastStars[i << 1] += 16;
            if(this.fastStars[i << 1] > 244) {
               this.fastStars[i << 1] = -4;
               this.fastStars[(i << 1) + 1] = randomInt(240);
            }
         }

         if(i < 10) {
            setRgbColor(this.screenGraphics, 180, 180, 180);
            this.screenGraphics.fillRect(this.midStars[i << 1], this.midStars[(i << 1) + 1], 2, 2);
            this.midStars[i << 1] += 6;
            if(this.midStars[i << 1] > 244) {
               this.midStars[i << 1] = -4;
               this.midStars[(i << 1) + 1] = randomInt(240);
            }
         }

         setRgbColor(this.screenGraphics, 96, 96, 96);
         this.screenGraphics.fillRect(this.slowStars[i << 1], this.slowStars[(i << 1) + 1], 1, 1);
         this.slowStars[i << 1] += 2;
         if(this.slowStars[i << 1] > 244) {
            this.slowStars[i << 1] = -2;
            this.slowStars[(i << 1) + 1] = randomInt(240);
         }
      }

      setRgbColor(this.screenGraphics, 0, 235, 222);
      this.screenGraphics.fillRect(0, 88, 240, 79);
      setRgbColor(this.screenGraphics, 0, 113, 239);
      this.screenGraphics.fillRect(0, 90, 240, 4);
      this.screenGraphics.fillRect(0, 161, 240, 4);
      // The boss falls 16 px per tick from y -30 for 8 ticks, then rests at 96. Level 1's picture
      // is 40 px wide.
      if(this.gameState[17] < 8) {
         if(this.gameState[4] == 1) {
            // Pose step gameState[32] picks the (sheet, frame) pair at level * 14 + step * 2.
            drawSprite(this.screenGraphics, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1)], 40, 32, 104, (this.gameState[17] << 4) - 30, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1) + 1]);
         } else {
            drawSprite(this.screenGraphics, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1)], 32, 32, 104, (this.gameState[17] << 4) - 30, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1) + 1]);
         }
      } else if(this.gameState[4] == 1) {
         drawSprite(this.screenGraphics, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1)], 40, 32, 104, 96, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1) + 1]);
      } else {
         drawSprite(this.screenGraphics, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1)], 32, 32, 104, 96, introFrames[this.gameState[4] * 14 + (this.gameState[32] << 1) + 1]);
      }

      drawWhiteTextCentered(this.screenGraphics, 134, this.robotNames[this.gameState[4]]);
      if(this.gameState[25] == 1) {
         drawWhiteTextCentered(this.screenGraphics, 20, this.menuLabels[2]);
      }

      if(this.gameState[25] == 10 || this.gameState[25] == 11) {
         drawWhiteTextCentered(this.screenGraphics, 20, this.menuLabels[1]);
      }

      // gameState[17] counts ticks: step 1 comes at 50, then one step every 2 ticks from 54 until
      // step 6. At 80 the level starts.
      if(this.gameState[17] < 80) {
         if(this.gameState[17] == 50) {
            ++this.gameState[32];
         }

         if(this.gameState[17] >= 54 && (this.gameState[17] - 54) % 2 == 0 && this.gameState[32] < 6) {
            ++this.gameState[32];
         }

         // a key press skips the rest of the intro
         if(this.checkFlagBit(8) == 0 || this.checkFlagBit(this.keyFireAlt2) == 0 || this.checkFlagBit(53) == 0) {
            this.heldKeys = 0L;
            this.gameState[17] = 79;
         }

         ++this.gameState[17];
      } else {
         // Reset the hero for the drop-in: full health, facing right, top of the screen, weapon 0.
         this.gameState[22] = 1;
         this.sprites[0][5] = 20;
         this.sprites[0][4] = 0;
         this.gameState[17] = 0;
         this.readyTimer = 30;
         this.chargeLevel = 0;
         this.combo = 0;
         this.spriteTemplates[this.sprites[0][0]][7] = 0;
         this.gameState[23] = 0;
         this.gameState[19] = 0;
         this.gameState[2] = 0;
         refreshEntities();
         setState(STATE_DROP_IN);
         stopMusic();
         System.gc();
         // Order matters: loadLevel must fill mapFiles before loadStageMap reads the first map,
         // number (level + 1) * 10 + map, e.g. 11 for level 0.
         loadLevel();
         recolorHeroSheet(0);
         loadStageMap((this.gameState[4] + 1) * 10 + this.gameState[5]);
         System.gc();
         // Only the low 8 bits of startPosition[0] are kept.
         this.sprites[0][3] = (short)(this.startPosition[0] & 255);
         this.sprites[0][4] = 0;
      }

   }
    
    /**
     * Weapon menu: a 2x6 grid of twelve slots, with gameState[19] as the cursor (even slots in the
     * left column, odd in the right), and energy bars for won weapons. Slot 1 spends a refill
     * item; any other slot equips that weapon.
     */
    private void updatePauseMenu() {
        stopMusic();
        if (gameState[2] == 0) {
            setTitles("菜单", "返回");
            recolorHeroSheet(0);
            // Keep the weapon held at entry, so resuming with the pause key restores it.
            gameState[17] = gameState[19];
            bufferGraphics.setClip(0, 0, 240, 240);
            int col, row;
            for (row = 0; row < 15; row++) {
                for (col = 0; col < 15; col++) {
                    drawSprite(bufferGraphics, 0, 16, 16, col << 4, row << 4, 225);
                }
            }
            setRgbColor(bufferGraphics, 0, 0, 255);
            bufferGraphics.fillRect(24, 16, 192, 212);
            drawSprite(bufferGraphics, 2, 16, 16, 16, 8, 36);
            drawSprite(bufferGraphics, 2, 16, 16, 208, 8, 37);
            drawSprite(bufferGraphics, 2, 16, 16, 16, 216, 39);
            drawSprite(bufferGraphics, 2, 16, 16, 208, 216, 38);
            for (col = 0; col < 11; col++) {
                drawSprite(bufferGraphics, 2, 16, 16, (col << 4) + 32, 8, 40);
                drawSprite(bufferGraphics, 2, 16, 16, (col << 4) + 32, 216, 42);
            }
            for (row = 0; row < 12; row++) {
                drawSprite(bufferGraphics, 2, 16, 16, 16, row * 16 + 24, 43);
                drawSprite(bufferGraphics, 2, 16, 16, 208, row * 16 + 24, 41);
            }
            setRgbColor(bufferGraphics, 0, 0, 0);
            bufferGraphics.setClip(0, 0, 240, 240);
            bufferGraphics.fillRect(56, 24, 61, 16);
            setRgbColor(bufferGraphics, 255, 255, 255);
            // Bars draw health and ammo / 4 in 3 px steps, 20 segments when full.
            for (col = 0; col < sprites[0][5]; col++) {
                bufferGraphics.fillRect(57 + col * 3, 25, 2, 14);
            }
            // A clear bit w of gameState[45] means weapon w is won; only then are its bar and icon
            // drawn.
            if ((gameState[45] & 4) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(56, 48, 61, 16);
                setRgbColor(bufferGraphics, 148, 150, 148);
                for (col = 0; col < ammo[2] / 4; col++) {
                    bufferGraphics.fillRect(57 + col * 3, 49, 2, 14);
                }
            }
            if ((gameState[45] & 8) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(144, 48, 61, 16);
                setRgbColor(bufferGraphics, 0, 0, 255);
                for (col = 0; col < ammo[3] / 4; col++) {
                    bufferGraphics.fillRect(145 + col * 3, 49, 2, 14);
                }
            }
            if ((gameState[45] & 16) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(56, 72, 61, 16);
                setRgbColor(bufferGraphics, 255, 0, 255);
                for (col = 0; col < ammo[4] / 4; col++) {
                    bufferGraphics.fillRect(57 + col * 3, 73, 2, 14);
                }
            }
            if ((gameState[45] & 32) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(144, 72, 61, 16);
                setRgbColor(bufferGraphics, 255, 255, 0);
                for (col = 0; col < ammo[5] / 4; col++) {
                    bufferGraphics.fillRect(145 + col * 3, 73, 2, 14);
                }
            }
            if ((gameState[45] & 64) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(56, 96, 61, 16);
                setRgbColor(bufferGraphics, 0, 130, 0);
                for (col = 0; col < ammo[6] / 4; col++) {
                    bufferGraphics.fillRect(57 + col * 3, 97, 2, 14);
                }
            }
            if ((gameState[45] & 128) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(144, 96, 61, 16);
                setRgbColor(bufferGraphics, 156, 48, 0);
                for (col = 0; col < ammo[7] / 4; col++) {
                    bufferGraphics.fillRect(145 + col * 3, 97, 2, 14);
                }
            }
            if ((gameState[45] & 256) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(56, 120, 61, 16);
                setRgbColor(bufferGraphics, 132, 0, 132);
                for (col = 0; col < ammo[8] / 4; col++) {
                    bufferGraphics.fillRect(57 + col * 3, 121, 2, 14);
                }
            }
            if ((gameState[45] & 512) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(144, 120, 61, 16);
                setRgbColor(bufferGraphics, 255, 101, 0);
                for (col = 0; col < ammo[9] / 4; col++) {
                    bufferGraphics.fillRect(145 + col * 3, 121, 2, 14);
                }
            }
            if ((gameState[45] & 1024) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(56, 144, 61, 16);
                setRgbColor(bufferGraphics, 255, 0, 0);
                for (col = 0; col < ammo[10] / 4; col++) {
                    bufferGraphics.fillRect(57 + col * 3, 145, 2, 14);
                }
            }
            if ((gameState[45] & 2048) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(144, 144, 61, 16);
                setRgbColor(bufferGraphics, 255, 0, 0);
                for (col = 0; col < ammo[11] / 4; col++) {
                    bufferGraphics.fillRect(145 + col * 3, 145, 2, 14);
                }
            }
            drawSprite(bufferGraphics, 2, 16, 16, 40, 24, 50);
            drawSprite(bufferGraphics, 4, 16, 16, 128, 24, 82);
            if ((gameState[45] & 4) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 40, 48, 51);
            }
            if ((gameState[45] & 8) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 128, 48, 52);
            }
            if ((gameState[45] & 16) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 40, 72, 53);
            }
            if ((gameState[45] & 32) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 128, 72, 54);
            }
            if ((gameState[45] & 64) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 40, 96, 55);
            }
            if ((gameState[45] & 128) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 128, 96, 56);
            }
            if ((gameState[45] & 256) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 40, 120, 57);
            }
            if ((gameState[45] & 512) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 128, 120, 58);
            }
            if ((gameState[45] & 1024) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 40, 144, 59);
            }
            if ((gameState[45] & 2048) == 0) {
                drawSprite(bufferGraphics, 2, 16, 16, 128, 144, 60);
            }
            if (gameState[25] == 1) {
                drawSprite(bufferGraphics, 4, 16, 16, 160, 164, 13);
                if (gameState[3] == -1) {
                    gameState[3] = 0;
                }
                drawWhiteText(bufferGraphics, 190, 168, new StringBuffer().append("=0").append(gameState[3]).toString());
            }
            gameState[2] = 1;
        }
        // Refill animation: one health segment per tick up to 20, then back to the menu. Input
        // waits meanwhile.
        if (gameState[2] == 2) {
            if (sprites[0][5] < 20) {
                sprites[0][5]++;
                setRgbColor(bufferGraphics, 255, 255, 255);
                for (int bar = 0; bar < sprites[0][5]; bar++) {
                    bufferGraphics.fillRect(57 + bar * 3, 25, 2, 14);
                }
            } else {
                gameState[2] = 1;
            }
        }
        screenGraphics.setClip(0, 0, 240, 240);
        drawImageIfPresent(screenGraphics, background, 0, 0);
        setRgbColor(screenGraphics, 255, 255, 255);
        drawText(screenGraphics, new StringBuffer().append(" x ").append(gameState[11]).toString(), 144, 20, 0);
        drawInfoPanel(screenGraphics, menuLabels[16 + gameState[19] * 3], menuLabels[16 + gameState[19] * 3 + 1], menuLabels[16 + gameState[19] * 3 + 2]);
        if (gameState[19] == 0) {
            drawSprite(screenGraphics, 2, 16, 16, 32, 24, 49);
        }
        if (gameState[19] == 1) {
            drawSprite(screenGraphics, 2, 16, 16, 120, 24, 49);
        }
        if (gameState[19] == 2) {
            drawSprite(screenGraphics, 2, 16, 16, 32, 48, 49);
        }
        if (gameState[19] == 3) {
            drawSprite(screenGraphics, 2, 16, 16, 120, 48, 49);
        }
        if (gameState[19] == 4) {
            drawSprite(screenGraphics, 2, 16, 16, 32, 72, 49);
        }
        if (gameState[19] == 5) {
            drawSprite(screenGraphics, 2, 16, 16, 120, 72, 49);
        }
        if (gameState[19] == 6) {
            drawSprite(screenGraphics, 2, 16, 16, 32, 96, 49);
        }
        if (gameState[19] == 7) {
            drawSprite(screenGraphics, 2, 16, 16, 120, 96, 49);
        }
        if (gameState[19] == 8) {
            drawSprite(screenGraphics, 2, 16, 16, 32, 120, 49);
        }
        if (gameState[19] == 9) {
            drawSprite(screenGraphics, 2, 16, 16, 120, 120, 49);
        }
        if (gameState[19] == 10) {
            drawSprite(screenGraphics, 2, 16, 16, 32, 144, 49);
        }
        if (gameState[19] == 11) {
            drawSprite(screenGraphics, 2, 16, 16, 120, 144, 49);
        }
        if (gameState[2] == 2) {
            return;
        }
        // The left soft key (bit 60) opens the options menu.
        if (checkFlagBit(60) == 0) {
            screenGraphics.setClip(0, 0, 240, 240);
            this.heldKeys = 0L;
            setState(530);
            gameState[2] = 0;
            gameState[24] = 0;
            gameState[23] = 0;
            gameState[33] = 4;
            System.gc();
            return;
        }
        // No select key pressed: handle resume and cursor movement
        if (checkFlagBit(8) != 0 && checkFlagBit(keyFire) != 0 && checkFlagBit(keyFireAlt) != 0 && checkFlagBit(keyFireAlt2) != 0) {
            if (checkFlagBit(keyPause) == 0) {
                setTitles("", "暂停");
                this.heldKeys = 0L;
                setState(STATE_PLAYING);
                gameState[19] = gameState[17];
                gameState[17] = 0;
                if (gameState[19] == 11) {
                    recolorHeroSheet(gameState[19] - 1);
                } else {
                    recolorHeroSheet(gameState[19]);
                }
                renderLevel();
                if (gameState[STAT_SOUND_OFF] == 0 && sprites[0][5] > 0 && gameState[0] == STATE_PLAYING) {
                    if ((mapData[0] & 0xFF) == 241) {
                        playMusic(27, -1);
                        return;
                    }
                    playMusic(18 + gameState[4], -1);
                }
                return;
            }
            // Up moves two slots back in the same column, wrapping. Landing on a slot not won, the
            // search continues in that column; slots 0 and 1 are always accepted.
            if ((checkFlagBit(keyUp) == 0) || (checkFlagBit(keyUpAlt) == 0)) {
                this.heldKeys = 0L;
                gameState[13] = 1;
                gameState[19] -= 2;
                if (gameState[19] == -1) {
                    gameState[19] = 11;
                }
                if (gameState[19] == -2) {
                    gameState[19] = 10;
                }
                int loopIndex;
                if ((gameState[45] & 1 << gameState[19]) != 0) {
                    for (loopIndex = gameState[19]; loopIndex > 0; loopIndex -= 2) {
                        if (((gameState[45] & 1 << loopIndex) == 0) || (loopIndex == 0) || (loopIndex == 1)) {
                            gameState[19] = loopIndex;
                            break;
                        }
                    }
                    if ((loopIndex == 0) || (loopIndex == -1)) {
                        gameState[19] = 0;
                    }
                }
                playMusic(7, 1);
            }
            // Down moves two slots forward in the column, wrapping 12 to 0 and 13 to 1, with the
            // same search.
            if ((checkFlagBit(keyDown) == 0) || (checkFlagBit(keyDownAlt) == 0)) {
                this.heldKeys = 0L;
                gameState[13] = 1;
                gameState[19] += 2;
                if (gameState[19] == 12) {
                    gameState[19] = 0;
                }
                if (gameState[19] == 13) {
                    gameState[19] = 1;
                }
                int loopIndex;
                if ((gameState[45] & 1 << gameState[19]) != 0) {
                    for (loopIndex = gameState[19]; loopIndex < 12; loopIndex += 2) {
                        if (((gameState[45] & 1 << loopIndex) == 0) || (loopIndex == 0) || (loopIndex == 1)) {
                            gameState[19] = loopIndex;
                            break;
                        }
                    }
                    if (loopIndex == 12) {
                        gameState[19] = 0;
                    }
                    if (loopIndex == 13) {
                        gameState[19] = 1;
                    }
                }
                playMusic(7, 1);
            }
            // Left and right step one slot through both columns, skipping slots not won in the
            // same way.
            if ((checkFlagBit(keyLeft) == 0) || (checkFlagBit(keyLeftAlt) == 0)) {
                this.heldKeys = 0L;
                gameState[13] = 1;
                gameState[19] -= 1;
                if (gameState[19] == -1) {
                    gameState[19] = 11;
                }
                if ((gameState[45] & 1 << gameState[19]) != 0) {
                    for (int loopIndex = gameState[19]; loopIndex > 0; loopIndex--) {
                        if (((gameState[45] & 1 << loopIndex) == 0) || (loopIndex == 0) || (loopIndex == 1)) {
                            gameState[19] = loopIndex;
                            break;
                        }
                    }
                }
                playMusic(7, 1);
            }
            if ((checkFlagBit(keyRight) == 0) || (checkFlagBit(keyRightAlt) == 0)) {
                this.heldKeys = 0L;
                gameState[13] = 1;
                gameState[19] += 1;
                if (gameState[19] == 12) {
                    gameState[19] = 0;
                }
                if ((gameState[45] & 1 << gameState[19]) != 0) {
                    int loopIndex;
                    for (loopIndex = gameState[19]; loopIndex < 12; loopIndex++) {
                        if (((gameState[45] & 1 << loopIndex) == 0) || (loopIndex == 0) || (loopIndex == 1)) {
                            gameState[19] = loopIndex;
                            break;
                        }
                    }
                    if (loopIndex == 12) {
                        gameState[19] = 0;
                    }
                }
                playMusic(7, 1);
            }
            return;
        }
        // A confirm key: restart the stage music, then either equip the slot or use a refill item.
        if (((gameState[STAT_SOUND_OFF] == 0) && (sprites[0][5] > 0) && (gameState[0] == STATE_PAUSE_MENU))) {
            if ((mapData[0] & 0xFF) == 241) {
                playMusic(27, -1);
            } else {
                playMusic(18 + gameState[4], -1);
            }
        }
        this.heldKeys = 0L;
        if (gameState[19] != 1) {
            setTitles("", "暂停");
            gameState[18] = gameState[19];
            setState(STATE_PLAYING);
            // Weapons above 10 use palette set 10.
            if (gameState[18] > 10) {
                gameState[18] = 10;
            }
            
            int imgIdx;
            if ((imgIdx = gameState[18]) == 11) {
                imgIdx = 10;
            }
            System.gc();
            recolorHeroSheet(imgIdx);
            gameState[17] = 0;
            renderLevel();
        } else if (gameState[11] > 0) {
            gameState[11] -= 1;
            gameState[2] = 2;
        }
    }

	/**
	 * Exit side of a map change: 1 up, 2 down, 3 left, 4 right, 0 when none is pending.
	 */
	private int exitDirection = 0;

	/**
	 * Set by showNotify during a map transition; updateGame then opens the pause menu.
	 */
	private static boolean pauseOnResume = false;

	/**
	 * One tick of play for states 20, 70, 90, 95, 140 and 190. It runs the scripted entry and
	 * clear sequences, sprite AI and movement, hero input and physics, exits and death, then the
	 * HUD. It is synchronized on the same lock as playMusic.
	 */
	private synchronized void updateGame() {
		short heroType = sprites[0][0];

		if (pauseOnResume) {
			gameState[2] = 0;
			setState(STATE_PAUSE_MENU);
			pauseOnResume = false;
			return;
		}

		// jumpLatch is set when the action key starts a move and is cleared only here, once both
		// codes report -1, so holding the key never restarts it.
		if (checkFlagBit(keyJump) == -1 && checkFlagBit(keyJumpAlt) == -1)
			jumpLatch = 0;
		// Fire latch: gameState[15] blocks further shots until every fire key is up, so one press
		// fires one shot.
		if (checkFlagBit(keyFire) == -1 && checkFlagBit(keyFireAlt) == -1
				&& checkFlagBit(keyFireAlt2) == -1)
			gameState[15] = 0;

		// First tick after entering: draw the map into the buffer, and for the drop-in start the
		// boss track (27) in a boss room or 18 + level elsewhere.
		if (gameState[2] == 0) {
			gameState[52] = 0;
			gameState[17] = 0;

			renderLevel();

			drawImageIfPresent(screenGraphics, background, 0, 0);

			gameState[2] = 1;

			if (gameState[STAT_SOUND_OFF] == 0 && sprites[0][5] > 0) {
				if (gameState[0] == STATE_DROP_IN) {
					if ((mapData[0] & 0xFF) == 241) {
						playMusic(27, -1);
					} else {
						playMusic(18 + gameState[4], -1);
					}
				}
			}

			gameState[2] = 1;
			jumpState = 0;
			return;
		}

		// Clear count in gameState[24]: music at 40, and a normal stage ends at 110. On the final
		// level, ticks 30 and 110 either reopen the right wall below map 16 or load map 107; 230
		// or more ends the game.
		if (gameState[0] == STATE_BOSS_DEFEATED || gameState[0] == STATE_FINAL_CLEAR) {

			gameState[24]++;

			if (gameState[24] == 40) {
				playMusic(30, 1);
			}

			if (gameState[24] >= 230 || gameState[24] == 110
					|| gameState[24] == 30 && gameState[4] == 8) {
				if (gameState[4] != 8) {
					gameState[2] = 2;
					if (gameState[25] != 1) {
						// Progress is saved only outside mode 1, and the high score only in mode
						// 1.
						saveRecord(4, gameState[45]);
						saveRecord(5, gameState[11]);
					}
					if (scores[0] > scores[1] && gameState[25] == 1) {
						saveRecord(3, scores[0]);
					}
					return;
				} else {
					if (gameState[24] >= 230) {

						setState(STATE_FINAL_CLEAR);
						gameState[2] = 2;
					}

					if (gameState[5] < 16) {

						setTitles("", "\u6682\u505c");
						if (sprites[0][5] > 0) {

							playMusic(26, -1);
						}
						gameState[24] = 0;
						gameState[23] = 0;
						gameState[0] = STATE_PLAYING;

						// Gate tiles 201, or 199 on map 2, fill map column 15 rows 8 to 12, which
						// is x 224, y 64 to 128 on screen (row - 4, column - 1).
						int i = 0xc9;
						if (gameState[5] == 2)
							i = 0xc7;

						drawSprite(bufferGraphics, 0, 16, 16, 224, 64, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 80, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 96, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 112, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 128, i);

						mapData[8 * gameState[50] + 15] = (byte) i;
						mapData[9 * gameState[50] + 15] = (byte) i;
						mapData[10 * gameState[50] + 15] = (byte) i;
						mapData[11 * gameState[50] + 15] = (byte) i;
						mapData[12 * gameState[50] + 15] = (byte) i;

						// Below map 11 four random items (72 to 75) drop in a row.
						if (gameState[5] < 11) {
							spawnSprite((short) 96, (short) 144,
									72 + randomInt(4));

							spawnSprite((short) 120, (short) 144,
									72 + randomInt(4));

							spawnSprite((short) 144, (short) 144,
									72 + randomInt(4));

							spawnSprite((short) 168, (short) 144,
									72 + randomInt(4));
						}

						screenGraphics.setClip(0, 0, 240, 240);
						drawImageIfPresent(screenGraphics, background, 0, 0);
					} else {

						loadStageMap(107);
						renderLevel();
					}
				}
			}

		}

		// Stage end: the final level goes to the ending. Otherwise a stage won for the first time
		// clears its bit level + 2 and shows the weapon screen, while a replayed stage goes
		// straight to stage select. Example: 4092 after level 0 becomes 4088.
		if (gameState[2] == 2) {
			if (gameState[0] == STATE_FINAL_CLEAR) {
				setState(STATE_ENDING);
			} else {
				setState(STATE_WEAPON_GET);

				if (gameState[4] != 8) {

					if ((gameState[45] & 1 << gameState[4] + 2) == 0) {
						setState(STATE_STAGE_SELECT);
					} else {
						gameState[45] &= gameState[45]
								^ 1 << gameState[4] + 2;

						// Levels 1 and 3 also flip bits 11 and 10.
						if (gameState[4] == 1)
							gameState[45] ^= 2048;

						if (gameState[4] == 3)
							gameState[45] ^= 1024;
					}

					if (gameState[25] != 1) {
						saveRecord(4, gameState[45]);
						saveRecord(5, gameState[11]);
					}
					if (scores[0] > scores[1] && gameState[25] == 1) {
						saveRecord(3, scores[0]);
					}
				}
			}

			gameState[2] = 0;
			gameState[24] = 0;
			gameState[23] = 0;
			gameState[33] = 4;
			releaseStageSelectImages();
			System.gc();
			return;
		}

		// While readyTimer counts down, play logic is skipped and only the background is redrawn;
		// respawn sets it to 30.
		if (readyTimer != 0) {
			heldKeys = 0L;

			screenGraphics.setClip(0, 0, 240, 240);
			drawImageIfPresent(screenGraphics, background, 0, 0);

			readyTimer--;
			if (readyTimer == 0 && (mapData[0] & 0xFF) != 241)

			{
				setTitles("", "\u6682\u505c");
			}
		} else {
			try {
				// Keep the attached projectile next to the hero
				if (shieldSlot != 0) {

					// x in map pixels: hero screen x - 16 + scroll.
					sprites[shieldSlot][3] = (short) (sprites[0][3] - 16 + gameState[52]);

					sprites[shieldSlot][4] = (short) (sprites[0][4] + 12);

				}

				// doorStep 1..8 gives doorStep/2+4 = 4..8, i.e. rows 8..12 at y 64..128 (shift
				// binds after +). (byte)-48 read as & 0xFF is 208, the same tile drawn here, so
				// map and picture match.
				if (doorStep != 8 && gameState[23] > 10) {

					bufferGraphics.setClip(0, 0, 240, 240);
					if ((mapData[0] & 0xFF) == 241) {

						doorStep++;
						if (gameState[5] < 11) {

							mapData[(doorStep / 2 + 4 + 4) * gameState[50]
									+ 1] = -48;

							drawSprite(bufferGraphics, 0, 16, 16, 0,

							doorStep / 2 + 4 << 4, 208);

						}

						if (gameState[4] == 8 && gameState[5] != 16) {

							mapData[(doorStep / 2 + 4 + 4) * gameState[50]
									+ 15] = -48;

							drawSprite(bufferGraphics, 0, 16, 16, 224,

							doorStep / 2 + 4 << 4, 208);

						}
					}
				}

				// Boss entry script driven by gameState[23]. Before 17 the hero walks right 2 px
				// per tick, except after a continue. From 22 the boss bar fills by 1 per tick, and
				// after 40 the fight starts.
				if (gameState[0] == STATE_BOSS_ENTRY) {

					gameState[23]++;

					if (gameState[23] > 21) {

						gameState[20] = 0;

						gameState[34]++;

						if (gameState[5] == 15 && combo == 1) {

							sprites[combo][5]++;
						}

						if (gameState[23] > 40) {

							setTitles("", "\u6682\u505c");

							if (gameState[0] == STATE_BOSS_ENTRY) {

								gameState[0] = STATE_BOSS_FIGHT;
							}

							if (combo != 0) {

								playMusic(27, -1);
							}
						}
					}

					if (gameState[23] < 17) {

						if (gameState[1] != 210) {

							gameState[20] = 0;

							if (gameState[5] != 11 && combo == 0) {

								gameState[20] = 5;

								if ((mapData[0] & 0xFF) == 241) {

									sprites[0][3] += 2;
								} else {
									gameState[20] = 0;
								}
							}
						} else {
							gameState[20] = 0;
						}
					}

					else {

						gameState[20] = 0;

						if (gameState[5] < 10) {

							stepCount = 0;

							updatePlayerFrame();
						}
					}
				}

				screenGraphics.setClip(0, 0, 240, 240);

				if (frameCount == 1) {

					renderLevel();

					frameCount = 0;
				}

				drawImageIfPresent(screenGraphics, background, 0, 0);

				// Switch tiles are drawn on every other tick, because gameState[14] toggles at the
				// end of updateGame, so they blink.
				if (gameState[14] == 0)

				{

					for (int i = 0; i < gameState[57]; i++) {

						drawSprite(screenGraphics, 0, 16, 16,

						switchTiles[i][0] - gameState[52],

						switchTiles[i][1],

						switchTiles[i][2]);

					}
				}

				for (int i = 1; i < gameState[10] + 10; i++) {

					short[] sprite;
					// A slot freed last tick becomes free now.
					if ((sprite = sprites[i])[6] == -1)
						sprite[6] = 0;

					if (sprite[6] == 1) {
						if (sprite[12] != 0) {
							sprite[12]--;
						}

						// During the boss entry sprites are drawn but not updated.
						if (gameState[0] != STATE_BOSS_ENTRY) {

							updateSpriteAi(i);
							updateSprite(i);
							// A unit freed this tick notifies its links. A parent with flag 0x4000
							// whose child it was takes transition 13, and so does a child with
							// flag 0x2000 whose parent link points to it.
							if (sprite[6] == -1 && sprite[10] != 999) {
								short flags;
								if (((flags = spriteTemplates[sprites[sprite[10]][0]][23]) & 0x4000) != 0

								&& sprites[sprite[10]][11] == i) {
									sprites[sprite[10]][11] = 0;
									evolveUnit(sprite[10], 13);
								}
								if (((flags = spriteTemplates[sprites[sprite[11]][0]][23]) & 0x2000) != 0

								&& sprites[sprite[11]][10] == i) {
									sprites[sprite[11]][10] = 0;
									evolveUnit(sprite[11], 13);
								}
							}
						}

						if (sprite[6] == 1) {

							short type = sprite[0];

							int frame = 0;
							// Flag 0x20 gives frames 0, 1, 2, 1 across four quarters of the 2 *
							// period tick cycle; with period 8, ticks 0-3 show frame 0, 4-7 frame
							// 1, 8-11 frame 2 and 12-15 frame 1. Without the flag, frame 1 shows
							// in the first half and frame 0 in the second.
							if ((spriteTemplates[sprite[0]][23] & 0x20) != 0) {

								if (sprite[9] >= spriteTemplates[type][8] / 2) {

									frame = 1;
								}

								if (sprite[9] >= spriteTemplates[type][8] / 2 << 1) {

									frame = 2;
								}

								if (sprite[9] >= spriteTemplates[type][8] / 2 * 3) {

									frame = 1;
								}
							} else {
								if (sprite[9] < spriteTemplates[type][8]) {

									frame = 1;
								}
							}
							// A flashing sprite is drawn only on even counts. On odd counts,
							// sprites 32 to 47 px wide and at least 32 tall show hit-spark frame
							// 32 of sheet 7, centred on them, instead.
							if (sprite[12] % 2 == 0) {
								if ((spriteTemplates[type][22] & 0x2000) != 0) {

									// Flag 0x2000 draws the sprite mirrored.
									drawMode = 2;
								}

								drawSprite(screenGraphics,

								spriteTemplates[type][6],

								spriteTemplates[type][2],

								spriteTemplates[type][3],

								sprite[3] - gameState[52],

								sprite[4] - spriteTemplates[type][3],

								spriteTemplates[type][7] + frame);

								drawMode = 0;

							}
							else if (spriteTemplates[type][2] >= 32

								&& spriteTemplates[type][3] >= 32

								&& spriteTemplates[type][2] <= 64)

							{

								if (spriteTemplates[type][2] < 48
										&& sprites[i][12] > 0)
								{

									drawSprite(screenGraphics,

									7, 32, 32,

									sprites[i][3]

									+ spriteTemplates[type][2] / 2 - 16

									- gameState[52],

									sprites[i][4]

									- spriteTemplates[type][3] / 2

									- 16, 32);

								}
							}

							screenGraphics.setClip(0, 0, 240, 240);
						}

					}

				}

				// Hero control runs unless the drop-in is on or gameState[12] freezes controls.
				if (gameState[0] != STATE_DROP_IN && gameState[12] == 0) {
					if (gameState[7] != 0) {
						gameState[7]--;
					}
					if (gameState[47] != 0) {
						gameState[47]--;
					}

					// Input is ignored while either timer is 15 or more, which is the first 5 of
					// the 20 hurt ticks.
					if (gameState[7] < 15 && gameState[47] < 15) {
						if (gameState[0] != STATE_BOSS_ENTRY && sprites[0][5] > 0) {

							// Weapon 5 charge: chargeLevel rises toward 20 while held, is held at
							// 10 when ammo is under 40, and drops to 0 when ammo is under 20.
							// Releasing fires 30/31 for 4 ammo below 10, 32/33 for 12 from 10, or
							// 34/35 for 28 at 20; the odd types face left.
							if (chargeLevel != 0) {

								if (chargeLevel < 20) {

									chargeLevel++;

									if (chargeLevel > 10 && ammo[5] < 40) {

										chargeLevel = 10;
									} else if (ammo[5] < 20) {

										chargeLevel = 0;
									}
								}

								if (checkFlagBit(keyFire) == -1

								&& checkFlagBit(keyFireAlt) == -1

								&& checkFlagBit(keyFireAlt2) == -1

								&& gameState[19] == 5)

								{

									int shot = 0;

									if (chargeLevel >= 10 && ammo[5] >= 20) {

										if (chargeLevel >= 20 && ammo[5] >= 40) {

											if (chargeLevel >= 20) {

												shot = 34;

												ammo[5] -= 28;
											}

										} else {

											shot = 32;

											ammo[5] -= 12;
										}

									} else {

										shot = 30;

										ammo[5] -= 4;

									}

									if (gameState[22] == 0) {

										if (chargeLevel < 10) {

											shot = 31;

										} else if (chargeLevel < 20) {

											shot = 33;

										} else if (chargeLevel >= 20) {

											shot = 35;
										}
									}

									int slot;
									// No free slot: the charge is lost and the tick ends.
									if ((slot = findFreeSlot()) == -1 || shot == 0) {

										chargeLevel = 0;

										gameState[16]++;

										return;

									}

									sprites[slot][0] = (short) shot;

									sprites[slot][6] = 1;

									sprites[slot][3] = (short) (sprites[0][3]
											+ spriteTemplates[shot][4] + gameState[52]);

									sprites[slot][4] = (short) (sprites[0][4]
											+ spriteTemplates[shot][5]);

									sprites[slot][5] = 0;

									sprites[slot][7] = 0;

									sprites[slot][8] = 0;

									sprites[slot][9] = 0;

									sprites[slot][10] = 0;

									gameState[6] = 5;

									stepCount = 0;

									chargeLevel = 0;

									gameState[16]++;

									playMusic(12, 1);

								}

							}

							// Weapon 6 with a shield out: a direction throws it from beside the
							// hero, up as 37, down 38, left 40, right 39.
							if (gameState[19] == 6 && shieldSlot != 0) {

								if (checkFlagBit(keyUp) != 0

								&& checkFlagBit(keyUpAlt) != 0) {

									if (checkFlagBit(keyDown) != 0

									&& checkFlagBit(keyDownAlt) != 0) {

										if (checkFlagBit(keyLeft) != 0

										&& checkFlagBit(keyLeftAlt) != 0) {

											if (checkFlagBit(keyRight) == 0

											|| checkFlagBit(keyRightAlt) == 0) {

												sprites[shieldSlot][6] = -1;

												shieldSlot = 0;

												spawnSprite(

												(short) (sprites[0][3] - 16
														+ gameState[52]),

												(short) (sprites[0][4] + 8), 39);

												chargeLevel = 0;

											}

										} else {

											sprites[shieldSlot][6] = -1;

											shieldSlot = 0;

											spawnSprite(

											(short) (sprites[0][3] - 16
													+ gameState[52]),

											(short) (sprites[0][4] + 8), 40);

											chargeLevel = 0;

										}

									} else {

										sprites[shieldSlot][6] = -1;

										shieldSlot = 0;

										spawnSprite(

										(short) (sprites[0][3] - 16
												+ gameState[52]),

										(short) (sprites[0][4] + 8), 38);

										chargeLevel = 0;

									}

								} else {

									sprites[shieldSlot][6] = -1;

									shieldSlot = 0;

									spawnSprite(

									(short) (sprites[0][3] - 16
											+ gameState[52]),

									(short) (sprites[0][4] + 8), 37);

									chargeLevel = 0;

								}

								if (shieldSlot == 0) {
									playMusic(13, 1);
								}

							}

							// Fires on a new press outside the clear sequence, with live shots
							// below maxShots for the weapon, and with no time stop, charge or
							// shield running.
							if ((checkFlagBit(keyFire) == 0

							|| checkFlagBit(keyFireAlt) == 0

							|| checkFlagBit(keyFireAlt2) == 0)

							&& gameState[15] == 0 && gameState[6] < 14

							&& gameState[0] != STATE_BOSS_DEFEATED

							&& maxShots[gameState[19]] > gameState[16]

							&& timeStop == 0 && chargeLevel == 0

							&& shieldSlot == 0 && gameState[24] == 0) {

								int fired = 0;

								int shot = 0;

								// Per weapon: the shot type (the left-facing one when
								// gameState[22] is 0) and the ammo cost. Weapon 1 fires nothing
								// here.
								if (gameState[19] == 0)

								{

									shot = 10;

									if (gameState[22] == 0) {

										shot = 11;

									}

									fired = 1;

									playMusic(10, 1);

								}

								if (gameState[19] == 2 && ammo[2] > 0) {

									shot = 12;

									if (gameState[22] == 0) {

										shot = 15;

									}

									ammo[2] -= 4;

									fired = 1;

									playMusic(10, 1);

								}

								if (gameState[19] == 3 && ammo[3] > 0) {

									shot = 18;

									if (gameState[22] == 0) {

										shot = 22;

									}

									ammo[3] -= 8;

									fired = 1;

									playMusic(11, 1);

									// Weapon 3 adds 2 here plus 1 below, using 3 of the maxShots
									// allowance per shot.
									gameState[16] += 2;

								}

								if (gameState[19] == 4 && ammo[4] > 0) {

									shot = 26;

									if (gameState[22] == 0) {

										shot = 27;

									}

									ammo[4]--;

									fired = 1;

									playMusic(10, 1);

								}

								if (gameState[19] == 5 && ammo[5] > 0) {

									chargeLevel++;

								}

								if (gameState[19] == 6 && ammo[6] > 0) {

									shot = 36;

									ammo[6] -= 8;

									fired = 1;

									playMusic(13, 1);

								}

								// Weapon 7 aims with the arrows: up 41, up-right 45, up-left 47,
								// down 42, down-right 46, down-left 48. It fires only while the
								// hero's y is 0 or more.
								if (gameState[19] == 7 && ammo[7] > 0

								&& sprites[0][4] >= 0)

								{

									shot = 43;

									if (gameState[22] == 0) {

										shot = 44;

									}

									if (checkFlagBit(keyUp) == 0

									|| checkFlagBit(keyUpAlt) == 0)

									{

										shot = 41;

										if (checkFlagBit(keyRight) == 0

										|| checkFlagBit(keyRightAlt) == 0) {

											shot = 45;

										}

										if (checkFlagBit(keyLeft) == 0

										|| checkFlagBit(keyLeftAlt) == 0) {

											shot = 47;

										}

									}

									if (checkFlagBit(keyDown) == 0

									|| checkFlagBit(keyDownAlt) == 0)

									{

										shot = 42;

										if (checkFlagBit(keyRight) == 0

										|| checkFlagBit(keyRightAlt) == 0) {

											shot = 46;

										}

										if (checkFlagBit(keyLeft) == 0

										|| checkFlagBit(keyLeftAlt) == 0) {

											shot = 48;

										}

									}

									ammo[7] -= 2;

									fired = 1;

									playMusic(14, 1);

								}

								// Weapon 8 spawns no projectile; it starts the timeStop effect,
								// which drains ammo[8] over time.
								if (gameState[19] == 8 && ammo[8] > 0) {

									timeStop = 1;

									playMusic(15, 1);

								}

								if (gameState[19] == 9 && ammo[9] > 0) {

									shot = 50;

									if (gameState[22] == 0) {

										shot = 51;

									}

									ammo[9] -= 8;

									fired = 1;

								}

								if (gameState[19] == 10 && ammo[10] > 0) {

									shot = 64;

									if (gameState[22] == 0) {

										shot = 65;

									}

									ammo[10] -= 8;

									fired = 1;

									playMusic(10, 1);

								}

								// Weapon 11 costs nothing when fired; its platform spends ammo[11]
								// while alive (see updateSprite).
								if (gameState[19] == 11 && ammo[11] > 0) {

									shot = 66;

									if (gameState[22] == 0) {

										shot = 68;

									}

									fired = 1;

									playMusic(10, 1);

								}

								// A fired shot: clamp ammo at 0, set the latch, and remember the
								// shield and platform slots. The shot is placed at the hero's map
								// position plus its template offsets.
								if (fired == 1) {

									if (ammo[gameState[19]] < 0) {

										ammo[gameState[19]] = 0;

									}

									gameState[15] = 1;

									int slot;
									if ((slot = findFreeSlot()) == -1
											|| shot == 0) {

										return;

									}

									if (gameState[19] == 6) {

										shieldSlot = slot;

									}

									if (gameState[19] == 11) {

										platformSlot = slot;

									}

									sprites[slot][3] =

											(short) (sprites[0][3]

													+ spriteTemplates[shot][4]

													+ gameState[52]);

									sprites[slot][4] =

											(short) (sprites[0][4]

													+ spriteTemplates[shot][5]);

									// A shot fired while climbing starts 4 px higher.
									if (climbing != 0) {

										sprites[slot][4] -= 4;

									}

									sprites[slot][0] = (short) shot;

									sprites[slot][6] = 1;

									sprites[slot][5] = 0;

									sprites[slot][7] = 0;

									sprites[slot][8] = 0;

									sprites[slot][9] = 0;

									sprites[slot][10] = 0;

									gameState[6] = 5;

									stepCount = 0;

									gameState[16]++;

								}

							}

							// Up: grab a ladder at the hero's column, or 4 px right of it, and
							// snap x to it. While climbing, rise 4 px per tick; once the tile 8 px
							// higher is no ladder, stand on top and stop climbing.
							if (checkFlagBit(keyUp) == 0

							|| checkFlagBit(keyUpAlt) == 0)

							{

								if (climbing == 0) {

									if (sprites[0][4] >= 0) {

										if (isOpenTile(

										(sprites[0][4] / 16 + 3) * gameState[50]

										+ (sprites[0][3] + gameState[52]) / 16

										+ 1)

										== 0)

										{

											sprites[0][3] = (short) (sprites[0][3] / 16 << 4);

											climbing = 1;

											jumpState = 0;

											jumpStep = 0;

											stepCount = 0;

										}

										else if (isOpenTile(

										(sprites[0][4] / 16 + 3) * gameState[50]

										+ (sprites[0][3] + 4

										+ gameState[52]) / 16 + 1)

										== 0)

										{

											sprites[0][3] = (short) (sprites[0][3] / 16 + 1 << 4);

											climbing = 1;

											jumpState = 0;

											jumpStep = 0;

											stepCount = 0;

										}

									}

								} else {

									if (sprites[0][4] > -8) {

										if (isOpenTile(

										((sprites[0][4] - 8) / 16 + 3) * gameState[50]

										+ (sprites[0][3] + gameState[52]) / 16

										+ 1)

										== 0)

										{

											sprites[0][3] = (short) (sprites[0][3] / 16 << 4);

											sprites[0][4] -= 4;

											gameState[20] = 0;

											stepCount++;

										} else {

											sprites[0][4] = (short) ((sprites[0][4] - 8) / 16 << 4);

											climbing = 0;

											stepCount = 0;

										}

									}

								}

							}

							// Down: on a ladder, descend 4 px, letting go into a fall when the
							// tile below is not a ladder. On the ground, grab a ladder below the
							// feet and move 16 px down onto it.
							if (checkFlagBit(keyDown) == 0

							|| checkFlagBit(keyDownAlt) == 0)

							{

								if (jumpState == 0) {

									if (climbing == 1) {

										if (sprites[0][4] < 220) {

											if (isOpenTile(

											((sprites[0][4] + 16) / 16 + 3) * gameState[50]

											+ (sprites[0][3] + 8

											+ gameState[52]) / 16

											+ 1)

											== 1)

											{

												stepCount++;

												climbing = 0;

												spriteTemplates[heroType][7] = 0;

												sprites[0][4] =

														(short) (sprites[0][4] / 8 << 3);

												stepCount = 0;

												jumpState = 2;

												gameState[6] = 0;

												updatePlayerFrame();

											} else {

												sprites[0][4] += 4;

												stepCount++;

											}

										} else {

											sprites[0][4] += 4;

											stepCount++;

										}

									} else {

										if (isOpenTile(

										((sprites[0][4] + 16) / 16 + 3) * gameState[50]

										+ (sprites[0][3] + gameState[52]) / 16

										+ 1)

										== 0)

										{

											sprites[0][3] = (short) (sprites[0][3] / 16 << 4);

											climbing = 1;

											spriteTemplates[heroType][7] = 11;

											jumpState = 0;

											jumpStep = 0;

											sprites[0][4] += 16;

											gameState[20] = 0;

										}

										else if (isOpenTile(

										((sprites[0][4] + 16) / 16 + 3) * gameState[50]

										+ (sprites[0][3] + 8

										+ gameState[52]) / 16

										+ 1)

										== 0)

										{

											sprites[0][3] = (short) (sprites[0][3] / 16 + 1 << 4);

											climbing = 1;

											spriteTemplates[heroType][7] = 11;

											jumpState = 0;

											jumpStep = 0;

											sprites[0][4] += 16;

											gameState[20] = 0;

										}

									}

								}

							}

							// Jump on a new press: from the ground, start rising with x aligned to
							// 4 px. On a ladder with neither up nor down held, let go and fall
							// from step 5.
							if ((checkFlagBit(keyJump) == 0

							|| checkFlagBit(keyJumpAlt) == 0)

							&& jumpLatch == 0)

							{

								if (climbing == 0) {

									if (jumpState == 0)

									{

										jumpLatch = 1;

										jumpState = 1;

										if (sprites[0][3] % 4 != 0) {

											sprites[0][3] =

													(short) (sprites[0][3] / 4 << 2);

										}

									}

								} else {

									if (checkFlagBit(keyUp) == -1

									&& checkFlagBit(keyUpAlt) == -1

									&& checkFlagBit(keyDown) == -1

									&& checkFlagBit(keyDownAlt) == -1)

									{

										jumpState = 2;

										jumpStep = 5;

										climbing = 0;

										updatePlayerFrame();

									}

								}

							}

							// Jump released: end the rise and fall from step 0. On the ground,
							// movePlayer sets jumpState back to 0.
							if (checkFlagBit(keyJump) == -1

							&& checkFlagBit(keyJumpAlt) == -1

							&& climbing == 0)

							{

								jumpState = 2;

								jumpStep = 0;

							}

							// Walking: left wins over right, and changing direction restarts the
							// walk cycle. With neither held, the standing frame shows unless the
							// shot pose is on.
							if (climbing == 0) {

								if (checkFlagBit(keyLeft) != 0

								&& checkFlagBit(keyLeftAlt) != 0)

								{

									if (checkFlagBit(keyRight) != 0

									&& checkFlagBit(keyRightAlt) != 0)

									{

										if (gameState[6] == 0) {

											stepCount = 0;

											if (jumpState == 0)

											{

												spriteTemplates[heroType][7] = 0;

												if (gameState[22] == 0) {

													spriteTemplates[heroType][7] =

															21;
												}
											}
										} else {

											gameState[20] = 0;

										}

									} else {

										gameState[22] = 1;

										if (gameState[20] != 5) {

											stepCount = 0;
										}

										gameState[20] = 5;

									}

								} else {

									gameState[22] = 0;

									if (gameState[20] != 2) {

										stepCount = 0;
									}

									gameState[20] = 2;

								}

							} else {

								// On a ladder, left and right only turn the hero.
								if (checkFlagBit(keyLeft) == 0

								|| checkFlagBit(keyLeftAlt) == 0)

								{

									gameState[22] = 0;

								}

								if (checkFlagBit(keyRight) == 0

								|| checkFlagBit(keyRightAlt) == 0)

								{

									gameState[22] = 1;

								}

							}

						}

					} else if (gameState[22] == 0) {

						// Knocked back: the walk direction is opposite the facing.
						gameState[20] = 5;

					} else {

						gameState[20] = 2;

					}

					if (sprites[0][5] > 0) {

						// Tiles 18, 199 and 223 under the feet on levels 0 and 8 select jump row
						// 1, the higher arc.
						int surface = 0;

						int[] tiles;

						(tiles = new int[2])[0] =

								mapData[(sprites[0][4] / 16 + 4)

								* gameState[50]

								+ (sprites[0][3] + gameState[52]) / 16

								+ 1]

								& 0xFF;

						tiles[1] =

								mapData[(sprites[0][4] / 16 + 4)

								* gameState[50]

								+ (sprites[0][3] + 16 + gameState[52]) / 16

								+ 1]

								& 0xFF;

						if (gameState[4] == 0 || gameState[4] == 8) {

							if (tiles[0] == 18 || tiles[0] == 199 || tiles[0] == 223)

							{

								surface = 1;

							}

						}

						if (jumpState == 1) {

							int offset = 0;

							int headroom = 0;

							// An unaligned hero spans a second column, which is probed too.
							if (

							(sprites[0][3] + gameState[52]) % 16 != 0)

							{

								offset = 1;
							}

							// Near the top edge the index can leave the arrays; the catch then
							// ends the rise (jumpState 2) instead of aborting the tick.
							try {

								if (

								tileKinds[

								mapData[

								((sprites[0][4] - 4) / 16 + 2)

								* gameState[50]

								+ (sprites[0][3] + gameState[52]) / 16

								+ 1]

								& 0xFF]

								!= 1

								&&

								tileKinds[

								mapData[

								((sprites[0][4] - 4) / 16 + 2)

								* gameState[50]

								+ (sprites[0][3] + gameState[52]) / 16

								+ 1 + offset]

								& 0xFF]

								!= 1)

								{

									headroom = 1;

								}
							} catch (Exception exception1) {

								jumpState = 2;

							}

							// Head hit after the first step: snap below the ceiling, fall, and
							// remove the platform shot.
							if (headroom != 1 && jumpStep != 0) {

								sprites[0][4] = (short) (((sprites[0][4] - 4) / 16 << 4) + 14);

								jumpState = 2;

								if (platformSlot != 0) {

									clearSlot(platformSlot);

								}

							} else {

								if (jumpStep == 0 && headroom == 0) {

									sprites[0][4] -= 4;

								} else {

									sprites[0][4] -=

											moveOffsets[surface][jumpStep];

								}

								// jumpState 1 rises through moveOffsets until the last entry and
								// then switches to 2; in 0 or 2 jumpStep counts back down.
								if (jumpStep == moveOffsets[surface].length - 1) {

									jumpState = 2;

								} else {

									jumpStep++;

								}

							}

						}

						if (jumpState == 2 || jumpState == 0)

						{

							if (climbing == 0) {

								if (movePlayer() == 0) {

									sprites[0][4] +=

											moveOffsets[surface][jumpStep];

									sprites[0][3] = (short) (sprites[0][3] / 4 << 2);

								}

								if (jumpStep != 0) {

									jumpStep--;
								}

							}

						}

						if (gameState[0] != STATE_BOSS_ENTRY && climbing == 0) {

							scrollMap();

						}

						if (

						isGroundClear(sprites[0][3],

						sprites[0][4] + 16)

						== 0

						|| isGroundClear(sprites[0][3],

						sprites[0][4])

						== 0

						|| isGroundClear(sprites[0][3]

						+ 12, sprites[0][4] + 16)

						== 0

						|| isGroundClear(sprites[0][3]

						+ 12, sprites[0][4])

						== 0)

						{

							sprites[0][5] = 0;

						}

						if (exitFlags[0] != 0 && sprites[0][4] <= 0

						&& climbing == 1)

						{

							exitDirection = 1;

							gameState[0] = STATE_MAP_SCROLL;

							exitCounter = 0;

							nextMapLoaded = 0;

						}

						if (exitFlags[1] != 0 && sprites[0][4] >= 256) {

							exitDirection = 2;

							gameState[0] = STATE_MAP_SCROLL;

							exitCounter = 0;

							nextMapLoaded = 0;

						}

						if (exitFlags[2] != 0 && sprites[0][3] <= -8) {

							exitDirection = 3;

							gameState[0] = STATE_MAP_SCROLL;

							exitCounter = 0;

							nextMapLoaded = 0;

						}

						if (exitFlags[3] != 0 && sprites[0][3] >= 232) {

							exitDirection = 4;

							gameState[0] = STATE_MAP_SCROLL;

							exitCounter = 0;

							nextMapLoaded = 0;

						}

						if (sprites[0][4] >= 256 && exitDirection == 0

						&& climbing != 1)

						{

							sprites[0][5] = 0;

						}
					}

				} else {

					for (int i = 0; i < 6; i++) {

						particlePositions[i << 1] = randomInt(16);

						particlePositions[(i << 1) + 1] = randomInt(16);

						drawSprite(screenGraphics, 7, 16, 16,

						particlePositions[i << 1] << 4,

						particlePositions[(i << 1) + 1] << 4,

						55);
					}

					gameState[12]--;
					if (gameState[12] <= 0) {

						gameState[12] = 0;
					}
				}

				if (sprites[0][5] <= 0) {

					setTitles("", "");

					timeStop = 0;

					if (shieldSlot != 0) {

						clearSlot(shieldSlot);

						shieldSlot = 0;

					}

					if (gameState[17] == 0) {

						spawnSprite(

						(short) (sprites[0][3] + 4 + gameState[52]),

						(short) (sprites[0][4] + 4), 1);

						stopMusic();

						playMusic(6, 1);

						if (gameState[25] == 1 && gameState[3] >= 0) {

							gameState[3]--;
						}
					}

					gameState[17]++;

					if (gameState[17] >= 30) {

						setState(STATE_CONTINUE);

						gameState[2] = 0;

						gameState[33] = 0;

						if (gameState[25] == 1 && gameState[3] >= 0) {

							for (int i = 1; i < 12; i++) {

								ammo[i] = 80;

							}

							setState(STATE_DROP_IN);

							gameState[2] = 0;

							gameState[23] = 0;

							gameState[19] = 0;

							gameState[22] = 1;

							gameState[34] = 0;

							gameState[12] = 0;

							combo = 0;

							readyTimer = 30;

							chargeLevel = 0;

							gameState[7] = 0;

							sprites[0][5] = 20;

							// Respawn x is the low byte of startPosition[0].
							sprites[0][3] =

									(short) (startPosition[0] & 0xFF);

							sprites[0][4] = 0;

							spriteTemplates[sprites[0][0]][7] = 0;

							gameState[19] = 0;

							recolorHeroSheet(0);

							refreshEntities();

							for (int i = 0; i < mapData.length; i++) {

								mapData[i] = savedMapData[i];

							}

							return;

						}

					}

				}

				if (gameState[6] != 0) {

					gameState[6]--;

				}

				if (gameState[12] == 0)

				{

					updatePlayerFrame();

				}

			} catch (Exception exception2) {

				exception2.printStackTrace();

			}

		}

		if (timeStop != 0) {

			timeStop++;

			for (int i = 0; i < 6; i++) {

				particlePositions[i << 1] = randomInt(16);

				particlePositions[(i << 1) + 1] = randomInt(16);

				drawSprite(screenGraphics, 7, 16, 16,

				particlePositions[i << 1] << 4,

				particlePositions[(i << 1) + 1] << 4,

				55);

			}

			// timeStop runs 1..7; each time it reaches 8 it costs 4 ammo[8]. It stops only when
			// ammo[8] reaches exactly 0, e.g. 80 ammo lasts 20 cycles.
			if (timeStop == 8) {

				ammo[8] -= 4;

				timeStop = 1;

				if (ammo[8] == 0) {

					timeStop = 0;

				}

			}

		}

		if (gameState[14] == 0) {

			gameState[14] = 1;

		} else {

			gameState[14] = 0;

		}

		if (gameState[0] == STATE_DROP_IN) {

			drawSprite(screenGraphics, 2, 16, 16,

			sprites[0][3] + 8,

			sprites[0][4] - 32,

			44);

			drawSprite(screenGraphics, 2, 16, 16,

			sprites[0][3] + 8,

			sprites[0][4] - 16,

			44);

			// Descends 16 px per tick until y+48 reaches the low 12 bits of startPosition[1].
			if (sprites[0][4] + 48 < (startPosition[1] & 0xFFF)) {

				sprites[0][4] += 16;

			} else {

				sprites[0][4] += 16;

				gameState[0] = STATE_PLAYING;

				if ((mapData[0] & 0xFF) == 241) {

					gameState[0] = STATE_BOSS_ENTRY;

				}

			}

		} else if (sprites[0][5] > 0 && (gameState[7] % 2 == 0 || gameState[12] > 0))

		{

			drawSprite(screenGraphics, 4, 32, 32,

			sprites[0][3] - 8,

			sprites[0][4] - 32,

			spriteTemplates[heroType][7]);

		}

		if (readyTimer != 0 && readyTimer % 8 != 0) {

			drawWhiteTextCentered(screenGraphics, 112, "\u51c6\u5907!");

			setTitles("", "");
		}

		screenGraphics.setClip(0, 0, 240, 240);

		setRgbColor(screenGraphics, 255, 255, 255);

		screenGraphics.drawRect(16, 214, 82, 9);

		setRgbColor(screenGraphics, 0, 0, 0);

		screenGraphics.fillRect(17, 215, 81, 8);

		if (gameState[19] != 0) {

			setRgbColor(screenGraphics, 255, 255, 255);

			screenGraphics.drawRect(16, 228, 82, 9);

			setRgbColor(screenGraphics, 0, 0, 0);

			screenGraphics.fillRect(17, 229, 81, 8);

			if (gameState[19] == 5) {

				setRgbColor(screenGraphics, 255, 0, 0);

				screenGraphics.fillRect(18, 228, chargeLevel << 2, 10);

			}

			switch (gameState[19]) {

				case 2:

					setRgbColor(screenGraphics, 148, 150, 148);

					break;

				case 3:

					setRgbColor(screenGraphics, 0, 0, 255);

					break;

				case 4:

					setRgbColor(screenGraphics, 255, 0, 255);

					break;

				case 5:

					setRgbColor(screenGraphics, 255, 255, 0);

					break;

				case 6:

					setRgbColor(screenGraphics, 0, 130, 0);

					break;

				case 7:

					setRgbColor(screenGraphics, 156, 48, 0);

					break;

				case 8:

					setRgbColor(screenGraphics, 132, 0, 132);

					break;

				case 9:

					setRgbColor(screenGraphics, 255, 101, 0);

					break;

				case 10:

					setRgbColor(screenGraphics, 255, 0, 0);

					break;

				case 11:

					setRgbColor(screenGraphics, 255, 0, 0);

					break;

			}

			for (int i = 0; i < ammo[gameState[19]] / 4; i++) {

				screenGraphics.fillRect(18 + (i << 2), 230, 3, 6);

			}

		}

		setRgbColor(screenGraphics, 255, 231, 165);

		for (int i = 0; i < sprites[0][5]; i++) {

			screenGraphics.fillRect(18 + (i << 2), 216, 3, 6);

		}

		setRgbColor(screenGraphics, 255, 255, 255);

		for (int i = 0; i < sprites[0][5]; i++) {

			screenGraphics.fillRect(18 + (i << 2), 218, 3, 2);

		}

		if ((mapData[0] & 0xFF) == 241 && gameState[34] > 0) {

			setRgbColor(screenGraphics, 255, 255, 255);

			screenGraphics.drawRect(136, 214, 82, 9);

			setRgbColor(screenGraphics, 0, 0, 0);

			screenGraphics.fillRect(137, 215, 81, 8);

			for (int i = 0; i < gameState[34]; i++) {

				switch (gameState[4]) {

					case 0:

						setRgbColor(screenGraphics, 148, 150, 148);

						break;

					case 1:

						setRgbColor(screenGraphics, 0, 0, 255);

						break;

					case 2:

						setRgbColor(screenGraphics, 255, 0, 255);

						break;

					case 3:

						setRgbColor(screenGraphics, 255, 255, 0);

						break;

					case 4:

						setRgbColor(screenGraphics, 0, 130, 0);

						break;

					case 5:

						setRgbColor(screenGraphics, 156, 48, 0);

						break;

					case 6:

						setRgbColor(screenGraphics, 132, 0, 132);

						break;

					case 7:

						setRgbColor(screenGraphics, 255, 101, 0);

						break;

					case 8:

						if (gameState[5] < 11) {

							switch (gameState[5]) {

								case 2:

									setRgbColor(screenGraphics, 148, 150, 148);

									break;

								case 3:

									setRgbColor(screenGraphics, 0, 0, 255);

									break;

								case 4:

									setRgbColor(screenGraphics, 255, 0, 255);

									break;

								case 5:

									setRgbColor(screenGraphics, 255, 255, 0);

									break;

								case 6:

									setRgbColor(screenGraphics, 0, 130, 0);

									break;

								case 7:

									setRgbColor(screenGraphics, 156, 48, 0);

									break;

								case 8:

									setRgbColor(screenGraphics, 132, 0, 132);

									break;

								case 9:

									setRgbColor(screenGraphics, 255, 101, 0);

									break;

							}

						} else {

							setRgbColor(screenGraphics, 255, 0, 0);

						}

						break;

				}

				// reuses the outer index, so the bar is drawn once
				for (i = 0; i < gameState[34]; i++) {

					screenGraphics.fillRect(138 + (i << 2), 216, 3, 6);

				}

			}

		}

		// Only when every listed condition is idle does the tick fall through to reset heldKeys
		// and enter state 80, the same state pauseOnResume forces.
		if (gameState[0] != STATE_PLAYING && gameState[0] != STATE_BOSS_FIGHT || gameState[12] != 0

		|| gameState[16] != 0 || timeStop != 0

		|| checkFlagBit(keyPause) != 0 || sprites[0][5] <= 0

		|| readyTimer != 0 || chargeLevel != 0)

		{

			if (gameState[25] == 1) {

				if (scores[0] < 100)

				{

					drawBitmapText(screenGraphics, 4, "00000000");

					return;

				}

				if (scores[0] < 1000)

				{

					drawBitmapText(screenGraphics, 4,

					"00000" + scores[0]);

					return;

				}

				if (scores[0] < 10000)

				{

					drawBitmapText(screenGraphics, 4, "0000" + scores[0]);

					return;

				}

				if (scores[0] < 100000)

				{

					drawBitmapText(screenGraphics, 4, "000" + scores[0]);

					return;

				}

				if (scores[0] < 1000000)

				{

					drawBitmapText(screenGraphics, 4, "00" + scores[0]);

					return;

				}

				if (scores[0] < 10000000)

				{

					drawBitmapText(screenGraphics, 4, "0" + scores[0]);

					return;

				}

				drawBitmapText(screenGraphics, 4, "" + scores[0]);

			}

			return;
		}

		heldKeys = 0L;

		setState(STATE_PAUSE_MENU);

		gameState[2] = 0;
	}
   private int endingTicks;
   private int farDepth;
   private int midDepth;
   private int nearDepth;
   private int[] starX;
   private int[] starY;
   private int[] starZ;
   private int[] starScreenX;
   private int[] starScreenY;

   // Scrolls from the current map to the neighbouring one, one 16px strip per call.
   private void updateMapTransition() {
      try {
         this.jumpState = 0;
         this.combo = 0;
         // Runs once per transition. The previous width, scroll offset and map number are kept in
         // gameState[55], [56] and [54] before loadStageMap overwrites them.
         if(this.nextMapLoaded == 0) {
            this.timeStop = 0;
            this.gameState[55] = this.gameState[50];
            this.gameState[56] = this.gameState[52];
            this.gameState[54] = this.gameState[5];
            // exitDirection must be 1 to 4 here, since it picks one of the four exit bytes. The
            // byte minus one gives the map number within the level, so 24 gives 3. Values of 101
            // or more add 10, so 103 gives 12.
            this.gameState[5] = (this.exitFlags[this.exitDirection - 1] - 1) % 10;
            if(this.exitFlags[this.exitDirection - 1] - 1 >= 100) {
               this.gameState[5] = (this.exitFlags[this.exitDirection - 1] - 1) % 10 + 10;
            }

            this.loadStageMap((this.gameState[4] + 1) * 10 + this.gameState[5]);
            System.gc();
            if(this.gameState[50] == 17) {
               this.gameState[52] = 0;
            }

            if(this.gameState[54] > this.gameState[5]) {
               this.gameState[52] = this.gameState[50] - 17 << 4;
            }

            this.nextMapLoaded = 1;
         }

         // One 16px strip is drawn per call, so 15 calls cover the 240px screen. exitCounter has to
         // be 0 when the transition begins.
         if(this.exitCounter < 15) {
            this.prepareFill(this.bufferGraphics);
            switch(this.exitDirection) {
            case 1:
               this.bufferGraphics.setClip(0, 0, 240, 240);
               this.bufferGraphics.fillRect(0, 224 - (this.exitCounter << 4), 240, 16);
               this.screenGraphics.setClip(0, 0, 240, 240);

               // Screen tile (col, row) is mapData[(row + 4) * width + col + 1 + offset / 16], the
               // same shift switchTiles uses. Here the strip row is 14 - exitCounter, filled from
               // the bottom up.
               for(int i = 0; i < 15; ++i) {
                  this.drawSprite(this.bufferGraphics, 0, 16, 16, i << 4, 224 - (this.exitCounter << 4), this.mapData[(16 - this.exitCounter + 2) * this.gameState[50] + i + 1 + this.gameState[52] / 16] & 255);
               }

               ++this.exitCounter;
               this.drawImageIfPresent(this.screenGraphics, this.background, 0, 0 + (this.exitCounter << 4));
               this.drawImageIfPresent(this.screenGraphics, this.background, 0, -240 + (this.exitCounter << 4));
               this.drawSprite(this.screenGraphics, 4, 32, 32, this.sprites[0][3] - 8, this.sprites[0][4] + (this.exitCounter << 4) - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            case 2:
               this.bufferGraphics.setClip(0, 0, 240, 240);
               this.bufferGraphics.fillRect(0, this.exitCounter << 4, 240, 16);

               for(int i = 0; i < 15; ++i) {
                  this.drawSprite(this.bufferGraphics, 0, 16, 16, i << 4, this.exitCounter << 4, this.mapData[(this.exitCounter + 4) * this.gameState[50] + i + 1 + this.gameState[52] / 16] & 255);
               }

               ++this.exitCounter;
               this.drawImageIfPresent(this.screenGraphics, this.background, 0, 0 - (this.exitCounter << 4));
               this.drawImageIfPresent(this.screenGraphics, this.background, 0, 240 - (this.exitCounter << 4));
               this.drawSprite(this.screenGraphics, 4, 32, 32, this.sprites[0][3] - 8, this.sprites[0][4] - (this.exitCounter << 4) - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            case 3:
               // Columns are filled from the right: column 14 - exitCounter goes to x = 224 - 16 *
               // exitCounter.
               for(int i = 0; i < 15; ++i) {
                  this.drawSprite(this.bufferGraphics, 0, 16, 16, 224 - (this.exitCounter << 4), i << 4, this.mapData[(i + 4) * this.gameState[50] + (15 - this.exitCounter) + this.gameState[52] / 16] & 255);
               }

               ++this.exitCounter;
               this.drawImageIfPresent(this.screenGraphics, this.background, -240 + (this.exitCounter << 4), 0);
               this.drawImageIfPresent(this.screenGraphics, this.background, this.exitCounter << 4, 0);
               this.drawSprite(this.screenGraphics, 4, 32, 32, this.sprites[0][3] + (this.exitCounter << 4) - 8, this.sprites[0][4] - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            case 4:
               this.bufferGraphics.setClip(0, 0, 240, 240);
               this.bufferGraphics.fillRect(this.exitCounter << 4, 0, 16, 240);

               for(int i = 0; i < 15; ++i) {
                  this.drawSprite(this.bufferGraphics, 0, 16, 16, this.exitCounter << 4, i << 4, this.mapData[(i + 4) * this.gameState[50] + this.exitCounter + 1 + this.gameState[52] / 16] & 255);
               }

               ++this.exitCounter;
               this.drawImageIfPresent(this.screenGraphics, this.background, -this.exitCounter << 4, 0);
               this.drawImageIfPresent(this.screenGraphics, this.background, (-this.exitCounter << 4) + 240, 0);
               this.drawSprite(this.screenGraphics, 4, 32, 32, this.sprites[0][3] - (this.exitCounter << 4) - 8, this.sprites[0][4] - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            default:
               return;
            }
         }

         this.gameState[52] = 0;
         if(this.gameState[54] > this.gameState[5]) {
            this.gameState[52] = this.gameState[50] - 17 << 4;
         }

         if(this.exitDirection == 1) {
            this.sprites[0][4] = 240;
            this.jumpState = 0;
         }

         if(this.exitDirection == 2) {
            this.sprites[0][4] = 16;
         }

         if(this.exitDirection == 3) {
            this.sprites[0][3] = 224;
         }

         if(this.exitDirection == 4) {
            this.sprites[0][3] = 0;
         }

         this.exitDirection = 0;
         this.gameState[0] = STATE_PLAYING;
         if((this.mapData[0] & 255) == 241) {
            this.setTitles("", "");
            this.gameState[22] = 1;
            this.setState(STATE_BOSS_ENTRY);
            this.playMusic(27, -1);
            this.timeStop = 0;
            if(this.gameState[4] == 8) {
               if(this.gameState[5] < 10) {
                  this.loadSpriteWithPrefix(5, 15 + this.gameState[5] - 2);
               }

               if(this.gameState[5] == 11) {
                  System.gc();
                  this.loadSpriteWithPrefix(5, 8);
               }

               if(this.gameState[5] == 13) {
                  System.gc();
                  this.loadSpriteWithPrefix(5, 9);
               }

               if(this.gameState[5] == 15) {
                  System.gc();
                  this.loadSpriteWithPrefix(5, 10);
               }
            }
         }

         this.refreshEntities();
         this.gameState[57] = 0;

         // Collect the switchable tiles of the new map together with the tile each one toggles to.
         for(int i = 0; i < this.gameState[50] * this.gameState[51]; ++i) {
            int tile;
            if((tile = this.mapData[i] & 255) == 66 || tile == 67 || tile == 68 || tile == 69 || tile == 103 || tile == 227 || tile == 104 || tile == 228) {
               this.switchTiles[this.gameState[57]][0] = i % this.gameState[50] - 1 << 4;
               this.switchTiles[this.gameState[57]][1] = i / this.gameState[50] - 4 << 4;
               switch(tile) {
               case 66:
                  this.switchTiles[this.gameState[57]][2] = 67;
                  break;
               case 67:
                  this.switchTiles[this.gameState[57]][2] = 66;
                  break;
               case 68:
                  this.switchTiles[this.gameState[57]][2] = 232;
                  break;
               case 69:
                  this.switchTiles[this.gameState[57]][2] = 233;
                  break;
               case 103:
                  this.switchTiles[this.gameState[57]][2] = 106;
                  break;
               case 104:
                  this.switchTiles[this.gameState[57]][2] = 105;
                  break;
               case 227:
                  this.switchTiles[this.gameState[57]][2] = 106;
                  break;
               case 228:
                  this.switchTiles[this.gameState[57]][2] = 229;
                  break;
               default:
                  break;
               }

               ++this.gameState[57];
            }
         }

         if(this.jumpStep > this.moveOffsets[0].length) {
            this.jumpStep = this.moveOffsets[0].length - 1;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Continue / quit screen shown after losing a life, and the level intro when gameState[0] is 100.
   private void updateContinueScreen() {
      this.stopMusic();
      try {
         if(this.gameState[2] == 0) {
            this.stopMusic();
            this.heldKeys = 0L;
            this.gameState[12] = 0;
            releaseStageSelectImages();
            System.gc();
            this.recolorHeroSheet(0);

            for(int i = 1; i < 12; ++i) {
               this.ammo[i] = 80;
            }

            this.gameState[33] = 0;
            this.bufferGraphics.setClip(0, 0, 240, 240);

            for(int row = 0; row < 15; ++row) {
               for(int col = 0; col < 15; ++col) {
                  this.drawSprite(this.bufferGraphics, 0, 16, 16, col << 4, row << 4, 225);
               }
            }

            setRgbColor(this.bufferGraphics, 0, 0, 255);
            this.bufferGraphics.fillRect(48, 56, 144, 128);
            this.drawSprite(this.bufferGraphics, 2, 16, 16, 40, 48, 36);
            this.drawSprite(this.bufferGraphics, 2, 16, 16, 184, 48, 37);
            this.drawSprite(this.bufferGraphics, 2, 16, 16, 40, 176, 39);
            this.drawSprite(this.bufferGraphics, 2, 16, 16, 184, 176, 38);

            for(int i = 0; i < 8; ++i) {
               this.drawSprite(this.bufferGraphics, 2, 16, 16, (i << 4) + 56, 48, 40);
               this.drawSprite(this.bufferGraphics, 2, 16, 16, (i << 4) + 56, 176, 42);
            }

            for(int i = 0; i < 7; ++i) {
               this.drawSprite(this.bufferGraphics, 2, 16, 16, 40, i * 16 + 64, 43);
               this.drawSprite(this.bufferGraphics, 2, 16, 16, 184, i * 16 + 64, 41);
            }

            if(this.gameState[0] == STATE_WEAPON_GET) {
               if(this.gameState[4] != 1 && this.gameState[4] != 3) {
                  this.bufferGraphics.setColor(255, 255, 255);
                  this.bufferGraphics.drawString(this.menuLabels[85], 120, 80, 17);
                  // Level names are every third entry from menuLabels[22], so level 2 uses menuLabels[28].
                  this.bufferGraphics.drawString(this.menuLabels[22 + this.gameState[4] * 3], 120, 104, 17);
               } else {
                  this.bufferGraphics.setColor(255, 255, 255);
                  this.bufferGraphics.drawString(this.menuLabels[85], 120, 60, 17);
                  this.bufferGraphics.drawString(this.menuLabels[22 + this.gameState[4] * 3], 120, 84, 17);
               }

               setRgbColor(this.bufferGraphics, 0, 0, 0);
               this.bufferGraphics.fillRect(104, 136, 61, 16);
               if(this.gameState[4] == 1) {
                  this.bufferGraphics.setColor(255, 255, 255);
                  this.bufferGraphics.drawString(this.menuLabels[49], 120, 108, 17);
                  this.bufferGraphics.fillRect(104, 160, 61, 16);
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 160, 60);
               }

               if(this.gameState[4] == 3) {
                  this.bufferGraphics.setColor(255, 255, 255);
                  this.bufferGraphics.drawString(this.menuLabels[46], 120, 108, 17);
                  this.bufferGraphics.fillRect(104, 160, 61, 16);
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 160, 59);
               }

               if(this.gameState[4] == 0) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 51);
               }

               if(this.gameState[4] == 1) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 52);
               }

               if(this.gameState[4] == 2) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 53);
               }

               if(this.gameState[4] == 3) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 54);
               }

               if(this.gameState[4] == 4) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 55);
               }

               if(this.gameState[4] == 5) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 56);
               }

               if(this.gameState[4] == 6) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 57);
               }

               if(this.gameState[4] == 7) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 80, 136, 58);
               }
            } else if(this.gameState[3] >= 0) {
               if(this.gameState[25] < 10) {
                  this.drawSprite(this.bufferGraphics, 2, 16, 16, 96, 120, 45);
                  this.drawBitmapTextAt(this.bufferGraphics, 112, 120, "x" + this.gameState[3]);
                  this.bufferGraphics.setColor(255, 255, 255);
                  this.bufferGraphics.drawString(this.menuLabels[62] + this.scores[0], 120, 160, 17);
               }

               this.bufferGraphics.setColor(255, 255, 255);
               this.bufferGraphics.drawString(this.menuLabels[63], 82, 90, 0);
               this.bufferGraphics.drawString(this.menuLabels[64], 82, 114, 0);
            } else {
               this.bufferGraphics.setColor(255, 255, 255);
               this.bufferGraphics.drawString(this.menuLabels[65], 120, 88, 17);
               this.bufferGraphics.drawString(this.menuLabels[62], 120, 122, 17);
               this.bufferGraphics.drawString("" + this.scores[0], 120, 152, 17);
            }

            this.gameState[2] = 1;
            this.setTitles("", "");
            this.heldKeys = 0L;
         }

         this.drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
         if(this.gameState[0] != STATE_WEAPON_GET) {
            if(this.gameState[3] >= 0) {
               if(this.checkFlagBit(this.keyUp) == 0 || this.checkFlagBit(this.keyUpAlt) == 0 || this.checkFlagBit(this.keyDown) == 0 || this.checkFlagBit(this.keyDownAlt) == 0) {
                  this.heldKeys = 0L;
                  if(this.gameState[33] == 0) {
                     this.gameState[33] = 1;
                  } else {
                     this.gameState[33] = 0;
                  }

                  this.playMusic(7, 1);
               }

               if(this.gameState[33] == 0) {
                  this.drawSprite(this.screenGraphics, 2, 16, 16, 64, 92, 49);
               }

               if(this.gameState[33] == 1) {
                  this.drawSprite(this.screenGraphics, 2, 16, 16, 64, 116, 49);
               }

               this.setTitles("选择", "");
            } else {
               this.setTitles("继续", "");
            }
         } else {
            this.gameState[33] = 1;
            ++this.gameState[2];
            // Progress bar of the level intro.
            if(this.gameState[2] >= 20 && this.gameState[2] < 40) {
               switch(this.gameState[4]) {
               case 0:
                  setRgbColor(this.bufferGraphics, 148, 150, 148);
                  break;
               case 1:
                  setRgbColor(this.bufferGraphics, 0, 0, 255);
                  break;
               case 2:
                  setRgbColor(this.bufferGraphics, 255, 0, 255);
                  break;
               case 3:
                  setRgbColor(this.bufferGraphics, 255, 255, 0);
                  break;
               case 4:
                  setRgbColor(this.bufferGraphics, 0, 130, 0);
                  break;
               case 5:
                  setRgbColor(this.bufferGraphics, 156, 48, 0);
                  break;
               case 6:
                  setRgbColor(this.bufferGraphics, 132, 0, 132);
                  break;
               case 7:
                  setRgbColor(this.bufferGraphics, 255, 101, 0);
                  break;
               default:
                  break;
               }

               this.bufferGraphics.fillRect(105 + (this.gameState[2] - 20) * 3, 137, 2, 14);
               if(this.gameState[4] == 1) {
                  setRgbColor(this.bufferGraphics, 255, 0, 0);
                  this.bufferGraphics.fillRect(105 + (this.gameState[2] - 20) * 3, 161, 2, 14);
               }

               if(this.gameState[4] == 3) {
                  setRgbColor(this.bufferGraphics, 255, 0, 0);
                  this.bufferGraphics.fillRect(105 + (this.gameState[2] - 20) * 3, 161, 2, 14);
               }
            }
         }

         if(this.checkFlagBit(8) == 0 || this.checkFlagBit(this.keyFire) == 0 || this.checkFlagBit(this.keyFireAlt) == 0 || this.checkFlagBit(this.keyFireAlt2) == 0 || this.checkFlagBit(-6) == 0 || this.gameState[0] == STATE_WEAPON_GET && this.gameState[2] == 70) {
            this.heldKeys = 0L;
            this.playMusic(5, 1);
            if(this.gameState[3] >= 0) {
               this.gameState[2] = 0;
               this.gameState[12] = 0;
               if(this.gameState[33] == 0) {
                  this.setState(STATE_DROP_IN);
                  this.gameState[2] = 0;
                  this.gameState[23] = 0;
                  this.gameState[19] = 0;
                  this.gameState[22] = 1;
                  this.gameState[34] = 0;
                  this.gameState[21] = 0;
                  this.combo = 0;
                  this.readyTimer = 30;
                  this.chargeLevel = 0;
                  this.gameState[7] = 0;
                  this.sprites[0][5] = 20;
                  this.sprites[0][3] = (short)(this.startPosition[0] & 4095);
                  this.sprites[0][4] = 0;
                  this.spriteTemplates[this.sprites[0][0]][7] = 0;

                  // mapData is restored from savedMapData, so tiles changed during play are reset.
                  for(int i = 0; i < this.mapData.length; ++i) {
                     this.mapData[i] = this.savedMapData[i];
                  }

                  this.gameState[19] = 0;
                  this.gameState[52] = 0;
                  this.recolorHeroSheet(0);
                  this.loadSprite(7);
                  this.refreshEntities();
               }

               if(this.gameState[33] == 1) {
                  this.setState(STATE_STAGE_SELECT);
                  this.gameState[2] = 0;
                  this.gameState[33] = 4;
                  System.gc();
               }
            } else {
               if(this.scores[0] > this.scores[1] && this.gameState[25] == 1) {
                  saveRecord(3, this.scores[0]);
               }

               this.gameState[2] = 236;
               this.setState(5);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Ending screen over a scrolling starfield.
   private void updateEndingScreen() {
      try {
         if(this.gameState[2] == 0) {
            this.endingTicks = 0;
            if(this.gameState[0] == STATE_ENDING) {
               System.gc();
               System.gc();
               System.gc();
               this.recolorHeroSheet(0);
               this.loadSpriteWithPrefix(5, 11);
               this.playMusic(31, -1);
            }

            this.centerX = 120;
            this.centerY = 120;
            this.starX = new int[200];
            this.starY = new int[200];
            this.starZ = new int[200];
            this.starScreenX = new int[200];
            this.starScreenY = new int[200];
            this.farDepth = 120;
            this.midDepth = 80;
            this.nearDepth = 40;

            for(int i = 0; i < 200; ++i) {
               this.starX[i] = Math.abs(this.random.nextInt()) % 240 - this.centerX;
               this.starY[i] = Math.abs(this.random.nextInt()) % 240 - this.centerY;
               this.starZ[i] = i + 1;
            }

            this.gameState[33] = 0;
            this.gameState[2] = 1;
            this.heldKeys = 0L;
         }

         if(this.gameState[0] == STATE_ENDING) {
            this.bufferGraphics.setClip(0, 0, 240, 240);
            this.bufferGraphics.setColor(0, 0, 0);
            this.bufferGraphics.fillRect(0, 0, 240, 240);
            this.drawImageIfPresent(this.bufferGraphics, this.images[5], 0, 0);
            this.setTitles("继续", "");
            if(this.checkFlagBit(8) != 0 && this.checkFlagBit(this.keyFire) != 0 && this.checkFlagBit(this.keyFireAlt) != 0 && this.checkFlagBit(this.keyFireAlt2) != 0 && this.checkFlagBit(-6) != 0) {
               this.bufferGraphics.setColor(255, 255, 255);
               this.bufferGraphics.drawString(this.menuLabels[83], 120, 136, 17);
               if(this.gameState[25] == 1) {
                  this.bufferGraphics.drawString(this.menuLabels[62] + this.scores[0], 120, 160, 17);
               }

               this.drawBitmapText(this.bufferGraphics, 192, this.menuLabels[0]);
               this.screenGraphics.setClip(0, 0, 240, 240);
               this.drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
               // The counter stops at 605, and exitCounter steps by 2 and wraps at 320.
               if(this.endingTicks < 605) {
                  ++this.endingTicks;
                  this.exitCounter += 2;
                  if(this.exitCounter >= 320) {
                     this.exitCounter = 0;
                     return;
                  }
               }

               return;
            }

            this.heldKeys = 0L;
            this.stopMusic();
            if(this.scores[0] > this.scores[1] && this.gameState[25] == 1) {
               saveRecord(3, this.scores[0]);
            }

            System.gc();
            this.setState(5);
            this.gameState[2] = 236;
            this.gameState[25] = 0;
            return;
         }

         this.screenGraphics.setClip(0, 0, 240, 240);
         this.screenGraphics.setColor(0, 0, 0);
         this.screenGraphics.fillRect(0, 0, 240, 240);

         // Move every star towards the viewer and project it; nearer stars are drawn brighter and bigger.
         for(int i = 0; i < 200; ++i) {
            this.starZ[i] -= 10;
            if(this.starZ[i] <= 0) {
               this.starZ[i] += 200;
            }

            this.starScreenX[i] = (this.starX[i] << 8) / this.starZ[i] + this.centerX;
            this.starScreenY[i] = (this.starY[i] << 8) / this.starZ[i] + this.centerY;
            if(this.starScreenX[i] > 0 && this.starScreenX[i] < 240 && this.starScreenY[i] > 0 && this.starScreenY[i] < 240) {
               if(this.starZ[i] > this.farDepth) {
                  this.screenGraphics.setColor(64, 64, 64);
                  this.screenGraphics.drawLine(this.starScreenX[i], this.starScreenY[i], this.starScreenX[i], this.starScreenY[i]);
               } else if(this.starZ[i] > this.midDepth) {
                  this.screenGraphics.setColor(144, 144, 144);
                  this.screenGraphics.fillRect(this.starScreenX[i], this.starScreenY[i], 2, 2);
               } else if(this.starZ[i] > this.nearDepth) {
                  this.screenGraphics.setColor(200, 200, 200);
                  this.screenGraphics.fillRect(this.starScreenX[i], this.starScreenY[i] + 1, 4, 2);
                  this.screenGraphics.fillRect(this.starScreenX[i] + 1, this.starScreenY[i], 2, 4);
               }
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   // Rebuilds image 4 from /4.png with the palette set number setid taken from /5.bin.
   private void recolorHeroSheet(int setid) {
      this.images[4] = null;
      System.gc();

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream(4000);
         DataInputStream pngStream = new DataInputStream(this.getClass().getResourceAsStream("/4.png"));

         int b;
         while((b = pngStream.read()) != -1) {
            out.write(b);
         }

         pngStream.close();
         this.pngBytes = out.toByteArray();
         out.reset();
         out.write("PLTE".getBytes());
         DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/5.bin"));
         if(setid != 0) {
            for(int i = 0; i < setid * 18; ++i) {
               paletteStream.read();
            }
         }

         while((b = paletteStream.read()) != -1) {
            out.write(b);
         }

         paletteStream.close();
         this.paletteBytes = this.crc.withChecksum(out.toByteArray(), 22);
         System.arraycopy(this.paletteBytes, 0, this.pngBytes, 37, 26);
         this.images[4] = Image.createImage(this.pngBytes, 0, this.pngBytes.length);
         this.paletteBytes = null;
         this.pngBytes = null;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Frees a sprite slot by writing -1 to sprites[slot][6] and entityDirty. shieldSlot and
    * platformSlot fall back to 0 if they referred to it. gameState[16] is decremented, never below
    * 0, when classifySprite is non-zero.
    */
   private void clearSlot(int slot) {
      this.sprites[slot][6] = -1;
      this.entityDirty[slot] = -1;
      if(slot == this.shieldSlot) {
         this.shieldSlot = 0;
      }

      if(slot == this.platformSlot) {
         this.platformSlot = 0;
      }

      if(classifySprite(this.sprites[slot][0]) != 0 && this.gameState[16] > 0) {
         this.gameState[16]--;
      }

   }

   private int findFreeSlot() {
      int i = 1;
      while(this.sprites[i][6] != 0 && this.sprites[i][6] != -1) {
         ++i;
         if(i == this.slotCount) {
            return -1;
         }
      }

      return i;
   }
	private int frameTicks = 0;
	private int fpsCounter;
	private int[] stageFlags = new int[12];

	private int cursorX;
	private int stateTimer;
	private int panelX = 56;
	private int panelStep = 2;
	private int panelY = 52;

	private void drawSprite(Graphics g, int spriteId, int frameW, int frameH,
			int posX, int posY, int frameIdx) {
		int clipH = frameH;
		int clipW = frameW;
		int srcX = frameIdx * frameW;
		int srcY = 0;
		int framePitch = 256;
		if (spriteId == 1)
			framePitch = 96;
		if (spriteId == 5)
			framePitch = 256;
		if (spriteId == 3)
			framePitch = 96;
		if (spriteId == 4)
			framePitch = 224;
		if (spriteId == 8)
			framePitch = 208;
		if (spriteId == 9)
			framePitch = 208;
		if (spriteId == 10)
			framePitch = 132;
		if (frameIdx >= framePitch / frameW) {
			srcY = frameIdx / (framePitch / frameW) * frameH;
			srcX = frameIdx % (framePitch / frameW) * frameW;
		}
		if (posX + frameW <= 0)
			clipW = posX + frameW;
		if (posY + frameH <= 0)
			clipH = posY + frameH;
		else if (posY + frameH >= 240)
			clipH = 240 - posY;
		if ((posX + frameW <= 0) || (posY + frameH <= 0) || (posX > 240)
				|| (posY > 240))
			return;
		try {
			if ((posX + frameW <= 1) || (posY + frameH <= 1) || (posX >= 240)
					|| (posY >= 240)) {
				g.setClip(0, 0, 1, 1);
				return;
			}
			g.setClip(0, 0, 240, 240);
			g.drawRegion(images[spriteId], srcX, srcY, clipW, clipH, drawMode,
					posX, posY, 0);
			return;
		} catch (Exception localException) {
		}
	}

	private void setTitles(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}

	private static Player createPlayer(String path) {
		Player player = null;
		try {
			InputStream in = path.getClass().getResourceAsStream(
					path);
			player = Manager.createPlayer(in, "audio/midi");
			if (player.getState() == Player.UNREALIZED)
				player.realize();
			if (player.getState() != Player.PREFETCHED)
				player.prefetch();
		} catch (Exception localException) {
		}
		return player;
	}

	private synchronized void playMusic(int trackID, int loopCount) {
		if (gameState[STAT_SOUND_OFF] == 1)
			return;
		if (gameState[STAT_SOUND_OFF] == 0) {
			if (trackID < 18 && gameState[0] != 5)
				return;
		}
		try {
			if ((currentTrack == trackID)&& (musicPlayer != null)&& (musicPlayer.getState() != Player.STARTED)) {
				musicPlayer.start();
				return;
			} else if (musicPlayer != null)
				stopMusic();
            musicPlayer = createPlayer(new StringBuffer().append("/")
                        .append(trackID).append (".mid")
                        .toString()); 
			
			if (musicPlayer != null) {
				musicPlayer.setLoopCount(loopCount);
				musicPlayer.start();
			}
			currentTrack = trackID;
		} catch (Exception localException) {
		}
	}

	private void stopMusic() {
		if (musicPlayer == null)
			return;
		try {
			if (musicPlayer.getState() == Player.STARTED)
				musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
			currentTrack = -1;
		} catch (Exception localException) {
		}
	}

	private void handleKeyLayoutKey(int keyCode) {
		if (((getGameAction(keyCode) == UP) || (getGameAction(keyCode) == DOWN))
				&& (gameState[13] == 0)) {
			gameState[13] = 3;
			if (gameState[33] == 0)
				gameState[33] = 1;
			else if (gameState[33] == 1)
				gameState[33] = 0;
			if (gameState[33] == 2)
				gameState[33] = 3;
			else if (gameState[33] == 3)
				gameState[33] = 2;
		}
		if (((getGameAction(keyCode) == LEFT) || (getGameAction(keyCode) == RIGHT))
				&& (gameState[13] == 0)) {
			gameState[13] = 3;
			if (gameState[33] == 0)
				gameState[33] = 2;
			else if (gameState[33] == 2)
				gameState[33] = 0;
			if (gameState[33] == 1)
				gameState[33] = 3;
			else if (gameState[33] == 3)
				gameState[33] = 1;
		}
		if (getGameAction(keyCode) == FIRE) {
			heldKeys = 0L;
			gameState[2] = 236;
			gameState[0] = 5;
			System.gc();
		}
	}

	public final void keyPressed(int keyCode) {
		if (askingSound) {
			if ((getGameAction(keyCode) == FIRE)
					|| (keyCode == -6)) {
				logoAnimating = true;
				soundAccepted = true;
				askingSound = false;
				saveRecord(1, 0);
				return;
			}
			if (keyCode == -7) {
				logoAnimating = true;
				soundAccepted = false;
				askingSound = false;
				gameState[STAT_SOUND_OFF] = 1;
				saveRecord(1, 1);
				return;
			}
			return;
		}

		if (gameState[0] == STATE_HELP) {
			if ((gameState[0] == STATE_HELP) && (keyCode == -7))
				gameState[0] = 5;
			return;
		}
		if (gameState[0] == STATE_ABOUT) {
			if ((gameState[0] == STATE_ABOUT) && (keyCode == -7))
				gameState[0] = 5;
			return;
		}

		if (gameState[0] == STATE_SETTINGS) {
			if (gameState[0] == STATE_SETTINGS) {
				if (keyCode == -7) {
					gameState[0] = 5;
					return;
				}
				if ((getGameAction(keyCode) == FIRE)
						|| (keyCode == -6)) {
					heldKeys = 0L;
					gameState[STAT_SOUND_OFF] -= 1;
					if (gameState[STAT_SOUND_OFF] == -1)
						gameState[STAT_SOUND_OFF] = 1;
					playMusic(5, 1);
					saveRecord(1, gameState[STAT_SOUND_OFF]);
				}
			}
			return;
		}

		if (gameState[0] == STATE_EXIT_CONFIRM) {
			if (gameState[0] == STATE_EXIT_CONFIRM) {
				if (keyCode == -7)
					gameState[0] = STATE_EXIT_SCENE;
				else if (keyCode == -6)
					gameState[0] = 5;
			}
			return;
		}
		if (gameState[0] == STATE_EXIT_SCENE) {
			if (gameState[0] == STATE_EXIT_SCENE) {
				if (keyCode == -6) {
					openGameUrl();
					midlet.notifyDestroyed();
				} else if (keyCode == -7)
					midlet.notifyDestroyed();
			}
			return;
		}
		if (gameState[0] == 5) {
			if ((keyCode == -7) && (gameState[2] == 238))
				gameState[0] = STATE_EXIT_CONFIRM;
			else if (((getGameAction(keyCode) == FIRE)
					|| (keyCode == -6))
					&& (gameState[2] <= 237)) {
				gameState[2] = 236;
			} else if (gameState[2] == 238) {
				if (getGameAction(keyCode) == UP) {
					heldKeys = 0L;
					if (gameState[25] >= 10) {
						if (gameState[25] == 10)
							gameState[25] = 12;
						else
							gameState[25] -= 1;
						playMusic(7, 1);
					}
				} else if (getGameAction(keyCode) == DOWN) {
					heldKeys = 0L;
					if (gameState[25] >= 10) {
						if (gameState[25] == 12)
							gameState[25] = 10;
						else
							gameState[25] += 1;
						playMusic(7, 1);
					}
				} else if (getGameAction(keyCode) == LEFT) {
					heldKeys = 0L;
					if ((gameState[25] == 10)
							|| (gameState[25] == 11)
							|| (gameState[25] == 12))
						;
					else if (gameState[25] != 0)
						gameState[25] -= 1;
					else
						gameState[25] = 6;
					if (gameState[25] >= 10) {
						if (gameState[25] == 10)
							gameState[25] = 12;
						else
							gameState[25] -= 1;
					}

					playMusic(7, 1);
				} else if (getGameAction(keyCode) == RIGHT) {
					heldKeys = 0L;
					if ((gameState[25] == 10)
							|| (gameState[25] == 11)
							|| (gameState[25] == 12))
						;
					else if (gameState[25] != 6)
						gameState[25] += 1;
					else
						gameState[25] = 0;
					if (gameState[25] >= 10) {
						if (gameState[25] == 12)
							gameState[25] = 10;
						else
							gameState[25] += 1;
					}

					playMusic(7, 1);
				} else if ((getGameAction(keyCode) == FIRE)
						|| (keyCode == -6)) {
					heldKeys = 0L;
					if (gameState[25] == 3) {
						gameState[0] = STATE_SETTINGS;
						gameState[2] = 236;
					} else if (gameState[25] == 0)
						gameState[25] = 10;
					else if (gameState[25] == 2)
						openGameUrl();
					else if (gameState[25] == 4)
						;
					else if (gameState[25] == 5) {
						gameState[0] = STATE_HELP;
						gameState[2] = 236;
					} else if (gameState[25] == 6) {
						gameState[0] = STATE_ABOUT;
						gameState[2] = 236;
					} else if (gameState[25] == 12) {
						gameState[25] = 0;
					} else if ((gameState[25] == 1)
							|| (gameState[25] == 10)
							|| (gameState[25] == 11)) {
						playMusic(5, 1);
						scores[0] = 0;
						gameState[11] = 0;
						gameState[2] = 239;
					}
				}
			}
			return;
		}

		if (gameState[0] == STATE_STAGE_SELECT) {
			if (keyCode == -7) {
				if ((scores[0] > scores[1])
						&& (gameState[25] == 1))
					saveRecord(3, scores[0]);
				System.gc();
				System.gc();
				setState(5);
				gameState[2] = 236;
				System.gc();
				gameState[25] = 0;
				System.gc();
				stopMusic();
			}
			if (gameState[2] == 17) {
				if ((getGameAction(keyCode) == UP)
						&& (gameState[33] > 2)) {
					heldKeys = 0L;
					gameState[33] -= 3;
					cursorBlink = 0;
					playMusic(7, 1);
				}
				if ((getGameAction(keyCode) == DOWN)
						&& (gameState[33] < 6)) {
					heldKeys = 0L;
					gameState[33] += 3;
					cursorBlink = 0;
					playMusic(7, 1);
				}
				if ((getGameAction(keyCode) == LEFT)
						&& (gameState[33] % 3 != 0)) {
					heldKeys = 0L;
					gameState[33] -= 1;
					cursorBlink = 0;
					playMusic(7, 1);
				}
				if ((getGameAction(keyCode) == RIGHT)
						&& (gameState[33] % 3 != 2)) {
					heldKeys = 0L;
					gameState[33] += 1;
					cursorBlink = 0;
					playMusic(7, 1);
				}
				if ((getGameAction(keyCode) == FIRE)
						|| (keyCode == -6)) {
					// Maps the cell to gameState[4]: cells 0..3 give 0..3, the centre cell 4 gives
					// 8, and cells 5..8 give 4..7.
					gameState[STAT_LEVEL] = gameState[33];
					if (gameState[33] > 4)
						gameState[STAT_LEVEL] = gameState[33] - 1;
					if (gameState[33] == 4)
						gameState[STAT_LEVEL] = 8;
					if (((gameState[33] == 4) && (gameState[45] == 0))
							|| (gameState[33] != 4)) {
						gameState[STAT_MAP] = 1;
						gameState[2] += 1;
						stopMusic();
						playMusic(5, 1);
					}
				}
			}
			return;
		}

		if (gameState[0] == STATE_KEY_LAYOUT) {
			handleKeyLayoutKey(keyCode);
			return;
		}
		if (keyCode == -1 || keyCode == -2 || keyCode == -3
				|| keyCode == -4 || keyCode == -5)
			heldKeys |= 1L << getGameAction(keyCode);
		else if ((keyCode == -6) && (gameState[0] != STATE_ENDING)
				&& (gameState[0] != STATE_CONTINUE))
			heldKeys |= 1152921504606846976L;
		else if (keyCode == -7)
			heldKeys |= 2305843009213693952L;
		else
			heldKeys |= (1L << keyCode);

	}

	public final void keyReleased(int keyCode) {
		if (gameState[0] != STATE_HELP && gameState[0] != STATE_ABOUT
				&& gameState[0] != STATE_EXIT_CONFIRM
				&& gameState[0] != STATE_EXIT_SCENE
				&& gameState[0] != 5 && gameState[0] != STATE_STAGE_SELECT
				&& gameState[0] != STATE_KEY_LAYOUT) {
		if (keyCode == -1 || keyCode == -2 || keyCode == -3
				|| keyCode == -4 || keyCode == -5)
			heldKeys &= ~(1L << getGameAction(keyCode));
		else if ((keyCode == -6) && (gameState[0] != STATE_ENDING)
				&& (gameState[0] != STATE_CONTINUE))
			heldKeys &= 0xefffffffffffffffL;
		else if (keyCode == -7)
			heldKeys &= 0xdfffffffffffffffL;
		else {
			heldKeys &= ~(1L << keyCode);
		}
		}
	}

	public final void showNotify() {
		if (gameState[0] == STATE_STAGE_SELECT)
			playMusic(28, -1);
		if (gameState[0] == STATE_BOSS_INTRO) {
			setState(STATE_BOSS_INTRO);
			gameState[2] = 0;
		}
		
		if (gameState[0] == STATE_MAP_SCROLL) {
			if ((gameState[STAT_SOUND_OFF] == 0) &&
					(sprites[0][5] > 0)) {
				if ((mapData[0] & 0xff) == 241)
					playMusic(27, -1);
				else
					playMusic(18 + gameState[4], -1);
			}
			pauseOnResume = true;
		}
		
		if (gameState[0] == STATE_CELL_BREAK) {
			if ((gameState[STAT_SOUND_OFF] == 0) &&
					(sprites[0][5] > 0)) {
				if ((mapData[0] & 0xff) == 241)
					playMusic(27, -1);
				else {
					playMusic(18 + gameState[4], -1);
				}
			}
			pauseOnResume = true;
		}

		if (gameState[0] == STATE_BOSS_DEFEATED)
			playMusic(30, 1);
		if (gameState[0] == STATE_FINAL_CLEAR)
			playMusic(30, 1);
		if (gameState[0] == STATE_ENDING)
			playMusic(31, -1);
	}

	public final void hideNotify() {
		if ((gameState[0] == STATE_PLAYING) || (gameState[0] == STATE_DROP_IN)
				|| (gameState[0] == STATE_BOSS_ENTRY) || (gameState[0] == STATE_BOSS_FIGHT)) {
			setState(STATE_PAUSE_MENU);
			gameState[2] = 0;
		}
		stopMusic();
	}

	private static void appendRecord(RecordStore store,
			int value) throws RecordStoreException {
		byte[] bytes = Integer.toString(0).getBytes();
		store.addRecord(bytes, 0, bytes.length);
	}

	private static void saveRecord(int id, int value) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					"rec", false);
			byte[] bytes = Integer.toString(value).getBytes();
			store.setRecord(id, bytes, 0,
					bytes.length);
			return;
		} catch (Exception localException) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception localException) {
			}
		}
	}

	private static int loadRecord(int id) {
		RecordStore store = null;
		try {
			store = RecordStore
					.openRecordStore("rec", false);
			return Integer.parseInt(new String(store.getRecord(id)));
		} catch (Exception localException) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception localException) {
			}
		}
		return -1;
	}

	private void loadSprite(int id) {
        try {
        	images[id] = Image
			.createImage(new StringBuffer().append("/").append(id)
					.append(".png").toString());
        } catch (Exception localException) {
        }
	}

	private void loadSpriteWithPrefix(int slot, int id) {
		try {
			images[slot] = Image
					.createImage("/" + id + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadGplusImages() {

		try {
			backgroundImage = Image.createImage("/gplus/bg.png");
			logoPieces = new Image[6];
			logoPieces[0] = Image.createImage("/gplus/logo0.png");
			logoPieces[1] = Image.createImage("/gplus/logo1.png");
			logoPieces[2] = Image.createImage("/gplus/logo2.png");
			logoPieces[3] = Image.createImage("/gplus/logo3.png");
			logoPieces[4] = Image.createImage("/gplus/logo4.png");
			logoPieces[5] = Image.createImage("/gplus/logo5.png");
			gplusLogo6 = Image.createImage("/gplus/logo6.png");
			gplusLogo7 = Image.createImage("/gplus/logo7.png");
		} catch (Exception localException) {
			System.out.println("there is a error when init gplus resource");
		}
	}

	private void openGameUrl() {
		try {
			int failed = 0;
			try {
				this.midlet.platformRequest(gameUrl);
			} catch (SecurityException e) {
				failed = 1;
			}
			if (failed == 0) {
				this.midlet.notifyDestroyed();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String gameUrl = "http://portal.example/go/games";

	private void drawWrappedText(Graphics g,
			String[] lines, int y, int linesPerPage,
			boolean scroll, int color, int outlineColor,
			boolean outline) {
		boolean enableOutline = false;
		int textColor = 16777215;
		int shadowColor = 16777215;
		boolean scrolling = true;
		int textStartY = 30;

		int lineCount;
		if ((lineCount = lines.length) == 0)
			return;

		// count the lines after wrapping
		int wrappedLines = 0;
		int wrapWidth = 240 - 2 * fontCharWidth;
		for (int line = 0; line < lineCount; line++) {
			int length = lines[line].length();
			int width = 0;
			for (int pos = 0; pos < length; pos++) {
				if (width > wrapWidth) {
					wrappedLines++;
					width = 0;
				}
				char c = lines[line].charAt(pos);
				width += font.charWidth(c);
			}
			wrappedLines++;
		}

		if (linesPerPage < wrappedLines) {
			// too many lines for the page: scroll them inside a clip area
			int lineHeight = fontHeight * linesPerPage;
			g.setClip(0, textStartY, 240, lineHeight);
			if (!scrolling)
				lineHeight = 0;
			int row = 0;
			for (int line = 0; line < lineCount; line++) {
				int length = lines[line].length();
				int start = 0;
				int width = 0;
				int count = 0;
				if (lines[line].equals("\n")) {
					drawText(g, "", 10, textStartY
							+ row * fontHeight
							- scrollOffset + lineHeight, 0);
					row++;
				} else {
					for (int pos = 0; pos < length; pos++) {
						if (width > wrapWidth) {
							drawOutlinedText(g, lines[line],
									start, count, 10, textStartY + row
											* fontHeight
											- scrollOffset + lineHeight,
									0, shadowColor, textColor, enableOutline);
							row++;
							start = pos;
							width = 0;
							count = 0;
						}
						char c = lines[line].charAt(pos);
						width += font.charWidth(c);
						count++;
					}
					drawOutlinedText(g, lines[line], start, count,
							10, textStartY + row
							* fontHeight - scrollOffset
							+ lineHeight, 0, shadowColor, textColor, enableOutline);
					row++;
				}
			}
			if (scrolling) {
				if (scrollOffset < wrappedLines
						* fontHeight + linesPerPage
						* fontHeight)
					scrollOffset += 1;
				else
					scrollOffset = 0;
			}
			g.setClip(0, 0, 240, 240);
			return;
		}

		int row = 0;
		for (int line = 0; line < lineCount; line++) {
			int length = lines[line].length();
			int start = 0;
			int width = 0;
			int count = 0;
			if (lines[line].equals("\n")) {
				drawText(g, "", 10, textStartY
						+ row * fontHeight, 0);
				row++;
			} else {
				for (int pos = 0; pos < length; pos++) {
					if (width > wrapWidth) {
						drawOutlinedText(g, lines[line],
								start, count, 10, textStartY + row
										* fontHeight, 0, shadowColor,
								textColor, enableOutline);
						row++;
						start = pos;
						width = 0;
						count = 0;
					}
					char c = lines[line].charAt(pos);
					width += font.charWidth(c);
					count++;
				}
				drawOutlinedText(g, lines[line], start, count,
						10, textStartY + row
						* fontHeight, 0, shadowColor, textColor,
						enableOutline);
				row++;
			}
		}
	}

	private static void drawOutlinedText(Graphics g,
			String s, int start, int length, int x,
			int y, int anchor, int shadowColor, int textColor,
			boolean outline) {
		if (outline) {
			g.setColor(shadowColor);
			g.drawSubstring(s, start, length,
					x, y - 1, 0);
			g.drawSubstring(s, start, length,
					x, y + 1, 0);
			g.drawSubstring(s, start, length,
					x - 1, y, 0);
			g.drawSubstring(s, start, length,
					x + 1, y, 0);
		}
		g.setColor(textColor);
		g.drawSubstring(s, start, length,
				x, y, 0);
	}

	private static void drawText(Graphics g,
			String s, int x, int y, int anchor) {
		g.drawString(s, x, y, 0);
	}

	/**
	 * 0 while the key's bit is set in heldKeys (held), -1 otherwise.
	 */
	private int checkFlagBit(int key) {
		return (heldKeys & 1L << key) != 0 ? 0 : -1;
	}

	private int randomInt(int n) {
		return (random.nextInt() >>> 1) % n;
	}

	private static void setRgbColor(Graphics g, int r, int gr, int b) {
		g.setColor(r, gr, b);
	}

	private static void drawImageIfPresent(Graphics g, Image img, int x, int y) {
		if (img != null) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawWhiteText(Graphics g, int x, int y, String s) {
		g.setColor(16777215);
		g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawWhiteTextCentered(Graphics g, int y, String s) {
		drawWhiteText(g, 120, y, s);
	}

	private static void drawOutlinedText(Graphics g, int x, int y, String s) {
		drawOutlinedText(g, s, 0, s.length(), x, y, 0, 0, 16777215, true);
	}

	/**
	 * Bitmap font: glyph i of menuLabels[88] is 8x8 frame i of sheet 2.
	 */
	private void drawBitmapTextAt(Graphics g, int x, int y, String s) {
		for (int i = 0; i < s.length(); i++) {
			int glyph = menuLabels[88].indexOf(s.charAt(i));
			if (glyph > 0) {
				drawSprite(g, 2, 8, 8, x + (i << 3), y, glyph);
			}
		}
	}

	private void drawBitmapText(Graphics g, int y, String s) {
		drawBitmapTextAt(g, 120 - (s.length() << 2), y, s);
	}

	/**
	 * A 48x48 stage-select cell; style 1 is the cursor drawn over it.
	 */
	private static void drawStageCell(Graphics g, int x, int y, int style) {
		g.setClip(0, 0, 240, 240);
		if (style == 0) {
			g.setColor(0);
			g.fillRect(x, y, 48, 48);
			g.setColor(148, 150, 148);
		} else {
			g.setColor(255, 255, 0);
		}
		g.drawRect(x, y, 47, 47);
		g.drawRect(x + 1, y + 1, 45, 45);
	}

	// Colour of the blank strips around the tiles.
	private static void prepareFill(Graphics g) {
		g.setColor(0);
	}

	/**
	 * Draws the visible tiles into the buffer: screen row r is map row r + 4, screen column c is
	 * map column c + 1 + gameState[52] / 16.
	 */
	private void renderLevel() {
		prepareFill(bufferGraphics);
		bufferGraphics.setClip(0, 0, 240, 240);
		bufferGraphics.fillRect(0, 0, 240, 240);
		for (int r = 0; r < 15; r++) {
			for (int c = 0; c < 16; c++) {
				drawSprite(bufferGraphics, 0, 16, 16, (c << 4) - gameState[52] % 16, r << 4,
						mapData[(r + 4) * gameState[50] + c + 1 + gameState[52] / 16] & 255);
			}
		}
	}

	/**
	 * 0 where the hero's point (screen x, y) lies on a deadly tile (/4.bin value 3).
	 */
	private int isGroundClear(int x, int y) {
		int index = (y / 16 + 2) * gameState[50] + (x + gameState[52]) / 16 + 1;
		if (index >= 0 && index < mapData.length && tileKinds[mapData[index] & 255] == 3) {
			return 0;
		}
		return 1;
	}

	/**
	 * 0 where mapData[index] is a ladder tile (/4.bin value 2).
	 */
	private int isOpenTile(int index) {
		return tileKinds[mapData[index] & 255] == 2 ? 0 : 1;
	}

	/**
	 * 1 while the hero stands on a blocking tile, on the top of a ladder or on a platform of weapon
	 * 10 or 11 (types 63 to 69), snapped onto it, carried by its dx and ready to jump; 0 while it
	 * falls.
	 */
	private int movePlayer() {
		int x = sprites[0][3] + gameState[52];
		int y = sprites[0][4];
		int row = (y / 16 + 4) * gameState[50];
		if (y >= 0 && (isFloor(row + x / 16 + 1) || isFloor(row + (x + 12) / 16 + 1))) {
			sprites[0][4] = (short) (y / 16 << 4);
			jumpState = 0;
			return 1;
		}
		for (int i = 1; i < gameState[10] + 10; i++) {
			short top = (short) (sprites[i][4] - spriteTemplates[sprites[i][0]][3]);
			if (sprites[i][6] == 1 && sprites[i][0] >= 63 && sprites[i][0] <= 69
					&& y >= top && y <= top + 14 && x + 12 >= sprites[i][3]
					&& x <= sprites[i][3] + spriteTemplates[sprites[i][0]][2]) {
				sprites[0][4] = top;
				sprites[0][3] += spriteTemplates[sprites[i][0]][0];
				jumpState = 0;
				return 1;
			}
		}
		jumpState = 2;
		return 0;
	}

	// A blocking tile, or a ladder tile with no ladder above it.
	private boolean isFloor(int index) {
		return tileKinds[mapData[index] & 255] == 1
				|| isOpenTile(index) == 0 && isOpenTile(index - gameState[50]) == 1;
	}

	/**
	 * Sets the hero's frame: 0 standing right, 21 standing left, then walking (+1..+3), jumping
	 * (+4) and shooting (+5, +6 in the air); 11 climbing, 12 shooting on a ladder. The hurt frame
	 * stays while the hit lasts.
	 */
	private void updatePlayerFrame() {
		if (gameState[7] > 15) {
			return;
		}
		int frame = gameState[22] == 0 ? 21 : 0;
		if (climbing != 0) {
			frame = 11;
		} else if (jumpState != 0) {
			frame += 4;
		} else if (checkFlagBit(keyLeft) == 0 || checkFlagBit(keyLeftAlt) == 0
				|| checkFlagBit(keyRight) == 0 || checkFlagBit(keyRightAlt) == 0) {
			frame += 1 + stepCount / 2 % 3;
			stepCount++;
		}
		if (gameState[6] != 0) {
			frame = climbing != 0 ? 12 : frame - frame % 21 + (jumpState != 0 ? 6 : 5);
		}
		spriteTemplates[sprites[0][0]][7] = (short) frame;
	}

	/**
	 * A new active sprite of the given type at map x, y in a free slot; nothing when none is free.
	 */
	private void spawnSprite(short x, short y, int type) {
		int slot;
		if ((slot = findFreeSlot()) != -1) {
			entityDirty[slot] = 0;
			for (int field = 7; field < 14; field++) {
				sprites[slot][field] = 0;
			}
			sprites[slot][0] = (short) type;
			sprites[slot][1] = (short) gameState[4];
			sprites[slot][2] = (short) gameState[5];
			sprites[slot][3] = x;
			sprites[slot][4] = y;
			sprites[slot][5] = (short) attackTable[spriteTemplates[type][9] * 15];
			sprites[slot][6] = 1;
			if (gameState[10] < slot) {
				gameState[10] = slot;
			}
		}
	}

	/**
	 * 1 for the hero's own shots, types 10 to 69, else 0.
	 */
	private static int classifySprite(short type) {
		return type >= 10 && type <= 69 ? 1 : 0;
	}

	/**
	 * 1 where the two sprites' boxes (x to x + width, y - height to y) overlap; slot 0 keeps x in
	 * screen space.
	 */
	private int spritesOverlap(int a, int b) {
		int ax = sprites[a][3] + (a == 0 ? gameState[52] : 0);
		int bx = sprites[b][3] + (b == 0 ? gameState[52] : 0);
		short[] ta = spriteTemplates[sprites[a][0]];
		short[] tb = spriteTemplates[sprites[b][0]];
		return ax < bx + tb[2] && bx < ax + ta[2] && sprites[a][4] - ta[3] < sprites[b][4]
				&& sprites[b][4] - tb[3] < sprites[a][4] ? 1 : 0;
	}

	/**
	 * A boss at health 0 dies in a burst and the stage-clear count (state 140) starts.
	 */
	private void handleSpriteDeath(short slot) {
		if (sprites[slot][5] <= 0 && (255 & mapData[0]) == 241 && gameState[0] != STATE_BOSS_DEFEATED) {
			sprites[slot][5] = 0;
			clearSlot(slot);
			spawnSprite(sprites[slot][3], sprites[slot][4], 1);
			playMusic(1, 1);
			setState(STATE_BOSS_DEFEATED);
		}
	}

	// Drops the stage-select sheets; the stage select loads them again.
	private void releaseStageSelectImages() {
		images[3] = null;
		images[10] = null;
	}

	// The chosen slot's name and two lines about it, at the foot of the pause menu's panel.
	private static void drawInfoPanel(Graphics g, String name, String line1, String line2) {
		drawWhiteTextCentered(g, 182, name);
		drawWhiteTextCentered(g, 196, line1);
		drawWhiteTextCentered(g, 210, line2);
	}
}
