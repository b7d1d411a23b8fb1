// Stand-in for the phone's com.nokia.mid.ui API, which no registry serves: a full-screen Canvas,
// so the soft keys reach keyPressed as plain key codes (the left one as -6).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
