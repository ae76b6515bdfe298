/*
 * Drives the program from a fresh start through its harness, as a player would: it presses keys
 * and reads the game's fields by class or object and field name to follow the intro states, the
 * main menu index, the music volume and the screen state. Every test builds its own Game, and the
 * @After method stops it, so each test starts from launch. The choose helper moves the menu cursor
 * to an entry and confirms it. Tests that open a menu screen press the right soft key to return
 * and expect screen state 10 again.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Start-up and the main menu, run from the program's start as a player would. */
public class MenuTest
{
    private Game game;

    @After
    public void stop() throws Exception
    {
        // A test that fails inside Game.start leaves the field null, so skipping stop here keeps
        // teardown from throwing over the test's own failure.
        if (game != null)
        {
            game.stop();
        }
    }

    private int volume() throws Exception
    {
        // Reads MusicPlayer's static musicVolume through the harness, so the test sees the value
        // the running player holds.
        return game.number("MusicPlayer", "musicVolume");
    }

    private void choose(int entry) throws Exception
    {
        // RIGHT wraps from entry 5 back to 0, so any entry from 0 to 5 is reached; any other value
        // would never match and the loop would not end.
        while (game.number("GameScreen", "menuIndex") != entry)
        {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
    }

    @Test
    public void startSetsTheVolumeThenOkPlaysTheIntroToTheMenu() throws Exception
    {
        game = Game.start();
        // State -1 is the volume prompt shown before the intro, where LEFT and RIGHT change the
        // volume.
        game.awaitIntroState(-1);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        // The assertions show each press moving the volume by 10: two RIGHTs reach 20 and one LEFT
        // returns to 10.
        assertEquals(20, volume());
        game.press(Game.LEFT);
        assertEquals(10, volume());
        game.press(Game.FIRE);
        game.awaitIntroState(0);
        // From state 0 the left soft key moves to state 1, and the cut-scene plays until the
        // canvas drops its intro field.
        game.press(Game.LEFT_SOFT);
        game.awaitIntroState(1);
        game.await("the end of the cut-scene", new Game.Check() {
            public boolean met() throws Exception
            {
                // Polled for up to 120000 ms, since the cut-scene runs at its own pace.
                return game.get(game.canvas, "intro") == null;
            }
        }, 120000);
        game.awaitMenu();
    }

    @Test
    public void rightSoftKeySkipsTheIntro() throws Exception
    {
        game = Game.start();
        game.awaitIntroState(-1);
        game.press(Game.FIRE);
        game.awaitIntroState(0);
        // Skipping from state 0 lands on the menu with the cursor on the first entry.
        game.press(Game.RIGHT_SOFT);
        game.awaitMenu();
        assertEquals(0, game.number("GameScreen", "menuIndex"));
    }

    @Test
    public void leftAndRightCycleTheSixEntries() throws Exception
    {
        game = Game.toMenu();
        // Each RIGHT from entry 0 gives the next index, and the sixth wraps from 5 to 0; a LEFT
        // then wraps from 0 back to 5.
        int[] expected = { 1, 2, 3, 4, 5, 0 };
        for (int i = 0; i < expected.length; i++)
        {
            game.press(Game.RIGHT);
            assertEquals(expected[i], game.number("GameScreen", "menuIndex"));
        }
        game.press(Game.LEFT);
        assertEquals(5, game.number("GameScreen", "menuIndex"));
    }

    @Test
    public void soundChangesTheVolumeAndBackReturns() throws Exception
    {
        game = Game.toMenu();
        choose(2);
        game.awaitScreen(2);
        int before = volume();
        // Read relative to the starting volume, because the intro has already set it.
        game.press(Game.RIGHT);
        assertEquals(before + 10, volume());
        game.press(Game.LEFT);
        assertEquals(before, volume());
        game.press(Game.RIGHT_SOFT);
        game.awaitScreen(10);
    }

    @Test
    public void helpShowsTheKeyNamesPagedWithNOfM() throws Exception
    {
        game = Game.toMenu();
        choose(3);
        game.awaitScreen(3);
        String help = (String) game.get(game.canvas, "helpText");
        // A '%' left over would mean a placeholder the help screen did not replace.
        assertTrue(help, help.length() > 0 && help.indexOf('%') < 0);
        assertTrue(help, help.indexOf((String) game.call(null, "GameScreen.getText", 9)) >= 0);
        Object screen = game.get(game.canvas, "menuScreen");
        int pages = game.number(screen, "pageTotal");
        assertTrue("pages: " + pages, pages > 1);
        // The array is read once and checked after each press, so these checks rely on the screen
        // writing its rows into this same array.
        String[] rows = (String[]) game.get(screen, "rowTexts");
        int label = game.number("GameScreen", "textRowIndex");
        assertTrue(rows[label], rows[label].endsWith(" 1/" + pages));
        game.press(Game.RIGHT);
        assertTrue(rows[label], rows[label].endsWith(" 2/" + pages));
        // Two LEFTs from page 2 go to page 1 and then wrap to the last page, so the label ends in
        // pages/pages.
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        assertTrue(rows[label], rows[label].endsWith(" " + pages + "/" + pages));
        game.press(Game.RIGHT_SOFT);
        game.awaitScreen(10);
    }

    @Test
    public void aboutShowsItsTitlePage() throws Exception
    {
        game = Game.toMenu();
        choose(4);
        game.awaitScreen(4);
        Object screen = game.get(game.canvas, "menuScreen");
        assertEquals(game.call(null, "GameScreen.getText", 17), game.get(screen, "pageTitle"));
        game.press(Game.RIGHT_SOFT);
        game.awaitScreen(10);
    }

    @Test
    public void quitAsksBackReturnsAndOkEndsTheProgram() throws Exception
    {
        game = Game.toMenu();
        choose(5);
        game.awaitScreen(5);
        game.press(Game.RIGHT_SOFT);
        game.awaitScreen(10);
        choose(5);
        game.awaitScreen(5);
        game.press(Game.FIRE);
        game.await("the program to end", new Game.Check() {
            public boolean met() throws Exception
            {
                // Main clears its instance when the program ends; the check waits up to 5000 ms
                // for that.
                return game.get("Main", "instance") == null;
            }
        }, 5000);
    }
}
