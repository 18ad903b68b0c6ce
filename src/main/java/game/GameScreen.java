/*
 * Runs the whole game on one canvas and one thread. run() loops while the midlet is active: it
 * calls updateFrame, repaints, calls updateMusic, then pads the frame to frameDelay milliseconds.
 * Until loadedParts reaches 7, each frame loads one more sound, sprite type or text set and paint
 * shows a progress bar. After that, screenId 0 sends update and paint through the current game
 * phase (map, battle, arena, status or stats), and any other screenId is updated and drawn by
 * drawMenu. Key events from the system thread go into a 16-entry ring of bit masks that
 * advanceKeyQueue replays one entry per frame. Sprites, texts and sounds live in fixed slot tables
 * loaded from packed resources, and almost every method first compares a static GameGuard value
 * with GameGuard.checks and returns a neutral value when they differ.
 */
package game;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameGuard;
import javax.microedition.lcdui.game.Sprite;
import java.io.ByteArrayOutputStream;

/**
 * Runnable supplies the game-loop thread body, and PlayerListener lets every sound Player report
 * its end of media to playerUpdate.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    // scale
    private static final int SCALE_8 = 0x8;

    // animId
    private static final int ANIM_BOSS_REDSMILEY = 5;
    /**
     * Unit kind 16. Kind-4 units spawn it and kind-4 and kind-5 units absorb it to heal. When the
     * player taps it in battle, it restores half of the player's maximum health.
     */
    private static final int ANIM_HIDDEN_LEVELUP = 16;

    // minimum duration of one frame in milliseconds
    public long frameDelay;
    /**
     * Time at which the current frame started. run() measures elapsedTime against it to pad the
     * frame.
     */
    public long lastFrameTime;
    public long elapsedTime;

    /**
     * Set by setSoftKeys. paint redraws the bottom soft-key bar only when this is 1 and input is
     * not blocked, then clears it.
     */
    public int softKeysChanged;

    /**
     * Right soft-key label. update() compares it by reference with getText(7) and getText(0) to
     * decide whether the right key opens the menu or pauses.
     */
    public char[] rightSoftKey;

    public char[] leftSoftKey;

    /**
     * Counts paint calls. Show, hide and load completion reset it to 0, which makes the next paint
     * clear the screen. Its value also animates the loading dots and the shaking dialog text.
     */
    public int paintCount;

    /**
     * Graphics of the paint in progress. paint sets it on entry and nulls it on exit, so the
     * drawing helpers that use it only work inside paint.
     */
    public Graphics screenGraphics;
    public Graphics backGraphics;

    /**
     * Bit set of finished loading stages: 1 sounds, 2 sprite types, 4 text sets. The game proper
     * runs only when it equals 7.
     */
    public int loadedParts;
    /**
     * Value shown on the loading progress bar. updateFrame raises it to each stage's start, and
     * paint adds one per frame.
     */
    public int loadProgress;
    /**
     * 1 plays music and 0 mutes it. It is stored in byte 5 of the settings record and passed to
     * playSound as the volume step.
     */
    public int soundEnabled;
    /**
     * Index of the loaded sound set in trackTable, or -1 when none is loaded.
     */
    public byte currentTrack;
    public byte trackCount;
    /**
     * For track t, bytes 2t and 2t+1 hold a little-endian offset to a count byte followed by that
     * many sound ids.
     */
    public byte[] trackTable;

    public byte soundCount;

    public byte[] soundFlags;

    public StringBuffer[] soundNames;
    // skip offsets into resource S0, indexed by sound id * 2
    public short[] soundOffsets;

    /**
     * Number of sounds of the current set that stepPlayback has tried to load. stopTrack(true) and
     * showNotify reset it so the set is loaded again.
     */
    public int soundsLoaded;

    /**
     * One Player per sound id, null until loadPlayer creates it. Music values index this array
     * directly.
     */
    public Player[] sounds;
    /**
     * Index of the last started player, or -1. stopPlayback resets it, including when the
     * end-of-media listener calls stopPlayback.
     */
    public int playingSound;
    public int playerCount;

    /**
     * Font that drawWrappedText uses to measure words. setFont replaces it, and paint replaces it
     * with the small system font when drawing the soft keys.
     */
    public static Font smallFont;

    /**
     * Width in pixels of the widest line from the last drawWrappedText call.
     */
    public static int textMaxWidth;

    /**
     * Strings inserted for '&' followed by a digit in texts: '&1' inserts entry 0, '&2' entry 1,
     * and so on.
     */
    public static StringBuffer[] textParams;

    /**
     * Graphics that drawWrappedText draws into. When it is null, the call only measures.
     */
    public static Graphics textGraphics;

    public static int spaceWidth;

    public static int lineHeight;

    public static int textColor;

    public static int outlineColor;

    /**
     * A word moves to the next line when the current line width plus the word width reaches this
     * value.
     */
    public static int textAreaWidth;

    /**
     * With drawWrappedText flag 4, output stops before a line would go below this height.
     */
    public static int textAreaHeight;

    /**
     * Character index at which drawWrappedText starts, used to show later pages of a long text.
     */
    public static int textStart;

    /**
     * Index where the next page starts after a paged draw, or 0 when the whole text fitted.
     */
    public static int textResume;

    /**
     * Scratch buffer for the line being built. Its 64-char size set below limits one drawn line to
     * 64 chars.
     */
    public static char[] lineChars;

    public static char[] wordChars;

    /**
     * Ring index of the next queued key entry that advanceKeyQueue applies. It wraps mod 16.
     */
    public int keyReadIndex;

    /**
     * Ring index where the next key event is written. Each press or release advances it, mod 16.
     */
    public int keyWriteIndex;

    /**
     * Bits of the keys held right now, changed directly by pressKey and releaseKey.
     */
    public int keysHeld;

    /**
     * Key state rebuilt one queued event per frame, so a press and release within one frame still
     * counts as a press for one frame.
     */
    public int keysQueued;

    public int[] pressedQueue;

    public int[] releasedQueue;

    /**
     * Key bits used this frame, copied from keysQueued by advanceKeyQueue.
     */
    public int keysCurrent;

    public int keysPrevious;

    /**
     * Bits that turned on this frame: (current XOR previous) AND current.
     */
    public int keysPressed;

    public int lastKeyCode;

    public int keyRepeatCount;

    /**
     * Active table from a getInputButton index to key bits. Menus, map and battle swap in their
     * own table each frame.
     */
    public int[] keyMap;

    /**
     * Reseeded with seed on every battle paint, so the scattered background sprites land in the
     * same places each frame.
     */
    public Random backgroundRandom;

    public Random gameRandom;

    public int[] menuKeyMap;

    public int[] mapKeyMap;

    public int[] battleKeyMap;

    /**
     * Map pixel shown at the top-left of the 176x192 view.
     */
    public int cameraX;

    public int cameraY;

    /**
     * Non-zero when the camera moved in the last scroll. The map modes wait for it to be 0 to know
     * that scrolling has settled.
     */
    public int scrollDelta;

    /**
     * The tile buffer is a ring of 12 columns by 13 rows of 16-pixel tiles. Map tile (tx, ty) is
     * kept at buffer cell (tx mod 12, ty mod 13).
     */
    public int bufferCols;

    public int bufferRows;

    public int bufferWidth;

    public int bufferHeight;

    /**
     * Map width in blocks. Each block is 4x4 tiles of 16 pixels, so it covers 64 pixels.
     */
    public int mapCols;

    public int mapRows;

    public int mapPixelWidth;

    public int mapPixelHeight;

    public int mapSize;

    /**
     * 16 tile indices per block id, row by row within the 4x4 block.
     */
    public byte[] blockTiles;

    /**
     * Block id of each map cell, row by row, mapCols per row.
     */
    public byte[] mapBlocks;

    /**
     * Indexed by tile number. The low 4 bits are collision flags, and the value 1 blocks movement.
     */
    public byte[] tileAttributes;

    public int viewX;

    public int viewY;

    public Image bufferImage;

    public Graphics bufferGraphics;

    /**
     * Tile sheet with 16 tiles of 16x16 per row. Tile t sits at ((t & 15) * 16, (t >> 4) * 16).
     */
    public Image tileSheet;

    /**
     * Next action of loadStep: 100 loads the tileset, 20 loads block data, any other value creates
     * the buffers.
     */
    public int loadStage;

    public long timerStart;

    /**
     * 0 means in-game and is handled by update and paintPhase. Other values select a screen in
     * drawMenu.
     */
    public int screenId;

    /**
     * Screen to switch to. When it differs from screenId, drawMenu starts the leaving state.
     */
    public int nextScreenId;

    public int previousScreenId;

    /**
     * Screen state: 0 entering, 1 active and accepting input, 2 leaving.
     */
    public byte screenState;

    /**
     * 1 asks the current screen to rebuild its label or to run its per-frame loading steps.
     */
    public byte labelDirty;

    public byte language;

    /**
     * Frames spent in the current screen state. Loading screens use it to pick which step to run.
     */
    public int screenFrame;

    /**
     * Text id for the screen. The high 16 bits select the text set and the low 16 bits the text in
     * it.
     */
    public int screenText;

    /**
     * Result of pollMenuSelection: an option index, -1 for back, or 128 while the player is still
     * choosing.
     */
    public int menuResult;

    /**
     * Screen opened when the confirm dialog is accepted. -1 quits the game.
     */
    public int confirmScreen;

    public int confirmed;

    public int menuCursor;

    public int lastMenuCursor;

    /**
     * Number of options. drawLabel shows the up and down arrows only when there is more than one.
     */
    public int optionCount;

    public Image labelImage;

    public int labelHeight;

    /**
     * Cursor position remembered for each screen id and restored when that screen is entered.
     */
    public int[] menuCursors;

    /**
     * Flags of the current screen from screenFlagTable, read from resource D0 by loadTables.
     */
    public int screenFlags;

    public int[] screenFlagTable;

    public int textOffset;

    public int nextTextOffset;

    /**
     * 1 after loadSettings has run once. Later calls then return at once.
     */
    public int settingsLoaded;

    public Image flagImage;

    /**
     * Game phase: 1 map, 2 stats, 3 status, 4 battle, 5 arena, -1 none. update switches phases
     * when nextPhase differs.
     */
    public int phase;

    public int nextPhase;

    public int animFrame;

    /**
     * Points at playerStats on the map and in the arena, and at battleStats in battle. The gauges,
     * item bar and status screens read through it.
     */
    public int[] currentStats;

    /**
     * Indices as the code uses them: 0 level, 1 experience and 2 its threshold, 3/4 health and its
     * maximum, 5/6 energy and its maximum, 7 to 9 filled by computeStats, 10 to 16 levels that
     * index the attack, lock and defence tables, 17 the saved combo meter.
     */
    public int[] playerStats;

    public char[] titleLetters = {'K', 'I', 'L', 'A', 'G', 'U'};

    /**
     * One-hot bit of the highlighted in-game menu icon. Only bits present in menuMask can be
     * selected.
     */
    public int menuSelection;

    public int menuMask;

    public int menuOpen;

    /**
     * Height of the sliding dialog panel, from 0 to 64 pixels.
     */
    public int dialogHeight;

    public int dialogPhase;

    public int dialogImage;

    public int dialogText;

    public int dialogScroll;

    public int dialogNextScroll;

    /**
     * -1 while the item bar is closed. While it is open: 0 no choice, 1 left item, 2 right item.
     */
    public int itemUseSelection;

    /**
     * 2005-byte game snapshot stored after the 16 header bytes of the settings record. Byte 0 is
     * -1 when no game has been saved.
     */
    public byte[] saveData;

    /**
     * 0 starts a new game, 1 loads saveData, and 2 is a new game that saves once the map is ready.
     */
    public int startMode;

    /**
     * Six unit kinds for the next battle. -1 marks an empty slot.
     */
    public int[] battleUnits;

    /**
     * Sprite type of the battle background. enterBattle loads it and shifts it into the high 16
     * bits.
     */
    public int battleBackground;

    public int softKeysDirty;

    /**
     * Menu bit 8 or 16 shown as the sound toggle icon.
     */
    public int soundIcon;

    /**
     * Extra menu bits. The map sets 4 (save) while the player is walking.
     */
    public int menuExtras;

    /**
     * Bits of one-time hints already shown: 1 items, 2 map, 4 battle. Stored in byte 7 of the
     * settings record.
     */
    public byte hintFlags;

    /**
     * One bit per unit kind met in battle. Arena tiers need the bits of their two kinds.
     */
    public int unitKindsMet;

    /**
     * Base sprite id of each unit kind. The high 16 bits are the sprite type loaded before a
     * battle.
     */
    public int[] unitSprites;

    /**
     * 15 shorts per unit kind: 0 max health, 1 attack damage, 2/3 hit factors, 4 second damage,
     * 5/6 action delay and random range, 9/10 and 12/13 delays after hits, 14 experience.
     */
    public short[][] unitTypes;

    /**
     * Three ints per level: experience threshold, maximum health and maximum energy.
     */
    public int[] levelTable;

    public byte[] attackTable;

    public byte[] defenceTable;

    public byte[] lockDamageTable;

    public int[] itemCounts;

    /**
     * Two ints per item: a sprite id and an effect word, or -1 for no effect. See addItem,
     * clearItems, resolveItem and useItem for the effect bits.
     */
    public int[] itemTable;

    public int[] battleStats;

    /**
     * Battle bits: 1 lock mode, 2 special attack running, 4 shift unit timers past a pause, 8
     * restart unit timers, 16 no battle in progress.
     */
    public int flags;

    /**
     * Cell hit this frame for the strike effect, or -1.
     */
    public int selectedCell;

    /**
     * Non-zero while a unit's hit on the player is shown. It counts frames until effectDuration
     * has passed.
     */
    public int attackFlag;

    public int moveFlag;

    public int hitFlag2;

    public int moveFlag2;

    public long score;

    public int experienceGained;

    public long effectStart;

    public long effectDuration;

    public int damage;

    /**
     * Combo meter from 0 to 8. A special attack needs at least 4, and 8 gives a full-length
     * special.
     */
    public int comboMeter;

    public int specialHits;

    /**
     * This frame's change to comboMeter, built up from hits and misses.
     */
    public int comboGain;

    /**
     * One entry per cell: -1 when unlocked, else frames since the lock from 0 to 3. A waiting unit
     * in a locked cell takes lock damage.
     */
    public int lockTimers[] = {
            -1, -1, -1, -1, -1, -1
    };

    public int blinkCounter;

    public long regenTime;

    /**
     * Slot being updated. initUnit stores it as the owner of spawned kinds 14 and 15.
     */
    public int currentSlot;

    public int unitsToKill;

    public int unitSlots;

    public int unitsKilled;

    /**
     * 14 ints per slot: 0 kind, 1 state, 2 health, 3/4 hit factors, 5/6 damages, 7 state start
     * time, 8 delay or counter, 9 cell, 10 shown value, 11 pending special damage, 12
     * kind-specific counter, 13 owner slot. State 10 is empty.
     */
    public int[][] units;

    /**
     * Unit array that occupies each of the 6 cells (3 columns by 2 rows), or null when the cell is
     * free.
     */
    public int[][] cellUnits;

    /**
     * Cell c is drawn at (columnX[c % 3], rowY[c / 3]). The player's avatar stands at (columnX[1],
     * rowY[2]).
     */
    public int columnX[] = {
            44, 88, 132
    };

    public int rowY[] = {
            48, 99, 150
    };

    public int seed;

    /**
     * Sprite id base of the battle background: battleBackground << 16, plus a frame number when
     * drawing.
     */
    public int backgroundIndex;

    public long battleTime;

    public int battleFrame;

    public int specialsUsed;

    public int penalty;

    public int combo;

    public int bestCombo;

    public int attempts;

    public int hits;

    public int misses;

    public int halvingFlag;

    public int kills;

    /**
     * Arena state machine value: 0 setup, 1 intro, 2 pick wave, 3 announce, 4 load, 5 score, 6
     * result, 7 to 9 end messages, 10 leave.
     */
    public int arenaState;

    /**
     * In arena setup it counts steps. During play it is the wave number, and its quotient by
     * arenaWaves.length gives the tier that offsets unit kinds.
     */
    public int arenaWave;

    public int arenaScore;

    public int bestScore;

    public int arenaTextOffset;

    public int arenaNextTextOffset;

    public int[][] arenaWaves;

    public byte[] arenaSpriteTypes;

    public byte[] mapSpriteTypes;

    /**
     * 12 ints per map id: 0 variant, 1-2 level file and offset, 3-6 tileset file, size, block file
     * and offset, 7 avatar set, 8 battle background, 9 music, 10 text set, 11 dialog table.
     */
    public int[] mapTable;

    /**
     * One bit per unit kind from 0 to 12 whose sprites are loaded with the map.
     */
    public short mapUnitMask;

    public int[][] dialogTables;

    /**
     * Pairs of text id and image id, chosen by the low byte of a dialog tile object's value.
     */
    public int[] mapDialogs;

    /**
     * Story progress. Tile objects compare against it, 11 opens screen 21, and 10 or more changes
     * the player sprite.
     */
    public int currentLevel;

    public int levelTextSet;

    /**
     * Six sprite ids per set: four facing directions indexed by playerDir, a pose used in map
     * modes 5 and 7, and the battle avatar.
     */
    public int[][] avatarSets;

    public int[] avatarSprites;

    /**
     * Which spawn entry loadLevelData uses for the player's start position.
     */
    public int spawnIndex;

    /**
     * Facing: 0 down, 1 up, 2 left, 3 right, as set by computeMovement.
     */
    public int playerDir;

    public int playerX;

    public int playerY;

    /**
     * Intended step this frame in pixels, before collisions.
     */
    public int moveDx;

    public int moveDy;

    /**
     * Step actually applied after tile and actor collisions.
     */
    public int moveDx2;

    public int moveDy2;

    /**
     * Walking direction sign. It drives the camera momentum and the facing tests in moveActors.
     */
    public int walkDirX;

    public int walkDirY;

    public int walkFrame;

    /**
     * Actor being pushed or pulled, or -1.
     */
    public int grabbedActor;

    public int mapId;

    public int mapVariant;

    /**
     * Step counter shared by map loading, arena setup and the unload routines. The map uses -1
     * while playing.
     */
    public int step;

    /**
     * Camera target in map pixels. Map loading also reuses it as a loop index.
     */
    public int targetX;

    public int targetY;

    public int nextX;

    public int nextY;

    /**
     * Camera momentum added to the target each frame, kept within -16..16.
     */
    public int accelX;

    public int accelY;

    /**
     * Indices of actors near the view, rebuilt by collectVisibleActors.
     */
    public int[] visibleActors;

    public int actorCount;

    public int[] drawOrder;

    public int actorTotal;

    public short[] actorX;

    public short[] actorY;

    public byte[] actorType;

    /**
     * Actor state bits: 1 toggled on use, 2 visible.
     */
    public byte[] actorState;

    /**
     * Linked actor index. Battle actors pack three unit kinds in it instead, and animated-once
     * actors use it as a frame counter.
     */
    public short[] actorLink;

    /**
     * Item given when the actor is used, or -1.
     */
    public byte[] actorTrigger;

    /**
     * Tile action queued when the actor is used, or -1.
     */
    public short[] actorAction;

    /**
     * -1 normally. In mode 4 it tracks the battle transition: 0 start, 1 running, -1 done.
     * Otherwise it holds the actor triggered this frame.
     */
    public int animDone;

    /**
     * Sprite id of the prompt icon, or -1. With 0x8000 the low byte is an item whose sprite is
     * shown, and 0x4000 makes it blink.
     */
    public int cursorSprite;

    public int queuedAction;

    public int queuedArg;

    /**
     * Countdown of camera shake frames in map mode 9.
     */
    public int delayState;

    /**
     * Tile object whose script list is being stepped, or -1.
     */
    public int lastActor;

    /**
     * Tile action run when a scripted sequence ends without another action, or -1.
     */
    public int fallbackMove;

    public int pickupItem;

    public int pickupX;

    public int pickupY;

    public int pickupTimer;

    public int tileObjectCount;

    public short[] tileObjectX;

    public short[] tileObjectY;

    public short[] tileObjectW;

    public short[] tileObjectH;

    public byte[] tileObjectTypes;

    public byte[] tileObjectFlags;

    public short[] tileObjectValues;

    /**
     * Tile action run after this object, or -1. Conditional entries keep other data here.
     */
    public short[] tileObjectNext;

    /**
     * Script bytes shared by tile objects. Each object reads its list through the base and cursor
     * packed in tileObjectW.
     */
    public byte[] scriptBytes;

    /**
     * Tile object the player's feet are standing in, kept so that it fires only once until the
     * player steps off.
     */
    public int activeTile;

    public int pendingDoor;

    /**
     * Groups of five ints: sprite id, origin x, origin y, width and height of a custom hit box.
     */
    public int[] hitBoxTable;

    /**
     * 50 actor types of five ints each: 0 sprite id, 1 interaction flags, 2 state flags, 3 frame
     * count, 4 required item or -1.
     */
    public int[][] typeTable;

    /**
     * Map mode: 0 load level, 1 fade out, 2 fade in, 3 walking, 4 battle transition, 5 to 7 move
     * to a linked actor, 8/9 scripted action, 10 dialog, 11 return camera.
     */
    public int mapMode;

    /**
     * Colour passed to drawScanlines while the map fades.
     */
    public int fadeColor;

    public int fadeAlpha;

    public int collideOffsetY;

    public int collideOffsetX;

    /**
     * Pixel offsets cycled to wobble floating items and shaking frames.
     */
    public byte[] shakeOffsets;

    /**
     * Corners of the battle transition outline as x,y pairs.
     */
    public short[] transitionQuad;

    /**
     * Scratch rectangles stored as {x, y, width, height}.
     */
    public int[] boxRect;

    public int[] actorRect;

    public int[] reachRect;

    public int[] cursorRect;

    public int[] bodyRect;

    public int[] hitValue;

    public int[] hitOwner;

    public int[] triggerRect;

    public int[] targetBox;

    public int[] opcodeArgs;

    /**
     * Set by collidesX and collidesY: 1 when the start side is free, 2 when the end side is free.
     * computeMovement uses it to slide around corners.
     */
    public int edgeFlags;

    public int pauseRequest;

    public int restartRequest;

    /**
     * 1 while a loading step runs. paint then covers the screen with the loading message.
     */
    public int blockInput;

    /**
     * Sound id wanted as music, or -1 for silence. updateMusic plays it only once it has stayed
     * the same for a frame.
     */
    public int music;

    public int lastMusic;

    /**
     * Set when the canvas was hidden and cleared by the next key press. Music stays silent while
     * it is set.
     */
    public int musicMuted;

    public StringBuffer[] dotFrames;

    /**
     * Player state read every frame by updateFrame through getPlayerState.
     */
    public int musicState;

    /**
     * Slot of each sprite type in the frame tables, or -1 when the type is not loaded.
     */
    public byte[] spriteSlots;

    /**
     * Per slot and frame: source x in the slot image.
     */
    public short[][] frameX;

    public short[][] frameY;

    /**
     * Per slot and frame. Bit 15 marks a mirrored frame and is masked off wherever the width is
     * used.
     */
    public short[][] frameWidth;

    public short[][] frameHeight;

    public short[][] originX;

    public short[][] originY;

    public Image[] slotImages;

    /**
     * Clipping rectangle that drawSprite applies itself, separate from the Graphics clip.
     */
    public int clipX;

    public int clipY;

    public int clipW;

    public int clipH;

    public int spriteTypesLoaded;

    public byte textLanguage;

    /**
     * Slot in texts of each text set, or -1 when not loaded. A -2 in entry 0 makes the loaders
     * call loadFirstTexts.
     */
    public byte[] textSlots;

    public char[][][] texts;

    public int textSetsLoaded;

    public int[][] menuOptions;

    public GameMidlet midlet;

    /**
     * Set by hideNotify. updateFrame clears it only after a frame in which hideCount did not
     * change.
     */
    public boolean wasHidden;

    public int hideCount;

    // integrity values compared against GameGuard.checks before each method runs
    public static int GameGuard0 = 23591;
    public static int GameGuard1 = 25562;
    public static int GameGuard2 = 640;
    public static int GameGuard3 = 22717;
    public static int GameGuard4 = 48712;
    public static int GameGuard5 = 39696;
    public static int GameGuard6 = 21514;
    public static int GameGuard7 = 12097;

    static {
        // Shared scratch buffers for drawWrappedText. One word and one line must each fit in 64
        // chars.
        lineChars = new char[64];
        wordChars = new char[64];
    }

    /**
     * Game loop on the thread running this Runnable. It leaves when midlet.active becomes 0, then
     * stops sound and destroys the midlet.
     */
    public final void run() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        removeCommand(null);
        // Takes the whole 176x208 screen. The bottom 16 rows carry the soft-key labels that paint
        // draws.
        setFullScreenMode(true);
        while (midlet.active != 0) {
            // Frames run only while the canvas is shown. Otherwise the thread just yields.
            if (isShown()) {
                lastFrameTime = System.currentTimeMillis();
                updateFrame();
                // serviceRepaints blocks until paint has run, so update and paint of one frame
                // never overlap.
                repaint();
                serviceRepaints();
                updateMusic();
                // Busy-waits with yields until more than frameDelay milliseconds have passed since
                // the frame began. With frameDelay 0 it waits one millisecond tick.
                do {
                    elapsedTime = System.currentTimeMillis() - lastFrameTime;
                    if (elapsedTime > frameDelay) {
                        elapsedTime = System.currentTimeMillis() - lastFrameTime;
                        break;
                    }
                    Thread.yield();
                } while (true);
            }
            Thread.yield();
        }

        // Leaving the loop stops playback before the midlet is destroyed and exits.
        shutdownAudio();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    // MicroEmulator throws NullPointerException on removeCommand(null), which MIDP ignores
    public void removeCommand(Command cmd) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        // A null command is dropped here, so the call in run() has no effect.
        if (cmd != null) {
            super.removeCommand(cmd);
        }
    }

    /**
     * Stores both labels and flags the change for paint. A null label leaves that side blank.
     */
    private void setSoftKeys(char[] left, char[] right) {
        if (GameGuard3 != GameGuard.checks[3]) {
            return;
        }

        softKeysChanged = 1;

        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Runs on the media thread. At end of media, stopPlayback sets playingSound to -1,
     * getPlayerState then reports 100, and updateMusic starts the same music again, so music
     * loops.
     */
    public final synchronized void playerUpdate(Player player, String eventType, Object eventData) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        if (eventType.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
            stopPlayback();
        }
    }

    /**
     * Returns the sound count of the loaded set, or 0 when no set is loaded. Example: bytes 0x10
     * 0x00 at index 2*track give offset 16, where the count byte is read.
     */
    private int getTrackCount() {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        if (currentTrack == -1) {
            return 0;
        }

        // The low byte is masked to 0..255 and the high byte is shifted by 8, so offsets up to
        // 32767 read correctly.
        int offset = (trackTable[currentTrack << 1] & 0xFF) + (trackTable[(currentTrack << 1) + 1] << 8);

        int numChunks = trackTable[offset];
        return numChunks;
    }

    /**
     * Called once per loading frame. It loads sound number soundsLoaded of the current set and
     * returns true once the count of the set is reached.
     */
    private boolean stepPlayback() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return false;
        }
        // loads the next sound of the current set; true once all of them are loaded
        if (currentTrack == -1) {
            return true;
        }
        int offset = (trackTable[currentTrack << 1] & 0xFF) + (trackTable[(currentTrack << 1) + 1] << 8);

        // skip the count byte
        byte id = trackTable[offset + 1 + soundsLoaded];

        try {
            // S0 is reopened for each sound and skipped to soundOffsets[id * 2]. Only the even
            // entries are used as offsets here.
            InputStream f = getClass().getResourceAsStream("S0");
            f.skip(soundOffsets[id << 1]);
            loadPlayer(id, f);
        } catch (Exception e) {
        }
        // a sound that fails to load is skipped, so the loading goes on
        soundsLoaded++;

        // Reaching the count means every sound of the set has been tried, so the loading moves on
        // to sprites.
        if (soundsLoaded == getTrackCount()) {
            return true;
        }
        return false;
    }

    /**
     * Loads every sound of a set at once, unlike the per-frame stepPlayback, after releasing the
     * previously loaded set. A set that is already loaded, or an index not below trackCount, is
     * ignored.
     */
    private void startTrack(int track) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        if (currentTrack == track) {
            return;
        }

        if (track >= trackCount) {
            return;
        }

        if (currentTrack != -1) {
            stopTrack(false);
        }

        // Same offset decoding as getTrackCount: the count byte is followed by the sound ids.
        int offset = (trackTable[track << 1] & 0xFF) + (trackTable[(track << 1) + 1] << 8);

        try {
            int numChunks = trackTable[offset++];
            while (numChunks > 0) {
                byte id = trackTable[offset++];
                InputStream f = getClass().getResourceAsStream("S0");
                f.skip(soundOffsets[id << 1]);
                loadPlayer(id, f);
                numChunks--;
            }
        } catch (Exception e) {
        }

        // Recorded even when a sound failed, because an exception only ends the loading loop.
        currentTrack = (byte) track;
    }

    /**
     * Mutes and stops playback, then releases each player of the loaded set. reload false forgets
     * the set. reload true keeps currentTrack and zeroes soundsLoaded so stepPlayback loads the
     * same set again, one sound per frame.
     */
    private void stopTrack(boolean reload) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (currentTrack == -1) {
            return;
        }

        // Volume 0 mutes the current player before it is stopped.
        setVolume(0);
        stopPlayback();

        int offset = (trackTable[currentTrack << 1] & 0xFF) + (trackTable[(currentTrack << 1) + 1] << 8);

        int numChunks = trackTable[offset++];

        while (numChunks != 0) {
            int id = trackTable[offset++];
            releasePlayer(id);
            numChunks--;
        }

        // With reload false the set is forgotten entirely, so startTrack will load any set next.
        if (!reload) {
            currentTrack = -1;
        } else {
            soundsLoaded = 0;
        }
    }

    private void createPlayers(int nPlayers) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        // create list of player objects, they are initialized only when needed

        if (nPlayers <= 0) {
            return;
        }

        sounds = new Player[nPlayers];
        playerCount = nPlayers;
        // -1 marks that no sound is playing.
        playingSound = -1;
        for (int i = 0; i < playerCount; i++) {
            sounds[i] = null;
        }
    }

    /**
     * Creates and prefetches a MIDI player for a sound id only when the id has none yet. Loading
     * the same id twice keeps the first player.
     */
    private void loadPlayer(int id, InputStream f) throws Exception {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (sounds[id] == null) {
            sounds[id] = Manager.createPlayer(f, "audio/midi");
            sounds[id].prefetch();
            // Blocks with yields until prefetching ends, so the sound can start without a loading
            // delay.
            while (sounds[id].getState() != Player.PREFETCHED) {
                Thread.yield();
            }
            sounds[id].addPlayerListener(this);
        }
    }

    /**
     * Starts sound idx from the beginning after stopping the current one. volume 0 or a missing
     * player does nothing.
     */
    private void playSound(int idx, int channel, int volume, int numLoops) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        // Play a single sound until it ends or another sound is started
        // volume: 0 disables sound
        if (sounds == null) {
            return;
        }
        if (volume == 0) {
            return;
        }
        if (idx > playerCount) {
            return;
        }
        if (sounds[idx] == null) {
            return;
        }

        try {
            // Only one sound plays at a time, so the current one is stopped first.
            stopPlayback();
            sounds[idx].setLoopCount(numLoops);
            sounds[idx].setTimeBase(null);
            sounds[idx].setMediaTime(0);
            sounds[idx].start();
            // Waits until the player reports STARTED before recording it as playing.
            while (sounds[idx].getState() != Player.STARTED) {
                Thread.yield();
            }
            playingSound = idx;
            // The level is volume * 50, so soundEnabled 1 plays at level 50 on VolumeControl's
            // 0-100 scale.
            setVolume(volume * 50);
        } catch (Exception e) {
            // After a failure nothing counts as playing, so updateMusic tries again on a later
            // frame.
            playingSound = -1;
        }
    }

    private void setVolume(int idVolume) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        // Adjust the volume of the last sound that was started; the end-of-media listener may reset playingSound
        int current = playingSound;
        if (current == -1) {
            return;
        }

        if (sounds == null) {
            return;
        }

        if (sounds[current] != null) {
            try {
                VolumeControl vol
                        = (VolumeControl) (sounds[current].getControl("VolumeControl"));
                // Level 0 also mutes, so volume 0 gives silence even where setLevel(0) is not
                // silent.
                if (idVolume == 0) {
                    vol.setMute(true);
                } else {
                    vol.setMute(false);
                }
                vol.setLevel(idVolume);
            } catch (Exception e) {
                // OK to ignore volume setting failure
            }
        }
    }

    /**
     * Steps a player down its lifecycle one state at a time, from STARTED to PREFETCHED to
     * REALIZED to CLOSED, waiting at each step. It then drops the player so loadPlayer creates a
     * new one.
     */
    private void releasePlayer(int idx) {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        if (sounds == null) {
            return;
        }
        try {
            if (sounds[idx] != null) {
                if (sounds[idx].getState() == Player.STARTED) {
                    sounds[idx].stop();
                    while (sounds[idx].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
                if (sounds[idx].getState() == Player.PREFETCHED) {
                    sounds[idx].deallocate();
                    while (sounds[idx].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
                if (sounds[idx].getState() == Player.REALIZED) {
                    sounds[idx].close();
                    while (sounds[idx].getState() != Player.CLOSED) {
                        Thread.yield();
                    }
                }
                sounds[idx] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports the music state to updateMusic. It returns 100 when nothing plays, 0 for a loaded
     * but stopped player, and otherwise the Player state, so only a running player equals
     * Player.STARTED.
     */
    private int getPlayerState() {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        // 100 differs from every Player state constant, so it reads as "not started".
        if (playingSound == -1) {
            return 100;
        }

        if (sounds == null) {
            return 100;
        }

        try {
            if (sounds[playingSound] == null) {
                return 0;
            }
            // A stopped but loaded player reads as 0 rather than its real state.
            int state = sounds[playingSound].getState();
            if (state == Player.REALIZED) {
                return 0;
            }
            if (state == Player.PREFETCHED) {
                return 0;
            }
            return state;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Waits for the player to reach PREFETCHED after stop, then marks nothing as playing.
     */
    private void stopPlayback() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        // Stop the current sound, nothing happens if already stopped
        if (playingSound == -1) {
            return;
        }
        if (sounds == null) {
            return;
        }
        // Stop the last sound that was started (and is presumably still playing)
        try {
            if (sounds[playingSound] != null) {
                if (sounds[playingSound].getState() == Player.STARTED) {
                    sounds[playingSound].stop();
                    while (sounds[playingSound].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
        }
        playingSound = -1;
    }

    /**
     * Called when the game loop ends.
     */
    private void shutdownAudio() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        setVolume(0);
        stopPlayback();
    }

    /**
     * Maps a signed byte to 0..255. Example: -1 becomes (-1 + 256) & 0xff = 255.
     */
    private static int toUnsigned(byte value) {
        if (GameGuard0 != GameGuard.checks[0]) {
            return 0;
        }
        return value + 256 & 0xff;
    }

    // little-endian 32-bit read
    private static int getInt(byte[] bytes, int offset) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return 0;
        }
        // The top byte is left signed so it sets the sign of the result. Example: bytes E5 07 00
        // 00 give 2021.
        return bytes[offset++] + 256 & 0xff
                | (bytes[offset++] + 256 & 0xff) << 8
                | (bytes[offset++] + 256 & 0xff) << 16
                | bytes[offset] << 24;
    }

    // little-endian 32-bit write, returns the offset after the value
    private static int putInt(int value, byte[] bytes, int offset) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return 0;
        }
        // Writes the low byte first, matching getInt.
        bytes[offset++] = (byte) (value & 0xff);
        bytes[offset++] = (byte) (value >> 8 & 0xff);
        bytes[offset++] = (byte) (value >> 16 & 0xff);
        bytes[offset++] = (byte) (value >> 24 & 0xff);
        return offset;
    }

    // little-endian 16-bit read
    private static short getShort(byte[] bytes, int offset) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return 0;
        }
        // The high byte keeps its sign. Example: bytes FF FF give -1, and 34 12 give 0x1234.
        return (short) (bytes[offset + 1] << 8 | bytes[offset] + 256 & 0xff);
    }

    // little-endian 16-bit write, returns the offset after the value
    private static int putShort(short value, byte[] bytes, int offset) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        bytes[offset++] = (byte) (value & 0xff);
        bytes[offset++] = (byte) (value >> 8 & 0xff);
        return offset;
    }

    private InputStream openResource(String name) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return null;
        }
        return getClass().getResourceAsStream(name);
    }

    /**
     * InputStream.read already returns 0..255, or -1 at end of stream. An exception also gives -1.
     */
    private static int readUnsignedByte(InputStream f) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        try {
            return f.read();
        } catch (Exception err) {
            return -1;
        }
    }

    /**
     * The cast makes end of stream (-1) and the byte 0xFF read alike as -1.
     */
    private static byte readByte(InputStream stream) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return 0;
        }
        try {
            return (byte) stream.read();
        } catch (Exception err) {
            return -1;
        }
    }

    /**
     * Little-endian: first byte low, second byte high. A -1 from the first read sets every bit, so
     * the result is -1.
     */
    private static short readShort(InputStream stream) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return 0;
        }
        short value = 0;
        try {
            value = (short) stream.read();
            value = (short) (value | stream.read() << 8);
        } catch (Exception err) {
        }
        return value;
    }

    /**
     * Little-endian 32-bit read. Example: bytes 01 00 00 00 give 1.
     */
    private static int readInt(InputStream stream) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        int value = 0;
        try {
            value = (short) stream.read();
            value = value | stream.read() << 8;
            value = value | stream.read() << 16;
            value = value | stream.read() << 24;
        } catch (Exception err) {
        }
        return value;
    }

    /**
     * Reads len single bytes into arr starting at index. End of stream stores -1 bytes.
     */
    private static void readBytes(InputStream f, byte[] arr, int index, int len) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        try {
            for (int i = 0; i < len; i++) {
                arr[index++] = readByte(f);
            }
        } catch (Exception err) {
            return;
        }
    }

    private static void readShorts(InputStream f, short[] arr, int index, int len) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        try {
            for (int i = 0; i < len; i++) {
                arr[index++] = readShort(f);
            }
        } catch (Exception err) {
            return;
        }
    }

    private static void readInts(InputStream f, int[] arr, int index, int len) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        try {
            for (int i = 0; i < len; i++) {
                arr[index++] = readInt(f);
            }
        } catch (Exception err) {
            return;
        }
    }

    /**
     * Returns the count skipped, or -1 when the stream throws.
     */
    private static int skip(InputStream f, int count) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return 0;
        }
        try {
            return (int) f.skip(count);
        } catch (Exception err) {
            return -1;
        }
    }

    private static void closeStream(InputStream f) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        try {
            f.close();
        } catch (Exception err) {
        }
    }

    /**
     * Rewrites the whole record store. It deletes the store, recreates it, pads it with empty
     * records up to the 1-based id and sets the record. It returns the length written, or -1 when
     * space is short or the store fails.
     */
    private static int saveRecord(String recordName, int index, int length, byte[] data) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }

        RecordStore recordStore = null;

        int result;
        ++index; // record ids start at 1

        // Delete
        try {
            // Deleting first means every save leaves a store holding only the padded records and
            // this one.
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreException err) {
        }
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            // Record ids run 1..n, so empty records are added until record index exists.
            int records = recordStore.getNumRecords();
            while (records < index) {
                recordStore.addRecord(null, 0, 0);
                records++;
            }

            // free space plus the space the record already takes
            int avail = recordStore.getSizeAvailable() + recordStore.getRecordSize(index);

            // The store is closed before giving up, so it is not left open.
            if (avail < length) {
                recordStore.closeRecordStore();
                return -1;
            }

            recordStore.setRecord(index, data, 0, length);
            result = length;

            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException err) {
            result = -1;
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException closeErr) {
            }
        }

        return result;
    }

    /**
     * Returns the bytes of record index+1, or null when the store is missing, has fewer records or
     * fails to open.
     */
    private static byte[] loadRecord(String recordName, int index) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return null;
        }
        RecordStore recordStore = null;
        byte result[];

        ++index; // record ids start at 1
        try {
            // false: a missing store is not created and ends in the exception branch.
            recordStore = RecordStore.openRecordStore(recordName, false);
            if (recordStore.getNumRecords() < index) {
                recordStore.closeRecordStore();
                return null;
            }

            result = recordStore.getRecord(index);

            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException err) {
            result = null;
        }

        return result;
    }

    /**
     * Face, style and size 0,0,0 select the system face, plain style and medium size. A null g
     * only measures, and g becomes the target of drawWrappedText.
     */
    private static void setFont(Graphics g, int face, int style, int size) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        smallFont = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(smallFont);
        }
        // Width of a space, added between words when building a line.
        spaceWidth = smallFont.charWidth(' ');
        textGraphics = g;
    }

    /**
     * Sets the layout that drawWrappedText reads. start is the character index to resume from, for
     * later pages.
     */
    private static void setTextStyle(int height, int color, int outline, int extra, int width, int areaHeight, int start) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        lineHeight = height;
        textColor = color;
        outlineColor = outline;
        textAreaWidth = width;
        textAreaHeight = areaHeight;
        textStart = start;
    }

    private static int getTextResume() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return 0;
        }
        return textResume;
    }


    // Word-wraps and draws text. State bits: 1 = word complete, 2 = line complete, 4 = page break.
    // Flag 1 draws an outline, flag 2 measures first and centres vertically, flag 4 stops at the text area height.
    private static int drawWrappedText(char[] text, int x, int y, int anchor, int flags) {
        if (GameGuard3 != GameGuard.checks[3]) {
            return 0;
        }
        // The text is read straight from the array; the loop below ends when consumed reaches
        // length and no state bit is left.
        int length = text.length;
        char[] chars = text;
        int consumed = 0;
        // Later pages begin at textStart, the value a previous paged call left in textResume.
        if (textStart != 0) {
            consumed = textStart;
        }
        int pos = consumed;
        int lineLength = 0;
        int wordLength = 0;
        int lineWidth = 0;
        int state = 0;
        int totalHeight = 0;
        textMaxWidth = 0;
        // One character is consumed per pass while no state bit is set. The bits then place the
        // word on the line (1) and output the line (2).
        do {
            if ((state & 7) == 0) {
                char c;
                // A space ends the current word.
                if ((c = chars[pos++]) == ' ') {
                    state |= 1;
                } else if (c == '\u00a7') {
                    wordChars[wordLength++] = ' ';
                } else if (c == '|') {
                    // '|' ends word, line and page. Bit 4 is what stops a paged draw.
                    state |= 7;
                } else if (c == '@') {
                    // '@' forces a line break after the current word.
                    state |= 3;
                } else if (c == '&') {
                    // '&' followed by '1'..'9' inserts textParams[digit - 1]. Example: '&2'
                    // inserts textParams[1].
                    int param = chars[pos++] - 49;
                    int paramLength = textParams[param].length();
                    textParams[param].getChars(0, paramLength, wordChars, wordLength);
                    wordLength += paramLength;
                    consumed = pos;
                } else {
                    wordChars[wordLength++] = c;
                }
                // The end of the text flushes the last word and line.
                if (pos >= length) {
                    state |= 3;
                }
            }
            // Bit 1: try to place the pending word on the current line.
            if ((state & 1) != 0) {
                if (wordLength != 0) {
                    int wordWidth = smallFont.charsWidth(wordChars, 0, wordLength);
                    if (lineWidth + wordWidth >= textAreaWidth) {
                        state |= 2;
                    } else {
                        // A space goes before every word except the first on a line.
                        if (lineLength != 0) {
                            lineChars[lineLength++] = ' ';
                            lineWidth += spaceWidth;
                        }
                        // The measuring pass and measuring without graphics skip copying
                        // characters.
                        if ((flags & 2) == 0 && textGraphics != null) {
                            System.arraycopy(wordChars, 0, lineChars, lineLength, wordLength);
                        }
                        // consumed marks text up to the last placed word, so a page break resumes
                        // with the first word that was not shown.
                        consumed = pos;
                        lineWidth += wordWidth;
                        lineLength += wordLength;
                        wordLength = 0;
                        state &= ~1;
                        // Placing the last word of the text also ends the line.
                        if (pos == length) {
                            state |= 2;
                        }
                    }
                } else {
                    consumed = pos;
                    state &= ~1;
                }
            }
            // Bit 2 or 4: output the current line.
            if ((state & 6) != 0) {
                if (lineWidth > textMaxWidth) {
                    textMaxWidth = lineWidth;
                }
                // Lines are drawn only when drawing; the measuring passes just advance y.
                if (lineLength != 0 && (flags & 2) == 0 && textGraphics != null) {
                    int offset = 0;
                    if ((anchor & 1) != 0) {
                        offset = lineLength * 0 >> 1;
                    }
                    // Flag 1 outlines the text: it is drawn in outlineColor at the eight
                    // neighbouring offsets, then in textColor on top.
                    if ((flags & 1) != 0) {
                        textGraphics.setColor(outlineColor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset - 1, y - 1, anchor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset, y - 1, anchor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset + 1, y - 1, anchor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset - 1, y, anchor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset + 1, y, anchor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset - 1, y + 1, anchor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset, y + 1, anchor);
                        textGraphics.drawChars(lineChars, 0, lineLength, x - offset + 1, y + 1, anchor);
                    }
                    textGraphics.setColor(textColor);
                    textGraphics.drawChars(lineChars, 0, lineLength, x - offset, y, anchor);
                }
                // The line is reset and y moves down by lineHeight whether or not anything was
                // drawn.
                lineLength = 0;
                lineWidth = 0;
                y += lineHeight;
                totalHeight += lineHeight;
                state &= ~2;
                // With flag 4, drawing stops when another line would pass textAreaHeight, or at a
                // '|' page break, which leaves state equal to 4.
                if ((flags & 4) != 0 && (totalHeight + lineHeight > textAreaHeight || state == 4)) {
                    break;
                }
            }
        } while (consumed < length || state != 0);
        // Flag 2 measures first. It then calls itself without flag 2 at the original y minus half
        // the measured height, which centres the block on y. Example: three 16-pixel lines at y 96
        // draw from 72.
        if ((flags & 2) != 0) {
            int startY = y - totalHeight;
            return drawWrappedText(text, x, startY - (totalHeight >> 1), anchor, flags & ~2);
        }
        // A paged draw that stopped early records where the next page starts. Otherwise textResume
        // becomes 0.
        if ((flags & 4) != 0 && consumed < length) {
            textResume = consumed;
        } else {
            textResume = 0;
        }
        return y;
    }

    /**
     * Loads /BCII/<name> and returns it, or null when the image cannot be created.
     */
    private static Image loadImage(String name) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return null;
        }
        // All sprite images are read from the /BCII/ resource folder.
        String path = new StringBuffer("/BCII/").append(name).toString();
        try {
            Image image;
            (image = Image.createImage(path)).getWidth();
            image.getHeight();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads size bytes of a packed resource and builds an Image from it with assemblePng.
     */
    private Image loadGameImage(String name, int size, int frameIndex, int paletteIndex) {
        if (GameGuard0 != GameGuard.checks[0]) {
            return null;
        }
        byte[] data = new byte[size];
        InputStream stream;
        readBytes(stream = openResource(name), data, 0, size);
        closeStream(stream);
        return assemblePng(data, frameIndex, paletteIndex);
    }

    // Rebuilds a PNG from packed data by picking one image-data chunk and one palette chunk.
    private static Image assemblePng(byte[] data, int frameIndex, int paletteIndex) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return null;
        }
        Image image = null;
        // The last 16 bytes hold three ints: at length-16 the offset of the first image-data
        // chunk, at length-12 the first palette chunk, at length-8 the tail chunk.
        int frameChunk = getInt(data, data.length - 16);
        int paletteChunk = getInt(data, data.length - 12);
        int tailChunk = getInt(data, data.length - 8);
        // Chunk lengths are read big-endian as in PNG, plus 12 bytes for the length, type and CRC
        // fields.
        int tailChunkSize = (data[tailChunk] << 24 | (data[tailChunk + 1] + 256 & 0xff) << 16 | (data[tailChunk + 2] + 256 & 0xff) << 8
                | data[tailChunk + 3] + 256 & 0xff) + 12;
        int frameChunkSize = (data[frameChunk] << 24 | (data[frameChunk + 1] + 256 & 0xff) << 16 | (data[frameChunk + 2] + 256 & 0xff) << 8
                | data[frameChunk + 3] + 256 & 0xff) + 12;
        int sourceChunk;
        // Frame 0 is the chunk in place. Frame n > 0 is the (n-1)th chunk of the same size stored
        // after the tail chunk.
        if (frameIndex == 0) {
            sourceChunk = frameChunk;
        } else {
            frameIndex--;
            sourceChunk = tailChunk + tailChunkSize + frameChunkSize * frameIndex;
        }
        // Moves forward paletteIndex chunks, each step adding that chunk's length plus 12.
        for (; paletteIndex > 0; paletteIndex--) {
            paletteChunk += (data[paletteChunk] << 24 | (data[paletteChunk + 1] + 256 & 0xff) << 16 | (data[paletteChunk + 2] + 256 & 0xff) << 8
                    | data[paletteChunk + 3] + 256 & 0xff) + 12;
        }
        int paletteChunkSize = (data[paletteChunk] << 24 | (data[paletteChunk + 1] + 256 & 0xff) << 16 | (data[paletteChunk + 2] + 256 & 0xff) << 8
                | data[paletteChunk + 3] + 256 & 0xff) + 12;
        int totalSize;
        // Output size: every byte before the tail chunk, then one palette chunk, then the tail
        // chunk.
        byte[] png = new byte[totalSize = tailChunk + paletteChunkSize + tailChunkSize];
        // Copies the bytes before the tail chunk, including the frame-0 chunk at frameChunk.
        System.arraycopy(data, 0, png, 0, tailChunk);
        // Overwrites the frame chunk position with the chosen frame, which has the same size.
        System.arraycopy(data, sourceChunk, png, frameChunk, frameChunkSize);
        // The chosen palette goes right after that prefix, then the tail.
        System.arraycopy(data, paletteChunk, png, tailChunk, paletteChunkSize);
        System.arraycopy(data, tailChunk, png, tailChunk + paletteChunkSize, tailChunkSize);
        try {
            // A failed decode leaves image null.
            image = Image.createImage(png, 0, totalSize);
        } catch (Exception e) {}
        // Runs the collector so the large temporary arrays are freed before the next load.
        System.gc();
        image.getWidth();
        image.getHeight();
        return image;
    }

    /**
     * Fills white, outlines in borderColor and fills value/max of width-4 pixels inside a 2-pixel
     * margin. Example: value 20 of 45 on width 176 fills 20*172/45 = 76 pixels. max must be
     * non-zero.
     */
    private static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics graphics) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        int innerWidth = width - 4;
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        int fillWidth = value * innerWidth / max;
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }

    /**
     * Draws one-pixel horizontal lines on every second row from y+height up to y, giving a striped
     * overlay. The map passes fadeColor.
     */
    private static void drawScanlines(int x, int y, int width, int height, int color, Graphics graphics) {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        graphics.setColor(color);
        // drawRect with height 0 draws a single horizontal line.
        for (; height >= 0; height -= 2) {
            graphics.drawRect(x, y + height, width, 0);
        }
    }

    /**
     * Maps a key code to an index into keyMap: digits 0-9, star 10, pound 11, a set of fixed
     * negative codes, then game actions 23-31. Any other key gives 34.
     */
    private int getInputButton(int keyCode) {
        if (GameGuard0 != GameGuard.checks[0]) {
            return 0;
        }
        if (keyCode == KEY_NUM0) {
            return 0;
        }
        if (keyCode == KEY_NUM1) {
            return 1;
        }
        if (keyCode == KEY_NUM2) {
            return 2;
        }
        if (keyCode == KEY_NUM3) {
            return 3;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM5) {
            return 5;
        }
        if (keyCode == KEY_NUM6) {
            return 6;
        }
        if (keyCode == KEY_NUM7) {
            return 7;
        }
        if (keyCode == KEY_NUM8) {
            return 8;
        }
        if (keyCode == KEY_NUM9) {
            return 9;
        }
        if (keyCode == KEY_STAR) {
            return 10;
        }
        if (keyCode == KEY_POUND) {
            return 11;
        }
        if (keyCode == 32768) {
            return 32;
        }
        if (keyCode == 32769) {
            return 33;
        }
        // Fixed negative codes are matched before getGameAction, so they keep their own indices on
        // every device.
        if (keyCode == -3) {
            return 20;
        }
        if (keyCode == -4) {
            return 21;
        }
        if (keyCode == -1) {
            return 18;
        }
        if (keyCode == -2) {
            return 19;
        }
        if (keyCode == -6) {
            return 15;
        }
        if (keyCode == -7) {
            return 16;
        }
        if (keyCode == -10) {
            return 12;
        }
        if (keyCode == -8) {
            return 14;
        }
        // Remaining keys are classified by the canvas's game action mapping.
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == UP) {
            return 23;
        }
        if (gameAction == DOWN) {
            return 24;
        }
        if (gameAction == LEFT) {
            return 25;
        }
        if (gameAction == RIGHT) {
            return 26;
        }
        if (gameAction == FIRE) {
            return 27;
        }
        if (gameAction == GAME_A) {
            return 28;
        }
        if (gameAction == GAME_B) {
            return 29;
        }
        if (gameAction == GAME_C) {
            return 30;
        }
        return gameAction != GAME_D ? 34 : 31;
    }

    public final void keyReleased(int keyCode) {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        // Releases clear the bits mapped to the key.
        releaseKey(keyMap[getInputButton(keyCode)]);
    }

    /**
     * Runs on the event thread. It counts repeats of the same key code, then queues the key's
     * bits.
     */
    public final void keyPressed(int keyCode) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (lastKeyCode == keyCode) {
            keyRepeatCount++;
        } else {
            keyRepeatCount = 1;
        }
        lastKeyCode = keyCode;
        pressKey(keyMap[getInputButton(keyCode)]);
    }

    /**
     * Event-thread writer of the key ring. It is synchronized with advanceKeyQueue and resetInput,
     * which run on the game thread.
     */
    private synchronized void pressKey(int keyBits) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        keysHeld = keysHeld | keyBits;
        // Bits are ORed into the entry, so two events landing in one entry before it is read are
        // both kept.
        pressedQueue[keyWriteIndex] = pressedQueue[keyWriteIndex] | keyBits;
        // Each event takes its own entry, so a press and its release land in consecutive entries.
        keyWriteIndex = (keyWriteIndex + 1) & 0xF;
    }

    private synchronized void releaseKey(int keyBits) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        keysHeld = keysHeld & (~keyBits);
        releasedQueue[keyWriteIndex] = releasedQueue[keyWriteIndex] | keyBits;
        keyWriteIndex = (keyWriteIndex + 1) & 0xF;
    }

    /**
     * Edge detection straight from keysHeld, without the ring.
     */
    private void pollKeys() {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        keysCurrent = keysHeld;
        // Example: previous 0b0101 and current 0b0110 give pressed 0b0010.
        keysPressed = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    /**
     * Applies one ring entry per frame, releases first and then presses. A quick tap is therefore
     * seen pressed for exactly one frame and released on the next.
     */
    private synchronized void advanceKeyQueue() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        keysQueued = keysQueued & (~releasedQueue[keyReadIndex]);
        keysQueued = keysQueued | pressedQueue[keyReadIndex];

        // The entry is cleared so it can be written again after the ring wraps.
        pressedQueue[keyReadIndex] = 0;
        releasedQueue[keyReadIndex] = 0;

        // The read index stops at the write index. A later event written there is read on the next
        // frame.
        if (keyReadIndex != keyWriteIndex) {
            keyReadIndex = (keyReadIndex + 1) & 0xF;
        }

        // The edge bits come from the replayed state, not from keysHeld.
        keysCurrent = keysQueued;
        keysPressed = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    /**
     * Drops all queued and held key state, for example when a screen is entered, so a leftover key
     * does not act there.
     */
    private synchronized void resetInput() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        keyReadIndex = 0;
        while (keyReadIndex < 16) {
            releasedQueue[keyReadIndex] = 0;
            pressedQueue[keyReadIndex] = 0;
            keyReadIndex++;
        }
        keyRepeatCount = 0;
        lastKeyCode = 0;
        keysPressed = 0;
        keysPrevious = 0;
        keysCurrent = 0;
        keysQueued = 0;
        keysHeld = 0;
        keyWriteIndex = 0;
        // The read index starts one behind the write index (15 against 0), so the first frame
        // after a reset consumes an empty entry.
        keyReadIndex = 15;
    }

    /**
     * Drops map data and images so the next level can be loaded into the freed memory.
     */
    private void freeImages() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        mapBlocks = null;
        bufferImage = null;
        tileSheet = null;
        System.gc();
    }

    /**
     * Allocates the 192x208 tile ring buffer. It has one spare column and row beyond the 11x12
     * tiles of the view, so tiles exposed by a scroll are drawn before they appear.
     */
    private void createBuffers() {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        bufferCols = 12;
        bufferWidth = bufferCols * 16;
        viewX = 0;

        bufferRows = 13;
        bufferHeight = bufferRows * 16;
        viewY = 0;

        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Reads a level at an offset within the named resource: width and height in blocks, the block
     * ids row by row, then spawn, actor, tile object and script data through loadLevelData.
     */
    private void parseLevel(StringBuffer levelListJar, int levelListIndex) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        InputStream inputStream;
        inputStream = openResource(levelListJar.toString());
        skip(inputStream, levelListIndex);

        // Sizes are single signed bytes, counted in 64-pixel blocks.
        mapCols = readByte(inputStream);
        mapRows = readByte(inputStream);

        mapSize = mapCols * mapRows;
        mapBlocks = new byte[mapSize];
        readBytes(inputStream, mapBlocks, 0, mapSize);
        loadLevelData(inputStream);
        closeStream(inputStream);

        // Each block is 4 tiles of 16 pixels, so 64 pixels wide and high.
        mapPixelWidth = mapCols * 4 * 16;
        mapPixelHeight = mapRows * 4 * 16;
        cameraX = 0;
        cameraY = 0;
    }

    // Loads a level in steps: 100 = tileset image, 20 = block data, otherwise create the buffers.
    private int loadStep(StringBuffer leveldataImage, int leveldataSize, int leveldataFrame, StringBuffer leveldataPath, int levelIndex) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return 0;
        }

        // First call: decodes the tileset image, using the map's variant as the frame.
        if (loadStage == 100) {
            tileSheet = loadGameImage(leveldataImage.toString(), leveldataSize, leveldataFrame, 0);
            loadStage = 20;
            return 20;
        }

        // Second call: reads the block table, 16 tile bytes per block, and the tile attribute
        // table.
        if (loadStage == 20) {
            InputStream inputStream;
            inputStream = openResource(leveldataPath.toString());
            skip(inputStream, levelIndex);

            int records;
            // Block count as an unsigned byte, up to 255.
            records = readByte(inputStream) & 0xFF;
            blockTiles = new byte[records * 4 * 4];
            for (int i = 0; i < records; i++) {
                readBytes(inputStream, blockTiles, i * 4 * 4, 16);
            }
            // The attribute table length is stored minus one. Example: a byte 255 gives 256
            // entries.
            int extraLength = toUnsigned(readByte(inputStream));
            extraLength++;
            tileAttributes = new byte[extraLength];
            readBytes(inputStream, tileAttributes, 0, extraLength);
            closeStream(inputStream);
            loadStage = 40;
            return 40;
        }
        // Third call: creates the tile buffer and reports 100, which tells updateMap that loading
        // is finished.
        createBuffers();
        loadStage = 100;
        return 100;
    }

    /**
     * Places the camera so the given point sits at (88, 96), the centre of the 176x192 view,
     * clamped to the map, then redraws the whole buffer.
     */
    private void centerCamera(int sprX, int sprY) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        sprX -= 88;
        sprY -= 96;
        // The upper clamp comes before the zero clamp, so a map smaller than the view is pinned to
        // 0.
        if (sprX > mapPixelWidth - 176) {
            sprX = mapPixelWidth - 176;
        }
        if (sprY > mapPixelHeight - 192) {
            sprY = mapPixelHeight - 192;
        }
        if (sprX < 0) {
            sprX = 0;
        }
        if (sprY < 0) {
            sprY = 0;
        }
        cameraX = sprX;
        cameraY = sprY;
        redrawBuffer();
    }

    private void scrollToCenter(int sprX, int sprY) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        // Aims the camera so the point ends up at the view centre, moving gradually.
        scrollTowards(sprX - 88, sprY - 96);
    }

    // Scrolls towards the target by at most 16 pixels per axis and redraws the newly exposed column and row.
    private void scrollTowards(int targetX, int targetY) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        // Old position, used at the end to tell whether the camera moved.
        int oldX = cameraX;
        int oldY = cameraY;
        // The target is clamped to the map exactly as in centerCamera.
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetX > mapPixelWidth - 176) {
            targetX = mapPixelWidth - 176;
        }
        if (targetY > mapPixelHeight - 192) {
            targetY = mapPixelHeight - 192;
        }
        int columnX;
        // Moving right or not at all, the newly exposed column is at the right edge, cameraX +
        // 176. Moving left, it is at the new left edge.
        if (cameraX <= targetX) {
            if (cameraX + 16 < targetX) {
                targetX = cameraX + 16;
            }
            columnX = targetX + 176;
        } else {
            // Steps are capped at 16 pixels, one tile, so one new column and row per frame are
            // enough.
            if (cameraX - 16 > targetX) {
                targetX = cameraX - 16;
            }
            columnX = targetX;
        }
        cameraX = targetX;
        int rowY;
        if (cameraY <= targetY) {
            if (cameraY + 16 < targetY) {
                targetY = cameraY + 16;
            }
            rowY = targetY + 192;
        } else {
            if (cameraY - 16 > targetY) {
                targetY = cameraY - 16;
            }
            rowY = targetY;
        }
        cameraY = targetY;
        // Only the leading column and row are redrawn; the rest of the ring buffer is still valid.
        drawColumn(columnX, cameraY);
        drawRow(cameraX, rowY, -1);
        // OR of both moves, so it is 0 only when neither axis moved.
        scrollDelta = oldX - cameraX | oldY - cameraY;
    }

    // Copies a rectangle of map blocks and redraws the visible part of the destination.
    private void copyMapRegion(int srcX, int srcY, int dstX, int dstY, int cols, int rows) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        // Copies block ids row by row. Source and destination use the same mapCols stride.
        int from = srcY * mapCols + srcX;
        int to = dstX + dstY * mapCols;
        for (int k = 0; k < rows; k++) {
            for (int j = 0; j < cols; j++) {
                mapBlocks[to + j] = mapBlocks[from + j];
            }
            to += mapCols;
            from += mapCols;
        }
        // Converts to pixels (blocks * 64) and tile rows (blocks * 4), then trims the redraw to
        // the part of the buffer that is currently used.
        int sx = dstX << 6;
        int sy = dstY << 6;
        int width = cols << 6;
        int tileRows = rows << 2;
        if (sx < cameraX) {
            width -= cameraX - sx;
            sx = cameraX;
        }
        if (sx + (width << 4) > cameraX + bufferWidth) {
            width = cameraX + bufferWidth - sx;
        }
        // Number of 16-pixel tiles per redrawn row.
        int tileCount = width >> 4;
        for (; tileRows > 0; tileRows--) {
            // Rows above the buffer are skipped, and the loop ends once it passes the buffer's
            // bottom.
            if (sy >= cameraY - 16) {
                drawRow(sx, sy, tileCount);
            }
            sy += 16;
            if (sy >= cameraY + bufferHeight) {
                return;
            }
        }
    }

    /**
     * Redraws all 13 buffer rows from the camera. scrollDelta 1 marks the view as changed.
     */
    private void redrawBuffer() {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        for (int i = 0; i < bufferRows; i++) {
            drawRow(cameraX, cameraY + (i << 4), -1);
        }
        scrollDelta = 1;
    }

    /**
     * Draws tiles downward from map pixel (levelX, levelY) into buffer column tileX mod 12,
     * wrapping rows mod 13, for at most one buffer height.
     */
    private void drawColumn(int levelX, int levelY) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        // Negative coordinates are mirrored and coordinates past the map edge are pulled to the
        // last pixel, so indices stay inside the map.
        if (levelX < 0) {
            levelX = -levelX;
        }
        if (levelY < 0) {
            levelY = -levelY;
        }
        if (levelX >= mapPixelWidth) {
            levelX = mapPixelWidth - 1;
        }
        int tileX = levelX >> 4;
        int bufferCol = tileX % bufferCols;
        int tileY = levelY >> 4;
        int bufferRow = tileY % bufferRows;
        int subX = tileX & 3;
        int subY = tileY & 3;
        // The block holding the tile, then tileIndex = block id * 16 + subX + subY * 4. Example:
        // tile (5, 6) lies in block (1, 1) at sub-tile (1, 2), index id*16 + 9.
        int blockIndex = (tileX >> 2) + (tileY >> 2) * mapCols;
        int tileIndex = ((mapBlocks[blockIndex] & 0xFF) << 4) + subX + (subY << 2);
        int count;
        // Tiles down to the map's bottom edge, but no more than the buffer's 13 rows.
        if ((count = mapPixelHeight - 1 - levelY >> 4) >= bufferRows) {
            count = bufferRows;
        }
        for (int k = 0; k < count; k++) {
            drawTile(bufferCol, bufferRow, blockTiles[tileIndex]);
            bufferRow++;
            // Buffer rows wrap, because the buffer is a ring.
            if (bufferRow == bufferRows) {
                bufferRow = 0;
            }
            // After the fourth sub-row the next block below is used, starting at its top row.
            if (++subY == 4) {
                blockIndex += mapCols;
                subY = 0;
                tileIndex = ((mapBlocks[blockIndex] & 0xFF) << 4) + subX;
            } else {
                tileIndex += 4;
            }
        }
    }

    // Draws one row of tiles into the buffer; a count of -1 fills the buffer width.
    private void drawRow(int levelX, int levelY, int count) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        // Same mirroring and clamping as drawColumn, applied to the row.
        if (levelX < 0) {
            levelX = -levelX;
        }
        if (levelY < 0) {
            levelY = -levelY;
        }
        if (levelY >= mapPixelHeight) {
            levelY = mapPixelHeight - 1;
        }
        int tileX = levelX >> 4;
        int bufferCol = tileX % bufferCols;
        int tileY = levelY >> 4;
        int bufferRow = tileY % bufferRows;
        int subX = tileX & 3;
        // Offset of the tile row inside a block, 4 entries per row.
        int rowOffset = (tileY & 3) << 2;
        int blockIndex = (tileX >> 2) + (tileY >> 2) * mapCols;
        int tileIndex = ((mapBlocks[blockIndex] & 0xFF) << 4) + subX + rowOffset;
        int tileCount;
        // -1 draws to the map's right edge, but at most 12 tiles.
        if (count == -1) {
            if ((tileCount = mapPixelWidth - 1 - levelX >> 4) >= bufferCols) {
                tileCount = bufferCols;
            }
        } else {
            tileCount = count;
        }
        for (int i = 0; i < tileCount; i++) {
            drawTile(bufferCol, bufferRow, blockTiles[tileIndex]);
            bufferCol++;
            if (bufferCol == bufferCols) {
                bufferCol = 0;
            }
            // After the fourth sub-column the next block to the right is used, at the same row.
            if (++subX == 4) {
                blockIndex++;
                subX = 0;
                tileIndex = ((mapBlocks[blockIndex] & 0xFF) << 4) + rowOffset;
            } else {
                tileIndex++;
            }
        }
    }

    /**
     * Clips to one 16x16 buffer cell and draws the tile sheet shifted so tile t lands in it.
     * Example: tile 35 comes from sheet pixel (48, 32).
     */
    private void drawTile(int col, int row, int tile) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        // Tile bytes are signed, so they are moved into 0..255 first.
        if (tile < 0) {
            tile += 256;
        }
        int x = col << 4;
        int y = row << 4;
        int srcX = (tile & 0xf) << 4;
        bufferGraphics.setClip(x, y, 16, 16);
        bufferGraphics.drawImage(tileSheet, -srcX + x, -(tile >> 4 << 4) + y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the ring buffer into the view. The camera position mod the buffer size can be
     * anywhere, so up to four copies are drawn, shifted by one buffer width and height, to cover
     * the wrap.
     */
    private void drawMapBuffer() {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        screenGraphics.setClip(viewX, viewY, 176, 192);
        // Example: cameraX 100 gives offset 100. Because 192 - 100 < 176, a second copy is drawn
        // one buffer width to the right.
        int offsetX = cameraX % bufferWidth;
        int offsetY = cameraY % bufferHeight;
        screenGraphics.drawImage(bufferImage, viewX - offsetX, viewY - offsetY, Graphics.TOP | Graphics.LEFT);
        if (bufferWidth - offsetX < 176) {
            screenGraphics.drawImage(bufferImage, viewX - offsetX + bufferWidth, viewY - offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (bufferHeight - offsetY < 192) {
            screenGraphics.drawImage(bufferImage, viewX - offsetX, viewY - offsetY + bufferHeight, Graphics.TOP | Graphics.LEFT);
            if (bufferWidth - offsetX < 176) {
                screenGraphics.drawImage(bufferImage, viewX - offsetX + bufferWidth, viewY - offsetY + bufferHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Record layout: bytes 0-3 the total length 2021 as a validity marker, 5 sound, 6 language, 7
     * hints, 8-11 units met, 12-15 best score, 16 onward saveData. Byte 4 stays 0.
     */
    private void saveSettings() {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        byte[] data;
        // The header plus the 2005-byte snapshot is 2021 bytes.
        data = new byte[2021];
        data[5] = (byte) soundEnabled;
        data[6] = language;
        data[7] = hintFlags;
        putInt(unitKindsMet, data, 8);
        putInt(bestScore, data, 12);
        System.arraycopy(saveData, 0, data, 16, 2005);
        // The length is written last, once the record is complete.
        putInt(2021, data, 0);

        // On a short write, clear the stored length so the record reads as empty
        if (saveRecord("S0", 0, 2021, data) != 2021) {
            // Rewrites a 4-byte record whose length field is 0.
            putInt(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }


    /**
     * Reads the settings record on the first call only. A record counts only when its length field
     * equals 2021; otherwise defaults apply.
     */
    private void loadSettings()
    {
        if (GameGuard2 != GameGuard.checks[2])
        {
            return;
        }

        if (settingsLoaded == 1)
        {
            return;
        }

        settingsLoaded = 1;
        byte buffer[];

        // A missing record, or one shortened by a failed save, fails this check.
        if ((buffer = loadRecord("S0", 0)) != null && getInt(buffer, 0) == 2021)
        {
            soundEnabled = buffer[5];
            language = buffer[6];
            hintFlags = buffer[7];
            unitKindsMet = getInt(buffer, 8);
            bestScore = getInt(buffer, 12);
            System.arraycopy(buffer, 16, saveData, 0, 2005);
            return;
        }

        // no valid save record: defaults
        soundEnabled = 1;
        // -1 in byte 0 marks that there is no saved game.
        saveData[0] = -1;
        hintFlags = 0;
        // Kinds 0 and 1 count as met, which opens the first arena tier.
        unitKindsMet = 3;
        bestScore = 0;
    }

    private void clearLabelImage()
    {
        if (GameGuard1 != GameGuard.checks[1])
        {
            return;
        }
        labelImage = null;
        System.gc();
    }

    private void buildLabel(int position, int minW, int minH)
    {
        if (GameGuard2 != GameGuard.checks[2])
        {
            return;
        }

        // Without a Graphics this call only sets the font, so the first pass below only measures.
        setFont(null, 0, 0, 0);
        // White text in an area 5 pixels narrower than the image. minH is the page height when
        // paging, and textOffset selects the page.
        setTextStyle(16, -1, 0, 0, minW - 5, minH, textOffset);
        int flag = 0;
        // Screens with flag 0x10 show text in pages of minH height.
        if ((screenFlags & 0x0010) != 0)
        {
            flag = 4;
        }

        // first pass only measures the text height
        int h = drawWrappedText(getText(position), 0, 0, Graphics.HCENTER | Graphics.TOP, flag);
        // 4 pixels of padding below the text.
        h += 4;
        labelImage = Image.createImage(minW, h);
        Graphics g = labelImage.getGraphics();
        // Screens with flags 0x500 or 0x10 get a plain black box. Others also get the background
        // sprite at the centre.
        if ((screenFlags & 0x0510) != 0)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, minW, h);
        }
        else
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, minW, h);
            drawSprite(minW >> 1, h >> 1, 0x00040001, g);
        }

        int y = 4;
        // Unless flag 0x800 is set, the text is centred vertically at half the image height.
        if ((screenFlags & 0x0800) == 0)
        {
            flag |= 2;
            y = h >> 1;
        }

        setFont(g, 0, 0, 0);
        // Second pass: draws into the label image with the same options as the measuring pass.
        drawWrappedText(getText(position), minW >> 1, y, Graphics.HCENTER | Graphics.TOP, flag);
        // Non-zero means another page follows.
        nextTextOffset = getTextResume();
        // Flag 0x1000 skips the frame. Otherwise screens without 0x410 get yellow lines above and
        // below, and paged screens a full rectangle.
        if ((screenFlags & 0x1000) == 0)
        {
            if ((screenFlags & 0x0410) == 0)
            {
                g.setColor(0xFFF400);
                g.drawLine(0, 0, 176, 0);
                g.drawLine(0, h - 1, 176, h - 1);
            }
            else if ((screenFlags & 0x0010) != 0)
            {
                g.setColor(0xFFF400);
                g.drawRect(0, 0, minW - 1, h - 1);
            }
        }
        // drawLabel centres the image by this height.
        labelHeight = h;
    }

    /**
     * Centres labelImage in the 176x192 area; screens 20 and 21 place it at y 56. While the screen
     * is active with several options, arrows above and below bob one pixel every four frames.
     */
    private void drawLabel()
    {
        if (GameGuard1 != GameGuard.checks[1])
        {
            return;
        }

        if (labelImage != null)
        {
            // (192 - height) / 2, because subtraction binds tighter than the shift.
            int y = 192 - labelHeight >> 1;
            if (screenId == 20 || screenId == 21)
            {
                y = 56;
            }

            screenGraphics.drawImage(labelImage, 176 - labelImage.getWidth() >> 1, y, 0);
            if (screenState == 1 && optionCount > 1)
            {
                drawSprite(88, y - (screenFrame >> 2 & 1), 0x00020000, screenGraphics);
                drawSprite(88, y + labelHeight + (screenFrame >> 2 & 1), 0x00020001, screenGraphics);
            }
        }
    }

    /**
     * Runs the vertical option list of the current screen. It returns menuCursor + offset on
     * confirm, -1 on back (key bit 0x80), or 128 while still choosing. Paged screens (flag 0x10)
     * never select.
     */
    private int pollMenuSelection(int options[], int offset, int selectionCount)
    {
        if (GameGuard3 != GameGuard.checks[3])
        {
            return 0;
        }

        if ((screenFlags & 0x0010) == 0)
        {
            // On entry, the cursor remembered for this screen is restored.
            if (screenFrame == 0 && screenState == 0)
            {
                menuCursor = menuCursors[screenId];
            }

            // The label shows the text of the highlighted option and is rebuilt only when marked
            // dirty.
            if (labelDirty == 1)
            {
                buildLabel(options[menuCursor + offset], 176, 0);
                textOffset = 0;
                labelDirty = 0;
            }

            optionCount = selectionCount;
            if (screenState == 1)
            {
                // Back is checked before movement, so it wins when several bits are set.
                if ((keysPressed & 0x0080) != 0)
                {
                    return -1;
                }

                // Bit 8 moves down and bit 4 up. drawMenu marks the label dirty when the cursor
                // changes.
                if ((keysPressed & 0x0008) != 0)
                {
                    menuCursor++;
                    labelDirty = 0;
                }
                else if ((keysPressed & 0x0004) != 0)
                {
                    menuCursor--;
                    labelDirty = 0;
                }
                else if ((keysPressed & 0x2010) != 0)
                {
                    // Returned with the offset added, so callers with hidden first options see the
                    // same result numbers.
                    return menuCursor + offset;
                }

                // The cursor wraps at both ends. Example: down on the last of 3 options goes to 0.
                if (menuCursor < 0)
                {
                    menuCursor = optionCount - 1;
                }
                if (menuCursor == optionCount)
                {
                    menuCursor = 0;
                }
            }
        }
        return 128;
    }

    /**
     * Loads settings, then the 25 screen flag ints from D0. They start at byte 420, after the
     * three key maps of 35 ints each (3 * 35 * 4 = 420).
     */
    private void loadTables()
    {
        if (GameGuard3 != GameGuard.checks[3])
        {
            return;
        }

        // 25 screen ids, each with its own remembered cursor.
        menuCursors = new int[25];
        labelImage = null;
        loadSettings();
        screenFlagTable = new int[25];
        InputStream stream;
        skip(stream = openResource("D0"), 420);
        readInts(stream, screenFlagTable, 0, 25);
        closeStream(stream);
    }

    // Draws the flag shown for the given language choice.
    private void drawFlag(int languageId)
    {
        if (GameGuard3 != GameGuard.checks[3])
        {
            return;
        }

        // One 64x48 image is created once and redrawn for every language.
        if (flagImage == null)
        {
            flagImage = Image.createImage(64, 48);
        }

        // Each branch paints a different pattern; every one then gets a white border.
        Graphics g = flagImage.getGraphics();
        if (languageId == 0)
        {
            g.setColor(0x0000FF);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0xFFFFFF);

            for (int i = 8; i > 0; i--)
            {
                g.drawLine(0, i, 64 - i, 48);
            }
            for (int i = 0; i < 8; i++)
            {
                g.drawLine(i, 0, 64, 48 - i);
            }
            for (int i = 8; i > 0; i--)
            {
                g.drawLine(64 - i, 0, 0, 48 - i);
            }
            for (int i = 0; i < 8; i++)
            {
                g.drawLine(64, i, i, 48);
            }

            g.setColor(0xFF0000);
            for (int i = 3; i > 0; i--)
            {
                g.drawLine(0, i, 64 - i, 48);
            }
            for (int i = 0; i < 3; i++)
            {
                g.drawLine(i, 0, 64, 48 - i);
            }
            for (int i = 3; i > 0; i--)
            {
                g.drawLine(64 - i, 0, 0, 48 - i);
            }
            for (int i = 0; i < 3; i++)
            {
                g.drawLine(64, i, i, 48);
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 18, 64, 12);
            g.fillRect(24, 0, 16, 48);
            g.setColor(0xFF0000);
            g.fillRect(0, 21, 64, 6);
            g.fillRect(28, 0, 8, 48);
        }
        else if (languageId == 1)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0x0000FF);
            g.fillRect(0, 0, 21, 48);
            g.setColor(0xFF0000);
            g.fillRect(43, 0, 32, 48);
        }
        else if (languageId == 2)
        {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0x000000);
            g.fillRect(0, 0, 64, 16);
            g.setColor(0xFFFF00);
            g.fillRect(0, 32, 64, 16);
        }
        else if (languageId == 3)
        {
            g.setColor(0xFFFF00);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 64, 12);
            g.fillRect(0, 36, 64, 12);
            drawSprite(21, 24, 0x00020008, g);
        }
        else if (languageId == 4)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0x309716);
            g.fillRect(0, 0, 21, 48);
            g.setColor(0xFF0000);
            g.fillRect(43, 0, 32, 48);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, 63, 47);
        System.gc();
    }

    // One frame of the menu screens; screenId is the current screen, nextScreenId the next one.
    private void drawMenu()
    {
        if (GameGuard4 != GameGuard.checks[4])
        {
            return;
        }

        // Menus use the menu key map and 55 ms frames.
        keyMap = this.menuKeyMap;
        frameDelay = 55L;

        // After show or hide resets paintCount, the screen restarts its entering state.
        if (paintCount == 0)
        {
            screenFrame = 0;
            screenState = 0;
        }

        if (screenState == 0)
        {
            if (screenFrame == 0)
            {
                labelDirty = 1;
            }

            // The screen becomes active after two frames, on any key, or at frame 1 with flag
            // 0x20. Input is reset so the key that ended the entering state does not also act.
            screenFlags = screenFlagTable[screenId];
            if (screenFrame > 1 || keysPressed != 0 || (screenFlags & 0x20) != 0 && screenFrame == 1)
            {
                resetInput();
                screenState = 1;
                keysPressed = 0;
            }
        }
        else if (screenState == 2 && (screenFrame == 1 || keysPressed != 0 || (screenFlags & 0x40) != 0))
        {
            // While leaving, screenFrame is forced to 1 once the condition holds; the bottom of
            // this method then performs the switch.
            screenFrame = 1;
            keysPressed = 0;
        }

        // Flag 0x80 extends the screen over the 16-pixel soft-key bar.
        int height = 208;
        if ((screenFlags & 0x80) == 0)
        {
            height = 192;
        }

        setClip(0, 0, 176, height);
        screenGraphics.setClip(0, 0, 176, height);

        // Flag 0x100 draws the game phase behind the menu instead of a black fill.
        if ((screenFlags & 0x100) == 0)
        {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 176, height);
        }
        else
        {
            paintPhase();
        }

        // Startup loading screen: each frame loads one resource and then moves on to screen 4.
        // blockInput keeps the loading message up.
        if (screenId == 3)
        {
            if (labelDirty == 1)
            {
                if (screenFrame == 0)
                {
                    getSpriteSlot(0);
                }
                else if (screenFrame == 1)
                {
                    getSpriteSlot(3);
                }
                else if (screenFrame == 3)
                {
                    getSpriteSlot(1);
                }
                else if (screenFrame == 4)
                {
                    getSpriteSlot(2);
                }
                else if (screenFrame == 5)
                {
                    startTrack(0);
                }
                else if (screenFrame == 6)
                {
                    nextScreenId = 4;
                    labelDirty = 0;
                }
            }
            blockInput = 1;
        }
        else if (screenId == 4)
        {
            // Frames 1 to 7 of sprite type 0 play one per frame, then frame 0 holds for two
            // seconds before screen 5.
            if (screenFrame == 0 && screenState == 0)
            {
                setSoftKeys(null, null);
                timerStart = System.currentTimeMillis();
            }

            music = 0;
            // i stays 0 in the entering state, so frame 0 is drawn.
            int i = 0;

            if (screenState == 1)
            {
                if (screenFrame <= 7)
                {
                    i = 1 + screenFrame - 1;
                    timerStart = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - timerStart > 2000L)
                {
                    nextScreenId = 5;
                }
                drawSprite(88, 104, i, screenGraphics);
            }
        }
        else if (screenId == 5)
        {
            // Static sprite composition shown for two seconds, then screen 6.
            if (screenFrame == 0 && screenState == 0)
            {
                setSoftKeys(null, null);
                timerStart = System.currentTimeMillis();
            }

            music = 0;

            drawSprite(88, 31, 0x00010000, screenGraphics);
            drawSprite(88, 59, 0x00010001, screenGraphics);
            drawSprite(88, 108, 0x00010002, screenGraphics);
            drawSprite(88, 141, 0x00010003, screenGraphics);
            drawSprite(88, 151, 0x00010004, screenGraphics);

            if (System.currentTimeMillis() - timerStart > 2000L)
            {
                nextScreenId = 6;
            }
        }
        else if (screenId == 6)
        {
            // Title screen: the fire key goes on to screen 7.
            if (screenFrame == 1 && screenState == 1)
            {
                setSoftKeys(getText(1), null);
            }

            // Music is switched off once its track has stopped.
            if (musicState != Player.STARTED)
            {
                music = -1;
            }
            drawSprite(88, 96, 0x00030000, screenGraphics);

            screenGraphics.setColor(0xFFF400);
            int i = 0;
            int j = 0;
            screenGraphics.drawRect(27, 21, 121, 149);
            drawSprite(88, 187, 0x00020007, screenGraphics);
            if ((keysPressed & 0x2010) != 0)
            {
                nextScreenId = 7;
            }
        }
        else if (screenId != 14 && screenId != 1)
        {
            if (screenId != 15 && screenId != 2)
            {
                // Loading between title and main menu: stops the track, loads text set 2 and
                // sprite types, starts track 1, sets music 5, then opens screen 8.
                if (screenId == 7)
                {
                    if (labelDirty == 1)
                    {
                        if (screenFrame == 0)
                        {
                            music = -1;
                        }
                        else if (screenFrame != 1)
                        {
                            if (screenFrame == 2)
                            {
                                stopTrack(false);
                            }
                            else if (screenFrame == 3)
                            {
                                loadTexts(2);
                            }
                            else if (screenFrame == 4)
                            {
                                getSpriteSlot(4);
                            }
                            else if (screenFrame == 5)
                            {
                                startTrack(1);
                            }
                            else if (screenFrame == 6)
                            {
                                getSpriteSlot(2);
                            }
                            else if (screenFrame == 7)
                            {
                                music = 5;
                            }
                            else if (screenFrame == 8)
                            {
                                labelDirty = 0;
                                nextScreenId = 8;
                            }
                        }
                    }
                    blockInput = 1;
                }
                else if (screenId == 8)
                {
                    // Main menu: option 0 opens screen 9, 1 the options screen 10, 2 a text page
                    // filled from textParams, 3 the quit confirmation.
                    if (screenFrame == 0 && screenState == 0)
                    {
                        setSoftKeys(getText(2), null);
                        menuCursors[screenId] = 0;
                    }

                    menuResult = pollMenuSelection(getMenuOptions(0), 0, getMenuOptions(0).length);
                    if (menuResult == 0)
                    {
                        nextScreenId = 9;
                    }
                    else if (menuResult == 1)
                    {
                        nextScreenId = 10;
                    }
                    else if (menuResult == 2)
                    {
                        textParams[0] = new StringBuffer().append("BlackCitadel2");
                        textParams[1] = new StringBuffer().append("1.3.7");
                        screenText = 0x0002000E;
                        nextScreenId = 16;
                    }
                    else if (menuResult == 3)
                    {
                        nextScreenId = 12;
                        confirmScreen = -1;
                        screenText = 6;
                    }
                }
                else if (screenId == 9)
                {
                    // Start menu. Without a save (saveData[0] == -1) the first option is hidden by
                    // offsetting the list by 1, so the result numbers keep their meaning.
                    if (screenFrame == 0 && screenState == 0)
                    {
                        setSoftKeys(getText(2), getText(3));
                    }

                    int i = 0;
                    if (saveData[0] == -1)
                    {
                        i++;
                    }

                    menuResult = pollMenuSelection(getMenuOptions(1), i, getMenuOptions(1).length - i);

                    if (menuResult == -1)
                    {
                        nextScreenId = 8;
                    }
                    else if (menuResult == 0)
                    {
                        // Result 0 loads the saved game.
                        startMode = 1;
                        nextScreenId = 18;
                        nextPhase = 1;
                    }
                    else if (menuResult == 1)
                    {
                        // A new game starts directly when there is no save; otherwise screen 12
                        // asks for confirmation before overwriting.
                        if (saveData[0] == -1)
                        {
                            nextScreenId = 18;
                            startMode = 0;
                        }
                        else
                        {
                            screenText = 9;
                            nextScreenId = 12;
                            confirmScreen = 18;
                        }
                        nextPhase = 1;
                    }
                    else if (menuResult == 2)
                    {
                        // Result 2 starts the arena phase, beginning from the saved player if
                        // there is one.
                        startMode = 1;
                        nextScreenId = 18;
                        nextPhase = 5;
                    }
                }
                else if (screenId == 18)
                {
                    // Loading screen that leaves the menus and starts a game or the arena, one
                    // step per frame.
                    music = -1;
                    phase = -1;

                    if (screenFrame == 0)
                    {
                        setSoftKeys(null, null);
                    }
                    else if (screenFrame != 1 && screenFrame != 2)
                    {
                        if (screenFrame == 3)
                        {
                            stopTrack(false);
                        }
                        else if (screenFrame == 4)
                        {
                            unloadTexts(2);
                        }
                        else if (screenFrame == 5)
                        {
                            startTrack(2);
                        }
                        else if (screenFrame > 5)
                        {
                            if (nextPhase != 5)
                            {
                                if (previousScreenId == 12)
                                {
                                    // Coming from the confirmation screen, confirmed 1 means a new
                                    // game (startMode 0) and 0 means load (startMode 1).
                                    startMode = 1 - confirmed;
                                }
                                startGame();
                            }
                            else
                            {
                                resetArena();
                            }

                            // A loaded game or the arena goes straight into play. A new game
                            // (startGame turned startMode into 2) goes to the story screen 20
                            // first.
                            if (startMode == 1)
                            {
                                nextScreenId = 0;
                            }
                            else
                            {
                                nextScreenId = 20;
                            }
                        }
                    }
                    blockInput = 1;
                }
                else if (screenId == 19)
                {
                    // Leaving play: ends the phase once, then unloads the arena or level one step
                    // per frame and returns to screen 7.
                    blockInput = 1;
                    if (screenFrame == 0)
                    {
                        setSoftKeys(null, null);
                        switchPhase();
                    }

                    if (arenaState != 0)
                    {
                        if (unloadArena() == 0)
                        {
                            nextScreenId = 7;
                        }
                    }
                    else if (unloadLevel() == 0)
                    {
                        nextScreenId = 7;
                    }
                }
                else if (screenId != 20 && screenId != 21)
                {
                    // Screen 22 shows an image until the fire key, then leaves through screen 19.
                    if (screenId == 22)
                    {
                        if (screenFrame == 0)
                        {
                            setSoftKeys(getText(2), null);
                        }
                        drawSprite(88, 96, 0x00060000, screenGraphics);
                        if ((keysPressed & 0x2010) != 0)
                        {
                            nextScreenId = 19;
                        }
                    }
                    else if (screenId == 12 || screenId == 13)
                    {
                        // Confirmation for screens 12 and 13. Back returns to previousScreenId;
                        // yes opens confirmScreen, or quits when it is -1.
                        if (screenFrame == 0 && screenState == 0)
                        {
                            setSoftKeys(getText(5), getText(6));
                            confirmed = 0;
                        }

                        if (screenFrame > 2 && screenText == 10 && musicState != Player.STARTED)
                        {
                            music = -1;
                        }

                        menuResult = pollMenuSelection(getMenuOptions(screenText), 0, 1);
                        if (screenState == 1)
                        {
                            if (menuResult == -1)
                            {
                                nextScreenId = previousScreenId;
                                confirmed = 0;
                            }
                            else if (menuResult == 0)
                            {
                                if (confirmScreen == -1)
                                {
                                    midlet.active = 0;
                                }
                                else
                                {
                                    nextScreenId = confirmScreen;
                                }
                                confirmed = 1;
                            }
                        }
                    }
                    else if (screenId == 10)
                    {
                        // Options: 0 help texts on screen 11, 1 the sound question on screen 15, 2
                        // the language choice on screen 14.
                        if (screenFrame == 0 && screenState == 0)
                        {
                            setSoftKeys(getText(2), getText(3));
                        }

                        menuResult = pollMenuSelection(getMenuOptions(2), 0, getMenuOptions(2).length);
                        if (menuResult == -1)
                        {
                            nextScreenId = 8;
                        }
                        else if (menuResult == 2)
                        {
                            nextScreenId = 14;
                        }
                        else if (menuResult == 0)
                        {
                            nextScreenId = 11;
                        }
                        else if (menuResult == 1)
                        {
                            nextScreenId = 15;
                        }
                    }
                    else if (screenId == 11)
                    {
                        // Help menu: each option opens text screen 16 with its own text id.
                        if (screenFrame == 0 && screenState == 0)
                        {
                            setSoftKeys(getText(2), getText(3));
                        }

                        menuResult = pollMenuSelection(getMenuOptions(4), 0, getMenuOptions(4).length);
                        if (menuResult == -1)
                        {
                            nextScreenId = 10;
                        }
                        else if (menuResult == 0)
                        {
                            screenText = 0x00030000;
                            nextScreenId = 16;
                        }
                        else if (menuResult == 1)
                        {
                            screenText = 0x00030002;
                            nextScreenId = 16;
                        }
                    }
                    else if (screenId == 16 || screenId == 17 || screenId == 24)
                    {
                        // Paged text screens. Screen 24 saves the game first and then becomes
                        // screen 17 with text 17.
                        if (screenFrame == 0 && screenState == 0)
                        {
                            textOffset = 0;
                            nextTextOffset = 0;
                            // Screen 24 renames itself so the following frames treat it as screen
                            // 17.
                            if (screenId == 24)
                            {
                                saveGame();
                                nextScreenId = 17;
                                screenId = 17;
                                screenText = 17;
                            }
                            else
                            {
                                loadTexts(3);
                            }
                        }

                        if (screenText == 13 && musicState != Player.STARTED)
                        {
                            music = -1;
                        }

                        // The label is rebuilt for each page. The left soft key shows text 4 while
                        // more pages follow and text 2 on the last page.
                        if (labelImage == null || labelDirty == 1)
                        {
                            buildLabel(screenText, 166, 176);
                            if (nextTextOffset != 0)
                            {
                                setSoftKeys(getText(4), null);
                            }
                            else
                            {
                                setSoftKeys(getText(2), null);
                            }
                            labelDirty = 0;
                        }

                        if (screenState == 1 && (keysPressed & 0x2010) != 0)
                        {
                            // a non-zero offset means the text has another page
                            textOffset = nextTextOffset;
                            // A non-zero offset drops the label so the next page is built on the
                            // following frame.
                            if (textOffset != 0)
                            {
                                labelImage = null;
                            }
                            else
                            {
                                // After the last page, screen 17 returns to play and screen 16 to
                                // the screen that opened it.
                                if (screenId == 17)
                                {
                                    nextScreenId = 0;
                                }
                                else
                                {
                                    nextScreenId = previousScreenId;
                                }
                                unloadTexts(3);
                            }
                        }
                    }
                    else if (screenId == 23)
                    {
                        // Experience screen after a won battle: the gained amount is shown through
                        // textParams[0].
                        if (screenFrame == 0 && screenState == 0)
                        {
                            setSoftKeys(null, null);
                            textOffset = 0;
                            nextTextOffset = 0;
                        }
                        else if (screenFrame == 2)
                        {
                            setSoftKeys(getText(2), null);
                        }
                        else if (screenFrame > 2 && musicState != Player.STARTED)
                        {
                            music = -1;
                        }

                        if (labelImage == null)
                        {
                            textParams[0] = new StringBuffer().append(experienceGained);
                            buildLabel(12, 166, 176);
                        }

                        if ((keysPressed & 0x2010) != 0)
                        {
                            // Experience is added only when this screen is dismissed. Passing the
                            // threshold moves to the next level with full health and energy, then
                            // shows text 13 on screen 17.
                            playerStats[1] += experienceGained;
                            if (playerStats[1] > playerStats[2])
                            {
                                initPlayerStats(playerStats[0] + 1);
                                screenText = 13;
                                nextScreenId = 17;
                            }
                            else
                            {
                                nextScreenId = 0;
                            }
                        }
                    }
                }
                else if (screenFrame < 4)
                {
                    // Story screens 20 and 21, first four frames: sprite type 5 or 6, text set 1,
                    // the text id, and for screen 21 track 0.
                    blockInput = 1;

                    if (screenFrame == 0)
                    {
                        int i = 5;
                        if (screenId == 21)
                        {
                            i = 6;
                        }
                        getSpriteSlot(i);
                    }
                    else if (screenFrame == 1)
                    {
                        loadTexts(1);
                        levelTextSet = 1;
                    }
                    else if (screenFrame == 2)
                    {
                        if (screenId == 20)
                        {
                            screenText = 0x00010000;
                        }
                        else
                        {
                            screenText = 0x00010001;
                        }
                    }
                    else if (screenFrame == 3 && screenId == 21)
                    {
                        startTrack(0);
                    }
                }
                else
                {
                    // From frame 4 the story text is shown page by page. Screen 20 reserves 56
                    // pixels at the top for a picture.
                    if (screenFrame == 4)
                    {
                        textOffset = 0;
                        nextTextOffset = 0;

                        if (screenId == 20)
                        {
                            music = 7;
                        }
                        else
                        {
                            music = 0;
                        }
                    }

                    blockInput = 0;
                    int i = 0;

                    if (screenId == 20)
                    {
                        i = 56;
                        drawSprite(88, 28, 0x00050000, screenGraphics);
                    }

                    // The label fills the area below the picture, 192 - i pixels high.
                    if (labelDirty == 1)
                    {
                        buildLabel(screenText, 176, 192 - i);
                        labelDirty = 0;

                        if (nextTextOffset != 0)
                        {
                            setSoftKeys(getText(4), null);
                        }
                        else
                        {
                            setSoftKeys(getText(2), null);
                        }
                    }

                    if ((keysPressed & 0x2010) != 0)
                    {
                        textOffset = nextTextOffset;

                        // Another page: the label is dropped and rebuilt next frame from
                        // nextTextOffset.
                        if (textOffset != 0)
                        {
                            labelImage = null;
                            labelDirty = 1;
                        }
                        else
                        {
                            unloadTexts(1);
                            // After the last page, screen 21 continues to screen 22. Screen 20
                            // sets up a fresh player and enters play.
                            if (screenId == 21)
                            {
                                nextScreenId = 22;
                            }
                            else
                            {
                                resetPlayer();
                                nextScreenId = 0;
                            }
                        }
                    }
                }
            }
            else
            {
                // Sound question on screens 2 and 15: key bit 0x80 answers no and fire answers
                // yes. Screen 2 continues startup with screen 3, screen 15 returns to the options.
                if (screenFrame == 0 && screenState == 0)
                {
                    setSoftKeys(getText(5), getText(6));
                }

                menuResult = pollMenuSelection(getMenuOptions(3), 0, getMenuOptions(3).length);

                if ((keysPressed & 0x2090) != 0)
                {
                    if ((keysPressed & 0x0080) != 0)
                    {
                        soundEnabled = 0;
                    }
                    else
                    {
                        soundEnabled = 1;
                    }

                    if (screenId == 15)
                    {
                        nextScreenId = 10;
                    }
                    else
                    {
                        nextScreenId = 3;
                    }
                }
            }
        }
        else
        {
            // Language choice on screens 1 and 14. Screen 1 is the first screen at startup and
            // applies each language at once, so its texts are shown in that language.
            if (screenState == 0)
            {
                menuCursor = language;
            }

            if (screenFrame == 0)
            {
                if (screenId == 14)
                {
                    setSoftKeys(getText(2), getText(3));
                }
                else
                {
                    setLanguage(menuCursor);
                    setSoftKeys(getText(2), null);
                }

                // The flag image serves as the label, so drawLabel centres it and adds the arrows.
                drawFlag(menuCursor);
                optionCount = 5;
                labelImage = flagImage;
                labelHeight = 48;
            }

            if (screenState == 1)
            {
                // Bit 4 steps back and bit 8 forward through the five languages, wrapping. The
                // comparison is exact, so only a single key counts.
                if (keysPressed == 4)
                {
                    if (--menuCursor < 0)
                    {
                        menuCursor = 4;
                    }
                    // -1 becomes 0 at the increment below, so the next frame redraws the flag for
                    // the new choice.
                    screenFrame = -1;
                }
                else if (keysPressed == 8)
                {
                    if (++menuCursor == 5)
                    {
                        menuCursor = 0;
                    }
                    screenFrame = -1;
                }
                else if ((keysPressed & 0x2010) != 0)
                {
                    // The choice is saved at once, then applied with setLanguage.
                    language = (byte) menuCursor;
                    saveSettings();

                    if (screenId == 14)
                    {
                        nextScreenId = 10;
                    }
                    else
                    {
                        nextScreenId = 2;
                    }
                    setLanguage(language);
                }
                else if (screenId == 14 && (keysPressed & 0x0080) != 0)
                {
                    nextScreenId = 10;
                }
            }
        }

        // Decorations chosen by the screen flags, drawn over the black background only.
        if ((screenFlags & 0x100) == 0)
        {
            if ((screenFlags & 2) != 0)
            {
                drawSprite(88, 96, 0x00040000, screenGraphics);
                for (int i = 0; i < 176; i += 6)
                {
                    drawSprite(i, 40, 0x00020004, screenGraphics);
                    drawSprite(i, 152, 0x00020004, screenGraphics);
                }
                drawSprite(0, 40, 0x00020002, screenGraphics);
                drawSprite(0, 152, 0x00020002, screenGraphics);
                drawSprite(176, 40, 0x00020003, screenGraphics);
                drawSprite(176, 152, 0x00020003, screenGraphics);
                drawSprite(88, 152, 0x00020005, screenGraphics);
            }

            if ((screenFlags & 1) != 0)
            {
                drawSprite(88, 5, 0x00020006, screenGraphics);
            }
        }

        // The label is drawn last, above the decorations.
        drawLabel();

        // leaving phase finished: switch to the next screen
        if (screenState == 2 && screenFrame == 1)
        {
            // The switch: the new screen starts in the entering state at frame 0 after the
            // increment below, with no label.
            previousScreenId = screenId;
            screenId = nextScreenId;
            screenFrame = -1;
            screenState = 0;
            optionCount = 0;
            labelImage = null;
        }

        screenFrame++;

        // Screen 0 hands control to the game. Clip, label, soft keys and input are reset for the
        // phase.
        if (screenId == 0)
        {
            screenGraphics.setClip(0, 0, 176, 192);
            setClip(0, 0, 176, 192);
            clearLabelImage();
            setSoftKeys(null, null);
            screenFrame = 0;
            softKeysDirty = 1;
            resetInput();
            return;
        }

        // A pending switch saves this screen's cursor and enters the leaving state. The actual
        // switch happens once screenFrame reaches 1 in that state.
        if (nextScreenId != screenId)
        {
            menuCursors[screenId] = menuCursor;
            if (screenState != 2)
            {
                screenState = 2;
                screenFrame = 0;
                return;
            }
        }
        else if (menuCursor != lastMenuCursor)
        {
            // A cursor change marks the label for rebuilding with the new option's text.
            lastMenuCursor = menuCursor;
            labelDirty = 1;
        }
    }

    /**
     * Fresh character: level 0 stats, equipment slot 11 at level 1 and the other five at 0, no
     * lock level, empty combo meter and no items.
     */
    private void resetPlayer()
    {
        if (GameGuard0 != GameGuard.checks[0])
        {
            return;
        }

        // Level 0 fills health and energy from the first levelTable row.
        initPlayerStats(0);
        playerStats[11] = 1;

        for (int i = 1; i < 6; i++)
        {
            playerStats[11 + i] = 0;
        }

        playerStats[7] = 0;
        playerStats[8] = 0;
        playerStats[10] = 0;
        playerStats[17] = 0;
        clearItems(1);
        computeStats();
    }

    private void computeStats()
    {
        if (GameGuard1 != GameGuard.checks[1])
        {
            return;
        }
        // Attack from slot 11's level and lock damage from slot 10's level, read from their
        // tables.
        playerStats[7] = attackTable[playerStats[11]];
        playerStats[8] = lockDamageTable[playerStats[10]];
        int score = 0;
        // Defence is the sum of the defence table over the levels in slots 12 to 16.
        for (int i = 1; i < 6; i++)
        {
            score += defenceTable[playerStats[11 + i]];
        }
        playerStats[9] = score;
    }


    /**
     * Sets the level, fills health and energy to their maximum from levelTable row level*3, clears
     * experience and sets the next threshold. Health and energy are also written to battleStats.
     * Example: level 2 reads entries 6, 7 and 8.
     */
    private void initPlayerStats(int level) {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        playerStats[0] = level;
        // Three ints per level: threshold, maximum health, maximum energy.
        int row = level * 3;
        playerStats[3] = battleStats[3] = levelTable[row + 1];
        playerStats[4] = levelTable[row + 1];
        playerStats[5] = battleStats[5] = levelTable[row + 2];
        playerStats[6] = levelTable[row + 2];
        playerStats[1] = 0;
        playerStats[2] = levelTable[row + 0];
    }

    // Draws a number digit by digit; flag 1 shakes the digits, flag 2 prefixes a plus sign.
    private int drawNumber(int x, int y, int value, int flags) {
        if (GameGuard7 != GameGuard.checks[7]) {
            return 0;
        }
        // Flag 1 shifts digits by a random -1, 0 or 1 pixel, flipping the sign for each digit.
        int jitter = 0;
        if ((flags & 1) != 0) {
            jitter = gameRandom.nextInt() % 2;
        }
        // Negative values get a minus sprite 5 pixels wide. Positive values with flag 2 get a plus
        // sprite 8 pixels wide.
        if (value < 0) {
            drawSprite(x + jitter, y - jitter, 1966080, screenGraphics);
            x += 5;
            value = -value;
        } else if ((flags & 2) != 0 && value > 0) {
            drawSprite(x + jitter, y - jitter, 1966081, screenGraphics);
            x += 8;
        }
        int rest = value;
        // Digits go from ten-thousands down. Leading zeros are skipped, and a single 0 is drawn
        // for zero. Example: 305 draws 3, 0, 5, each 9 pixels apart, and returns x + 27.
        for (int divisor = 10000; divisor > 0; divisor /= 10) {
            int digit = rest / divisor;
            rest %= divisor;
            if (value >= divisor || divisor == 1 && value == 0) {
                drawSprite(x + jitter, y - jitter, 1966082 + digit, screenGraphics);
                x += 9;
            }
            jitter = -jitter;
        }
        return x;
    }

    // Draws a framed box centred on the given area, rounded up to 8-pixel tiles; returns the y below it.
    private int drawBox(int x, int y, int width, int height) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return 0;
        }
        // Original size, used below to centre the rounded box.
        int innerWidth = width;
        // Width and height are rounded up to multiples of 8. Example: width 156 becomes 160, and
        // the box moves 2 pixels left to stay centred.
        width += 7;
        int columns;
        int boxWidth = (columns = width / 8) * 8;
        int innerHeight = height;
        height += 7;
        int rows;
        int boxHeight = (rows = height / 8) * 8;
        int left = x - (boxWidth - innerWidth >> 1);
        int top = y - (boxHeight - innerHeight >> 1);
        screenGraphics.setColor(184, 136, 0);
        screenGraphics.fillRect(left, top, boxWidth, boxHeight);
        int dx;
        // Top and bottom edges, one 8-pixel sprite per step. dx ends at boxWidth.
        for (dx = 0; dx < boxWidth; dx += 8) {
            drawSprite(left + dx, top, 2162691, screenGraphics);
            drawSprite(left + dx, top + boxHeight, 2162692, screenGraphics);
        }
        int dy;
        for (dy = 0; dy < boxHeight; dy += 8) {
            drawSprite(left, top + dy, 2162689, screenGraphics);
            drawSprite(left + boxWidth, top + dy, 2162694, screenGraphics);
        }
        // Corners last, at the edge positions the loops stopped at.
        drawSprite(left, top, 2162688, screenGraphics);
        drawSprite(left + dx, top, 2162693, screenGraphics);
        drawSprite(left, top + dy, 2162690, screenGraphics);
        drawSprite(left + dx, top + dy, 2162695, screenGraphics);
        // Bottom of the box's lower border, 8 pixels below its interior.
        return top + dy + 8;
    }

    /**
     * Opens the in-game icon menu with the given bits selectable and highlights the lowest one.
     * mask must be non-zero or the search loop does not end.
     */
    private void openMenu(int mask) {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        this.menuMask = mask;
        menuSelection = 1;
        // Example: mask 0x6B starts at bit 1; mask 0x6A starts at bit 2.
        while ((menuSelection & this.menuMask) == 0) {
            menuSelection <<= 1;
        }
        softKeysDirty = 1;
        menuOpen = 1;
        resetInput();
    }

    private void updateMenu() {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        // Soft keys are set once after opening, not every frame.
        if (softKeysDirty == 1) {
            setSoftKeys(getText(2), getText(3));
            softKeysDirty = 0;
        }
        keyMap = menuKeyMap;
        // Bit 1 moves to the next lower selectable icon, wrapping to 64.
        if ((keysPressed & 1) != 0) {
            // (selection - 1) & mask is non-zero only when a lower selectable bit exists.
            if ((menuSelection - 1 & menuMask) != 0) {
                do {
                    menuSelection >>= 1;
                } while ((menuSelection & menuMask) == 0);
            } else {
                menuSelection = 64;
            }
        } else if ((keysPressed & 2) != 0) {
            // mask & ~(selection - 1) holds the mask bits from the selection upward. A higher
            // selectable bit exists when that value exceeds the selection. Example: mask 0x6B and
            // selection 8 give 0x68 > 8, so the selection moves to 32.
            if (menuSelection < (menuMask & ~(menuSelection - 1))) {
                do {
                    menuSelection <<= 1;
                } while ((menuSelection & menuMask) == 0);
            } else {
                menuSelection = 1;
            }
        } else if ((keysPressed & 0x2010) != 0) {
            // Fire on 64 asks to quit, 32 asks to leave to the title through screen 19, 4 asks to
            // save through screen 24, 1 opens the stats phase, 2 the status phase.
            if (menuSelection == 64) {
                nextScreenId = 13;
                screenId = 13;
                confirmScreen = -1;
                screenText = 6;
                previousScreenId = 0;
            } else if (menuSelection == 32) {
                nextScreenId = 13;
                screenId = 13;
                confirmScreen = 19;
                screenText = 7;
                previousScreenId = 0;
                menuOpen = 0;
            } else if (menuSelection == 4) {
                nextScreenId = 13;
                screenId = 13;
                confirmScreen = 24;
                screenText = 11;
                previousScreenId = 0;
                menuOpen = 0;
            } else if (menuSelection == 1) {
                nextPhase = 2;
                menuOpen = 0;
            } else if (menuSelection == 2) {
                nextPhase = 3;
                menuOpen = 0;
            } else if (menuSelection == 8) {
                // Sound on and off swap bits 8 and 16 in the mask, so the icon changes while the
                // selection stays in the same position.
                menuMask &= ~menuSelection;
                menuSelection = 16;
                soundIcon = 16;
                menuMask |= menuSelection;
                soundEnabled = 0;
            } else if (menuSelection == 16) {
                menuMask &= ~menuSelection;
                menuSelection = 8;
                soundIcon = 8;
                menuMask |= menuSelection;
                soundEnabled = 1;
            }
        } else if ((keysPressed & 0x80) != 0) {
            // The right soft key closes the menu.
            menuOpen = 0;
        }
        // The key queue advances here because update returns before updatePhase while the menu is
        // open.
        advanceKeyQueue();
        // Closing sets flags bit 4 so battle timers skip the time the menu was open.
        if (menuOpen == 0) {
            softKeysDirty = 1;
            flags |= 4;
            resetInput();
        }
    }

    private void paintMenu() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        // Bar across the bottom of the view with one 16-pixel icon per selectable bit.
        drawBox(10, 166, 156, 16);
        int x = 15;
        int bit = 1;
        int index = 0;
        // Icons are packed 21 pixels apart; bits missing from the mask take no space.
        while (index < 7) {
            if ((menuMask & bit) != 0) {
                // The selection gets a white square with a black outline behind its icon.
                if (menuSelection == bit) {
                    int highlightX = x;
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(highlightX, 168, 16, 16);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(highlightX - 1, 167, 17, 17);
                }
                drawSprite(x, 182, 2097159 + index, screenGraphics);
                x += 21;
            }
            index++;
            bit <<= 1;
        }
    }

    /**
     * Draws the HUD at the bottom (position 0) or at the top (position 1, sprite frames +8). Each
     * bar is a frame clipped to value*barWidth/max. Example: health 30 of 120 gives 30*69/120 = 17
     * pixels.
     */
    private void paintGauges(int shake, int[] values, int position) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        // shake 1 is replaced by a random -1, 0 or 1 pixel offset.
        if (shake == 1) {
            shake = gameRandom.nextInt() % 2;
        }
        int y = 192;
        int spriteOffset;
        if (position == 1) {
            y = 0;
            spriteOffset = 8;
        } else {
            spriteOffset = 0;
        }
        int healthWidth = values[3] * 69 / values[4];
        // Health bar blinks while below a fifth of its maximum
        if (values[3] > values[4] / 5 || (animFrame >> 2 & 1) == 0) {
            drawSpriteClipped(88 - shake, y + shake, spriteOffset + 1835013, screenGraphics, backGraphics, 0, 0, healthWidth, 5);
        }
        // The energy bar is skipped when the maximum is 0, which avoids dividing by it.
        if (values[6] != 0) {
            int manaWidth = values[5] * 41 / values[6];
            drawSpriteClipped(88 - shake, y + shake, spriteOffset + 1835014, screenGraphics, backGraphics, 0, 0, manaWidth, 5);
        }
        // Five frame parts are drawn over the bars.
        for (int part = 0; part < 5; part++) {
            drawSprite(88 - shake, y + shake, spriteOffset + 1835008 + part, screenGraphics);
        }
        // The experience bar is 57 pixels wide. values[2] must be non-zero.
        int experienceWidth = values[1] * 57 / values[2];
        drawSpriteClipped(88 - shake, y + shake, spriteOffset + 1835015, screenGraphics, backGraphics, 0, 0, experienceWidth, 1);
    }

    /**
     * Starts a dialog sliding in. updateDialog and paintDialog run it until it reaches phase 3.
     */
    private void showDialog(int text, int image) {
        if (GameGuard3 != GameGuard.checks[3]) {
            return;
        }
        this.dialogImage = image;
        this.dialogText = text;
        dialogPhase = 0;
        dialogHeight = 0;
        dialogScroll = 0;
        dialogNextScroll = 0;
    }

    // Dialog phases: 0 slides in, 1 waits for input, 2 slides out, 3 closed.
    private int updateDialog() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return 0;
        }
        if (dialogPhase == 0) {
            // Grows towards 64, fast at first: 0, 33, 49, 57, 61, 63, 64, then phase 1.
            dialogHeight += 1 + (64 - dialogHeight >> 1);
            if (dialogHeight > 64) {
                dialogHeight = 64;
                dialogPhase = 1;
            }
            // The soft keys are reset when the dialog is fully open.
            softKeysDirty = 1;
        } else if (dialogPhase == 1) {
            if (softKeysDirty == 1) {
                setSoftKeys(getText(2), null);
                softKeysDirty = 0;
            }
            // Fire shows the next page if there is one, else starts closing.
            if ((keysPressed & 0x2010) != 0) {
                if (dialogNextScroll != 0) {
                    dialogScroll = dialogNextScroll;
                } else {
                    dialogPhase = 2;
                }
            }
        } else if (dialogPhase == 2) {
            // Shrinks by 2 plus half of the height already lost, so it speeds up as it closes.
            dialogHeight -= 2 + (64 - dialogHeight >> 1);
            if (dialogHeight <= 0) {
                dialogHeight = 0;
                dialogPhase = 3;
                softKeysDirty = 1;
            }
        }
        return dialogPhase;
    }

    private void paintDialog(Graphics g) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        // The panel rises from the bottom of the view as dialogHeight grows.
        int top = 192 - dialogHeight;
        int left = 0;
        int image;
        if ((image = this.dialogImage) != -1) {
            // A negative image id is drawn right-aligned
            if (image < 0) {
                image = -image;
                left = 176 - getSpriteWidth(image);
            }
            drawSprite(left, top, image, g);
        }
        // Yellow border colour, also used for the rectangle drawn below.
        g.setColor(16774144);
        drawSprite(0, top, 2228233, g);
        drawSprite(176, top, 2228234, g);
        drawSprite(0, top + 64, 2228235, g);
        drawSprite(176, top + 64, 2228236, g);
        g.drawRect(0, top, 175, dialogHeight - 1);
        setFont(g, 0, 0, 0);
        // Text area 156 by 48 pixels, starting at the current page offset.
        setTextStyle(16, 16774144, 0, 0, 156, 48, dialogScroll);
        int text;
        // A negative text id makes the text shake
        if ((text = this.dialogText) < 0) {
            text = -text;
            top += paintCount & 1;
        }
        // Flags 7: outlined, centred vertically on top+32, and paged.
        drawWrappedText(getText(text), 10, top + 32, Graphics.TOP | Graphics.LEFT, 7);
        // Non-zero means another page follows.
        dialogNextScroll = getTextResume();
    }

    /**
     * Item bar: key bit 1 uses the left item (item 5) and bit 2 the right item (item 6). Bits
     * 0x80, 0x20 or 0x10, or blocked input, close the bar.
     */
    private void updateItemUse() {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        keyMap = menuKeyMap;
        if (softKeysDirty == 1) {
            setSoftKeys(null, getText(3));
            softKeysDirty = 0;
        }
        // The highlight resets each frame, so it shows only the frame a key is pressed.
        itemUseSelection = 0;
        if ((keysPressed & 0xb0) == 0 && blockInput == 0) {
            if ((keysPressed & 1) != 0) {
                itemUseSelection = 1;
            } else if ((keysPressed & 2) != 0) {
                itemUseSelection = 2;
            }
            if (itemUseSelection != 0) {
                int kind = itemUseSelection - 1;
                // Used only when held and when the stat is below its maximum. Item 5 uses indices
                // 3/4 and item 6 uses 5/6.
                if (itemCounts[5 + kind] > 0 && currentStats[3 + (kind << 1)] != currentStats[4 + (kind << 1)]) {
                    // Item 5 restores half of max health, item 6 adds 40 energy, both capped.
                    // Example: health 50/120 becomes 110.
                    if (kind == 0) {
                        currentStats[3] += currentStats[4] >> 1;
                    } else {
                        currentStats[5] += 40;
                    }
                    if (currentStats[3 + (kind << 1)] > currentStats[4 + (kind << 1)]) {
                        currentStats[3 + (kind << 1)] = currentStats[4 + (kind << 1)];
                    }
                    itemCounts[5 + kind]--;
                }
            }
            advanceKeyQueue();
            return;
        }
        // Closing sets flags bit 4 so battle timers skip the time the bar was open.
        softKeysDirty = 1;
        itemUseSelection = -1;
        resetInput();
        flags |= 4;
    }

    private void paintItemUse() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 83, 176, 26);
        screenGraphics.setColor(-8421505);
        // Highlight: the left third for item 5, the right third for item 6, the middle when
        // nothing is chosen.
        int highlightX = 58;
        if (itemUseSelection == 1) {
            highlightX = 0;
        } else if (itemUseSelection == 2) {
            highlightX = 116;
        }
        screenGraphics.fillRect(highlightX, 83, 58, 26);
        screenGraphics.setColor(-1);
        screenGraphics.drawLine(0, 83, 176, 83);
        screenGraphics.drawLine(0, 108, 176, 108);
        drawSprite(4, 85, 2031632, screenGraphics);
        drawSprite(4, 85, 2031634, screenGraphics);
        drawNumber(26, 101, itemCounts[5], 0);
        drawSprite(150, 85, 2031632, screenGraphics);
        drawSprite(150, 85, 2031633, screenGraphics);
        int countX = 143;
        // Two-digit counts start 9 pixels further left so they stay right-aligned.
        if (itemCounts[6] > 9) {
            countX -= 9;
        }
        drawNumber(countX, 101, itemCounts[6], 0);
    }

    /**
     * One in-game frame. An open menu or item bar takes all input. Otherwise a phase change runs
     * the exit and enter hooks, the phase updates, and soft keys open the menu, pause or open the
     * item bar.
     */
    private void update() {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (menuOpen == 1) {
            updateMenu();
            return;
        }
        if (itemUseSelection != -1) {
            updateItemUse();
            return;
        }
        // The phase change runs with clean input and a closed menu.
        if (nextPhase != phase) {
            resetInput();
            menuOpen = 0;
            switchPhase();
            enterPhase();
        }
        updatePhase();
        if (screenId == 0 && blockInput == 0) {
            if ((keysPressed & 0x80) != 0) {
                // The label set by the phase decides the action: text 7 opens the menu, text 0
                // asks for a pause.
                if (rightSoftKey == getText(7)) {
                    if (soundEnabled == 0) {
                        soundIcon = 16;
                    } else {
                        soundIcon = 8;
                    }
                    // 0x63 offers stats, status, leave and quit, plus the phase's extras and the
                    // current sound toggle.
                    openMenu(0x63 | menuExtras | soundIcon);
                } else if (rightSoftKey == getText(0)) {
                    pauseRequest = 1;
                }
            }
            // Bit 0x20 opens the item bar.
            if ((keysPressed & 0x20) != 0) {
                resetInput();
                itemUseSelection = 0;
                softKeysDirty = 1;
            }
        }
    }

    /**
     * Per-phase setup, run once when the phase changes.
     */
    private void enterPhase() {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        if (phase == 4) {
            enterBattle();
            return;
        }
        if (phase == 1) {
            enterMap();
            return;
        }
        if (phase == 5) {
            enterArena();
            return;
        }
        if (phase == 3) {
            initStatus();
            return;
        }
        if (phase == 2) {
            enterStats();
        }
    }

    private void updatePhase() {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        if (phase == 4) {
            nextPhase = updateBattle();
        } else if (phase == 1) {
            nextPhase = updateMap();
        } else if (phase == 5) {
            nextPhase = updateArena();
        } else if (phase == 3) {
            nextPhase = updateStatus();
        } else if (phase == 2) {
            nextPhase = updateStats();
        }
        // Advanced after the phase has used this frame's keys, so the next queued event is read
        // next frame.
        advanceKeyQueue();
    }

    /**
     * Only battle has an exit hook, which computes the score.
     */
    private void switchPhase() {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (phase == 4) {
            exitBattle();
        }
        phase = nextPhase;
    }

    private void paintPhase() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        if (phase == 4) {
            paintBattle();
            return;
        }
        if (phase == 1) {
            paintMap();
            return;
        }
        if (phase == 5) {
            paintArena();
            return;
        }
        if (phase == 3) {
            paintStatus();
            return;
        }
        if (phase == 2) {
            paintStats();
        }
    }

    /**
     * Snapshot layout: 0 map, 1 level, 2-9 position, 10-81 18 stats, 82-123 item counts as bytes,
     * 124 actor count, 128 states, 384 links as shorts, 896 triggers, 1152 tile object count, 1156
     * flags, 1412 values as shorts, 1924-2004 up to 16 placed actors.
     */
    private void saveGame() {
        if (GameGuard3 != GameGuard.checks[3]) {
            return;
        }
        byte placedCount = 0;
        saveData[0] = (byte) mapId;
        saveData[1] = (byte) currentLevel;
        // Ints and shorts are stored little-endian.
        putInt(playerX, saveData, 2);
        putInt(playerY, saveData, 6);
        for (int i = 0; i < 18; i++) {
            putInt(playerStats[i], saveData, 10 + (i << 2));
        }
        for (int i = 0; i < 42; i++) {
            saveData[82 + i] = (byte) itemCounts[i];
        }
        putInt(actorTotal, saveData, 124);
        if (actorTotal != 0) {
            // Up to 256 actor states fit before the links start at 384.
            System.arraycopy(actorState, 0, saveData, 128, actorTotal);
            for (int i = 0; i < actorTotal; i++) {
                putShort(actorLink[i], saveData, 384 + (i << 1));
                int[] type;
                // Actors whose type has flag 0x400 also keep their position
                if (((type = typeTable[actorType[i]])[2] & 0x400) != 0) {
                    // Placed actors take an index byte at 1925, x at 1941 and y at 1973, room for
                    // 16 entries.
                    saveData[1925 + placedCount] = (byte) i;
                    putShort(actorX[i], saveData, 1941 + 2 * placedCount);
                    putShort(actorY[i], saveData, 1973 + 2 * placedCount);
                    placedCount++;
                }
            }
            System.arraycopy(actorTrigger, 0, saveData, 896, actorTotal);
        }
        saveData[1924] = placedCount;
        // Up to 256 tile object flags and values follow the actor data.
        putInt(tileObjectCount, saveData, 1152);
        if (tileObjectCount != 0) {
            System.arraycopy(tileObjectFlags, 0, saveData, 1156, tileObjectCount);
            for (int i = 0; i < tileObjectCount; i++) {
                putShort(tileObjectValues[i], saveData, 1412 + (i << 1));
            }
        }
        // The snapshot is written with the settings as one record.
        saveSettings();
    }

    /**
     * Restores the fields saveGame wrote. Position, stats and items are always restored; actor and
     * tile object state only when the phase is not the arena (5).
     */
    private void loadGame() {
        if (GameGuard3 != GameGuard.checks[3]) {
            return;
        }
        playerX = getInt(saveData, 2);
        playerY = getInt(saveData, 6);
        for (int i = 0; i < 18; i++) {
            playerStats[i] = getInt(saveData, 10 + (i << 2));
        }
        for (int i = 0; i < 42; i++) {
            itemCounts[i] = saveData[82 + i];
        }
        if (phase != 5) {
            actorTotal = getInt(saveData, 124);
            if (actorTotal != 0) {
                System.arraycopy(saveData, 128, actorState, 0, actorTotal);
                for (int i = 0; i < actorTotal; i++) {
                    actorLink[i] = getShort(saveData, 384 + (i << 1));
                }
                System.arraycopy(saveData, 896, actorTrigger, 0, actorTotal);
            }
            int placed;
            // Placed actors get back the positions they were moved to.
            if ((placed = saveData[1924]) != 0) {
                while (placed > 0) {
                    placed--;
                    // The index byte is read as 0..255.
                    int actor = saveData[1925 + placed] + 256 & 0xff;
                    actorX[actor] = getShort(saveData, 1941 + 2 * placed);
                    actorY[actor] = getShort(saveData, 1973 + 2 * placed);
                }
            }
            tileObjectCount = getInt(saveData, 1152);
            if (tileObjectCount != 0) {
                System.arraycopy(saveData, 1156, tileObjectFlags, 0, tileObjectCount);
                for (int i = 0; i < tileObjectCount; i++) {
                    tileObjectValues[i] = getShort(saveData, 1412 + (i << 1));
                    // Type-18 objects that already copied map blocks (flag 4) are enabled and run
                    // again, so the copy is repeated on the freshly loaded blocks.
                    if ((tileObjectTypes[i] + 256 & 0xff) == 18 && (tileObjectFlags[i] & 4) != 0) {
                        tileObjectFlags[i] |= 1;
                        queueTileAction(i << 8 | 0x80, 1);
                    }
                }
                return;
            }
        }
    }

    // Clears every item count, or with all != 1 only those whose definition has flag 0x4000000.
    private void clearItems(int all) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        int definition = 1;
        for (int item = 0; item < 42; item++) {
            // The flag is read from each item's effect word, the odd entries of itemTable.
            if (all == 1 || (itemTable[definition] & 0x4000000) != 0) {
                itemCounts[item] = 0;
            }
            definition += 2;
        }
    }

    private void initStatus() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        softKeysDirty = 1;
    }

    /**
     * Status screen. Key bit 0x2000 returns to a battle in progress (flags bit 16 clear),
     * otherwise to the arena or the map.
     */
    private int updateStatus() {
        if (GameGuard3 != GameGuard.checks[3]) {
            return 0;
        }
        if (softKeysDirty == 1) {
            setSoftKeys(getText(1), getText(7));
            softKeysDirty = 0;
        }
        keyMap = menuKeyMap;
        if ((keysPressed & 0x2000) != 0) {
            if ((flags & 0x10) == 0) {
                return 4;
            }
            return arenaState == 0 ? 1 : 5;
        }
        return 3;
    }

    /**
     * Draws the tiled background, items 0-4 with counts, six equipment slots with level overlays,
     * the two consumables and the HUD.
     */
    private void paintStatus() {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        setClip(0, 0, 176, 192);
        screenGraphics.setClip(0, 0, 176, 192);
        for (int tileY = 0; tileY < 192; tileY += 32) {
            for (int tileX = 0; tileX < 176; tileX += 32) {
                drawSprite(tileX, tileY, 2031666, screenGraphics);
            }
        }
        // Item icons are drawn in a 22-pixel column; empty items show only the slot frame.
        for (int item = 0; item < 5; item++) {
            drawSprite(4, 29 + item * 22, 2031632, screenGraphics);
            if (itemCounts[item] != 0) {
                drawSprite(4, 29 + item * 22, 2031616 + item, screenGraphics);
                drawNumber(26, 45 + item * 22, itemCounts[item], 0);
            }
        }
        for (int slot = 0; slot < 6; slot++) {
            drawSprite(57, 29, 2031621 + slot, screenGraphics);
            int level;
            // A level above 0 draws a level-specific overlay, then one marker per level.
            if ((level = currentStats[11 + slot]) != 0) {
                drawSprite(57 - getOriginX(2031621 + slot), 29 - getOriginY(2031621 + slot), 2031636 + slot * 5 + (level - 1), screenGraphics);
            }
            for (; level != 0; level--) {
                drawSprite(57 - getOriginX(2031621 + slot), 29 - getOriginY(2031621 + slot), 2031627 + level - 1, screenGraphics);
            }
        }
        drawSprite(4, 168, 2031632, screenGraphics);
        drawSprite(4, 168, 2031634, screenGraphics);
        drawNumber(26, 184, itemCounts[5], 0);
        drawSprite(150, 168, 2031632, screenGraphics);
        drawSprite(150, 168, 2031633, screenGraphics);
        int countX = 143;
        if (itemCounts[6] > 9) {
            countX -= 9;
        }
        drawNumber(countX, 184, itemCounts[6], 0);
        // The HUD uses currentStats, so it shows battle values while a battle is in progress.
        paintGauges(0, currentStats, 0);
    }

    /**
     * Adds one of an item, applies its effect word and picks a notice text. A notice switches
     * straight to text screen 17.
     */
    private void addItem(int item) {
        if (GameGuard0 != GameGuard.checks[0]) {
            return;
        }
        itemCounts[item]++;
        int effect;
        // Effect word: low byte is the stat index, next byte the amount
        if ((effect = itemTable[item * 2 + 1]) != -1) {
            // Example: effect 0x02000A05 adds 10 to stat 5, while it is below 99.
            int amount = effect >> 8 & 0xff;
            // 0x1000000 raises the stat to at least the amount.
            if ((effect & 0x1000000) != 0) {
                if (currentStats[effect & 0xff] < amount) {
                    currentStats[effect & 0xff] = amount;
                }
            } else if ((effect & 0x2000000) != 0 && currentStats[effect & 0xff] < 99) {
                currentStats[effect & 0xff] += amount;
            }
        }
        // Items 7-11 share one notice, items 12, 18, 24, 30 and 36 another, other items above 12 a
        // third. Items 5 and 6 show a one-time hint.
        screenText = -1;
        if (item >= 7 && item <= 11) {
            screenText = 20;
        } else if (item != 12 && item != 18 && item != 24 && item != 30 && item != 36) {
            if (item > 12) {
                screenText = 18;
            } else if ((item == 5 || item == 6) && (hintFlags & 1) == 0) {
                // The hint bit is saved at once, so the hint never repeats.
                hintFlags |= 1;
                saveSettings();
                screenText = 196609;
            }
        } else {
            screenText = 19;
        }
        if (screenText != -1) {
            nextScreenId = 17;
            screenId = 17;
        }
    }

    // Returns the remaining count after use, or -1 when the item is not held.
    private int useItem(int item) {
        if (GameGuard3 != GameGuard.checks[3]) {
            return 0;
        }
        if (itemCounts[item] != 0) {
            // Only items with flag 0x10000000 are consumed; others are just checked.
            if ((itemTable[item * 2 + 1] & 0x10000000) != 0) {
                itemCounts[item]--;
            }
            return itemCounts[item];
        }
        return -1;
    }

    /**
     * Maps an actor's item trigger to the item actually given: -1 stays -1, and an item with flag
     * 0x8000000 that is already held gives item 5 instead.
     */
    private byte resolveItem(byte item) {
        if (GameGuard3 != GameGuard.checks[3]) {
            return 0;
        }
        if (item == -1) {
            return -1;
        }
        if ((itemTable[item * 2 + 1] & 0x8000000) != 0 && itemCounts[item] != 0) {
            return 5;
        }
        return item;
    }

    /**
     * 16 marks that no battle is in progress, so the next enterBattle starts a new one.
     */
    private void resetStateFlags() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        flags = 16;
    }


    /**
     * With flags bit 16 set, a new battle is built from battleUnits. Otherwise the battle resumes
     * after a menu and flags bit 4 moves unit timers past the pause.
     */
    private void enterBattle() {
    	if (GameGuard1 != unnamed.GameGuard.checks[1]) return ;
        battleFrame = 0;

        if ((flags & 0x10) != 0) {
            // Reset all hidden parameters to starting positions
            score = 0;
            // The combo meter carries over from the previous battle through playerStats[17].
            comboMeter = playerStats[17];
            unitsToKill = 0;
            unitSlots = 6;
            experienceGained = 0;
            attackFlag = 0;
            moveFlag = 0;
            hitFlag2 = 0;
            moveFlag2 = 0;
            battleTime = System.currentTimeMillis();

            // Cells are cleared before units are placed, so assignCell only sees this battle's
            // units.
            for (int i = 0; i < 6; i++) cellUnits[i] = null;
            // Clears bit 16 and all other battle bits.
            flags = 0;

            // Mark every slot as empty
            for (int i = 0; i < 6; i++) {
                units[i][1] = 10;
            }

            // Units are placed in random free cells. Kind 13 does not count towards the units to
            // defeat.
            for (int k = 0; k < 6; k++) {
                if (battleUnits[k] == -1) continue;
                initUnit(battleUnits[k], k);
                if (battleUnits[k] != 13) unitsToKill++;
                // Met kinds are recorded and saved, which opens arena tiers.
                unitKindsMet |= 1 << battleUnits[k];
            }

            saveSettings();
            unitsKilled = 0;
            computeStats();
            // The battle works on a copy, and exitBattle copies health, energy and meter back.
            System.arraycopy(playerStats, 0, battleStats, 0, 18);
            // Fixed per battle, so paintBattle draws the same background every frame.
            seed = (int) battleTime;

            backgroundIndex = battleBackground;
            getSpriteSlot(backgroundIndex);
            // Type moved into the high 16 bits to form sprite ids.
            backgroundIndex <<= 0x10;

            specialsUsed = 0;
            // Item 5 count at the start; exitBattle compares it to apply a score penalty.
            penalty = itemCounts[5];
            combo = 0;
            bestCombo = 0;
            attempts = 0;
            hits = 0;
            misses = 0;
            halvingFlag = 0;
            kills = 0;
        } else flags |= 0x4;

        // Gauges and the item bar act on the battle copy.
        currentStats = battleStats;
        music = 2;
        softKeysDirty = 1;
    }

    /**
     * Picks a random free cell, trying at most 60 times. When none is found, the unit keeps cell
     * slot[9] and cellUnits is not changed.
     */
    private int assignCell(int[] slot) {
    	if (GameGuard3 != unnamed.GameGuard.checks[3]) return 0;
        int iterations;
        int index = 0;

		iterations = 0;
        do {
            if (++iterations > 60) {
                index = -1;
                break;
            }
            // Math.abs keeps the remainder in 0..5.
            index = Math.abs(gameRandom.nextInt() % 6);
        } while (cellUnits[index] != null);

        if (index == -1) return slot[9]; // Don't change position
        cellUnits[index] = slot;
        return index;
    }

    /**
     * Moves a unit to the next free cell around the ring 0,1,2,5,4,3, which runs along the top row
     * and back along the bottom row. Another cell must be free for the search to end.
     */
    private int assignCellFromRing(int[] slot) {
    	if (GameGuard4 != unnamed.GameGuard.checks[4]) return 0;
        // Example: a unit in cell 2 (ring position 2) tries cell 5 first, then 4.
        byte[] ring = {0, 1, 2, 5, 4, 3};
        int index;

        index = slot[9];

        int loc = -1;
        do
            loc++;
        while (index != ring[loc]);

        do {
            if (++loc > 5) loc = 0;
        } while (cellUnits[ring[loc]] != null);

        // Claims the new cell. The caller clears the old one.
        cellUnits[ring[loc]] = slot;
        return ring[loc];
    }

    /**
     * Moves a unit into cell index, giving its old cell to whatever slot last had that cell. The
     * caller in updateUnits then clears the old cell, so the unit ends up in the target cell.
     */
    private void swapCell(int[] slot, int index) {
    	if (GameGuard0 != unnamed.GameGuard.checks[0]) return ;
        int oldIndex;
        int[] swapSlot;

        oldIndex = slot[9];

        swapSlot = slot;
        for (int i = 0; i < unitSlots; i++) {
            if (units[i][9] == index) {
                swapSlot = units[i];
            }
        }

        cellUnits[index] = slot;
        cellUnits[oldIndex] = swapSlot;

        slot[9] = index;
        swapSlot[9] = oldIndex;
    }

    /**
     * Fills slot from unitTypes[kind]. Most kinds start in state 0 (appearing). Kinds 14 and 15
     * act at once, take their delay from stats[5] and a start time, and record currentSlot as
     * their owner.
     */
    private void initUnit(int kind, int slot) {
    	if (GameGuard6 != unnamed.GameGuard.checks[6]) return ;
        int[] arr = units[slot];
        short[] stats = unitTypes[kind];
        arr[0] = kind;

        if (kind == 14 || kind == 15) arr[1] = 1;
        else arr[1] = 0;

        // Health, the two hit factors and the two damage values come from the kind's table.
        arr[2] = stats[0];
        arr[3] = stats[2];
        arr[4] = stats[3];
        arr[5] = stats[1];
        arr[6] = stats[4];

        if (kind == 14 || kind == 15) {
            arr[8] = stats[5];
            arr[7] = (int) battleTime;
        } else arr[8] = 0;

        // A random free cell; the unit keeps slot[9] when none is found.
        arr[9] = assignCell(arr);
        arr[12] = 0;

        if (kind == 14 || kind == 15) {
            arr[13] = currentSlot;
        } else arr[13] = -1;

        arr[10] = 0;
        arr[11] = 0;
    }

    /**
     * Advances each slot, last first, through its state machine. When updated is set, a new delay
     * of nextstate minus a random part below randomRange starts at battleTime.
     */
    private void updateUnits() {
    	if (GameGuard7 != unnamed.GameGuard.checks[7]) return ;
        int i;
        for (i = unitSlots - 1; i >= 0; i--) {
            currentSlot = i;
            int[] slot = units[i];

            // Slots are never null in this code, but the check keeps the loop tolerant.
            if (slot == null) continue;

            int state = slot[1];
            int updated = 0;
            long timeElapsed;
            int changePos = 0;
            int swapIndex;
            int swapTarget = 0;

            // battleTime is truncated to int to match the start time stored in slot[7].
            timeElapsed = (int) battleTime - slot[7];
            short[] progs = unitTypes[slot[0]];
            int nextstate = 0;
            // Range of the random amount taken off the next delay
            short randomRange = 0;

            if (state == 0) {
                // State 0 counts 8 frames of the appear animation in slot[8]. paintUnit hides the
                // first frames and draws an appear overlay from this counter.
                slot[8]++;
                
                if (slot[8] == 8) {
                    nextstate = progs[5];
                    randomRange = progs[6];
                    updated = 1;
                    state = 1;
                }
            } else if (state == 5 || state == 6) {
            	
                // When a kind 12 or 9 unit is hit, its own minions are removed from play.
                if (slot[0] == 12 || slot[0] == 9) {
                    for (int j = 0; j < unitSlots; j++) {
                        if (units[j][13] == i && units[j][1] != 10) {
                            units[j][1] = 10;
                            cellUnits[units[j][9]] = null;
                        }
                    }
                }

                // Hitting a kind-15 minion makes its owner attack at once (state 2), unless the
                // owner is being hit, and adds the owner's damage.
                if (slot[0] == 15 && units[slot[13]][1] != 5) {
                    units[slot[13]][1] = 2;

                    attackFlag = 1;
                    damage += units[slot[13]][5];
                    misses++;
                }

                // Damage uses 8-bit factors. A lock hit scales slot[10] by slot[4]/256. A normal
                // hit scales by slot[3]/256 plus 1. Example: attack 40 with factor 128 deals 21.
                if (state == 6) {
                    nextstate = progs[12];
                    randomRange = progs[13];
                    updated = 1;
                    slot[10] = (slot[10] * slot[4]) >> SCALE_8;
                } else {
                    nextstate = progs[9];
                    randomRange = progs[10];
                    updated = 1;
                    slot[10] = 1 + ((slot[10] * slot[3]) >> SCALE_8);
                }

                // A special attack stores its accumulated damage in slot[11], and that replaces
                // the normal damage.
                if (slot[11] != 0) {
                    slot[10] = slot[11];
                    slot[11] = 0;
                }

                // Damage dealt counts towards the score.
                score += slot[10];
                slot[2] -= slot[10];
                state = 7;

                if (slot[0] == 11) {
                    if (slot[12] == 0 && ((slot[2] << 7) / progs[0]) < 96) {
                        slot[12]++;
                        nextstate = progs[9] << 1;
                    }

                    if (slot[12] == 5 && ((slot[2] << 7) / progs[0]) < 32) {
                        slot[12]++;
                        nextstate = progs[9] << 1;
                    }
                }
            } else if (state == 7) {

                if (slot[2] <= 0) {

                    if (slot[0] == 13) {
                        halvingFlag++;
                        combo = 0;
                    }

                    nextstate = 1000;
                    randomRange = 1;
                    updated = 1;
                    state = 9;
                    slot[10] = (battleFrame & 1);
                } else {
                    if (timeElapsed >= slot[8]) {
                        nextstate = progs[5];
                        randomRange = progs[6];
                        updated = 1;
                        state = 1;
                        changePos = 1;
                    }
                    if (slot[0] == 7 || slot[0] == 8) {
                        slot[12] = 0;
                        changePos = 0;
                    }
                    if (slot[0] == 10 && slot[12] > 3) {
                        slot[12] = 0;
                    }
                }
            } else if (state == 13) {

                if (timeElapsed >= slot[8]) {

                    nextstate = progs[5];
                    randomRange = progs[6];
                    updated = 1;
                    state = 1;
                }
            } else if (state == 2) {
                state = 3;
            } else if (state == 3) {
                nextstate = progs[5];
                randomRange = progs[6];
                updated = 1;
                if (slot[0] != 1 && slot[0] != 6 && slot[0] != 7) changePos = 1;

                if (slot[0] == 7 || slot[0] == 8) {
                    slot[12] = 0;
                }

                state = 1;
            } else if (state == 4) {
                long timeElapsed2;

                timeElapsed2 = battleTime - effectStart;

                if (timeElapsed2 >= effectDuration) {
                    nextstate = progs[5];
                    randomRange = progs[6];
                    updated = 1;
                    changePos = 1;
                    state = 1;

                    if (slot[0] == 7 || slot[0] == 8) slot[12] = 0;
                }
            } else if (state == 1) {

                if (lockTimers[slot[9]] != -1) {

                    if (slot[0] == 13) {
                        comboGain = -8;
                    }

                    state = 6;
                    slot[10] = battleStats[8];
                    comboGain++;
                    hits++;
                    combo++;
                } else {
                    if (timeElapsed < slot[8]) {
                        if (slot[0] == 7) {
                            if (timeElapsed < (slot[8] >> 1)) {
                                if (timeElapsed > (300 * slot[12])) {
                                    slot[12]++;
                                    changePos = 2;
                                }
                            } else {
                                slot[12] = 0;
                            }
                        }
                        if (slot[0] == 8) {
                            if (timeElapsed < (slot[8] >> 1)) {
                                if (timeElapsed > (300 * slot[12])) {
                                    slot[12]++;
                                    changePos = 1;
                                }
                            } else {
                                if (timeElapsed < (slot[8] - (slot[8] >> 2))) {
                                    slot[12] = 20;
                                } else {
                                    slot[12]++;
                                }
                            }
                        }

                        if ((slot[0] == 4 || slot[0] == 5)
                                && timeElapsed > (slot[8] >> 1) && slot[12] == 0) {
                            if (Math.abs(gameRandom.nextInt() % 6) == 0) changePos = 1;
                            slot[12]++;
                        }
                    } else {
                        swapIndex = 1;

                        if (slot[0] == 13) {
                            swapIndex = 0;
                        }

                        if (slot[0] == 4) {
                            boolean flag = false;
                            for (int j = 0; j < unitSlots; j++) {
                                if (units[j][1] != 10 && units[j][0] == 16) {
                                    flag = true;
                                    swapTarget = units[j][9];
                                    swapIndex = 3;
                                    units[j][1] = 10;
                                    slot[10] = progs[0] >> 1;
                                    slot[2] += slot[10];
                                    if (slot[2] >= progs[0]) slot[2] = progs[0];
                                }
                            }
                            if (!flag) {
                                if (Math.abs(gameRandom.nextInt() % 3) == 0) {
                                    flag = false;
                                    for (int j = 0; j < unitSlots; j++) {
                                        if (units[j][1] != 10 && units[j][0] == 16) {
                                            flag = true;
                                        }
                                    }
                                    for (int j = 0; j < unitSlots; j++) {
                                        if (units[j][1] == 10 && !flag) {
                                            initUnit(ANIM_HIDDEN_LEVELUP, j);
                                            flag = true;
                                            swapIndex = 0;
                                        }
                                    }
                                }
                            }
                        }

                        if (slot[0] == 5) {
                            boolean repair = false;
                            for (int j = 0; j < unitSlots; j++) {
                                if (units[j][1] != 10 && units[j][0] == 16) {
                                    repair = true;
                                    swapTarget = units[j][9];
                                    swapIndex = 3;
                                    units[j][1] = 10;
                                    slot[10] = 40;
                                    slot[2] += slot[10];
                                    if (slot[2] >= progs[0]) slot[2] = progs[0];
                                }
                            }
                            if (!repair) {
                                if (Math.abs(gameRandom.nextInt() % 4) == 0) {
                                    swapIndex = 2;
                                }
                            }
                        }

                        if (slot[0] == 11) {
                            if (Math.abs(gameRandom.nextInt() % 3) == 0) {
                                swapIndex = 2;
                            }
                        }
                        if (slot[0] == 14 || slot[0] == 15) swapIndex = 0;

                        if (slot[0] == 12) {
                            swapIndex = 2;
                        }

                        if (slot[0] == 16) {
                            swapIndex = 0xFFFFFFFF;
                        }

                        if (slot[0] == 10 && slot[12] > 3) swapIndex = 4;

                        if (swapIndex == 0) {
                            changePos = 1;
                            nextstate = progs[5];
                            randomRange = progs[6];
                            updated = 1;
                        }

                        if (swapIndex == 1) {

                            state = 3;
                            attackFlag = 1;
                            damage += slot[5];
                            comboGain--;
                            misses++;
                        }

                        if (swapIndex == 2) {
                            nextstate = 1000;
                            randomRange = 1;
                            updated = 1;
                            state = 4;
                            hitFlag2 = 1;
                            damage += slot[6];
                            blinkCounter = 0;
                            comboGain--;
                            misses++;
                        }

                        if (swapIndex == 3) {
                            changePos = 3;
                            nextstate = progs[5];
                            randomRange = progs[6];
                            updated = 1;
                        }

                        if (swapIndex == 4) {
                            state = 3;
                            attackFlag = 1;
                            damage += slot[5] >> 2;
                            comboGain--;
                            misses++;
                        }
                    }
                }
            } else if (state == 9) {
                if (timeElapsed >= slot[8]) {
                    if (slot[0] != 13 && slot[0] != 14 && slot[0] != 15
                            && slot[0] != 16) {
                        unitsKilled++;
                        experienceGained += progs[14];
                        kills++;
                    }

                    state = 10;

                    if (slot[0] != 2 && slot[0] != 13) {
                        cellUnits[slot[9]] = null;
                    }
                    if (slot[0] == 2) {
                        nextstate = progs[5];
                        randomRange = progs[6];
                        updated = 1;
                        state = 12;
                    }
                    if (slot[0] == 13) state = 12;
                }
            } else if (state == 12) {
                if (slot[0] == 2) {
                    if (timeElapsed > slot[8]) {
                        if (Math.abs(gameRandom.nextInt() % 6) == 0) {
                            cellUnits[slot[9]] = null;

                            initUnit(2, i);
                            state = 0;
                            unitsKilled--;

                        } else {
                            nextstate = progs[5];
                            randomRange = progs[6];
                            updated = 1;
                        }
                    }
                } else if (slot[0] == 13) {
                    cellUnits[slot[9]] = null;

                    initUnit(3, i);
                    state = 0;
                    unitsToKill++;

                }
            }

            if (changePos == 1) {
                int recentIdx = slot[9];
                slot[9] = assignCell(slot);
                state = 1;

                if (recentIdx != slot[9]) {
                    // Clear the old grid cell
                    cellUnits[recentIdx] = null;
                }

                if (slot[0] == 10) {
                    slot[12]++;
                    if (slot[12] > 3) nextstate = progs[5] >> 2;
                    if (slot[12] > 9) slot[12] = 0;
                }
                if (slot[0] == 11 && slot[12] != 0) {
                    if (slot[12] == 1) {
                        slot[12]++;

                        for (int j = 0; j < unitSlots; j++) {
                            if (units[j][1] == 10 && unitsToKill < 3) {
                                initUnit(ANIM_BOSS_REDSMILEY, j);
                                unitsToKill++;
                            }
                        }
                    } else if (slot[12] < 4) {
                        slot[12]++;
                    } else if (slot[12] == 4) {
                        slot[12]++;

                        for (int j = 0; j < unitSlots; j++) {
                            if (units[j][1] != 10) {
                                if (units[j][0] == 5) {
                                    units[j][1] = 10;
                                    cellUnits[units[j][9]] = null;

                                    unitsToKill--;
                                }
                            }
                        }
                    } else if (slot[12] != 5) {
                        if (slot[12] == 6) {
                            slot[12]++;

                            for (int j = 0; j < unitSlots; j++) {
                                if (units[j][1] == 10 && unitsToKill < 3) {
                                    initUnit(ANIM_BOSS_REDSMILEY, j);
                                    unitsToKill++;
                                }
                            }
                        } else if (slot[12] < 9) {
                            slot[12]++;
                        } else if (slot[12] == 9) {
                            slot[12]++;

                            for (int j = 0; j < unitSlots; j++) {
                                if (units[j][1] != 10) {
                                    if (units[j][0] == 5) {
                                        units[j][1] = 10;
                                        cellUnits[units[j][9]] = null;

                                        unitsToKill--;
                                    }
                                }
                            }
                        }
                    }
                }
                if (slot[0] == 12) {
                    if (((slot[2] << 7) / progs[0]) < (((3 - slot[12]) << 7) / 4)) slot[12]++;
                }
                if (slot[0] == 9 || slot[0] == 12) {
                    int free = -1;
                    int count = 0;
                    for (int j = 0; j < unitSlots; j++) {
                        if (units[j][13] == i && units[j][1] != 10) count++;

                        if (units[j][1] == 10) free = j;
                    }
                    if (count != 3) {
                        if (free != -1) {
                            if (slot[0] == 9 && count == 0) initUnit(14, free);

                            if (slot[0] == 12) {
                                for (int j = 0; j < unitSlots; j++) {
                                    if (units[j][1] == 10 && count < slot[12]) {
                                        initUnit(15, j);
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (changePos == 2) {
                int recentIdx = slot[9];
                slot[9] = assignCellFromRing(slot);

                state = 1;
                // Clear the old grid cell
                cellUnits[recentIdx] = null;

            }
            if (changePos == 3) {
                int recentIdx = slot[9];
                swapCell(slot, swapTarget);
                state = 13;
                // Clear the old grid cell
                cellUnits[recentIdx] = null;
            }

            if (updated == 1) {
                slot[7] = (int) battleTime;
                slot[8] = nextstate - Math.abs(gameRandom.nextInt() % randomRange);
            }

            slot[1] = state;
        }
    }

    private void paintUnit(int[] slot) {
    	if (GameGuard6 != unnamed.GameGuard.checks[6]) return ;
    	
        int kind = 0, recentIdx = 0, draw = 0, xoff = 0, state = 0,
                k = 0;
        
        int sx = 0, sy = 0;
        long timeElapsed = 0;

        if ((state = slot[1]) == 11) {
            // Blinking: skip every other frame
            if ((battleFrame & 1) == 0) return;
        }
        if (state == 10 || state == 12) {

            if (slot[0] == 2) {
                recentIdx = slot[9];

                sx = columnX[recentIdx % 3] - getOriginX(589864);
                sy = rowY[recentIdx / 3] - getOriginY(589864);

                drawSprite(sx, sy, 589864, screenGraphics);
            }
        } else {
            recentIdx = slot[9];
            kind = slot[0];

            xoff = ((battleFrame >> 2) + recentIdx) % 4;

            sx = columnX[recentIdx % 3];
            sy = rowY[recentIdx / 3];

            if (state == 7) {
                sx += gameRandom.nextInt() % 3;
                sy += gameRandom.nextInt() % 3;
            } else if (state == 3) {
                sx = columnX[1];
                sy = rowY[2] - 13;
            }

            draw = 1;

            if (state == 0 && (slot[8] >> 1) < 2) draw = 0;

            if (state == 9) {
                draw = 0;

                k = gameRandom.nextInt() & 3;

                if ((slot[10] & 1) == 0) {
                    drawSpriteClipped(sx - (getSpriteWidth(unitSprites[kind]) >> 2) + k, sy,
                            unitSprites[kind], screenGraphics, backGraphics, 0, 0,
                            getSpriteWidth(unitSprites[kind]),
                            getSpriteHeight(unitSprites[kind]) >> 1);
                    drawSpriteClipped(sx + (getSpriteWidth(unitSprites[kind]) >> 2) - k, sy
                                    + (getSpriteHeight(unitSprites[kind]) >> 1),
                            unitSprites[kind], screenGraphics, backGraphics, 0, getSpriteHeight(unitSprites[kind]) >> 1,
                            getSpriteWidth(unitSprites[kind]),
                            getSpriteHeight(unitSprites[kind]) >> 1);
                } else {
                    drawSpriteClipped(sx, sy - (getSpriteHeight(unitSprites[kind]) >> 2) + k,
                            unitSprites[kind], screenGraphics, backGraphics, 0, 0,
                            getSpriteWidth(unitSprites[kind]) >> 1,
                            getSpriteHeight(unitSprites[kind]));
                    drawSpriteClipped(sx + (getSpriteWidth(unitSprites[kind]) >> 1), sy
                                    + (getSpriteHeight(unitSprites[kind]) >> 2) - k,
                            unitSprites[kind], screenGraphics, backGraphics, getSpriteWidth(unitSprites[kind]) >> 1, 0,
                            getSpriteWidth(unitSprites[kind]) >> 1,
                            getSpriteHeight(unitSprites[kind]));
                }
            }
            if (state == 7 || state == 6 || state == 0 || slot[0] == 16)
                xoff = 0; // Show only the first frame

            if (slot[12] == 20) {
                draw = 0;
            }

            if (draw != 0) drawSprite(sx, sy, unitSprites[kind] + xoff, screenGraphics);

            if (state == 0) {
                drawSprite(sx, sy, 1900565 + (slot[8] >> 1), screenGraphics);
            }

            if (state == 7) drawNumber(sx, sy, -slot[10], 1);
            if (state == 13) drawNumber(sx, sy, slot[10], 2);

            if (state == 3) {
                drawSprite(sx, sy, 1900545, screenGraphics);
            } else if (state == 6) {
                slot[8]++;
                int segm = slot[8] >> 2;
                if (segm >= 4) segm = 3;
                drawSprite(sx, sy, 1900561 + segm, screenGraphics);
            }

            sx = sx - 16;
            sy = sy + 10;

            int hp, maxhp;
            short[] progs = unitTypes[slot[0]];
            hp = slot[2];
            maxhp = progs[0];

            hp *= 30;
            hp /= maxhp;

            if (slot[0] != 13 && slot[0] != 16 && slot[12] != 20) {
                if (state != 9) {
                    if (hp == 0) hp = 1;

                    if (slot[0] != 14 && slot[0] != 15) {
                        screenGraphics.setColor(0xFF0000);
                        screenGraphics.fillRect(sx + 1, sy + 1, hp, 4);
                    }
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect(sx, sy, 32, 4);
                }

                if (state == 1) {
                    int dy = sy + 4;
                    int wdth;

                    timeElapsed = battleTime - slot[7];
                    wdth = ((int) timeElapsed) * 32;
                    wdth = wdth / slot[8];

                    if (wdth < 0) wdth = 0;

                    if (slot[0] != 14 && slot[0] != 15) {
                        screenGraphics.setColor(0xFFFF00);
                        screenGraphics.fillRect(sx, dy, wdth, 4);
                    }
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect(sx, dy, 32, 4);
                }
            }
        }
    }


	private int updateBattle() {
		if (GameGuard1 != GameGuard.checks[1]) return 0;
		if ((hintFlags & 4) == 0) {
			hintFlags |= 4;
			saveSettings();
			screenText = 196610;
			nextScreenId = 17;
			screenId = 17;
		}
		if (softKeysDirty == 1) {
			setSoftKeys(null, getText(7));
			softKeysDirty = 0;
		}
		comboGain = 0;
		battleFrame++;
		frameDelay = 66L;
		keyMap = battleKeyMap;
		if (unitsKilled != unitsToKill && battleStats[3] != 0) {
			selectedCell = -1;
			moveFlag2 = 0;
			long previousTime = battleTime;
			battleTime = System.currentTimeMillis();
			if (attackFlag != 0) {
				if (battleTime - effectStart >= effectDuration) {
					attackFlag = 0;
				} else {
					attackFlag++;
				}
				flags |= 4;
			}
			if ((flags & 0xc) != 0) {
				for (int i = 0; i < unitSlots; i++) {
					if ((flags & 4) != 0) {
						units[i][7] += battleTime - previousTime;
					} else {
						units[i][7] = (int) battleTime;
					}
				}
				flags &= ~0xc;
			}
			if (moveFlag != 0) {
				if (battleTime - effectStart >= effectDuration) {
					moveFlag = 0;
				} else {
					moveFlag++;
				}
				for (int i = 0; i < unitSlots; i++) {
					units[i][7] += battleTime - previousTime;
				}
			}
			if (hitFlag2 != 0) {
				if (battleTime - effectStart >= effectDuration) {
					hitFlag2 = 0;
				} else {
					hitFlag2++;
				}
				for (int i = 0; i < unitSlots; i++) {
					units[i][7] += battleTime - previousTime;
				}
			}
			if (blinkCounter != -1) {
				blinkCounter++;
				if (blinkCounter >= 4) {
					blinkCounter = -1;
				}
			}
			if ((flags & 2) != 0) {
				// special attack: hits every unit on alternate frames
				if ((battleFrame & 1) != 0) {
					int state = 7;
					specialHits--;
					if (specialHits == 0) {
						state = 5;
					}
					for (int i = 0; i < unitSlots; i++) {
						int[] unit = units[i];
						if (unit[1] != 10 && unit[1] != 12 && unit[0] != 13) {
							unit[1] = state;
							unit[11] += battleStats[7] * unit[3] >> 8 >> 1;
							unit[10] = unit[11];
							unit[7] = (int) battleTime;
							unit[8] = 1;
						}
					}
					selectedCell = Math.abs(gameRandom.nextInt() % 6);
					moveFlag2 = 1;
				}
				if (specialHits == 0) {
					specialsUsed++;
					battleStats[5] += battleStats[6] * 25 >> 8;
					if (battleStats[5] > battleStats[6]) {
						battleStats[5] = battleStats[6];
					}
					flags &= ~2;
				}
			} else if (attackFlag == 0 && hitFlag2 == 0 && moveFlag == 0) {
				damage = 0;
				for (int i = 0; i < 6; i++) {
					if (lockTimers[i] != -1) {
						lockTimers[i]++;
						if (lockTimers[i] >= 4) {
							lockTimers[i] = -1;
							if (cellUnits[i] == null) {
								combo = 0;
								comboGain--;
							}
						}
					}
				}
				updateUnits();
				if ((flags & 1) != 0 && 10 > battleStats[5]) {
					flags ^= 1;
				}
				if (attackFlag == 0 && hitFlag2 == 0) {
					if (keysPressed == 28672) {
						flags ^= 1;
					} else if (keysPressed >= 4096 && keysPressed <= 24576) {
						attempts++;
						int cell = keysPressed - 4096 >> 12;
						int[] unit = cellUnits[cell];
						if ((flags & 1) != 0) {
							if (lockTimers[cell] == -1) {
								battleStats[5] -= 10;
								lockTimers[cell]++;
							}
						} else if (unit != null) {
							if (unit[1] != 1 && unit[1] != 13) {
								combo = 0;
								cell = -1;
							} else if (unit[0] == 16) {
								unit[1] = 10;
								cellUnits[unit[9]] = null;
								moveFlag = 1;
								battleStats[3] += battleStats[4] >> 1;
								if (battleStats[3] > battleStats[4]) {
									battleStats[3] = battleStats[4];
								}
								effectStart = battleTime;
								effectDuration = 300L;
							} else {
								if (unit[0] == 13) {
									comboGain = -8;
								}
								moveFlag2 = 1;
								unit[8] = 0;
								unit[1] = 5 + (flags & 1);
								unit[10] = battleStats[7 + (flags & 1)];
								comboGain++;
								hits++;
								combo++;
							}
						} else {
							comboGain--;
						}
						selectedCell = cell;
					} else if (keysPressed == 36864 && comboMeter >= 4) {
						flags |= 2;
						specialHits = 12;
						if (comboMeter != 8) {
							specialHits >>= 1;
						}
						comboMeter = 0;
						attempts++;
						hits++;
						combo++;
					}
					if (combo > bestCombo) {
						bestCombo = combo;
					}
					// energy regenerates one point every two seconds
					if (battleTime - regenTime > 2000L) {
						battleStats[5]++;
						if (battleStats[5] > battleStats[6]) {
							battleStats[5] = battleStats[6];
						}
						regenTime = System.currentTimeMillis();
					}
				} else {
					combo = 0;
					damage -= damage * battleStats[9] >> 8;
					if (damage < 0) {
						damage = 0;
					}
					battleStats[3] -= damage;
					if (battleStats[3] < 0) {
						battleStats[3] = 0;
					}
					effectStart = battleTime;
					effectDuration = 300L;
				}
				if ((flags & 2) == 0) {
					comboMeter += comboGain;
					if (comboMeter < 0) {
						comboMeter = 0;
					}
					if (comboMeter > 8) {
						comboMeter = 8;
					}
				}
			}
			if (keysPressed == 128) {
				flags |= 4;
			}
			return 4;
		}
		flags |= 0x10;
		if (arenaState != 0) {
			return 5;
		}
		if (battleStats[3] == 0) {
			music = 8;
			screenText = 10;
			nextScreenId = 13;
			screenId = 13;
			previousScreenId = 19;
			confirmScreen = 0;
			startMode = 1;
			startGame();
		} else if (battleStats[0] != 9) {
			music = 6;
			nextScreenId = 23;
			screenId = 23;
		}
		return 1;
	}

	private void paintBattle() {
        if (GameGuard6 != GameGuard.checks[6]) return;
		setClip(0,0,176,192);
		screenGraphics.setClip(0,0,176,192);
		int color = 0x3f3f3f;
		if (attackFlag == 1 || hitFlag2 == 1) {
			color = 0xff0000;
		}
		else if (moveFlag2 != 0) {
			color = 0xffffff;
		}
		if (color != 0x3f3f3f) {
		    screenGraphics.setColor(color);
            screenGraphics.fillRect(0,0,176,192);
	    }
		else {
	        backgroundRandom.setSeed(seed);
			for (int y = 0;y < 192; y+= 32) {
			    for (int x = 0;x < 176; x+= 32) {
			        drawSprite(x, y, backgroundIndex+2, screenGraphics);
			    }
		    }

		    for (int a = 0;a < 10;a++) {
	            drawSprite(Math.abs(backgroundRandom.nextInt() % 176),Math.abs(backgroundRandom.nextInt() % 192), backgroundIndex + 3, screenGraphics);
		        drawSprite(Math.abs(backgroundRandom.nextInt() % 176),Math.abs(backgroundRandom.nextInt() % 192), backgroundIndex + 4, screenGraphics);
            }

	   	    drawSprite(0,0, backgroundIndex+0, screenGraphics);
            drawSprite(176,0, backgroundIndex+1, screenGraphics);
		}

        for (int r = 0;r < 6;r++) {
            drawSprite(columnX[r % 3], rowY[r / 3], 0x1d0202, screenGraphics);
        }

        for (int r = 0;r < 6;r++) {
            if (cellUnits[r] != null) {
                paintUnit(cellUnits[r]);
            }
        }

        {
            int c = columnX[1];
            int d = rowY[2];
            drawSprite(c, d, avatarSprites[5] + (battleFrame >> 2) % 4, screenGraphics);

            if (attackFlag != 0 || hitFlag2 != 0) {
        	    drawNumber(c,d,-damage,1);
            }
            if (moveFlag != 0) {
                drawNumber(c, d, battleStats[4] >> 1, 2);
            }
        }

        if ((flags & 0x10) == 0) {

            if (selectedCell != -1 && flags != 1) {
                drawSprite(columnX[selectedCell % 3] - (gameRandom.nextInt() % 14), rowY[selectedCell / 3] - Math.abs(gameRandom.nextInt() % 29), 0x1d0200, screenGraphics);
            }

            for (int s = 0;s < 6;s++) {
                if (lockTimers[s] != -1) {
                    drawSprite(columnX[s % 3], rowY[s / 3], 0x1d0211 + lockTimers[s], screenGraphics);
                }
            }

            if (blinkCounter != -1) {
                drawSprite(columnX[1], rowY[2], 0x1d0211 + blinkCounter, screenGraphics);
            }

        }

        {
            int c = 176;
            int d = 192;

            drawSprite(c,d,0x1d0206, screenGraphics);
            for (int b = 0;b < comboMeter;b++) {
                drawSprite(c,d,0x1d0207+b, screenGraphics);
            }

            if (comboMeter >= 4 && (battleFrame & 1) == 1) {
                int b = 0x1d020F;
                if (comboMeter == 8) b = b+1;
                drawSprite(c,d,b, screenGraphics);
            }
        }

        {
        	paintGauges(0, battleStats, 0);
        }

		drawSprite(0,192,0x1d0203, screenGraphics);
		drawSprite(0,192,0x1d0204 + (flags & 1), screenGraphics);
	}

    private void exitBattle() {
        if (GameGuard0 != GameGuard.checks[0]) return;
        if ((flags & 16) != 0) {

            if (battleStats[3] != 0) {

                int reduction = 0;

                score += battleStats[3];
                score += bestCombo * 20;
                score += 10 * (hits * 100) / attempts;
                score += kills * 100;
                score -= misses * 5;
                penalty -= itemCounts[5];

                if (specialsUsed != 0) {
                    reduction += 10;
                }
                if (penalty != 0) {
                    reduction += 5;
                }
                score *= 100 - reduction;
                score /= 100L;

                if (halvingFlag != 0) {
                    score >>= 1;
                }
                if (score < 0L) {
                    score = 0L;
                }

            } else {
                score = 0L;
            }
            playerStats[3] = battleStats[3];
            playerStats[5] = battleStats[5];
            playerStats[17] = comboMeter;
        }
    }

	private void resetArena() {
        if (GameGuard6 != GameGuard.checks[6]) return;
		arenaState = 0;
		arenaWave = 0;
		arenaScore = 0;
		score = 0L;
		resetStateFlags();
	}

	private void enterArena() {
        if (GameGuard4 != GameGuard.checks[4]) return;
		currentStats = playerStats;
		softKeysDirty = 1;
		menuExtras = 0;
		step = 0;
		animFrame = 0;
	}

	private int updateArena() {
        if (GameGuard6 != GameGuard.checks[6]) return 0;
		int retVal = 4 + 1;
		keyMap = menuKeyMap;
		music = 3;

		if (softKeysDirty == 1) {
            setSoftKeys(getText(2), getText(7));
			softKeysDirty = 0;
		}

		if (arenaState == 0) {

		    if (arenaWave == 0) {

				blockInput = 1;
			    loadTexts(4);

				backgroundIndex = 26;

				step = 0;
				arenaWave++;

			}
			else if (arenaWave == 1) {

			    blockInput = 1;
			    if (saveData[0] == -1) {
			    	resetPlayer();
		    	}
			    else {
				    loadGame();
			    }

			    playerStats[3] = battleStats[3] = playerStats[4];

				arenaWave++;
			}
			else if (arenaWave == 2) {
			    blockInput = 1;

				if (step == arenaSpriteTypes.length) {
                    step = 0;
					arenaWave++;
				} else getSpriteSlot(arenaSpriteTypes[step++]);
            }
			else if (arenaWave == 3) {
           	    arenaWave = 0;
           	    arenaTextOffset = 0;

       	    	arenaState = 1;
        	}
		}
		else if (arenaState == 1) {
		    if ((keysPressed & 0x2010) != 0) {
        		arenaTextOffset = arenaNextTextOffset;
        		if (arenaTextOffset == 0) {
        		    arenaState = 2;
    		    }
        	}
		}
		else if (arenaState == 2) {
		    arenaState = nextArenaWave(battleUnits);
		}
		else if (arenaState == 3) {
		    if ((keysPressed & 0x2010) != 0) {

		        avatarSprites = avatarSets[1];
		        arenaState = 4;
            }
		}
		else if (arenaState == 4) {
       	    blockInput = 1;
           	if (battleUnits[step] != -1) {
            	int a;
            	a = unitSprites[battleUnits[step]];
            	a >>= 16;
            	getSpriteSlot(a);
       		}
       		step++;
       		if (step == 6) {
        		step = 0;
        		arenaState = 5;
        		flags = 16;
         		retVal = 4;
			}
		}
		else if (arenaState == 5) {
           	blockInput = 1;
           	selectedCell = 13;
           	arenaScore += score;
           	arenaState = 6;
    	}
    	else if (arenaState == 6) {

		    if (step == 0) {
    			if (battleStats[3] != 0) {
        			music = 6;
        		}
        		else {
        			music = 8;
				}
            	if (animFrame > 2 && musicState != Player.STARTED) {
            		music = 3;
                	step++;
            	}
        	}
    		if ((keysPressed & 0x2010) != 0) {
                if (bestScore < arenaScore) {
					bestScore = arenaScore;
					saveSettings();
				}

            	step = 0;
   	    		if (battleStats[3] != 0) {
    	        	arenaWave += 1;
					arenaState = 2;
        		}
        		else {
    	        	arenaState = 9;
            	}
			}
    	}
        else if (arenaState == 7) {
            if ((keysPressed & 0x2010) != 0) {
       			arenaState = 10;
            }
        }
        else if (arenaState == 8) {
            if ((keysPressed & 0x2010) != 0) {
       			int a;
       			a = arenaWave / arenaWaves.length;
           		if (a == 9) {
		       		arenaState = 10;
           		}
        	    else {
            		arenaState = 7;
            	}
            }
        }
    	else if (arenaState == 9) {
    		if ((keysPressed & 0x2010) != 0) {
       			arenaState = 10;
            }
    	}
		else if (arenaState == 10) {
			nextScreenId = 19;
			screenId =19;

           	arenaWave = 0;
		}
        return retVal;
    }

	private int unloadArena() {
        if (GameGuard1 != GameGuard.checks[1]) return 0;
   		if (step == 0) {
   			unloadTexts(4);
   	 	}
   		else if (step == 1) {
       	}
   		else if (step == 2) {
			stopTrack(false);
       	}
       	else if (step == 3) {
            arenaState=0;
            step = 0;
            return 0;
       	}

       	step++;
		return -1;
   	}

	private void paintArena() {
        if (GameGuard7 != GameGuard.checks[7]) return;

        setClip(0,0,176,192);
        screenGraphics.setClip(0,0,176,192);

        {
            int b = 0x736900;
            screenGraphics.setColor(b);
            screenGraphics.fillRect(0,0,176,192);
        }

        int a = drawBox(10, 4, 156, 16);

        int d = 192 - a;
        d = d >> 1;
        setFont(screenGraphics, 0, 0, 0);
        setTextStyle(16, 0, -1, 0, 168, (d << 1),0);

        char c[] = null;
        int flag = 0;
        if (arenaState == 1 || arenaState >= 6) {
            c = getText(28);
        } else {
			textParams[0] = new StringBuffer().append(arenaWave + 1);
            c = getText(262145);
        }
        drawWrappedText(c, 176 >> 1, 10, Graphics.HCENTER | Graphics.TOP, 1);

        if (arenaState == 1) {
            flag = 4;
            setTextStyle(16, 0, -1, 0, 168, d,arenaTextOffset);
            c = getText(262144);
        }
        else if (arenaState == 3) {
			textParams[0] = new StringBuffer().append(arenaScore);
			textParams[1] = new StringBuffer().append(bestScore);
            c = getText(262150);
        }
        else if (arenaState == 7) {
            c = getText(262148);
        }
        else if (arenaState == 8) {
            c = getText(262146);
        }
        else if (arenaState == 9) {
            c = getText(262147);
        }
        else if (arenaState == 6) {
			textParams[0] = new StringBuffer().append(score);
			textParams[1] = new StringBuffer().append(arenaScore);
            c = getText(262149);
        }

        if (c != null) {
            flag |= 2;
        	drawWrappedText(c, 176 >> 1, a + d, Graphics.HCENTER | Graphics.TOP, flag);
        	arenaNextTextOffset = getTextResume();
       	}
    }

	private int nextArenaWave(int[] t) {
        if (GameGuard7 != GameGuard.checks[7]) return 0;

		int offset;

		offset = arenaWave / arenaWaves.length;
		int temp2 = 1 << offset;
        temp2 |= (1 << (offset + 1));

    	if (offset == 9) {
    	    return 8;
    	}

        if ((unitKindsMet & temp2) != temp2) {
          	return 8;
		}

    	int row = arenaWave % arenaWaves.length;

        if (offset == 8 && row == arenaWaves.length - 1) {
            return 8;
        }

        for (temp2 = 0;temp2 < 6;temp2++) {
        	t[temp2] = arenaWaves[row][temp2];
        	if (t[temp2] == -2) {
        	    t[temp2] = 13;
        	}
        	else if (t[temp2] != -1) {
        		t[temp2] += offset;
        	}
        }

        battleBackground = 16 + 10;
		return 3;
    }

	private void enterStats() {
        if (GameGuard5 != GameGuard.checks[5]) return;
		softKeysDirty = 1;
		computeStats();
    }

	private int updateStats() {
        if (GameGuard4 != GameGuard.checks[4]) return 0;
		int retval = 2;
		frameDelay = 1000 / 15;

		if (softKeysDirty == 1) {
            setSoftKeys(getText(1), getText(7));
			softKeysDirty = 0;
		}

       	if ((keysPressed & 8192) != 0) {
       		retval = 4;
       		if ((flags & 16) != 0) {
       		    retval = arenaState == 0 ? 1 : 5;
       		}
   		}
       	return retval;
   }

	private void paintStats() {

        if (GameGuard5 != GameGuard.checks[5]) return;
		setClip(0,0,176,192);
		screenGraphics.setClip(0,0,176,192);

		int a, b;
       	int c, d;
       	int width;

		getSpriteSlot(32);

       	width = drawNumber(0,0,currentStats[4],0);
       	c = drawNumber(0,0,currentStats[6],0);
       	if (c > width) width = c;
       	d = drawNumber(0,0,currentStats[2],0);
       	if (d > width) width = d;

       	d = 132 - width;

        width = drawNumber(0, 0, currentStats[3],0);
        c = drawNumber(0, 0, currentStats[5],0);
        if (c > width) {
         	width = c;
        }

        a = drawNumber(0, 0, currentStats[1],0);
        if (a > width) {
           	width = a;
        }
       	b = (d - width) >> 1;

        screenGraphics.setColor(0x736900);
        screenGraphics.fillRect(0,0,176,192);
        setFont(screenGraphics, 0, 0, 0);
        setTextStyle(16, 0, -1, 0, 176,0,0);

        int[] resultData = currentStats;

        drawBox(44, 4, 120, 16);

        drawWrappedText(titleLetters, 96, 10, Graphics.HCENTER | Graphics.TOP, 1);

        drawSprite(2,34, 0x220008, screenGraphics);

        drawSprite(b, 53, 0x200005, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 53, 0x1e000D, screenGraphics);
        a += 9;

		if (resultData[0] == 9) {
            setTextStyle(16, -1, 0, 0, 176,0,0);
			drawWrappedText(getText(14), a, 53, Graphics.BASELINE | Graphics.LEFT, 0);
        }
        else {
        	drawNumber(a, 53, resultData[0] + 1,0);
        }

        drawSprite(b, 69, 0x200006, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 69, 0x1e000D, screenGraphics);
        a += 9;
        a = drawNumber(a, 69, resultData[1],0);
        drawSprite(a, 69, 0x1e000C, screenGraphics);
        a += 9;
        drawNumber(a, 69, resultData[2],0);

        drawSprite(b, 95, 0x200000, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 95, 0x1e000D, screenGraphics);
        a += 9;
        a = drawNumber(a,95,resultData[3],0);
        drawSprite(a, 95, 0x1e000C, screenGraphics);
        a += 9;
        drawNumber(a, 95, resultData[4], 0);

        drawSprite(b, 111, 0x200001, screenGraphics);
        a = b + 16 + 10;
        drawSprite(a, 111, 0x1e000D, screenGraphics);
        a += 9;
        a = drawNumber(a, 111, resultData[5],0);
        drawSprite(a, 111, 0x1e000C, screenGraphics);
        a += 9;
        drawNumber(a, 111, resultData[6], 0);

        {
            drawSprite(b,127,0x200002, screenGraphics);
            a = b + 16 + 10;
            drawSprite(a, 127, 0x1e000D, screenGraphics);
            a += 9;
            drawNumber(a, 127, resultData[7], 0);
        }
        {
            drawSprite(b,143,0x200003, screenGraphics);
            a = b + 16 + 10;
            drawSprite(a, 143, 0x1e000D, screenGraphics);
            a += 9;
            drawNumber(a, 143, resultData[8], 0);
        }
        {
            drawSprite(b,159,0x200004, screenGraphics);
            a = b + 16 + 10;
            drawSprite(a, 159, 0x1e000D, screenGraphics);
            a += 9;
            drawNumber(a, 159, resultData[9], 0);
        }
   	}


    private void loadLevelData(InputStream stream) {
        if (GameGuard.checks[6] != GameGuard6) {
            return;
        }
        // only the entry matching spawnIndex is read, the others are skipped
        byte spawnCount = readByte(stream);
        for (int i = 0; i < spawnCount; i++) {
            if (i == spawnIndex) {
                playerX = readShort(stream);
                playerY = readShort(stream);
                playerDir = (byte) readShort(stream);
            } else {
                skip(stream, 6);
            }
        }

        actorTotal = readByte(stream);
        actorTotal += 0x100;
        actorTotal &= 0xff;
        actorX = new short[actorTotal];
        actorY = new short[actorTotal];
        actorType = new byte[actorTotal];
        actorState = new byte[actorTotal];
        actorTrigger = new byte[actorTotal];
        actorAction = new short[actorTotal];
        actorLink = new short[actorTotal];
        visibleActors = new int[actorTotal];
        drawOrder = new int[actorTotal];

        for (int i = 0; i < actorTotal; i++) {
            actorType[i] = readByte(stream);
            actorState[i] = readByte(stream);
            actorX[i] = readShort(stream);
            actorY[i] = readShort(stream);
            actorLink[i] = readShort(stream);
            actorTrigger[i] = readByte(stream);
            actorAction[i] = readShort(stream);
        }
        tileObjectCount = readByte(stream);
        tileObjectCount += 0x100;
        tileObjectCount &= 0xff;
        tileObjectX = new short[tileObjectCount];
        tileObjectY = new short[tileObjectCount];
        tileObjectW = new short[tileObjectCount];
        tileObjectH = new short[tileObjectCount];
        tileObjectTypes = new byte[tileObjectCount];
        tileObjectFlags = new byte[tileObjectCount];
        tileObjectNext = new short[tileObjectCount];
        tileObjectValues = new short[tileObjectCount];
        for (int i = 0; i < tileObjectCount; i++) {
            tileObjectX[i] = readShort(stream);
            tileObjectY[i] = readShort(stream);
            tileObjectW[i] = readShort(stream);
            tileObjectH[i] = readShort(stream);
            tileObjectTypes[i] = readByte(stream);
            tileObjectFlags[i] = readByte(stream);
            tileObjectValues[i] = readShort(stream);
            tileObjectNext[i] = readShort(stream);
            if (tileObjectTypes[i] == 24) {
                // conditional entry: compares the current level against the low bits of its value
                boolean passed = false;
                int value = tileObjectValues[i] & 0x3f;
                short triggerArg = tileObjectNext[i];
                if ((tileObjectValues[i] & 0x8080) == 32896) {
                    passed = currentLevel >= value;
                } else if ((tileObjectValues[i] & 0x8040) == 32832) {
                    passed = currentLevel <= value;
                } else if ((tileObjectValues[i] & 0x8000) == 32768) {
                    passed = currentLevel == value;
                } else if ((tileObjectValues[i] & 0x40) == 64) {
                    passed = currentLevel < value;
                } else if ((tileObjectValues[i] & 0x80) == 128) {
                    passed = currentLevel > value;
                }
                if (passed) {
                    if (triggerArg != 0x40) {
                        continue;
                    }
                    mapVariant = tileObjectFlags[i];
                }
                tileObjectTypes[i] = 26;
            }
        }
        mapUnitMask = readShort(stream);
        int scriptLength = readByte(stream) & 0xFF;
        scriptBytes = new byte[scriptLength];
        readBytes(stream, scriptBytes, 0, scriptLength);
    }

    private void enterMap() {
        if (GameGuard.checks[1] != GameGuard1) {
            return;
        }
        step = 0;
        softKeysDirty = 1;
        currentStats = playerStats;
    }

    private void startGame() {
        if (GameGuard.checks[6] != GameGuard6) {
            return;
        }
        phase = -1;
        nextPhase = 1;
        animFrame = 0;
        mapMode = 0;
        fadeAlpha = 0;
        dialogPhase = 3;
        if (startMode == 0) {
            hintFlags = 0;
            currentLevel = 0;
            mapId = 0;
            mapVariant = 0;
            startMode = 2;
        } else {
            mapId = saveData[0];
            currentLevel = saveData[1];
        }
        step = 0;
        resetStateFlags();
    }

    private int unloadLevel() {
        if (GameGuard.checks[0] != GameGuard0) {
            return 0;
        }
        music = -1;
        if (step == 1) {
            step++;
            return -1;
        }
        if (step == 2) {
            stopTrack(false);
            step++;
            return -1;
        }
        if (step == 3) {
            step++;
            return -1;
        }
        if (step == 4) {
            if (levelTextSet != -1) {
                unloadTexts(levelTextSet);
                levelTextSet = -1;
            }
            step++;
            return -1;
        }
        if (step == 5) {
            freeImages();
            mapMode = 1;
            step = 0;
            actorX = null;
            actorY = null;
            actorType = null;
            actorState = null;
            actorTrigger = null;
            actorAction = null;
            actorLink = null;
            visibleActors = null;
            drawOrder = null;
            tileObjectX = null;
            tileObjectY = null;
            tileObjectW = null;
            tileObjectH = null;
            tileObjectTypes = null;
            tileObjectFlags = null;
            tileObjectNext = null;
            tileObjectValues = null;
            scriptBytes = null;
            return 0;
        }
        step++;
        return -1;
    }

    private int updateMap() {
        if (GameGuard.checks[2] != GameGuard2) {
            return 0;
        }
        frameDelay = 66L;
        keyMap = mapKeyMap;
        if (step == 0) {
            targetX = 0;
            step = 2;
            if (mapMode == 0) {
                if (levelTextSet != -1) {
                    unloadTexts(levelTextSet);
                    levelTextSet = -1;
                }
                System.gc();
                freeImages();
                targetX = mapId * 12;
                mapVariant = mapTable[targetX++];
                parseLevel(new StringBuffer("D").append(mapTable[targetX++]), mapTable[targetX]);
                step = 1;
                clearItems(0);
                return 1;
            }
            return 1;
        }
        if (step == 1) {
            targetX = mapId * 12 + 3;
            if (loadStep(new StringBuffer("D").append(mapTable[targetX++]), mapTable[targetX++], mapVariant,
                    new StringBuffer("D").append(mapTable[targetX++]), mapTable[targetX]) == 100) {
                targetX = 0;
                step = 2;
            }
            return 1;
        }
        if (step == 2) {
            if (targetX != mapSpriteTypes.length) {
                getSpriteSlot(mapSpriteTypes[targetX++]);
            } else {
                targetX = 0;
                step = 3;
            }
            return 1;
        }
        if (step == 3) {
            if ((mapUnitMask & 1 << targetX) != 0) {
                getSpriteSlot(unitSprites[targetX] >> 16);
            }
            targetX++;
            if (targetX == 13) {
                step = 4;
            }
            return 1;
        }
        if (step == 4) {
            if (mapMode == 0) {
                for (int i = 0; i < tileObjectCount; i++) {
                    if (tileObjectTypes[i] == 24) {
                        short s = tileObjectNext[i];
                        int slot;
                        while ((slot = readScriptByte(i)) != -1) {
                            setTileBits(s & 0xff | slot << 8, 1);
                        }
                    }
                }

            }
            if (startMode == 1) {
                loadGame();
            } else if (startMode == 2) {
                saveGame();
            }
            startMode = 0;
            targetX = playerX;
            targetY = playerY;
            accelX = 0;
            accelY = 0;
            centerCamera(targetX, targetY);
            step = -1;
            pickupItem = -1;
            grabbedActor = -1;
            walkDirX = 0;
            walkDirY = 0;
            fadeAlpha = 255;
            mapMode = 2;
            fadeColor = fadeAlpha << 24 | 0x1f1f1f;
            mapDialogs = (dialogTables[mapTable[mapId * 12 + 11]]);
            activeTile = -1;
            pendingDoor = -1;
            fallbackMove = -1;
            lastActor = -1;
            cursorSprite = -1;
            avatarSprites = (avatarSets[mapTable[mapId * 12 + 7]]);
            collectVisibleActors();
            levelTextSet = mapTable[mapId * 12 + 10];
            loadTexts(levelTextSet);
            resetInput();
            softKeysDirty = 1;
            return 1;
        }
        if (step == -1) {
            music = mapTable[mapId * 12 + 9];
            if (dialogPhase == 3 && softKeysDirty == 1) {
                char[] cs = getText(7);
                if (mapMode != 3) {
                    cs = getText(0);
                }
                if (cursorSprite == -1) {
                    setSoftKeys(null, cs);
                } else {
                    setSoftKeys(getText(2), cs);
                }
                softKeysDirty = 0;
            }
            collectVisibleActors();
            if (currentLevel == 11) {
                nextScreenId = 21;
                screenId = 21;
            }
            if (mapMode == 3) {
                computeMovement();
                moveActors();
                updateTileTriggers();
                moveStep();
                menuExtras = 4;
                if (mapMode != 3) {
                    softKeysDirty = 1;
                }
            } else {
                walkDirX = 0;
                walkDirY = 0;
                menuExtras = 0;
                if (mapMode == 1) {
                    fadeAlpha += 256;
                    if (fadeAlpha >= 255) {
                        fadeAlpha = 255;
                        step = 0;
                        if (pendingDoor != -1) {
                            mapId = tileObjectValues[pendingDoor] >> 8 & 0xff;
                            spawnIndex = tileObjectValues[pendingDoor] & 0xff;
                            pendingDoor = -1;
                        }
                        mapMode = 0;
                    }
                    fadeColor = fadeAlpha << 24 | 0x1f1f1f;
                } else if (mapMode == 2) {
                    fadeAlpha -= 256;
                    if (fadeAlpha <= 0) {
                        mapMode = 3;
                        fadeAlpha = 0;
                    }
                    fadeColor = fadeAlpha << 24 | 0x1f1f1f;
                } else if (mapMode == 5) {
                    if ((animFrame & 1) == 0) {
                        walkFrame++;
                        if (walkFrame == 4) {
                            walkFrame = 3;
                            mapMode = 6;
                            targetX = nextX;
                            targetY = nextY;
                        }
                    }
                } else if (mapMode == 6) {
                    targetX = nextX;
                    targetY = nextY;
                    if (scrollDelta == 0) {
                        mapMode = 7;
                    }
                } else if (mapMode == 7) {
                    if ((animFrame & 1) == 0) {
                        walkFrame--;
                        if (walkFrame == -1) {
                            walkFrame = 0;
                            mapMode = 3;
                        }
                    }
                    playerX = nextX;
                    playerY = nextY;
                } else if (mapMode == 8) {
                    targetX = nextX;
                    targetY = nextY;
                    if (scrollDelta == 0) {
                        mapMode = 9;
                        delayState = 10;
                    }
                } else if (mapMode == 9) {
                    if (delayState == 10 && queuedAction != -1) {
                        setTileBits(queuedAction, queuedArg);
                    }
                    if ((delayState & 1) == 0) {
                        targetX = nextX - 1;
                        targetY = nextY - 1;
                    } else {
                        targetX = nextX + 1;
                        targetY = nextY + 1;
                    }
                    delayState--;
                    if (delayState <= 0) {
                        if (lastActor != -1) {
                            int slot;
                            if ((slot = readScriptByte(lastActor)) != -1) {
                                queuedAction &= 0xff;
                                queuedAction |= slot << 8;
                                queueTileAction(queuedAction, queuedArg);
                            } else if (tileObjectNext[lastActor] != -1) {
                                queuedAction = tileObjectNext[lastActor];
                                lastActor = -1;
                                queueTileAction(queuedAction, queuedArg);
                            } else {
                                lastActor = -1;
                                queuedAction = -1;
                            }
                        } else {
                            queuedAction = -1;
                        }
                        if (queuedAction == -1) {
                            if (fallbackMove == -1) {
                                targetX = playerX;
                                targetY = playerY;
                                mapMode = 11;
                                queuedAction = -1;
                            } else {
                                queueTileAction(fallbackMove, 1);
                            }
                        }
                    }
                } else if (mapMode == 11) {
                    targetX = playerX;
                    targetY = playerY;
                    if (scrollDelta == 0) {
                        mapMode = 3;
                    }
                } else if (mapMode == 4) {
                    fadeColor = 0x1f1f1f1f;
                    if (animDone == -1) {
                        return 4;
                    }
                } else if (mapMode == 10) {
                    walkDirY = 0;
                    walkDirX = 0;
                    if (updateDialog() == 3) {
                        if (tileObjectNext[lastActor] != -1) {
                            queuedAction = tileObjectNext[lastActor];
                            lastActor = -1;
                            queueTileAction(queuedAction, 1);
                        } else {
                            mapMode = 11;
                            lastActor = -1;
                        }
                    }
                } else if ((keysPressed & 0x10) != 0) {
                    mapMode = 3;
                }
                if (mapMode == 3) {
                    softKeysDirty = 1;
                }
            }
            if (walkDirX > 0) {
                accelX += 16 - accelX >> 2;
                if (accelX > 16) {
                    accelX = 16;
                }
            } else if (walkDirX < 0) {
                accelX += -16 - accelX >> 2;
                if (accelX < -16) {
                    accelX = -16;
                }
            } else if (accelX <= 1 && accelX >= -1) {
                accelX = 0;
            } else {
                accelX = accelX + 1 >> 1;
            }
            if (walkDirY > 0) {
                accelY += 16 - accelY >> 2;
                if (accelY > 16) {
                    accelY = 16;
                }
            } else if (walkDirY < 0) {
                accelY += -16 - accelY >> 2;
                if (accelY < -16) {
                    accelY = -16;
                }
            } else if (accelY <= 1 && accelY >= -1) {
                accelY = 0;
            } else {
                accelY = accelY + 1 >> 1;
            }
            targetX += accelX;
            targetY += accelY;
            if (mapMode == 3 && (hintFlags & 2) == 0) {
                hintFlags |= 2;
                saveSettings();
                screenText |= 0x30000;
                nextScreenId = 17;
                screenId = 17;
            }
        }
        return 1;
    }

    private void computeMovement() {
        if (GameGuard.checks[5] != GameGuard5) {
            return;
        }
        int dir = playerDir;
        moveDx = 0;
        moveDy = 0;
        collideOffsetX = -5;
        collideOffsetY = -1;
        if ((keysCurrent & 4) != 0) {// Up
            dir = 1;
            walkDirX = 0;
            walkDirY = -1;
            moveDy = -4;
        } else if ((keysCurrent & 8) != 0) {// Down
            dir = 0;
            walkDirX = 0;
            walkDirY = 1;
            moveDy = 4;
            collideOffsetY = -collideOffsetY;
        }
        if ((keysCurrent & 1) != 0) {// Left
            dir = 2;
            walkDirX = -1;
            walkDirY = 0;
            moveDx = -4;
        } else if ((keysCurrent & 2) != 0) {// Right
            dir = 3;
            walkDirX = 1;
            walkDirY = 0;
            moveDx = 4;
            collideOffsetX = -collideOffsetX;
        }
        if (grabbedActor == -1) {
            playerDir = dir;
        }
        if (moveDx == 0 && moveDy == 0) {
            walkFrame = 0;
        }
        moveDx2 = moveDx;
        moveDy2 = moveDy;
        if (moveDy2 != 0) {
            if (collidesX(playerX - 5, playerX + 5, playerY + moveDy2 + collideOffsetY) != 0) {
                moveDy2 = 0;
                if (moveDx2 == 0) {
                    if ((edgeFlags & 1) != 0) {
                        moveDx2 = -4;
                    } else if ((edgeFlags & 2) != 0) {
                        moveDx2 = 4;
                        collideOffsetX = -collideOffsetX;
                    }
                }
            }
        }
        if (moveDx2 != 0) {
            if (collidesY(playerX + moveDx2 + collideOffsetX, playerY + moveDy2 - 1, playerY + moveDy2 + 1) != 0) {
                moveDx2 = 0;
                if (moveDy == 0) {
                    collideOffsetY = -1;
                    if ((edgeFlags & 1) != 0) {
                        moveDy2 = -4;
                    } else if ((edgeFlags & 2) != 0) {
                        moveDy2 = 4;
                        collideOffsetY = -collideOffsetY;
                    }
                    if (collidesX(playerX - 5, playerX + 5, playerY + moveDy2 + collideOffsetY) != 0) {
                        moveDy2 = 0;
                    }
                }
            }
        }
    }

    private void moveStep() {
        if (GameGuard.checks[4] != GameGuard4) {
            return;
        }
        playerX += moveDx2;
        playerY += moveDy2;
        if ((keysCurrent & 0xf) != 0 && (animFrame & 1) == 0) {
            walkFrame++;
            if (walkFrame == 4) {
                walkFrame = 0;
            }
        }
        if (mapMode == 3) {
            targetX = playerX;
            targetY = playerY;
        }
    }

    private void drawPlayer() {
        if (GameGuard.checks[6] != GameGuard6) {
            return;
        }
        if (currentLevel >= 10) {
            drawSprite(playerX - cameraX, playerY - cameraY, 917504 + animFrame % 4, screenGraphics);
            return;
        }
        if (mapMode == 5 || mapMode == 7) {
            drawSprite(playerX - cameraX, playerY - cameraY, avatarSprites[4] + walkFrame, screenGraphics);
            return;
        }
        if (mapMode != 6) {
            drawSprite(playerX - cameraX, playerY - cameraY, avatarSprites[playerDir] + walkFrame, screenGraphics);
        }
    }

    private void paintMap() {
        if (GameGuard.checks[6] != GameGuard6) {
            return;
        }
        if (step == -1) {
            if (mapMode != 4 || animDone == 0) {
                scrollToCenter(targetX, targetY);
                drawMapBuffer();
                paintObjects();
            }
            int spriteId;
            int width;
            int height;
            if (pickupItem != -1) {
                spriteId = itemTable[pickupItem * 2 + 0];
                width = getSpriteWidth(spriteId);
                height = getSpriteHeight(spriteId);
                drawSprite(pickupX - cameraX - (width >> 1), pickupY - cameraY - (height >> 1), spriteId, screenGraphics);
                pickupX += shakeOffsets[(paintCount >> 1) % 4];
                pickupY--;
                pickupTimer--;
                if (pickupTimer <= 0) {
                    pickupItem = -1;
                }
                screenGraphics.setColor(184, 136, 0);
                screenGraphics.fillRect(171 - width - 3, 2, width + 6, height + 6);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(171 - width - 3, 2, width + 6 - 1, height + 6 - 1);
                drawSprite(171 - getSpriteWidth(spriteId) + getOriginX(spriteId), 5 + getOriginY(spriteId), spriteId, screenGraphics);
            }
            if ((mapMode == 1 || mapMode == 2 || mapMode == 4) && screenId == 0) {
                drawScanlines(0, 0, 176, 192, fadeColor, screenGraphics);
            }
            if (mapMode == 4) {
                if (animDone == 0) {
                    transitionQuad[6] = 0;
                    transitionQuad[3] = 0;
                    transitionQuad[1] = 0;
                    transitionQuad[0] = 0;
                    transitionQuad[4] = 176;
                    transitionQuad[2] = 176;
                    transitionQuad[7] = 192;
                    transitionQuad[5] = 192;
                    animDone = 1;
                } else {
                    if (screenId == 0) {
                        for (int i = 0; i < 8; i++) {
                            transitionQuad[i] += (transitionQuad[i + 2 & 7] - transitionQuad[i]) / 10;
                        }

                    }
                }
                int diff;
                if ((diff = transitionQuad[2] - transitionQuad[0]) < 10) {
                    animDone = -1;
                }
                frameDelay = 0L;
                screenGraphics.setColor(diff & 0xff, 255 - (diff & 0xff), 0);
                screenGraphics.drawLine(transitionQuad[0], transitionQuad[1], transitionQuad[2], transitionQuad[3]);
                screenGraphics.drawLine(transitionQuad[2], transitionQuad[3], transitionQuad[4], transitionQuad[5]);
                screenGraphics.drawLine(transitionQuad[4], transitionQuad[5], transitionQuad[6], transitionQuad[7]);
                screenGraphics.drawLine(transitionQuad[6], transitionQuad[7], transitionQuad[0], transitionQuad[1]);
            }
            if (mapMode == 3) {
                int side = 0;
                if (playerY - cameraY > 168) {
                    side = 1;
                }
                paintGauges(0, currentStats, side);
            }
            if (mapMode == 10) {
                paintDialog(screenGraphics);
                return;
            }
        } else {
            blockInput = 1;
        }
    }

    private void collectVisibleActors() {
        if (GameGuard.checks[1] != GameGuard1) {
            return;
        }
        actorCount = 0;
        for (int i = 0; i < actorTotal; i++) {
            if ((actorState[i] & 2) != 0) {
                short ax = actorX[i];
                int[] types = typeTable[actorType[i]];
                int left;
                if ((left = ax - getOriginX(types[0])) > cameraX + bufferWidth) {
                    continue;
                }
                if (left + getSpriteWidth(types[0]) < cameraX) {
                    continue;
                }
                short ay = actorY[i];
                int top;
                if ((top = ay - getOriginY(types[0])) > cameraY + bufferHeight) {
                    continue;
                }
                if (top + getSpriteHeight(types[0]) < cameraY) {
                    continue;
                }
                drawOrder[actorCount] = i;
                visibleActors[actorCount++] = i;
            }
        }
    }


    private void moveActors() {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        int prevActive = grabbedActor;
        int obj_x = 0;
        int obj_y = 0;
        int tmp_yw = 0;
        int hitResult = 0;

        int prevCursor = cursorSprite;
        animDone = -1;
        queuedAction = -1;
        cursorSprite = -1;
        int avatarType = avatarSprites[playerDir];
        boxRect[0] = playerX - getOriginX(avatarType);
        boxRect[1] = playerY - getOriginY(avatarType);
        boxRect[2] = getSpriteWidth(avatarType);
        boxRect[3] = getSpriteHeight(avatarType);
        cursorRect[0] = playerX - 5;
        cursorRect[1] = playerY - 1;
        cursorRect[2] = 10;
        cursorRect[3] = 2;
        reachRect[0] = playerX - 10;
        reachRect[1] = playerY - 6;
        reachRect[2] = 20;
        reachRect[3] = 12;

        for (int index = 0; index < actorCount; index++) {
            int i = visibleActors[index];
            int[] type;
            int fixed = (type = typeTable[actorType[i]])[1];
            int spriteType = type[0];
            int state = type[2] | actorState[i];
            if (type[1] == 21042) {
                bodyRect[0] = actorX[i] - 32;
                bodyRect[1] = actorY[i] - 32;
                bodyRect[2] = 64;
                bodyRect[3] = 64;
            } else {
                computeSpriteBox(actorRect, bodyRect, spriteType, actorX[i], actorY[i]);
            }
            int centerX = bodyRect[0] + (bodyRect[2] >> 1);
            int centerY = bodyRect[1] + (bodyRect[3] >> 1);

            if ((state & 0x100) == 256) {
                if (grabbedActor != i) {
                    if (moveDx2 != 0) {
                        int interLeft = intersects(cursorRect, moveDx2, 0, bodyRect);
                        if (interLeft != 0) {
                            moveDx2 = 0;
                        }
                    }
                    if (moveDy2 != 0) {
                        int interUp = intersects(cursorRect, moveDx2, moveDy2, bodyRect);
                        if (interUp != 0) {
                            moveDy2 = 0;
                        }
                    }
                }
            } else if ((state & 0x201) == 0x201) {
                int interUp = intersects(cursorRect, moveDx, moveDy, bodyRect);
                if (interUp != 0) {
                    int spriteWidth = getSpriteWidth(spriteType);
                    int spriteHeight = getSpriteHeight(spriteType);
                    if (moveDx != moveDx2) {
                        int inRange = inRange(playerY - 1, playerY + 1, actorY[i], actorY[i] + spriteHeight);
                        if (inRange != 0) {
                            int actorLeft = actorX[i];
                            int edge = playerX + moveDx;
                            int gap;
                            if (moveDx > 0) {
                                edge += 5;
                                gap = actorLeft + spriteWidth - edge;
                            } else {
                                edge -= 5;
                                gap = -(actorLeft - edge);
                            }
                            if (gap >= 0) {
                                moveDx2 = moveDx;
                            }
                        }
                    }
                    if (moveDy != moveDy2) {
                        int inRange = inRange(playerX - 5, playerX + 5, actorX[i], actorX[i] + spriteWidth);
                        if (inRange != 0) {
                            int actorTop = actorY[i];
                            int edge = playerY + moveDy;
                            int gap;
                            if (moveDy > 0) {
                                edge++;
                                gap = actorTop + spriteHeight - edge;
                            } else {
                                edge--;
                                gap = -(actorTop - edge);
                            }
                            if (gap >= 0) {
                                moveDy2 = moveDy;
                            }
                        }
                    }
                }
            }

            int interW = intersects(reachRect, 0, 0, bodyRect);
            if ((fixed & 0x50 | state & 0x800) != 0) {
                tmp_yw = 0;
                obj_x = inRange(playerX, playerX, bodyRect[0], bodyRect[0] + bodyRect[2]);
                obj_y = inRange(playerY, playerY, bodyRect[1], bodyRect[1] + bodyRect[3]);
                if (walkDirX != 0 && obj_y != 0) {
                    tmp_yw = (playerX - centerX) * walkDirX;
                }
                if (walkDirY != 0 && obj_x != 0) {
                    tmp_yw = (playerY - centerY) * walkDirY;
                }
            }

            if (animDone == -1 && grabbedActor == -1 || (fixed & 0x4008) != 0) {
                hitResult = 0;
                if ((fixed & 0x20) != 0) {
                    hitResult = interW;
                }
                if ((fixed & 0x10) != 0) {
                    hitResult |= obj_x * obj_y;
                }
                if ((fixed & 0x8) != 0 && hitResult == 0) {
                    int linkHit = 0;
                    short link;
                    if ((link = actorLink[i]) == -1) {
                        for (int k = 0; k < actorCount; k++) {
                            int k2;
                            int[] ktype;
                            if ((k2 = visibleActors[k]) != i) {
                                if (((ktype = typeTable[actorType[k2]])[2] & 0x800) != 0) {
                                    computeSpriteBox(hitValue, hitOwner, ktype[0], actorX[k2], actorY[k2]);
                                    linkHit = intersects(bodyRect, 0, 0, hitOwner);
                                    if (linkHit != 0) {
                                        actorLink[i] = (short) k2;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        int[] utype = typeTable[actorType[link]];
                        computeSpriteBox(hitValue, hitOwner, utype[0], actorX[link], actorY[link]);
                        linkHit = intersects(bodyRect, 0, 0, hitOwner);
                        if (linkHit != 0)
                            continue;
                        actorLink[i] = -1;
                        if ((fixed & 0x400) != 0) {
                            fixed |= 0x2;
                        }
                    }
                    hitResult |= linkHit;
                }
                if (hitResult != 0) {
                    if ((fixed & 0x4) != 0) {
                        if (resolveItem(actorTrigger[i]) != -1 || actorAction[i] != -1) {
                            fixed |= 0x1;
                        } else {
                            hitResult = 0;
                        }
                    }
                    if ((fixed & 0x1) != 0) {
                        if ((fixed & 0x2200) != 0 && (state & 0x1) == 0) {
                            hitResult = 0;
                        } else {
                            cursorSprite = 2031667;
                            if ((keysPressed & 0x2010) != 0) {
                                hitResult = 1;
                            } else {
                                hitResult = 0;
                            }
                        }
                    } else if ((fixed & 0x2) != 0 && (state & 0x1) == 0) {
                        hitResult = 0;
                    }
                    if (type[4] != -1) {
                        cursorSprite = type[4];
                        if (itemCounts[cursorSprite] == 0) {
                            hitResult = 0;
                            cursorSprite |= 0x4000;
                        }
                        cursorSprite |= 0x8000;
                    }
                    if ((fixed & 0x40) != 0 && tmp_yw >= 0) {
                        hitResult = 0;
                        cursorSprite = -1;
                    }

                    if (hitResult != 0) {
                        if ((fixed & 0x4000) != 0 && (actorLink[i] & 0xFFF) != 0xFFF) {
                            battleUnits[0] = ((actorLink[i] >> 0) & 0xF) - 1;
                            battleUnits[1] = ((actorLink[i] >> 4) & 0xF) - 1;
                            battleUnits[2] = ((actorLink[i] >> 8) & 0xF) - 1;
                            battleUnits[3] = -1;
                            battleUnits[4] = -1;
                            battleUnits[5] = -1;
                            battleBackground = mapTable[mapId * 12 + 8];
                            mapMode = 4;
                            actorLink[i] |= 0xFFF;
                            animDone = 0;
                            pickupItem = -1;
                            moveDy2 = 0;
                            moveDx2 = 0;
                            return;
                        }
                        animDone = i;
                        if ((fixed & 0x2000) != 0) {
                            mapMode = 5;
                            walkFrame = 0;
                            nextX = actorX[actorLink[i]] + (bodyRect[2] >> 1);
                            nextY = actorY[actorLink[i]] + (bodyRect[3] >> 1);
                            return;
                        }
                        if (cursorSprite != -1 && (cursorSprite & 0x8000) != 0) {
                            useItem(cursorSprite & 0xFF);
                        }
                        if ((fixed & 0x4000) != 0 && (actorLink[i] & 0x1000) != 0) {
                            fixed = -1 - 0x1000;
                        }
                        if ((fixed & 0x1000) != 0) {
                            actorState[i] ^= 0x2;
                        }
                        if (resolveItem(actorTrigger[i]) != -1) {
                            pickupItem = resolveItem(actorTrigger[i]);
                            pickupX = centerX;
                            pickupY = bodyRect[1];
                            pickupTimer = 45;
                            actorTrigger[i] = -1;
                            addItem(pickupItem);
                        }
                        hitResult = actorState[i] & 0x1;
                        if ((fixed & 0x100) == 0) {
                            actorState[i] ^= 0x1;
                        }
                        if (actorAction[i] != -1) {
                            cursorSprite = -1;
                            queueTileAction(actorAction[i], hitResult);
                            moveDy2 = 0;
                            moveDx2 = 0;
                            return;
                        }
                    }
                } else if ((fixed & 0x2) != 0 && (fixed & 0x400) != 0 && (actorState[i] & 0x1) == 0) {
                    actorState[i] |= 0x1;
                    if (actorAction[i] != -1) {
                        queueTileAction(actorAction[i], 0);
                    }
                }
            }

            if (grabbedActor == -1 && hitResult == 0 && (state & 0x400) != 0 && interW != 0 && tmp_yw < 0) {
                cursorSprite = 2031668;
                if ((keysPressed & 0x2010) != 0) {
                    grabbedActor = i;
                }
            }
        }

        if (grabbedActor == prevActive && grabbedActor != -1) {
            cursorSprite = 2031669;
            int[] type;
            int spriteType = (type = typeTable[actorType[grabbedActor]])[0];
            computeSpriteBox(hitValue, hitOwner, spriteType, actorX[grabbedActor], actorY[grabbedActor]);

            if (moveDy2 != 0) {
                int edge = 0;
                if (moveDy2 > 0) {
                    edge = hitOwner[3];
                }
                if (collidesX(hitOwner[0], hitOwner[0] + hitOwner[2], hitOwner[1] + moveDy2 + edge) != 0) {
                    moveDy2 = 0;
                }
            }
            if (moveDx2 != 0) {
                int edge = 0;
                if (moveDx2 > 0) {
                    edge = hitOwner[2];
                }
                if (collidesY(hitOwner[0] + moveDx2 + edge, hitOwner[1] + moveDy2, hitOwner[1] + moveDy2 + hitOwner[3]) != 0) {
                    moveDx2 = 0;
                }
            }

            for (int k = 0; k < actorCount; k++) {
                if (moveDx2 == 0 && moveDy2 == 0) {
                    break;
                }
                int k2;
                if ((k2 = visibleActors[k]) != grabbedActor) {
                    int[] type2;
                    int spriteType2 = (type2 = typeTable[actorType[k2]])[0];
                    if ((type2[2] & 0x100) != 0) {
                        computeSpriteBox(actorRect, bodyRect, spriteType2, actorX[k2], actorY[k2]);
                        if (moveDx2 != 0) {
                            int interLeft = intersects(hitOwner, moveDx2, 0, bodyRect);
                            if (interLeft != 0) {
                                moveDx2 = 0;
                            }
                        }
                        if (moveDy2 != 0) {
                            int interUp = intersects(hitOwner, moveDx2, moveDy2, bodyRect);
                            if (interUp != 0) {
                                moveDy2 = 0;
                            }
                        }
                    }
                }
            }

            actorX[grabbedActor] += moveDx2;
            actorY[grabbedActor] += moveDy2;
            if ((keysPressed & 0x2010) != 0) {
                grabbedActor = -1;
            }
        }
        if (prevCursor != cursorSprite) {
            softKeysDirty = 1;
        }
    }

    private void updateTileTriggers() {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (activeTile != -1) {
            if ((tileObjectFlags[activeTile] & 0x1) != 0) {
                triggerRect[0] = tileObjectX[activeTile];
                triggerRect[1] = tileObjectY[activeTile];
                triggerRect[2] = tileObjectW[activeTile];
                triggerRect[3] = tileObjectH[activeTile];
                if (intersects(cursorRect, 0, 0, triggerRect) != 0)
                    return;
            }
            activeTile = -1;
        }
        for (int index = 0; index < tileObjectCount && activeTile == -1; index++) {
            if ((tileObjectTypes[index] & 0x1) != 0 && (tileObjectFlags[index] & 0x1) != 0) {
                triggerRect[0] = tileObjectX[index];
                triggerRect[1] = tileObjectY[index];
                triggerRect[2] = tileObjectW[index];
                triggerRect[3] = tileObjectH[index];
                if (intersects(cursorRect, 0, 0, triggerRect) != 0) {
                    activeTile = index;
                    runTileOpcode(index << 0x8, 1);
                }
            }
        }
    }

    private void queueTileAction(int tileAction, int actionArg) {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        if ((tileAction & 0x80) == 0) {
            int actorIndex = (tileAction >> 8) & 0xFF;
            int[] type;
            int spriteType = (type = typeTable[actorType[actorIndex]])[0];
            short x = actorX[actorIndex];
            short y = actorY[actorIndex];
            computeSpriteBox(targetBox, targetBox, spriteType, x, y);
            nextX = x + (targetBox[2] >> 1);
            targetX = nextX;
            nextY = y + (targetBox[3] >> 1);
            targetY = nextY;
            if ((tileAction & 0x20) != 0) {
                mapMode = 0x5;
                walkFrame = 0;
            } else {
                mapMode = 0x8;
                queuedAction = tileAction;
                queuedArg = actionArg;
            }
        } else {
            runTileOpcode(tileAction, actionArg);
        }
    }

    private void setTileBits(int tile, int arg) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        int actorIndex = (tile >> 8) & 0xFF;

        if ((tile & 0x10) != 0) {
            actorState[actorIndex] &= 0xFF - 0x3;
            actorIndex = actorLink[actorIndex];
            tile |= 0x2;
        }

        if (arg == 0) {
            if ((tile & 0x3) != 0 && (tile & 0x3) != 0x3) {
                tile ^= 0x3;
            }
            if ((tile & 0xC) != 0 && (tile & 0xC) != 0xC) {
                tile ^= 0xC;
            }
        }

        int state = actorState[actorIndex] & 0xF;
        actorState[actorIndex] &= 0xF0;

        if ((tile & 0x3) == 0x3) {
            state ^= 0x2;
        } else if ((tile & 0x2) != 0) {
            state |= 0x2;
        } else if ((tile & 0x1) != 0) {
            state &= ~0x2;
        }

        if ((tile & 0xC) == 0xC) {
            state ^= 0x1;
        } else if ((tile & 0x4) != 0) {
            state |= 0x1;
        } else if ((tile & 0x8) != 0) {
            state &= ~0x1;
        }

        actorState[actorIndex] |= state;
    }

    private int runTileOpcode(int tileAction, int actionArg) {
        if (GameGuard0 != GameGuard.checks[0]) {
            return 0;
        }
        int actorIndex = (tileAction >> 8) & 0xFF;
        int opcode = (tileObjectTypes[actorIndex] + 0x100) & 0xFF;

        if ((tileObjectFlags[actorIndex] & 0x1) == 0) {
            return -1;
        }

        if (((fallbackMove >> 8) & 0xFF) == actorIndex) {
            fallbackMove = -1;
        }

        if ((tileObjectFlags[actorIndex] & 0x4) != 0) {
            tileObjectFlags[actorIndex] &= 0xFF - 0x1;
        }

        int tmp;
        if (opcode == 0xA) {
            lastActor = actorIndex;
            tileObjectW[actorIndex] &= 0xFF;
            if ((tmp = readScriptByte(actorIndex)) != -1) {
                queueTileAction((tmp << 8) | (tileAction & ~0x80 & 0xFF), actionArg);
            }
        } else if (opcode == 0x15) {
            int flag = 0;
            int arg = tileObjectValues[actorIndex];
            int argu = arg & 0x3F;
            int jmp = tileObjectNext[actorIndex];

            if ((arg & 0x8080) == 0x8080) {
                flag = currentLevel >= argu ? 1 : 0;
            } else if ((arg & 0x8040) == 0x8040) {
                flag = currentLevel <= argu ? 1 : 0;
            } else if ((arg & 0x8000) == 0x8000) {
                flag = currentLevel == argu ? 1 : 0;
            } else if ((arg & 0x40) == 0x40) {
                flag = currentLevel < argu ? 1 : 0;
            } else if ((arg & 0x80) == 0x80) {
                flag = currentLevel > argu ? 1 : 0;
            }
            if (flag == 0) {
                if ((argu = arg & 0x7F00) == 0x7F00) {
                    return -1;
                }
                jmp = argu | 0x80 | 0x4;
            }
            queueTileAction(jmp, actionArg);
        } else if (opcode == 0x16) {
            int arg = tileObjectValues[actorIndex];
            if (currentLevel < arg) {
                currentLevel = arg;
            }
            if (tileObjectNext[actorIndex] != -1) {
                queueTileAction(tileObjectNext[actorIndex], 1);
            } else {
                mapMode = 0x3;
            }
        } else if (opcode == 0x1) {
            tileObjectFlags[actorIndex] &= 0xFF - 0x1;
            queueTileAction(tileObjectNext[actorIndex], actionArg);
        } else if (opcode == 0x3) {
            if ((tileObjectFlags[actorIndex] & 0x1) != 0) {
                if (actionArg != 0) {
                    tileObjectValues[actorIndex]--;
                } else {
                    tileObjectValues[actorIndex]++;
                }
                if (tileObjectValues[actorIndex] == 0) {
                    tileObjectFlags[actorIndex] &= 0xFF - 0x1;
                    queueTileAction(tileObjectNext[actorIndex], actionArg);
                }
            }
        } else if (opcode == 0x7) {
            cursorSprite = 2031671;
            if ((keysPressed & 0x2010) != 0) {
                mapMode = 0x1;
                nextScreenId = 13;
                screenId = 13;
                confirmScreen = 24;
                screenText = 11;
                previousScreenId = 0;
                pendingDoor = actorIndex;
            }
            activeTile = -1;
        } else if (opcode == 0x9) {
            int soundIndex = tileObjectValues[actorIndex] & 0xFF;
            int target;
            if ((target = (tileObjectValues[actorIndex] >> 8) & 0xFF) == 0xFF) {
                nextX = playerX;
                targetX = nextX;
                nextY = playerY;
                targetY = nextY;
                mapMode = 0x8;
            } else {
                queueTileAction((target << 0x8), 1);
            }
            mapMode = 0xA;
            int arg = soundIndex << 1;
            showDialog(mapDialogs[arg], mapDialogs[arg + 1]);
            lastActor = actorIndex;
        } else if (opcode == 0xC) {
            if (actionArg == 1) {
                opcodeArgs[0] = (tileObjectX[actorIndex] >> 0x8) & 0xFF;
                opcodeArgs[1] = tileObjectX[actorIndex] & 0xFF;
                opcodeArgs[2] = (tileObjectY[actorIndex] >> 0x8) & 0xFF;
                opcodeArgs[3] = tileObjectY[actorIndex] & 0xFF;

                if (opcodeArgs[tileObjectValues[actorIndex]] == (tileAction & 0xFF)) {
                    tileObjectValues[actorIndex]++;
                    if (tileObjectValues[actorIndex] == 4 || opcodeArgs[tileObjectValues[actorIndex]] == 0xFF) {
                        queueTileAction(tileObjectNext[actorIndex], 1);
                        tileObjectValues[actorIndex] = 0;
                        tileObjectFlags[actorIndex] &= 0xFF - 0x1;
                    }
                } else {
                    tileObjectValues[actorIndex] = 0;
                    if (opcodeArgs[tileObjectValues[actorIndex]] == (tileAction & 0xFF))
                        tileObjectValues[actorIndex]++;
                }
            }
        } else if (opcode == 0xE) {
            opcodeArgs[0] = (tileObjectX[actorIndex] >> 0x8) & 0xFF;
            opcodeArgs[1] = tileObjectX[actorIndex] & 0xFF;
            opcodeArgs[2] = (tileObjectY[actorIndex] >> 0x8) & 0xFF;
            opcodeArgs[3] = tileObjectY[actorIndex] & 0xFF;

            int arg = (tileObjectValues[actorIndex] >> 0x8) & 0xFF;
            int argl = tileObjectValues[actorIndex] & 0xFF;

            boolean bool = true;
            for (int m = 0; m < 4 && opcodeArgs[m] != 0xFF; m++, arg >>= 1) {
                if ((actorState[opcodeArgs[m]] & 0x1) != (arg & 0x1) * 1) {
                    bool = false;
                    break;
                }
            }

            int inv = -1;
            if (bool) {
                if ((tileObjectValues[actorIndex] & 0x8000) == 0x0) {
                    inv = 1;
                }
                tileObjectValues[actorIndex] |= 0x8000;
            } else {
                if ((tileObjectValues[actorIndex] & 0x8000) != 0x0) {
                    inv = 0;
                }
                tileObjectValues[actorIndex] &= 0x7FFF;
            }

            int jmp = -1;
            if (argl != 0xFF) {
                jmp = ((argl << 0x8) | 0x80 | 0x4);
            }
            if (inv != -1) {
                fallbackMove = jmp;
                queueTileAction(tileObjectNext[actorIndex], inv);
            } else if (jmp != -1) {
                queueTileAction(jmp, 1);
            }
        } else if (opcode == 0x10) {
            opcodeArgs[0] = (tileObjectX[actorIndex] >> 0x8) & 0xFF;
            opcodeArgs[1] = tileObjectX[actorIndex] & 0xFF;
            opcodeArgs[2] = (tileObjectY[actorIndex] >> 0x8) & 0xFF;
            opcodeArgs[3] = tileObjectY[actorIndex] & 0xFF;

            opcodeArgs[4] = (tileObjectW[actorIndex] >> 0x8) & 0xFF;
            opcodeArgs[5] = tileObjectW[actorIndex] & 0xFF;

            opcodeArgs[6] = (tileObjectH[actorIndex] >> 0x8) & 0xFF;
            opcodeArgs[7] = tileObjectH[actorIndex] & 0xFF;

            int arg = (tileAction & ~0x80);

            if (actionArg == 1) {
                tileObjectValues[actorIndex] |= (arg & 0xFF);
            } else {
                tileObjectValues[actorIndex] &= ~(arg & 0xFF);
            }

            for (int m = 0; m < 8 && opcodeArgs[m] != 0xFF; m++) {
                int m2 = 0;
                if (m == tileObjectValues[actorIndex]) {
                    m2 = 1;
                }
                setTileBits(opcodeArgs[m] << 0x8 | (tileObjectNext[actorIndex] & 0xFF), m2);
            }
        } else if (opcode == 0x12) {
            if ((tileObjectFlags[actorIndex] & 0x4) == 0) {
                nextX = tileObjectX[actorIndex] * 0x10 * 0x4 + ((tileObjectW[actorIndex] * 0x10 * 0x4) >> 1);
                targetX = nextX;
                nextY = tileObjectY[actorIndex] * 0x10 * 0x4 + ((tileObjectH[actorIndex] * 0x10 * 0x4) >> 1);
                targetY = nextY;

                mapMode = 0x8;
                queuedAction = -1;
                lastActor = -1;
                fallbackMove = ((actorIndex << 0x8) | 0x80);
                tileObjectFlags[actorIndex] |= 0x1;
                tileObjectFlags[actorIndex] |= 0x4;
            } else {
                copyMapRegion((tileObjectValues[actorIndex] >> 0x8) & 0xFF,
                        tileObjectValues[actorIndex] & 0xFF,
                        tileObjectX[actorIndex], tileObjectY[actorIndex],
                        tileObjectW[actorIndex], tileObjectH[actorIndex]);
                if (tileObjectNext[actorIndex] != -1) {
                    queueTileAction(tileObjectNext[actorIndex], 1);
                } else {
                    delayState = 0x5;
                }
            }
        }

        return actorIndex;
    }

    // The high byte of the slot is a read cursor added to the base in the low byte.
    private int readScriptByte(int tile) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return 0;
        }
        int spb = (tileObjectW[tile] >> 8) + (tileObjectW[tile] & 0xFF);
        byte b = scriptBytes[spb];
        tileObjectW[tile] += 0x100;
        return b;
    }



    private void paintObjects() {
    if (GameGuard4 != GameGuard.checks[4]) {
      return;
    }
        boolean playerDrawn = false;
        int cmdAni = 0;
        // Sort the object drawing order by their vertical position and layer.
        if (actorCount > 1) {
            boolean swapped;
            do {
                swapped = false;
                for (int i = 0; i < actorCount - 1; i++) {
                    int object1 = drawOrder[i];
                    int object2 = drawOrder[i + 1];

                    int flags1 = typeTable[actorType[object1]][2];
                    int flags2 = typeTable[actorType[object2]][2];

                    int layer1 = flags1 & 0x30;
                    int layer2 = flags2 & 0x30;
                    int comparisonValue1;
                    int comparisonValue2;

                    if (layer1 != layer2) {
                        comparisonValue1 = layer1;
                        comparisonValue2 = layer2;
                    } else {
                        comparisonValue1 = actorY[object1];
                        comparisonValue2 = actorY[object2];

                        int baseFrame1 = typeTable[actorType[object1]][0];
                        if ((flags1 & 0x1000) == 0) {
                            comparisonValue1 += getSpriteHeight(baseFrame1);
                        }

                        int baseFrame2 = typeTable[actorType[object2]][0];
                        if ((flags2 & 0x1000) == 0) {
                            comparisonValue2 += getSpriteHeight(baseFrame2);
                        }
                    }

                    if (comparisonValue2 <= comparisonValue1
                            && (
                                    comparisonValue1 != comparisonValue2
                                            || actorX[object2] < actorX[object1]
                            )) {
                        swapped = true;
                        drawOrder[i] = object2;
                        drawOrder[i + 1] = object1;
                    }
                }
            } while (swapped);
        }

        for (int orderIndex = 0; orderIndex < actorCount; orderIndex++) {
            int currentObject = drawOrder[orderIndex];
            int oFrame_id = typeTable[actorType[currentObject]][0];
            int flagsOfObject = typeTable[actorType[currentObject]][2] | actorState[currentObject];
            int temp;

            // Draw the player character in the correct order
            if (!playerDrawn && (temp = flagsOfObject & 0x30) != 0) {
                playerDrawn = true;
                // Useful to know if there is an object which disappears "behind" the player. 
                if (temp == 0x10) {
                    temp = actorY[currentObject];
                    int base_oFrame_id = typeTable[actorType[currentObject]][0];
                    if ((flagsOfObject & 0x1000) == 0) {
                        temp += getSpriteHeight(base_oFrame_id);
                    }
                    if (temp < playerY) {
                        playerDrawn = false; // The object lies above the player's line, so the player is drawn after it.
                    }
                }
                if (playerDrawn) {
                    drawPlayer();
                }
            }

            /*
             * Frame selection:
             * -> 0x40 cycles through the animation frames.
             * -> 0x80 plays the animation once and stays on its last frame.
             * -> otherwise bit 0 chooses between the first and the second frame set.
             */
            if ((flagsOfObject & 0x40) != 0) {
                oFrame_id += ((animFrame >> 1) + currentObject) % typeTable[actorType[currentObject]][3];
            } else if ((flagsOfObject & 0x80) != 0) {
                oFrame_id += actorLink[currentObject] >> 1;
                if (actorLink[currentObject] != typeTable[actorType[currentObject]][3] << 1) {
                    actorLink[currentObject]++;
                }
            } else if ((flagsOfObject & 0x1) == 0) {
                oFrame_id += typeTable[actorType[currentObject]][3];
            }

            int draw_x = actorX[currentObject];
            int draw_y = actorY[currentObject];

            // This frame shakes around its position
            if (oFrame_id == 458772 && (flagsOfObject & 0x1) != 0) {
                draw_x += shakeOffsets[(animFrame >> 2) % 4];
                draw_y += shakeOffsets[((animFrame >> 2) + 1) % 4];
            }

            drawSprite(draw_x - cameraX, draw_y - cameraY, oFrame_id, screenGraphics);

            // This frame gets an animated overlay drawn on top of it
            if (oFrame_id == 458764 && (flagsOfObject & 0x1) != 0) {
                if ((cmdAni = (animFrame >> 1) % 6) != 0) {
                    drawSprite(draw_x - cameraX, draw_y - cameraY, oFrame_id + cmdAni, screenGraphics);
                }
            }
        }

        // The player has not been drawn yet, so draw it over all objects.
        if (!playerDrawn) {
            drawPlayer();
        }

        // Draw the cursor on top of everything else; 0x4000 makes it blink.
        if (mapMode == 3 && cursorSprite != -1) {
            if ((cursorSprite & 0x4000) == 0 || (animFrame >> 1 & 1) != 0) {
                int cursorFrame = cursorSprite;
                if ((cursorFrame & 0x8000) != 0) {
                    cursorFrame = itemTable[(cursorFrame & 0xff) * 2 + 0];
                }
                drawSprite(5, 5, cursorFrame, screenGraphics);
            }
        }
    }

    private byte getTileFlags(int tileIndex, int cx, int cy) {
    if (GameGuard0 != GameGuard.checks[0]) {
      return 0;
    }
        // Convert one-sub-tile coordinates into a parent-tile coordinate first.
        while (cx < 0) {
            cx += 4;
            if (tileIndex % mapCols != 0) {
                tileIndex--;
            } else {
                return 1;
            }
        }

        while (cx >= 4) {
            cx -= 4;
            if (tileIndex % mapCols != mapCols - 1) {
                tileIndex++;
            } else {
                return 1;
            }
        }

        while (cy < 0) {
            cy += 4;
            tileIndex -= mapCols;
        }
        while (cy >= 4) {
            cy -= 4;
            tileIndex += mapCols;
        }
        if (tileIndex < 0) {
            return 1;
        }
        if (tileIndex >= mapSize) {
            return 1;
        }
        tileIndex = ((int) mapBlocks[tileIndex] & 0xFF) << 4;
        tileIndex += cx + (cy << 2);
        return (byte) (tileAttributes[blockTiles[tileIndex] & 0xFF] & 0xf);
    }


    private int collidesX(int x, int xEnd, int y) {
    if (GameGuard7 != GameGuard.checks[7]) {
      return 0;
    }
        boolean isInTile = false;
        int cx_sup;
        int shift_x = x >> 4;
        int shift_y = y >> 4;
        int P_X = xEnd - (shift_x << 4) >> 4;
        int act_tile_x = shift_x & 0x3;
        int act_tile_y = shift_y & 0x3;
        shift_x = (shift_x >> 2) + (shift_y >> 2) * mapCols;
        edgeFlags = 0;

        for (cx_sup = act_tile_x; cx_sup <= act_tile_x + P_X; cx_sup++) {
            if (getTileFlags(shift_x, cx_sup, act_tile_y) == 1) {
                isInTile = true;
            } else {
                if (cx_sup == act_tile_x) {
                    edgeFlags |= 1;
                }
                if (cx_sup == act_tile_x + P_X) {
                    edgeFlags |= 2;
                }
            }
        }

        if (isInTile == true && edgeFlags == 0) {
            if (getTileFlags(shift_x, act_tile_x - 1, act_tile_y) == 0) {
                edgeFlags |= 1;
            }
            if (getTileFlags(shift_x, cx_sup, act_tile_y) == 0) {
                edgeFlags |= 2;
            }
        }

        return (isInTile == true) ? 1 : 0;
    }

    private int collidesY(int x, int y, int yEnd) {
    if (GameGuard2 != GameGuard.checks[2]) {
      return 0;
    }
        boolean isInTile = false;
        int cy_sup;
        if (x >= 0 && x <= mapPixelWidth) {
            int shift_x = x >> 4;
            int shift_y = y >> 4;
            int P_Y = yEnd - (shift_y << 4) >> 4;
            int act_tile_x = shift_x & 0x3;
            int act_tile_y = shift_y & 0x3;
            shift_x = (shift_x >> 2) + (shift_y >> 2) * mapCols;
            edgeFlags = 0;

            for (cy_sup = act_tile_y; cy_sup <= act_tile_y + P_Y; cy_sup++) {
                if (getTileFlags(shift_x, act_tile_x, cy_sup) == 1) {
                    isInTile = true;
                } else {
                    if (cy_sup == act_tile_y) {
                        edgeFlags |= 1;
                    }
                    if (cy_sup == act_tile_y + P_Y) {
                        edgeFlags |= 2;
                    }
                }
            }

            if (isInTile == true && edgeFlags == 0) {
                if (getTileFlags(shift_x, act_tile_x, act_tile_y - 1) == 0) {
                    edgeFlags |= 1;
                }
                if (getTileFlags(shift_x, act_tile_x, cy_sup) == 0) {
                    edgeFlags |= 2;
                }
            }
        } else {
            isInTile = true;
        }

        return (isInTile == true) ? 1 : 0;
    }

    private void computeSpriteBox(int[] hb, int[] box2, int frame, int x, int y) {
    if (GameGuard0 != GameGuard.checks[0]) {
      return;
    }
        hb[0] = x - getOriginX(frame);
        hb[1] = y - getOriginY(frame);
        hb[2] = getSpriteWidth(frame);
        hb[3] = getSpriteHeight(frame);

        // Check for special sprite which need real hb
        for (int i = 0; i < hitBoxTable.length; i += 5) {
            if (hitBoxTable[i] == frame) {
                box2[0] = -hitBoxTable[++i] + x;
                box2[1] = -hitBoxTable[++i] + y;
                box2[2] = hitBoxTable[++i];
                box2[3] = hitBoxTable[++i];
                return;
            }
        }
        box2[0] = hb[0];
        box2[1] = hb[1];
        box2[2] = hb[2];
        box2[3] = hb[3];
    }

    private static int inRange(int minX, int maxX, int minY, int maxY) {
    if (GameGuard2 != GameGuard.checks[2]) {
      return 0;
    }
        // All operands are ANDed together
        return (minX > maxY || minX < minY) ? 0 : ((maxX > maxY || maxX < minY) ? 0 : 1);
    }


    private static int intersects(int hb1[], int offsetX, int offsetY, int hb2[]) {
    if (GameGuard0 != GameGuard.checks[0]) {
      return 0;
    }
        int coll_min_x, coll_min_y;
        if ((coll_min_x = hb1[0] + offsetX) > hb2[0] + hb2[2]) {
            return 0;
        }
        if (coll_min_x + hb1[2] < hb2[0]) {
            return 0;
        }
        if ((coll_min_y = hb1[1] + offsetY) > hb2[1] + hb2[3]) {
            return 0;
        }
        if (coll_min_y + hb1[3] < hb2[1]) {
            return 0;
        }

        return 2;
    }

    private static int getSpriteTypeCount() {
    if (GameGuard5 != GameGuard.checks[5]) {
      return 0;
    }
        return 35;
    }

    private boolean loadNextSprite() {
    if (GameGuard0 != GameGuard.checks[0]) {
      return false;
    }
        if (spriteSlots[spriteTypesLoaded] >= 0) {
            loadSprite(spriteTypesLoaded, spriteSlots[spriteTypesLoaded]);
        }
        if (++spriteTypesLoaded == 35) {
            return true;
        }
        return false;
    }

    private int getSpriteSlot(int type) {
    if (GameGuard7 != GameGuard.checks[7]) {
      return 0;
    }
        if (spriteSlots[type] > 0) {
            return spriteSlots[type];
        }

        for (int i = 1; i < 35; i++) {
            if (slotImages[i] == null) {
                return loadSprite(type, i);
            }
        }
        return loadSprite(type, 0);
    }

    /**
     * Loads the frames and the image of a sprite type into the given slot.
     */
    private int loadSprite(int type, int slot) {
    if (GameGuard5 != GameGuard.checks[5]) {
      return 0;
    }
        if (spriteSlots[type] == (byte) slot && slotImages[slot] != null) {
            return slot;
        }

        // Unregister every sprite type that used this slot.
        for (int i = 0; i < 35; i++) {
            if (spriteSlots[i] == slot) {
                spriteSlots[i] = -1;
            }
        }

        // Destroy the current sprite if any
        slotImages[slot] = null;
        frameX[slot] = frameY[slot] = frameWidth[slot] = frameHeight[slot] = null;
        originX[slot] = originY[slot] = null;
        System.gc();

        // The header of "D1" holds a frame count per sprite type.
        int objectOffset = 0;
        int objectCount = 0;
        InputStream input;
        input = openResource("D1");
        skip(input, 0);

        // The counts of the types before this one give its first frame.
        for (int i = 0; i < type; i++) {
            objectOffset += readShort(input);
        }
        objectCount = readShort(input);

        // Skip the rest of the header.
        for (int i = 0; i < (35 - type - 1) * 2; i++) {
            readByte(input);
        }

        // Each frame record holds six shorts.
        skip(input, objectOffset * 12);

        frameX[slot] = new short[objectCount];
        frameY[slot] = new short[objectCount];
        frameWidth[slot] = new short[objectCount];
        frameHeight[slot] = new short[objectCount];
        originX[slot] = new short[objectCount];
        originY[slot] = new short[objectCount];
        for (int i = 0; i < objectCount; i++) {
            frameX[slot][i] = readShort(input);
            frameY[slot][i] = readShort(input);
            frameWidth[slot][i] = readShort(input);
            frameHeight[slot][i] = readShort(input);
            originX[slot][i] = readShort(input);
            originY[slot][i] = readShort(input);
        }
        closeStream(input);
        slotImages[slot] = loadImage("BS" + type + ".png");
        spriteSlots[type] = (byte) slot;

        return slot;
    }

    /**
     * Returns the horizontal origin of a sprite frame.
     */
    private int getOriginX(int spriteId) {
    if (GameGuard6 != GameGuard.checks[6]) {
      return 0;
    }
        int type, index;
        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        int slot;
        if ((slot = spriteSlots[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return originX[slot][index];
    }

    private int getOriginY(int spriteId) {
    if (GameGuard7 != GameGuard.checks[7]) {
      return 0;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = spriteSlots[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return originY[slot][index];
    }


    private int getSpriteWidth(int spriteId) {
    if (GameGuard4 != GameGuard.checks[4]) {
      return 0;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = spriteSlots[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return frameWidth[slot][index] & 0x7fff;
    }

    private int getSpriteHeight(int spriteId) {
    if (GameGuard2 != GameGuard.checks[2]) {
      return 0;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = spriteSlots[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return frameHeight[slot][index] & 0x7fff;
    }

    /**
     * Set the clipping rectangle used by {@link #drawSprite}.
     */
    private void setClip(int x, int y, int w, int h) {
    if (GameGuard3 != GameGuard.checks[3]) {
      return;
    }
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Draws a part of a sprite frame: the frame is cut by the given left and top
     * offsets and limited to the given width and height.
     */
    private void drawSpriteClipped(int x, int y, int spriteId, Graphics dest, Graphics g2, int hb_x_coef, int hb_y_coef, int hb_w_mod, int hb_h_mod) {
        if (GameGuard1 != GameGuard.checks[1]) {
      return;
    }
        int type, index, slot;
        short old_hb_w, old_hb_h;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = spriteSlots[type]) < 0) {
            slot = loadSprite(type, 0);
        }

        /** Used to normalize negative sprites offsets */
        if (hb_x_coef < 0) {
            hb_x_coef = 0;
        }
        if (hb_y_coef < 0) {
            hb_y_coef = 0;
        }

        old_hb_w = frameWidth[slot][index];
        old_hb_h = frameHeight[slot][index];

        /** Set offsets to the desired values */
        frameX[slot][index] += hb_x_coef;
        frameY[slot][index] += hb_y_coef;
        frameWidth[slot][index] = (short) (frameWidth[slot][index] & 0x8000 | (frameWidth[slot][index] & 0x7fff) - hb_x_coef);
        frameHeight[slot][index] = (short) (frameHeight[slot][index] & 0x8000 | (frameHeight[slot][index] & 0x7fff) - hb_y_coef);

        /** Then limit the width and height values to hb_w_mod and hb_h_mod */
        frameWidth[slot][index] = ((frameWidth[slot][index] & 0x7fff) > hb_w_mod) ? (short) (frameWidth[slot][index] & 0x8000 | hb_w_mod) : frameWidth[slot][index];
        frameHeight[slot][index] = ((frameHeight[slot][index] & 0x7fff) > hb_h_mod) ? (short) (frameHeight[slot][index] & 0x8000 | hb_h_mod) : frameHeight[slot][index];

        /** Draw the sprite with the modified Offsets (Box) */
        drawSprite(x, y, spriteId, dest);

        /** And now re-set original offsets values */
        frameX[slot][index] -= hb_x_coef;
        frameY[slot][index] -= hb_y_coef;
        frameWidth[slot][index] = old_hb_w;
        frameHeight[slot][index] = old_hb_h;
    }

    /**
     * Draws a sprite frame at the given position, clipped to the clipping rectangle.
     */
    private void drawSprite(int x, int y, int spriteId, Graphics g) {
        if (GameGuard1 != GameGuard.checks[1]) {
      return;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = spriteSlots[type]) < 0) {
            slot = loadSprite(type, 0);
        }

        int drw_x, drw_y, drw_w, drw_h, drw_o;
        if ((frameWidth[slot][index] & 0x8000) == 0) {
            drw_o = Sprite.TRANS_NONE;
        } else {
            drw_o = Sprite.TRANS_MIRROR;
        }

        drw_x = x - originX[slot][index];
        drw_y = y - originY[slot][index];
        int src_x = drw_x;
        int src_y = drw_y;
        drw_w = frameWidth[slot][index] & 0x7fff;
        drw_h = frameHeight[slot][index] & 0x7fff;

        /* Clip the frame against the clipping rectangle */
        /* Check sprite width */
        if (drw_x + drw_w > clipX + clipW) {
            drw_w = clipX + clipW - drw_x;
        }
        /* Check sprite height */
        if (drw_y + drw_h > clipY + clipH) {
            drw_h = clipY + clipH - drw_y;
        }
        /* check horizontal clipping */
        if (drw_x < clipX) {
            drw_w -= clipX - drw_x;
            drw_x = clipX;
        }
        /* check vertical clipping */
        if (drw_y < clipY) {
            drw_h -= clipY - drw_y;
            drw_y = clipY;
        }
        if (drw_w <= 0 || drw_h <= 0) {
            return;
        }

        if (drw_o != Sprite.TRANS_NONE) {
            g.drawRegion(
                    slotImages[slot],
                    frameX[slot][index] + ((frameWidth[slot][index] & 0x7fff) - drw_x + src_x) - drw_w,
                    frameY[slot][index] + drw_y - src_y,
                    drw_w, drw_h, drw_o, drw_x, drw_y, 0);
        } else {
            g.drawRegion(
                    slotImages[slot],
                    frameX[slot][index] + drw_x - src_x,
                    frameY[slot][index] + drw_y - src_y,
                    drw_w, drw_h, drw_o, drw_x, drw_y, 0);
        }
    }

    /**
     * Switch the text language, reloading the cached texts when it changes.
     */
    private void setLanguage(int languageId) {
    if (GameGuard2 != GameGuard.checks[2]) {
      return;
    }
        if (textLanguage != languageId) {
            releaseTexts();
            textLanguage = (byte) languageId;
            reloadTexts();
        }
    }

    private static int getTextSlotCount() {
    if (GameGuard3 != GameGuard.checks[3]) {
      return 0;
    }
        return 10;
    }


    private boolean loadNextTexts() {
    if (GameGuard1 != GameGuard.checks[1]) {
      return false;
    }
        if (textSlots[textSetsLoaded] != -1) {
            loadTextSet(textSetsLoaded, textSlots[textSetsLoaded]);
        }
        if (textSetsLoaded == 0 && textSlots[0] == -2) {
            loadFirstTexts();
        }
        if (++textSetsLoaded == 10) {
            return true;
        }
        return false;
    }

    private void releaseTexts() {
    if (GameGuard5 != GameGuard.checks[5]) {
      return;
    }
        if (texts == null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (texts[i] == null) {
                continue;
            }

            for (int j = 0; j < texts[i].length; j++) {
                texts[i][j] = null;
            }
            texts[i] = null;
        }
        texts = null;
        System.gc();
    }

    private void reloadTexts() {
    if (GameGuard2 != GameGuard.checks[2]) {
      return;
    }
        for (int i = 0; i < 10; i++) {
            if (textSlots[i] != -1) {
                loadTextSet(i, textSlots[i]);
            }
        }
        if (textSlots[0] == -2) {
            loadFirstTexts();
        }
    }

    /**
     * Unload a text set at the given slot. 
     */
    private void unloadTexts(int slot) {
    if (GameGuard4 != GameGuard.checks[4]) {
      return;
    }
        int slot_corrected;
        if ((slot_corrected = textSlots[slot]) != -1) {
            for (int i = 0; i < texts[slot_corrected].length; i++) {
                texts[slot_corrected][i] = null;
            }
            texts[slot_corrected] = null;
            textSlots[slot] = -1;
        }
        System.gc();
    }


    /**
     * Load text set -2 into slot 0.
     */
    private int loadFirstTexts() {
    if (GameGuard4 != GameGuard.checks[4]) {
      return 0;
    }
        loadTextSet(-2, 0);
        return 5;
    }

    /**
     * Return the text with this ID: the high 16 bits pick the text set, the low 16 bits
     * the text in it.
     */
    private char[] getText(int textId) {
    if (GameGuard5 != GameGuard.checks[5]) {
      return null;
    }
        int type, index, slot;
        type = textId >> 16;
        index = textId & 0xFFFF;
        if ((slot = textSlots[type]) < 0) {
            slot = loadTextSet(type, 0);
        }

        return texts[slot][index];
    }

    /**
     * Create a String object from a char array. 
     */
    private static String charsToString(char[] chars) {
    if (GameGuard0 != GameGuard.checks[0]) {
      return null;
    }
        return new String(chars);
    }

    /**
     * Return the slot of a text set, loading the set if needed.
     */
    private int loadTexts(int type) {
    if (GameGuard6 != GameGuard.checks[6]) {
      return 0;
    }
        if (textSlots[type] != -1) {
            return textSlots[type];
        }

        for (int i = 1; i < 10; i++) {
            if (texts == null || texts[i] == null) {
                return loadTextSet(type, i);
            }
        }
        return loadTextSet(type, 0);
    }


	private int loadTextSet(int i, int index) {
		if (GameGuard5 != GameGuard.checks[5]) {
			return 0;
		}
		int remain =0;
		if (texts==null) {
			texts =new char[10][][];
		}
		for(int  k=0; k<10; k++) {
			if (textSlots[k]==index) {
				textSlots[k]=-1;
			}
		}
		if (texts[index] != null) {
			for(int l=0; l<texts[index].length; l++){
				texts[index][l] =null;
			}
			texts[index] =null;
			System.gc();
		}
		short u =0;
		int j=0;
		int type=5;
		
		InputStream stream;
		skip(stream = openResource("D43"), 0);
		if (i!=-2) {
			readUnsignedByte(stream);
				
			for (int l = 0; l <= i; ++l) {
				type =readUnsignedByte(stream);
				int k;
				for (k = 0; k <= textLanguage; ++k) {
					j =readUnsignedByte(stream);
					u =readShort(stream);
					if (u==579) {u=692;}
					if (u==352) {u=350;}
					System.out.println(new StringBuffer("k= ").append(j).append(" i1=").append(u).toString());
				}
 
				// skip the remaining entries of this set
				for (; k < 5; k++) {
					readUnsignedByte(stream);
					readShort(stream);
				}
			}
		} else {
			j =readUnsignedByte(stream);
		}
		
		closeStream(stream);
		System.out.println(new StringBuffer("analyze resource ").append(j).append(" ").append(u).toString());
		InputStream textStream;
		skip(textStream = openResource(new StringBuffer("D").append(Integer.toString(j)).toString()), u);
		char chars[] =new char[1024];
		texts[index] =new char[type][];
		for(int k=0; k < type; k++) {
			remain =0;
			ByteArrayOutputStream byteArray =new ByteArrayOutputStream();
			int read=-1; 
			String text="";
			try{
				// each string is terminated by a zero byte
				while ((read=textStream.read())!=0) {
			    	byteArray.write(read);
				}
				byte[] bytes = byteArray.toByteArray();
				try{
					text =new String(bytes, "UTF-8");
					System.out.println(new StringBuffer("origin ").append(text).toString());
				} catch (Exception e) {
					text =new String(bytes);
				}

				byteArray.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
			for(int l =0; l<text.length(); l++) {
				chars[l] =text.charAt(l);
			}
			texts[index][k] = new char[text.length()];
			System.arraycopy(chars, 0, texts[index][k], 0, text.length());
		}
		closeStream(textStream);
		if (i>=0) {
			textSlots[i]=(byte)index;
		}
		return index;
	}
private int[] getMenuOptions(int index) {
    if (GameGuard5 != GameGuard.checks[5]) {
        return null;
    }
    if (menuOptions == null) {
        menuOptions = new int[12][];
        InputStream stream;
        skip(stream = openResource("D43"), 161);
        for (int i = 0; i < 12; i++) {
            short count = readShort(stream);
            menuOptions[i] = new int[count];
            for (int j = 0; j < count; j++) {
                short word = readShort(stream);
                menuOptions[i][j] = ((word & 0xFC00) << 6) | (word & 0x03FF);
            }
        }
        closeStream(stream);
    }
    return menuOptions[index];
}

    public GameScreen(GameMidlet gameMidlet) {
        super(false);
        arenaWaves = new int[][]{
                {0, -1, -1, -1, -1, -1},
                {1, -1, -1, -1, -1, -1},
                {0, 0, -1, -1, -1, -1},
                {0, 1, -1, -1, -1, -1},
                {1, 1, -1, -1, -1, -1},
                {0, 0, 0, -1, -1, -1},
                {0, 0, 0, -2, -1, -1},
                {0, 0, 1, -1, -1, -1},
                {0, 1, 1, -1, -1, -1},
                {1, 1, 1, -1, -1, -1},
                {1, 1, 1, -2, -1, -1}};
        avatarSets = new int[][]{{589828, 589836, 589844, 589852, 589856, 589860},
                {589824, 589832, 589840, 589848, 589856, 589860}};
        shakeOffsets = new byte[]{-1, 0, 1, 0};
        dotFrames = new StringBuffer[]{new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
                new StringBuffer("...")};
        loadStage = 100;
        elapsedTime = 0;
        softKeysChanged = 0;
        rightSoftKey = null;
        leftSoftKey = null;
        paintCount = 0;
        loadedParts = 0;
        loadProgress = 0;
        soundEnabled = 1;
        soundsLoaded = 0;
        playerCount = 0;
        screenId = 1;
        nextScreenId = 1;
        screenState = 0;
        labelDirty = 0;
        language = 0;
        screenFrame = 0;
        screenText = 0;
        menuResult = 0;
        confirmScreen = 0;
        confirmed = 0;
        menuCursor = 0;
        lastMenuCursor = 0;
        optionCount = 0;
        screenFlags = 0;
        textOffset = 0;
        nextTextOffset = 0;
        settingsLoaded = -1;
        flagImage = null;
        dialogPhase = 3;
        itemUseSelection = -1;
        battleUnits = new int[6];
        softKeysDirty = 1;
        unitSprites = new int[17];
        unitTypes = new short[17][];
        levelTable = new int[30];
        attackTable = new byte[6];
        defenceTable = new byte[6];
        lockDamageTable = new byte[6];
        flags = 16;
        comboGain = 0;
        blinkCounter = -1;
        regenTime = 0;
        arenaState = 0;
        arenaWave = 0;
        arenaScore = 0;
        bestScore = 0;
        arenaTextOffset = 0;
        arenaNextTextOffset = 0;
        levelTextSet = -1;
        mapMode = 1;
        transitionQuad = new short[8];
        boxRect = new int[4];
        actorRect = new int[4];
        reachRect = new int[4];
        cursorRect = new int[4];
        bodyRect = new int[4];
        hitValue = new int[4];
        hitOwner = new int[4];
        triggerRect = new int[4];
        targetBox = new int[4];
        opcodeArgs = new int[8];
        music = -1;
        lastMusic = -1;
        spriteTypesLoaded = 0;
        textSetsLoaded = 0;
        wasHidden = false;
        hideCount = 0;
        midlet = gameMidlet;
    }

    public final void hideNotify() {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        stopTrack(true);
        loadedParts &= ~1;
        loadProgress = 0;
        wasHidden = true;
        paintCount = 0;
        hideCount++;
    }

    public final void showNotify() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        loadedParts &= ~1;
        soundsLoaded = 0;
        loadProgress = 0;
        paintCount = 0;
    }

    public final void loadResources() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        currentTrack = -1;
        try {
            InputStream stream = getClass().getResourceAsStream("SB");
            trackCount = (byte)stream.read();
            short length = readShort(stream);
            trackTable = new byte[length];
            readBytes(stream, trackTable, 0, length);
            soundCount = (byte)stream.read();
            soundFlags = new byte[soundCount];
            readBytes(stream, soundFlags, 0, soundCount);
            soundOffsets = new short[soundCount << 1];
            readShorts(stream, soundOffsets, 0, soundCount << 1);
            int count = stream.read();
            soundNames = new StringBuffer[count];
            for(int i = 0; i < count; ++i) {
                soundNames[i] = new StringBuffer();
                int ch = stream.read();

                while(ch != 0) {
                    soundNames[i].append((char)ch);
                    ch = stream.read();
                }
            }

            stream.close();
        } catch (Exception e) {
        }

        createPlayers(soundCount);
        pressedQueue = new int[16];
        releasedQueue = new int[16];
        resetInput();
        setClip(0, 0, 176, 208);
        spriteSlots = new byte[35];
        frameX = new short[35][];
        frameY = new short[35][];
        frameWidth = new short[35][];
        frameHeight = new short[35][];
        originX = new short[35][];
        originY = new short[35][];
        slotImages = new Image[35];
        int fillIdx = 0;
        while (fillIdx < 35) {
            spriteSlots[fillIdx++] = -1;
        }
        for (int slot = 0; slot < 35; slot++) {
            spriteSlots[slot] = (byte)slot;
        }
        textSlots = new byte[10];
        textLanguage = 0;
        int cacheIdx = 0;
        while (cacheIdx < 10) {
            textSlots[cacheIdx++] = -1;
        }
        textParams = new StringBuffer[20];
        backgroundRandom = new Random();
        gameRandom = new Random();
        menuKeyMap = new int[35];
        mapKeyMap = new int[35];
        battleKeyMap = new int[35];
        InputStream spriteStream;
        skip(spriteStream = openResource("D0"), 0);
        readInts(spriteStream, menuKeyMap, 0, 35);
        readInts(spriteStream, mapKeyMap, 0, 35);
        readInts(spriteStream, battleKeyMap, 0, 35);
        closeStream(spriteStream);
        keyMap = menuKeyMap;
        battleStats = new int[18];
        units = new int[6][14];
        cellUnits = new int[6][];
        InputStream musicStream = openResource("D45");
        arenaSpriteTypes = new byte[8];
        readBytes(musicStream, arenaSpriteTypes, 0, 8);
        closeStream(musicStream);
        InputStream tableStream;
        readInts(tableStream = openResource("D44"), unitSprites, 0, 17);
        for (int idx = 0; idx < 17; idx++) {
            unitTypes[idx] = new short[15];
            readShorts(tableStream, unitTypes[idx], 0, 15);
        }
        readInts(tableStream, levelTable, 0, 30);
        readBytes(tableStream, attackTable, 0, 6);
        readBytes(tableStream, defenceTable, 0, 6);
        readBytes(tableStream, lockDamageTable, 0, 6);
        itemCounts = new int[42];
        itemTable = new int[84];
        readInts(tableStream, itemTable, 0, 84);
        closeStream(tableStream);
        playerStats = new int[18];
        saveData = new byte[2005];
        saveData[0] = -1;
        getSpriteSlot(33);
        loadTables();
        InputStream animStream = openResource("D56");
        mapSpriteTypes = new byte[11];
        readBytes(animStream, mapSpriteTypes, 0, 11);
        mapTable = new int[72];
        readInts(animStream, mapTable, 0, 72);
        dialogTables = new int[6][];
        for (int seq = 0; seq < 6; seq++) {
            int len;
            if ((len = readInt(animStream)) != 0) {
                dialogTables[seq] = new int[len];
                readInts(animStream, dialogTables[seq], 0, len);
            } else {
                dialogTables[seq] = null;
            }
        }
        hitBoxTable = new int[115];
        readInts(animStream, hitBoxTable, 0, 115);
        typeTable = new int[50][];
        for (int idx = 0; idx < 50; idx++) {
            typeTable[idx] = new int[5];
            readInts(animStream, typeTable[idx], 0, 5);
        }
        closeStream(animStream);
    }

    private void updateFrame() {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        if (loadedParts == 7) {
            int hideCountBefore = this.hideCount;
            musicState = getPlayerState();
            if (wasHidden) {
                musicMuted = 1;
                pauseRequest = 1;
            } else {
                if (keysPressed != 0) {
                    musicMuted = 0;
                }
                if (blockInput == 0) {
                    if (pauseRequest == 1) {
                        pauseRequest = 0;
                        softKeysDirty = 1;
                        if (screenId == 0) {
                            flags |= 8;
                            screenText = 0;
                            screenId = 17;
                            nextScreenId = 17;
                        } else {
                            labelDirty = 1;
                        }
                    }
                    if (restartRequest == 1) {
                        softKeysDirty = restartRequest;
                        restartRequest = 0;
                    }
                }
                blockInput = 0;
                if (screenId == 0) {
                    update();
                } else {
                    advanceKeyQueue();
                }
                if (blockInput == 1) {
                    restartRequest = 1;
                }
            }
            // the canvas was not hidden again during this frame
            if (hideCountBefore == this.hideCount) {
                wasHidden = false;
                return;
            }
        } else {
            frameDelay = 0L;
            int total = getSpriteTypeCount() + getTextSlotCount() + getTrackCount();
            if ((loadedParts & 1) == 0) {
                if (stepPlayback()) {
                    loadProgress = getTrackCount() - 1;
                    loadedParts |= 1;
                }
            } else if ((loadedParts & 2) == 0) {
                if (loadProgress < getTrackCount()) {
                    loadProgress = getTrackCount();
                }
                if (loadNextSprite()) {
                    loadProgress = getSpriteTypeCount() - 1;
                    loadProgress += getTrackCount();
                    loadedParts |= 2;
                }
            } else if ((loadedParts & 4) == 0) {
                if (loadProgress < getTrackCount() + getSpriteTypeCount()) {
                    loadProgress = getTrackCount() + getSpriteTypeCount();
                }
                if (loadNextTexts()) {
                    loadedParts |= 4;
                }
            }
            if (loadedParts == 7) {
                loadProgress = total - 1;
                paintCount = 0;
            }
        }
    }

    private void updateMusic() {
        if (GameGuard3 != GameGuard.checks[3]) {
            return;
        }
        if (loadedParts == 7) {
            if (soundEnabled == 1 && music != -1 && musicMuted != 1 && blockInput == 0 && music == lastMusic) {
                if (musicState != Player.STARTED) {
                    playSound(music, 0, soundEnabled, 1);
                    return;
                }
            } else {
                if (musicState == Player.STARTED) {
                    stopPlayback();
                }
                lastMusic = music;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        this.screenGraphics = graphics;
        backGraphics = graphics;
        this.screenGraphics.setClip(0, 0, 176, 208);
        if (loadedParts != 7) {
            if (paintCount == 0) {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 176, 208);
            }
            int total = getSpriteTypeCount() + getTextSlotCount() + getTrackCount();
            loadProgress++;
            drawProgressBar(0, 188, 176, 20, loadProgress, total, 0, 0, this.screenGraphics);
        } else {
            if (wasHidden) {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 176, 208);
                resetInput();
                paintCount = 0;
            }
            if (screenId == 0) {
                paintPhase();
                if (menuOpen == 1) {
                    paintMenu();
                }
                if (itemUseSelection != -1) {
                    paintItemUse();
                }
                animFrame++;
                screenFrame = 0;
            } else {
                drawMenu();
            }
            if (blockInput != 0) {
                setSoftKeys(null, null);
                this.screenGraphics.setClip(0, 0, 176, 208);
                this.screenGraphics.setColor(0);
                this.screenGraphics.fillRect(0, 0, 176, 208);
                setFont(this.screenGraphics, 0, 0, 0);
                setTextStyle(16, -1, 0, 0, 176, 0, 0);
                textParams[0] = dotFrames[paintCount % dotFrames.length];
                drawWrappedText(getText(8), 0, 192, Graphics.BOTTOM | Graphics.LEFT, 0);
                if (screenId == 0 && phase != -1) {
                    // measure the message first, then draw it centred in a panel
                    setFont(null, 0, 0, 0);
                    setTextStyle(16, 0, -1, 0, 176, 0, 0);
                    int textId = 28;
                    if (phase == 1) {
                        textId = 21 + mapVariant;
                    }
                    int textHeight = drawWrappedText(getText(textId), 88, 0, Graphics.HCENTER | Graphics.TOP, 0);
                    int panelTop = 192 - textHeight >> 1;
                    int textY = (panelTop + drawBox(8, panelTop, 160, textHeight)) >> 1;
                    setFont(this.screenGraphics, 0, 0, 0);
                    drawWrappedText(getText(textId), 88, textY, Graphics.HCENTER | Graphics.TOP, 2);
                }
                frameDelay = 0L;
            }
        }
        if (softKeysChanged == 1 && blockInput == 0) {
            softKeysChanged = 0;
            this.screenGraphics.setClip(0, 192, 176, 16);
            this.screenGraphics.setColor(-1);
            this.screenGraphics.fillRect(0, 192, 176, 16);
            this.screenGraphics.setColor(0);
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.screenGraphics.setFont(smallFont);
            if (rightSoftKey != null) {
                this.screenGraphics.drawString(charsToString(rightSoftKey), 174, 194, Graphics.TOP | Graphics.RIGHT);
            }
            if (leftSoftKey != null) {
                this.screenGraphics.drawString(charsToString(leftSoftKey), 2, 194, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.screenGraphics = null;
        backGraphics = null;
        paintCount++;
    }
}
