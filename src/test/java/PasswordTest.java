/*
 * Each test opens password entry with two Downs and '5' on a fresh title menu and types digits one
 * key press each. '9' deletes the last digit, or leaves entry when none remain, and the soft key
 * applies the code and starts a game whose stats the tests read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Password entry on the title menu and its decoding. */
public class PasswordTest extends GameHarness {
    @Before
    public void open() {
        title();
        press(game().getKeyCode(Canvas.DOWN), 2);
        press('5');
        assertTrue(menu().passwordMode);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    @Test
    public void nineDeletesThenLeaves() {
        // Thirteen digits are typed but joinPassword returns twelve; the thirteenth is not taken.
        type("1234567812345");
        assertEquals("123456781234", menu().joinPassword());
        press('9');
        assertEquals("12345678123", menu().joinPassword());
        // Zeroing digitCount directly makes the next '9' leave entry instead of deleting.
        menu().digitCount = 0;
        press('9');
        assertFalse(menu().passwordMode);
        assertEquals(0, menu().digitCount);
    }

    @Test
    public void validCodeGivesLevelsItemsAndSilver() {
        // '9' deletes the seventh digit, so the soft key applies 480017.
        type("4800175");
        press('9');
        press(SOFT);
        MainGameCanvas game = game();
        assertEquals(11, game.level[0]);
        assertEquals(13, game.level[1]);
        // levelOffset reads 28 here, against 20 for a code that fails its check.
        assertEquals(28, MenuCanvas.levelOffset);
        assertEquals(3, game.learnedCount[0]);
        assertEquals(1, game.inventoryCounts[10]);
        assertEquals(1, game.inventoryCounts[20]);
        assertEquals(1, game.inventoryCounts[2]);
        assertEquals(0, game.inventoryCounts[5]);
        assertEquals(0, game.inventoryCounts[6]);
        assertEquals(1750, MainGameCanvas.gold);
        assertFalse(menu().passwordMode);
        assertSame(game, menu().returnScreen);
        press('9');
        assertSame(game, current());
        assertEquals(1, game.stage);
    }

    @Test
    public void codeFailingItsCheckStartsAPlainGame() {
        // A single digit fails the check, and the game starts with a new game's levels, items and
        // silver.
        type("1");
        press(SOFT);
        assertEquals(10, game().level[0]);
        assertEquals(13, game().level[1]);
        assertEquals(20, MenuCanvas.levelOffset);
        assertEquals(0, game().inventoryCounts[10]);
        assertEquals(1000, MainGameCanvas.gold);
    }
}
