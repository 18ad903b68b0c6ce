/*
 * Checks the map: the intro pages, walking and walls, an NPC's dialog, the chest, and the door to
 * the second map. The tests read GameScreen's fields and the record that the game writes. saved()
 * reads that record little-endian: byte 16 is the map, -1 before any game, and the ints at bytes
 * 18 and 22 are the player's X and Y. Two tests change the loaded block data or the map table to
 * reach a case that the shipped first map does not have.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class MapTest extends GameCase {
    private static ByteBuffer saved() throws Exception {
        return ByteBuffer.wrap(Game.record()).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void introPagesThenTheFirstMapLoadsAndIsSaved() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.toMainMenu(true);
        // The record already exists before Play, written with the settings, and byte 16 is still
        // -1.
        assertEquals(-1, saved().get(16));
        game.choose(0);
        game.onScreen(9);
        game.press(Game.FIRE);
        Game.waitFor("the intro's first page", () -> screen.screenId == 20 && "More".equals(Game.text(screen.leftSoftKey)));
        assertEquals(0x10000, screen.screenText);
        game.press(Game.FIRE);
        Game.waitFor("the last page", () -> "OK".equals(Game.text(screen.leftSoftKey)));
        game.press(Game.FIRE);
        // the loading overlay names the area: text 0:21 + variant
        Game.waitFor("the loading overlay", () -> screen.screenId == 0 && screen.blockInput == 1 && screen.phase == 1);
        assertEquals(0, screen.mapVariant);
        Game.waitFor("the map", () -> screen.mapMode == 3);
        ByteBuffer record = saved();
        assertEquals(0, record.get(16));
        assertEquals(96, record.getInt(18));
        assertEquals(100, record.getInt(22));
    }

    @Test
    public void walkingMovesTheCameraAndWallsStopThePlayer() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        int cameraX = screen.cameraX;
        game.walk(Game.DOWN, 140);
        game.walk(Game.RIGHT, 200);
        assertTrue(screen.playerX >= 200);
        assertTrue(screen.cameraX > cameraX);
        // the wall block on the right becomes block 200 of tile 200: ids from 128 up are unsigned
        byte[] tiles = Arrays.copyOf(screen.blockTiles, 201 * 16);
        Arrays.fill(tiles, 200 * 16, 201 * 16, (byte) 200);
        byte[] tileFlags = Arrays.copyOf(screen.tileAttributes, 256);
        tileFlags[200] = tileFlags[1];
        screen.blockTiles = tiles;
        screen.tileAttributes = tileFlags;
        // (byte) 200 is stored as -56, so a reader that took the byte signed would not reach block
        // 200.
        screen.mapBlocks[14] = (byte) 200;
        // the ring of wall blocks: walkable 64..255
        game.walk(Game.RIGHT, 400);
        // The first walk right stops short of 256, and a second walk must not move the player. Up
        // stops between 64 and 99, short of the ring's upper side.
        int stoppedAt = screen.playerX;
        assertTrue(stoppedAt < 256);
        game.walk(Game.RIGHT, 400);
        assertEquals(stoppedAt, screen.playerX);
        game.walk(Game.UP, 0);
        assertTrue(screen.playerY >= 64 && screen.playerY < 100);
    }

    @Test
    public void npcDialogSlidesInPagesAndSlidesOut() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        // the NPC at (128,96) stops the player in front of it
        game.walk(Game.RIGHT, 200);
        // The NPC at 128 stops the player 16 short, at 112.
        assertEquals(112, screen.playerX);
        assertEquals("OK", Game.text(screen.leftSoftKey));
        game.press(Game.FIRE);
        // Mode 10 is the dialog. It slides in until its height is 64, and the next FIRE scrolls to
        // the next page.
        assertEquals(10, screen.mapMode);
        Game.waitFor("the dialog in", () -> screen.dialogPhase == 1 && screen.dialogHeight == 64);
        assertEquals(0, screen.dialogScroll);
        game.press(Game.FIRE);
        assertEquals(1, screen.dialogPhase);
        assertTrue(screen.dialogScroll > 0);
        // FIRE on the last page slides the dialog out until its height is 0, and the map goes back
        // to mode 3.
        game.press(Game.FIRE);
        Game.waitFor("the dialog out", () -> screen.mapMode == 3);
        assertEquals(0, screen.dialogHeight);
    }

    @Test
    public void chestGivesItsWeaponOnceAndStaysOpen() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        game.newGame();
        game.toTheChest();
        // Actor 1 is the chest, and its bit 1 is clear until it is opened.
        assertEquals(0, screen.actorState[1] & 1);
        game.press(Game.FIRE);
        game.onScreen(17);
        assertEquals(19, screen.screenText);
        assertEquals(1, screen.itemCounts[12]);
        assertEquals(2, screen.currentStats[11]);
        assertEquals(1, screen.actorState[1] & 1);
        game.press(Game.FIRE);
        game.onMap();
        // press lets the map run the frame that reads OK: a chest that could still be selected leaves mode 3 there
        game.press(Game.FIRE);
        assertEquals(3, screen.mapMode);
        assertEquals(0, screen.screenId);
        assertEquals(1, screen.itemCounts[12]);
        assertEquals(1, screen.actorState[1] & 1);
    }

    /**
     * Walks to the door at 236,236, where FIRE asks on page 13, with text 11, whether to save.
     */
    private void toTheDoor() throws Exception {
        game.newGame();
        game.walk(Game.DOWN, 140);
        game.walk(Game.RIGHT, 236);
        game.walk(Game.DOWN, 236);
        game.press(Game.FIRE);
        game.onScreen(13);
        assertEquals(11, game.screen.screenText);
    }

    @Test
    public void doorSavesOnYesThenLoadsTheSecondMap() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        toTheDoor();
        game.press(Game.SOFT_LEFT);
        game.onScreen(17);
        assertEquals(17, screen.screenText);
        // saved where the player stands, in the door (224,224,24,24)
        ByteBuffer record = saved();
        assertEquals(screen.playerX, record.getInt(18));
        assertEquals(screen.playerY, record.getInt(22));
        assertTrue(record.getInt(18) >= 224 && record.getInt(22) >= 224);
        // the second map from a copy of it whose script is 200 bytes long: 200 empty lists
        byte[] maps = Files.readAllBytes(Paths.get(GameScreen.class.getResource("D3").toURI()));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        copy.write(maps, screen.mapTable[14], maps.length - screen.mapTable[14] - 1);
        copy.write(200);
        for (int i = 0; i < 200; i++) {
            copy.write(-1);
        }
        // The file goes where the class's resources are loaded from, and mapTable[13] and [14]
        // send the second map to it at offset 0.
        Files.write(Paths.get(MapTest.class.getResource("").toURI()).resolve("D99"), copy.toByteArray());
        screen.mapTable[13] = 99;
        screen.mapTable[14] = 0;
        game.press(Game.FIRE);
        Game.waitFor("the second map", () -> screen.mapId == 1 && screen.mapMode == 3);
        assertEquals(96, screen.playerX);
        assertEquals(200, screen.scriptBytes.length);
    }

    @Test
    public void doorNoKeepsTheOldSaveAndEndingFollowsTheTrigger() throws Exception {
        game = Game.start();
        GameScreen screen = game.screen;
        toTheDoor();
        // No skips the save, so the record keeps the first map's X of 96.
        game.press(Game.SOFT_RIGHT);
        Game.waitFor("the second map", () -> screen.mapId == 1 && screen.mapMode == 3);
        assertEquals(96, saved().getInt(18));
        assertNotEquals(11, screen.currentLevel);
        // The walk reaches the trigger that sets progress 11. This leads to the ending pages 21
        // and 22, and then to the main menu.
        game.walk(Game.RIGHT, 200);
        game.walk(Game.DOWN, 200);
        Game.waitFor("progress 11", () -> screen.currentLevel == 11);
        game.onScreen(21);
        assertEquals(0x10001, screen.screenText);
        game.press(Game.FIRE);
        game.onScreen(22);
        game.press(Game.FIRE);
        game.onScreen(8);
    }
}
