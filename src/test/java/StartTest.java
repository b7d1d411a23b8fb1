/*
 * Checks the state startApp leaves: loading done and the 128-pixel-wide splash still showing; any
 * key drops it and shows the six-item title menu with no previous screen and the cursor on item 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashShowsUntilAKeyThenTheTitleMenu() {
        assertFalse(GameMidlet.loading);
        assertNotNull(splash);
        assertSame(splash, MenuCanvas.splashImage);
        assertEquals(128, splash.getWidth());
        press('1');
        assertNull(MenuCanvas.splashImage);
        assertNull(menu().previousScreen);
        assertEquals(0, menu().selectedIndex);
        assertEquals(6, menu().menuItems.length);
        assertEquals("\u8f93\u5165\u5bc6\u7801", menu().menuItems[2]);
        assertEquals("\u5c71\u6751\u5251\u5f71", GameMidlet.gameTitle);
    }
}
