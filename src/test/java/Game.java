import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet (Main) in MicroEmulator's headless runner inside the test's JVM, as a
 * phone would start it. The game's classes then live in the MIDlet's class loader, so a test
 * reaches them through that loader: it presses keys through the canvas and reads the game's own
 * state.
 */
public final class Game
{
    /**
     * UP to FIRE go through the canvas's getGameAction; LEFT_SOFT and RIGHT_SOFT are the soft-key
     * codes that keyBit checks first.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final ClassLoader loader;
    final Object canvas;

    private Game(ClassLoader loader) throws Exception
    {
        this.loader = loader;
        // await returns true or throws, so canvas is never left null.
        canvas = await("the canvas", new Check() {
            public boolean met() throws Exception
            {
                return get("GameCanvas", "instance") != null;
            }
        }, 20000) ? get("GameCanvas", "instance") : null;
        // The layout is drawn for the 240x320 screen the device is resized to.
        await("the 240x320 screen", new Check() {
            public boolean met() throws Exception
            {
                return ((Integer) call(canvas, "getWidth")).intValue() == 240 && ((Integer) call(canvas, "getHeight")).intValue() == 320;
            }
        }, 5000);
    }

    /**
     * Starts the program from its MIDlet, with the phone's RMS in memory unless options (such as
     * "--rms", "file") say otherwise.
     */
    public static Game start(String... options) throws Exception
    {
        // A MIDlet still current from an earlier start must not pass for the new one.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        // Options come first, then the device size, and the MIDlet class name last.
        System.arraycopy(new String[] { "--resizableDevice", "240", "320", "Main" }, 0, args, options.length, 4);
        Headless.main(args);
        final MIDlet[] midlet = new MIDlet[1];
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s until a new MIDlet named Main is current.
        while ((midlet[0] = MIDletBridge.getCurrentMIDlet()) == before || !midlet[0].getClass().getName().equals("Main"))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // The game's classes are reached only through this loader.
        return new Game(midlet[0].getClass().getClassLoader());
    }

    /** Starts the program and goes from the sound-level screen past the intro to the main menu. */
    public static Game toMenu() throws Exception
    {
        Game game = start();
        // State -1 is the sound-level screen, which FIRE leaves; the right soft key then skips the
        // rest of the intro.
        game.awaitIntroState(-1);
        game.press(FIRE);
        game.awaitIntroState(0);
        game.press(RIGHT_SOFT);
        game.awaitMenu();
        return game;
    }

    /**
     * From the main menu: buys the unlock with the billing stand-in set to paid by this test,
     * which starts a new game; skips the town pan and waits for level 1's title card.
     */
    public Object newGame() throws Exception
    {
        // A static call given as "Class.method".
        call(null, "SmsBilling.setPaid", true);
        // There is no timeout here; the loop relies on RIGHT reaching entry 0.
        while (number("GameScreen", "menuIndex") != 0)
        {
            press(RIGHT);
        }
        // The first FIRE picks the entry; the second confirms the purchase question, since fire is
        // in 8320.
        press(FIRE);
        press(FIRE);
        await("the payment", new Check() {
            public boolean met() throws Exception
            {
                return number(canvas, "payStep") == 2;
            }
        }, 5000);
        // Any key leaves the result screen.
        press(FIRE);
        await("the town pan", new Check() {
            public boolean met() throws Exception
            {
                return flag(canvas, "loadRequested") && get(get(canvas, "menuScreen"), "cutscene") != null;
            }
        }, 20000);
        // The right soft key skips the town pan.
        press(RIGHT_SOFT);
        return awaitLevel();
    }

    /** Waits for a level to be loaded and shown, and returns it (the LevelScene). */
    public Object awaitLevel() throws Exception
    {
        await("a level", new Check() {
            public boolean met() throws Exception
            {
                return flag(canvas, "loadRequested") && get(canvas, "menuScreen").getClass().getName().equals("LevelScene");
            }
        }, 30000);
        return get(canvas, "menuScreen");
    }

    /** A new game, past level 1's title card, in play. */
    public Object play() throws Exception
    {
        final Object level = newGame();
        // FIRE passes the title card; state 1 with a hero means play.
        press(FIRE);
        await("play", new Check() {
            public boolean met() throws Exception
            {
                return number(level, "state") == 1 && get(level, "hero") != null;
            }
        }, 5000);
        return level;
    }

    public interface Check
    {
        boolean met() throws Exception;
    }

    /**
     * Polls every 20 ms and throws AssertionError on timeout; an exception from met ends the wait
     * at once. Returns true so it can sit in a conditional expression.
     */
    public boolean await(String what, Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.met())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        return true;
    }

    public void awaitIntroState(final int state) throws Exception
    {
        await("intro state " + state, new Check() {
            public boolean met() throws Exception
            {
                // intro becomes null once the intro ends, so waiting for an intro state after that
                // times out.
                Object intro = get(canvas, "intro");
                return intro != null && ((Integer) get(intro, "state")).intValue() == state;
            }
        }, 20000);
    }

    /** Waits for the main menu (screen 10, out of a level) to be loaded and shown. */
    public void awaitMenu() throws Exception
    {
        awaitScreen(10);
        await("the main menu", new Check() {
            public boolean met() throws Exception
            {
                Object screen = get(canvas, "menuScreen");
                // inGame being false tells the main menu apart from a screen 10 reached inside a
                // level.
                return !((Boolean) get(screen, "inGame")).booleanValue() && screen.getClass().getName().equals("GameScreen");
            }
        }, 20000);
    }

    /** Waits until the canvas has loaded its screen and GameScreen shows screenState. */
    public void awaitScreen(final int screenState) throws Exception
    {
        await("screen " + screenState, new Check() {
            public boolean met() throws Exception
            {
                return flag(canvas, "loadRequested") && get(canvas, "menuScreen") != null
                        && ((Byte) get("GameScreen", "screenState")).intValue() == screenState;
            }
        }, 30000);
    }

    /** Presses and lets go of a key, as a person would, a few frames long. */
    public void press(int keyCode) throws Exception
    {
        call(canvas, "keyPressed", keyCode);
        // 120 ms is over two 50 ms frames, so update sees the key held before its release is
        // dropped.
        Thread.sleep(120);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(120);
    }

    public void stop() throws Exception
    {
        // exitApp runs only while Main.instance is still set.
        if (get("Main", "instance") != null)
        {
            call(null, "Main.exitApp");
        }
    }

    public Class type(String name) throws Exception
    {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class type, String name) throws Exception
    {
        // Walks up the superclasses, nearest class first, so inherited and private fields are
        // found.
        for (Class c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    public Object get(String className, String name) throws Exception
    {
        return field(type(className), name).get(null);
    }

    public Object get(Object target, String name) throws Exception
    {
        // Looks the field up on the runtime class of target.
        return field(target.getClass(), name).get(target);
    }

    public int number(Object target, String name) throws Exception
    {
        return ((Number) get(target, name)).intValue();
    }

    public int number(String className, String name) throws Exception
    {
        return ((Number) get(className, name)).intValue();
    }

    public boolean flag(Object target, String name) throws Exception
    {
        return ((Boolean) get(target, name)).booleanValue();
    }

    public void set(Object target, String name, Object value) throws Exception
    {
        field(target.getClass(), name).set(target, value);
    }

    public void set(String className, String name, Object value) throws Exception
    {
        field(type(className), name).set(null, value);
    }

    /** Calls a method on target, or a static one given as "Class.method" with a null target. */
    public Object call(Object target, String name, Object... args) throws Exception
    {
        Class type = target != null ? target.getClass() : type(name.substring(0, name.indexOf('.')));
        String method = target != null ? name : name.substring(name.indexOf('.') + 1);
        for (Class c = type; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                // Matches by name and argument count only. Among overloads with the same count,
                // whichever getDeclaredMethods lists first wins.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    try
                    {
                        return m.invoke(target, args);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        // Unwraps the game's own exception so the test sees it.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
