/*
 * Starts the game, checks that seven parts loaded, waits for screen 1 to have a left soft key
 * reading OK, then checks the midlet's active flag is 1.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameCase {
    @Test
    public void loadsEverythingAndShowsTheLanguageScreen() throws Exception {
        game = Game.start();
        assertEquals(7, game.screen.loadedParts);
        Game.waitFor("the language screen", () -> game.screen.screenId == 1 && game.screen.leftSoftKey != null);
        assertEquals("OK", Game.text(game.screen.leftSoftKey));
        assertEquals(1, game.midlet.active);
    }
}
