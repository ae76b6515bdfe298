/*
 * Checks the rules the menus and controls build on: each key's bit from the canvas, the double-tap
 * dash, the placeholder replacement in help text, and the save-slot index round trip through the
 * store. A single running program is shared by every test, started once before the class and
 * stopped after it, so each test works on the state earlier tests left behind.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: key bits, the help placeholders, the save-slot index. */
public class RulesTest
{
    private static Game game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Game.toMenu();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        game.stop();
    }

    private int bit(int keyCode) throws Exception
    {
        // keyBit is called reflectively on the canvas instance, and its boxed Integer result is
        // unboxed here.
        return ((Integer) game.call(game.canvas, "keyBit", keyCode)).intValue();
    }

    @Test
    public void digitsGiveTheBitsOfTheCheatTableAndTheOtherKeysTheirOwn() throws Exception
    {
        // digits[d] is the bit of key '0' + d; for example, '5' gives 128, the same bit as FIRE,
        // and '2' gives 2, the same as UP.
        int[] digits = { 2048, 1024, 2, 64, 8, 128, 16, 256, 4, 512 };
        for (int d = 0; d < 10; d++)
        {
            assertEquals("key " + d, digits[d], bit('0' + d));
        }
        assertEquals(32, bit('*'));
        assertEquals(4096, bit('#'));
        assertEquals(8192, bit(Game.LEFT_SOFT));
        assertEquals(16384, bit(Game.RIGHT_SOFT));
        assertEquals(2, bit(Game.UP));
        assertEquals(4, bit(Game.DOWN));
        assertEquals(8, bit(Game.LEFT));
        assertEquals(16, bit(Game.RIGHT));
        assertEquals(128, bit(Game.FIRE));
    }

    @Test
    public void aDoubleTappedDirectionRunsUntilItIsLetGo() throws Exception
    {
        game.call(game.canvas, "keyPressed", Game.RIGHT);
        game.call(game.canvas, "keyReleased", Game.RIGHT);
        // A single tap does not start a dash.
        assertEquals(0, game.number("GameCanvas", "dashDirection"));
        game.call(game.canvas, "keyPressed", Game.RIGHT);
        // A second press right after the first sets dashDirection to RIGHT's bit, 16.
        assertEquals(16, game.number("GameCanvas", "dashDirection"));
        game.call(game.canvas, "keyReleased", Game.RIGHT);
        assertEquals(0, game.number("GameCanvas", "dashDirection"));
        // After 350 ms, the next press counts as a first press again; the test shows only that
        // this gap is too long for a double tap.
        Thread.sleep(350);
        game.call(game.canvas, "keyPressed", Game.RIGHT);
        assertEquals("a slow second press only walks", 0, game.number("GameCanvas", "dashDirection"));
        game.call(game.canvas, "keyReleased", Game.RIGHT);
    }

    @Test
    public void replaceAllReplacesEveryPlaceholderAndKeepsTheRest() throws Exception
    {
        assertEquals("Đánh: phím 5, lại phím 5.", game.call(null, "Link.replaceAll", "Đánh: %F, lại %F.", "%F", "phím 5"));
        // Text without the placeholder comes back unchanged, and adjacent placeholders are each
        // replaced.
        assertEquals("không có", game.call(null, "Link.replaceAll", "không có", "%M", "x"));
        assertEquals("xx", game.call(null, "Link.replaceAll", "%M%M", "%M", "x"));
    }

    @Test
    public void theSlotIndexIsWrittenAndReadBack() throws Exception
    {
        // These are the game's own static arrays, so the writes below change its slot index
        // directly.
        boolean[] used = (boolean[]) game.get("GameScreen", "slotUsed");
        byte[] level = (byte[]) game.get("GameScreen", "slotLevel");
        String[] labels = (String[]) game.get("GameScreen", "slotLabels");
        // Slot 0 is set unused so the test also checks that a false entry survives the round trip.
        used[0] = false;
        used[1] = true;
        level[1] = 1;
        labels[1] = "3 tháng 5 ngày 10:20";
        game.call(null, "GameScreen.saveSlots");
        // Slot 1 is cleared in memory so that only loadSlots can bring its values back.
        used[1] = false;
        level[1] = 0;
        labels[1] = null;
        game.call(null, "GameScreen.loadSlots");
        assertFalse(used[0]);
        assertTrue(used[1]);
        assertEquals(1, level[1]);
        assertEquals("3 tháng 5 ngày 10:20", labels[1]);
    }
}
