/*
 * Base actor with a 10-bit fixed-point position, speed and acceleration, two boxes taken from the
 * current animation frame, and tile collision against the shared TileMap. setFrame decodes a
 * packed frame value (flip bits on top, frame number below) and refreshes the boxes. updatePhysics
 * advances the animation, copies speed into this tick's velocity, lets resolveMoves trim it at
 * walls, floors and ceilings, then accelerates and moves. render draws a shadow and the frame, the
 * overlap tests compare boxes in pixels, and register and unregister tie the sprite to a slot in
 * the scene's actorList.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   public int subState;
   public int state;
   public boolean firing = false;
   public boolean hurt = false;
   public int moveSpeed;
   public boolean active;
   /**
    * Counted down by render; while non-zero the sprite blinks.
    */
   protected int blinkTimer;
   public int type;
   protected Animation frameSet;
   protected boolean looping;
   /**
    * Packed value last given to setFrame; bit 31 mirrors horizontally and bit 30 vertically.
    */
   protected int frameFlags;
   protected boolean animDone;
   protected int frameIndex;
   protected short frameCount;
   /**
    * Body box relative to the position in pixels, used by overlapsRect, overlapsSprite and the
    * tile checks.
    */
   protected int boxLeft;
   protected int boxRight;
   protected int boxTop;
   protected int boxBottom;
   /**
    * Second box, from the frameHit arrays; hitsSprite tests it against another sprite's body box.
    */
   protected int flipBoxLeft;
   protected int flipBoxRight;
   protected int flipBoxTop;
   protected int flipBoxBottom;
   public int slot;
   // positions and velocities are fixed-point values with 10 fractional bits
   public int posXFixed;
   public int posYFixed;
   /**
    * Movement applied this tick; updatePhysics copies speed into it and the snap methods may
    * shorten it before it is added to the position.
    */
   public int velX;
   public int velY;
   public int speedX;
   public int speedY;
   public int accelX;
   public int accelY;
   public int maxSpeedX;
   public int maxSpeedY;
   public int paletteIndex;
   public int colorIndex;
   public SceneManager world;
   public GameScreen owner;
   public int flipMask;
   public int frameParity;
   public int baseFrame;

   public Sprite(int objType, Animation frames, SceneManager scene) {
      this.type = objType;
      this.frameSet = frames;
      this.world = scene;
      this.active = false;
      this.looping = true;
   }

   /**
    * Layout: bytes 1-2 and 3-4 hold the start x and y in pixels, low byte first. Byte 5 holds the
    * frame and its flip bits, and byte 6 the color index.
    */
   public boolean loadSpriteData(byte[] data) {
      int startX = GameMIDlet.bytesToInt(data, 1, 2);
      int startY = GameMIDlet.bytesToInt(data, 3, 2);
      this.posXFixed = startX << 10;
      this.posYFixed = startY << 10;
      // The low 6 bits give frame 0 to 63; byte bit 7 becomes the horizontal flag (bit 31) and bit
      // 6 the vertical flag (bit 30).
      int frameValue = data[5] & 63;
      if ((data[5] & 128) != 0) {
         frameValue |= Integer.MIN_VALUE;
      }

      if ((data[5] & 64) != 0) {
         frameValue |= 1073741824;
      }

      this.setFrame(frameValue);
      this.colorIndex = data[6];
      this.paletteIndex = 0;
      this.velY = 0;
      this.velX = 0;
      this.speedY = 0;
      this.speedX = 0;
      this.accelX = 0;
      this.accelY = 0;
      this.maxSpeedX = 7372;
      this.maxSpeedY = 7372;
      return true;
   }

   /**
    * Unlike loadSpriteData this leaves accelX, accelY and the speed caps as they were; paletteIdx
    * goes to colorIndex while paletteIndex is zeroed.
    */
   public final boolean reset(int frame, int xPos, int yPos, int paletteIdx) {
      this.setFrame(frame);
      this.posXFixed = xPos << 10;
      this.posYFixed = yPos << 10;
      this.velY = 0;
      this.velX = 0;
      this.speedY = 0;
      this.speedX = 0;
      this.paletteIndex = 0;
      this.colorIndex = paletteIdx;
      return true;
   }

   public final void register(int slotIndex) {
      this.slot = slotIndex;
      this.active = true;
      // Whatever sprite was in that actorList entry is overwritten.
      this.world.actorList[slotIndex] = this;
   }

   public void unregister() {
      // Only an active sprite with a slot is removed; any other call prints a message and changes
      // nothing.
      if (this.slot != -1 && this.active) {
         this.active = false;
         this.world.actorList[this.slot] = null;
         this.slot = -1;
      } else {
         System.out.println("disactive error");
      }
   }

   public final void setFrame(int frame) {
      this.frameFlags = frame;
      // the top byte carries the flip flags, the low 16 bits the frame number
      this.flipMask = frame & -16777216;
      frame &= '\uffff';
      this.frameParity = frame % 2;
      this.baseFrame = this.frameParity + this.flipMask;
      // An out-of-range frame number still updates frameFlags and flipMask but keeps the previous
      // boxes and animation position.
      if (frame >= 0 && frame < this.frameSet.getFrameCount()) {
         if ((this.frameFlags & Integer.MIN_VALUE) == 0) {
            this.boxLeft = this.frameSet.frameLeft[frame];
            this.boxRight = this.frameSet.frameTop[frame];
            this.flipBoxLeft = this.frameSet.frameHitLeft[frame];
            this.flipBoxRight = this.frameSet.frameHitTop[frame];
         } else {
            this.boxLeft = -this.frameSet.frameTop[frame];
            this.boxRight = -this.frameSet.frameLeft[frame];
            this.flipBoxLeft = -this.frameSet.frameHitTop[frame];
            this.flipBoxRight = -this.frameSet.frameHitLeft[frame];
         }

         if ((this.frameFlags & 1073741824) == 0) {
            this.boxTop = this.frameSet.frameRight[frame];
            this.boxBottom = this.frameSet.frameBottom[frame];
            this.flipBoxTop = this.frameSet.frameHitRight[frame];
            this.flipBoxBottom = this.frameSet.frameHitBottom[frame];
         } else {
            this.boxTop = -this.frameSet.frameBottom[frame];
            this.boxBottom = -this.frameSet.frameRight[frame];
            this.flipBoxTop = -this.frameSet.frameHitBottom[frame];
            this.flipBoxBottom = -this.frameSet.frameHitRight[frame];
         }

         // Restarts the animation at part 0 of the new frame.
         this.frameCount = this.frameSet.getPartCount(frame);
         this.frameIndex = 0;
         this.animDone = false;
      }
   }

   public final void advanceFrame() {
      ++this.frameIndex;
      // Past the last part a looping animation wraps and a one-shot one holds the last part;
      // animDone is set either way. With 3 parts: 0, 1, 2, then 0 or 2.
      if (this.frameIndex >= this.frameCount) {
         if (this.looping) {
            this.frameIndex = 0;
         } else {
            --this.frameIndex;
         }

         this.animDone = true;
      }
   }

   public final boolean isAnimFinished() {
      return this.animDone;
   }

   public final void resolveMoves(int moveCase) {
      // Collision runs only for four exact frame values, 2 and 3, plain or with bit 31; any other
      // value, including one with bit 30, skips it. moveCase is the tile id to stop at, and the
      // wall check runs first so the vertical probe uses the corrected velX.
      if (this.frameFlags == 2) {
         this.snapToWallLeft(SceneManager.tileMap, moveCase, this.boxRight, this.boxTop, this.boxBottom);
         this.snapToFloor(SceneManager.tileMap, moveCase, this.boxLeft, this.boxRight, this.boxTop);
      } else if (this.frameFlags == -2147483646) {
         this.snapToWallRight(SceneManager.tileMap, moveCase, this.boxLeft, this.boxTop, this.boxBottom);
         this.snapToFloor(SceneManager.tileMap, moveCase, this.boxLeft, this.boxRight, this.boxTop);
      } else if (this.frameFlags == 3) {
         this.snapToWallLeft(SceneManager.tileMap, moveCase, this.boxRight, this.boxTop, this.boxBottom);
         this.snapToCeiling(SceneManager.tileMap, moveCase, this.boxLeft, this.boxRight, this.boxBottom);
      } else if (this.frameFlags == -2147483645) {
         this.snapToWallRight(SceneManager.tileMap, moveCase, this.boxLeft, this.boxTop, this.boxBottom);
         this.snapToCeiling(SceneManager.tileMap, moveCase, this.boxLeft, this.boxRight, this.boxBottom);
      }

   }

   public void updatePhysics() {
      this.advanceFrame();
      // Velocity is taken before acceleration, so a change to speed by acceleration moves the
      // sprite only on the next tick.
      this.velX = this.speedX;
      this.velY = this.speedY;
      // Tile 1 blocks every type; tile 2 blocks all but types 4, 7, 8 and 11.
      this.resolveMoves(1);
      if (this.type != 8 && this.type != 11 && this.type != 4 && this.type != 7) {
         this.resolveMoves(2);
      }

      // Each clamp acts only in the direction of acceleration: with accelX positive, speedX is
      // capped at maxSpeedX, but a speed below -maxSpeedX is left alone.
      this.speedX += this.accelX;
      if (this.accelX > 0 && this.speedX > this.maxSpeedX) {
         this.speedX = this.maxSpeedX;
      }

      if (this.accelX < 0 && this.speedX < -this.maxSpeedX) {
         this.speedX = -this.maxSpeedX;
      }

      this.speedY += this.accelY;
      if (this.accelY > 0 && this.speedY > this.maxSpeedY) {
         this.speedY = this.maxSpeedY;
      }

      if (this.accelY < 0 && this.speedY < -this.maxSpeedY) {
         this.speedY = -this.maxSpeedY;
      }

      this.posXFixed += this.velX;
      this.posYFixed += this.velY;
   }

   public void onUpdate() {
   }

   public void render(Graphics g, int viewX, int viewY) {
      if (this.active) {
         // while the blink timer runs, the sprite is drawn only on odd ticks
         if (this.blinkTimer == 0 || --this.blinkTimer > 0 && (this.blinkTimer & 1) != 0) {
            // Types up to 20 get a black rounded shadow sized per type, except type 8; the clip is
            // opened to the whole screen first.
            if (this.type <= 20) {
               g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               if (this.type == 0) {
                  g.setColor(0, 0, 0);
                  g.fillRoundRect((this.posXFixed >> 10) - 8 - viewX, (this.posYFixed >> 10) - 5 - viewY, 16, 6, 16, 7);
               } else if (this.type == 1) {
                  g.setColor(0, 0, 0);
                  g.fillRoundRect((this.posXFixed >> 10) - 6 - viewX, (this.posYFixed >> 10) - 3 - viewY, 12, 4, 12, 5);
               } else if (this.type == 13) {
                  g.setColor(0, 0, 0);
                  g.fillRoundRect((this.posXFixed >> 10) - 18 - viewX, (this.posYFixed >> 10) - 15 - viewY, 35, 16, 35, 17);
               } else if (this.type != 8) {
                  g.setColor(0, 0, 0);
                  g.fillRoundRect((this.posXFixed >> 10) - 7 - viewX, (this.posYFixed >> 10) - 5 - viewY, 16, 6, 16, 7);
               }
            }

            int left = (this.posXFixed >> 10) - viewX;
            int top = (this.posYFixed >> 10) - viewY;
            int flipXBits = this.frameFlags & Integer.MIN_VALUE;
            int flipYBits = this.frameFlags & 1073741824;
            int boundX0;
            int boundX1;
            // The frame bounds are swapped and negated when mirrored, as in setFrame, and the same
            // two variables are reused for the vertical bounds.
            if (flipXBits != 0) {
               boundX1 = -this.frameSet.boundTop;
               boundX0 = -this.frameSet.boundLeft;
            } else {
               boundX1 = this.frameSet.boundLeft;
               boundX0 = this.frameSet.boundTop;
            }

            // A sprite whose bounds reach past any screen edge is skipped entirely, not only one
            // fully off screen.
            if (left + boundX0 < 0 || left + boundX1 > GameScreen.screenWidth) {
               return;
            }

            if (flipYBits != 0) {
               boundX1 = -this.frameSet.boundBottom;
               boundX0 = -this.frameSet.boundRight;
            } else {
               boundX1 = this.frameSet.boundRight;
               boundX0 = this.frameSet.boundBottom;
            }

            if (top + boundX0 < 0 || top + boundX1 > GameScreen.screenHeight) {
               return;
            }

            this.frameSet.draw(g, left, top, this.frameFlags, this.frameIndex, this.colorIndex, this.paletteIndex);
         }

      }
   }

   /**
    * Edges are inclusive, so boxes sharing only a border pixel overlap.
    */
   public final boolean overlapsRect(int x0, int y0, int x1, int y1) {
      int myX0 = (this.posXFixed >> 10) + this.boxLeft;
      int myX1 = (this.posXFixed >> 10) + this.boxRight;
      int myY0 = (this.posYFixed >> 10) + this.boxTop;
      int myY1 = (this.posYFixed >> 10) + this.boxBottom;
      return myX1 >= x0 && myX0 <= x1 && myY1 >= y0 && myY0 <= y1;
   }

   public final boolean overlapsSprite(Sprite other) {
      // A zero-width or zero-height box on either sprite never collides.
      if (this.boxLeft != this.boxRight && this.boxTop != this.boxBottom && other.boxLeft != other.boxRight && other.boxTop != other.boxBottom) {
         int x0 = (other.posXFixed >> 10) + other.boxLeft;
         int x1 = (other.posXFixed >> 10) + other.boxRight;
         int y0 = (other.posYFixed >> 10) + other.boxTop;
         int y1 = (other.posYFixed >> 10) + other.boxBottom;
         return this.overlapsRect(x0, y0, x1, y1);
      } else {
         return false;
      }
   }

   public final boolean hitsSprite(Sprite other) {
      // Compares this sprite's second box with the other's body box, so a.hitsSprite(b) and
      // b.hitsSprite(a) can differ.
      if (this.flipBoxLeft != this.flipBoxRight && this.flipBoxTop != this.flipBoxBottom && other.boxLeft != other.boxRight && other.boxTop != other.boxBottom) {
         int x0 = (this.posXFixed >> 10) + this.flipBoxLeft;
         int x1 = (this.posXFixed >> 10) + this.flipBoxRight;
         int y0 = (this.posYFixed >> 10) + this.flipBoxTop;
         int y1 = (this.posYFixed >> 10) + this.flipBoxBottom;
         return other.overlapsRect(x0, y0, x1, y1);
      } else {
         return false;
      }
   }

   public final boolean snapToWallRight(TileMap map, int tileId, int xOffset, int topOffset, int bottomOffset) {
      // Acts only while moving left; (posXFixed + velX) >> 10 is the pixel after this tick's move,
      // since + binds tighter than >>.
      if (this.velX >= 0) {
         return false;
      } else {
         int x = (this.posXFixed + this.velX >> 10) + xOffset;
         int yStart = (this.posYFixed + this.velY >> 10) + topOffset;
         int yEnd = (this.posYFixed + this.velY >> 10) + bottomOffset;

         // Probes one point per tileHeight down the edge, from the top offset to the bottom
         // offset.
         for(int y = yStart; y <= yEnd; y += map.tileHeight) {
            if (map.getTile(x, y) == tileId) {
               this.speedX = 0;
               // The move is cut to end one pixel right of the tile: with tileWidth 16 and x 37
               // the tile edge is 48 and the position becomes 49 - xOffset.
               this.velX = ((x / map.tileWidth + 1) * map.tileWidth + 1 - xOffset << 10) - this.posXFixed;
               return true;
            }
         }

         return false;
      }
   }

   public final boolean snapToWallLeft(TileMap map, int tileId, int xOffset, int topOffset, int bottomOffset) {
      // Acts only while moving right; the probe column uses boxRight, which is what resolveMoves
      // passes as xOffset.
      if (this.velX <= 0) {
         return false;
      } else {
         int x = (this.posXFixed + this.velX >> 10) + this.boxRight;
         int yStart = (this.posYFixed + this.velY >> 10) + topOffset;
         int yEnd = (this.posYFixed + this.velY >> 10) + bottomOffset;

         for(int y = yStart; y <= yEnd; y += map.tileHeight) {
            if (map.getTile(x, y) == tileId) {
               this.speedX = 0;
               // Stops one pixel left of the tile: x 37 with tileWidth 16 gives 31 - xOffset.
               this.velX = ((x / map.tileWidth * map.tileWidth - 1 - xOffset << 10) - this.posXFixed);
               return true;
            }
         }

         return false;
      }
   }

   public final boolean snapToCeiling(TileMap map, int tileId, int leftOffset, int rightOffset, int yBottom) {
      // Runs when moving down or still, probing 3 pixels below the bottom offset.
      if (this.velY < 0) {
         return false;
      } else {
         int y = (this.posYFixed + this.velY >> 10) + yBottom + 3;
         int xStart = (this.posXFixed + this.velX >> 10) + leftOffset;
         int xEnd = (this.posXFixed + this.velX >> 10) + rightOffset;

         for(int x = xStart; x <= xEnd; x += map.tileWidth) {
            if (map.getTile(x, y) == tileId) {
               this.speedY = 0;
               // Leaves the bottom edge 4 pixels above the tile's top: probe y 50 with tileHeight
               // 16 puts it at 44, so the next probe lands at 47, outside the tile.
               this.velY = ((y / map.tileHeight * map.tileHeight - 1 - yBottom - 3 << 10) - this.posYFixed);
               return true;
            }
         }

         return false;
      }
   }

   public final boolean snapToFloor(TileMap map, int tileId, int leftOffset, int rightOffset, int yTop) {
      // Runs when moving up or still, probing 5 pixels above the top offset.
      if (this.velY > 0) {
         return false;
      } else {
         int y = (this.posYFixed + this.velY >> 10) + yTop - 5;
         int xStart = (this.posXFixed + this.velX >> 10) + leftOffset;
         int xEnd = (this.posXFixed + this.velX >> 10) + rightOffset;

         for(int x = xStart; x <= xEnd; x += map.tileWidth) {
            if (map.getTile(x, y) == tileId) {
               this.speedY = 0;
               // Leaves the top edge 6 pixels below the tile's lower boundary: probe y 50 with
               // tileHeight 16 puts it at 70, so the next probe lands at 65, outside the tile.
               this.velY = ((y / map.tileHeight + 1) * map.tileHeight + 1 - yTop + 5 << 10) - this.posYFixed;
               return true;
            }
         }

         return false;
      }
   }

   public final boolean touchesFloorBelow(TileMap map, int tileId, int leftOffset, int rightOffset, int yTop) {
      // The touch tests probe with speed rather than velocity and change nothing; this one looks 3
      // pixels below yTop.
      int y = (this.posYFixed + this.speedY >> 10) + yTop + 3;
      int xStart = (this.posXFixed + this.speedX >> 10) + leftOffset;
      int xEnd = (this.posXFixed + this.speedX >> 10) + rightOffset;

      for(int x = xStart; x <= xEnd; x += map.tileWidth) {
         if (map.getTile(x, y) == tileId) {
            return true;
         }
      }

      return false;
   }

   public final boolean touchesCeilingAbove(TileMap map, int tileId, int leftOffset, int rightOffset, int yTop) {
      // Same row that snapToFloor probes, 5 pixels above yTop.
      int y = (this.posYFixed + this.speedY >> 10) + yTop - 5;
      int xStart = (this.posXFixed + this.speedX >> 10) + leftOffset;
      int xEnd = (this.posXFixed + this.speedX >> 10) + rightOffset;

      for(int x = xStart; x <= xEnd; x += map.tileWidth) {
         if (map.getTile(x, y) == tileId) {
            return true;
         }
      }

      return false;
   }

   public final boolean touchesWallRight(TileMap map, int tileId, int xOffset, int yTop, int yBottom) {
      // xOffset is not read; the column is the right body edge.
      int x = (this.posXFixed + this.speedX >> 10) + this.boxRight;
      int yStart = (this.posYFixed + this.speedY >> 10) + yTop;
      int yEnd = (this.posYFixed + this.speedY >> 10) + yBottom;

      for(int y = yStart; y <= yEnd; y += map.tileHeight) {
         if (map.getTile(x, y) == tileId) {
            return true;
         }
      }

      return false;
   }

   public final boolean touchesWallLeft(TileMap map, int tileId, int xOffset, int yTop, int yBottom) {
      // The column is xOffset from the position after this tick's speed.
      int x = (this.posXFixed + this.speedX >> 10) + xOffset;
      int yStart = (this.posYFixed + this.speedY >> 10) + yTop;
      int yEnd = (this.posYFixed + this.speedY >> 10) + yBottom;

      for(int y = yStart; y <= yEnd; y += map.tileHeight) {
         if (map.getTile(x, y) == tileId) {
            return true;
         }
      }

      return false;
   }
}
