/*
 * Goes through the front menus from the first start. These are the language flags, the sound
 * question, the logos and title, the main menu, options, help, about, quit and the back keys. The
 * tests check screen ids, the soft-key labels and the settings bytes of the record: byte 6 holds
 * the language and byte 5 the sound.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameCase {
    @Test
    public void languageCyclesFiveFlagsAndIsSavedAndUsed() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.onScreen(1);
        assertEquals(0, screen.menuCursor);
        // the arrows stand above and below the flag: up and down turn it, both ways round
        game.press(Game.UP);
        assertEquals(4, screen.menuCursor);
        game.press(Game.DOWN);
        assertEquals(0, screen.menuCursor);
        game.press(Game.DOWN);
        assertEquals(1, screen.menuCursor);
        game.press(Game.FIRE);
        game.onScreen(2);
        // The chosen language is written to byte 6 right away, and the next screen's soft keys are
        // already in it.
        assertEquals(1, screen.language);
        assertEquals(1, Game.record()[6]);
        assertEquals("Oui", Game.text(screen.leftSoftKey));
        assertEquals("Non", Game.text(screen.rightSoftKey));
    }

    @Test
    public void nextStartPreselectsTheSavedLanguage() throws Exception {
        // Deleting S0.rs first makes the file store start with no saved language. Two presses of
        // up from 0 give 4 and then 3.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/S0.rs").delete();
        game = Game.start("file");
        game.onScreen(1);
        assertEquals(0, game.screen.menuCursor);
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.onScreen(2);
        // The first MIDlet is ended before the second start, which reads the same file store and
        // preselects flag 3.
        game.stop();
        game = Game.start("file");
        game.onScreen(1);
        assertEquals(3, game.screen.language);
        assertEquals(3, game.screen.menuCursor);
    }

    @Test
    public void soundOffPlaysNothingAndIsSavedWithTheSettings() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        assertEquals(0, game.screen.soundEnabled);
        // Track 5 is still chosen for the menu, but with sound off nothing plays after a whole
        // music step.
        assertEquals(5, game.screen.music);
        // the music step takes the screen's track in, and would start it the step after
        Game.waitFor("the menu's track taken in", () -> game.screen.lastMusic == 5);
        game.musicStep();
        assertEquals(-1, game.screen.playingSound);
        // the settings are written when the language is chosen again
        game.choose(1);
        game.onScreen(10);
        game.choose(2);
        game.onScreen(14);
        game.press(Game.FIRE);
        game.onScreen(10);
        assertEquals(0, Game.record()[5]);
    }

    @Test
    public void logosAndTitleLeadToTheMainMenu() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.onScreen(1);
        game.press(Game.FIRE);
        game.onScreen(2);
        game.press(Game.SOFT_LEFT);
        // The logos, screens 4 and 5, pass without any key.
        Game.waitFor("the logos", () -> screen.screenId == 4);
        Game.waitFor("the second logo", () -> screen.screenId == 5);
        game.onScreen(6);
        assertEquals("Start", Game.text(screen.leftSoftKey));
        game.press(Game.FIRE);
        game.onScreen(8);
        assertEquals("OK", Game.text(screen.leftSoftKey));
        // the list wraps both ways: Play, Options, About, Quit
        game.press(Game.UP);
        assertEquals(3, screen.menuCursor);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        assertEquals(1, screen.menuCursor);
        game.press(Game.FIRE);
        game.onScreen(10);
    }

    @Test
    public void helpTopicsPageAndReturn() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.toMainMenu(true);
        game.choose(1);
        game.onScreen(10);
        // Help is options' entry 0 (screen 11), and topic 1 opens page 16. That page shows the
        // battle's tutorial text and turns with "More" until "OK" returns to the topics.
        game.choose(0);
        game.onScreen(11);
        game.choose(1);
        game.onScreen(16);
        assertEquals(0x30002, screen.screenText);
        assertEquals("More", Game.text(screen.leftSoftKey));
        game.press(Game.FIRE);
        Game.waitFor("the last page", () -> "OK".equals(Game.text(screen.leftSoftKey)));
        assertEquals(16, screen.screenId);
        game.press(Game.FIRE);
        game.onScreen(11);
    }

    @Test
    public void aboutFillsInNameAndVersion() throws Exception {
        game = Game.start();
        game.toMainMenu(true);
        game.choose(2);
        game.onScreen(16);
        // The about page takes the game's name and version from textParams.
        assertEquals(0x2000E, game.screen.screenText);
        assertEquals("BlackCitadel2", GameScreen.textParams[0].toString());
        assertEquals("1.3.7", GameScreen.textParams[1].toString());
        game.press(Game.FIRE);
        game.onScreen(8);
    }

    @Test
    public void quitYesEndsTheMidlet() throws Exception {
        game = Game.start();
        game.toMainMenu(true);
        game.choose(3);
        game.onScreen(12);
        assertEquals("Yes", Game.text(game.screen.leftSoftKey));
        // keyPressed is called directly, because press would then wait for a frame and the loop
        // ends on this key.
        game.screen.keyPressed(Game.SOFT_LEFT);
        Game.waitFor("the end", () -> game.midlet.active == 0);
        // notifyDestroyed hands the emulator back to its launcher
        Game.waitFor("notifyDestroyed", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNotSame(game.screen, javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }

    @Test
    public void backReturnsToTheScreenBefore() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.toMainMenu(true);
        game.choose(3);
        game.onScreen(12);
        game.press(Game.SOFT_RIGHT);
        game.onScreen(8);
        assertEquals(1, game.midlet.active);
        game.choose(0);
        game.onScreen(9);
        game.press(Game.SOFT_RIGHT);
        game.onScreen(8);
        game.choose(1);
        game.onScreen(10);
        game.choose(0);
        game.onScreen(11);
        game.press(Game.SOFT_RIGHT);
        game.onScreen(10);
        game.choose(2);
        game.onScreen(14);
        game.press(Game.SOFT_RIGHT);
        game.onScreen(10);
        // Entry 1 of options is the sound screen, 15.
        game.choose(1);
        game.onScreen(15);
        // the sound screen's right soft key is "No": sound off, back to the options
        game.press(Game.SOFT_RIGHT);
        game.onScreen(10);
        assertEquals(0, screen.soundEnabled);
        game.press(Game.SOFT_RIGHT);
        game.onScreen(8);
    }
}
