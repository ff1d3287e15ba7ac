/*
 * Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a MIDP 2.0 Canvas
 * that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, addCommand does not throw here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
