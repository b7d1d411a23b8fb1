// Stand-in for the phone's com.nokia.mid.ui API, which no registry serves: draws through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == ROTATE_90) {
					transform = Sprite.TRANS_ROT90;
				}
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				int color = graphics.getColor();
				// Alpha is dropped, so the triangle is drawn opaque; Nokia's
				// DirectGraphics.fillTriangle uses the ARGB alpha to blend.
				graphics.setColor(argbColor & 0xffffff);
				graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
				graphics.setColor(color);
			}
		};
	}

	/** A mutable image of the given size, filled with the colour's RGB. */
	public static Image createImage(int width, int height, int argbColor) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(argbColor & 0xffffff);
		graphics.fillRect(0, 0, width, height);
		return image;
	}
}
