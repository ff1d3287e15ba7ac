/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves that API). Pixels and images
 * are drawn with MIDP 2.0's Image.createRGBImage and Graphics.drawRegion, the Nokia flip and
 * counter-clockwise rotation turned into the matching Sprite transform.
 */
package com.nokia.mid.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /** The game hands the same decoded arrays again each frame: each is converted once. */
    private static final Map images = new WeakHashMap();

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // Other formats throw here, unlike Nokia's DirectGraphics, which draws its other
                // pixel formats too.
                if (format != TYPE_USHORT_4444_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                // Cached per array: new pixels in the same array at the same size redraw the old
                // image, where Nokia reads them on each call.
                Image img = (Image) images.get(pixels);
                if (img == null || img.getWidth() != width || img.getHeight() != height) {
                    int[] argb = new int[width * height];
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            int p = pixels[offset + row * scanlength + col];
                            int a = transparency ? (p >> 12) & 0xF : 0xF;
                            argb[row * width + col] = (a << 24 | (p >> 8 & 0xF) << 16
                                    | (p >> 4 & 0xF) << 8 | (p & 0xF)) * 0x11;
                        }
                    }
                    img = Image.createRGBImage(argb, width, height, true);
                    images.put(pixels, img);
                }
                drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation),
                        x, y, anchor);
            }
        };
    }

    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        // setColor drops the alpha byte, so the image is opaque, unlike Nokia's, which keeps it.
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return img;
    }

    /** Nokia rotates counter-clockwise, then flips; a vertical flip is a mirror turned 180. */
    static int transform(int manipulation) {
        int ccw = manipulation & 0xFFF;
        boolean mirror = ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0)
                != ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0);
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            ccw += 180;
        }
        switch (mirror ? ccw % 360 : (360 - ccw % 360) % 360) {
        case 90:
            return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
        case 180:
            return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        case 270:
            return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
        default:
            return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
