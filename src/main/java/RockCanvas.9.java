import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class RockCanvas extends FullCanvas implements Runnable {
	private int drawMode = 0;

	private byte fontHeight;
	private Image[] images = new Image[11];
	private byte[] mapData = new byte[1400];
	private byte[] backBuffer = new byte[1400];
	private int frameTicks = 0;
	private int fpsCounter;
	private byte fontCharWidth;

	private String message;
	private String message2;

	private Font font = Font.getFont(0, 0, 8);

	/**
	 * gameState[0] selects the screen that keyPressed dispatches on. gameState[0x1a] is the music
	 * setting: 1 silences everything, and 0 allows tracks below 18 only on screen 5.
	 */
	public int[] gameState = new int[59];
	private int[] scores = new int[2];
	private int[] stageFlags = new int[12];
	private short[][] sprites;

	private int cursorX;
	private int cursorY;
	private int stateTimer;
	private int frameIndex;
	private int panelX = 56;
	private int panelStep = 2;
	private int panelY = 52;

	private Image gplusLogo6;
	private Image gplusLogo7;
	private Image backgroundImage;
	private Image[] digitImages;
	private int scrollOffset;

	private static boolean confirmed = false;
	private static boolean confirmFlag = true;
	private static boolean animating = true;
	private static boolean demoMode = false;

	private MIDlet midlet;
	/**
	 * Despite its name, this is the bitmask of keys currently held; keyPressed sets bits and
	 * keyReleased clears them.
	 */
	public long elapsedTime;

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
		// framePitch is the sheet width for this sprite id. Frames wrap into rows: sheet 1 (96 px)
		// with 32 px frames holds 3 per row, so frame 4 reads from x=32, y=frameH.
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
			// At most one pixel is visible; a 1x1 clip is left and nothing is drawn.
			if ((posX + frameW <= 1) || (posY + frameH <= 1) || (posX >= 240)
					|| (posY >= 240)) {
				g.setClip(0, 0, 1, 1);
				return;
			}
			g.setClip(0, 0, 240, 240);
			// drawRegion throws if the source region leaves the image; such frames are skipped by
			// the catch.
			g.drawRegion(images[spriteId], srcX, srcY, clipW, clipH, drawMode,
					posX, posY, 0);
			return;
		} catch (Exception localException) {
		}
	}

	private void setTitles(String paramString1, String paramString2) {
		message = paramString1;
		message2 = paramString2;
	}

	private static Player createPlayer(String paramString) {
		Player localObject = null;
		try {
			// getClass() here is String's class; the leading "/" makes the resource path absolute
			// in the jar.
			InputStream i = paramString.getClass().getResourceAsStream(
					paramString);
			localObject = Manager.createPlayer(i, "audio/midi");
			// Realize (from UNREALIZED, 100) and prefetch (unless already PREFETCHED, 300) now, so
			// start() has little latency. Returns null if the resource or player cannot be
			// created.
			if (localObject.getState() == 100)
				localObject.realize();
			if (localObject.getState() != 300)
				localObject.prefetch();
		} catch (Exception localException) {
		}
		return localObject;
	}

	private Player musicPlayer = null;
	private int currentTrack = -1;

	/**
	 * Replaying the current track only resumes it when it is not already STARTED (400). A playing
	 * track is closed and reloaded from the beginning.
	 */
	private synchronized void playMusic(int trackID, int loopCount) {
		if (gameState[0x1a] == 1)
			return;
		if (gameState[0x1a] == 0) {
			if (trackID < 18 && gameState[0] != 5)
				return;
		}
		try {
			// A track that is already playing fails this test and is closed by stopMusic below,
			// then reloaded from the start.
			if ((currentTrack == trackID)&& (musicPlayer != null)&& (musicPlayer.getState() != 400)) {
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
			// Set even when loading failed, so the next call for this id retries through start()
			// only if the player exists.
			currentTrack = trackID;
		} catch (Exception localException) {
		}
	}

	private void stopMusic() {
		if (musicPlayer == null)
			return;
		try {
			// stop() only while STARTED (400). Resetting currentTrack forces the next playMusic to
			// reload.
			if (musicPlayer.getState() == 400)
				musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
			currentTrack = -1;
		} catch (Exception localException) {
		}
	}

	/**
	 * On screen 170, up/down flips bit 0 of gameState[33] (0<->1, 2<->3) and left/right flips bit
	 * 1 (0<->2, 1<->3). A move is accepted only while gameState[13] is 0; setting it to 3 blocks
	 * further moves until it is reset to 0.
	 */
	private void handleAction(int paramInt) {
		RockCanvas localObject = this;

		if (((localObject.getGameAction(paramInt) == 1) || (localObject
				.getGameAction(paramInt) == 6))
				&& (localObject.gameState[13] == 0)) {
			localObject.gameState[13] = 3;
			if (localObject.gameState[33] == 0)
				localObject.gameState[33] = 1;
			else if (localObject.gameState[33] == 1)
				localObject.gameState[33] = 0;
			if (localObject.gameState[33] == 2)
				localObject.gameState[33] = 3;
			else if (localObject.gameState[33] == 3)
				localObject.gameState[33] = 2;
		}
		if (((localObject.getGameAction(paramInt) == 2) || (localObject
				.getGameAction(paramInt) == 5))
				&& (localObject.gameState[13] == 0)) {
			localObject.gameState[13] = 3;
			if (localObject.gameState[33] == 0)
				localObject.gameState[33] = 2;
			else if (localObject.gameState[33] == 2)
				localObject.gameState[33] = 0;
			if (localObject.gameState[33] == 1)
				localObject.gameState[33] = 3;
			else if (localObject.gameState[33] == 3)
				localObject.gameState[33] = 1;
		}
		if (localObject.getGameAction(paramInt) == 8) {
			localObject.elapsedTime = 0L;
			localObject.gameState[2] = 236;
			localObject.gameState[0] = 5;
			System.gc();
		}
	}

	public final void keyPressed(int paramkeyState) {
		RockCanvas localObject = this;
		// First prompt: FIRE or -6 stores 0 in record 1, and -7 turns music off and stores 1. All
		// other keys are ignored until one of these is answered.
		if (animating) {
			if ((localObject.getGameAction(paramkeyState) == 8)
					|| (paramkeyState == -6)) {
				confirmFlag = true;
				confirmed = true;
				animating = false;
				saveRecord(1, 0);
				return;
			}
			if (paramkeyState == -7) {
				confirmFlag = true;
				confirmed = false;
				animating = false;
				localObject.gameState[0x1a] = 1;
				saveRecord(1, 1);
				return;
			}
			return;
		}

		int paramInt = paramkeyState;
		localObject = this;

		if (localObject.gameState[0] == 500) {
			if ((localObject.gameState[0] == 500) && (paramInt == -7))
				localObject.gameState[0] = 5;
			return;
		}
		if (localObject.gameState[0] == 510) {
			if ((localObject.gameState[0] == 510) && (paramInt == -7))
				localObject.gameState[0] = 5;
			return;
		}

		if (localObject.gameState[0] == 520) {
			if (localObject.gameState[0] == 520) {
				if (paramInt == -7) {
					localObject.gameState[0] = 5;
					return;
				}
				if ((localObject.getGameAction(paramInt) == 8)
						|| (paramInt == -6)) {
					localObject.elapsedTime = 0L;
					// Toggles the music setting: 1 becomes 0, and 0 becomes -1, which wraps to 1.
					// The new value is persisted in record 1.
					localObject.gameState[0x1a] -= 1;
					if (localObject.gameState[0x1a] == -1)
						localObject.gameState[0x1a] = 1;
					localObject.playMusic(5, 1);
					saveRecord(1, localObject.gameState[0x1a]);
				}
			}
			return;
		}

		if (localObject.gameState[0] == 550) {
			if (localObject.gameState[0] == 550) {
				if (paramInt == -7)
					localObject.gameState[0] = 551;
				else if (paramInt == -6)
					localObject.gameState[0] = 5;
			}
			return;
		}
		if (localObject.gameState[0] == 551) {
			if (localObject.gameState[0] == 551) {
				if (paramInt == -6) {
					localObject.openGameUrl();
					localObject.midlet.notifyDestroyed();
				} else if (paramInt == -7)
					localObject.midlet.notifyDestroyed();
			}
			return;
		}
		if (localObject.gameState[0] == 5) {
			if ((paramInt == -7) && (localObject.gameState[2] == 238))
				localObject.gameState[0] = 550;
			else if (((localObject.getGameAction(paramInt) == 8)
					|| (paramInt == -6))
					&& (localObject.gameState[2] <= 237)) {
				localObject.gameState[2] = 236;
			} else if (localObject.gameState[2] == 238) {
				if (localObject.getGameAction(paramInt) == 1) {
					localObject.elapsedTime = 0L;
					if (localObject.gameState[25] >= 10) {
						if (localObject.gameState[25] == 10)
							localObject.gameState[25] = 12;
						else
							localObject.gameState[25] -= 1;
						localObject.playMusic(7, 1);
					}
				} else if (localObject.getGameAction(paramInt) == 6) {
					localObject.elapsedTime = 0L;
					if (localObject.gameState[25] >= 10) {
						if (localObject.gameState[25] == 12)
							localObject.gameState[25] = 10;
						else
							localObject.gameState[25] += 1;
						localObject.playMusic(7, 1);
					}
				} else if (localObject.getGameAction(paramInt) == 2) {
					localObject.elapsedTime = 0L;
					if ((localObject.gameState[25] == 10)
							|| (localObject.gameState[25] == 11)
							|| (localObject.gameState[25] == 12))
						;
					else if (localObject.gameState[25] != 0)
						localObject.gameState[25] -= 1;
					else
						localObject.gameState[25] = 6;
					if (localObject.gameState[25] >= 10) {
						if (localObject.gameState[25] == 10)
							localObject.gameState[25] = 12;
						else
							localObject.gameState[25] -= 1;
					}

					localObject.playMusic(7, 1);
				} else if (localObject.getGameAction(paramInt) == 5) {
					localObject.elapsedTime = 0L;
					if ((localObject.gameState[25] == 10)
							|| (localObject.gameState[25] == 11)
							|| (localObject.gameState[25] == 12))
						;
					else if (localObject.gameState[25] != 6)
						localObject.gameState[25] += 1;
					else
						localObject.gameState[25] = 0;
					if (localObject.gameState[25] >= 10) {
						if (localObject.gameState[25] == 12)
							localObject.gameState[25] = 10;
						else
							localObject.gameState[25] += 1;
					}

					localObject.playMusic(7, 1);
				} else if ((localObject.getGameAction(paramInt) == 8)
						|| (paramInt == -6)) {
					localObject.elapsedTime = 0L;
					if (localObject.gameState[25] == 3) {
						localObject.gameState[0] = 520;
						localObject.gameState[2] = 236;
					} else if (localObject.gameState[25] == 0)
						localObject.gameState[25] = 10;
					else if (localObject.gameState[25] == 2)
						localObject.openGameUrl();
					else if (localObject.gameState[25] == 4)
						;
					else if (localObject.gameState[25] == 5) {
						localObject.gameState[0] = 500;
						localObject.gameState[2] = 236;
					} else if (localObject.gameState[25] == 6) {
						localObject.gameState[0] = 510;
						localObject.gameState[2] = 236;
					} else if (localObject.gameState[25] == 12) {
						localObject.gameState[25] = 0;
					} else if ((localObject.gameState[25] == 1)
							|| (localObject.gameState[25] == 10)
							|| (localObject.gameState[25] == 11)) {
						localObject.playMusic(5, 1);
						localObject.scores[0] = 0;
						localObject.gameState[11] = 0;
						localObject.gameState[2] = 239;
					}
				}
			}
			return;
		}

		if (localObject.gameState[0] == 50) {
			if (paramInt == -7) {
				// The score is kept in record 3 only when it beats scores[1] and menu entry 1 was
				// chosen.
				if ((localObject.scores[0] > localObject.scores[1])
						&& (localObject.gameState[25] == 1))
					saveRecord(3, localObject.scores[0]);
				System.gc();
				System.gc();
				localObject.setState(5);
				localObject.gameState[2] = 236;
				System.gc();
				localObject.gameState[25] = 0;
				System.gc();
				localObject.stopMusic();
			}
			// gameState[33] is a 3x3 grid cell 0..8. Vertical moves step by 3 within rows 0..2,
			// and horizontal moves stay within the column range 0..2.
			if (localObject.gameState[2] == 17) {
				if ((localObject.getGameAction(paramInt) == 1)
						&& (localObject.gameState[33] > 2)) {
					localObject.elapsedTime = 0L;
					localObject.gameState[33] -= 3;
					localObject.frameIndex = 0;
					localObject.playMusic(7, 1);
				}
				if ((localObject.getGameAction(paramInt) == 6)
						&& (localObject.gameState[33] < 6)) {
					localObject.elapsedTime = 0L;
					localObject.gameState[33] += 3;
					localObject.frameIndex = 0;
					localObject.playMusic(7, 1);
				}
				if ((localObject.getGameAction(paramInt) == 2)
						&& (localObject.gameState[33] % 3 != 0)) {
					localObject.elapsedTime = 0L;
					localObject.gameState[33] -= 1;
					localObject.frameIndex = 0;
					localObject.playMusic(7, 1);
				}
				if ((localObject.getGameAction(paramInt) == 5)
						&& (localObject.gameState[33] % 3 != 2)) {
					localObject.elapsedTime = 0L;
					localObject.gameState[33] += 1;
					localObject.frameIndex = 0;
					localObject.playMusic(7, 1);
				}
				if ((localObject.getGameAction(paramInt) == 8)
						|| (paramInt == -6)) {
					// Maps the cell to gameState[4]: cells 0..3 give 0..3, the centre cell 4 gives
					// 8, and cells 5..8 give 4..7. The cast binds before "- 1".
					localObject.gameState[4] = ((byte) localObject.gameState[33]);
					if (localObject.gameState[33] > 4)
						localObject.gameState[4] = ((byte) localObject.gameState[33] - 1);
					if (localObject.gameState[33] == 4)
						localObject.gameState[4] = 8;
					// The centre cell proceeds only while gameState[45] is 0. Every other cell
					// always proceeds.
					if (((localObject.gameState[33] == 4) && (localObject.gameState[45] == 0))
							|| (localObject.gameState[33] != 4)) {
						localObject.gameState[5] = 1;
						localObject.gameState[2] += 1;
						localObject.stopMusic();
						localObject.playMusic(5, 1);
					}
				}
			}
			return;
		}

		if (localObject.gameState[0] == 170) {
			localObject.handleAction(paramInt);
			return;
		}
		// Key codes -1 to -5 set the bit for their game action (UP=1 gives bit 1, FIRE=8 gives bit
		// 8). Code -6 sets bit 60 and -7 sets bit 61. Any other code sets bit (code & 63): '5'
		// (53) gives bit 53, and -6 on screens 200 and 210 falls through to bit 58.
		if (paramInt == -1 || paramInt == -2 || paramInt == -3
				|| paramInt == -4 || paramInt == -5)
			localObject.elapsedTime |= 1L << localObject.getGameAction(paramInt);
		else if ((paramInt == -6) && (localObject.gameState[0] != 200)
				&& (localObject.gameState[0] != 210))
			localObject.elapsedTime |= 1152921504606846976L;
		else if (paramInt == -7)
			localObject.elapsedTime |= 2305843009213693952L;
		else
			localObject.elapsedTime |= (1L << paramInt);

	}

	public final void keyReleased(int paramkeyState) {
		RockCanvas localObject = this;

		// These screens handle keys entirely in keyPressed and never set mask bits, so releases
		// there are ignored.
		if (localObject.gameState[0] != 500 && localObject.gameState[0] != 510
				&& localObject.gameState[0] != 550
				&& localObject.gameState[0] != 551
				&& localObject.gameState[0] != 5 && localObject.gameState[0] != 50
				&& localObject.gameState[0] != 170) {
		// Clears exactly the bit keyPressed set for the same code; the two mappings must stay
		// identical or keys stick down.
		if (paramkeyState == -1 || paramkeyState == -2 || paramkeyState == -3
				|| paramkeyState == -4 || paramkeyState == -5)
			localObject.elapsedTime &= ~(1L << localObject.getGameAction(paramkeyState));
		else if ((paramkeyState == -6) && (localObject.gameState[0] != 200)
				&& (localObject.gameState[0] != 210))
			localObject.elapsedTime &= 0xefffffffffffffffL;
		else if (paramkeyState == -7)
			localObject.elapsedTime &= 0xdfffffffffffffffL;
		else {
			localObject.elapsedTime &= ~(1L << paramkeyState);
		}
		}
	}

	public final void showNotify() {
		if (gameState[0] == 50)
			playMusic(28, -1);
		if (gameState[0] == 60) {
			setState(60);
			gameState[2] = 0;
		}
		
		if (gameState[0] == 150) {
			// Resumes looping music after an interruption. Track 27 plays when the first map byte
			// is 241; otherwise tracks 18..26 follow gameState[4] (0..8).
			if ((gameState[0x1a] == 0) &&
					(sprites[0][5] > 0)) {
				if ((mapData[0] & 0xff) == 241)
					playMusic(27, -1);
				else
					playMusic(18 + gameState[4], -1);
			}
			demoMode = true;
		}
		
		if (gameState[0] == 160) {
			if ((gameState[0x1a] == 0) &&
					(sprites[0][5] > 0)) {
				if ((mapData[0] & 0xff) == 241)
					playMusic(27, -1);
				else {
					playMusic(18 + gameState[4], -1);
				}
			}
			demoMode = true;
		}

		if (gameState[0] == 140)
			playMusic(30, 1);
		if (gameState[0] == 190)
			playMusic(30, 1);
		if (gameState[0] == 200)
			playMusic(31, -1);
	}

	public final void hideNotify() {
		// These screens move to 80 when hidden. Music is always stopped so the player is released.
		if ((gameState[0] == 20) || (gameState[0] == 70)
				|| (gameState[0] == 90) || (gameState[0] == 95)) {
			setState(80);
			gameState[2] = 0;
		}
		stopMusic();
	}

	/**
	 * Always adds the text "0". RecordStore numbers records from 1 in insertion order, creating
	 * the slots saveRecord overwrites.
	 */
	private static void appendRecord(RecordStore paramRecordStore,
			int paramInt) throws RecordStoreException {
		String str = Integer.toString(0);
		byte[] arrayOfByte = str.getBytes();
		paramRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
	}

	/**
	 * Values are stored as decimal text. The store "rec" must already exist because it is opened
	 * with create set to false; any failure is ignored.
	 */
	private static void saveRecord(int paramInt1, int paramInt2) {
		try {
			RecordStore localRecordStore = RecordStore.openRecordStore(
					"rec", false);
			String str = Integer.toString(paramInt2);
			byte[] arrayOfByte = str.getBytes();
			localRecordStore.setRecord(paramInt1, arrayOfByte, 0,
					arrayOfByte.length);
			localRecordStore.closeRecordStore();
			return;
		} catch (Exception localException) {
		}
	}

	/**
	 * Returns -1 when the store, the record or a decimal number is missing.
	 */
	private static int loadRecord(int paramInt) {
		try {
			RecordStore localRecordStore = RecordStore
					.openRecordStore("rec", false);
			byte[] arrayOfByte = localRecordStore.getRecord(paramInt);

			int loaded = Integer.parseInt(new String(arrayOfByte));

			localRecordStore.closeRecordStore();
			return loaded;
		} catch (Exception localException) {
		}
		return -1;
	}

	/**
	 * Loads "/N.png" into images[N]; N must be below 11.
	 */
	private void loadSprite(int paramchar) {
        try {
        	images[(int) paramchar] = Image
			.createImage(new StringBuffer().append("/").append((int) paramchar)
					.append(".png").toString());
        } catch (Exception localException) {
        }
	}

	private void loadSpriteWithPrefix(int paramInt, int paramInt2) {
		try {
			images[paramInt] = Image
					.createImage("/" + paramInt2 + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadGplusImages() {

		try {
			backgroundImage = Image.createImage("/gplus/bg.png");
			digitImages = new Image[6];
			digitImages[0] = Image.createImage("/gplus/logo0.png");
			digitImages[1] = Image.createImage("/gplus/logo1.png");
			digitImages[2] = Image.createImage("/gplus/logo2.png");
			digitImages[3] = Image.createImage("/gplus/logo3.png");
			digitImages[4] = Image.createImage("/gplus/logo4.png");
			digitImages[5] = Image.createImage("/gplus/logo5.png");
			gplusLogo6 = Image.createImage("/gplus/logo6.png");
			gplusLogo7 = Image.createImage("/gplus/logo7.png");
		} catch (Exception localException) {
			System.out.println("there is a error when init gplus resource");
		}
	}

	/**
	 * The application is closed only if the platform accepts the request. A SecurityException
	 * leaves it running.
	 */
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

	private void drawWrappedText(Graphics paramGraphics,
			String[] paramArrayOfString, int paramInt1, int paramInt2,
			boolean paramBoolean1, int paramInt3, int paramInt4,
			boolean paramBoolean2) {
		boolean enableOutline = false;
		int textColor = 16777215;
		int shadowColor = 16777215;
		boolean scrolling = true;
		int localLinesPerPage = paramInt2;
		int localTextStartY = 30;
		String[] localObject2 = paramArrayOfString;
		Graphics localGraphics = paramGraphics;
		RockCanvas localObject1 = this;

		int k;
		if ((k = localObject2.length) == 0)
			return;

		// count the lines after wrapping
		int j = 0;
		// Wrap width leaves a margin of two character widths, e.g. 228 px for 6 px characters. A
		// line breaks only after its width already exceeds this, so it may overrun by one
		// character.
		int i2 = 240 - 2 * localObject1.fontCharWidth;
		for (int i3 = 0; i3 < k; i3++) {
			int i4 = localObject2[i3].length();
			int i5 = 0;
			for (int i6 = 0; i6 < i4; i6++) {
				if (i5 > i2) {
					j++;
					i5 = 0;
				}
				char c = localObject2[i3].charAt(i6);
				i5 += localObject1.font.charWidth(c);
			}
			j++;
		}

		// When the wrapped lines exceed a page, they are drawn inside a clip window starting at
		// y=30. Each call scrolls them up 1 px from one page below the window. The offset returns
		// to 0 after all lines plus one page have passed.
		if (localLinesPerPage < j) {
			// too many lines for the page: scroll them inside a clip area
			int lineHeight = localObject1.fontHeight * localLinesPerPage;
			localGraphics.setClip(0, localTextStartY, 240, lineHeight);
			if (!scrolling)
				lineHeight = 0;
			int i3 = 0;
			for (int i4 = 0; i4 < k; i4++) {
				int i6 = localObject2[i4].length();
				int i7 = 0;
				int i8 = 0;
				int i9 = 0;
				// A "\n" entry takes one empty line.
				if (localObject2[i4].equals("\n")) {
					drawText(localGraphics, "", 10, localTextStartY
							+ i3 * localObject1.fontHeight
							- localObject1.scrollOffset + lineHeight, 0);
					i3++;
				} else {
					for (int i5 = 0; i5 < i6; i5++) {
						if (i8 > i2) {
							drawOutlinedText(localGraphics, localObject2[i4],
									i7, i9, 10, localTextStartY + i3
											* localObject1.fontHeight
											- localObject1.scrollOffset + lineHeight,
									0, shadowColor, textColor, enableOutline);
							i3++;
							i7 = i5;
							i8 = 0;
							i9 = 0;
						}
						char c = localObject2[i4].charAt(i5);
						i8 += localObject1.font.charWidth(c);
						i9++;
					}
					drawOutlinedText(localGraphics, localObject2[i4], i7, i9,
							10, localTextStartY + i3
							* localObject1.fontHeight - localObject1.scrollOffset
							+ lineHeight, 0, shadowColor, textColor, enableOutline);
					i3++;
				}
			}
			if (scrolling) {
				if (localObject1.scrollOffset < j
						* localObject1.fontHeight + localLinesPerPage
						* localObject1.fontHeight)
					localObject1.scrollOffset += 1;
				else
					localObject1.scrollOffset = 0;
			}
			localGraphics.setClip(0, 0, 240, 240);
			return;
		}

		int i3 = 0;
		for (int i4 = 0; i4 < k; i4++) {
			int i6 = localObject2[i4].length();
			int i7 = 0;
			int i8 = 0;
			int i9 = 0;
			if (localObject2[i4].equals("\n")) {
				drawText(localGraphics, "", 10, localTextStartY
						+ i3 * localObject1.fontHeight, 0);
				i3++;
			} else {
				for (int i5 = 0; i5 < i6; i5++) {
					if (i8 > i2) {
						drawOutlinedText(localGraphics, localObject2[i4],
								i7, i9, 10, localTextStartY + i3
										* localObject1.fontHeight, 0, shadowColor,
								textColor, enableOutline);
						i3++;
						i7 = i5;
						i8 = 0;
						i9 = 0;
					}
					char c = localObject2[i4].charAt(i5);
					i8 += localObject1.font.charWidth(c);
					i9++;
				}
				drawOutlinedText(localGraphics, localObject2[i4], i7, i9,
						10, localTextStartY + i3
						* localObject1.fontHeight, 0, shadowColor, textColor,
						enableOutline);
				i3++;
			}
		}
	}

	private static void drawOutlinedText(Graphics paramGraphics,
			String paramString, int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, int paramInt5, int paramInt6, int paramInt7,
			boolean paramBoolean) {
		// The outline is the text drawn in shadowColor at four 1 px offsets, then the text on top.
		// Anchor 0 is taken as TOP|LEFT.
		if (paramBoolean) {
			paramGraphics.setColor(paramInt6);
			paramGraphics.drawSubstring(paramString, paramInt1, paramInt2,
					paramInt3, paramInt4 - 1, 0);
			paramGraphics.drawSubstring(paramString, paramInt1, paramInt2,
					paramInt3, paramInt4 + 1, 0);
			paramGraphics.drawSubstring(paramString, paramInt1, paramInt2,
					paramInt3 - 1, paramInt4, 0);
			paramGraphics.drawSubstring(paramString, paramInt1, paramInt2,
					paramInt3 + 1, paramInt4, 0);
		}
		paramGraphics.setColor(paramInt7);
		paramGraphics.drawSubstring(paramString, paramInt1, paramInt2,
				paramInt3, paramInt4, 0);
	}

	private static void drawText(Graphics paramGraphics,
			String paramString, int paramInt1, int paramInt2, int paramInt3) {
		paramGraphics.drawString(paramString, paramInt1, paramInt2, 0);
	}

}
