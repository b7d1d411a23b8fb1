/*
 * Sets level, silver, party size and status tab to other values on the title menu, then checks
 * that New game puts back the starting values (levels 10 and 13, 1000 silver, 12 of item 0) and
 * shows the title text. Leaving that text enters stage 1 with two events queued, and paging with
 * '5' must walk the top event's byte 2 through 1 to 5 before no visible event is left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHarness {
    @Test
    public void newGameResetsThePartyAndPlaysSceneZero() {
        title();
        GameMidlet.instance.gameEngine.level[0] = 30;
        MainGameCanvas.gold = 5;
        MainGameCanvas.partySize = 2;
        MainGameCanvas.statusTab = 1;
        press('5');
        MainGameCanvas game = game();
        assertEquals(0, MainGameCanvas.statusTab);
        assertEquals(10, game.level[0]);
        assertEquals(13, game.level[1]);
        assertEquals(1000, MainGameCanvas.gold);
        assertEquals(12, game.inventoryCounts[0]);
        assertEquals(1, game.inventoryCounts[29]);
        assertEquals(18, game.equipment[0][0]);
        assertEquals(2, game.learnedCount[0]);
        assertEquals(GameMidlet.gameTitle + "\r\n", menu().pendingText);
        press('9');
        assertSame(game, current());
        assertEquals(1, game.stage);
        assertEquals(16, ((byte[]) game.eventQueue.elementAt(1))[4]);
        assertEquals(2, top()[4]);
        for (int id = 1; id <= 5; id++) {
            assertEquals(id, top()[2]);
            while (top() != null && top()[2] == id) {
                press('5');
            }
        }
        assertFalse(game.hasVisibleEvent());
    }
}
