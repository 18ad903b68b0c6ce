package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public long lastFrameTime;
    public long elapsedTime;
    public int messageFlag;
    public char[] activeLabel;
    public char[] bottomMessage;
    public int flipFlag;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    // Bits 1, 2 and 4 mark the finished loading phases; 7 means fully loaded.
    public int lastMenuState;
    public int cursor;
    public int levelIndex;
    public byte gameMode;
    public byte resourceVersion;
    public byte[] dataBuffer;
    public byte flagBits;
    public byte[] resourceFlags;
    public StringBuffer[] imageNames;
    public short[] labelOffsets;
    public int chunkCount;
    public int cameraY2;
    public static Font smallFont;
    public static StringBuffer[] sharedImageNames;
    public static Graphics sharedGraphics;
    public static int keySoft1;
    public static int keySoft2;
    public static char[] charBuffer;
    public int keyState2;
    public int[] cellGrid;
    public int[] clipRegions;
    public int animFrame;
    public int keysPrevious;
    public int keysPressed;
    public int[] activeFrames;
    public Random backgroundRandom;
    public Random gameRandom;
    public int[] spriteIds;
    public int[] defaultSprites;
    public int[] emptyGrid;
    public int cameraX;
    public int comboCount;
    public int cursorX;
    public int cursorY;
    public byte dirtyFlag;
    public byte pendingFlag2;
    public byte flagsByte;
    public int hitCount;
    public int comboCount2;
    public int moveCount2;
    public int alphaValue;
    public int livesLeft;
    public int bonusCount;
    public int endX;
    public int endY;
    public int fadeLevel;
    public int fadeStep;
    public int boardOffset;
    public int lastKey;
    public Image backdrop;
    public int pauseMessageType;
    public int frameCounter;
    public int[] initialStats;
    public int overlayFlag;
    public int fadePhase;
    public int menuChoice;
    public byte[] levelData;
    public int[] actionArgs;
    public int redrawFlag;
    public int[] cellInfo;
    public short[][] collisionMap;
    public int[] frameTable;
    public byte[] table1;
    public byte[] objectFlags;
    public byte[] objectData;
    public int[] boardCells;
    public int[] cellCodes;
    public int[] stageValues;
    public int flags;
    public int highlightIndex;
    public int blinkCounter;
    public long startNanos;
    public int[][] animTable;
    public int[][] gridLinks;
    public int hasWeapon;
    public int moveY;
    public int bonusA;
    public int bestScore;
    public int bonusC;
    public int bonusD;
    public int[][] patternTable;
    public byte[] musicTrack;
    public byte[] paletteB;
    public int[] animTable3;
    public short flagMask;
    public int[][] animSequences;
    public int pendingSelection;
    public int[][] packedPositions;
    public int stageNumber;
    public int messageVariant;
    public int[] portalTable;
    public int[][] typeTable;
    public int mode;
    public byte[] blinkTable;
    public short[] keyDelays;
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
    public int resumePending;
    public int resumeRedraw;
    public int paused;
    public int gameState;
    public int lastReleased;
    public int musicMuted;
    public StringBuffer[] dotFrames;
    public int playerState;
    public byte[] imageSlot;
    public short[][] spriteFrames;
    public short[][] spriteShadows;
    public short[][] spriteOffsets;
    public short[][] spriteH;
    public short[][] originX;
    public short[][] originY;
    public Image[] slotImages;
    public int idleCounter;
    public byte currentLevel2;
    public byte[] cacheSlots;
    public char[][][] charData;
    public int cacheState;
    public int[][] glyphWidths;
    public SoundPlayer sound;
    public boolean repaintPending;
    public int hideCount;
    public static int checkAssign = 22717;
    public static int checkAssignRing = 48712;
    public static int guard5 = 39696;
    public static int checkPaint = 21514;
    public static int checkUpdate = 12097;

	private int loadTextSet(int i, int index) {
		if (guard5 != GameGuard.CHECKS[5]) {
			return 0;
		}
		int remain =0;
		if (charData==null) {
			charData =new char[10][][];
		}
		for(int  k=0; k<10; k++) {
			if (cacheSlots[k]==index) {
				cacheSlots[k]=-1;
			}
		}
		if (charData[index] != null) {
			for(int l=0; l<charData[index].length; l++){
				charData[index][l] =null;
			}
			charData[index] =null;
			System.gc();
		}
		short u =0;
		int j=0;
		int type=5;
		
		InputStream stream;
		openChunk(stream = openResource("D43"), 0);
		if (i!=-2) {
			readCount(stream);
				
			for (int l = 0; l <= i; ++l) {
				type =readCount(stream);
				int k;
				for (k = 0; k <= currentLevel2; ++k) {
					j =readCount(stream);
					u =readShort(stream);
					if (u==579) {u=692;}
					if (u==352) {u=350;}
					System.out.println(new StringBuffer("k= ").append(j).append(" i1=").append(u).toString());
				}
 
				// skip the remaining entries of this set
				for (; k < 5; k++) {
					readCount(stream);
					readShort(stream);
				}
			}
		} else {
			j =readCount(stream);
		}
		
		closeResource(stream);
		System.out.println(new StringBuffer("analyze resource ").append(j).append(" ").append(u).toString());
		InputStream textStream;
		openChunk(textStream = openResource(new StringBuffer("D").append(Integer.toString(j)).toString()), u);
		char chars[] =new char[1024];
		charData[index] =new char[type][];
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
			charData[index][k] = new char[text.length()];
			System.arraycopy(chars, 0, charData[index][k], 0, text.length());
		}
		closeResource(textStream);
		if (i>=0) {
			cacheSlots[i]=(byte)index;
		}
		return index;
	}
private int[] getGlyphWidths(int index) {
    if (guard5 != GameGuard.CHECKS[5]) {
        return null;
    }
    if (glyphWidths == null) {
        glyphWidths = new int[12][];
        InputStream stream;
        openChunk(stream = openResource("D43"), 161);
        for (int i = 0; i < 12; i++) {
            short count = readShort(stream);
            glyphWidths[i] = new int[count];
            for (int j = 0; j < count; j++) {
                short word = readShort(stream);
                glyphWidths[i][j] = ((word & 0xFC00) << 6) | (word & 0x03FF);
            }
        }
        closeResource(stream);
    }
    return glyphWidths[index];
}

    public GameScreen(SoundPlayer soundPlayer) {
        super(false);
        patternTable = new int[][]{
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
        packedPositions = new int[][]{{589828, 589836, 589844, 589852, 589856, 589860},
                {589824, 589832, 589840, 589848, 589856, 589860}};
        blinkTable = new byte[]{-1, 0, 1, 0};
        dotFrames = new StringBuffer[]{new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
                new StringBuffer("...")};
        comboCount = 100;
        elapsedTime = 0;
        messageFlag = 0;
        activeLabel = null;
        bottomMessage = null;
        flipFlag = 0;
        lastMenuState = 0;
        cursor = 0;
        levelIndex = 1;
        chunkCount = 0;
        cameraY2 = 0;
        cursorX = 1;
        cursorY = 1;
        dirtyFlag = 0;
        pendingFlag2 = 0;
        flagsByte = 0;
        hitCount = 0;
        comboCount2 = 0;
        moveCount2 = 0;
        alphaValue = 0;
        livesLeft = 0;
        bonusCount = 0;
        endX = 0;
        endY = 0;
        fadeLevel = 0;
        fadeStep = 0;
        boardOffset = 0;
        lastKey = -1;
        backdrop = null;
        fadePhase = 3;
        menuChoice = -1;
        actionArgs = new int[6];
        redrawFlag = 1;
        cellInfo = new int[17];
        collisionMap = new short[17][];
        frameTable = new int[30];
        table1 = new byte[6];
        objectFlags = new byte[6];
        objectData = new byte[6];
        flags = 16;
        highlightIndex = 0;
        blinkCounter = -1;
        startNanos = 0;
        hasWeapon = 0;
        moveY = 0;
        bonusA = 0;
        bestScore = 0;
        bonusC = 0;
        bonusD = 0;
        pendingSelection = -1;
        mode = 1;
        keyDelays = new short[8];
        boxRect = new int[4];
        actorRect = new int[4];
        hitWidth = new int[4];
        cursorRect = new int[4];
        bodyRect = new int[4];
        hitValue = new int[4];
        hitOwner = new int[4];
        hitTimer = new int[4];
        hitFlag = new int[4];
        hitExtra = new int[8];
        gameState = -1;
        lastReleased = -1;
        idleCounter = 0;
        cacheState = 0;
        repaintPending = false;
        hideCount = 0;
        sound = soundPlayer;
    }

    public final void hideNotify() {
        if (guard5 != GameGuard.CHECKS[5]) {
            return;
        }
        setPaused(true);
        lastMenuState &= ~1;
        cursor = 0;
        repaintPending = true;
        flipFlag = 0;
        hideCount++;
    }

    public final void showNotify() {
        if (checkAssignRing != GameGuard.CHECKS[4]) {
            return;
        }
        lastMenuState &= ~1;
        chunkCount = 0;
        cursor = 0;
        flipFlag = 0;
    }

    public final void loadResources() {
        if (checkAssignRing != GameGuard.CHECKS[4]) {
            return;
        }
        gameMode = -1;
        try {
            InputStream stream = getClass().getResourceAsStream("SB");
            resourceVersion = (byte)stream.read();
            short length = readShort(stream);
            dataBuffer = new byte[length];
            readBytes(stream, dataBuffer, 0, length);
            flagBits = (byte)stream.read();
            resourceFlags = new byte[flagBits];
            readBytes(stream, resourceFlags, 0, flagBits);
            labelOffsets = new short[flagBits << 1];
            readShorts(stream, labelOffsets, 0, flagBits << 1);
            int count = stream.read();
            imageNames = new StringBuffer[count];
            for(int i = 0; i < count; ++i) {
                imageNames[i] = new StringBuffer();
                int ch = stream.read();

                while(ch != 0) {
                    imageNames[i].append((char)ch);
                    ch = stream.read();
                }
            }

            stream.close();
        } catch (Exception e) {
        }

        initLevels(flagBits);
        cellGrid = new int[16];
        clipRegions = new int[16];
        resetInput();
        setClip(0, 0, 176, 208);
        imageSlot = new byte[35];
        spriteFrames = new short[35][];
        spriteShadows = new short[35][];
        spriteOffsets = new short[35][];
        spriteH = new short[35][];
        originX = new short[35][];
        originY = new short[35][];
        slotImages = new Image[35];
        int fillIdx = 0;
        while (fillIdx < 35) {
            imageSlot[fillIdx++] = -1;
        }
        for (int slot = 0; slot < 35; slot++) {
            imageSlot[slot] = (byte)slot;
        }
        cacheSlots = new byte[10];
        currentLevel2 = 0;
        int cacheIdx = 0;
        while (cacheIdx < 10) {
            cacheSlots[cacheIdx++] = -1;
        }
        sharedImageNames = new StringBuffer[20];
        backgroundRandom = new Random();
        gameRandom = new Random();
        spriteIds = new int[35];
        defaultSprites = new int[35];
        emptyGrid = new int[35];
        InputStream spriteStream;
        openChunk(spriteStream = openResource("D0"), 0);
        readInts(spriteStream, spriteIds, 0, 35);
        readInts(spriteStream, defaultSprites, 0, 35);
        readInts(spriteStream, emptyGrid, 0, 35);
        closeResource(spriteStream);
        activeFrames = spriteIds;
        stageValues = new int[18];
        animTable = new int[6][14];
        gridLinks = new int[6][];
        InputStream musicStream = openResource("D45");
        musicTrack = new byte[8];
        readBytes(musicStream, musicTrack, 0, 8);
        closeResource(musicStream);
        InputStream tableStream;
        readInts(tableStream = openResource("D44"), cellInfo, 0, 17);
        for (int idx = 0; idx < 17; idx++) {
            collisionMap[idx] = new short[15];
            readShorts(tableStream, collisionMap[idx], 0, 15);
        }
        readInts(tableStream, frameTable, 0, 30);
        readBytes(tableStream, table1, 0, 6);
        readBytes(tableStream, objectFlags, 0, 6);
        readBytes(tableStream, objectData, 0, 6);
        boardCells = new int[42];
        cellCodes = new int[84];
        readInts(tableStream, cellCodes, 0, 84);
        closeResource(tableStream);
        initialStats = new int[18];
        levelData = new byte[2005];
        levelData[0] = -1;
        getSlotFor(33);
        loadTables();
        InputStream animStream = openResource("D56");
        paletteB = new byte[11];
        readBytes(animStream, paletteB, 0, 11);
        animTable3 = new int[72];
        readInts(animStream, animTable3, 0, 72);
        animSequences = new int[6][];
        for (int seq = 0; seq < 6; seq++) {
            int len;
            if ((len = readLength(animStream)) != 0) {
                animSequences[seq] = new int[len];
                readInts(animStream, animSequences[seq], 0, len);
            } else {
                animSequences[seq] = null;
            }
        }
        portalTable = new int[115];
        readInts(animStream, portalTable, 0, 115);
        typeTable = new int[50][];
        for (int idx = 0; idx < 50; idx++) {
            typeTable[idx] = new int[5];
            readInts(animStream, typeTable[idx], 0, 5);
        }
        closeResource(animStream);
    }

    private void updateFrame() {
        if (checkUpdate != GameGuard.CHECKS[7]) {
            return;
        }
        if (lastMenuState == 7) {
            int hideCountBefore = this.hideCount;
            playerState = getPlayerState();
            if (repaintPending) {
                musicMuted = 1;
                resumePending = 1;
            } else {
                if (keysPressed != 0) {
                    musicMuted = 0;
                }
                if (paused == 0) {
                    if (resumePending == 1) {
                        resumePending = 0;
                        redrawFlag = 1;
                        if (cursorX == 0) {
                            flags |= 8;
                            comboCount2 = 0;
                            cursorX = 17;
                            cursorY = 17;
                        } else {
                            pendingFlag2 = 1;
                        }
                    }
                    if (resumeRedraw == 1) {
                        redrawFlag = resumeRedraw;
                        resumeRedraw = 0;
                    }
                }
                paused = 0;
                if (cursorX == 0) {
                    updateGame();
                } else {
                    updateMenu();
                }
                if (paused == 1) {
                    resumeRedraw = 1;
                }
            }
            // the canvas was not hidden again during this frame
            if (hideCountBefore == this.hideCount) {
                repaintPending = false;
                return;
            }
        } else {
            startTime = 0L;
            int total = loadStepsPhase2() + loadStepsPhase3() + loadStepsPhase1();
            if ((lastMenuState & 1) == 0) {
                if (loadPhase1()) {
                    cursor = loadStepsPhase1() - 1;
                    lastMenuState |= 1;
                }
            } else if ((lastMenuState & 2) == 0) {
                if (cursor < loadStepsPhase1()) {
                    cursor = loadStepsPhase1();
                }
                if (loadPhase2()) {
                    cursor = loadStepsPhase2() - 1;
                    cursor += loadStepsPhase1();
                    lastMenuState |= 2;
                }
            } else if ((lastMenuState & 4) == 0) {
                if (cursor < loadStepsPhase1() + loadStepsPhase2()) {
                    cursor = loadStepsPhase1() + loadStepsPhase2();
                }
                if (loadPhase3()) {
                    lastMenuState |= 4;
                }
            }
            if (lastMenuState == 7) {
                cursor = total - 1;
                flipFlag = 0;
            }
        }
    }

    private void updateMusic() {
        if (checkAssign != GameGuard.CHECKS[3]) {
            return;
        }
        if (lastMenuState == 7) {
            if (levelIndex == 1 && gameState != -1 && musicMuted != 1 && paused == 0 && gameState == lastReleased) {
                // 400 is the started state of the media player
                if (playerState != 400) {
                    playMusic(gameState, 0, levelIndex, 1);
                    return;
                }
            } else {
                if (playerState == 400) {
                    stopMusic();
                }
                lastReleased = gameState;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (checkPaint != GameGuard.CHECKS[6]) {
            return;
        }
        this.screenGraphics = graphics;
        backGraphics = graphics;
        this.screenGraphics.setClip(0, 0, 176, 208);
        if (lastMenuState != 7) {
            if (flipFlag == 0) {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 176, 208);
            }
            int total = loadStepsPhase2() + loadStepsPhase3() + loadStepsPhase1();
            cursor++;
            drawProgress(0, 188, 176, 20, cursor, total, 0, 0, this.screenGraphics);
        } else {
            if (repaintPending) {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 176, 208);
                resetInput();
                flipFlag = 0;
            }
            if (cursorX == 0) {
                drawGame();
                if (overlayFlag == 1) {
                    drawOverlay();
                }
                if (menuChoice != -1) {
                    drawMenuChoice();
                }
                frameCounter++;
                hitCount = 0;
            } else {
                drawMenu();
            }
            if (paused != 0) {
                setSoftKeys(null, null);
                this.screenGraphics.setClip(0, 0, 176, 208);
                this.screenGraphics.setColor(0);
                this.screenGraphics.fillRect(0, 0, 176, 208);
                bindGraphics(this.screenGraphics, 0, 0, 0);
                setTextStyle(16, -1, 0, 0, 176, 0, 0);
                sharedImageNames[0] = dotFrames[flipFlag % dotFrames.length];
                drawText(getText(8), 0, 192, 36, 0);
                if (cursorX == 0 && pauseMessageType != -1) {
                    // measure the message first, then draw it centred in a panel
                    bindGraphics((Graphics) null, 0, 0, 0);
                    setTextStyle(16, 0, -1, 0, 176, 0, 0);
                    int textId = 28;
                    if (pauseMessageType == 1) {
                        textId = 21 + messageVariant;
                    }
                    int textHeight = drawText(getText(textId), 88, 0, 17, 0);
                    int panelTop = 192 - textHeight >> 1;
                    int textY = (panelTop + drawPanel(8, panelTop, 160, textHeight)) >> 1;
                    bindGraphics(this.screenGraphics, 0, 0, 0);
                    drawText(getText(textId), 88, textY, 17, 2);
                }
                startTime = 0L;
            }
        }
        if (messageFlag == 1 && paused == 0) {
            messageFlag = 0;
            this.screenGraphics.setClip(0, 192, 176, 16);
            this.screenGraphics.setColor(-1);
            this.screenGraphics.fillRect(0, 192, 176, 16);
            this.screenGraphics.setColor(0);
            smallFont = Font.getFont(0, 0, 8);
            this.screenGraphics.setFont(smallFont);
            if (activeLabel != null) {
                this.screenGraphics.drawString(asString(activeLabel), 174, 194, 24);
            }
            if (bottomMessage != null) {
                this.screenGraphics.drawString(asString(bottomMessage), 2, 194, 20);
            }
        }
        this.screenGraphics = null;
        backGraphics = null;
        flipFlag++;
    }
}
