/*
 * Runs a tile-map role-playing game on a full-screen canvas. A background thread repaints every
 * frameDelay ms, and paint takes the newest key, then either moves the player or passes the key to
 * the topmost queued event, and redraws. Content comes from the bundled resources /oje (triggers,
 * areas, items, monsters, scripted objects), /ojm (tile layers) and /ojd (texts). Scripted objects
 * are byte records that flow through eventQueue: addEvent starts them via runObject, handleKey
 * steers them, drawEvent animates them each frame, and finishEvent applies their results. Party,
 * inventory and hidden-object state is saved to one record-store record.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the whole screen is drawable and soft keys arrive in keyPressed as plain
 * key codes, the left soft key as -6. It implements Runnable for the repaint thread that the
 * constructor starts.
 */
public class MainGameCanvas extends FullCanvas implements Runnable {

    /**
     * Not assigned in this class; paint uses it to switch to a MenuCanvas when the left soft key
     * is pressed.
     */
    public static Display display;
    /**
     * Assigned by the constructor so other classes can reach the running canvas and its party
     * data.
     */
    public static MainGameCanvas instance;

    /**
     * Current stage number. loadArea keeps only triggers and objects whose stage byte equals it or
     * has 0xf0 in its high nibble, and loadText keeps only this stage's texts. Stage 240 also
     * makes loadText read every string and record textChecksum.
     */
    public short stage;
    /**
     * Entry-point selector inside the stage. loadArea picks the spawn record whose area matches
     * it, and triggerCell receives it to choose the arrival events.
     */
    public short areaId;
    /**
     * Sum of the raw text bytes, recorded by loadText only while stage is 240 and compared in
     * runObject for type 21.
     */
    public int textChecksum;

    /**
     * Newest key code from keyPressed. KEY_NUM0 is used throughout as the value for "no key".
     */
    public static int lastKey = Canvas.KEY_NUM0;
    /**
     * Key that paint handled on the previous frame; while lastKey still equals it, the key counts
     * as held.
     */
    public static int prevKey = Canvas.KEY_NUM0;
    /**
     * False between keyPressed and keyReleased. paint clears lastKey after a frame only once the
     * key is up, which keeps a held key repeating.
     */
    public boolean keyUp = true;
    /**
     * Time at which the held key was first seen, used for the 300 ms repeat delay in paint.
     */
    public static long keyTime;

    /**
     * Text table filled by loadText and indexed by the ids stored in objects and tables. Slots 0,
     * 7 and 8 are overwritten at run time as scratch space for dialogs, battle results and
     * treasure messages.
     */
    public static String[] texts = new String[360];
    /**
     * Labels for the open menu event. Each menu pair holds an index into this array, and a label
     * may carry a title and a description separated by "/n", which pickLine splits.
     */
    public static String[] menuItems = new String[50];
    /**
     * Whole tile sheet; it is kept only while loadTiles slices it.
     */
    public static Image tileSheet;
    /**
     * 16 by 16 tiles cut from the sheet by loadTiles and indexed row by row. Map bytes and several
     * drawing calls index this array with their low 7 bits.
     */
    public static Image[] tiles;
    /**
     * Top-left corner of the view in map pixels. Every sprite and tile is drawn at its map
     * position minus this value.
     */
    public static short viewX;
    public static short viewY;
    /**
     * Size in tiles of the cropped map window that spans minX..maxX and minY..maxY.
     */
    public static short mapHeight;
    public static short mapWidth;
    /**
     * Cropped map, mapWidth bytes per row. The low 7 bits select a tile, bit 7 flips it
     * horizontally, and the value 127 in the low bits means "draw the underlay tile".
     */
    public byte[] tileMap;
    /**
     * First byte of the area record. loadArea uses it to pick the map in /ojm, and drawTiles uses
     * it to choose the tile drawn outside the map.
     */
    public static int mapNumber;
    public static int spawnX;
    public static int spawnY;
    /**
     * Map window bounds in pixels, each a tile index times 16. The maxima are the left or top edge
     * of the last tile, so the window covers minX to maxX + 16.
     */
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    /**
     * Set whenever the map, sprites or player change. drawWorld repaints the map layer only while
     * it is set; otherwise only the top event is drawn over the last frame.
     */
    public boolean needsRedraw;
    /**
     * Number of sprite records in use. Each record takes 5 shorts in sprites, so 300 shorts hold
     * at most 60 records.
     */
    public short spriteCount;
    /**
     * Sprite records of 5 shorts each: type, frame, x and y in map pixels, and a depth value. The
     * depth is compared with the player's feet to draw the sprite behind or in front of the
     * player.
     */
    public short[] sprites = new short[300];
    public static int textColor;
    public static short menuY;
    public static int menuColor;
    /**
     * Cell event lists from /oje. Byte 0 is the area, byte 1 the stage, and the remaining bytes
     * are object ids that triggerCell queues on arrival.
     */
    public byte[][] cellEvents;
    /**
     * Number of objects loaded for the current stage; entries beyond it are stale.
     */
    public static short objectCount;
    /**
     * Scripted object records for the current stage plus global ones, 27 bytes each. findObject
     * falls back to this array after searching the queue.
     */
    public byte[][] objects = new byte[100][];
    /**
     * Pending and running events. The last element is on top: it receives keys and is drawn last.
     * Elements carrying flag 1 are purged after every key and every draw.
     */
    public Vector eventQueue = new Vector();
    /**
     * Number of valid keys in doneIds.
     */
    public static short doneCount;
    /**
     * Keys (id + stage * 256) of objects hidden by hideObject. loadArea re-applies the hidden flag
     * from this list and saveGame stores it, so hides outlast map changes and reloads. There is
     * room for 540 keys.
     */
    public short[] doneIds = new short[360 * 3 / 2];
    /**
     * Area triggers of the current stage, built by loadArea. Byte 0 is the stage, byte 1 holds
     * flags (bit 0 means already fired), bytes 2-5 are the tile rectangle left, top, right,
     * bottom, byte 6 is the link count, and the linked object ids follow.
     */
    public byte[][] mapObjects = new byte[100][];
    public static short mapObjectCount;
    /**
     * Copy of the battle record taken when the battle starts. finishEvent restores the payload
     * from it, undoing the random gold change made in runObject.
     */
    public byte[] savedEvent;
    /**
     * Per-monster tables loaded by loadArea. A packed image id holds a frame-table index above bit
     * 10, a draw mode in bits 8-9 and an image number in the low byte.
     */
    public static short[] imageIds;
    /**
     * Per-monster category * 100 + level; battle code splits it with / 100 and % 100.
     */
    public static short[] monsterInfo;
    public static short[] nameIds;
    /**
     * Frame sizes indexed by the value above bit 10 of a packed image id; drawSprite uses them to
     * clip.
     */
    public static short[] frameWidths;
    public static short[] frameHeights;
    /**
     * Slot 0 holds the enemy or cutscene portrait. Battle code nulls it afterwards to free memory.
     */
    public static Image[] portraits = new Image[2];
    /**
     * Packed image id of the current enemy. finishEvent increments it for the second phase of a
     * two-phase battle.
     */
    public static int portraitFrame;
    /**
     * Frame counter for the running animation. Battle code resets it whenever the battle state
     * changes.
     */
    public static short animStep;
    /**
     * Amount shown after a heal or an item. Bit 15 set means HP, drawn yellow; bit 15 clear means
     * MP, drawn blue.
     */
    public static short damageShown;
    /**
     * Highlighted entry of the open menu; 255 means cancelled. After a battle, finishEvent reads
     * it as the result: 0 win, 1 loss, 2 fled.
     */
    public static int cursor;
    /**
     * First menu entry shown; the window shows pageSize entries from here.
     */
    public static int scrollOffset;
    /**
     * Sum of expReward for defeated enemies. finishEvent converts it into experience shares.
     */
    public static short rewardExp;
    public static short attackTarget;
    public short[] actionChoice = new short[2];
    /**
     * Skill chosen for the current action; 99 marks a plain attack.
     */
    public static short selectedSkill;
    /**
     * Read position shared by nextLine, isLineEnd and dialog drawing. A dialog page is rebuilt
     * from 0 every frame.
     */
    public static int textOffset;
    /**
     * Text shown by a menu that has no entries.
     */
    public static String noticeText;
    /**
     * Member whose sheet the status screen shows (0 or 1); the same value decides who an item from
     * that screen is used on.
     */
    public static int statusTab;
    /**
     * 0 while the shop shows its stock for buying, 1 while it lists the inventory for selling.
     */
    public static int tradeMode;
    /**
     * Rolled when a plain attack starts; a critical hit multiplies the dealt damage by 170 / 100.
     */
    public static boolean criticalHit;
    public static int enemyHp;
    /**
     * Random percentage from 95 to 109, applied to each hit.
     */
    public static int damageRoll;
    /**
     * Last trigger touched in touchTrigger. Setting bit 0 of its byte 1 stops it from firing again
     * until resetObjects clears the bit.
     */
    public static byte[] currentEvent;
    /**
     * Saved cursor and scroll of the two shop lists. buyCursor and buyScroll hold the stock list
     * (tradeMode 0); sellCursor and sellScroll hold the inventory list (tradeMode 1).
     */
    public static int buyCursor;
    public static int sellCursor;
    public static int buyScroll;
    public static int sellScroll;
    /**
     * Number of menu lines visible at once.
     */
    public static short pageSize;
    /**
     * Number of battle commands that left and right cycle through. With 4, flee (choice 3) is
     * included; finishEvent lowers it to 3 after one scripted battle.
     */
    public static short optionCount = 4;
    /**
     * Player walking sheet (icon type -5) and a second sheet (type -4). Frames are picked by
     * shifting the image up by frame * hitHeight and clipping.
     */
    public static Image walkingSheet;
    public static Image secondSheet;
    /**
     * Per-item tables indexed by inventory slot: the text id, the price, and two stat bytes used
     * by applyItem.
     */
    public static short[] itemIds;
    public static int[] itemPrices;
    /**
     * Tiles the player may stand on. A move in tryStep needs isWalkable to return true at both
     * leading corners.
     */
    public byte[] walkableTiles;
    /**
     * Three-byte value read from the map header.
     */
    public static int checksum;
    /**
     * Underlay tile drawn under overlay tiles and used for cells holding 127; bit 7 flips it. An
     * area value of -1 makes loadArea use the map's base tile instead.
     */
    public static byte underlayTile;
    /**
     * When false, tryStep never slides the player around a blocked corner.
     */
    public static boolean canSlide = true;
    public static String[] characterNames = new String[]{"慕容天", "大师兄"};
    /**
     * Number of party members taking part: 1 or 2.
     */
    public static short partySize = 1;
    /**
     * Battle roster. An entry becomes -1 when that member's HP reaches 0 and stays so until the
     * next battle starts.
     */
    public int[] memberIds = new int[2];
    /**
     * Bit 0 is set once the member has acted in the current round. nextTurn hands the turn to the
     * enemy when every living member has this bit.
     */
    public int[] memberFlags = new int[2];
    /**
     * Member whose command is chosen in battle and whose stats drive damage and skill costs.
     */
    public static int activeMember;
    /**
     * Member that a heal or an item targets.
     */
    public static int skillTarget;
    /**
     * Member the enemy attacks, or 255 when it attacks all members.
     */
    public static int enemyTarget;
    /**
     * Per-member stats, indexed 0 and 1.
     */
    public int[] maxHp = new int[2];
    public int[] hp = new int[2];
    public int[] maxMp = new int[2];
    public int[] mp = new int[2];
    public int[] level = new int[2];
    public int[] spareStat = new int[2];
    public int[] experience = new int[2];
    /**
     * Experience gathered toward the next level; gainExp subtracts the threshold on a level-up.
     */
    public int[] expProgress = new int[2];
    public static int gold;
    /**
     * Item counts, indexed by the same slot as itemIds.
     */
    public short[] inventoryCounts = new short[10 * 5];
    /**
     * Equipped item per member and slot, -1 when empty. Slot 0 decides weapon matches in
     * calcDamage; slot 1 selects battle and walking sprites through frameTable.
     */
    public short[][] equipment = new short[2][4];
    /**
     * Number of used entries per member in learnedSkills.
     */
    public short[] learnedCount = new short[2];
    /**
     * Percentage bonuses. Attack and magic raise damage in calcDamage; defense lowers enemy damage
     * in calcHit.
     */
    public int[] attackBonus = new int[2];
    public int[] defenseBonus = new int[2];
    public int[] magicBonus = new int[2];
    /**
     * Skill ids. They index skillLevelCap and skillTextIds and select the formulas in calcDamage
     * and skillCost.
     */
    public static short skillStrike = 0;
    public static short skillPierce = 1;
    public static short skillHeal = 2;
    public static short skillBurst = 3;
    public static short skillSweep = 4;
    public static short skillFinish = 5;
    /**
     * Level at which each skill's damage and cost stop growing.
     */
    public static final byte[] skillLevelCap = new byte[]{17, 19, 30, 23, 26, 30};
    /**
     * Text ids of the skill names.
     */
    public static final short[] skillTextIds = new short[]{335, 336, 337, 338, 339, 340};
    public short[][] learnedSkills = new short[2][9];
    /**
     * Level at which each skill is learned. A positive value applies to member 0, a negative one
     * to member 1 as its absolute value, and 0 is never reached.
     */
    public static final byte[] skillLearnLevels = new byte[]{0, 11, -14, 16, -17, 21};
    /**
     * Two bytes per item, flags then amount, decoded in applyItem.
     */
    public byte[] itemStats;
    /**
     * Player position in map pixels; the sprite spans hitWidth by hitHeight from here.
     */
    public static short playerX;
    public static short playerY;
    /**
     * Facing code: 0 down, 1 left, 2 right, 3 up. Walking frames are facing * 2 + animToggle.
     */
    public static short facing;
    /**
     * Pixels moved per key: 16 on stage 0, 8 elsewhere.
     */
    public static short moveStep = 16 / 2;
    public static short animToggle;
    /**
     * Player clip size. The collision box, bodyWidth by bodyHeight, sits at hitOffset inside it,
     * and loadArea sets all six values per map.
     */
    public static short hitWidth;
    public static short hitHeight;
    public static short hitOffsetX;
    public static short hitOffsetY;
    public static short bodyWidth;
    public static short bodyHeight;
    /**
     * Direction of the next slide in tryStep; it flips each time a slide fails.
     */
    public static boolean bounceDirection;
    /**
     * Counts calls where tryStep returned true; every 32nd such call re-arms all triggers.
     */
    public static short stuckCount;
    /**
     * True while the canvas is shown; the repaint thread only repaints then.
     */
    public static boolean isVisible = false;
    /**
     * Value derived in runObject for type 21, saved with the game and mixed into buildCodeText.
     */
    public static int checkCode;
    /**
     * Milliseconds played, counted from key presses in paint.
     */
    public static long playTime;
    public static long lastTick = 0;
    /**
     * Battles won and treasure events opened, both used by buildCodeText.
     */
    public static int battleWins;
    public static int treasureCount;
    /**
     * Milliseconds between frames.
     */
    public static short frameDelay = 150;
    public String label = "";
    /**
     * Maps equipment slot 1 items to sprite image numbers. The index is the item id minus 9, and 4
     * is used when nothing is worn.
     */
    public static final byte[] frameTable = new byte[]{25, 25, 25, 26, 24, 27, 26, 27, 27};
    /**
     * Progress of the fade in cutscene 0. It is 0 before the fade starts and counts up to 32.
     */
    public int fadeStep = 0;

    public MainGameCanvas() {
        super();
        // The thread runs at once but repaints nothing until showNotify sets isVisible.
        new Thread(this).start();
        instance = this;
    }

    /**
     * Paces frames: spins on Thread.yield until frameDelay ms have passed, then asks for a repaint
     * if the canvas is shown. All game logic runs inside paint, so frameDelay sets the game's
     * speed.
     */
    public final void run() {
        while (true) {
            long lastTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - lastTime < frameDelay) {
                Thread.yield();
            }
            if (isVisible) {
                repaint();
            }
        }
    }

    /**
     * Decides whether paint should go on handling the key after movement. While any visible event
     * is queued, the key goes to handleAction and paint only redraws. Otherwise moveByKey moves
     * the player, and bit 2 of its result, set when no trigger took over, lets paint continue with
     * menu keys.
     */
    public final boolean acceptsKey(int key) {

        if (hasVisibleEvent()) {
            if (handleAction(key)) {
                needsRedraw = true;
            }
            return false;
        } else {
            if ((moveByKey(key) & 2) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only records the key; paint acts on it in the next frame, so several presses within one
     * frame collapse to the last one.
     */
    public final void keyPressed(int keyCode) {
        keyUp = false;
        lastKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        keyUp = true;
    }

    public final void hideNotify() {
        // Stops repaints while another screen is shown.
        isVisible = false;
    }

    /**
     * Forces a full redraw and drops any stale key, so a key still held when returning from the
     * menu screen is not acted on.
     */
    public final void showNotify() {
        isVisible = true;
        needsRedraw = true;
        lastKey = Canvas.KEY_NUM0;
        System.gc();
        repaint();
    }

    // Texts hold two parts separated by "/n"; half 1 is the part after it, otherwise the part before it.
    public static final String pickLine(String encoded, int half) {
        // With no separator, half 1 gets the whole text and half 0 an empty string. For example,
        // "Sword/nA blade" gives "A blade" for half 1 and "Sword" for half 0.
        int separatorIndex = encoded.indexOf("/n");
        String after;
        String before;
        if (-1 == separatorIndex) {
            after = encoded;
            before = "";
        } else {
            before = encoded.substring(0, separatorIndex);
            after = encoded.substring(separatorIndex + 2);
        }
        if (half == 1) {
            return after;
        } else {
            return before;
        }
    }

    /**
     * Runs one game step per frame: picks the key, counts play time, lets movement or the top
     * event consume the key, opens the status screen or the menu, then draws.
     */
    public final void paint(Graphics graphics) {

        int key;
        // A new key acts at once. The same key acts again only after being held for over 300 ms,
        // and in between the frame gets KEY_NUM0, meaning no key.
        if (prevKey != lastKey) {
            prevKey = lastKey;
            key = lastKey;
            keyTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - keyTime > 300) {
                key = prevKey;
            } else {
                key = Canvas.KEY_NUM0;
            }
        }
        if (key != Canvas.KEY_NUM0) {
            // Play time grows by the gap between key presses, but a gap of 10 s or more counts as
            // only 5 s. For example, presses at 0 and 4000 ms add 4000, while an idle minute adds
            // 5000.
            if (System.currentTimeMillis() - lastTick < 10000) {
                playTime += System.currentTimeMillis() - lastTick;
            } else {
                playTime += 5000;
            }
            lastTick = System.currentTimeMillis();
        }

        // A false result means an event or a trigger consumed the key, so nothing else may react
        // to it this frame.
        if (!acceptsKey(key)) {
            lastKey = Canvas.KEY_NUM0;
            drawWorld(graphics);
            return;
        }
        // Key 9 queues a status-screen event (type 11, id -5) in state 0 and swallows the key.
        if (key == Canvas.KEY_NUM9) {
            byte[] statusEvent = new byte[27];
            setHeader(statusEvent, (byte) -5, (byte) 11);
            statusEvent[7] = 0;
            addEvent(statusEvent);
            key = lastKey = Canvas.KEY_NUM0;
        }
        // On stage 0, the left soft key shows a hint object when the player stands on one of ten
        // fixed tiles. hint starts as a blank record with byte 12 zero, so no tile match queues
        // nothing.
        if (stage == 0) {
            if (key == -6) {

                // Uses the tile under the centre of the 16-pixel player; for example, playerX 100
                // gives column 6.
                int col = (playerX + 8) / 16;
                int row = (playerY + 8) / 16;
                byte[] hint = new byte[27];
                hint[12] = 0;
                if (col == 6 && row == 17) {
                    hint = findObject((byte) 0);
                }
                if (col == 3 && row == 16) {
                    hint = findObject((byte) 1);
                }
                if (col == 1 && row == 17) {
                    hint = findObject((byte) 2);
                }
                if (col == 3 && row == 12) {
                    hint = findObject((byte) 3);
                }
                if (col == 6 && row == 11) {
                    hint = findObject((byte) 4);
                }
                if (col == 5 && row == 8) {
                    hint = findObject((byte) 5);
                }
                if (col == 7 && row == 6) {
                    hint = findObject((byte) 6);
                }
                if (col == 7 && row == 3) {
                    hint = findObject((byte) 7);
                }
                if (col == 4 && row == 2) {
                    hint = findObject((byte) 8);
                }
                if (col == 3 && row == 7) {
                    hint = findObject((byte) 9);
                }
                // Only a hint record with a non-zero byte 12 is queued. The key is then consumed
                // so the menu below does not open.
                if (hint[12] > 0) {
                    addEvent(hint);
                    key = lastKey = Canvas.KEY_NUM0;
                }
            }
        }
        // Any other left soft key press opens the menu screen, which is handed this canvas to
        // return to; the frame itself is not drawn.
        if (key == -6) {
            MenuCanvas menu = new MenuCanvas();
            menu.previousScreen = this;
            menu.updateMenuLabels();
            display.setCurrent(menu);
            return;
        }
        drawWorld(graphics);
        // Keeping lastKey while the key is held lets the repeat test above fire it again.
        if (keyUp) {
            lastKey = Canvas.KEY_NUM0;
        }
    }

    public final void drawWorld(Graphics graphics) {
        // Sprites with depth at or above the player's feet (playerY + hitOffsetY + bodyHeight) are
        // drawn first, then the player, then the rest, so objects lower on screen cover the
        // player. Any exception during drawing is swallowed, leaving the frame partly drawn.
        try {
            if (needsRedraw) {
                needsRedraw = false;
                drawTiles(graphics, 16, 16, viewX - minX, viewY - minY, getWidth(), getHeight());
                drawSprites(graphics, playerY + hitOffsetY + bodyHeight, false);
                drawPlayer(graphics);
                drawSprites(graphics, playerY + hitOffsetY + bodyHeight, true);
            }
            // The top event is drawn every frame, even without a map redraw, over whatever the
            // last frame left.
            drawEvents(graphics);
            graphics.setColor(0xff0000);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a sprite type to its image. Types 127 and -8 use a tile, with the frame masked to 7
     * bits; -4 and -5 use the two character sheets; anything else gets null, which callers skip.
     */
    public final Image getIcon(int typeCode, int frameIndex) {
        if (typeCode != 127 && typeCode != -8) {
            if (typeCode == -4) {
                return secondSheet;
            }
            if (typeCode == -5) {
                return walkingSheet;
            }
            return null;
        }
        return tiles[frameIndex & 0x7f];
    }

    /**
     * Sheets hold frames stacked vertically, hitHeight apart, so frame 3 with hitHeight 32 is
     * drawn 96 pixels higher and then clipped. Tiles need no offset.
     */
    public final int iconYOffset(int typeCode, int frameIndex) {
        if (typeCode != -5 && typeCode != -4) {
            return 0;
        }
        return -(frameIndex * hitHeight);
    }

    /**
     * Starts a new game on stage 1, area 0, and queues that area's arrival events.
     */
    public final void restart() {
        enterMap(0, 1);
        triggerCell(0, 1);
    }

    /**
     * Returns the next line of texts[index] that fits maxWidth pixels in MenuCanvas.FONT_PIXELATED. It
     * starts at textOffset and leaves textOffset just after the line, returning null when no
     * characters were left.
     */
    public static final String nextLine(int index, int maxWidth) {
        String source = texts[index];
        int sourceLength = source.length();
        int start = textOffset;
        int width = 0;
        int i;
        StringBuffer buffer = new StringBuffer();
        for (i = start; i < sourceLength; i++) {
            // A newline ends the line and is skipped. A character that would overflow also ends
            // the line, but it stays for the next call.
            if (source.charAt(i) == '\n') {
                textOffset = i + 1;
                return buffer.toString();
            }
            if ((width + MenuCanvas.FONT_PIXELATED.charWidth(source.charAt(i))) > maxWidth) {
                textOffset = i;
                return buffer.toString();
            }
            // A '\r' is dropped from the output, but its width still counts.
            if (source.charAt(i) != '\r') {
                buffer.append(source.charAt(i));
            }
            width += MenuCanvas.FONT_PIXELATED.charWidth(source.charAt(i));
        }
        textOffset = i;
        // Returns null only when the text is exhausted. For example, "ab\ncd" at width 100 gives
        // "ab", then "cd", then null.
        if (width > 0) {
            return buffer.toString();
        } else {
            return null;
        }
    }

    /**
     * True once textOffset sits at the end of the text, meaning the dialog's last page has been
     * shown.
     */
    public static final boolean isLineEnd(int index) {
        return texts[index].length() == textOffset;
    }

    /**
     * Sends a key to the topmost visible event, then purges finished events. Returns whether the
     * map needs a redraw.
     */
    public final boolean handleAction(int key) {
        if (eventQueue.size() <= 0) {
            return false;
        }
        int len = eventQueue.size() - 1;
        byte[] event;
        boolean done;
        // Walks down from the end of the queue past hidden events (flag 8); if all are hidden, it
        // stops at element 0.
        do {
            event = (byte[]) eventQueue.elementAt(len);
            len--;
        } while ((event[5] & 8) != 0 && len >= 0);
        done = handleKey(event, key);
        // The removed events are those given flag 1 by handleKey or by the event's own run.
        for (len = eventQueue.size() - 1; len >= 0; len--) {
            if ((((byte[]) eventQueue.elementAt(len))[5] & 1) != 0) {
                eventQueue.removeElementAt(len);
            }
        }
        // Battles and menus draw over the whole screen themselves, so they never request a map
        // redraw.
        if (event[4] == 3 || event[4] == 8) {
            done = false;
        }
        return done;
    }

    /**
     * Draws the topmost visible event and purges finished ones. If the drawn event reported done
     * and is not a battle, it recurses, so the event beneath or the next queued one also runs in
     * this frame.
     */
    public final void drawEvents(Graphics graphics) {
        if (eventQueue.size() <= 0) {
            return;
        }
        int index = eventQueue.size() - 1;
        byte[] event;
        do {
            event = (byte[]) eventQueue.elementAt(index);
            index--;
        } while ((event[5] & 8) != 0 && index >= 0);
        // Only hidden events remain, so nothing is drawn.
        if ((event[5] & 8) != 0) {
            return;
        }
        boolean drawn = drawEvent(graphics, event);
        byte type = event[4];
        for (index = eventQueue.size() - 1; index >= 0; index--) {
            if ((((byte[]) eventQueue.elementAt(index))[5] & 1) != 0) {
                eventQueue.removeElementAt(index);
            }
        }
        if (drawn && type != 3) {
            drawEvents(graphics);
        }
    }

    /**
     * Empties the queue and resets the menu's top line.
     */
    public final void clearEvents() {
        menuY = 0;
        eventQueue.removeAllElements();
    }

    /**
     * True when any queued event lacks flag 8; movement stays blocked while one does.
     */
    public final boolean hasVisibleEvent() {
        for (int index = 0; index < eventQueue.size(); index++) {
            if ((((byte[]) eventQueue.elementAt(index))[5] & 8) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires area triggers at a probe point just inside the leading edge of the body box. Returns
     * true if a trigger queued an event, which blocks the move.
     */
    public final boolean fireTriggers(int facing, short x, short y, short width, short height) {
        int nx;
        int ny;
        // For example, facing 0 (down) with a 12 by 12 box at 34,50 gives the point 40,61, which
        // is tile column 2, row 3.
        if (facing == 3) {
            nx = x + width / 2;
            ny = y + 1;
        } else if (facing == 0) {
            nx = x + width / 2;
            ny = y + height - 1;
        } else if (facing == 1) {
            nx = x + 1;
            ny = y + height / 2;
        } else if (facing == 2) {
            nx = x + width - 1;
            ny = y + height / 2;
        } else {
            // Any other facing probes tile 0,0.
            nx = ny = 0;
        }
        for (short index = 0; index < mapObjectCount; index++) {
            if (touchTrigger(mapObjects[index], (byte) (nx / 16), (byte) (ny / 16), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up an object by id. It first searches queued events whose stage matches or is global,
     * so the live record is returned, then the loaded objects by id alone. Returns null when the
     * id is absent.
     */
    public final byte[] findObject(byte id) {
        for (int index = 0; index < eventQueue.size(); index++) {
            byte[] event = (byte[]) eventQueue.elementAt(index);
            if (event[2] == id) {
                if (event[3] == stage) {
                    return event;
                }
                // A high nibble of 0xf0 in the stage byte marks a global object, which matches on
                // any stage.
                if ((event[3] & 0xf0) == 0xf0) {
                    return event;
                }
            }
        }
        for (int index = 0; index < objectCount; index++) {
            if (objects[index][2] == id) {
                return objects[index];
            }
        }
        return null;
    }

    /**
     * Queues, in list order, every non-hidden object of every cell-event list whose first two
     * bytes equal areaId and stage: byte 0 of a list is the area and byte 1 the stage.
     */
    public final void triggerCell(int areaId, int stage) {
        for (int index = 0; index < cellEvents.length; index++) {
            if (areaId == (cellEvents[index][0] & 255) && stage == (cellEvents[index][1] & 255)) {
                for (int row = 0; row < cellEvents[index].length - 2; row++) {
                    byte[] event = findObject(cellEvents[index][2 + row]);
                    if ((event[5] & 8) == 0) {
                        addEvent(event);
                    }
                }
            }
        }
    }

    /**
     * Registers a sprite for every visible loaded object. enterMap calls it after loadArea has
     * reset spriteCount.
     */
    public final void updateObjects() {
        for (int index = 0; index < objectCount; index++) {
            byte[] object = objects[index];
            if ((object[5] & 8) == 0) {
                updateSprite(object, true);
            }
        }
    }

    /**
     * Applies one key to an event according to its type byte: 2 dialog, 11 status screen, 8 menu,
     * 3 battle. Returns true when the map should be redrawn. Finished events get flag 1, and the
     * caller removes them.
     */
    public final boolean handleKey(byte[] event, int key) {
        int action = getGameAction(key);
        // Dialog: confirm keys page on. Once the text is exhausted, the flag marks the dialog
        // finished and finishEvent closes it; otherwise finishEvent counts one more page.
        if (event[4] == 2) {
            if (key == Canvas.KEY_NUM5 || key == -6 || key == Canvas.KEY_NUM9) {
                if (isLineEnd(event[16] & 255)) {
                    event[5] |= 1;
                }
                finishEvent(event);
            }
        } else if (event[4] == 11) {
            if (key == Canvas.KEY_NUM5 || key == -6) {
                // The menu payload starts at byte 11 with the entry count, followed by one pair
                // per entry: a menuItems index and an inventory slot.
                byte[] menu = new byte[120];
                noticeText = "没有可用物品";
                setHeader(menu, (byte) -3, (byte) 8);
                menuY = 4;
                pageSize = 5;
                int index = 0;
                int i;
                for (i = 0; i < inventoryCounts.length; i++) {
                    if (inventoryCounts[i] > 0) {
                        menuItems[index] = texts[itemIds[i]] + " " + inventoryCounts[i] + " 个";
                        menu[11 + index * 2 + 1] = (byte) index;
                        menu[11 + index * 2 + 2] = (byte) i;
                        index++;
                    }
                }
                menu[11] = (byte) index;
                // Byte 1 links the menu to its owner, so finishEvent hands the choice to the
                // status screen through useItem.
                menu[1] = event[2];
                addEvent(menu);
            } else if (key == Canvas.KEY_NUM9) {
                event[7] = -1;
                event[5] |= 1;
            } else {
                if (Canvas.LEFT != action && Canvas.RIGHT != action) {
                    return false;
                }
                statusTab = 1 - statusTab;
            }
            // With only one member, the tab is forced back to the first.
            if (partySize == 1) {
                statusTab = 0;
            }
            finishEvent(event);
        } else if (event[4] == 8) {
            byte[] owner = findObject(event[1]);
            if (key == Canvas.KEY_NUM5 || key == -6) {
                if (event[11] == 0) {
                    cursor = 255;
                }
                event[5] |= 1;
            } else if (key == Canvas.KEY_NUM9) {
                cursor = 255;
                event[5] |= 1;
            } else if (Canvas.UP == action) {
                cursor--;
                if (cursor < scrollOffset) {
                    if (cursor < 0) {
                        cursor = event[11] - 1;
                        if (event[11] >= pageSize) {
                            scrollOffset = cursor + 1 - pageSize;
                        } else {
                            scrollOffset = 0;
                        }
                    } else {
                        scrollOffset = cursor;
                    }
                }
            } else if (Canvas.DOWN == action) {
                // Past the last entry, the cursor wraps to the top. Below the window, the window
                // follows; for example, cursor 5 with pageSize 5 gives scrollOffset 1.
                cursor++;
                if (cursor > event[11] - 1) {
                    cursor = 0;
                    scrollOffset = 0;
                } else if (cursor >= scrollOffset + pageSize) {
                    if (event[11] >= pageSize) {
                        scrollOffset = cursor + 1 - pageSize;
                    } else {
                        scrollOffset = 0;
                    }
                }
            } else if (Canvas.LEFT == action) {
                // Left returns to the stock list, first saving the inventory list position.
                if (owner != null && owner[4] == 15) {
                    if (tradeMode == 1) {
                        sellScroll = scrollOffset;
                        sellCursor = cursor;
                        tradeMode = 0;
                        fillItemMenu(event, owner);
                    }
                }
            } else if (Canvas.RIGHT == action) {
                // Right switches to the inventory list for selling, first saving the stock list
                // position.
                if (owner != null && owner[4] == 15) {
                    if (tradeMode == 0) {
                        buyScroll = scrollOffset;
                        buyCursor = cursor;
                        tradeMode = 1;
                        fillSellMenu(event, owner);
                    }
                }
            } else {
                return false;
            }
            finishEvent(event);
            if (owner != null && owner[4] != 15) {
                return false;
            }
        } else if (event[4] == 3) {
            // Quick-use: key 3 uses the first stocked item among slots 0-2, key 1 the first among
            // slots 3-5.
            int[] itemKeys = new int[]{Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1};

            // Key 9 backs out of the skill menu, item menu or target choice to state 1. In state
            // 14, the skill's MP, deducted when the skill was chosen, is refunded.
            if (key == Canvas.KEY_NUM9) {
                if (event[7] == 12 || event[7] == 7 || event[7] == 14) {
                    if (event[7] == 14) {
                        mp[activeMember] += skillCost(activeMember, selectedSkill);
                    }
                    event[7] = 1;
                }
            } else if (key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3) {
                // Confirm works only for a member who has not yet acted this round.
                if ((key == Canvas.KEY_NUM5 || key == -6) && (memberFlags[activeMember] & 1) == 0) {
                    if (event[7] == 1) {
                        // Command 1 opens a skill menu listing only skills the member has MP for.
                        // Its pairs hold the learned-skill index and the skill id.
                        if (actionChoice[activeMember] == 1) {
                            criticalHit = false;
                            event[7] = 7;
                            byte[] menu = new byte[10 + 2 * learnedCount[activeMember] + 10];
                            setHeader(menu, (byte) -5, (byte) 8);
                            menuY = 4;
                            pageSize = 5;
                            noticeText = "没有可用绝技";
                            byte count = 0;
                            for (short index = 0; index < learnedCount[activeMember]; index++) {
                                if (skillCost(activeMember, learnedSkills[activeMember][index]) <= mp[activeMember]) {
                                    menuItems[index] = texts[skillTextIds[learnedSkills[activeMember][index]]];
                                    menu[11 + count * 2 + 1] = (byte) index;
                                    menu[11 + count * 2 + 2] = (byte) learnedSkills[activeMember][index];
                                    count++;
                                }
                            }
                            menu[11] = count;
                            menu[1] = event[2];
                            addEvent(menu);
                            return true;
                        }
                        if (actionChoice[activeMember] == 0) {
                            attackTarget = 0;
                            event[7] = 6;
                            // Plain attack: criticalHit is true when the current time in
                            // hundredths of a second is a multiple of 6, roughly one attack in
                            // six.
                            if (System.currentTimeMillis() / 10 % 6 == 0) {
                                criticalHit = true;
                            } else {
                                criticalHit = false;
                            }
                            selectedSkill = 99;
                            animStep = 0;
                        } else if (actionChoice[activeMember] == 3) {
                            event[5] |= 1;
                            cursor = 2;
                            return finishEvent(event);
                        } else {
                            // Command 2 opens the item menu, which covers inventory slots 0-5
                            // only.
                            if (actionChoice[activeMember] != 2) {
                                event[5] |= 1;
                            } else {
                                event[7] = 12;
                                byte[] menu = new byte[150];
                                setHeader(menu, (byte) -5, (byte) 8);
                                menuY = 4;
                                pageSize = 5;
                                noticeText = "没有可用物品";
                                byte count = 0;
                                for (byte index = 0; index < 6; index++) {
                                    if (inventoryCounts[index] > 0) {
                                        menuItems[count] = texts[itemIds[index]] + "  " + inventoryCounts[index] + " 个";
                                        menu[11 + count * 2 + 1] = count;
                                        menu[11 + count * 2 + 2] = index;
                                        count++;
                                    }
                                }
                                menu[11] = count;
                                menu[1] = event[2];
                                addEvent(menu);
                                return true;
                            }
                        }
                    } else if (event[7] == 14) {
                        if (selectedSkill == skillHeal) {
                            applyHeal(2000 + (level[activeMember] - 10) * 500);
                        }
                        event[7] = 11;
                        animStep = 0;
                    }
                    return true;
                }
                // In state 1, left and right change the command, and up and down change the
                // member, skipping downed members.
                if (event[7] == 1) {
                    if (Canvas.LEFT == action && (memberFlags[activeMember] & 1) == 0) {
                        actionChoice[activeMember]--;
                        if (actionChoice[activeMember] < 0) {
                            actionChoice[activeMember] = (short) (optionCount - 1);
                        }
                    } else if (Canvas.RIGHT == action && (memberFlags[activeMember] & 1) == 0) {
                        actionChoice[activeMember]++;
                        if (actionChoice[activeMember] >= optionCount) {
                            actionChoice[activeMember] = 0;
                        }
                    } else if (Canvas.UP == action) {
                        do {
                            activeMember++;
                            if (activeMember >= partySize) {
                                activeMember = 0;
                            }
                        } while (memberIds[activeMember] == -1);
                    } else if (Canvas.DOWN == action) {
                        do {
                            activeMember--;
                            if (activeMember < 0) {
                                activeMember = partySize - 1;
                            }
                        } while (memberIds[activeMember] == -1);
                    }
                } else {
                    // Only state 14 takes further keys: up and down move the heal target over
                    // living members.
                    if (event[7] != 14) {
                        return false;
                    }
                    if (Canvas.UP == action) {
                        do {
                            skillTarget++;
                            if (skillTarget >= partySize) {
                                skillTarget = 0;
                            }
                        } while (memberIds[skillTarget] == -1);
                    } else if (Canvas.DOWN == action) {
                        do {
                            skillTarget--;
                            if (skillTarget < 0) {
                                skillTarget = partySize - 1;
                            }
                        } while (memberIds[skillTarget] == -1);
                    }
                }
            } else if ((memberFlags[activeMember] & 1) == 0) {
                for (short index = 0; index < itemKeys.length; index++) {
                    if (inventoryCounts[index] > 0 && itemKeys[index] == key) {
                        damageShown = applyItem(index, activeMember);
                        if (damageShown != -1 && damageShown != -2) {
                            animStep = 0;
                            skillTarget = activeMember;
                            event[7] = 11;
                        }
                        break;
                    }
                }
            }
            // handleAction discards the result for battles, since drawEvent redraws the battle
            // screen every frame.
            finishEvent(event);
            return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Fires a trigger when the tile at col, row lies inside its rectangle and the trigger has not
     * fired yet. It records the trigger as currentEvent and queues every linked object that is not
     * hidden. Returns true only if something was queued.
     */
    public final boolean touchTrigger(byte[] trigger, byte col, byte row, boolean isTrigger) {
        boolean hit = false;
        if (trigger[2] <= col && trigger[4] >= col && trigger[3] <= row && trigger[5] >= row) {
            // Bit 0 of byte 1 marks a fired trigger. Battle wins and type 12 events set it;
            // resetObjects clears it.
            if ((trigger[1] & 1) == 0) {
                currentEvent = trigger;
                byte len = trigger[6];
                for (byte index = 0; index < len; index++) {
                    byte[] linked = findObject(trigger[6 + index + 1]);
                    if (linked != null) {
                        if ((linked[5] & 8) == 0) {
                            hit = true;
                            addEvent(linked);
                        }
                    }
                }
                return hit;
            }
        }
        return false;
    }

    /**
     * Starts an event when it is queued or first drawn: clears its finished flag, marks it started
     * (flag 16) and runs the setup for its type. Returns true when the event is already complete
     * and can be dropped from the queue.
     */
    public final boolean runObject(byte[] event) {
        event[5] &= ~1;
        event[5] |= 16;
        // Type 20 ends the game and restarts it.
        if (event[4] == 20) { // 终
            if ((event[5] & 32) != 0) {
                hideObject(event);
            }
            GameMidlet.instance.restartGame();
        }
        // Dialog: restarts at page 0; finishEvent then counts it up to page 1.
        if (event[4] == 2) { // 话
            event[12] = 0;
            textOffset = 0;
            return finishEvent(event);
        }
        // Shop: resets both list positions and opens a menu of the shop's stock with prices.
        if (event[4] == 15) { // 商
            tradeMode = 0;
            byte[] menu = new byte[120];
            buyCursor = 0;
            sellCursor = 0;
            buyScroll = 0;
            sellScroll = 0;
            scrollOffset = 0;
            setHeader(menu, (byte) -3, (byte) 8);
            menuY = 17;
            pageSize = 4;
            fillItemMenu(menu, event);
            addEvent(menu);
            return false;
        }
        // Transitions, title cards, cutscenes and type 13 run entirely in drawEvent; here they
        // only need the animation counter reset.
        if (event[4] == 13 || event[4] == 4 || event[4] == 17 || event[4] == 16) {
            animStep = 0;
            return false;
        }
        // Battle setup. Both members start alive, and the trigger that led here is re-armed unless
        // the battle comes from object -13, so losing or fleeing lets the trigger fire again.
        if (event[4] == 3) { // 战
            stuckCount = 0;
            scrollOffset = 0;
            cursor = 0;
            activeMember = 0;
            // Keeps a copy of the record, because the battle state and the gold byte change during
            // the fight.
            savedEvent = new byte[27];
            System.arraycopy(event, 0, savedEvent, 0, 27);
            for (int index = 0; index < 2; index++) {
                memberIds[index] = index;
            }
            if (event[2] != -13) {
                currentEvent[1] &= ~1;
            }
            event[7] = 0;
            // Enemy HP comes from the monster level; flag 32 doubles it.
            enemyHp = monsterHp(event[11]);
            if ((event[5] & 32) != 0) {
                enemyHp *= 2;
            }
            // Non-zero gold, stored in units of 10, gets a random 0 to 2 added.
            if (event[12] != 0) {
                event[12] = (byte) (event[12] + (System.currentTimeMillis() / 10) % 3);
            }
            rewardExp = 0;
            // The packed image id splits into a bank offset (the bits above 10), which is added to
            // 8, and an image number in the low byte.
            portraitFrame = imageIds[event[11]];
            portraits[0] = GameMidlet.patchResource(8 + (portraitFrame >> 10), portraitFrame & 0xff);
            // Member sprites follow slot 1 equipment. For example, item 12 gives frameTable[3] =
            // 26, loaded as image 30 for member 0 and image 34 for member 1; with no item, index 4
            // is used.
            int frameIndex = equipment[0][1] - 9;
            if (frameIndex < 0) {
                frameIndex = 4;
            }
            GameMidlet.spriteImages[0] = GameMidlet.patchResource(8, frameTable[frameIndex] + 4);
            frameIndex = equipment[1][1] - 9;
            if (frameIndex < 0) {
                frameIndex = 4;
            }
            GameMidlet.spriteImages[1] = GameMidlet.patchResource(9, frameTable[frameIndex] + 8);
            // The battle with id 43 on stage 31 shows a second enemy sprite in place of member 1's
            // sprite.
            if (event[2] == 43 && event[3] == 31) {
                GameMidlet.spriteImages[1] = GameMidlet.patchResource(8 + (imageIds[2] >> 10), imageIds[2] & 0xff);
            }

            System.gc();
            // Loads battle-only images into fixed slots; finishEvent nulls them when the battle
            // ends.
            GameMidlet.spriteImages[10] = GameMidlet.loadImageChunk(16);
            GameMidlet.spriteImages[8] = GameMidlet.patchResource(7, 2);
            GameMidlet.spriteImages[7] = tiles[54];
            return finishEvent(event);
        }
        // Menu shown again: a cancelled cursor resets, and a cursor past the entry count is pulled
        // back together with the window.
        if (event[4] == 8) { // 询
            if (cursor == 255) {
                cursor = 0;
                scrollOffset = 0;
            }
            while (cursor >= event[11]) {
                cursor--;
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            event[5] &= ~1;
            return finishEvent(event);
        }
        if (event[4] == 11) { // 背
            scrollOffset = 0;
            event[5] &= ~1;
            return finishEvent(event);
        }

        // Derives checkCode from where a few characters fall in the host part of an application
        // property named by texts[254]. Unless checkCode ends up at one of two accepted values,
        // the object named by event[11] is hidden. If reading the property throws, checkCode stays
        // 0.
        if (event[4] == 21) {
            checkCode = 0;
            try {
                String address = GameMidlet.instance.getAppProperty(texts[254]).toLowerCase();
                checkCode = 1;
                if (address.startsWith("http:")) {
                    int end = address.indexOf("/", 7);
                    if (end < 0) {
                        end = address.length();
                    }
                    if (end > 22) {
                        end = 22;
                    }
                    String host = address.substring(7, end);
                    int prefix = 2;
                    if (host.startsWith(texts[255])) {
                        prefix = 3;
                    }
                    checkCode = 1 + host.indexOf("o");
                    checkCode += (1 + host.indexOf("n")) << 4;
                    checkCode += (1 + host.indexOf(".")) << 4;
                    checkCode += (1 + host.indexOf("g")) << 4;
                    checkCode += (1 + host.indexOf("d")) << 4;
                    checkCode += (prefix << 12);
                }
            } catch (Exception e) {
            }
            // Without the expected text sum from loadText, only the low 12 bits of checkCode are
            // kept.
            if (textChecksum != 1647146) {
                checkCode &= 4095;
            }
            if (checkCode != 12499 && checkCode != 8261) {
                hideObject(findObject((byte) event[11]));
            }
            if ((event[5] & 32) != 0) {
                hideObject(event);
            }
        }
        // Type 12 refills the party's HP and MP and marks the current trigger as fired.
        if (event[4] == 12) {
            for (int index = 0; index < partySize; index++) {
                hp[index] = maxHp[index];
                mp[index] = maxMp[index];
            }
            if ((event[5] & 32) != 0) {
                hideObject(event);
            }
            currentEvent[1] |= 1;
        }
        // Treasure: payload byte 11 is the number of pairs, each an inventory slot and an amount.
        // Slot 99 means money in hundreds; for example, the pair (99, 5) adds 500.
        if (event[4] == 5) { // 宝
            if (event[2] == 16 && event[3] == 17) {
                inventoryCounts[4 * 7 + 1] = 0;
            }
            // Two specific treasures also raise member 0 by three levels, refill it, speed frames
            // up to 100 ms, and queue objects -17 and -14.
            if ((event[2] == 10 && event[3] == 19) || (event[2] == 23 && event[3] == 5)) {
                levelUp(level[0] + 3, 0);
                hp[0] = maxHp[0];
                mp[0] = maxMp[0];
                level[0] += 3;
                frameDelay = 100;
                addEvent(findObject((byte) -17));
                addEvent(findObject((byte) -14));
            }
            // Counts opened treasures, except one specific treasure, for buildCodeText.
            if (!(event[2] == 23 && event[3] == 33)) {
                treasureCount++;
            }
            event[5] |= 1;
            texts[8] = "得到 ";
            // Builds the message in texts[8], joining the items with a separator word.
            for (int index = 0; index < event[11]; index++) {
                if (index > 0) {
                    texts[8] = texts[8] + "和 ";
                }
                if (event[11 + index * 2 + 1] == 99) {
                    gold += event[11 + index * 2 + 2] * 100;
                    texts[8] = texts[8] + event[11 + index * 2 + 2] * 100 + " 两银子";
                } else {
                    inventoryCounts[event[11 + index * 2 + 1]] += event[11 + index * 2 + 2];
                    String itemName = pickLine(texts[itemIds[event[11 + index * 2 + 1]]], 1);
                    texts[8] = texts[8] + event[11 + index * 2 + 2] + " 个" + itemName;
                }
            }
            // Shows the message as a dialog (type 2) using text 8, one page, with frame 0 of the
            // walking sheet as its icon.
            byte[] message = new byte[27];
            setHeader(message, (byte) -5, (byte) 2);
            message[13] = -5;
            message[14] = 0;
            message[15] = 1;
            message[16] = 8;
            addEvent(message);
            if ((event[5] & 32) != 0) {
                hideObject(event);
            }
        }
        if (event[4] == 19) {
            return false;
        }

        return true;
    }

    /**
     * Makes a hidden object visible again: clears flags 8 and 1 and, if the object's key is in
     * doneIds, removes the key and re-adds the object's sprite.
     */
    public final void restoreObject(byte[] object) {
        object[5] &= ~8;
        object[5] &= ~1;
        // The key packs id and stage; for example, id 14 on stage 3 gives 782.
        short key = (short) ((object[2] & 255) + (object[3] & 255) * 256);
        short index;
        for (index = 0; index < doneCount; index++) {
            if (doneIds[index] == key) {
                doneCount--;
                updateSprite(object, true);
                break;
            }
        }
        // Shifts the remaining keys down over the removed one; when the key was not found, this
        // loop does nothing.
        for (; index < doneCount; index++) {
            doneIds[index] = doneIds[index + 1];
        }
    }

    /**
     * Hides an object: sets flags 8 and 1 so it leaves the queue, records its key in doneIds only
     * once, and removes its sprite.
     */
    public final void hideObject(byte[] object) {
        object[5] |= 8;
        object[5] |= 1;
        short key = (short) ((object[2] & 255) + (object[3] & 255) * 256);
        short index;
        for (index = 0; index < doneCount; index++) {
            if (doneIds[index] == key) {
                break;
            }
        }
        if (index == doneCount) {
            doneIds[doneCount++] = key;
        }
        updateSprite(object, false);
    }

    /**
     * Draws the text in black with a one-pixel white outline made from four offset copies.
     */
    public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0xffffff);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(0x0);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws up to two lines of text, wrapped to 120 pixels, starting at y 79.
     */
    public static final void drawDialog(Graphics graphics, String text) {
        graphics.setColor(0);
        // texts[0] serves as scratch space so nextLine can wrap an arbitrary string.
        texts[0] = text;
        int line = 79;
        textOffset = 0;
        for (int index = 0; index < 2; index++) {
            String displayLine = nextLine(0, 120);
            if (displayLine != null) {
                graphics.drawString(displayLine, 4, line, 20);
                line += 14;
            }
        }
    }

    /**
     * Battle background: tile 51 repeated over the screen, then the command bar image at the
     * bottom.
     */
    public final void drawHud(Graphics graphics) {
        int tile = 51;
        for (int col = 0; col < getWidth() / 16 + 1; col++) {
            for (int row = 0; row < getHeight() / 16 + 1; row++) {
                graphics.drawImage(tiles[tile], col * 16, row * 16, 20);
            }
        }
        int barTop = getHeight() - GameMidlet.spriteImages[8].getHeight();
        graphics.drawImage(GameMidlet.spriteImages[8], 0, barTop, 20);

        // Shows a 12 by 12 face of the active member, cut from that member's sheet.
        graphics.setClip(6, barTop + 2, 12, 12);
        if (activeMember == 1) {
            graphics.drawImage(secondSheet, 6, barTop - 30, 20);
        } else {
            graphics.drawImage(walkingSheet, 5, barTop + 2, 20);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        // The chosen command is framed in red only while the member can still act. Command n sits
        // at x = 21 + 26n, for example 73 for command 2.
        if ((memberFlags[activeMember] & 1) == 0) {
            graphics.setColor(0xff0000);
            graphics.drawRect(21 + 26 * actionChoice[activeMember], barTop + 7, 24, 8);
        }
    }

    // event[4] is the event type, event[5] its state flags (1 finished, 8 hidden, 16 started, 32 hide when done).
    public final boolean drawEvent(Graphics graphics, byte[] event) {
        // Returns true when the event needs no more frames: it is null, already finished, hidden,
        // or done in this frame. A finished or hidden event draws nothing.
        if (event != null) {
            if ((event[5] & 1) != 0) {
                return true;
            }
            if ((event[5] & 8) != 0) {
                return true;
            }
            // The owner named in byte 1 is drawn first so a dialog appears over its scene; menus
            // and object -13 skip this step.
            if (event[1] != -1 && event[4] != 8 && event[2] != -13) {
                drawEvent(graphics, findObject(event[1]));
            }
            // Deferred types (see addEvent) get their setup here on their first frame.
            if ((event[5] & 16) == 0) {
                runObject(event);
            }
            // DirectGraphics is needed for flipped and rotated images and for alpha-filled
            // triangles.
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            boolean done = false;
            // Types 7, 12 and 21 draw nothing and finish on their first frame.
            if (event[4] == 7 || event[4] == 12 || event[4] == 21) {
                event[5] |= 1;
                event[5] &= ~16;
                done = true;
            }

            // Type 19 switches objects on or off. The low 3 bits of byte 11 give the count, and
            // from bit 3 upward one bit per target says restore (set) or hide (clear). The id and
            // stage pairs start at byte 12; for example, byte 11 = 0x19 restores one object.
            if (event[4] == 19) {
                short mask = 8;
                for (int index = 0; index < (event[11] & 7); index++) {
                    byte[] target = findObject(event[12 + index * 2]);
                    // A target not loaded for this stage gets a fresh record holding only its id
                    // and stage, so its key is still added to or removed from doneIds and takes
                    // effect when that stage loads.
                    if (null == target || target[3] != event[12 + index * 2 + 1]) {
                        target = new byte[27];
                        target[3] = event[12 + index * 2 + 1];
                        target[2] = event[12 + index * 2];
                        target[5] = 0;
                    }
                    if ((mask & event[11]) != 0) {
                        restoreObject(target);
                    } else {
                        hideObject(target);
                    }
                    mask <<= 1;
                    target = null;
                    needsRedraw = true;
                }
                event[5] |= 1;
                done = true;
            }
            // Type 17 is a title card: a black screen with text byte 11 cut into 7-character lines
            // centred on the middle, shown for frames 2 to 24. It is done after frame 25.
            if (event[4] == 17) {
                animStep++;
                if (animStep > 1 && animStep < 25) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setFont(MenuCanvas.FONT_PIXELATED);
                    int len = texts[event[11] & 255].length();
                    for (int index = 0; index < len / 7 + 1 && index * 7 < len; index++) {
                        int end = ((index + 1) * 7 > len ? len : (index + 1) * 7);
                        String part = texts[event[11] & 255].substring(index * 7, end);
                        if (part != null) {
                            if (part.length() > 0) {
                                drawOutlinedText(graphics, part, getWidth() / 2, getHeight() / 2 - 17 + 17 * index, 17);
                            }
                        }
                    }
                }
                if (animStep > 25) {
                    needsRedraw = true;
                    event[5] |= 1;
                    event[5] &= ~16;
                    done = true;
                }
            }
            // Type 16 runs scripted scenes chosen by byte 11. Each scene advances animStep once
            // per frame and sets the player and view positions directly.
            if (event[4] == 16) {
                // Scene 0 loads three images, queues objects 5 to 1 as standalone events, and ends
                // when object 5 finishes. Once object 2 has finished, a white circle grows with
                // fadeStep.
                if (event[11] == 0) {
                    if (fadeStep > 0) {
                        fadeStep++;
                    }
                    if ((findObject((byte) 5)[5] & 1) != 0) {
                        fadeStep = 0;
                        needsRedraw = true;
                        portraits[0] = null;
                        GameMidlet.spriteImages[0] = null;
                        GameMidlet.spriteImages[1] = null;
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    } else {
                        // portraits[0] doubles as the "already loaded" marker, so this setup runs
                        // only once.
                        if (portraits[0] == null) {
                            GameMidlet.spriteImages[0] = GameMidlet.patchResource(8 + (imageIds[0] >> 10), imageIds[0] & 0xff);
                            GameMidlet.spriteImages[1] = GameMidlet.patchResource(8 + (imageIds[2] >> 10), imageIds[2] & 0xff);
                            portraits[0] = GameMidlet.patchResource(8 + (imageIds[3] >> 10), imageIds[3] & 0xff);
                            byte[] scene = findObject((byte) 5);
                            scene[1] = 0;
                            addEvent(scene);
                            scene = findObject((byte) 4);
                            scene[1] = 0;
                            addEvent(scene);
                            scene = findObject((byte) 3);
                            scene[1] = 0;
                            addEvent(scene);
                            scene = findObject((byte) 2);
                            scene[1] = 0;
                            addEvent(scene);
                            scene = findObject((byte) 1);
                            scene[1] = 0;
                            addEvent(scene);
                        }
                        if ((findObject((byte) 2)[5] & 1) != 0) {
                            if (fadeStep == 0) {
                                fadeStep = 1;
                            }
                        }
                        if (fadeStep > 32) {
                            fadeStep = 32;
                        }
                        if (animStep < 15) {
                            graphics.setColor(34994);
                            graphics.fillRect(0, 0, getWidth(), getHeight());
                            drawSprite(graphics, portraits[0], 5, 15, true, imageIds[3]);
                            drawSprite(graphics, GameMidlet.spriteImages[1], getWidth() - 30, getHeight() - 30 - 43, true, imageIds[2]);
                            drawSprite(graphics, GameMidlet.spriteImages[0], getWidth() - 45, getHeight() - 30 - 42, true, imageIds[0]);


                            graphics.setColor(0xffffff);
                            // The circle grows with fadeStep. At 2 it has no size; at 32 it is
                            // about twice the screen width.
                            graphics.fillArc(getWidth() / 2 + 14 - (fadeStep - 2) * getWidth() / 24,
                                    getHeight() / 2 + 14 - (fadeStep - 2) * getHeight() / 24,
                                    (fadeStep - 2) * getWidth() / 14,
                                    (fadeStep - 2) * getWidth() / 14, 0, 360);
                            graphics.setColor(0x0);
                            // Black bars at the top and bottom give a letterbox.
                            graphics.fillRect(0, 0, getWidth(), 30);
                            graphics.fillRect(0, getHeight() - 30, getWidth(), 30);
                        }
                    }
                }
                // Scenes 1 to 3 place the player and view at fixed spots and grow a circle over 25
                // frames; for example, frame 12 gives an 80-pixel circle at 28,28.
                if (event[11] == 1) {
                    animStep++;
                    needsRedraw = true;
                    playerX = 224;
                    playerY = 128;
                    facing = 0;
                    viewX = 176;
                    viewY = 64;
                    if (animStep > 1 && animStep < 25 + 1) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, getWidth(), 30);
                        graphics.fillRect(0, getHeight() - 30, getWidth(), 30);
                        graphics.setClip(16 * 5 + 2, 64, 16, 32);
                        graphics.drawImage(secondSheet, 16 * 5 + 2, 32, 20);
                        graphics.setClip(0, 0, getWidth(), getHeight());
                        graphics.setColor(0xffffff);
                        graphics.fillArc(78 - (animStep - 2) * 5, 78 - (animStep - 2) * 5, (animStep - 2) * 8, (animStep - 2) * 8, 0, 360);
                    }
                    if (animStep > 25) {
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }
                if (event[11] == 2) {
                    animStep++;
                    needsRedraw = true;
                    playerX = 128;
                    playerY = 112;
                    facing = 0;
                    viewX = 80;
                    viewY = 64;
                    if (animStep > 1 && animStep < 25 + 1) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, getWidth(), 30);
                        graphics.fillRect(0, getHeight() - 30, getWidth(), 30);
                        graphics.setClip(16 * 5 + 2, 3 * 16, 16, 32);
                        graphics.drawImage(secondSheet, 16 * 5 + 2, 16, 20);
                        graphics.setClip(0, 0, getWidth(), getHeight());
                        graphics.setColor(0xffffff);
                        graphics.fillArc(78 - (animStep - 2) * 5, 78 - (animStep - 2) * 5, (animStep - 2) * 8, (animStep - 2) * 8, 0, 360);
                    }
                    if (animStep > 25) {
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }
                if (event[11] == 3) {
                    animStep++;
                    needsRedraw = true;
                    playerX = (16 * 10);
                    playerY = (16 * 7);
                    facing = 1;
                    viewX = (16 * 5);
                    viewY = (16 * 4);
                    if (animStep > 1 && animStep < 25 + 1) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, getWidth(), 30);
                        graphics.fillRect(0, getHeight() - 30, getWidth(), 30);
                        graphics.setClip(16 * 4 + 12, 64, 16, 32);
                        graphics.drawImage(secondSheet, 16 * 4 + 12, 32, 20);
                        graphics.setClip(50, 50, 16, 32);
                        // A mirrored copy of a second-sheet frame is drawn through DirectGraphics.
                        directGraphics.drawImage(secondSheet, 50, -110, 20, DirectGraphics.FLIP_HORIZONTAL);

                        graphics.setClip(0, 0, getWidth(), getHeight());
                        graphics.setColor(0xc86ebb);
                        graphics.fillArc(75 - (animStep - 2) * 5, 75 - (animStep - 2) * 5, (animStep - 2) * 8 + 6, (animStep - 2) * 8 + 6, 0, 360);
                        graphics.setColor(0xffffb0);
                        graphics.fillArc(78 - (animStep - 2) * 5, 78 - (animStep - 2) * 5, (animStep - 2) * 8, (animStep - 2) * 8, 0, 360);
                    }
                    if (animStep > 25) {
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }
                // Scene 4 shows letterbox bars that retract from frame 24, figures cut from the
                // second sheet, a growing blue and white burst for frames 10-22, and projectiles
                // for frames 5-11. Objects 3 and 1 are queued at frame 5; after frame 29 they lose
                // their owner link and object 2 is queued.
                if (event[11] == 4) {
                    animStep++;
                    needsRedraw = true;
                    if (animStep > 1 && animStep < 30) {
                        if (animStep < 24) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, getWidth(), 30);
                            graphics.fillRect(0, getHeight() - 30, getWidth(), 30);
                        } else {
                            graphics.setColor(0);
                            // From frame 24, each bar shrinks 5 pixels a frame; frame 26 leaves 20
                            // pixels.
                            graphics.fillRect(0, 0, getWidth(), 30 - (animStep - 24) * 5);
                            graphics.fillRect(0, getHeight() - 30 + (animStep - 24) * 5, getWidth(), 30 - (animStep - 24) * 5);
                        }

                        if (animStep > 1 && animStep < 3 + 1) {
                            graphics.setClip(2 * 16 + 1, (16 * 3 + 2), 16, 32);
                            graphics.drawImage(secondSheet, 2 * 16 + 1, 0 - 13 * 16 + 2, 20);
                            graphics.setClip(5 * 16 + 14, 16 * 1 + 15, 16, 32);
                            graphics.drawImage(secondSheet, 5 * 16 + 14, 16 * 1 + 15, 20);
                            graphics.setClip(6 * 16 + 15, 16 * 2, 16, 32);
                            graphics.drawImage(secondSheet, 6 * 16 + 15, 0, 20);
                        }
                        if (animStep > 3 && animStep < 5) {
                            graphics.setClip(2 * 16 + 1, (16 * 3 + 2), 16, 32);
                            graphics.drawImage(secondSheet, 2 * 16 + 1, 0 - 13 * 16 + 2, 20);
                            graphics.setClip(5 * 16 + 3, 16 * 3 + 4, 16, 32);
                            graphics.drawImage(secondSheet, 5 * 16 + 3, 16 * 3 + 4, 20);
                            graphics.setClip(6 * 16 + 5, 16 * 3 + 4, 16, 32);
                            graphics.drawImage(secondSheet, 6 * 16 + 5, 16 * 1 + 4, 20);
                        }
                        if (animStep > 9 && animStep < 23) {
                            graphics.setClip(2 * 16 + 1, (16 * 3 + 2), 16, 32);
                            graphics.drawImage(secondSheet, 2 * 16 + 1, 0 - 13 * 16 + 2, 20);
                            graphics.setClip(5 * 16 + 3, 16 * 3 + 4, 16, 32);
                            graphics.drawImage(secondSheet, 5 * 16 + 3, 16 * 3 + 4, 20);
                            graphics.setClip(6 * 16 + 5, 16 * 3 + 4, 16, 32);
                            graphics.drawImage(secondSheet, 6 * 16 + 5, 16 * 1 + 4, 20);
                            graphics.setClip(0, 0, getWidth(), getHeight());
                            graphics.setColor(0x50a0f0);
                            graphics.fillArc(2 * 16 + 6 - (animStep - 10) * 4, 16 * 4 + 1 - (animStep - 10) * 7, (animStep - 10) * 14 + 4, (animStep - 10) * 14 + 4, 0, 360);
                            graphics.setColor(0xffffff);
                            graphics.fillArc(2 * 16 + 8 - (animStep - 10) * 4, 16 * 4 + 3 - (animStep - 10) * 7, (animStep - 10) * 14, (animStep - 10) * 14, 0, 360);
                        }
                        if (animStep > 4 && animStep < 12) {
                            graphics.setClip(2 * 16 + 4, (16 * 3 + 2), 16, 32);
                            graphics.drawImage(secondSheet, 2 * 16 + 4, 0 - 13 * 16 + 2, 20);
                            graphics.setClip(5 * 16 + 3, 16 * 3 + 4, 16, 32);
                            graphics.drawImage(secondSheet, 5 * 16 + 3, 16 * 3 + 4, 20);
                            graphics.setClip(6 * 16 + 5, 16 * 3 + 4, 16, 32);
                            graphics.drawImage(secondSheet, 6 * 16 + 5, 16 * 1 + 4, 20);
                            graphics.setClip(0, 0, getWidth(), getHeight());
                            graphics.drawImage(tiles[54], 5 + animStep * 7, 44, 20);
                            graphics.drawImage(tiles[54], 15 + animStep * 7, 59, 20);
                            graphics.drawImage(tiles[54], 5 + animStep * 7, 74, 20);
                            if (animStep == 5) {
                                byte[] scene = findObject((byte) 3);
                                scene[1] = 0;
                                addEvent(scene);
                                scene = findObject((byte) 1);
                                scene[1] = 0;
                                addEvent(scene);
                            }
                        }
                        if (animStep > 22 && animStep < 30) {
                            graphics.setClip(2 * 16 + 1, (16 * 3 + 2), 16, 32);
                            graphics.drawImage(secondSheet, 2 * 16 + 1, 0 - 13 * 16 + 2, 20);
                            graphics.setClip(5 * 16 + 3, 16 * 3 + 4, 32, 16);
                            directGraphics.drawImage(secondSheet, 5 * 16 + 3, 16 * 3 + 4, 20, DirectGraphics.ROTATE_90);
                            graphics.setClip(5 * 16 + 12, 3 * 16 + 14, 32, 16);
                            directGraphics.drawImage(secondSheet, 5 * 16 - 20, 3 * 16 + 14, 20, DirectGraphics.ROTATE_90);
                            graphics.setClip(0, 0, getWidth(), getHeight());
                        }
                    }
                    if (animStep > 29) {
                        findObject((byte) 3)[1] = -1;
                        findObject((byte) 1)[1] = -1;
                        addEvent(findObject((byte) 2));
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }
                // Scene 5 draws one frame of the second sheet and ends after frame 2.
                if (event[11] == 5) {
                    animStep++;
                    needsRedraw = true;
                    graphics.setClip(1 * 16 + 5, -15, 16, 32);
                    graphics.drawImage(secondSheet, 1 * 16 + 5, -175, 20);

                    graphics.setClip(0, 0, getWidth(), getHeight());
                    if (animStep > 2) {
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }
                // Scene 6: at frame 1, object 14 hides and the player moves to 0,0. Object 14
                // returns at frame 3, object 16 returns at frame 6 with the party cut to one
                // member, the player is placed at 96,256 at frame 10, and object 16 is queued
                // after that.
                if (event[11] == 6) {
                    animStep++;
                    needsRedraw = true;
                    if (animStep == 1) {
                        hideObject(findObject((byte) 14));
                        playerX = 0;
                        playerY = 0;
                    }
                    if (animStep > 1 && animStep < 4) {
                        graphics.setClip(2 * 16 + 5, (16 * 3 + 8), 16, 32);
                        graphics.drawImage(secondSheet, 2 * 16 + 5, -8, 20);
                    }
                    if (animStep == 3) {
                        restoreObject(findObject((byte) 14));
                    }
                    if (animStep > 1 && animStep < 7) {
                        graphics.setClip(2 * 16 + 13, (16 * 4 + 3), 16, 32);
                        graphics.drawImage(secondSheet, 2 * 16 + 13, 35, 20);
                    }
                    if (animStep == 6) {
                        restoreObject(findObject((byte) 16));
                        partySize = 1;
                        statusTab = 0;
                    }
                    if (animStep > 1 && animStep < 4) {
                        graphics.setClip(1 * 16 + 14, (16 * 4 + 3), 16, 32);
                        graphics.drawImage(walkingSheet, 1 * 16 + 14, 0 - 8 * 16 + 3, 20);
                    }
                    if (animStep > 3 && animStep < 10) {
                        graphics.setClip(14 + 1 * 16, 16 * 5 + 3, 32, 16);
                        directGraphics.drawImage(walkingSheet, -162, 16 * 5 + 3, 20, DirectGraphics.ROTATE_90);
                    }
                    if (animStep == 10) {
                        playerX = 96;
                        playerY = 256;
                    }
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    if (animStep > 10) {
                        addEvent(findObject((byte) 16));
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }
                // Scene 7 swaps object 36 for object 38 and moves the player to 96,176 at frame 3,
                // ending after frame 4.
                if (event[11] == 7) {
                    animStep++;
                    needsRedraw = true;
                    if (animStep == 1) {
                        playerX = 0;
                        playerY = 0;
                    }
                    if (animStep > 1 && animStep < 4) {
                        graphics.setClip(1 * 16 + 14, 16 * 0 + 7, 16, 32);
                        graphics.drawImage(walkingSheet, 1 * 16 + 14, -185, 20);
                    }
                    if (animStep == 3) {
                        playerX = 96;
                        playerY = 176;
                        hideObject(findObject((byte) 36));
                        restoreObject(findObject((byte) 38));
                    }
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    if (animStep > 4) {
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }
                // Scene 8 scrolls texts 202 to 213 up over black at 300 ms per frame, moving 7
                // pixels every second frame, for 50 frames. For example, at frame 20 text 202 is
                // at y 42.
                if (event[11] == 8) {
                    try {
                        // Any exception from the light control is ignored.
                        DeviceControl.setLights(0, 100);
                    } catch (Exception ex) {
                    }
                    frameDelay = 300;
                    animStep++;
                    needsRedraw = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(0xffffc0);
                    graphics.setFont(MenuCanvas.FONT_PIXELATED);
                    for (int index = 192 + 10; index < 192 + 22; index++) {
                        graphics.drawString(texts[index], 6, -(animStep / 2) * 14 / 2 + (index - (192 + 2)) * 14, 20);
                    }
                    if (animStep > 50) {
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                    }
                }

                // Scene 9 draws a sky of 14 bands scaled to the screen height, a sprite on the
                // horizon, waves cycling through three palettes, and texts 214 to 232 scrolling
                // above the water. It restarts the game after frame 130.
                if (event[11] == 9) {
                    animStep++;
                    needsRedraw = false;
                    int[] skyColors = new int[]{6119065, 7689346, 9128301, 10371419,
                        12467264, 14434592, 15225622, 15557394,
                        16022540, 16093962, 16363015, 16499461,
                        16636932, 16777215};
                    byte[] skyHeights = new byte[]{8, 8, 6, 8,
                        13, 11, 8, 5,
                        6, 7, 6, 7,
                        10, 8};

                    int[][] waveColors = new int[][]{new int[]{13928268, 12281399, 10247226, 8080957, 5978688},
                        new int[]{12281399, 13928268, 12281399, 10247226, 8080957, 5978688},
                        new int[]{12281399, 10247226, 8080957, 10247226, 8080957, 5978688}};
                    byte[][] waveHeights = new byte[][]{new byte[]{1, 4, 5, 7, 13},
                        new byte[]{1, 1, 2, 3, 8, 15},
                        new byte[]{4, 3, 2, 1, 5, 15}};
                    int yPos = 0;
                    // Band heights are in 128ths of the screen height. On a 128-pixel screen they
                    // sum to 111, so the horizon is at y 111 and the water starts at 107.
                    for (int band = 0; band < skyColors.length; band++) {
                        graphics.setColor(skyColors[band]);
                        graphics.fillRect(0, yPos, getWidth(), skyHeights[band] * getHeight() / 128);
                        yPos += skyHeights[band] * getHeight() / 128;
                    }
                    graphics.setClip(getWidth() / 2 - 8, yPos - 32, 16, 32);
                    graphics.drawImage(walkingSheet, getWidth() / 2 - 8, yPos - 8 * 12 * 2 - 32 - animStep % 2 * 16 * 2, 20);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    yPos -= 4;
                    int contentPos = yPos;
                    // animStep % 3 picks one of three wave colour sets each frame, which makes the
                    // water shimmer.
                    for (int band = 0; band < waveColors[animStep % 3].length; band++) {
                        graphics.setColor(waveColors[animStep % 3][band]);
                        graphics.fillRect(0, yPos, getWidth(), waveHeights[animStep % 3][band] * getHeight() / 128);
                        yPos += waveHeights[animStep % 3][band] * getHeight() / 128;
                    }
                    graphics.setFont(MenuCanvas.FONT_PIXELATED);
                    // Clipping to contentPos keeps the scrolling text above the water.
                    graphics.setClip(0, 0, getWidth(), contentPos);
                    graphics.setColor(0);
                    graphics.setColor(0xffffc0);
                    for (int index = 214; index < 233; index++) {
                        // The text starts about 262 pixels lower at frame 0 and rises about 10.5
                        // pixels every second frame.
                        graphics.drawString(texts[index], 6, -(animStep / 2 - 25) * 14 * 3 / 4 + (index - (192 + 13)) * 14, 20);
                    }
                    if (animStep > 130) {
                        event[5] |= 1;
                        event[5] &= ~16;
                        done = true;
                        GameMidlet.instance.restartGame();
                    }
                }
            }
            // Type 4 moves to another map. Byte 11 is the area and byte 12 the stage. Byte 13's
            // high nibble is the mode (16 shows a loading text, 32 switches at once) and its low
            // nibble the wipe shape, played over 7 frames.
            if (event[4] == 4) {
                needsRedraw = true;
                int steps = 7;
                // With mode 16, the first frame only shows the loading text and leaves the map
                // undrawn, so loading happens on the next frame.
                if (animStep == 0 && (event[13] & 240) == 16) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    drawOutlinedText(graphics, "地图载入中……", getWidth() / 2, getHeight() / 2, 33);
                    needsRedraw = false;
                }

                // The new map loads on frame 1, or immediately with mode 32.
                if (animStep == 1 || (event[13] & 240) == 32) {
                    enterMap(event[11], event[12]);
                }
                if (animStep < steps && (event[13] & 240) != 32) {
                    graphics.setColor(0);
                    if ((event[13] & 15) == 0) {
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                    }
                    // Shape 1 is a black rectangle shrinking to the centre; at frame 3 on a 128 by
                    // 128 screen it spans 27 to 101.
                    if ((event[13] & 15) == 1) {
                        graphics.fillRect(getWidth() * animStep / 2 / steps,
                                getHeight() * animStep / 2 / steps,
                                getWidth() - getWidth() * animStep / steps,
                                getHeight() - getHeight() * animStep / steps);
                    } else if ((event[13] & 15) == 2) {
                        // Shape 2 is a black frame whose borders narrow as the remaining frames
                        // drop; shapes 3 to 6 slide a black panel off one side.
                        int remaining = steps - animStep;
                        graphics.fillRect(0, 0, getWidth(), getHeight() * remaining / 2 / steps);
                        graphics.fillRect(0, 0 + getHeight() * remaining / 2 / steps,
                                0 + getWidth() * remaining / 2 / steps,
                                getHeight() - getHeight() * remaining * 2 / 2 / steps);
                        graphics.fillRect(getWidth() - getWidth() * remaining / 2 / steps,
                                0 + getHeight() * remaining / 2 / steps,
                                getWidth() * remaining / 2 / steps,
                                getHeight() - getHeight() * remaining * 2 / 2 / steps);
                        graphics.fillRect(0, getHeight() - getHeight() * remaining / 2 / steps - 1, getWidth(), getHeight() * remaining / 2 / steps);
                    } else if ((event[13] & 15) == 3) {
                        graphics.fillRect(0, getHeight() * animStep / steps, getWidth(), getHeight());
                    } else if ((event[13] & 15) == 4) {
                        graphics.fillRect(0, 0, getWidth(), getHeight() - getHeight() * animStep / steps);
                    } else if ((event[13] & 15) == 5) {
                        graphics.fillRect(getWidth() * animStep / steps, 0, getWidth(), getHeight());
                    } else if ((event[13] & 15) == 6) {
                        graphics.fillRect(0, 0, getWidth() - getWidth() * animStep / steps, getHeight());
                    }
                    if ((event[13] & 240) == 16) {
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        drawOutlinedText(graphics, "地图载入中……", getWidth() / 2, getHeight() / 2, 33);
                    }
                    animStep++;
                } else {
                    // After the wipe, the event ends and the area's arrival events run. Stages 9
                    // and 12 each queue one of two follow-up objects, depending on whether
                    // inventory slots 30, 31, 32 and 34 are all held.
                    event[5] |= 1;
                    event[5] &= ~16;
                    done = true;
                    triggerCell(areaId, stage);
                    needsRedraw = true;
                    if (stage == 9) {
                        byte[] next;
                        if (inventoryCounts[30] > 0 && inventoryCounts[31] > 0 && inventoryCounts[32] > 0 && inventoryCounts[34] > 0) {
                            next = findObject((byte) 9);
                        } else {
                            next = findObject((byte) 12);
                        }
                        addEvent(next);
                    }
                    if (stage == 12) {
                        byte[] next;
                        if (inventoryCounts[30] > 0 && inventoryCounts[31] > 0 && inventoryCounts[32] > 0 && inventoryCounts[34] > 0) {
                            next = findObject((byte) 7);
                        } else {
                            next = findObject((byte) 8);
                        }
                        addEvent(next);
                    }
                }
            }
            // Dialog box with an optional icon at the left, cut from a sheet or a tile. Without an
            // icon, textShift moves the text 16 pixels left and widens it by 16.
            if (event[4] == 2) { // 话
                int textShift = 16;
                graphics.setColor(0xffffff);
                graphics.fillRoundRect(4, 87, 100 + 20, 38 + 1, 6, 6);
                graphics.setColor(0x2a5cad);
                graphics.drawRoundRect(4, 87, 100 + 20, 38 + 1, 6, 6);
                graphics.setColor(textColor);
                graphics.setFont(MenuCanvas.FONT_PIXELATED);
                if (event[13] != -1 && event[14] != -1) {
                    Image icon = getIcon(event[13], event[14]);
                    int iconY = iconYOffset(event[13], event[14]);
                    graphics.setClip(6, 91, 16, 32);
                    graphics.drawImage(icon, 6, 91 + iconY, 20);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    textShift = 0;
                }
                // Pages are not stored. Every frame replays nextLine from the start through
                // event[12] pages and draws only the last page. This leaves textOffset at the end
                // of the current page, which the isLineEnd test in handleKey relies on.
                textOffset = 0;
                String[] lines = new String[2];
                for (int page = 0; page < event[12]; page++) {
                    for (int index = 0; index < 2; index++) {

                        lines[index] = nextLine(event[16] & 255, 100 + textShift);
                        if (page == event[12] - 1) {
                            if (lines[index] != null) {
                                graphics.drawString(lines[index], 24 - textShift, 91 + index * 14, 20);
                            }
                        }
                    }
                }
            }
            // Menu screen: fills a 128-pixel box, shows a shop header with the active list
            // outlined, lists entries in the pageSize window, and shows the highlighted entry's
            // description in the lower panel.
            if (event[4] == 8) { // 询
                byte[] owner = findObject(event[1]);
                graphics.setColor(0xcfc2bc);
                graphics.fillRect(0, 0, 127, 127);

                graphics.setFont(MenuCanvas.FONT_PIXELATED);
                graphics.setColor(0x0080ff);
                graphics.drawRect(0, 0, 127, 127);
                graphics.drawRect(0, 78, 127, 30);
                if (owner != null && owner[4] == 15) {

                    if (tradeMode == 0) {
                        drawOutlinedText(graphics, "买", 1, 1, 20);
                        graphics.setColor(0x0008ff);
                        graphics.drawString("卖", 15, 2, 20);
                    } else {
                        graphics.setColor(0x0008ff);
                        graphics.drawString("买", 2, 2, 20);
                        drawOutlinedText(graphics, "卖", 14, 1, 20);
                    }
                    // The two white arrows hint that left and right switch lists.
                    directGraphics.fillTriangle(30, 7, 35, 2, 35, 12, 0xffffffff);
                    directGraphics.fillTriangle(43, 7, 38, 2, 38, 12, 0xffffffff);
                    graphics.setColor(0xff0000);
                    graphics.drawString("金钱:" + gold, 45, 1, 20);
                }
                if (event[11] == 0) {
                    drawDialog(graphics, noticeText);
                }
                for (int index = scrollOffset; index < scrollOffset + pageSize && index < event[11]; index++) {
                    // An entry's first pair byte indexes menuItems. Its title is the part after
                    // "/n" and its description the part before.
                    String entry = menuItems[(event[11 + index * 2 + 1] & 255)];
                    String title = pickLine(entry, 1);
                    String description = pickLine(entry, 0);
                    if (index == cursor) {
                        drawDialog(graphics, description);
                        graphics.setColor(0x0000ff);
                        graphics.drawImage(tiles[12], 2, menuY + (index - scrollOffset) * 14, 20);
                    } else {
                        graphics.setColor(menuColor);
                    }
                    graphics.drawString(title, 20, menuY + (index - scrollOffset) * 14, 20);
                }
                drawOutlinedText(graphics, "确定", 2, 124, 36);
                drawOutlinedText(graphics, "返回", 125, 124, 40);
            }
            // Battle screen: background and command bar, enemy name and HP bar, the active
            // member's HP and MP bars, the enemy, then the party, followed by the animation for
            // the current state.
            if (event[4] == 3) { // 战
                byte state = event[7];
                int width = getWidth();
                int barTop = getHeight() - GameMidlet.spriteImages[8].getHeight();
                drawHud(graphics);

                graphics.setFont(MenuCanvas.FONT_PIXELATED);
                drawOutlinedText(graphics, texts[nameIds[event[11]]], 2, 2, 20);
                int nameWidth = MenuCanvas.FONT_PIXELATED.stringWidth(texts[nameIds[event[11]]]);
                // The enemy bar fills the width left after the name, scaled by current over full
                // HP (full HP is doubled for flag 32 battles).
                int barWidth = width - 6 - nameWidth;
                graphics.setColor(0);
                graphics.drawRect(nameWidth + 3, 4, barWidth + 1, 5 + 1);
                graphics.setColor(0xff0000);
                if ((event[5] & 32) != 0) {
                    graphics.fillRect(nameWidth + 4, 5, barWidth * enemyHp / (monsterHp(event[11]) * 2), 5);
                } else {
                    graphics.fillRect(nameWidth + 4, 5, barWidth * enemyHp / monsterHp(event[11]), 5);
                }
                int statusBarWidth = 40 - 6;
                graphics.setColor(0xff0000);
                // Member bars are 34 pixels at full; for example, 1500 of 2000 HP gives 25 pixels.
                graphics.fillRect(38, getHeight() - 16, statusBarWidth * hp[activeMember] / maxHp[activeMember], 5);
                graphics.setColor(0x0000ff);
                graphics.fillRect(89, getHeight() - 16, statusBarWidth * mp[activeMember] / maxMp[activeMember], 5);
                // The enemy is drawn here in every state except 5, where it is drawn moving toward
                // the party. In state 8 it shakes by one pixel.
                if (state != 5) {
                    if (state == 8) {
                        drawSprite(graphics, portraits[0], 1 + animStep % 2, 25, true, portraitFrame);
                        if (event[2] == 43 && event[3] == 31) {
                            drawSprite(graphics, GameMidlet.spriteImages[1], 1 + 10 + animStep % 2, 25 + 15, true, portraitFrame);
                        }
                    } else {
                        drawSprite(graphics, portraits[0], 1, 25, true, portraitFrame);
                        if (event[2] == 43 && event[3] == 31) {
                            drawSprite(graphics, GameMidlet.spriteImages[1], 1 + 10, 25 + 15, true, portraitFrame);
                        }
                    }
                }
                int partyX = width - 48;
                int partyY = barTop - 42;

                // animStep advances once per battle frame, and the state code below compares it
                // with fixed frame numbers.
                animStep++;
                // Members are placed diagonally, 20 pixels apart, drawn from the back one forward
                // so member 0 overlaps member 1.
                for (int index = partySize - 1; index >= 0; index--) {
                    int memberX = partyX + index * 20;
                    int memberY = partyY - index * 20;

                    if (memberIds[index] != -1) {
                        // A yellow arrow bobs over the member choosing a command (state 1); in
                        // state 14 an arrow appears beside the heal target.
                        if (state == 1 && activeMember == index) {
                            int arrowY = memberY - 10 - animStep % 2 * 2;
                            directGraphics.fillTriangle(memberX + 4, arrowY - 1, memberX + 16, arrowY - 1, memberX + 10, arrowY + 5, -14540033);
                            directGraphics.fillTriangle(memberX + 6, arrowY, memberX + 14, arrowY, memberX + 10, arrowY + 4, -222);
                        }
                        if (state == 14 && skillTarget == index) {
                            int arrowX = memberX - 10 - animStep % 2 * 2;
                            int arrowY = memberY + 10;
                            directGraphics.fillTriangle(arrowX - 1, arrowY - 2, arrowX - 1, arrowY + 10, arrowX + 7, arrowY + 4, -14540033);
                            directGraphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + 8, arrowX + 5, arrowY + 4, -222);
                        }
                        // Members being hit shake by 2 pixels every other frame.
                        if (state == 9 && (enemyTarget == index || enemyTarget == 255)) {
                            drawSprite(graphics, GameMidlet.spriteImages[index], memberX + animStep % 2 * 2, memberY, true, imageIds[index]);
                        } else {
                            // The acting member is drawn at the attack position below instead of
                            // in its slot.
                            if (state != 6 || activeMember != index) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], memberX, memberY, true, imageIds[index]);
                            }
                        }
                        // The acted flag is set on the first action frame. Each action sets the
                        // damage roll and moves to state 8 on its own frame: plain attack at 2,
                        // Strike 5, Pierce 3, Burst 5, Sweep 5, Finish 8.
                        if (state == 6 && activeMember == index) {
                            memberFlags[activeMember] |= 1;
                            if (selectedSkill == 99) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], 1 + 30, 25 + 35, false, imageIds[index]);
                                if (animStep == 2) {
                                    damageRoll = (int) (System.currentTimeMillis() / 10 % 15) + 95;
                                    event[7] = 8;
                                }
                            } else if (selectedSkill == skillStrike) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], memberX - 17, memberY - 13, false, imageIds[index]);
                                for (int i = 0; i < 3; i++) {
                                    if (animStep / 2 == i) {
                                        graphics.drawImage(GameMidlet.spriteImages[10], memberX - 30 - i * 20, memberY - 8 - i * 15, 20);
                                    }
                                }
                                if (animStep == 5) {
                                    damageRoll = (int) (System.currentTimeMillis() / 10 % 15) + 95;
                                    event[7] = 8;
                                }
                            } else if (selectedSkill == skillPierce) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], memberX - 17, memberY - 13, false, imageIds[index]);
                                int[] sparkX = new int[]{10, 30, 10, 18, 20, 18};
                                int[] sparkY = new int[]{25 + 28, 25 + 20, 25 + 12,
                                    25 + 8, 25 + 6, 25 + 4};
                                // Pierce draws three sparks per frame from the tables: frame 2
                                // uses entries 0-2 and frame 3 entries 3-5, after which the state
                                // changes.
                                if (animStep > 1) {
                                    for (int i = 0; i < 3; i++) {
                                        graphics.drawImage(GameMidlet.spriteImages[7], sparkX[(animStep - 2) * 3 + i], sparkY[(animStep - 2) * 3 + i], 20);
                                    }
                                }
                                if (animStep == 3) {
                                    damageRoll = (int) (System.currentTimeMillis() / 10 % 15) + 95;
                                    event[7] = 8;
                                }
                            } else if (selectedSkill == skillHeal) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], memberX, memberY, true, imageIds[index]);
                                skillTarget = activeMember;
                                if (countAlive() == 1) {
                                    applyHeal(2000 + (level[activeMember] - 10) * 500);
                                    event[7] = 11;
                                } else {
                                    event[7] = 14;
                                }
                                memberFlags[activeMember] &= ~1;
                            } else if (selectedSkill == skillBurst) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], memberX - 17, memberY - 13, false, imageIds[index]);
                                for (int i = 0; i < 3; i++) {
                                    graphics.drawImage(tiles[11], memberX - 30 - animStep * 10 - i * 10, memberY - 8 - animStep * 6 - i * 6, 20);
                                    if (animStep / 2 == i) {
                                        graphics.drawImage(GameMidlet.spriteImages[10], memberX - 30 - i * 20, memberY + 8 - i * 15, 20);
                                    }
                                }
                                if (animStep == 5) {
                                    damageRoll = (int) (System.currentTimeMillis() / 10 % 15) + 95;
                                    event[7] = 8;
                                }
                            } else if (selectedSkill == skillSweep) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], memberX - 17, memberY - 13, false, imageIds[index]);
                                for (int i = 0; i < 3; i++) {
                                    graphics.drawImage(tiles[11], memberX - 30 - animStep * 14 - i * 14, memberY - 8 - animStep * 2 - i * 2, 20);
                                }
                                if (animStep == 5) {
                                    damageRoll = (int) (System.currentTimeMillis() / 10 % 15) + 95;
                                    event[7] = 8;
                                }
                            } else if (selectedSkill == skillFinish) {
                                drawSprite(graphics, GameMidlet.spriteImages[index], memberX - 17, memberY - 13, false, imageIds[index]);
                                if (animStep < 4) {
                                    graphics.drawImage(tiles[11], memberX - 25 + (3 - animStep) * 7, memberY - (3 - animStep) * 7, 20);
                                    graphics.drawImage(tiles[11], memberX - 25 - (3 - animStep) * 9, memberY - (3 - animStep) * 5 / 2, 20);
                                    graphics.drawImage(tiles[11], memberX - 25 + (3 - animStep) * 5 / 2, memberY + (3 - animStep) * 9, 20);
                                }
                                if (animStep > 3) {
                                    graphics.drawImage(tiles[11], memberX - 25 - (animStep - 4) * 10, memberY - (animStep - 4) * 8, 20);
                                }
                                if (animStep == 8) {
                                    damageRoll = (int) (System.currentTimeMillis() / 10 % 15) + 95;
                                    event[7] = 8;
                                }
                            }
                        } else {
                            // State 11 shows the gain rising over 3 frames inside a ring, then
                            // returns to state 1 without passing the turn.
                            if (state == 11 && skillTarget == index) {
                                if (animStep < 4) {
                                    graphics.setColor(0xffffff);
                                    graphics.drawArc(memberX + (3 - animStep) * 5, memberY + 20 - animStep * 5, animStep * 10, animStep * 10, 0, 360);
                                    String gainText = "+" + (damageShown & 0x7fff);
                                    if ((damageShown & 0x8000) != 0) {
                                        graphics.setColor(0xffff00);
                                    } else {
                                        graphics.setColor(0x0000ff);
                                    }
                                    graphics.drawString(gainText, memberX - 6, memberY - 6 - animStep * 3, 20);
                                } else {
                                    event[7] = 1;
                                }
                            } else if (state == 9 && (enemyTarget == index || enemyTarget == 255)) {
                                // On frame 3 the hit lands on the target or on all members, and a
                                // member at 0 HP is marked down.
                                if (animStep >= 3) {
                                    for (int member = 0; member < partySize; member++) {
                                        if (memberIds[member] != -1) {
                                            if (enemyTarget == 255 || enemyTarget == member) {
                                                int damage = calcHit(event[11], selectedSkill, member) * damageRoll / 100;
                                                hp[member] -= damage;
                                                if (hp[member] <= 0) {
                                                    hp[member] = 0;
                                                    memberIds[member] = -1;
                                                }
                                            }
                                        }
                                    }
                                    int alive;
                                    for (alive = 0; alive < partySize; alive++) {
                                        if (memberIds[alive] != -1) {
                                            break;
                                        }
                                    }
                                    // If everyone is down, the battle ends as a loss (cursor 1).
                                    if (alive == partySize) {
                                        event[5] |= 1;
                                        cursor = 1;
                                        return finishEvent(event);
                                    }
                                    // If the active member went down, the turn moves to the next
                                    // living member.
                                    if (enemyTarget == 255) {
                                        for (int member = 0; member < partySize; member++) {
                                            if (activeMember == member && memberIds[member] == -1) {
                                                nextMember();
                                            }
                                        }
                                    } else {
                                        if (memberIds[enemyTarget] == -1 && activeMember == enemyTarget) {
                                            nextMember();
                                        }
                                    }
                                    // After the enemy's attack, a new round begins with every
                                    // acted flag cleared.
                                    event[7] = 1;
                                    for (int member = 0; member < 2; member++) {
                                        memberFlags[member] = 0;
                                    }
                                } else {
                                    // Before frame 3, the coming damage is shown rising above the
                                    // member.
                                    int damage = calcHit(event[11], selectedSkill, index) * damageRoll / 100;
                                    graphics.setColor(0xff0000);
                                    graphics.drawString("-" + damage, memberX - 6, memberY - 6 - animStep * 3, 20);
                                }
                            }
                        }
                    }
                }
                // State 8 shows the enemy's damage for 4 frames and applies it on frame 5.
                // Critical hits count 170%, so 1000 at roll 100 becomes 1700.
                if (state == 8) {
                    if (animStep < 5) {
                        int damage = calcDamage(event[11], selectedSkill) * damageRoll / 100;
                        if (criticalHit) {
                            damage = damage * 170 / 100;
                        }
                        graphics.setColor(0xff0000);
                        graphics.drawString("-" + damage, 1 + 16, 25 - animStep * 2, 20);
                    }
                    if (animStep == 5) {
                        int damage = calcDamage(event[11], selectedSkill) * damageRoll / 100;
                        if (criticalHit) {
                            damage = damage * 170 / 100;
                        }
                        enemyHp -= damage;
                        // A defeated enemy adds its reward, and the battle ends as a win (cursor
                        // 0).
                        if (enemyHp <= 0) {
                            rewardExp += expReward(event[11]);
                            enemyHp = 0;
                            cursor = 0;
                            event[5] |= 1;
                            return finishEvent(event);
                        }
                        nextTurn(event);
                    }
                }
                // State 5 is the enemy's turn. On frame 1 it picks one living member, or all
                // members (255) with odds of about 1 in 9. After 4 frames the damage roll is made
                // and state 9 begins.
                if (state == 5) {
                    int enemyX = 0;
                    int enemyY = 0;
                    int frames = 4;
                    if (animStep == 1) {
                        if (System.currentTimeMillis() / 20 % 9 != 0) {
                            enemyTarget = (int) (System.currentTimeMillis() / 20 % partySize);
                            while (memberIds[enemyTarget] == -1) {
                                enemyTarget++;
                                if (enemyTarget == partySize) {
                                    enemyTarget = 0;
                                }
                            }
                        } else {
                            enemyTarget = 255;
                        }
                    }
                    // slot places the attack: member index * 2, or 1 (between the members) when
                    // all are hit.
                    int slot = enemyTarget * 2;

                    if (enemyTarget == 255) {
                        slot = 1;
                    }
                    // monsterInfo / 100 selects the attack style: 0 stays in place, 1 throws
                    // projectiles toward the party, 2 moves next to the target.
                    if (monsterInfo[event[11]] / 100 == 0) {
                        enemyX = 5;
                        enemyY = 30;
                    }
                    if (monsterInfo[event[11]] / 100 == 1) {
                        enemyX = 5;
                        enemyY = 30;
                        for (int i = 0; i < 3; i++) {
                            graphics.drawImage(tiles[54], partyX + 10 * slot + 28 - (frames - animStep) * (20 + slot * 3) - i * 10,
                                    partyY - 15 * slot + 25 + 22 - (frames - animStep) * (23 - slot * 3) - i * 6, 20);
                        }
                    }
                    if (monsterInfo[event[11]] / 100 == 2) {
                        if (portraits[0].getWidth() - frameWidths[portraitFrame >> 10] < 5) {
                            enemyX = partyX + 10 * slot - portraits[0].getWidth();
                        } else {
                            enemyX = partyX + 10 * slot - (portraits[0].getWidth() - frameWidths[portraitFrame >> 10]);
                        }
                        enemyY = partyY - 10 * slot - 15;
                    }
                    drawSprite(graphics, portraits[0], enemyX, enemyY, false, portraitFrame);
                    if (animStep >= frames) {
                        damageRoll = (int) (System.currentTimeMillis() / 10 % 15) + 95;
                        event[7] = 9;
                    }
                }
                // Any state change restarts the frame counter for the next state.
                if (state != event[7]) {
                    animStep = 0;
                }
            }
            // Status screen: two tabs with the members' faces, the unselected face dimmed, then
            // money, level, experience bar, HP, MP, attack, defense and equipment of the member in
            // statusTab.
            if (event[4] == 11) { // 背
                graphics.setColor(0x856e61);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(0xb39c73);
                graphics.drawRect(0, 12 + 1, 127, 100);
                graphics.drawLine(statusTab * 14, 12 + 1, statusTab * 14, 0);
                graphics.drawLine(statusTab * 14, 0, statusTab * 14 + 14, 0);
                graphics.drawLine(statusTab * 14 + 14, 0, statusTab * 14 + 14, 12 + 1);
                graphics.setClip(1, 1, 12, 12);
                graphics.drawImage(walkingSheet, 1, 1, 20);
                if (partySize > 1) {
                    graphics.setClip(1 + 14, 1, 12, 12);
                    graphics.drawImage(secondSheet, 14, -34, 20);
                }
                // The clip places a semi-transparent triangle over the tab that is not selected: x
                // 15 for tab 0, x 1 for tab 1.
                graphics.setClip(15 - 15 * statusTab + statusTab, 1, 12, 12);
                directGraphics.fillTriangle(0, 0, 48, 0, 0, 32, 0x80856e61);
                graphics.setClip(0, 0, getWidth(), getHeight());
                directGraphics.fillTriangle(30, 7, 35, 2, 35, 12, 0xffffffff);
                directGraphics.fillTriangle(43, 7, 38, 2, 38, 12, 0xffffffff);

                int left = 2;
                int row = 1 + 14;
                int lineHeight = MenuCanvas.FONT_PIXELATED.getHeight() + 2;
                graphics.setFont(MenuCanvas.FONT_PIXELATED);
                graphics.setColor(0xffffff);
                graphics.drawString("金钱:", left + 46, 1, 20);
                graphics.drawString("级别:", left, row, 20);
                graphics.drawString("经验值:", left + 41, row, 20);
                row += lineHeight;
                graphics.drawString("生命值:", left, row, 20);
                row += lineHeight;
                graphics.drawString("气力值:", left, row, 20);
                row += lineHeight;
                graphics.drawString("攻击力:", left, row, 20);
                graphics.drawString("防御力:", left + 64, row, 20);
                row += lineHeight;
                graphics.drawString("武器:", left, row, 20);
                row += lineHeight;
                graphics.drawString("衣服:", left, row, 20);
                row += lineHeight;
                graphics.drawString("宝物:", left, row, 20);
                graphics.setColor(0x51ffff);
                row = 1 + 13 + 3;
                graphics.drawString("" + gold, 46 + 29, row - 14, 20);
                // The shown level adds MenuCanvas.levelOffset to the stored level.
                graphics.drawString("" + (level[statusTab] + MenuCanvas.levelOffset), left + 27, row, 20);
                int currentLevel = level[statusTab];
                // Uses the same level threshold as gainExp. For example, level 10 needs 694, so
                // 347 progress fills 21 of the bar's 42 pixels.
                int base = currentLevel * 6 * (100 * (currentLevel - 30) * (currentLevel - 20) * (currentLevel - 20) / 88 + 3000) / 100;
                int growth = 1000;
                for (int index = 1; index < currentLevel / 2; index++) {
                    growth = growth * (190 + currentLevel) / 190;
                }
                int needed = base * (growth * currentLevel / 10 * (120 + currentLevel) / 100) / 1000;
                graphics.setColor(0x6699aa);
                graphics.fillRect(82, 13 + 6, 42, 6);
                graphics.setColor(0xbb5555);
                graphics.fillRect(82, 13 + 6, 42 * expProgress[statusTab] / needed, 6);

                graphics.setColor(0x51ffff);
                graphics.drawString("" + experience[statusTab], 82, row, 20);
                row += lineHeight;
                graphics.drawString("" + hp[statusTab] + "/" + maxHp[statusTab], 41, row, 20);
                row += lineHeight;
                graphics.drawString("" + mp[statusTab] + "/" + maxMp[statusTab], 41, row, 20);
                row += lineHeight;
                // Shown attack is (bonus + 100 + 5 for member 1) * level² * 11 / 1000, for example
                // 115 for member 0 at level 10 with bonus 5. Defense uses the defense bonus
                // without the member term.
                graphics.drawString("" + (((attackBonus[statusTab] + 100 + statusTab * 5) * level[statusTab] * level[statusTab] * 11) / 1000), 41, row, 20);
                graphics.drawString("" + (((defenseBonus[statusTab] + 100) * level[statusTab] * level[statusTab] * 11) / 1000), 41 + 64, row, 20);
                row += lineHeight;
                String itemName = "无";
                if (equipment[statusTab][0] >= 0) {
                    itemName = pickLine(texts[itemIds[equipment[statusTab][0]]], 1);
                }
                graphics.drawString(itemName, 41 - 11, row, 20);
                row += lineHeight;
                itemName = "无";
                if (equipment[statusTab][1] >= 0) {
                    itemName = pickLine(texts[itemIds[equipment[statusTab][1]]], 1);
                }
                graphics.drawString(itemName, 41 - 11, row, 20);
                row += lineHeight;
                itemName = "无";

                if (equipment[statusTab][2] >= 0) {
                    itemName = pickLine(texts[itemIds[equipment[statusTab][2]]], 1);
                }
                graphics.drawString(itemName, 41 - 11, row, 20);

                graphics.setColor(0xffffff);

                graphics.drawString("查看物品", left, getHeight() - 2, 36);
                graphics.drawString("返回", getWidth() - left, getHeight() - 2, 40);
            }

            // Events with flag 32 disappear permanently once they finish.
            if (done) {
                if ((event[5] & 32) != 0) {
                    hideObject(event);
                }
            }
            return done;
        }
        return true;
    }

    /**
     * Draws the frame of a packed image id at x, y. frame >> 10 indexes frameWidths and
     * frameHeights (fw, fh), and bits 8-9 give the mode. With drawAll false on an image at least 2
     * pixels wider than fw, the part right of column fw is used; a 60-pixel image with fw 28 shows
     * columns 28-59.
     */
    public final void drawSprite(Graphics graphics, Image image, int x, int y, boolean drawAll, int frame) {
        int frameIndex = frame >> 10;
        int mode = (frame >> 8) & 3;

        if (image == null) {
            return;
        }
        int imgW = image.getWidth();
        int drawX;
        int clipW;
        if (!drawAll && (imgW - frameWidths[frameIndex]) >= 2) {
            drawX = x - frameWidths[frameIndex];
            clipW = imgW - frameWidths[frameIndex];
        } else {
            drawX = x;
            clipW = frameWidths[frameIndex];
        }
        // Image rows from 2 * fh downward appear from y + fh to the bottom of the screen.
        graphics.setClip(x, y + frameHeights[frameIndex], clipW, getHeight());
        graphics.drawImage(image, drawX, y - frameHeights[frameIndex], 20);
        // With mode bit 0 clear, rows fh to 2 * fh fill the band from y to y + fh.
        if ((mode & 1) == 0) {
            graphics.setClip(x, y, clipW, frameHeights[frameIndex]);
            graphics.drawImage(image, drawX, y - frameHeights[frameIndex], 20);
        }
        // With any non-zero mode, rows 0 to fh are drawn into that band last, over the previous
        // pass.
        if (mode > 0) {
            graphics.setClip(x, y, clipW, frameHeights[frameIndex]);
            graphics.drawImage(image, drawX, y, 20);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws the sprite records on one side of the player: with drawAll false, those whose depth is
     * at most startIndex; with true, the rest. Records off screen are skipped.
     */
    public final void drawSprites(Graphics graphics, int startIndex, boolean drawAll) {
        for (int index = 0; index < spriteCount; index++) {
            int base = index * 5;
            if (((sprites[base + 4] > startIndex) ^ drawAll)) {
                continue;
            }
            String label = "";
            int width = 16;
            int height = 16;
            short type = sprites[base + 0];
            // Type -4 is two tiles tall. Type -11 is either a drawn shape (frame below 10, 48 by
            // 48) or a text label from texts[frame], sized by the font.
            if (type == -4) {
                height *= 2;
            }
            if (type == -11) {
                if (sprites[base + 1] < 10) {
                    width = 16 * 3;
                    height = 16 * 3;
                } else {
                    label = texts[(sprites[base + 1])];
                    width = MenuCanvas.FONT_PIXELATED.stringWidth(label);
                    height = MenuCanvas.FONT_PIXELATED.getHeight();
                }
            }
            // The culling test lets a sprite that is partly left of or above the view still draw.
            if (sprites[base + 2] > viewX - width && sprites[base + 2] < viewX + getWidth() && sprites[base + 3] > viewY - height && sprites[base + 3] < viewY + getHeight()) {
                if (type == -11) {
                    if (sprites[base + 1] < 10) {
                        // Shapes 0 and 1 are three stacked ovals; shape 1 sits 10 pixels lower.
                        if (sprites[base + 1] == 0) {
                            graphics.setColor(0x4878f0);
                            graphics.fillArc(sprites[base + 2] - viewX, sprites[base + 3] - viewY + 2, 16 * 3, 23, 0, 360);
                            graphics.setColor(0x4ce0f1);
                            graphics.fillArc(sprites[base + 2] - viewX + 5, sprites[base + 3] - viewY + 6, 16 * 2 + 6, 15, 0, 360);
                            graphics.setColor(0xffffff);
                            graphics.fillArc(sprites[base + 2] - viewX + 5 + 6, sprites[base + 3] - viewY + 6 + 3, 16 + 10, 15 - 6, 0, 360);
                        }
                        if (sprites[base + 1] == 1) {
                            graphics.setColor(0x4878f0);
                            graphics.fillArc(sprites[base + 2] - viewX, sprites[base + 3] - viewY + 12, 16 * 3, 23, 0, 360);
                            graphics.setColor(0x4ce0f1);
                            graphics.fillArc(sprites[base + 2] - viewX + 5, sprites[base + 3] - viewY + 16, 16 * 2 + 6, 15, 0, 360);
                            graphics.setColor(0xffffff);
                            graphics.fillArc(sprites[base + 2] - viewX + 5 + 6, sprites[base + 3] - viewY + 16 + 3, 16 + 10, 15 - 6, 0, 360);
                        }
                    } else {
                        graphics.setFont(MenuCanvas.FONT_PIXELATED);
                        drawOutlinedText(graphics, label, sprites[base + 2] - viewX, sprites[base + 3] - viewY, 20);
                    }
                } else if (sprites[base + 1] > 10 && type == -4) {
                    Image image = getIcon(type, sprites[base + 1] - 10);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    graphics.setClip(sprites[base + 2] - viewX, sprites[base + 3] - viewY, 16 * 2, 16);
                    directGraphics.drawImage(image, sprites[base + 2] - viewX - (16 * 2) * (sprites[base + 1] - 10), sprites[base + 3] - viewY + 0, 20, DirectGraphics.ROTATE_90);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                } else {
                    Image image = getIcon(type, sprites[base + 1]);
                    short offsetY = (short) iconYOffset(type, sprites[base + 1]);
                    graphics.setClip(sprites[base + 2] - viewX, sprites[base + 3] - viewY, width, height);
                    if (null != image) {
                        // Type -8 is a tile drawn mirrored.
                        if (type == -8) {
                            DirectUtils.getDirectGraphics(graphics).drawImage(image, sprites[base + 2] - viewX, sprites[base + 3] - viewY + offsetY, 20, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            graphics.drawImage(image, sprites[base + 2] - viewX, sprites[base + 3] - viewY + offsetY, 20);
                        }
                    }
                    graphics.setClip(0, 0, getWidth(), getHeight());
                }
            }
        }
    }

    /**
     * Draws the tiles covering a width by height screen area, starting at map offset x, y (callers
     * pass viewX - minX and viewY - minY), including partly visible edge tiles.
     */
    public final void drawTiles(Graphics graphics, int w, int h, int x, int y, int width, int height) {

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int firstCol = x / w;
        // Adding 15 rounds up, so a partly visible tile at the far edge is drawn.
        int lastCol = (x + width - 1 + 15) / w;
        int firstRow = y / h;
        int lastRow = (y + height - 1 + 15) / h;
        // drawX starts one tile left of the first tile because it is advanced before each draw.
        // For example, an x offset of 37 gives first column 2, drawn at -5.
        int drawX = firstCol * w - (viewX - minX) - w;
        int drawY = firstRow * h - (viewY - minY);
        // Tiles drawn on top of the underlay tile
        byte[] overlayTiles = new byte[]{127, 3, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 37, 52, 53, 54, 56};
        // Tile shown outside the map, picked by mapNumber.
        byte[] borderTiles = new byte[]{67,
            28, 28, 28, 28, 28, 28, 28, 28, 28, 28,
            43, 43, 43, 43, 43, 43, 43, 43, 43,
            48, 43, 43, 43, 43};
        for (int row = firstRow; row <= lastRow; row++) {
            // Stage 33 uses a different underlay below row 16.
            if (stage == 33) {
                if (row > 16) {
                    underlayTile = 67;
                } else {
                    underlayTile = 68;
                }
            }
            for (int col = firstCol; col <= lastCol; col++) {
                byte tileKind;
                if (col < mapWidth && row < mapHeight && col >= 0 && row >= 0) {
                    tileKind = tileMap[row * mapWidth + col];
                } else {
                    tileKind = borderTiles[mapNumber];
                }
                drawX += w;
                // Overlay tiles, and cells holding 127, get the underlay drawn first so their
                // transparent parts show ground. Bit 7 of underlayTile mirrors the underlay.
                for (int index = 0; index < overlayTiles.length; index++) {
                    if (overlayTiles[index] != (tileKind & 127)) {
                        continue;
                    }
                    if ((underlayTile & 127) >= tiles.length) {
                        continue;
                    }
                    Image underlay = tiles[(underlayTile & 127)];
                    if ((underlayTile & 128) != 0) {
                        directGraphics.drawImage(underlay, drawX, drawY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        graphics.drawImage(underlay, drawX, drawY, 20);
                    }
                    break;
                }
                Image tile;
                // A tile number beyond the sliced tiles draws nothing over the underlay.
                if ((tileKind & 127) < tiles.length) {
                    tile = tiles[(tileKind & 127)];
                } else {
                    tile = null;
                }
                if (null != tile) {
                    if ((tileKind & 128) != 0) {
                        directGraphics.drawImage(tile, drawX, drawY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        graphics.drawImage(tile, drawX, drawY, 20);
                    }
                }
            }
            drawY += h;
            drawX = firstCol * w - (viewX - minX) - w;
        }
    }

    /**
     * Adds (drawAll true) or removes (drawAll false) the sprite of an object that has flag 2,
     * unless the object is global. The top two bits of byte 6 give the type (00 tile 127, 01
     * second sheet -4, 10 mirrored tile -8, 11 label or shape -11) and the low bits the frame.
     * Bytes 9 and 10 are the row and column in tiles.
     */
    public final void updateSprite(byte[] object, boolean drawAll) {
        if ((object[5] & 2) == 0) {
            return;
        }
        if ((object[3] & 0xf0) == 0xf0) {
            return;
        }
        int index = 0;
        int info = -11;
        int depth = -128;
        int lift = 0;

        // Second-sheet sprites are lifted 16 pixels so their two-tile height ends on the object's
        // tile. Their depth is 16 below the row top, or 16 above it for frames over 10.
        if ((object[6] & 192) == 64) {
            info = -4;
            lift = 16;
            depth = 16;
        } else if ((object[6] & 192) == 128) {
            info = -8;
            lift = 0;
            depth = 16;
        } else if ((object[6] & 192) == 0) {
            info = 127;
            lift = 0;
            depth = 16;
        }
        byte frame = (byte) (object[6] & ~192);
        // Tile frame 54 is shown as tile 65.
        if (frame == 54 && info == 127) {
            frame = 65;
        }
        if (frame > 10 && info == -4) {
            depth = -16;
        }
        // Removal deletes the first record with the same type, frame and position and shifts the
        // later records down.
        if (!drawAll) {
            for (index = 0; index < spriteCount; index++) {
                int base = index * 5;
                if (sprites[base + 0] != -1 && sprites[base + 0] == info && sprites[base + 1] == frame
                        && sprites[base + 2] == object[10] * 16 && sprites[base + 3] == object[9] * 16 - lift) {
                    spriteCount--;
                    break;
                }
            }
            for (; index < spriteCount; index++) {
                int base = index * 5;
                sprites[base + 0] = sprites[base + 5 + 0];
                sprites[base + 1] = sprites[base + 5 + 1];
                sprites[base + 2] = sprites[base + 5 + 2];
                sprites[base + 3] = sprites[base + 5 + 3];
                sprites[base + 4] = sprites[base + 5 + 4];
            }
        } else {
            // Records are appended at the end; sprites holds 60 records.
            int base = spriteCount * 5;
            sprites[base + 0] = (short) info;
            sprites[base + 1] = frame;
            sprites[base + 2] = (short) (object[10] * 16);
            sprites[base + 3] = (short) (object[9] * 16 - lift);
            // Depth is row * 16 plus the depth offset; a tile object on row 5 gets 96. Type -11
            // subtracts 128 instead, sorting such sprites well behind the player.
            sprites[base + 4] = (short) (object[9] * 16 + depth);
            spriteCount++;
        }
        needsRedraw = true;
    }

    /**
     * Fills the header of a runtime record: id, current stage, type, cleared flags, and -1 in the
     * owner and linked bytes.
     */
    public final void setHeader(byte[] event, byte id, byte type) {
        event[2] = id;
        event[3] = (byte) stage;
        event[4] = type;
        event[5] = 0;
        event[1] = -1;
        event[0] = -1;
    }

    /**
     * Fills menu with a shop's stock (shop byte 11 is the count, item slots start at byte 12),
     * labelled with name and price, then restores the saved stock-list position.
     */
    public final void fillItemMenu(byte[] menu, byte[] shop) {
        for (byte index = 0; index < shop[11]; index++) {
            menuItems[index] = texts[itemIds[shop[11 + index + 1]]] + "   " + itemPrices[shop[11 + index + 1]];
            menu[11 + index * 2 + 1] = index;
            menu[11 + index * 2 + 2] = shop[11 + index + 1];
        }
        menu[11] = shop[11];
        menu[1] = shop[2];
        cursor = buyCursor;
        scrollOffset = buyScroll;
        // An out-of-range saved cursor moves to the last entry and the window moves back one line;
        // an empty list leaves the cursor at -1.
        if (cursor >= menu[11]) {
            cursor = menu[11] - 1;
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Lists every non-empty inventory slot with its count for selling, then restores the saved
     * inventory-list position.
     */
    public final void fillSellMenu(byte[] menu, byte[] shop) {
        noticeText = "没有可卖物品";
        byte count = 0;
        for (byte index = 0; index < inventoryCounts.length; index++) {
            if (inventoryCounts[index] > 0) {
                menuItems[count] = texts[itemIds[index]] + " " + inventoryCounts[index] + " 个";
                menu[11 + count * 2 + 1] = count;
                menu[11 + count * 2 + 2] = index;
                count++;
            }
        }
        menu[11] = count;
        menu[1] = shop[2];
        cursor = sellCursor;
        scrollOffset = sellScroll;
        if (cursor >= menu[11]) {
            cursor = menu[11] - 1;
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Queues an event. Types 4, 13, 3, 19, 20, 12 and 21 only lose their finished flag here, and
     * drawEvent starts them on their first frame. All other types start now and are dropped again
     * at once when runObject reports them complete.
     */
    public final void addEvent(byte[] event) {
        eventQueue.addElement(event);
        if (event[4] == 4 || event[4] == 13 || event[4] == 3 || event[4] == 19 || event[4] == 20 || event[4] == 12 || event[4] == 21) {
            event[5] &= ~1;
        } else {
            if (runObject(event)) {
                removeEvent(event);
            }
        }
    }

    public final void removeEvent(byte[] event) {
        eventQueue.removeElement(event);
    }

    /**
     * Re-arms every trigger on the map so stepping on it fires again.
     */
    public final void resetObjects() {
        for (short index = 0; index < mapObjectCount; index++) {
            mapObjects[index][1] &= ~1;
        }
    }

    /**
     * Loads everything for stage stageIndex from /oje and /ojm: triggers, area bounds, spawn
     * point, cell events, item, frame and monster tables, scripted objects and the cropped tile
     * map, then the stage's texts. Any read failure is swallowed, leaving whatever was loaded so far.
     */
    public final void loadArea(short stageIndex) {
        try {
            // Drops the old map before loading so the old and new maps do not occupy memory
            // together.
            tileMap = null;
            System.gc();
            InputStream in = getClass().getResourceAsStream("/oje");
            in.read();
            in.read();
            in.read();
            // Triggers come in groups headed by a stage byte and a group length. Each trigger has
            // left, top, a size byte (high nibble width, low nibble height) and its linked ids.
            int triggerCount = in.read() * 256 + in.read();
            mapObjectCount = 0;
            byte triggerStage = 0;
            int remaining = 0;
            for (int index = 0; index < triggerCount; index++) {
                if (remaining == 0) {
                    triggerStage = (byte) in.read();
                    remaining = in.read();
                }
                remaining--;
                int left = in.read();
                int top = in.read();
                int size = in.read();
                int height = size & 0x0f;
                int width = size >> 4;
                int linkCount = in.read();
                byte[] trigger = new byte[linkCount + 7];
                trigger[0] = triggerStage;
                trigger[1] = 0;
                trigger[2] = (byte) left;
                trigger[3] = (byte) top;
                trigger[4] = (byte) (width + left);
                trigger[5] = (byte) (height + top);
                trigger[6] = (byte) linkCount;
                for (int link = 0; link < trigger[6]; link++) {
                    trigger[6 + link + 1] = (byte) in.read();
                }
                // Only triggers of this stage or global ones are kept; mapObjects has room for
                // 100.
                if (trigger[0] == stage || (trigger[0] & 0xf0) == 0xf0) {
                    mapObjects[mapObjectCount++] = trigger;
                }
            }
            // Area records are 6 bytes, indexed by stage: map number, bounds in tiles, and
            // underlay tile.
            int areaCount = in.read();
            in.skip(stageIndex * 6);
            mapNumber = in.read();
            minX = in.read() * 16;
            minY = in.read() * 16;
            maxX = in.read() * 16;
            maxY = in.read() * 16;
            underlayTile = (byte) in.read();
            in.skip((areaCount - 1 - stageIndex) * 6);
            // Spawn records are 4 bytes: facing in the top 3 bits with the area in the low 5, then
            // stage, column and row. The first match wins; with no match, the last record read is
            // used.
            int entryCount = in.read();
            int entry;
            for (entry = 0; entry < entryCount; entry++) {
                int packed = in.read();
                facing = (short) (packed >> 5);
                int entryArea = packed & 31;
                int entryStage = in.read();
                spawnX = in.read() * 16;
                spawnY = in.read() * 16;
                if (entryArea == areaId && entryStage == stage) {
                    break;
                }
            }
            // The view starts 32 pixels up and left of the spawn point, clamped to the map. For
            // example, spawn 160 with maxX 240 on a 128-wide screen gives viewX 128.
            viewX = (short) (spawnX - 16 * 2);
            if (viewX < minX) {
                viewX = (short) minX;
            }
            if (viewX > maxX - getWidth() + 16) {
                viewX = (short) (maxX - getWidth() + 16);
            }
            viewY = (short) (spawnY - 16 * 2);
            if (viewY < minY) {
                viewY = (short) minY;
            }
            if (viewY > maxY - getHeight() + 16) {
                viewY = (short) (maxY - getHeight() + 16);
            }
            in.skip((entryCount - 1 - entry) * 4);
            int cellCount = in.read();
            cellEvents = new byte[cellCount][];
            for (int index = 0; index < cellCount; index++) {
                int length = in.read();
                cellEvents[index] = new byte[length];
                in.read(cellEvents[index], 0, length);
            }
            // Item records: a 2-byte text id, a price of a * 1024 + b * 4 (bytes 2 and 30 give
            // 2168), then two stat bytes.
            int itemCount = in.read();
            itemIds = new short[itemCount];
            itemPrices = new int[itemCount];
            itemStats = new byte[2 * itemCount];
            for (int index = 0; index < itemCount; index++) {
                itemIds[index] = (short) (in.read() * 256 + in.read());
                itemPrices[index] = in.read() * 1024 + (in.read()) * 4; // price
                itemStats[index * 2] = (byte) in.read();
                itemStats[index * 2 + 1] = (byte) in.read();
            }
            int frameCount = in.read();
            frameWidths = new short[frameCount];
            frameHeights = new short[frameCount];
            for (int index = 0; index < frameCount; index++) {
                frameWidths[index] = (short) (in.read());
                frameHeights[index] = (short) (in.read());
            }

            // Monster records: a 2-byte name text id, category * 100 + level, and a 2-byte packed
            // image id.
            int monsterCount = in.read();
            imageIds = new short[monsterCount];
            monsterInfo = new short[monsterCount];
            nameIds = new short[monsterCount];
            for (int index = 0; index < monsterCount; index++) {
                nameIds[index] = (short) (in.read() * 256 + in.read()); // nameId
                monsterInfo[index] = (short) (in.read());
                imageIds[index] = (short) (in.read() * 256 + in.read()); // imageId
            }

            spriteCount = 0;
            byte[] iconTypes = new byte[]{-4, -5, 127, -1};
            // Reading stops at the first failure but keeps the objects read so far.
            try {
                // Objects use two run-lengths: a stage byte with a count, and a first id with a
                // count, so ids within a run are consecutive. Each object has a type and flags, a
                // sprite byte and tile position when flag 2 is set, then a payload that depends on
                // the type.
                int count = in.read() * 256 + in.read();
                objectCount = 0;
                byte objectStage = 0;
                int stageLeft = 0;
                int idLeft = 0;
                int nextId = 0;
                for (int index = 0; index < count; index++) {
                    if (stageLeft == 0) {
                        objectStage = (byte) in.read();
                        stageLeft = in.read();
                    }
                    stageLeft--;
                    if (idLeft == 0) {
                        nextId = in.read();
                        idLeft = in.read();
                    }
                    idLeft--;
                    byte[] object = new byte[27];
                    object[2] = (byte) (nextId++);
                    object[3] = objectStage;
                    object[4] = (byte) in.read();
                    object[5] = (byte) in.read();
                    if ((object[5] & 2) != 0) {
                        object[6] = (byte) (in.read());
                        object[9] = (byte) (in.read());
                        object[10] = (byte) (in.read());
                    }
                    object[0] = -1;
                    object[1] = -1;
                    // Battles store the monster, gold in tens and the drop count, then all drop
                    // counts followed by all drop slots. These are placed interleaved from byte 14
                    // as slot, count.
                    if (object[4] == 3) {
                        object[11] = (byte) (in.read());
                        object[12] = (byte) (in.read());
                        object[13] = (byte) (in.read());
                        for (int row = 0; row < object[13]; row++) {
                            object[13 + row * 2 + 2] = (byte) (in.read());
                        }
                        for (int row = 0; row < object[13]; row++) {
                            object[13 + row * 2 + 1] = (byte) (in.read());
                        }
                    }
                    if (object[4] == 12) {
                    }
                    if (object[4] == 21) {
                        object[11] = (byte) (in.read());
                    }
                    if (object[4] == 16) {
                        object[11] = (byte) (in.read());
                    }
                    // Dialogs: the icon byte's top 2 bits pick the sheet via iconTypes (-1 means
                    // none) and its low 6 bits the frame; the text id goes to byte 16.
                    if (object[4] == 2) {
                        object[15] = 1;
                        int icon = in.read();
                        object[16] = (byte) (in.read());
                        object[13] = iconTypes[icon >> 6];
                        object[14] = (byte) (icon & 63);
                    }
                    if (object[4] == 4) {
                        object[13] = (byte) (in.read());
                        object[11] = (byte) (in.read());
                        object[12] = (byte) (in.read());
                    }
                    // Treasure and shop payloads start with a count in byte 11. Treasures then
                    // hold amounts and slots interleaved like battle drops; shops hold a plain
                    // list of item slots.
                    if (object[4] == 5) {
                        object[11] = (byte) (in.read());
                        for (int row = 0; row < object[11]; row++) {
                            object[11 + row * 2 + 2] = (byte) (in.read());
                        }
                        for (int row = 0; row < object[11]; row++) {
                            object[11 + row * 2 + 1] = (byte) (in.read());
                        }
                    }
                    if (object[4] == 15) {
                        object[11] = (byte) (in.read());
                        for (int row = 0; row < object[11]; row++) {
                            object[11 + row + 1] = (byte) (in.read());
                        }
                    }
                    if (object[4] == 17) {
                        object[11] = (byte) (in.read());
                    }
                    // Switch events store a count-and-mask byte, then all stages, then all ids,
                    // interleaved from byte 12 as id, stage.
                    if (object[4] == 19) {
                        object[11] = (byte) (in.read());
                        for (int row = 0; row < (object[11] & 7); row++) {
                            object[12 + row * 2 + 1] = (byte) (in.read());
                        }
                        for (int row = 0; row < (object[11] & 7); row++) {
                            object[12 + row * 2] = (byte) (in.read());
                        }
                    }
                    if (object[3] == stage || (object[3] & 0xf0) == 0xf0) {
                        objects[objectCount] = object;
                        objectCount++;
                    }
                }
                in.close();
            } catch (Exception e) {
            }
            // Objects hidden earlier, on any visit, come back hidden.
            for (int index = 0; index < objectCount; index++) {
                for (int row = 0; row < doneCount; row++) {
                    short key = (short) ((objects[index][2] & 255) + (objects[index][3] & 255) * 256);
                    if (doneIds[row] == key) {
                        objects[index][5] |= 8;
                        break;
                    }
                }
            }
            System.gc();

            // /ojm: the selected map's header gives its two line sizes, a checksum, its base tile
            // and the tile list used by isWalkable.
            InputStream mapIn = getClass().getResourceAsStream("/ojm");
            mapIn.read();
            mapIn.read();
            mapIn.read();
            int mapCount = mapIn.read();
            mapIn.read();

            // The skip distance adds the two-byte size entries (each less one) of the maps before
            // mapNumber.
            int offset = 2 * mapCount;
            for (int index = 0; index < mapNumber; index++) {
                offset += mapIn.read() * 256 + mapIn.read() - 1;
            }
            offset++;
            mapIn.skip(offset);
            int columnCount = mapIn.read();
            int rowCount = mapIn.read();
            checksum = mapIn.read() * 65536 + mapIn.read() * 256 + mapIn.read();
            byte baseTile = (byte) mapIn.read();

            walkableTiles = new byte[mapIn.read()];
            mapIn.read(walkableTiles);
            for (int index = 0; index < walkableTiles.length; index++) {
                // Where the area defines an underlay, list entries naming the map's base tile are
                // replaced by it; otherwise the base tile becomes the underlay.
                if (walkableTiles[index] == (baseTile & 127) && underlayTile != -1) {
                    walkableTiles[index] = (byte) (underlayTile & 127);
                }
            }
            if (underlayTile == -1) {
                underlayTile = baseTile;
            }
            mapIn.read();
            mapIn.read();

            // Layout bits 0-1 give the line orientation: 0 rows left to right, 3 rows mirrored, 1
            // and 2 columns in two opposite orders. Bit 2 mirrors each line, so cells holding 127
            // in the second half copy their counterpart from the first half.
            int layout = mapIn.read();
            int startRow = minY / 16;
            int startCol = minX / 16;
            int endRow = maxY / 16;
            int endCol = maxX / 16;

            // Only the window between minX..maxX and minY..maxY is kept; for example, bounds of 0
            // and 240 give 16 columns.
            mapWidth = (short) (endCol - startCol + 1);
            mapHeight = (short) (endRow - startRow + 1);
            tileMap = new byte[mapWidth * mapHeight];
            int lineCount;
            int lineLength;
            if ((layout & 3) != 1 && (layout & 3) != 2) {
                lineCount = rowCount;
                lineLength = columnCount;
            } else {
                lineCount = columnCount;
                lineLength = rowCount;
            }
            byte[] line = new byte[lineLength];
            for (int row = 0; row < lineCount; row++) {
                mapIn.read(line);
                if ((layout & 4) > 0) {
                    for (int col = 0; col < lineLength / 2; col++) {
                        if ((line[lineLength - 1 - col] & 0xff) == 127) {
                            line[lineLength - 1 - col] = line[col];
                        }
                    }
                }
                if ((layout & 3) == 0 && row >= startRow && row <= endRow) {
                    for (int col = startCol; col <= endCol; col++) {
                        tileMap[(col - startCol) + (row - startRow) * mapWidth] = line[col];
                    }
                }
                if ((layout & 3) == 3 && row >= startRow && row <= endRow) {
                    for (int col = startCol; col <= endCol; col++) {
                        tileMap[(col - startCol) + (row - startRow) * mapWidth] = line[lineLength - 1 - col];
                    }
                }
                if ((layout & 3) == 1 && row >= startCol && row <= endCol) {
                    for (int col = startRow; col <= endRow; col++) {
                        tileMap[(row - startCol) + (col - startRow) * mapWidth] = line[lineLength - 1 - col];
                    }
                }
                if ((layout & 3) == 2 && lineCount - 1 - row >= startCol && lineCount - 1 - row <= endCol) {
                    for (int col = startRow; col <= endRow; col++) {
                        tileMap[(lineCount - 1 - row - startCol) + (col - startRow) * mapWidth] = line[col];
                    }
                }
            }

            mapIn.close();

            System.gc();

            loadText();
        } catch (Exception e) {
        }
        // Stage 0 moves in whole 16-pixel tiles with a one-tile body. Other stages use a 16 by 32
        // sprite whose 12 by 12 collision box starts 2 right and 18 down, moving half a tile per
        // key.
        if (stageIndex == 0) {
            hitWidth = 16;
            hitHeight = 16;
            hitOffsetX = 0;
            hitOffsetY = 0;
            bodyWidth = 16;
            bodyHeight = 16;
            moveStep = 16;
        } else {
            hitWidth = 16;
            hitHeight = 32;
            hitOffsetX = 2;
            hitOffsetY = 18;
            bodyWidth = 12;
            bodyHeight = 12;
            moveStep = 8;
        }
    }

    /**
     * Reads /ojd and rebuilds texts for the current stage: strings owned by the stage are decoded,
     * strings of other stages are cleared, and global ones (high nibble 0xf0) are kept. Except on
     * stage 240, the last 80 strings are not read.
     */
    public final void loadText() {
        byte[] raw = new byte[514];
        byte[] utf8 = new byte[1000];
        int sum = 0;
        try {
            InputStream in = getClass().getResourceAsStream("/ojd");
            in.read();
            in.read();
            in.read();
            // After the count come one owner byte and one length in characters per string, then
            // blocks of strings, each headed by a first id and a block size.
            int count = in.read() * 256 + in.read();
            byte[] owners = new byte[count];
            byte[] lengths = new byte[count];
            if (stage != 240) {
                count -= 80;
            }
            in.read(owners);
            in.read(lengths);
            int blockSize;
            for (int row = 0; row < count; row += blockSize) {
                int firstId = in.read() * 256 + in.read();
                blockSize = in.read();
                for (int col = 0; col < blockSize; col++) {
                    int length = 0;
                    // raw holds 514 bytes, so a string may have at most 257 characters.
                    in.read(raw, 0, 2 * (lengths[row + col] & 0xff));
                    // Each character is stored as two bytes XOR 0x80 and re-encoded here as UTF-8.
                    for (int index = 0; index < (lengths[row + col] & 0xff); index++) {
                        // sum adds the raw bytes before unmasking; it is kept as textChecksum only
                        // on stage 240.
                        sum += (raw[index * 2 + 0] & 0xff) + (raw[index * 2 + 1] & 0xff);
                        raw[index * 2 + 0] ^= 128;
                        raw[index * 2 + 1] ^= 128;

                        if (raw[index * 2 + 1] == (byte) 0) {
                            utf8[length++] = raw[index * 2];

                        } else {
                            // A character with a non-zero high byte becomes three UTF-8 bytes; for
                            // example, low 0x2D and high 0x4E (U+4E2D) give E4 B8 AD. A zero high
                            // byte means the low byte is copied as one byte.
                            utf8[length++] = (byte) (224 | ((raw[index * 2 + 1] >> 4) & 15));
                            utf8[length++] = (byte) (128 | ((raw[index * 2 + 1] << 2) & 60) | ((raw[index * 2] >> 6) & 3));
                            utf8[length++] = (byte) (128 | (raw[index * 2] & 63));
                        }
                    }
                    utf8[length] = (byte) 0;
                    if ((owners[row + col] & 255) == stage) {
                        texts[firstId + col] = new String(utf8, 0, length, "UTF-8");
                    } else {
                        if ((owners[row + col] & 0xf0) != 0xf0) {
                            texts[firstId + col] = null;
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        if (stage == 240) {
            textChecksum = sum;
        }
    }

    /**
     * Slices the tile sheet (image 1 of bank 6) into 16 by 16 images, row by row, rounding partial
     * edges up; with an 8-tile-wide sheet, tile 11 is column 3, row 1. The sheet is dropped
     * afterwards to free memory.
     */
    public static final void loadTiles() {
        tileSheet = GameMidlet.patchResource(6, 1);
        int cols = (tileSheet.getWidth() + 16 - 1) / 16;
        int rows = (tileSheet.getHeight() + 16 - 1) / 16;
        tiles = new Image[cols * rows];
        for (int index = 0; index < cols * rows; index++) {
            tiles[index] = DirectUtils.createImage(16, 16, 0);
            tiles[index].getGraphics().drawImage(tileSheet, -(index % cols) * 16, -(index / cols) * 16, 20);
        }
        tileSheet = null;
    }

    /**
     * Sets stage and area before loading, since loadArea filters by them, then rebuilds the sprite
     * list and puts the player on the spawn point. It queues no arrival events; callers follow it
     * with triggerCell.
     */
    public final void enterMap(int areaId, int stage) {
        this.stage = (short) stage;
        this.areaId = (short) areaId;
        loadArea((short) stage);
        updateObjects();
        playerX = (short) spawnX;
        playerY = (short) spawnY;
    }

    /**
     * True when the map cell at pixel x, y is one of walkableTiles, with 127 read as the underlay.
     * For example, x 37, y 50 with minX and minY 0 checks column 2, row 3. Outside the map it is
     * always false, which tryStep treats as blocked.
     */
    public final boolean isWalkable(int x, int y) {
        if (x >= minX && x < maxX + 16 && y >= minY && y < maxY + 16) {
            byte tile = tileMap[mapWidth * ((y - minY) / 16) + ((x - minX) / 16)];
            if ((tile & 127) == 127) {
                tile = underlayTile;
            }
            for (short index = 0; index < walkableTiles.length; index++) {
                if ((tile & 127) == walkableTiles[index]) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves the view one pixel at a time until the player is at least 32 pixels from each edge
     * (the right and bottom margins also include the sprite size), clamped to the map. Returns
     * true and requests a redraw if the view moved; a player 20 pixels from the left edge shifts
     * the view 12 left unless it is already at minX.
     */
    public final boolean scrollView(int playerX, int playerY, int hitWidth, int hitHeight) {
        boolean moved = false;
        short oldViewX = viewX;
        int newViewX = oldViewX;
        short oldViewY = viewY;
        int newViewY = oldViewY;
        while (playerX - newViewX < 16 * 2 && newViewX > minX) {
            newViewX--;
            moved = true;
        }
        while (playerX - newViewX > getWidth() - 16 * 2 - hitWidth && newViewX < maxX - getWidth() + 16) {
            newViewX++;
            moved = true;
        }
        while (playerY - newViewY < 16 * 2 && newViewY > minY) {
            newViewY--;
            moved = true;
        }
        while (playerY - newViewY > getHeight() - 16 * 2 - hitHeight && newViewY < maxY - getHeight() + 16) {
            newViewY++;
            moved = true;
        }
        viewX += newViewX - oldViewX;
        viewY += newViewY - oldViewY;
        if (moved) {
            needsRedraw = true;
        }
        return moved;
    }

    /**
     * Resets both members for a new game from their current levels: HP 75L² + 15L and MP 90L² +
     * 15L, for example 90 and 105 at level 1. Then it gives starting money, weapon, items and
     * skills, and forgets the hidden objects and the partner of a game played before.
     */
    public final void initParty() {
        for (int index = 0; index < 2; index++) {
            maxHp[index] = hp[index] = 75 * level[index] * level[index] + 15 * level[index];
            maxMp[index] = mp[index] = 90 * level[index] * level[index] + 15 * level[index];
            expProgress[index] = 0;
            experience[index] = 0;
            equipment[index][0] = -1;
            equipment[index][1] = -1;
            equipment[index][2] = -1;
            defenseBonus[index] = 0;
            attackBonus[index] = 0;
            learnedCount[index] = 0;
        }
        for (int index = 0; index < inventoryCounts.length; index++) {
            inventoryCounts[index] = 0;
        }
        gold = 1000;
        equipment[0][0] = 18;
        attackBonus[0] = 5;
        inventoryCounts[0] = 12;
        inventoryCounts[3] = 10;
        inventoryCounts[7 * 4 + 1] = 1;
        learnedSkills[0][learnedCount[0]++] = skillStrike;
        learnedSkills[0][learnedCount[0]++] = skillHeal;
        if (level[0] > 10) {
            learnedSkills[0][learnedCount[0]++] = skillPierce;
        }
        if (level[1] > 13) {
            learnedSkills[1][learnedCount[1]++] = skillHeal;
        }
        battleWins = 0;
        playTime = 0;
        treasureCount = 0;
        doneCount = 0;
        partySize = 1;
        statusTab = 0;
        frameDelay = 150;
    }

    /**
     * Turns a direction key into a step of moveStep pixels. Returns 0 when a trigger at the new
     * spot fired (the player stays and an event takes over), else 2. Confirm keys and
     * non-direction keys return 2 at once.
     */
    public final byte moveByKey(int key) {
        if (key == -6 || key == Canvas.KEY_NUM9) {
            return 2;
        }
        int action = getGameAction(key);
        short newX = playerX;
        short newY = playerY;
        if (Canvas.UP == action) {
            facing = 3;
            newY -= moveStep;
        } else if (Canvas.DOWN == action) {
            facing = 0;
            newY += moveStep;
        } else if (Canvas.LEFT == action) {
            facing = 1;
            newX -= moveStep;
        } else if (Canvas.RIGHT == action) {
            facing = 2;
            newX += moveStep;
        } else {
            return 2;
        }
        animToggle = (short) (1 - animToggle);
        byte result = 0;
        if (!fireTriggersAt(facing, newX, newY)) {
            result |= 2;
            // Every 32nd tryStep call returning true re-arms all triggers.
            if (tryStep(newX, newY)) {
                stuckCount++;
                if (stuckCount >= 32) {
                    resetObjects();
                    stuckCount = 0;
                }
            }
            scrollView(playerX, playerY, hitWidth, hitHeight);
        }
        needsRedraw = true;
        return result;
    }

    /**
     * Checks triggers for the collision box placed at x, y.
     */
    public final boolean fireTriggersAt(int facing, int x, int y) {
        return fireTriggers(facing, (short) (x + hitOffsetX), (short) (y + hitOffsetY), bodyWidth, bodyHeight);
    }

    /**
     * Stage 0 uses a fixed sprite. Elsewhere the walking frame is facing * 2 + animToggle from the
     * sheet; facing 1, for example, alternates frames 2 and 3.
     */
    public final void drawPlayer(Graphics graphics) {
        Image image;
        int offsetY;
        if (stage == 0) {
            image = GameMidlet.playerSprite;
            offsetY = 0;
        } else {
            image = getIcon(-5, facing * 2 + animToggle);
            offsetY = iconYOffset(-5, facing * 2 + animToggle);
        }
        int drawX = playerX - viewX;
        int drawY = playerY - viewY;
        graphics.setClip(drawX, drawY, hitWidth, hitHeight);
        graphics.drawImage(image, drawX, drawY + offsetY, 20);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    // Moves the player; when blocked, tries to slide sideways around the obstacle.
    public final boolean tryStep(short newX, short newY) {
        int bodyX = newX + hitOffsetX;
        int bodyY = newY + hitOffsetY;
        int firstX;
        int firstY;
        int secondX;
        int secondY;
        short slideX;
        short slideY;
        int slideFacing;
        // The two corners on the leading edge of the move are tested. A blocked horizontal move
        // slides vertically, and a blocked vertical move slides horizontally, by moveStep.
        if (newX - playerX < 0) {
            firstX = bodyX;
            firstY = bodyY;
            secondX = firstX;
            secondY = firstY + bodyHeight - 1;
            slideX = 0;
            slideY = moveStep;
            slideFacing = 0;
        } else if (newY - playerY < 0) {
            firstX = bodyX;
            firstY = bodyY;
            secondX = firstX + bodyWidth - 1;
            secondY = firstY;
            slideY = 0;
            slideX = moveStep;
            slideFacing = 2;
        } else if (newX - playerX > 0) {
            firstX = bodyX + bodyWidth - 1;
            firstY = bodyY;
            secondX = firstX;
            secondY = firstY + bodyHeight - 1;
            slideX = 0;
            slideY = moveStep;
            slideFacing = 0;
        } else {
            // With no movement at all there is no step.
            if (newY - playerY <= 0) {
                return false;
            }
            firstX = bodyX;
            firstY = bodyY + bodyHeight - 1;
            secondX = firstX + bodyWidth - 1;
            secondY = firstY;
            slideY = 0;
            slideX = moveStep;
            slideFacing = 2;
        }
        // Both corners must test true; otherwise the step is blocked and, if sliding is allowed, a
        // side step is tried.
        if (!isWalkable(firstX, firstY) || !isWalkable(secondX, secondY)) {
            if (!canSlide) {
                return true;
            }
            int stepX = slideX;
            int stepY = slideY;
            // Slides go down or right first. When bounceDirection is set they go up or left, and
            // slideFacing ^ 3 turns 0 into 3 and 2 into 1.
            if (bounceDirection) {
                stepX = -slideX;
                stepY = -slideY;
                slideFacing ^= 3;
            }
            // The slide fails if either far corner in the slide direction tests false or a trigger
            // fires there. bounceDirection then flips so the next press tries the other way, and
            // true is returned.
            if (!isWalkable(playerX + hitOffsetX + (slideX == 0 ? 0 : slideX - 1) + stepX, playerY + hitOffsetY + (slideY == 0 ? 0 : slideY - 1) + stepY)
                    || !isWalkable(playerX + hitOffsetX + stepX, playerY + hitOffsetY + stepY)
                    || fireTriggersAt(slideFacing, playerX + stepX, playerY + stepY)) {
                bounceDirection = !bounceDirection;
                return true;
            }
            newX = (short) (playerX + stepX);
            newY = (short) (playerY + stepY);
            facing = (short) slideFacing;
        }
        boolean moved = false;
        // The new position must keep the sprite inside the map window; each axis is committed on
        // its own.
        if (newX >= minX && newX + hitWidth <= minX + mapWidth * 16 && newX != playerX) {
            moved = true;
            playerX = newX;
        }
        if (newY >= minY && newY + hitHeight <= minY + mapHeight * 16 && newY != playerY) {
            moved = true;
            playerY = newY;
        }
        return moved;
    }

    /**
     * Enemy HP from the monster level L = monsterInfo % 100: 75L² - 49L - 2131, for example 4879 at
     * level 10.
     */
    public final int monsterHp(short monster) {
        int monsterLevel = monsterInfo[monster] % 100;
        return 75 * monsterLevel * monsterLevel - 49 * monsterLevel - 2131;
    }

    /**
     * Damage the active member deals to a monster, before the random roll.
     */
    public final int calcDamage(short monster, short skill) {
        int monsterLevel = monsterInfo[monster] % 100;
        // Plain attacks scale with the member's level and attackBonus; level 10 with bonus 5 gives
        // (110 + 200 + 550) * 105 / 100 = 903.
        int damage = (level[activeMember] * level[activeMember] * 11 / 10 + 20 * level[activeMember] + 550) * (100 + attackBonus[activeMember]) / 100;
        byte[] strongWeapons = new byte[]{28, 21, 23, 22, 24};
        byte[] weakWeapons = new byte[]{23, 22, 21, 24, 28};
        // On stages 20 to 24, once object -12 is hidden, one weapon per stage doubles the damage
        // and another cuts it to a tenth.
        if (stage >= 20 && stage <= 24 && (findObject((byte) -12)[5] & 8) != 0) {
            if (equipment[activeMember][0] == strongWeapons[stage - 20]) {
                damage *= 2;
            }
            if (equipment[activeMember][0] == weakWeapons[stage - 20]) {
                damage /= 10;
            }
        }
        // Skill formulas replace the base damage and use member 0's level capped per skill. Sweep
        // is the exception: it uses member 1's level and is capped at 6758.
        int cappedLevel = level[0];
        if (skill < skillLevelCap.length && cappedLevel > skillLevelCap[skill]) {
            cappedLevel = skillLevelCap[skill];
        }
        // For example, Strike at level 10 gives (700 + 300) * 3 / 2 = 1500.
        if (skill == skillStrike) {
            damage = ((7 * cappedLevel * cappedLevel + 300)) * 3 / 2;
        } else if (skill == skillPierce) {
            damage = ((8 * cappedLevel * cappedLevel + 8 * cappedLevel + 450)) * 3 / 2;
        } else if (skill == skillBurst) {
            damage = ((8 * cappedLevel * cappedLevel + 15 * cappedLevel + 650)) * 3 / 2;
        } else if (skill == skillSweep) {
            damage = 8 * level[1] * level[1] + 25 * level[1] + 700;
            if (damage > 6758) {
                damage = 6758;
            }
        } else if (skill == skillFinish) {
            damage = ((7 * cappedLevel * cappedLevel + 30 * cappedLevel + 1600)) * 3 / 2;
        }
        // Each level the member is above the monster adds 10%; if the factor falls below 20%, it
        // becomes 15%. Member 1's factor is further scaled by (135 - 2 * level) / 100.
        int factor = 100 + (level[activeMember] - monsterLevel) * 10;
        if (factor < 20) {
            factor = 15;
        }
        if (activeMember == 1) {
            factor = factor * (135 - level[activeMember] * 2) / 100;
        }
        damage = damage * factor / 100;
        // Category 2 monsters take 66%. Skills add magicBonus percent; plain attacks (99) do not.
        if (monsterInfo[monster] / 100 == 2) {
            damage = damage * 66 / 100;
        }
        if (skill <= skillFinish) {
            damage += damage * magicBonus[activeMember] / 100;
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage;
    }

    /**
     * MP cost of a skill for a member, with the level capped per skill. For example, Strike at
     * level 10 costs (700 + 340 + 200) * 3 / 2 = 1860, and Heal at level 12 costs 3500.
     */
    public final int skillCost(int member, short skill) {
        int cappedLevel = level[member];
        if (cappedLevel > skillLevelCap[skill]) {
            cappedLevel = skillLevelCap[skill];
        }
        if (skill == skillStrike) {
            return ((7 * cappedLevel * cappedLevel + 34 * cappedLevel + 200)) * 3 / 2;
        }
        if (skill == skillPierce) {
            return ((9 * cappedLevel * cappedLevel + 13 * cappedLevel + 600)) * 3 / 2;
        }
        if (skill == skillBurst) {
            return ((8 * cappedLevel * cappedLevel + 40 * cappedLevel + 800)) * 3 / 2;
        }
        if (skill == skillSweep) {
            return ((7 * cappedLevel * cappedLevel + 56 * cappedLevel + 700)) * 3 / 2;
        }
        if (skill == skillFinish) {
            return ((7 * cappedLevel * cappedLevel + 60 * cappedLevel + 1400)) * 3 / 2;
        }
        if (skill == skillHeal) {
            return 2500 + (cappedLevel - 10) * 500;
        }
        return 0;
    }

    /**
     * Damage a monster deals to a member, before the roll: 29L² - 478L + 2814, raised 10% per
     * level the monster is above the member (with the same floor rule as calcDamage), reduced by
     * defenseBonus percent, and multiplied by 166% for category 1. Level 10 against level 10 with
     * defense 20 gives 934 * 80 / 100 = 747.
     */
    public final int calcHit(short monster, short skill, int member) {
        int monsterLevel = monsterInfo[monster] % 100;
        int damage = monsterLevel * monsterLevel * 29 - monsterLevel * 478 + 2814;
        int factor = 100 + (monsterLevel - level[member]) * 10;
        if (factor < 20) {
            factor = 15;
        }
        damage = damage * (factor * (100 - defenseBonus[member]) / 100) / 100;
        if (monsterInfo[monster] / 100 == 1) {
            damage = damage * 166 / 100;
        }
        return damage;
    }

    /**
     * Experience for a defeated monster, added to rewardExp. The base L² * 4380 grows 10% per
     * monster level in integer steps and is divided by 10000, so level 5 gives 17.
     */
    public final int expReward(short monster) {
        int monsterLevel = monsterInfo[monster] % 100;
        int scale = 10 * 100;
        int reward = (monsterLevel * monsterLevel * 3 * 1460);
        for (int index = 0; index < monsterLevel; index++) {
            reward = reward * 11 / 10;
        }
        reward /= 10000;
        // Each level member 0 is above the monster removes 12%, and each level of member 1 removes
        // 1.5%; levels below add the same. The result never drops below 0.1%.
        scale -= (level[0] - monsterLevel) * 120 + (level[1] - monsterLevel) * 15;
        if (scale <= 0) {
            scale = 1;
        }
        return reward * scale / 1000;
    }

    /**
     * Raises max HP and MP by the difference between the level curves; the level itself is left to
     * the caller. Going from 5 to 6 adds 840 HP, and member 1 gets 10% more.
     */
    public final void levelUp(int newLevel, int index) {
        int hpGain = 75 * newLevel * newLevel + 15 * newLevel - 75 * level[index] * level[index] - 15 * level[index];
        int mpGain = 90 * newLevel * newLevel + 15 * newLevel - 90 * level[index] * level[index] - 15 * level[index];
        if (index == 1) {
            maxHp[index] += hpGain * 11 / 10;
            maxMp[index] += mpGain * 11 / 10;
        } else {
            maxHp[index] += hpGain;
            maxMp[index] += mpGain;
        }
    }

    /**
     * Adds experience and returns the message. At most one level is gained per call, since
     * leftover progress of a full threshold or more is reset to 1.
     */
    public final String gainExp(int exp, int index) {
        experience[index] += exp;
        // Progress gets 3 extra points per award.
        expProgress[index] += exp + 3;
        String message = characterNames[index] + "获得" + exp + "点经验";
        int currentLevel = level[index];
        // The threshold for the next level is a cubic term times a growth factor compounded once
        // per two levels; for example, level 10 needs 694.
        int base = currentLevel * 6 * (100 * (currentLevel - 30) * (currentLevel - 20) * (currentLevel - 20) / 88 + 3000) / 100;
        int growth = 1000;
        for (int i = 1; i < currentLevel / 2; i++) {
            growth = growth * (190 + currentLevel) / 190;
        }
        int needed = base * (growth * currentLevel / 10 * (120 + currentLevel) / 100) / 1000;
        int next = level[index] + 1;
        if (expProgress[index] < needed) {
            return message;
        }
        expProgress[index] -= needed;
        if (expProgress[index] >= needed) {
            expProgress[index] = 1;
        }
        levelUp(next, index);
        hp[index] = maxHp[index];
        mp[index] = maxMp[index];
        message = message + "。" + characterNames[index] + "升为" + (next + MenuCanvas.levelOffset) + "级";
        // New skills are those whose learn level lies in (old, new]; member 1 reaching 14 learns
        // skill 2 from the entry -14.
        for (int k = 0; k < skillLearnLevels.length; k++) {
            int learnLevel = skillLearnLevels[k];
            if (index == 1) {
                learnLevel = -learnLevel;
            }
            if (learnLevel > level[index] && learnLevel <= next) {
                learnedSkills[index][learnedCount[index]] = (short) k;
                learnedCount[index]++;
                message = message + "，学会" + pickLine(texts[skillTextIds[k]], 1);
            }
        }
        level[index] = next;
        return message;
    }

    /**
     * Uses the item in slot item on member. Returns the HP or MP gain (bit 15 set for HP), -1 for
     * other effects or when out of stock, and -2 when the item belongs to another member.
     */
    public final short applyItem(short item, int member) {
        if (inventoryCounts[item] <= 0) {
            return -1;
        }
        // Bit 7 of the flags means a permanent raise of the stat in bits 5-6 (HP, MP, max HP, max
        // MP) by (bits 0-4) * 256 + amount. Otherwise bits 2-3 name the owner (3 means anyone),
        // bit 4 restores amount percent of the max, and without bit 4 the item is equipped in slot
        // bits 5-6, setting that bonus to amount.
        int flags = itemStats[item * 2] & 255;
        int amount = itemStats[item * 2 + 1] & 255;
        int[][] stats = new int[][]{hp, mp, maxHp, maxMp, attackBonus, defenseBonus, magicBonus};
        int stat = (flags & 96) >> 5;
        int gain;
        if ((flags & 128) != 0) {
            gain = (flags & 31) * 256 + amount;
            stats[stat][member] += gain;
        } else {
            int owner = (flags & 12) >> 2;
            if (owner != 3 && owner != member) {
                return -2;
            }
            if ((flags & 16) != 0) {
                // stat % 2 + 2 picks max HP for HP and max MP for MP; 50% of 2000 max HP gives
                // 1000.
                gain = stats[stat % 2 + 2][member] * amount / 100;
                stats[stat][member] += gain;
            } else {
                // The previously equipped item goes back to the inventory.
                if (equipment[member][stat] >= 0) {
                    inventoryCounts[equipment[member][stat]]++;
                }
                equipment[member][stat] = item;
                stat += 4;
                gain = amount;
                stats[stat][member] = amount;
                // Changing member 0's slot 1 item swaps the walking sheet.
                if (equipment[0][1] > 0) {
                    walkingSheet = GameMidlet.patchResource(4, frameTable[equipment[0][1] - 9]);
                }
            }
        }
        inventoryCounts[item]--;
        // HP and MP never exceed their maxima after any item.
        if (stats[0][member] > stats[2][member]) {
            stats[0][member] = stats[2][member];
        }
        if (stats[1][member] > stats[3][member]) {
            stats[1][member] = stats[3][member];
        }
        if (stat == 0) {
            gain |= 32768;
        }
        if (stat > 1) {
            return -1;
        }
        return (short) gain;
    }

    /**
     * Heals skillTarget by amount, but by no more than the missing HP, and sets bit 15 so the gain
     * is drawn as HP.
     */
    public final void applyHeal(int amount) {
        damageShown = (short) amount;
        if (damageShown > maxHp[skillTarget] - hp[skillTarget]) {
            damageShown = (short) (maxHp[skillTarget] - hp[skillTarget]);
        }
        hp[skillTarget] += damageShown;
        damageShown |= 32768;
    }

    public final boolean finishEvent(byte[] event) {
        // Dialog: once finished, it hides the linked object in byte 0 and, with flag 32, itself;
        // two specific dialogs also add the second member. Until it is finished, each call counts
        // one more page.
        if (event[4] == 2) {
            if ((event[5] & 1) != 0) {
                if (event[0] != -1) {
                    byte[] linked = findObject(event[0]);
                    if (null != linked) {
                        hideObject(linked);
                    }
                }
                if ((event[5] & 32) != 0) {
                    hideObject(event);
                }
                event[5] &= ~16;
                if ((event[2] == 10 && event[3] == 5) || (event[2] == 11 && event[3] == 3)) {
                    partySize = 2;
                }
                return true;
            }
            event[12]++;
        } else if (event[4] == 8) {
            // Menu: the choice is the entry's second pair byte, or 255 for cancel, and it goes to
            // the owner through useItem. A true result closes the menu; false keeps it open and
            // refreshes the shop list so counts and money stay current.
            if ((event[5] & 1) != 0) {
                short choice;
                if (cursor == 255) {
                    choice = 255;
                } else {
                    choice = event[11 + cursor * 2 + 2];
                }
                if (event[1] != -1) {
                    byte[] owner = findObject(event[1]);
                    if (useItem(choice, owner)) {
                        event[1] = -1;
                        needsRedraw = true;
                        return true;
                    }
                    event[5] &= ~1;
                    if (owner != null) {
                        if (owner[4] == 15) {
                            if (tradeMode == 1) {
                                sellCursor = cursor;
                                sellScroll = scrollOffset;
                                fillSellMenu(event, owner);
                            } else {
                                buyCursor = cursor;
                                buyScroll = scrollOffset;
                                fillItemMenu(event, owner);
                            }
                        }
                    }
                    return false;
                }
                return true;
            }
            return false;
        } else if (event[4] == 3) {
            // Battle end. Flag 64 together with a win starts a second phase: enemy HP doubled, the
            // next portrait frame, and state 1.
            if ((event[5] & 1) != 0) {
                if ((event[5] & 64) != 0) {
                    if (0 == cursor) {
                        event[5] &= ~65;
                        event[7] = 1;
                        enemyHp = monsterHp(event[11]) * 2;
                        memberFlags[0] &= ~1;
                        memberFlags[1] &= ~1;
                        portraitFrame++;
                        portraits[0] = GameMidlet.patchResource(8 + (portraitFrame >> 10), portraitFrame & 0xff);

                        return false;
                    }
                }
                event[5] &= ~16;
                portraits[0] = null;
                System.gc();
                String result = null;
                // Win: adds gold (byte 12 times 10) and drops, then splits rewardExp into
                // experience. The active member gets all of it and the other 4/5; a downed member
                // gets 4/5 of its share, and member 1 only 2/3 of its share. For example, 100 with
                // member 0 active gives 100 and 53.
                if (0 == cursor) {
                    String summary = "战斗胜利。";
                    battleWins++;
                    if (event[12] != 0 || event[13] != 0) {
                        summary += "得到 ";
                    }
                    if (event[12] != 0) {
                        summary += (event[12] & 255) * 10 + " 两银子";
                        gold += (event[12] & 255) * 10;
                        summary += "，";
                    }
                    for (int drop = 0; drop < event[13]; drop++) {
                        summary += event[13 + drop * 2 + 2] + " 个" + pickLine(texts[itemIds[event[13 + drop * 2 + 1]]], 1);
                        summary += "，";
                        inventoryCounts[event[13 + drop * 2 + 1]] += event[13 + drop * 2 + 2];
                    }
                    int[] shares = new int[2];
                    shares[activeMember] = rewardExp;
                    shares[1 - activeMember] = rewardExp * 4 / 5;

                    if (memberIds[0] == -1) {
                        shares[0] = shares[0] * 4 / 5;
                    }
                    if (memberIds[1] == -1) {
                        shares[1] = shares[1] * 4 / 5;
                    }
                    shares[1] = shares[1] * 2 / 3;
                    result = summary + gainExp(shares[0], 0);
                    if (partySize > 1) {
                        result += "，";
                        result += gainExp(shares[1], 1);
                    }
                    // Marks the trigger as fired so it does not start the battle again.
                    if (event[2] != -13) {
                        currentEvent[1] |= 1;
                    }
                    if ((event[5] & 32) != 0) {
                        hideObject(event);
                    }
                    // Certain battles, identified by id and stage, queue follow-up story objects.
                    if (event[2] == 1 && event[3] == 2) {
                        addEvent(findObject((byte) 6));
                        addEvent(findObject((byte) 5));
                        addEvent(findObject((byte) 4));
                        addEvent(findObject((byte) 3));
                        addEvent(findObject((byte) 2));
                    }
                    if (event[2] == 19 && event[3] == 8) {
                        addEvent(findObject((byte) 12));
                        addEvent(findObject((byte) 15));
                        addEvent(findObject((byte) 11));
                        addEvent(findObject((byte) 10));
                        addEvent(findObject((byte) 9));
                        addEvent(findObject((byte) 8));
                        addEvent(findObject((byte) 14));
                        addEvent(findObject((byte) 7));
                        addEvent(findObject((byte) 6));
                        addEvent(findObject((byte) 5));
                        addEvent(findObject((byte) 20));
                    }
                    if (event[3] == 18) {
                        addEvent(findObject((byte) 27));
                    }
                    if (event[2] == 42 && event[3] == 31) {
                        addEvent(findObject((byte) 66));
                        addEvent(findObject((byte) 65));
                        addEvent(findObject((byte) 43));
                        byte[] linked = findObject((byte) 63);
                        linked[1] = 43;
                        addEvent(linked);
                        linked = findObject((byte) 62);
                        linked[1] = 43;
                        addEvent(linked);
                        linked = findObject((byte) 55);
                        linked[1] = 43;
                        addEvent(linked);
                        linked = findObject((byte) 54);
                        linked[1] = 43;
                        addEvent(linked);
                        linked = findObject((byte) 53);
                        linked[1] = 43;
                        addEvent(linked);
                        addEvent(findObject((byte) 52));
                        addEvent(findObject((byte) 56));
                        addEvent(findObject((byte) 51));
                        addEvent(findObject((byte) 50));
                        addEvent(findObject((byte) 49));
                        addEvent(findObject((byte) 48));
                        addEvent(findObject((byte) 47));
                        addEvent(findObject((byte) 46));
                        addEvent(findObject((byte) 45));

                        hideObject(findObject((byte) 37));
                        restoreObject(findObject((byte) 44));
                        optionCount = 3;
                        frameDelay = 150;
                    }
                }
                if (1 == cursor) {
                    result = "看来我还需要好好练功。";
                }
                if (2 == cursor) {
                    result = "师父教导我：三十六计走为上。";
                }
                // The payload is restored from the copy so the battle can run again with its
                // original values.
                for (int i = 11; i < 27; i++) {
                    event[i] = savedEvent[i];
                }
                if ((savedEvent[5] & 64) != 0) {
                    event[5] |= 64;
                }
                savedEvent = null;
                // The result text goes to texts[7] and is shown as a dialog; for object -13 the
                // dialog is owned by the status screen's id -5.
                byte[] message = new byte[27];
                setHeader(message, (byte) -5, (byte) 2);
                message[13] = -5;
                message[14] = 0;
                texts[7] = result;
                message[15] = 1;
                message[16] = 7;
                if (event[2] == -13) {
                    message[1] = -5;
                }
                addEvent(message);
                if (0 == cursor) {
                    if (event[2] == 3 && event[3] == 11) {
                        addEvent(findObject((byte) 2));
                    }
                    if (event[2] == 1) {
                        if (event[3] > 25 && event[3] < 30) {
                            addEvent(findObject((byte) 2));
                        }
                    }
                    if (event[3] == 15) {
                        int allHidden = 1;
                        for (byte index = 4; index < 8; index++) {
                            allHidden &= (findObject(index)[5] & 8) != 0 ? 1 : 0;
                        }
                        if (allHidden != 0) {
                            addEvent(findObject((byte) 2));
                        }
                    }
                }
                // Releases the battle images.
                GameMidlet.spriteImages[0] = null;
                GameMidlet.spriteImages[1] = null;
                GameMidlet.spriteImages[7] = null;
                GameMidlet.spriteImages[8] = null;
                GameMidlet.spriteImages[10] = null;
                System.gc();
                return true;
            } else {
                // A battle still in state 0 enters state 1, the first round.
                if (event[7] == 0) {
                    event[7] = 1;
                    for (int index = 0; index < 2; index++) {
                        memberFlags[index] = 0;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Applies a menu choice to the menu's owner. Returns true when the menu should close.
     */
    public final boolean useItem(short choice, byte[] owner) {
        // Battle: in the skill menu, a skill is chosen and its MP paid. In the item menu, the item
        // is used on the active member, returning to state 1 when applyItem gives -1 or -2.
        if (owner[4] == 3) {
            if (owner[7] == 7) {
                if (choice == 255) {
                    owner[7] = 1;
                } else {
                    selectedSkill = choice;
                    if (selectedSkill != 99) {
                        mp[activeMember] -= skillCost(activeMember, selectedSkill);
                    }
                    owner[7] = 6;
                    animStep = 0;
                }
            } else if (owner[7] == 12) {
                if (choice == 255) {
                    owner[7] = 1;
                } else {
                    damageShown = applyItem(choice, activeMember);
                    if (damageShown != -1 && damageShown != -2) {
                        animStep = 0;
                        skillTarget = activeMember;
                        owner[7] = 11;
                    } else {
                        owner[7] = 1;
                    }
                }
            } else if (owner[7] == 0) {
                return finishEvent(owner);
            }
            return true;
        }
        // Status screen: item 33 queues object -13, owned by this screen, instead of being used.
        // Other items are used on statusTab's member and reported in texts[7].
        if (owner[4] == 11) {
            if (choice == 255) { // Exit
                return true;
            }
            if (choice == 33) {
                byte[] linked = findObject((byte) -13);
                linked[1] = owner[2];
                addEvent(linked);
                return true;
            }
            if (applyItem(choice, statusTab) == -2) {
                texts[7] = "此物品无法使用！";
            } else {
                String itemName = pickLine(texts[itemIds[choice]], 1);

                texts[7] = "使用了一个" + itemName;
                if (choice > 5 && choice != 36) {
                    texts[7] = "装备" + itemName;
                }
            }
            // Re-runs the confirm key on the status screen so a fresh item menu with updated
            // counts opens beneath the message.
            handleKey(owner, Canvas.KEY_NUM5);

            byte[] message = new byte[27];
            setHeader(message, (byte) -5, (byte) 2);
            message[1] = -3;
            message[13] = -1;
            message[14] = -1;
            message[15] = 1;
            message[16] = 7;
            addEvent(message);
            return true;
        }
        // Shop: buying needs enough money, and selling pays half the price; an item priced 0
        // cannot be sold. The menu stays open after a trade, and cancel closes the shop.
        if (owner[4] == 15) {
            if (choice != 255) {
                if (tradeMode == 0) {
                    if (itemPrices[choice] > gold) {
                        texts[7] = "你的银两不够！";
                    } else {
                        texts[7] = "购买了一个" + pickLine(texts[itemIds[choice]], 1);
                        inventoryCounts[choice]++;
                        gold -= itemPrices[choice];
                    }
                } else {
                    if (itemPrices[choice] == 0) {
                        texts[7] = "此物品不能买卖！";
                    } else {
                        texts[7] = "卖出了一个" + pickLine(texts[itemIds[choice]], 1);
                        inventoryCounts[choice]--;
                        gold += itemPrices[choice] / 2;
                    }
                }
                byte[] message = new byte[27];
                setHeader(message, (byte) -5, (byte) 2);
                message[1] = -3;
                message[13] = -1;
                message[14] = -1;
                message[15] = 1;
                message[16] = 7;
                addEvent(message);

            } else {
                owner[5] |= 1;
                if ((owner[5] & 32) != 0) {
                    hideObject(owner);
                }
                return true;
            }
            return false;
        }
        // Any other owner is simply finished.
        owner[5] |= 1;
        finishEvent(owner);
        return false;
    }

    /**
     * Called after a member's attack. The enemy moves when every living member has acted;
     * otherwise the next member chooses. The battle with id 43 on stage 31 gives member 0 every
     * turn.
     */
    public final void nextTurn(byte[] event) {
        int member;
        for (member = 0; member < partySize; member++) {
            if (memberIds[member] != -1) {
                if ((memberFlags[member] & 1) == 0) {
                    break;
                }
            }
        }
        if (member == partySize) {
            event[7] = 5;
        } else {
            event[7] = 1;
            nextMember();
        }
        if (event[2] == 43 && event[3] == 31) {
            event[7] = 1;
            memberFlags[0] = 0;
        }
    }

    /**
     * Advances activeMember cyclically to the next living member; at least one member must be
     * alive.
     */
    public final void nextMember() {
        do {
            activeMember++;
            if (activeMember >= partySize) {
                activeMember = 0;
            }
        } while (memberIds[activeMember] == -1);
    }

    public final int countAlive() {
        int alive = 0;
        for (int index = 0; index < partySize; index++) {
            if (memberIds[index] != -1) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * Packs progress into one number: level[0] - 20 in 0..19, play time in 20-minute units up to
     * 199 times 20, battle wins / 20 up to 199 times 4000, and treasures / 7 up to 9 times 800000.
     * It then mixes in a constant, a salt and checkCode. Level 25, 2 hours, 45 wins and 10
     * treasures give 808125 before mixing.
     */
    public static final String buildCodeText() {
        long levelPart = GameMidlet.instance.gameEngine.level[0] - 20;
        if (levelPart < 0) {
            levelPart = 0;
        }
        if (levelPart > 19) {
            levelPart = 19;
        }

        int timePart = (int) (playTime / 1200000);
        if (timePart > 199) {
            timePart = 199;
        }

        long code = levelPart + timePart * 20;

        int winPart = battleWins / 20;
        if (winPart > 199) {
            winPart = 199;
        }

        code += winPart * 4000;
        int treasurePart = treasureCount / 7;
        if (treasurePart > 9) {
            treasurePart = 9;
        }

        code += treasurePart * 800000;
        code ^= 0xf0a5;

        // salt ranges from 3 to 57.
        int salt = GameMidlet.instance.gameEngine.level[0] * (checkCode >> 12) + treasureCount;
        salt = salt % 55 + 3;

        code += salt * 0x01010101;
        code += ((long) ((checkCode & 4095) ^ salt)) << 30;

        return MenuCanvas.infoText + "\r\n" + code + "\r\n \r\n请保存下来以便在\n傲世网络版中使用\r\n";
    }

    /**
     * Writes the game into record 1 of store "oj"; the field order must match loadGame exactly.
     * Only the first 3 equipment slots are stored. Returns false on any failure.
     */
    public final boolean saveGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("oj", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(areaId);
            out.writeShort(stage);
            out.writeShort(viewX);
            out.writeShort(viewY);
            out.writeLong(playTime);
            out.writeInt(battleWins);
            out.writeInt(treasureCount);
            out.writeByte(MenuCanvas.dKey);
            out.writeShort(MenuCanvas.levelOffset);

            out.writeByte(partySize);
            out.writeShort(playerX);
            out.writeShort(playerY);
            out.writeShort(facing);
            out.writeInt(gold);
            out.writeInt(checkCode);

            for (int index = 0; index < 2; index++) {
                out.writeInt(maxHp[index]);
                out.writeInt(hp[index]);
                out.writeInt(maxMp[index]);
                out.writeInt(mp[index]);
                out.writeInt(level[index]);
                out.writeInt(spareStat[index]);
                out.writeInt(experience[index]);
                out.writeInt(expProgress[index]);

                for (int row = 0; row < 3; row++) {
                    out.writeShort(equipment[index][row]);
                }

                out.writeShort(attackBonus[index]);
                out.writeShort(defenseBonus[index]);
                out.writeShort(magicBonus[index]);
                out.writeShort(learnedCount[index]);
                for (short k = 0; k < learnedCount[index]; k++) {
                    out.writeShort(learnedSkills[index][k]);
                }
            }
            for (int index = 0; index < inventoryCounts.length; index++) {
                out.writeShort(inventoryCounts[index]);
            }
            out.writeShort(doneCount);
            for (short k = 0; k < doneCount; k++) {
                out.writeShort(doneIds[k]);
            }

            bytes.flush();
            byte[] record = bytes.toByteArray();
            // An empty store gets its first record added; after that, record 1 is overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            bytes.close();
            out.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Reads record 1 in the order saveGame wrote it. Returns false on any failure, possibly after
     * some fields have already been changed.
     */
    public final boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("oj", true);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            areaId = in.readShort();
            stage = in.readShort();
            viewX = in.readShort();
            viewY = in.readShort();
            playTime = in.readLong();
            battleWins = in.readInt();
            treasureCount = in.readInt();
            MenuCanvas.dKey = in.readByte();
            MenuCanvas.levelOffset = in.readShort();

            partySize = in.readByte();
            if (partySize == 1) {
                statusTab = 0;
            }
            playerX = in.readShort();
            playerY = in.readShort();
            facing = in.readShort();
            gold = in.readInt();
            checkCode = in.readInt();

            for (int index = 0; index < 2; index++) {
                maxHp[index] = in.readInt();
                hp[index] = in.readInt();
                maxMp[index] = in.readInt();
                mp[index] = in.readInt();
                level[index] = in.readInt();
                spareStat[index] = in.readInt();
                experience[index] = in.readInt();
                expProgress[index] = in.readInt();

                for (int row = 0; row < 3; row++) {
                    equipment[index][row] = in.readShort();
                }
                if (equipment[0][1] > 0) {
                    walkingSheet = GameMidlet.patchResource(4, frameTable[equipment[0][1] - 9]);
                }

                attackBonus[index] = in.readShort();
                defenseBonus[index] = in.readShort();
                magicBonus[index] = in.readShort();
                learnedCount[index] = in.readShort();
                for (int row = 0; row < learnedCount[index]; row++) {
                    learnedSkills[index][row] = in.readShort();
                }
            }
            for (int index = 0; index < inventoryCounts.length; index++) {
                inventoryCounts[index] = in.readShort();
            }
            doneCount = in.readShort();
            for (int index = 0; index < doneCount; index++) {
                doneIds[index] = in.readShort();
            }

            bytes.close();
            in.close();
            store.closeRecordStore();

        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
        // Resets the frame rate, which scenes may have changed.
        frameDelay = 150;
        return true;
    }
}
