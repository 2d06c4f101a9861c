/*
 * Static drawing and number helpers for the canvas: random rolls, big-endian int packing, box
 * overlap, outlined text, digit-strip numbers, full-screen fades and a progress bar. The drawing
 * methods change the Graphics clip and colour and leave them changed, so a caller that needs a
 * clip or colour afterwards sets it again.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {
  /**
   * Uses the canvas's shared generator; n of 0 returns 0 before the modulo could divide by zero,
   * and a negative n gives 0..|n|-1 because the remainder is taken as an absolute value.
   */
  public static int roll(int n) {
    return n == 0 ? 0x0 : Math.abs(GameCanvas.random.nextInt() % n);
  }

  /**
   * Big-endian: byte i takes bits 24 - 8i, so 0x01020304 becomes {1, 2, 3, 4}; the shift binds
   * looser than the minus.
   */
  public static byte[] toBytes(int n) {
    byte[] a = new byte[4];
    for (int i = 0; i < 4; i++)
      a[i] = (byte) (n >> 24 - (i << 3));
    return a;
  }

  /**
   * Inverse of toBytes over the first four bytes; & 255 stops a negative byte from sign-extending
   * over the bits already shifted in.
   */
  public static int fromBytes(byte[] a) {
    int n = 0;
    for (int i = 0; i < 4; i++)
      n = n << 8 | a[i] & 255;
    return n;
  }

  /**
   * Boxes are {x, y, w, h}; doubling the corner difference and adding the width difference gives
   * twice the gap between centres, compared with the summed sizes. For a = {0,0,10,10} and b =
   * {10,0,10,10}, |-20| < 20 fails, so edges that only touch do not overlap.
   */
  public static byte intersect(int[] a, int[] b) {
    if (a == null || b == null) {
      return 0;
    }
    if (Math.abs((a[0] - b[0] << 1) + a[2] - b[2]) < a[2] + b[2]
        && Math.abs((a[1] - b[1] << 1) + a[3] - b[3]) < a[3] + b[3]) {
      return 1;
    }
    return 0;
  }

  /**
   * The border colour is drawn one pixel off in four directions, then the text on top, leaving the
   * colour set to color.
   */
  public static void drawText(Graphics g, String str, int x, int y,
      int anchor, int color, int border) {
    g.setColor(border);
    g.drawString(str, x - 1, y, anchor);
    g.drawString(str, x + 1, y, anchor);
    g.drawString(str, x, y - 1, anchor);
    g.drawString(str, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(str, x, y, anchor);
  }

  /**
   * The image is a strip of glyphs laid out as 0..9, each charWidth wide; a clip of one glyph,
   * with the strip shifted left by digit * charWidth, shows a single digit. With digits > 1 the
   * width is fixed, else counted from the number: 305 with charWidth 8 and spacing 1 is 3 * 9 - 1
   * = 26 pixels.
   */
  public static void drawNumber(Graphics g, int image, int number, int x,
      int y, int charWidth, int spacing, int digits, int anchor) {
    int charHeight = Images.images[image].getHeight();
    int drawWidth = 0;
    int remaining = number;
    if (digits > 1) {
      drawWidth = digits * (charWidth + spacing) - spacing;
    } else {
      if (number != 0) {
        // A negative number leaves this loop at once, and the drawing loop below draws no digits
        // for it.
        while (remaining > 0) {
          drawWidth += charWidth + spacing;
          remaining /= 10;
        }
        drawWidth -= spacing;
      } else {
        drawWidth = charWidth;
      }
    }
    // The anchor is turned into a top-left corner so the glyphs can be drawn right to left from a
    // known edge.
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      x -= drawWidth;
    } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      x -= drawWidth >> 1;
    }
    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      y -= charHeight;
    } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
      y -= charHeight >> 1;
    }
    if (digits < 2 && number == 0) { // normal
      g.setClip(x, y, charWidth, charHeight);
      g.drawImage(Images.images[image], x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      // Starts at the rightmost glyph and takes the lowest digit each step.
      int xPos = x + drawWidth - charWidth;
      // Leading places beyond the number come out as zeros, and places beyond digits are dropped:
      // 1234 with digits 3 draws 234.
      if (digits > 1) { // fillZero
        for (int i = digits; i > 0; i--) {
          g.setClip(xPos, y, charWidth, charHeight);
          g.drawImage(Images.images[image],
              xPos - number % 10 * charWidth, y, Graphics.TOP | Graphics.LEFT);
          xPos -= charWidth + spacing;
          number /= 10;
        }
      } else { // notFillZero
        while (number > 0) {
          g.setClip(xPos, y, charWidth, charHeight);
          g.drawImage(Images.images[image],
              xPos - number % 10 * charWidth, y, Graphics.TOP | Graphics.LEFT);
          xPos -= charWidth + spacing;
          number /= 10;
        }
      }
    }
  }

  /**
   * Always covers the fixed 360 x 360 area from the origin, whatever x, y, w and h are. Steps 1..7
   * give alpha (8 - step) * 36, so step 1 is 252 and step 7 is 36; step 0 fills opaque; a negative
   * step gives -step * 36; step 8 or more draws nothing.
   */
  public static void drawFade(Graphics g, int x, int y, int w, int h,
      int color, int step) {
    g.setClip(0, 0, 360, 360);
    // The pixel buffer is allocated on every call, including calls that draw nothing.
    int[] colorRGB = new int[360 * 360];
    if (step > 0 && step < 8) {
      for (int i = colorRGB.length - 1; i >= 0; i--) {
        colorRGB[i] = ((8 - step) * 36) << 24 | color;
      }
      g.drawRGB(colorRGB, 0, 360, 0, 0, 360, 360, true);
    } else if (step == 0) {
      g.setColor(color);
      g.fillRect(0, 0, 360, 360);
    } else if (step < 0) {
      for (int i = colorRGB.length - 1; i >= 0; i--) {
        colorRGB[i] = (-step * 36) << 24 | color;
      }
      g.drawRGB(colorRGB, 0, 360, 0, 0, 360, 360, true);
    }
  }

  /**
   * The clip is reset to 176 x 220 first; the fill is count * (w - 4) / total wide, so w 100,
   * count 3 and total 12 give 24 pixels. A total of zero or less returns before drawing, which
   * also avoids dividing by it.
   */
  public static void drawProgress(Graphics g, int x, int y, int w, int h,
      int bgColor, int edgeColor, int fontColor, int count, int total) {
    g.setClip(0, 0, 176, 220);
    if (total <= 0) {
      return;
    }
    g.setColor(bgColor);
    g.fillRoundRect(x, y, w, h, 2, 2);
    g.setColor(edgeColor);
    g.drawRoundRect(x, y, w - 1, h - 1, 2, 2);
    g.setColor(fontColor);
    g.fillRoundRect(x + 2, y + 2, count * (w - 4) / total, h - 4, 2, 2);
  }
}
