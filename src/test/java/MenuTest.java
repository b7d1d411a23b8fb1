/*
 * Works the title menu and the in-game menu by key presses, reading MenuCanvas fields for the
 * cursor, the open text page and its scroll offset. The six-item title menu wraps at both ends,
 * and skipIndex names an entry the cursor passes over. A text page opens with '5' and closes with
 * '9', which leaves pendingText null.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The title menu, its text pages, and the menu the left soft key opens in a game. */
public class MenuTest extends GameHarness {
    @Test
    public void cursorWrapsAtBothEnds() {
        title();
        assertEquals(0, menu().selectedIndex);
        press(up());
        assertEquals(5, menu().selectedIndex);
        press(game().getKeyCode(Canvas.DOWN));
        assertEquals(0, menu().selectedIndex);
        // With entry 0 skipped, two Ups from 0 land on 4 (the first reaches 5), and two Downs from
        // 4 pass 5 and the skipped 0 to land on 1.
        menu().skipIndex = 0;
        press(up());
        press(up());
        assertEquals(4, menu().selectedIndex);
        press(game().getKeyCode(Canvas.DOWN));
        press(game().getKeyCode(Canvas.DOWN));
        assertEquals(1, menu().selectedIndex);
    }

    @Test
    public void helpScrollsAndCompanyDoesNot() {
        title();
        int down = game().getKeyCode(Canvas.DOWN);
        press(down, 3);
        press('5');
        assertEquals(GameMidlet.supportInfo + "\r\n", menu().pendingText);
        // The support page is not scrollable; the Down, '5' and Up that follow change only
        // scrollOffset, to 2 and then 1, and leave the cursor on item 3.
        assertFalse(menu().textScrollable);
        press(down);
        press('5');
        assertEquals(2, menu().scrollOffset);
        press(up());
        assertEquals(1, menu().scrollOffset);
        assertEquals(3, menu().selectedIndex);
        press('9');
        assertNull(menu().pendingText);
        press(down);
        press('5');
        assertEquals(GameMidlet.copyright + "\r\n", menu().pendingText);
        assertTrue(menu().textScrollable);
        press(down);
        assertEquals(0, menu().scrollOffset);
        press('9');
        assertNull(menu().pendingText);
    }

    @Test
    public void softKeyOpensTheGameMenuAndContinueReturns() {
        newGame();
        MainGameCanvas game = game();
        press(SOFT);
        assertSame(game, menu().previousScreen);
        assertEquals("\u7ee7\u7eed\u6e38\u620f", menu().menuItems[0]);
        assertEquals("\u4fdd\u5b58\u8fdb\u5ea6", menu().menuItems[2]);
        // In the game's menu three Downs reach the same support page as title item 3, and three
        // Ups return to item 0, which goes back to the map with the player still at x 112.
        press(game().getKeyCode(Canvas.DOWN), 3);
        press('5');
        assertEquals(GameMidlet.supportInfo + "\r\n", menu().pendingText);
        press('9');
        press(up(), 3);
        press('5');
        assertSame(game, current());
        assertEquals(112, MainGameCanvas.playerX);
    }
}
