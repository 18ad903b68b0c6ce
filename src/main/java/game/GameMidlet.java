package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: creates the game screen once and runs its loop until GameScreen clears active.
public final class GameMidlet extends MIDlet {
    public int active;

    public GameScreen screen;

    protected void startApp() {
        // a second startApp after a pause finds the loop already running
        if (screen != null) {
            return;
        }
        screen = new GameScreen(this);
        active = 1;
        screen.loadResources();
        Display.getDisplay(this).setCurrent(screen);
        new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        active = 0;
    }
}
