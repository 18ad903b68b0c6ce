package game;
import java.io.InputStream;
import java.util.Random;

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

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    // minimum duration of one frame in milliseconds
    public long startTime;
    public long lastFrameTime;
    public long elapsedTime;

    public int messageFlag;

    public char[] activeLabel;

    public char[] bottomMessage;

    public int messageOffset;

    public Graphics screenGraphics;
    public Graphics backGraphics;

    public int lastMenuState;
    public int cursor;
    public int levelIndex;
    public byte gameMode;
    public byte resourceVersion;
    public byte[] dataBuffer;

    public byte flagBits;

    public byte[] auxData;

    public StringBuffer[] imageNames;
    // skip offsets into resource S0, indexed by sound id * 2
    public short[] labelOffsets;

    public int chunkCount;

    public Player[] sounds;
    public int cameraX2;
    public int cameraY2;

    public static Font smallFont;

    public static int cursorBit;

    public static StringBuffer[] sharedImageNames;

    public static Graphics sharedGraphics;

    public static int keyRepeat;

    public static int frameCount;

    public static int keyLeft;

    public static int keyRight;

    public static int keyFire;

    public static int keySoft1;

    public static int keySoft2;

    public static int frameIndex;

    public static char[] charBuffer;

    public static char[] fontChars;

    public int keyState;

    public int score2;

    public int keyState2;

    public int heldKeys;

    public int[] cellGrid;

    public int[] clipRegions;

    public int columnOffset;

    public int keysPrevious;

    public int keysPressed;

    public int fadeLevel3;

    public int flashTimer;

    public int[] activeFrames;

    public Random backgroundRandom;

    public Random gameRandom;

    public int[] spriteIds;

    public int[] defaultSprites;

    public int[] emptyGrid;

    public int cameraX;

    public int cameraY;

    public int cameraCounter;

    public int goldCount;

    public int energy;

    public int bufferWidth;

    public int bufferHeight;

    public int mapWidth;

    public int lastInput;

    public int maxX;

    public int menuSelect;

    public int mapSize;

    public byte[] tileData;

    public byte[] mapData;

    public byte[] tileData2;

    public int bonus;

    public int moveCount;

    public Image mapImage;

    public Graphics mapGraphics;

    public Image tileSheet;

    public int tileIndex;

    public long timerStart;

    public int cursorX;

    public int cursorY;

    public int lastSlot;

    public byte stateFlag;

    public byte dirtyFlag;

    public byte refreshFlag;

    public int hitCount;

    public int comboCount2;

    public int moveCount2;

    public int alphaValue;

    public int livesLeft;

    public int bonusCount;

    public int endX;

    public int endY;

    public Image labelImage;

    public int labelHeight;

    public int[] cursorMemory;

    public int fadeLevel;

    public int[] lastScores;

    public int fadeStep;

    public int boardOffset;

    public int lastKey;

    public Image backdrop;

    public int dirX;

    public int dirY;

    public int animFrame;

    public int[] activeState;

    public int[] initialStats;

    public char[] titleLetters = {'K', 'I', 'L', 'A', 'G', 'U'};

    public int selBit;

    public int selMask;

    public int running;

    public int fadeAmount;

    public int fadePhase;

    public int pendingIcon;

    public int pendingValue;

    public int holdTimer;

    public int fadeCounter;

    public int menuChoice;

    public byte[] levelData;

    public int branch;

    public int[] actionArgs;

    public int actionDelay;

    public int redrawFlag;

    public int cursorMaskValue;

    public int animStep;

    public byte flags2;

    public int collectedMask;

    public int[] cellInfo;

    public short[][] collisionMap;

    public int[] frameTable;

    public byte[] table1;

    public byte[] objectFlags;

    public byte[] objectData;

    public int[] boardCells;

    public int[] cellCodes;

    public int[] cellScores;

    public int flags;

    public int selectedCell;

    public int attackFlag;

    public int moveFlag;

    public int hitFlag2;

    public int moveFlag2;

    public long score;

    public int killCount;

    public long effectStart;

    public long effectDuration;

    public int damage;

    public int comboMeter;

    public int dropCountdown;

    public int highlightIndex;

    public int lockTimers[] = {
            -1, -1, -1, -1, -1, -1
    };

    public int blinkCounter;

    public long startNanos;

    public int currentSlot;

    public int cellTotal;

    public int activeCount;

    public int playState;

    public int[][] animTable;

    public int[][] gridLinks;

    public int columnX[] = {
            44, 88, 132
    };

    public int rowY[] = {
            48, 99, 150
    };

    public int seed;

    public int backgroundIndex;

    public long lastFrameTime2;

    public int frameCounter;

    public int bonusCount2;

    public int penalty;

    public int comboCount3;

    public int lives;

    public int attempts;

    public int hitCount2;

    public int misses;

    public int halvingFlag;

    public int kills;

    public int hasWeapon;

    public int moveY;

    public int bonusA;

    public int bestScore;

    public int bonusC;

    public int bonusD;

    public int[][] levelTemplates;

    public byte[] musicTrack;

    public byte[] paletteB;

    public int[] animTable3;

    public short flagMask;

    public int[][] animSequences;

    public int[] currentSound;

    public int currentLevel;

    public int pendingSelection;

    public int[][] animTable2;

    public int[] activeMenu;

    public int playerIndex;

    public int playerDir;

    public int playerX;

    public int playerY;

    public int moveDx;

    public int moveDy;

    public int moveDx2;

    public int moveDy2;

    public int slideX;

    public int slideY;

    public int bulletCount;

    public int activeActor;

    public int animSlot;

    public int lastTarget;

    public int index;

    public int targetX;

    public int targetY;

    public int nextX;

    public int nextY;

    public int accelX;

    public int accelY;

    public int[] actorOrder;

    public int actorCount;

    public int[] drawOrder;

    public int enemyCount;

    public short[] actorX;

    public short[] actorY;

    public byte[] actorType;

    public byte[] actorState;

    public short[] actorLink;

    public byte[] actorTrigger;

    public short[] actorAction;

    public int animDone;

    public int cursorSprite;

    public int queuedAction;

    public int queuedArg;

    public int delayState;

    public int lastActor;

    public int fallbackMove;

    public int carryActor;

    public int carryX;

    public int carryY;

    public int carryTimer;

    public int itemTotal;

    public short[] stepTargets;

    public short[] stepCosts;

    public short[] stepSlots;

    public short[] stepFlags;

    public byte[] itemTypes;

    public byte[] itemFlags;

    public short[] itemValues;

    public short[] stepNext;

    public byte[] scriptBytes;

    public int activeTile;

    public int pendingLevel;

    public int[] portalTable;

    public int[][] typeTable;

    public int mode;

    public int fadeColor;

    public int fadeLevel2;

    public int collideOffsetY;

    public int collideOffsetX;

    public byte[] blinkTable;

    public short[] keyHistory;

    public int[] boxRect;

    public int[] actorRect;

    public int[] hitWidth;

    public int[] cursorRect;

    public int[] bodyRect;

    public int[] hitValue;

    public int[] hitOwner;

    public int[] hitTimer;

    public int[] hitFlag;

    public int[] hitExtra;

    public int edgeFlags;

    public int pendingFlag;

    public int restartRequest;

    public int blockInput;

    public int gameState;

    public int lastReleased;

    public int cancelFlag;

    public StringBuffer[] dotFrames;

    public int highScoreTemp;

    public byte[] imageSlot;

    public short[][] spriteFrames;

    public short[][] spriteShadows;

    public short[][] spriteOffsets;

    public short[][] spriteH;

    public short[][] originX;

    public short[][] originY;

    public Image[] slotImages;

    public int clipX;

    public int clipY;

    public int clipW;

    public int clipH;

    public int idleCounter;

    public byte currentLevel2;

    public byte[] cacheSlots;

    public char[][][] charData;

    public int cacheState;

    public int[][] glyphWidths;

    public GameMidlet sound;

    public boolean initialized;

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
        charBuffer = new char[64];
        fontChars = new char[64];
    }

    public final void run() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        removeCommand(null);
        setFullScreenMode(true);
        Thread.currentThread();
        while (sound.active != 0) {
            if (isShown()) {
                lastFrameTime = System.currentTimeMillis();
                updateGame();
                repaint();
                serviceRepaints();
                processSelection();
                do {
                    elapsedTime = System.currentTimeMillis() - lastFrameTime;
                    if (elapsedTime > startTime) {
                        elapsedTime = System.currentTimeMillis() - lastFrameTime;
                        break;
                    }
                    Thread.yield();
                } while (true);
            }
            Thread.yield();
        }

        shutdownAudio();
        sound.destroyApp(false);
        sound.notifyDestroyed();
    }

    private void setMessages(char[] bottom, char[] label) {
        if (GameGuard3 != GameGuard.checks[3]) {
            return;
        }

        messageFlag = 1;

        bottomMessage = bottom;
        activeLabel = label;
    }

    public final synchronized void playerUpdate(Player player, String eventType, Object eventData) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return;
        }
        if (eventType.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
            stopPlayback();
        }
    }

    private int getTrackCount() {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        if (gameMode == -1) {
            return 0;
        }

        int offset = dataBuffer[gameMode << 1] + (dataBuffer[(gameMode << 1) + 1] << 8);

        int numChunks = dataBuffer[offset];
        return numChunks;
    }

    private boolean stepPlayback() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return false;
        }
        // loads the next sound of the current set; true once all of them are loaded
        if (gameMode == -1) {
            return true;
        }
        int offset = dataBuffer[gameMode << 1] + (dataBuffer[(gameMode << 1) + 1] << 8);

        // skip the count byte
        byte id = dataBuffer[offset + 1 + chunkCount];

        try {
            InputStream f = getClass().getResourceAsStream("S0");
            f.skip(labelOffsets[id << 1]);
            loadPlayer(id, f);
            chunkCount++;
        } catch (Exception e) {
        }

        if (chunkCount == getTrackCount()) {
            return true;
        }
        return false;
    }

    private void startTrack(int mode) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        if (gameMode == mode) {
            return;
        }

        if (mode >= resourceVersion) {
            return;
        }

        if (gameMode != -1) {
            stopTrack(false);
        }

        int offset = dataBuffer[mode << 1] + (dataBuffer[(mode << 1) + 1] << 8);

        try {
            int numChunks = dataBuffer[offset++];
            while (numChunks > 0) {
                byte id = dataBuffer[offset++];
                InputStream f = getClass().getResourceAsStream("S0");
                f.skip(labelOffsets[id << 1]);
                loadPlayer(id, f);
                numChunks--;
            }
        } catch (Exception e) {
        }

        gameMode = (byte) mode;
    }

    private void stopTrack(boolean reload) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (gameMode == -1) {
            return;
        }

        setVolume(0);
        stopPlayback();

        int offset = dataBuffer[gameMode << 1] + (dataBuffer[(gameMode << 1) + 1] << 8);

        int numChunks = dataBuffer[offset++];

        while (numChunks != 0) {
            int id = dataBuffer[offset++];
            releasePlayer(id);
            numChunks--;
        }

        if (!reload) {
            gameMode = -1;
        } else {
            chunkCount = 0;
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
        cameraY2 = nPlayers;
        cameraX2 = -1;
        for (int i = 0; i < cameraY2; i++) {
            sounds[i] = null;
        }
    }

    private void loadPlayer(int i1, InputStream f) throws Exception {
        if (GameGuard6 != GameGuard.checks[6]) {
            return;
        }
        if (sounds[i1] == null) {
            sounds[i1] = Manager.createPlayer(f, "audio/midi");
            sounds[i1].prefetch();
            while (sounds[i1].getState() != 300) {
                Thread.currentThread();
                Thread.yield();
            }
            sounds[i1].addPlayerListener(this);
        }
    }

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
        if (idx > cameraY2) {
            return;
        }
        if (sounds[idx] == null) {
            return;
        }

        try {
            stopPlayback();
            sounds[idx].setLoopCount(numLoops);
            sounds[idx].setTimeBase(null);
            sounds[idx].setMediaTime(0);
            sounds[idx].start();
            while (sounds[idx].getState() != 400) {
                Thread.currentThread();
                Thread.yield();
            }
            cameraX2 = idx;
            setVolume(volume * 50);
        } catch (Exception e) {
            cameraX2 = -1;
        }
    }

    private void setVolume(int idVolume) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        // Adjust the volume of the last sound that was started
        if (cameraX2 == -1) {
            return;
        }

        if (sounds == null) {
            return;
        }

        if (sounds[cameraX2] != null) {
            try {
                VolumeControl vol
                        = (VolumeControl) (sounds[cameraX2].getControl("VolumeControl"));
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

    private void releasePlayer(int idx) {
        if (GameGuard7 != GameGuard.checks[7]) {
            return;
        }
        if (sounds == null) {
            return;
        }
        try {
            if (sounds[idx] != null) {
                if (sounds[idx].getState() == 400) {
                    sounds[idx].stop();
                    while (sounds[idx].getState() != 300) {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
                if (sounds[idx].getState() == 300) {
                    sounds[idx].deallocate();
                    while (sounds[idx].getState() != 200) {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
                if (sounds[idx].getState() == 200) {
                    sounds[idx].close();
                    while (sounds[idx].getState() != 0) {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
                sounds[idx] = null;
            }
        } catch (Exception e) {
        }
    }

    private int getHighScore() {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        if (cameraX2 == -1) {
            return 100;
        }

        if (sounds == null) {
            return 100;
        }

        try {
            if (sounds[cameraX2] == null) {
                return 0;
            }
            int state = sounds[cameraX2].getState();
            if (state == 200) {
                return 0;
            }
            if (state == 300) {
                return 0;
            }
            return state;
        } catch (Exception e) {
            return 0;
        }
    }

    private void stopPlayback() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        // Stop the current sound, nothing happens if already stopped
        if (cameraX2 == -1) {
            return;
        }
        if (sounds == null) {
            return;
        }
        // Stop the last sound that was started (and is presumably still playing)
        try {
            if (sounds[cameraX2] != null) {
                if (sounds[cameraX2].getState() == 400) {
                    sounds[cameraX2].stop();
                    while (sounds[cameraX2].getState() != 300) {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
        }
        cameraX2 = -1;
    }

    private void shutdownAudio() {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        setVolume(0);
        stopPlayback();
    }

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

    private static int readFrom(InputStream f) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }
        try {
            return f.read();
        } catch (Exception err) {
            return -1;
        }
    }

    private static byte readFile(InputStream stream) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return 0;
        }
        try {
            return (byte) stream.read();
        } catch (Exception err) {
            return -1;
        }
    }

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

    private static void loadFile2(InputStream f, byte[] arr, int index, int len) {
        if (GameGuard1 != GameGuard.checks[1]) {
            return;
        }
        try {
            for (int i = 0; i < len; i++) {
                arr[index++] = readFile(f);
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

    private static int saveRecord(String recordName, int index, int length, byte[] data) {
        if (GameGuard6 != GameGuard.checks[6]) {
            return 0;
        }

        RecordStore recordStore = null;

        int result;
        ++index; // record ids start at 1

        // Delete
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreException err) {
        }
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            int records = recordStore.getNumRecords();
            while (records < index) {
                recordStore.addRecord(null, 0, 0);
                records++;
            }

            // free space plus the space the record already takes
            int avail = recordStore.getSizeAvailable() + recordStore.getRecordSize(index);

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
        }

        return result;
    }

    private static byte[] loadRecord(String recordName, int index) {
        if (GameGuard5 != GameGuard.checks[5]) {
            return null;
        }
        RecordStore recordStore = null;
        byte result[];

        ++index; // record ids start at 1
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            if (recordStore.getNumRecords() < index) {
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

    private static void setFont(Graphics g, int face, int style, int size) {
        if (GameGuard4 != GameGuard.checks[4]) {
            return;
        }
        smallFont = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(smallFont);
        }
        keyRepeat = 0 + smallFont.charWidth(' ');
        sharedGraphics = g;
    }

    private static void setKeyConfig(int frames, int left, int right, int extra, int fire, int soft1, int soft2) {
        if (GameGuard2 != GameGuard.checks[2]) {
            return;
        }
        frameCount = frames;
        keyLeft = left;
        keyRight = right;
        keyFire = fire;
        keySoft1 = soft1;
        keySoft2 = soft2;
    }

    private static int getFrameIndex() {
        if (GameGuard4 != GameGuard.checks[4]) {
            return 0;
        }
        return frameIndex;
    }

}
