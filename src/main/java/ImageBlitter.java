// Software blitter: copies, alpha-blends or fades a pixel buffer onto a
// surface buffer, with clipping and an optional transparent colour.
public class ImageBlitter {
   public int imageWidth;
   public int imageHeight;
   /**
    * Row-major pixel rows imageWidth long. The top byte is read as alpha and the low 24 bits are
    * compared with transparentColor.
    */
   public int[] pixels;
   public int srcX;
   public int srcY;
   public int transparentColor;
   public boolean transparent;
   public int surfaceWidth;
   public int surfaceHeight;
   /**
    * clippedX through srcOffset are recomputed by clipToBounds at the start of every draw call.
    */
   public int clippedX;
   public int clippedY;
   public int clippedWidth;
   public int clippedHeight;
   public int destOffset;
   public int srcOffset;
   /**
    * Filled by buildAlphaTable: 0..255 for the source channel and 256..511 for the surface
    * channel.
    */
   public int[] alphaTable;
   public int clipLeft;
   public int clipTop;
   public int clipRight;
   public int clipBottom;

   /**
    * pixels stays null here and must be assigned before any draw call.
    */
   public ImageBlitter() {
      this.alphaTable = new int[512];
      this.transparentColor = 0;
      this.imageWidth = 0;
      this.imageHeight = 0;
      this.srcX = 0;
      this.srcY = 0;
      this.surfaceWidth = 0;
      this.surfaceHeight = 0;
      this.transparent = false;
   }

   public ImageBlitter(int width, int height) {
      this.alphaTable = new int[512];
      this.transparentColor = 0;
      this.imageWidth = width;
      this.imageHeight = height;
      this.pixels = new int[width * height];
      this.srcX = 0;
      this.srcY = 0;
      this.surfaceWidth = 0;
      this.surfaceHeight = 0;
      this.transparent = false;
   }

   /**
    * No method in this class turns transparent back off.
    */
   public final void setTransparentColor(int color) {
      this.transparent = true;
      this.transparentColor = color;
   }

   public final void setSourcePosition(int x, int y) {
      this.srcX = x;
      this.srcY = y;
   }

   /**
    * Replaces any earlier clip with the full surface, so a narrower setClip must come after this
    * call.
    */
   public final void setSurfaceSize(int width, int height) {
      this.surfaceWidth = width;
      this.surfaceHeight = height;
      this.setClip(0, 0, this.surfaceWidth, this.surfaceHeight);
   }

   /**
    * right and bottom are exclusive. The last column drawn is clipRight - 1, because the width
    * becomes clipRight - clippedX.
    */
   public final void setClip(int left, int top, int right, int bottom) {
      this.clipLeft = left;
      this.clipRight = right;
      this.clipTop = top;
      this.clipBottom = bottom;
   }

   private final void clipToBounds() {
      this.clippedX = this.srcX;
      this.clippedY = this.srcY;
      this.clippedWidth = this.imageWidth;
      this.clippedHeight = this.imageHeight;
      this.srcOffset = 0;
      if(this.clippedX < this.clipLeft) {
         // Skips the columns left of the clip. For srcX = -3, clipLeft = 0 and imageWidth = 10,
         // this gives srcOffset 3, width 7 and x 0.
         this.srcOffset += -this.clippedX + this.clipLeft;
         this.clippedWidth = this.imageWidth + this.clippedX - this.clipLeft;
         this.clippedX = this.clipLeft;
      }

      if(this.clippedY < this.clipTop) {
         // Skips whole source rows. For srcY = -2 and clipTop = 0 with width 10, srcOffset grows
         // by 20.
         this.srcOffset += -this.clippedY * this.imageWidth + this.clipTop * this.imageWidth;
         this.clippedHeight = this.imageHeight + this.clippedY - this.clipTop;
         this.clippedY = this.clipTop;
      }

      // For srcX = 300, width 40 and clipRight 320, the width becomes 20. An image lying wholly
      // right of the clip gets a width of 0 or less, which canDraw rejects.
      if(this.clippedX + this.clippedWidth >= this.clipRight) {
         this.clippedWidth = this.clipRight - this.clippedX;
      }

      if(this.clippedY + this.clippedHeight >= this.clipBottom) {
         this.clippedHeight = this.clipBottom - this.clippedY;
      }

      // Surface index of the first visible pixel, using surfaceWidth as the row stride.
      this.destOffset = this.clippedY * this.surfaceWidth + this.clippedX;
   }

   /**
    * Reads the clipped sizes, so it is only meaningful after clipToBounds. A non-positive clipped
    * size returns false without printing.
    */
   public final boolean canDraw() {
      if(this.imageWidth == 0) {
         System.out.println("zero image width");
         return false;
      } else if(this.imageHeight == 0) {
         System.out.println("zero image height");
         return false;
      } else if(this.clippedWidth > 0 && this.clippedHeight > 0) {
         if(this.surfaceWidth != 0 && this.surfaceHeight != 0) {
            return true;
         } else {
            System.out.println("no surface dimension specified");
            return false;
         }
      } else {
         return false;
      }
   }

   // Entries 0..255 scale the source channel by amount, 256..511 the surface channel by 255 - amount.
   public final void buildAlphaTable(int amount) {
      int value;
      for(value = 0; value < 256; ++value) {
         // With amount 128, the value 255 maps to 255 * 128 >> 8 = 127.
         this.alphaTable[value] = value * amount >> 8;
      }

      for(int surfaceValue = 0; surfaceValue < 256; ++surfaceValue) {
         // value is 256 after the first loop, so this fills 256..511. With amount 128, surface 255
         // gives 127 * 255 >> 8 = 126.
         this.alphaTable[value + surfaceValue] = (255 - amount) * surfaceValue >> 8;
      }

   }

   public final void drawCopy(int[] surface) {
      this.clipToBounds();
      if(!this.canDraw()) {
         return;
      }

      int src = this.srcOffset;
      int dst = this.destOffset;
      if(!this.transparent) {
         for(int row = 0; row < this.clippedHeight; ++row) {
            // Opaque rows are copied whole. Each step moves src by one image row and dst by one
            // surface row.
            System.arraycopy(this.pixels, src, surface, dst, this.clippedWidth);
            src += this.imageWidth;
            dst += this.surfaceWidth;
         }
      }

      if(this.transparent) {
         for(int row = 0; row < this.clippedHeight; ++row) {
            for(int col = 0; col < this.clippedWidth; ++col) {
               int pixel = this.pixels[src];
               // The mask keeps the low 24 bits, so alpha is ignored when matching the key colour.
               // Matching pixels leave the surface untouched.
               if((pixel & 16777215) != this.transparentColor) {
                  surface[dst] = pixel;
               }

               ++src;
               ++dst;
            }

            // The inner loop has already advanced both indexes by clippedWidth; this adds the rest
            // of each row's stride.
            src += this.imageWidth - this.clippedWidth;
            dst += -this.clippedWidth + this.surfaceWidth;
         }

      }
   }

   public final void drawBlended(int[] surface) {
      this.clipToBounds();
      if(!this.canDraw()) {
         return;
      }

      int src = this.srcOffset;
      int dst = this.destOffset;
      if(!this.transparent) {
         for(int row = 0; row < this.clippedHeight; ++row) {
            for(int col = 0; col < this.clippedWidth; ++col) {
               // Each channel becomes (src * a + bg * (255 - a)) >> 8. For a = 255, red 200 over
               // 100 gives 199; for a = 0 it gives 100 * 255 >> 8 = 99. The written pixel's top
               // byte is always 0.
               int alpha = this.pixels[src] >> 24 & 255;
               int red = (this.pixels[src] >> 16 & 255) * alpha;
               int green = (this.pixels[src] >> 8 & 255) * alpha;
               int blue = (this.pixels[src] & 255) * alpha;
               int background = surface[dst];
               surface[dst] = (red + (background >> 16 & 255) * (255 - alpha) >> 8 << 16) + (green + (background >> 8 & 255) * (255 - alpha) >> 8 << 8) + (blue + (background & 255) * (255 - alpha) >> 8);
               ++src;
               ++dst;
            }

            src += this.imageWidth - this.clippedWidth;
            dst += -this.clippedWidth + this.surfaceWidth;
         }
      }

      if(this.transparent) {
         for(int row = 0; row < this.clippedHeight; ++row) {
            for(int col = 0; col < this.clippedWidth; ++col) {
               int pixel = this.pixels[src];
               if((pixel & 16777215) != this.transparentColor) {
                  // Same blend as the opaque path, but pixels matching the key colour are skipped.
                  int alpha = this.pixels[src] >> 24 & 255;
                  int red = (pixel >> 16 & 255) * alpha;
                  int green = (pixel >> 8 & 255) * alpha;
                  int blue = (pixel & 255) * alpha;
                  int background = surface[dst];
                  surface[dst] = (red + (background >> 16 & 255) * (255 - alpha) >> 8 << 16) + (green + (background >> 8 & 255) * (255 - alpha) >> 8 << 8) + (blue + (background & 255) * (255 - alpha) >> 8);
               }

               ++src;
               ++dst;
            }

            src += this.imageWidth - this.clippedWidth;
            dst += -this.clippedWidth + this.surfaceWidth;
         }
      }

   }

   public final void drawFaded(int[] surface, int amount) {
      this.clipToBounds();
      if(!this.canDraw()) {
         return;
      }

      int src = this.srcOffset;
      int dst = this.destOffset;
      // Rebuilt on every call, so one fixed amount applies to all pixels and per-pixel alpha is
      // not used.
      this.buildAlphaTable(amount);
      if(!this.transparent) {
         for(int row = 0; row < this.clippedHeight; ++row) {
            for(int col = 0; col < this.clippedWidth; ++col) {
               int pixel = this.pixels[src];
               int red = this.alphaTable[pixel >> 16 & 255];
               int green = this.alphaTable[pixel >> 8 & 255];
               int blue = this.alphaTable[pixel & 255];
               int background = surface[dst];
               // For amount 0..255 each channel sum is at most 254, so no channel carries into its
               // neighbour.
               surface[dst] = (red + this.alphaTable[(background >> 16 & 255) + 256] << 16) + (green + this.alphaTable[(background >> 8 & 255) + 256] << 8) + (blue + this.alphaTable[(background & 255) + 256]);
               ++src;
               ++dst;
            }

            src += this.imageWidth - this.clippedWidth;
            dst += -this.clippedWidth + this.surfaceWidth;
         }
      }

      if(this.transparent) {
         for(int row = 0; row < this.clippedHeight; ++row) {
            for(int col = 0; col < this.clippedWidth; ++col) {
               int pixel = this.pixels[src];
               if((pixel & 16777215) != this.transparentColor) {
                  int red = this.alphaTable[pixel >> 16 & 255];
                  int green = this.alphaTable[pixel >> 8 & 255];
                  int blue = this.alphaTable[pixel & 255];
                  int background = surface[dst];
                  surface[dst] = (red + this.alphaTable[(background >> 16 & 255) + 256] << 16) + (green + this.alphaTable[(background >> 8 & 255) + 256] << 8) + (blue + this.alphaTable[(background & 255) + 256]);
               }

               ++src;
               ++dst;
            }

            src += this.imageWidth - this.clippedWidth;
            dst += -this.clippedWidth + this.surfaceWidth;
         }
      }

   }
}
