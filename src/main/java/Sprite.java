/*
 * Drives every game object and the shared base of Unit: a constructor or static spawn helper sets
 * state and kind, update advances clocks, gravity, movement and frame sequences each tick, and
 * remove queues the sprite for onRemoved to unlink. Sprites sit in LevelScene Link lists, and
 * collide walks one list to find blockers and attack overlaps, which feed onCollide and
 * applyDamage to change health, score, lives and boss counters. Two animation paths coexist:
 * loadSequences byte sequences over Sprite2.spriteCache sheets, and skeletal Animation data
 * stepped by advanceAnimation and drawn by drawSkeleton. The static game and level must be set
 * before any sprite is built.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object: item, shot, effect, overlay, breakable, or the base of a Unit. state selects
 * the behaviour and kind the variant within it.
 */
public class Sprite
{
    /**
     * Latches for the unitType 8 and unitType 4 half-health triggers in applyDamage; this class
     * only ever sets them to true.
     */
    public static boolean type8HalfHealth;
    public static boolean type4HalfHealth;

    /**
     * Shared by all sprites; the respawn path in update writes 5000 here again before putting the
     * player into mode 2.
     */
    public static short modeDuration = 5000;
    public boolean active;
    private String label;
    /**
     * Indexed by the hit fighter's resourceIndex when a grounded Unit survives a hit in
     * applyDamage.
     */
    public static MusicPlayer[] hitSounds;
    /**
     * -1 means no slot. A value of 0 or more indexes hitSounds and Unit.stabSounds, and onRemoved
     * clears game.unlocked at this index when a Unit leaves.
     */
    public byte resourceIndex = -1;
    /**
     * Read by applyDamage: in mode 2 the player takes no damage and spawns no hit effects, mode 3
     * halves damage to the player, and a source in mode 4 deals double. A boss kill sets mode 0.
     */
    public byte mode;
    public long modeStartTime;
    /**
     * healthBarLength is kept as scale(healthBarMax, health, maxHealth); with a max of 100, 250 of
     * 500 health gives (100 * 127 + 127) >> 8 = 50.
     */
    public int healthBarMax;
    public int rageBarMax;
    public int healthBarLength;
    public int rageBarLength;
    /**
     * animating turns on the byte-sequence stepping in update; loops decides whether a finished
     * sequence wraps to its first entry or holds its last one.
     */
    private boolean animating;
    private boolean loops;
    /**
     * Shared by both animation paths and compared against teamTime, so frameDelay is in
     * milliseconds of the sprite's team clock. setSkeleton lowers the delay to 49.
     */
    public long lastFrameTime;
    public long frameDelay = 70L;
    /**
     * Filled by loadSequences and indexed by sequence id: the entries of each sequence, its
     * animMode and whether it loops.
     */
    private static byte[][] frameData;
    private static byte[] sequenceModes;
    private static boolean[] frameLoops;
    /**
     * The running sequence's entries. In animMode 0 each entry is a frame index into animation; in
     * animMode 1 each entry is a spriteCache slot that replaces animation, and draw then uses
     * staticFrame.
     */
    private byte[] frameList;
    private byte animMode;
    /**
     * Toggled every blinkInterval ms by update while the sprite waits dead on the ground, if it
     * has no skeleton.
     */
    public boolean visible = true;
    public long blinkInterval = 100L;
    public long lastBlinkTime;
    /**
     * 1 faces left and 2 faces right: move negates the step for 1, updateWalk writes 1 or 2, and
     * bit 1 mirrors skeletons and bounds. Bit 8 flips vertical offsets in getBounds. Overlays of
     * state 15 kind 1 use it as a screen placement instead.
     */
    public byte direction = 2;
    /**
     * Colour channels for the state 2 bar; draw takes bits 8 to 15 of each, so 0xff00 gives a full
     * channel of 0xff.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    public byte kind;
    /**
     * The sprite this one stands on, set by collide; while it is set, a landing sets onBlocker
     * instead of grounded. In script mode 2 it is the carrier whose accelX sets the ride speed.
     */
    private Sprite blockingSprite;
    /**
     * Subtracted from velY on each update while falling, or a third of it for sprites off the
     * active team.
     */
    private int defaultGravity = 3;
    private int gravity = defaultGravity;
    /**
     * For state 12 sprites, the index into game.barValue that applyDamage updates with the new
     * health.
     */
    public int slot;
    /**
     * Non-solid sprites skip gravity, may leave the map horizontally, pass through tile walls in
     * the air and never land, their baseY following posY.
     */
    public boolean solid = true;
    public boolean grounded = true;
    /**
     * collide only considers interactive sprites in the list it walks, and moveWithin only runs
     * collide for an interactive mover.
     */
    public boolean interactive = true;
    /**
     * A target needs this set before an attacking collide tests it for overlap.
     */
    public boolean hitEnabled;
    public boolean animated;
    public boolean hurtFlag;
    public boolean falling;
    public boolean landed;
    public boolean ignoreHits;
    /**
     * Lets attack overlaps count even when the two sprites are not at the same depth.
     */
    private boolean alwaysHit;
    public boolean onBlocker;
    /**
     * Needed for this sprite to take part in attack-mode collide; it is cleared after a breakable
     * dies and after a Unit survives a hit.
     */
    public boolean canPush = true;
    /**
     * Sprites in flight are removed by move once they leave the view by more than 50 px or drop to
     * posY 0 or below.
     */
    private boolean inFlight;
    /**
     * finishOnEnd removes a state 3 shot when its skeleton animation ends; expireOnEnd does the
     * same for a state 4 effect.
     */
    private boolean finishOnEnd;
    public boolean expireOnEnd = false;
    /**
     * When set, the next attack collide recomputes hitBox from getBounds(true) and clears the
     * flag; otherwise the cached hitBox is reused.
     */
    public boolean needsAabb;
    /**
     * Tile coordinates under the sprite, refreshed on each grounded step. The airborne wall test
     * uses the row from the last grounded step.
     */
    public int tileCol = 3;
    public int tileRow = 3;
    /**
     * Added to the draw y of sheet sprites and subtracted from posY in non-skeleton bounds.
     */
    private int drawOffsetY;
    /**
     * Selects behaviour: the spawner constructor sets 7, the item constructor 8, spawnProjectile
     * 3, spawnEffect 4, spawnDebris 9 and spawnOverlay 15. applyDamage and onRemoved treat 1, 5
     * and 12 as Units, with 12 counted as a boss.
     */
    public byte state;
    /**
     * 0 uses game.playerClock and any other value game.enemyClock. Sprites whose team differs from
     * game.activeTeam move and fall at a third of their speed unless activeTeam is 2.
     */
    public byte team = 0;
    /**
     * Static, so one LevelScene and one TileMap serve all sprites; both are read in constructors
     * and must be assigned first.
     */
    public static LevelScene game;
    public static TileMap level;
    /**
     * Sheet frames from Sprite2.spriteCache; when null, draw falls back to drawSkeleton for
     * animated sprites.
     */
    private Sprite2[] animation;
    private byte frameCursor;
    private byte staticFrame;
    public static byte savedLives = 0;
    public static int savedHealth = 0;
    public static int savedRage;
    public static byte savedRank;
    public static int savedExperience;
    public static int levelStartScore;
    /**
     * posY grows upward: gravity lowers velY and a sprite lands once posY falls to baseY, so posY
     * - baseY is height above its ground line. baseY is that ground line and sortY the draw-order
     * key, usually equal to baseY.
     */
    public int posX;
    public int posY;
    public int baseY;
    public int sortY;
    public int width;
    public int height;
    /**
     * Depth tolerance used by collide to decide two sprites are at the same depth; non-skeleton
     * bounds also use it as their height.
     */
    public int range = 5;
    /**
     * -1 makes this sprite block fully; a value of 0 or more is the height above its posY on which
     * others can stand.
     */
    private int blockTop = -1;
    /**
     * Cut by 3 on each moving step. While nonzero, move takes the step direction from hitFromRight
     * instead of facing.
     */
    public int knockback = 0;
    public int velX = 0;
    public int velY = 0;
    /**
     * Base speeds: spawnProjectile copies them into velX and velY, updateWalk rebuilds velocity
     * from them each call, and script mode 3 moves by accelX << 2.
     */
    public int accelX;
    public int accelY;
    public int attackRange = 18;
    /**
     * Set by applyDamage when the source stands to the right, so knockback pushes away from it.
     */
    public boolean hitFromRight;
    public boolean dustOnLanding;
    public boolean flippedLeft;
    /**
     * For the player, spare lives; update spends one per respawn and applyDamage adds one per
     * points milestone.
     */
    public byte lives;
    public int maxHealth = 500;
    /**
     * Field initialisers run in order, so health starts at 500 here. A health of -1 makes
     * applyDamage ignore the sprite.
     */
    public int health = this.maxHealth;
    public int damage;
    /**
     * Added to health on each move for states 2, 8 and 15, so those sprites expire on their own:
     * an item with 200 health and -1 empties after 200 updates.
     */
    private int healthDelta = -5;
    public int bonus;
    /**
     * applyDamage adds a dead sprite's points to the player. lifeMilestone is points /
     * pointsPerLife; going from 79000 to 81000 points makes it 1, so lives goes up by one.
     */
    public int points;
    public int lifeMilestone;
    public int pointsPerLife = 80000;
    /**
     * Target and callback used by updateWalk; walkCallback is passed to game.releaseTemplate on
     * arrival.
     */
    public boolean walking;
    public byte patrolMode;
    public int walkTargetX;
    public int walkTargetY;
    public byte walkCallback;
    /**
     * startScript sets these and updateScript runs mode scriptMode until it clears scripted;
     * scriptTargetX is the x that modes 2 and 3 move toward.
     */
    public boolean scripted;
    public byte scriptMode;
    private int scriptTargetX;
    public byte extraState;
    public boolean extraFlag;
    /**
     * hitCount counts the player's hits in a chain and hurtCount the hits this sprite took; update
     * zeroes each after its timeout.
     */
    public int hitCount;
    private int hurtCount;
    /**
     * Snapshot of the team clock taken at the start of each update; every timer in this class is
     * compared against it.
     */
    public long teamTime;
    private long lastDamageTime;
    /**
     * Milliseconds after the last counted hit until hurtFlag clears; the spawner constructor
     * lowers it to 500.
     */
    public long hurtCooldown = 2000L;
    /**
     * Time a dead grounded sprite waits before respawn or removal; items raise it to 8000 when
     * their health runs out.
     */
    private long respawnDelay = 1600L;
    public long deathTime;
    public long spawnTime;
    public long spawnWait = 1600L;
    private long lastHitCountTime;
    private long hitChainTimeout = 1700L;
    /**
     * Set by the item constructor when the item kind is above 10.
     */
    public boolean bonusItem;
    /**
     * Set by collide when a move is stopped by a same-depth sprite on that side.
     */
    public boolean blockedUp;
    public boolean blockedDown;
    public boolean blockedLeft;
    public boolean blockedRight;
    public boolean triggered;
    /**
     * updateWalk sets 8 in patrol mode 1 and 0 on arrival.
     */
    public int velXFixed;
    /**
     * Live counts: spawnEffect refuses a new effect while activeEffects is 10, and onRemoved
     * lowers it for states 4 and 6 and lowers activeBars for state 2.
     */
    private static int activeBars;
    private static int activeEffects;
    /**
     * The list this sprite is drawn from; onRemoved treats a non-null renderer as still listed and
     * clears it, so a second removal skips the list work.
     */
    public Link renderer;
    /**
     * For a spawned breakable, the Link whose fixedX and fixedY gave its position and which
     * onRemoved updates when it goes.
     */
    public Link spawner;
    public Link followLink;
    public Link leadLink;
    /**
     * The sprite that fired this shot; the shot copies its team, and a kill by a shot the player
     * owns scores for the player.
     */
    private Sprite owner;
    /**
     * Cached attack box {x, y, width, height}, refreshed only when needsAabb is set.
     */
    private int[] hitBox = {0, 0, 0, 0};
    public boolean wandering;
    /**
     * Jumps left for teleport; a value of n yields n + 1 jumps before onTeleportDone.
     */
    public int spawnsLeft;
    /**
     * Skeleton playback state: [0] frame id, [1] sequence, [2] step within the sequence, [3] ticks
     * spent on that step.
     */
    private int[] animState = new int[4];
    /**
     * Step a looping skeleton sequence wraps to, with -1 meaning step 0; playAnimation resets it
     * to -1.
     */
    private int loopStart = animState[0];
    /**
     * Set by update when the sprite's horizontal span misses the view; drawSkeleton then skips
     * drawing but still advances frames.
     */
    private boolean offscreen;
    /**
     * -1 for normal playback; any other value is the frame drawn, and drawSkeleton stops advancing
     * while it is set.
     */
    public int forcedFrame = -1;
    public int rotation;
    /**
     * Result of the last advanceAnimation call: true after the step that passes a sequence's end,
     * including each wrap of a looping sequence.
     */
    public boolean animEnded;
    public boolean loopAnim = true;
    /**
     * -1 until setSkeleton picks an entry of Animation.animations; the box readers and
     * drawSkeleton index with it.
     */
    public int currentAnimId = -1;
    /**
     * Extra ticks added once to the current skeleton step; applyDamage sets 2 on a non-shot
     * attacker, so its animation lingers two ticks on a landed hit.
     */
    private int holdTicks;

    /**
     * The maxHealth argument becomes the health only for kind 1 and kinds with no case; the other
     * kinds overwrite it, and kind 10 first reads it as a variant: 0 plays sequence 1, 1 plays
     * sequence 2 and 2 faces left.
     */
    public Sprite(Link spawner, byte kind, short maxHealth)
    {
        this.kind = kind;
        this.team = -1;
        this.spawner = spawner;
        // State 7 sprites ignore hits while hurtFlag is set, so this cooldown spaces their hits
        // 500 ms apart.
        this.hurtCooldown = 500;
        // ambientFx is the list move passes to moveWithin, so these sprites become obstacles that
        // moving sprites collide with.
        this.renderer = Sprite.game.ambientFx;
        switch (kind)
        {
        case 0:
            dustOnLanding = true;
            // loadFrame fills spriteCache for that slot, which must happen before the slot is
            // read.
            Sprite2.loadFrame(48);
            animation = Sprite2.spriteCache[48];
            maxHealth = 38;
            break;

        case 1:
            canPush = true;
            Sprite2.loadFrame(73);
            Sprite2.loadFrame(16);
            Sprite2.loadFrame(17);
            animation = Sprite2.spriteCache[73];
            // Depth tolerance is half the first frame's height, so a 40 px tall prop blocks within
            // 20 px of depth.
            range = animation[0].height >> 1;
            blockTop = -1;
            break;

        case 2:
            Sprite2.loadFrame(52);
            Sprite2.loadFrame(53);
            animation = Sprite2.spriteCache[52];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = true;
            maxHealth = 95;
            team = 1;
            break;

        case 3:
            Sprite2.loadFrame(74);
            animation = Sprite2.spriteCache[74];
            range = animation[0].height >> 1;
            interactive = true;
            canPush = true;
            maxHealth = 95;
            break;

        case 4:
            Sprite2.loadFrame(95);
            animation = Sprite2.spriteCache[95];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = false;
            maxHealth = 95;
            break;

        case 5:
            Sprite2.loadFrame(86);
            animation = Sprite2.spriteCache[86];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = false;
            maxHealth = 95;
            break;

        case 6:
            Sprite2.loadFrame(87);
            animation = Sprite2.spriteCache[87];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = false;
            maxHealth = 95;
            break;

        case 7:
            Sprite2.loadFrame(88);
            animation = Sprite2.spriteCache[88];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = false;
            maxHealth = 95;
            break;

        case 8:
            Sprite2.loadFrame(89);
            animation = Sprite2.spriteCache[89];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = false;
            maxHealth = 95;
            break;

        case 9:
            Sprite2.loadFrame(90);
            animation = Sprite2.spriteCache[90];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = false;
            maxHealth = 95;
            break;

        case 10:
            interactive = false;
            // Kind 10 draws through a skeleton rather than a sheet, which is why it is built with
            // a 0 x 0 size below.
            setSkeleton((byte) 4);
            if (maxHealth == 0)
            {
                playAnimation(1, (byte) 1, true, true, (byte) 0);
            }
            else if (maxHealth == 1)
            {
                playAnimation(2, (byte) 2, true, true, (byte) 0);
            }
            else if (maxHealth == 2)
            {
                direction = 1;
            }
            // Non-solid, so the prop neither falls nor is kept inside the map.
            solid = false;
            maxHealth = 100;
            break;

        case 11:
            Sprite2.loadFrame(91);
            animation = Sprite2.spriteCache[91];
            range = animation[0].height >> 1;
            interactive = false;
            canPush = false;
            maxHealth = 95;
            break;

        case 12:
            Sprite2.loadFrame(96);
            animation = Sprite2.spriteCache[96];
            range = animation[0].height >> 1;
            interactive = true;
            // Kind 12 starts frame sequence 5 at once, before any hit, so loadSequences must
            // already have run.
            startSequence((byte) 5);
            canPush = false;
            maxHealth = 95;
            break;

        default:
            break;
        }
        this.maxHealth = maxHealth;
        health = maxHealth;
        // The sprite is listed both in its renderer and in game.enemies; onRemoved takes it out of
        // both.
        renderer.insert(this, null);
        game.enemies.insert(this, null);
        // Sheet kinds take their size from frame 0. fixedX and fixedY carry 10 fraction bits, so a
        // fixedX of 51200 places the sprite at x 50.
        if (this.kind >= 0 && this.kind != 10)
        {
            init((byte) 7, spawner.fixedX >> 10, spawner.fixedY >> 10, animation[0].width, animation[0].height);
            return;
        }
        init((byte) 7, spawner.fixedX >> 10, spawner.fixedY >> 10, 0, 0);
    }

    /**
     * Used by the static spawn helpers, which fill the fields they need and call init themselves.
     */
    public Sprite()
    {
    }

    public Sprite(int x, int y, int velX, int velY, byte itemId)
    {
        this.velX = velX;
        this.velY = velY;
        // A positive vertical speed starts the item in the air, so gravity takes over in update.
        if (this.velY > 0)
        {
            falling = true;
            grounded = false;
        }
        // Item ids start at 11: id 14 becomes kind 3 and uses sheet slot 21, and ids above 21 are
        // bonus items.
        byte type = (byte) (itemId - 11);
        kind = type;
        if (kind > 10)
        {
            bonusItem = true;
        }
        Sprite2.loadFrame(type + 18);
        animation = Sprite2.spriteCache[type + 18];
        staticFrame = 0;
        range = animation[0].height;
        frameCursor = 0;
        dustOnLanding = true;
        maxHealth = 200;
        health = 200;
        // With 200 health losing 1 per move, the item lasts 200 updates before it starts to blink
        // out.
        healthDelta = -1;
        renderer = game.backgroundFx;
        team = 1;
        renderer.insert(this, null);
        // State 8 puts the item on the countdown in move and on the spawner bookkeeping in
        // onRemoved.
        init((byte) 8, x, y, animation[0].width, animation[0].height);
    }

    private void init(byte state, int x, int y, int width, int height)
    {
        // Sets baseY and sortY to y, so the given y is taken as the ground line and the sprite
        // starts on it.
        this.state = state;
        this.posX = x;
        this.posY = y;
        baseY = posY;
        sortY = baseY;
        this.height = height;
        this.width = width;
    }

    public final void setSkeleton(byte id)
    {
        // Skeleton data is loaded on first use and then kept in Animation.animations for every
        // sprite that uses it.
        if (Animation.animations[id] == null)
        {
            Animation.loadAnimation(Animation.animNames[id]);
        }
        currentAnimId = id;
        animated = true;
        frameDelay = 49L;
        // Plays sequence 0 looping in the current facing, so a sprite gets a skeleton pose as soon
        // as it gets a skeleton.
        playAnimation(0, direction, true, true, (byte) 0);
    }

    /**
     * Needs loadSequences to have run. sequenceModes holds the animMode for the sequence (0 or 1),
     * and frameLoops whether it wraps.
     */
    private void startSequence(byte id)
    {
        // lastFrameTime is left as it was, so with an old timestamp the first step can come on the
        // next update.
        animating = true;
        animMode = sequenceModes[id];
        loops = frameLoops[id];
        frameCursor = 0;
        frameList = frameData[id];
    }

    // Per-frame update: timers, gravity, movement, frame sequences and death handling
    public final void update()
    {
        // teamTime comes from the clock of the sprite's team, so every timer compared against it
        // runs on that team's time.
        if (team == 0)
        {
            teamTime = game.playerClock;
        }
        else
        {
            teamTime = game.enemyClock;
        }
        // hurtFlag clears hurtCooldown ms after the last counted hit. Hit chains reset hitChainTimeout
        // ms after the last hit that counted toward hitCount.
        if (teamTime - lastDamageTime > hurtCooldown)
        {
            hurtFlag = false;
            hurtCount = 0;
        }
        if (teamTime - lastHitCountTime > hitChainTimeout)
        {
            hitCount = 0;
        }
        // Only solid fallers feel gravity; non-solid ones such as shots keep their starting velY
        // and fly straight.
        if (falling && solid)
        {
            // Gravity pulls velY down by gravity (3) per update. Sprites off the active team
            // get 3 / 3 = 1, matching the slowdown in moveWithin.
            if (game.activeTeam != 2)
            {
                if (team != game.activeTeam)
                {
                    velY -= gravity / 3;
                }
                else
                {
                    velY -= gravity;
                }
            }
            else
            {
                velY -= gravity;
            }
        }
        else if (grounded && state != 3)
        {
            velY = 0;
            velX = 0;
        }
        // move runs every update, even at zero velocity, so the per-state timers inside it tick
        // each update.
        move(velX, velY);
        if (animating)
        {
            byte[] sequence = frameList;
            // animMode 0 steps the frame index within one sheet; animMode 1 swaps the whole sheet
            // per step and takes its height.
            switch (animMode)
            {
            case 0:
                if (frameList != sequence)
                {
                    frameCursor = 0;
                    lastFrameTime = teamTime;
                    break;
                }
                if (teamTime - lastFrameTime > frameDelay)
                {
                    lastFrameTime = teamTime;
                    frameCursor++;
                    // At the end of a non-looping sequence the cursor steps back onto the last
                    // entry and holds: with 4 entries it goes 3, 4, then back to 3. Debris kind 0,
                    // effects, and shots of kinds 3, 5 and 6 are queued for removal here.
                    if (frameCursor == frameList.length)
                    {
                        if (loops)
                        {
                            frameCursor = 0;
                        }
                        else
                        {
                            frameCursor--;
                        }
                        if (state == 9 && kind == 0)
                        {
                            remove();
                        }
                        if (state == 4)
                        {
                            remove();
                        }
                        if (state == 3 && (kind == 3 || kind == 5 || kind == 6))
                        {
                            remove();
                        }
                        break;
                    }
                    if (frameCursor == frameList.length - 1)
                    {
                    }
                }
                break;

            case 1:
                if (teamTime - lastFrameTime > frameDelay)
                {
                    lastFrameTime = teamTime;
                    frameCursor++;
                    if (frameCursor == frameList.length)
                    {
                        if (loops)
                        {
                            frameCursor = 0;
                        }
                        else
                        {
                            frameCursor--;
                        }
                        // After wrapping or holding, the sheet and height come from the entry now
                        // under the cursor.
                        animation = Sprite2.spriteCache[frameList[frameCursor]];
                        height = animation[0].height;
                        if (state == 9 && kind == 0)
                        {
                            remove();
                        }
                        if (state == 4)
                        {
                            remove();
                        }
                        if (state == 3 && (kind == 3 || kind == 5 || kind == 6))
                        {
                            remove();
                        }
                        break;
                    }
                    if (frameCursor != frameList.length - 1)
                    {
                        animation = Sprite2.spriteCache[frameList[frameCursor]];
                        height = animation[0].height;
                    }
                }
                break;

            default:
                break;
            }
        }
        // A sprite counts as on screen while its span posX - width to posX + width touches the
        // view; at viewX 100 and width 20, posX 70 gives 90 and is off screen.
        if (posX + width >= level.viewX && posX - width <= level.viewX + level.viewWidth)
        {
            offscreen = false;
        }
        else
        {
            offscreen = true;
        }
        // Death is only handled once the sprite is on the ground, so a sprite killed in the air
        // falls first.
        if (health == 0 && grounded)
        {
            if (teamTime - deathTime > respawnDelay)
            {
                if (this == game.hero)
                {
                    // For the player, lives counts the spare lives. Each respawn takes one, and
                    // each points milestone in applyDamage adds one.
                    if (lives == 0)
                    {
                        // Setting health to -100 stops this branch from matching again, since it
                        // needs health to be 0.
                        if (GameCanvas.instance.noContinue)
                        {
                            game.showEndScreen();
                            health = -100;
                            game.showCountdown = false;
                            return;
                        }
                        // Without spare lives the player is not revived here; the canvas is
                        // switched to the revive item's return state with its purchase fields
                        // cleared.
                        GameCanvas.instance.reviveItem.count = 0;
                        GameCanvas.instance.payStep = 0;
                        GameCanvas.scrollOffset = 0;
                        GameCanvas.instance.inMenu = true;
                        GameCanvas.instance.state = GameCanvas.instance.reviveItem.returnState;
                        return;
                    }
                    lives--;
                    level.followTarget = true;
                    // A countdown showing at the time of death is marked done and then restarted
                    // from game.now once respawn is set up.
                    if (game.showCountdown)
                    {
                        game.countdownDone = true;
                    }
                    // Respawn order: refill health and its scaled bar, enter mode 2 (applyDamage
                    // ignores the player in mode 2), then drop in from above. followTarget stays
                    // set until updateScript lands the player.
                    health = maxHealth;
                    healthBarLength = scale(healthBarMax, health, maxHealth);
                    // Only a Unit can be the player here; the cast throws otherwise.
                    Unit fighter = (Unit) this;
                    modeDuration = 5000;
                    setMode((byte) 2);
                    if (fighter.actionFall < 0)
                    {
                        fighter.setAction((byte) 0);
                    }
                    else
                    {
                        fighter.setAction((byte) 4);
                    }
                    // Mode 1 with no target keeps posX and puts the player above the view, so the
                    // respawn is a drop in.
                    startScript((byte) 1, null);
                    if (game.countdownDone)
                    {
                        game.startTime = game.now;
                        game.showCountdown = true;
                        game.countdownDone = false;
                    }
                    return;
                }
                // Any other dead sprite is queued for removal after respawnDelay; onRemoved does
                // the state-specific cleanup.
                remove();
                return;
            }
            // Until then a sheet sprite blinks, visible flipping every blinkInterval ms.
            if (!animated && teamTime - lastBlinkTime > blinkInterval)
            {
                lastBlinkTime = teamTime;
                visible = !visible;
            }
        }
    }

    public void move(int dx, int dy)
    {
        // While knocked back, direction comes from hitFromRight, not
        // from facing. Callers pass the step for facing right.
        if (knockback != 0)
        {
            if (hitFromRight)
            {
                dx = -dx;
            }
        }
        else if (direction == 1)
        {
            dx = -dx;
        }
        // ambientFx holds the props and spawned breakables, so those are what block a moving
        // sprite.
        moveWithin(dx, dy, game.ambientFx);
        // Breakables of state 7 test for overlap with player shots; state 3 shots test team 1
        // shots against playerShots and other shots against enemyShots.
        if (state == 7)
        {
            collide(game.playerShots, true, 0, 0);
        }
        else if (state == 3)
        {
            collide(team == 1 ? game.playerShots : game.enemyShots, true, 0, 0);
        }
        switch (state)
        {
        // The state 2 bar loses healthDelta each update and is queued for removal as soon as it
        // empties.
        case 2:
            colorR = colorR;
            colorG = colorG;
            colorB = colorB;
            health += healthDelta;
            if (health <= 0)
            {
                health = 0;
                remove();
                return;
            }
            break;

        case 3:
            switch (kind)
            {
            // A kind 1 shot bursts into the six kind 0 shards where it lands and is removed.
            case 1:
                if (grounded)
                {
                    spawnProjectile(game.hero, game, (byte) 0, posX, posY, 0);
                    remove();
                }
                break;

            // A kind 4 shot becomes a stationary, hittable obstacle once it lands.
            case 4:
                if (grounded)
                {
                    interactive = true;
                    hitEnabled = true;
                    velY = 0;
                    velX = 0;
                }
                break;

            // A kind 14 shot falls drawn from sheet 18, then on landing drops the sheet and shows
            // the skeleton loaded when it was spawned.
            case 14:
                if (grounded)
                {
                    hitEnabled = true;
                    interactive = true;
                    animated = true;
                    animation = null;
                    velY = 0;
                    velX = 0;
                }
                break;

            // Kind 16 returns its owner to action 0 when its animation ends.
            case 16:
                if (animEnded)
                {
                    Unit fighter = (Unit) this.owner;
                    if (this.owner != null)
                    {
                        fighter.setAction((byte) 0);
                    }
                }
                break;

            default:
                break;
            }
            if (inFlight)
            {
                // At viewX 200 and viewWidth 240, a shot of width 10 stays while posX is above 140
                // and below 490, and posY is above 0.
                if (posX + width + 50 > level.viewX && posY > 0 && posX < level.viewX + level.viewWidth + 50)
                {
                    break;
                }
                remove();
                return;
            }
            if (finishOnEnd && animEnded)
            {
                remove();
                return;
            }
            break;

        case 4:
            if (expireOnEnd && animEnded)
            {
                remove();
                return;
            }
            break;

        // Items count health down to 0 once, then record deathTime with an 8000 ms wait; update
        // blinks them and removes them after that wait.
        case 8:
            if (health > 0)
            {
                health += healthDelta;
            }
            if (health == 0 && deathTime == 0L)
            {
                respawnDelay = 8000L;
                deathTime = teamTime;
                lastBlinkTime = teamTime;
                return;
            }
            break;

        case 9:
            // Debris kinds 0 and 1 start frame sequence 0 on sheet 54 once they land; animating
            // keeps this from repeating.
            if (kind != 0 && kind != 1 || !grounded || animating)
            {
                break;
            }
            accelY = 0;
            accelX = 0;
            frameList = frameData[0];
            animation = Sprite2.spriteCache[54];
            animating = true;
            lastFrameTime = teamTime;
            return;

        // Overlays: kind 0 text loses health every update, kind 1 only after its animation has
        // ended, and both are removed at 0 or below.
        case 15:
            switch (kind)
            {
            case 0:
                health += healthDelta;
                break;

            case 1:
                if (animEnded)
                {
                    health += healthDelta;
                }
                break;

            default:
                break;
            }
            if (health <= 0)
            {
                remove();
            }
            break;

        default:
            break;
        }
    }

    public final void moveWithin(int dx, int dy, Link others)
    {
        if (game.activeTeam != 2 && team != game.activeTeam)
        {
            // Integer division truncates toward zero, so a step of 5 or -5 becomes 1 or -1 for a
            // sprite off the active team.
            dx /= 3;
            dy /= 3;
        }
        if (state == 3)
        {
            // Shots pass null, so collide finds nothing and they are never stopped by other
            // sprites.
            others = null;
        }
        // A zero step returns before knockback decays or any tile or sprite test runs.
        if ((dx | dy) == 0)
        {
            return;
        }
        int x = this.posX;
        int y = this.posY;
        boolean[] blocked = {false, false};
        if (knockback > 0)
        {
            knockback -= 3;
        }
        // On the ground each axis is tested on its own: wallX takes the current row with the next
        // column, and wallY the next row with the current column, so a sprite can slide along a
        // wall.
        if (grounded)
        {
            if (interactive)
            {
                blocked = collide(others, false, dx, dy);
            }
            int nextRow = TileMap.pixelToTileRow(y + dy);
            int nextCol = TileMap.pixelToTileColumn(x + dx);
            // isBlocked is called as (layer, row, column).
            tileRow = TileMap.pixelToTileRow(y);
            tileCol = TileMap.pixelToTileColumn(x);
            boolean wallX = level.isBlocked(level.skipLayer, tileRow, nextCol);
            boolean wallY = level.isBlocked(level.skipLayer, nextRow, tileCol);
            if (!blocked[0] && !blocked[1])
            {
                if (!wallX && !wallY)
                {
                    this.posX += dx;
                    this.posY += dy;
                    this.baseY = this.posY;
                    sortY = this.baseY;
                    return;
                }
                if (wallX)
                {
                    // A wall snaps posX to the pixel next to the blocking tile: with 16 px tiles,
                    // moving right into column 5 gives 79, and moving left into column 2 gives 49.
                    int edge = dx < 0 ? 1 : 0;
                    int nudge = dx < 0 ? 1 : -1;
                    this.posX = (nextCol + edge) * level.tileWidth + nudge;
                }
                else
                {
                    this.posX += dx;
                }
                if (!wallY)
                {
                    this.posY += dy;
                    this.baseY = this.posY;
                    sortY = this.baseY;
                    return;
                }
            }
            else if (blocked[0])
            {
                if (!blocked[1] && !wallY)
                {
                    this.posY += dy;
                    this.baseY = this.posY;
                    sortY = this.baseY;
                    return;
                }
            }
            else
            {
                if (!wallX)
                {
                    this.posX += dx;
                }
                if (!blocked[1] && !wallY)
                {
                    this.posY += dy;
                    this.baseY = this.posY;
                    sortY = this.baseY;
                }
            }
            return;
        }
        // A sprite standing on another skips tile tests; its ground line moves with each depth
        // step so it rides along the blocker.
        if (onBlocker)
        {
            boolean[] hit = collide(others, false, dx, dy);
            if (!hit[0])
            {
                this.posX += dx;
            }
            if (!hit[1])
            {
                this.posY += dy;
                this.baseY += dy;
                return;
            }
        }
        else if (falling)
        {
            if (interactive)
            {
                blocked = collide(others, false, dx, dy);
            }
            int nextCol = TileMap.pixelToTileColumn(x + dx);
            tileCol = TileMap.pixelToTileColumn(x);
            // The airborne wall test reuses the row stored in tileRow on the last grounded step,
            // since posY is height above ground while in the air.
            boolean wallX = level.isBlocked(level.skipLayer, tileRow, nextCol);
            if (!blocked[0] && !blocked[1])
            {
                if (!wallX)
                {
                    int nextX = this.posX + dx;
                    // Only solid sprites are kept inside 0..pixelWidth - 1. Non-solid ones such as
                    // shots may leave the map.
                    if (nextX >= 0 && nextX < level.pixelWidth || !solid)
                    {
                        this.posX += dx;
                    }
                    else if (solid)
                    {
                        if (nextX < 0)
                        {
                            this.posX = 0;
                        }
                        else
                        {
                            this.posX = level.pixelWidth - 1;
                        }
                    }
                }
                else if (!solid)
                {
                    this.posX += dx;
                }
                this.posY += dy;
            }
            else if (blocked[0] && !blocked[1])
            {
                this.posY += dy;
            }
            // A landing clamps posY to the ground line, ends knockback and raises dust if
            // dustOnLanding is set.
            if (this.posY <= this.baseY && solid)
            {
                this.posY = this.baseY;
                if (blockingSprite == null)
                {
                    grounded = true;
                }
                else
                {
                    onBlocker = true;
                }
                knockback = 0;
                falling = false;
                if (dustOnLanding)
                {
                    // Effect kind 2 plays skeleton 9 and is removed when that animation ends.
                    spawnEffect(game, (byte) 2, this.posX, this.posY - 1, -velX, 0, 1, 1, 255);
                }
            }
            // Non-solid sprites take their ground line from their height, so they never land and
            // sort by where they fly.
            if (!solid)
            {
                this.baseY = this.posY;
                sortY = this.baseY;
            }
        }
    }

    public final void startScript(byte scriptMode, Link target)
    {
        scripted = true;
        this.scriptMode = scriptMode;
        switch (scriptMode)
        {
        // Mode 0 only clears scripted, cancelling any running script.
        case 0:
            scripted = false;
            return;

        // Mode 1 is the drop in: x comes from the target's posX, or from its fixedX >> 10 when
        // posX is 0, and posY is set above the view top so gravity brings the sprite down.
        case 1:
            if (target != null)
            {
                if (target.posX != 0)
                {
                    posX = target.posX;
                }
                else
                {
                    posX = target.fixedX >> 10;
                }
            }
            posY = level.viewY + level.viewHeight + GraphicsHelper.randomMod(50);
            falling = true;
            grounded = false;
            return;

        // Mode 2 needs a target: it lifts the sprite 30 px onto a kind 10 carrier spawned 70 px
        // ahead, and updateScript slides it toward the target's x.
        case 2:
            scriptTargetX = target.posX;
            baseY += 30;
            blockingSprite = spawnProjectile(null, game, (byte) 10, posX + 70, posY, 1);
            posY += 30;
            onBlocker = true;
            return;

        // Mode 3 only starts a walk with action 18 on a Unit and clears scripted at once, so
        // updateScript has nothing left to do for it.
        case 3:
            walkTargetY = posY;
            walkTargetX = target.posX;
            ((Unit) this).setAction((byte) 18);
            scripted = false;
            break;

        default:
            break;
        }
    }

    public final void updateScript(byte scriptMode)
    {
        // A dead sprite drops its script at once.
        if (health == 0)
        {
            scripted = false;
            return;
        }
        switch (scriptMode)
        {
        case 0:
            return;

        case 1:
            // The drop in adds velY here as well as through move, so it falls faster than plain
            // gravity, and lands like moveWithin does; the player's landing clears followTarget so
            // the view stops tracking.
            posY += velY;
            if (posY <= baseY && solid)
            {
                posY = baseY;
                if (blockingSprite == null)
                {
                    grounded = true;
                }
                else
                {
                    onBlocker = true;
                }
                falling = false;
                if (dustOnLanding)
                {
                    spawnEffect(game, (byte) 2, posX, posY - 1, -velX, 0, 1, 1, 255);
                }
                scripted = false;
                if (this == game.hero)
                {
                    level.followTarget = false;
                    return;
                }
            }
            break;

        case 2:
            // Moves by the carrier's accelX and clamps to the goal: at accelX 10 going from 100 to
            // 125 it steps 110, 120, then clamps to 125, after which it drops off the carrier.
            if (posX < scriptTargetX)
            {
                posX += blockingSprite.accelX;
                if (posX > scriptTargetX)
                {
                    posX = scriptTargetX;
                }
            }
            else if (posX > scriptTargetX)
            {
                posX -= blockingSprite.accelX;
                if (posX < scriptTargetX)
                {
                    posX = scriptTargetX;
                }
            }
            if (posX == scriptTargetX)
            {
                scripted = false;
                falling = true;
                grounded = false;
                onBlocker = false;
                blockingSprite = null;
                return;
            }
            break;

        case 3:
            if (posX < scriptTargetX)
            {
                // Steps four times accelX, clamped to the goal; accelX 3 moves 12 px per update.
                posX += accelX << 2;
                if (posX > scriptTargetX)
                {
                    posX = scriptTargetX;
                }
            }
            else if (posX > scriptTargetX)
            {
                posX -= accelX << 2;
                if (posX < scriptTargetX)
                {
                    posX = scriptTargetX;
                }
            }
            if (posX == scriptTargetX)
            {
                scripted = false;
            }
            break;

        default:
            break;
        }
    }

    public final void teleport(Unit fighter)
    {
        // Ends the routine once all jumps are spent, leaving wandering false and handing over to
        // onTeleportDone.
        if (spawnsLeft < 0)
        {
            wandering = false;
            onTeleportDone(fighter);
            return;
        }
        // Each jump waits for the previous non-looping animation to end, since animEnded only
        // turns true at its end.
        if (animEnded)
        {
            spawnsLeft--;
            int offsetX;
            // Retries until the new x lies inside the view, so the view must leave room for an
            // offset from GraphicsHelper.randomInRange(40, 120) in one direction.
            do
            {
                offsetX = GraphicsHelper.randomInRange(40, 120);
                if (GraphicsHelper.randomBelow(2) == 0)
                {
                    offsetX = -offsetX;
                }
            }
            while (posX + offsetX > level.viewX + level.viewWidth || posX + offsetX < level.viewX);
            int offsetY;
            // Retries until posY + offset is between level.viewY and 100.
            do
            {
                offsetY = GraphicsHelper.randomBelow(30);
            }
            while (posY + offsetY > 100 || posY + offsetY < level.viewY);
            posX += offsetX;
            posY += offsetY;
            baseY = posY;
            // Sequence 2 plays without looping, so its end sets animEnded and triggers the next
            // jump.
            playAnimation(2, direction, true, false, (byte) 2);
        }
    }

    /**
     * Called once the jumps are used up; empty here, so subclasses supply the follow-up.
     */
    public void onTeleportDone(Unit fighter)
    {
    }

    // Steps toward (walkTargetX, walkTargetY) and returns the matching direction key bits
    public final int updateWalk()
    {
        int keys = 0;
        if (health != 0 && !hurtFlag)
        {
            if (walking)
            {
                // Velocity is rebuilt from accelX and accelY every call and doubled in patrol mode
                // 1; the actual movement happens later in move.
                velX = accelX;
                velY = accelY;
                switch (patrolMode)
                {
                case 1:
                    velX <<= 1;
                    velY <<= 1;
                    velXFixed = 8;
                    break;

                default:
                    break;
                }
                boolean arrived = false;
                // Snaps to the target when the next step would reach or pass it: at posX 100
                // heading to 98 with accelX 4, posX becomes 98 and velX is zeroed.
                if (posX > walkTargetX)
                {
                    velX = -velX;
                    if (posX + velX <= walkTargetX)
                    {
                        posX = walkTargetX;
                    }
                }
                else if (posX < walkTargetX && posX + velX >= walkTargetX)
                {
                    posX = walkTargetX;
                }
                if (posX == walkTargetX)
                {
                    velX = 0;
                }
                if (posY > walkTargetY)
                {
                    velY = -velY;
                    if (posY + velY <= walkTargetY)
                    {
                        posY = walkTargetY;
                    }
                }
                else if (posY < walkTargetY && posY + velY >= walkTargetY)
                {
                    posY = walkTargetY;
                }
                if (posY == walkTargetY)
                {
                    velY = 0;
                }
                if (posY == walkTargetY && posX == walkTargetX)
                {
                    arrived = true;
                }
                // Depth movement gives key 2 or 4 and horizontal movement 0x10 or 8, with facing
                // set to match; velX 3 and velY -2 give 0x14.
                if (velY > 0)
                {
                    keys = 2;
                }
                else if (velY < 0)
                {
                    keys = 4;
                }
                if (velX > 0)
                {
                    keys |= 0x10;
                    direction = 2;
                }
                else if (velX < 0)
                {
                    keys |= 8;
                    direction = 1;
                }
                // On arrival, game.releaseTemplate gets the stored callback id, and walkCallback is
                // then reset to -1.
                if (arrived)
                {
                    walking = false;
                    keys = 0;
                    velXFixed = 0;
                    game.releaseTemplate(walkCallback);
                    walkCallback = -1;
                }
            }
            return keys;
        }
        // Dying or being hurt cancels the walk without calling releaseTemplate.
        walking = false;
        return 0;
    }

    public final void onRemoved()
    {
        // The list removal runs only while renderer is set, and renderer is cleared just after, so
        // a sprite queued twice is unlisted once.
        if (renderer != null)
        {
            // Removes from game.enemies as well as the sprite's own render list.
            game.enemies.remove(game.enemies.find(this));
            renderer.remove(renderer.find(this));
        }
        renderer = null;
        switch (state)
        {
        case 1:
        case 5:
        case 12:
            {
                // States 1, 5 and 12 are always Units; a partner left behind loses its link and
                // becomes a seeker.
                Unit fighter = (Unit) this;
                if (fighter.partner != null)
                {
                    fighter.partner.seeker = true;
                    fighter.partner.partner = null;
                    fighter.partner = null;
                }
                // A state 5 Unit reports its last position to its lead link, or failing that to
                // its follow link, and releases one count. This is skipped once all bosses are
                // cleared.
                if (fighter.state == 5 && !game.timerEnabled)
                {
                    if (fighter.leadLink != null)
                    {
                        fighter.leadLink.lastX = posX;
                        fighter.leadLink.lastY = posY;
                        fighter.leadLink.count--;
                        fighter.leadLink.update();
                    }
                    else if (fighter.followLink != null)
                    {
                        fighter.followLink.lastX = posX;
                        fighter.followLink.lastY = posY;
                    }
                    if (fighter.followLink != null && fighter.unitType != 8 && fighter.unitType != 4)
                    {
                        fighter.followLink.count--;
                        fighter.followLink.update();
                    }
                }
                if (fighter.state == 12)
                {
                    if (fighter.leadLink != null)
                    {
                        fighter.leadLink.lastX = posX;
                        fighter.leadLink.lastY = posY;
                        fighter.leadLink.count--;
                        fighter.leadLink.update();
                    }
                    else if (fighter.followLink != null)
                    {
                        fighter.followLink.lastX = posX;
                        fighter.followLink.lastY = posY;
                    }
                    if (fighter.followLink != null && fighter.unitType != 8 && fighter.unitType != 4)
                    {
                        fighter.followLink.count--;
                        fighter.followLink.update();
                    }
                }
                // Releases the slot this Unit held in game.unlocked.
                if (resourceIndex >= 0)
                {
                    game.unlocked[resourceIndex] = false;
                }
                break;
            }

        case 2:
            activeBars--;
            return;

        case 3:
            if (health >= 0)
            {
                return;
            }
            break;

        case 4:
            activeEffects--;
            return;

        case 6:
            activeEffects--;
            return;

        case 7:
            // Kind 4 leaves its spawner untouched.
            if (kind == 4)
            {
                return;
            }
            // A state 7 sprite releases its spawner: the count is zeroed and lastY is set to
            // this sprite's vertical centre before the spawner updates.
            if (spawner != null)
            {
                spawner.count = 0;
                spawner.lastY = posY + height / 2;
                spawner.spawned = null;
                spawner.update();
                spawner = null;
                return;
            }
            break;

        case 8:
            // A removed item lowers its spawner's count by one and lets it update.
            if (spawner != null)
            {
                spawner.count--;
                spawner.update();
                spawner = null;
                return;
            }
            break;

        case 9:
            // Removing debris spawns a replacement, kind 0 for kind 0 and kind 1 for any other, so
            // a stream of debris keeps going.
            if (kind == 0)
            {
                spawnDebris(game, (byte) 0);
                if (posX >= level.minX && posX <= level.maxX)
                {
                    return;
                }
                break;
            }
            spawnDebris(game, (byte) 1);
            return;

        case 11:
            return;

        default:
            break;
        }
    }

    /**
     * Only adds to game.removeQueue and does not check for an earlier entry, so a sprite removed
     * twice in one update is listed twice.
     */
    public final void remove()
    {
        game.removeQueue.insert(this, null);
    }

    public void draw(Graphics graphics, int x, int y)
    {
        if (state == 2)
        {
            // Builds an opaque colour from bits 8 to 15 of each channel and fills a rect rising
            // height px above y.
            graphics.setColor(0xff000000 | (colorR & 0xff00) << 8 | colorG & 0xff00 | colorB >> 8 & 0xff);
            graphics.fillRect(x, y - height, width, height);
            return;
        }
        if (state == 15)
        {
            switch (kind)
            {
            case 0:
                {
                    graphics.setFont(GraphicsHelper.font);
                    // Text is placed from the sprite's own position, not from x and y; as health
                    // falls from 40 to 0 the text rises 40 px, and lines wrap at 300 px or at a
                    // '|'.
                    int textX = posX - level.viewX;
                    int textY = game.screenHeight - (posY - level.viewY) - 40 + health;
                    String[] lines = GraphicsHelper.wrapText(label, 300, GraphicsHelper.font, '|');
                    for (int i = 0; i < lines.length; i++)
                    {
                        GraphicsHelper.drawOutlinedString(graphics, lines[i], textX, textY + i * GraphicsHelper.fontHeight, Graphics.TOP | Graphics.HCENTER, 0, -1);
                    }
                    return;
                }

            case 1:
                // Direction picks the placement: 0 top centre, 1 near the bottom, 2 the left edge
                // mirrored, 3 the right edge. For 2 and 3 posX and posY are rewritten so the
                // overlay follows the view.
                switch (direction)
                {
                case 0:
                    drawSkeleton(graphics, game.screenWidth >> 1, 50, false, false, false);
                    return;

                case 1:
                    drawSkeleton(graphics, game.screenWidth >> 1, level.viewHeight - 50, false, false, true);
                    return;

                case 2:
                    posX = level.viewX + 50;
                    posY = level.viewY + (level.viewHeight >> 1);
                    drawSkeleton(graphics, posX - level.viewX, posY - level.viewY, false, true, false);
                    return;

                case 3:
                    posX = level.viewX + game.screenWidth - 50;
                    posY = level.viewY + (level.viewHeight >> 1);
                    drawSkeleton(graphics, posX - level.viewX, posY - level.viewY, false, false, false);
                    return;

                default:
                    return;
                }

            default:
                break;
            }
            return;
        }
        byte frame;
        // Sequences in animMode 0 pick the frame through frameList; animMode 1 and sprites with no
        // sequence draw staticFrame of the current sheet.
        if (frameList != null && animMode != 1)
        {
            frame = frameList[frameCursor];
        }
        else
        {
            frame = staticFrame;
        }
        if (visible)
        {
            if (animation != null)
            {
                // Sheet sprites are drawn upward from their bottom edge at y; a negative
                // drawOffsetY lifts them.
                animation[frame].draw(graphics, x, y - height + drawOffsetY, 0, 0);
                return;
            }
            if (animated)
            {
                // Odd directions, 1 and 3, draw the skeleton mirrored.
                drawSkeleton(graphics, x, y, false, (direction & 1) != 0, false);
            }
        }
    }

    public final boolean[] collide(Link others, boolean attack, int dx, int dy)
    {
        // The result holds [0] blocked along x and [1] blocked in depth or from above; with no
        // list both stay false.
        boolean[] blocked = {false, false};
        if (others == null)
        {
            return blocked;
        }
        int[] bounds = getBounds(false);
        // The walk starts at others.next, so the first node is a list head that is not tested.
        for (Link node = others.next; node != null; node = node.next)
        {
            Sprite other = (Sprite) node.value;
            boolean sameDepth = false;
            // Same depth means the ground lines differ by less than the range of the sprite
            // further back: baseY 50 with range 5 against 47 with range 10 gives 3 < 10, which
            // matches.
            if (GraphicsHelper.absolute(other.baseY - this.baseY) < (other.baseY < this.baseY ? other.range : range))
            {
                sameDepth = true;
            }
            if (other.interactive)
            {
                if (attack && canPush)
                {
                    if (other.hitEnabled && (sameDepth || other.alwaysHit))
                    {
                        boolean facing = false;
                        // A state 5 attacker only reaches the player when the player faces it;
                        // every other pairing passes this test.
                        if (other != game.hero || state != 5 || other.direction == 1 && posX <= other.posX
                                || other.direction == 2 && posX >= other.posX)
                        {
                            facing = true;
                        }
                        if (facing)
                        {
                            if (other.needsAabb)
                            {
                                other.hitBox = other.getBounds(true);
                                other.needsAabb = false;
                            }
                            int[] box = other.hitBox;
                            if (GraphicsHelper.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], box[0], box[1], box[2], box[3]))
                            {
                                // onCollide runs on this sprite with the overlapping one as
                                // argument, so the sprite calling collide is the one that reacts
                                // to the hit.
                                onCollide(true, other);
                            }
                        }
                    }
                }
                else if (!attack)
                {
                    int[] otherBounds = other.getBounds(false);
                    // Horizontal overlap is tested with this sprite's box moved by dx, so the
                    // block is found before the move happens.
                    if (bounds[0] + bounds[2] + dx >= otherBounds[0] && bounds[0] + dx <= otherBounds[0] + otherBounds[2])
                    {
                        if (sameDepth)
                        {
                            onCollide(false, other);
                            if (other.blockTop < 0)
                            {
                                blocked[0] = true;
                            }
                            else
                            {
                                // Standing below the top of a partial blocker blocks along x; at
                                // or above its top the sprite passes over it.
                                if (posY >= other.blockTop + other.posY)
                                {
                                    blocked[0] = false;
                                }
                                else
                                {
                                    blocked[0] = true;
                                }
                                // Coming down onto the top of a partial blocker lands on it:
                                // onBlocker is set and sortY drawn just in front of the blocker.
                                if (falling && dy < 0 && posY <= other.blockTop + other.posY)
                                {
                                    blocked[1] = true;
                                    onBlocker = true;
                                    falling = false;
                                    blockingSprite = other;
                                    this.baseY = posY;
                                    sortY = other.baseY - 1;
                                }
                                else if (onBlocker && blockingSprite == other
                                        && (this.baseY + dy < other.posY || this.baseY + dy > other.posY + other.range))
                                {
                                    onBlocker = false;
                                    falling = true;
                                    this.baseY = posY - other.range;
                                    blockingSprite = null;
                                }
                            }
                            if (dx < 0)
                            {
                                blockedLeft = true;
                            }
                            else if (dx > 0)
                            {
                                blockedRight = true;
                            }
                        }
                        else if (GraphicsHelper.absolute(other.baseY - (this.baseY + dy)) < (other.baseY < this.baseY + dy ? other.range : range) && grounded)
                        {
                            blocked[1] = true;
                            if (dy < 0)
                            {
                                blockedUp = true;
                            }
                            else if (dy > 0)
                            {
                                blockedDown = true;
                            }
                        }
                    }
                    else
                    {
                        // Once the sprites no longer overlap along x, a sprite standing on this
                        // one starts to fall.
                        if (onBlocker && blockingSprite == other)
                        {
                            onBlocker = false;
                            falling = true;
                            sortY = this.baseY;
                            blockingSprite = null;
                        }
                        blockedRight = false;
                        blockedLeft = false;
                    }
                }
            }
        }
        return blocked;
    }

    public void onCollide(boolean attack, Sprite other)
    {
        if (attack)
        {
            if (state == 7)
            {
                // A hurt breakable ignores hits until hurtFlag clears, which update does
                // hurtCooldown ms after the last counted hit.
                if (hurtFlag)
                {
                    return;
                }
                switch (kind)
                {
                case 1:
                    // Only player-team attackers damage a kind 1 breakable; at zero health it
                    // plays sequence 4 at 110 ms per step and stops taking part in attack
                    // collisions.
                    if (other != null && other.team == 0)
                    {
                        applyDamage(-other.damage, true, other);
                    }
                    if (this.health <= 0)
                    {
                        startSequence((byte) 4);
                        frameDelay = 110L;
                        canPush = false;
                        this.health = 0;
                        deathTime = teamTime;
                        lastBlinkTime = teamTime;
                        return;
                    }
                    break;

                case 2:
                    // A kind 2 breakable dies on its first hit, swapping to sheet 53; update
                    // removes it after respawnDelay.
                    animation = Sprite2.spriteCache[53];
                    canPush = false;
                    this.health = 0;
                    deathTime = teamTime;
                    lastBlinkTime = teamTime;
                    break;

                default:
                    break;
                }
                return;
            }
            if (state == 3)
            {
                // A shot that overlaps its target is queued for removal, so it hits once.
                remove();
            }
        }
    }

    public final void applyDamage(int amount, boolean countHit, Sprite source)
    {
        if (state == 1)
        {
            if (this == game.hero)
            {
                if (GameScreen.cheatUnlocked || mode == 2)
                {
                    return;
                }
                if (mode == 3)
                {
                    // amount is negative here and the shift rounds toward negative infinity: -100
                    // becomes -50 and -101 becomes -51.
                    amount >>= 1;
                }
            }
        }
        else if (state == 12 && source != null && source.state == 3)
        {
            Unit fighter = (Unit) this;
            // Boss modifiers for shots: unitType 14 takes double from kind 14 shots and unitType 6
            // half from kind 16 shots.
            if (fighter.unitType == 14)
            {
                if (source.kind == 14)
                {
                    amount <<= 1;
                }
            }
            else if (fighter.unitType == 6 && source.kind == 16)
            {
                amount >>= 1;
            }
        }
        if (source != null && source.mode == 4)
        {
            amount <<= 1;
        }
        if (this.health == -1)
        {
            return;
        }
        // Non-negative amounts become -1, so each call takes at least one point and none heals.
        if (amount >= 0)
        {
            amount = -1;
        }
        if (mode != 2 && source != null)
        {
            int x = this.posX;
            int midY = posY + (height >> 1);
            // Effect 6 marks a melee hit and 8 a shot, at the target's mid height; effect 5 is
            // added for Units and flipped by the source's side. Either may be null once ten
            // effects are live.
            int effectKind = 6;
            if (source.state == 3)
            {
                effectKind = 8;
            }
            Sprite spark = spawnEffect(game, (byte) effectKind, x, midY, -velX, 0, 1, 1, 255);
            Sprite splash;
            if ((state == 5 || state == 12 || state == 1)
                    && (splash = spawnEffect(game, (byte) 5, this.posX, posY, -velX, 0, source.posX > this.posX ? 1 : 0, 1, 255)) != null)
            {
                splash.sortY = baseY - 1;
            }
            if (spark != null)
            {
                spark.sortY = baseY - 2;
            }
            if (source.state != 3)
            {
                // Melee attackers get two extra ticks on their current skeleton step.
                source.holdTicks = 2;
            }
        }
        int newHealth = this.health + amount;
        // Health is clamped to 0..maxHealth: 30 health hit for -50 ends at 0.
        if (newHealth < 0)
        {
            newHealth = 0;
        }
        else if (newHealth > maxHealth)
        {
            newHealth = maxHealth;
        }
        if (amount < 0 && countHit)
        {
            // Counted hits set hurtFlag and restart the hurt timer; hits by the player also extend
            // its combo and reset game.comboScrollY.
            hurtFlag = true;
            hurtCount++;
            lastDamageTime = teamTime;
            if (source == game.hero)
            {
                Sprite player = game.hero;
                player.hitCount++;
                player.lastHitCountTime = player.teamTime;
                game.comboScrollY = 0;
            }
        }
        // Nothing below runs when health does not change, so a sprite already at 0 is not killed
        // or scored twice.
        if (newHealth != this.health)
        {
            this.health = newHealth;
            if (state == 12)
            {
                game.barValue[slot] = this.health;
            }
            healthBarLength = scale(healthBarMax, this.health, maxHealth);
            if (source != null)
            {
                if (source.posX > posX)
                {
                    hitFromRight = true;
                }
                else
                {
                    hitFromRight = false;
                }
            }
            if (this.health == 0)
            {
                // Points go to the player for its own kills and for kills by shots it owns.
                if (source != null && (source == game.hero || source.owner == game.hero && source.state == 3))
                {
                    game.hero.points += points;
                    int milestone = game.hero.points / game.hero.pointsPerLife;
                    if (milestone > game.hero.lifeMilestone)
                    {
                        game.hero.lifeMilestone = milestone;
                        game.hero.lives++;
                    }
                }
                if (state == 11)
                {
                    remove();
                    return;
                }
                // Units with a skeleton play action 26 and stop being hittable; Units without one
                // are queued for removal.
                if (state == 5 || state == 1 || state == 12)
                {
                    Unit fighter = (Unit) this;
                    if (animated)
                    {
                        fighter.setAction((byte) 26);
                        hitEnabled = false;
                    }
                    else
                    {
                        remove();
                    }
                    // A boss kill hands control away from both teams, starts the fade, and counts
                    // down barCount. The last boss sets timerEnabled.
                    if (state == 12)
                    {
                        setMode((byte) 0);
                        if (GameScreen.flagSaved && LevelScene.instance.hero != null)
                        {
                            LevelScene.instance.hero.setMode((byte) 2);
                        }
                        game.activeTeam = -1;
                        game.decayLeftLock = true;
                        game.decayRightLock = true;
                        game.lifeLeft = 255;
                        game.lifeRight = 255;
                        if (state == 12)
                        {
                            game.barCount--;
                            if (game.barCount == 0)
                            {
                                game.timerEnabled = true;
                            }
                            game.lastHitTime = teamTime;
                        }
                    }
                    return;
                }
                if (state != 1 && state == 7)
                {
                    return;
                }
            }
            else if (animated && (state == 5 || state == 1 || state == 12))
            {
                Unit fighter = (Unit) this;
                if (fighter.unitType == 8)
                {
                    // type8HalfHealth and type4HalfHealth are static, so this half-health trigger fires
                    // once for all sprites until something resets the flag.
                    if (this.health < maxHealth >> 1 && !type8HalfHealth)
                    {
                        type8HalfHealth = true;
                        if (fighter.followLink != null)
                        {
                            fighter.followLink.count--;
                            fighter.followLink.update();
                        }
                    }
                }
                else if (fighter.unitType == 4 && this.health < maxHealth >> 1 && !type4HalfHealth)
                {
                    type4HalfHealth = true;
                    if (fighter.followLink != null)
                    {
                        fighter.followLink.count--;
                        fighter.followLink.update();
                    }
                }
                // On the ground or a blocker the hit plays action 8; in the air it plays action 26
                // with the stab sound.
                if (!falling && !landed)
                {
                    if (grounded || onBlocker)
                    {
                        // A grounded hit plays the sound at hitSounds[resourceIndex], so a
                        // fighter hit this way needs a resourceIndex of 0 or more.
                        hitSounds[fighter.resourceIndex].startPlayback();
                        fighter.setAction((byte) 8);
                    }
                }
                else
                {
                    Unit.stabSounds[fighter.resourceIndex].startPlayback();
                    fighter.setAction((byte) 26);
                    if (source != null)
                    {
                        if (source.posX > posX)
                        {
                            hitFromRight = true;
                        }
                        else
                        {
                            hitFromRight = false;
                        }
                    }
                }
                // rage wraps once per hit. With maxRage 100, 90 becomes 120, then 20,
                // and rank goes up by one.
                fighter.rage += 30;
                if (fighter.rage > fighter.maxRage)
                {
                    fighter.rage -= fighter.maxRage;
                    fighter.rank++;
                }
                // The rage bar length is rescaled after the wrap, so it shows what is left over,
                // not a full bar.
                fighter.rageBarLength = scale(fighter.rageBarMax, fighter.rage, fighter.maxRage);
                canPush = false;
            }
        }
    }

    public final void kill()
    {
        // Health is set directly, so kill awards no points and spawns no hit effects.
        health = 0;
        if (animated)
        {
            ((Unit) this).setAction((byte) 26);
            return;
        }
        remove();
    }

    public final void setMode(byte mode)
    {
        GameScreen.noOp();
        this.mode = mode;
        // modeStartTime is set 100 ms before LevelScene.elapsedTime, so it is already in the past when
        // the mode changes.
        modeStartTime = LevelScene.elapsedTime - 100L;
        // The blink phase restarts at the mode change.
        lastBlinkTime = teamTime;
    }

    private int[] getBounds(boolean attack)
    {
        // Result is {x, y, width, height}. Sheet sprites use their position, width and range;
        // skeleton sprites use the current frame's box.
        int[] bounds = new int[4];
        if (!animated)
        {
            bounds[0] = posX;
            bounds[1] = posY - drawOffsetY;
            bounds[2] = width;
            bounds[3] = range;
            return bounds;
        }
        int leftIndex = 0;
        int topIndex = 3;
        // Mirrored frames take the left edge from column 2 and negate it: a box {-8, 50, 12, 0} at
        // posX 100 spans 92..112 facing right and 88..108 mirrored.
        if ((direction & 1) != 0)
        {
            leftIndex = 2;
        }
        if ((direction & 8) != 0)
        {
            topIndex = 1;
        }
        if (attack)
        {
            int offsetX = attackBox(leftIndex);
            int offsetY = -attackBox(topIndex);
            if ((direction & 1) != 0)
            {
                offsetX = -offsetX;
            }
            if ((direction & 8) != 0)
            {
                offsetY = -offsetY;
            }
            bounds[0] = posX + offsetX;
            bounds[1] = posY + offsetY;
            bounds[2] = GraphicsHelper.absolute(attackBox(2) - attackBox(0));
            bounds[3] = GraphicsHelper.absolute(attackBox(1) - attackBox(3));
        }
        else
        {
            int offsetX = bodyBox(leftIndex);
            int offsetY = -bodyBox(topIndex);
            if ((direction & 1) != 0)
            {
                offsetX = -offsetX;
            }
            if ((direction & 8) != 0)
            {
                offsetY = -offsetY;
            }
            bounds[0] = posX + offsetX;
            bounds[1] = posY + offsetY;
            bounds[2] = GraphicsHelper.absolute(bodyBox(2) - bodyBox(0));
            bounds[3] = GraphicsHelper.absolute(bodyBox(1) - bodyBox(3));
        }
        return bounds;
    }

    public static final void spawnDebris(LevelScene scene, byte kind)
    {
        Sprite debris;
        int x;
        int y;
        // Retries until x is not negative, so placement always lands at x 0 or more relative to
        // the cutscene view.
        do
        {
            debris = new Sprite();
            int center = scene.cutscene.viewX + (scene.cutscene.viewWidth >> 1);
            x = center + GraphicsHelper.randomBelow(scene.cutscene.viewWidth);
            y = scene.cutscene.viewHeight + GraphicsHelper.randomMod(100);
        }
        while (x < 0);
        // Only kind 0 gets motion, sheet 15 and state 9 through init; other kinds keep their
        // default state and position.
        if (kind == 0)
        {
            debris.accelX = -3;
            debris.accelY = -6;
            debris.velX = -3;
            debris.animation = Sprite2.spriteCache[15];
            debris.staticFrame = 0;
            debris.init((byte) 9, x, y, 1, 7);
        }
        debris.kind = kind;
        debris.grounded = false;
        debris.falling = true;
        debris.interactive = false;
        // The random ground line between viewY and viewY + 150 decides where each piece lands and
        // how it sorts.
        debris.baseY = GraphicsHelper.randomInRange(level.viewY, level.viewY + 150);
        debris.sortY = debris.baseY;
        debris.renderer = scene.hudFx;
        debris.renderer.insert(debris, null);
    }

    public final int getDirection()
    {
        return direction;
    }

    public final int getAnimation()
    {
        // Returns the running skeleton sequence id.
        return animState[1];
    }

    private int attackBox(int index)
    {
        // Attack boxes come from offsetsB and body boxes from offsetsA, one row per frame id; a
        // skeleton without the table gives 0 for every edge.
        if (Animation.animations[currentAnimId].offsetsB == null)
        {
            return 0;
        }
        short[][] boxes = Animation.animations[currentAnimId].offsetsB;
        return boxes[animState[0]][index];
    }

    private int bodyBox(int index)
    {
        if (Animation.animations[currentAnimId].offsetsA == null)
        {
            return 0;
        }
        short[][] boxes = Animation.animations[currentAnimId].offsetsA;
        return boxes[animState[0]][index];
    }

    public final void drawSkeleton(Graphics graphics, int x, int y, boolean noAdvance, boolean mirrored, boolean bottomAligned)
    {
        if (!offscreen)
        {
            Animation data = skeleton();
            // A forced frame replaces the playing one for drawing.
            int frame = forcedFrame != -1 ? forcedFrame : animState[0];
            short frameId = (short) frame;
            short[] pieces = data.frames;
            // Each frame lists parts in groups of 4 (x offset, y offset, transform, piece); each
            // piece is a group of 5 in frames (source x, source y, width, height, image slot).
            short[] parts = data.frameBoxes[frameId];
            for (int i = 0; i < parts.length; i += 4)
            {
                short piece = (short) (parts[i + 3] * 5);
                byte transform = (byte) parts[i + 2];
                short offsetX = parts[i];
                short offsetY = parts[i + 1];
                // Mirroring swaps code 0 with 1 and 2 with 3 and reflects the part about the
                // origin: an offset of 5 with width 10 becomes -15, so 5..15 moves to -15..-5.
                if (mirrored)
                {
                    if (transform == 0)
                    {
                        transform = 1;
                    }
                    else if (transform == 1)
                    {
                        transform = 0;
                    }
                    else if (transform == 2)
                    {
                        transform = 3;
                    }
                    else if (transform == 3)
                    {
                        transform = 2;
                    }
                    offsetX = (short) -(offsetX + pieces[piece + 2]);
                }
                Image image = Animation.images[data.imageIndices[pieces[piece + 4]]];
                short srcX = pieces[piece];
                short srcY = pieces[piece + 1];
                short pieceWidth = pieces[piece + 2];
                short pieceHeight = pieces[piece + 3];
                int drawY = y + offsetY;
                int drawX = x + offsetX;
                // Map the stored transform code to a Sprite transform constant
                if (transform == 0)
                {
                    transform = 0;
                }
                else if (transform == 1)
                {
                    // Under the javax.microedition.lcdui.game.Sprite constants, stored 1 becomes
                    // TRANS_MIRROR and stored 2 TRANS_MIRROR_ROT180, a vertical flip.
                    transform = 2;
                }
                else if (transform == 2)
                {
                    transform = 1;
                }
                else if (transform == 3)
                {
                    transform = 3;
                }
                else if (transform == 4 || transform == 11)
                {
                    transform = 5;
                }
                else if (transform == 5 || transform == 10)
                {
                    transform = 6;
                }
                else if (transform == 6 || transform == 9)
                {
                    transform = 7;
                }
                else if (transform == 7 || transform == 8)
                {
                    transform = 4;
                }
                if (transform == 0)
                {
                    // Untransformed parts are drawn by clipping to the part and offsetting the
                    // whole image, then the clip goes back to the screen.
                    graphics.setClip(drawX, drawY, pieceWidth, pieceHeight);
                    graphics.drawImage(image, drawX - srcX, drawY - srcY, 0);
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                }
                else
                {
                    graphics.drawRegion(image, srcX, srcY, pieceWidth, pieceHeight, transform, drawX, drawY, 0);
                }
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Frames advance even when the sprite is off screen, but not while noAdvance is passed or
        // a frame is forced.
        if (!noAdvance && forcedFrame == -1 && teamTime - lastFrameTime > frameDelay)
        {
            animEnded = advanceAnimation();
            lastFrameTime = teamTime;
        }
    }

    private Animation skeleton()
    {
        return Animation.animations[currentAnimId];
    }

    private static int frameAt(Animation data, int sequence, int step)
    {
        // Each step is a pair in pointData: hold ticks at an even index, frame id at the next one.
        return data.pointData[sequence][(step << 1) + 1];
    }

    public final void playAnimation(int sequence, byte direction, boolean unusedFlag, boolean loop, byte rotation)
    {
        if (sequence < 0)
        {
            return;
        }
        boolean restart = true;
        Animation data = skeleton();
        // restart is set to true just above, so each call restarts the sequence from step 0, even
        // when that sequence is already playing.
        if (restart || sequence != animState[1])
        {
            animState[1] = sequence;
            animState[2] = 0;
            animState[3] = 0;
            animState[0] = frameAt(data, animState[1], animState[2]);
            animEnded = false;
            loopAnim = loop;
            forcedFrame = -1;
            loopStart = animState[1];
            this.direction = direction;
            // loopStart ends at -1, so looping sequences wrap to step 0.
            loopStart = -1;
        }
        this.rotation = rotation;
    }

    public final boolean advanceAnimation()
    {
        boolean finished = false;
        Animation data = skeleton();
        animState[3]++;
        // A step lasts its hold ticks plus holdTicks calls: with a hold of 3, calls 1 and 2 return
        // false and call 3 moves on.
        if (animState[3] < data.pointData[animState[1]][animState[2] << 1] + holdTicks)
        {
            return false;
        }
        holdTicks = 0;
        animState[2]++;
        // Passing the last step wraps for looping sequences or holds the last step otherwise;
        // finished turns true in both cases.
        if (animState[2] > data.pointCounts[animState[1]] - 1)
        {
            if (loopAnim)
            {
                animState[2] = loopStart != -1 ? loopStart : 0;
            }
            else
            {
                animState[2]--;
            }
            finished = true;
        }
        animState[0] = frameAt(data, animState[1], animState[2]);
        animState[3] = 0;
        return finished;
    }

    public static final Sprite spawnProjectile(Sprite owner, LevelScene scene, byte kind, int x, int y, int facing)
    {
        Sprite shot = new Sprite();
        shot.owner = owner;
        shot.kind = kind;
        shot.hitEnabled = true;
        shot.grounded = false;
        shot.falling = true;
        if (owner != null)
        {
            shot.team = owner.team;
        }
        else
        {
            shot.team = 1;
        }
        int width = 0;
        int height = 0;
        switch (kind)
        {
        case 0:
            // Six shards fly in pairs, even ones to the left; accelY is (1 - i / 2) * 10, so pairs
            // rise at 10, go flat at 0, and drop at -10. Each shard shows its own frame of sheet
            // 75.
            for (int i = 0; i < 6; i++)
            {
                Sprite shard = new Sprite();
                shard.owner = owner;
                shard.kind = kind;
                shard.hitEnabled = true;
                shard.grounded = false;
                shard.falling = true;
                shard.inFlight = true;
                if (owner != null)
                {
                    shard.team = owner.team;
                }
                else
                {
                    shard.team = 0;
                }
                shard.solid = false;
                shard.damage = 100;
                shard.accelX = 25;
                if (i % 2 == 0)
                {
                    shard.direction = 1;
                }
                shard.accelY = (1 - (i >> 1)) * 10;
                shard.animation = Sprite2.spriteCache[75];
                shard.staticFrame = (byte) i;
                int shardWidth = shard.animation[0].width;
                int shardHeight = shard.animation[0].height;
                shard.ignoreHits = true;
                shard.init((byte) 3, x, y, shardWidth, shardHeight);
                if (owner != null)
                {
                    // Shards of a sprite on playerShots go to pickups. All other owned shards go
                    // to foregroundFx, and unowned shards go to pickups.
                    shard.renderer = owner.renderer == scene.playerShots ? scene.pickups : scene.foregroundFx;
                }
                else
                {
                    shard.renderer = scene.pickups;
                }
                shard.velX = shard.accelX;
                shard.velY = shard.accelY;
                shard.renderer.insert(shard, null);
                scene.enemies.insert(shard, null);
            }
            // Kind 0 returns null, and the shot prepared above is never listed.
            return null;

        case 1:
            // Kind 1 is lobbed: it is not hittable and takes no part in collisions, and it bursts
            // into shards on landing.
            shot.accelX = 11;
            shot.accelY = 3;
            shot.animation = Sprite2.spriteCache[19];
            width = 13;
            height = 4;
            // With y raised by 40 here and baseY lowered by 40 after init, the shot starts 40 px
            // above its ground line at the given y and falls onto it.
            y += 40;
            shot.canPush = false;
            shot.hitEnabled = false;
            shot.interactive = false;
            break;

        case 2:
            shot.solid = false;
            shot.damage = 200;
            shot.inFlight = true;
            shot.drawOffsetY = -31;
            shot.accelX = 25;
            shot.accelY = 0;
            Sprite2.loadFrame(21);
            shot.animation = Sprite2.spriteCache[21];
            width = shot.animation[0].width;
            height = shot.animation[0].height;
            shot.healthDelta = 0;
            break;

        case 4:
            shot.damage = 200;
            shot.accelX = 11;
            shot.setSkeleton((byte) 5);
            shot.interactive = false;
            shot.finishOnEnd = true;
            shot.accelY = 3;
            shot.hitEnabled = false;
            shot.ignoreHits = true;
            y += 40;
            width = 8;
            height = 8;
            shot.healthDelta = 0;
            break;

        case 9:
        case 12:
        case 13:
            shot.solid = false;
            shot.expireOnEnd = true;
            shot.inFlight = true;
            shot.damage = 40;
            shot.drawOffsetY = -27;
            shot.accelX = 13;
            shot.accelY = 0;
            shot.animation = Sprite2.spriteCache[45];
            width = shot.animation[0].width;
            height = shot.animation[0].height;
            shot.healthDelta = 0;
            // Facing picks which frame of sheet 45 is shown.
            if (facing == 1)
            {
                shot.staticFrame = 0;
                break;
            }
            shot.staticFrame = 1;
            break;

        case 10:
            shot.damage = 30;
            shot.accelX = 10;
            shot.accelY = 0;
            // The kind 10 carrier slides along the ground at 10 px per update with 30000 health,
            // so it keeps moving through the state 3 movement checks.
            shot.grounded = true;
            shot.interactive = false;
            shot.falling = false;
            shot.solid = false;
            shot.inFlight = true;
            shot.health = 30000;
            Sprite2.loadFrame(74);
            shot.animation = Sprite2.spriteCache[74];
            width = shot.animation[0].width;
            height = shot.animation[0].height;
            shot.range = height >> 1;
            shot.healthDelta = 0;
            if (facing == 1)
            {
                shot.staticFrame = 0;
                break;
            }
            shot.staticFrame = 1;
            break;

        case 11:
            shot.solid = false;
            shot.damage = 0;
            shot.drawOffsetY = -27;
            shot.expireOnEnd = true;
            shot.inFlight = true;
            shot.accelX = 11;
            shot.accelY = 0;
            shot.animation = Sprite2.spriteCache[78];
            width = shot.animation[0].width;
            height = shot.animation[0].height;
            shot.healthDelta = 0;
            if (facing == 1)
            {
                shot.staticFrame = 4;
                break;
            }
            shot.staticFrame = 0;
            break;

        case 14:
            shot.damage = 200;
            shot.accelX = 11;
            Sprite2.loadFrame(18);
            shot.animation = Sprite2.spriteCache[18];
            shot.setSkeleton((byte) 21);
            shot.finishOnEnd = true;
            shot.animated = false;
            shot.accelY = 3;
            shot.interactive = false;
            shot.ignoreHits = true;
            shot.hitEnabled = false;
            y += 40;
            width = 8;
            height = 8;
            shot.healthDelta = 0;
            break;

        case 15:
            shot.solid = false;
            shot.damage = 100;
            shot.ignoreHits = true;
            shot.finishOnEnd = true;
            // Kinds 15 and 16 are skeleton hits that reach targets at any depth and are removed
            // when their animation ends.
            shot.alwaysHit = true;
            shot.attackRange = 0;
            shot.healthDelta = -1;
            shot.canPush = false;
            shot.setSkeleton((byte) 14);
            break;

        case 16:
            shot.solid = false;
            shot.damage = 300;
            shot.finishOnEnd = true;
            shot.ignoreHits = true;
            shot.alwaysHit = true;
            shot.attackRange = 0;
            shot.healthDelta = -1;
            shot.canPush = false;
            shot.setSkeleton((byte) 2);
            break;

        default:
            break;
        }
        shot.velX = shot.accelX;
        shot.velY = shot.accelY;
        shot.frameCursor = 0;
        // Facing left moves the start left by the shot's width and flips its step in move.
        if (facing == 1)
        {
            x -= width;
            shot.direction = 1;
        }
        shot.init((byte) 3, x, y, width, height);
        switch (kind)
        {
        case 1:
        case 4:
        case 14:
            shot.baseY -= 40;
            shot.sortY = shot.baseY;
            break;

        default:
            break;
        }
        if (owner != null)
        {
            // Shots from an owner on playerShots go to pickups, those from other owners to
            // foregroundFx, and unowned ones to pickups.
            shot.renderer = owner.renderer == scene.playerShots ? scene.pickups : scene.foregroundFx;
        }
        else
        {
            shot.renderer = scene.pickups;
        }
        shot.renderer.insert(shot, null);
        // Shots are also listed in scene.enemies, which onRemoved clears them from.
        scene.enemies.insert(shot, null);
        return shot;
    }

    public static final void spawnOverlay(LevelScene scene, byte kind, int x, int y, int unusedX, int unusedY, int value, int dir, String text)
    {
        Sprite overlay = new Sprite();
        overlay.kind = kind;
        switch (kind)
        {
        // Kind 0 is a text label that lives 40 updates; damage holds the value and direction the
        // dir argument.
        case 0:
            overlay.health = 40;
            overlay.healthDelta = -1;
            overlay.label = text;
            overlay.direction = (byte) dir;
            overlay.damage = value;
            overlay.init((byte) 15, x, y, 0, 0);
            break;

        case 1:
            // Kind 1 is a skeleton overlay whose value sets its screen placement and sequence,
            // lasting 8 updates after its animation ends.
            overlay.setSkeleton((byte) 4);
            overlay.direction = (byte) value;
            if (overlay.direction == 0)
            {
                overlay.playAnimation(1, (byte) 0, true, true, (byte) 0);
            }
            if (overlay.direction == 1)
            {
                overlay.playAnimation(2, (byte) 1, true, true, (byte) 0);
            }
            overlay.health = 8;
            overlay.healthDelta = -1;
            break;

        default:
            break;
        }
        // state is set after the switch, so kind 1 gets state 15 even though it skips init.
        overlay.state = 15;
        overlay.renderer = scene.overlayFx;
        overlay.renderer.insert(overlay, null);
    }

    // At most 10 effects live at once; returns null when the limit is reached
    private static Sprite spawnEffect(LevelScene scene, byte kind, int x, int y, int velX, int velY, int facing, int scale, int alpha)
    {
        if (activeEffects == 10)
        {
            return null;
        }
        activeEffects++;
        Sprite effect = new Sprite();
        int width = 0;
        int height = 0;
        // Effects never block, fall or push, and start still.
        effect.solid = false;
        effect.interactive = false;
        effect.canPush = false;
        effect.kind = kind;
        effect.velX = 0;
        effect.velY = 0;
        switch (kind)
        {
        case 0:
            effect.expireOnEnd = false;
            effect.setSkeleton((byte) 8);
            break;

        case 2:
            effect.expireOnEnd = true;
            effect.setSkeleton((byte) 9);
            break;

        case 5:
            effect.frameDelay = 70L;
            effect.animation = Sprite2.spriteCache[97];
            // Kind 5 centres on x and sits one sheet height higher; facing 1 plays sequence 6,
            // otherwise 2.
            x -= Sprite2.spriteCache[97][0].width >> 1;
            y += Sprite2.spriteCache[97][0].height;
            if (facing == 1)
            {
                effect.startSequence((byte) 6);
                break;
            }
            effect.startSequence((byte) 2);
            break;

        case 6:
            effect.frameDelay = 70L;
            effect.animation = Sprite2.spriteCache[55];
            effect.startSequence((byte) 2);
            height = 6;
            width = 8;
            break;

        case 7:
            effect.frameDelay = 70L;
            effect.animation = Sprite2.spriteCache[56];
            effect.startSequence((byte) 3);
            break;

        case 8:
            effect.frameDelay = 70L;
            effect.animation = Sprite2.spriteCache[57];
            effect.startSequence((byte) 2);
            break;

        case 9:
            effect.frameDelay = 70L;
            effect.animation = Sprite2.spriteCache[58];
            effect.startSequence((byte) 2);
            break;

        default:
            break;
        }
        // State 4 removes frame-sequence effects at the end of their sequence in update, and
        // skeleton ones with expireOnEnd when their animation ends.
        effect.init((byte) 4, x, y, width, height);
        effect.renderer = scene.effects;
        effect.renderer.insert(effect, null);
        scene.enemies.insert(effect, null);
        return effect;
    }

    // Scales full by value/max, clamped to 0..255 steps
    public static int scale(int full, int value, int max)
    {
        if (full > 0)
        {
            // The ratio is clamped to 0..255 and the result rounded: full 100, value 250, max 500
            // gives a ratio of 127 and (12700 + 127) >> 8 = 50.
            int ratio = value * 255 / max;
            if (ratio < 0)
            {
                ratio = 0;
            }
            if (ratio > 255)
            {
                ratio = 255;
            }
            return full * ratio + 127 >> 8;
        }
        return 0;
    }

    public static final void loadSequences(DataInputStream stream) throws IOException
    {
        // Stream layout: a count byte, then for each sequence a mode byte, a length byte, a loop
        // boolean and length frame bytes.
        byte count = stream.readByte();
        frameData = new byte[count][];
        sequenceModes = new byte[count];
        frameLoops = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            sequenceModes[i] = stream.readByte();
            byte length = stream.readByte();
            frameData[i] = new byte[length];
            frameLoops[i] = stream.readBoolean();
            for (int j = 0; j < length; j++)
            {
                frameData[i][j] = stream.readByte();
            }
        }
    }
}
