/*
 * Loads sprite sheets by id, caches one sheet per id in a 19-entry static cache, and draws single
 * frames from them with mirroring and rotation. load reads a frame table and decodes a PNG into
 * images[0]. draw takes the frame from the low 12 bits of a packed id and turns its flag bits into
 * a drawRegion transform. Eviction needs a call order: clearUsage drops every referenced bit, load
 * sets it again for the sheets still needed, and evictUnused then releases the rest.
 */
package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActorSprites {
   private int imageCount;
   private short frameTotal;
   /**
    * Per-frame source rectangles in images[0], indexed by the low 12 bits of a frame id; widths
    * and heights are unsigned bytes, 0 to 255.
    */
   private short[] srcX;
   private short[] srcY;
   private short[] frameW;
   private short[] frameH;
   private static boolean[] used = new boolean[19];
   public Image[] images;
   public Image currentImage;
   /**
    * One sheet per id, so ids given to load must be 0 to 18.
    */
   private static ActorSprites[] cache = new ActorSprites[19];
   // bit 1: kept permanently, bit 2: referenced since the last clearUsage()
   private static byte[] cacheFlags = new byte[19];
   /**
    * Rows are chosen by the rotation bits in draw and columns by mirrorBits (0 none, 1 horizontal,
    * 2 vertical, 3 both); the values are drawRegion transform codes.
    */
   public static final int[][] transforms = new int[][]{{0, 2, 1, 3}, {5, 4, 7, 6}, {3, 1, 2, 0}, {6, 7, 4, 5}};

   private ActorSprites() {
   }

   public final void draw(Graphics g, int x, int y, int frameId, int scaleX, int scaleY) {
      int mirrorBits = 0;
      // An axis is mirrored when exactly one of its two bits is set: bit 31 or 15 for horizontal,
      // bit 30 or 14 for vertical, so setting both of a pair cancels.
      if ((frameId >> 31 & 1 ^ frameId >> 15 & 1) != 0) {
         mirrorBits = 1;
      }

      if ((frameId >> 30 & 1 ^ frameId >> 14 & 1) != 0) {
         mirrorBits = mirrorBits > 0 ? 3 : 2;
      }

      int transform = 0;
      int index = frameId & 0xfff;
      short w = this.frameW[index];
      short h = this.frameH[index];
      // bits 12-13 select the rotation; rotated frames swap width and height
      switch(frameId & 12288) {
      case 0:
         transform = transforms[0][mirrorBits];
         break;
      case 4096:
         transform = transforms[3][mirrorBits];
         w = this.frameH[index];
         h = this.frameW[index];
         break;
      case 8192:
         transform = transforms[2][mirrorBits];
         break;
      case 12288:
         transform = transforms[1][mirrorBits];
         w = this.frameH[index];
         h = this.frameW[index];
      }

      // Bit 31 makes x the right edge, so the frame shifts left by its drawn width; bit 30 does
      // the same for y. A rotated 10x20 frame shifts by 20.
      if ((frameId & Integer.MIN_VALUE) != 0) {
         x -= w;
      }

      if ((frameId & 1073741824) != 0) {
         y -= h;
      }

      // The clip uses the drawn size while drawRegion takes the unrotated source size; anchor 20
      // is Graphics.TOP | Graphics.LEFT.
      g.setClip(x, y, w, h);
      this.currentImage = this.images[0];
      g.drawRegion(this.currentImage, this.srcX[index], this.srcY[index], this.frameW[index], this.frameH[index], transform, x, y, 20);
   }

   public final void release() {
      this.srcX = null;
      this.srcY = null;
      this.frameW = null;
      this.frameH = null;
      this.currentImage = null;

      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

      this.images = null;
   }

   /**
    * Mask -3 clears bit 2 of every flag, so only sheets loaded again before evictUnused survive;
    * used[0] is not reset.
    */
   public static final void clearUsage() {
      int i;
      for(i = 0; i < cacheFlags.length; ++i) {
         cacheFlags[i] = (byte)(cacheFlags[i] & -3);
      }

      for(i = 1; i < used.length; ++i) {
         used[i] = false;
      }

   }

   public static final void evictUnused() {
      for(int i = 0; i < cache.length; ++i) {
         boolean keep = (cacheFlags[i] & 1) != 0;
         boolean referenced = (cacheFlags[i] & 2) != 0;
         if (cache[i] != null && !keep && !referenced) {
            cache[i].release();
            cache[i] = null;
            cacheFlags[i] = 0;
         }
      }

   }

   public final int getFrameWidth(int frameId) {
      return this.frameW[frameId];
   }

   public static final ActorSprites load(int id, boolean persistent) {
      // Marked before the cache lookup, so even a cache hit protects the sheet from the next
      // evictUnused.
      cacheFlags[id] = (byte)(cacheFlags[id] | 2);
      if (cache[id] != null) {
         used[id] = true;
         return cache[id];
      } else {
         ActorSprites sheet = new ActorSprites();
         InputStream in = null;

         try {
            in = GameMIDlet.openLevelStream("/res/r.bin", id);
            GameMIDlet.readByte(in);
            GameMIDlet.readByte(in);
            sheet.frameTotal = GameMIDlet.readShort(in);
            sheet.srcX = new short[sheet.frameTotal];
            sheet.srcY = new short[sheet.frameTotal];
            sheet.frameW = new short[sheet.frameTotal];
            sheet.frameH = new short[sheet.frameTotal];

            for(int i = 0; i < sheet.frameTotal; ++i) {
               sheet.srcX[i] = GameMIDlet.readShort(in);
               sheet.srcY[i] = GameMIDlet.readShort(in);
               sheet.frameW[i] = GameMIDlet.readByte(in);
               // Bytes are signed: a stored 200 reads as -56 and adding 256 restores 200.
               if (sheet.frameW[i] < 0) {
                  sheet.frameW[i] += 256;
               }

               sheet.frameH[i] = GameMIDlet.readByte(in);
               if (sheet.frameH[i] < 0) {
                  sheet.frameH[i] += 256;
               }
            }

            sheet.imageCount = 1;
            short patchOffset = 0;
            short patchLength = 0;
            byte[] patch = null;
            sheet.images = new Image[sheet.imageCount];
            if (sheet.imageCount > 1) {
               patchOffset = GameMIDlet.readShort(in);
               patchLength = GameMIDlet.readShort(in);
            }

            byte[] png = GameMIDlet.readLevelBlock("/res/actorPng.bin", id);

            for(int i = 0; i < sheet.imageCount; ++i) {
               if (i > 0) {
                  if (patch == null) {
                     patch = new byte[patchLength];
                  }

                  GameMIDlet.readFully(in, patch);
                  System.arraycopy(patch, 0, png, patchOffset, patchLength);
               }

               sheet.images[i] = Image.createImage(png, 0, png.length);
            }

            sheet.images[0].getWidth();
            sheet.images[0].getHeight();
            cache[id] = sheet;
            used[id] = true;
            in.close();
         } catch (Exception e) {
            try {
               if (in != null) {
                  in.close();
               }
            } catch (Exception closeEx) {
            }
            return null;
         }

         // Only a first load marks a sheet as kept, and ids 17 and 18 always are; assigning 1
         // drops the referenced bit, which bit 1 makes unneeded.
         if (persistent || id == 17 || id == 18) {
            cacheFlags[id] = 1;
         }

         return sheet;
      }
   }
}
