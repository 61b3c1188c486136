import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class RockCanvas extends FullCanvas implements Runnable {

    private MIDlet midlet;

    private Image[] images = new Image[11];
    private int frameCount = 0;
    private String message2;
    private int counter;
    public long elapsedTime;
    public int[] gameState = new int[59];
    private int counter2;
    private int cursorY;
    private int fireLatch = 0;
    private int lives;
    private int ammo2 = 0;
    private int[] cellFlags = new int[40];
    private int[] scores = new int[2];
    private int[] ammo = new int[12];
    private int keyUp = 1;
    private int defaultStride = 50;
    private int initialHealth = 6;
    private int initialTimer = 56;
    private int columnCount = 2;
    private int keyPause = 61;
    private int keyBackspace = 8;
    private int keyFire = 53;
    private int keyFire2 = -5;
    private byte[] mapData = new byte[1400];
    private byte[] backBuffer = new byte[1400];
    private byte[] paletteData;
    private short[] entityDirty;
    private short[][] spriteTemplates;
    private short[][] sprites;
    private Image background;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private int activeSlot = 0;
    private int cooldown = 0;
    private Image logoImage = null;
    private Image levelImage = null;
    private Image bgImage = null;
    private Image[] digitImages;
    private Image gplusLogo6;
    private Image gplusLogo7;
    private Image backgroundImage;
    private int bossPhase;
    private int menuLevel;
    private byte fontHeight;
    private int scrollOffset;

    // Template slot 22 holds movement flags (pushing the hero, leaving the screen),
    // slot 23 picks the next action from the distance to the hero.
    private void UpdateSprite2(int index) {
        short[] sprite = spriteTemplates[sprites[index][0]];
        int width = sprite[2];
        int height = sprite[3];
        short moveFlags = sprite[22];
        short aiFlags = sprite[23];
        int mapCol = sprites[index][3];
        int mapRow = sprites[index][4];
        int heroX = sprites[0][3] + gameState[52];
        int heroY = sprites[0][4];
        // While cooldown is nonzero nothing runs, including the off-screen exit and the
        // entityDirty reset.
        if (cooldown != 0) {
            return;
        }
        if (sprite[11] != 0 && sprites[index][7] >= sprite[11]) {
            // A unit is spawned when slot 21 is set and either sprites[index][11] is zero or the
            // template's slot 23 lacks bit 15. Slot 23 is a short, so bit 15 is its sign bit.
            if (sprite[21] != 0 && (sprites[index][11] == 0 || sprites[index][11] != 0 && (spriteTemplates[sprites[index][0]][23] & 32768) == 0)) {
                spawnUnit(index);
            }
            if (sprite[15] != 0) {
                if (sprites[index][0] == 53) {
                    playMusic(16, 1);
                    // Tiles are compared as unsigned bytes, so & 0xFF is needed to match 226. The
                    // stored -121 and -119 read back as 135 and 137. Template 53 checks the column
                    // two to the right and template 54 the sprite's own column, and rows 2 and 4
                    // change only if row 3 matched.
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
            // The frame counter restarts even when clearSlot freed the slot above.
            sprites[index][7] = 0;
        }
        if (moveFlags != 0) {
            // The hero is pushed only when both tiles beside its body have palette value 0. The
            // slot in activeSlot moves the same 2 pixels so it stays with the hero. Only the left
            // push also requires sprites[0][5] > 0.
            if ((moveFlags & 16384) != 0) {
                if (sprites[0][3] < sprites[index][3] && sprites[0][5] > 0) {
                    if (paletteData[mapData[(heroY / 16 + 2) * gameState[50] + (heroX - 2) / 16 + 1] & 255] == 0 && paletteData[mapData[(heroY / 16 + 3) * gameState[50] + (heroX - 2) / 16 + 1] & 255] == 0) {
                        sprites[0][3] -= 2;
                        if (activeSlot != 0) {
                            sprites[activeSlot][3] -= 2;
                        }
                    }
                }
            }
            if ((moveFlags & 32768) != 0) {
                if (sprites[0][3] > sprites[index][3]) {
                    if (paletteData[mapData[(heroY / 16 + 2) * gameState[50] + (heroX + 2) / 16 + 2] & 255] == 0 && paletteData[mapData[(heroY / 16 + 3) * gameState[50] + (heroX + 2) / 16 + 2] & 255] == 0) {
                        sprites[0][3] += 2;
                        if (activeSlot != 0) {
                            sprites[activeSlot][3] += 2;
                        }
                    }
                }
            }
            if ((moveFlags & 4096) != 0) {
                // Tile reactions fire only on the 16-pixel grid, with x + 8 and y both multiples
                // of 16. For example, x = 24 and y = 48 qualify.
                if ((sprites[index][3] + 8) % 16 == 0 && sprites[index][4] % 16 == 0) {
                    int tileId = (int) (mapData[(mapRow / 16 + 3) * gameState[50] + (mapCol + 12) / 16 + 1] & 255);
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
            if ((aiFlags & 16) != 0) {
                gameState[12] = 20;
            }
            if ((aiFlags & 64) != 0) {
                evolveUnit(index, 18 + randomInt(2));
            }
            if ((aiFlags & 128) != 0) {
                evolveUnit(index, 18 + randomInt(3));
            }
            // dx measures from the sprite's centre to heroX + 6. The flags are tried by priority:
            // 512 (60 px), then 1024 (120 px), then 1 (chase, state 19 within 2 px).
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
            // The vertical checks run after the horizontal ones, so both may call evolveUnit in
            // the same frame. In mode 2, state 19 needs the rows to be exactly equal.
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
        // The width is read again through sprites[index][0] because evolveUnit above may have
        // switched the template. Height and moveFlags still come from the template read on entry.
        short currentWidth = spriteTemplates[sprites[index][0]][2];
        // The off-screen exits use a 32-pixel margin past the 240-pixel view. Bit 1 means fully
        // above the top, bit 2 means at or below y 272, bit 8 means x at or past camera + 272, and
        // bit 4 means the right edge at or left of camera + 4.
        if ((moveFlags & 1) != 0 && sprites[index][4] + height <= 0 || (moveFlags & 2) != 0 && sprites[index][4] >= 272
                || (moveFlags & 8) != 0 && sprites[index][3] >= gameState[52] + 272 || (moveFlags & 4) != 0 && sprites[index][3] + currentWidth <= gameState[52] + 4) {
            // A template with no slot-13 state is freed outright. Otherwise it moves to state 13
            // instead of vanishing.
            if (sprite[13] == 0) {
                clearSlot(index);
            } else {
                evolveUnit(index, 13);
            }
        }
        // A slot marked -1 is set back to 0 once it has been updated.
        if (entityDirty[index] == -1) {
            entityDirty[index] = 0;
        }
    }

    private void setState(int arg0) {
        // The outgoing state is kept in gameState[1] before the new one is stored.
        gameState[1] = gameState[0];
        gameState[0] = arg0;
        // Both masks clear one high bit of elapsedTime each: bit 60 (-1152921504606846977 is ~(1L
        // << 60)) and bit 61 (~(1L << 61)). All other bits are kept across the state change.
        elapsedTime &= -1152921504606846977L;
        elapsedTime &= -2305843009213693953L;
    }

    // options menu: settings, help and return to the main menu
    private void updateMenu() {
        // The static frame is drawn once into the buffer while gameState[2] is 0. After that each
        // call only copies the background and draws the cursor, and setting gameState[2] to 0
        // forces a redraw.
        if (gameState[2] == 0) {
            elapsedTime = 0L;
            gameState[12] = 0;
            System.gc();
            System.gc();
            // Entries 1-11 are refilled and ammo[0] is left as it is.
            for (int i = 1; i < 12; ++i) {
                ammo[i] = 80;
            }
            this.bufferGraphics.setClip(0, 0, 240, 240);
            // A 15 x 15 grid of 16-pixel tiles covers the 240 x 240 screen.
            for (int i = 0; i < 15; ++i) {
                for (int i10 = 0; i10 < 15; ++i10) {
                    drawSprite(this.bufferGraphics, 0, 16, 16, i10 << 4, i << 4, 225);
                }
            }
            this.bufferGraphics.setColor(0, 0, 255);
            this.bufferGraphics.fillRect(48, 56, 144, 128);
            drawSprite(this.bufferGraphics, 2, 16, 16, 40, 48, 36);
            drawSprite(this.bufferGraphics, 2, 16, 16, 184, 48, 37);
            drawSprite(this.bufferGraphics, 2, 16, 16, 40, 176, 39);
            drawSprite(this.bufferGraphics, 2, 16, 16, 184, 176, 38);
            // Eight top and bottom tiles span x 56-168 between the corners at 40 and 184. Seven
            // side tiles span y 64-160 between 48 and 176.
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
            } else if (bossPhase == 0) {
                if (gameState[26] == 0) {
                    this.bufferGraphics.drawString(menuLabels[4], 70, 90, 0);
                } else if (gameState[26] == 1) {
                    this.bufferGraphics.drawString(menuLabels[5], 70, 90, 0);
                }
            } else if (bossPhase == 1) {
                this.bufferGraphics.drawString("\u5e2e\u52a9", 95, 64, 0); // Help
                this.bufferGraphics.drawString("4/6\u952e:\u5de6/\u53f3\u79fb\u52a8", 50, 88, 0); // 4/6 Key: Left/Right move
                this.bufferGraphics.drawString("2/8\u952e:\u4e0a/\u4e0b\u79fb\u52a8", 50, 112, 0); // 2/8 Key: Up/Down move
                this.bufferGraphics.drawString("5\u952e:\u653b\u51fb", 50, 136, 0); // 5 Key: Attack
                this.bufferGraphics.drawString("0\u952e:\u8df3\u8dc3", 50, 160, 0); // 0 Key: Jump
            } else if (bossPhase == 2) {
                this.bufferGraphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 70, 110, 0); // Return to Main Menu?
            }
            gameState[2] = 1;
        }
        drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
        if (menuLevel == 0) {
            if (checkFlagBit(this.keyUp) == 0 || checkFlagBit(this.defaultStride) == 0) {
                elapsedTime = 0L;
                // The cursor wraps across three entries, so 0 - 1 goes to 2 and 2 + 1 goes to 0.
                // It is drawn 2 pixels below the text at 90, 114 and 138.
                --bossPhase;
                if (bossPhase == -1) {
                    bossPhase = 2;
                }
            }
            if (checkFlagBit(initialHealth) == 0 || checkFlagBit(initialTimer) == 0) {
                elapsedTime = 0L;
                ++bossPhase;
                if (bossPhase == 3) {
                    bossPhase = 0;
                }
            }
            if (bossPhase == 0) {
                drawSprite(this.screenGraphics, 2, 16, 16, 54, 92, 49);
            }
            if (bossPhase == 1) {
                drawSprite(this.screenGraphics, 2, 16, 16, 54, 116, 49);
            }
            if (bossPhase == 2) {
                drawSprite(this.screenGraphics, 2, 16, 16, 54, 140, 49);
            }
        } else if (bossPhase == 0) {
            drawSprite(this.screenGraphics, 2, 16, 16, 54, 92, 49);
        }
        // The branches act on keys for which checkFlagBit returns 0. Only keyPause backs out, and
        // any of the other listed keys selects.
        if (checkFlagBit(8) != 0 && checkFlagBit(keyBackspace) != 0 && checkFlagBit(keyFire) != 0 && checkFlagBit(keyFire2) != 0 && checkFlagBit(60) != 0) {
            if (checkFlagBit(keyPause) == 0) {
                elapsedTime = 0L;
                if (menuLevel == 0) {
                    setState(80);
                    bossPhase = 0;
                } else if (menuLevel == 1) {
                    menuLevel = 0;
                }
                gameState[2] = 0;
            } else if (menuLevel == 1 && bossPhase == 2) {
                setTitles("\u662f", "\u5426"); // Yes, No
            } else if (menuLevel == 1 && bossPhase == 1) {
                setTitles("", "\u8fd4\u56de"); // Return
            } else {
                setTitles("\u9009\u62e9", "\u8fd4\u56de"); // Select, Return
            }
        } else {
            elapsedTime = 0L;
            if (menuLevel == 0) {
                menuLevel = 1;
            } else if (menuLevel == 1) {
                if (bossPhase == 0) {
                    // With two values, decrementing and wrapping -1 to 1 toggles gameState[26]
                    // between 0 and 1. The result is saved as record 1 straight away.
                    gameState[26]--;
                    if (gameState[26] == -1) {
                        gameState[26] = 1;
                    }
                    saveRecord(1, gameState[26]);
                } else if (bossPhase == 2) {
                    this.screenGraphics.setClip(0, 0, 240, 240);
                    setState(50);
                    gameState[24] = 0;
                    gameState[23] = 0;
                    gameState[33] = 4;
                    bossPhase = 0;
                    menuLevel = 0;
                    System.gc();
                }
            }
            gameState[2] = 0;
        }
    }

    // intro text sequence, then the title menu
    private void runIntro() {
        if (gameState[2] == 0) {
            try {
                this.backgroundImage = null;
                this.digitImages[0] = null;
                this.digitImages[1] = null;
                this.digitImages[2] = null;
                this.digitImages[3] = null;
                this.digitImages[4] = null;
                this.digitImages[5] = null;
                this.gplusLogo6 = null;
                this.gplusLogo7 = null;
                this.logoImage = null;
                this.levelImage = null;
                this.bgImage = null;
                System.gc();
            } catch (Exception e) {
                System.out.println("there is a error when uninit Gplus Resource");
            }
            this.screenGraphics.setClip(0, 0, 240, 240);
            stopMusic();
            scores[1] = loadRecord(3);
            // A loadRecord result of -1 is taken as no saved score and shown as 0.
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
        // 4092 is the default for gameState[45]. Only menu entry 11 replaces it and gameState[11]
        // with saved records 4 and 5.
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
            setState(50);
            gameState[2] = 0;
            return;
        }
        this.screenGraphics.setColor(0, 0, 0);
        this.screenGraphics.fillRect(0, 0, 240, 240);
        // gameState[2] is the intro clock: 1-40, 41-80, 81-120 and 121-160 show caption pairs,
        // 161-200 shows one line, and 201-237 scrolls. At 237 it reloads and steps to 238, where
        // it waits.
        if (gameState[2] <= 237) {
            gameState[2]++;
        }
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
            // For example, with fontHeight 12 the text starts at 240 - 48 = 192.
            this.scrollOffset = 240 - (this.fontHeight << 2);
        }
        if (gameState[2] <= 200) {
            drawImageIfPresent(this.screenGraphics, this.images[0], 0, -32);
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, 120);
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, 48);
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, -24);
        }
        // These are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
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
            // (gameState[2] - 160 << 2) shifts after subtracting, so at tick 201 the image sits at
            // -32 + 41 * 4 = 132. The column tiles below move twice as fast.
            drawImageIfPresent(this.screenGraphics, this.images[0], 0, -32 + (gameState[2] - 160 << 2));
            for (int i3 = 0; i3 < 10; i3++) {
                drawImageIfPresent(this.screenGraphics, this.images[5], 144, 192 - i3 * 72 + (gameState[2] - 160 << 3));
            }
            drawImageIfPresent(this.screenGraphics, this.images[7], 144, -528 + (gameState[2] - 160 << 3));
            return;
        }
        setTitles("\u9009\u62e9", "\u9000\u51fa"); // Choose, Exit
        // Above 238 the clock runs every frame, and odd ticks fill the screen white for a flash.
        // Value 258 is caught at the top of the next call and leaves for state 50.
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
        for (int i3 = 8; i3 < 10; i3++) {
            // Only i = 8 and 9 are drawn, at y 240 and 168, the last two steps of the scroll.
            drawImageIfPresent(this.screenGraphics, this.images[5], 144, 192 - i3 * 72 + 624);
        }
        drawImageIfPresent(this.screenGraphics, this.images[7], 144, 96);
        drawBitmapText(this.screenGraphics, 228, menuLabels[0]);
        drawSprite(this.screenGraphics, 2, 16, 16, 16, 202, 48);
        drawSprite(this.screenGraphics, 2, 16, 16, 208, 202, 49);
        this.screenGraphics.setClip(0, 0, 240, 240);
        if (gameState[25] == 0) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[1]);
        }
        if (gameState[25] == 1) {
            drawWhiteTextCentered(this.screenGraphics, 202, menuLabels[2]);
        }
        if (gameState[25] == 2) {
            this.screenGraphics.setColor(255, 0, 0);
            // Anchor 17 is HCENTER | TOP, so x 120 centres the text on the 240-pixel screen.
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

}
