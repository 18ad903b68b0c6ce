/*
 * Drives the in-game menu and quick item use on the first map. Icons are picked by their bit: 1
 * opens stats, 2 status, 4 saves, 8 toggles sound and 32 leads to the main menu. Phases 2 and 3
 * are the stats and status pages. A save writes the player's Y as a little-endian int at byte 22
 * of the record, and '*' opens the potion use.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class GameMenuTest extends GameCase {
    private static final int STAR = '*';

    @Test
    public void menuIconsOpenStatsStatusAndBackCloses() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        game.menuIcon(1);
        // stats, status, save, sound (on), main menu, quit
        assertEquals(0x63 | 4 | 8, screen.menuMask);
        game.press(Game.FIRE);
        Game.waitFor("the stats page", () -> screen.phase == 2);
        game.press(Game.SOFT_LEFT);
        Game.waitFor("the map", () -> screen.phase == 1 && screen.mapMode == 3);
        game.menuIcon(2);
        game.press(Game.FIRE);
        Game.waitFor("the status page", () -> screen.phase == 3);
        game.press(Game.SOFT_LEFT);
        Game.waitFor("the map", () -> screen.phase == 1 && screen.mapMode == 3);
        game.menuIcon(1);
        // The right soft key closes the menu without choosing, and the map phase stays.
        game.press(Game.SOFT_RIGHT);
        assertEquals(0, screen.menuOpen);
        assertEquals(1, screen.phase);
    }

    @Test
    public void menuSavesTogglesSoundAndLeavesToTheMainMenu() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        game.walk(Game.DOWN, 140);
        game.saveFromTheMenu();
        // Text 17 is the page "Game saved.", and byte 22 holds the Y that was just saved.
        assertEquals(17, screen.screenText);
        assertEquals(screen.playerY, ByteBuffer.wrap(Game.record()).order(ByteOrder.LITTLE_ENDIAN).getInt(22));
        game.press(Game.FIRE);
        game.onMap();
        game.menuIcon(8);
        // While sound is off the selection stands at 16. FIRE turns sound on again, and one step
        // right then reaches the main-menu icon, 32.
        game.press(Game.FIRE);
        assertEquals(0, screen.soundEnabled);
        assertEquals(16, screen.menuSelection);
        game.press(Game.FIRE);
        assertEquals(1, screen.soundEnabled);
        game.press(Game.RIGHT);
        assertEquals(32, screen.menuSelection);
        game.press(Game.FIRE);
        game.onScreen(13);
        // Text 7 asks before leaving to the main menu, and yes leads to screen 8.
        assertEquals(7, screen.screenText);
        game.press(Game.SOFT_LEFT);
        game.onScreen(8);
    }

    @Test
    public void potionRaisesHpOnlyWhenHeldAndNeeded() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        int full = screen.currentStats[4];
        // One potion is given directly, so the test does not depend on winning one.
        screen.itemCounts[5] = 1;
        // at full HP nothing is used
        game.press(STAR);
        assertEquals(0, screen.itemUseSelection);
        // At full HP the potion is kept.
        game.press(Game.LEFT);
        assertEquals(1, screen.itemCounts[5]);
        assertEquals(full, screen.currentStats[3]);
        screen.currentStats[3] = 5;
        // The potion heals half of full HP, rounded down: with full at 20, HP goes from 5 to 5 +
        // 10 = 15.
        game.press(Game.LEFT);
        assertEquals(0, screen.itemCounts[5]);
        assertEquals(5 + (full >> 1), screen.currentStats[3]);
        // none left: nothing
        game.press(Game.LEFT);
        assertEquals(0, screen.itemCounts[5]);
        assertEquals(5 + (full >> 1), screen.currentStats[3]);
        // The right soft key closes the item use and sets the selection back to -1.
        game.press(Game.SOFT_RIGHT);
        assertEquals(-1, screen.itemUseSelection);
    }
}
