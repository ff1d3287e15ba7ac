/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API): the two calls
 * the game makes, carried out through MIDP 2.0 by DirectUtils.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics has more calls; here only these two exist.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
