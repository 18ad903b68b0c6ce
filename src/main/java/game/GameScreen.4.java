package game;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public long lastFrameTime;
    public char[] rightSoftKey;
    public int frameCounter;
    public Graphics graphics;
    public Graphics maskGraphics;
    public int screenWidth;
    public int screenHeight;
    public int optionToggle;
    public int soundVolume;
    public Player[] players;
    public int currentTrack;
    public static Font font;
    public static int fontHeight;
    public static int fontBaseline;
    public static int charWidth;
    public static char[] textBuffer;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public int[] tileMap;
    public int mapWidth;
    public int mapHeight;
    public int keysPressed;
    public int keysHeld;
    public int keysReleased;
    public int[] activeKeyMap;
    public Random random;
    public Random shakeRandom;
    public int[] menuKeyMap;
    public int[] fieldKeyMap;
    public int[] battleKeyMap;
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int playerX;
    public int playerY;
    public int playerDirection;
    public int walkFrame;
    public int walkTimer;
    public int encounterTimer;
    public byte[] mapData;
    public int mapColumns;
    public int mapRows;
    public int mapLayer;
    public int popupState;
    public int popupKind;
    public int popupStep;
    public byte mapFlags;
    public int popupMessage;
    public int popupTimer;
    public int popupImage;
    public int[] enemyStats;
    public int phase;
    public int nextPhase;
    public int blinkCounter;
    public int[] stats;
    public int[] savedStats;
    public int menuSelection;
    public int menuMask;
    public int menuOpen;
    public int dialogHeight;
    public int dialogPhase;
    public int dialogImage;
    public int dialogText;
    public int dialogScroll;
    public int dialogNextScroll;
    public int itemUseSelection;
    public byte[] saveBuffer;
    public int[] eventFlags;
    public int softKeysDirty;
    public int viewOption;
    public int menuExtraFlags;
    public byte hintFlags;
    public int[] levelTable;
    public int[] itemCounts;
    public int[] itemTable;
    public int[] battleStats;
    public int stateFlags;
    public int[][] spriteTables;
    public int mapMode;
    public int areaId;
    public int gold;
    public int experience;
    public int stageId;
    public int actorCount;
    public short[] actorX;
    public short[] actorY;
    public byte[] actorTypes;
    public byte[] actorStates;
    public short[] actorValues;
    public byte[] actorFlags;
    public int tileObjectCount;
    public byte[] tileObjectTypes;
    public byte[] tileObjectFlags;
    public short[] tileObjectValues;
    public int[][] actorTypeTable;
    public int quitRequested;
    public int inputBlocked;
    // Integrity values; each method returns early when its value differs from GameGuard's.
    public static int guardKey0 = 23591;
    public static int guardKey2 = 640;
    public static int guardKey3 = 22717;
    public static int guardKey4 = 48712;
    public static int guardKey5 = 39696;
    public static int guardKey6 = 21514;
    public static int guardKey7 = 12097;

    private void initPlayerStats(int level) {
        if (guardKey7 != GameGuard.guardValues[7]) {
            return;
        }
        savedStats[0] = level;
        int row = level * 3;
        savedStats[3] = battleStats[3] = levelTable[row + 1];
        savedStats[4] = levelTable[row + 1];
        savedStats[5] = battleStats[5] = levelTable[row + 2];
        savedStats[6] = levelTable[row + 2];
        savedStats[1] = 0;
        savedStats[2] = levelTable[row + 0];
    }

    // Draws a number digit by digit; flag 1 shakes the digits, flag 2 prefixes a plus sign.
    private int drawNumber(int x, int y, int value, int flags) {
        if (guardKey7 != GameGuard.guardValues[7]) {
            return 0;
        }
        int unused = 0;
        int jitter = 0;
        if ((flags & 1) != 0) {
            jitter = shakeRandom.nextInt() % 2;
        }
        if (value < 0) {
            drawSprite(x + jitter, y - jitter, 1966080, graphics);
            x += 5;
            value = -value;
        } else if ((flags & 2) != 0 && value > 0) {
            drawSprite(x + jitter, y - jitter, 1966081, graphics);
            x += 8;
        }
        int rest = value;
        for (int divisor = 10000; divisor > 0; divisor /= 10) {
            int digit = rest / divisor;
            rest %= divisor;
            if (value >= divisor || divisor == 1 && value == 0) {
                drawSprite(x + jitter, y - jitter, 1966082 + digit, graphics);
                x += 9;
            }
            jitter = -jitter;
        }
        return x;
    }

    // Draws a framed box centred on the given area, rounded up to 8-pixel tiles; returns the y below it.
    private int drawBox(int x, int y, int width, int height) {
        if (guardKey2 != GameGuard.guardValues[2]) {
            return 0;
        }
        int innerWidth = width;
        width += 7;
        int columns;
        int boxWidth = (columns = width / 8) * 8;
        int innerHeight = height;
        height += 7;
        int rows;
        int boxHeight = (rows = height / 8) * 8;
        int left = x - (boxWidth - innerWidth >> 1);
        int top = y - (boxHeight - innerHeight >> 1);
        graphics.setColor(184, 136, 0);
        graphics.fillRect(left, top, boxWidth, boxHeight);
        int dx;
        for (dx = 0; dx < boxWidth; dx += 8) {
            drawSprite(left + dx, top, 2162691, graphics);
            drawSprite(left + dx, top + boxHeight, 2162692, graphics);
        }
        int dy;
        for (dy = 0; dy < boxHeight; dy += 8) {
            drawSprite(left, top + dy, 2162689, graphics);
            drawSprite(left + boxWidth, top + dy, 2162694, graphics);
        }
        drawSprite(left, top, 2162688, graphics);
        drawSprite(left + dx, top, 2162693, graphics);
        drawSprite(left, top + dy, 2162690, graphics);
        drawSprite(left + dx, top + dy, 2162695, graphics);
        return top + dy + 8;
    }

    private void openMenu(int mask) {
        if (guardKey0 != GameGuard.guardValues[0]) {
            return;
        }
        this.menuMask = mask;
        menuSelection = 1;
        while ((menuSelection & this.menuMask) == 0) {
            menuSelection <<= 1;
        }
        softKeysDirty = 1;
        menuOpen = 1;
        clearInput();
    }

    private void updateMenu() {
        if (guardKey0 != GameGuard.guardValues[0]) {
            return;
        }
        if (softKeysDirty == 1) {
            setSoftKeys(getText(2), getText(3));
            softKeysDirty = 0;
        }
        activeKeyMap = menuKeyMap;
        if ((keysPressed & 1) != 0) {
            if ((menuSelection - 1 & menuMask) != 0) {
                do {
                    menuSelection >>= 1;
                } while ((menuSelection & menuMask) == 0);
            } else {
                menuSelection = 64;
            }
        } else if ((keysPressed & 2) != 0) {
            if (menuSelection < (menuMask & ~(menuSelection - 1))) {
                do {
                    menuSelection <<= 1;
                } while ((menuSelection & menuMask) == 0);
            } else {
                menuSelection = 1;
            }
        } else if ((keysPressed & 0x2010) != 0) {
            if (menuSelection == 64) {
                popupKind = 13;
                popupState = 13;
                popupImage = -1;
                popupMessage = 6;
                popupStep = 0;
            } else if (menuSelection == 32) {
                popupKind = 13;
                popupState = 13;
                popupImage = 19;
                popupMessage = 7;
                popupStep = 0;
                menuOpen = 0;
            } else if (menuSelection == 4) {
                popupKind = 13;
                popupState = 13;
                popupImage = 24;
                popupMessage = 11;
                popupStep = 0;
                menuOpen = 0;
            } else if (menuSelection == 1) {
                nextPhase = 2;
                menuOpen = 0;
            } else if (menuSelection == 2) {
                nextPhase = 3;
                menuOpen = 0;
            } else if (menuSelection == 8) {
                menuMask &= ~menuSelection;
                menuSelection = 16;
                viewOption = 16;
                menuMask |= menuSelection;
                optionToggle = 0;
            } else if (menuSelection == 16) {
                menuMask &= ~menuSelection;
                menuSelection = 8;
                viewOption = 8;
                menuMask |= menuSelection;
                optionToggle = 1;
            }
        } else if ((keysPressed & 0x80) != 0) {
            menuOpen = 0;
        }
        refreshMenu();
        if (menuOpen == 0) {
            softKeysDirty = 1;
            stateFlags |= 4;
            clearInput();
        }
    }

    private void paintMenu() {
        if (guardKey2 != GameGuard.guardValues[2]) {
            return;
        }
        drawBox(10, 166, 156, 16);
        int x = 15;
        int bit = 1;
        int index = 0;
        while (index < 7) {
            if ((menuMask & bit) != 0) {
                if (menuSelection == bit) {
                    int highlightX = x - 0;
                    graphics.setColor(-1);
                    graphics.fillRect(highlightX, 168, 16, 16);
                    graphics.setColor(0);
                    graphics.drawRect(highlightX - 1, 167, 17, 17);
                }
                drawSprite(x, 182, 2097159 + index, graphics);
                x += 21;
            }
            index++;
            bit <<= 1;
        }
    }

    private void paintGauges(int shake, int[] values, int position) {
        if (guardKey5 != GameGuard.guardValues[5]) {
            return;
        }
        if (shake == 1) {
            shake = shakeRandom.nextInt() % 2;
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
        if (values[3] > values[4] / 5 || (blinkCounter >> 2 & 1) == 0) {
            drawSpriteClipped(88 - shake, y + shake, spriteOffset + 1835013, graphics, maskGraphics, 0, 0, healthWidth, 5);
        }
        if (values[6] != 0) {
            int manaWidth = values[5] * 41 / values[6];
            drawSpriteClipped(88 - shake, y + shake, spriteOffset + 1835014, graphics, maskGraphics, 0, 0, manaWidth, 5);
        }
        for (int part = 0; part < 5; part++) {
            drawSprite(88 - shake, y + shake, spriteOffset + 1835008 + part, graphics);
        }
        int experienceWidth = values[1] * 57 / values[2];
        drawSpriteClipped(88 - shake, y + shake, spriteOffset + 1835015, graphics, maskGraphics, 0, 0, experienceWidth, 1);
    }

    private void showDialog(int text, int image) {
        if (guardKey3 != GameGuard.guardValues[3]) {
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
        if (guardKey2 != GameGuard.guardValues[2]) {
            return 0;
        }
        if (dialogPhase == 0) {
            dialogHeight += 1 + (64 - dialogHeight >> 1);
            if (dialogHeight > 64) {
                dialogHeight = 64;
                dialogPhase = 1;
            }
            softKeysDirty = 1;
        } else if (dialogPhase == 1) {
            if (softKeysDirty == 1) {
                setSoftKeys(getText(2), null);
                softKeysDirty = 0;
            }
            if ((keysPressed & 0x2010) != 0) {
                if (dialogNextScroll != 0) {
                    dialogScroll = dialogNextScroll;
                } else {
                    dialogPhase = 2;
                }
            }
        } else if (dialogPhase == 2) {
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
        if (guardKey2 != GameGuard.guardValues[2]) {
            return;
        }
        int top = 192 - dialogHeight;
        int left = 0;
        int image;
        if ((image = this.dialogImage) != -1) {
            // A negative image id is drawn right-aligned
            if (image < 0) {
                image = -image;
                left = 176 - spriteWidth(image);
            }
            drawSprite(left, top, image, g);
        }
        g.setColor(16774144);
        drawSprite(0, top, 2228233, g);
        drawSprite(176, top, 2228234, g);
        drawSprite(0, top + 64, 2228235, g);
        drawSprite(176, top + 64, 2228236, g);
        g.drawRect(0, top, 175, dialogHeight - 1);
        prepareGraphics(g, 0, 0, 0);
        drawTextArea(16, 16774144, 0, 0, 156, 48, dialogScroll);
        int text;
        // A negative text id makes the text shake
        if ((text = this.dialogText) < 0) {
            text = -text;
            top += frameCounter & 1;
        }
        drawText(getText(text), 10, top + 32, 20, 7);
        dialogNextScroll = nextTextPage();
    }

    private void updateItemUse() {
        if (guardKey0 != GameGuard.guardValues[0]) {
            return;
        }
        activeKeyMap = menuKeyMap;
        if (softKeysDirty == 1) {
            setSoftKeys(null, getText(3));
            softKeysDirty = 0;
        }
        itemUseSelection = 0;
        if ((keysPressed & 0xb0) == 0 && inputBlocked == 0) {
            if ((keysPressed & 1) != 0) {
                itemUseSelection = 1;
            } else if ((keysPressed & 2) != 0) {
                itemUseSelection = 2;
            }
            if (itemUseSelection != 0) {
                int kind = itemUseSelection - 1;
                if (itemCounts[5 + kind] > 0 && stats[3 + (kind << 1)] != stats[4 + (kind << 1)]) {
                    if (kind == 0) {
                        stats[3] += stats[4] >> 1;
                    } else {
                        stats[5] += 40;
                    }
                    if (stats[3 + (kind << 1)] > stats[4 + (kind << 1)]) {
                        stats[3 + (kind << 1)] = stats[4 + (kind << 1)];
                    }
                    itemCounts[5 + kind]--;
                }
            }
            updateScene();
            return;
        }
        softKeysDirty = 1;
        itemUseSelection = -1;
        clearInput();
        stateFlags |= 4;
    }

    private void paintItemUse() {
        if (guardKey2 != GameGuard.guardValues[2]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 83, 176, 26);
        graphics.setColor(-8421505);
        int highlightX = 58;
        if (itemUseSelection == 1) {
            highlightX = 0;
        } else if (itemUseSelection == 2) {
            highlightX = 116;
        }
        graphics.fillRect(highlightX, 83, 58, 26);
        graphics.setColor(-1);
        graphics.drawLine(0, 83, 176, 83);
        graphics.drawLine(0, 108, 176, 108);
        drawSprite(4, 85, 2031632, graphics);
        drawSprite(4, 85, 2031634, graphics);
        drawNumber(26, 101, itemCounts[5], 0);
        drawSprite(150, 85, 2031632, graphics);
        drawSprite(150, 85, 2031633, graphics);
        int countX = 143;
        if (itemCounts[6] > 9) {
            countX -= 9;
        }
        drawNumber(countX, 101, itemCounts[6], 0);
    }

    private void update() {
        if (guardKey6 != GameGuard.guardValues[6]) {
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
        if (nextPhase != phase) {
            clearInput();
            menuOpen = 0;
            switchPhase();
            enterPhase();
        }
        updatePhase();
        if (popupState == 0 && inputBlocked == 0) {
            if ((keysPressed & 0x80) != 0) {
                if (rightSoftKey == getText(7)) {
                    if (optionToggle == 0) {
                        viewOption = 16;
                    } else {
                        viewOption = 8;
                    }
                    openMenu(0x63 | menuExtraFlags | viewOption);
                } else if (rightSoftKey == getText(0)) {
                    quitRequested = 1;
                }
            }
            if ((keysPressed & 0x20) != 0) {
                clearInput();
                itemUseSelection = 0;
                softKeysDirty = 1;
            }
        }
    }

    private void enterPhase() {
        if (guardKey0 != GameGuard.guardValues[0]) {
            return;
        }
        if (phase == 4) {
            initField();
            return;
        }
        if (phase == 1) {
            initLevel();
            return;
        }
        if (phase == 5) {
            initWorldMap();
            return;
        }
        if (phase == 3) {
            initStatus();
            return;
        }
        if (phase == 2) {
            initIntermission();
        }
    }

    private void updatePhase() {
        if (guardKey5 != GameGuard.guardValues[5]) {
            return;
        }
        if (phase == 4) {
            nextPhase = updateField();
        } else if (phase == 1) {
            nextPhase = updateLevel();
        } else if (phase == 5) {
            nextPhase = updateWorldMap();
        } else if (phase == 3) {
            nextPhase = updateStatus();
        } else if (phase == 2) {
            nextPhase = updateIntermission();
        }
        updateScene();
    }

    private void switchPhase() {
        if (guardKey6 != GameGuard.guardValues[6]) {
            return;
        }
        if (phase == 4) {
            exitField();
        }
        phase = nextPhase;
    }

    private void paintPhase() {
        if (guardKey4 != GameGuard.guardValues[4]) {
            return;
        }
        if (phase == 4) {
            paintField();
            return;
        }
        if (phase == 1) {
            paintLevel();
            return;
        }
        if (phase == 5) {
            paintWorldMap();
            return;
        }
        if (phase == 3) {
            paintStatus();
            return;
        }
        if (phase == 2) {
            paintIntermission();
        }
    }

    private void saveGame() {
        if (guardKey3 != GameGuard.guardValues[3]) {
            return;
        }
        int unused = 0;
        byte placedCount = 0;
        saveBuffer[0] = (byte) stageId;
        saveBuffer[1] = (byte) areaId;
        writeValue(gold, saveBuffer, 2);
        writeValue(experience, saveBuffer, 6);
        for (int i = 0; i < 18; i++) {
            writeValue(savedStats[i], saveBuffer, 10 + (i << 2));
        }
        for (int i = 0; i < 42; i++) {
            saveBuffer[82 + i] = (byte) itemCounts[i];
        }
        writeValue(actorCount, saveBuffer, 124);
        if (actorCount != 0) {
            System.arraycopy(actorStates, 0, saveBuffer, 128, actorCount);
            for (int i = 0; i < actorCount; i++) {
                writeValue(actorValues[i], saveBuffer, 384 + (i << 1));
                int[] type;
                // Actors whose type has flag 0x400 also keep their position
                if (((type = actorTypeTable[actorTypes[i]])[2] & 0x400) != 0) {
                    saveBuffer[1925 + placedCount] = (byte) i;
                    writeValue(actorX[i], saveBuffer, 1941 + 2 * placedCount);
                    writeValue(actorY[i], saveBuffer, 1973 + 2 * placedCount);
                    placedCount++;
                }
            }
            System.arraycopy(actorFlags, 0, saveBuffer, 896, actorCount);
        }
        saveBuffer[1924] = placedCount;
        writeValue(tileObjectCount, saveBuffer, 1152);
        if (tileObjectCount != 0) {
            System.arraycopy(tileObjectFlags, 0, saveBuffer, 1156, tileObjectCount);
            for (int i = 0; i < tileObjectCount; i++) {
                writeValue(tileObjectValues[i], saveBuffer, 1412 + (i << 1));
            }
        }
        saveRecord();
    }

    private void loadGame() {
        if (guardKey3 != GameGuard.guardValues[3]) {
            return;
        }
        gold = readInt(saveBuffer, 2);
        experience = readInt(saveBuffer, 6);
        for (int i = 0; i < 18; i++) {
            savedStats[i] = readInt(saveBuffer, 10 + (i << 2));
        }
        for (int i = 0; i < 42; i++) {
            itemCounts[i] = saveBuffer[82 + i];
        }
        if (phase != 5) {
            actorCount = readInt(saveBuffer, 124);
            if (actorCount != 0) {
                System.arraycopy(saveBuffer, 128, actorStates, 0, actorCount);
                for (int i = 0; i < actorCount; i++) {
                    actorValues[i] = readShort(saveBuffer, 384 + (i << 1));
                }
                System.arraycopy(saveBuffer, 896, actorFlags, 0, actorCount);
            }
            int placed;
            if ((placed = saveBuffer[1924]) != 0) {
                while (placed > 0) {
                    placed--;
                    byte storedIndex;
                    int widened;
                    int actor = (widened = (storedIndex = saveBuffer[1925 + placed]) + 256) & 0xff;
                    actorX[actor] = readShort(saveBuffer, 1941 + 2 * placed);
                    actorY[actor] = readShort(saveBuffer, 1973 + 2 * placed);
                }
            }
            tileObjectCount = readInt(saveBuffer, 1152);
            if (tileObjectCount != 0) {
                System.arraycopy(saveBuffer, 1156, tileObjectFlags, 0, tileObjectCount);
                for (int i = 0; i < tileObjectCount; i++) {
                    tileObjectValues[i] = readShort(saveBuffer, 1412 + (i << 1));
                    if ((tileObjectTypes[i] + 256 & 0xff) == 18 && (tileObjectFlags[i] & 4) != 0) {
                        tileObjectFlags[i] |= 1;
                        triggerTile(i << 8 | 0x80, 1);
                    }
                }
                return;
            }
        }
    }

    // Clears every item count, or with all != 1 only those whose definition has flag 0x4000000.
    private void clearItems(int all) {
        if (guardKey5 != GameGuard.guardValues[5]) {
            return;
        }
        int definition = 1;
        for (int item = 0; item < 42; item++) {
            if (all == 1 || (itemTable[definition] & 0x4000000) != 0) {
                itemCounts[item] = 0;
            }
            definition += 2;
        }
    }

    private void initStatus() {
        if (guardKey4 != GameGuard.guardValues[4]) {
            return;
        }
        softKeysDirty = 1;
    }

    private int updateStatus() {
        if (guardKey3 != GameGuard.guardValues[3]) {
            return 0;
        }
        if (softKeysDirty == 1) {
            setSoftKeys(getText(1), getText(7));
            softKeysDirty = 0;
        }
        activeKeyMap = menuKeyMap;
        if ((keysPressed & 0x2000) != 0) {
            if ((stateFlags & 0x10) == 0) {
                return 4;
            }
            return mapMode == 0 ? 1 : 5;
        }
        return 3;
    }

    private void paintStatus() {
        if (guardKey7 != GameGuard.guardValues[7]) {
            return;
        }
        redrawBackground(0, 0, 176, 192);
        graphics.setClip(0, 0, 176, 192);
        for (int tileY = 0; tileY < 192; tileY += 32) {
            for (int tileX = 0; tileX < 176; tileX += 32) {
                drawSprite(tileX, tileY, 2031666, graphics);
            }
        }
        for (int item = 0; item < 5; item++) {
            drawSprite(4, 29 + item * 22, 2031632, graphics);
            if (itemCounts[0 + item] != 0) {
                drawSprite(4, 29 + item * 22, 2031616 + item, graphics);
                drawNumber(26, 45 + item * 22, itemCounts[0 + item], 0);
            }
        }
        for (int slot = 0; slot < 6; slot++) {
            drawSprite(57, 29, 2031621 + slot, graphics);
            int level;
            if ((level = stats[11 + slot]) != 0) {
                drawSprite(57 - spriteOffsetX(2031621 + slot), 29 - spriteOffsetY(2031621 + slot), 2031636 + slot * 5 + (level - 1), graphics);
            }
            for (; level != 0; level--) {
                drawSprite(57 - spriteOffsetX(2031621 + slot), 29 - spriteOffsetY(2031621 + slot), 2031627 + level - 1, graphics);
            }
        }
        drawSprite(4, 168, 2031632, graphics);
        drawSprite(4, 168, 2031634, graphics);
        drawNumber(26, 184, itemCounts[5], 0);
        drawSprite(150, 168, 2031632, graphics);
        drawSprite(150, 168, 2031633, graphics);
        int countX = 143;
        if (itemCounts[6] > 9) {
            countX -= 9;
        }
        drawNumber(countX, 184, itemCounts[6], 0);
        paintGauges(0, stats, 0);
    }

    private void addItem(int item) {
        if (guardKey0 != GameGuard.guardValues[0]) {
            return;
        }
        itemCounts[item]++;
        int effect;
        // Effect word: low byte is the stat index, next byte the amount
        if ((effect = itemTable[item * 2 + 1]) != -1) {
            int amount = effect >> 8 & 0xff;
            if ((effect & 0x1000000) != 0) {
                if (stats[effect & 0xff] < amount) {
                    stats[effect & 0xff] = amount;
                }
            } else if ((effect & 0x2000000) != 0 && stats[effect & 0xff] < 99) {
                stats[effect & 0xff] += amount;
            }
        }
        popupMessage = -1;
        if (item >= 7 && item <= 11) {
            popupMessage = 20;
        } else if (item != 12 && item != 18 && item != 24 && item != 30 && item != 36) {
            if (item > 12) {
                popupMessage = 18;
            } else if ((item == 5 || item == 6) && (hintFlags & 1) == 0) {
                hintFlags |= 1;
                saveRecord();
                popupMessage = 196609;
            }
        } else {
            popupMessage = 19;
        }
        if (popupMessage != -1) {
            popupKind = 17;
            popupState = 17;
        }
    }

    // Returns the remaining count after use, or -1 when the item is not held.
    private int useItem(int item) {
        if (guardKey3 != GameGuard.guardValues[3]) {
            return 0;
        }
        if (itemCounts[item] != 0) {
            if ((itemTable[item * 2 + 1] & 0x10000000) != 0) {
                itemCounts[item]--;
            }
            return itemCounts[item];
        }
        return -1;
    }

    private byte resolveItem(byte item) {
        if (guardKey3 != GameGuard.guardValues[3]) {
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

    private void resetStateFlags() {
        if (guardKey4 != GameGuard.guardValues[4]) {
            return;
        }
        stateFlags = 16;
    }
}
