import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Scrolling and sprite-update logic: scrollMap moves the view, and updateSprite advances one
// sprite per frame through movement, collisions and combat.
final class RockCanvas extends FullCanvas implements Runnable {
  private MIDlet midlet;
  private int frameCount = 0;
  private String message;
  private String message2;
  private int counter;
  public int[] gameState = new int[59];
  private int counter2;
  private int cursorY;
  private int mode3;
  /**
   * There are four flags per gameState[5] value (index gameState[5] * 4 + 0..3), so 40 entries
   * cover values 0..9.
   */
  private int[] cellFlags = new int[40];
  private int[] scores = new int[2];
  /**
   * Indexed by gameState[19], as is attackTable column 3 + gameState[19] in 15-byte rows, so
   * gameState[19] must stay within 0..11.
   */
  private int[] ammo = new int[12];
  /**
   * 2 and 52 are the MIDP values of Canvas.LEFT and Canvas.KEY_NUM4; 5 and 54 below are
   * Canvas.RIGHT and Canvas.KEY_NUM6. gameState[20] is compared against the same 2 and 5.
   */
  private int leftAction = 2;
  private int leftKey = 52;
  private int rightAction = 5;
  private int rightKey = 54;
  private byte[] mapData = new byte[1400];
  private byte[] backBuffer = new byte[1400];
  private byte[] paletteData;
  private byte[] attackTable;
  private short[][] spriteTemplates;
  private short[][] sprites;
  private Image image;
  private Image backBufferImage;
  private Graphics bufferGraphics;
  private Graphics offscreenGraphics;
  private byte airborne;
  private int activeSlot = 0;
  private int cooldown = 0;

  // Scrolls the map when the player walks towards a screen edge, or moves the player itself
  // when the map cannot scroll any further.
  private void scrollMap() {
    boolean touchingGround1 = false;
    boolean touchingGround2 = false;

    int playerX = this.sprites[0][3];
    int playerY = this.sprites[0][4];

    // Division by 16 truncates toward zero, so -3/16 is 0, not -1. Subtracting 16 moves the probe
    // one column further left.
    if (playerX - 4 + this.gameState[21] < 0) {
      playerX -= 16;
    }

    try {
      // The row offset ends up 1 when the player straddles two tile rows and 0 when aligned: y 40
      // gives 1, y 32 gives 0.
      int lPlayerY = playerY % 16 != 0 ? 3 : 2;
      lPlayerY -= 2;

      // A cell is row * gameState[50] + column, so gameState[50] is the row width in tiles. The
      // 255 & turns the signed byte into a 0..255 palette index. Palette value 1 in either row
      // blocks the move left.
      if (this.paletteData[
          255
              & this.mapData[
                  (playerY / 16 + 2 + lPlayerY) * this.gameState[50]
                      + (playerX - 4 + this.gameState[52] + this.gameState[21]) / 16
                      + 1]] != 1
          && this.paletteData[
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

      if (!touchingGround1
          && (this.gameState[20] == 2
                  && (this.checkFlagBit(this.leftAction) == 0
                      || this.checkFlagBit(this.leftKey) == 0
                      || this.gameState[7] > 15
                      || this.gameState[47] > 15)
                  && this.sprites[0][3] > -12
              || this.gameState[21] < 0)) {
        int scrollOffX = 0;
        if (this.gameState[20] == 2) {
          scrollOffX = -4;
        }

        // Returning here also skips the resets of gameState[21] and gameState[20] at the end of
        // the method.
        if (this.isGroundClear(playerX + 4, playerY) == 0) {
          this.sprites[0][5] = 0;
          return;
        }

        int temp;
        // Scrolls only while the view is not at its left end and the player is in the left half of
        // the 240-pixel screen. Otherwise the player sprite moves instead.
        if (this.gameState[52] != 0 && this.sprites[0][3] <= 120) {
          if (scrollOffX != 0) {
            // Shifts the previous frame 4 pixels right, blanks the exposed strip and repaints the
            // left column for all 15 visible rows (15 * 16 = 240).
            this.drawImageAt(this.offscreenGraphics, this.image, 0, 0);
            this.drawImageAt(this.bufferGraphics, this.backBufferImage, 4, 0);
            this.prepareFill(this.bufferGraphics);
            this.bufferGraphics.setClip(0, 0, 240, 240);
            this.bufferGraphics.fillRect(0, 0, 4, 240);
            int m = 0;

            while (true) {
              if (m >= 15) {
                // The offset changes only after the loop, so the tiles above are placed using the
                // old offset.
                this.gameState[52] += scrollOffX;
                break;
              }

              // Screen row m shows map row m+4. At offset 32, column 3 goes at x 4 and column 2 at
              // x -12, whose right 4 pixels fill the strip. At 36 only column 3 is needed, at x 0.
              // Since m stays below 15, 16 * m % 240 equals 16 * m.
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

          if (this.gameState[21] < 0) {
            if (this.gameState[52] != 0 && this.sprites[0][3] <= 120) {
              this.drawImageAt(this.offscreenGraphics, this.image, 0, 0);
              this.drawImageAt(this.bufferGraphics, this.backBufferImage, 4, 0);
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
              // gameState[21] is consumed here, and the player moves by the walk step plus the
              // push in one go.
              temp = this.gameState[21];
              this.gameState[21] = 0;
              this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollOffX + temp));
            }
          }
        } else {
          temp = this.gameState[21];
          this.gameState[21] = 0;
          this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollOffX + temp));
        }
      }

      short currentX = this.sprites[0][3];
      if (this.paletteData[
              255
                  & this.mapData[
                      (playerY / 16 + 2 + lPlayerY) * this.gameState[50]
                          + (currentX + this.gameState[52]) / 16
                          + 2]]
          != 1
          && this.paletteData[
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
        // Snaps back to the tile boundary: x 117 becomes 112.
        this.sprites[0][3] = (short) (this.sprites[0][3] / 16 * 16);
      } else if (
          this.gameState[20] == 5
              && (this.checkFlagBit(this.rightAction) == 0
                  || this.checkFlagBit(this.rightKey) == 0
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

        int temp;
        // Right scrolling stops once gameState[52] equals (gameState[50] - 17) * 16, e.g. 496 for
        // a 48-column map. The test is !=, so the offset must land exactly on it.
        if (this.sprites[0][3] >= 112
            && this.gameState[52] != (this.gameState[50] - 17) * 16) {
          if (scrollStep != 0) {
            this.drawImageAt(this.offscreenGraphics, this.image, 0, 0);
            this.drawImageAt(this.bufferGraphics, this.backBufferImage, -4, 0);
            this.prepareFill(this.bufferGraphics);
            this.bufferGraphics.setClip(0, 0, 240, 240);
            this.bufferGraphics.fillRect(240 - 4, 0, 4, 240);
            int m = 0;

            while (true) {
              if (m >= 15) {
                this.gameState[52] = (short) (this.gameState[52] + scrollStep);
                break;
              }

              // The entering column is (offset + 240)/16 + 1, placed at 236 - offset % 16. Offset
              // 32 draws column 18 at 236; offset 40 draws column 18 at 228, clipped at 240.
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
              this.drawImageAt(this.offscreenGraphics, this.image, 0, 0);
              this.drawImageAt(this.bufferGraphics, this.backBufferImage, -4, 0);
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
              temp = this.gameState[21];
              this.gameState[21] = 0;
              this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollStep + temp));
            }
          }
        } else {
          temp = this.gameState[21];
          this.gameState[21] = 0;
          this.sprites[0][3] = (short) (this.sprites[0][3] + (scrollStep + temp));
        }
      }
    } catch (Exception e) {
      ;
    }

    // The push in gameState[21] lasts one call and is cleared whether or not it was used.
    this.gameState[21] = 0;
    // The direction is cleared only when the right pair and the left pair each have a checkFlagBit
    // result of 0.
    if ((this.checkFlagBit(this.rightAction) == 0 || this.checkFlagBit(this.rightKey) == 0)
        && (this.checkFlagBit(this.leftAction) == 0 || this.checkFlagBit(this.leftKey) == 0)) {
      this.gameState[20] = 0;
    }
  }

  // Advances one sprite by a frame: movement against the map, hits between sprites, and the
  // player's pickups and damage.
  private void updateSprite(int ss) {
    try {
      // gameState[0] at 70 freezes all sprite updates.
      if (this.gameState[0] == 70) {
        return;
      }

      short x = this.sprites[ss][3];
      short y = this.sprites[ss][4];
      short type = this.sprites[ss][0];
      short dx = this.spriteTemplates[type][0];
      short dy = this.spriteTemplates[type][1];
      short width = this.spriteTemplates[type][2];
      short height = this.spriteTemplates[type][3];
      short flags = this.spriteTemplates[type][22];
      short animIndex = this.spriteTemplates[type][10];
      short moveIndex = this.sprites[ss][8];
      // When cooldown is not 0 sprites do not move; only the damage below applies, and only when
      // it is 1.
      if (this.cooldown == 0) {
        this.sprites[ss][9]++;
        // The frame counter wraps at twice template[8]: with 3 it runs 0..5.
        if (this.sprites[ss][9] == this.spriteTemplates[type][8] * 2) {
          this.sprites[ss][9] = 0;
        }

        this.sprites[ss][7]++;
        short newX = (short) (x + dx);
        short newY = (short) (y + dy);
        if ((this.spriteTemplates[type][22] & 16) != 0) {
          int clear = 1;
          // An unaligned sprite spans one more column: width 16 at x 20 covers the columns
          // starting at x 16 and 32, so two are probed.
          if (newX != newX / 16 * 16) {
            width = (short) (width + 16);
          }

          int col;
          // Row newY/16+3 is the tile row the sprite stands in and row newY/16+4 the one below.
          // For y 64 these are rows 7 (drawn at 48) and 8 (drawn at 64).
          if (dx < 0) {
            for (col = 0; col < width / 16; ++col) {
              if (this.paletteData[
                      255 & this.mapData[(newY / 16 + 3) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                  != 0) {
                clear = 0;
              }
            }
          }

          if (dx > 0) {
            for (col = 0; col < width / 16; ++col) {
              if (this.paletteData[
                      255 & this.mapData[(newY / 16 + 3) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                  != 0) {
                clear = 0;
              }
            }
          }

          int blocked = 0;
          if (dx != 0) {
            if (clear != 0) {
              this.sprites[ss][3] = newX;
            } else {
              // When blocked, moving right snaps the new x down to its tile (30 + 4 = 34 becomes
              // 32), and moving left snaps the old x (37 becomes 32).
              if (dx > 0) {
                this.sprites[ss][3] = (short) (newX / 16 * 16);
              }

              if (dx < 0) {
                this.sprites[ss][3] = (short) (this.sprites[ss][3] / 16 * 16);
              }

              newX = this.sprites[ss][3];
              if (this.spriteTemplates[this.sprites[ss][0]][10] == 0) {
                this.evolveUnit(ss, 14);
              }
            }
          }

          // Rising checks the row at the top edge (newY - height). Falling checks below the old y
          // (newY - dy), with a second column when the width, possibly widened above, exceeds 16.
          if (dy < 0) {
            if (this.paletteData[
                    255
                        & this.mapData[
                            ((newY - height) / 16 + 4) * this.gameState[50] + newX / 16 + 1]]
                != 0) {
              blocked = 1;
            }

            if (width > 16
                && this.paletteData[
                        255
                            & this.mapData[
                                ((newY - height) / 16 + 4) * this.gameState[50]
                                    + (newX + 16) / 16
                                    + 1]]
                    != 0) {
              blocked = 1;
            }
          }

          if (dy > 0) {
            if (this.paletteData[
                    255 & this.mapData[((newY - dy) / 16 + 4) * this.gameState[50] + newX / 16 + 1]]
                != 0) {
              blocked = 1;
            }

            if (width > 16
                && this.paletteData[
                        255
                            & this.mapData[
                                ((newY - dy) / 16 + 4) * this.gameState[50] + (newX + 16) / 16 + 1]]
                    != 0) {
              blocked = 1;
            }
          }

          if (dy != 0) {
            if (blocked == 0) {
              this.sprites[ss][4] = newY;
            } else if (this.spriteTemplates[this.sprites[ss][0]][10] == 0) {
              this.evolveUnit(ss, 14);
            } else {
              // A blocked sprite with a move table keeps its y, and newY falls back so later
              // probes use it.
              newY = this.sprites[ss][4];
            }
          }

          // ammo[11] is one counter shared by types 67 and 69. Each such sprite takes 1 per moving
          // frame, so two alive drain it twice as fast. It triggers evolveUnit only when it
          // reaches exactly 0.
          if (this.sprites[ss][0] == 67 || this.sprites[ss][0] == 69) {
            this.ammo[11] += -1;
            if (this.ammo[11] == 0) {
              this.evolveUnit(ss, 14);
            }
          }
        } else {
          this.sprites[ss][3] = newX;
          this.sprites[ss][4] = newY;
        }

        if ((flags & 64) != 0) {
          // Flag 64 gives evolveUnit 17 when either end lacks a floor. At x 40, width 16 probes
          // column 3 twice, while width 32 probes 3 and 4.
          if (this.paletteData[
                      255
                          & this.mapData[
                              (newY / 16 + 4) * this.gameState[50] + newX / 16 + 1]]
                  == 0
              || this.paletteData[
                      255 & this.mapData[(newY / 16 + 4) * this.gameState[50] + (newX + width) / 16]]
                  == 0) {
            this.evolveUnit(ss, 17);
          }
        }

        short footWidth = this.spriteTemplates[type][2];
        if (this.spriteTemplates[type][10] != 0) {
          if (moveIndex <= this.moveOffsets[this.spriteTemplates[type][10]].length - 1) {
            // moveOffsets values are subtracted, so positive steps move up and negative steps move
            // down.
            this.sprites[ss][4] = (short) (this.sprites[ss][4] - this.moveOffsets[animIndex][moveIndex]);
          }

          y = this.sprites[ss][4];
          if ((flags & 16) != 0 || (flags & 32) != 0) {
            footWidth = this.spriteTemplates[type][2];
            int col;
            if (this.moveOffsets[animIndex][moveIndex] < 0) {
              boolean free = true;
              if (newX % 16 != 0) {
                footWidth = (short) (footWidth + 16);
              }

              if (footWidth < 16) {
                footWidth = 16;
              }

              for (col = 0; col < footWidth / 16; ++col) {
                if (this.paletteData[
                        255 & this.mapData[(y / 16 + 4) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                    != 0) {
                  free = false;
                }
              }

              // Below y 240 there is no landing, so the sprite keeps falling.
              if (y > 240) {
                free = true;
              }

              // Landing snaps y to the tile and jumps to the last step of the table.
              if (!free) {
                this.sprites[ss][4] = (short) (y / 16 * 16);
                this.sprites[ss][8] = (short) (this.moveOffsets[animIndex].length - 1);
                this.evolveUnit(ss, 12);
              }
            } else {
              boolean free = true;

              for (col = 0; col < footWidth / 16; ++col) {
                // Rising checks the row above the sprite's own (y/16+2), for palette value 1 only.
                if (this.paletteData[
                        255 & this.mapData[(y / 16 + 2) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                    == 1) {
                  free = false;
                }
              }

              if (y > 240) {
                free = true;
              }

              if (!free) {
                // A blocked rise is undone; flag 512 keeps the sprite from evolveUnit 14.
                this.sprites[ss][4] = (short) (this.sprites[ss][4] + this.moveOffsets[animIndex][moveIndex]);
                if ((flags & 512) == 0) {
                  this.evolveUnit(ss, 14);
                }
              }
            }
          }

          if (moveIndex < this.moveOffsets[this.spriteTemplates[type][10]].length - 1) {
            this.sprites[ss][8]++;
          } else if ((flags & 16) == 0 && (flags & 32) == 0 && (flags & 256) == 0) {
            this.evolveUnit(ss, 12);
          }
        } else if ((flags & 32) != 0) {
          y = this.sprites[ss][4];
          int clear = 1;
          int col;
          if (newX != newX / 16 * 16) {
            footWidth = (short) (footWidth + 16);
          }

          if (footWidth < 16) {
            footWidth = 16;
          }

          for (col = 0; col < footWidth / 16; ++col) {
            if (this.paletteData[
                    255 & this.mapData[(y / 16 + 4) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                != 0) {
              clear = 0;
            }
          }

          if (clear != 0) {
            // Flag 32 without a move table falls a whole tile per frame, and landing on a solid
            // row snaps y to it.
            this.sprites[ss][4] = (short) (this.sprites[ss][4] + 16);
            clear = 1;

            for (col = 0; col < footWidth / 16; ++col) {
              if (this.paletteData[
                      255
                          & this.mapData[
                              (this.sprites[ss][4] / 16 + 4) * this.gameState[50] + (newX + (col << 4)) / 16 + 1]]
                  != 0) {
                clear = 0;
              }
            }

            if (clear == 0) {
              this.sprites[ss][4] = (short) (this.sprites[ss][4] / 16 * 16);
              if (this.spriteTemplates[type][10] == 0) {
                this.evolveUnit(ss, 14);
              }
            }
          } else {
            this.sprites[ss][4] = (short) (this.sprites[ss][4] / 16 * 16);
            if ((flags & 256) == 0) {
              this.evolveUnit(ss, 14);
            }
          }
        }
      } else if (
          this.attackTable[
                  this.spriteTemplates[this.sprites[ss][0]][9] * 15 + this.gameState[19] + 3]
              == 10
          && this.cooldown == 1) {
        // gameState[31] is one toggle shared by all sprites, so qualifying calls alternate between
        // taking 1 health and skipping, whichever sprite makes them.
        if (this.gameState[31] == 0) {
          this.sprites[ss][5]--;
          this.gameState[34]--;
          this.gameState[31] = 1;
          this.handleSpriteDeath((short) ss);
        } else {
          this.gameState[31] = 0;
        }
      }

      if (this.sprites[ss][3] % 16 == 0
          && this.spriteTemplates[this.sprites[ss][0]][6] == 0
          && this.spriteTemplates[this.sprites[ss][0]][7] == 224
          && this.spriteTemplates[this.sprites[ss][0]][2] == 16) {
        // Map row k is drawn at screen y 16*(k-4), so for a y on a 16-pixel boundary row y/16+3
        // lands at y-16, where the tile is drawn below. -32 is the signed byte of 224, so 255 &
        // mapData reads the cell back as tile 224.
        this.mapData[
                (this.sprites[ss][4] / 16 + 3) * this.gameState[50] + this.sprites[ss][3] / 16 + 1] =
            -32;
        this.drawSprite(
            this.bufferGraphics,
            0,
            16,
            16,
            this.sprites[ss][3],
            this.sprites[ss][4] - 16,
            224);
      }

      if (this.sprites[0][5] <= 0) {
        return;
      }

      // Check this sprite against every later active sprite for hits.
      for (short other = (short) (ss + 1); other < this.gameState[10] + 10; other++) {
        if (this.sprites[other][6] == 1 && this.sprites[ss][6] == 1) {
          int attacker = 0;
          int target = 0;
          short targetFlags = 0;
          if (classifySprite(type) == 1) {
            attacker = ss;
            target = other;
            targetFlags = this.spriteTemplates[this.sprites[other][0]][22];
            if (classifySprite(this.sprites[other][0]) == 1) {
              // This break ends the scan over all remaining slots for this sprite, not just this
              // pair.
              break;
            }
          } else if (classifySprite(this.sprites[other][0]) == 1) {
            attacker = other;
            target = ss;
            targetFlags = this.spriteTemplates[this.sprites[ss][0]][22];
          }

          // Slot 0 can never pass this test, so the player is never attacker or target here;
          // player contact is handled after the loop.
          if (attacker != 0 && target != 0 && this.gameState[19] != 8) {
            // Flag 2048 makes the target ignore hits and flag 1024 deflects them. Either return
            // below ends this sprite's whole update, skipping player contact.
            if (this.spritesOverlap(attacker, target) == 1 && (targetFlags & 2048) == 0) {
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
                this.activeSlot = 0;
                return;
              } else if (this.sprites[target][12] == 0 && this.sprites[target][5] > 0) {
                byte damage;
                if (this.sprites[attacker][0] == 33 || this.sprites[attacker][0] == 32) {
                  // Types 32/33 use column 13 and 34/35 use column 14 instead of the weapon
                  // column. The row starts at template[9] * 15, so row 2 with weapon 4 reads index
                  // 37.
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

                // When mapData[0] reads 241, targets other than template[7] 58 are capped at 20
                // health, gameState[34] mirrors their health, and the attacker is always cleared.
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

                  if (this.sprites[target][5] <= 0) {
                    this.playMusic(1, 1);
                    // The score adds 100 times attackTable column 2, so a factor of 5 adds 500.
                    this.scores[0] +=
                        100
                            * this.attackTable[
                                this.spriteTemplates[this.sprites[target][0]][9] * 15 + 2];
                    if (this.randomInt(5) == 0) {
                      // The second randomInt is drawn only when the first was not 0.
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

                  if (this.gameState[19] != 5) {
                    if (damage > 0) {
                      this.clearSlot(attacker);
                    }
                  } else if (this.sprites[target][5] != 0) {
                    this.clearSlot(attacker);
                    this.activeSlot = 0;
                  }
                }
              }
            }
          }
        }
      }

      if ((255 & this.mapData[0]) == 241
              && this.gameState[34] <= 0
              && this.gameState[0] == 140
          || this.gameState[48] == 1) {
        return;
      }

      // Pickups and contact damage when the player touches this sprite.
      if (this.sprites[0][5] != 0 && this.spritesOverlap(0, ss) == 1) {
        // Health pickups add 2 or 8, capped at 20. Each pickup kind sets its own flag at
        // gameState[5] * 4 + 0..3.
        if (this.spriteTemplates[this.sprites[ss][0]][6] == 7
            && this.spriteTemplates[this.sprites[ss][0]][7] == 69) {
          this.clearSlot(ss);
          this.sprites[0][5] += 2;
          if (this.sprites[0][5] > 20) {
            this.sprites[0][5] = 20;
          }

          this.cellFlags[this.gameState[5] << 2] = 1;
          this.playMusic(3, 1);
        }

        if (this.spriteTemplates[this.sprites[ss][0]][6] == 7
            && this.spriteTemplates[this.sprites[ss][0]][7] == 62
            && this.spriteTemplates[this.sprites[ss][0]][2] == 16) {
          this.clearSlot(ss);
          this.sprites[0][5] += 8;
          if (this.sprites[0][5] > 20) {
            this.sprites[0][5] = 20;
          }

          this.cellFlags[this.gameState[5] << 2] = 1;
          this.playMusic(3, 1);
        }

        if (this.spriteTemplates[this.sprites[ss][0]][2] == 16
            && this.spriteTemplates[this.sprites[ss][0]][6] == 4
            && this.spriteTemplates[this.sprites[ss][0]][7] == 82) {
          this.gameState[11]++;
          this.clearSlot(ss);
          this.playMusic(3, 1);
          this.cellFlags[(this.gameState[5] << 2) + 3] = 1;
        }

        if (this.spriteTemplates[this.sprites[ss][0]][6] == 4) {
          if (this.spriteTemplates[this.sprites[ss][0]][7] == 24) {
            this.clearSlot(ss);
            // Ammo goes to the current weapon slot, capped at 80. With weapon 0 the pickup is
            // still consumed.
            if (this.gameState[19] != 0) {
              this.ammo[this.gameState[19]] += 8;
              if (this.ammo[this.gameState[19]] > 80) {
                this.ammo[this.gameState[19]] = 80;
              }
            }

            this.playMusic(3, 1);
            this.cellFlags[(this.gameState[5] << 2) + 1] = 1;
          }

          if (this.spriteTemplates[this.sprites[ss][0]][7] == 68) {
            this.clearSlot(ss);
            if (this.gameState[19] != 0) {
              this.ammo[this.gameState[19]] += 32;
              if (this.ammo[this.gameState[19]] > 80) {
                this.ammo[this.gameState[19]] = 80;
              }
            }

            this.playMusic(3, 1);
            this.cellFlags[(this.gameState[5] << 2) + 1] = 1;
          }

          if (this.spriteTemplates[this.sprites[ss][0]][7] == 13) {
            this.clearSlot(ss);
            // gameState[3] stops at 10.
            if (this.gameState[3] <= 9) {
              ++this.gameState[3];
            }

            this.playMusic(3, 1);
            this.cellFlags[(this.gameState[5] << 2) + 2] = 1;
          }
        }

        if (this.gameState[4] == 8 && this.gameState[34] == 0) {
          return;
        }

        // Contact damage comes from attackTable column 1. gameState[7] set to 20 blocks further
        // contact damage until it is back at 0.
        if (this.gameState[7] == 0
            && this.attackTable[
                    this.spriteTemplates[this.sprites[ss][0]][9] * 15 + 1]
                > 0) {
          this.sprites[0][5] -= this.attackTable[
              this.spriteTemplates[this.sprites[ss][0]][9] * 15 + 1];
          this.gameState[7] = 20;
          // This writes template 0, so every sprite of type 0 shows the new frame.
          this.spriteTemplates[0][7] = 27;
          if (this.gameState[22] == 1) {
            this.spriteTemplates[0][7] = 13;
          }

          this.cursorY = 2;
          this.airborne = 0;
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
}
