/*
 * Takes the forest exit at (16, 256) into stage 0, where each key moves the player one 16-pixel
 * tile: (64, 224) plus two Rights and three Downs is (96, 272). There the soft key acts by tile:
 * on one it grants item 30 and hides object 0, on the tile above it opens the menu, and three
 * tiles left it leads to stage 3 at (64, 256).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HintMapTest extends GameHarness {
    @Test
    public void hintMapMovesByTilesAndShowsItsHints() {
        forest();
        place(16, 256);
        walk(Canvas.DOWN, 1);
        clear();
        assertEquals(0, game().stage);
        assertEquals(64, MainGameCanvas.playerX);
        assertEquals(224, MainGameCanvas.playerY);
        walk(Canvas.RIGHT, 2);
        walk(Canvas.DOWN, 3);
        assertEquals(96, MainGameCanvas.playerX);
        assertEquals(272, MainGameCanvas.playerY);
        MainGameCanvas game = game();
        press(SOFT);
        assertSame(game, current());
        assertEquals(1, game.inventoryCounts[30]);
        assertTrue(hidden(0));
        clear();
        walk(Canvas.UP, 1);
        press(SOFT);
        assertSame(game, menu().previousScreen);
        press('5');
        walk(Canvas.LEFT, 3);
        press(SOFT);
        clear();
        assertEquals(3, game.stage);
        assertEquals(64, MainGameCanvas.playerX);
        assertEquals(256, MainGameCanvas.playerY);
    }
}
