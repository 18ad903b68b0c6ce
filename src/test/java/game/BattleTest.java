/*
 * Plays the first battle through the real MIDlet and reads GameScreen's fields to check it.
 * toTheBattle starts a new game, walks into the enemy and closes the battle tutorial. hitAUnit,
 * win and pressUntil are polled inside Game.waitFor, so each keeps pressing until the screen
 * reaches the wanted state, or until the 60-second timeout fails the test. Each test starts its
 * own game, and GameCase stops it afterwards. The arena test also reads the best score back from
 * the record that the game wrote.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class BattleTest extends GameCase {
    /**
     * The keypad keys are sent by their character codes, so '0' reaches keyPressed as 48 and cell
     * 2's key as ONE + 2, '3'.
     */
    private static final int ZERO = '0';
    private static final int ONE = '1';
    private static final int HASH = '#';

    // a new game, then the enemy at (128,200) touched; the battle tutorial closed
    private GameScreen toTheBattle() throws Exception {
        // Kept in the inherited field so that GameCase's @After stops this game even when an
        // assertion fails later.
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        // the walk carries on a step or two after the key is let go: aim at the enemy's middle row
        game.walk(Game.DOWN, 196);
        game.walk(Game.RIGHT, 200);
        // Phase 4 with page 17 entered shows the battle's tutorial. Each FIRE turns a page, and
        // the loop ends once the screen leaves 17.
        Game.waitFor("the battle", () -> screen.phase == 4 && screen.screenId == 17 && screen.screenState == 1);
        while (screen.screenId == 17) {
            game.press(Game.FIRE);
        }
        return screen;
    }

    // hits a unit that stands in a cell; false when none stands
    private boolean hitAUnit(GameScreen screen) throws Exception {
        // Cells 0..5 answer to keys '1'..'6'. The first cell whose unit has unit[1] == 1 is hit,
        // and later cells are left alone.
        for (int cell = 0; cell < 6; cell++) {
            int[] unit = screen.cellUnits[cell];
            if (unit != null && unit[1] == 1) {
                game.press(ONE + cell);
                return true;
            }
        }
        // With no unit standing, one frame passes, so the caller's poll sees a new state instead
        // of spinning on the same one.
        game.frames(1);
        return false;
    }

    // keeps hitting until the battle is won; the first battle's tutorial closed
    private void win(GameScreen screen, Game.Condition won) throws Exception {
        // Each poll either hits a unit while the battle takes input (screen 0, phase 4), or turns
        // a page of the tutorial (17 entered). won is checked after that press, so the wait ends
        // on the first poll in which it holds.
        Game.waitFor("the win", () -> {
            if (screen.screenId == 0 && screen.phase == 4) {
                hitAUnit(screen);
            } else if (screen.screenId == 17 && screen.screenState == 1) {
                game.press(Game.FIRE);
            }
            return won.holds();
        });
    }

    // keys count only between the animations of the battle: pressed until taken
    private void pressUntil(int keyCode, Game.Condition taken) throws Exception {
        // press already waits for the key to be read and for a frame, so each round is one whole
        // press. A press that lands in an animation is dropped, and the next round repeats it.
        Game.waitFor("key " + keyCode + " taken", () -> {
            game.press(keyCode);
            return taken.holds();
        });
    }

    @Test
    public void touchingTheEnemyStartsABattleAndTheUnitsHitBack() throws Exception {
        GameScreen screen = toTheBattle();
        assertEquals(4, screen.phase);
        // This is the same text id that the battle's help topic shows in MenuTest.
        assertEquals(0x30002, screen.screenText);
        // The HP is taken before any attack. lose expects battleStats[3] at 0 on game over, so a
        // drop below this value means a unit has hit the player.
        int hp = screen.battleStats[3];
        Game.waitFor("a unit's attack", () -> screen.battleStats[3] < hp);
    }

    @Test
    public void digitsHitZeroSwitchesAttackAndHashNeedsTheComboMeter() throws Exception {
        GameScreen screen = toTheBattle();
        // Two presses of 0 must first set flag bit 1 and then clear it, which shows that 0 toggles
        // the attack.
        pressUntil(ZERO, () -> (screen.flags & 1) == 1);
        pressUntil(ZERO, () -> (screen.flags & 1) == 0);
        // the special attack waits for a combo meter of 4
        assertEquals(0, screen.comboMeter);
        // With the meter at 0, # must leave flag bit 2 clear.
        game.press(HASH);
        assertEquals(0, screen.flags & 2);
        // hits raise the meter; the special attack empties it
        Game.waitFor("a hit", () -> {
            hitAUnit(screen);
            return screen.comboMeter > 0;
        });
        // The meter is set straight to 8, past the 4 needed, so the test needs no four real hits.
        // The # press must then set bit 2 and empty the meter.
        screen.comboMeter = 8;
        pressUntil(HASH, () -> (screen.flags & 2) != 0);
        assertEquals(0, screen.comboMeter);
    }

    @Test
    public void winningGivesXpLevelsUpAndTakesTheLoot() throws Exception {
        GameScreen screen = toTheBattle();
        // Screen 23 is the win page, and textParams[0] carries the XP gained as text.
        win(screen, () -> screen.screenId == 23);
        game.onScreen(23);
        assertEquals("12", GameScreen.textParams[0].toString());
        game.press(Game.FIRE);
        // 12 XP passes the 10 that level 0 needs
        game.onScreen(17);
        // Page 17 with text 13 follows the win page. playerStats[0] is the level, raised from 0 to
        // 1 by the 12 XP.
        assertEquals(13, screen.screenText);
        assertEquals(1, screen.playerStats[0]);
        assertEquals(0, screen.playerStats[1]);
        assertEquals(20, screen.playerStats[2]);
        game.press(Game.FIRE);
        // back on the map the enemy is gone and its potion taken: the potion hint
        Game.waitFor("the potion hint", () -> screen.screenId == 17 && screen.screenText == 0x30001);
        // Phase 1 is the map again. itemCounts[5] is the potion that GameMenuTest uses, and
        // actorState[2] bit 2 cleared means the enemy is no longer on the map.
        assertEquals(1, screen.phase);
        assertEquals(1, screen.itemCounts[5]);
        assertEquals(0, screen.actorState[2] & 2);
    }

    /**
     * Waits with no key pressed, so the units keep attacking until HP reaches 0 and the yes/no
     * page 13 shows text 10.
     */
    private void lose(GameScreen screen) throws Exception {
        Game.waitFor("game over", () -> screen.screenId == 13 && screen.screenState == 1 && screen.screenFrame > 1);
        assertEquals(10, screen.screenText);
        assertEquals(0, screen.battleStats[3]);
    }

    @Test
    public void gameOverYesLoadsTheSavedGame() throws Exception {
        GameScreen screen = toTheBattle();
        lose(screen);
        // The left soft key answers yes and loads the save that the first map wrote on loading.
        // The player is back at 96,100, and enemy actor 2 has its link and state bit 2 again.
        game.press(Game.SOFT_LEFT);
        Game.waitFor("the saved map", () -> screen.screenId == 0 && screen.phase == 1 && screen.mapMode == 3);
        assertEquals(96, screen.playerX);
        assertEquals(100, screen.playerY);
        assertNotEquals(0xFFF, screen.actorLink[2] & 0xFFF);
        assertEquals(2, screen.actorState[2] & 2);
    }

    @Test
    public void gameOverNoReturnsToTheMenus() throws Exception {
        GameScreen screen = toTheBattle();
        lose(screen);
        // The right soft key answers no and leads to the main menu, screen 8.
        game.press(Game.SOFT_RIGHT);
        game.onScreen(8);
    }

    @Test
    public void arenaSavesTheBestScoreAndShowsItNextTime() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.toMainMenu(true);
        game.choose(0);
        game.onScreen(9);
        // no save: Continue is hidden, New game and Arena are left
        game.choose(1);
        // Phase 5 is the arena. FIRE turns its intro pages until the first wave starts and the
        // phase changes.
        Game.waitFor("the arena's intro", () -> screen.phase == 5 && screen.arenaState == 1 && screen.blockInput == 0);
        while (screen.phase == 5) {
            game.press(Game.FIRE);
        }
        // the first wave won, the second lost
        win(screen, () -> screen.phase == 5 && screen.arenaState == 6);
        // The asserts below show that the lost second wave adds nothing, so this score is also the
        // best score.
        int total = screen.arenaScore;
        assertTrue(total > 0);
        // FIRE is pressed only while the arena takes keys and is outside states 4 and 5. In the
        // battle (phase 4) nothing is pressed, so the units win.
        Game.waitFor("the second wave", () -> {
            if (screen.phase == 5 && screen.blockInput == 0 && screen.arenaState != 4 && screen.arenaState != 5) {
                game.press(Game.FIRE);
            }
            return screen.phase == 4;
        });
        Game.waitFor("the defeat", () -> screen.phase == 5 && screen.arenaState == 6 && screen.blockInput == 0);
        assertEquals(0, screen.battleStats[3]);
        // Leaving the defeat page sets arenaState 9, keeps the score as bestScore and writes it as
        // a little-endian int at byte 12 of the record.
        game.press(Game.FIRE);
        assertEquals(9, screen.arenaState);
        assertEquals(total, screen.bestScore);
        assertEquals(total, ByteBuffer.wrap(Game.record()).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
        game.press(Game.FIRE);
        game.onScreen(8);
        game.choose(0);
        game.onScreen(9);
        game.choose(1);
        Game.waitFor("the arena's intro", () -> screen.phase == 5 && screen.arenaState == 1 && screen.blockInput == 0);
        // The second visit shows the best score while the first wave's text is up, which is
        // arenaState 3. The two frames let that text be filled in.
        Game.waitFor("the first wave's text", () -> {
            game.press(Game.FIRE);
            return screen.arenaState == 3;
        });
        game.frames(2);
        assertEquals(String.valueOf(total), GameScreen.textParams[1].toString());
    }
}
