/*
 * Each test starts a new game reset to a party of one on tab 0 with the cursor at 0, then works
 * the status screen that '9' opens from the map. use clears every inventory slot but one, opens
 * the item list with '5' and uses its first entry with another '5', so each item test sees its
 * item alone and in first place.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The status screen: members, the item list and what items do. */
public class StatusTest extends GameHarness {
    @Before
    public void start() {
        newGame();
        MainGameCanvas.partySize = 1;
        MainGameCanvas.statusTab = 0;
        MainGameCanvas.cursor = 0;
    }

    /** Opens the status screen's item list holding only the given slot, and uses it. */
    static void use(int slot) {
        short[] counts = game().inventoryCounts;
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
        counts[slot] = 1;
        press('9');
        press('5');
        press('5');
    }

    @Test
    public void tabsSwitchOnlyWithThePartner() {
        press('9');
        byte[] status = top();
        assertEquals(11, status[4]);
        // With one member Right leaves the tab at 0; with two it moves to tab 1 and Left moves
        // back.
        walk(Canvas.RIGHT, 1);
        assertEquals(0, MainGameCanvas.statusTab);
        MainGameCanvas.partySize = 2;
        walk(Canvas.RIGHT, 1);
        assertEquals(1, MainGameCanvas.statusTab);
        walk(Canvas.LEFT, 1);
        assertEquals(0, MainGameCanvas.statusTab);
        // '9' closes the status screen by taking its event off the queue.
        press('9');
        assertFalse(game().eventQueue.contains(status));
    }

    @Test
    public void itemListShowsTheInventory() {
        press('9');
        press('5');
        byte[] list = top();
        assertEquals(8, list[4]);
        // A new game lists three entries (byte 11); the item id of entry i is read at byte 13 + 2
        // * i, so the third is item 29.
        assertEquals(3, list[11]);
        assertEquals(29, list[11 + 2 * 2 + 2]);
    }

    @Test
    public void healingItemRestoresHp() {
        game().hp[0] = 100;
        // Item 0 restores 30% of max HP, is named at the end of texts[7], and the top event then
        // has byte 4 equal to 2.
        use(0);
        assertEquals(100 + game().maxHp[0] * 30 / 100, game().hp[0]);
        assertTrue(MainGameCanvas.texts[7].endsWith("\u5c0f\u8fd8\u4e39"));
        assertEquals(2, top()[4]);
    }

    @Test
    public void clothesChangeTheWalkingSheet() {
        Image sheet = MainGameCanvas.walkingSheet;
        // Item 12 fills the hero's slot 1, sets defenseBonus to 15 and replaces walkingSheet with
        // another image.
        use(12);
        assertEquals(12, game().equipment[0][1]);
        assertEquals(15, game().defenseBonus[0]);
        assertNotSame(sheet, MainGameCanvas.walkingSheet);
    }

    @Test
    public void keepsakeRaisesMaxHpForGood() {
        int max = game().maxHp[0];
        // Item 29 adds 500 to max HP and its only copy is used up.
        use(29);
        assertEquals(max + 500, game().maxHp[0]);
        assertEquals(0, game().inventoryCounts[29]);
    }

    @Test
    public void partnersClothesAreRefused() {
        // Item 17 is refused for the hero: texts[7] holds the refusal and the copy stays.
        use(17);
        assertEquals("\u6b64\u7269\u54c1\u65e0\u6cd5\u4f7f\u7528\uff01", MainGameCanvas.texts[7]);
        assertEquals(1, game().inventoryCounts[17]);
    }

    @Test
    public void challengeLetterStartsItsBattle() {
        // Item 33 puts an event with byte 4 = 3, as in grassBattle, and byte 2 = -13 on top; one
        // frame later it is in state 1.
        use(33);
        byte[] battle = top();
        assertEquals(3, battle[4]);
        assertEquals(-13, battle[2]);
        frame();
        assertEquals(1, battle[7]);
    }
}
