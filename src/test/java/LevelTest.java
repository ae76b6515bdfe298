/*
 * Plays levels 1 and 2 through key presses and releases sent to the canvas, checking movement,
 * waves, drops, dialogue, the countdown and the level exit by reading and setting fields through
 * Game. play() starts a new game and fills level and hero, which every test but the first relies
 * on. moveTo and beatTheWave move the hero by setting fields, then leave the game's own loop to
 * react. Timing rests on sleeps and Game.await polls, so the tests depend on the game running in
 * real time.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Levels 1 and 2 as the level script runs them, from a new game bought through the stand-in. */
public class LevelTest
{
    private Game game;
    private Object level;
    private Object hero;

    @After
    public void stop() throws Exception
    {
        if (game != null)
        {
            game.stop();
        }
    }

    private void play() throws Exception
    {
        game = Game.toMenu();
        level = game.play();
        hero = game.get(level, "hero");
        // The hero takes no keys for the first two seconds of a level (Unit's sprintDelay).
        Thread.sleep(2200);
    }

    private int x() throws Exception
    {
        return game.number(hero, "posX");
    }

    /** Puts the hero at x, as far as the camera's limits let it go. */
    private void moveTo(int x) throws Exception
    {
        game.set(hero, "posX", x);
        // The pause lets the game clamp the position to the camera and set off any region at that
        // x.
        Thread.sleep(300);
    }

    private Object[] enemies() throws Exception
    {
        // toSpriteArray returns null when no enemy is present, which the callers test for.
        return (Object[]) game.call(game.get(level, "enemyShots"), "toSpriteArray");
    }

    private void hold(int key, long millis) throws Exception
    {
        // keyPressed and keyReleased are called directly, so the key stays down for the whole
        // given time.
        game.call(game.canvas, "keyPressed", key);
        Thread.sleep(millis);
        game.call(game.canvas, "keyReleased", key);
        Thread.sleep(100);
    }

    /** Presses a key and tells whether the hero took the given action meanwhile. */
    private boolean pressShows(int key, int action) throws Exception
    {
        game.call(game.canvas, "keyPressed", key);
        boolean seen = false;
        // rotation holds the hero's current action. It is polled up to 50 times, 10 ms apart, for
        // about half a second while the key is down.
        for (int i = 0; i < 50 && !seen; i++)
        {
            seen = game.number(hero, "rotation") == action;
            Thread.sleep(10);
        }
        game.call(game.canvas, "keyReleased", key);
        Thread.sleep(100);
        return seen;
    }

    /** The distance from the hero to the nearest enemy. */
    private int nearest() throws Exception
    {
        // Starting at Integer.MAX_VALUE lets the first enemy always set the distance.
        int nearest = Integer.MAX_VALUE;
        for (Object enemy : enemies())
        {
            nearest = Math.min(nearest, Math.abs(game.number(enemy, "posX") - x()));
        }
        return nearest;
    }

    private int wavesHealth() throws Exception
    {
        int health = 0;
        for (Object enemy : enemies())
        {
            health += game.number(enemy, "health");
        }
        return health;
    }

    /** Brings every enemy down to one hit point and beats them one by one. */
    private void beatTheWave() throws Exception
    {
        // The cheat keeps the hero unhurt while it stands among the enemies.
        game.set("GameScreen", "cheatUnlocked", true);
        game.await("the wave to die", new Game.Check() {
            public boolean met() throws Exception
            {
                Object[] wave = enemies();
                if (wave == null)
                {
                    return true;
                }
                if (game.number(wave[0], "health") > 1)
                {
                    // One hit point lets a single blow finish each enemy.
                    game.set(wave[0], "health", 1);
                }
                // The hero is put 25 to the left at the same depth, facing direction 2, which is
                // toward larger x, as the direction rule in the wave test shows.
                game.set(hero, "posX", game.number(wave[0], "posX") - 25);
                game.set(hero, "posY", game.number(wave[0], "posY"));
                game.set(hero, "baseY", game.number(wave[0], "baseY"));
                game.set(hero, "direction", (byte) 2);
                // One blow is struck per poll, and the wait ends when enemies() returns null.
                game.press(Game.FIRE);
                return false;
            }
        }, 20000);
    }

    @Test
    public void theTownPanRunsToItsEndThenTheTitleCardWaitsForAKey() throws Exception
    {
        game = Game.toMenu();
        game.call(null, "SmsBilling.setPaid", true);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        Thread.sleep(200);
        game.press(Game.FIRE);
        level = game.awaitLevel();
        // State 2 is the title card, and currentLevel 0 is level 1.
        assertEquals("title card", 2, game.number(level, "state"));
        assertEquals(0, game.number("GameScreen", "currentLevel"));
        Thread.sleep(500);
        assertEquals(2, game.number(level, "state"));
        // Any key such as '7' leaves the title card straight into state 1.
        game.press('7');
        assertEquals("play", 1, game.number(level, "state"));
        assertNotNull(game.get(level, "hero"));
    }

    @Test
    public void theHeroWalksRunsJumpsKicksAndUsesTheSpecial() throws Exception
    {
        play();
        int y = game.number(hero, "posY");
        // Holding UP raises posY, so the depth axis grows upward, and DOWN with RIGHT lowers it
        // while moving right.
        hold(Game.UP, 300);
        assertTrue(game.number(hero, "posY") > y);
        int x = x();
        y = game.number(hero, "posY");
        game.call(game.canvas, "keyPressed", Game.DOWN);
        hold(Game.RIGHT, 300);
        game.call(game.canvas, "keyReleased", Game.DOWN);
        assertTrue("diagonal", x() > x && game.number(hero, "posY") < y);
        x = x();
        hold(Game.LEFT, 300);
        int walked = x - x();
        assertTrue(walked > 0);
        // A short tap on RIGHT followed by a hold is a double tap, which starts the run (rotation
        // 2).
        hold(Game.RIGHT, 60);
        Thread.sleep(60);
        game.call(game.canvas, "keyPressed", Game.RIGHT);
        x = x();
        Thread.sleep(300);
        assertEquals("run", 2, game.number(hero, "rotation"));
        assertTrue("runs faster than it walks", x() - x > walked);
        game.call(game.canvas, "keyReleased", Game.RIGHT);
        Thread.sleep(200);
        x = x();
        // '3' jumps right as action 3, and FIRE in the air is the jump kick, action 6.
        assertTrue("jump right", pressShows('3', 3) && game.flag(hero, "falling"));
        assertTrue("jump kick", pressShows(Game.FIRE, 6));
        game.await("landing", new Game.Check() {
            public boolean met() throws Exception
            {
                return !game.flag(hero, "falling");
            }
        }, 3000);
        assertTrue(x() > x);
        x = x();
        assertTrue("jump left", pressShows('*', 3));
        Thread.sleep(1500);
        assertTrue(x() < x);
        // A new game starts with one special use in rank. '9' spends it as action 16, after which
        // '9' does nothing.
        assertEquals(1, game.number(hero, "rank"));
        assertTrue("special", pressShows('9', 16));
        assertEquals(0, game.number(hero, "rank"));
        Thread.sleep(1500);
        assertFalse("no special without uses", pressShows('9', 16));
    }

    @Test
    public void aWaveHoldsTheCameraAttacksTakesTheComboAndDies() throws Exception
    {
        play();
        Object map = game.get(level, "cutscene");
        assertNull(enemies());
        moveTo(300);
        // An x of 300 starts level 1's first wave of two enemies and holds the camera between 160
        // and 480.
        assertEquals(2, enemies().length);
        assertEquals("camera held", 160, game.number(map, "minX"));
        assertEquals(480, game.number(map, "maxX"));
        moveTo(700);
        // Moving to 700 is clamped to 480 while the wave lasts.
        assertEquals("the hero stays in the fight", 480, x());
        final int start = nearest();
        game.await("the enemies to walk up and hit", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.number(hero, "health") < game.number(hero, "maxHealth");
            }
        }, 15000);
        assertTrue("walked up", nearest() < start);
        int health = wavesHealth();
        // Up to 12 blows are struck, each one facing the first enemy and at its depth, until the
        // hero's hitCount reaches 3.
        for (int i = 0; i < 12 && game.number(hero, "hitCount") < 3; i++)
        {
            Object enemy = enemies()[0];
            game.set(hero, "direction", (byte) (game.number(enemy, "posX") < x() ? 1 : 2));
            game.set(hero, "posY", game.number(enemy, "posY"));
            game.press(Game.FIRE);
        }
        assertTrue("hits: " + game.number(hero, "hitCount"), game.number(hero, "hitCount") >= 3);
        assertTrue(wavesHealth() < health);
        // An enemy down to a quarter of its health meets its patterns' low-health condition.
        for (Object enemy : enemies())
        {
            game.set(enemy, "health", game.number(enemy, "maxHealth") / 4);
        }
        game.await("low health", new Game.Check() {
            public boolean met() throws Exception
            {
                return ((boolean[]) game.get("Unit", "conditionFlags"))[15];
            }
        }, 2000);
        beatTheWave();
        Thread.sleep(300);
        // Once the wave is gone, maxX returns to the map's full width, and the hero can reach 600.
        assertEquals("camera follows again", game.number(map, "pixelWidth"), game.number(map, "maxX"));
        moveTo(600);
        assertEquals(600, x());
    }

    @Test
    public void theWaveDropsAnInstantItemAndABagItem() throws Exception
    {
        play();
        moveTo(300);
        beatTheWave();
        final Object items = game.get(level, "backgroundFx");
        game.await("the drop", new Game.Check() {
            public boolean met() throws Exception
            {
                // The wave leaves two drops: an item used at once and an item for the bag.
                return game.number(items, "count") == 2;
            }
        }, 5000);
        Thread.sleep(1000);
        // With the bag used up, the item picked up becomes the current one.
        java.util.Vector bag = (java.util.Vector) game.get("Unit", "menuItems");
        // The bag is emptied and the current item's charges are set to 0, so the picked-up item
        // must take its place.
        bag.removeAllElements();
        game.set(game.get(hero, "currentMenu"), "charges", 0);
        game.set(hero, "health", 100);
        for (Object item : (Object[]) game.call(items, "toSpriteArray"))
        {
            game.set(hero, "posX", game.number(item, "posX"));
            game.set(hero, "posY", game.number(item, "posY"));
            Thread.sleep(200);
            game.press(Game.FIRE);
        }
        Thread.sleep(500);
        // Health was set to 100, so the item used at once adds 350.
        assertEquals("healed by 350", 450, game.number(hero, "health"));
        assertEquals(1, bag.size());
        assertSame(bag.elementAt(0), game.get(hero, "currentMenu"));
        boolean named = false;
        for (Object overlay : (Object[]) game.call(game.get(level, "overlayFx"), "toSpriteArray"))
        {
            String label = (String) game.get(overlay, "label");
            // The bag item's overlay label begins with text 34 followed by "|".
            named |= label != null && label.startsWith((String) game.call(null, "GameScreen.getText", 34) + "|");
        }
        assertTrue("the bag item's label", named);
    }

    @Test
    public void aDialogueShowsItsSpeakerPagesWithFiveAndSkipsWithZero() throws Exception
    {
        play();
        // Widening maxX to 960 lets the hero go past the camera's usual limit to the regions
        // further on.
        game.set(game.get(level, "cutscene"), "maxX", 960);
        moveTo(720);
        assertTrue(game.flag(level, "inDialog"));
        assertNotNull(((Object[]) game.get(level, "portraits"))[1]);
        assertNotNull(((Object[]) game.get(level, "nameplates"))[1]);
        String[] first = (String[]) game.get(level, "dialogLines");
        game.press('5');
        // '5' turns the page, which replaces the dialogLines array, so the check is by identity.
        assertNotSame(first, game.get(level, "dialogLines"));
        assertTrue("the hero waits", game.flag(level, "exitRequested"));
        // '0' skips the whole dialogue and lets the hero move again.
        game.press('0');
        Thread.sleep(200);
        assertFalse(game.flag(level, "inDialog"));
        assertFalse("the hero moves again", game.flag(level, "exitRequested"));
    }

    @Test
    public void theCountdownShowsAndItsEndKillsTheHero() throws Exception
    {
        play();
        game.set(game.get(level, "cutscene"), "maxX", 960);
        moveTo(560);
        assertTrue(game.flag(level, "showCountdown"));
        // Reaching x 560 starts a 45-second countdown.
        assertEquals(45, game.number(level, "countdownSeconds"));
        int lives = game.number(hero, "lives");
        // Moving startTime back by 46000 ms makes 46 s seem to have passed, one more than the
        // countdown allows.
        game.set(level, "startTime", game.number(level, "now") - 46000L);
        Thread.sleep(300);
        assertFalse(game.flag(level, "showCountdown"));
        assertEquals(0, game.number(hero, "health"));
        game.await("the respawn", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.number(hero, "health") > 0;
            }
        }, 10000);
        // The timeout costs one life, after which the hero comes back.
        assertEquals(lives - 1, game.number(hero, "lives"));
    }

    @Test
    public void theExitLeadsToLevelTwoWhoseBossEndsTheGameWithTheStory() throws Exception
    {
        play();
        game.set(game.get(level, "cutscene"), "maxX", 960);
        moveTo(900);
        Thread.sleep(500);
        // Level 1's exit at x 900 brings up the save prompt, and currentLevel already points at
        // the next level.
        assertEquals("save prompt", 6, game.number(level, "state"));
        assertEquals(1, game.number("GameScreen", "currentLevel"));
        game.press(Game.RIGHT_SOFT);
        final Object first = level;
        game.await("level 2", new Game.Check() {
            public boolean met() throws Exception
            {
                Object screen = game.get(game.canvas, "menuScreen");
                // Level 2 is ready once a new LevelScene is the canvas's screen with loadRequested
                // set. FIRE then leaves its title card.
                return screen != first && screen.getClass().getName().equals("LevelScene") && game.flag(game.canvas, "loadRequested");
            }
        }, 30000);
        level = game.get(game.canvas, "menuScreen");
        game.press(Game.FIRE);
        hero = game.get(level, "hero");
        game.await("the script to mark the last level", new Game.Check() {
            public boolean met() throws Exception
            {
                // The level script sets endless on level 2.
                return game.flag(level, "endless");
            }
        }, 10000);
        game.set(game.get(level, "cutscene"), "maxX", 960);
        moveTo(500);
        // At x 500 the boss appears with one health bar.
        assertEquals("boss bar", 1, game.number(level, "barCount"));
        beatTheWave();
        assertTrue(game.flag(level, "timerEnabled"));
        // Setting lastHitTime far in the past lets the timer raise the banner without waiting.
        game.set(level, "lastHitTime", -20000L);
        game.await("the banner", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.number(level, "state") == 4;
            }
        }, 5000);
        game.await("the results", new Game.Check() {
            public boolean met() throws Exception
            {
                return game.number(level, "state") == 5;
            }
        }, 10000);
        // The sleep outlasts the 2 s during which the results ignore keys.
        Thread.sleep(2200);
        game.press(Game.FIRE);
        game.await("the ending story", new Game.Check() {
            public boolean met() throws Exception
            {
                Object screen = game.get(game.canvas, "menuScreen");
                // After the last level, the canvas shows a GameScreen in mode 4 for the ending
                // story before returning to the menu.
                return screen.getClass().getName().equals("GameScreen") && game.number(screen, "mode") == 4;
            }
        }, 15000);
        game.awaitMenu();
    }
}
