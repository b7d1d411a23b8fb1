/*
 * Each test starts in the forest with the partner already joined, then queues map objects as
 * events and paints frames until they end. play queues object id, paints up to 200 frames while
 * the event stays queued, and fails if it is still there. Tests check where a scene leaves the
 * player, which objects it hides or shows, and the screens that follow the last scenes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The forest: its title card, the partner, cutscenes 1-9 and the end of the game. */
public class ForestTest extends GameHarness {
    @Before
    public void start() {
        forest();
    }

    static void play(int id) {
        byte[] scene = game().findObject((byte) id);
        game().addEvent(scene);
        for (int i = 0; i < 200 && game().eventQueue.contains(scene); i++) {
            frame();
        }
        assertFalse(game().eventQueue.contains(scene));
    }

    @Test
    public void scenesPlaceThePlayerAndEnd() {
        // Each row is an object id and the pixel x and y the player stands on once that scene
        // ends; the scenes run in this order, each starting from the state the previous one left.
        int[][] places = {{7, 224, 128}, {8, 128, 112}, {9, 160, 112}};
        for (int[] place : places) {
            play(place[0]);
            assertEquals(place[1], MainGameCanvas.playerX);
            assertEquals(place[2], MainGameCanvas.playerY);
        }
        // Object 10 is only played to its end; no position is checked.
        play(10);
    }

    @Test
    public void sceneFourQueuesItsDialogs() {
        byte[] scene = game().findObject((byte) 0);
        game().addEvent(scene);
        // Six frames in, the top event carries byte 2 = 1 and byte 1 = 0; 30 frames later object 0
        // is hidden and the event with byte 2 = 2 is on top.
        frames(6);
        assertEquals(1, top()[2]);
        assertEquals(0, top()[1]);
        frames(30);
        assertTrue(hidden(0));
        assertEquals(2, top()[2]);
        clear();
    }

    @Test
    public void sceneSixSendsThePartnerAway() {
        // Object 13 leaves a party of one at (96, 256) with object 14 shown; paging past the event
        // with byte 2 = 16 hides object 16.
        play(13);
        assertEquals(1, MainGameCanvas.partySize);
        assertEquals(96, MainGameCanvas.playerX);
        assertEquals(256, MainGameCanvas.playerY);
        assertFalse(hidden(14));
        assertEquals(16, top()[2]);
        clear();
        assertTrue(hidden(16));
    }

    @Test
    public void sceneSevenOpensTheGate() {
        assertFalse(hidden(36));
        play(15);
        assertTrue(hidden(36));
        assertFalse(hidden(38));
        assertEquals(96, MainGameCanvas.playerX);
        assertEquals(176, MainGameCanvas.playerY);
    }

    @Test
    public void creditsThenEndingReturnToTheTitle() {
        // One step down from (336, 224) puts object 17 on top; it is gone after 52 frames, and 140
        // frames after that the menu shows a text starting with infoText.
        place(336, 224);
        walk(Canvas.DOWN, 1);
        byte[] credits = game().findObject((byte) 17);
        assertSame(credits, top());
        frames(52);
        assertFalse(game().eventQueue.contains(credits));
        frames(140);
        assertTrue(current() instanceof MenuCanvas);
        assertTrue(menu().pendingText.startsWith(MenuCanvas.infoText));
    }

    @Test
    public void endOfGameShowsTheCodeAndANewGameStarts() {
        // Object 19 switches after one frame to a menu with no previous screen, showing
        // buildCodeText followed by CRLF.
        game().addEvent(game().findObject((byte) 19));
        frame();
        assertTrue(current() instanceof MenuCanvas);
        assertNull(menu().previousScreen);
        assertEquals(MainGameCanvas.buildCodeText() + "\r\n", menu().pendingText);
        // '9' leaves the text, then '5' and '9' start a new game and page past its title text, as
        // in NewGameTest, ending on stage 1 with a party of one.
        press('9');
        press('5');
        press('9');
        assertSame(game(), current());
        assertEquals(1, game().stage);
        assertEquals(1, MainGameCanvas.partySize);
        assertEquals(1, top()[2]);
    }
}
