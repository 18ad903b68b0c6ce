package game;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    // scale
    private static final int SCALE_8 = 0x8;

    // animId
    private static final int ANIM_BOSS_REDSMILEY = 5;
    private static final int ANIM_HIDDEN_LEVELUP = 16;

    public long lastFrameTime;
    public long lastUpdateTime;

    // canvas
    public Graphics screenGraphics;
    public Graphics backGraphics;

    public int chunkCount;
    public Player[] sounds;

    public static int globalState;
    public int keyState;
    public int[] levelData;

    public Random gameRandom;
    public int[] scoreTable;
    public int menuIndex;
    public int menuOffset;
    public byte[] resourceData;
    public byte loadState;
    public int[] activeState;
    public int[] initialStats;
    public int[] actionArgs;
    public int actionDelay;
    public int redrawFlag;
    public byte soundState;
    public int collectedMask;
    public int[] spriteIds;
    public short[][] collisionMap;
    public byte[] spriteData;
    public int[] boardCells;
    public int[] cellScores;
    public int flags;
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
    public int highlightIndex;
    public int[] lockTimers = {-1, -1, -1, -1, -1, -1};
    public int blinkCounter;
    public int currentSlot;
    public int cellTotal;
    public int activeCount;
    public int playState;
    public int[][] animTable;
    public int[][] gridLinks;
    public int[] columnX = {44, 88, 132};
    public int[] rowY = {48, 99, 150};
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
    public int frameCount;
    public int gameState;

    public static int checkSwap = 23591; // swapSlot
    public static int checkStart = 25562; // startLevel

    private void startLevel() {
    	if (checkStart != unnamed.GameGuard.codes[1]) return ;
        frameCounter = 0;

        if ((flags & 0x10) != 0) {
            // Reset all hidden parameters to starting positions
            score = 0;
            comboMeter = initialStats[17];
            cellTotal = 0;
            activeCount = 6;
            killCount = 0;
            attackFlag = 0;
            moveFlag = 0;
            hitFlag2 = 0;
            moveFlag2 = 0;
            lastFrameTime2 = System.currentTimeMillis();

            for (int i = 0; i < 6; i++) gridLinks[i] = null;
            flags = 0;

            // Mark every slot as empty
            for (int i = 0; i < 6; i++) {
                animTable[i][1] = 10;
            }

            for (int k = 0; k < 6; k++) {
                if (actionArgs[k] == -1) continue;
                initSlot(actionArgs[k], k);
                if (actionArgs[k] != 13) cellTotal++;
                collectedMask |= 1 << actionArgs[k];
            }

            saveState2();
            playState = 0;
            computeScore();
            System.arraycopy(initialStats, 0, cellScores, 0, 18);
            seed = (int) lastFrameTime2;

            backgroundIndex = actionDelay;
            getSlotFor(backgroundIndex);
            backgroundIndex <<= 0x10;

            bonusCount2 = 0;
            penalty = boardCells[5];
            comboCount3 = 0;
            lives = 0;
            attempts = 0;
            hitCount2 = 0;
            misses = 0;
            halvingFlag = 0;
            kills = 0;
        } else flags |= 0x4;

        activeState = cellScores;
        gameState = 2;
        redrawFlag = 1;
    }

    private int assignSlot(int[] slot) {
    	if (checkAssign != unnamed.GameGuard.codes[3]) return 0;
        int iterations;
        int index = 0;

		iterations = 0;
        do {
            if (++iterations > 60) {
                index = -1;
                break;
            }
            index = Math.abs(gameRandom.nextInt() % 6);
        } while (gridLinks[index] != null);

        if (index == -1) return slot[9]; // Don't change position
        gridLinks[index] = slot;
        return index;
    }
    
    public static int checkAssign = 22717; // assignSlot
    
    public static int checkAssignRing = 48712; // assignSlotFromRing

    private int assignSlotFromRing(int[] slot) {
    	if (checkAssignRing != unnamed.GameGuard.codes[4]) return 0;
        byte[] ring = {0, 1, 2, 5, 4, 3};
        int index;

        index = slot[9];

        int loc = -1;
        do
            loc++;
        while (index != ring[loc]);

        do {
            if (++loc > 5) loc = 0;
        } while (gridLinks[ring[loc]] != null);

        gridLinks[ring[loc]] = slot;
        return ring[loc];
    }

    private void swapSlot(int[] slot, int index) {
    	if (checkSwap != unnamed.GameGuard.codes[0]) return ;
        int oldIndex;
        int[] swapSlot;

        oldIndex = slot[9];

        swapSlot = slot;
        for (int i = 0; i < activeCount; i++) {
            if (animTable[i][9] == index) {
                swapSlot = animTable[i];
            }
        }

        gridLinks[index] = slot;
        gridLinks[oldIndex] = swapSlot;

        slot[9] = index;
        swapSlot[9] = oldIndex;
    }

    private void initSlot(int kind, int slot) {
    	if (checkPaint != unnamed.GameGuard.codes[6]) return ;
        int[] arr = animTable[slot];
        short[] stats = collisionMap[kind];
        arr[0] = kind;

        if (kind == 14 || kind == 15) arr[1] = 1;
        else arr[1] = 0;

        arr[2] = stats[0];
        arr[3] = stats[2];
        arr[4] = stats[3];
        arr[5] = stats[1];
        arr[6] = stats[4];

        if (kind == 14 || kind == 15) {
            arr[8] = stats[5];
            arr[7] = (int) lastFrameTime2;
        } else arr[8] = 0;

        arr[9] = assignSlot(arr);
        arr[12] = 0;

        if (kind == 14 || kind == 15) {
            arr[13] = currentSlot;
        } else arr[13] = -1;

        arr[10] = 0;
        arr[11] = 0;
    }
    
    public static int checkPaint = 21514; // initSlot, paintUnit
    
    public static int checkUpdate = 12097; // updateUnits

    private void updateUnits() {
    	if (checkUpdate != unnamed.GameGuard.codes[7]) return ;
        int i;
        for (i = activeCount - 1; i >= 0; i--) {
            currentSlot = i;
            int[] slot = animTable[i];

            if (slot == null) continue;

            int state = slot[1];
            int updated = 0;
            long timeElapsed;
            int changePos = 0;
            int swapIndex;
            int swapTarget = 0;

            timeElapsed = (int) lastFrameTime2 - slot[7];
            short[] progs = collisionMap[slot[0]];
            int nextstate = 0;
            // Range of the random amount taken off the next delay
            short randomRange = 0;

            if (state == 0) {
                slot[8]++;
                
                if (slot[8] == 8) {
                    nextstate = progs[5];
                    randomRange = progs[6];
                    updated = 1;
                    state = 1;
                }
            } else if (state == 5 || state == 6) {
            	
                if (slot[0] == 12 || slot[0] == 9) {
                    for (int j = 0; j < activeCount; j++) {
                        if (animTable[j][13] == i && animTable[j][1] != 10) {
                            animTable[j][1] = 10;
                            gridLinks[animTable[j][9]] = null;
                        }
                    }
                }

                if (slot[0] == 15 && animTable[slot[13]][1] != 5) {
                    animTable[slot[13]][1] = 2;

                    attackFlag = 1;
                    damage += animTable[slot[13]][5];
                    misses++;
                }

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

                if (slot[11] != 0) {
                    slot[10] = slot[11];
                    slot[11] = 0;
                }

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
                        comboCount3 = 0;
                    }

                    nextstate = 1000;
                    randomRange = 1;
                    updated = 1;
                    state = 9;
                    slot[10] = (frameCounter & 1);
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

                timeElapsed2 = lastFrameTime2 - effectStart;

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
                        highlightIndex = -8;
                    }

                    state = 6;
                    slot[10] = cellScores[8];
                    highlightIndex++;
                    hitCount2++;
                    comboCount3++;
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
                            for (int j = 0; j < activeCount; j++) {
                                if (animTable[j][1] != 10 && animTable[j][0] == 16) {
                                    flag = true;
                                    swapTarget = animTable[j][9];
                                    swapIndex = 3;
                                    animTable[j][1] = 10;
                                    slot[10] = progs[0] >> 1;
                                    slot[2] += slot[10];
                                    if (slot[2] >= progs[0]) slot[2] = progs[0];
                                }
                            }
                            if (!flag) {
                                if (Math.abs(gameRandom.nextInt() % 3) == 0) {
                                    flag = false;
                                    for (int j = 0; j < activeCount; j++) {
                                        if (animTable[j][1] != 10 && animTable[j][0] == 16) {
                                            flag = true;
                                        }
                                    }
                                    for (int j = 0; j < activeCount; j++) {
                                        if (animTable[j][1] == 10 && !flag) {
                                            initSlot(ANIM_HIDDEN_LEVELUP, j);
                                            flag = true;
                                            swapIndex = 0;
                                        }
                                    }
                                }
                            }
                        }

                        if (slot[0] == 5) {
                            boolean repair = false;
                            for (int j = 0; j < activeCount; j++) {
                                if (animTable[j][1] != 10 && animTable[j][0] == 16) {
                                    repair = true;
                                    swapTarget = animTable[j][9];
                                    swapIndex = 3;
                                    animTable[j][1] = 10;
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
                            highlightIndex--;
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
                            highlightIndex--;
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
                            highlightIndex--;
                            misses++;
                        }
                    }
                }
            } else if (state == 9) {
                if (timeElapsed >= slot[8]) {
                    if (slot[0] != 13 && slot[0] != 14 && slot[0] != 15
                            && slot[0] != 16) {
                        playState++;
                        killCount += progs[14];
                        kills++;
                    }

                    state = 10;

                    if (slot[0] != 2 && slot[0] != 13) {
                        gridLinks[slot[9]] = null;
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
                            gridLinks[slot[9]] = null;

                            initSlot(2, i);
                            state = 0;
                            playState--;

                        } else {
                            nextstate = progs[5];
                            randomRange = progs[6];
                            updated = 1;
                        }
                    }
                } else if (slot[0] == 13) {
                    gridLinks[slot[9]] = null;

                    initSlot(3, i);
                    state = 0;
                    cellTotal++;

                }
            }

            if (changePos == 1) {
                int recentIdx = slot[9];
                slot[9] = assignSlot(slot);
                state = 1;

                if (recentIdx != slot[9]) {
                    // Clear the old grid cell
                    gridLinks[recentIdx] = null;
                }

                if (slot[0] == 10) {
                    slot[12]++;
                    if (slot[12] > 3) nextstate = progs[5] >> 2;
                    if (slot[12] > 9) slot[12] = 0;
                }
                if (slot[0] == 11 && slot[12] != 0) {
                    if (slot[12] == 1) {
                        slot[12]++;

                        for (int j = 0; j < activeCount; j++) {
                            if (animTable[j][1] == 10 && cellTotal < 3) {
                                initSlot(ANIM_BOSS_REDSMILEY, j);
                                cellTotal++;
                            }
                        }
                    } else if (slot[12] < 4) {
                        slot[12]++;
                    } else if (slot[12] == 4) {
                        slot[12]++;

                        for (int j = 0; j < activeCount; j++) {
                            if (animTable[j][1] != 10) {
                                if (animTable[j][0] == 5) {
                                    animTable[j][1] = 10;
                                    gridLinks[animTable[j][9]] = null;

                                    cellTotal--;
                                }
                            }
                        }
                    } else if (slot[12] != 5) {
                        if (slot[12] == 6) {
                            slot[12]++;

                            for (int j = 0; j < activeCount; j++) {
                                if (animTable[j][1] == 10 && cellTotal < 3) {
                                    initSlot(ANIM_BOSS_REDSMILEY, j);
                                    cellTotal++;
                                }
                            }
                        } else if (slot[12] < 9) {
                            slot[12]++;
                        } else if (slot[12] == 9) {
                            slot[12]++;

                            for (int j = 0; j < activeCount; j++) {
                                if (animTable[j][1] != 10) {
                                    if (animTable[j][0] == 5) {
                                        animTable[j][1] = 10;
                                        gridLinks[animTable[j][9]] = null;

                                        cellTotal--;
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
                    for (int j = 0; j < activeCount; j++) {
                        if (animTable[j][13] == i && animTable[j][1] != 10) count++;

                        if (animTable[j][1] == 10) free = j;
                    }
                    if (count != 3) {
                        if (free != -1) {
                            if (slot[0] == 9 && count == 0) initSlot(14, free);

                            if (slot[0] == 12) {
                                for (int j = 0; j < activeCount; j++) {
                                    if (animTable[j][1] == 10 && count < slot[12]) {
                                        initSlot(15, j);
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
                slot[9] = assignSlotFromRing(slot);

                state = 1;
                // Clear the old grid cell
                gridLinks[recentIdx] = null;

            }
            if (changePos == 3) {
                int recentIdx = slot[9];
                swapSlot(slot, swapTarget);
                state = 13;
                // Clear the old grid cell
                gridLinks[recentIdx] = null;
            }

            if (updated == 1) {
                slot[7] = (int) lastFrameTime2;
                slot[8] = nextstate - Math.abs(gameRandom.nextInt() % randomRange);
            }

            slot[1] = state;
        }
    }

    private void paintUnit(int[] slot) {
    	if (checkPaint != unnamed.GameGuard.codes[6]) return ;
    	
        int kind = 0, recentIdx = 0, draw = 0, xoff = 0, state = 0,
                k = 0;
        
        int sx = 0, sy = 0;
        long timeElapsed = 0;

        if ((state = slot[1]) == 11) {
            // Blinking: skip every other frame
            if ((frameCounter & 1) == 0) return;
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

            xoff = ((frameCounter >> 2) + recentIdx) % 4;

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
                    drawSpriteClipped(sx - (getSpriteWidth(spriteIds[kind]) >> 2) + k, sy,
                            spriteIds[kind], screenGraphics, backGraphics, 0, 0,
                            getSpriteWidth(spriteIds[kind]),
                            getSpriteHeight(spriteIds[kind]) >> 1);
                    drawSpriteClipped(sx + (getSpriteWidth(spriteIds[kind]) >> 2) - k, sy
                                    + (getSpriteHeight(spriteIds[kind]) >> 1),
                            spriteIds[kind], screenGraphics, backGraphics, 0, getSpriteHeight(spriteIds[kind]) >> 1,
                            getSpriteWidth(spriteIds[kind]),
                            getSpriteHeight(spriteIds[kind]) >> 1);
                } else {
                    drawSpriteClipped(sx, sy - (getSpriteHeight(spriteIds[kind]) >> 2) + k,
                            spriteIds[kind], screenGraphics, backGraphics, 0, 0,
                            getSpriteWidth(spriteIds[kind]) >> 1,
                            getSpriteHeight(spriteIds[kind]));
                    drawSpriteClipped(sx + (getSpriteWidth(spriteIds[kind]) >> 1), sy
                                    + (getSpriteHeight(spriteIds[kind]) >> 2) - k,
                            spriteIds[kind], screenGraphics, backGraphics, getSpriteWidth(spriteIds[kind]) >> 1, 0,
                            getSpriteWidth(spriteIds[kind]) >> 1,
                            getSpriteHeight(spriteIds[kind]));
                }
            }
            if (state == 7 || state == 6 || state == 0 || slot[0] == 16)
                xoff = 0; // Show only the first frame

            if (slot[12] == 20) {
                draw = 0;
            }

            if (draw != 0) drawSprite(sx, sy, spriteIds[kind] + xoff, screenGraphics);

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
            short[] progs = collisionMap[slot[0]];
            hp = slot[2];
            maxhp = progs[0];

            hp *= 30;
            hp /= maxhp;

            if (slot[0] != 13 && slot[0] != 16 && slot[12] != 20) {
                if (state != 9) {
                    if (hp == 0) hp = 1;

                    if (slot[0] != 14 && slot[0] != 15) {
                        screenGraphics.setColor(0xFF0000);
                        screenGraphics.fillRect((int) (sx + 1), (int) (sy + 1), (int) hp, 4);
                    }
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect((int) sx, (int) (sy), 32, 4);
                }

                if (state == 1) {
                    int dy = sy + 4;
                    int wdth;

                    timeElapsed = lastFrameTime2 - slot[7];
                    wdth = ((int) timeElapsed) * 32;
                    wdth = wdth / slot[8];

                    if (wdth < 0) wdth = 0;

                    if (slot[0] != 14 && slot[0] != 15) {
                        screenGraphics.setColor(0xFFFF00);
                        screenGraphics.fillRect((int) sx, (int) dy, (int) wdth, 4);
                    }
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect((int) sx, (int) dy, 32, 4);
                }
            }
        }
    }
}
