/*
 * Plays a fresh game through the village records that GameData writes, stepping into each object
 * and checking items, gold, hidden flags, shop modes and the move to the forest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Treasure, shop, heal point, switch, copy check and the map change, in the village. */
public class VillageTest extends GameHarness {
    @Before
    public void start() {
        newGame();
    }

    /**
     * Presses 5 while top() holds 2 at index 4, so the next key after a message reaches the shop
     * again.
     */
    static void closeMessage() {
        while (top()[4] == 2) {
            press('5');
        }
    }

    @Test
    public void chestGivesItsItemsOnceAndStaysGone() {
        place(168, 48);
        walk(Canvas.UP, 1);
        assertEquals(14, game().inventoryCounts[0]);
        assertEquals(1500, MainGameCanvas.gold);
        assertEquals(8, top()[16]);
        assertTrue(MainGameCanvas.texts[8].indexOf("500") > 0);
        // Once taken, the chest is hidden, so the same step now moves the player from 48 to 40.
        clear();
        assertTrue(hidden(7));
        walk(Canvas.UP, 1);
        assertEquals(40, MainGameCanvas.playerY);
        assertEquals(14, game().inventoryCounts[0]);
        // Leaving for stage 0 and returning reloads the village, and the chest stays hidden.
        game().enterMap(0, 3);
        game().enterMap(1, 1);
        assertTrue(hidden(7));
    }

    @Test
    public void shopBuysSellsAndRefuses() {
        place(48, 128);
        walk(Canvas.LEFT, 1);
        assertEquals(8, top()[4]);
        assertEquals(8, top()[1]);
        // Item 0 costs 100 in GameData, so buying it takes gold from 1000 to 900.
        press('5');
        assertEquals(900, MainGameCanvas.gold);
        assertEquals(13, game().inventoryCounts[0]);
        closeMessage();
        MainGameCanvas.gold = 50;
        press('5');
        assertEquals("\u4f60\u7684\u94f6\u4e24\u4e0d\u591f\uff01", MainGameCanvas.texts[7]);
        assertEquals(13, game().inventoryCounts[0]);
        closeMessage();
        walk(Canvas.DOWN, 2);
        assertEquals(2, MainGameCanvas.cursor);
        // Selling keeps the buy cursor at 2 and restarts the list cursor at 0.
        walk(Canvas.RIGHT, 1);
        assertEquals(1, MainGameCanvas.tradeMode);
        assertEquals(2, MainGameCanvas.buyCursor);
        assertEquals(0, MainGameCanvas.cursor);
        // Selling item 0 yields 50, half its price, so gold goes from 50 to 100.
        press('5');
        assertEquals(100, MainGameCanvas.gold);
        assertEquals(12, game().inventoryCounts[0]);
        closeMessage();
        walk(Canvas.DOWN, 2);
        // The row under the cursor must be item 29, priced 0 in GameData, which the shop refuses
        // to trade.
        assertEquals(29, top()[11 + MainGameCanvas.cursor * 2 + 2]);
        press('5');
        assertEquals("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e70\u5356\uff01", MainGameCanvas.texts[7]);
        assertEquals(1, game().inventoryCounts[29]);
        closeMessage();
        walk(Canvas.LEFT, 1);
        assertEquals(0, MainGameCanvas.tradeMode);
        assertEquals(2, MainGameCanvas.cursor);
        press('9');
        assertFalse(game().hasVisibleEvent());
    }

    @Test
    public void healPointRefillsTheParty() {
        game().hp[0] = 10;
        game().mp[0] = 0;
        place(192, 128);
        walk(Canvas.RIGHT, 1);
        frame();
        assertEquals(game().maxHp[0], game().hp[0]);
        assertEquals(game().maxMp[0], game().mp[0]);
    }

    @Test
    public void leverBringsBackTheHiddenChest() {
        assertTrue(hidden(14));
        place(112, 16);
        walk(Canvas.UP, 1);
        assertEquals(0, game().inventoryCounts[6]);
        place(32, 32);
        walk(Canvas.UP, 1);
        frame();
        assertFalse(hidden(14));
        place(112, 16);
        walk(Canvas.UP, 1);
        assertEquals(1, game().inventoryCounts[6]);
    }

    @Test
    public void copyCheckFailsAndHidesItsChest() {
        // With checkCode equal to neither value, chest 16 starts hidden and gives nothing, leaving
        // the starting 1000 gold.
        assertTrue(MainGameCanvas.checkCode != 12499 && MainGameCanvas.checkCode != 8261);
        assertTrue(hidden(16));
        place(208, 32);
        walk(Canvas.UP, 1);
        assertEquals(1000, MainGameCanvas.gold);
    }

    @Test
    public void exitLoadsTheForestWithItsArrivalEvents() {
        place(224, 96);
        walk(Canvas.RIGHT, 1);
        assertEquals(4, top()[4]);
        // At 16 pixels a tile this is column 1, row 8: the forest spawn {2 << 5 | 0, 3, 1, 8}.
        assertEquals(3, game().stage);
        assertEquals(16, MainGameCanvas.playerX);
        assertEquals(128, MainGameCanvas.playerY);
        // By then the arrival record {0, 3, 11, 12} has queued objects 11 and 12, with 11 first.
        frames(8);
        assertEquals(17, top()[4]);
        assertEquals(11, ((byte[]) game().eventQueue.elementAt(0))[2]);
    }
}
