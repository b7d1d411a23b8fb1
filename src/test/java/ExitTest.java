/*
 * Checks that the title menu's last item, reached by one Up from the first, makes MicroEmulator's
 * current MIDlet something other than GameMidlet.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void lastMenuItemEndsTheMidlet() {
        title();
        press(up());
        assertEquals(5, menu().selectedIndex);
        assertSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
        menu().keyPressed('5');
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
