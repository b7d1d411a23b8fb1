import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashThenTitleMenu() {
        assertNotNull(splash);
        assertEquals(128, splash.getWidth());
        assertFalse(GameMidlet.loading);
        if (MenuCanvas.popupImage != null) {
            press('5');
            assertNull(MenuCanvas.popupImage);
        }
        title();
        assertEquals(6, menu().menuItems.length);
        assertEquals("\u8f93\u5165\u5bc6\u7801", menu().menuItems[2]);
        assertEquals("\u5c71\u6751\u5251\u5f71", GameMidlet.gameTitle);
        press('5');
        System.out.println("A " + current() + " " + menu().pendingText + menu().selectedIndex);
        press('9');
        System.out.println("B " + current());
        try { Thread.sleep(500); } catch (Exception e) {}
        System.out.println("C " + current());
        assertTrue(current() instanceof MainGameCanvas);
        System.out.println("stage " + game().stage + " x " + MainGameCanvas.playerX + " y " + MainGameCanvas.playerY + " w " + game().getWidth() + " q " + game().eventQueue.size());
    }
}
