import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen for a Nokia FullCanvas; all drawing is clipped to a 240x240 area. Sprite slot 0 is
 * the hero, whose x is kept in screen space, while every other slot keeps x in map space and is
 * drawn at x minus gameState[52].
 */
final class RockCanvas extends FullCanvas implements Runnable {
	private MIDlet midlet;

	private Image[] images = new Image[11];
	private int frameCount = 0;

	private String message2;

	private int drawMode = 0;

	/**
	 * One entry per weapon index in gameState[19] (0..11), the same range as ammo; a shot is
	 * allowed only while gameState[16] is below the entry.
	 */
	private int[] cueTable = { 3, 1, 2, 1, 4, 1, 1, 3, 1, 1, 3, 1 };

	private int counter;

	public long elapsedTime;

	public int[] gameState = new int[59];

	private int counter2;
	private int cursorY;

	private int fireLatch = 0;

	private int lives;

	private int timer;
	private int ammo2 = 0;
	private int combo = 0;

	private int[] cellFlags = new int[40];

	private int[] scores = new int[2];

	private int blinkCount;

	private int[] ammo = new int[12];

	private int bulletCount;

	private int exitCounter;

	private int keyUp = 1;
	private int defaultStride = 50;
	private int initialHealth = 6;
	private int initialTimer = 56;
	private int columnCount = 2;
	private int keyDownB = 52;
	private int keyAltC = 5;
	private int keyNum6 = 54;
	private int keyPause = 61;
	private int keyBackspace = 8;
	private int keyFire = 53;
	private int keyFire2 = -5;
	private int keyAction = 48;
	private int keyActionAlt = 48;

	private byte[] mapData = new byte[1400];

	/**
	 * Same size as mapData; on respawn it is copied byte for byte over mapData, so tile edits made
	 * during the life are undone.
	 */
	private byte[] backBuffer = new byte[1400];

	private byte[] paletteData;

	private byte[] exitFlags = new byte[4];

	private short[][] spriteTemplates;

	private short[][] sprites;

	private Image background;
	private Graphics screenGraphics;
	private Graphics bufferGraphics;

	private byte airborne;

	private int exitDirection = 0;

	private int chargeLevel = 0;
	private int activeSlot = 0;
	private int cooldown = 0;

	private short[] bonusValues = new short[2];

	private int[][] itemSpawns = new int[100][3]; // itemSpawns[i][0]=x --
													// itemSpawns[i][1]=y ---
													// itemSpawns[i][2]=type

	private int[] particlePositions = new int[12];

	private static boolean demoMode = false;

	/**
	 * One tick. The order is: release latches, level entry (gameState[2] 0), end-of-stage
	 * countdown, stage exit (gameState[2] 2), play or start countdown, hero, then HUD. Several
	 * branches return early and skip the HUD.
	 */
	private synchronized void updateGame() {
		// spriteTemplates[heroType][7] is the hero frame drawn near the end of the tick; the
		// movement code writes 0, 11 or 21 into it.
		short heroType = sprites[0][0];

		// Static one-shot flag, consumed on the first tick that sees it.
		if (demoMode) {
			gameState[2] = 0;
			setState(80);
			demoMode = false;
			return;
		}

		// fireLatch is set when the action key starts a move and is cleared only here, once both
		// codes report -1, so holding the key never restarts it.
		if (checkFlagBit(keyAction) == -1 && checkFlagBit(keyActionAlt) == -1)
			fireLatch = 0;
		// gameState[15] is set to 1 by each shot and cleared only when all three fire codes report
		// -1, which gives one shot per press.
		if (checkFlagBit(keyBackspace) == -1 && checkFlagBit(keyFire) == -1
				&& checkFlagBit(keyFire2) == -1)
			gameState[15] = 0;

		if (gameState[2] == 0) {
			gameState[52] = 0;
			gameState[17] = 0;

			renderLevel();

			drawImageIfPresent(screenGraphics, background, 0, 0);

			gameState[2] = 1;

			if (gameState[26] == 0 && sprites[0][5] > 0) {
				if (gameState[0] == 70) {
					if ((mapData[0] & 0xFF) == 241) {
						playMusic(27, -1);
					} else {
						playMusic(18 + gameState[4], -1);
					}
				}
			}

			gameState[2] = 1;
			cursorY = 0;
			return;
		}

		if (gameState[0] == 140 || gameState[0] == 190) {

			gameState[24]++;

			if (gameState[24] == 40) {
				playMusic(30, 1);
			}

			// && binds tighter than ||. Outside gameState[4] 8 the branch first fires at 110. For
			// gameState[4] 8 it fires at 30, and below stage 16 it also resets gameState[24] to 0,
			// so only 30 is ever reached there.
			if (gameState[24] >= 230 || gameState[24] == 110
					|| gameState[24] == 30 && gameState[4] == 8) {
				if (gameState[4] != 8) {
					gameState[2] = 2;
					if (gameState[25] != 1) {
						saveRecord(4, gameState[45]);
						saveRecord(5, gameState[11]);
					}
					if (scores[0] > scores[1] && gameState[25] == 1) {
						saveRecord(3, scores[0]);
					}
					return;
				} else {
					if (gameState[24] >= 230) {

						setState(190);
						gameState[2] = 2;
					}

					if (gameState[5] < 16) {

						setTitles("", "\u6682\u505c");
						if (sprites[0][5] > 0) {

							playMusic(26, -1);
						}
						gameState[24] = 0;
						gameState[23] = 0;
						gameState[0] = 20;

						int i = 0xc9;
						if (gameState[5] == 2)
							i = 0xc7;

						drawSprite(bufferGraphics, 0, 16, 16, 224, 64, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 80, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 96, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 112, i);

						drawSprite(bufferGraphics, 0, 16, 16, 224, 128, i);

						// Map index for screen tile (x/16, y/16) is (y/16+4)*gameState[50] + x/16
						// + 1, e.g. x 224, y 64 gives row 8, column 15. These writes keep the map
						// in step with the five tiles just drawn.
						mapData[8 * gameState[50] + 15] = (byte) i;
						mapData[9 * gameState[50] + 15] = (byte) i;
						mapData[10 * gameState[50] + 15] = (byte) i;
						mapData[11 * gameState[50] + 15] = (byte) i;
						mapData[12 * gameState[50] + 15] = (byte) i;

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

						loadMapData(107);
						renderLevel();
					}
				}
			}

		}

		if (gameState[2] == 2) {
			if (gameState[0] == 190) {
				setState(200);
			} else {
				setState(100);

				if (gameState[4] != 8) {

					// Shift binds looser than +, so this tests bit gameState[4]+2, e.g. stage 1
					// tests value 8.
					if ((gameState[45] & 1 << gameState[4] + 2) == 0) {
						setState(50);
					} else {
						// a & (a ^ m) equals a & ~m, so this only clears that bit.
						gameState[45] &= gameState[45]
								^ 1 << gameState[4] + 2;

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
			collectGarbage();
			System.gc();
			return;
		}

		// While timer counts down, play logic is skipped and only the background is redrawn;
		// respawn sets it to 30.
		if (timer != 0) {
			elapsedTime = 0L;

			screenGraphics.setClip(0, 0, 240, 240);
			drawImageIfPresent(screenGraphics, background, 0, 0);

			timer--;
			if (timer == 0 && (mapData[0] & 0xFF) != 241)

			{
				setTitles("", "\u6682\u505c");
			}
		} else {
			try {
				// Keep the attached projectile next to the hero
				if (activeSlot != 0) {

					// Adds gameState[52] because non-hero sprites hold map-space x.
					sprites[activeSlot][3] = (short) (sprites[0][3] - 16 + gameState[52]);

					sprites[activeSlot][4] = (short) (sprites[0][4] + 12);

				}

				// blinkCount 1..8 gives blinkCount/2+4 = 4..8, i.e. rows 8..12 at y 64..128 (shift
				// binds after +). (byte)-48 read as & 0xFF is 208, the same tile drawn here, so
				// map and picture match.
				if (blinkCount != 8 && gameState[23] > 10) {

					bufferGraphics.setClip(0, 0, 240, 240);
					if ((mapData[0] & 0xFF) == 241) {

						blinkCount++;
						if (gameState[5] < 11) {

							mapData[(blinkCount / 2 + 4 + 4) * gameState[50]
									+ 1] = -48;

							drawSprite(bufferGraphics, 0, 16, 16, 0,

							blinkCount / 2 + 4 << 4, 208);

						}

						if (gameState[4] == 8 && gameState[5] != 16) {

							mapData[(blinkCount / 2 + 4 + 4) * gameState[50]
									+ 15] = -48;

							drawSprite(bufferGraphics, 0, 16, 16, 224,

							blinkCount / 2 + 4 << 4, 208);

						}
					}
				}

				if (gameState[0] == 90) {

					// gameState[23] counts ticks in state 90: below 17 the hero may be pushed 2 px
					// right per tick, above 21 gameState[34] grows each tick, and above 40 the
					// state becomes 95.
					gameState[23]++;

					if (gameState[23] > 21) {

						gameState[20] = 0;

						gameState[34]++;

						if (gameState[5] == 15 && combo == 1) {

							sprites[combo][5]++;
						}

						if (gameState[23] > 40) {

							setTitles("", "\u6682\u505c");

							if (gameState[0] == 90) {

								gameState[0] = 95;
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

							lives = 0;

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

				if (gameState[14] == 0)

				{

					for (int i = 0; i < gameState[57]; i++) {

						drawSprite(screenGraphics, 0, 16, 16,

						itemSpawns[i][0] - gameState[52],

						itemSpawns[i][1],

						itemSpawns[i][2]);

					}
				}

				// Slot 0 is the hero and is skipped. A slot marked -1 keeps that value for one
				// full tick, so the unlink check below can see it, and only then returns to 0
				// (free).
				for (int i = 1; i < gameState[10] + 10; i++) {

					short[] sprite;
					if ((sprite = sprites[i])[6] == -1)
						sprite[6] = 0;

					if (sprite[6] == 1) {
						if (sprite[12] != 0) {
							sprite[12]--;
						}

						if (gameState[0] != 90) {

							updateSprite2(i);
							updateSprite(i);
							// 999 marks "no link". A dying sprite detaches itself from the sprites
							// in [10] and [11] only if their template flag is set and they point
							// back to this slot.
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
							// With flag 0x20 the frame cycles over template [8], e.g. [8] = 20:
							// phase 0-9 gives frame 0, 10-19 frame 1, 20-29 frame 2, 30 and up
							// frame 1. Without it, frame 1 is used while sprite[9] is below [8].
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
							// sprite[12] counts down each tick and the sprite is drawn only on
							// even values, so it flickers while the count runs.
							if (sprite[12] % 2 == 0) {
								if ((spriteTemplates[type][22] & 0x2000) != 0) {

									// drawMode is 2 only around this one call and is restored to 0
									// right after.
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

				// While gameState[12] is nonzero, input and movement are skipped and the particle
				// effect runs instead, counting gameState[12] down to 0.
				if (gameState[0] != 70 && gameState[12] == 0) {
					if (gameState[7] != 0) {
						gameState[7]--;
					}
					if (gameState[47] != 0) {
						gameState[47]--;
					}

					if (gameState[7] < 15 && gameState[47] < 15) {
						if (gameState[0] != 90 && sprites[0][5] > 0) {

							if (chargeLevel != 0) {

								// Charge rises 1 per tick up to 20. It is held at 10 when ammo[5]
								// is below 40, and dropped to 0 on the next tick when ammo[5] is
								// below 20.
								if (chargeLevel < 20) {

									chargeLevel++;

									if (chargeLevel > 10 && ammo[5] < 40) {

										chargeLevel = 10;
									} else if (ammo[5] < 20) {

										chargeLevel = 0;
									}
								}

								if (checkFlagBit(keyBackspace) == -1

								&& checkFlagBit(keyFire) == -1

								&& checkFlagBit(keyFire2) == -1

								&& gameState[19] == 5)

								{

									// Cost by charge: below 10 gives type 30 for 4 ammo; 10 and up
									// (or 20 without 40 ammo) gives 32 for 12; 20 with 40 ammo
									// gives 34 for 28. gameState[22] 0 swaps in 31, 33 or 35.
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
									// With no free slot the charge is lost, but the ammo is
									// already spent and gameState[16] is still counted.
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

									lives = 0;

									chargeLevel = 0;

									gameState[16]++;

									playMusic(12, 1);

								}

							}

							// Weapon 6 keeps its projectile attached until a direction code
							// reports 0. The nesting sets priority: first pair gives 37, then 38,
							// then 40, then 39.
							if (gameState[19] == 6 && activeSlot != 0) {

								if (checkFlagBit(keyUp) != 0

								&& checkFlagBit(defaultStride) != 0) {

									if (checkFlagBit(initialHealth) != 0

									&& checkFlagBit(initialTimer) != 0) {

										if (checkFlagBit(columnCount) != 0

										&& checkFlagBit(keyDownB) != 0) {

											if (checkFlagBit(keyAltC) == 0

											|| checkFlagBit(keyNum6) == 0) {

												sprites[activeSlot][6] = -1;

												activeSlot = 0;

												spawnSprite(

												(short) (sprites[0][3] - 16
														+ gameState[52]),

												(short) (sprites[0][4] + 8), 39);

												chargeLevel = 0;

											}

										} else {

											sprites[activeSlot][6] = -1;

											activeSlot = 0;

											spawnSprite(

											(short) (sprites[0][3] - 16
													+ gameState[52]),

											(short) (sprites[0][4] + 8), 40);

											chargeLevel = 0;

										}

									} else {

										sprites[activeSlot][6] = -1;

										activeSlot = 0;

										spawnSprite(

										(short) (sprites[0][3] - 16
												+ gameState[52]),

										(short) (sprites[0][4] + 8), 38);

										chargeLevel = 0;

									}

								} else {

									sprites[activeSlot][6] = -1;

									activeSlot = 0;

									spawnSprite(

									(short) (sprites[0][3] - 16
											+ gameState[52]),

									(short) (sprites[0][4] + 8), 37);

									chargeLevel = 0;

								}

								playMusic(13, 1);

							}

							// All conditions must hold at once; gameState[24] 0 blocks firing
							// during the end-of-stage countdown.
							if ((checkFlagBit(keyBackspace) == 0

							|| checkFlagBit(keyFire) == 0

							|| checkFlagBit(keyFire2) == 0)

							&& gameState[15] == 0 && gameState[6] < 14

							&& gameState[0] != 140

							&& cueTable[gameState[19]] > gameState[16]

							&& cooldown == 0 && chargeLevel == 0

							&& activeSlot == 0 && gameState[24] == 0) {

								int fired = 0;

								int shot = 0;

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

									// Weapon 3 adds 2 here plus 1 below, using 3 of the cueTable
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

								if (gameState[19] == 7 && ammo[7] > 0

								&& sprites[0][4] >= 0)

								{

									shot = 43;

									if (gameState[22] == 0) {

										shot = 44;

									}

									if (checkFlagBit(keyUp) == 0

									|| checkFlagBit(defaultStride) == 0)

									{

										shot = 41;

										if (checkFlagBit(keyAltC) == 0

										|| checkFlagBit(keyNum6) == 0) {

											shot = 45;

										}

										if (checkFlagBit(columnCount) == 0

										|| checkFlagBit(keyDownB) == 0) {

											shot = 47;

										}

									}

									if (checkFlagBit(initialHealth) == 0

									|| checkFlagBit(initialTimer) == 0)

									{

										shot = 42;

										if (checkFlagBit(keyAltC) == 0

										|| checkFlagBit(keyNum6) == 0) {

											shot = 46;

										}

										if (checkFlagBit(columnCount) == 0

										|| checkFlagBit(keyDownB) == 0) {

											shot = 48;

										}

									}

									ammo[7] -= 2;

									fired = 1;

									playMusic(14, 1);

								}

								// Weapon 8 spawns no projectile; it starts the cooldown effect,
								// which drains ammo[8] over time.
								if (gameState[19] == 8 && ammo[8] > 0) {

									cooldown = 1;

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

								if (gameState[19] == 11 && ammo[11] > 0) {

									shot = 66;

									if (gameState[22] == 0) {

										shot = 68;

									}

									fired = 1;

									playMusic(10, 1);

								}

								if (fired == 1) {

									// Ammo can go below 0 when the cost exceeds what is left, e.g.
									// 2 - 4 = -2, which is clamped to 0.
									if (ammo[gameState[19]] < 0) {

										ammo[gameState[19]] = 0;

									}

									gameState[15] = 1;

									int slot;
									// Here gameState[15] is already set and ammo already spent,
									// but gameState[16] is not raised.
									if ((slot = findFreeSlot()) == -1
											|| shot == 0) {

										return;

									}

									if (gameState[19] == 6) {

										activeSlot = slot;

									}

									if (gameState[19] == 11) {

										bulletCount = slot;

									}

									sprites[slot][3] =

											(short) (sprites[0][3]

													+ spriteTemplates[shot][4]

													+ gameState[52]);

									sprites[slot][4] =

											(short) (sprites[0][4]

													+ spriteTemplates[shot][5]);

									// A shot fired while airborne starts 4 px higher.
									if (airborne != 0) {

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

									lives = 0;

									gameState[16]++;

								}

							}

							if (checkFlagBit(keyUp) == 0

							|| checkFlagBit(defaultStride) == 0)

							{

								if (airborne == 0) {

									// Java division truncates toward zero, so a negative y would
									// map to the same row as y 0..15; this guard avoids that.
									if (sprites[0][4] >= 0) {

										if (isOpenTile(

										(sprites[0][4] / 16 + 3) * gameState[50]

										+ (sprites[0][3] + gameState[52]) / 16

										+ 1)

										== 0)

										{

											// Snaps x to the column that passed: x 37 becomes 32
											// here, and 48 in the second branch.
											sprites[0][3] = (short) (sprites[0][3] / 16 << 4);

											airborne = 1;

											cursorY = 0;

											counter2 = 0;

											lives = 0;

										}

										else if (isOpenTile(

										(sprites[0][4] / 16 + 3) * gameState[50]

										+ (sprites[0][3] + 4

										+ gameState[52]) / 16 + 1)

										== 0)

										{

											sprites[0][3] = (short) (sprites[0][3] / 16 + 1 << 4);

											airborne = 1;

											cursorY = 0;

											counter2 = 0;

											lives = 0;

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

											lives++;

										} else {

											// Aligns y down to a tile edge, e.g. y 30 gives
											// (30-8)/16 = 1, so y becomes 16.
											sprites[0][4] = (short) ((sprites[0][4] - 8) / 16 << 4);

											airborne = 0;

											lives = 0;

										}

									}

								}

							}

							if (checkFlagBit(initialHealth) == 0

							|| checkFlagBit(initialTimer) == 0)

							{

								if (cursorY == 0) {

									if (airborne == 1) {

										if (sprites[0][4] < 220) {

											if (isOpenTile(

											((sprites[0][4] + 16) / 16 + 3) * gameState[50]

											+ (sprites[0][3] + 8

											+ gameState[52]) / 16

											+ 1)

											== 1)

											{

												lives++;

												airborne = 0;

												spriteTemplates[heroType][7] = 0;

												// Aligns y to a multiple of 8, e.g. 45 becomes 40.
												sprites[0][4] =

														(short) (sprites[0][4] / 8 << 3);

												lives = 0;

												cursorY = 2;

												gameState[6] = 0;

												updatePlayerFrame();

											} else {

												sprites[0][4] += 4;

												lives++;

											}

										} else {

											sprites[0][4] += 4;

											lives++;

										}

									} else {

										if (isOpenTile(

										((sprites[0][4] + 16) / 16 + 3) * gameState[50]

										+ (sprites[0][3] + gameState[52]) / 16

										+ 1)

										== 0)

										{

											sprites[0][3] = (short) (sprites[0][3] / 16 << 4);

											airborne = 1;

											spriteTemplates[heroType][7] = 11;

											cursorY = 0;

											counter2 = 0;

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

											airborne = 1;

											spriteTemplates[heroType][7] = 11;

											cursorY = 0;

											counter2 = 0;

											sprites[0][4] += 16;

											gameState[20] = 0;

										}

									}

								}

							}

							if ((checkFlagBit(keyAction) == 0

							|| checkFlagBit(keyActionAlt) == 0)

							&& fireLatch == 0)

							{

								if (airborne == 0) {

									if (cursorY == 0)

									{

										fireLatch = 1;

										cursorY = 1;

										// Aligns x to a multiple of 4 (38 becomes 36), the grid
										// the other movement code also snaps to.
										if (sprites[0][3] % 4 != 0) {

											sprites[0][3] =

													(short) (sprites[0][3] / 4 << 2);

										}

									}

								} else {

									if (checkFlagBit(keyUp) == -1

									&& checkFlagBit(defaultStride) == -1

									&& checkFlagBit(initialHealth) == -1

									&& checkFlagBit(initialTimer) == -1)

									{

										cursorY = 2;

										counter2 = 5;

										airborne = 0;

										updatePlayerFrame();

									}

								}

							}

							if (checkFlagBit(keyAction) == -1

							&& checkFlagBit(keyActionAlt) == -1

							&& airborne == 0)

							{

								cursorY = 2;

								counter2 = 0;

							}

							if (airborne == 0) {

								if (checkFlagBit(columnCount) != 0

								&& checkFlagBit(keyDownB) != 0)

								{

									if (checkFlagBit(keyAltC) != 0

									&& checkFlagBit(keyNum6) != 0)

									{

										if (gameState[6] == 0) {

											lives = 0;

											if (cursorY == 0)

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

											lives = 0;
										}

										gameState[20] = 5;

									}

								} else {

									gameState[22] = 0;

									if (gameState[20] != 2) {

										lives = 0;
									}

									gameState[20] = 2;

								}

							} else {

								if (checkFlagBit(columnCount) == 0

								|| checkFlagBit(keyDownB) == 0)

								{

									gameState[22] = 0;

								}

								if (checkFlagBit(keyAltC) == 0

								|| checkFlagBit(keyNum6) == 0)

								{

									gameState[22] = 1;

								}

							}

						}

					} else if (gameState[22] == 0) {

						gameState[20] = 5;

					} else {

						gameState[20] = 2;

					}

					if (sprites[0][5] > 0) {

						// Picks the moveOffsets row: 1 only on stages 0 and 8 over tiles 18, 199
						// or 223.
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

						if (cursorY == 1) {

							int offset = 0;

							int headroom = 0;

							// When world x is not on a 16 px boundary the hero covers two columns,
							// so the next one is also tested; when aligned, the same column is
							// tested twice.
							if (

							(sprites[0][3] + gameState[52]) % 16 != 0)

							{

								offset = 1;
							}

							// Near the top edge the index can leave the arrays; the catch then
							// ends the rise (cursorY 2) instead of aborting the tick.
							try {

								if (

								paletteData[

								mapData[

								((sprites[0][4] - 4) / 16 + 2)

								* gameState[50]

								+ (sprites[0][3] + gameState[52]) / 16

								+ 1]

								& 0xFF]

								!= 1

								&&

								paletteData[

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

								cursorY = 2;

							}

							if (headroom != 1 && counter2 != 0) {

								sprites[0][4] = (short) (((sprites[0][4] - 4) / 16 << 4) + 14);

								cursorY = 2;

								if (bulletCount != 0) {

									clearSlot(bulletCount);

								}

							} else {

								if (counter2 == 0 && headroom == 0) {

									sprites[0][4] -= 4;

								} else {

									sprites[0][4] -=

											moveOffsets[surface][counter2];

								}

								// cursorY 1 rises through moveOffsets until the last entry and
								// then switches to 2; in 0 or 2 counter2 counts back down.
								if (counter2 == moveOffsets[surface].length - 1) {

									cursorY = 2;

								} else {

									counter2++;

								}

							}

						}

						if (cursorY == 2 || cursorY == 0)

						{

							if (airborne == 0) {

								if (movePlayer() == 0) {

									sprites[0][4] +=

											moveOffsets[surface][counter2];

									sprites[0][3] = (short) (sprites[0][3] / 4 << 2);

								}

								if (counter2 != 0) {

									counter2--;
								}

							}

						}

						if (gameState[0] != 90 && airborne == 0) {

							scrollMap();

						}

						// The hero box is probed at four corners (x or x+12, y or y+16); any 0
						// result sets health to 0, which is handled further down in this same
						// tick.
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

						// Each check can override exitDirection, so when several edges match, the
						// last one wins.
						if (exitFlags[0] != 0 && sprites[0][4] <= 0

						&& airborne == 1)

						{

							exitDirection = 1;

							gameState[0] = 150;

							exitCounter = 0;

							ammo2 = 0;

						}

						if (exitFlags[1] != 0 && sprites[0][4] >= 256) {

							exitDirection = 2;

							gameState[0] = 150;

							exitCounter = 0;

							ammo2 = 0;

						}

						if (exitFlags[2] != 0 && sprites[0][3] <= -8) {

							exitDirection = 3;

							gameState[0] = 150;

							exitCounter = 0;

							ammo2 = 0;

						}

						if (exitFlags[3] != 0 && sprites[0][3] >= 232) {

							exitDirection = 4;

							gameState[0] = 150;

							exitCounter = 0;

							ammo2 = 0;

						}

						// Falling past 256 with no open bottom exit is fatal.
						if (sprites[0][4] >= 256 && exitDirection == 0

						&& airborne != 1)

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

					cooldown = 0;

					if (activeSlot != 0) {

						clearSlot(activeSlot);

						activeSlot = 0;

					}

					// gameState[17] counts ticks since death: tick 0 plays the effect and takes a
					// life; at 30 the stage is left, or the hero respawns while gameState[3] is
					// still 0 or more.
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

						setState(210);

						gameState[2] = 0;

						gameState[33] = 0;

						if (gameState[25] == 1 && gameState[3] >= 0) {

							for (int i = 1; i < 12; i++) {

								ammo[i] = 80;

							}

							setState(70);

							gameState[2] = 0;

							gameState[23] = 0;

							gameState[19] = 0;

							gameState[22] = 1;

							gameState[34] = 0;

							gameState[12] = 0;

							combo = 0;

							timer = 30;

							chargeLevel = 0;

							gameState[7] = 0;

							sprites[0][5] = 20;

							// Respawn x is the low byte of bonusValues[0].
							sprites[0][3] =

									(short) (bonusValues[0] & 0xFF);

							sprites[0][4] = 0;

							spriteTemplates[sprites[0][0]][7] = 0;

							gameState[19] = 0;

							loadImage(0);

							refreshEntities();

							for (int i = 0; i < mapData.length; i++) {

								mapData[i] = backBuffer[i];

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

		if (cooldown != 0) {

			cooldown++;

			for (int i = 0; i < 6; i++) {

				particlePositions[i << 1] = randomInt(16);

				particlePositions[(i << 1) + 1] = randomInt(16);

				drawSprite(screenGraphics, 7, 16, 16,

				particlePositions[i << 1] << 4,

				particlePositions[(i << 1) + 1] << 4,

				55);

			}

			// cooldown runs 1..7; each time it reaches 8 it costs 4 ammo[8]. It stops only when
			// ammo[8] reaches exactly 0, e.g. 80 ammo lasts 20 cycles.
			if (cooldown == 8) {

				ammo[8] -= 4;

				cooldown = 1;

				if (ammo[8] == 0) {

					cooldown = 0;

				}

			}

		}

		// Toggles every tick; item spawns are drawn only on ticks where it is 0.
		if (gameState[14] == 0) {

			gameState[14] = 1;

		} else {

			gameState[14] = 0;

		}

		if (gameState[0] == 70) {

			drawSprite(screenGraphics, 2, 16, 16,

			sprites[0][3] + 8,

			sprites[0][4] - 32,

			44);

			drawSprite(screenGraphics, 2, 16, 16,

			sprites[0][3] + 8,

			sprites[0][4] - 16,

			44);

			// Descends 16 px per tick until y+48 reaches the low 12 bits of bonusValues[1].
			if (sprites[0][4] + 48 < (bonusValues[1] & 0xFFF)) {

				sprites[0][4] += 16;

			} else {

				sprites[0][4] += 16;

				gameState[0] = 20;

				if ((mapData[0] & 0xFF) == 241) {

					gameState[0] = 90;

				}

			}

		} else if (sprites[0][5] > 0 && (gameState[7] % 2 == 0 || gameState[12] > 0))

		{

			drawSprite(screenGraphics, 4, 32, 32,

			sprites[0][3] - 8,

			sprites[0][4] - 32,

			spriteTemplates[heroType][7]);

		}

		// The text is hidden on every eighth tick, so it blinks.
		if (timer != 0 && timer % 8 != 0) {

			drawWhiteTextCentered(screenGraphics, 112, "\u51c6\u5907!");

			setTitles("", "");
		}

		screenGraphics.setClip(0, 0, 240, 240);

		setRgbColor(screenGraphics, 255, 255, 255);

		// Bars are 81 px wide with 4 px pips: 20 health, 80 ammo (80/4 pips) or charge 20 all fill
		// 80 px.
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

		// Only when every listed condition is idle does the tick fall through to reset elapsedTime
		// and enter state 80, the same state demoMode forces.
		if (gameState[0] != 20 && gameState[0] != 95 || gameState[12] != 0

		|| gameState[16] != 0 || cooldown != 0

		|| checkFlagBit(keyPause) != 0 || sprites[0][5] <= 0

		|| timer != 0 || chargeLevel != 0)

		{

			if (gameState[25] == 1) {

				// Pads to 8 digits, e.g. 123 gives "00000123"; any score below 100 shows all
				// zeros.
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

		elapsedTime = 0L;

		setState(80);

		gameState[2] = 0;
	}

}
