import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas run as a Runnable. Game and menu state live in indexed slots of gameState
 * rather than in named fields.
 */
final class RockCanvas extends FullCanvas implements Runnable {
    private MIDlet midlet;
    private String message2;
    
    public long elapsedTime;
    
    /**
     * Indices used by the menu: 2 is the redraw phase, 19 the cursor slot, 17 the slot saved for
     * resume, 18 the chosen slot, 11 the refill count and 45 the lock bits, one per slot.
     */
    public int[] gameState = new int[59];
    
    private int cursorY;
    private int fireLatch = 0;
    private int ammo2 = 0;
    private int combo = 0;
    private int[] scores = new int[2];
    /**
     * One entry per menu slot. Entries 2 to 11 feed the slot gauges at four units per bar.
     */
    private int[] ammo = new int[12];
    private int keyUp = 1;
    private int keyUpAlt = 50;
    private int keyDown = 6;
    private int keyDownAlt = 56;
    private int keyLeft = 2;
    private int keyLeftAlt = 52;
    private int keyRight = 5;
    private int keyRightAlt = 54;
    private int keyResume = 61;
    private int keyFire = 8;
    private int keyFireAlt = 53;
    private int keyFire2 = -5;
    /**
     * The first byte, read as unsigned, picks the music track. A value of 241 plays track 27
     * instead of the level track.
     */
    private byte[] mapData = new byte[1400];
    
    private byte[] backBuffer = new byte[1400];
    
    
    private short[][] sprites;
    
    private Image background;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    
    /**
     * One frame of the 12-slot select menu, laid out as two columns: even slots on the left, odd
     * slots on the right. Phase 0 paints the static menu into the buffer once. Phase 2 animates
     * the refill and ignores input.
     */
    private void updateFrame() {
        // Called every frame, so any music is silenced for as long as the menu is open.
        stopMusic();
        if (gameState[2] == 0) {
            setTitles("菜单", "返回");
            loadImage(0);
            // Saved so a resume can put the cursor back where it was when the menu opened.
            gameState[17] = gameState[19];
            // 15 by 15 tiles of 16 px cover the whole 240 by 240 buffer.
            bufferGraphics.setClip(0, 0, 240, 240);
            int col, row;
            for (row = 0; row < 15; row++) {
                for (col = 0; col < 15; col++) {
                    drawSprite(bufferGraphics, 0, 16, 16, col << 4, row << 4, 225);
                }
            }
            setRgbColor(bufferGraphics, 0, 0, 255);
            bufferGraphics.fillRect(24, 16, 192, 212);
            // Corner tiles first, then 11 top and bottom edge tiles and 12 side tiles frame the
            // 192 by 212 panel.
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
            // Gauge box for slot 0. It holds up to 20 bars of 2 px on a 3 px pitch: the last bar
            // ends at 57 + 19*3 + 2 = 116, the box's right edge.
            bufferGraphics.fillRect(56, 24, 61, 16);
            setRgbColor(bufferGraphics, 255, 255, 255);
            for (col = 0; col < sprites[0][5]; col++) {
                bufferGraphics.fillRect(57 + col * 3, 25, 2, 14);
            }
            // A set bit in gameState[45] hides that slot's gauge and icon. Slots 0 and 1 have no
            // bit test and are always drawn.
            if ((gameState[45] & 4) == 0) {
                setRgbColor(bufferGraphics, 0, 0, 0);
                bufferGraphics.fillRect(56, 48, 61, 16);
                setRgbColor(bufferGraphics, 148, 150, 148);
                // Four units per bar, so 80 fills all 20 bars and 37 gives 9.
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
                // A count of -1 is shown as 0 and is stored back as 0.
                if (gameState[3] == -1) {
                    gameState[3] = 0;
                }
                drawWhiteText(bufferGraphics, 190, 168, new StringBuffer().append("=0").append(gameState[3]).toString());
            }
            // Phase 1 means the buffer is current, so later frames only copy it and draw the
            // cursor.
            gameState[2] = 1;
        }
        if (gameState[2] == 2) {
            // Refill adds one bar per frame, drawn straight into the buffer, until sprites[0][5]
            // reaches 20.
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
        drawText(screenGraphics, new StringBuffer().append(" x ").append(gameState[11]).toString(), 144, 20);
        // Three labels per slot starting at index 16. Slot 3 uses labels 25, 26 and 27.
        drawInfoPanel(screenGraphics, menuLabels[16 + gameState[19] * 3], menuLabels[16 + gameState[19] * 3 + 1], menuLabels[16 + gameState[19] * 3 + 2]);
        // The cursor sprite sits left of each icon: x 32 for even slots, 120 for odd, and y 24
        // plus 24 per row.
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
        // No input is read while the refill is running.
        if (gameState[2] == 2) {
            return;
        }
        // Leaving the menu resets phase 0, so the next entry repaints the whole buffer.
        if (checkFlagBit(60) == 0) {
            screenGraphics.setClip(0, 0, 240, 240);
            this.elapsedTime = 0L;
            setState(530);
            gameState[2] = 0;
            gameState[24] = 0;
            gameState[23] = 0;
            gameState[33] = 4;
            System.gc();
            return;
        }
        // No select key pressed: handle resume and cursor movement
        if (checkFlagBit(8) != 0 && checkFlagBit(keyFire) != 0 && checkFlagBit(keyFireAlt) != 0 && checkFlagBit(keyFire2) != 0) {
            // Resume restores the saved slot and clears the save. Slot 11 shares image 10 with
            // slot 10.
            if (checkFlagBit(keyResume) == 0) {
                setTitles("", "暂停");
                this.elapsedTime = 0L;
                setState(20);
                gameState[19] = gameState[17];
                gameState[17] = 0;
                if (gameState[19] == 11) {
                    loadImage(gameState[19] - 1);
                } else {
                    loadImage(gameState[19]);
                }
                renderLevel();
                // Level music restarts only here, when gameState[0] is 20.
                if (gameState[26] == 0 && sprites[0][5] > 0 && gameState[0] == 20) {
                    if ((mapData[0] & 0xFF) == 241) {
                        playMusic(27, -1);
                        return;
                    }
                    playMusic(18 + gameState[4], -1);
                }
                return;
            }
            // Up and down move two slots to stay in the same column. -1 wraps to 11 and -2 to 10.
            if ((checkFlagBit(keyUp) == 0) || (checkFlagBit(keyUpAlt) == 0)) {
                this.elapsedTime = 0L;
                gameState[13] = 1;
                gameState[19] -= 2;
                if (gameState[19] == -1) {
                    gameState[19] = 11;
                }
                if (gameState[19] == -2) {
                    gameState[19] = 10;
                }
                int loopIndex;
                // The shift binds tighter than the AND, so this tests the lock bit of the new
                // slot.
                if ((gameState[45] & 1 << gameState[19]) != 0) {
                    // Walks up the column to the first unlocked slot. Slot 1 is always accepted. A
                    // left-column walk that reaches 0 ends on slot 0.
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
            if ((checkFlagBit(keyDown) == 0) || (checkFlagBit(keyDownAlt) == 0)) {
                this.elapsedTime = 0L;
                gameState[13] = 1;
                gameState[19] += 2;
                // 12 wraps to 0 and 13 to 1, so the column is kept.
                if (gameState[19] == 12) {
                    gameState[19] = 0;
                }
                if (gameState[19] == 13) {
                    gameState[19] = 1;
                }
                int loopIndex;
                if ((gameState[45] & 1 << gameState[19]) != 0) {
                    // Walks down the column. Running off the end lands on the top slot of that
                    // column.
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
            if ((checkFlagBit(keyLeft) == 0) || (checkFlagBit(keyLeftAlt) == 0)) {
                this.elapsedTime = 0L;
                gameState[13] = 1;
                gameState[19] -= 1;
                if (gameState[19] == -1) {
                    gameState[19] = 11;
                }
                if ((gameState[45] & 1 << gameState[19]) != 0) {
                    // Slot 1 is always accepted, so this walk stops there at the latest.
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
                this.elapsedTime = 0L;
                gameState[13] = 1;
                gameState[19] += 1;
                if (gameState[19] == 12) {
                    gameState[19] = 0;
                }
                // Walks right through later slots. Running past 11 lands on slot 0.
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
        // A select key is down. On this path level music restarts only when gameState[0] is 80.
        if (((gameState[26] == 0) && (sprites[0][5] > 0) && (gameState[0] == 80))) {
            if ((mapData[0] & 0xFF) == 241) {
                playMusic(27, -1);
            } else {
                playMusic(18 + gameState[4], -1);
            }
        }
        this.elapsedTime = 0L;
        // Slot 1 never leaves the menu. It spends one refill from gameState[11] and starts the
        // phase-2 animation. With a count of 0 it does nothing.
        if (gameState[19] != 1) {
            setTitles("", "暂停");
            gameState[18] = gameState[19];
            setState(20);
            // Slots above 10 are capped at 10 for the chosen slot.
            if (gameState[18] > 10) {
                gameState[18] = 10;
            }
            
            int imgIdx;
            if ((imgIdx = gameState[18]) == 11) {
                imgIdx = 10;
            }
            System.gc();
            loadImage(imgIdx);
            gameState[17] = 0;
            renderLevel();
        } else if (gameState[11] > 0) {
            gameState[11] -= 1;
            gameState[2] = 2;
        }
    }
}
