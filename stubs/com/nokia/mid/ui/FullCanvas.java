/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP 2.0 canvas
 * in full-screen mode, so the soft keys arrive as key codes -6 and -7 and the centre key as -5.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
