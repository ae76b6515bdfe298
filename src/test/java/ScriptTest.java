/*
 * Writes level-file records byte by byte, reads them back through the Link constructor for kinds
 * 0, 1 and 2, and checks the fields each kind yields. It then drives the running level's script:
 * how releases count down a step, how continuations are queued or passed to the dialogue panel,
 * and where a spawned unit is placed. It also loads a tile map from a test resource and a frame
 * with numbered images. One program and level are shared by every test. record must start each
 * record before action or read is called, and tests that replace level or sprite data restore it
 * in finally.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.net.URL;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level file's records, the rules by which the level script releases its steps and where it
 * places their units; the map's reader and its column buffer; the frame table's numbered images.
 */
public class ScriptTest
{
    /**
     * Action codes written into definition records through action and def.
     */
    private static final int RESUME = 15, DIALOG = 6;
    private static Game game;
    /**
     * The live level from play, reused by every test, so changes to it are undone in finally
     * blocks.
     */
    private static Object level;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Game.toMenu();
        level = game.play();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        game.stop();
    }

    /**
     * Shared write buffer: record replaces both fields, so each record starts empty, and action
     * and read use whichever record is current.
     */
    private static DataOutputStream out;
    private static ByteArrayOutputStream bytes;

    private static DataOutputStream record() throws Exception
    {
        bytes = new ByteArrayOutputStream();
        return out = new DataOutputStream(bytes);
    }

    /**
     * The layout is a byte action, short arg, short arg2, byte next, byte item count, then one
     * byte per item; for example, action(11, 7, 8, 6, 3, 1) writes the bytes 11, 0, 7, 0, 8, 6, 2,
     * 3, 1.
     */
    private static void action(int action, int arg, int arg2, int next, int... items) throws Exception
    {
        out.writeByte(action);
        out.writeShort(arg);
        out.writeShort(arg2);
        out.writeByte(next);
        out.writeByte(items.length);
        for (int item : items)
        {
            out.writeByte(item);
        }
    }

    /** Reads the record written so far as the level file's reader does; all of it must be used. */
    private Object read(int kind) throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Object link = game.type("Link").getConstructor(DataInputStream.class, byte.class).newInstance(in, (byte) kind);
        // Zero bytes left means the reader consumed exactly the fields written, so a layout
        // mismatch in either direction fails here.
        assertEquals("bytes left", 0, in.available());
        return link;
    }

    /**
     * Builds a kind 2 record: a count, then the shorts 100, 30 and 0 (fixedX source, an unchecked
     * value, posX), then one action with no items.
     */
    private Object def(int count, int action, int next) throws Exception
    {
        record().writeByte(count);
        out.writeShort(100);
        out.writeShort(30);
        out.writeShort(0);
        action(action, 0, 0, next);
        return read(2);
    }

    @Test
    public void theReaderTakesEachKindsFields() throws Exception
    {
        record().writeByte(1);
        out.writeByte(2);
        // Of the six shorts, the first gives both fixedX and minX, then come fixedY, maxX, an
        // unchecked value and maxY.
        for (int v : new int[] { 880, 40, 880, 959, 0, 95 })
        {
            out.writeShort(v);
        }
        out.writeByte(2);
        out.writeByte(-2);
        action(11, 7, 8, 6, 3, 1);
        Object object = read(0);
        assertEquals(1, game.number(object, "flags"));
        assertEquals(2, game.number(object, "param"));
        // The stored position is fixed-point with 10 fraction bits: 880 << 10 is 901120.
        assertEquals(880 << 10, game.number(object, "fixedX"));
        assertEquals(40 << 10, game.number(object, "fixedY"));
        assertEquals(880, game.number(object, "minX"));
        assertEquals(959, game.number(object, "maxX"));
        assertEquals(95, game.number(object, "maxY"));
        assertEquals(2, game.number(object, "targetLevel"));
        assertEquals(-2, game.number(object, "unitType"));
        assertEquals(6, game.number(object, "templateIndex"));
        assertArrayEquals(new byte[] { 3, 1 }, (byte[]) game.get(object, "items"));

        // A template is six bytes: flags, param, unitType, subType, hostile (1 reads as true) and
        // behavior.
        record().write(new byte[] { 2, 3, 9, 1, 1, 3 });
        Object template = read(1);
        assertEquals(2, game.number(template, "flags"));
        assertEquals(3, game.number(template, "param"));
        assertEquals(9, game.number(template, "unitType"));
        assertEquals(1, game.number(template, "subType"));
        assertTrue(game.flag(template, "hostile"));
        assertEquals(3, game.number(template, "behavior"));

        record().writeByte(2);
        out.writeShort(600);
        out.writeShort(30);
        out.writeShort(650);
        // A next of -1 is written as a signed byte and read back as templateIndex -1.
        action(1, 0, 0, -1);
        Object def = read(2);
        assertEquals(2, game.number(def, "count"));
        assertEquals(600 << 10, game.number(def, "fixedX"));
        assertEquals(650, game.number(def, "posX"));
        assertEquals(-1, game.number(def, "templateIndex"));
        assertNull("an empty item list reads as none", game.get(def, "items"));
    }

    @Test
    public void aStepIsQueuedWhenItsLastReleaseComesAndAContinuationIsReleasedOnce() throws Exception
    {
        // The step waits for 2 releases; the finished step has 1 and continues to template 0,
        // which is the waiting step.
        Object waiting = def(2, RESUME, -1);
        Object done = def(1, RESUME, 0);
        Object defs = Array.newInstance(game.type("Link"), 2);
        Array.set(defs, 0, waiting);
        Array.set(defs, 1, done);
        game.set(level, "spawnDefs", defs);
        Object queue = game.get(level, "deathQueue");
        // While an overlay is open the level's update takes no step of the script.
        game.set(level, "inShop", true);
        try
        {
            // The queue is emptied first because the shared level may already hold entries.
            game.call(queue, "clear");
            // The first release brings the count from 2 to 1, so nothing is queued yet.
            game.call(level, "releaseTemplate", 0);
            assertEquals("one of two releases", 0, game.number(queue, "count"));
            game.call(done, "trigger");
            // The triggered step's update releases template 0 once, so the count goes from 1 to 0
            // and the waiting step becomes the queue's first node.
            game.call(done, "update");
            assertEquals("released once", 0, game.number(waiting, "count"));
            assertEquals(1, game.number(queue, "count"));
            assertSame(waiting, game.get(game.get(queue, "next"), "value"));
            game.call(level, "releaseTemplate", -1);
            assertEquals("-1 releases nothing", 1, game.number(queue, "count"));
        }
        finally
        {
            game.set(level, "inShop", false);
        }
    }

    @Test
    public void aDialogueHandsItsContinuationToThePanel() throws Exception
    {
        game.set(level, "stringTable", new String[] { "$1LXin chào.$0NTiếp.$1RHết." });
        record().writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // The dialogue's next (4) is handed to the level as dialogTemplate, and the definition's
        // own templateIndex becomes -1, so the continuation runs only from the panel.
        action(DIALOG, 0, 0, 4);
        Object dialog = read(2);
        game.call(dialog, "trigger");
        assertEquals(4, game.number(level, "dialogTemplate"));
        assertEquals("no longer its own", -1, game.number(dialog, "templateIndex"));
        assertTrue(game.flag(level, "inDialog"));
        assertEquals("Xin chào.", ((String[]) game.get(level, "dialogLines"))[0]);
        // A chunk flagged N shows no portrait; the next chunk shows its speaker's again.
        game.call(level, "loadDialogChunk");
        assertNull(game.get(level, "portraits"));
        game.call(level, "loadDialogChunk");
        assertNotNull(((Object[]) game.get(level, "portraits"))[1]);
        assertEquals("Hết.", ((String[]) game.get(level, "dialogLines"))[0]);
    }

    @Test
    public void theMapTakesLongRunsAndRepeatedSheetsAndAReusedBufferSlotShowsOnlyItsNewColumn() throws Exception
    {
        // Four layers on the sheets tile, tile, wall, wall; each of the two rows is a run of 17
        // cells of tile 0 with flag 4, then a run of 3 empty cells. The MIDlet's class loader
        // finds it among the test classes.
        game.call(game.loader, "addURL", new URL(ScriptTest.class.getResource("/Map/sheets.map"), ".."));
        // The constructor looks the map up by name through the class loader the URL was just added
        // to.
        Object map = game.type("TileMap").getConstructor(String.class).newInstance("sheets");
        // Layers 0 and 1 share sheet 0, and layers 2 and 3 share sheet 1.
        assertArrayEquals(new byte[] { 0, 0, 1, 1 }, (byte[]) game.get(map, "tilesetIndex"));
        short[][][] tiles = (short[][][]) game.get(map, "tiles");
        for (int row = 0; row < 2; row++)
        {
            // Cell 16 is the last of the 17-cell run and holds the flag 4 in layer 3; cell 17
            // starts the empty run, read as -1.
            assertEquals(4, tiles[3][row][16]);
            assertEquals(-1, tiles[3][row][17]);
        }
        // The view's 17 buffer slots hold columns 0 to 16; column 17 takes column 0's slot.
        Image buffer = (Image) game.get(map, "buffer");
        int[] pixel = new int[1];
        // Reads the buffer's bottom-left pixel, which lies in slot 0.
        buffer.getRGB(pixel, 0, 1, 0, buffer.getHeight() - 1, 1, 1);
        assertEquals("wall.png", 0x5a6e96, pixel[0] & 0xFFFFFF);
        // Column 17 maps to slot 17 mod 17, which is 0; its cells are empty, so only the
        // background is left there.
        game.call(map, "drawColumn", 17, 4);
        buffer.getRGB(pixel, 0, 1, 0, buffer.getHeight() - 1, 1, 1);
        assertEquals("the background", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aFrameOfNumberedImagesCountsThemFromItsCountByteReadUnsigned() throws Exception
    {
        Object[] cache = (Object[]) game.get("Sprite2", "spriteCache");
        String[] names = (String[]) game.get("Sprite2", "frameNames");
        byte[][][] defs = (byte[][][]) game.get("Sprite2", "frameDefs");
        short[] info = (short[]) game.get("Sprite2", "frameInfo");
        int id = 0;
        // Picks the first frame not yet cached, so loadFrame must build it rather than return a
        // cached one; this assumes some entry is still null.
        while (cache[id] != null)
        {
            id++;
        }
        String name = names[id];
        byte[][] def = defs[id];
        // frameInfo holds three shorts per frame, and this is the third one for this id.
        short count = info[id * 3 + 2];
        // A type 64 header whose count byte is 200 (-56 signed) stands for 100 images.
        names[id] = "x.png";
        defs[id] = new byte[][] { { 64, (byte) 200 } };
        info[id * 3 + 2] = 1;
        try
        {
            game.call(null, "Sprite2.loadFrame", id);
            assertEquals(100, ((Object[]) cache[id]).length);
        }
        finally
        {
            // Clearing the cache and restoring the tables lets a later load of this id read its
            // real definition.
            cache[id] = null;
            names[id] = name;
            defs[id] = def;
            info[id * 3 + 2] = count;
        }
    }

    @Test
    public void aUnitOfTypeFourComesFortyPixelsInFrontOfTheHero() throws Exception
    {
        // A template with unitType 4 and every other field 0 except param 1.
        record().write(new byte[] { 0, 1, 4, 0, 0, 0 });
        Object templates = Array.newInstance(game.type("Link"), 1);
        Array.set(templates, 0, read(1));
        Object old = game.get(level, "spawnTemplates");
        game.set(level, "spawnTemplates", templates);
        Object hero = game.get(level, "hero");
        // The assertion below shows that, with direction 2, in front means 40 pixels toward larger
        // x.
        game.set(hero, "direction", (byte) 2);
        try
        {
            Object def = def(1, RESUME, -1);
            // Spawns template 0 of the replaced table for this definition; the new unit is read
            // back from the definition's spawned field.
            game.call(level, "spawnTemplate", def, (byte) 0, true);
            assertEquals(game.number(hero, "posX") + 40, game.number(game.get(def, "spawned"), "posX"));
        }
        finally
        {
            game.set(level, "spawnTemplates", old);
        }
    }
}
