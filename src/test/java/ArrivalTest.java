/*
 * Steps right from (224, 96) in a new game and checks that the event this starts stays on top of
 * the queue for 20 frames, is gone six frames later, and that paging on grows the party from one
 * to two.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ArrivalTest extends GameHarness {
    @Test
    public void titleCardShowsThenThePartnerJoins() {
        newGame();
        place(224, 96);
        walk(Canvas.RIGHT, 1);
        while (top()[4] == 4) {
            frame();
        }
        byte[] card = top();
        assertEquals(17, card[4]);
        frames(20);
        assertSame(card, top());
        frames(6);
        assertFalse(game().eventQueue.contains(card));
        assertEquals(11, top()[2]);
        assertEquals(1, MainGameCanvas.partySize);
        clear();
        assertEquals(2, MainGameCanvas.partySize);
        assertTrue(hidden(11));
    }
}
