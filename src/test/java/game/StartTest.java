package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameCase {
    @Test
    public void loadsEverythingAndShowsTheLanguageScreen() throws Exception {
        game = Game.start();
        assertEquals(7, game.screen.lastMenuState);
        Game.waitFor("the language screen", () -> game.screen.cursorX == 1 && game.screen.bottomMessage != null);
        assertEquals("OK", Game.text(game.screen.bottomMessage));
        assertEquals(1, game.midlet.active);
    }
}
