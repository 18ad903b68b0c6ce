/*
 * Checks what lasts past the moment of play. A save made from the in-game menu after opening the
 * chest is brought back by Continue. New game asks first when a save exists. Hiding the display
 * pauses the game and frees its sounds. Each screen starts its own track, and none plays with
 * sound off. toTheMainMenu leaves a running game through the in-game menu's main-menu icon and its
 * yes page.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ContinueTest extends GameCase {
    // from the map through the in-game menu's main-menu icon
    private void toTheMainMenu() throws Exception {
        // Bit 32 is the main-menu icon. Page 13 is its yes/no question, and the left soft key says
        // yes.
        game.menuIcon(32);
        game.press(Game.FIRE);
        game.onScreen(13);
        game.press(Game.SOFT_LEFT);
        game.onScreen(8);
    }

    @Test
    public void continueBringsBackMapPositionStatsAndItems() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        // Opens the chest, closes its page 17, and saves once back on the map.
        game.toTheChest();
        game.press(Game.FIRE);
        game.onScreen(17);
        game.press(Game.FIRE);
        game.onMap();
        game.saveFromTheMenu();
        // The position is read while "Game saved." is still up, after the save and before FIRE
        // closes the page.
        int x = screen.playerX;
        int y = screen.playerY;
        game.press(Game.FIRE);
        game.onMap();
        toTheMainMenu();
        game.choose(0);
        game.onScreen(9);
        // with a save the list starts at Continue
        game.choose(0);
        Game.waitFor("the saved map", () -> screen.screenId == 0 && screen.phase == 1 && screen.mapMode == 3);
        assertEquals(0, screen.mapId);
        assertEquals(x, screen.playerX);
        assertEquals(y, screen.playerY);
        // These are the chest's weapon and its stat, and bit 1 of actor 1 marks the chest as
        // opened, as MapTest checks.
        assertEquals(1, screen.itemCounts[12]);
        assertEquals(2, screen.currentStats[11]);
        assertEquals(1, screen.actorState[1] & 1);
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        // The first map saves on loading, so a plain new game is enough to leave a save behind.
        game.newGame();
        toTheMainMenu();
        game.choose(0);
        game.onScreen(9);
        // With a save, entry 1 is New game. It asks on page 12 with text 9: no goes back to 9, yes
        // starts the intro, screen 20.
        game.choose(1);
        game.onScreen(12);
        assertEquals(9, screen.screenText);
        game.press(Game.SOFT_RIGHT);
        game.onScreen(9);
        game.choose(1);
        game.onScreen(12);
        game.press(Game.SOFT_LEFT);
        game.onScreen(20);
    }

    @Test
    public void hidingPausesReleasesTheSoundsAndShowingGoesOn() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        // Track 4 is the map's music. Showing a Form hides the canvas, and the game then drops its
        // reference to that sound.
        Game.waitFor("the map's music", () -> screen.playingSound == 4);
        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(new Form("call"));
        Game.waitFor("the sounds released", () -> !screen.isShown() && screen.sounds[4] == null);
        // Showing the canvas again lands on the pause page, reloads the sound, and FIRE resumes
        // the map and its track.
        display.setCurrent(screen);
        Game.waitFor("the pause page", () -> screen.screenId == 17 && screen.screenState == 1 && screen.screenFrame > 1);
        // text 0:0, "Pause"
        assertEquals(0, screen.screenText);
        assertNotNull(screen.sounds[4]);
        game.press(Game.FIRE);
        game.onMap();
        Game.waitFor("the map's music again", () -> screen.playingSound == 4);
    }

    @Test
    public void eachScreenStartsItsTrackAndNoneWhenSoundIsOff() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.toMainMenu(true);
        // Track 5 plays on the main menu, 7 in the intro and 4 on the map.
        Game.waitFor("the menu music", () -> screen.playingSound == 5);
        game.choose(0);
        game.onScreen(9);
        game.press(Game.FIRE);
        Game.waitFor("the intro music", () -> screen.screenId == 20 && screen.playingSound == 7);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        Game.waitFor("the map's music", () -> screen.screenId != 20 && screen.playingSound == 4);
        while (screen.screenId == 17) {
            game.press(Game.FIRE);
        }
        // the in-game menu's sound icon turns it off
        game.menuIcon(8);
        // FIRE on the sound icon turns sound off, as GameMenuTest shows, and the right soft key
        // then closes the menu.
        game.press(Game.FIRE);
        game.press(Game.SOFT_RIGHT);
        Game.waitFor("silence", () -> screen.playingSound == -1);
        // A whole music step runs after the silence, to show that no track starts again.
        game.musicStep();
        assertEquals(-1, screen.playingSound);
    }
}
