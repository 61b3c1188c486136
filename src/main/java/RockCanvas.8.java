import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All drawing targets a 240x240 area.
 */
final class RockCanvas extends FullCanvas implements Runnable {
   private MIDlet midlet;
   private Image[] images = new Image[11];
   private int unusedVar1 = 0;
   private String message2;
   private Crc32Appender General1dRotationCalculator = new Crc32Appender();
   private int slotCount;
   public long UpdateKey;
   public int[] gameState = new int[59];
   private int frameIndex;
   private int cursorY;
   private int unusedVar6 = 0;
   private int maxHealth;
   private int counter2;
   private int transitionStarted = 0;
   private int unusedVar9 = 0;
   private int[] scores = new int[2];
   private int[] ammo = new int[12];
   private int bulletCount;
   private int pages;
   private int scrollStep;
   /**
    * Key codes passed to keyState; 50, 56 and 53 are the character codes of the digits 2, 8 and 5.
    */
   private int keyUp = 1;
   private int keyLeft = 50;
   private int keyDown = 6;
   private int keyRight = 56;
   private int keyBackspace = 8;
   private int keyFire = 53;
   private int keyFire2 = -5;
   /**
    * Tiles are stored row-major with gameState[50] columns, so gameState[50] * gameState[51] must
    * not exceed 1400. mapData2 keeps the copy restored on restart.
    */
   private byte[] mapData = new byte[1400];
   private byte[] mapData2 = new byte[1400];
   private byte[] exitFlags = new byte[4];
   private short[] entityDirty;
   private short[][] spriteTemplates;
   private short[][] sprites;
   private Image imagebg;
   private Graphics g;
   private Graphics g2;
   private Random random = new Random();
   private int mapDirection = 0;
   private byte[] pngBytes;
   private byte[] paletteBytes = null;
   private int chargeLevel = 0;
   private int activeSlot = 0;
   private int health = 0;
   private short[] startPosition = new short[2];
   /**
    * Each entry is the x pixel, the y pixel and the replacement tile. There are at most 100
    * entries, counted by gameState[57].
    */
   private int[][] switchTiles = new int[100][3];
   private int centerX;
   private int centerY;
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
         this.cursorY = 0;
         this.unusedVar9 = 0;
         // Runs once per transition. The previous width, scroll offset and map number are kept in
         // gameState[55], [56] and [54] before loadMap overwrites them.
         if(this.transitionStarted == 0) {
            this.health = 0;
            this.gameState[55] = this.gameState[50];
            this.gameState[56] = this.gameState[52];
            this.gameState[54] = this.gameState[5];
            // mapDirection must be 1 to 4 here, since it picks one of the four exit bytes. The
            // byte minus one gives the map number within the level, so 24 gives 3. Values of 101
            // or more add 10, so 103 gives 12.
            this.gameState[5] = (this.exitFlags[this.mapDirection - 1] - 1) % 10;
            if(this.exitFlags[this.mapDirection - 1] - 1 >= 100) {
               this.gameState[5] = (this.exitFlags[this.mapDirection - 1] - 1) % 10 + 10;
            }

            // With gameState[4] = 2 and gameState[5] = 12 this loads map 42.
            this.loadMap((this.gameState[4] + 1) * 10 + this.gameState[5]);
            System.gc();
            if(this.gameState[50] == 17) {
               this.gameState[52] = 0;
            }

            if(this.gameState[54] > this.gameState[5]) {
               // The shift binds looser than the minus, giving (width - 17) * 16. A 20-column map
               // therefore starts scrolled 48px when entered from a higher-numbered map.
               this.gameState[52] = this.gameState[50] - 17 << 4;
            }

            this.transitionStarted = 1;
         }

         // One 16px strip is drawn per call, so 15 calls cover the 240px screen. scrollStep has to
         // be 0 when the transition begins.
         if(this.scrollStep < 15) {
            this.fillBackground(this.g2);
            switch(this.mapDirection) {
            case 1:
               this.g2.setClip(0, 0, 240, 240);
               this.g2.fillRect(0, 224 - (this.scrollStep << 4), 240, 16);
               this.g.setClip(0, 0, 240, 240);

               // Screen tile (col, row) is mapData[(row + 4) * width + col + 1 + offset / 16], the
               // same shift switchTiles uses. Here the strip row is 14 - scrollStep, filled from
               // the bottom up.
               for(int i = 0; i < 15; ++i) {
                  this.drawTile(this.g2, 0, 16, 16, i << 4, 224 - (this.scrollStep << 4), this.mapData[(16 - this.scrollStep + 2) * this.gameState[50] + i + 1 + this.gameState[52] / 16] & 255);
               }

               ++this.scrollStep;
               this.blitImage(this.g, this.imagebg, 0, 0 + (this.scrollStep << 4));
               this.blitImage(this.g, this.imagebg, 0, -240 + (this.scrollStep << 4));
               // The player is drawn 8px left of and 32px above its stored position and moves
               // along with the scroll.
               this.drawTile(this.g, 4, 32, 32, this.sprites[0][3] - 8, this.sprites[0][4] + (this.scrollStep << 4) - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            case 2:
               this.g2.setClip(0, 0, 240, 240);
               this.g2.fillRect(0, this.scrollStep << 4, 240, 16);

               for(int i = 0; i < 15; ++i) {
                  this.drawTile(this.g2, 0, 16, 16, i << 4, this.scrollStep << 4, this.mapData[(this.scrollStep + 4) * this.gameState[50] + i + 1 + this.gameState[52] / 16] & 255);
               }

               ++this.scrollStep;
               this.blitImage(this.g, this.imagebg, 0, 0 - (this.scrollStep << 4));
               this.blitImage(this.g, this.imagebg, 0, 240 - (this.scrollStep << 4));
               this.drawTile(this.g, 4, 32, 32, this.sprites[0][3] - 8, this.sprites[0][4] - (this.scrollStep << 4) - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            case 3:
               // Columns are filled from the right: column 14 - scrollStep goes to x = 224 - 16 *
               // scrollStep.
               for(int i = 0; i < 15; ++i) {
                  this.drawTile(this.g2, 0, 16, 16, 224 - (this.scrollStep << 4), i << 4, this.mapData[(i + 4) * this.gameState[50] + (15 - this.scrollStep) + this.gameState[52] / 16] & 255);
               }

               ++this.scrollStep;
               this.blitImage(this.g, this.imagebg, -240 + (this.scrollStep << 4), 0);
               this.blitImage(this.g, this.imagebg, this.scrollStep << 4, 0);
               this.drawTile(this.g, 4, 32, 32, this.sprites[0][3] + (this.scrollStep << 4) - 8, this.sprites[0][4] - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            case 4:
               this.g2.setClip(0, 0, 240, 240);
               this.g2.fillRect(this.scrollStep << 4, 0, 16, 240);

               for(int i = 0; i < 15; ++i) {
                  this.drawTile(this.g2, 0, 16, 16, this.scrollStep << 4, i << 4, this.mapData[(i + 4) * this.gameState[50] + this.scrollStep + 1 + this.gameState[52] / 16] & 255);
               }

               ++this.scrollStep;
               this.blitImage(this.g, this.imagebg, -this.scrollStep << 4, 0);
               this.blitImage(this.g, this.imagebg, (-this.scrollStep << 4) + 240, 0);
               this.drawTile(this.g, 4, 32, 32, this.sprites[0][3] - (this.scrollStep << 4) - 8, this.sprites[0][4] - 32, this.spriteTemplates[this.sprites[0][0]][7]);
               return;
            default:
               return;
            }
         }

         this.gameState[52] = 0;
         if(this.gameState[54] > this.gameState[5]) {
            this.gameState[52] = this.gameState[50] - 17 << 4;
         }

         // The player is placed on the edge opposite the one it left through.
         if(this.mapDirection == 1) {
            this.sprites[0][4] = 240;
            this.cursorY = 0;
         }

         if(this.mapDirection == 2) {
            this.sprites[0][4] = 16;
         }

         if(this.mapDirection == 3) {
            this.sprites[0][3] = 224;
         }

         if(this.mapDirection == 4) {
            this.sprites[0][3] = 0;
         }

         this.mapDirection = 0;
         this.gameState[0] = 20;
         // A map whose first byte is 241 switches to state 90 with its own music. On level 8 the
         // extra sprite set follows gameState[5], so 5 loads set 18.
         if((this.mapData[0] & 255) == 241) {
            this.setTitles("", "");
            this.gameState[22] = 1;
            this.setState(90);
            this.playMusic(27, -1);
            this.health = 0;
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
               // Pixel coordinates use the same shift as drawing. With 20 columns, index 85 gives
               // x = (5 - 1) * 16 = 64 and y = (4 - 4) * 16 = 0.
               this.switchTiles[this.gameState[57]][0] = i % this.gameState[50] - 1 << 4;
               this.switchTiles[this.gameState[57]][1] = i / this.gameState[50] - 4 << 4;
               // 66 and 67 toggle into each other, while 103 and 227 both turn into 106.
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

         if(this.frameIndex > this.frameTable[0].length) {
            this.frameIndex = this.frameTable[0].length - 1;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Continue / quit screen shown after losing a life, and the level intro when gameState[0] is 100.
   private void updateContinueScreen() {
      this.stopMusic();
      try {
         // The screen is built into g2 once, while gameState[2] is 0. After that gameState[2] is 1
         // and later frames only blit it and handle keys.
         if(this.gameState[2] == 0) {
            this.stopMusic();
            this.UpdateKey = 0L;
            this.gameState[12] = 0;
            clearStaticData();
            System.gc();
            this.loadImage(0);

            // Entries 1 to 11 are refilled, and ammo[0] is left as it is.
            for(int i = 1; i < 12; ++i) {
               this.ammo[i] = 80;
            }

            this.gameState[33] = 0;
            this.g2.setClip(0, 0, 240, 240);

            for(int row = 0; row < 15; ++row) {
               for(int col = 0; col < 15; ++col) {
                  this.drawTile(this.g2, 0, 16, 16, col << 4, row << 4, 225);
               }
            }

            applyColor(this.g2, 0, 0, 255);
            // A 144x128 box framed by 16px tiles. Corners sit at x 40 and 184 and y 48 and 176,
            // with eight top and bottom tiles from x 56 to 168 and seven side tiles from y 64 to
            // 160.
            this.g2.fillRect(48, 56, 144, 128);
            this.drawTile(this.g2, 2, 16, 16, 40, 48, 36);
            this.drawTile(this.g2, 2, 16, 16, 184, 48, 37);
            this.drawTile(this.g2, 2, 16, 16, 40, 176, 39);
            this.drawTile(this.g2, 2, 16, 16, 184, 176, 38);

            for(int i = 0; i < 8; ++i) {
               this.drawTile(this.g2, 2, 16, 16, (i << 4) + 56, 48, 40);
               this.drawTile(this.g2, 2, 16, 16, (i << 4) + 56, 176, 42);
            }

            for(int i = 0; i < 7; ++i) {
               this.drawTile(this.g2, 2, 16, 16, 40, i * 16 + 64, 43);
               this.drawTile(this.g2, 2, 16, 16, 184, i * 16 + 64, 41);
            }

            if(this.gameState[0] == 100) {
               if(this.gameState[4] != 1 && this.gameState[4] != 3) {
                  this.g2.setColor(255, 255, 255);
                  this.g2.drawString(this.texts[85], 120, 80, 17);
                  // Level names are every third entry from texts[22], so level 2 uses texts[28].
                  this.g2.drawString(this.texts[22 + this.gameState[4] * 3], 120, 104, 17);
               } else {
                  this.g2.setColor(255, 255, 255);
                  this.g2.drawString(this.texts[85], 120, 60, 17);
                  this.g2.drawString(this.texts[22 + this.gameState[4] * 3], 120, 84, 17);
               }

               applyColor(this.g2, 0, 0, 0);
               this.g2.fillRect(104, 136, 61, 16);
               if(this.gameState[4] == 1) {
                  this.g2.setColor(255, 255, 255);
                  this.g2.drawString(this.texts[49], 120, 108, 17);
                  this.g2.fillRect(104, 160, 61, 16);
                  this.drawTile(this.g2, 2, 16, 16, 80, 160, 60);
               }

               if(this.gameState[4] == 3) {
                  this.g2.setColor(255, 255, 255);
                  this.g2.drawString(this.texts[46], 120, 108, 17);
                  this.g2.fillRect(104, 160, 61, 16);
                  this.drawTile(this.g2, 2, 16, 16, 80, 160, 59);
               }

               if(this.gameState[4] == 0) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 51);
               }

               if(this.gameState[4] == 1) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 52);
               }

               if(this.gameState[4] == 2) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 53);
               }

               if(this.gameState[4] == 3) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 54);
               }

               if(this.gameState[4] == 4) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 55);
               }

               if(this.gameState[4] == 5) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 56);
               }

               if(this.gameState[4] == 6) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 57);
               }

               if(this.gameState[4] == 7) {
                  this.drawTile(this.g2, 2, 16, 16, 80, 136, 58);
               }
            } else if(this.gameState[3] >= 0) {
               if(this.gameState[25] < 10) {
                  this.drawTile(this.g2, 2, 16, 16, 96, 120, 45);
                  this.drawDigits(this.g2, 112, 120, "x" + this.gameState[3]);
                  this.g2.setColor(255, 255, 255);
                  this.g2.drawString(this.texts[62] + this.scores[0], 120, 160, 17);
               }

               this.g2.setColor(255, 255, 255);
               this.g2.drawString(this.texts[63], 82, 90, 0);
               this.g2.drawString(this.texts[64], 82, 114, 0);
            } else {
               this.g2.setColor(255, 255, 255);
               this.g2.drawString(this.texts[65], 120, 88, 17);
               this.g2.drawString(this.texts[62], 120, 122, 17);
               this.g2.drawString("" + this.scores[0], 120, 152, 17);
            }

            this.gameState[2] = 1;
            this.setTitles("", "");
            this.UpdateKey = 0L;
         }

         this.blitImage(this.g, this.imagebg, 0, 0);
         if(this.gameState[0] != 100) {
            if(this.gameState[3] >= 0) {
               // Any direction key flips the selection between the two entries. Cursor rows 92 and
               // 116 sit beside the texts at 90 and 114.
               if(this.keyState(this.keyUp) == 0 || this.keyState(this.keyLeft) == 0 || this.keyState(this.keyDown) == 0 || this.keyState(this.keyRight) == 0) {
                  this.UpdateKey = 0L;
                  if(this.gameState[33] == 0) {
                     this.gameState[33] = 1;
                  } else {
                     this.gameState[33] = 0;
                  }

                  this.playMusic(7, 1);
               }

               if(this.gameState[33] == 0) {
                  this.drawTile(this.g, 2, 16, 16, 64, 92, 49);
               }

               if(this.gameState[33] == 1) {
                  this.drawTile(this.g, 2, 16, 16, 64, 116, 49);
               }

               this.setTitles("选择", "");
            } else {
               this.setTitles("继续", "");
            }
         } else {
            // During the intro the selection is forced to 1, so leaving it always leads to state
            // 50.
            this.gameState[33] = 1;
            ++this.gameState[2];
            // Progress bar of the level intro.
            if(this.gameState[2] >= 20 && this.gameState[2] < 40) {
               switch(this.gameState[4]) {
               case 0:
                  applyColor(this.g2, 148, 150, 148);
                  break;
               case 1:
                  applyColor(this.g2, 0, 0, 255);
                  break;
               case 2:
                  applyColor(this.g2, 255, 0, 255);
                  break;
               case 3:
                  applyColor(this.g2, 255, 255, 0);
                  break;
               case 4:
                  applyColor(this.g2, 0, 130, 0);
                  break;
               case 5:
                  applyColor(this.g2, 156, 48, 0);
                  break;
               case 6:
                  applyColor(this.g2, 132, 0, 132);
                  break;
               case 7:
                  applyColor(this.g2, 255, 101, 0);
                  break;
               default:
                  break;
               }

               // Twenty 2px bars, one every 3px: gameState[2] of 20 gives x 105 and 39 gives x
               // 162, filling the 61px box at 104.
               this.g2.fillRect(105 + (this.gameState[2] - 20) * 3, 137, 2, 14);
               if(this.gameState[4] == 1) {
                  applyColor(this.g2, 255, 0, 0);
                  this.g2.fillRect(105 + (this.gameState[2] - 20) * 3, 161, 2, 14);
               }

               if(this.gameState[4] == 3) {
                  applyColor(this.g2, 255, 0, 0);
                  this.g2.fillRect(105 + (this.gameState[2] - 20) * 3, 161, 2, 14);
               }
            }
         }

         // && binds tighter than ||, so any confirm key, or the intro reaching gameState[2] == 70,
         // takes this branch.
         if(this.keyState(8) == 0 || this.keyState(this.keyBackspace) == 0 || this.keyState(this.keyFire) == 0 || this.keyState(this.keyFire2) == 0 || this.keyState(-6) == 0 || this.gameState[0] == 100 && this.gameState[2] == 70) {
            this.UpdateKey = 0L;
            this.playMusic(5, 1);
            if(this.gameState[3] >= 0) {
               this.gameState[2] = 0;
               this.gameState[12] = 0;
               if(this.gameState[33] == 0) {
                  this.setState(70);
                  this.gameState[2] = 0;
                  this.gameState[23] = 0;
                  this.gameState[19] = 0;
                  this.gameState[22] = 1;
                  this.gameState[34] = 0;
                  this.gameState[21] = 0;
                  this.unusedVar9 = 0;
                  this.counter2 = 30;
                  this.chargeLevel = 0;
                  this.gameState[7] = 0;
                  this.sprites[0][5] = 20;
                  // Restarts the current map, taking the player x from the low 12 bits of
                  // startPosition[0].
                  this.sprites[0][3] = (short)(this.startPosition[0] & 4095);
                  this.sprites[0][4] = 0;
                  this.spriteTemplates[this.sprites[0][0]][7] = 0;

                  // mapData is restored from mapData2, so tiles changed during play are reset.
                  for(int i = 0; i < this.mapData.length; ++i) {
                     this.mapData[i] = this.mapData2[i];
                  }

                  this.gameState[19] = 0;
                  this.gameState[52] = 0;
                  this.loadImage(0);
                  this.loadSprite(7);
                  this.refreshEntities();
               }

               if(this.gameState[33] == 1) {
                  this.setState(50);
                  this.gameState[2] = 0;
                  this.gameState[33] = 4;
                  System.gc();
               }
            } else {
               // The record is saved only when scores[0] exceeds scores[1] and gameState[25] is 1.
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
            this.pages = 0;
            if(this.gameState[0] == 200) {
               System.gc();
               System.gc();
               System.gc();
               this.loadImage(0);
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

            // Stars start between -120 and 119 px from the centre, with depths 1 to 200 and one
            // star per depth, so the field is spread out from the first frame.
            for(int i = 0; i < 200; ++i) {
               this.starX[i] = Math.abs(this.random.nextInt()) % 240 - this.centerX;
               this.starY[i] = Math.abs(this.random.nextInt()) % 240 - this.centerY;
               this.starZ[i] = i + 1;
            }

            this.gameState[33] = 0;
            this.gameState[2] = 1;
            this.UpdateKey = 0L;
         }

         if(this.gameState[0] == 200) {
            this.g2.setClip(0, 0, 240, 240);
            this.g2.setColor(0, 0, 0);
            this.g2.fillRect(0, 0, 240, 240);
            this.blitImage(this.g2, this.images[5], 0, 0);
            this.setTitles("继续", "");
            // The screen stays up only while none of the confirm keys reports 0. Otherwise it
            // leaves for state 5, saving the record and clearing gameState[25].
            if(this.keyState(8) != 0 && this.keyState(this.keyBackspace) != 0 && this.keyState(this.keyFire) != 0 && this.keyState(this.keyFire2) != 0 && this.keyState(-6) != 0) {
               this.g2.setColor(255, 255, 255);
               this.g2.drawString(this.texts[83], 120, 136, 17);
               if(this.gameState[25] == 1) {
                  this.g2.drawString(this.texts[62] + this.scores[0], 120, 160, 17);
               }

               this.drawFooterText(this.g2, 192, this.texts[0]);
               this.g.setClip(0, 0, 240, 240);
               this.blitImage(this.g, this.imagebg, 0, 0);
               // The counter stops at 605, and scrollStep steps by 2 and wraps at 320.
               if(this.pages < 605) {
                  ++this.pages;
                  this.scrollStep += 2;
                  if(this.scrollStep >= 320) {
                     this.scrollStep = 0;
                     return;
                  }
               }

               return;
            }

            this.UpdateKey = 0L;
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

         this.g.setClip(0, 0, 240, 240);
         this.g.setColor(0, 0, 0);
         this.g.fillRect(0, 0, 240, 240);

         // Move every star towards the viewer and project it; nearer stars are drawn brighter and bigger.
         for(int i = 0; i < 200; ++i) {
            // Depth falls by 10 per frame and wraps by 200, so each star comes back every 20
            // frames.
            this.starZ[i] -= 10;
            if(this.starZ[i] <= 0) {
               this.starZ[i] += 200;
            }

            // This is a perspective divide with 8 fractional bits. x = 30 at depth 64 lands at 30
            // * 256 / 64 + 120 = 240, just outside the screen; at depth 200 it lands at 158.
            this.starScreenX[i] = (this.starX[i] << 8) / this.starZ[i] + this.centerX;
            this.starScreenY[i] = (this.starY[i] << 8) / this.starZ[i] + this.centerY;
            if(this.starScreenX[i] > 0 && this.starScreenX[i] < 240 && this.starScreenY[i] > 0 && this.starScreenY[i] < 240) {
               // Depth bands: over 120 draws a dim dot, over 80 a 2x2 square, over 40 a 4px cross.
               // Stars at depth 40 or nearer are not drawn.
               if(this.starZ[i] > this.farDepth) {
                  this.g.setColor(64, 64, 64);
                  this.g.drawLine(this.starScreenX[i], this.starScreenY[i], this.starScreenX[i], this.starScreenY[i]);
               } else if(this.starZ[i] > this.midDepth) {
                  this.g.setColor(144, 144, 144);
                  this.g.fillRect(this.starScreenX[i], this.starScreenY[i], 2, 2);
               } else if(this.starZ[i] > this.nearDepth) {
                  this.g.setColor(200, 200, 200);
                  this.g.fillRect(this.starScreenX[i], this.starScreenY[i] + 1, 4, 2);
                  this.g.fillRect(this.starScreenX[i] + 1, this.starScreenY[i], 2, 4);
               }
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   // Rebuilds image 4 from /4.png with the palette set number setid taken from /5.bin.
   private void loadImage(int setid) {
      // The old image is dropped first so its memory can be reclaimed before the new one is
      // decoded.
      this.images[4] = null;
      System.gc();

      try {
         ByteArrayOutputStream e = new ByteArrayOutputStream(4000);
         DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/4.png"));

         int buffer;
         while((buffer = dis.read()) != -1) {
            e.write(buffer);
         }

         dis.close();
         this.pngBytes = e.toByteArray();
         e.reset();
         // Builds a PNG chunk body: the type "PLTE" followed by the palette bytes.
         e.write("PLTE".getBytes());
         DataInputStream dis1 = new DataInputStream(this.getClass().getResourceAsStream("/5.bin"));
         if(setid != 0) {
            // Each palette set is 18 bytes, six RGB entries, so set 2 skips 36 bytes.
            for(int i = 0; i < setid * 18; ++i) {
               dis1.read();
            }
         }

         while((buffer = dis1.read()) != -1) {
            e.write(buffer);
         }

         dis1.close();
         // 22 is the 4 type bytes plus the 18 palette bytes, the span a PNG chunk CRC covers.
         this.paletteBytes = this.General1dRotationCalculator.withChecksum(e.toByteArray(), 22);
         // Offset 37 is the type field of the chunk that follows the 8-byte PNG signature and the
         // 25-byte IHDR chunk (8 + 25 + 4 length bytes). The 26 bytes replace the type, the
         // palette and the CRC but keep the length field, so /4.png must carry an 18-byte PLTE
         // chunk right there.
         System.arraycopy(this.paletteBytes, 0, this.pngBytes, 37, 26);
         this.images[4] = Image.createImage(this.pngBytes, 0, this.pngBytes.length);
         this.paletteBytes = null;
         this.pngBytes = null;
         System.gc();
      } catch (Exception var6) {
         var6.printStackTrace();
      }

   }

   /**
    * Frees a sprite slot by writing -1 to sprites[slot][6] and entityDirty. activeSlot and
    * bulletCount fall back to 0 if they referred to it. gameState[16] is decremented, never below
    * 0, when classifySprite is non-zero.
    */
   private void clearSlot(int slot) {
      this.sprites[slot][6] = -1;
      this.entityDirty[slot] = -1;
      if(slot == this.activeSlot) {
         this.activeSlot = 0;
      }

      if(slot == this.bulletCount) {
         this.bulletCount = 0;
      }

      if(classifySprite(this.sprites[slot][0]) != 0 && this.gameState[16] > 0) {
         this.gameState[16]--;
      }

   }

   /**
    * Returns the first slot from 1 whose sprites[i][6] is 0 or -1, or -1 when the scan reaches
    * slotCount. Slot 0 is never returned; it holds the player.
    */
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
}
