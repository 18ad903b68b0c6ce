package game;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public long startTime;
    public long elapsedTime;
    public int flipFlag;
    public int levelIndex;
    public byte resourceVersion;
    public byte flagBits;

    public int cameraX2;
    public int cameraY2;
    public static Font smallFont;
    public static int frameCount;
    public int score2;
    public int keysPressed;
    public Random backgroundRandom;
    public byte[] tileData2;
    public int cursorX;
    public int cursorY;
    public int rowOffset;
    public byte flagsByte;
    public int comboCount2;
    public int alphaValue;
    public int livesLeft;
    public int bonusCount;
    public int[] actionArgs;
    public int actionDelay;
    public int redrawFlag;
    public byte flags2;
    public short[][] collisionMap;
    public byte[] objectFlags;
    public int[] boardCells;
    public int[] animTable3;
    public int[] currentSound;
    public int currentLevel;
    public int[] activeMenu;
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
    public int targetX;
    public int targetY;
    public int nextX;
    public int nextY;
    public int[] actorOrder;
    public int actorCount;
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

    public int[][] typeTable;
    public int mode;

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

    // Each routine below only runs while its value matches the guard table.
    public static int checkSwap = 23591;
    public static int checkStart = 25562;
    public static int checkAssignRing = 48712;
    public static int checkPaint = 21514;
    public static int checkUpdate = 12097;

    private void moveActors() {
        if (checkUpdate != GameGuard.checkValues[7]) {
            return;
        }
        int prevActive = activeActor;
        int obj_x = 0;
        int obj_y = 0;
        int tmp_yw = 0;
        int hitResult = 0;

        int prevCursor = cursorSprite;
        animDone = -1;
        queuedAction = -1;
        cursorSprite = -1;
        int avatarType = activeMenu[playerDir];
        boxRect[0] = playerX - getOriginX(avatarType);
        boxRect[1] = playerY - getOriginY(avatarType);
        boxRect[2] = getSpriteWidth(avatarType);
        boxRect[3] = getSpriteHeight(avatarType);
        cursorRect[0] = playerX - 5;
        cursorRect[1] = playerY - 1;
        cursorRect[2] = 10;
        cursorRect[3] = 2;
        hitWidth[0] = playerX - 10;
        hitWidth[1] = playerY - 6;
        hitWidth[2] = 20;
        hitWidth[3] = 12;

        for (int index = 0; index < actorCount; index++) {
            int i = actorOrder[index];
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
                if (activeActor != i) {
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

            int interW = intersects(hitWidth, 0, 0, bodyRect);
            if ((fixed & 0x50 | state & 0x800) != 0) {
                tmp_yw = 0;
                obj_x = inRange(playerX, playerX, bodyRect[0], bodyRect[0] + bodyRect[2]);
                obj_y = inRange(playerY, playerY, bodyRect[1], bodyRect[1] + bodyRect[3]);
                if (slideX != 0 && obj_y != 0) {
                    tmp_yw = (playerX - centerX) * slideX;
                }
                if (slideY != 0 && obj_x != 0) {
                    tmp_yw = (playerY - centerY) * slideY;
                }
            }

            if (animDone == -1 && activeActor == -1 || (fixed & 0x4008) != 0) {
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
                            if ((k2 = actorOrder[k]) != i) {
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
                        if (boardCells[cursorSprite] == 0) {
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
                            actionArgs[0] = ((actorLink[i] >> 0) & 0xF) - 1;
                            actionArgs[1] = ((actorLink[i] >> 4) & 0xF) - 1;
                            actionArgs[2] = ((actorLink[i] >> 8) & 0xF) - 1;
                            actionArgs[3] = -1;
                            actionArgs[4] = -1;
                            actionArgs[5] = -1;
                            actionDelay = animTable3[animSlot * 12 + 8];
                            mode = 4;
                            actorLink[i] |= 0xFFF;
                            animDone = 0;
                            carryActor = -1;
                            moveDy2 = 0;
                            moveDx2 = 0;
                            return;
                        }
                        animDone = i;
                        if ((fixed & 0x2000) != 0) {
                            mode = 5;
                            bulletCount = 0;
                            nextX = actorX[actorLink[i]] + (bodyRect[2] >> 1);
                            nextY = actorY[actorLink[i]] + (bodyRect[3] >> 1);
                            return;
                        }
                        if (cursorSprite != -1 && (cursorSprite & 0x8000) != 0) {
                            consumeItem(cursorSprite & 0xFF);
                        }
                        if ((fixed & 0x4000) != 0 && (actorLink[i] & 0x1000) != 0) {
                            fixed = -1 - 0x1000;
                        }
                        if ((fixed & 0x1000) != 0) {
                            actorState[i] ^= 0x2;
                        }
                        if (resolveItem(actorTrigger[i]) != -1) {
                            carryActor = resolveItem(actorTrigger[i]);
                            carryX = centerX;
                            carryY = bodyRect[1];
                            carryTimer = 45;
                            actorTrigger[i] = -1;
                            collectItem(carryActor);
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

            if (activeActor == -1 && hitResult == 0 && (state & 0x400) != 0 && interW != 0 && tmp_yw < 0) {
                cursorSprite = 2031668;
                if ((keysPressed & 0x2010) != 0) {
                    activeActor = i;
                }
            }
        }

        if (activeActor == prevActive && activeActor != -1) {
            cursorSprite = 2031669;
            int[] type;
            int spriteType = (type = typeTable[actorType[activeActor]])[0];
            computeSpriteBox(hitValue, hitOwner, spriteType, actorX[activeActor], actorY[activeActor]);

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
                if ((k2 = actorOrder[k]) != activeActor) {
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

            actorX[activeActor] += moveDx2;
            actorY[activeActor] += moveDy2;
            if ((keysPressed & 0x2010) != 0) {
                activeActor = -1;
            }
        }
        if (prevCursor != cursorSprite) {
            redrawFlag = 1;
        }
    }

    private void updateTileTriggers() {
        if (checkPaint != GameGuard.checkValues[6]) {
            return;
        }
        if (activeTile != -1) {
            if ((itemFlags[activeTile] & 0x1) != 0) {
                hitTimer[0] = stepTargets[activeTile];
                hitTimer[1] = stepCosts[activeTile];
                hitTimer[2] = stepSlots[activeTile];
                hitTimer[3] = stepFlags[activeTile];
                if (intersects(cursorRect, 0, 0, hitTimer) != 0)
                    return;
            }
            activeTile = -1;
        }
        for (int index = 0; index < itemTotal && activeTile == -1; index++) {
            if ((itemTypes[index] & 0x1) != 0 && (itemFlags[index] & 0x1) != 0) {
                hitTimer[0] = stepTargets[index];
                hitTimer[1] = stepCosts[index];
                hitTimer[2] = stepSlots[index];
                hitTimer[3] = stepFlags[index];
                if (intersects(cursorRect, 0, 0, hitTimer) != 0) {
                    activeTile = index;
                    runTileOpcode(index << 0x8, 1);
                }
            }
        }
    }

    private void queueTileAction(int tileAction, int actionArg) {
        if (checkUpdate != GameGuard.checkValues[7]) {
            return;
        }
        if ((tileAction & 0x80) == 0) {
            int actorIndex = (int) (((tileAction >> 8) & 0xFF));
            int[] type;
            int spriteType = (type = typeTable[actorType[actorIndex]])[0];
            short x = actorX[actorIndex];
            short y = actorY[actorIndex];
            computeSpriteBox(hitFlag, hitFlag, spriteType, x, y);
            nextX = x + (hitFlag[2] >> 1);
            targetX = nextX;
            nextY = y + (hitFlag[3] >> 1);
            targetY = nextY;
            if ((tileAction & 0x20) != 0) {
                mode = 0x5;
                bulletCount = 0;
            } else {
                mode = 0x8;
                queuedAction = tileAction;
                queuedArg = actionArg;
            }
        } else {
            runTileOpcode(tileAction, actionArg);
        }
    }

    private void setTileBits(int tile, int arg) {
        if (checkStart != GameGuard.checkValues[1]) {
            return;
        }
        int actorIndex = (int) (((tile >> 8) & 0xFF));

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
        if (checkSwap != GameGuard.checkValues[0]) {
            return 0;
        }
        int actorIndex = (int) (((tileAction >> 8) & 0xFF));
        int opcode = (itemTypes[actorIndex] + 0x100) & 0xFF;

        if ((itemFlags[actorIndex] & 0x1) == 0) {
            return -1;
        }

        if ((int) ((fallbackMove >> 8) & 0xFF) == actorIndex) {
            fallbackMove = -1;
        }

        if ((itemFlags[actorIndex] & 0x4) != 0) {
            itemFlags[actorIndex] &= 0xFF - 0x1;
        }

        int tmp;
        if (opcode == 0xA) {
            lastActor = actorIndex;
            stepSlots[actorIndex] &= 0xFF;
            if ((tmp = readScriptByte(actorIndex)) != -1) {
                queueTileAction((tmp << 8) | (tileAction & ~0x80 & 0xFF), actionArg);
            }
        } else if (opcode == 0x15) {
            int flag = 0;
            int arg = itemValues[actorIndex];
            int argu = arg & 0x3F;
            int jmp = stepNext[actorIndex];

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
            int arg = itemValues[actorIndex];
            if (currentLevel < arg) {
                currentLevel = arg;
            }
            if (stepNext[actorIndex] != -1) {
                queueTileAction(stepNext[actorIndex], 1);
            } else {
                mode = 0x3;
            }
        } else if (opcode == 0x1) {
            itemFlags[actorIndex] &= 0xFF - 0x1;
            queueTileAction(stepNext[actorIndex], actionArg);
        } else if (opcode == 0x3) {
            if ((itemFlags[actorIndex] & 0x1) != 0) {
                if (actionArg != 0) {
                    itemValues[actorIndex]--;
                } else {
                    itemValues[actorIndex]++;
                }
                if (itemValues[actorIndex] == 0) {
                    itemFlags[actorIndex] &= 0xFF - 0x1;
                    queueTileAction(stepNext[actorIndex], actionArg);
                }
            }
        } else if (opcode == 0x7) {
            cursorSprite = 2031671;
            if ((keysPressed & 0x2010) != 0) {
                mode = 0x1;
                cursorY = 13;
                cursorX = 13;
                alphaValue = 24;
                comboCount2 = 11;
                rowOffset = 0;
                pendingLevel = actorIndex;
            }
            activeTile = -1;
        } else if (opcode == 0x9) {
            int soundIndex = itemValues[actorIndex] & 0xFF;
            int target;
            if ((target = (int) ((itemValues[actorIndex] >> 8) & 0xFF)) == 0xFF) {
                nextX = playerX;
                targetX = nextX;
                nextY = playerY;
                targetY = nextY;
                mode = 0x8;
            } else {
                queueTileAction((target << 0x8), 1);
            }
            mode = 0xA;
            int arg = soundIndex << 1;
            resetAnimation(currentSound[arg], currentSound[arg + 1]);
            lastActor = actorIndex;
        } else if (opcode == 0xC) {
            if (actionArg == 1) {
                hitExtra[0] = (int) ((stepTargets[actorIndex] >> 0x8) & 0xFF);
                hitExtra[1] = (int) (stepTargets[actorIndex] & 0xFF);
                hitExtra[2] = (int) ((stepCosts[actorIndex] >> 0x8) & 0xFF);
                hitExtra[3] = (int) (stepCosts[actorIndex] & 0xFF);

                if (hitExtra[itemValues[actorIndex]] == (tileAction & 0xFF)) {
                    itemValues[actorIndex]++;
                    if (itemValues[actorIndex] == 4 || hitExtra[itemValues[actorIndex]] == 0xFF) {
                        queueTileAction(stepNext[actorIndex], 1);
                        itemValues[actorIndex] = 0;
                        itemFlags[actorIndex] &= 0xFF - 0x1;
                    }
                } else {
                    itemValues[actorIndex] = 0;
                    if (hitExtra[itemValues[actorIndex]] == (tileAction & 0xFF))
                        itemValues[actorIndex]++;
                }
            }
        } else if (opcode == 0xE) {
            hitExtra[0] = (int) ((stepTargets[actorIndex] >> 0x8) & 0xFF);
            hitExtra[1] = (int) (stepTargets[actorIndex] & 0xFF);
            hitExtra[2] = (int) ((stepCosts[actorIndex] >> 0x8) & 0xFF);
            hitExtra[3] = (int) (stepCosts[actorIndex] & 0xFF);

            int arg = (int) ((itemValues[actorIndex] >> 0x8) & 0xFF);
            int argl = (int) (itemValues[actorIndex] & 0xFF);

            boolean bool = true;
            for (int m = 0; m < 4 && hitExtra[m] != 0xFF; m++, arg >>= 1) {
                if ((actorState[hitExtra[m]] & 0x1) != (arg & 0x1) * 1) {
                    bool = false;
                    break;
                }
            }

            int inv = -1;
            if (bool) {
                if ((itemValues[actorIndex] & 0x8000) == 0x0) {
                    inv = 1;
                }
                itemValues[actorIndex] |= 0x8000;
            } else {
                if ((itemValues[actorIndex] & 0x8000) != 0x0) {
                    inv = 0;
                }
                itemValues[actorIndex] &= 0x7FFF;
            }

            int jmp = -1;
            if (argl != 0xFF) {
                jmp = ((argl << 0x8) | 0x80 | 0x4);
            }
            if (inv != -1) {
                fallbackMove = jmp;
                queueTileAction(stepNext[actorIndex], inv);
            } else if (jmp != -1) {
                queueTileAction(jmp, 1);
            }
        } else if (opcode == 0x10) {
            hitExtra[0] = (int) ((stepTargets[actorIndex] >> 0x8) & 0xFF);
            hitExtra[1] = (int) (stepTargets[actorIndex] & 0xFF);
            hitExtra[2] = (int) ((stepCosts[actorIndex] >> 0x8) & 0xFF);
            hitExtra[3] = (int) (stepCosts[actorIndex] & 0xFF);

            hitExtra[4] = (int) ((stepSlots[actorIndex] >> 0x8) & 0xFF);
            hitExtra[5] = (int) (stepSlots[actorIndex] & 0xFF);

            hitExtra[6] = (int) ((stepFlags[actorIndex] >> 0x8) & 0xFF);
            hitExtra[7] = (int) (stepFlags[actorIndex] & 0xFF);

            int arg = (tileAction & ~0x80);

            if (actionArg == 1) {
                itemValues[actorIndex] |= (arg & 0xFF);
            } else {
                itemValues[actorIndex] &= ~(arg & 0xFF);
            }

            for (int m = 0; m < 8 && hitExtra[m] != 0xFF; m++) {
                int m2 = 0;
                if (m == itemValues[actorIndex]) {
                    m2 = 1;
                }
                setTileBits((int) (hitExtra[m] << 0x8) | (stepNext[actorIndex] & 0xFF), m2);
            }
        } else if (opcode == 0x12) {
            if ((itemFlags[actorIndex] & 0x4) == 0) {
                nextX = stepTargets[actorIndex] * 0x10 * 0x4 + ((stepSlots[actorIndex] * 0x10 * 0x4) >> 1);
                targetX = nextX;
                nextY = stepCosts[actorIndex] * 0x10 * 0x4 + ((stepFlags[actorIndex] * 0x10 * 0x4) >> 1);
                targetY = nextY;

                mode = 0x8;
                queuedAction = -1;
                lastActor = -1;
                fallbackMove = ((actorIndex << 0x8) | 0x80);
                itemFlags[actorIndex] |= 0x1;
                itemFlags[actorIndex] |= 0x4;
            } else {
                copyMapRegion((int) ((itemValues[actorIndex] >> 0x8) & 0xFF),
                        (int) (itemValues[actorIndex] & 0xFF),
                        stepTargets[actorIndex], stepCosts[actorIndex],
                        stepSlots[actorIndex], stepFlags[actorIndex]);
                if (stepNext[actorIndex] != -1) {
                    queueTileAction(stepNext[actorIndex], 1);
                } else {
                    delayState = 0x5;
                }
            }
        }

        return actorIndex;
    }

    // The high byte of the slot is a read cursor added to the base in the low byte.
    private int readScriptByte(int tile) {
        if (checkAssignRing != GameGuard.checkValues[4]) {
            return 0;
        }
        int spb = (stepSlots[tile] >> 8) + (stepSlots[tile] & 0xFF);
        byte b = scriptBytes[spb];
        stepSlots[tile] += 0x100;
        return b;
    }

}
