/*
 * Starts the game: it reads the bundled resource "/ojp" into two static byte-array tables, shows a
 * menu canvas with a splash image, and then builds the game canvas, its texts and its sprite
 * sheets while keys are blocked. The resource holds three skipped bytes, an entry count, a count
 * of leading packed entries, one big-endian two-byte size per entry, and then each entry's bytes
 * after one skipped byte. Leading entries go to packedData and the rest go to dataChunks, shifted
 * down by the packed count.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static String gameTitle;
	public static String supportInfo;
	public static String copyright;
	public static Image playerSprite;
	public static Image[] spriteImages = new Image[12];
	public MainGameCanvas gameEngine;
	/**
	 * Cleared only at the end of startApp; MenuCanvas.keyPressed drops every key while it is true.
	 */
	public static boolean loading = true; // 初始加载状态
	public static byte[][] dataChunks;
	public static byte[][] packedData;

	public GameMidlet() {
		instance = this;
	}

	public void startApp() {
		// packedData is set only by loadPackedData, so a repeated startApp returns here instead of
		// loading again.
		if (packedData != null) {
			return;
		}
		
		// The low 28 mask bits request the first 28 unpacked entries, and chunk 0 must be in
		// memory before loadImageChunk(0) runs.
		loadResources(0, 268435455);
		// 初始为加载状态
		loading = true;

		MenuCanvas menu = new MenuCanvas();
		menu.updateMenuLabels();
		MenuCanvas.splashImage = loadImageChunk(0);
		// The menu is made current before the slower steps below, so the splash stays visible
		// during them.
		Display.getDisplay(this).setCurrent(menu);
		MainGameCanvas.display = Display.getDisplay(this);
		GameMidlet.loadPackedData();
		this.gameEngine = new MainGameCanvas();
		this.gameEngine.stage = 240;
		this.gameEngine.loadText();
		gameTitle = MainGameCanvas.texts[0];
		supportInfo = MainGameCanvas.texts[1];
		copyright = MainGameCanvas.texts[2];
		MenuCanvas.infoText = MainGameCanvas.texts[3];
		System.gc();
		menu.repaint();
		MainGameCanvas.loadTiles();
		MainGameCanvas.walkingSheet = GameMidlet.patchResource(4, 24);
		MainGameCanvas.secondSheet = GameMidlet.patchResource(5, 0);
		// 初始化完成，退出加载状态
		loading = false;
	}

	public final void restartGame() {
		MainGameCanvas.optionCount = 4;
		MenuCanvas menuScreen = new MenuCanvas();
		menuScreen.updateMenuLabels();
		Display.getDisplay(this).setCurrent(menuScreen);
		menuScreen.showMessage(MainGameCanvas.buildCodeText(), null);
		this.gameEngine.initParty();
		this.gameEngine.clearEvents();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	/**
	 * 由数据块创建图片，索引小于 7 且不是 3、4 的数据块用后释放
	 */
	public static final Image loadImageChunk(int index) {
		Image image = Image.createImage(GameMidlet.dataChunks[index], 0, GameMidlet.dataChunks[index].length);
		// Chunks 3 and 4 are kept because they are decoded again: MenuCanvas.paint redecodes 3
		// whenever its background is null, and patchResource(4, 24) runs at every game start.
		if (index < 7 && index != 3 && index != 4) {
			GameMidlet.dataChunks[index] = null;
		}

		return image;
	}

	/**
	 * 在数据块中写入 PLTE 块标记并用打包数据替换其内容，再创建图片
	 */
	public static final Image patchResource(int chunkIndex, int patchIndex) {
		// Example: header bytes 1 and 44 give offset 300, so bytes 296 to 299 get the marker and
		// packed byte i lands at 298 + i, starting at 300.
		int offset = GameMidlet.packedData[patchIndex][0] * 256 + GameMidlet.packedData[patchIndex][1];
		GameMidlet.dataChunks[chunkIndex][-4 + offset] = 80;
		GameMidlet.dataChunks[chunkIndex][offset - 3] = 76;
		GameMidlet.dataChunks[chunkIndex][-2 + offset] = 84;
		GameMidlet.dataChunks[chunkIndex][-1 + offset] = 69;

		for(int i = 2; i < GameMidlet.packedData[patchIndex].length; ++i) {
			GameMidlet.dataChunks[chunkIndex][-2 + offset + i] = GameMidlet.packedData[patchIndex][i];
		}

		return loadImageChunk(chunkIndex);
	}

	public static final void loadPackedData() {
		try {
			InputStream stream = instance.getClass().getResourceAsStream("/ojp");
			stream.read();
			stream.read();
			stream.read();
			int totalCount = stream.read();
			int packedCount = stream.read();
			packedData = new byte[packedCount][];
			short[] sizes = new short[totalCount];

			for(int i = 0; i < totalCount; ++i) {
				sizes[i] = (short)(stream.read() * 256 + stream.read());
				if (i < packedCount) {
					packedData[i] = new byte[sizes[i]];
				}
			}

			for(int i = 0; i < packedCount; ++i) {
				stream.read();
				stream.read(packedData[i]);
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	public static final void loadResources(int start, int mask)
	{
		try {
			playerSprite = Image.createImage("/s.png");
			InputStream stream = instance.getClass().getResourceAsStream("/ojp");
			stream.read();
			stream.read();
			stream.read();
			int totalCount = stream.read();
			int packedCount = stream.read();
			// Allocated on the first call only, so a later call can refill released entries and
			// keep the others.
			if (dataChunks == null) {
				dataChunks = new byte[totalCount-packedCount][];
			}

			int index = 0;
			int chunk = 0;
			int bit = 1;
			short[] sizes = new short[totalCount];

			for(index = 0; index < totalCount; ++index) {
				sizes[index] = (short)(stream.read() * 256 + stream.read());
				// Bit n of mask selects entry start + packedCount + n; earlier entries and
				// unselected ones are skipped in the data pass.
				if (index >= start+packedCount) {
					if ((bit & mask) > 0) {
						dataChunks[index-packedCount] = new byte[sizes[index]];
					}

					bit <<= 1;
				}
			}

			bit = 1;

			// Each chunk that is read clears its bit, so the pass ends early once every requested
			// chunk is in.
			for(chunk = 0; chunk < totalCount && mask > 0; ++chunk) {
				stream.read();
				if (chunk >= start+packedCount) {
					if ((bit & mask) > 0) {
						stream.read(dataChunks[chunk-packedCount]);
						mask &= ~bit;
					} else {
						stream.skip(sizes[chunk]);
					}

					bit <<= 1;
				} else {
					stream.skip(sizes[chunk]);
				}
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
		}

	}

}
