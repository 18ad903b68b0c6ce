package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

import unnamed.GameGuard;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public long startTime;
    public long elapsedTime;
    public Graphics screenGraphics;
    public byte currentLevel;
    public byte difficulty;
    public byte[] backgroundPack;
    public byte[] tileMapData;
    public StringBuffer[] levelNames;
    public static StringBuffer[] sharedTexts;
    public static Graphics objGraphics;
    public static int globalCounter;
    public static int globalFlags;
    public static char[] charBuffer;
    public int[] cursorCode;
    public int[] itemCode;
    public int camera_current_x;
    public int camera_current_y;
    public int tile_X;
    public int camera_limit_x;
    public int camera_theoretical_max;
    public byte[] tileParts;
    public byte[] tilemap_tab_by_room;
    public byte[] tileAttributes;
    public Image offscreenImage;
    public byte screenMode;
    public int stateTimer;
    public int menuIndex;
    public int scrollOffset;
    public int frameDelay;
    public int animFram;
    public byte subState;
    public int[] objectParams;
    public short[][] levelTables;
    public int[] eventData;
    public byte[] objectStates;
    public byte[] objectTimers;
    public int[] menuData;
    public int[] cursorImage;
    public int[][] triggerData;
    public int playerY;
    public int activeObjectsCount;
    public int[] draw_oCmdID;
    public short[] oCrdX;
    public short[] oCrdY;
    public byte[] oBeginFrame_oObjectSource;
    public byte[] oType;
    public short[] oLink;
    public int cursorObject;
    public int[] table_real_hb;
    public int[][] spriteId_oBeginFrame;
    public int currentGameScreen;
    public byte[] shakeOffsets;
    public int actual_tile_extremity;
    public byte[] image_s;
    public short[][] spriteId_animFramesCoords;
    public short[][] spriteId_animFramesEnd;
    public short[][] spriteId_animFramesWidth;
    public short[][] spriteId_animFramesHeight;
    public short[][] spriteId_oCoordinatesX;
    public short[][] spriteId_oCoordinatesY;
    public Image[] slots;
    public int clip_x;
    public int clip_y;
    public int clip_w;
    public int clip_h;
    public int long_loading_cpt;
    public byte currentLevel2;
    public byte[] textCache;
    public char[][][] charData;
    public int CACHE_index;
    public static int guardValue0 = 23591;
    public static int guardValue1 = 25562;
    public static int guardValue2 = 640;
    public static int guardValue3 = 22717;
    public static int guardValue4 = 48712;
    public static int guardValue5 = 39696;
    public static int guardValue6 = 21514;
    public static int guardValue7 = 12097;


    private void paintObjects() {
    if (guardValue4 != GameGuard.checkValues[4]) {
      return;
    }
        boolean playerDrawn = false;
        int cmdAni = 0;
        // Sort the object drawing order by their vertical position and layer.
        if (activeObjectsCount > 1) {
            boolean swapped;
            do {
                swapped = false;
                for (int i = 0; i < activeObjectsCount - 1; i++) {
                    int object1 = draw_oCmdID[i];
                    int object2 = draw_oCmdID[i + 1];

                    int flags1 = spriteId_oBeginFrame[oBeginFrame_oObjectSource[object1]][2];
                    int flags2 = spriteId_oBeginFrame[oBeginFrame_oObjectSource[object2]][2];

                    int layer1 = flags1 & 0x30;
                    int layer2 = flags2 & 0x30;
                    int comparisonValue1;
                    int comparisonValue2;

                    if (layer1 != layer2) {
                        comparisonValue1 = layer1;
                        comparisonValue2 = layer2;
                    } else {
                        comparisonValue1 = oCrdY[object1];
                        comparisonValue2 = oCrdY[object2];

                        int baseFrame1 = spriteId_oBeginFrame[oBeginFrame_oObjectSource[object1]][0];
                        if ((flags1 & 0x1000) == 0) {
                            comparisonValue1 += getSpriteHeight(baseFrame1);
                        }

                        int baseFrame2 = spriteId_oBeginFrame[oBeginFrame_oObjectSource[object2]][0];
                        if ((flags2 & 0x1000) == 0) {
                            comparisonValue2 += getSpriteHeight(baseFrame2);
                        }
                    }

                    if (comparisonValue2 <= comparisonValue1
                            && (
                                    comparisonValue1 != comparisonValue2
                                            || oCrdX[object2] < oCrdX[object1]
                            )) {
                        swapped = true;
                        draw_oCmdID[i] = object2;
                        draw_oCmdID[i + 1] = object1;
                    }
                }
            } while (swapped);
        }

        for (int orderIndex = 0; orderIndex < activeObjectsCount; orderIndex++) {
            int currentObject = draw_oCmdID[orderIndex];
            int oFrame_id = spriteId_oBeginFrame[oBeginFrame_oObjectSource[currentObject]][0];
            int flagsOfObject = spriteId_oBeginFrame[oBeginFrame_oObjectSource[currentObject]][2] | oType[currentObject];
            int temp;

            // Draw the player character in the correct order
            if (!playerDrawn && (temp = flagsOfObject & 0x30) != 0) {
                playerDrawn = true;
                // Useful to know if there is an object which disappears "behind" the player. 
                if (temp == 0x10) {
                    temp = oCrdY[currentObject];
                    int base_oFrame_id = spriteId_oBeginFrame[oBeginFrame_oObjectSource[currentObject]][0];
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
                oFrame_id += ((animFram >> 1) + currentObject) % spriteId_oBeginFrame[oBeginFrame_oObjectSource[currentObject]][3];
            } else if ((flagsOfObject & 0x80) != 0) {
                oFrame_id += oLink[currentObject] >> 1;
                if (oLink[currentObject] != spriteId_oBeginFrame[oBeginFrame_oObjectSource[currentObject]][3] << 1) {
                    oLink[currentObject]++;
                }
            } else if ((flagsOfObject & 0x1) == 0) {
                oFrame_id += spriteId_oBeginFrame[oBeginFrame_oObjectSource[currentObject]][3];
            }

            int draw_x = oCrdX[currentObject];
            int draw_y = oCrdY[currentObject];

            // This frame shakes around its position
            if (oFrame_id == 458772 && (flagsOfObject & 0x1) != 0) {
                draw_x += shakeOffsets[(animFram >> 2) % 4];
                draw_y += shakeOffsets[((animFram >> 2) + 1) % 4];
            }

            drawSprite(draw_x - camera_current_x, draw_y - camera_current_y, oFrame_id, screenGraphics);

            // This frame gets an animated overlay drawn on top of it
            if (oFrame_id == 458764 && (flagsOfObject & 0x1) != 0) {
                if ((cmdAni = (animFram >> 1) % 6) != 0) {
                    drawSprite(draw_x - camera_current_x, draw_y - camera_current_y, oFrame_id + cmdAni, screenGraphics);
                }
            }
        }

        // The player has not been drawn yet, so draw it over all objects.
        if (!playerDrawn) {
            drawPlayer();
        }

        // Draw the cursor on top of everything else; 0x4000 makes it blink.
        if (currentGameScreen == 3 && cursorObject != -1) {
            if ((cursorObject & 0x4000) == 0 || (animFram >> 1 & 1) != 0) {
                int cursorFrame = cursorObject;
                if ((cursorFrame & 0x8000) != 0) {
                    cursorFrame = cursorImage[(cursorFrame & 0xff) * 2 + 0];
                }
                drawSprite(5, 5, cursorFrame, screenGraphics);
            }
        }
    }

    private byte getTileFlags(int tileIndex, int cx, int cy) {
    if (guardValue0 != GameGuard.checkValues[0]) {
      return 0;
    }
        // Convert one-sub-tile coordinates into a parent-tile coordinate first.
        while (cx < 0) {
            cx += 4;
            if (tileIndex % tile_X != 0) {
                tileIndex--;
            } else {
                return 1;
            }
        }

        while (cx >= 4) {
            cx -= 4;
            if (tileIndex % tile_X != tile_X - 1) {
                tileIndex++;
            } else {
                return 1;
            }
        }

        while (cy < 0) {
            cy += 4;
            tileIndex -= tile_X;
        }
        while (cy >= 4) {
            cy -= 4;
            tileIndex += tile_X;
        }
        if (tileIndex < 0) {
            return 1;
        }
        if (tileIndex >= camera_theoretical_max) {
            return 1;
        }
        tileIndex = ((int) tilemap_tab_by_room[tileIndex]) << 4;
        tileIndex += cx + (cy << 2);
        return (byte) (tileAttributes[tileParts[tileIndex]] & 0xf);
    }


    private int collidesX(int x, int xEnd, int y) {
    if (guardValue7 != GameGuard.checkValues[7]) {
      return 0;
    }
        boolean isInTile = false;
        int cx_sup;
        int shift_x = x >> 4;
        int shift_y = y >> 4;
        int P_X = xEnd - (shift_x << 4) >> 4;
        int act_tile_x = shift_x & 0x3;
        int act_tile_y = shift_y & 0x3;
        shift_x = (shift_x >> 2) + (shift_y >> 2) * tile_X;
        actual_tile_extremity = 0;

        for (cx_sup = act_tile_x; cx_sup <= act_tile_x + P_X; cx_sup++) {
            if (getTileFlags(shift_x, cx_sup, act_tile_y) == 1) {
                isInTile = true;
            } else {
                if (cx_sup == act_tile_x) {
                    actual_tile_extremity |= 1;
                }
                if (cx_sup == act_tile_x + P_X) {
                    actual_tile_extremity |= 2;
                }
            }
        }

        if (isInTile == true && actual_tile_extremity == 0) {
            if (getTileFlags(shift_x, act_tile_x - 1, act_tile_y) == 0) {
                actual_tile_extremity |= 1;
            }
            if (getTileFlags(shift_x, cx_sup, act_tile_y) == 0) {
                actual_tile_extremity |= 2;
            }
        }

        return (isInTile == true) ? 1 : 0;
    }

    private int collidesY(int x, int y, int yEnd) {
    if (guardValue2 != GameGuard.checkValues[2]) {
      return 0;
    }
        boolean isInTile = false;
        int cy_sup;
        if (x >= 0 && x <= camera_limit_x) {
            int shift_x = x >> 4;
            int shift_y = y >> 4;
            int P_Y = yEnd - (shift_y << 4) >> 4;
            int act_tile_x = shift_x & 0x3;
            int act_tile_y = shift_y & 0x3;
            shift_x = (shift_x >> 2) + (shift_y >> 2) * tile_X;
            actual_tile_extremity = 0;

            for (cy_sup = act_tile_y; cy_sup <= act_tile_y + P_Y; cy_sup++) {
                if (getTileFlags(shift_x, act_tile_x, cy_sup) == 1) {
                    isInTile = true;
                } else {
                    if (cy_sup == act_tile_y) {
                        actual_tile_extremity |= 1;
                    }
                    if (cy_sup == act_tile_y + P_Y) {
                        actual_tile_extremity |= 2;
                    }
                }
            }

            if (isInTile == true && actual_tile_extremity == 0) {
                if (getTileFlags(shift_x, act_tile_x, act_tile_y - 1) == 0) {
                    actual_tile_extremity |= 1;
                }
                if (getTileFlags(shift_x, act_tile_x, cy_sup) == 0) {
                    actual_tile_extremity |= 2;
                }
            }
        } else {
            isInTile = true;
        }

        return (isInTile == true) ? 1 : 0;
    }

    private void computeSpriteBox(int[] hb, int[] box2, int frame, int x, int y) {
    if (guardValue0 != GameGuard.checkValues[0]) {
      return;
    }
        hb[0] = x - getOriginX(frame);
        hb[1] = y - getOriginY(frame);
        hb[2] = getSpriteWidth(frame);
        hb[3] = getSpriteHeight(frame);

        // Check for special sprite which need real hb
        for (int i = 0; i < table_real_hb.length; i += 5) {
            if (table_real_hb[i] == frame) {
                box2[0] = -table_real_hb[++i] + x;
                box2[1] = -table_real_hb[++i] + y;
                box2[2] = table_real_hb[++i];
                box2[3] = table_real_hb[++i];
                return;
            }
        }
        box2[0] = hb[0];
        box2[1] = hb[1];
        box2[2] = hb[2];
        box2[3] = hb[3];
    }

    private static int inRange(int minX, int maxX, int minY, int maxY) {
    if (guardValue2 != GameGuard.checkValues[2]) {
      return 0;
    }
        // All operands are ANDed together
        return (minX > maxY || minX < minY) ? 0 : ((maxX > maxY || maxX < minY) ? 0 : 1);
    }


    private static int intersects(int hb1[], int offsetX, int offsetY, int hb2[]) {
    if (guardValue0 != GameGuard.checkValues[0]) {
      return 0;
    }
        int coll_min_x, coll_max_x, coll_min_y, coll_max_y;
        if ((coll_min_x = hb1[0] + offsetX) > hb2[0] + hb2[2]) {
            return 0;
        }
        if ((coll_max_x = coll_min_x + hb1[2]) < hb2[0]) {
            return 0;
        }
        if ((coll_min_y = hb1[1] + offsetY) > hb2[1] + hb2[3]) {
            return 0;
        }
        if ((coll_max_y = coll_min_y + hb1[3]) < hb2[1]) {
            return 0;
        }

        return 2;
    }

    private static int getSlotCount() {
    if (guardValue5 != GameGuard.checkValues[5]) {
      return 0;
    }
        return 35;
    }

    private boolean loadNextSprite() {
    if (guardValue0 != GameGuard.checkValues[0]) {
      return false;
    }
        if (image_s[long_loading_cpt] >= 0) {
            loadSprite(long_loading_cpt, image_s[long_loading_cpt]);
        }
        if (++long_loading_cpt == (35)) {
            return true;
        }
        return false;
    }

    private int getSlotFor(int type) {
    if (guardValue7 != GameGuard.checkValues[7]) {
      return 0;
    }
        if (image_s[type] > 0) {
            return image_s[type];
        }

        for (int i = 1; i < 35; i++) {
            if (slots[i] == null) {
                return loadSprite(type, i);
            }
        }
        return loadSprite(type, 0);
    }

    /**
     * Loads the frames and the image of a sprite type into the given slot.
     */
    private int loadSprite(int type, int slot) {
    if (guardValue5 != GameGuard.checkValues[5]) {
      return 0;
    }
        if (image_s[type] == (byte) slot && slots[slot] != null) {
            return slot;
        }

        // Unregister every sprite type that used this slot.
        for (int i = 0; i < 35; i++) {
            if (image_s[i] == slot) {
                image_s[i] = -1;
            }
        }

        // Destroy the current sprite if any
        slots[slot] = null;
        spriteId_animFramesCoords[slot] = spriteId_animFramesEnd[slot] = spriteId_animFramesWidth[slot] = spriteId_animFramesHeight[slot] = null;
        spriteId_oCoordinatesX[slot] = spriteId_oCoordinatesY[slot] = null;
        System.gc();

        // The header of "D1" holds a frame count per sprite type.
        int objectOffset = 0;
        int objectCount = 0;
        InputStream input;
        input = openResource("D1");
        seekBlock(input, 0);

        // The counts of the types before this one give its first frame.
        for (int i = 0; i < type; i++) {
            objectOffset += readShort(input);
        }
        objectCount = readShort(input);

        // Skip the rest of the header.
        for (int i = 0; i < ((35) - type - 1) * 2; i++) {
            skipEntry(input);
        }

        // Each frame record holds six shorts.
        seekBlock(input, objectOffset * 12);

        spriteId_animFramesCoords[slot] = new short[objectCount];
        spriteId_animFramesEnd[slot] = new short[objectCount];
        spriteId_animFramesWidth[slot] = new short[objectCount];
        spriteId_animFramesHeight[slot] = new short[objectCount];
        spriteId_oCoordinatesX[slot] = new short[objectCount];
        spriteId_oCoordinatesY[slot] = new short[objectCount];
        for (int i = 0; i < objectCount; i++) {
            spriteId_animFramesCoords[slot][i] = readShort(input);
            spriteId_animFramesEnd[slot][i] = readShort(input);
            spriteId_animFramesWidth[slot][i] = readShort(input);
            spriteId_animFramesHeight[slot][i] = readShort(input);
            spriteId_oCoordinatesX[slot][i] = readShort(input);
            spriteId_oCoordinatesY[slot][i] = readShort(input);
        }
        readTrailer(input);
        slots[slot] = loadImage("BS" + type + ".png");
        image_s[type] = (byte) slot;

        return slot;
    }

    /**
     * Returns the horizontal origin of a sprite frame.
     */
    private int getOriginX(int spriteId) {
    if (guardValue6 != GameGuard.checkValues[6]) {
      return 0;
    }
        int type, index;
        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        int slot;
        if ((slot = image_s[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return spriteId_oCoordinatesX[slot][index];
    }

    private int getOriginY(int spriteId) {
    if (guardValue7 != GameGuard.checkValues[7]) {
      return 0;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = image_s[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return spriteId_oCoordinatesY[slot][index];
    }


    private int getSpriteWidth(int spriteId) {
    if (guardValue4 != GameGuard.checkValues[4]) {
      return 0;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = image_s[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return spriteId_animFramesWidth[slot][index] & 0x7fff;
    }

    private int getSpriteHeight(int spriteId) {
    if (guardValue2 != GameGuard.checkValues[2]) {
      return 0;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = image_s[type]) < 0) {
            slot = loadSprite(type, 0);
        }
        return spriteId_animFramesHeight[slot][index] & 0x7fff;
    }

    /**
     * Set the clipping rectangle used by {@link #drawSprite}.
     */
    private void setClip(int x, int y, int w, int h) {
    if (guardValue3 != GameGuard.checkValues[3]) {
      return;
    }
        clip_x = x;
        clip_y = y;
        clip_w = w;
        clip_h = h;
    }

    /**
     * Draws a part of a sprite frame: the frame is cut by the given left and top
     * offsets and limited to the given width and height.
     */
    private void drawSpriteClipped(int x, int y, int spriteId, Graphics dest, Graphics g2, int hb_x_coef, int hb_y_coef, int hb_w_mod, int hb_h_mod) {
        if (guardValue1 != GameGuard.checkValues[1]) {
      return;
    }
        int type, index, slot;
        short old_hb_w, old_hb_h;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = image_s[type]) < 0) {
            slot = loadSprite(type, 0);
        }

        /** Used to normalize negative sprites offsets */
        if (hb_x_coef < 0) {
            hb_x_coef = 0;
        }
        if (hb_y_coef < 0) {
            hb_y_coef = 0;
        }

        old_hb_w = spriteId_animFramesWidth[slot][index];
        old_hb_h = spriteId_animFramesHeight[slot][index];

        /** Set offsets to the desired values */
        spriteId_animFramesCoords[slot][index] += hb_x_coef;
        spriteId_animFramesEnd[slot][index] += hb_y_coef;
        spriteId_animFramesWidth[slot][index] = (short) (spriteId_animFramesWidth[slot][index] & 0x8000 | (spriteId_animFramesWidth[slot][index] & 0x7fff) - hb_x_coef);
        spriteId_animFramesHeight[slot][index] = (short) (spriteId_animFramesHeight[slot][index] & 0x8000 | (spriteId_animFramesHeight[slot][index] & 0x7fff) - hb_y_coef);

        /** Then limit the width and height values to hb_w_mod and hb_h_mod */
        spriteId_animFramesWidth[slot][index] = ((spriteId_animFramesWidth[slot][index] & 0x7fff) > hb_w_mod) ? (short) (spriteId_animFramesWidth[slot][index] & 0x8000 | hb_w_mod) : spriteId_animFramesWidth[slot][index];
        spriteId_animFramesHeight[slot][index] = ((spriteId_animFramesHeight[slot][index] & 0x7fff) > hb_h_mod) ? (short) (spriteId_animFramesHeight[slot][index] & 0x8000 | hb_h_mod) : spriteId_animFramesHeight[slot][index];

        /** Draw the sprite with the modified Offsets (Box) */
        drawSprite(x, y, spriteId, dest);

        /** And now re-set original offsets values */
        spriteId_animFramesCoords[slot][index] -= hb_x_coef;
        spriteId_animFramesEnd[slot][index] -= hb_y_coef;
        spriteId_animFramesWidth[slot][index] = old_hb_w;
        spriteId_animFramesHeight[slot][index] = old_hb_h;
    }

    /**
     * Draws a sprite frame at the given position, clipped to the clipping rectangle.
     */
    private void drawSprite(int x, int y, int spriteId, Graphics g) {
        if (guardValue1 != GameGuard.checkValues[1]) {
      return;
    }
        int type, index, slot;

        type = spriteId >> 16;
        index = spriteId & 0xFFFF;
        if ((slot = image_s[type]) < 0) {
            slot = loadSprite(type, 0);
        }

        int drw_x, drw_y, drw_w, drw_h, drw_o;
        if ((spriteId_animFramesWidth[slot][index] & 0x8000) == 0) {
            drw_o = Sprite.TRANS_NONE;
        } else {
            drw_o = Sprite.TRANS_MIRROR;
        }

        drw_x = x - spriteId_oCoordinatesX[slot][index];
        drw_y = y - spriteId_oCoordinatesY[slot][index];
        int src_x = drw_x;
        int src_y = drw_y;
        drw_w = spriteId_animFramesWidth[slot][index] & 0x7fff;
        drw_h = spriteId_animFramesHeight[slot][index] & 0x7fff;

        /* Clip the frame against the clipping rectangle */
        /* Check sprite width */
        if (drw_x + drw_w > clip_x + clip_w) {
            drw_w = clip_x + clip_w - drw_x;
        }
        /* Check sprite height */
        if (drw_y + drw_h > clip_y + clip_h) {
            drw_h = clip_y + clip_h - drw_y;
        }
        /* check horizontal clipping */
        if (drw_x < clip_x) {
            drw_w -= clip_x - drw_x;
            drw_x = clip_x;
        }
        /* check vertical clipping */
        if (drw_y < clip_y) {
            drw_h -= clip_y - drw_y;
            drw_y = clip_y;
        }
        if (drw_w <= 0 || drw_h <= 0) {
            return;
        }

        if (drw_o != Sprite.TRANS_NONE) {
            g.drawRegion(
                    slots[slot],
                    spriteId_animFramesCoords[slot][index] + ((spriteId_animFramesWidth[slot][index] & 0x7fff) - drw_x + src_x) - drw_w,
                    spriteId_animFramesEnd[slot][index] + drw_y - src_y,
                    drw_w, drw_h, drw_o, drw_x, drw_y, 0);
        } else {
            g.drawRegion(
                    slots[slot],
                    spriteId_animFramesCoords[slot][index] + drw_x - src_x,
                    spriteId_animFramesEnd[slot][index] + drw_y - src_y,
                    drw_w, drw_h, drw_o, drw_x, drw_y, 0);
        }
    }

    /**
     * Switch the active text set, reloading the cached texts when it changes.
     */
    private void setLevel(int level) {
    if (guardValue2 != GameGuard.checkValues[2]) {
      return;
    }
        if (currentLevel2 != level) {
            releaseCharData();
            currentLevel2 = (byte) level;
            reloadChars();
        }
    }

    private static int getCharSlotCount() {
    if (guardValue3 != GameGuard.checkValues[3]) {
      return 0;
    }
        return 10;
    }


    private boolean loadNextChar() {
    if (guardValue1 != GameGuard.checkValues[1]) {
      return false;
    }
        if (textCache[CACHE_index] != -1) {
            loadTextSet(CACHE_index, textCache[CACHE_index]);
        }
        if (CACHE_index == 0 && textCache[0] == -2) {
            loadFirstChars();
        }
        if (++CACHE_index == (10)) {
            return true;
        }
        return false;
    }

    private void releaseCharData() {
    if (guardValue5 != GameGuard.checkValues[5]) {
      return;
    }
        if (charData == null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (charData[i] == null) {
                continue;
            }

            for (int j = 0; j < charData[i].length; j++) {
                charData[i][j] = null;
            }
            charData[i] = null;
        }
        charData = null;
        System.gc();
    }

    private void reloadChars() {
    if (guardValue2 != GameGuard.checkValues[2]) {
      return;
    }
        for (int i = 0; i < 10; i++) {
            if (textCache[i] != -1) {
                loadTextSet(i, textCache[i]);
            }
        }
        if (textCache[0] == -2) {
            loadFirstChars();
        }
    }

    /**
     * Unload a text set at the given slot. 
     */
    private void unloadChar(int slot) {
    if (guardValue4 != GameGuard.checkValues[4]) {
      return;
    }
        int slot_corrected;
        if ((slot_corrected = textCache[slot]) != -1) {
            for (int i = 0; i < charData[slot_corrected].length; i++) {
                charData[slot_corrected][i] = null;
            }
            charData[slot_corrected] = null;
            textCache[slot] = -1;
        }
        System.gc();
    }


    /**
     * Load text set -2 into slot 0.
     */
    private int loadFirstChars() {
    if (guardValue4 != GameGuard.checkValues[4]) {
      return 0;
    }
        loadTextSet(-2, 0);
        return 5;
    }

    /**
     * Deserialise a character ID and return the character array associated
     * with this ID.
     */
    private char[] getChar(int charId) {
    if (guardValue5 != GameGuard.checkValues[5]) {
      return null;
    }
        int type, index, slot;
        type = charId >> 16;
        index = charId & 0xFFFF;
        if ((slot = textCache[type]) < 0) {
            slot = loadTextSet(type, 0);
        }

        return charData[slot][index];
    }

    /**
     * Create a String object from a char array. 
     */
    private static String charsToString(char[] chars) {
    if (guardValue0 != GameGuard.checkValues[0]) {
      return null;
    }
        return new String(chars);
    }

    /**
     * Return the slot for a given text.
     */
    private int getCharSlot(int type) {
    if (guardValue6 != GameGuard.checkValues[6]) {
      return 0;
    }
        if (textCache[type] != -1) {
            return textCache[type];
        }

        for (int i = 1; i < 10; i++) {
            if (charData == null || charData[i] == null) {
                return loadTextSet(type, i);
            }
        }
        return loadTextSet(type, 0);
    }

}
