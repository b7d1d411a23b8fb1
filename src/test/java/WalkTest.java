/*
 * Starts a new game at (112, 96) and checks 8-pixel steps, facing, the walk animation and view
 * scrolling, and that the villager, the sign and the pond stop the player.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** New game, walking, dialogs, blockers and labels in the village. */
public class WalkTest extends GameHarness {
    @Before
    public void start() {
        newGame();
    }

    @Test
    public void arrowsStepTurnAnimateAndScroll() {
        assertEquals(112, MainGameCanvas.playerX);
        assertEquals(96, MainGameCanvas.playerY);
        short view = MainGameCanvas.viewX;
        short toggle = MainGameCanvas.animToggle;
        walk(Canvas.RIGHT, 1);
        assertEquals(120, MainGameCanvas.playerX);
        assertEquals(2, MainGameCanvas.facing);
        assertEquals(1 - toggle, MainGameCanvas.animToggle);
        walk(Canvas.RIGHT, 6);
        assertTrue(MainGameCanvas.viewX > view);
        // After seven steps right x is 168, and 19 steps left come to 168 - 152 = 16, with the
        // view back at 0.
        walk(Canvas.LEFT, 19);
        assertEquals(16, MainGameCanvas.playerX);
        assertEquals(1, MainGameCanvas.facing);
        assertEquals(0, MainGameCanvas.viewX);
    }

    @Test
    public void walkingIntoTheVillagerOpensItsDialog() {
        walk(Canvas.LEFT, 6);
        walk(Canvas.UP, 4);
        assertEquals(64, MainGameCanvas.playerY);
        // The villager, object 6, blocks the step, and its dialog opens instead.
        walk(Canvas.UP, 1);
        assertEquals(64, MainGameCanvas.playerY);
        byte[] dialog = top();
        assertEquals(6, dialog[2]);
        assertEquals(127, dialog[13]);
        assertEquals(20, dialog[14]);
        assertEquals(1, dialog[12]);
        // Pressing 5 moves index 12 from 1 to 2; pressing on until nothing shows drops the dialog
        // from the queue.
        press('5');
        assertEquals(2, dialog[12]);
        while (game().hasVisibleEvent()) {
            press('5');
        }
        assertFalse(game().eventQueue.contains(dialog));
    }

    @Test
    public void signAndPondBlockAndDraw() {
        walk(Canvas.RIGHT, 4);
        // The sign blocks the step without opening a dialog.
        walk(Canvas.UP, 1);
        assertEquals(96, MainGameCanvas.playerY);
        assertFalse(game().hasVisibleEvent());
        boolean label = false;
        boolean pond = false;
        // Sprites take five bytes each; the sign and the pond appear as -11 with 10 and -11 with
        // 0, matching LABEL | 10 and LABEL for objects 17 and 18.
        for (int i = 0; i < game().spriteCount; i++) {
            label |= game().sprites[i * 5] == -11 && game().sprites[i * 5 + 1] == 10;
            pond |= game().sprites[i * 5] == -11 && game().sprites[i * 5 + 1] == 0;
        }
        assertTrue(label && pond);
        place(64, 160);
        walk(Canvas.DOWN, 1);
        assertEquals(160, MainGameCanvas.playerY);
    }
}
