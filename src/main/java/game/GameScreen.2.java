package game;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long lTime;
    public long ltm;
    public long tm;
    public char[] currentMessage;
    public char[] currentMessageNext;
    public Graphics dg;
    public Graphics bg;
    public int nastepnyId;
    public int startSceneId;
    public byte[] mapImageData;
    public StringBuffer[] textgl;
    public short[] gpi;
    public int gpiRows;
    public int auxCounter;
    public int auxState;
    public static Font font;
    public static int textMaxWidth;
    public static StringBuffer[] textParams;
    public static Graphics textGraphics;
    public static int spaceWidth;
    public static int lineHeight;
    public static int textColor;
    public static int outlineColor;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static int textStart;
    public static int textResume;
    public static char[] lineChars;
    public static char[] wordChars;
    public int keyReadIndex;
    public int keyWriteIndex;
    public int keysHeld;
    public int keysQueued;
    public int[] pressedQueue;
    public int[] releasedQueue;
    public int keysCurrent;
    public int keysPrevious;
    public int keysNew;
    public int lastKeyCode;
    public int keyRepeatCount;
    public int[] keyMap;
    public int scrollX;
    public int scrollY;
    public int scrollDelta;
    public int bufferCols;
    public int bufferRows;
    public int bufferWidth;
    public int bufferHeight;
    public int mapCols;
    public int mapRows;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int mapSize;
    public byte[] blockTiles;
    public byte[] mapBlocks;
    public byte[] levelExtraData;
    public int viewX;
    public int viewY;
    public Image bufferImage;
    public Graphics bufferGraphics;
    public Image tilesetImage;
    public int loadStage;
    public byte currentT5Stage;
    public byte[] v3Data;
    public byte streetLoaded;
    public int currentWalkedBlocks;
    public int bestWalkedBlocks;
    public int storedValue;
    // Integrity values compared against GameGuard.checks before each method runs
    public static int guard0 = 23591;
    public static int guard1 = 25562;
    public static int guard2 = 640;
    public static int guard3 = 22717;
    public static int guard4 = 48712;
    public static int guard5 = 39696;
    public static int guard6 = 21514;
    public static int guard7 = 12097;

    // Word-wraps and draws text. State bits: 1 = word complete, 2 = line complete, 4 = page break.
    // Flag 1 draws an outline, flag 2 measures first and centres vertically, flag 4 stops at the text area height.
    private static int drawWrappedText(char[] text, int x, int y, int anchor, int flags) {
        if (guard3 != GameGuard.checks[3]) {
            return 0;
        }
        int length = text.length;
        char[] chars = text;
        int consumed = 0;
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
        do {
            if ((state & 7) == 0) {
                char c;
                if ((c = chars[pos++]) == ' ') {
                    state |= 1;
                } else if (c == '\u00a7') {
                    wordChars[wordLength++] = ' ';
                } else if (c == '|') {
                    state |= 7;
                } else if (c == '@') {
                    state |= 3;
                } else if (c == '&') {
                    int param = chars[pos++] - 49;
                    int paramLength = textParams[param].length();
                    textParams[param].getChars(0, paramLength, wordChars, wordLength);
                    wordLength += paramLength;
                    consumed = pos;
                } else {
                    wordChars[wordLength++] = c;
                }
                if (pos >= length) {
                    state |= 3;
                }
            }
            if ((state & 1) != 0) {
                if (wordLength != 0) {
                    int wordWidth = font.charsWidth(wordChars, 0, wordLength) + 0 * wordLength;
                    if (lineWidth + wordWidth >= textAreaWidth) {
                        state |= 2;
                    } else {
                        if (lineLength != 0) {
                            lineChars[lineLength++] = ' ';
                            lineWidth += spaceWidth;
                        }
                        if ((flags & 2) == 0 && textGraphics != null) {
                            System.arraycopy(wordChars, 0, lineChars, lineLength, wordLength);
                        }
                        consumed = pos;
                        lineWidth += wordWidth;
                        lineLength += wordLength;
                        wordLength = 0;
                        state &= ~1;
                        if (pos == length) {
                            state |= 2;
                        }
                    }
                } else {
                    consumed = pos;
                    state &= ~1;
                }
            }
            if ((state & 6) != 0) {
                if (lineWidth > textMaxWidth) {
                    textMaxWidth = lineWidth;
                }
                if (lineLength != 0 && (flags & 2) == 0 && textGraphics != null) {
                    int offset = 0;
                    if ((anchor & 1) != 0) {
                        offset = lineLength * 0 >> 1;
                    }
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
                lineLength = 0;
                lineWidth = 0;
                y += lineHeight;
                totalHeight += lineHeight;
                state &= ~2;
                if ((flags & 4) != 0 && (totalHeight + lineHeight > textAreaHeight || state == 4)) {
                    break;
                }
            }
        } while (consumed < length || state != 0);
        if ((flags & 2) != 0) {
            int startY = y - totalHeight;
            return drawWrappedText(text, x, startY - (totalHeight >> 1), anchor, flags & ~2);
        }
        if ((flags & 4) != 0 && consumed < length) {
            textResume = consumed;
        } else {
            textResume = 0;
        }
        return y;
    }

    private static Image loadImage(String name) {
        if (guard4 != GameGuard.checks[4]) {
            return null;
        }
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

    private Image loadGameImage(String name, int size, int frameIndex, int paletteIndex) {
        if (guard0 != GameGuard.checks[0]) {
            return null;
        }
        byte[] data = new byte[size];
        InputStream stream;
        readStream(stream = openEntry(name), data, 0, size);
        skipChunk(stream);
        return assemblePng(data, frameIndex, paletteIndex);
    }

    // Rebuilds a PNG from packed data by picking one image-data chunk and one palette chunk.
    private static Image assemblePng(byte[] data, int frameIndex, int paletteIndex) {
        if (guard5 != GameGuard.checks[5]) {
            return null;
        }
        Image image = null;
        int frameChunk = getInt(data, data.length - 16);
        int paletteChunk = getInt(data, data.length - 12);
        int tailChunk = getInt(data, data.length - 8);
        int tailChunkSize = (data[tailChunk] << 24 | (data[tailChunk + 1] + 256 & 0xff) << 16 | (data[tailChunk + 2] + 256 & 0xff) << 8
                | data[tailChunk + 3] + 256 & 0xff) + 12;
        int frameChunkSize = (data[frameChunk] << 24 | (data[frameChunk + 1] + 256 & 0xff) << 16 | (data[frameChunk + 2] + 256 & 0xff) << 8
                | data[frameChunk + 3] + 256 & 0xff) + 12;
        int sourceChunk;
        if (frameIndex == 0) {
            sourceChunk = frameChunk;
        } else {
            frameIndex--;
            sourceChunk = tailChunk + tailChunkSize + frameChunkSize * frameIndex;
        }
        for (; paletteIndex > 0; paletteIndex--) {
            paletteChunk += (data[paletteChunk] << 24 | (data[paletteChunk + 1] + 256 & 0xff) << 16 | (data[paletteChunk + 2] + 256 & 0xff) << 8
                    | data[paletteChunk + 3] + 256 & 0xff) + 12;
        }
        int paletteChunkSize = (data[paletteChunk] << 24 | (data[paletteChunk + 1] + 256 & 0xff) << 16 | (data[paletteChunk + 2] + 256 & 0xff) << 8
                | data[paletteChunk + 3] + 256 & 0xff) + 12;
        int totalSize;
        byte[] png = new byte[totalSize = tailChunk + paletteChunkSize + tailChunkSize];
        System.arraycopy(data, 0, png, 0, tailChunk);
        System.arraycopy(data, sourceChunk, png, frameChunk, frameChunkSize);
        System.arraycopy(data, paletteChunk, png, tailChunk, paletteChunkSize);
        System.arraycopy(data, tailChunk, png, tailChunk + paletteChunkSize, tailChunkSize);
        try {
            image = Image.createImage(png, 0, totalSize);
        } catch (Exception e) {}
        System.gc();
        image.getWidth();
        image.getHeight();
        return image;
    }

    private static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics graphics) {
        if (guard5 != GameGuard.checks[5]) {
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

    private static void drawScanlines(int x, int y, int width, int height, int color, Graphics graphics) {
        if (guard7 != GameGuard.checks[7]) {
            return;
        }
        graphics.setColor(color);
        for (; height >= 0; height -= 2) {
            graphics.drawRect(x, y + height, width, 0);
        }
    }

    private int getInputButton(int keyCode) {
        if (guard0 != GameGuard.checks[0]) {
            return 0;
        }
        if (keyCode == 48) {
            return 0;
        }
        if (keyCode == 49) {
            return 1;
        }
        if (keyCode == 50) {
            return 2;
        }
        if (keyCode == 51) {
            return 3;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 53) {
            return 5;
        }
        if (keyCode == 54) {
            return 6;
        }
        if (keyCode == 55) {
            return 7;
        }
        if (keyCode == 56) {
            return 8;
        }
        if (keyCode == 57) {
            return 9;
        }
        if (keyCode == 42) {
            return 10;
        }
        if (keyCode == 35) {
            return 11;
        }
        if (keyCode == 32768) {
            return 32;
        }
        if (keyCode == 32769) {
            return 33;
        }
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
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 1) {
            return 23;
        }
        if (gameAction == 6) {
            return 24;
        }
        if (gameAction == 2) {
            return 25;
        }
        if (gameAction == 5) {
            return 26;
        }
        if (gameAction == 8) {
            return 27;
        }
        if (gameAction == 9) {
            return 28;
        }
        if (gameAction == 10) {
            return 29;
        }
        if (gameAction == 11) {
            return 30;
        }
        return gameAction != 12 ? 34 : 31;
    }

    public final void keyReleased(int keyCode) {
        if (guard0 != GameGuard.checks[0]) {
            return;
        }
        releaseKey(keyMap[getInputButton(keyCode)]);
    }

    public final void keyPressed(int keyCode) {
        if (guard6 != GameGuard.checks[6]) {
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

    private void pressKey(int keyBits) {
        if (guard6 != GameGuard.checks[6]) {
            return;
        }
        keysHeld = keysHeld | keyBits;
        pressedQueue[keyWriteIndex] = pressedQueue[keyWriteIndex] | keyBits;
        keyWriteIndex = (keyWriteIndex + 1) & 0xF;
    }

    private void releaseKey(int keyBits) {
        if (guard2 != GameGuard.checks[2]) {
            return;
        }
        keysHeld = keysHeld & (~keyBits);
        releasedQueue[keyWriteIndex] = releasedQueue[keyWriteIndex] | keyBits;
        keyWriteIndex = (keyWriteIndex + 1) & 0xF;
    }

    private void pollKeys() {
        if (guard5 != GameGuard.checks[5]) {
            return;
        }
        keysCurrent = keysHeld;
        keysNew = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    private void advanceKeyQueue() {
        if (guard4 != GameGuard.checks[4]) {
            return;
        }
        keysQueued = keysQueued & (~releasedQueue[keyReadIndex]);
        keysQueued = keysQueued | pressedQueue[keyReadIndex];

        pressedQueue[keyReadIndex] = 0;
        releasedQueue[keyReadIndex] = 0;

        if (keyReadIndex != keyWriteIndex) {
            keyReadIndex = (keyReadIndex + 1) & 0xF;
        }

        keysCurrent = keysQueued;
        keysNew = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    private void resetInput() {
        if (guard2 != GameGuard.checks[2]) {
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
        keysNew = 0;
        keysPrevious = 0;
        keysCurrent = 0;
        keysQueued = 0;
        keysHeld = 0;
        keyWriteIndex = 0;
        keyReadIndex = 15;
    }

    private void freeImages() {
        if (guard2 != GameGuard.checks[2]) {
            return;
        }
        mapBlocks = null;
        bufferImage = null;
        tilesetImage = null;
        System.gc();
    }

    private void createBuffers() {
        if (guard5 != GameGuard.checks[5]) {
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

    private void parseLevel(StringBuffer levelListJar, int levelListIndex) {
        if (guard5 != GameGuard.checks[5]) {
            return;
        }
        InputStream inputStream;
        inputStream = openEntry(levelListJar.toString());
        skipEntries(inputStream, levelListIndex);

        mapCols = readByte(inputStream);
        mapRows = readByte(inputStream);

        mapSize = mapCols * mapRows;
        mapBlocks = new byte[mapSize];
        readStream(inputStream, mapBlocks, 0, mapSize);
        loadLevelData(inputStream);
        skipChunk(inputStream);

        mapPixelWidth = mapCols * 4 * 16;
        mapPixelHeight = mapRows * 4 * 16;
        scrollX = 0;
        scrollY = 0;
    }

    // Loads a level in steps: 100 = tileset image, 20 = block data, otherwise create the buffers.
    private int loadStep(StringBuffer leveldataImage, int leveldataSize, int leveldataFrame, StringBuffer leveldataPath, int levelIndex) {
        if (guard4 != GameGuard.checks[4]) {
            return 0;
        }

        if (loadStage == 100) {
            tilesetImage = loadGameImage(leveldataImage.toString(), leveldataSize, leveldataFrame, 0);
            loadStage = 20;
            return 20;
        }

        if (loadStage == 20) {
            InputStream inputStream;
            inputStream = openEntry(leveldataPath.toString());
            skipEntries(inputStream, levelIndex);

            int records;
            records = readByte(inputStream) & 0xFF;
            blockTiles = new byte[records * 4 * 4];
            for (int i = 0; i < records; i++) {
                readStream(inputStream, blockTiles, i * 4 * 4, 16);
            }
            int extraLength = toUnsigned(readByte(inputStream));
            extraLength++;
            levelExtraData = new byte[extraLength];
            readStream(inputStream, levelExtraData, 0, extraLength);
            skipChunk(inputStream);
            loadStage = 40;
            return 40;
        }
        createBuffers();
        loadStage = 100;
        return 100;
    }

    private void setSprPos(int sprX, int sprY) {
        if (guard2 != GameGuard.checks[2]) {
            return;
        }
        sprX -= 88;
        sprY -= 96;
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
        scrollX = sprX;
        scrollY = sprY;
        next();
    }

    private void moveScr(int sprX, int sprY) {
        if (guard1 != GameGuard.checks[1]) {
            return;
        }
        movescr(sprX - 88, sprY - 96);
    }

    // Scrolls towards the target by at most 16 pixels per axis and redraws the newly exposed column and row.
    private void movescr(int targetX, int targetY) {
        if (guard1 != GameGuard.checks[1]) {
            return;
        }
        int oldX = scrollX;
        int oldY = scrollY;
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
        if (scrollX <= targetX) {
            if (scrollX + 16 < targetX) {
                targetX = scrollX + 16;
            }
            columnX = targetX + 176;
        } else {
            if (scrollX - 16 > targetX) {
                targetX = scrollX - 16;
            }
            columnX = targetX;
        }
        scrollX = targetX;
        int rowY;
        if (scrollY <= targetY) {
            if (scrollY + 16 < targetY) {
                targetY = scrollY + 16;
            }
            rowY = targetY + 192;
        } else {
            if (scrollY - 16 > targetY) {
                targetY = scrollY - 16;
            }
            rowY = targetY;
        }
        scrollY = targetY;
        nextCol(columnX, scrollY);
        nextRow2(scrollX, rowY, -1);
        scrollDelta = oldX - scrollX | oldY - scrollY;
    }

    // Copies a rectangle of map blocks and redraws the visible part of the destination.
    private void load(int srcX, int srcY, int dstX, int dstY, int cols, int rows) {
        if (guard4 != GameGuard.checks[4]) {
            return;
        }
        int from = srcY * mapCols + srcX;
        int to = dstX + dstY * mapCols;
        for (int k = 0; k < rows; k++) {
            for (int j = 0; j < cols; j++) {
                mapBlocks[to + j] = mapBlocks[from + j];
            }
            to += mapCols;
            from += mapCols;
        }
        int sx = dstX << 6;
        int sy = dstY << 6;
        int width = cols << 6;
        int tileRows = rows << 2;
        if (sx < scrollX) {
            width -= scrollX - sx;
            sx = scrollX;
        }
        if (sx + (width << 4) > scrollX + bufferWidth) {
            width = scrollX + bufferWidth - sx;
        }
        int tileCount = width >> 4;
        for (; tileRows > 0; tileRows--) {
            if (sy >= scrollY - 16) {
                nextRow2(sx, sy, tileCount);
            }
            sy += 16;
            if (sy >= scrollY + bufferHeight) {
                return;
            }
        }
    }

    private void next() {
        if (guard0 != GameGuard.checks[0]) {
            return;
        }
        for (int i = 0; i < bufferRows; i++) {
            nextRow2(scrollX, scrollY + (i << 4), -1);
        }
        scrollDelta = 1;
    }

    private void nextCol(int levelX, int levelY) {
        if (guard1 != GameGuard.checks[1]) {
            return;
        }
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
        int blockIndex = (tileX >> 2) + (tileY >> 2) * mapCols;
        int tileIndex = ((mapBlocks[blockIndex] & 0xFF) << 4) + subX + (subY << 2);
        int count;
        if ((count = mapPixelHeight - 1 - levelY >> 4) >= bufferRows) {
            count = bufferRows;
        }
        for (int k = 0; k < count; k++) {
            drawTile(bufferCol, bufferRow, blockTiles[tileIndex]);
            bufferRow++;
            if (bufferRow == bufferRows) {
                bufferRow = 0;
            }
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
    private void nextRow2(int levelX, int levelY, int count) {
        if (guard1 != GameGuard.checks[1]) {
            return;
        }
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
        int rowOffset = (tileY & 3) << 2;
        int blockIndex = (tileX >> 2) + (tileY >> 2) * mapCols;
        int tileIndex = ((mapBlocks[blockIndex] & 0xFF) << 4) + subX + rowOffset;
        int tileCount;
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
            if (++subX == 4) {
                blockIndex++;
                subX = 0;
                tileIndex = ((mapBlocks[blockIndex] & 0xFF) << 4) + rowOffset;
            } else {
                tileIndex++;
            }
        }
    }

    private void drawTile(int col, int row, int tile) {
        if (guard2 != GameGuard.checks[2]) {
            return;
        }
        if (tile < 0) {
            tile += 256;
        }
        int x = col << 4;
        int y = row << 4;
        int srcX = (tile & 0xf) << 4;
        bufferGraphics.setClip(x, y, 16, 16);
        bufferGraphics.drawImage(tilesetImage, -srcX + x, -(tile >> 4 << 4) + y, 20);
    }

    private void paintX() {
        if (guard0 != GameGuard.checks[0]) {
            return;
        }
        if (currentMessage == null && currentMessageNext == null) {
            dg.setClip(viewX, viewY, 176, 192);
        } else {
            dg.setClip(viewX, viewY, 176, 192);
        }
        int offsetX = scrollX % bufferWidth;
        int offsetY = scrollY % bufferHeight;
        dg.drawImage(bufferImage, viewX - offsetX, viewY - offsetY, 20);
        if (bufferWidth - offsetX < 176) {
            dg.drawImage(bufferImage, viewX - offsetX + bufferWidth, viewY - offsetY, 20);
        }
        if (bufferHeight - offsetY < 192) {
            dg.drawImage(bufferImage, viewX - offsetX, viewY - offsetY + bufferHeight, 20);
            if (bufferWidth - offsetX < 176) {
                dg.drawImage(bufferImage, viewX - offsetX + bufferWidth, viewY - offsetY + bufferHeight, 20);
            }
        }
    }

    private void saveState2() {
        if (guard5 != GameGuard.checks[5]) {
            return;
        }
        byte[] data;
        data = new byte[2021];
        data[5] = (byte) startSceneId;
        data[6] = currentT5Stage;
        data[7] = streetLoaded;
        writeInt(currentWalkedBlocks, data, 8);
        writeInt(bestWalkedBlocks, data, 12);
        System.arraycopy(v3Data, 0, data, 16, 2005);
        writeInt(2021, data, 0);

        // On a short write, clear the stored length so the record reads as empty
        if (SaveGame("S0", 0, 2021, data) != 2021) {
            writeInt(0, data, 0);
            SaveGame("S0", 0, 4, data);
        }
    }
}
