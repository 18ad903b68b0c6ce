package unnamed;

// The game's integrity table: every method of GameScreen compares its constant with one of these.
public final class GameGuard {
    public static int[] checks = {23591, 25562, 640, 22717, 48712, 39696, 21514, 12097};
}
