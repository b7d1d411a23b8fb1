import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once on MicroEmulator's headless lcdui (record stores in memory) and drives
 * the real canvases: keys go to keyPressed/keyReleased and each frame is painted by the test, with
 * the game's own repaint thread held back so that only the test paints.
 */
public abstract class GameHarness {
    static final int SOFT = -6;
    static Image screen;
    /** The splash that startApp left on the menu, taken before any test pressed a key. */
    static Image splash;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (GameMidlet.instance == null) {
            Headless.main(new String[]{"--resizableDevice", "128", "128", "--appclassloader", "system", "GameMidlet"});
        }
        long end = System.currentTimeMillis() + 20000;
        while ((GameMidlet.instance == null || GameMidlet.instance.gameEngine == null || GameMidlet.loading)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (screen == null) {
            splash = MenuCanvas.splashImage;
            screen = Image.createImage(128, 128);
        }
        hold();
    }

    static MainGameCanvas game() {
        return GameMidlet.instance.gameEngine;
    }

    /** The shown screen, once the display has carried out every pending switch. */
    static Displayable current() {
        final CountDownLatch done = new CountDownLatch(1);
        MainGameCanvas.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        hold();
        return MainGameCanvas.display.getCurrent();
    }

    static MenuCanvas menu() {
        return (MenuCanvas) current();
    }

    /** Keeps the game's repaint thread idle, so that frames run only when the test paints them. */
    static void hold() {
        MainGameCanvas.isVisible = false;
        MainGameCanvas.frameDelay = Short.MAX_VALUE;
    }

    /** Paints the current screen once, which on the map runs one game step. */
    static void frame() {
        Displayable shown = current();
        if (shown instanceof MainGameCanvas) {
            ((MainGameCanvas) shown).paint(screen.getGraphics());
        } else if (shown instanceof MenuCanvas) {
            ((MenuCanvas) shown).paint(screen.getGraphics());
        }
        hold();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Presses and releases a key on the current screen, then paints two frames. */
    static void press(int key) {
        Displayable shown = current();
        if (shown instanceof MainGameCanvas) {
            ((MainGameCanvas) shown).keyPressed(key);
            ((MainGameCanvas) shown).keyReleased(key);
        } else {
            ((MenuCanvas) shown).keyPressed(key);
        }
        hold();
        frames(2);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void walk(int gameAction, int steps) {
        press(game().getKeyCode(gameAction), steps);
    }

    /** From any screen: back to a fresh title menu with the party reset. */
    static void title() {
        if (MenuCanvas.splashImage != null) {
            press('5');
        }
        // A battle a test leaves unfinished keeps its portrait, which scene 0 reads as loaded.
        MainGameCanvas.portraits[0] = null;
        GameMidlet.instance.restartGame();
        hold();
        press('9');
    }

    /** Starts a new game from the title menu and plays scene 0 to its end. */
    static void newGame() {
        title();
        press('5');
        press('9');
        clear();
    }

    /** From a new game, takes the village exit to the forest and lets the partner join. */
    static void forest() {
        newGame();
        place(224, 96);
        walk(Canvas.RIGHT, 1);
        clear();
    }

    /** Pages through whatever events are showing until the map takes keys again. */
    static void clear() {
        for (int i = 0; i < 60 && game().hasVisibleEvent(); i++) {
            press('5');
        }
    }

    /** Presses a key until the event leaves the queue. */
    static void finish(byte[] event, int key) {
        for (int i = 0; i < 300 && game().eventQueue.contains(event); i++) {
            press(key);
        }
    }

    static byte[] top() {
        MainGameCanvas game = game();
        return game.eventQueue.isEmpty() ? null : (byte[]) game.eventQueue.lastElement();
    }

    /** The objects' hidden flag. */
    static boolean hidden(int id) {
        return (game().findObject((byte) id)[5] & 8) != 0;
    }

    /** Puts the player at a pixel position with the view following, as a walk would leave it. */
    static void place(int x, int y) {
        MainGameCanvas.playerX = (short) x;
        MainGameCanvas.playerY = (short) y;
        game().scrollView(x, y, MainGameCanvas.hitWidth, MainGameCanvas.hitHeight);
    }

    static int up() {
        return game().getKeyCode(Canvas.UP);
    }
}
