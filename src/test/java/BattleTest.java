/*
 * Drives battles by key presses: grassBattle starts a fight by stepping onto a fixed tile, and
 * each test then moves the command cursor with arrow keys and confirms with '5', reading results
 * from the game's static fields and the battle event's bytes. Byte 7 of the battle event is
 * checked as its round state, which reads 1 again after an action that ends the hero's turn. The
 * boss and partner tests start in the forest, queue a map object as the event and paint two frames
 * before acting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Battles: commands, menus, quick use, results, the boss's two phases and the partner's turn. */
public class BattleTest extends GameHarness {
    /** Steps into the village's grass patch and returns the battle, in its first round. */
    static byte[] grassBattle() {
        newGame();
        // The harness starts the MIDlet once, so static fields outlive each test; a party of one
        // and command 0 give every battle the same starting cursor.
        MainGameCanvas.partySize = 1;
        game().actionChoice[0] = 0;
        place(152, 160);
        walk(Canvas.DOWN, 1);
        byte[] battle = top();
        assertEquals(3, battle[4]);
        assertEquals(1, battle[7]);
        return battle;
    }

    @Test
    public void winPaysSilverDropsAndExperience() {
        byte[] battle = grassBattle();
        // Confirms the first command again and again until the battle event leaves the queue,
        // giving up after 300 presses.
        finish(battle, '5');
        assertTrue(MainGameCanvas.texts[7].startsWith("\u6218\u6597\u80dc\u5229"));
        // A new game starts with 1000 silver, so this win must add between 50 and 70.
        assertTrue(MainGameCanvas.gold >= 1050 && MainGameCanvas.gold <= 1070);
        assertEquals(1, game().inventoryCounts[2]);
        assertTrue(game().experience[0] > 0);
        // Bit 0 of the current event's byte 1 is set after a win; the loss and flight test below
        // expects it clear.
        assertEquals(1, MainGameCanvas.currentEvent[1] & 1);
    }

    @Test
    public void lossAndFlightShowTheirMessagesAndLeaveTheTriggerArmed() {
        byte[] battle = grassBattle();
        // At 1 HP the hero loses; bit 0 stays clear, and the same tile then starts another battle.
        game().hp[0] = 1;
        finish(battle, '5');
        assertEquals("\u770b\u6765\u6211\u8fd8\u9700\u8981\u597d\u597d\u7ec3\u529f\u3002", MainGameCanvas.texts[7]);
        assertEquals(0, MainGameCanvas.currentEvent[1] & 1);
        clear();
        game().hp[0] = 500;
        place(152, 160);
        walk(Canvas.DOWN, 1);
        // Left from command 0 wraps the cursor to command 3, whose message is then checked.
        walk(Canvas.LEFT, 1);
        assertEquals(3, game().actionChoice[0]);
        press('5');
        assertEquals("\u5e08\u7236\u6559\u5bfc\u6211\uff1a\u4e09\u5341\u516d\u8ba1\u8d70\u4e3a\u4e0a\u3002", MainGameCanvas.texts[7]);
        assertEquals(0, MainGameCanvas.currentEvent[1] & 1);
    }

    @Test
    public void skillMenuListsOnlyAffordableSkillsAndChargesMp() {
        byte[] battle = grassBattle();
        walk(Canvas.RIGHT, 1);
        press('5');
        assertEquals(8, top()[4]);
        assertEquals(2, top()[11]);
        // '9' leaves the skill menu without spending the turn, so the battle is still in state 1.
        press('9');
        assertEquals(1, battle[7]);
        game().mp[0] = 2000;
        press('5');
        assertEquals(1, top()[11]);
        assertEquals(0, top()[13]);
        press('5');
        // 2000 - 140 = 1860 MP charged, the same as RulesTest's skillCost(0, skillStrike) at the
        // starting level 10.
        assertEquals(140, game().mp[0]);
        assertEquals(0, MainGameCanvas.selectedSkill);
    }

    @Test
    public void itemMenuAndQuickKeysUseItemsWithoutPassingTheTurn() {
        byte[] battle = grassBattle();
        game().hp[0] = 100;
        game().mp[0] = 100;
        walk(Canvas.RIGHT, 2);
        press('5');
        assertEquals(2, top()[11]);
        press('5');
        // Item 0 restores 30% of max HP, truncated by integer division, and its count drops from
        // the new game's 12 to 11.
        assertEquals(100 + game().maxHp[0] * 30 / 100, game().hp[0]);
        assertEquals(11, game().inventoryCounts[0]);
        // Four frames later the battle is still in state 1, so using an item did not pass the
        // turn.
        frames(4);
        assertEquals(1, battle[7]);
        // '3' uses item 0 directly and '1' uses item 3, which restores 30% of max MP; neither
        // moves the battle out of state 1.
        press('3');
        assertEquals(10, game().inventoryCounts[0]);
        press('1');
        assertEquals(9, game().inventoryCounts[3]);
        assertEquals(100 + game().maxMp[0] * 30 / 100, game().mp[0]);
        frames(4);
        assertEquals(1, battle[7]);
        assertEquals(0, game().memberFlags[0] & 1);
    }

    @Test
    public void bossHasASecondPhase() {
        forest();
        byte[] boss = game().findObject((byte) 4);
        game().addEvent(boss);
        frames(2);
        MainGameCanvas.enemyHp = 1;
        int frame = MainGameCanvas.portraitFrame;
        // Attacks until the portrait frame advances, the boss event reaches state 5, or 100
        // presses; with enemy HP forced to 1 a hit is enough to end the first phase.
        for (int i = 0; i < 100 && boss[7] != 5 && MainGameCanvas.portraitFrame == frame; i++) {
            press('5');
        }
        assertEquals(frame + 1, MainGameCanvas.portraitFrame);
        // The second phase refills enemy HP to twice monsterHp(5) while the same event stays
        // queued.
        assertEquals(game().monsterHp((short) 5) * 2, MainGameCanvas.enemyHp);
        assertTrue(game().eventQueue.contains(boss));
        // HP is forced to 1 again so that finish can end the second phase, after which object 4 is
        // hidden.
        MainGameCanvas.enemyHp = 1;
        finish(boss, '5');
        assertTrue(hidden(4));
        assertTrue(MainGameCanvas.texts[7].startsWith("\u6218\u6597\u80dc\u5229"));
    }

    @Test
    public void partnerTakesATurnAndHealPicksItsTarget() {
        forest();
        assertEquals(2, MainGameCanvas.partySize);
        byte[] battle = game().findObject((byte) 20);
        game().addEvent(battle);
        frames(2);
        // Down picks the second listed skill and puts the battle in state 14 with target 0; Up
        // moves the target to member 1, whose HP goes from 100 to 2100.
        game().hp[1] = 100;
        walk(Canvas.RIGHT, 1);
        press('5');
        walk(Canvas.DOWN, 1);
        press('5');
        assertEquals(14, battle[7]);
        assertEquals(0, MainGameCanvas.skillTarget);
        walk(Canvas.UP, 1);
        assertEquals(1, MainGameCanvas.skillTarget);
        press('5');
        assertEquals(2100, game().hp[1]);
        frames(4);
        walk(Canvas.LEFT, 1);
        press('5');
        // Paints up to 20 frames until activeMember turns to 1, the partner, with the battle back
        // in state 1.
        for (int i = 0; i < 20 && MainGameCanvas.activeMember == 0; i++) {
            frame();
        }
        assertEquals(1, MainGameCanvas.activeMember);
        assertEquals(1, battle[7]);
    }
}
