package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.ExtendedRecordListener;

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

    // the record that the game wrote last to "S0", copied as it writes it: a save deletes the store and creates
    // it again, so opening it from here could find none, or close it under the game
    private static volatile byte[] written;

    private static final ExtendedRecordListener WRITES = new ExtendedRecordListener() {
        public void recordEvent(int type, long timestamp, RecordStore store, int recordId) {
            try {
                // Only record 1 of "S0" is copied, and inside the event, while the game still has
                // the store open.
                if (type == RECORD_CHANGE && recordId == 1 && "S0".equals(store.getName())) {
                    written = store.getRecord(1);
                }
            } catch (RecordStoreException e) {
                // The listener's methods declare no checked exceptions, so the failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        public void recordStoreEvent(int type, long timestamp, String recordStoreName) {
        }

        public void recordAdded(RecordStore store, int recordId) {
        }

        public void recordChanged(RecordStore store, int recordId) {
        }

        public void recordDeleted(RecordStore store, int recordId) {
        }
    };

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
        // Cleared before the MIDlet starts, so record() never returns what an earlier game wrote.
        written = null;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "game.GameMidlet"});
        // The last test's MIDlet can still be current until the new one registers; comparing with
        // before skips it.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && MIDletBridge.getCurrentMIDlet() != before);
        // the game writes only after a key; each store that it opens from now on tells WRITES
        MIDletBridge.getRecordStoreManager().setRecordListener(WRITES);
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the game screen", () -> Display.getDisplay(midlet).getCurrent() == midlet.screen && midlet.screen != null);
        Game game = new Game(midlet, midlet.screen);
        shown = game.screen;
        // Tests start only once loadedParts reaches 7.
        waitFor("loading", () -> game.screen.loadedParts == 7);
        return game;
    }

    // ends the game loop, as quitting does
    void stop() throws Exception {
        // Setting active to 0 ends the game loop; the wait lasts until the emulator lets the
        // MIDlet go.
        midlet.active = 0;
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    // the game's saved record (settings and save) as the game wrote it last; each test reads it after the state
    // that the game reaches only once it has saved
    static byte[] record() throws Exception {
        waitFor("the game's record", () -> written != null);
        return written;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // The time-out applies to each wait, not to the whole test.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                GameScreen s = shown;
                fail("timed out waiting for " + what + (s == null ? "" : ": screen " + s.screenId + ", phase " + s.phase
                        + ", map mode " + s.mapMode + ", player " + s.playerX + "," + s.playerY + ", screen state " + s.screenState));
            }
            Thread.sleep(2);
        }
    }

    static String text(char[] chars) {
        // Labels are trimmed, so they compare without surrounding spaces.
        return chars == null ? null : new String(chars).trim();
    }

    // waits until the menu screen has finished entering and takes keys
    void onScreen(int screenId) throws Exception {
        waitFor("screen " + screenId, () -> screen.screenId == screenId && screen.screenState == 1 && screen.screenFrame > 1);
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
        waitFor("walking", () -> screen.screenId == 0 && screen.mapMode == 3);
    }

    // holds an arrow until the player reaches the coordinate, or until a frame that the game ran with the arrow
    // held left the player where it was (a wall or an actor), or until the map hands over to another screen
    void walk(int keyCode, int target) throws Exception {
        boolean across = keyCode == LEFT || keyCode == RIGHT;
        // With the sign, one test covers every direction: walking left from 60 to 50 gives (50 -
        // 60) * -1 = 10, still short.
        int sign = keyCode == LEFT || keyCode == UP ? -1 : 1;
        // the map's bits for the arrows, as computeMovement reads them
        int bit = across ? (sign < 0 ? 1 : 2) : (sign < 0 ? 4 : 8);
        screen.keyPressed(keyCode);
        // where the player stood when the arrow was seen held, and the frames that began since
        int[] stood = {Integer.MIN_VALUE, 0};
        waitFor("the walk to " + target, () -> {
            boolean held = (screen.keysCurrent & bit) != 0;
            int at = across ? screen.playerX : screen.playerY;
            // The walk also ends when the player leaves the walking map, so a walk into a battle
            // or a page does not time out.
            if ((target - at) * sign <= 0 || screen.screenId != 0 || screen.phase != 1 || screen.mapMode != 3) {
                return true;
            }
            if (!held) {
                stood[0] = Integer.MIN_VALUE;
                // Equal indices mean the game has read every queued key.
                if (screen.keyReadIndex == screen.keyWriteIndex) {
                    // taken but not held: the screen reset its keys as the press came in
                    screen.keyPressed(keyCode);
                }
            } else if (at != stood[0]) {
                stood[0] = at;
                stood[1] = 0;
            } else if (stood[1] >= 2) {
                // the second of these frames began after the arrow was seen held and did not move the player
                return true;
            }
            frames(1);
            // This counts the frames since the player was last seen at a new place with the arrow
            // held.
            stood[1]++;
            return false;
        });
        release(keyCode);
    }

    void onMap() throws Exception {
        waitFor("the map", () -> screen.screenId == 0 && screen.mapMode == 3);
    }

    // from the start of the first map to the chest, facing it
    void toTheChest() throws Exception {
        walk(DOWN, 140);
        walk(RIGHT, 188);
        // Target 0 is never reached; the walk ends when the chest blocks the player.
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
        waitFor("the soft key", () -> "Menu".equals(text(screen.rightSoftKey)));
        press(SOFT_RIGHT);
        waitFor("the in-game menu", () -> screen.menuOpen == 1);
        while (screen.menuSelection != bit) {
            press(RIGHT);
        }
    }

    // moves a menu's cursor to an entry and selects it
    void choose(int entry) throws Exception {
        while (screen.menuCursor != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    // lets a whole music step run after what was seen last: it follows a paint, and the paint after waits for it
    void musicStep() throws Exception {
        frames(2);
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // A change in paintCount marks a new frame; the count is taken first, so only a paint
            // after the call counts.
            int painted = screen.paintCount;
            waitFor("a frame", () -> screen.paintCount != painted);
        }
    }

    // presses and releases a key, each taken by the game in a frame of its own
    void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        // The frame counts only after the game has read the press, so the press and the release
        // never fall in one frame.
        waitFor("the key press", () -> screen.keyReadIndex == screen.keyWriteIndex);
        frames(1);
        release(keyCode);
    }

    // releases a key and lets the game take the release in a frame of its own
    private void release(int keyCode) throws Exception {
        screen.keyReleased(keyCode);
        waitFor("the key release", () -> screen.keyReadIndex == screen.keyWriteIndex);
        frames(1);
    }
}
