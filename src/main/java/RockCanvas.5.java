import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class RockCanvas extends FullCanvas implements Runnable {
   private MIDlet midlet;
    private String message;
    private Font font = Font.getFont(0, 0, 8);
    private short[] entityData;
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
    private int[] ammo = new int[12];
    private int frameIndex;
    private int keyUp = 1;
    private int defaultStride = 50;
    private int initialHealth = 6;
    private int initialTimer = 56;
    private int columnCount = 2;
    private int keyAltC = 5;
    private int keyFire = 53;
    private int keyFire2 = -5;
    private int keyAction = 48;
    private int keyActionAlt = 48;
    private int keyPause = 61;
    private int keyBackspace = 8;
    private byte[] backBuffer = new byte[1400];
    private short[][] spriteTemplates;
    private short[][] sprites;
    private Image background;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private byte airborne;
    private int chargeLevel = 0;
    private int activeSlot = 0;
    private int cooldown = 0;
    private short[] bonusValues = new short[2];
    private int[] enemyTypes;
    private int[] enemyFrames;
    private int[] enemyHealth;

   private void paintHelpScreen() {
      // The frame is built once into background and reused on later frames. Resetting gameState[2]
      // to 0 rebuilds it and also puts the cursor back on layout 0.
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
      // gameState[33] picks one of four layouts, 0 to 3. The marker sits beside that layout's
      // label in a 2 by 2 arrangement.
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
         // The values 1, 6, 2, 5 and 8 match the MIDP Canvas game actions UP, DOWN, LEFT, RIGHT
         // and FIRE. Layouts 0 and 1 therefore give directions as game actions, while layouts 2
         // and 3 use keypad codes: 48 to 57 for the digits 0 to 9, 35 for # and 42 for *.
         this.keyUp = 1;
         this.defaultStride = 1;
         this.initialHealth = 6;
         this.initialTimer = 6;
         this.columnCount = 2;
         this.keyAltC = 5;
      }

      if(this.gameState[33] == 0) {
         drawOutlinedText(this.screenGraphics, 164, 100, "7,9,0");
         drawOutlinedText(this.screenGraphics, 172, 128, "*,#");
         drawOutlinedText(this.screenGraphics, 96, 184, "右软键,4,6");
         // keyBackspace, keyFire and keyFire2 carry the three attack keys 7, 9 and 0 shown on
         // screen. keyAction and keyActionAlt carry # and * for jump.
         this.keyBackspace = 55;
         this.keyFire = 57;
         this.keyFire2 = 48;
         this.keyAction = 35;
         this.keyActionAlt = 42;
         // keyPause is 61 in every layout.
         this.keyPause = 61;
      }

      if(this.gameState[33] == 1) {
         drawOutlinedText(this.screenGraphics, 148, 100, "选择键");
         drawOutlinedText(this.screenGraphics, 172, 128, "↑");
         drawOutlinedText(this.screenGraphics, 124, 184, "右软键");
         this.keyBackspace = 8;
         this.keyFire = 8;
         this.keyFire2 = 8;
         this.keyAction = 1;
         this.keyActionAlt = 1;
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
         // Each direction has two slots. Where the layout gives only one key, both slots get the
         // same code.
         this.keyUp = 49;
         this.defaultStride = 50;
         this.initialHealth = 55;
         this.initialTimer = 56;
         this.columnCount = 52;
         this.keyAltC = 53;
         this.keyBackspace = 57;
         this.keyFire = 57;
         this.keyFire2 = 57;
         this.keyAction = 35;
         this.keyActionAlt = 35;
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
         this.keyUp = 50;
         this.defaultStride = 50;
         this.initialHealth = 56;
         this.initialTimer = 56;
         this.columnCount = 52;
         this.keyAltC = 54;
         // Attack has one key here, so all three attack slots hold 48.
         this.keyBackspace = 48;
         this.keyFire = 48;
         this.keyFire2 = 48;
         this.keyAction = 35;
         this.keyActionAlt = 35;
         this.keyPause = 61;
      }

      // gameState[13] counts down by one per frame and stops at 0.
      if(this.gameState[13] != 0) {
         --this.gameState[13];
      }

   }

   private void paintLevelIntro() {
      try {
         // Setup runs only on the first frame. After that, gameState[2] drives the reveal, idle
         // and flash phases.
         if(this.gameState[2] == 0) {
            this.gameState[5] = 0;
            // A collection is requested before the sheets and the 240 by 240 image are allocated.
            System.gc();
            loadSprite(3);
            loadSpriteWithPrefix(10, 23);
            this.background = Image.createImage(240, 240);
            this.bufferGraphics = this.background.getGraphics();
            this.bufferGraphics.setFont(this.font);
            this.activeSlot = 0;
            this.bonusValues[0] = 0;
            this.bonusValues[1] = 0;

            // The first six entityData values are copied into sprites[0].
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

            drawIcon(this.bufferGraphics, 32, 24, 0);
            drawIcon(this.bufferGraphics, 96, 24, 0);
            drawIcon(this.bufferGraphics, 160, 24, 0);
            drawIcon(this.bufferGraphics, 32, 88, 0);
            drawIcon(this.bufferGraphics, 160, 88, 0);
            drawIcon(this.bufferGraphics, 32, 152, 0);
            drawIcon(this.bufferGraphics, 96, 152, 0);
            drawIcon(this.bufferGraphics, 160, 152, 0);
            drawIcon(this.bufferGraphics, 96, 88, 0);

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

            // The centre cell is drawn with no flag check. Flags 4 through 512 cover the other
            // eight cells in order, skipping the centre.
            drawSprite(this.bufferGraphics, 3, 32, 32, 104, 96, 8);
            this.gameState[2] = 1;
            // The cursor starts on cell 4, the centre of the 3 by 3 grid, which is numbered row by
            // row from the top left.
            this.gameState[33] = 4;
            this.frameIndex = 0;
            playMusic(28, -1);
            this.elapsedTime = 0L;
            setTitles("选择", "返回");
         }

         // gameState[2] runs from 1 to 16 through the band reveal and holds at 17 as the idle
         // selection screen. Only values above 17 advance on their own toward the hand-off at 30.
         if(this.gameState[2] > 16) {
            this.screenGraphics.setClip(0, 0, 240, 240);
            drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
            if(this.gameState[2] > 17) {
               ++this.gameState[2];
               // From 18 the counter rises by one per frame, so odd values paint a white frame and
               // return early, which makes the screen flash. 30 is even, so the sequence always
               // reaches the hand-off check below instead of returning.
               if(this.gameState[2] % 2 == 1) {
                  this.screenGraphics.setColor(255, 255, 255);
                  this.screenGraphics.fillRect(0, 0, 240, 240);
                  return;
               }
            }

            // frameIndex cycles from 0 to 6, so the cursor shows on 3 of every 7 frames and
            // blinks. The early white-frame return skips the increment, so the blink pauses during
            // the flash.
            if(this.frameIndex < 3) {
               if(this.gameState[33] == 0) {
                  drawIcon(this.screenGraphics, 32, 24, 1);
               }

               if(this.gameState[33] == 1) {
                  drawIcon(this.screenGraphics, 96, 24, 1);
               }

               if(this.gameState[33] == 2) {
                  drawIcon(this.screenGraphics, 160, 24, 1);
               }

               if(this.gameState[33] == 3) {
                  drawIcon(this.screenGraphics, 32, 88, 1);
               }

               if(this.gameState[33] == 4) {
                  drawIcon(this.screenGraphics, 96, 88, 1);
               }

               if(this.gameState[33] == 5) {
                  drawIcon(this.screenGraphics, 160, 88, 1);
               }

               if(this.gameState[33] == 6) {
                  drawIcon(this.screenGraphics, 32, 152, 1);
               }

               if(this.gameState[33] == 7) {
                  drawIcon(this.screenGraphics, 96, 152, 1);
               }

               if(this.gameState[33] == 8) {
                  drawIcon(this.screenGraphics, 160, 152, 1);
               }
            }

            // Leaving for state 60 resets gameState[2] to 0 so that state's setup runs next. It
            // also refills ammo slots 1 to 11, while slot 0 is left as it is.
            if(this.gameState[2] == 30) {
               this.gameState[0] = 60;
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
               if(this.gameState[2] > band) {
                  // Shift binds looser than minus, so the clip height is (gameState[2] - band) *
                  // 4. At gameState[2] = 5, band 0 is 20 pixels tall and band 4 is 4. A 24 pixel
                  // band is fully open six frames after it starts. Bands not yet started keep the
                  // previous band's clip, so the draw below only repeats that area.
                  this.screenGraphics.setClip(0, band * 24, 240, this.gameState[2] - band << 2);
               }

               drawImageIfPresent(this.screenGraphics, this.background, 0, 0);
            }

            ++this.gameState[2];
         }
      } catch (Exception e) {
      }

      ++this.frameIndex;
      if(this.frameIndex > 6) {
         this.frameIndex = 0;
      }

   }

   private void paintGameFrame() {
      // pairs of (sprite sheet, frame) for each stage's intro animation
      short[] introFrames = new short[]{5, 13, 5, 13, 5, 14, 5, 15, 5, 15, 5, 15, 5, 15, 5, 17, 5, 11, 5, 15, 5, 16, 5, 15, 5, 16, 5, 15, 5, 5, 5, 5, 5, 6, 5, 7, 5, 13, 5, 14, 5, 14, 5, 2, 5, 1, 5, 3, 5, 4, 5, 5, 5, 4, 5, 5, 5, 12, 5, 15, 5, 20, 5, 21, 5, 20, 5, 21, 5, 12, 5, 4, 5, 5, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5, 2, 5, 3, 5, 2, 5, 3, 5, 2, 5, 3, 5, 2, 5, 5, 5, 6, 5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 7, 40, 7, 40, 7, 40, 7, 40, 7, 40, 7, 40, 7, 40};
      int i;
      if(this.gameState[2] == 0) {
         // The three arrays hold x,y pairs for 5, 10 and 15 stars. The loop runs to 15, and the
         // guards keep the smaller layers within their own pairs.
         this.enemyTypes = new int[10];
         this.enemyFrames = new int[20];
         this.enemyHealth = new int[30];

         for(i = 0; i < 30; ++i) {
            if(i < 10) {
               this.enemyTypes[i] = randomInt(240);
            }

            if(i < 20) {
               this.enemyFrames[i] = randomInt(240);
            }

            this.enemyHealth[i] = randomInt(240);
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
         this.airborne = 0;
         this.cooldown = 0;
         loadSprite(0);
         loadSprite(7);
         playMusic(29, 1);
         // Stage 8 gets no per-stage sheet 5, because its intro frames come from sheet 7.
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
            this.screenGraphics.fillRect(this.enemyTypes[i << 1], this.enemyTypes[(i << 1) + 1] + 1, 4, 2);
            this.screenGraphics.fillRect(this.enemyTypes[i << 1] + 1, this.enemyTypes[(i << 1) + 1], 2, 4);
            this.enemyTypes[i << 1] += 16;
            // The layers move 16, 6 and 2 pixels a frame. Once a star is past 244 it wraps to just
            // left of the screen with a fresh row.
            if(this.enemyTypes[i << 1] > 244) {
               this.enemyTypes[i << 1] = -4;
               this.enemyTypes[(i << 1) + 1] = randomInt(240);
            }
         }

         if(i < 10) {
            setRgbColor(this.screenGraphics, 180, 180, 180);
            this.screenGraphics.fillRect(this.enemyFrames[i << 1], this.enemyFrames[(i << 1) + 1], 2, 2);
            this.enemyFrames[i << 1] += 6;
            if(this.enemyFrames[i << 1] > 244) {
               this.enemyFrames[i << 1] = -4;
               this.enemyFrames[(i << 1) + 1] = randomInt(240);
            }
         }

         setRgbColor(this.screenGraphics, 96, 96, 96);
         this.screenGraphics.fillRect(this.enemyHealth[i << 1], this.enemyHealth[(i << 1) + 1], 1, 1);
         this.enemyHealth[i << 1] += 2;
         if(this.enemyHealth[i << 1] > 244) {
            this.enemyHealth[i << 1] = -2;
            this.enemyHealth[(i << 1) + 1] = randomInt(240);
         }
      }

      setRgbColor(this.screenGraphics, 0, 235, 222);
      this.screenGraphics.fillRect(0, 88, 240, 79);
      setRgbColor(this.screenGraphics, 0, 113, 239);
      this.screenGraphics.fillRect(0, 90, 240, 4);
      this.screenGraphics.fillRect(0, 161, 240, 4);
      // For the first 8 frames the figure drops 16 pixels a frame, from y = -30 to y = 82. After
      // that it sits at 96.
      if(this.gameState[17] < 8) {
         // Stage 1 frames are 40 pixels wide, and every other stage uses 32.
         if(this.gameState[4] == 1) {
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

      if(this.gameState[17] < 80) {
         if(this.gameState[17] == 50) {
            ++this.gameState[32];
         }

         // gameState[32] steps once at 50 and then at 54, 56, 58, 60 and 62. It stops at 6, the
         // last pair a stage has.
         if(this.gameState[17] >= 54 && (this.gameState[17] - 54) % 2 == 0 && this.gameState[32] < 6) {
            ++this.gameState[32];
         }

         // a key press skips the rest of the intro
         if(this.checkFlagBit(8) == 0 || this.checkFlagBit(this.keyFire2) == 0 || this.checkFlagBit(53) == 0) {
            this.elapsedTime = 0L;
            // 79 plus the increment below gives 80, so the very next frame takes the hand-off
            // branch.
            this.gameState[17] = 79;
         }

         ++this.gameState[17];
      } else {
         this.gameState[22] = 1;
         this.sprites[0][5] = 20;
         this.sprites[0][4] = 0;
         this.gameState[17] = 0;
         this.timer = 30;
         this.chargeLevel = 0;
         this.combo = 0;
         this.spriteTemplates[this.sprites[0][0]][7] = 0;
         this.gameState[23] = 0;
         this.gameState[19] = 0;
         // Zeroing gameState[2] lets the next state run its own setup on its first frame.
         this.gameState[2] = 0;
         refreshEntities();
         setState(70);
         // Music is stopped and a collection requested before the map and image loads allocate.
         stopMusic();
         System.gc();
         loadMapFiles();
         loadImage(0);
         // The map id is (stage + 1) * 10 + gameState[5], so stage 2 with gameState[5] = 0 loads
         // map 30. gameState[5] is zeroed on the stage select screen.
         loadMapData((this.gameState[4] + 1) * 10 + this.gameState[5]);
         System.gc();
         // Only the low 8 bits of bonusValues[0] are kept.
         this.sprites[0][3] = (short)(this.bonusValues[0] & 255);
         this.sprites[0][4] = 0;
      }

   }

}
