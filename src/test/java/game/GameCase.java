package game;

import org.junit.After;

// A test that plays one game; the game loop ends after it.
abstract class GameCase {
    protected Game game;

    @After
    public void stopTheGame() throws Exception {
        // Skipped when the test has already ended the game by stopping it or quitting.
        if (game != null && game.midlet.active != 0) {
            game.stop();
        }
    }
}
