/*
 * Builds one playable level from the resource /levels/levelN.env and then runs it as a screen. The
 * constructor reads a header, object defs, tile entries, spawn templates, spawn defs and a string
 * table, in that order, then sorts the defs into lists that later updates trigger. Each update
 * steps the level state machine: 2 ready screen, 1 play, 0 shop or map overlay, 4 timeout
 * explosion, 5 result, 6 save prompt, 3 end screen. It then ticks every sprite list, fires spawn
 * triggers by hero position, drives the dialog panel and rebuilds a depth-sorted draw order that
 * paint uses. The static links set at the end of construction are cleared again by leaveLevel, and
 * the screen switch itself happens on the following update.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene extends GameScreen
{
    /**
     * When set, the next update that handles a pending switch builds a fresh screen (4 if endless,
     * else 1) instead of opening screen 2, and then clears this flag. The end of update also reads
     * it to choose between the save prompt and the canvas level1Item state.
     */
    public static boolean restartOnExit;
    /**
     * Set by leaveLevel and consumed by the very next update, which swaps screens and returns
     * before any game logic runs.
     */
    private static boolean switchPending;
    private static boolean leavingFlag;
    /**
     * In endless mode a key press on the result screen restarts at once through leaveLevel(true)
     * and skips the save prompt. A restart then opens screen 4.
     */
    public boolean endless;
    /**
     * In state 2 the fade leads into play. In state 6, once the fade finishes, paint restarts the
     * level through leaveLevel(true). In any other state paint clears the flag once the fade
     * completes.
     */
    public boolean fadeInPending;
    /**
     * Static, so it survives across levels: the constructor never resets it and only the static
     * block sets it to 0. It gains 50 per update only in state 1 while no exit is requested or
     * pending.
     */
    public static long elapsedTime;
    /**
     * Each bar is drawn only while its max is non-zero. Values at or above half the max fill a
     * second, lighter layer.
     */
    public int[] barMax;
    public int[] barValue;
    /**
     * Compared with animClock, so it must be taken from that clock. When timerEnabled is set and
     * more than timeoutMs passes after it, the level enters the timeout explosion, state 4.
     */
    public long lastHitTime;
    public boolean timerEnabled;
    public byte barCount;
    public boolean paused;
    /**
     * With animClock gaining 50 per update, 15000 allows 300 updates without a refresh of
     * lastHitTime.
     */
    private long timeoutMs;
    public static LevelScene instance;
    public Unit hero;
    /**
     * now, playerClock and enemyClock each gain 50 per normal update. During decay some of them
     * gain only 16, which slows whatever is timed from them.
     */
    public long playerClock;
    public long enemyClock;
    public long now;
    /**
     * Only paired with now to count down countdownSeconds, so it must be taken from now and not
     * from animClock.
     */
    public long startTime;
    /**
     * Life decay steps only when now is more than 50 past this value. At 16 per update that is
     * every fourth update (48 is not over 50, 64 is). At 50 per update it is every second update.
     */
    private long lastTick;
    /**
     * Both values are capped at 255 on every update. They lose 5 per decay step while a decay mode
     * is active.
     */
    public short lifeLeft;
    public short lifeRight;
    /**
     * activeTeam -1 drains both values, decayLeftLock drains only lifeLeft, and decayRightLock
     * drains only lifeRight. resetDecay ends every mode by clearing both locks and setting
     * activeTeam back to 2.
     */
    public boolean decayLeftLock;
    public boolean decayRightLock;
    public byte activeTeam;
    /**
     * When countdownSeconds minus the whole seconds of now since startTime drops below zero, paint
     * kills the hero, lets the camera follow and sets countdownDone.
     */
    public boolean showCountdown;
    public boolean countdownDone;
    public int countdownSeconds;
    /**
     * Top edge of the sprite dialog panel and of the result panel. Portraits go 10 px below it and
     * text starts 27 px below it.
     */
    private static int panelBaseY;
    public boolean dialogDone;
    /**
     * While true the dialog logic runs in update and paint draws the panel. It stays open only
     * while exitRequested is set, and the close path clears it.
     */
    public boolean inDialog;
    public boolean exitRequested;
    public boolean pendingExit;
    private boolean facingLeft;
    /**
     * A chain of chunks, each starting with '$', then a speaker digit and a flag char ('L' faces
     * left, 'N' hides portraits), then the text. A '#' plus a digit inside the text sets the
     * emotion. loadDialogChunk takes the chunks off the front one by one.
     */
    public String dialogScript;
    private String dialogPrefix;
    private int panelHeight;
    private int panelOffset;
    private int textY;
    private int pageCount;
    /**
     * Number of wrapped lines per page, set to 30 / fontHeight on each chunk load.
     */
    private int linesPerPage;
    /**
     * Zero-based page within the current chunk. When it reaches pageCount the next chunk is
     * loaded.
     */
    private int pageIndex;
    /**
     * True gives the plain coloured strip in drawDialogPanel. False gives the sprite panel with
     * portrait, nameplate and page text.
     */
    private boolean panelVisible;
    /**
     * Parsed from a single digit and used as an index into portraits and nameplates, which hold 9
     * entries each.
     */
    private byte dialogSpeaker;
    private byte dialogEmotion;
    /**
     * Index into spawnDefs that is released once when the dialog closes. Afterwards it is set to
     * -1, which releaseTemplate ignores.
     */
    public byte dialogTemplate;
    private String[] dialogLines;
    /**
     * Per-speaker image cache filled lazily by loadDialogChunk. Slot 0 is loaded in the
     * constructor.
     */
    private Image[] portraits;
    /** The portraits, also while a chunk flagged N hides them by setting portraits to null. */
    private Image[] loadedPortraits;
    /**
     * Per-speaker name images loaded lazily. Slot 0 is also drawn in the HUD, and the bar
     * positions are derived from its height.
     */
    private Image[] nameplates;
    public Image[] barIcons;
    public Image[] barIconsAlt;
    /**
     * Vertical gap in pixels between units of one template placed at the view edges.
     */
    private int lineSpacing;
    public static byte difficulty;
    private static String mapFile;
    private static String menuImageName;
    private static boolean introFlag;
    /**
     * Every actor that is depth-sorted and drawn through drawOrder, including the hero and each
     * template unit. Each update copies it into activeActors.
     */
    public Link enemies;
    /**
     * Shot lists that are passed to Unit constructors by the hostile flag of a template. Each is
     * ticked every update and then walked by resetSeekers, which casts every entry to Unit.
     */
    public Link playerShots;
    public Link enemyShots;
    public Link effects;
    public Link pickups;
    public Link ambientFx;
    /**
     * Each entry gets onRemoved once, after the lists are ticked, and then the whole queue is
     * cleared.
     */
    public Link removeQueue;
    /**
     * Type 1 and type 2 object defs, ordered by minX, which the hero position drains in update.
     */
    private Link spawnQueue;
    /**
     * Triggered type 1 defs that remain while the hero stays inside their box. Leaving the box
     * releases their template.
     */
    private Link hitboxes;
    /**
     * Type 0 defs. All of them fire on the next update, which snapshots this list and clears it.
     */
    private Link tileSpawns;
    /**
     * Spawn defs whose count reached zero or below. They fire on the next update, after the tile
     * spawns.
     */
    private Link deathQueue;
    public Link overlayFx;
    public Link backgroundFx;
    public Link foregroundFx;
    public Link hudFx;
    /**
     * Snapshot of enemies from the last update. drawOrder holds indices into it, sorted so that
     * the largest sortY is drawn first.
     */
    private Sprite[] activeActors;
    private int[] drawOrder;
    private Link[] spawnDefs;
    private Link[] spawnTemplates;
    public Link[] objectDefs;
    public String[] stringTable;
    /**
     * One entry per tile record in the level file. The type selects a sprite frame and the Sprite
     * class in spawnWave. The param byte is read and stored beside it.
     */
    private byte[] tileTypes;
    private byte[] tileParams;
    /**
     * 0 shop or map overlay, 1 play, 2 ready screen, 3 end screen, 4 timeout explosion, 5 result,
     * 6 save prompt.
     */
    public byte state;
    private Image iconImage;
    private Image explosionImage;
    private Image[] resultImages;
    private Image introImage;
    public boolean inShop;
    /**
     * The state to restore when the shop or map overlay closes; toggleShop, toggleMap and the item
     * screen path all store it.
     */
    public byte savedState;
    /**
     * Gains 50 per update outside the shop. It is the time base for the timeout, the explosion
     * phases and the result screen delay.
     */
    private long animClock;
    private long explodeStart;
    private long timerStart;
    /**
     * Half-height of the opening strip and half-width of the closing wipe in state 4. Each grows
     * by 3 per paint, not per update.
     */
    private int stripHalfHeight;
    private int wipeHalfWidth;
    private Image logoA;
    private Image logoB;
    /**
     * One flag per sound slot. Index 0 is set when the hero spawns.
     */
    public boolean[] unlocked;
    /**
     * Vertical offset of the combo numbers inside their clipped strip. paint moves it by 4 per
     * frame toward minus the label height.
     */
    public int comboScrollY;
    
    public LevelScene() {
        super((byte)3);
        this.barMax = new int[2];
        this.barValue = new int[2];
        this.timeoutMs = 15000L;
        this.activeTeam = 2;
        this.showCountdown = false;
        this.countdownDone = false;
        this.countdownSeconds = 0;
        this.pendingExit = false;
        this.facingLeft = false;
        this.panelVisible = true;
        this.dialogEmotion = -1;
        this.portraits = new Image[9];
        this.loadedPortraits = this.portraits;
        this.nameplates = new Image[9];
        this.barIcons = new Image[2];
        this.barIconsAlt = new Image[2];
        this.lineSpacing = 20;
        this.enemies = new Link();
        this.playerShots = new Link();
        this.enemyShots = new Link();
        this.effects = new Link();
        this.pickups = new Link();
        this.ambientFx = new Link();
        this.removeQueue = new Link();
        this.spawnQueue = new Link();
        this.hitboxes = new Link();
        this.tileSpawns = new Link();
        this.deathQueue = new Link();
        this.overlayFx = new Link();
        this.backgroundFx = new Link();
        this.foregroundFx = new Link();
        this.hudFx = new Link();
        // Starts on the ready screen. The constructor switches to play at once when the header
        // names no "ready" image.
        this.state = 2;
        this.unlocked = new boolean[MusicPlayer.soundSlotCount];
        inGame = true;
        try {
            Sprite2.loadCommonFrames();
            // The file number is one above currentLevel, so currentLevel 0 reads
            // /levels/level1.env.
            final int levelNumber = GameScreen.currentLevel + 1;
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/levels/level").append(levelNumber).append(".env").toString()));
            System.out.println(new StringBuffer().append("num-======").append(levelNumber).toString());
            readHeader(stream);
            // Counts are read as signed bytes, so each section holds at most 127 entries.
            final byte objectCount = stream.readByte();
            this.objectDefs = new Link[objectCount];
            for (int i = 0; i < objectCount; ++i) {
                this.objectDefs[i] = new Link(stream, (byte)0);
            }
            byte tileCount;
            // The tile section is optional. A count of zero leaves tileTypes and tileParams null,
            // and spawnWave indexes tileTypes.
            if ((tileCount = stream.readByte()) > 0) {
                this.tileParams = new byte[tileCount];
                this.tileTypes = new byte[tileCount];
                for (int i = 0; i < tileCount; ++i) {
                    this.tileTypes[i] = stream.readByte();
                    // Frame id is 18 + type - 11, so a tile type 12 loads frame 19.
                    Sprite2.loadFrame(18 + this.tileTypes[i] - 11);
                    this.tileParams[i] = stream.readByte();
                }
            }
            byte templateCount;
            // The template section is optional too. With a count of zero spawnTemplates stays null
            // and spawnTemplate cannot be used.
            if ((templateCount = stream.readByte()) > 0) {
                this.spawnTemplates = new Link[templateCount];
                for (int i = 0; i < templateCount; ++i) {
                    this.spawnTemplates[i] = new Link(stream, (byte)1);
                }
            }
            final byte defCount = stream.readByte();
            this.spawnDefs = new Link[defCount];
            for (int i = 0; i < defCount; ++i) {
                this.spawnDefs[i] = new Link(stream, (byte)2);
            }
            byte stringCount;
            // A non-empty string table also loads the pair frames. The table is sized even when
            // the count is zero.
            if ((stringCount = stream.readByte()) > 0) {
                Sprite2.loadFrames(Sprite2.pairFrameIds);
            }
            this.stringTable = new String[stringCount];
            for (int i = 0; i < stringCount; ++i) {
                this.stringTable[i] = stream.readUTF();
            }
            stream.close();
            // Calls Animation.unload(i, true) for each index whose animLoaded entry is false.
            for (int i = 0; i < Animation.animLoaded.length; ++i) {
                if (!Animation.animLoaded[i]) {
                    Animation.unload(i, true);
                }
            }
            cutscene = new TileMap(LevelScene.mapFile);
            this.iconImage = Image.createImage("/Menu/icon0.png");
            this.portraits[0] = Image.createImage("/FrameImg/dialog0.png");
            this.nameplates[0] = Image.createImage("/Menu/name0.png");
            // A menu image name starting with "ready" shows the two logos in state 2 and marks the
            // screen active. Any other name goes straight to play.
            if (LevelScene.menuImageName.startsWith("ready")) {
                this.logoA = Image.createImage("/Menu/gk.png");
                this.logoB = Image.createImage(new StringBuffer().append("/Menu/").append(LevelScene.menuImageName).append(".png").toString());
                super.isActive = true;
            }
            else {
                this.state = 1;
            }
            DataInputStream enemyStream;
            Unit.loadTemplates(enemyStream = new DataInputStream(this.getClass().getResourceAsStream("/Enemies.dat")));
            enemyStream.close();
            DataInputStream lutStream;
            Sprite.loadSequences(lutStream = new DataInputStream(this.getClass().getResourceAsStream("/lut_s60.dat")));
            lutStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The low 4 bits of the flags choose the route. Type 0 fires on the first update. Types 1
        // and 2 wait in the spawn queue for the hero. Any other type is not queued here.
        for (int i = 0; i < this.objectDefs.length; ++i) {
            byte type;
            if ((type = (byte)(this.objectDefs[i].flags & 0xF)) == 0) {
                this.spawnObject(i);
            }
            else if (type == 2 || type == 1) {
                final int spawnX = this.objectDefs[i].minX;
                Link node;
                // keep the spawn queue sorted by left edge
                for (node = this.spawnQueue.next; node != null && ((Link)node.value).minX < spawnX; node = node.next) {}
                this.spawnQueue.insert(this.objectDefs[i], node);
            }
        }
        // These static links must point at this level before any spawned object runs; leaveLevel
        // clears them again.
        LevelScene.instance = this;
        Sprite.game = this;
        Sprite.level = cutscene;
        Skill.world = LevelScene.instance;
        Link.levelRef = LevelScene.instance;
        System.gc();
        GameCanvas.keyState = 0;
    }
    
    /**
     * Reads a flag byte and then two UTF strings, keeping the second as menuImageName in both
     * branches. After that come the map file name, a skipped byte and the difficulty. A read
     * failure exits the application.
     */
    private static void readHeader(final DataInputStream stream) {
        new StringBuffer().append("preInitLevel  ").append(GameScreen.currentLevel).toString();
        try {
            if (LevelScene.introFlag = (stream.readByte() == 1)) {
                stream.readUTF();
                LevelScene.menuImageName = stream.readUTF();
            }
            else {
                stream.readUTF();
                LevelScene.menuImageName = stream.readUTF();
            }
            LevelScene.mapFile = stream.readUTF();
            stream.readByte();
            LevelScene.difficulty = stream.readByte();
        }
        catch (Exception e) {
            e.printStackTrace();
            Main.exitApp();
        }
    }
    
    /**
     * Queues the def by index so that its trigger runs at the start of the next update.
     */
    public final void spawnObject(final int index) {
        this.tileSpawns.insert(this.objectDefs[index], null);
    }
    
    public final void releaseTemplate(final int index) {
        if (index < 0) {
            return;
        }
        final Link template = this.spawnDefs[index];
        // spawnTemplate raises count once per unit. When releases bring it to zero or below,
        // the def is queued and triggered on the next update. A negative index, such as the -1
        // kept in dialogTemplate, does nothing.
        --template.count;
        if (template.count <= 0) {
            this.deathQueue.insert(this.spawnDefs[index], null);
        }
    }
    
    /**
     * Moves to state 3 with its image. update then waits for any key and leaves through
     * leaveLevel(false), which clears the unit globals instead of saving them.
     */
    public final void showEndScreen() {
        this.state = 3;
        this.exitRequested = true;
        GameCanvas.keyState = 0;
        try {
            this.introImage = Image.createImage("/Menu/yxsb.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each call flips inShop. Entering loads the extra frames, the music images and the shop
     * background and parks the state in savedState. Leaving unloads those resources and restores
     * the state. Calls must therefore alternate, or the frames are unloaded without having been
     * loaded.
     */
    public final void toggleShop() {
        GameCanvas.keyState = 0;
        if (this.inShop) {
            Sprite2.unloadFrames(Sprite2.extraFrameIds);
            MusicPlayer.releaseImages();
            this.state = this.savedState;
            backgroundImage = null;
        }
        else {
            Sprite2.loadFrames(Sprite2.extraFrameIds);
            MusicPlayer.loadImages();
            try {
                backgroundImage = Image.createImage("/Menu/xzgk.png");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            this.savedState = this.state;
            this.state = 0;
            this.setState((byte)10, false);
        }
        this.inShop = !this.inShop;
    }
    
    /**
     * Shares inShop and savedState with toggleShop but loads nothing. It only parks the state and
     * opens screen state 16, or restores the state.
     */
    public final void toggleMap() {
        GameCanvas.keyState = 0;
        if (this.inShop) {
            this.state = this.savedState;
        }
        else {
            this.savedState = this.state;
            this.state = 0;
            this.setState((byte)16, false);
        }
        this.inShop = !this.inShop;
    }
    
    /**
     * Resets both half-health flags, saves the unit globals when leaving (true) or clears them
     * (false), and detaches every static link. isActive is cleared before the forced repaint, so
     * that repaint draws nothing from this scene. The actual screen swap waits for the next update
     * through switchPending.
     */
    public final void leaveLevel(final boolean leaving) {
        Sprite.type8HalfHealth = false;
        Sprite.type4HalfHealth = false;
        LevelScene.leavingFlag = leaving;
        if (leaving) {
            Unit.saveGlobals();
        }
        else {
            Unit.clearGlobals();
        }
        LevelScene.instance = null;
        Link.levelRef = null;
        Skill.world = null;
        Sprite.game = null;
        Sprite.level = null;
        super.isActive = false;
        LevelScene.switchPending = true;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        try {
            Thread.sleep(400L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Turns off every decay mode. activeTeam 2 matches none of the decay branches in update.
     */
    public final void resetDecay() {
        this.decayRightLock = false;
        this.decayLeftLock = false;
        this.activeTeam = 2;
    }
    
    public final void update() {
        // A switch requested by leaveLevel is acted on here, on the next update. An endless restart
        // opens screen 4, a normal restart builds screen 1, and leaving opens screen 2.
        if (LevelScene.switchPending) {
            GameCanvas.keyState = 0;
            if (LevelScene.restartOnExit) {
                if (this.endless) {
                    GameCanvas.instance.menuScreen = new GameScreen((byte)4);
                }
                else {
                    new GameScreen((byte)1);
                }
                LevelScene.restartOnExit = false;
            }
            else {
                GameCanvas.instance.menuScreen = new GameScreen((byte)2);
            }
            LevelScene.switchPending = false;
            return;
        }
        // With the screen inactive, key state is dropped, so no key-driven state change happens on
        // this update.
        if (!super.isActive) {
            GameCanvas.keyState = 0;
        }
        // While the shop or map overlay is open, only the inherited input handler runs. Clocks,
        // sprites and triggers are all frozen.
        if (this.inShop) {
            this.handleInput();
            return;
        }
        this.animClock += 50L;
        if (this.state == 1) {
            // In play, key bit 0x2000 opens the shop and 0x1000 opens the map. 0x4000 opens screen
            // state 20 with its images only when featureA is false; otherwise that key is consumed
            // with no effect.
            if ((GameCanvas.keyState & 0x2000) != 0x0) {
                this.toggleShop();
                return;
            }
            if ((GameCanvas.keyState & 0x4000) != 0x0) {
                GameCanvas.keyState = 0;
                if (!GameCanvas.instance.featureA) {
                    GameScreen.setArrows(false, false);
                    GameCanvas.keyState = 0;
                    this.savedState = this.state;
                    this.state = 0;
                    selectedIndex = 0;
                    GameScreen.menuIndex = 0;
                    GameScreen.screenState = 20;
                    try {
                        backgroundImage = Image.createImage("/Menu/shopbg.png");
                        GameCanvas.pauseImage = Image.createImage("/Menu/wupin.png");
                    }
                    catch (Exception ex) {}
                    this.inShop = !this.inShop;
                    return;
                }
            }
            else if ((GameCanvas.keyState & 0x1000) != 0x0) {
                this.toggleMap();
                return;
            }
            // Example: with lastHitTime 1000 and timeoutMs 15000, the explosion starts on the
            // first update where animClock passes 16000. The hero is given action 19 if present,
            // and both explosion frames are loaded.
            if (this.timerEnabled && this.animClock - this.lastHitTime > this.timeoutMs) {
                this.exitRequested = true;
                this.state = 4;
                this.explodeStart = this.animClock;
                if (this.hero != null) {
                    this.hero.setAction((byte)19);
                }
                try {
                    this.explosionImage = Image.createImage("/Menu/zhan.png");
                    Sprite2.loadFrame(61);
                    Sprite2.loadFrame(62);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (this.state == 5) {
            // The result screen ignores keys for 2000 animClock units, which is 40 updates, and
            // after that any key moves on.
            GameScreen.toggleBlink();
            if (this.animClock - this.timerStart > 2000L && GameCanvas.keyState != 0) {
                if (this.endless) {
                    LevelScene.restartOnExit = true;
                    this.leaveLevel(true);
                    return;
                }
                this.state = 6;
                GameCanvas.keyState = 0;
                return;
            }
            else {
                GameCanvas.keyState = 0;
            }
        }
        else {
            // The explosion freezes the world because this branch always returns. After 3000
            // units, which is 60 updates, it loads the result images and moves to state 5.
            if (this.state == 4) {
                if (this.animClock - this.explodeStart > 3000L) {
                    this.exitRequested = true;
                    Sprite2.loadFrames(Sprite2.pairFrameIds);
                    this.state = 5;
                    this.resultImages = new Image[3];
                    try {
                        this.resultImages[0] = Image.createImage("/Menu/zs.png");
                        this.resultImages[1] = Image.createImage("/Menu/zs2.png");
                        this.resultImages[2] = Image.createImage("/Menu/fs.png");
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.timerStart = this.animClock;
                }
                return;
            }
            // The end screen leaves on any key. Without a key it falls through, so the world keeps
            // running behind the image.
            if (this.state == 3) {
                if (GameCanvas.keyState != 0) {
                    this.leaveLevel(false);
                    return;
                }
            }
            else if (this.state == 2) {
                if (GameCanvas.keyState != 0) {
                    this.state = 1;
                    this.fadeInPending = true;
                    GameCanvas.keyState = 0;
                }
                if (super.isActive) {
                    return;
                }
            }
            else if (this.state == 6) {
                // At confirmStep 0, key bit 0x2000 or 0x80 saves into slot 0, stores the level and
                // date label and moves to step 1. At step 1 the same keys start the fade. Key bit
                // 0x4000 at step 0 starts the fade without saving. Every key is consumed on this
                // screen.
                if ((GameCanvas.keyState & 0x2000) != 0x0 || (GameCanvas.keyState & 0x80) != 0x0) {
                    GameScreen.flagSaved = false;
                    GameScreen.saveFlag();
                    if (confirmStep == 0) {
                        confirmStep = 1;
                        GameScreen.saveGame(GameScreen.saveNames[0]);
                        GameScreen.slotUsed[0] = true;
                        GameScreen.slotLevel[0] = GameScreen.currentLevel;
                        GameScreen.slotLabels[0] = GameScreen.formatDate();
                        GameScreen.saveSlots();
                    }
                    else if (confirmStep == 1) {
                        this.fadeInPending = true;
                    }
                }
                else if ((GameCanvas.keyState & 0x4000) != 0x0 && confirmStep == 0) {
                    this.fadeInPending = true;
                }
                GameCanvas.keyState = 0;
                return;
            }
        }
        if (this.lifeLeft > 255) {
            this.lifeLeft = 255;
        }
        if (this.lifeRight > 255) {
            this.lifeRight = 255;
        }
        // advance marks the updates on which life decay takes one 5-point step.
        boolean advance = false;
        if (this.now - this.lastTick > 50L) {
            advance = true;
            this.lastTick = this.now;
        }
        // With both sides decaying, every clock runs at 16 per update and only lifeRight reaching
        // zero ends the mode. lifeLeft can therefore fall below zero.
        if (this.activeTeam == -1) {
            this.now += 16L;
            this.playerClock += 16L;
            this.enemyClock += 16L;
            if (advance) {
                this.lifeRight -= 5;
                this.lifeLeft -= 5;
                if (this.lifeRight <= 0) {
                    this.lifeRight = 0;
                    this.resetDecay();
                }
            }
        }
        else if (this.decayLeftLock) {
            this.now += 16L;
            this.playerClock += 50L;
            this.enemyClock += 16L;
            if (advance) {
                this.lifeLeft -= 5;
                if (this.lifeLeft <= 0) {
                    this.lifeLeft = 0;
                    this.resetDecay();
                }
            }
        }
        else if (this.decayRightLock) {
            this.now += 16L;
            this.playerClock += 16L;
            this.enemyClock += 50L;
            if (advance) {
                this.lifeRight -= 5;
                if (this.lifeRight <= 0) {
                    this.lifeRight = 0;
                    this.resetDecay();
                }
            }
        }
        else {
            this.now += 50L;
            this.playerClock += 50L;
            this.enemyClock += 50L;
        }
        // Both lists are copied and cleared before any trigger runs, so a trigger that queues new
        // defs has them fire on the next update instead of in this pass. Each snapshot fires from
        // last to first.
        final Link[] tileList = this.tileSpawns.toLinkArray();
        this.tileSpawns.clear();
        final Link[] deathList = this.deathQueue.toLinkArray();
        this.deathQueue.clear();
        if (tileList != null) {
            for (int i = tileList.length - 1; i >= 0; --i) {
                tileList[i].trigger();
            }
        }
        if (deathList != null) {
            for (int i = deathList.length - 1; i >= 0; --i) {
                deathList[i].trigger();
            }
        }
        // Triggers depend on the hero position, so without a hero none of the spawn queue or
        // hitbox logic runs.
        if (this.hero != null) {
            final int heroX = this.hero.posX;
            final int heroY = this.hero.posY;
            Link node = this.spawnQueue.next;
            while (node != null) {
                final Link item = (Link)node.value;
                final Link old = node;
                node = old.next;
                // A def is due once its minX is left of the hero. Type 1 also needs the hero
                // inside its full box and is skipped otherwise. Any other type fires as soon as it
                // is due. The walk stops at the first undue entry that is not type 1, because the
                // queue is sorted by minX.
                if (item.minX < heroX) {
                    if ((item.flags & 0xF) == 0x1) {
                        if (heroX > item.maxX || heroY < item.minY || heroY > item.maxY) {
                            continue;
                        }
                        this.spawnQueue.remove(old);
                        item.trigger();
                        // A param of 2 with a targetLevel selects the next level. targetLevel 5
                        // sets currentLevel 4, and the constructor then reads level5.env.
                        if (item.param == 2 && item.targetLevel != -1) {
                            GameScreen.currentLevel = (byte)(item.targetLevel - 1);
                        }
                        // Only defs with param 2, or param 0 with unitType -2, stay in hitboxes to
                        // be watched for the hero leaving.
                        if ((item.param != 0 || item.unitType != -2) && item.param != 2) {
                            continue;
                        }
                        this.hitboxes.insert(item, null);
                    }
                    else {
                        this.spawnQueue.remove(old);
                        item.trigger();
                    }
                }
                else if ((item.flags & 0xF) != 0x1) {
                    break;
                }
            }
            Link hitNode = this.hitboxes.next;
            while (hitNode != null) {
                final Link item = (Link)hitNode.value;
                final Link old = hitNode;
                hitNode = old.next;
                // Leaving the box releases the held template once. templateIndex is then set to
                // -1, so the def cannot release it a second time.
                if (heroX < item.minX || heroX > item.maxX || heroY < item.minY || heroY > item.maxY) {
                    this.hitboxes.remove(old);
                    if (item.templateIndex >= 0) {
                        this.releaseTemplate(item.templateIndex);
                    }
                    item.templateIndex = -1;
                }
            }
        }
        // A pending exit waits for the hero to land, then stops it and puts it under command, in
        // mode 2 if flagSaved is set. With no hero, or with currentLevel below 9, the exit is
        // taken at once even while airborne.
        if (this.pendingExit) {
            if (this.hero != null && this.hero.grounded) {
                this.exitRequested = true;
                this.pendingExit = false;
                this.hero.velY = 0;
                this.hero.velX = 0;
                this.hero.setMode((byte)0);
                if (GameScreen.flagSaved) {
                    this.hero.setMode((byte)2);
                }
                this.hero.isCommanded = true;
            }
            else if (this.hero == null || GameScreen.currentLevel < 9) {
                this.exitRequested = true;
                this.pendingExit = false;
            }
        }
        else {
            // While an exit is in progress and a dialog is open, the panel is shown at full height
            // as the sprite panel. Key bit 0x800 ends the whole dialog. Key bit 0x80 turns the
            // page and loads the next chunk after the last page, and loadDialogChunk returns true
            // when no chunk is left.
            if (this.exitRequested && this.inDialog) {
                this.panelHeight = 38;
                if (this.panelHeight >= 38) {
                    this.panelVisible = false;
                    if (this.facingLeft) {
                        this.panelOffset = 0;
                    }
                    boolean advanceDialog = false;
                    if ((GameCanvas.keyState & 0x800) != 0x0) {
                        advanceDialog = true;
                        GameCanvas.keyState = 0;
                        this.pageCount = 0;
                    }
                    else if ((GameCanvas.keyState & 0x80) != 0x0) {
                        GameCanvas.keyState = 0;
                        ++this.pageIndex;
                        if (this.pageIndex == this.pageCount) {
                            advanceDialog = this.loadDialogChunk();
                        }
                    }
                    if (advanceDialog) {
                        this.pageCount = 0;
                        this.panelHeight -= 2;
                        this.dialogDone = true;
                    }
                }
                else if (!this.dialogDone) {
                    if ((GameCanvas.keyState & 0x800) != 0x0) {
                        GameCanvas.keyState = 0;
                        this.panelHeight = 38;
                        if (this.facingLeft) {
                            this.panelOffset = 0;
                        }
                    }
                    else {
                        this.panelHeight += 2;
                        if (this.facingLeft) {
                            this.panelOffset += 4;
                        }
                        else {
                            this.panelOffset -= 4;
                        }
                    }
                }
            }
            // The dialog closes at once when no exit is requested or when the script is finished.
            // Closing releases dialogTemplate and sets panelVisible back to true.
            if ((!this.exitRequested || this.dialogDone) && this.inDialog) {
                // Closing sets the height to 0 at once. That ends the fight, releases the template
                // held in dialogTemplate and sets dialogTemplate to -1.
                this.panelHeight = 0;
                if (this.panelHeight <= 0) {
                    this.dialogDone = false;
                    this.inDialog = false;
                    this.releaseTemplate(this.dialogTemplate);
                    this.dialogTemplate = -1;
                }
                else if ((GameCanvas.keyState & 0x800) != 0x0) {
                    GameCanvas.keyState = 0;
                    this.panelHeight = 0;
                    if (!this.facingLeft) {
                        this.panelOffset = GameCanvas.scrollY;
                    }
                }
                else {
                    this.panelHeight -= 2;
                    if (this.facingLeft) {
                        this.panelOffset -= 4;
                    }
                    else {
                        this.panelOffset += 4;
                    }
                }
                this.panelVisible = true;
            }
        }
        // Play time counts only while the level is being played normally.
        if (!this.exitRequested && !this.pendingExit && this.state == 1) {
            LevelScene.elapsedTime += 50L;
        }
        // Each list's sprites are updated in this fixed list order. tickAll reads node.next only
        // after update returns.
        tickAll(this.playerShots);
        tickAll(this.enemyShots);
        tickAll(this.foregroundFx);
        tickAll(this.ambientFx);
        tickAll(this.backgroundFx);
        tickAll(this.effects);
        tickAll(this.pickups);
        tickAll(this.overlayFx);
        tickAll(this.hudFx);
        // resetSeekers casts each entry to Unit, so both shot lists must hold only Units.
        resetSeekers(this.playerShots);
        resetSeekers(this.enemyShots);
        Link node = this.removeQueue.next;
        while (node != null) {
            ((Sprite)node.value).onRemoved();
            node = node.next;
        }
        this.removeQueue.clear();
        // The draw order is rebuilt from scratch on each update, and every actor is marked to
        // recompute its box.
        this.activeActors = this.enemies.toSpriteArray();
        if (this.activeActors != null) {
            this.drawOrder = new int[this.activeActors.length];
            for (int i = 0; i < this.activeActors.length; ++i) {
                this.drawOrder[i] = i;
                this.activeActors[i].needsAabb = true;
            }
            // bubble sort of the draw order by depth, restarting after each pass
            for (int i = 0, b = this.activeActors.length - 1; i < b; ++i) {
                if (this.activeActors[this.drawOrder[i]].sortY < this.activeActors[this.drawOrder[i + 1]].sortY) {
                    final int orderTmp = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[i + 1];
                    this.drawOrder[i + 1] = orderTmp;
                }
                if (i == b - 1) {
                    --b;
                    i = -1;
                }
            }
        }
        cutscene.update();
        // A restart raised during this update goes to the save prompt when level1Item.isPaid() or
        // featureA is true. Otherwise control passes to the canvas state named by
        // level1Item.returnState.
        if (LevelScene.restartOnExit) {
            if (GameCanvas.instance.level1Item.isPaid() || GameCanvas.instance.featureA) {
                this.state = 6;
                GameScreen.flagSaved = false;
                return;
            }
            GameScreen.flagSaved = false;
            GameCanvas.instance.payStep = 0;
            GameCanvas.scrollOffset = 0;
            GameCanvas.instance.inMenu = true;
            GameCanvas.instance.state = GameCanvas.instance.level1Item.returnState;
        }
    }
    
    /**
     * Example: "$2Lhello#3$1Rbye" gives speaker 2, facing left, text "hello" and emotion 3, and
     * leaves "$1Rbye" for the next call. The search for the next '$' starts at index 1, so the
     * first char of each chunk is skipped. Returns true only when nothing is left, with the lines
     * and page counters cleared.
     */
    public final boolean loadDialogChunk() {
        this.portraits = this.loadedPortraits;
        if (this.dialogScript == null || this.dialogScript.length() == 0) {
            this.pageCount = 0;
            this.pageIndex = 0;
            this.dialogLines = null;
            return true;
        }
        final String script = this.dialogScript;
        int length = script.length();
        int next;
        if ((next = script.indexOf("$", 1)) != -1) {
            length = next;
        }
        final char speakerChar = script.charAt(1);
        // The speaker char must be a digit, or Integer.parseInt throws NumberFormatException.
        this.dialogSpeaker = (byte)Integer.parseInt(new Character(speakerChar).toString());
        this.dialogPrefix = "";
        final char flagChar = script.charAt(2);
        this.facingLeft = (flagChar == 'L');
        final String portraitName = new StringBuffer().append("dialog").append(this.dialogSpeaker).append(".png").toString();
        try {
            // Images are loaded once per speaker and cached. A failed load is printed and leaves
            // the slot null, so no nameplate is drawn for that speaker.
            if (this.portraits[this.dialogSpeaker] == null) {
                this.portraits[this.dialogSpeaker] = Image.createImage(new StringBuffer().append("/FrameImg/").append(portraitName).toString());
            }
            if (this.nameplates[this.dialogSpeaker] == null) {
                this.nameplates[this.dialogSpeaker] = Image.createImage(new StringBuffer().append("/Menu/name").append(this.dialogSpeaker).append(".png").toString());
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // 'N' hides the portrait array for this chunk: the panel draws no portrait and the prefix
        // is not added. The next call shows them again.
        if (flagChar == 'N') {
            this.portraits = null;
        }
        int hashIndex;
        String text;
        if ((hashIndex = (text = script.substring(3, length)).indexOf('#')) != -1) {
            final char emotionChar = text.charAt(hashIndex + 1);
            this.dialogEmotion = (byte)Integer.parseInt(new Character(emotionChar).toString());
            text = text.substring(0, hashIndex);
        }
        else {
            this.dialogEmotion = -1;
        }
        if (this.portraits != null) {
            text = new StringBuffer().append(this.dialogPrefix).append(text).toString();
        }
        this.dialogScript = this.dialogScript.substring(length, this.dialogScript.length());
        this.dialogLines = GraphicsHelper.wrapText(text, 150, GraphicsHelper.font, '|');
        // A page holds 30 / fontHeight lines, so fontHeight must be at most 30 or the division
        // below fails. With fontHeight 14 a page holds 2 lines, and 5 wrapped lines give pageCount
        // 3; pageCount counts pages.
        this.linesPerPage = 30 / GraphicsHelper.fontHeight;
        this.pageCount = this.dialogLines.length / this.linesPerPage;
        if (this.dialogLines.length % this.linesPerPage != 0) {
            ++this.pageCount;
        }
        // Each chunk starts at its first page. false tells the caller that more dialog is showing.
        this.pageIndex = 0;
        return false;
    }
    
    /**
     * Calls update on each sprite in list order.
     */
    private static void tickAll(final Link list) {
        for (Link node = list.next; node != null; node = node.next) {
            ((Sprite)node.value).update();
        }
    }
    
    /**
     * Sets seeker to true on every unit of the list. The next pointer is read before the flag is
     * set.
     */
    private static void resetSeekers(final Link list) {
        Link node = list.next;
        while (node != null) {
            final Unit unit = (Unit)node.value;
            node = node.next;
            unit.seeker = true;
        }
    }
    
    /**
     * Draws in layers: map, background effects, depth-sorted actors, overlay and HUD effects, the
     * hero HUD, bars, dialog, countdown, then the overlay of the current state, the fade and the
     * shop. Nothing is drawn while the screen is inactive.
     */
    public final void paint(final Graphics graphics) {
        if (!super.isActive) {
            return;
        }
        if (cutscene != null) {
            cutscene.paint(graphics);
        }
        this.drawList(graphics, this.backgroundFx);
        if (this.activeActors != null) {
            for (int i = 0; i < this.activeActors.length; ++i) {
                final Sprite actor = this.activeActors[this.drawOrder[i]];
                // World y grows upward, so the screen y is flipped. With viewHeight 200, viewY 100
                // and posY 150, the actor is drawn at y 150.
                actor.draw(graphics, actor.posX - cutscene.viewX, cutscene.viewHeight - (actor.posY - cutscene.viewY));
            }
        }
        drawList(graphics, this.overlayFx);
        drawList(graphics, this.hudFx);
        // The HUD is drawn only with a hero. It shows icon, nameplate, two framed bars filled to
        // rageBarLength and healthBarLength pixels, rank, lives, the current skill icon with its
        // charges, and points.
        if (this.hero != null) {
            graphics.drawImage(this.iconImage, 5, 15, 0);
            graphics.drawImage(this.nameplates[0], 5 + this.iconImage.getWidth() + 2, 3, 0);
            final int barY = this.nameplates[0].getHeight() - 4;
            final int x1 = 93;
            final Sprite2 sprite = Sprite2.spriteCache[76][0];
            sprite.draw(graphics, x1, barY, 0, 0);
            final int x2 = x1 + sprite.width;
            Sprite2.spriteCache[77][0].draw(graphics, x2, barY, 0, 0);
            final Sprite2 sprite3 = Sprite2.spriteCache[77][0];
            final int x3 = x2 + sprite3.width - 30;
            Sprite2.spriteCache[77][0].draw(graphics, x3, barY, 0, 0);
            final int x4 = x3 + sprite3.width;
            Sprite2.spriteCache[76][1].draw(graphics, x4, barY, 0, 0);
            final int barY2 = this.nameplates[0].getHeight() + 7;
            final Sprite2 sprite5 = Sprite2.spriteCache[76][0];
            sprite5.draw(graphics, 45, barY2, 0, 0);
            Sprite2.spriteCache[77][0].draw(graphics, 45 + sprite5.width, barY2, 0, 0);
            final Sprite2 sprite6 = Sprite2.spriteCache[77][0];
            final int x5 = 45 + sprite6.width;
            Sprite2.spriteCache[77][0].draw(graphics, x5, barY2, 0, 0);
            final int x6 = x5 + sprite6.width;
            Sprite2.spriteCache[76][1].draw(graphics, x6, barY2, 0, 0);
            graphics.setColor(3355647);
            graphics.fillRect(99, barY2 - 10, this.hero.rageBarLength, 3);
            graphics.setColor(16724787);
            graphics.fillRect(48, barY2 + 1, this.hero.healthBarLength, 3);
            Sprite2.drawNumber(graphics, new StringBuffer().append("").append(this.hero.rank).toString(), 108, 4, 1, Sprite2.spriteCache[0]);
            Sprite2.spriteCache[80][1].draw(graphics, 100, 4, 0, 0);
            Sprite2.drawNumber(graphics, new StringBuffer().append("").append(this.hero.lives).toString(), 18, 5, 1, Sprite2.spriteCache[0]);
            Sprite2.spriteCache[80][1].draw(graphics, 10, 5, 0, 0);
            // When the unit menu is empty, skill frame 0 is shown. Otherwise the frame is chosen
            // by the hero's current skillId.
            if (Unit.menuItems.size() > 0) {
                Sprite2.spriteCache[66][this.hero.currentMenu.skillId].draw(graphics, 175, 10, 0, 0);
            }
            else {
                Sprite2.spriteCache[66][0].draw(graphics, 175, 10, 0, 0);
            }
            final Skill menu = this.hero.currentMenu;
            Sprite2.spriteCache[80][2].draw(graphics, 175, 2, 0, 0);
            int menuCount = 0;
            if (menu != null) {
                menuCount = menu.charges;
            }
            Sprite2.drawNumber(graphics, new StringBuffer().append("").append(menuCount).toString(), 183, 2, 2, Sprite2.spriteCache[0]);
            Sprite2.spriteCache[34][0].draw(graphics, 200, 12, 0, 0);
            Sprite2.spriteCache[80][2].draw(graphics, 195, 2, 0, 0);
            Sprite2.drawNumber(graphics, new StringBuffer().append("").append(this.hero.points).toString(), 203, 2, 6, Sprite2.spriteCache[0]);
            // The combo counter shows from 2 hits up, clipped to a strip one label high at
            // mid-screen. The do-while loops count at least one digit, so 9 gives 1 and 12 gives
            // 2. Each number is right-aligned against the label by its digit width.
            if (this.hero.hitCount > 1) {
                final Sprite2 comboLabel = Sprite2.spriteCache[72][0];
                graphics.setClip(0, this.screenHeight >> 1, this.screenWidth, comboLabel.height);
                int digitsA = 0;
                int digitsB = 0;
                int valA = this.hero.hitCount;
                int valB = this.hero.hitCount - 1;
                do {
                    ++digitsA;
                } while ((valA /= 10) > 0);
                do {
                    ++digitsB;
                } while ((valB /= 10) > 0);
                if (this.hero.hitCount > 2) {
                    // While comboScrollY is above -height it moves up 4 px per frame. This rolls
                    // combo - 1 out of the clipped strip and rolls combo into it.
                    if (this.comboScrollY > -comboLabel.height) {
                        this.comboScrollY -= 4;
                    }
                    final int xb = this.screenWidth - comboLabel.width - digitsB * Sprite2.spriteCache[51][0].width;
                    Sprite2.drawNumber(graphics, new StringBuffer().append("").append(this.hero.hitCount - 1).toString(), xb, (this.screenHeight >> 1) + this.comboScrollY, 1, Sprite2.spriteCache[51]);
                }
                else {
                    // At exactly 2 hits the offset sits at minus the label height. That puts the
                    // current count at mid-screen and the previous count out of the strip.
                    this.comboScrollY = -comboLabel.height;
                }
                comboLabel.draw(graphics, this.screenWidth - comboLabel.width, this.screenHeight >> 1, 0, 0);
                final int xa = this.screenWidth - comboLabel.width - digitsA * Sprite2.spriteCache[51][0].width;
                Sprite2.drawNumber(graphics, new StringBuffer().append("").append(this.hero.hitCount).toString(), xa, (this.screenHeight >> 1) + comboLabel.height + this.comboScrollY, 1, Sprite2.spriteCache[51]);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }
        // Bars are hidden during an exit. Bar i sits at screenHeight - 10 - 25 * i and its icon at
        // screenHeight - 30 - 40 * i. A bar whose max is 0 is skipped.
        if (this.barCount > 0 && !this.exitRequested) {
            for (int i = 0; i < this.barValue.length; ++i) {
                if (this.barMax[i] != 0) {
                    final int barY = this.screenHeight - 10 - i * 25;
                    Sprite2 cap = Sprite2.spriteCache[76][0];
                    cap.draw(graphics, 10, barY, 0, 0);
                    final Sprite2 segment = Sprite2.spriteCache[77][0];
                    for (int j = 0; j < 4; ++j) {
                        segment.draw(graphics, 16 + j * segment.width, barY, 0, 0);
                    }
                    cap = Sprite2.spriteCache[76][1];
                    cap.draw(graphics, 210 + cap.width, barY, 0, 0);
                    final int barX = 10 + cap.width;
                    // Fill widths scale to 200 px against half the max. With max 100 and value 75
                    // the upper layer is (200 * 25) / 50 = 100 px over a full dark bar. With value
                    // 20 the dark bar alone is 80 px.
                    if (this.barValue[i] >= this.barMax[i] >> 1) {
                        graphics.setColor(204, 34, 153);
                        graphics.fillRect(barX + 1, barY + 1, 200, 3);
                        final int fill = (200 * (this.barValue[i] - (this.barMax[i] >> 1)) << 8) / (this.barMax[i] >> 1) >> 8;
                        graphics.setColor(16751001);
                        graphics.fillRect(barX + 1, barY + 1, fill, 3);
                    }
                    else if (this.barValue[i] < this.barMax[i] >> 1) {
                        final int fill = (200 * this.barValue[i] << 8) / (this.barMax[i] >> 1) >> 8;
                        graphics.setColor(204, 34, 153);
                        graphics.fillRect(barX + 1, barY + 1, fill, 3);
                    }
                    graphics.drawImage(this.barIcons[i], 5, this.screenHeight - 30 - i * 40, 0);
                }
            }
        }
        if (this.inDialog) {
            drawDialogPanel(graphics);
        }
        // Seconds are counted on now, so 20 normal updates make a second and decay modes stretch
        // it. On expiry the hero is killed, so a hero must exist while the countdown is shown.
        if (this.showCountdown) {
            final int remaining;
            if ((remaining = this.countdownSeconds - (int)((this.now - this.startTime) / 1000L)) >= 0) {
                final Sprite2[] frames = Sprite2.spriteCache[49];
                Sprite2.drawNumber(graphics, new StringBuffer().append("").append(remaining).toString(), (this.screenWidth >> 1) - frames[0].width, (this.screenHeight >> 1) - 20, 2, frames);
            }
            else {
                cutscene.followTarget = true;
                this.showCountdown = false;
                this.hero.kill();
                this.countdownDone = true;
            }
        }
        // The explosion runs on animClock in three phases. Below 800 a strip opens from
        // mid-screen, up to 2500 the image is centred, and after that a vertical wipe widens from
        // the centre.
        if (this.state == 4) {
            if (this.animClock - this.explodeStart < 800L) {
                this.stripHalfHeight += 3;
                graphics.setClip(0, (this.screenHeight >> 1) - this.stripHalfHeight, this.screenWidth, this.stripHalfHeight << 1);
                Sprite2 half = Sprite2.spriteCache[61][0];
                half.draw(graphics, 0, this.screenHeight - half.height >> 1, 0, 0);
                half = Sprite2.spriteCache[61][1];
                half.draw(graphics, half.width, this.screenHeight - half.height >> 1, 0, 0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            else if (this.animClock - this.explodeStart < 2500L) {
                graphics.drawImage(this.explosionImage, this.screenWidth >> 1, this.screenHeight - this.explosionImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                this.wipeHalfWidth += 3;
                graphics.setClip((this.screenWidth >> 1) - this.wipeHalfWidth, 0, this.wipeHalfWidth << 1, this.screenHeight);
                Sprite2 half = Sprite2.spriteCache[62][0];
                half.draw(graphics, this.screenWidth - half.width >> 1, 0, 0, 0);
                half = Sprite2.spriteCache[62][1];
                half.draw(graphics, this.screenWidth - half.width >> 1, half.height, 0, 0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }
        else if (this.state == 5) {
            Sprite2 piece = Sprite2.spriteCache[59][0];
            piece.draw(graphics, 7, LevelScene.panelBaseY + 3, 0, 0);
            piece = Sprite2.spriteCache[59][1];
            piece.draw(graphics, 7 + piece.width, LevelScene.panelBaseY + 3, 0, 0);
            piece = Sprite2.spriteCache[59][2];
            piece.draw(graphics, 7, LevelScene.panelBaseY + 3 + piece.height, 0, 0);
            piece = Sprite2.spriteCache[59][3];
            piece.draw(graphics, 7 + piece.width, LevelScene.panelBaseY + 3 + piece.height, 0, 0);
            this.panelOffset = 14;
            this.textY = LevelScene.panelBaseY + 10;
            graphics.drawImage(this.loadedPortraits[0], this.panelOffset, this.textY, 0);
            graphics.drawImage(this.resultImages[0], (piece.width << 1) + 20, 40, 0);
            graphics.drawImage(this.resultImages[2], this.panelOffset, 140, 0);
            Sprite2.drawNumber(graphics, new StringBuffer().append("").append(this.hero.points - Sprite.levelStartScore).toString(), 50, 180, 1, Sprite2.spriteCache[51]);
            graphics.setColor(16777215);
            if (GameScreen.blinkOn) {
                graphics.drawString("demo_user", this.screenWidth >> 1, this.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (this.state == 3) {
            graphics.drawImage(this.introImage, this.screenWidth >> 1, this.screenHeight - this.introImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            GraphicsHelper.drawOutlinedString(graphics, "demo_user", this.screenWidth >> 1, this.screenHeight - 40, Graphics.TOP | Graphics.HCENTER, -1, 0);
        }
        else if (this.state == 2) {
            if (this.fadeInPending) {
                if (IntroScene.drawFade(graphics, 1, 0, 0, this.screenWidth, this.screenHeight, 4, 3000, 50)) {
                    this.state = 1;
                    return;
                }
            }
            else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.logoA, this.screenWidth >> 1, this.screenHeight - this.logoA.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(this.logoB, this.screenWidth >> 1, this.screenHeight - this.logoB.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                GraphicsHelper.drawOutlinedString(graphics, "demo_user", this.screenWidth >> 1, this.screenHeight - 40, Graphics.TOP | Graphics.HCENTER, -1, 0);
            }
            return;
        }
        else if (this.state == 6) {
            // The text follows confirmStep, matching the keys handled in state 6 of update: a save
            // question with two soft labels, then a confirmation with one label.
            graphics.setColor(16777215);
            if (confirmStep == 0) {
                GraphicsHelper.drawPixelBuffer(graphics, GraphicsHelper.shadowColor, 0, this.screenHeight >> 1, this.screenWidth, GraphicsHelper.fontHeight);
                graphics.drawString("X\u00e1c nh\u1eadn l\u01b0u tr\u1eef ?", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("ok", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("ko", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else if (confirmStep == 1) {
                GraphicsHelper.drawPixelBuffer(graphics, GraphicsHelper.shadowColor, 0, this.screenHeight >> 1, this.screenWidth, GraphicsHelper.fontHeight);
                graphics.drawString("L\u01b0u th\u00e0nh c\u00f4ng", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("X\u00e1c \u0111\u1ecbnh", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // drawFade is called again on each paint until it returns true. In state 6 that ends in a
        // restart through leaveLevel(true); elsewhere it only clears the flag.
        if (this.fadeInPending) {
            if (this.state == 6) {
                if (IntroScene.drawFade(graphics, 2, 0, 0, this.screenWidth, this.screenHeight, 4, 3000, 50)) {
                    LevelScene.restartOnExit = true;
                    this.leaveLevel(true);
                }
            }
            else if (IntroScene.drawFade(graphics, 1, 0, 0, this.screenWidth, this.screenHeight, 4, 3000, 50)) {
                this.fadeInPending = false;
            }
        }
        if (this.inShop) {
            this.drawState(graphics);
        }
    }
    
    /**
     * With panelVisible set and a positive height, draws a coloured strip rising from the bottom
     * plus a fixed framed box. Otherwise draws the sprite panel at panelBaseY with the speaker
     * portrait (unless portraits are hidden), the nameplate and the current page.
     */
    private void drawDialogPanel(final Graphics graphics) {
        if (this.panelVisible) {
            if (this.panelHeight > 0) {
                graphics.setColor(4725528);
                graphics.fillRect(0, this.screenHeight - this.panelHeight + 4, this.screenWidth, this.panelHeight);
                final int boxHeight = 40;
                final int boxWidth = 200;
                final int boxX = 10;
                final int boxY = 10;
                final int border = 3;
                final int innerColor = 16478464;
                final int outerColor = 16751879;
                final int lineColor = 0;
                graphics.setColor(lineColor);
                graphics.drawLine(boxX, boxY, boxX + boxWidth, boxY);
                graphics.drawLine(boxX, 58, boxX + boxWidth, 58);
                graphics.drawLine(boxX, boxY, boxX, boxY + boxHeight);
                graphics.drawLine(boxX + boxWidth, boxY, boxX + boxWidth, boxY + boxHeight);
                graphics.setColor(outerColor);
                for (int i = 1; i <= border; ++i) {
                    graphics.drawLine(i + boxX, i + boxY, boxX + boxWidth - i, i + boxY);
                }
                graphics.setColor(innerColor);
                graphics.drawLine(14, 14, 206, 14);
                graphics.drawLine(14, 42, 206, 42);
                graphics.drawLine(14, 14, 14, 42);
                graphics.drawLine(214, 14, 210, 50);
                return;
            }
        }
        else {
            Sprite2 sprite = Sprite2.spriteCache[60][0];
            sprite.draw(graphics, 0, LevelScene.panelBaseY, 0, 0);
            sprite = Sprite2.spriteCache[60][1];
            sprite.draw(graphics, sprite.width, LevelScene.panelBaseY, 0, 0);
            sprite = Sprite2.spriteCache[59][0];
            sprite.draw(graphics, 7, LevelScene.panelBaseY + 3, 0, 0);
            sprite = Sprite2.spriteCache[59][1];
            sprite.draw(graphics, 7 + sprite.width, LevelScene.panelBaseY + 3, 0, 0);
            sprite = Sprite2.spriteCache[59][2];
            sprite.draw(graphics, 7, LevelScene.panelBaseY + 3 + sprite.height, 0, 0);
            sprite = Sprite2.spriteCache[59][3];
            sprite.draw(graphics, 7 + sprite.width, LevelScene.panelBaseY + 3 + sprite.height, 0, 0);
            if (this.portraits != null) {
                this.panelOffset = 14;
                this.textY = LevelScene.panelBaseY + 10;
                graphics.drawImage(this.portraits[this.dialogSpeaker], this.panelOffset, this.textY, 0);
            }
            if (this.pageCount > 0) {
                graphics.setColor(16777215);
                graphics.setFont(GraphicsHelper.font);
                int first;
                int last;
                // Page p shows lines from p * linesPerPage up to the start of the next page, cut
                // at the array end.
                if ((last = (first = this.linesPerPage * this.pageIndex) + this.linesPerPage) > this.dialogLines.length) {
                    last = this.dialogLines.length;
                }
                int lineY = LevelScene.panelBaseY + 27;
                if (this.nameplates[this.dialogSpeaker] != null) {
                    graphics.drawImage(this.nameplates[this.dialogSpeaker], 75, lineY - 20, 0);
                }
                while (first < last) {
                    graphics.drawString(this.dialogLines[first], 75, lineY - 1, Graphics.TOP | Graphics.LEFT);
                    lineY += GraphicsHelper.fontHeight;
                    ++first;
                }
                final String empty = "";
                graphics.setColor(0);
                graphics.drawString(empty, this.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(16776960);
                graphics.drawString(empty, this.screenWidth - 2 - 1, 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
    
    /**
     * Uses the same world-to-screen mapping as the actors but draws in list order, without
     * sorting.
     */
    private void drawList(final Graphics graphics, final Link list) {
        for (Link node = list.next; node != null; node = node.next) {
            final Sprite actor = (Sprite)node.value;
            actor.draw(graphics, actor.posX - cutscene.viewX, cutscene.viewHeight - (actor.posY - cutscene.viewY));
        }
    }
    
    /**
     * Only type 0 with sub 0 creates the hero; any other pair is ignored. The camera is aimed and
     * updated at once, and the hero joins enemies so it is depth-sorted with the other actors.
     */
    public final void spawnHero(final byte type, final byte sub, final Link link) {
        if (type == 0 && sub == 0) {
            // Link positions are shifted right 10 bits before use, so fixedX 5120 gives 5.
            this.hero = new Unit(link.fixedX >> 10, link.fixedY >> 10, this.playerShots, (byte)0);
            this.hero.resourceIndex = 0;
            this.unlocked[0] = true;
            link.spawned = this.hero;
            cutscene.target = this.hero;
            cutscene.update();
            this.enemies.insert(this.hero, null);
            if (GameScreen.flagSaved) {
                this.hero.setMode((byte)2);
            }
        }
    }
    
    /**
     * Walks the items from last to first. Each item indexes tileTypes, and types -1, 0 and 41
     * create nothing. x is kept inside the view with a 10 px margin: with viewX 100 and width 240,
     * x 50 becomes 110 and x 400 becomes 330.
     */
    public final void spawnWave(final byte[] items, int x, int y, boolean spread, final Link link) {
        if (items != null) {
            for (int i = items.length - 1; i >= 0; --i) {
                final Sprite sprite;
                switch (this.tileTypes[items[i]]) {
                    default: {
                        if (x < cutscene.viewX) {
                            x = cutscene.viewX + 10;
                        }
                        else if (x > cutscene.viewX + cutscene.viewWidth) {
                            x = cutscene.viewX + cutscene.viewWidth - 10;
                        }
                        if (items.length == 1) {
                            spread = false;
                        }
                        // Spread sprites start at the view centre x and y 50. Each gets (i - n/2)
                        // * 10 as the third argument, and (i - n/2) * 5 is added to posX; five
                        // sprites get -20 to 20. A single sprite is never spread.
                        if (spread) {
                            (sprite = new Sprite(cutscene.viewX + (cutscene.viewWidth >> 1), 50, (i - (items.length >> 1)) * 10, 8 + GraphicsHelper.randomMod(i + 1), this.tileTypes[items[i]])).spawner = null;
                            sprite.posX += (i - (items.length >> 1)) * 5;
                        }
                        else {
                            (sprite = new Sprite(x, y, 0, 8 + GraphicsHelper.randomMod(i + 1), this.tileTypes[items[i]])).spawner = null;
                        }
                    }
                    case -1:
                    case 0:
                    case 41: {
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Builds the sprite from the link's own data and stores it in link.spawned.
     */
    public static void spawnFromItem(final Link link, final byte type, final short maxHealth) {
        link.spawned = new Sprite(link, type, maxHealth);
    }
    
    /**
     * Without atLink, units appear at the view edges. Mode 2 pairs them: with y 100, units 0 to 3
     * go left 100, right 100, left 120, right 120. Other modes stack each unit 20 px lower, on the
     * left for mode 0 and on the right otherwise. side is 2 on the left edge and 1 on the right.
     */
    public final void spawnTemplate(final Link link, final byte templateIndex, boolean atLink) {
        final Link template = this.spawnTemplates[templateIndex];
        int x = link.fixedX >> 10;
        int y = link.fixedY >> 10;
        Sprite result = null;
        // template.param units are built, and each raises link.count, matched later by
        // releaseTemplate. With param 0, link.spawned ends up null.
        for (int i = 0; i < template.param; ++i) {
            ++link.count;
            int sx = x;
            int sy = y;
            int side = 1;
            if (!atLink) {
                int mode;
                if ((mode = (template.flags & 0xF)) == 2) {
                    sy = y + (i >> 1) * this.lineSpacing;
                    mode = i % 2;
                }
                else {
                    sy = y + i * this.lineSpacing;
                }
                if (mode < 0) {
                    mode = -mode;
                }
                if (mode == 0) {
                    sx = cutscene.viewX;
                    side = 2;
                }
                else {
                    sx = cutscene.viewX + cutscene.viewWidth;
                    side = 1;
                }
            }
            // x is kept at least 24, and any x at or past the map's pixel width becomes pixelWidth
            // - 24.
            if (sx < 24) {
                sx = 24;
            }
            if (sx >= cutscene.pixelWidth) {
                sx = cutscene.pixelWidth - 24;
            }
            // Types 5 and up use the full constructor, which takes the link, the template and the
            // shot list that matches the hostile flag. Lower types use the plain constructor. In
            // both cases team is 1 for hostile units and 0 otherwise.
            if (template.unitType >= 5) {
                result = new Unit(link, template, template.unitType, (byte)template.subType, sx, sy, template.hostile ? this.enemyShots : this.playerShots, template.behavior, side);
            }
            else {
                if (template.unitType == 4) {
                    // unitType 4 appears at -40 when direction is 1, else at +40, and at the hero's
                    // height, so hero must be set. The offset is in pixels, like the hero position.
                    final int dir = (this.hero.direction == 1) ? -40 : 40;
                    sx = this.hero.posX + dir;
                    sy = this.hero.posY;
                }
                result = new Unit(sx, sy, template.unitType, !template.hostile, template.behavior, side);
            }
            result.team = (byte)(template.hostile ? 1 : 0);
            this.enemies.insert(result, null);
        }
        link.spawned = result;
    }
    
    static {
        // Sets the level-wide statics once per class load. elapsedTime and the pending switch
        // persist across LevelScene instances.
        LevelScene.restartOnExit = false;
        LevelScene.elapsedTime = 0L;
        LevelScene.leavingFlag = false;
        LevelScene.switchPending = false;
        LevelScene.panelBaseY = 70;
    }
}
