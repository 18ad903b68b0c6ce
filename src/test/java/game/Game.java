package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the real MIDlet headless in MicroEmulator and drives it as a player does.
final class Game {
    static final long TIMEOUT = 60000;

    // MicroEmulator's key codes
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    // the screen of the last game started, for the time-out messages
    static GameScreen shown;

    final GameMidlet midlet;

    final GameScreen screen;

    private Game(GameMidlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    static Game start() throws Exception {
        return start("memory");
    }

    // rms "file" keeps the record stores under user.home, which the build points at target/
    static Game start(String rms) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "game.GameMidlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && MIDletBridge.getCurrentMIDlet() != before);
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the game screen", () -> Display.getDisplay(midlet).getCurrent() == midlet.screen && midlet.screen != null);
        Game game = new Game(midlet, midlet.screen);
        shown = game.screen;
        waitFor("loading", () -> game.screen.lastMenuState == 7);
        return game;
    }

    // ends the game loop, as quitting does
    void stop() throws Exception {
        midlet.active = 0;
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    // the game's saved record: settings and save
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("S0", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                GameScreen s = shown;
                fail("timed out waiting for " + what + (s == null ? "" : ": screen " + s.cursorX + ", phase " + s.dirX
                        + ", mode " + s.mode + ", player " + s.playerX + "," + s.playerY + ", stateFlag " + s.stateFlag));
            }
            Thread.sleep(2);
        }
    }

    static String text(char[] chars) {
        return chars == null ? null : new String(chars).trim();
    }

    // waits until the menu screen has finished entering and takes keys
    void onScreen(int cursorX) throws Exception {
        waitFor("screen " + cursorX, () -> screen.cursorX == cursorX && screen.stateFlag == 1 && screen.hitCount > 1);
    }

    // the first start: language (as preselected), sound on or off, logos, title, main menu
    void toMainMenu(boolean soundOn) throws Exception {
        onScreen(1);
        press(FIRE);
        onScreen(2);
        press(soundOn ? SOFT_LEFT : SOFT_RIGHT);
        onScreen(6);
        press(FIRE);
        onScreen(8);
    }

    // Play, New game, the intro's two pages; then the first map, its walking tutorial closed
    void newGame() throws Exception {
        toMainMenu(true);
        choose(0);
        onScreen(9);
        press(FIRE);
        onScreen(20);
        press(FIRE);
        press(FIRE);
        onScreen(17);
        press(FIRE);
        press(FIRE);
        waitFor("walking", () -> screen.cursorX == 0 && screen.mode == 3);
    }

    // holds an arrow until the player reaches the coordinate or stops against something
    void walk(int keyCode, int target) throws Exception {
        boolean across = keyCode == LEFT || keyCode == RIGHT;
        int sign = keyCode == LEFT || keyCode == UP ? -1 : 1;
        screen.keyPressed(keyCode);
        int last = Integer.MIN_VALUE;
        int still = 0;
        while (still < 5) {
            frames(1);
            int at = across ? screen.playerX : screen.playerY;
            if ((target - at) * sign <= 0) {
                break;
            }
            still = at == last ? still + 1 : 0;
            last = at;
        }
        screen.keyReleased(keyCode);
        frames(2);
    }

    void onMap() throws Exception {
        waitFor("the map", () -> screen.cursorX == 0 && screen.mode == 3);
    }

    // from the start of the first map to the chest, facing it
    void toTheChest() throws Exception {
        walk(DOWN, 140);
        walk(RIGHT, 188);
        walk(UP, 0);
    }

    // the in-game menu's save icon, yes: ends on the page "Game saved."
    void saveFromTheMenu() throws Exception {
        menuIcon(4);
        press(FIRE);
        onScreen(13);
        press(SOFT_LEFT);
        onScreen(17);
    }

    // opens the in-game menu (right soft key "Menu") and moves to the icon with the given bit
    void menuIcon(int bit) throws Exception {
        waitFor("the soft key", () -> "Menu".equals(text(screen.activeLabel)));
        press(SOFT_RIGHT);
        waitFor("the in-game menu", () -> screen.running == 1);
        while (screen.selBit != bit) {
            press(RIGHT);
        }
    }

    // moves a menu's cursor to an entry and selects it
    void choose(int entry) throws Exception {
        while (screen.bonusCount != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int painted = screen.messageOffset;
            waitFor("a frame", () -> screen.messageOffset != painted);
        }
    }

    // presses and releases a key, each taken by the game in a frame of its own
    void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        waitFor("the key press", () -> screen.keyState == screen.score2);
        frames(1);
        screen.keyReleased(keyCode);
        waitFor("the key release", () -> screen.keyState == screen.score2);
        frames(1);
    }
}
