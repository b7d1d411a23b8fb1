// Stand-in for the phone's com.nokia.mid.ui API, which no registry serves: the drawing calls the
// game makes beyond MIDP's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 1;
	int ROTATE_90 = 2;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
