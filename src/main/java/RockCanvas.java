import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that drives itself from run(): a splash, an intro animation paced by
 * levelLayout, a one-time load of binary tables, then a repaint loop that never ends.
 */
final class RockCanvas extends FullCanvas implements Runnable {

	private short[] entityData;
	private int counter;

	public long elapsedTime; 
	/**
	 * Shared state slots by index; 28 and 29 hold the screen size, 36 and 37 the origin of the
	 * 240x240 play area, 8 and 9 the sprite template table size.
	 */
	public int[] gameState = new int[59];
	private int cursorY;
	private int fireLatch;
	private int ammo2;
	private int combo;
	private int[] cellFlags;
	private int[] scores;
	private int[] ammo;
	private int frameIndex;
	private int exitCounter;
	private int menuIndex;
	private int keyUp;
	private int defaultStride;
	private int initialHealth;
	private int initialTimer;
	private int columnCount;
	private int keyDownB;
	private int keyAltC;
	private int keyNum6;
	private int keyPause;
	private int keyBackspace;
	private int keyFire;
	private int keyFire2;
	private int keyAction;
	private int keyActionAlt;

	private short[] entityDirty;
	private short[][] spriteTemplates;
	private short[][] sprites;
	private Image backBufferImage;
	private Graphics screenGraphics;
	private Graphics bufferGraphics;
	private Graphics offscreenGraphics;
	private Random random = new Random();

	private int cooldown;
	private short[] bonusValues;
	private int[] enemyTypes;
	private int[] enemyFrames;
	private int[] enemyStates;
	private int[][] slotTable;
	private int centerX;
	private int centerY;
	private int cameraX;
	private int cameraY;
	private int[] stageScores;
	private int[] hitCounts;
	private int[] missCounts;
	private int[] bonusTimers;
	private int[] enemyHealth;
	private int[] particlePositions;
	private String[] menuLabels;

	private Image titleImage;
	private Image bottomImage;
	private Image logoImage;
	private Image levelImage;
	private Image bgImage;
	private Image exitBackground;
	private Image[] digitImages;
	private Image gplusLogo6;
	private Image gplusLogo7;
	private Image backgroundImage;
	private static boolean confirmed = false;
	private static boolean confirmFlag = true;
	private static boolean showSplash = true;
	private static boolean animating = true;
	private static String scoreUrl = "http://portal.example/gamecms/go/jpgd";
	private static boolean uploadPending = false;
	private int offsetX;
	private int offsetY;
	private Player musicPlayer;
	private int[][] levelLayout;
	private byte fontCharWidth;
	private byte fontHeight;

	public RockCanvas(MIDlet app) {
		ammo2 = 0;
		combo = 0;
		cellFlags = new int[40];
		scores = new int[2];
		ammo = new int[12];
		keyUp = 1;
		defaultStride = 50;
		initialHealth = 6;
		initialTimer = 56;
		columnCount = 2;
		// 52, 53, 54 and 48 equal the MIDP key codes for the 4, 5, 6 and 0 keys.
		keyDownB = 52;
		keyAltC = 5;
		keyNum6 = 54;
		keyPause = 61;
		keyBackspace = 8;
		keyFire = 53;
		keyFire2 = -5;
		keyAction = 48;
		keyActionAlt = 48;
		mapData = new byte[1400];
		backBuffer = new byte[1400];
		exitFlags = new byte[4];
		spawnCount = 0;
		pauseTicks = 0;
		activeSlot = 0;
		cooldown = 0;
		bonusValues = new short[2];
		slotTable = new int[100][3];
		particlePositions = new int[12];
		// Looked up by position, so every entry, including the empty ones, must keep its index.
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
		bgImage = null;
		exitBackground = null;
		lastFrameTime = 0L;
		musicPlayer = null;
		currentTrack = -1;
		int as[] = { 
				35, 88, 140 
			};

		moveSpeeds = (new int[] { 
				16, 14, 5, 1, -3, -2, 2 
			});
		int ai[] = { 
				16, 12, 2, -8, -12  
			};
		jumpSpeeds = (new int[] { 
				18, 15, -2, 0  
			});
		// intro animation frames; column 6 is the delay in milliseconds
		levelLayout = (new int[][] {
				{ 
					2, moveSpeeds[6], 0, moveSpeeds[6], 1, moveSpeeds[6], 500             
				}, { 2, moveSpeeds[2], 0, moveSpeeds[2], 1, moveSpeeds[2], frameDelay  }, 
				{ 2, moveSpeeds[1], 0, moveSpeeds[1], 1, moveSpeeds[1], frameDelay }, 
				{ 2, moveSpeeds[0], 0, moveSpeeds[0], 1, moveSpeeds[0], frameDelay, 2 },
				{ -1, jumpSpeeds[0], -1, jumpSpeeds[0], -1, jumpSpeeds[0], frameDelay  }, 
				{ -1, jumpSpeeds[0],  5, jumpSpeeds[0], -1, jumpSpeeds[0],  frameDelay  }, 
				{ -1, jumpSpeeds[0],  5, jumpSpeeds[1], -1, jumpSpeeds[0],  frameDelay  }, 
				{ -1, jumpSpeeds[0],  5, jumpSpeeds[2], -1, jumpSpeeds[0],  frameDelay  }, 
				{ -1, jumpSpeeds[0],  5, jumpSpeeds[3], -1, jumpSpeeds[0],  frameDelay  }, 
				{ -1, jumpSpeeds[0],  5, jumpSpeeds[0], -1, jumpSpeeds[0],  frameDelay  }, 
				{ -1, jumpSpeeds[0],  5, jumpSpeeds[1],  5, jumpSpeeds[0],  frameDelay, 1  }, 
				{ -1, jumpSpeeds[0],  5, jumpSpeeds[2],  5, jumpSpeeds[1], frameDelay },
				{  5, jumpSpeeds[0],  5, jumpSpeeds[3],  5, jumpSpeeds[2], frameDelay },
				{  5, jumpSpeeds[1],  5, jumpSpeeds[0],  5, jumpSpeeds[3], frameDelay },
				{  5, jumpSpeeds[2],  5, jumpSpeeds[1],  5, jumpSpeeds[0], frameDelay }, 
				{  5, jumpSpeeds[3],  5, jumpSpeeds[2],  5, jumpSpeeds[1], frameDelay }, 
				{  5, jumpSpeeds[0],  5, jumpSpeeds[3],  5, jumpSpeeds[2], frameDelay },
				{  5, jumpSpeeds[1],  5, jumpSpeeds[0],  5, jumpSpeeds[3], frameDelay }, 
				{  5, jumpSpeeds[2],  2, moveSpeeds[0],  5, jumpSpeeds[0], frameDelay  }, 
				{  5, jumpSpeeds[3],  2, moveSpeeds[1],  5, jumpSpeeds[1], frameDelay  }, 
				{  5, jumpSpeeds[0],  2, moveSpeeds[2],  5, jumpSpeeds[2], frameDelay  }, 
				{  5, jumpSpeeds[1],  2, moveSpeeds[3],  5, jumpSpeeds[3], frameDelay  }, 
				{  5, jumpSpeeds[2],  2, moveSpeeds[4],  5, jumpSpeeds[0], frameDelay  }, 
				{  5, jumpSpeeds[3],  2, moveSpeeds[5],  5, jumpSpeeds[1], frameDelay },
				{  3, moveSpeeds[0],  2, moveSpeeds[6],  5, jumpSpeeds[2], frameDelay }, 
				{  3, moveSpeeds[1],  2, moveSpeeds[6],  5, jumpSpeeds[3], frameDelay  }, 
				{  3, moveSpeeds[2],  2, moveSpeeds[6],  5, jumpSpeeds[0], frameDelay  }, 
				{  3, moveSpeeds[3],  2, moveSpeeds[6],  5, jumpSpeeds[1], frameDelay },
				{  3, moveSpeeds[4],  2, moveSpeeds[6],  5, jumpSpeeds[2], frameDelay }, 
				{  3, moveSpeeds[5],  2, moveSpeeds[6],  5, jumpSpeeds[3], frameDelay },
				{  4, moveSpeeds[0],  2, moveSpeeds[6],  3, moveSpeeds[6], frameDelay },
				{ 4, moveSpeeds[1], 2, moveSpeeds[6], 3, moveSpeeds[6], frameDelay }, {
					4, moveSpeeds[2], 2, moveSpeeds[6], 3, moveSpeeds[6], frameDelay  }, { 4, moveSpeeds[6], 2, moveSpeeds[6], 3, moveSpeeds[6], 1000  }
		});
		// Field initializers run before the constructor body, so font is already set here. The
		// byte cast wraps any value above 127.
		fontCharWidth = (byte) font.charWidth('\u4f60');
		fontHeight = (byte) font.getHeight();
		midlet = app;
		backBufferImage = Image.createImage(240, 240);
		offscreenGraphics = backBufferImage.getGraphics();
		gameState[49] = 80;
		gameState[0] = 300;
		gameState[28] = getWidth();
		gameState[29] = getHeight();
		// Centers the 240x240 area, leaving 25 pixels at the bottom. A 176x208 screen gives 0 for
		// width 240, otherwise (176-240)/2 = -32 and (208-25-240)/2 = -28, because integer
		// division truncates toward zero.
		gameState[36] = (gameState[28] - 240) / 2;
		gameState[37] = ((gameState[29] - 25) - 240) / 2;
		// One try for every resource, so the first failure leaves all later images and the player
		// null.
		try {
			logoImage = Image.createImage("/gplus/logo.png");
			levelImage = Image.createImage("/gplus/level.png");
			bgImage = Image.createImage("/gplus/soundask.png");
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
				saveRecord(4, 4092);
			}
			recordstore.closeRecordStore();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	public final void run() {
		try {
		// The flag is static, so the 2-second splash shows once per class load.
		if(showSplash) {
			repaint();
			serviceRepaints();
			Thread.sleep(2000);
			showSplash = false;
		}
		// Repaints back to back with no sleep until animating turns false.
		while(animating) {
			repaint();
			serviceRepaints();
		}
		while(confirmFlag) {
			// Sound starts or its player is dropped only on the first intro frame. Exceptions are
			// swallowed so the intro goes on.
			if(levelIndex == 0) {
				try {
					if(confirmed) {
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
			// Waits the row's column 6 delay before moving to the next row.
			Thread.sleep(levelLayout[levelIndex][6]);
			levelIndex++;
			// Tops the wait up so that at least frameDelay ms lie between consecutive frame
			// timestamps.
			if(lastFrameTime != 0L) {
				long l1;
				if((l1 = System.currentTimeMillis() - lastFrameTime) < (long) frameDelay) {
					Thread.sleep((long) frameDelay - l1);
				}
			}
			lastFrameTime = System.currentTimeMillis();
			// levelIndex is static, so after the last row the intro does not play again in this
			// class load.
			if(levelIndex >= levelLayout.length) {
				confirmFlag = false;
			}
		}
		} catch(Exception e) {}
		gameState[0] = 0;
		gameState[2] = 0;
		if(gameState[0] == 0) {
			setState(5);
			gameState[2] = 0;
			System.gc();
			Object obj1 = null;
			try {
				// Two header shorts are skipped before the attack bytes.
				DataInputStream attackStream = new DataInputStream(getClass().getResourceAsStream("/1.bin"));
				attackTable = new byte[3200 / 4];
				attackStream.readShort();
				attackStream.readShort();
				attackStream.read(attackTable);
				attackStream.close();
				attackStream = new DataInputStream(getClass().getResourceAsStream("/4.bin"));
				paletteData = new byte[256];
				for (int i = 0; i < 256; ++i)
					paletteData[i] = (byte)attackStream.read();
				attackStream.close();
				attackStream = new DataInputStream(getClass().getResourceAsStream("/3.bin"));
				// Room for 3680/4 = 920 shorts. A header with s1 * counter above 920 throws. The
				// catch below then leaves the later tables unloaded.
				entityData = new short[3680 / 4];
				counter = attackStream.readShort();
				short s1 = attackStream.readShort();
				for (int i = 0; i < s1 * counter; i++) {
					entityData[i] = attackStream.readShort();
				}
				attackStream.close();
				// One row more than the header count, each of 14 shorts.
				sprites = new short[counter + 1][14];
				entityDirty = new short[counter + 1];
				attackStream = new DataInputStream(getClass().getResourceAsStream("/7.bin"));
				// Big-endian 16-bit value: bytes 0x01 and 0x2C give 300. A high byte of 0x80 or
				// more makes it negative, and building the array then throws.
				gameState[8] = (short)((short)(attackStream.read() << 8) | (short)attackStream.read());
				gameState[9] = (short)((short)(attackStream.read() << 8) | (short)attackStream.read());
				spriteTemplates = new short[gameState[8]][gameState[9]];
				for (int i = 0; i < gameState[8]; i++) {
					for (int j = 0; j < gameState[9]; j++) {
						spriteTemplates[i][j] = (short)((short)(attackStream.read() << 8) | (short)attackStream.read());
					}
				}
				attackStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
			loadSprite(2);
		}
		// Caps the frame rate at one repaint per 100 ms (about 10 fps). A frame that takes 100 ms
		// or more runs the next one at once. Exceptions are swallowed, so the loop never exits.
		while(true) {
			try {
				long l3 = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				long l1;
				if((l1 = System.currentTimeMillis() - l3) < 100L) {
					Thread.sleep(100L - l1);
				}
			} catch (Exception e) {
				
			}
		}
	}


	private Image image;
	private MIDlet midlet;
	private Image[] images = new Image[11];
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
	private int[] cueTable = {3, 1, 2, 1, 4, 1, 1, 3, 1, 1, 3, 1};
	private String[] robotNames = {"\u6ce1\u6ce1\u4eba", "\u7a7a\u6c14\u4eba", "\u6025\u901f\u4eba", "\u55b7\u706b\u4eba",
			"\u5927\u6811\u4eba", "\u91d1\u5c5e\u4eba", "\u95ea\u5149\u4eba", "\u7535\u94bb\u4eba",
			"\u5a01\u5229\u535a\u58eb"};
	private Font font = Font.getFont(0, 0, 8);
	private int frameCount = 0;
	private int[] moveSpeeds;
	private int[] jumpSpeeds;
	private String message;
	private String message2;
	private byte[] mapData;
	private int blinkCount = 0;
	private int frameIndex2;
	private byte[] backBuffer;
	private byte bank;
	private int drawMode;
	private Crc32Appender decoder = new Crc32Appender();
	private int tempValue;
	private byte[][] mapFiles;
	private byte[] paletteData;
	private int keyCode;
	private int spawnCount;
	private int pauseTicks;
	private int activeSlot;
	private int spawnTimer;
	private int resetTimer;
	private byte[] exitFlags;
	private byte[] attackTable;
	private long lastFrameTime;
	private int currentTrack;
	private byte[] pngBytes;
	private byte[] paletteBytes;
	/**
	 * Static and read when levelLayout is built, so changing it after construction does not change
	 * the stored row delays. It still changes the top-up pacing in run().
	 */
	private static int frameDelay = 40;
	/**
	 * Static, so intro progress is shared by every instance and survives a new canvas.
	 */
	private static int levelIndex = 0;
}
