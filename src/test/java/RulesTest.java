/*
 * Each test starts a new game with a party of one and the hero active, then calls MainGameCanvas's
 * rule methods directly and checks exact numbers: damage and hits, skill costs, experience and
 * level-ups, item effects, menu scrolling, the progress code, stage texts, a palette patch,
 * blocked steps and a switch. Expected values are fixed for the starting levels 10 and 13, so a
 * change to a formula or a starting stat shows up here.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: formulas, experience, items, menus, texts, images and steps. */
public class RulesTest extends GameHarness {
    MainGameCanvas game;

    @Before
    public void start() {
        newGame();
        game = game();
        // activeMember changes calcDamage's result, as member 1 shows below, so it is reset before
        // each test.
        MainGameCanvas.partySize = 1;
        MainGameCanvas.activeMember = 0;
    }

    @Test
    public void damageDependsOnLevelsSkillsAndCategory() {
        assertEquals(2277, game.monsterHp((short) 4));
        // Skill id 99 gives 1083 against kind 4 whether magicBonus is 0 or 10, while skillStrike
        // with magicBonus 10 gives 1980.
        assertEquals(1083, game.calcDamage((short) 4, (short) 99));
        game.magicBonus[0] = 10;
        assertEquals(1980, game.calcDamage((short) 4, MainGameCanvas.skillStrike));
        assertEquals(1083, game.calcDamage((short) 4, (short) 99));
        game.magicBonus[0] = 0;
        // Kind 6 takes 655 from the same id, and member 1 deals 1621 to kind 4.
        assertEquals(655, game.calcDamage((short) 6, (short) 99));
        MainGameCanvas.activeMember = 1;
        assertEquals(1621, game.calcDamage((short) 4, (short) 99));
    }

    @Test
    public void enemyHitsFallWithDefenceAndRiseForBosses() {
        // A defence bonus of 20 brings the hit from kind 4 to 541; kind 5 hits for 2496 with no
        // bonus.
        game.defenseBonus[0] = 20;
        assertEquals(541, game.calcHit((short) 4, (short) 99, 0));
        game.defenseBonus[0] = 0;
        assertEquals(2496, game.calcHit((short) 5, (short) 99, 0));
    }

    @Test
    public void skillCostsCapTheLevel() {
        // skillStrike costs 1860 at level 10 and 4201 at level 20; skillHeal costs 3500 at level
        // 12.
        assertEquals(1860, game.skillCost(0, MainGameCanvas.skillStrike));
        game.level[0] = 12;
        assertEquals(3500, game.skillCost(0, MainGameCanvas.skillHeal));
        game.level[0] = 20;
        assertEquals(4201, game.skillCost(0, MainGameCanvas.skillStrike));
    }

    @Test
    public void rewardShrinksWithThePartysLead() {
        // Kind 4 gives 41 experience at level 10 and none at level 30.
        assertEquals(41, game.expReward((short) 4));
        game.level[0] = 30;
        assertEquals(0, game.expReward((short) 4));
    }

    @Test
    public void experienceLevelsUpAtTheThresholdAndTeachesSkills() {
        // 690 points keep the hero at level 10 with no level-up text; one more point reaches level
        // 11, sets HP to the new max and teaches skillPierce, named at the end of the message.
        String message = game.gainExp(690, 0);
        assertEquals(10, game.level[0]);
        assertEquals(693, game.expProgress[0]);
        assertEquals(-1, message.indexOf("\u5347\u4e3a"));
        int maxHp = game.maxHp[0];
        message = game.gainExp(1, 0);
        assertEquals(11, game.level[0]);
        assertEquals(3, game.expProgress[0]);
        // Max HP grows by 75*L*L + 15*L at level 11 minus the same at 10: 9240 - 7650 = 1590.
        assertEquals(maxHp + 75 * 121 + 15 * 11 - 75 * 100 - 150, game.maxHp[0]);
        assertEquals(game.maxHp[0], game.hp[0]);
        assertEquals(MainGameCanvas.skillPierce, game.learnedSkills[0][2]);
        assertTrue(message.endsWith("\u7834\u7532\u523a"));
        // 20000 points at once raise the hero only to level 12, with progress 1.
        game.gainExp(20000, 0);
        assertEquals(12, game.level[0]);
        assertEquals(1, game.expProgress[0]);
        int mp = game.maxMp[1];
        // Member 1 goes from 13 to 14 and learns skillHeal last; max MP grows by (90*L*L + 15*L)
        // from 13 to 14, times 11/10: (17850 - 15405) * 11 / 10 = 2689.
        game.gainExp(3851, 1);
        assertEquals(14, game.level[1]);
        assertEquals(MainGameCanvas.skillHeal, game.learnedSkills[1][game.learnedCount[1] - 1]);
        assertEquals(mp + (90 * 196 + 15 * 14 - 90 * 169 - 15 * 13) * 11 / 10, game.maxMp[1]);
    }

    @Test
    public void itemsHealEquipRaiseOrAreRefused() {
        // A heal returns the new HP with bit 15 set; from 10 below max it stops at max, and a
        // second use of the single copy returns -1.
        game.hp[0] = game.maxHp[0] - 10;
        game.inventoryCounts[2] = 1;
        assertEquals((short) (game.maxHp[0] | 0x8000), game.applyItem((short) 2, 0));
        assertEquals(game.maxHp[0], game.hp[0]);
        assertEquals(-1, game.applyItem((short) 2, 0));

        // Equipping item 19 returns -1, takes the hero's slot 0 from item 18, puts 18 back in the
        // inventory and sets attackBonus to 10.
        game.inventoryCounts[19] = 1;
        assertEquals(-1, game.applyItem((short) 19, 0));
        assertEquals(19, game.equipment[0][0]);
        assertEquals(10, game.attackBonus[0]);
        assertEquals(1, game.inventoryCounts[18]);

        // Item 36 raises member 1's max MP by 512.
        game.inventoryCounts[36] = 1;
        int maxMp = game.maxMp[1];
        game.applyItem((short) 36, 1);
        assertEquals(maxMp + 512, game.maxMp[1]);

        // Item 16 is refused for member 1 with -2, the copy kept and slot 1 still -1.
        game.inventoryCounts[16] = 1;
        assertEquals(-2, game.applyItem((short) 16, 1));
        assertEquals(1, game.inventoryCounts[16]);
        assertEquals(-1, game.equipment[1][1]);
    }

    @Test
    public void menuCursorWrapsAndItsWindowFollows() {
        // Slots 0-7 plus item 29 make a list of nine: five Downs put the cursor at 5 with the
        // window at 1, so the window shows five rows; four more wrap to 0 with the window at 0,
        // and Up from 0 jumps to the last entry with the window at count - 5.
        for (int slot = 0; slot < 8; slot++) {
            game.inventoryCounts[slot] = 1;
        }
        press('9');
        press('5');
        int down = game.getKeyCode(Canvas.DOWN);
        press(down, 5);
        assertEquals(5, MainGameCanvas.cursor);
        assertEquals(1, MainGameCanvas.scrollOffset);
        press(down, 4);
        assertEquals(0, MainGameCanvas.cursor);
        assertEquals(0, MainGameCanvas.scrollOffset);
        press(up());
        int count = top()[11];
        assertEquals(count - 1, MainGameCanvas.cursor);
        assertEquals(count - 5, MainGameCanvas.scrollOffset);
    }

    @Test
    public void codeTextPacksProgress() {
        // Level 25, play time 7200000, 45 wins, 10 treasures and checkCode 0 give the digits
        // 14178431269; the substring covers infoText, CRLF, eleven digits and CRLF, 15 characters
        // past infoText.
        game.level[0] = 25;
        MainGameCanvas.playTime = 7200000;
        MainGameCanvas.battleWins = 45;
        MainGameCanvas.treasureCount = 10;
        MainGameCanvas.checkCode = 0;
        assertEquals(MenuCanvas.infoText + "\r\n14178431269\r\n", MainGameCanvas.buildCodeText().substring(0, MenuCanvas.infoText.length() + 15));
    }

    @Test
    public void textsDecodeForTheirStageAndGlobalsStay() {
        // Texts 10 and 64 are loaded on stage 1 and 70 is not; enterMap(0, 3) drops 64, loads 70
        // and keeps 10.
        assertEquals("\u6751\u53e3", MainGameCanvas.texts[10]);
        assertTrue(MainGameCanvas.texts[64].startsWith("\u6751\u957f"));
        assertNull(MainGameCanvas.texts[70]);
        game.enterMap(0, 3);
        assertNull(MainGameCanvas.texts[64]);
        assertTrue(MainGameCanvas.texts[70].startsWith("\u5e08\u5144"));
        assertEquals("\u6751\u53e3", MainGameCanvas.texts[10]);
        assertTrue(GameMidlet.instance.gameEngine.textChecksum != 1647146);
    }

    @Test
    public void paletteGoesToTheOffsetItsEntryNames() {
        // The entry's first two bytes give an offset into data chunk 4, read as palette[0] * 256 +
        // palette[1]; patchResource(4, 25) must yield a 16-pixel-wide image, the four bytes before
        // the offset must be "PLTE", and the entry's remaining bytes must appear from the offset
        // on.
        byte[] palette = GameMidlet.packedData[25];
        int offset = palette[0] * 256 + palette[1];
        assertEquals(16, GameMidlet.patchResource(4, 25).getWidth());
        byte[] chunk = GameMidlet.dataChunks[4];
        assertEquals("PLTE", new String(chunk, offset - 4, 4));
        for (int i = 2; i < palette.length; i++) {
            assertEquals(palette[i], chunk[offset - 2 + i]);
        }
    }

    @Test
    public void blockedStepsSlideAndStayInsideTheMap() {
        // Up from (112, 48) is blocked and the player slides right to x 120, facing 2; at (16, 16)
        // Up and Left leave the player in place, and on stage 3 tryStep to x -8 returns true with
        // x still 0.
        place(112, 48);
        walk(Canvas.UP, 1);
        assertEquals(120, MainGameCanvas.playerX);
        assertEquals(48, MainGameCanvas.playerY);
        assertEquals(2, MainGameCanvas.facing);
        place(16, 16);
        walk(Canvas.UP, 1);
        walk(Canvas.LEFT, 1);
        assertEquals(16, MainGameCanvas.playerX);
        assertEquals(16, MainGameCanvas.playerY);
        game.enterMap(0, 3);
        place(0, 136);
        assertTrue(game.tryStep((short) -8, (short) 136));
        assertEquals(0, MainGameCanvas.playerX);
    }

    @Test
    public void switchHidesObjectsOfStagesNotLoaded() {
        // A hand-built 27-byte event with header (50, 19) and bytes 11 to 13 set to 1, 4 and 3 is
        // painted once; after enterMap(0, 3) object 4 is hidden and object 20 is not.
        byte[] lever = new byte[27];
        game.setHeader(lever, (byte) 50, (byte) 19);
        lever[11] = 1;
        lever[12] = 4;
        lever[13] = 3;
        game.addEvent(lever);
        frame();
        game.enterMap(0, 3);
        assertTrue(hidden(4));
        assertFalse(hidden(20));
    }
}
