import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen canvas. Its thread runs the game loop: the intro first, then whichever
 * GameScreen is menuScreen, or the purchase screen of a fee point while inMenu is set. Keys
 * become bits of keyState: digits follow GameScreen.keyMasks, '*' jumps left (32), '#' opens
 * the bag (4096), the soft keys are 8192 (left) and 16384 (right).
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set by the constructor; Main makes a canvas only while this is null, so there is only one.
     */
    public static GameCanvas instance;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Set by key events on the system's event thread; read and cleared by the loop thread in
     * update.
     */
    public static int keyState;
    /** The direction bit of a double-tapped direction key while it is held, else 0. */
    public static int dashDirection;
    public static int scrollOffset;
    public static int scrollY;
    public static boolean paused;
    public static Image pauseImage;
    public static Image bannerImage;

    public GameScreen menuScreen;
    public boolean loadRequested;
    public MusicPlayer ingameMusic;
    public MusicPlayer stabMusic;
    /** Set while the intro runs. */
    public boolean introRunning = true;
    public int logoCount = 0;
    public boolean featureA = false;
    public boolean featureC = false;
    public boolean featureD = false;
    public boolean moreGamesEnabled = false;
    public boolean noContinue = false;
    public String title = "";
    public String subtitle = "";
    public String helpText = "";
    public String footer = "";

    /** Purchase states: 1 unlock from the menu, 2 unlock at a level's end, 3 revive, 4 shop. */
    public MenuEntry level1Item = new MenuEntry(1, 2);
    public MenuEntry reviveItem = new MenuEntry(3, 3);
    public MenuEntry[] shopItems = { new MenuEntry(4, 4), new MenuEntry(4, 4), new MenuEntry(4, 4) };
    public int payStep;
    public boolean inMenu;
    public int state;
    /** What a paid gift bag holds: item id, then charges. */
    private static final byte[] giftBag = { 1, 10, 0, 10, 3, 10, 9, 10, 6, 2, 4, 2 };

    private IntroScene intro;
    private int releasedKeys;
    private int lastDirection;
    private long lastDirectionTime;
    private boolean payDone;
    private String payResult;

    public GameCanvas()
    {
        // Set before anything else so that startApp can show the canvas once this constructor
        // returns.
        instance = this;
        setFullScreenMode(true);
        ingameMusic = new MusicPlayer("/Music/menu", "midi", (byte) -1, false, (byte) 0);
        stabMusic = new MusicPlayer("/Music/stab", "x-wav", (byte) 1, false, (byte) 1);
        try
        {
            // A failure here is only printed; the frame loads below still run.
            Sprite2.loadSpriteTable();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Sprite2.loadFrames(Sprite2.singleFrameIds);
        GameScreen.loadSlots();
        MusicPlayer.loadImages();
        intro = new IntroScene(screenWidth, screenHeight);
        // The loop starts only after every table above is loaded, so update never runs ahead of
        // them.
        new Thread(this).start();
    }

    public void run()
    {
        // Main.exitApp clears Main.instance, which ends this loop after the current frame.
        while (Main.instance != null)
        {
            long start = System.currentTimeMillis();
            try
            {
                // Anything an update throws is printed and the frame still paints; an error that
                // recurs is printed every frame.
                update();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints waits for paint to return, so a frame's update and its paint never
            // overlap.
            serviceRepaints();
            // Each update counts as 50 ms of game time.
            long wait = 50 - (System.currentTimeMillis() - start);
            // A slow frame is not made up: with 30 ms of work the thread sleeps 20 ms, and with 70
            // ms it goes straight on.
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    private void update()
    {
        if (intro != null)
        {
            // 8 and 16 are left and right; 8320 is fire (128) or the left soft key (8192); 16384
            // is the right soft key.
            intro.leftHeld = (keyState & 8) != 0;
            intro.rightHeld = (keyState & 16) != 0;
            intro.selectPressed = (keyState & 8320) != 0;
            intro.skipRequested = (keyState & 16384) != 0;
            // Cleared at once so that each press reaches the intro in one frame only.
            keyState = 0;
            intro.update();
            if (!introRunning)
            {
                intro = null;
                // The first GameScreen is made on the frame the intro ends.
                menuScreen = new GameScreen((byte) 2);
            }
        }
        else if (loadRequested)
        {
            // While loadRequested is false nothing updates, and paint shows the loading text.
            if (inMenu)
            {
                updatePurchase();
            }
            else
            {
                menuScreen.update();
            }
        }
        // Held keys let go during this frame are dropped only now, so a short tap is seen once.
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    protected void paint(Graphics g)
    {
        g.setFont(GraphicsHelper.font);
        // Read once, because the loop thread may set intro to null between the check and the call.
        IntroScene scene = intro;
        try
        {
            if (scene != null)
            {
                scene.paint(g);
            }
            else if (!loadRequested)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("Đang tải...", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
            else if (inMenu)
            {
                paintPurchase(g);
            }
            else
            {
                menuScreen.paint(g);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Paints the loading text at once on the caller's thread, before the caller starts a long
     * load. Later frames stay on it until loadRequested is set again.
     */
    public void prepareLoadingScreen()
    {
        loadRequested = false;
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        // 30 is up, down, left and right (2, 4, 8, 16).
        if ((bit & 30) != 0)
        {
            long now = System.currentTimeMillis();
            // A second press of the same direction within 300 ms starts a dash. Presses at 1000
            // and 1250 ms dash; presses at 1000 and 1350 ms do not.
            if (bit == lastDirection && now - lastDirectionTime < 300)
            {
                dashDirection = bit;
            }
            lastDirection = bit;
            lastDirectionTime = now;
        }
        keyState |= bit;
        // A press that follows a release in the same frame keeps the key held.
        releasedKeys &= ~bit;
    }

    protected void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        // Only letting go of the dash key ends the dash.
        if (bit == dashDirection)
        {
            dashDirection = 0;
        }
        // Only the held keys (directions and jumps) end on release; the game clears the others
        // once it has used them.
        releasedKeys |= bit & 126;
    }

    private int keyBit(int keyCode)
    {
        // Digits map through GameScreen.keyMasks and never reach getGameAction.
        if (keyCode >= '0' && keyCode <= '9')
        {
            return GameScreen.keyMasks[keyCode - '0'];
        }
        switch (keyCode)
        {
        case '*':
            return 32;
        case '#':
            return 4096;
        // Two codes each for the left and the right soft key, checked before getGameAction.
        case -6:
        case -21:
            return 8192;
        case -7:
        case -22:
            return 16384;
        }
        switch (getGameAction(keyCode))
        {
        case UP:
            return 2;
        case DOWN:
            return 4;
        case LEFT:
            return 8;
        case RIGHT:
            return 16;
        case FIRE:
            return 128;
        }
        // A key with no mapping gives 0 and sets no bit.
        return 0;
    }

    protected void hideNotify()
    {
        paused = true;
        // Only ingameMusic is stopped and resumed with the screen; stabMusic is left alone.
        ingameMusic.stop();
    }

    protected void showNotify()
    {
        paused = false;
        ingameMusic.resume();
    }

    /**
     * Draws a shop description in its box, rolling it up from scrollY.
     */
    public void drawScrollingLines(Graphics g, int x, int y, int w, int h, String[] lines)
    {
        int lineHeight = GraphicsHelper.fontHeight;
        g.setColor(0xFFFFFF);
        // The clip keeps the lines inside the box; the full-screen clip is set back afterwards.
        g.setClip(x, y, w, h);
        for (int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], x, y + scrollY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Moves up 1 px per call and starts again from the bottom once the last line has passed
        // the top. With 3 lines of 20 px in a 100 px box, scrollY -61 resets to 100.
        if (--scrollY + lines.length * lineHeight < 0)
        {
            scrollY = h;
        }
    }

    /**
     * The "more games" page shown on leaving when featureD is set.
     */
    public static void drawNetworkMenu(Graphics g, int w, int h, String[] lines)
    {
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++)
        {
            // Lines are centred from y 40; "ok" and "ko" sit over the left and right soft keys.
            g.drawString(lines[i], w >> 1, 40 + i * GraphicsHelper.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("ok", 0, h, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("ko", w, h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private MenuEntry payEntry()
    {
        // States 1 and 2 both pay through level1Item; state 4 takes the shop entry under the menu
        // cursor.
        if (state == 3)
        {
            return reviveItem;
        }
        return state == 4 ? shopItems[GameScreen.menuIndex] : level1Item;
    }

    /**
     * payStep 0 asks (left soft key or fire confirms, right soft key leaves), 1 asks the billing,
     * 2 shows the answer until a key is pressed.
     */
    private void updatePurchase()
    {
        // Taken and cleared at once so each key acts on one step only.
        int keys = keyState;
        keyState = 0;
        switch (payStep)
        {
        case 0:
            // 8320 is fire (128) or the left soft key (8192).
            if ((keys & 8320) != 0)
            {
                payStep = 1;
            }
            else if ((keys & 16384) != 0)
            {
                finishPurchase(false);
            }
            break;
        case 1:
            // Step 1 lasts one frame. Its sending text is painted once before send runs on the
            // next update.
            payStep = 2;
            // The gift bag needs room for those of its six kinds that the bag does not hold yet.
            if (state == 4 && GameScreen.menuIndex == 2 && Unit.menuItems.size() + newKinds() > 9)
            {
                // A bag holding 6 kinds, 2 of them from the gift bag, gives 6 + 4 = 10 and is
                // refused; a bag of 5 such kinds fits.
                payDone = false;
                payResult = "Đạo cụ đã đầy";
                break;
            }
            payDone = SmsBilling.send(state);
            // Only a paid answer raises the entry's count; payDone keeps the answer for step 2.
            if (payDone)
            {
                payEntry().count++;
            }
            payResult = payDone ? "Thanh toán thành công" : "Thanh toán không thành công";
            break;
        default:
            // Any key, the soft keys included, leaves the result screen.
            if (keys != 0)
            {
                finishPurchase(payDone);
            }
        }
    }

    /** How many of the gift bag's kinds the bag does not hold yet; the others only add charges. */
    private static int newKinds()
    {
        int count = 0;
        // Each id sits at an even position and counts 1 unless a Skill in the bag has it. Every
        // element of Unit.menuItems must be a Skill.
        for (int i = 0; i < giftBag.length; i += 2)
        {
            count++;
            for (int j = 0; j < Unit.menuItems.size(); j++)
            {
                if (((Skill) Unit.menuItems.elementAt(j)).skillId == giftBag[i])
                {
                    count--;
                    break;
                }
            }
        }
        return count;
    }

    private void finishPurchase(boolean paid)
    {
        // Cleared first, so whatever the state, the next frame goes back to menuScreen.
        inMenu = false;
        switch (state)
        {
        case 1:
            if (paid)
            {
                // The menu asks again and now lets the chosen entry start.
                keyState = 8192;
            }
            break;
        case 2:
            // Turning down the unlock at a level's end leaves the level without a restart.
            if (!paid)
            {
                LevelScene.restartOnExit = false;
                LevelScene.instance.leaveLevel(false);
            }
            break;
        case 3:
            Unit hero = LevelScene.instance.hero;
            if (paid)
            {
                hero.lives++;
            }
            else
            {
                hero.health = -100;
                LevelScene.instance.showCountdown = false;
                LevelScene.instance.showEndScreen();
            }
            break;
        // State 4, the shop: menuIndex still points at the bought entry.
        default:
            if (paid)
            {
                deliver(GameScreen.menuIndex);
            }
        }
    }

    /**
     * Gives a bought shop entry as its text in GameScreen.shopTexts says.
     */
    private void deliver(int item)
    {
        Unit hero = LevelScene.instance.hero;
        switch (item)
        {
        case 0:
            // The flag is saved at once, before the hero changes.
            GameScreen.flagSaved = true;
            GameScreen.saveFlag();
            hero.setMode((byte) 2);
            Unit.addMenuItem((byte) 10, 2);
            // Heals 70% of maxHealth, capped at maxHealth. A maximum of 200 at 50 health gives
            // 190.
            hero.health = Math.min(hero.maxHealth, hero.health + hero.maxHealth * 7 / 10);
            break;
        case 1:
            hero.rank += 4;
            break;
        default:
            for (int i = 0; i < giftBag.length; i += 2)
            {
                Unit.addMenuItem(giftBag[i], giftBag[i + 1]);
            }
        }
    }

    private void paintPurchase(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        if (payStep == 0)
        {
            // States 1 and 2 share the unlock text.
            String text = state == 3 ? "Mua thêm một mạng để chơi tiếp" : state == 4 ? "Mua vật phẩm này" : "Mở khóa toàn bộ trò chơi";
            // Wrapped 40 px narrower than the screen, with '|' passed to wrapText.
            String[] lines = GraphicsHelper.wrapText(text + " qua tin nhắn SMS. Bạn có đồng ý?", screenWidth - 40, GraphicsHelper.font, '|');
            int height = lines.length * GraphicsHelper.fontHeight;
            // Text taller than its box rolls up through it.
            if (height > 160)
            {
                // 1 px a frame, back to 0 after the text's full height: 200 px of text runs
                // through offsets 0 to 199.
                scrollOffset = (scrollOffset + 1) % height;
            }
            // The box is 160 px tall, from y 80 to 240.
            g.setClip(0, 80, screenWidth, 160);
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], screenWidth >> 1, 80 - scrollOffset + i * GraphicsHelper.fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // "ko" shows only while asking; "ok" shows on every step.
            g.drawString("ko", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else
        {
            g.drawString(payStep == 1 ? "Đang gửi tin nhắn..." : payResult, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("ok", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }
}
