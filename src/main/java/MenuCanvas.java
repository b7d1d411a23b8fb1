/*
 * Draws and drives the title and pause menu: a splash image, a six-item list, scrolling text
 * pages, a short result message and a numeric password screen, all inside a tiled border.
 * keyPressed checks its states in a fixed order (loading, splash, password mode, result message,
 * text page, list), and paint checks the same flags to choose what to draw. A non-null
 * previousScreen means a game is running, which changes what items 0 and 2 do. A valid password
 * sets the engine's starting levels, items and gold before a new game starts.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {
	public static Font FONT_PIXELATED = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Image cursorImage;
	public static Image splashImage;
	public Image backgroundImage;
	public static int levelOffset;
	public String[] menuItems = { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u4fdd\u5b58\u8fdb\u5ea6", "\u5e2e\u52a9\u4fe1\u606f", "\u516c\u53f8\u4fe1\u606f", "\u9000\u51fa\u7a0b\u5e8f" };
	public static String infoText;
	public int selectedIndex;
	/**
	 * The cursor steps over this index and paint draws it in a different colour; -1 skips nothing.
	 */
	public int skipIndex = -1;
	public boolean showingMessage = false;
	public String messageTitle;
	public String messageBody;
	public String pendingText;
	/**
	 * Screen made current when a text page is closed with key 9; null stays on the menu list.
	 */
	public Displayable returnScreen;
	/**
	 * Number of wrapped lines hidden above the first drawn line of a text page.
	 */
	public int scrollOffset;
	/**
	 * Set by paint: true when six or fewer lines were drawn from scrollOffset on, which stops
	 * further scrolling down.
	 */
	public boolean textScrollable;
	public static byte dKey;
	/**
	 * The running game's canvas when the menu was opened from a game; loading a save casts it to
	 * MainGameCanvas.
	 */
	public Displayable previousScreen;
	public boolean passwordMode = false;
	public int[] passwordDigits = new int[12];
	public int digitCount = 0;

	/**
	 * Item 2 means save while a game is running and password entry otherwise, matching
	 * activateItem, and both paths set its label.
	 */
	public void updateMenuLabels() {
		if (previousScreen != null) {
			menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
			menuItems[2] = "\u4fdd\u5b58\u8fdb\u5ea6";
		} else {
			menuItems[0] = "\u5f00\u59cb\u6e38\u620f";
			menuItems[2] = "\u8f93\u5165\u5bc6\u7801";
		}
	}

	public void showMessage(String text, Displayable returnTo) {
		// Opens a text page from its first line; the keys that navigate the list scroll it instead
		// while it is open.
		this.pendingText = text + "\r\n";
		this.returnScreen = returnTo;
		this.scrollOffset = 0;
		this.repaint();
	}

	/**
	 * With no digits entered it returns an empty string, which the confirm key treats as no input.
	 */
	public String joinPassword() {
		String result = "";
		for (int i = 0; i < this.digitCount; ++i) {
			result = result + this.passwordDigits[i];
		}
		return result;
	}

	public void keyPressed(int key) {
		if (GameMidlet.loading) {
			return; // 加载期间忽略按键
		}
		// The first key after loading only dismisses and frees the splash.
		if (splashImage != null) {
			splashImage = null;
			pendingText = null;
			repaint();
			System.gc();
			return;
		}
		if (passwordMode) {
			if (key == -6) {
				String password = joinPassword();
				if (!password.trim().equals("")) {
					// 校验并解码通关密码
					boolean invalid = false;
					// Decoding steps: the top byte is subtracted from every byte of the number,
					// the result is XORed with 61680, and the digits above the lowest five must
					// equal the last two digits or exceed them by one. The rest then splits into a
					// part (units of 4000), a reward tier (200), a first item (60), a second item
					// (20) and a remainder below 20.
					int code = (int) Long.parseLong(password);
					int highByte = (code & ~0x00FFFFFF) >> 24;
					int adjusted = code - highByte * 16843009;
					if (adjusted <= 0) {
						invalid = true;
					}
					code = adjusted ^ 61680;
					int check = code / 100000;
					if (check != code % 100 && check - 1 != code % 100) {
						invalid = true;
					}
					code %= 100000;
					// When the check is one more than the last two digits, 100000 is added back,
					// so the remainder can reach 199999 and the part can reach 49.
					if (check > code % 100) {
						code += 100000;
					}
					int part = code / 4000;
					code %= 4000;
					int rewardTier = code / 200;
					if (rewardTier > 14) {
						invalid = true;
					}
					code %= 200;
					int firstItem = code / 60;
					code %= 60;
					int secondItem = code / 20;
					if (secondItem > 2) {
						invalid = true;
					}
					if (firstItem > 2) {
						invalid = true;
					}
					code %= 20;
					// Example: after the XOR, 545605 has check 5 and ends in 05, leaving 45605;
					// part 11, tier 8, both items 0, remainder 5 give levels 11 and 13,
					// levelOffset 38, 2000 gold and counts 2, 2 and 0.
					GameMidlet.instance.gameEngine.level[0] = 10 + (code + 4) / 8 + part / 13;
					GameMidlet.instance.gameEngine.level[1] = 13 + code / 8;
					levelOffset = 20 + code + 14 + part - (part + 4) / 8 - GameMidlet.instance.gameEngine.level[0];
					// An invalid code falls back to the same defaults a new game uses, and the
					// party is still reset and started, but no items or gold are granted.
					if (invalid) {
						levelOffset = 20;
						GameMidlet.instance.gameEngine.level[0] = 10;
						GameMidlet.instance.gameEngine.level[1] = 13;
					}
					GameMidlet.instance.gameEngine.initParty();
					if (!invalid) {
						GameMidlet.instance.gameEngine.inventoryCounts[9 + firstItem] = 1;
						if (secondItem != 0) {
							GameMidlet.instance.gameEngine.inventoryCounts[18 + secondItem] = 1;
						}
						MainGameCanvas.gold += rewardTier * 250;
						GameMidlet.instance.gameEngine.inventoryCounts[2] = (short) (rewardTier / 3);
						GameMidlet.instance.gameEngine.inventoryCounts[5] = (short) (rewardTier / 4);
						GameMidlet.instance.gameEngine.inventoryCounts[6] = (short) (rewardTier / 10);
					}
					GameMidlet.instance.gameEngine.clearEvents();
					GameMidlet.instance.gameEngine.restart();
					this.passwordMode = false;
					MainGameCanvas.walkingSheet = GameMidlet.patchResource(4, 24);
					this.showMessage(GameMidlet.gameTitle, GameMidlet.instance.gameEngine);
				}
			}
			// Key 9 deletes the last digit, and when no digits are entered it leaves password
			// mode.
			if (key == Canvas.KEY_NUM9) {
				if (this.digitCount == 0) {
					this.passwordMode = false;
				} else {
					--this.digitCount;
				}
			} else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
				if (this.digitCount < this.passwordDigits.length) {
					this.passwordDigits[this.digitCount++] = key - Canvas.KEY_NUM0;
				}
			}
			this.repaint();
		} else {
			// A result message closes on any key, and that key does nothing else.
			if (this.showingMessage) {
				this.showingMessage = false;
				this.repaint();
			} else {
				// Key 5 and -6 select; other keys navigate, and key 9 first closes an open text
				// page or returns to previousScreen before it is still passed to getGameAction.
				if (key != Canvas.KEY_NUM5 && key != -6) {
					if (key == Canvas.KEY_NUM9) {
						if (this.pendingText != null) {
							this.pendingText = null;
							if (this.returnScreen != null) {
								MainGameCanvas.display.setCurrent(this.returnScreen);
								this.backgroundImage = null;
							} else {
								this.repaint();
							}
						} else {
							if (null != this.previousScreen) {
								this.backgroundImage = null;
								System.gc();
								MainGameCanvas.display.setCurrent(this.previousScreen);
							}
						}
					}
					int gameAction = this.getGameAction(key);
					// On a text page pendingText is set, so only scrollOffset changes. The skip
					// check runs both before and after wrapping: with skipIndex 5, moving up from
					// 0 goes to -1, wraps to 5, then lands on 4.
					if (Canvas.UP == gameAction) {
						if (this.pendingText == null) {
							--this.selectedIndex;
						}

						if (this.selectedIndex == this.skipIndex) {
							--this.selectedIndex;
						}

						if (this.selectedIndex < 0) {
							this.selectedIndex = this.menuItems.length - 1;
						}

						if (this.selectedIndex == this.skipIndex) {
							--this.selectedIndex;
						}

						if (this.scrollOffset > 0) {
							--this.scrollOffset;
						}
					} else if (Canvas.DOWN == gameAction) {
						if (this.pendingText == null) {
							++this.selectedIndex;
						}

						if (this.selectedIndex == this.skipIndex) {
							++this.selectedIndex;
						}

						if (this.selectedIndex > this.menuItems.length - 1) {
							this.selectedIndex = 0;
						}

						if (this.selectedIndex == this.skipIndex) {
							++this.selectedIndex;
						}

						// Scrolling down continues only while paint last found more than six lines
						// from scrollOffset on.
						if (!this.textScrollable) {
							++this.scrollOffset;
						}
					}

					this.repaint();
				} else {
					// With no text page open, select runs the highlighted item; on a text page it
					// scrolls down like DOWN.
					if (this.pendingText == null) {
						this.activateItem(this.selectedIndex);
					} else if (!this.textScrollable) {
						++this.scrollOffset;
					}

					this.repaint();
				}
			}
		}
	}

	/**
	 * Items are matched by selectedIndex one after another; items 0 and 2 act on the running game
	 * when previousScreen is set.
	 */
	public void activateItem(int item) {
		// Continue Game / Start Game
		if (this.selectedIndex == 0) {
			if (null == this.previousScreen) {
				// These defaults are the same ones an invalid password falls back to; the title
				// then opens as a text page that leads to the game canvas when closed.
				levelOffset = 20;
				GameMidlet.instance.gameEngine.level[0] = 10;
				GameMidlet.instance.gameEngine.level[1] = 13;
				GameMidlet.instance.gameEngine.initParty();
				GameMidlet.instance.gameEngine.clearEvents();
				GameMidlet.instance.gameEngine.restart();
				MainGameCanvas.walkingSheet = GameMidlet.patchResource(4, 24);
				showMessage(GameMidlet.gameTitle, GameMidlet.instance.gameEngine);
			} else {
				MainGameCanvas.display.setCurrent(this.previousScreen);
			}

			this.backgroundImage = null;
		}

		// Load Game
		if (this.selectedIndex == 1) {
			if (MainGameCanvas.instance.loadGame()) {
				MainGameCanvas game;
				// Without a running game, the engine held by GameMidlet receives the loaded state.
				if (null == this.previousScreen) {
					game = GameMidlet.instance.gameEngine;
				} else {
					game = (MainGameCanvas) this.previousScreen;
				}

				// The view position and facing are read before loadArea and updateObjects and
				// written back afterwards, so the game resumes with those values.
				short savedViewX = MainGameCanvas.viewX;
				short savedViewY = MainGameCanvas.viewY;
				short savedFacing = MainGameCanvas.facing;
				game.loadArea(game.stage);
				game.updateObjects();
				MainGameCanvas.viewX = savedViewX;
				MainGameCanvas.viewY = savedViewY;
				MainGameCanvas.facing = savedFacing;
				MainGameCanvas.display.setCurrent(game);
				this.backgroundImage = null;
			} else {
				this.showingMessage = true;
				this.messageTitle = "\u65e0\u53ef\u7528\u7684\u8bb0\u5f55\uff01";
				this.messageBody = "";
			}
		}
		// Save Game / Enter Password
		if (this.selectedIndex == 2) {
			// Saving is offered only during a game; before one, item 2 opens password entry with
			// the digits cleared.
			if (null != this.previousScreen) {
				this.showingMessage = true;
				if (MainGameCanvas.instance.saveGame()) {
					this.messageTitle = "\u4fdd\u5b58\u6210\u529f\uff01";
					this.messageBody = "";
				} else {
					this.messageTitle = "\u4fdd\u5b58\u5931\u8d25\uff01";
					this.messageBody = "\u8bf7\u91ca\u653e\u5b58\u50a8\u7a7a\u95f4";
				}
			} else {
				this.passwordMode = true;
				this.digitCount = 0;
				this.repaint();
			}
		}
		// Help Info
		if (this.selectedIndex == 3) {
			this.showMessage(GameMidlet.supportInfo, null);
		}
		// Company Info
		if (this.selectedIndex == 4) {
			this.showMessage(GameMidlet.copyright, null);
		}
		// Exit Program
		if (this.selectedIndex == 5) {
			GameMidlet.instance.destroyApp(false);
			GameMidlet.instance.notifyDestroyed();
		}
	}

	public final void showNotify() {
		System.gc();
		// Each time the menu becomes visible, any result message is cleared so the list shows.
		this.showingMessage = false;
	}

	public void paint(Graphics graphics) {
		int i = 0;

		graphics.setFont(FONT_PIXELATED);
		if (splashImage != null) {
			graphics.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
		} else {
			// The background is decoded from chunk 3 on demand; paths that leave the menu set it
			// to null so it can be freed, and the next paint decodes it again.
			if (this.backgroundImage == null) {
				cursorImage = MainGameCanvas.tiles[12];

				this.backgroundImage = GameMidlet.loadImageChunk(3);
			}

			int j;
			// 遍历覆盖整个屏幕
			for (i = 0; i < this.getWidth() / 16 + 1; ++i) {
				for (j = 0; j < this.getHeight() / 16 + 1; ++j) {
					graphics.setClip(i * 16, j * 16, 16, 16);
					graphics.drawImage(this.backgroundImage, i * 16 - 16, j * 16 - 16, 20);
				}

				graphics.setClip(i * 16, 0, 16, 16);
				graphics.drawImage(this.backgroundImage, i * 16 - 16, 0, 20);
				graphics.setClip(i * 16, this.getHeight() - 16, 16, 16);
				graphics.drawImage(this.backgroundImage, i * 16 - 16, this.getHeight() - 16 - 32, 20);
			}

			for (i = 0; i < this.getHeight() / 16 + 1; ++i) {
				graphics.setClip(0, i * 16, 16, 16);
				graphics.drawImage(this.backgroundImage, 0, i * 16 - 16, 20);
				graphics.setClip(this.getWidth() - 16, i * 16, 16, 16);
				graphics.drawImage(this.backgroundImage, this.getWidth() - 16 - 32, i * 16 - 16, 20);
			}

			graphics.setClip(0, 0, 16, 16);
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
			graphics.setClip(this.getWidth() - 16, 0, 16, 16);
			graphics.drawImage(this.backgroundImage, this.getWidth() - 16 - 32, 0, 20);
			graphics.setClip(0, this.getHeight() - 16, 16, 16);
			graphics.drawImage(this.backgroundImage, 0, this.getHeight() - 16 - 32, 20);
			graphics.setClip(this.getWidth() - 16, this.getHeight() - 16, 16, 16);
			graphics.drawImage(this.backgroundImage, this.getWidth() - 16 - 32, this.getHeight() - 16 - 32, 20);
			// Text is clipped to the area inside 12-pixel side margins and 10-pixel top and bottom
			// margins.
			graphics.setClip(12, 10, this.getWidth() - 24, this.getHeight() - 20);
			int drawnLines;
			if (this.passwordMode) {
				graphics.drawString("\u8bf7\u8f93\u5165\u7b2c\u56db\u90e8", this.getWidth() / 2, 10, 17);
				graphics.drawString("\u901a\u5173\u8bb0\u5f55\u5bc6\u7801", this.getWidth() / 2, 25, 17);
				graphics.drawString(this.joinPassword(), 26, 45, 20);
				graphics.drawString("\u786e\u5b9a", 12, this.getHeight() - 28, 20);
				if (this.digitCount > 0) {
					graphics.drawString("\u5220\u9664", this.getWidth() - 12, this.getHeight() - 28, 24);
				} else {
					graphics.drawString("\u8fd4\u56de", this.getWidth() - 12, this.getHeight() - 28, 24);
				}
			} else {
				if (this.pendingText != null) {
					int lineIndex = 0;
					drawnLines = 0;
					// The page reuses the game's line breaker through texts[0], which replaces the
					// title text stored there; gameTitle keeps its own reference to that text.
					MainGameCanvas.texts[0] = this.pendingText;
					MainGameCanvas.textOffset = 0;

					// Every line is passed through nextLine from the start of the text, but only
					// lines at or after scrollOffset are drawn, each one font height plus 6 pixels
					// below the last.
					while (!MainGameCanvas.isLineEnd(0)) {
						String line = MainGameCanvas.nextLine(0, this.getWidth() - 24 + 3);
						if (lineIndex >= this.scrollOffset) {
							graphics.drawString(line, 12, 10 + drawnLines * (MenuCanvas.FONT_PIXELATED.getHeight() + 6), 20);
							++drawnLines;
						}

						++lineIndex;
					}

					if (drawnLines > 6) {
						this.textScrollable = false;
					} else {
						this.textScrollable = true;
					}
				} else if (!this.showingMessage) {
					for (i = 0; i < this.menuItems.length; ++i) {
						if (i == this.skipIndex) {
							graphics.setColor(13487565);
						} else {
							graphics.setColor(16777215);
						}

						// Rows are centred on the screen: row i is shifted by i minus 3 line
						// heights, so the six items run from three rows above the middle to two
						// rows below it, and the cursor uses the same formula.
						graphics.drawString(this.menuItems[i], this.getWidth() / 2, this.getHeight() / 2 + (i - this.menuItems.length / 2) * (MenuCanvas.FONT_PIXELATED.getHeight() + 6) + 2, 17);
					}

					graphics.drawImage(cursorImage, 20, this.getHeight() / 2 + (this.selectedIndex - this.menuItems.length / 2) * (MenuCanvas.FONT_PIXELATED.getHeight() + 6) + 2, 20);
				} else {
					graphics.setColor(16777215);
					graphics.drawString(this.messageTitle, this.getWidth() / 2, 35, 17);
					graphics.drawString(this.messageBody, this.getWidth() / 2, 55, 17);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", this.getWidth() / 2, this.getHeight() - 50, 17);
				}

			}

		}
	}
}
