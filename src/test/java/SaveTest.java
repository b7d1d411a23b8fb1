/*
 * Uses record store "oj" as the save slot: choose moves the menu cursor down item times and
 * confirms, so item 1 loads from either menu and item 2 saves from the in-game menu. Each load
 * test changes the static game state first, so only the load can bring back the checked values.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving into record store "oj" and loading from the title and from the game's menu. */
public class SaveTest extends GameHarness {
    static void choose(int item) {
        press(game().getKeyCode(Canvas.DOWN), item);
        press('5');
    }

    @Test
    public void loadWithoutARecordSaysSo() throws Exception {
        // Deleting the store, and ignoring the error if it is absent, makes the title's load show
        // a message instead of a game.
        try {
            RecordStore.deleteRecordStore("oj");
        } catch (Exception e) {
        }
        title();
        choose(1);
        assertTrue(menu().showingMessage);
        assertEquals("\u65e0\u53ef\u7528\u7684\u8bb0\u5f55\uff01", menu().messageTitle);
    }

    @Test
    public void loadingAPartyOfOneShowsTheHerosTab() throws Exception {
        newGame();
        press(SOFT);
        // After saving, '5' closes the message and Up then '5' load from item 1; the party of two
        // and tab 1 set in between must come back as one member on tab 0.
        choose(2);
        press('5');
        MainGameCanvas.partySize = 2;
        MainGameCanvas.statusTab = 1;
        press(menu().getKeyCode(Canvas.UP));
        press('5');
        assertSame(game(), current());
        assertEquals(1, MainGameCanvas.partySize);
        assertEquals(0, MainGameCanvas.statusTab);
    }

    @Test
    public void saveThenLoadBringsTheGameBack() throws Exception {
        newGame();
        // One step up from (168, 48) starts an event that clear pages through; the save then holds
        // the spot reached, checked after loading as (168, 72) facing 0.
        place(168, 48);
        walk(Canvas.UP, 1);
        clear();
        walk(Canvas.DOWN, 3);
        MainGameCanvas.partySize = 2;
        game().level[1] = 15;
        press(SOFT);
        choose(2);
        assertEquals("\u4fdd\u5b58\u6210\u529f\uff01", menu().messageTitle);
        assertEquals(1, RecordStore.openRecordStore("oj", false).getNumRecords());
        // The view's y is kept so the load can be checked to restore the scroll as well.
        short view = MainGameCanvas.viewY;

        game().enterMap(0, 3);
        MainGameCanvas.gold = 0;
        MainGameCanvas.partySize = 1;
        game().inventoryCounts[0] = 0;
        title();
        choose(1);
        MainGameCanvas game = game();
        assertSame(game, current());
        assertEquals(1, game.stage);
        assertEquals(168, MainGameCanvas.playerX);
        assertEquals(72, MainGameCanvas.playerY);
        assertEquals(view, MainGameCanvas.viewY);
        assertEquals(0, MainGameCanvas.facing);
        // 1500 silver and 14 of item 0, against a new game's 1000 and 12, come from the event
        // opened before saving.
        assertEquals(1500, MainGameCanvas.gold);
        assertEquals(2, MainGameCanvas.partySize);
        assertEquals(15, game.level[1]);
        assertEquals(14, game.inventoryCounts[0]);
        assertTrue(hidden(7));
        // Sprite records are five entries apart; after loading, none may start with 127 followed
        // by 21.
        int chests = 0;
        for (int i = 0; i < game.spriteCount; i++) {
            chests += game.sprites[i * 5] == 127 && game.sprites[i * 5 + 1] == 21 ? 1 : 0;
        }
        assertEquals(0, chests);

        // Loading from the in-game menu after moving to (100, 100) also puts the player back at x
        // 168.
        place(100, 100);
        press(SOFT);
        choose(1);
        assertSame(game, current());
        assertEquals(168, MainGameCanvas.playerX);
    }
}
