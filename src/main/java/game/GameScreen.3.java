package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long startTime;
    public long lastFrameTime;
    public char[] textChars;
    public int flipFlag;
    public Graphics screenGraphics;
    public int textCursor;
    public int soundEnabled;
    public byte[] dataBuffer;
    public int workState;
    public int workCount;
    public int workIndex;
    public static StringBuffer[] sharedImageNames;
    public static int sharedCount;
    public static int sharedIndex;
    public static int sharedMode;
    public static int sharedState;
    public static int sharedFlags;
    public static int sharedTimer;
    public static int sharedPhase;
    public static int sharedLevel;
    public int pendingState;
    public int[] regionValues;
    public int keysPressed;
    public int previousKeys;
    public int[] activeTable;
    public int[] defaultTable;
    public int layoutWidth;
    public int layoutHeight;
    public int layoutMode;
    public long sceneStartMs;
    public int cursorX;
    public int cursorY;
    public int previousCursor;
    public byte dirtyFlag;
    public byte pendingFlag2;
    public byte flags2;
    public int hitCount;
    public int comboCount2;
    public int moveCount2;
    public int alphaValue;
    public int confirmed;
    public int alphaCounter;
    public int lastSelection;
    public int endY;
    public Image labelImage;
    public int labelHeight;
    public int[] cursorMemory;
    public int borderColor;
    public int[] lastScores;
    public int textOffset;
    public int nextTextOffset;
    public int lastKey;
    public Image backdrop;
    public int dirX;
    public int dirY;
    public int[] initialStats;
    public byte[] levelData;
    public int branch;
    public int menuDone;
    public byte savedOption;
    public int collectedMask;
    public byte[] table1;
    public byte[] table2;
    public byte[] objectData;
    public int rewardAmount;
    public int[][] textTable;
    public int hasWeapon;
    public int bestScore;
    public short tableIndex;
    public int pendingSelection;
    public int stepCount;
    public int blockInput;
    public int gameState;
    public int statusCode;
    public GameApp app;
    public static int checkSwap = 23591;
    public static int checkStart = 25562;
    public static int guard2 = 640;
    public static int checkAssign = 22717;
    public static int checkAssignRing = 48712;

    private void loadSettings()
    {
        if (guard2 != GameGuard.checkValues[2])
        {
            return;
        }

        if (lastKey == 1)
        {
            return;
        }

        lastKey = 1;
        byte buffer[];

        if ((buffer = loadBytes("S0", 0)) != null && readInt(buffer, 0) == 2021)
        {
            soundEnabled = buffer[5];
            flags2 = buffer[6];
            savedOption = buffer[7];
            collectedMask = readInt(buffer, 8);
            bestScore = readInt(buffer, 12);
            System.arraycopy(buffer, 16, levelData, 0, 2005);
            return;
        }

        // no valid save record: defaults
        soundEnabled = 1;
        levelData[0] = -1;
        savedOption = 0;
        collectedMask = 3;
        bestScore = 0;
    }

    private void clearLabelImage()
    {
        if (checkStart != GameGuard.checkValues[1])
        {
            return;
        }
        labelImage = null;
        System.gc();
    }

    private void buildLabel(int position, int minW, int minH)
    {
        if (guard2 != GameGuard.checkValues[2])
        {
            return;
        }

        fillBackground((Graphics) null, 0, 0, 0);
        drawFrame(16, -1, 0, 0, minW - 5, minH, textOffset);
        int flag = 0;
        if ((borderColor & 0x0010) != 0)
        {
            flag = 4;
        }

        // first pass only measures the text height
        int h = drawWrappedText(getChar(position), 0, 0, 17, flag);
        h += 4;
        labelImage = Image.createImage(minW, h);
        Graphics g = labelImage.getGraphics();
        if ((borderColor & 0x0510) != 0)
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
        if ((borderColor & 0x0800) == 0)
        {
            flag |= 2;
            y = h >> 1;
        }

        fillBackground(g, 0, 0, 0);
        drawWrappedText(getChar(position), minW >> 1, y, 17, flag);
        nextTextOffset = measureOffset();
        if ((borderColor & 0x1000) == 0)
        {
            if ((borderColor & 0x0410) == 0)
            {
                g.setColor(0xFFF400);
                g.drawLine(0, 0, 176, 0);
                g.drawLine(0, h - 1, 176, h - 1);
            }
            else if ((borderColor & 0x0010) != 0)
            {
                g.setColor(0xFFF400);
                g.drawRect(0, 0, minW - 1, h - 1);
            }
        }
        labelHeight = h;
    }

    private void drawLabel()
    {
        if (checkStart != GameGuard.checkValues[1])
        {
            return;
        }

        if (labelImage != null)
        {
            int y = 192 - labelHeight >> 1;
            if (cursorX == 20 || cursorX == 21)
            {
                y = 56;
            }

            screenGraphics.drawImage(labelImage, 176 - labelImage.getWidth() >> 1, y, 0);
            if (dirtyFlag == 1 && endY > 1)
            {
                drawSprite(88, y - (hitCount >> 2 & 1), 0x00020000, screenGraphics);
                drawSprite(88, y + labelHeight + (hitCount >> 2 & 1), 0x00020001, screenGraphics);
            }
        }
    }

    private int pollMenuSelection(int options[], int offset, int selectionCount)
    {
        if (checkAssign != GameGuard.checkValues[3])
        {
            return 0;
        }

        if ((borderColor & 0x0010) == 0)
        {
            if (hitCount == 0 && dirtyFlag == 0)
            {
                alphaCounter = cursorMemory[cursorX];
            }

            if (pendingFlag2 == 1)
            {
                buildLabel(options[alphaCounter + offset], 176, 0);
                textOffset = 0;
                pendingFlag2 = 0;
            }

            endY = selectionCount;
            if (dirtyFlag == 1)
            {
                if ((keysPressed & 0x0080) != 0)
                {
                    return -1;
                }

                if ((keysPressed & 0x0008) != 0)
                {
                    alphaCounter++;
                    pendingFlag2 = 0;
                }
                else if ((keysPressed & 0x0004) != 0)
                {
                    alphaCounter--;
                    pendingFlag2 = 0;
                }
                else if ((keysPressed & 0x2010) != 0)
                {
                    return alphaCounter + offset;
                }

                if (alphaCounter < 0)
                {
                    alphaCounter = endY - 1;
                }
                if (alphaCounter == endY)
                {
                    alphaCounter = 0;
                }
            }
        }
        return 128;
    }

    private void loadTables()
    {
        if (checkAssign != GameGuard.checkValues[3])
        {
            return;
        }

        cursorMemory = new int[25];
        labelImage = null;
        loadSettings();
        lastScores = new int[25];
        InputStream stream;
        seekStream(stream = openStream("D0"), 420);
        readInts(stream, lastScores, 0, 25);
        closeStream(stream);
    }

    // Draws the flag shown for the given language choice.
    private void drawTile(int currentMode)
    {
        if (checkAssign != GameGuard.checkValues[3])
        {
            return;
        }

        if (backdrop == null)
        {
            backdrop = Image.createImage(64, 48);
        }

        Graphics g = backdrop.getGraphics();
        if (currentMode == 0)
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
        else if (currentMode == 1)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0x0000FF);
            g.fillRect(0, 0, 21, 48);
            g.setColor(0xFF0000);
            g.fillRect(43, 0, 32, 48);
        }
        else if (currentMode == 2)
        {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0x000000);
            g.fillRect(0, 0, 64, 16);
            g.setColor(0xFFFF00);
            g.fillRect(0, 32, 64, 16);
        }
        else if (currentMode == 3)
        {
            g.setColor(0xFFFF00);
            g.fillRect(0, 0, 64, 48);
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 64, 12);
            g.fillRect(0, 36, 64, 12);
            drawSprite(21, 24, 0x00020008, g);
        }
        else if (currentMode == 4)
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

    // One frame of the menu screens; cursorX is the current screen, cursorY the next one.
    private void updateFrame()
    {
        if (checkAssignRing != GameGuard.checkValues[4])
        {
            return;
        }

        activeTable = this.defaultTable;
        startTime = 55L;

        if (flipFlag == 0)
        {
            hitCount = 0;
            dirtyFlag = 0;
        }

        if (dirtyFlag == 0)
        {
            if (hitCount == 0)
            {
                pendingFlag2 = 1;
            }

            borderColor = lastScores[cursorX];
            if (hitCount > 1 || keysPressed != 0 || (borderColor & 0x20) != 0 && hitCount == 1)
            {
                resetInput();
                dirtyFlag = 1;
                keysPressed = 0;
            }
        }
        else if (dirtyFlag == 2 && (hitCount == 1 || keysPressed != 0 || (borderColor & 0x40) != 0))
        {
            hitCount = 1;
            keysPressed = 0;
        }

        int height = 208;
        if ((borderColor & 0x80) == 0)
        {
            height = 192;
        }

        setClip(0, 0, 176, height);
        screenGraphics.setClip(0, 0, 176, height);

        if ((borderColor & 0x100) == 0)
        {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 176, height);
        }
        else
        {
            drawBackground();
        }

        if (cursorX == 3)
        {
            if (pendingFlag2 == 1)
            {
                if (hitCount == 0)
                {
                    getSlotFor(0);
                }
                else if (hitCount == 1)
                {
                    getSlotFor(3);
                }
                else if (hitCount == 3)
                {
                    getSlotFor(1);
                }
                else if (hitCount == 4)
                {
                    getSlotFor(2);
                }
                else if (hitCount == 5)
                {
                    playCue(0);
                }
                else if (hitCount == 6)
                {
                    cursorY = 4;
                    pendingFlag2 = 0;
                }
            }
            blockInput = 1;
        }
        else if (cursorX == 4)
        {
            if (hitCount == 0 && dirtyFlag == 0)
            {
                setLabels(null, null);
                sceneStartMs = System.currentTimeMillis();
            }

            gameState = 0;
            int i = 0;

            if (dirtyFlag == 1)
            {
                if (hitCount <= 7)
                {
                    i = 1 + hitCount - 1;
                    sceneStartMs = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - sceneStartMs > 2000L)
                {
                    cursorY = 5;
                }
                drawSprite(88, 104, i, screenGraphics);
            }
        }
        else if (cursorX == 5)
        {
            if (hitCount == 0 && dirtyFlag == 0)
            {
                setLabels(null, null);
                sceneStartMs = System.currentTimeMillis();
            }

            gameState = 0;

            drawSprite(88, 31, 0x00010000, screenGraphics);
            drawSprite(88, 59, 0x00010001, screenGraphics);
            drawSprite(88, 108, 0x00010002, screenGraphics);
            drawSprite(88, 141, 0x00010003, screenGraphics);
            drawSprite(88, 151, 0x00010004, screenGraphics);

            if (System.currentTimeMillis() - sceneStartMs > 2000L)
            {
                cursorY = 6;
            }
        }
        else if (cursorX == 6)
        {
            if (hitCount == 1 && dirtyFlag == 1)
            {
                setLabels(getChar(1), null);
            }

            if (statusCode != 400)
            {
                gameState = -1;
            }
            drawSprite(88, 96, 0x00030000, screenGraphics);

            screenGraphics.setColor(0xFFF400);
            int i = 0;
            int j = 0;
            screenGraphics.drawRect(27, 21, 121, 149);
            drawSprite(88, 187, 0x00020007, screenGraphics);
            if ((keysPressed & 0x2010) != 0)
            {
                cursorY = 7;
            }
        }
        else if (cursorX != 14 && cursorX != 1)
        {
            if (cursorX != 15 && cursorX != 2)
            {
                if (cursorX == 7)
                {
                    if (pendingFlag2 == 1)
                    {
                        if (hitCount == 0)
                        {
                            gameState = -1;
                        }
                        else if (hitCount != 1)
                        {
                            if (hitCount == 2)
                            {
                                prepareResources(false);
                            }
                            else if (hitCount == 3)
                            {
                                getCharSlot(2);
                            }
                            else if (hitCount == 4)
                            {
                                getSlotFor(4);
                            }
                            else if (hitCount == 5)
                            {
                                playCue(1);
                            }
                            else if (hitCount == 6)
                            {
                                getSlotFor(2);
                            }
                            else if (hitCount == 7)
                            {
                                gameState = 5;
                            }
                            else if (hitCount == 8)
                            {
                                pendingFlag2 = 0;
                                cursorY = 8;
                            }
                        }
                    }
                    blockInput = 1;
                }
                else if (cursorX == 8)
                {
                    if (hitCount == 0 && dirtyFlag == 0)
                    {
                        setLabels(getChar(2), null);
                        cursorMemory[cursorX] = 0;
                    }

                    moveCount2 = pollMenuSelection(getGlyphWidths(0), 0, getGlyphWidths(0).length);
                    if (moveCount2 == 0)
                    {
                        cursorY = 9;
                    }
                    else if (moveCount2 == 1)
                    {
                        cursorY = 10;
                    }
                    else if (moveCount2 == 2)
                    {
                        sharedImageNames[0] = new StringBuffer().append("BlackCitadel2");
                        sharedImageNames[1] = new StringBuffer().append("1.3.7");
                        comboCount2 = 0x0002000E;
                        cursorY = 16;
                    }
                    else if (moveCount2 == 3)
                    {
                        cursorY = 12;
                        alphaValue = -1;
                        comboCount2 = 6;
                    }
                }
                else if (cursorX == 9)
                {
                    if (hitCount == 0 && dirtyFlag == 0)
                    {
                        setLabels(getChar(2), getChar(3));
                    }

                    int i = 0;
                    if (levelData[0] == -1)
                    {
                        i++;
                    }

                    moveCount2 = pollMenuSelection(getGlyphWidths(1), i, getGlyphWidths(1).length - i);

                    if (moveCount2 == -1)
                    {
                        cursorY = 8;
                    }
                    else if (moveCount2 == 0)
                    {
                        branch = 1;
                        cursorY = 18;
                        dirY = 1;
                    }
                    else if (moveCount2 == 1)
                    {
                        if (levelData[0] == -1)
                        {
                            cursorY = 18;
                            branch = 0;
                        }
                        else
                        {
                            comboCount2 = 9;
                            cursorY = 12;
                            alphaValue = 18;
                        }
                        dirY = 1;
                    }
                    else if (moveCount2 == 2)
                    {
                        branch = 1;
                        cursorY = 18;
                        dirY = 5;
                    }
                }
                else if (cursorX == 18)
                {
                    gameState = -1;
                    dirX = -1;

                    if (hitCount == 0)
                    {
                        setLabels(null, null);
                    }
                    else if (hitCount != 1 && hitCount != 2)
                    {
                        if (hitCount == 3)
                        {
                            prepareResources(false);
                        }
                        else if (hitCount == 4)
                        {
                            unloadChar(2);
                        }
                        else if (hitCount == 5)
                        {
                            playCue(2);
                        }
                        else if (hitCount > 5)
                        {
                            if (dirY != 5)
                            {
                                if (previousCursor == 12)
                                {
                                    branch = 1 - confirmed;
                                }
                                startGame();
                            }
                            else
                            {
                                startBonusGame();
                            }

                            if (branch == 1)
                            {
                                cursorY = 0;
                            }
                            else
                            {
                                cursorY = 20;
                            }
                        }
                    }
                    blockInput = 1;
                }
                else if (cursorX == 19)
                {
                    blockInput = 1;
                    if (hitCount == 0)
                    {
                        setLabels(null, null);
                        switchMode();
                    }

                    if (hasWeapon != 0)
                    {
                        if (updateFadeOut() == 0)
                        {
                            cursorY = 7;
                        }
                    }
                    else if (updatePhase() == 0)
                    {
                        cursorY = 7;
                    }
                }
                else if (cursorX != 20 && cursorX != 21)
                {
                    if (cursorX == 22)
                    {
                        if (hitCount == 0)
                        {
                            setLabels(getChar(2), null);
                        }
                        drawSprite(88, 96, 0x00060000, screenGraphics);
                        if ((keysPressed & 0x2010) != 0)
                        {
                            cursorY = 19;
                        }
                    }
                    else if (cursorX == 12 || cursorX == 13)
                    {
                        if (hitCount == 0 && dirtyFlag == 0)
                        {
                            setLabels(getChar(5), getChar(6));
                            confirmed = 0;
                        }

                        if (hitCount > 2 && comboCount2 == 10 && statusCode != 400)
                        {
                            gameState = -1;
                        }

                        moveCount2 = pollMenuSelection(getGlyphWidths(comboCount2), 0, 1);
                        if (dirtyFlag == 1)
                        {
                            if (moveCount2 == -1)
                            {
                                cursorY = previousCursor;
                                confirmed = 0;
                            }
                            else if (moveCount2 == 0)
                            {
                                if (alphaValue == -1)
                                {
                                    app.running = 0;
                                }
                                else
                                {
                                    cursorY = alphaValue;
                                }
                                confirmed = 1;
                            }
                        }
                    }
                    else if (cursorX == 10)
                    {
                        if (hitCount == 0 && dirtyFlag == 0)
                        {
                            setLabels(getChar(2), getChar(3));
                        }

                        moveCount2 = pollMenuSelection(getGlyphWidths(2), 0, getGlyphWidths(2).length);
                        if (moveCount2 == -1)
                        {
                            cursorY = 8;
                        }
                        else if (moveCount2 == 2)
                        {
                            cursorY = 14;
                        }
                        else if (moveCount2 == 0)
                        {
                            cursorY = 11;
                        }
                        else if (moveCount2 == 1)
                        {
                            cursorY = 15;
                        }
                    }
                    else if (cursorX == 11)
                    {
                        if (hitCount == 0 && dirtyFlag == 0)
                        {
                            setLabels(getChar(2), getChar(3));
                        }

                        moveCount2 = pollMenuSelection(getGlyphWidths(4), 0, getGlyphWidths(4).length);
                        if (moveCount2 == -1)
                        {
                            cursorY = 10;
                        }
                        else if (moveCount2 == 0)
                        {
                            comboCount2 = 0x00030000;
                            cursorY = 16;
                        }
                        else if (moveCount2 == 1)
                        {
                            comboCount2 = 0x00030002;
                            cursorY = 16;
                        }
                    }
                    else if (cursorX == 16 || cursorX == 17 || cursorX == 24)
                    {
                        if (hitCount == 0 && dirtyFlag == 0)
                        {
                            textOffset = 0;
                            nextTextOffset = 0;
                            if (cursorX == 24)
                            {
                                prepareSummary();
                                cursorY = 17;
                                cursorX = 17;
                                comboCount2 = 17;
                            }
                            else
                            {
                                getCharSlot(3);
                            }
                        }

                        if (comboCount2 == 13 && statusCode != 400)
                        {
                            gameState = -1;
                        }

                        if (labelImage == null || pendingFlag2 == 1)
                        {
                            buildLabel(comboCount2, 166, 176);
                            if (nextTextOffset != 0)
                            {
                                setLabels(getChar(4), null);
                            }
                            else
                            {
                                setLabels(getChar(2), null);
                            }
                            pendingFlag2 = 0;
                        }

                        if (dirtyFlag == 1 && (keysPressed & 0x2010) != 0)
                        {
                            // a non-zero offset means the text has another page
                            textOffset = nextTextOffset;
                            if (textOffset != 0)
                            {
                                labelImage = null;
                            }
                            else
                            {
                                if (cursorX == 17)
                                {
                                    cursorY = 0;
                                }
                                else
                                {
                                    cursorY = previousCursor;
                                }
                                unloadChar(3);
                            }
                        }
                    }
                    else if (cursorX == 23)
                    {
                        if (hitCount == 0 && dirtyFlag == 0)
                        {
                            setLabels(null, null);
                            textOffset = 0;
                            nextTextOffset = 0;
                        }
                        else if (hitCount == 2)
                        {
                            setLabels(getChar(2), null);
                        }
                        else if (hitCount > 2 && statusCode != 400)
                        {
                            gameState = -1;
                        }

                        if (labelImage == null)
                        {
                            sharedImageNames[0] = new StringBuffer().append(rewardAmount);
                            buildLabel(12, 166, 176);
                        }

                        if ((keysPressed & 0x2010) != 0)
                        {
                            initialStats[1] += rewardAmount;
                            if (initialStats[1] > initialStats[2])
                            {
                                loadFrame(initialStats[0] + 1);
                                comboCount2 = 13;
                                cursorY = 17;
                            }
                            else
                            {
                                cursorY = 0;
                            }
                        }
                    }
                }
                else if (hitCount < 4)
                {
                    blockInput = 1;

                    if (hitCount == 0)
                    {
                        int i = 5;
                        if (cursorX == 21)
                        {
                            i = 6;
                        }
                        getSlotFor(i);
                    }
                    else if (hitCount == 1)
                    {
                        getCharSlot(1);
                        pendingSelection = 1;
                    }
                    else if (hitCount == 2)
                    {
                        if (cursorX == 20)
                        {
                            comboCount2 = 0x00010000;
                        }
                        else
                        {
                            comboCount2 = 0x00010001;
                        }
                    }
                    else if (hitCount == 3 && cursorX == 21)
                    {
                        playCue(0);
                    }
                }
                else
                {
                    if (hitCount == 4)
                    {
                        textOffset = 0;
                        nextTextOffset = 0;

                        if (cursorX == 20)
                        {
                            gameState = 7;
                        }
                        else
                        {
                            gameState = 0;
                        }
                    }

                    blockInput = 0;
                    int i = 0;

                    if (cursorX == 20)
                    {
                        i = 56;
                        drawSprite(88, 28, 0x00050000, screenGraphics);
                    }

                    if (pendingFlag2 == 1)
                    {
                        buildLabel(comboCount2, 176, 192 - i);
                        pendingFlag2 = 0;

                        if (nextTextOffset != 0)
                        {
                            setLabels(getChar(4), null);
                        }
                        else
                        {
                            setLabels(getChar(2), null);
                        }
                    }

                    if ((keysPressed & 0x2010) != 0)
                    {
                        textOffset = nextTextOffset;

                        if (textOffset != 0)
                        {
                            labelImage = null;
                            pendingFlag2 = 1;
                        }
                        else
                        {
                            unloadChar(1);
                            if (cursorX == 21)
                            {
                                cursorY = 22;
                            }
                            else
                            {
                                resetState();
                                cursorY = 0;
                            }
                        }
                    }
                }
            }
            else
            {
                if (hitCount == 0 && dirtyFlag == 0)
                {
                    setLabels(getChar(5), getChar(6));
                }

                moveCount2 = pollMenuSelection(getGlyphWidths(3), 0, getGlyphWidths(3).length);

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

                    if (cursorX == 15)
                    {
                        cursorY = 10;
                    }
                    else
                    {
                        cursorY = 3;
                    }
                }
            }
        }
        else
        {
            if (dirtyFlag == 0)
            {
                alphaCounter = flags2;
            }

            if (hitCount == 0)
            {
                if (cursorX == 14)
                {
                    setLabels(getChar(2), getChar(3));
                }
                else
                {
                    loadLanguage(alphaCounter);
                    setLabels(getChar(2), null);
                }

                drawTile(alphaCounter);
                endY = 5;
                labelImage = backdrop;
                labelHeight = 48;
            }

            if (dirtyFlag == 1)
            {
                if (keysPressed == 4)
                {
                    if (--alphaCounter < 0)
                    {
                        alphaCounter = 4;
                    }
                    hitCount = -1;
                }
                else if (keysPressed == 8)
                {
                    if (++alphaCounter == 5)
                    {
                        alphaCounter = 0;
                    }
                    hitCount = -1;
                }
                else if ((keysPressed & 0x2010) != 0)
                {
                    flags2 = (byte) alphaCounter;
                    saveSettings();

                    if (cursorX == 14)
                    {
                        cursorY = 10;
                    }
                    else
                    {
                        cursorY = 2;
                    }
                    loadLanguage(flags2);
                }
                else if (cursorX == 14 && (keysPressed & 0x0080) != 0)
                {
                    cursorY = 10;
                }
            }
        }

        if ((borderColor & 0x100) == 0)
        {
            if ((borderColor & 2) != 0)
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

            if ((borderColor & 1) != 0)
            {
                drawSprite(88, 5, 0x00020006, screenGraphics);
            }
        }

        drawLabel();

        // leaving phase finished: switch to the next screen
        if (dirtyFlag == 2 && hitCount == 1)
        {
            previousCursor = cursorX;
            cursorX = cursorY;
            hitCount = -1;
            dirtyFlag = 0;
            endY = 0;
            labelImage = null;
        }

        hitCount++;

        if (cursorX == 0)
        {
            screenGraphics.setClip(0, 0, 176, 192);
            setClip(0, 0, 176, 192);
            clearLabelImage();
            setLabels(null, null);
            hitCount = 0;
            menuDone = 1;
            resetInput();
            return;
        }

        if (cursorY != cursorX)
        {
            cursorMemory[cursorX] = alphaCounter;
            if (dirtyFlag != 2)
            {
                dirtyFlag = 2;
                hitCount = 0;
                return;
            }
        }
        else if (alphaCounter != lastSelection)
        {
            lastSelection = alphaCounter;
            pendingFlag2 = 1;
        }
    }

    private void resetState()
    {
        if (checkSwap != GameGuard.checkValues[0])
        {
            return;
        }

        loadFrame(0);
        initialStats[11] = 1;

        for (int i = 1; i < 6; i++)
        {
            initialStats[11 + i] = 0;
        }

        initialStats[7] = 0;
        initialStats[8] = 0;
        initialStats[10] = 0;
        initialStats[17] = 0;
        clearCounters(1);
        computeScore();
    }

    private void computeScore()
    {
        if (checkStart != GameGuard.checkValues[1])
        {
            return;
        }
        initialStats[7] = table1[initialStats[11]];
        initialStats[8] = objectData[initialStats[10]];
        int score = 0;
        for (int i = 1; i < 6; i++)
        {
            score += table2[initialStats[11 + i]];
        }
        initialStats[9] = score;
    }
}
