/*
 * Static drawing and number helpers for a MIDP Graphics target: outlined text, random integers, a
 * rectangle overlap test, solid or translucent fills blitted from a cached ARGB buffer, and text
 * wrapping by measured width. The static block runs before any method and fixes the font, the
 * 240x320 screen size and a pixel buffer holding one quarter of that screen. Calls to
 * drawPixelBuffer share pixelBuffer and lastFillColor, so the buffer keeps one uniform color
 * between calls and is only rewritten when a different color is asked for. The three random
 * helpers share one Random instance.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphicsHelper {
   /**
    * One generator shared by randomInRange, randomMod and randomBelow, so their results come from
    * a single sequence.
    */
   private static Random random = new Random();
   public static Font font;
   public static final int chineseCharWidth;
   public final static int fontHeight;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Holds screenWidth * (screenHeight >> 2) ARGB values, all equal to lastFillColor after any
    * fill; drawRGB reads it from offset 0.
    */
   private static int[] pixelBuffer;
   private static int alphaValue;
   private static int redValue;
   private static int pendingCount;
   private static int pendingFlag;
   public static int shadowColor;
   /**
    * Starts at 0, which matches the zeroed new int array, so a first request for color 0 correctly
    * skips the refill.
    */
   private static int lastFillColor;

   /**
    * Draws four copies shifted one pixel left, right, up and down in outlineColor, then the text
    * itself on top; the Graphics color is left at textColor afterwards.
    */
   public static void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int outlineColor, int textColor) {
      g.setColor(outlineColor);
      g.drawString(str, x + 1, y, anchor);
      g.drawString(str, x - 1, y, anchor);
      g.drawString(str, x, y + 1, anchor);
      g.drawString(str, x, y - 1, anchor);
      g.setColor(textColor);
      g.drawString(str, x, y, anchor);
   }

   public final static int absolute(int n) {
      if (n < 0) {
         return -n;
      }
      return n;
   }

   /**
    * Both bounds are inclusive: for min 3, max 5 the span is 3, the remainder is 0..2, and adding
    * min gives 3..5.
    */
   public final static int randomInRange(int min, int max) {
      return absolute(random.nextInt()) % (max - min + 1) + min;
   }

   public final static int randomMod(int m) {
      // The remainder keeps the sign of nextInt, so for m 4 results range from -3 to 3; a zero m
      // throws ArithmeticException.
      return random.nextInt() % m;
   }

   public final static int randomBelow(int below) {
      // Yields 0..below-1 for a positive bound; below 0 throws ArithmeticException.
      return absolute(random.nextInt()) % below;
   }

   /**
    * Treats each rectangle by its center and compares center distance with half the summed sizes;
    * + binds tighter than >>, so the right side is (aw + bw) >> 1.
    */
   public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      int aCenterX = ax + (aw >> 1);
      int aCenterY = ay + (ah >> 1);
      int bCenterX = bx + (bw >> 1);
      int bCenterY = by + (bh >> 1);
      int distX = Math.abs(aCenterX - bCenterX);
      int distY = Math.abs(aCenterY - bCenterY);
      // Uses <=, so rectangles that only touch count as overlapping: a at x 0 width 10 and b at x
      // 10 width 10 have centers 5 and 15, distance 10, limit 10, giving true.
      return distX <= aw + bw >> 1 && distY <= ah + bh >> 1;
   }

   public static void drawPixelBuffer(Graphics g, int color, int x, int y, int w, int h) {
      // With the fixed 320-pixel height each band is 80 rows, matching the buffer's row count at
      // full width.
      int band = screenHeight >> 2;
      // The buffer only holds a quarter of the screen, so larger areas are drawn in four bands.
      boolean drawInBands = band < h && w == screenWidth || w * h > pixelBuffer.length;
      // The refill always covers the whole buffer, not just w * h, so later calls with any size
      // can reuse it as long as the color is unchanged.
      if (lastFillColor != color) {
         int total = screenWidth * band;
         // The fill is split into chunks of 1000, 100, 10 and single entries: for 240 * 80 = 19200
         // entries thousandsEnd is 19000, hundredsEnd 19200, and the tens and single loops do
         // nothing.
         int thousandsEnd = (total / 1000) * 1000;
         int i = 0;
         while (i < thousandsEnd) {
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
            fillPixelRun(i, color);
            i += 100;
         }
         int hundredsEnd = thousandsEnd + ((total - thousandsEnd) / 100) * 100;
         while (i < hundredsEnd) {
            fillPixelRun(i, color);
            i += 100;
         }
         int tensEnd = hundredsEnd + ((total - hundredsEnd) / 10) * 10;
         while (i < tensEnd) {
            int k = i;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            k++;
            pixelBuffer[k] = color;
            i += 10;
         }
         while (i < total) {
            pixelBuffer[i] = color;
            i++;
         }
         lastFillColor = color;
      }
      // Every band reads the same first rows of the buffer, which works because all entries hold
      // one color; each band needs w * (h >> 2) entries to fit in the buffer.
      if (drawInBands) {
         for (int i = 0; i < 4; i++) {
            g.drawRGB(pixelBuffer, 0, w, x, y + (h >> 2) * i, w, h >> 2, true);
         }
         // The one to three rows left when h is not a multiple of four.
         g.drawRGB(pixelBuffer, 0, w, x, y + (h >> 2) * 4, w, h & 3, true);
      } else {
         // Reached when the area fits the buffer or is narrower than the screen and no larger than
         // the buffer, so one drawRGB covers all h rows.
         g.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
      }
   }

   // Fills 100 consecutive buffer entries starting at start.
   private static void fillPixelRun(int start, int color) {
      // The caller must keep start + 99 inside the buffer; drawPixelBuffer only calls this while
      // start stays below hundredsEnd, which never exceeds total.
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;

      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
      start++;
      pixelBuffer[start] = color;
   }

   /**
    * Splits into lines at newlineChar or wherever adding one more character would exceed maxWidth,
    * breaking between any two characters rather than at words.
    */
   public static String[] wrapText(String text, int maxWidth, Font font, char newlineChar) {
      Vector lines = new Vector();
      int strLen = text.length();
      int idx = 0;
      while (idx < strLen) {
         // A separator at the start of a line produces an empty line, so "a", separator,
         // separator, "b" yields ["a", "", "b"].
         if (text.charAt(idx) == newlineChar) {
            lines.addElement("");
            idx++;
         } else {
            boolean broke = false;
            // len counts characters already accepted; the first character of a line is always
            // taken even if it alone is wider than maxWidth.
            for (int len = 1; idx + len < strLen; len++) {
               if (text.charAt(idx + len) == newlineChar) {
                  lines.addElement(text.substring(idx, idx + len));
                  // Skips the separator itself so it never appears in any returned line.
                  idx = idx + len + 1;
                  broke = true;
                  break;
               }
               // Measures the candidate line including the next character; a fresh char array is
               // built from the text on each step.
               int visibleWidth = font.charsWidth(text.toCharArray(), idx, len + 1);
               if (visibleWidth > maxWidth) {
                  lines.addElement(text.substring(idx, idx + len));
                  idx += len;
                  broke = true;
                  break;
               }
            }
            // The inner loop ran out of text without a break, so the rest of the string is the
            // final line; a separator as the very last character adds no trailing empty line.
            if (!broke) {
               lines.addElement(text.substring(idx));
               break;
            }
         }
      }
      // Empty input leaves the Vector empty and returns a zero-length array.
      int total = lines.size();
      String[] arr = new String[total];
      for (int i = 0; i < total; i++) {
         arr[i] = (String) lines.elementAt(i);
      }
      return arr;
   }

   static {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Width of one wide character, measured once with the chosen font so callers can size
      // layouts without repeated stringWidth calls.
      chineseCharWidth = font.stringWidth("\u4e2d");
      fontHeight = font.getHeight();
      // Screen dimensions are fixed here rather than read from a display, and pixelBuffer and
      // drawPixelBuffer's banding are sized from them.
      screenWidth = 240;
      screenHeight = 320;
      pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
      alphaValue = 117;
      redValue = 250;
      pendingCount = 0;
      pendingFlag = 0;
      // Packs ARGB with alpha 117 and red 250 and zero green and blue, giving 0x75FA0000, a
      // translucent red.
      shadowColor = (alphaValue << 24) + (redValue << 16);
      lastFillColor = 0x0;
   }
}
