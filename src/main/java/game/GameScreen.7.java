package game;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static int checkSwap = 23591;
    public static int checkStart = 25562;
    public static int guard2 = 640;
    public static int checkAssignRing = 48712;
    public static int guard5 = 39696;
    public static int checkPaint = 21514;

    public long startTime;
    public long lastFrameTime;
    public char bottomMessage[];
    public int flipFlag;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public byte gameMode;
    public byte resourceVersion;
    public byte flagBits;
    public int chunkCount;
    public int cameraX2;
    public int cameraY2;
    public static int keyRepeat;
    public static int frameCount;
    public static int keyRight;
    public static char fontChars[];
    public int score2;
    public int columnOffset;
    public int keysPressed;
    public int activeFrames[];
    public int spriteIds[];
    public int defaultSprites[];
    public int cameraX;
    public int cameraY;
    public int cameraCounter;
    public int bufferWidth;
    public int bufferHeight;
    public byte tileData2[];
    public int cursorX;
    public int cursorY;
    public int spareCount;
    public byte flagsByte;
    public int hitCount;
    public int comboCount2;
    public int moveCount2;
    public int alphaValue;
    public int livesLeft;
    public int bonusCount;
    public int endX;
    public int dirX;
    public int dirY;
    public int animFrame;
    public int activeState[];
    public int initialStats[];
    public int fadePhase;
    public byte levelData[];
    public int branch;
    public int actionArgs[];
    public int redrawFlag;
    public int animStep;
    public byte flags2;
    public int cellInfo[];
    public short collisionMap[][];
    public byte objectFlags[];
    public byte objectData[];
    public int cellCodes[];
    public int animTable[][];
    public byte paletteB[];
    public int animTable3[];
    public short flagMask;
    public int animSequences[][];
    public int currentSound[];
    public int currentLevel;
    public int pendingSelection;
    public int animTable2[][];
    public int activeMenu[];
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
    public int actorOrder[];
    public int actorCount;
    public int drawOrder[];
    public int enemyCount;
    public short actorX[];
    public short actorY[];
    public byte actorType[];
    public byte actorState[];
    public short actorLink[];
    public byte actorTrigger[];
    public short actorAction[];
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
    public short stepTargets[];
    public short stepCosts[];
    public short stepSlots[];
    public short stepFlags[];
    public byte itemTypes[];
    public byte itemFlags[];
    public short itemValues[];
    public short stepNext[];
    public byte scriptBytes[];
    public int activeTile;
    public int pendingLevel;
    public int typeTable[][];
    public int mode;
    public int fadeColor;
    public int fadeLevel2;
    public int collideOffsetY;
    public int collideOffsetX;
    public byte blinkTable[];
    public short keyHistory[];
    public int edgeFlags;
    public int blockInput;
    public int gameState;

    private void loadLevelData(InputStream stream) {
        if (GameGuard.checks[6] != checkPaint) {
            return;
        }
        // only the entry matching playerIndex is read, the others are skipped
        byte spawnCount = readByte(stream);
        for (int i = 0; i < spawnCount; i++) {
            if (i == playerIndex) {
                playerX = readShort(stream);
                playerY = readShort(stream);
                playerDir = (byte) readShort(stream);
            } else {
                skipBytes(stream, 6);
            }
        }

        enemyCount = readByte(stream);
        enemyCount += 0x100;
        enemyCount &= 0xff;
        actorX = new short[enemyCount];
        actorY = new short[enemyCount];
        actorType = new byte[enemyCount];
        actorState = new byte[enemyCount];
        actorTrigger = new byte[enemyCount];
        actorAction = new short[enemyCount];
        actorLink = new short[enemyCount];
        actorOrder = new int[enemyCount];
        drawOrder = new int[enemyCount];

        for (int i = 0; i < enemyCount; i++) {
            actorType[i] = readByte(stream);
            actorState[i] = readByte(stream);
            actorX[i] = readShort(stream);
            actorY[i] = readShort(stream);
            actorLink[i] = readShort(stream);
            actorTrigger[i] = readByte(stream);
            actorAction[i] = readShort(stream);
        }
        itemTotal = readByte(stream);
        itemTotal += 0x100;
        itemTotal &= 0xff;
        stepTargets = new short[itemTotal];
        stepCosts = new short[itemTotal];
        stepSlots = new short[itemTotal];
        stepFlags = new short[itemTotal];
        itemTypes = new byte[itemTotal];
        itemFlags = new byte[itemTotal];
        stepNext = new short[itemTotal];
        itemValues = new short[itemTotal];
        for (int i = 0; i < itemTotal; i++) {
            stepTargets[i] = readShort(stream);
            stepCosts[i] = readShort(stream);
            stepSlots[i] = readShort(stream);
            stepFlags[i] = readShort(stream);
            itemTypes[i] = readByte(stream);
            itemFlags[i] = readByte(stream);
            itemValues[i] = readShort(stream);
            stepNext[i] = readShort(stream);
            if (itemTypes[i] == 24) {
                // conditional entry: compares the current level against the low bits of its value
                boolean passed = false;
                int value = itemValues[i] & 0x3f;
                short triggerArg = stepNext[i];
                if ((itemValues[i] & 0x8080) == 32896) {
                    passed = currentLevel >= value;
                } else if ((itemValues[i] & 0x8040) == 32832) {
                    passed = currentLevel <= value;
                } else if ((itemValues[i] & 0x8000) == 32768) {
                    passed = currentLevel == value;
                } else if ((itemValues[i] & 0x40) == 64) {
                    passed = currentLevel < value;
                } else if ((itemValues[i] & 0x80) == 128) {
                    passed = currentLevel > value;
                }
                if (passed) {
                    if (triggerArg != 0x40) {
                        continue;
                    }
                    lastTarget = itemFlags[i];
                }
                itemTypes[i] = 26;
            }
        }
        flagMask = readShort(stream);
        byte scriptLength = readByte(stream);
        scriptBytes = new byte[scriptLength];
        readBytes(stream, scriptBytes, 0, scriptLength);
    }

    private void resetPlayback() {
        if (GameGuard.checks[1] != checkStart) {
            return;
        }
        index = 0;
        redrawFlag = 1;
        activeState = initialStats;
    }

    private void startLevel2() {
        if (GameGuard.checks[6] != checkPaint) {
            return;
        }
        dirX = -1;
        dirY = 1;
        animFrame = 0;
        mode = 0;
        fadeLevel2 = 0;
        fadePhase = 3;
        if (branch == 0) {
            flags2 = 0;
            currentLevel = 0;
            animSlot = 0;
            lastTarget = 0;
            branch = 2;
        } else {
            animSlot = levelData[0];
            currentLevel = levelData[1];
        }
        index = 0;
        setStateFlags();
    }

    private int updatePhase() {
        if (GameGuard.checks[0] != checkSwap) {
            return 0;
        }
        gameState = -1;
        if (index == 1) {
            index++;
            return -1;
        }
        if (index == 2) {
            toggleInput(false);
            index++;
            return -1;
        }
        if (index == 3) {
            index++;
            return -1;
        }
        if (index == 4) {
            if (pendingSelection != -1) {
                unloadChar(pendingSelection);
                pendingSelection = -1;
            }
            index++;
            return -1;
        }
        if (index == 5) {
            freeImages();
            mode = 1;
            index = 0;
            actorX = null;
            actorY = null;
            actorType = null;
            actorState = null;
            actorTrigger = null;
            actorAction = null;
            actorLink = null;
            actorOrder = null;
            drawOrder = null;
            stepTargets = null;
            stepCosts = null;
            stepSlots = null;
            stepFlags = null;
            itemTypes = null;
            itemFlags = null;
            stepNext = null;
            itemValues = null;
            scriptBytes = null;
            return 0;
        }
        index++;
        return -1;
    }

    private int runPhaseStep() {
        if (GameGuard.checks[2] != guard2) {
            return 0;
        }
        startTime = 66L;
        activeFrames = defaultSprites;
        if (index == 0) {
            targetX = 0;
            index = 2;
            if (mode == 0) {
                targetX = 0;
                while (targetX < 13) {
                    targetX++;
                }

                if (pendingSelection != -1) {
                    unloadChar(pendingSelection);
                    pendingSelection = -1;
                }
                System.gc();
                freeImages();
                targetX = animSlot * 12;
                lastTarget = animTable3[targetX++];
                loadMap(new StringBuffer("D").append(animTable3[targetX++]), animTable3[targetX]);
                index = 1;
                clearCounters(0);
                return 1;
            }
            return 1;
        }
        if (index == 1) {
            targetX = animSlot * 12 + 3;
            if (runLoadStage(new StringBuffer("D").append(animTable3[targetX++]), animTable3[targetX++], lastTarget,
                    new StringBuffer("D").append(animTable3[targetX++]), animTable3[targetX]) == 100) {
                targetX = 0;
                index = 2;
            }
            return 1;
        }
        if (index == 2) {
            if (targetX != paletteB.length) {
                getSlotFor(paletteB[targetX++]);
            } else {
                targetX = 0;
                index = 3;
            }
            return 1;
        }
        if (index == 3) {
            if ((flagMask & 1 << targetX) != 0) {
                getSlotFor(cellInfo[targetX] >> 16);
            }
            targetX++;
            if (targetX == 13) {
                index = 4;
            }
            return 1;
        }
        if (index == 4) {
            if (mode == 0) {
                for (int i = 0; i < itemTotal; i++) {
                    if (itemTypes[i] == 24) {
                        short s = stepNext[i];
                        int slot;
                        while ((slot = readScriptByte(i)) != -1) {
                            setTileBits(s & 0xff | slot << 8, 1);
                        }
                    }
                }

            }
            if (branch == 1) {
                loadState();
            } else if (branch == 2) {
                saveState();
            }
            branch = 0;
            targetX = playerX;
            targetY = playerY;
            accelX = 0;
            accelY = 0;
            scrollToPointer(targetX, targetY);
            index = -1;
            carryActor = -1;
            activeActor = -1;
            slideX = 0;
            slideY = 0;
            fadeLevel2 = 255;
            mode = 2;
            fadeColor = fadeLevel2 << 24 | 0x1f1f1f;
            currentSound = (animSequences[animTable3[animSlot * 12 + 11]]);
            activeTile = -1;
            pendingLevel = -1;
            fallbackMove = -1;
            lastActor = -1;
            cursorSprite = -1;
            activeMenu = (animTable2[animTable3[animSlot * 12 + 7]]);
            initActors();
            pendingSelection = animTable3[animSlot * 12 + 10];
            getCharSlot(pendingSelection);
            resetInput();
            redrawFlag = 1;
            return 1;
        }
        if (index == -1) {
            gameState = animTable3[animSlot * 12 + 9];
            if (fadePhase == 3 && redrawFlag == 1) {
                char[] cs = getChar(7);
                if (mode != 3) {
                    cs = getChar(0);
                }
                if (cursorSprite == -1) {
                    showMessage(null, cs);
                } else {
                    showMessage(getChar(2), cs);
                }
                redrawFlag = 0;
            }
            collectVisibleEntries();
            if (currentLevel == 11) {
                cursorY = 21;
                cursorX = 21;
            }
            if (mode == 3) {
                computeMovement();
                moveActors();
                updateTileTriggers();
                moveStep();
                animStep = 4;
                if (mode != 3) {
                    redrawFlag = 1;
                }
            } else {
                slideX = 0;
                slideY = 0;
                animStep = 0;
                if (mode == 1) {
                    fadeLevel2 += 256;
                    if (fadeLevel2 >= 255) {
                        fadeLevel2 = 255;
                        index = 0;
                        if (pendingLevel != -1) {
                            animSlot = itemValues[pendingLevel] >> 8 & 0xff;
                            playerIndex = itemValues[pendingLevel] & 0xff;
                            pendingLevel = -1;
                        }
                        mode = 0;
                    }
                    fadeColor = fadeLevel2 << 24 | 0x1f1f1f;
                } else if (mode == 2) {
                    fadeLevel2 -= 256;
                    if (fadeLevel2 <= 0) {
                        mode = 3;
                        fadeLevel2 = 0;
                    }
                    fadeColor = fadeLevel2 << 24 | 0x1f1f1f;
                } else if (mode == 5) {
                    if ((animFrame & 1) == 0) {
                        bulletCount++;
                        if (bulletCount == 4) {
                            bulletCount = 3;
                            mode = 6;
                            targetX = nextX;
                            targetY = nextY;
                        }
                    }
                } else if (mode == 6) {
                    targetX = nextX;
                    targetY = nextY;
                    if (cameraCounter == 0) {
                        mode = 7;
                    }
                } else if (mode == 7) {
                    if ((animFrame & 1) == 0) {
                        bulletCount--;
                        if (bulletCount == -1) {
                            bulletCount = 0;
                            mode = 3;
                        }
                    }
                    playerX = nextX;
                    playerY = nextY;
                } else if (mode == 8) {
                    targetX = nextX;
                    targetY = nextY;
                    if (cameraCounter == 0) {
                        mode = 9;
                        delayState = 10;
                    }
                } else if (mode == 9) {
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
                            } else if (stepNext[lastActor] != -1) {
                                queuedAction = stepNext[lastActor];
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
                                mode = 11;
                                queuedAction = -1;
                            } else {
                                queueTileAction(fallbackMove, 1);
                            }
                        }
                    }
                } else if (mode == 11) {
                    targetX = playerX;
                    targetY = playerY;
                    if (cameraCounter == 0) {
                        mode = 3;
                    }
                } else if (mode == 4) {
                    fadeColor = 0x1f1f1f1f;
                    if (animDone == -1) {
                        return 4;
                    }
                } else if (mode == 10) {
                    slideY = 0;
                    slideX = 0;
                    if (updateTransition() == 3) {
                        if (stepNext[lastActor] != -1) {
                            queuedAction = stepNext[lastActor];
                            lastActor = -1;
                            queueTileAction(queuedAction, 1);
                        } else {
                            mode = 11;
                            lastActor = -1;
                        }
                    }
                } else if ((keysPressed & 0x10) != 0) {
                    mode = 3;
                }
                if (mode == 3) {
                    redrawFlag = 1;
                }
            }
            if (slideX > 0) {
                accelX += 16 - accelX >> 2;
                if (accelX > 16) {
                    accelX = 16;
                }
            } else if (slideX < 0) {
                accelX += -16 - accelX >> 2;
                if (accelX < -16) {
                    accelX = -16;
                }
            } else if (accelX <= 1 && accelX >= -1) {
                accelX = 0;
            } else {
                accelX = accelX + 1 >> 1;
            }
            if (slideY > 0) {
                accelY += 16 - accelY >> 2;
                if (accelY > 16) {
                    accelY = 16;
                }
            } else if (slideY < 0) {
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
            if (mode == 3 && (flags2 & 2) == 0) {
                flags2 |= 2;
                saveState2();
                comboCount2 |= 0x30000;
                cursorY = 17;
                cursorX = 17;
            }
        }
        return 1;
    }

    private void computeMovement() {
        if (GameGuard.checks[5] != guard5) {
            return;
        }
        int dir = playerDir;
        moveDx = 0;
        moveDy = 0;
        collideOffsetX = -5;
        collideOffsetY = -1;
        if ((columnOffset & 4) != 0) {// Up
            dir = 1;
            slideX = 0;
            slideY = -1;
            moveDy = -4;
        } else if ((columnOffset & 8) != 0) {// Down
            dir = 0;
            slideX = 0;
            slideY = 1;
            moveDy = 4;
            collideOffsetY = -collideOffsetY;
        }
        if ((columnOffset & 1) != 0) {// Left
            dir = 2;
            slideX = -1;
            slideY = 0;
            moveDx = -4;
        } else if ((columnOffset & 2) != 0) {// Right
            dir = 3;
            slideX = 1;
            slideY = 0;
            moveDx = 4;
            collideOffsetX = -collideOffsetX;
        }
        if (activeActor == -1) {
            playerDir = dir;
        }
        if (moveDx == 0 && moveDy == 0) {
            bulletCount = 0;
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
        if (GameGuard.checks[4] != checkAssignRing) {
            return;
        }
        playerX += moveDx2;
        playerY += moveDy2;
        if ((columnOffset & 0xf) != 0 && (animFrame & 1) == 0) {
            bulletCount++;
            if (bulletCount == 4) {
                bulletCount = 0;
            }
        }
        if (mode == 3) {
            targetX = playerX;
            targetY = playerY;
        }
    }

    private void drawPlayer() {
        if (GameGuard.checks[6] != checkPaint) {
            return;
        }
        if (currentLevel >= 10) {
            drawSprite(playerX - cameraX, playerY - cameraY, 917504 + animFrame % 4, screenGraphics);
            return;
        }
        if (mode == 5 || mode == 7) {
            drawSprite(playerX - cameraX, playerY - cameraY, activeMenu[4] + bulletCount, screenGraphics);
            return;
        }
        if (mode != 6) {
            drawSprite(playerX - cameraX, playerY - cameraY, activeMenu[playerDir] + bulletCount, screenGraphics);
        }
    }

    private void drawScene() {
        if (GameGuard.checks[6] != checkPaint) {
            return;
        }
        if (index == -1) {
            if (mode != 4 || animDone == 0) {
                dragTo(targetX, targetY);
                paintMap();
                paintObjects();
            }
            int spriteId;
            int width;
            int height;
            if (carryActor != -1) {
                spriteId = cellCodes[carryActor * 2 + 0];
                width = getSpriteWidth(spriteId);
                height = getSpriteHeight(spriteId);
                drawSprite(carryX - cameraX - (width >> 1), carryY - cameraY - (height >> 1), spriteId, screenGraphics);
                carryX += blinkTable[(flipFlag >> 1) % 4];
                carryY--;
                carryTimer--;
                if (carryTimer <= 0) {
                    carryActor = -1;
                }
                screenGraphics.setColor(184, 136, 0);
                screenGraphics.fillRect(171 - width - 3, 2, width + 6, height + 6);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(171 - width - 3, 2, width + 6 - 1, height + 6 - 1);
                drawSprite(171 - getSpriteWidth(spriteId) + getOriginX(spriteId), 5 + getOriginY(spriteId), spriteId, screenGraphics);
            }
            if ((mode == 1 || mode == 2 || mode == 4) && cursorX == 0) {
                drawScanlines(0, 0, 176, 192, fadeColor, screenGraphics);
            }
            if (mode == 4) {
                if (animDone == 0) {
                    keyHistory[6] = 0;
                    keyHistory[3] = 0;
                    keyHistory[1] = 0;
                    keyHistory[0] = 0;
                    keyHistory[4] = 176;
                    keyHistory[2] = 176;
                    keyHistory[7] = 192;
                    keyHistory[5] = 192;
                    animDone = 1;
                } else {
                    if (cursorX == 0) {
                        for (int i = 0; i < 8; i++) {
                            keyHistory[i] += (keyHistory[i + 2 & 7] - keyHistory[i]) / 10;
                        }

                    }
                }
                int diff;
                if ((diff = keyHistory[2] - keyHistory[0]) < 10) {
                    animDone = -1;
                }
                startTime = 0L;
                screenGraphics.setColor(diff & 0xff, 255 - (diff & 0xff), 0);
                screenGraphics.drawLine(keyHistory[0], keyHistory[1], keyHistory[2], keyHistory[3]);
                screenGraphics.drawLine(keyHistory[2], keyHistory[3], keyHistory[4], keyHistory[5]);
                screenGraphics.drawLine(keyHistory[4], keyHistory[5], keyHistory[6], keyHistory[7]);
                screenGraphics.drawLine(keyHistory[6], keyHistory[7], keyHistory[0], keyHistory[1]);
            }
            if (mode == 3) {
                int side = 0;
                if (playerY - cameraY > 168) {
                    side = 1;
                }
                drawStats(0, activeState, side);
            }
            if (mode == 10) {
                paintScene(screenGraphics);
                return;
            }
        } else {
            blockInput = 1;
        }
    }

    private void collectVisibleEntries() {
        if (GameGuard.checks[1] != checkStart) {
            return;
        }
        actorCount = 0;
        for (int i = 0; i < enemyCount; i++) {
            if ((actorState[i] & 2) != 0) {
                short ax = actorX[i];
                int[] types = typeTable[actorType[i]];
                int left;
                int right;
                if ((left = ax - getOriginX(types[0])) > cameraX + bufferWidth) {
                    continue;
                }
                if ((right = left + getSpriteWidth(types[0])) < cameraX) {
                    continue;
                }
                short ay = actorY[i];
                int top;
                int bottom;
                if ((top = ay - getOriginY(types[0])) > cameraY + bufferHeight) {
                    continue;
                }
                if ((bottom = top + getSpriteHeight(types[0])) < cameraY) {
                    continue;
                }
                drawOrder[actorCount] = i;
                actorOrder[actorCount++] = i;
            }
        }
    }
}
