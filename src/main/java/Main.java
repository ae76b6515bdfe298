import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one canvas and shows it. The canvas runs the game loop while instance
 * is set.
 */
public final class Main extends MIDlet
{
    public static Main instance;

    public Main()
    {
        // Set on construction; the canvas loop runs only while it is set.
        instance = this;
    }

    protected void startApp()
    {
        // startApp may run again after a pause; the canvas is made only once.
        if (GameCanvas.instance == null)
        {
            new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Ends the application from any thread; clearing instance also ends the canvas loop.
     */
    public static void exitApp()
    {
        Main midlet = instance;
        // Cleared before notifyDestroyed so the loop stops and a second call does nothing.
        instance = null;
        if (midlet != null)
        {
            midlet.notifyDestroyed();
        }
    }
}
