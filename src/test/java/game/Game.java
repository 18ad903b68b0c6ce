package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the real MIDlet headless in MicroEmulator and drives it as a player does.
final class Game {
    static final long TIMEOUT = 30000;

    interface Condition {
        boolean holds() throws Exception;
    }

    final GameMidlet midlet;

    final GameScreen screen;

    private Game(GameMidlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    static Game start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.GameMidlet"});
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the game screen", () -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
        Game game = new Game((GameMidlet) midlet, (GameScreen) Display.getDisplay(midlet).getCurrent());
        waitFor("loading", () -> game.screen.lastMenuState == 7);
        return game;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static String text(char[] chars) {
        return chars == null ? null : new String(chars).trim();
    }
}
