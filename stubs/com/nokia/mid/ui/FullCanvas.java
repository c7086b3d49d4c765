/*
 * Stand-in for Nokia's UI API, which no registry serves: a Canvas that takes the whole screen,
 * with no command bar, so that the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this stub keeps Canvas's.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
