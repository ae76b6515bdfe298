/*
 * Drives a running game through its canvas keys, with fields read and set by reflection through
 * the shared Game helper, to check how a level behaves while it is being played. Each test starts
 * with play() or Game.toMenu(), which fill the game field. Helpers such as inPlay and
 * awaitNextLevel then point level and hero at the scene in play, so those two fields hold meaning
 * only after one of them has run. Every wait hands Game.await a label, a Check and a limit, which
 * keeps the test in step with the game's own threads. The @After method stops whatever game a test
 * left running.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * In a level: the bag, the items, the pause menu, saving and continuing, lives and game over, played
 * through the canvas's keys from a new game. Reflection only takes short cuts a cheat would take:
 * it moves the hero, sets health, lives or score, fills the bag and kills.
 */
public class InLevelTest
{
    private Game game;
    /**
     * The scene in play. It is reassigned on every level change, so a reference copied before the
     * change still reads the old scene.
     */
    private Object level;
    private Object hero;

    @After
    public void stop() throws Exception
    {
        // The field is null when a test failed before a game started, or after the file-RMS test
        // has stopped the game and cleared the field itself.
        if (game != null)
        {
            game.stop();
        }
    }

    /** A new game from the main menu, in play once level 1's fade-in is over. */
    private void play() throws Exception
    {
        game = Game.toMenu();
        inPlay(game.play());
    }

    private void inPlay(final Object scene) throws Exception
    {
        // The scene is stored before the wait, so helpers called from a Check already read it. The
        // hero is fetched only after the wait, because it may still be null until play begins.
        level = scene;
        game.await("play", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.number(scene, "state") == 1 && game.get(scene, "hero") != null && !game.flag(scene, "fadeInPending");
            }
        }, 10000);
        hero = game.get(level, "hero");
    }

    private void await(final Object target, final String field, final int value) throws Exception
    {
        game.await(field + " " + value, new Game.Check() {
            public boolean met() throws Exception
            {
                // A String target names a class, so the static field is read. Any other target is
                // an instance, so the instance field is read. The branch picks the matching
                // Game.number overload.
                return target instanceof String ? game.number((String) target, field) == value : game.number(target, field) == value;
            }
        }, 20000);
    }

    private void awaitFlag(final Object target, final String field, final boolean value) throws Exception
    {
        game.await(field + " " + value, new Game.Check() {
            public boolean met() throws Exception
            {
                return game.flag(target, field) == value;
            }
        }, 20000);
    }

    /** Waits for the level after this one (or the same again) to be shown and in play. */
    private void awaitNextLevel() throws Exception
    {
        // menuScreen must move off the finished scene first. Otherwise awaitLevel could return
        // that same scene at once.
        final Object old = level;
        game.await("the next level", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.get(game.canvas, "menuScreen") != old;
            }
        }, 20000);
        Object next = game.awaitLevel();
        // State 2 is the title card, which waits for a key. FIRE leaves it, and inPlay then waits
        // for play proper.
        await(next, "state", 2);
        game.press(Game.FIRE);
        inPlay(next);
    }

    private void type(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++)
        {
            game.press(keys.charAt(i));
        }
    }

    private void addItem(int id, int charges) throws Exception
    {
        // The id is passed as a byte, matching the byte type the reflective call is given for the
        // item id.
        game.call(null, "Unit.addMenuItem", (byte) id, charges);
    }

    private Vector bag() throws Exception
    {
        // The bag is read as a static field of Unit, not through the scene, so every scene in the
        // run sees the same Vector.
        return (Vector) game.get("Unit", "menuItems");
    }

    private int id(Object skill) throws Exception
    {
        return game.number(skill, "skillId");
    }

    private Object current() throws Exception
    {
        return game.get(hero, "currentMenu");
    }

    /** The pause menu's tab row, then one of its four tabs chosen with left/right and fire. */
    private void pauseTab(int tab) throws Exception
    {
        // The menu is opened only when it is closed, so callers may already be inside it, as they
        // are after a sub-screen returns with RIGHT_SOFT.
        if (!game.flag(level, "inShop"))
        {
            game.press(Game.LEFT_SOFT);
            awaitFlag(level, "inShop", true);
        }
        // screenState 10 is the tab row, the state seen directly after LEFT_SOFT opens the menu.
        await("GameScreen", "screenState", 10);
        while (game.number(level, "selectedIndex") != tab)
        {
            // The loop does not wait between presses, so it relies on each press updating
            // selectedIndex before the next read. Left steps toward tab 3 and right toward the
            // others.
            game.press(tab == 3 ? Game.LEFT : Game.RIGHT);
        }
        game.press(Game.FIRE);
    }

    private void quitToMenu() throws Exception
    {
        pauseTab(3);
        // Tab 3 shows the quit question as screenState 5. FIRE confirms it.
        await("GameScreen", "screenState", 5);
        game.press(Game.FIRE);
        game.awaitMenu();
    }

    /** The main menu's entry, chosen with right and fire. */
    private void choose(int entry) throws Exception
    {
        // Like pauseTab, this loop relies on each press changing menuIndex at once.
        while (game.number("GameScreen", "menuIndex") != entry)
        {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
    }

    /** Kills the hero as a blow from nowhere would. */
    private void kill() throws Exception
    {
        // The damage is passed as a negative amount. The null attacker means nobody scores the
        // kill, whereas passing the hero, as the lives test does, adds the enemy's worth to its
        // points.
        game.call(hero, "applyDamage", -100000, true, null);
    }

    /** Puts the hero into level 1's exit region, which ends the level; waits for the save prompt. */
    private void toSavePrompt() throws Exception
    {
        // An x of 900 in level 1 lies inside the exit region. State 6 is the save prompt, and
        // confirmStep 0 means it has not been answered yet.
        game.set(hero, "posX", 900);
        await(level, "state", 6);
        assertEquals(0, game.number(level, "confirmStep"));
    }

    /** "ok" at the save prompt; waits until slot 0 and the slot index are written. */
    private void okSave() throws Exception
    {
        // LEFT_SOFT answers "ok". A non-null label for slot 0 is the first sign that the save has
        // been made.
        game.press(Game.LEFT_SOFT);
        game.await("the save", new Game.Check() {
            public boolean met() throws Exception
            {
                return ((String[]) game.get("GameScreen", "slotLabels"))[0] != null;
            }
        }, 5000);
        // The label can show before the writing is done, so the pause lets it finish. confirmStep
        // 1 then shows that the prompt has moved past its question.
        Thread.sleep(300);
        assertEquals(1, game.number(level, "confirmStep"));
    }

    private void setHero(int health, int lives, int rage, int specials, int score) throws Exception
    {
        // Specials are kept in rank and the score in points. lives and rank are set as bytes to
        // match their field types.
        game.set(hero, "health", health);
        game.set(hero, "lives", (byte) lives);
        game.set(hero, "rage", rage);
        game.set(hero, "rank", (byte) specials);
        game.set(hero, "points", score);
    }

    private void assertHero(int health, int lives, int rage, int specials, int score) throws Exception
    {
        assertEquals(health, game.number(hero, "health"));
        assertEquals(lives, game.number(hero, "lives"));
        assertEquals(rage, game.number(hero, "rage"));
        assertEquals(specials, game.number(hero, "rank"));
        assertEquals(score, game.number(hero, "points"));
    }

    /** Item id and charges of each bag entry, in order. */
    private void assertBag(int... idsAndCharges) throws Exception
    {
        // The arguments come in id and charges pairs. For example, assertBag(2, 9, 4, 3) expects
        // exactly two entries: item 2 with 9 charges, then item 4 with 3.
        Vector bag = bag();
        assertEquals(idsAndCharges.length / 2, bag.size());
        for (int i = 0; i < bag.size(); i++)
        {
            assertEquals("id " + i, idsAndCharges[2 * i], id(bag.elementAt(i)));
            assertEquals("charges " + i, idsAndCharges[2 * i + 1], game.number(bag.elementAt(i), "charges"));
        }
    }

    private Object find(Object list, String field, Object value) throws Exception
    {
        // The walk starts at list.next, so the list object itself is a head whose own value is
        // never checked.
        for (Object node = game.get(list, "next"); node != null; node = game.get(node, "next"))
        {
            Object sprite = game.get(node, "value");
            // The match uses equals on boxed values, so callers must pass a Byte for byte fields,
            // as the (byte) casts do. An Integer would never match.
            if (value.equals(game.get(sprite, field)))
            {
                return sprite;
            }
        }
        return null;
    }

    @Test
    public void theBagShowsItsItemsAndChoosingOneMakesItCurrentAlsoAfterANewGame() throws Exception
    {
        // A new game's bag holds item 2 with 9 charges. The two items added here follow it in the
        // order they were added.
        play();
        addItem(0, 5);
        addItem(4, 3);
        game.press('#');
        awaitFlag(level, "inShop", true);
        // '#' opens the bag as screenState 16, and the level drops to state 0 while it is open.
        assertEquals(16, game.number("GameScreen", "screenState"));
        assertEquals(0, game.number(level, "state"));
        int[] ids = (int[]) game.get(level, "itemIds");
        int[] counts = (int[]) game.get(level, "itemCounts");
        assertEquals("[2, 0, 4]", "[" + ids[0] + ", " + ids[1] + ", " + ids[2] + "]");
        assertEquals("[9, 5, 3]", "[" + counts[0] + ", " + counts[1] + ", " + counts[2] + "]");
        game.press(Game.RIGHT);
        // RIGHT moves the bag cursor to entry 1, which is item 0.
        assertEquals(1, game.number("GameScreen", "itemCursor"));
        // The description of the chosen item is wider than the screen and scrolls after a pause.
        assertTrue(((String) game.call(null, "GameScreen.getText", 109)).length() * game.number("GraphicsHelper", "chineseCharWidth") > 240);
        // inputDelay reaching -1 ends the pause before scrolling, after which textX moves left
        // past -5.
        await(level, "inputDelay", -1);
        game.await("the description to scroll", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.number(level, "textX") < -5;
            }
        }, 3000);
        game.press(Game.FIRE);
        awaitFlag(level, "inShop", false);
        assertEquals(1, game.number(level, "state"));
        assertEquals(0, id(current()));
        // menuIndex 1 is item 0's position in the bag.
        assertEquals(1, game.number(hero, "menuIndex"));
        // '#' closes the bag without changing the current item.
        game.press('#');
        awaitFlag(level, "inShop", true);
        game.press(Game.RIGHT);
        game.press('#');
        awaitFlag(level, "inShop", false);
        assertEquals(0, id(current()));
        // A new game starts with its one item current, whatever the last game chose.
        quitToMenu();
        choose(0);
        // The new game first loads the town pan cutscene. RIGHT_SOFT skips it, and FIRE then
        // leaves the title card.
        game.await("the town pan", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.flag(game.canvas, "loadRequested") && game.get(game.get(game.canvas, "menuScreen"), "cutscene") != null;
            }
        }, 20000);
        game.press(Game.RIGHT_SOFT);
        level = game.awaitLevel();
        game.press(Game.FIRE);
        inPlay(level);
        // Only the starting item is left, so the items added earlier in this game did not carry
        // over into the new one.
        assertBag(2, 9);
        assertSame(bag().elementAt(0), current());
        assertEquals(0, game.number(hero, "menuIndex"));
    }

    @Test
    public void theCurrentItemIsThrownOrCastAndLeavesTheBagWhenUsedUp() throws Exception
    {
        play();
        final Object darts = current();
        assertEquals(2, id(darts));
        // '1' uses the current item, so the darts drop from 9 charges to 8.
        game.press('1');
        await(darts, "charges", 8);
        game.await("the thrown item", new Game.Check() {
            public boolean met() throws Exception
            {
                // The thrown dart shows up among the pickups as a sprite of kind 4 owned by the
                // hero.
                Object shot = find(game.get(level, "pickups"), "owner", hero);
                return shot != null && game.number(shot, "kind") == 4;
            }
        }, 2000);
        // The healing item, chosen in the bag, heals half the maximum health with its last charge.
        addItem(4, 1);
        game.press('#');
        awaitFlag(level, "inShop", true);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        awaitFlag(level, "inShop", false);
        assertEquals(4, id(current()));
        // Health is set to 100 so that the heal can be measured against a known base.
        game.set(hero, "health", 100);
        game.press('1');
        game.await("the used-up item to leave", new Game.Check() {
            public boolean met() throws Exception
            {
                // The healing item had one charge, so using it removes its entry and leaves only
                // the darts.
                return bag().size() == 1;
            }
        }, 5000);
        assertEquals(100 + game.number(hero, "maxHealth") / 2, game.number(hero, "health"));
        // With the current item gone, the first entry becomes current, and both the hero's
        // menuIndex and the bag cursor return to 0.
        assertSame(darts, current());
        assertEquals(0, game.number(hero, "menuIndex"));
        assertEquals(0, game.number("GameScreen", "itemCursor"));
    }

    @Test
    public void theBagHoldsNineItemsAndRefusesATenthButNotMoreOfOneItHolds() throws Exception
    {
        play();
        // Ids 3 to 10 add eight items, which with the starting item 2 fill the bag to nine.
        for (int id = 3; id < 11; id++)
        {
            addItem(id, 1);
        }
        assertEquals(9, bag().size());
        // Drops of tiles 2 (item 0, new) and 3 (item 2, held) at the hero's feet, as a broken crate would.
        Object ground = game.get(level, "backgroundFx");
        game.call(level, "spawnWave", new byte[] { 2 }, game.number(hero, "posX"), game.number(hero, "posY"), false, null);
        final Object item = find(ground, "kind", (byte) 0);
        awaitFlag(item, "grounded", true);
        game.await("the bag-full message", new Game.Check() {
            public boolean met() throws Exception
            {
                // FIRE is pressed on every poll to try the pick-up. The full-bag message is
                // matched by its exact label text.
                game.press(Game.FIRE);
                return find(game.get(level, "overlayFx"), "label", "Đạo cụ đã đầy") != null;
            }
        }, 10000);
        assertEquals(9, bag().size());
        // The refused item is still on the ground, and it is removed so that it cannot be found
        // again as the next drop.
        assertSame(item, find(ground, "kind", (byte) 0));
        game.call(item, "remove");
        game.call(level, "spawnWave", new byte[] { 3 }, game.number(hero, "posX"), game.number(hero, "posY"), false, null);
        final Object more = find(ground, "kind", (byte) 2);
        awaitFlag(more, "grounded", true);
        game.await("the pick-up", new Game.Check() {
            public boolean met() throws Exception
            {
                game.press(Game.FIRE);
                // Item 2 is already held with 9 charges, so the pick-up adds to that entry, making
                // 10, rather than taking a tenth slot.
                return game.number(bag().elementAt(0), "charges") == 10;
            }
        }, 10000);
        assertEquals(9, bag().size());
    }

    @Test
    public void thePauseMenuResumesShowsPagedHelpAndSoundWhereTheCheatCodeMakesTheHeroUnhurt() throws Exception
    {
        play();
        game.press(Game.LEFT_SOFT);
        awaitFlag(level, "inShop", true);
        assertEquals(10, game.number("GameScreen", "screenState"));
        assertEquals(0, game.number(level, "state"));
        // animClock is read twice, 300 ms apart. An unchanged value shows that the scene is not
        // advancing while paused.
        long clock = ((Long) game.get(level, "animClock")).longValue();
        Thread.sleep(300);
        assertEquals("the world waits", clock, ((Long) game.get(level, "animClock")).longValue());
        pauseTab(1);
        await("GameScreen", "screenState", 3);
        // Help has more than one page. The page label row reads " n/total", and RIGHT turns to the
        // next page.
        int pages = game.number(level, "pageTotal");
        assertTrue("pages: " + pages, pages > 1);
        String[] rows = (String[]) game.get(level, "rowTexts");
        int label = game.number("GameScreen", "textRowIndex");
        assertTrue(rows[label], rows[label].indexOf(" 1/" + pages) > 0);
        game.press(Game.RIGHT);
        // The same rows array is checked again, so the page turn rewrites the texts in place.
        assertTrue(rows[label], rows[label].indexOf(" 2/" + pages) > 0);
        game.press(Game.RIGHT_SOFT);
        await("GameScreen", "screenState", 10);
        pauseTab(2);
        await("GameScreen", "screenState", 2);
        // The typed keys are read on the sound screen, where they set cheatUnlocked.
        type("24267");
        assertTrue(((Boolean) game.get("GameScreen", "cheatUnlocked")).booleanValue());
        int volume = game.number("MusicPlayer", "musicVolume");
        // On the sound screen, RIGHT raises the music volume by 10.
        game.press(Game.RIGHT);
        assertEquals(volume + 10, game.number("MusicPlayer", "musicVolume"));
        game.press(Game.RIGHT_SOFT);
        await("GameScreen", "screenState", 10);
        pauseTab(0);
        awaitFlag(level, "inShop", false);
        assertEquals(1, game.number(level, "state"));
        int health = game.number(hero, "health");
        // With the cheat unlocked, a 300-point blow leaves health unchanged.
        game.call(hero, "applyDamage", -300, true, null);
        assertEquals(health, game.number(hero, "health"));
    }

    @Test
    public void quittingAsksThenGoesToTheMainMenuAndDropsTheUnsavedHero() throws Exception
    {
        play();
        // A non-default health makes it visible if the hero is wrongly kept after quitting.
        game.set(hero, "health", 400);
        pauseTab(3);
        await("GameScreen", "screenState", 5);
        String[] rows = (String[]) game.get(level, "rowTexts");
        // Row 3 of the quit screen shows text 33.
        assertEquals(game.call(null, "GameScreen.getText", 33), rows[3]);
        // RIGHT_SOFT cancels the question. The scene is still the live instance, so nothing was
        // torn down.
        game.press(Game.RIGHT_SOFT);
        await("GameScreen", "screenState", 10);
        assertSame(level, game.get("LevelScene", "instance"));
        pauseTab(3);
        await("GameScreen", "screenState", 5);
        game.press(Game.FIRE);
        game.awaitMenu();
        // Confirming clears the live scene and savedHealth, and slot 0 stays unused because
        // nothing was saved.
        assertNull(game.get("LevelScene", "instance"));
        assertEquals(0, game.number("Sprite", "savedHealth"));
        assertFalse(((boolean[]) game.get("GameScreen", "slotUsed"))[0]);
    }

    @Test
    public void aLostLifeDropsTheHeroBackInBlinkingAndEvery80000PointsGiveALife() throws Exception
    {
        play();
        // Two lives leave one after the kill, so the hero comes back rather than reaching game
        // over.
        game.set(hero, "lives", (byte) 2);
        game.set(hero, "health", 300);
        kill();
        game.await("the hero to fall back in", new Game.Check() {
            public boolean met() throws Exception
            {
                // Mode 2 with posY above 100 is the hero dropping back into the level. It arrives
                // with full health.
                return game.number(hero, "mode") == 2 && game.number(hero, "posY") > 100;
            }
        }, 10000);
        assertEquals(1, game.number(hero, "lives"));
        assertEquals(game.number(hero, "maxHealth"), game.number(hero, "health"));
        awaitFlag(hero, "grounded", true);
        // Blinking is seen as visible switching off, then on again.
        awaitFlag(hero, "visible", false);
        awaitFlag(hero, "visible", true);
        // A blow while blinking does no harm.
        kill();
        assertEquals(game.number(hero, "maxHealth"), game.number(hero, "health"));
        // The hero's kill scores the enemy type's worth from Enemies.dat; one that takes the score
        // to 80000 gives a life.
        game.set(hero, "posX", 270);
        game.await("an enemy", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.get(game.get(level, "enemyShots"), "next") != null;
            }
        }, 5000);
        Object enemy = game.get(game.get(game.get(level, "enemyShots"), "next"), "value");
        // The enemy's worth is costTable indexed by its unitType.
        int worth = ((short[]) game.get("Unit", "costTable"))[game.number(enemy, "unitType")];
        assertTrue(worth > 0);
        // The score is set so that the kill lands exactly on 80000. For example, a worth of 300
        // gives 79700 + 300 = 80000, and lives go from 1 to 2.
        game.set(hero, "points", 80000 - worth);
        game.call(enemy, "applyDamage", -100000, true, hero);
        assertEquals(80000, game.number(hero, "points"));
        assertEquals(2, game.number(hero, "lives"));
    }

    @Test
    public void withNoLifeLeftTheRefusedReviveEndsInTheGameOverPictureThenTheMenu() throws Exception
    {
        play();
        // With no lives left, the kill opens the revive offer on the canvas, whose state is the
        // revive item's returnState.
        game.set(hero, "lives", (byte) 0);
        kill();
        awaitFlag(game.canvas, "inMenu", true);
        assertEquals(game.number(game.get(game.canvas, "reviveItem"), "returnState"), game.number(game.canvas, "state"));
        // RIGHT_SOFT refuses the offer. State 3 is game over, and its picture is introImage.
        game.press(Game.RIGHT_SOFT);
        await(level, "state", 3);
        assertFalse(game.flag(game.canvas, "inMenu"));
        game.await("the game-over picture", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.get(level, "introImage") != null;
            }
        }, 5000);
        game.press(Game.FIRE);
        game.awaitMenu();
        // Leaving game over clears the saved health, just as quitting does.
        assertEquals(0, game.number("Sprite", "savedHealth"));
    }

    @Test
    public void theLevelEndAsksToSaveAndOkSavesToSlotZeroThenTheNextLevelGoesOnWithTheHero() throws Exception
    {
        play();
        // The values are chosen so that each one carried into the next level can be told apart.
        setHero(700, 3, 50, 2, 4321);
        toSavePrompt();
        boolean[] used = (boolean[]) game.get("GameScreen", "slotUsed");
        assertFalse(used[0]);
        okSave();
        assertTrue(used[0]);
        // Slot 0 records level index 1, the level that comes next. The level just played has index
        // 0.
        assertEquals(1, ((byte[]) game.get("GameScreen", "slotLevel"))[0]);
        assertNotNull(((String[]) game.get("GameScreen", "slotLabels"))[0]);
        // Reading the "player0" store returns a non-null record once the hero has been saved.
        assertNotNull(game.call(null, "GameScreen.accessStore", true, null, "player0"));
        // After the save, LEFT_SOFT moves on from the prompt to the next level.
        game.press(Game.LEFT_SOFT);
        awaitNextLevel();
        assertEquals(1, game.number("GameScreen", "currentLevel"));
        assertHero(700, 3, 50, 2, 4321);
        // levelStartScore takes the score the next level starts with.
        assertEquals(4321, game.number("Sprite", "levelStartScore"));
    }

    @Test
    public void koGoesOnUnsavedAndTheNextLevelEndsWithItsResultsAfterTheBoss() throws Exception
    {
        play();
        // The cheat keeps the hero unhurt through level 2's fight.
        game.set("GameScreen", "cheatUnlocked", true);
        game.set(hero, "points", 1000);
        toSavePrompt();
        // RIGHT_SOFT at the prompt goes on without saving, so slot 0 stays unused.
        game.press(Game.RIGHT_SOFT);
        awaitNextLevel();
        assertFalse(((boolean[]) game.get("GameScreen", "slotUsed"))[0]);
        assertEquals(1000, game.number("Sprite", "levelStartScore"));
        // Level 2: past the arena the boss comes; killed, it ends the level.
        game.set(hero, "posX", 400);
        game.await("the boss", new Game.Check() {
            public boolean met() throws Exception
            {
                return find(game.get(level, "enemyShots"), "state", (byte) 12) != null;
            }
        }, 10000);
        Object boss = find(game.get(level, "enemyShots"), "state", (byte) 12);
        game.call(boss, "applyDamage", -100000, true, hero);
        game.await("the banner", new Game.Check() {
            public boolean met() throws Exception
            {
                // State 4 is the banner and state 5 the results.
                return game.number(level, "state") == 4;
            }
        }, 40000);
        await(level, "state", 5);
        // The results show the score of this level alone: the boss's worth.
        assertEquals(((short[]) game.get("Unit", "costTable"))[game.number(boss, "unitType")], game.number(hero, "points") - game.number("Sprite", "levelStartScore"));
        game.press(Game.FIRE);
        // For 2 s after the results show, FIRE leaves the state at 5.
        assertEquals("keys wait 2 s", 5, game.number(level, "state"));
        Thread.sleep(2000);
        game.press(Game.FIRE);
        game.await("the results to end", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.get(game.canvas, "menuScreen") != level;
            }
        }, 10000);
    }

    @Test
    public void continueLoadsSlotZerosLevelWithTheSavedHeroAndBag() throws Exception
    {
        play();
        // Item 4 with 3 charges is in the bag when the save is made, so it must come back on
        // continue.
        addItem(4, 3);
        setHero(700, 3, 50, 2, 4321);
        toSavePrompt();
        okSave();
        game.press(Game.LEFT_SOFT);
        awaitNextLevel();
        // After the save, the hero and the saved statics are overwritten, so a passing assert can
        // only come from the stored record.
        setHero(100, 0, 0, 0, 9999);
        quitToMenu();
        // Only the record can bring the saved hero back.
        game.set("Sprite", "savedLives", (byte) 0);
        game.set("Sprite", "savedRage", 0);
        game.set("Sprite", "savedRank", (byte) 0);
        game.set("Sprite", "savedExperience", 0);
        // Entry 1 of the main menu is continue.
        choose(1);
        level = game.awaitLevel();
        await(level, "state", 2);
        game.press(Game.FIRE);
        inPlay(level);
        assertEquals(1, game.number("GameScreen", "currentLevel"));
        assertHero(700, 3, 50, 2, 4321);
        assertBag(2, 9, 4, 3);
    }

    @Test
    public void continueWithoutASaveOpensTheNoSaveBoxWhichClosesByItself() throws Exception
    {
        game = Game.toMenu();
        // setPaid lets the payment step pass. The first FIRE reaches payStep 2, and the second
        // goes on to the save check.
        game.call(null, "SmsBilling.setPaid", true);
        choose(1);
        assertTrue(game.flag(game.canvas, "inMenu"));
        game.press(Game.FIRE);
        await(game.canvas, "payStep", 2);
        game.press(Game.FIRE);
        final Object menu = game.get(game.canvas, "menuScreen");
        // With no save, the box shows as confirmStep 1, then returns to 0 by itself, and the menu
        // screen stays in place.
        await(menu, "confirmStep", 1);
        await(menu, "confirmStep", 0);
        assertSame(menu, game.get(game.canvas, "menuScreen"));
        assertEquals(10, game.number("GameScreen", "screenState"));
    }

    @Test
    public void theSaveRecordHoldsTheHeroAndBagAndReadsBack() throws Exception
    {
        play();
        addItem(0, 5);
        setHero(612, 3, 45, 4, 98765);
        // The record is written straight from the current hero and bag, without going through the
        // save prompt.
        game.call(null, "GameScreen.saveGame", "player0");
        byte[] record = (byte[]) game.call(null, "GameScreen.accessStore", true, null, "player0");
        // The header is short health, byte lives, short rage, byte rank and int score (10 bytes),
        // then a byte count, making 11. Each entry is a byte id plus short charges, so two entries
        // make 11 + 6 = 17 bytes.
        assertEquals(11 + 2 * 3, record.length);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(612, data.readShort());
        assertEquals(3, data.readByte());
        assertEquals(45, data.readShort());
        assertEquals(4, data.readByte());
        assertEquals(98765, data.readInt());
        // This byte is the entry count, 2, followed by item 2 with 9 charges and item 0 with 5.
        assertEquals(2, data.readByte());
        assertEquals(2, data.readByte());
        assertEquals(9, data.readShort());
        assertEquals(0, data.readByte());
        assertEquals(5, data.readShort());
        // The bag is emptied first, so the entries seen afterwards can only have come from the
        // record.
        bag().removeAllElements();
        game.call(null, "GameScreen.loadStore", "player0");
        assertEquals(612, game.number("Sprite", "savedHealth"));
        assertEquals(3, game.number("Sprite", "savedLives"));
        assertEquals(45, game.number("Sprite", "savedRage"));
        assertEquals(4, game.number("Sprite", "savedRank"));
        assertEquals(98765, game.number("Sprite", "savedExperience"));
        assertBag(2, 9, 0, 5);
        // Loaded into a game under way, the record's bag takes the place of the bag there and its
        // cursor starts over.
        game.set("GameScreen", "itemCursor", (byte) 1);
        game.call(null, "GameScreen.loadStore", "player0");
        assertBag(2, 9, 0, 5);
        assertEquals(0, game.number("GameScreen", "itemCursor"));
    }

    @Test
    public void theSlotIndexAndHeroRecordSurviveARestartWithFileRms() throws Exception
    {
        File config = org.microemu.app.Config.getConfigPath();
        // Existing record stores are kept in memory and deleted, so the test starts with no save.
        // The finally block writes them back.
        Map before = snapshot(config, new HashMap());
        for (Object path : before.keySet())
        {
            new File((String) path).delete();
        }
        try
        {
            // The file RMS keeps stores on disk, so a save can outlive the stopped game.
            game = Game.start("--rms", "file");
            toMenuFromStart();
            Object first = game.newGame();
            game.press(Game.FIRE);
            inPlay(first);
            setHero(650, 2, 30, 1, 1500);
            toSavePrompt();
            okSave();
            game.stop();
            Map written = snapshot(config, new HashMap());
            // At least two stores are expected: the slot index and the hero record.
            assertTrue(written.toString(), written.size() >= 2);
            game = Game.start("--rms", "file");
            toMenuFromStart();
            // The fresh game reads slot 0 back from disk.
            assertTrue(((boolean[]) game.get("GameScreen", "slotUsed"))[0]);
            assertEquals(1, ((byte[]) game.get("GameScreen", "slotLevel"))[0]);
            game.call(null, "SmsBilling.setPaid", true);
            choose(1);
            game.press(Game.FIRE);
            await(game.canvas, "payStep", 2);
            game.press(Game.FIRE);
            level = game.awaitLevel();
            await(level, "state", 2);
            game.press(Game.FIRE);
            inPlay(level);
            assertEquals(1, game.number("GameScreen", "currentLevel"));
            assertHero(650, 2, 30, 1, 1500);
            assertBag(2, 9);
        }
        finally
        {
            if (game != null)
            {
                game.stop();
                game = null;
            }
            // The pause comes after stopping and before the files are read and deleted.
            Thread.sleep(300);
            Map after = snapshot(config, new HashMap());
            // Every store file present now is deleted, including any written by this test, and
            // then the originals are rewritten byte for byte.
            for (Object path : after.keySet())
            {
                new File((String) path).delete();
            }
            for (Object path : before.keySet())
            {
                FileOutputStream out = new FileOutputStream((String) path);
                out.write((byte[]) before.get(path));
                out.close();
            }
        }
    }

    private void toMenuFromStart() throws Exception
    {
        // From a fresh start, intro state -1 gives way to state 0 on FIRE, and RIGHT_SOFT then
        // leads to the main menu.
        game.awaitIntroState(-1);
        game.press(Game.FIRE);
        game.awaitIntroState(0);
        game.press(Game.RIGHT_SOFT);
        game.awaitMenu();
    }

    /** The record stores MicroEmulator's file RMS keeps under its configuration folder, by path. */
    private static Map snapshot(File folder, Map files) throws Exception
    {
        File[] list = folder.listFiles();
        // listFiles returns null for an unreadable folder, which ends the loop at once and leaves
        // that folder out.
        for (int i = 0; list != null && i < list.length; i++)
        {
            if (list[i].isDirectory())
            {
                snapshot(list[i], files);
            }
            else if (list[i].getName().endsWith(".rs"))
            {
                // Each file is read whole into an array of its length, and readFully fails if
                // fewer bytes are read.
                byte[] bytes = new byte[(int) list[i].length()];
                FileInputStream in = new FileInputStream(list[i]);
                new DataInputStream(in).readFully(bytes);
                in.close();
                files.put(list[i].getPath(), bytes);
            }
        }
        return files;
    }

}
