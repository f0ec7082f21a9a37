/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * MIDP Canvas in full-screen mode, with the soft-key codes that the host sends (-6 and -7).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * This stub accepts addCommand like any Canvas. Nokia's FullCanvas throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
