import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas. gameState[0] holds the current state code, and the STAT_ constants index the
 * other entries of the same array.
 */
final class RockCanvas extends FullCanvas implements Runnable {
    private static final byte STAT_LEVEL = 4;
    private static final byte STAT_START_MAP = 5;

    private static final byte STAT_SOUND_ON = 26;

    private static final byte STAT_SCREEN_W = 28;
    private static final byte STAT_SCREEN_H = 29;

    private static final byte STAT_OFFSET_X = 36;
    private static final byte STAT_OFFSET_Y = 37;

    private static final byte STAT_MAP_W = 50;
    private static final byte STAT_MAP_H = 51;

    private static final int STATE_TITLE = 0;
    private static final int STATE_PAUSED = 20;
    private static final int STATE_LEVEL_INTRO = 50;
    private static final int STATE_MOVIE = 60;
    private static final int STATE_CUTSCENE = 70;
    private static final int STATE_MOVIE2 = 80;
    private static final int STATE_STORY = 90;
    private static final int STATE_STORY_SCENE_B = 95;
    private static final int STATE_SCROLL_DELAY = 100;
    private static final int STATE_CELL_READY = 140;
    private static final int STATE_CELL_COUNTDOWN = 150;
    private static final int STATE_CELL_BREAK = 160;
    private static final int STATE_MENU = 170;
    private static final int STATE_MENU_PAUSE = 190;
    private static final int STATE_LORE_INTRO = 200;
    private static final int STATE_LORE = 210;
    private static final int STATE_LORE_OUTRO = 250;

    private static final int STATE_STORY_SCROLL = 270;

    private static final int STATE_CORNER = 280;
    private static final int STATE_HELP = 500;
    private static final int STATE_ABOUT = 510;
    private static final int STATE_SETTINGS = 520;
    private static final int STATE_EXIT_CONFIRM = 550;
    private static final int STATE_EXIT_SCENE = 551;

    private static final int BOTTOM_BAR_H = 25;
    private static final int DEFAULT_W = 240;
    private static final int DEFAULT_H = 240;

    private MIDlet midlet;
    private String message;

    private String message2;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private short entityData[];
    private int counter;

    public int gameState[] = new int[59];
    private int cursorY;
    private int fireLatch = 0;

    private int lives;
    private int timer;
    private int ammo2 = 0;

    private int combo = 0;
    private int cellFlags[] = new int[40];
    private int blinkCount;
    private int bulletCount;
    private int frameIndex;
    private int exitCounter;

    private byte mapData[] = new byte[1400];

    private byte backBuffer[] = new byte[1400];
    private byte mapFiles[][];
    private byte exitFlags[] = new byte[4];
    private byte attackTable[];
    private short entityDirty[];
    private short spriteTemplates[][];
    private short sprites[][];
    private Graphics g;
    private short bonusValues[] = new short[2];
    private Image titleImage = null;
    private Image bottomImage = null;
    private Image logoImage = null;
    private Image img = null;
    private Image bgImage = null;
    private Image exitBackground = null;
    private static int levelIndex = 0;
    private Image digitImages[];
    private Image gplusLogo6;
    private Image gplusLogo7;
    private Image backgroundImage;
    private static boolean confirmFlag = true;
    private static boolean showSplash = true;
    private static boolean animating = true;
    private int[] jumpSpeeds;
    private int levelLayout[][];
    private byte fontHeight;

    public final void paint(Graphics g) {
        this.g = g;
        // Splash, animation and confirm modes are checked in this order. Each returns before the
        // state switch and the soft-key bar.
        if (showSplash) {
            this.g.setColor(0);
            this.g.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            if (logoImage != null) {
                this.g.drawImage(logoImage, this.gameState[STAT_SCREEN_W] >> 1, 10, 17);
            }

            if (img != null) {
                // This position reads logoImage's height, so img must not be set while logoImage
                // is null.
                this.g.drawImage(img, this.gameState[STAT_SCREEN_W] >> 1, 10 + this.logoImage.getHeight() + 10, 17);
            }
            return;
        }
        if (animating) {
            this.g.setColor(0);
            this.g.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            if (logoImage != null) {
                this.g.drawImage(logoImage, this.gameState[STAT_SCREEN_W] >> 1, 10, 17);
            }

            if (img != null) {
                this.g.drawImage(img, this.gameState[STAT_SCREEN_W] >> 1, 10 + this.logoImage.getHeight() + 10, 17);
            }

            if (bgImage != null) {
                this.g.drawImage(bgImage, this.gameState[STAT_SCREEN_W] >> 1, 10 + this.logoImage.getHeight() + this.img.getHeight() + 40, 17);
            }
            return;
        }
        if (confirmFlag) {
            g.setColor(0);
            g.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            this.setCommands("", "");
            int[] x = new int[]{35, 88, 140};
            g.setColor(0);
            g.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
            g.drawImage(this.backgroundImage, this.gameState[STAT_SCREEN_W] / 2, this.gameState[STAT_SCREEN_H] / 2, 3);
            // The three columns span 105 pixels centred on the screen. At width 240 they fall at
            // 67, 120 and 172. The initial array values are always overwritten.
            x[0] = (this.gameState[STAT_SCREEN_W] - 105) / 2;
            x[1] = this.gameState[STAT_SCREEN_W] / 2;
            x[2] = this.gameState[STAT_SCREEN_W] - x[0] - 1;

            for (int i = 0; i < 3; ++i) {
                // Each layout row holds three pairs of (image kind, value). A kind of -1 skips the
                // slot, and kinds 3 and 4 force the left or right column.
                if (this.levelLayout[levelIndex][i << 1] != -1) {
                    int drawX = x[i];
                    if (this.levelLayout[levelIndex][i << 1] == 3) {
                        drawX = x[0];
                    } else if (this.levelLayout[levelIndex][i << 1] == 4) {
                        drawX = x[2];
                    }

                    // Kind 5 picks an image by matching the pair's value against jumpSpeeds, and a
                    // value matching none draws nothing. Other kinds use the value as a vertical
                    // offset from the screen centre.
                    if (this.levelLayout[levelIndex][i << 1] == 5) {
                        // Slots 1 and 2 are nudged 2 pixels left.
                        int[] logoOffsets = new int[]{0, -2, -2};
                        if (this.levelLayout[levelIndex][(i << 1) + 1] == this.jumpSpeeds[0]) {
                            g.drawImage(this.gplusLogo6, drawX + logoOffsets[i], this.gameState[STAT_SCREEN_H] / 2 - 30, 17);
                        } else if (this.levelLayout[levelIndex][(i << 1) + 1] == this.jumpSpeeds[1]) {
                            g.drawImage(this.digitImages[this.levelLayout[levelIndex][i << 1]], drawX, this.gameState[STAT_SCREEN_H] / 2, 3);
                        } else if (this.levelLayout[levelIndex][(i << 1) + 1] == this.jumpSpeeds[2]) {
                            g.drawImage(this.gplusLogo7, drawX + logoOffsets[i], this.gameState[STAT_SCREEN_H] / 2 - 30, 17);
                        }
                    } else {
                        g.drawImage(this.digitImages[this.levelLayout[levelIndex][i << 1]], drawX, this.levelLayout[levelIndex][(i << 1) + 1] + this.gameState[STAT_SCREEN_H] / 2, 3);
                    }
                }
            }
            return;
        }

        // The header, footer and offset translation apply only to states from 5 up, except the two
        // exit states. Drawing after this happens in a 240x240 space clipped to that size.
        if (this.gameState[0] != STATE_TITLE && this.gameState[0] >= 5 && this.gameState[0] != STATE_EXIT_CONFIRM && this.gameState[0] != STATE_EXIT_SCENE) {
            if (titleImage != null) {
                this.g.drawImage(titleImage, this.gameState[STAT_SCREEN_W] >> 1, 0, 17);
            }

            if (bottomImage != null) {
                g.drawImage(bottomImage, this.gameState[STAT_SCREEN_W] >> 1, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H - this.gameState[STAT_OFFSET_Y], 17);
            }

            this.g.translate(this.gameState[STAT_OFFSET_X], this.gameState[STAT_OFFSET_Y]);
            g.setClip(0, 0, DEFAULT_W, DEFAULT_H);
        }

        g.setFont(this.font);
        switch (this.gameState[0]) {
            case 5:
                paintIntro();
                break;
            case STATE_PAUSED:
            case STATE_CUTSCENE:
            case STATE_STORY:
            case STATE_STORY_SCENE_B:
            case STATE_CELL_READY:
            case STATE_MENU_PAUSE:
                updateGame();
                break;
            case STATE_LEVEL_INTRO:
                paintLevelIntro();
                break;
            case STATE_MOVIE:
                paintGameFrame();
                break;
            case STATE_MOVIE2:
                updateFrame();
                break;
            case STATE_SCROLL_DELAY:
            case STATE_LORE:
                drawLore();
                break;
            case STATE_CELL_COUNTDOWN:
                paintCellScreen();
                break;
            case STATE_CELL_BREAK:
                paintCellScreen();
                break;
            case STATE_MENU:
                drawMenu();
                break;
            case STATE_LORE_INTRO:
            case STATE_LORE_OUTRO:
            case STATE_STORY_SCROLL:
            case STATE_CORNER:
                drawStarfield();
                break;
            case STATE_HELP: {
                this.g.setClip(0, 0, DEFAULT_W, DEFAULT_H);
                this.g.setColor(0, 0, 0);
                this.g.fillRect(0, 0, DEFAULT_W, DEFAULT_H);
                String[] helpText = new String[]{
                        "主菜单：",
                        "使用导航键控制窗口页，使用导航键中键确定/进入下一页。",
                        "\n",
                        "游戏操作：",
                        "使用导航键左、右或4、6控制人物左右移动，导航键上、下或2、8控制人物上下移动。0控制人物跳跃，导航键中键或者5键攻击/确定，游戏进行中可随时按功能键暂停游戏。"
                };
                drawWhiteTextCentered(this.g, 5, "帮助");
                // The line count is 240 / fontHeight minus 2, for example 13 lines with a 16-pixel
                // font. fontHeight must be nonzero before this state paints.
                drawWrappedText(this.g, helpText, 30, DEFAULT_H / this.fontHeight - 2, true, 16777215, 16777215, false);
                setCommands("", "返回");
                break;
            }
            case STATE_ABOUT: {
                this.g.setClip(0, 0, DEFAULT_W, DEFAULT_H);
                this.g.setColor(0, 0, 0);
                this.g.fillRect(0, 0, DEFAULT_W, DEFAULT_H);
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
                drawWhiteTextCentered(this.g, 5, "关于");
                drawWrappedText(this.g, aboutText, 30, DEFAULT_H / this.fontHeight - 2, true, 16777215, 16777215, false);
                setCommands("", "返回");
                break;
            }
            case STATE_SETTINGS:
                this.g.setClip(0, 0, DEFAULT_W, DEFAULT_H);
                this.g.setColor(0, 0, 0);
                this.g.fillRect(0, 0, DEFAULT_W, DEFAULT_H);
                this.drawSprite(this.g, 2, 16, 16, 75, 50, 49);
                drawWhiteTextCentered(this.g, 5, "设置");
                if (gameState[STAT_SOUND_ON] == 0) {
                    drawWhiteTextCentered(this.g, 50, menuLabels[4]);
                } else if (gameState[STAT_SOUND_ON] == 1) {
                    drawWhiteTextCentered(this.g, 50, menuLabels[5]);
                }

                setCommands("选择", "返回");
                break;
            case 530:
                updateMenu();
                break;
            case STATE_EXIT_CONFIRM: {
                System.gc();
                System.gc();
                System.gc();
                // The clip and fill stop above the 25-pixel soft-key bar.
                this.g.setClip(0, 0, DEFAULT_W, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H);
                this.g.setColor(0, 0, 0);
                this.g.fillRect(0, 0, DEFAULT_W, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H);
                Font smallFont = Font.getFont(0, 0, 8);
                this.g.setFont(smallFont);
                this.drawWhiteTextCentered(this.g, 120, "确认要退出游戏？");
                this.setCommands("否", "是");
                break;
            }
            case STATE_EXIT_SCENE: {
                this.g.setColor(0, 0, 0);
                this.g.fillRect(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H);
                Font smallFont = Font.getFont(0, 0, 8);
                this.g.setFont(smallFont);
                if (this.exitBackground != null) {
                    this.g.drawImage(this.exitBackground, this.gameState[STAT_SCREEN_W] >> 1, 0, 17);
                }

                this.setCommands("确定", "退出");
                break;
            }
            default:
                break;
        }

        drawHud();
    }

    // Soft-key bar at the bottom of the screen with the left and right labels.
    private void drawHud() {
        Font barFont = Font.getFont(0, 0, 8);
        g.setFont(barFont);
        // Undoes any play-area translation so the bar lands at the real screen bottom. This must
        // stay before the fill.
        this.g.translate(-this.g.getTranslateX(), -this.g.getTranslateY());
        this.g.setClip(0, 0, this.gameState[STAT_SCREEN_W], this.gameState[STAT_SCREEN_H]);
        this.g.setColor(0);
        this.g.fillRect(0, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H, this.gameState[STAT_SCREEN_W], BOTTOM_BAR_H);
        this.g.setColor(16777215);
        if (message != null) {
            g.drawString(message, 3, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H + 1, 20);
        }

        if (message2 != null) {
            g.drawString(message2, this.gameState[STAT_SCREEN_W] - 3, this.gameState[STAT_SCREEN_H] - BOTTOM_BAR_H + 1, 24);
        }

    }

    private void loadStageMap(int stageId) {
        try {
            // Width and height are signed bytes here, so sizes above 127 come out negative.
            this.gameState[STAT_MAP_W] = this.mapFiles[stageId][0];
            this.gameState[STAT_MAP_H] = this.mapFiles[stageId][1];

            int idx;
            // Both buffers are zeroed over their full 1400 bytes, so cells beyond a smaller map
            // never keep tiles from the previous one. W*H must stay within 1400, or the copy
            // throws, is caught below, and leaves the buffers zeroed.
            for (idx = 0; idx < this.mapData.length; ++idx) {
                this.mapData[idx] = 0;
                this.backBuffer[idx] = 0;
            }

            System.arraycopy(this.mapFiles[stageId], 2, this.mapData, 0, this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H]);
            System.arraycopy(this.mapFiles[stageId], 2, this.backBuffer, 0, this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H]);
            // After the two size bytes the file holds W*H tile bytes, then 4 exit-flag bytes, then
            // two byte pairs at W*H+6 to W*H+9. For a 20x14 map the tiles fill offsets 2..281, the
            // exit flags 282..285 and the pairs 286..289, which fits the W*H+10 length that
            // loadLevel allocates.
            System.arraycopy(this.mapFiles[stageId], this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 2, this.exitFlags, 0, 4);
            this.bonusValues[0] = (short) (((
                            this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 6]
                                    | this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 7] << 8)
                    & 255));
            this.bonusValues[1] = (short) (((
                            this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 8]
                                    | this.mapFiles[stageId][this.gameState[STAT_MAP_W] * this.gameState[STAT_MAP_H] + 9] << 8)
                    & 255));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadLevel() {
        // Dropping the old table before collecting lets previously loaded maps be freed before the
        // new table is allocated.
        this.mapFiles = null;
        System.gc();
        this.mapFiles = new byte[108][0];

        // Loads 18 consecutive map files starting at (level+1)*10 plus the start map. Level 0 with
        // map 0 reads /10.m through /27.m. The last index must stay below 108.
        for (int idx = (this.gameState[STAT_LEVEL] + 1) * 10 + this.gameState[STAT_START_MAP]; idx < (this.gameState[STAT_LEVEL] + 1) * 10 + this.gameState[STAT_START_MAP] + 18; ++idx) {
            try {
                // The first two bytes give the map size; the file is then read again in full.
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(idx).append(".m").toString()));
                // The first read takes only the two size bytes, each 0..255, to size the buffer as
                // W*H plus 10 header and trailer bytes. The stream is then reopened so the full
                // read starts at offset 0.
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
     * Packs every entity record for the current level and start map into sprite slots from 1
     * upward, in record order. gameState[10] ends as the highest slot filled, or 0 when nothing
     * matches. The sprite fields of slot 0 are never touched here.
     */
    private void refreshEntities() {
        int i;
        // Clearing the active flag first keeps slots left over from a previous map inactive when
        // fewer records match.
        for (i = 1; i < this.counter; ++i) {
            this.sprites[i][6] = 0;
            this.sprites[i][12] = 0;
        }

        for (i = 0; i < this.counter; ++i) {
            this.entityDirty[i] = 0;
        }

        // The per-map flags are wiped only in state 60.
        if (this.gameState[0] == 60) {
            for (i = 0; i < 40; ++i) {
                this.cellFlags[i] = 0;
            }
        }

        i = 1;
        this.gameState[10] = 0;

        // entityData holds 5 shorts per record: type, level+1, map, and two values copied into
        // sprite fields 3 and 4. Record 0 is skipped. Because i never runs ahead of entry, packed
        // slots stay below counter.
        for (int entry = 1; entry < this.counter; ++entry) {
            if (this.gameState[STAT_START_MAP] == this.entityData[entry * 5 + 2] && this.gameState[STAT_LEVEL] + 1 == this.entityData[entry * 5 + 1]) {
                this.entityDirty[i] = 0;
                this.sprites[i][6] = 0;

                for (int field = 0; field < 14; ++field) {
                    if (field < 5) {
                        this.sprites[i][field] = this.entityData[entry * 5 + field];
                    } else {
                        this.sprites[i][field] = 0;
                    }
                }

                // attackTable is indexed with a stride of 15 per template field-9 value.
                this.sprites[i][5] = (short) this.attackTable[this.spriteTemplates[this.sprites[i][0]][9] * 15];
                this.sprites[i][6] = 1;
                // cellFlags keeps four flags per map, at map*4 plus 0..3. A set flag keeps the
                // matching template kind inactive when the map is repopulated. The 40 entries
                // cover maps 0 through 9.
                if (this.spriteTemplates[this.sprites[i][0]][6] == 7 && (this.spriteTemplates[this.sprites[i][0]][7] == 69 || this.spriteTemplates[this.sprites[i][0]][7] == 62 && this.spriteTemplates[this.sprites[i][0]][2] == 16) && this.cellFlags[this.gameState[STAT_START_MAP] << 2] == 1) {
                    this.sprites[i][6] = 0;
                }

                if (this.spriteTemplates[this.sprites[i][0]][6] == 4) {
                    if ((this.spriteTemplates[this.sprites[i][0]][7] == 24 || this.spriteTemplates[this.sprites[i][0]][7] == 68) && this.cellFlags[(this.gameState[STAT_START_MAP] << 2) + 1] == 1) {
                        this.sprites[i][6] = 0;
                    }

                    if (this.spriteTemplates[this.sprites[i][0]][7] == 13 && this.cellFlags[(this.gameState[STAT_START_MAP] << 2) + 2] == 1) {
                        this.sprites[i][6] = 0;
                    }

                    if (this.spriteTemplates[this.sprites[i][0]][2] == 16 && this.spriteTemplates[this.sprites[i][0]][6] == 4 && this.spriteTemplates[this.sprites[i][0]][7] == 82 && this.cellFlags[(this.gameState[STAT_START_MAP] << 2) + 3] == 1) {
                        this.sprites[i][6] = 0;
                    }
                }

                if (this.gameState[10] < i) {
                    this.gameState[10] = i;
                }

                ++i;
            }
        }

        this.blinkCount = 0;
        this.gameState[16] = 0;
        System.gc();
    }

    /**
     * Template field transitionField names the replacement type, and 0 means no change. Fields 3
     * and 4 shift by the new template's fields 4 and 5. Field 5 is reloaded only when the
     * attack-table index in template field 9 differs, so an evolution that keeps the same index
     * keeps the current value.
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

    private void spawnUnit(int entity) {
        short type = this.sprites[entity][0];
        if (this.spriteTemplates[type][21] != 0) {
            short childType = this.spriteTemplates[type][21];
            int slot;
            // A result of -1 drops the spawn with no other effect.
            if ((slot = this.findFreeSlot()) != -1) {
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
                // Field 10 links a unit to its parent slot. A 999 marker is copied to every
                // descendant instead of the slot index.
                if (this.sprites[entity][10] == 999) {
                    this.sprites[slot][10] = 999;
                } else {
                    this.sprites[slot][10] = (short) entity;
                }

                this.sprites[slot][12] = 0;
                this.sprites[slot][2] = (short) this.gameState[STAT_START_MAP];
                this.sprites[slot][1] = (short) this.gameState[STAT_LEVEL];
                // With bit 0x8000 of the parent template's field 23 set, the parent records its
                // child's slot in field 11.
                if ((this.spriteTemplates[this.sprites[entity][0]][23] & 0x8000) != 0) {
                    this.sprites[entity][11] = (short) slot;
                }

                // type becomes the child type again. Field 21 was checked nonzero above, so this
                // branch always runs and replaces the field-5 value taken from the parent's
                // template.
                if ((type = this.spriteTemplates[type][21]) != 0) {
                    this.sprites[slot][0] = type;
                    this.sprites[slot][5] = (short) this.attackTable[this.spriteTemplates[this.sprites[slot][0]][9] * 15];
                }

                if (this.entityDirty[slot] == 0) {
                    this.entityDirty[entity] = 1;
                    // Recursion follows the child template's own field 21, so one call can fill
                    // several slots in a chain. It ends when a template's field 21 is 0 or no free
                    // slot is found. The test above always passes because this slot's dirty flag
                    // was cleared at the start of the block.
                    this.spawnUnit(slot);
                }

                if (this.gameState[10] < slot) {
                    this.gameState[10] = slot;
                }

            }
        }
    }

}
