/*
 * Runs one fighter in a side-scrolling brawler, either the hero steered by GameCanvas keys or an
 * AI unit whose keys come from a weighted rule table. loadTemplates fills the static tables once,
 * and each constructor copies its type's and variant's rows into fields. Each tick, move builds a
 * key bit mask, lets the action state in rotation use or drop those keys, moves the unit through
 * moveWithin, and then collides it with the other side. setAction starts animations and sets the
 * flags (ready, hitEnabled, triggered, dashing) that the next move reads. The hero's skill bag is
 * the static menuItems vector, and saveGlobals and clearGlobals carry hero state between levels
 * through Sprite statics.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a unit in the game. Handles movement, combat, AI, and animations.
 */
public final class Unit extends Sprite {

    /**
     * While true, direction keys do not turn the unit. It is cleared by initFromTemplate, by
     * externally driven walking, and for kind 8 at construction.
     */
    private boolean firstFrame = true;
    /**
     * Static and shared by every unit, so only one follow-key dash can start at a time. It is set
     * when a dash starts and cleared when the dash arrives or the dashing unit dies.
     */
    private static boolean dashLock;
    /**
     * Static bag of Skill entries, shared by every unit and kept across levels. addMenuItem caps
     * it at 9 distinct skill ids.
     */
    public static Vector menuItems = new Vector(0, 1);
    /**
     * Position of currentMenu inside menuItems; used to remove the entry when its charges run out.
     */
    public byte menuIndex = 0;
    public Skill currentMenu;
    /**
     * Cleared by most non-movement actions in setAction and set again by stand, walk, run, jump
     * and fall. The AI and the hero only produce keys while it is true.
     */
    private boolean ready = true;
    /**
     * Static scratch array, rebuilt on each AI think and indexed by condition ids 1..81. Rule
     * lists name a condition by its id for "true" and by its negated id for "false", so index 0 is
     * never written.
     */
    private static boolean[] conditionFlags = new boolean[82];
    /**
     * Only seekers search for a same-side partner. The partner found gets seeker cleared and its
     * partner pointed back here, so the pair is not searched from both ends.
     */
    public boolean seeker = true;
    /**
     * The six *Due flags below are cleared at the start of every think, and then set again from
     * stuck tracking and from their timers.
     */
    private boolean chaseDue;
    private boolean hasTarget;
    private boolean stuckFlag;
    private boolean alertDue;
    private boolean scanDue;
    private boolean patrolDue;
    private boolean rangeDue;
    private boolean healDue;
    /**
     * Six attack positions around this unit as a target: 0/1 melee, 2/3 mid range, 4/5 long range.
     * The even slot is for an attacker on the left, the odd one for an attacker on the right.
     * slotTaken is written by the attackers.
     */
    private boolean[] slotTaken = new boolean[6];
    /**
     * Which slot this unit holds on its current target. At most one is set, because a claim needs
     * inSlot to be false.
     */
    private boolean[] slotClaimed = new boolean[6];
    /**
     * Largest horizontal distance at which an opponent can be picked as target.
     */
    private int searchRange;
    /**
     * closeRange and farRange split the horizontal distance to the target into melee (<=
     * closeRange), mid (<= farRange) and long bands. maxRange caps the long band, and 0 means no
     * cap.
     */
    private int closeRange;
    private int lockDuration;
    private int maxRange;
    private int farRange;
    /**
     * Interval used both for the stuck check (time since blockedSince) and for condition 59 (time
     * the target has been idle).
     */
    private int leashRange;
    /**
     * Snapshot of the chosen target's position, taken during the target scan.
     */
    private int targetPosX;
    private int targetPosY;
    private int targetBaseY;
    /**
     * Cooldowns for the five AI trigger keys: sightTime gates skill (lastHitTime), moveTime guard
     * (lastSeenTime), wanderTime power (lastAttackTime), castTime follow (lastDefendTime),
     * reloadTime follow-release (lastFleeTime). The key handlers in move stamp those times.
     */
    private int sightTime;
    private int moveTime;
    private int wanderTime;
    private int castTime;
    private int reloadTime;
    /**
     * Horizontal distance to the target picked this think; Integer.MAX_VALUE when no opponent is
     * within searchRange.
     */
    private int targetDist;
    /**
     * Approximate straight-line distance to partner, in the units computed by the partner search.
     */
    private int bestDist;
    /**
     * -1 when idle; otherwise the number of ticks left in a random-direction pause, counted down
     * by move.
     */
    private int pauseTicks = -1;
    /**
     * Key bit held during a pause: 2, 4, 8 or 16 (up, down, left or right), from 2 <<
     * randomBelow(4).
     */
    private int pauseDir;
    public Unit partner;
    /**
     * Number of positions, 1..3, by which the buff rotates the hero's direction keys.
     */
    private int buffShift;
    private Unit target;
    private long lastBlockTime;
    private long blockedSince;
    private long lastHitTime;
    private long lastSeenTime;
    private long lastAttackTime;
    private long lastDefendTime;
    private long lastFleeTime;
    /**
     * Stamped by setAction(0); opponents read it through condition 59.
     */
    private long idleSince;
    /**
     * Length of the quiet period after waitUntil during which no keys are produced. It starts at
     * 2000 and is reset to randomInRange(2000, 4000) when a pause ends.
     */
    private long idleWait = 2000;
    private long waitUntil;
    /**
     * True while this unit holds one slot on its target; see slotClaimed.
     */
    private boolean inSlot;
    private boolean isRanged;
    private boolean isFlying;
    private boolean isFast;
    private boolean canWalk = true;
    private boolean isSummoner;
    private boolean isSiege;
    private boolean isStationary = false;
    /**
     * AI kind (constructor type minus 5). Indexes the per-type tables and picks projectile and
     * spawn behaviour.
     */
    public byte unitType;
    public int maxRage = 200;
    public int rage = 0;
    /**
     * -1 for AI units by default and 1 for template units. A follow-release starts the fire action
     * only while rank > 0, and each hero fire action costs one rank.
     */
    public byte rank = -1;
    private boolean dashing;
    /**
     * Set when attack is pressed during a chain step. setAction clears it, so each step needs its
     * own press.
     */
    private boolean comboQueued;
    /**
     * Next position in actionScript; reset to 0 only when the unit returns to stand.
     */
    private byte scriptIndex;
    private boolean isBuffed;
    private boolean buffReverse;
    private long buffDuration = 10000L;
    private long buffStart;
    /**
     * Gates the per-tick collision calls in move. Fire (16) clears it, while loot (17) and any
     * idle, walk or run tick set it.
     */
    boolean collidable;
    /**
     * When false, onCollide ignores every contact.
     */
    boolean collisionEnabled = true;
    boolean showShadow;
    boolean canMove;
    /**
     * When false, a thrown action (26) turns into the hurt action (8), so the unit is never
     * knocked airborne.
     */
    boolean canRetreat = true;
    /**
     * Set while something outside the AI drives the unit. move produces no keys and no physics
     * input until the animation ends, then releases walkCallback and clears this unless
     * commandPending is set.
     */
    public boolean isCommanded;
    boolean commandPending;
    /**
     * Blocks AI thinking and hero input without stopping physics for falling units.
     */
    boolean isHeld;

    /**
     * Indexed by resourceIndex, the sound slot a unit claims in its constructor.
     */
    public static MusicPlayer[] stabSounds;

    public static MusicPlayer[] drawSounds;

    public static MusicPlayer[] wieldSounds;

    /** Movement pattern condition lists, indexed by pattern id. */
    private static byte[][][] moveMasks;

    /** Movement pattern weights, indexed by pattern id. */
    private static short[][][] moveWeights; // varietyCount, patternSlots, 15

    /** Unit class properties indexed by type. Bit 1 = canMove, bit 0 = showShadow. */
    private static byte[] classFlags;

    /** Box size indexed by type. */
    private static short[][] boxSizes; // width, height

    /** Ranges indexed by type. */
    private static short[][] rangeTable; // closeRange, farRange, maxRange

    /** Points a kill is worth, indexed by type. */
    private static short[] costTable;

    /** Per-variant byte values indexed by type and variant.
     *  Entry 1 = speed x, entry 2 = speed y, entry 4 = movement pattern id. */
    private static byte[][][] variantBytes;

    /** Per-variant values indexed by type and variant. Each entry has 12 elements. */
    private static short[][][] statTable; // searchRange, idleWait, lockDuration, leashRange, sightTime, moveTime, wanderTime, castTime, reloadTime, maxHealth, damage

    /** Base unit stats (health, speed x, speed y, damage), six entries per skin. */
    private static short[] baseStats;

    /**
     * Filled with the nine bytes that follow varietyCount in the stream.
     */
    private static byte[] perkTable = new byte[9];

    // Action-to-animation mapping (set by initActionTable)
    private byte[] actionScript;  // follow-up actions chained after an attack
    /**
     * Animation index inside the skeleton for each action role, filled by initActionTable. -1
     * means none, and actionRepair, actionLoot and actionJumpAttackAlt are only used when above 0.
     */
    private byte actionStand = -1;
    private byte actionWalk = -1;
    private byte actionRun = -1;
    private byte actionJump = -1;
    public byte actionFall = -1;
    private byte actionHit = -1;
    private byte actionAttack = -1;
    private byte actionCast = -1;
    private byte actionSpecial = -1;
    private byte actionRecover = -1;
    private byte actionSwing = -1;
    private byte actionKnockback = -1;
    private byte actionStagger = -1;
    private byte actionDash = -1;
    private byte actionJumpAttack = -1;
    private byte actionJumpAttackAlt = -1;
    private byte actionShoot = -1;
    private byte actionRepair = -1;
    private byte actionFire = -1;
    private byte actionPickUp = -1;
    private byte actionSummon = -1;
    private byte actionDead = -1;
    private byte actionHurt = -1;
    private byte actionDown = -1;
    private byte actionLoot = -1;
    private byte actionGetUp = -1;
    private byte actionThrown = -1;
    private byte actionUseSkill = -1;

    /**
     * Creates a player unit, restoring any saved hero state.
     */
    public Unit(int left, int bottom, Link links, byte skin) {
        // State 1 marks the unit read from GameCanvas keys in move.
        state = 1;
        team = 0;
        initFromTemplate((byte) 1, left, bottom, links, skin);

        // Shortest hurt cooldown of the three kinds (AI units use 400, state-12 units 800).
        hurtCooldown = 300;
        // A positive savedHealth is the only sign that saveGlobals ran; clearGlobals zeroes it,
        // and a hero saved at 0 health also counts as no save.
        if (Sprite.savedHealth > 0) {
         super.health     = savedHealth;
         lives       = savedLives;
         // Bar lengths are recomputed from the restored values, because initFromTemplate left them
         // at full health and zero rage.
         healthBarLength = scale(healthBarMax,     super.health, super.maxHealth);
         rage     = savedRage;
         rageBarLength     = scale(rageBarMax,     rage, maxRage);
         rank             = savedRank;
         super.points        = savedExperience;
         // lifeMilestone is recomputed from the restored points.
         super.lifeMilestone = super.points / super.pointsPerLife;
         // The points restored here also become the score baseline for the new level.
         levelStartScore = savedExperience;
        } else {
         lives = GameScreen.defaultLives;
        }
        // The first level seeds the shared bag with 9 charges of skill id 2 (merged into an
        // existing entry with that id).
        if (GameScreen.currentLevel == 0) {
         addMenuItem((byte) 2, 9);
        }
        // currentMenu is kept non-null: with an empty bag it becomes a placeholder skill with id 0
        // and 0 charges.
        if (menuItems.size() > 0) {
         menuIndex   = GameScreen.itemCursor;
         currentMenu = (Skill) menuItems.elementAt(menuIndex);
        } else {
         currentMenu = new Skill((byte) 0, 0);
        }
    }

    /**
     * Initializes shared unit fields from a skin entry.
     * 
     * @param type Unused type id
     * @param left Start x position
     * @param bottom Start y position
     * @param links Render list
     * @param skin Skin index into the base stats
     */
    private void initFromTemplate(byte type, int left, int bottom, Link links, byte skin) {
        // The type argument is not read: every template unit uses skeleton and action set 1. Stats
        // come from six shorts per skin, and entries 0..3 are health, speed x, speed y and damage.
        // For example, skin 2 reads baseStats[12..15].
        state = 1;

        setSkeleton((byte) 1);
        initActionTable((byte) 1);
        firstFrame = false;
        rank = 1;
        spawnWait = 600;
       super.health = super.maxHealth  = baseStats[skin * 6];
        super.accelX      = baseStats[skin * 6 + 1];
        super.accelY      = baseStats[skin * 6 + 2];
        super.damage = baseStats[skin * 6 + 3];
        width         = 70;
        height         = 80;
        healthBarMax       = 100;
        rageBarMax          = 70;
        healthBarLength       = healthBarMax;
        rageBarLength        = 0;
        canMove          = true;
        showShadow            = true;
        setPosition(left, bottom);

        // renderer is the list the unit was inserted into. move later uses it to tell its own side
        // from the opposing one for targeting and partner search.
        renderer = links;
        links.insert(this, null);
    }

    /**
     * Creates an AI unit of a given kind and variant.
     * 
     * @param headLink First link in chain
     * @param tailLink Last link in chain
     * @param type Base kind id
     * @param variant Variant id
     * @param posX Start x position
     * @param posY Start y position
     * @param links Render list
     * @param scriptMode Initial script mode
     * @param facing Initial direction
     */
    public Unit(Link headLink, Link tailLink, byte type, byte variant, int posX, int posY, Link links, byte scriptMode, int facing) {
        hurtCooldown = 400;
        state = 5;

        setPosition(posX, posY);
        direction = (byte) facing;
        // AI kinds start at constructor type 5, so type 8 gives kind 3, the ranged kind that sets
        // isFast and clears canWalk.
        byte unitKind = (byte) (type - 5);

        // The script is started before position-independent setup, with headLink as its start.
        startScript(scriptMode, headLink);
        // Kind 0 uses animation set 0, and every kind not listed below (such as 1 and 9) uses set
        // 3.
        int animIndex = (unitKind == 0) ? 0 : 3;
        isRanged = (unitKind == 3);
        isFlying = (unitKind == 1);
        int portraitId = 0;
        if (unitKind == 2) {
            animIndex = 18;
        } else if (unitKind == 11) {
            animIndex = 17;
         } else if (unitKind == 3) {
         animIndex = 6;
         isFast = true; canWalk = false;
         } else if (unitKind == 4) { animIndex = 7; isFlying = true; isFast = true; state = 12; portraitId = 1;
         } else if (unitKind == 5) { animIndex = 12; isFlying = true; state = 12; portraitId = 5;
         } else if (unitKind == 6) { animIndex = 13; canRetreat = false; isFast = true; isSiege = true; state = 12; portraitId = 6;
         } else if (unitKind == 7) { animIndex = 10; state = 12; portraitId = 2;
         } else if (unitKind == 8) { animIndex = 11; isFast = true; isStationary = true; state = 12; firstFrame = false; portraitId = 7;
         } else if (unitKind == 10) { animIndex = 15; isFast = true; isSummoner = true; isSiege = true; state = 12;
         } else if (unitKind == 12) { animIndex = 16; state = 12;
         } else if (unitKind == 13) { animIndex = 19; state = 12; portraitId = 4;
         } else if (unitKind == 14) { animIndex = 20; state = 12; portraitId = 3; }

        // State 12 kinds take the longest hurt cooldown.
        if (state == 12) {
         hurtCooldown = 800;
        }

        setSkeleton((byte) animIndex);
        initActionTable((byte) animIndex);

        this.leadLink = headLink;
        this.followLink = tailLink;
        unitType = unitKind;
        renderer = links;
        links.insert(this, null);
        // claim the first free effect slot
        for (byte i = 1; i < MusicPlayer.soundSlotCount; i++) {
         if (!game.unlocked[i]) {
          resourceIndex = i;
          game.unlocked[i] = true;
          break;
         }
        }
        try {

         // canMove is true only when the flags byte is 2 or 3, because the whole value shifted
         // right must equal 1. showShadow comes from bit 0.
         canMove = (classFlags[unitKind] >> 1) == 1;
         showShadow = (classFlags[unitKind] & 1) == 1;
         width = boxSizes[unitKind][0];
         height = boxSizes[unitKind][1];
         closeRange = rangeTable[unitKind][0];
         farRange = rangeTable[unitKind][1];
         maxRange = rangeTable[unitKind][2];
         super.points = costTable[unitKind];
         // variant must be 0..4, the variants loaded per type; an out-of-range kind or variant ends
         // in the catch below with the remaining fields left as they were.
         super.accelX = variantBytes[unitKind][variant][1];
         super.accelY = variantBytes[unitKind][variant][2];
         searchRange = statTable[unitKind][variant][0];
         idleWait = statTable[unitKind][variant][1];
         lockDuration = statTable[unitKind][variant][2];
         leashRange = statTable[unitKind][variant][3];
         sightTime = statTable[unitKind][variant][4];
         moveTime = statTable[unitKind][variant][5];
         wanderTime = statTable[unitKind][variant][6];
         castTime = statTable[unitKind][variant][7];
         reloadTime = statTable[unitKind][variant][8];
         super.health = super.maxHealth = statTable[unitKind][variant][9];
         super.damage = statTable[unitKind][variant][10];

         // Kinds above 3 except 11 add a health bar with name and icon images chosen by
         // portraitId. The bar starts full, its index is stored in slot, and game.paused is set.
         if (unitKind > 3 && unitKind != 11) {
          try {
           game.barIcons[game.barCount]    = Image.createImage("/Menu/name" + portraitId + ".png");
           game.barIconsAlt[game.barCount] = Image.createImage("/Menu/icon" + portraitId + ".png");
          } catch (IOException iOException) {
           iOException.printStackTrace();
          }
          game.barValue[game.barCount] = game.barMax[game.barCount] = super.health;
          slot = game.barCount;
          game.paused = true;
          game.barCount++;
         }
        } catch (Exception exception) {
         exception.printStackTrace();
        }
    }

    /**
     * Creates a unit for the player's or the enemy's side.
     */
    public Unit(int x, int y, byte skin, boolean playerSide, byte scriptMode, int facing) {
        // playerSide picks the side: true joins team 0 with playerShots, false team 1 with
        // enemyShots.
        if (playerSide) {
         team = 0;
         // posX and posY are not yet set here; setPosition below moves the unit to (x, y).
         initFromTemplate((byte) 1, posX, posY, game.playerShots, skin);
        } else {
         team = 1;
         initFromTemplate((byte) 1, posX, posY, game.enemyShots, skin);
        }
        setPosition(x, y);
        direction = (byte) facing;
        startScript(scriptMode, null);
    }

    /**
     * Applies position directly on the unit.
     */
    private void setPosition(int left, int bottom) {
        this.posX = left;
        this.posY = bottom;
        // baseY and sortY both start at the given bottom.
        baseY = bottom;
        sortY = bottom;
    }

    /**
     * Core movement update called by the engine.
     * Handles death, attack, and regular AI logic.
     */
    public final void move(int duration, int time) {
        // A dead state-12 unit resting in action 12 calls game.resetDecay on every tick. A dead
        // unit also gives back any slot it held on its target.
        if (super.health == 0) {
         int i;
         if (super.rotation == 12 && state == 12) {
          game.resetDecay();
         }
         if (inSlot) {
          for (i = 0; !slotClaimed[i]; i++);
          target.slotTaken[i] = false;
          slotClaimed[i] = false;
          inSlot = false;
         }
        } else if (game.paused && state == 5 && game.barCount == 0) {
         applyDamage(-super.health, false, null);
        }

        // Scripted units only run their script; AI, physics and collisions are skipped.
        if (scripted) {
         updateScript(scriptMode);
         return;
        }

        // mode 2 toggles visibility every blinkInterval; draw still advances animation while
        // hidden.
        if (mode != 0) {
         if (teamTime - lastBlinkTime > blinkInterval) {
          lastBlinkTime = teamTime;
          if (mode == 2) {
           visible = !visible;
          }
         }
         // Without bought invincibility (flagSaved) the mode ends once modeDuration has passed since
         // modeStartTime; with it any non-zero mode is forced to blink.
         if (!GameScreen.flagSaved) {
          if (LevelScene.elapsedTime - modeStartTime > Sprite.modeDuration) {
           setMode((byte) 0);
           visible = true;
          }
         } else if (mode != 2) {
          setMode((byte) 2);
         }
        }

        // The buff lasts buffDuration (10000) teamTime units from its pickup.
        if (isBuffed && teamTime - buffStart > buffDuration) {
         isBuffed = false;
        }

        // Thinking needs a live, ready, unheld unit and no pending exit. Walking, dashing and
        // commands run even without it.
        boolean canThink = !game.exitRequested && super.health > 0 && ready && !isHeld;
        int moveFlags = 0;

        // Follow mode overrides all AI
        if (wandering) {
         teleport(target);
         return;
        }

        // Externally computed move flags override the AI
        if (walking) {
         firstFrame = false;
         moveFlags = updateWalk();
        } else if (dashing) {
         // Dash toward the dash target at double speed
         int dashKeys = 0;
         if (health == 0) {
          dashing = false;
          // A unit that dies mid-dash must free dashLock, or the follow key could never start
          // another dash.
          Unit.dashLock = false;
         } else {
          if (dashing) {
           // Dash speed is twice the unit's base speed, with run mode 2. The keys built below then
           // drive physics, where the dash action triples the speed again.
           velXFixed = 2;
           velX = accelX << 1;
           velY = accelY << 1;
           boolean done = false;

           // An axis snaps onto the target once three more steps would reach or pass it. For
           // example, velX 8 from posX 100 toward 80 gives 100 - 24 = 76 <= 80, so posX becomes 80
           // and velX 0.
           if (posX > walkTargetX) {
            velX = -velX;
            if (posX + velX * 3 <= walkTargetX) {
             posX = walkTargetX;
            }
           } else if (posX + velX * 3 >= walkTargetX) {
            posX = walkTargetX;
           }
           if (posX == walkTargetX) {
            velX = 0;
           }

           if (posY > walkTargetY) {
            velY = -velY;
            if (posY + velY * 3 <= walkTargetY) {
             posY = walkTargetY;
            }
           } else if (posY + velY * 3 >= walkTargetY) {
            posY = walkTargetY;
           }
           if (posY == walkTargetY) {
            velY = 0;
           }

           // The dash ends only when both axes have arrived; dashLock is then freed and waitUntil
           // restarts the idleWait wait.
           if (posY == walkTargetY && posX == walkTargetX) {
            done = true;
           }

           // The dash velocities turn into direction keys and facing: positive velY up (2),
           // negative down (4), right 16 facing 2, left 8 facing 1.
           if (velY > 0) {
            dashKeys |= 2;
           } else if (velY < 0) {
            dashKeys |= 4;
           }
           if (velX > 0) {
            direction = 2;
            dashKeys |= 16;
           } else if (velX < 0) {
            direction = 1;
            dashKeys |= 8;
           }

           if (done) {
            dashing = false;
            Unit.dashLock = false;
            waitUntil = teamTime;
            velXFixed = 0;
           }
          }
         }
         moveFlags = dashKeys;
        } else if (isCommanded) {

         // A commanded unit waits for its animation to finish and then gives back its walk
         // template. Its keys stay 0, so it sends no input.
         if (animEnded) {
          if (!commandPending) {
           isCommanded = false;
          }
          game.releaseTemplate(walkCallback);
          walkCallback = -1;
         }
        } else if (canThink) {
         // During a pause the AI repeats pauseDir every tick. When the pause runs out it starts a
         // new quiet period of 2000..4000.
         if (pauseTicks > 0) {
          // keep the random direction until the pause runs out
          pauseTicks--;
          if (pauseTicks <= 0) {
           waitUntil = teamTime;
           idleWait = GraphicsHelper.randomInRange(2000, 4000);
          }
          moveFlags = pauseDir;
         } else {
          // For idleWait after waitUntil the unit sends no keys, the hero included; a finished
          // dash and an ended pause both reset waitUntil.
          boolean waiting = (teamTime - waitUntil) < idleWait;
          if (!waiting) {
           hasTarget = false;
           alertDue = false;
           scanDue = false;
           chaseDue = false;
           healDue = false;
           rangeDue = false;
           patrolDue = false;

           // The hero takes the run selector and the raw key mask straight from GameCanvas,
           // subject to the same quiet period.
           if (state == 1) {
            velXFixed = GameCanvas.dashDirection;
            moveFlags = GameCanvas.keyState;
            if (isBuffed) {
             // rotate the direction keys while the buff is active
             int mask = GameCanvas.keyState;
             if ((mask & 30) != 0) {
              int shifted = (mask & 30) >> 1;
              if (buffReverse) {
               shifted = (shifted << buffShift) & 15 | (shifted << buffShift & 240) >> 4;
               mask = mask & -31 | shifted << 1;
              } else {
               shifted = ((shifted << 4) >> buffShift & 240) >> 4 | (shifted << 4) >> buffShift & 15;
               mask = mask & -31 | shifted << 1;
              }
             }
             moveFlags = mask;
            }
           } else if (state == 5 || state == 12) {
            // Opponents are the other side's list, skipping its head link. The nearest by
            // horizontal distance within searchRange becomes target. If none qualifies, target
            // keeps its previous unit while hasTarget stays false.
            Link opponents = (renderer == game.playerShots ? game.enemyShots : game.playerShots).next;
            targetDist = Integer.MAX_VALUE;
            while (opponents != null) {
             Unit potentialTarget = (Unit) opponents.value;
             opponents = opponents.next;
             int dist = GraphicsHelper.absolute(potentialTarget.posX - posX);
             if (dist < targetDist && dist <= searchRange) {
              targetDist = dist;
              targetPosX = potentialTarget.posX;
              targetPosY = potentialTarget.posY;
              targetBaseY = potentialTarget.baseY;
              target = potentialTarget;
              hasTarget = true;
             }
            }

            boolean inContact = false;
            if (target != null) {
             // Vertical contact uses the range of whichever of the two has the smaller
             // baseY.
             if (GraphicsHelper.absolute(target.baseY - baseY) < ((target.baseY < baseY) ? target.range : range)) {
              inContact = true;
             }
             // A falling unit keeps its facing; otherwise it turns toward the target's x.
             if (!falling) {
              if (targetPosX < posX) {
               direction = 1;
              } else {
               direction = 2;
              }
             }
            }

            Unit targetUnit = target;

            // claim or release an attack slot around the target
            if (inContact) {
             int dist = GraphicsHelper.absolute(targetUnit.posX - posX);
             boolean atGroundMelee = dist <= closeRange;
             boolean atGroundMidRanged = dist <= farRange && dist > closeRange;
             boolean atGroundLongRanged = dist > farRange;
             if (atGroundMelee) {
              if (targetUnit.posX > posX) {
               if (!targetUnit.slotTaken[0] && !inSlot) {
                inSlot = true;
                slotClaimed[0] = true;
                targetUnit.slotTaken[0] = true;
               } else if (inSlot && !slotClaimed[0]) {
                inSlot = false;
                int i;
                for (i = 0; !slotClaimed[i]; i++);
                slotClaimed[i] = false;
                targetUnit.slotTaken[i] = false;
               }
              } else if (!targetUnit.slotTaken[1] && !inSlot) {
               inSlot = true;
               slotClaimed[1] = true;
               targetUnit.slotTaken[1] = true;
              } else if (inSlot && !slotClaimed[1]) {
               inSlot = false;
               int i;
               for (i = 0; !slotClaimed[i]; i++);
               slotClaimed[i] = false;
               targetUnit.slotTaken[i] = false;
              }
             } else if (atGroundMidRanged && canWalk) {
              if (targetUnit.posX > posX) {
               if (!targetUnit.slotTaken[2] && !inSlot) {
                inSlot = true;
                slotClaimed[2] = true;
                targetUnit.slotTaken[2] = true;
               } else if (inSlot && !slotClaimed[2]) {
                inSlot = false;
                int i;
                for (i = 0; !slotClaimed[i]; i++);
                slotClaimed[i] = false;
                targetUnit.slotTaken[i] = false;
               }
              } else if (!targetUnit.slotTaken[3] && !inSlot) {
               inSlot = true;
               slotClaimed[3] = true;
               targetUnit.slotTaken[3] = true;
              } else if (inSlot && !slotClaimed[3]) {
               inSlot = false;
               int i;
               for (i = 0; !slotClaimed[i]; i++);
               slotClaimed[i] = false;
               targetUnit.slotTaken[i] = false;
              }
             } else if (atGroundLongRanged && isFlying) {
              if (targetUnit.posX > posX) {
               if (!targetUnit.slotTaken[4] && !inSlot) {
                inSlot = true;
                slotClaimed[4] = true;
                targetUnit.slotTaken[4] = true;
               } else if (inSlot && !slotClaimed[4]) {
                inSlot = false;
                int i;
                for (i = 0; !slotClaimed[i]; i++);
                slotClaimed[i] = false;
                targetUnit.slotTaken[i] = false;
               }
              } else if (!targetUnit.slotTaken[5] && !inSlot) {
               inSlot = true;
               slotClaimed[5] = true;
               targetUnit.slotTaken[5] = true;
              } else if (inSlot && !slotClaimed[5]) {
               inSlot = false;
               int i;
               for (i = 0; !slotClaimed[i]; i++);
               slotClaimed[i] = false;
               targetUnit.slotTaken[i] = false;
              }
             }
            } else if (target == targetUnit) {
             inSlot = false;
             for (int i = 0; i < 6; i++) {
              if (slotClaimed[i]) {
               slotClaimed[i] = false;
               targetUnit.slotTaken[i] = false;
               break;
              }
             }
            }

            if (seeker) {
             // find the nearest unit on the same side (approximate distance)
             Link neighbors = renderer.next;
             partner = null;
             bestDist = Integer.MAX_VALUE;
             while (neighbors != null) {
              Unit neighbor = (Unit) neighbors.value;
              neighbors = neighbors.next;
              if (neighbor != this) {
               int dx = neighbor.posX - posX;
               int dy = neighbor.posY - posY;
               if (dx < 0) {
                dx = -dx;
               }
               if (dy < 0) {
                dy = -dy;
               }

               int smaller = dx < dy ? dx : dy;
               int larger = dx < dy ? dy : dx;
               int dist = 1007 * larger + 441 * smaller;
               if (larger < smaller << 4) {
                dist -= 40 * larger;
               }
               dist = dist + 512 >> 10;
               if (dist < bestDist) {
                bestDist = dist;
                partner = neighbor;
               }
              }
             }
             // The nearest neighbour is linked back and stops seeking, sharing the same distance.
             if (partner != null) {
              partner.seeker = false;
              partner.partner = this;
              partner.bestDist = bestDist;
             }
            }

            // trigger conditions
            long t = teamTime;
            // Unlike inContact, this contact test always uses this unit's own range.
            boolean targetInContact = hasTarget && GraphicsHelper.absolute(target.baseY - baseY) < range;
            boolean isNearby = hasTarget && targetDist <= farRange && targetInContact;

            // Stuck tracking: once leashRange has passed since blockedSince, the chase state
            // latches from isNearby for lockDuration. During that time chaseDue is raised on every
            // tick the target is nearby; afterwards the latch clears and blockedSince restarts.
            if (stuckFlag) {
             if (t - lastBlockTime > lockDuration) {
              stuckFlag = false;
              blockedSince = t;
             } else if (isNearby) {
              chaseDue = true;
             }
            } else if (t - blockedSince > leashRange) {
             lastBlockTime = t;
             stuckFlag = isNearby;
             chaseDue = isNearby;
            }

            // Each trigger becomes due once its cooldown has passed since the matching key was
            // last acted on.
            if (t - lastHitTime > sightTime) {
             alertDue = true;
            }
            if (t - lastSeenTime > moveTime) {
             scanDue = true;
            }
            if (t - lastAttackTime > wanderTime) {
             patrolDue = true;
            }
            if (t - lastDefendTime > castTime) {
             rangeDue = true;
            }
            if (t - lastFleeTime > reloadTime) {
             healDue = true;
            }

            int leftWeight = 0;
            int rightWeight = 0;
            int threshold = 0;
            int jumpWeight = 0;
            int upWeight = 0;
            int downWeight = 0;
            int startPause = 0;
            boolean run = false;
            boolean useScan = false;
            boolean useAlert = false;
            boolean usePatrol = false;
            boolean useRange = false;
            boolean useHeal = false;
            // Tile neighbours one and two cells away in each direction. Flags 7..14 are true when
            // the cell value is negative or the cell lies outside the map.
            int tileLeft = tileCol - 1;
            int tileRight = tileCol + 1;
            int tileUp = tileRow + 1;
            int tileDown = tileRow - 1;
            int cell = -1;
            conditionFlags[1] = velX < 0;
            conditionFlags[2] = velX > 0;
            conditionFlags[3] = velY > 0;
            conditionFlags[4] = velY < 0;
            conditionFlags[5] = velX == 0 && velY == 0;
            conditionFlags[6] = falling;
            if (tileLeft - 1 >= 0) {
             cell = level.tiles[level.skipLayer][tileRow][tileLeft - 1];
            }
            conditionFlags[7] = cell < 0;
            cell = -1;
            if (tileLeft >= 0) {
             cell = level.tiles[level.skipLayer][tileRow][tileLeft];
            }
            conditionFlags[8] = cell < 0;
            cell = -1;
            if (tileRight + 1 < level.mapCols) {
             cell = level.tiles[level.skipLayer][tileRow][tileRight + 1];
            }
            conditionFlags[9] = cell < 0;
            cell = -1;
            if (tileRight < level.mapCols) {
             cell = level.tiles[level.skipLayer][tileRow][tileRight];
            }
            conditionFlags[10] = cell < 0;
            cell = -1;
            if (tileUp + 1 < level.mapRows) {
             cell = level.tiles[level.skipLayer][tileUp + 1][tileCol];
            }
            conditionFlags[11] = cell < 0;
            cell = -1;
            if (tileUp < level.mapRows) {
             cell = level.tiles[level.skipLayer][tileUp][tileCol];
            }
            conditionFlags[12] = cell < 0;
            cell = -1;
            if (tileDown - 1 >= 0) {
             cell = level.tiles[level.skipLayer][tileDown - 1][tileCol];
            }
            conditionFlags[13] = cell < 0;
            cell = -1;
            if (tileDown >= 0) {
             cell = level.tiles[level.skipLayer][tileDown][tileCol];
            }
            conditionFlags[14] = cell < 0;
            // Condition 15 is the low-health test: maxHealth 100 makes it true at 25 or below.
            conditionFlags[15] = health <= maxHealth >> 2;
            conditionFlags[16] = hurtFlag;
            conditionFlags[17] = grounded;
            conditionFlags[18] = (direction & 1) != 0;
            conditionFlags[19] = (direction & 2) != 0;
            // Conditions 20..23 are true when the unit lies fully past the right, left, bottom or
            // top edge of the view.
            conditionFlags[20] = posX > level.viewX + level.viewWidth;
            conditionFlags[21] = posX + width < level.viewX;
            conditionFlags[22] = posY + height < level.viewY;
            conditionFlags[23] = posY > level.viewY + level.viewHeight;
            conditionFlags[24] = false;
            conditionFlags[69] = rotation == 2;
            conditionFlags[70] = hitEnabled;
            conditionFlags[71] = blockedUp;
            conditionFlags[72] = blockedDown;
            conditionFlags[73] = blockedLeft;
            conditionFlags[74] = blockedRight;
            conditionFlags[75] = alertDue;
            conditionFlags[76] = scanDue;
            conditionFlags[77] = patrolDue;
            conditionFlags[78] = rangeDue;
            conditionFlags[79] = healDue;
            conditionFlags[80] = rotation == 3;
            conditionFlags[81] = rotation == 4;
            // Conditions 25 and 26 apply only when the partner is within 50 and faces the same
            // way. 25 means the partner is in front of this unit and 26 means behind; for example,
            // facing left (direction 1) with posX above the partner's gives 25.
            for (int i = 26; i >= 25; i--) {
             conditionFlags[i] = false;
            }
            if (partner != null && bestDist <= 50) {
             Unit partnerCheck = partner;
             if (partnerCheck.direction == direction) {
              if ((direction & 1) != 0) {
               if (posX > partnerCheck.posX) {
                conditionFlags[25] = true;
               } else {
                conditionFlags[26] = true;
               }
              } else if (posX < partnerCheck.posX) {
               conditionFlags[25] = true;
              } else {
               conditionFlags[26] = true;
              }
             }
            }
            conditionFlags[27] = chaseDue;
            conditionFlags[28] = isRanged;
            conditionFlags[29] = isFlying;
            conditionFlags[30] = isFast;
            conditionFlags[31] = canWalk;
            conditionFlags[32] = false;
            conditionFlags[33] = hasTarget;
            // Conditions 34..68 describe the target and are all false when no target was found
            // this think.
            if (hasTarget) {
             Unit foe = target;
             conditionFlags[34] = foe.health < 30;
             conditionFlags[35] = foe.velX < 0;
             conditionFlags[36] = foe.velX > 0;
             conditionFlags[37] = foe.velY > 0 && grounded;
             conditionFlags[38] = foe.velY < 0 && grounded;
             conditionFlags[39] = false;
             conditionFlags[40] = foe.falling;
             conditionFlags[41] = foe.hurtFlag;
             conditionFlags[42] = targetPosX < posX;
             conditionFlags[43] = targetPosX >= posX;
             conditionFlags[44] = targetBaseY > baseY;
             conditionFlags[45] = targetBaseY <= baseY;
             conditionFlags[46] = targetPosY > posY && foe.falling;
             conditionFlags[47] = false;
             conditionFlags[48] = GraphicsHelper.absolute(targetBaseY - baseY) < ((targetBaseY < baseY) ? foe.range : range);
             conditionFlags[49] = targetDist > closeRange;
             conditionFlags[50] = targetDist < (closeRange >> 1);
             conditionFlags[51] = foe.rotation == 9;
             conditionFlags[52] = foe.hitEnabled;
             conditionFlags[53] = foe.slotTaken[0];
             conditionFlags[54] = foe.slotTaken[1];
             conditionFlags[55] = foe.slotTaken[2];
             conditionFlags[56] = foe.slotTaken[3];
             conditionFlags[57] = foe.slotTaken[4];
             conditionFlags[58] = foe.slotTaken[5];
             conditionFlags[59] = foe.teamTime - foe.idleSince > leashRange;
             conditionFlags[60] = foe.rotation == 2;
             conditionFlags[61] = inSlot;
             // Condition 62 is the long band capped by maxRange, where maxRange 0 means no cap.
             // Condition 65 uses maxRange without that exception.
             conditionFlags[62] = (targetDist <= maxRange || maxRange == 0) && targetDist > farRange;
             conditionFlags[63] = targetDist <= farRange && targetDist > closeRange;
             conditionFlags[64] = targetDist <= closeRange;
             conditionFlags[65] = targetDist > maxRange;
             conditionFlags[66] = targetDist > farRange;
             conditionFlags[67] = foe.direction == 1;
             conditionFlags[68] = foe.direction == 2;
            } else {
             for (int i = 34; i <= 68; i++) {
              conditionFlags[i] = false;
             }
            }
            // sum the weights of every pattern whose conditions all hold
            int patternId = variantBytes[unitType][0][4];
            byte[][] motionConditions = moveMasks[patternId];
            short[][] motionParams = moveWeights[patternId];
            int patternCount = motionConditions.length;
            for (int i = 0; i < patternCount; i++) {
             boolean satisfied = true;
             if (motionConditions[i] != null) {
              int condCount = motionConditions[i].length;
              for (int j = 0; j < condCount && satisfied; j++) {
               byte condType = motionConditions[i][j];
               if (condType > 0) {
                satisfied &= conditionFlags[condType];
               } else {
                satisfied &= !conditionFlags[-condType];
               }
              }
             }
             if (satisfied) {
              leftWeight += motionParams[i][0];
              rightWeight += motionParams[i][1];
              upWeight += motionParams[i][2];
              downWeight += motionParams[i][3];
              threshold += motionParams[i][4];
              jumpWeight += motionParams[i][5];
              if (motionParams[i][6] == 1) {
               conditionFlags[27] = false;
               chaseDue = false;
              }
              if (motionParams[i][7] == 1) {
               useAlert = alertDue;
              }
              if (motionParams[i][8] == 1) {
               useScan = scanDue;
              }
              if (motionParams[i][9] == 1) {
               usePatrol = patrolDue;
              }
              if (motionParams[i][12] == 1) {
               startPause = 1;
              }
              if (motionParams[i][10] == 1) {
               run = true;
              }
              if (motionParams[i][13] == 1) {
               useRange = rangeDue;
              }
              if (motionParams[i][14] == 1) {
               useHeal = healDue;
              }
             }
            }
            // The larger horizontal weight wins and must beat the summed threshold. Ties go to the
            // left branch. For example, left 5, right 8, threshold 6 gives right (16), plus
            // jump-right (64) when jumpWeight is positive. Vertical works the same way with up 2
            // and down 4.
            int keys = 0;
            if (leftWeight < rightWeight) {
             if (rightWeight > threshold) {
              if (jumpWeight > 0) {
               keys = 64;
              }
              keys |= 16;
             }
            } else if (leftWeight > threshold) {
             if (jumpWeight > 0) {
              keys = 32;
             }
             keys |= 8;
            }
            if (upWeight < downWeight) {
             if (downWeight > threshold) {
              keys |= 4;
             }
            } else if (upWeight > threshold) {
             keys |= 2;
            }
            if (run) {
             velXFixed = 2;
            } else {
             velXFixed = 0;
            }

            // A pause starts 10..20 ticks of one random direction key from the next tick on. This
            // tick still uses the computed keys, without running.
            if (startPause != 0) {
             pauseTicks = GraphicsHelper.randomInRange(10, 20);
             pauseDir = 2 << GraphicsHelper.randomBelow(4);
             velXFixed = 0;
            }
            // The AI triggers are sent as the hero's action keys: chase as attack 128, alert as
            // skill 1024, scan as guard 4096, patrol as power 2048, range as follow 256 and heal
            // as follow-release 512.
            moveFlags = keys;
            moveFlags |= (chaseDue ? 128 : 0);
            moveFlags |= (useAlert ? 1024 : 0);
            moveFlags |= (useScan ? 4096 : 0);
            moveFlags |= (usePatrol ? 2048 : 0);
            moveFlags |= (useRange ? 256 : 0);
            moveFlags |= (useHeal ? 512 : 0);
           } else {
            moveFlags = 0;
           }
          } else {
           moveFlags = 0;
          }
         }
        }

        int flags = moveFlags;
        int applyInput = 0;
        if (!isCommanded) {
         boolean attackPressed = (flags & 128) != 0;
         boolean followPressed = (flags & 256) != 0;
         boolean followReleased = (flags & 512) != 0;
         boolean powerPressed = (flags & 2048) != 0;
         boolean skillPressed = (flags & 1024) != 0;
         boolean guardPressed = (flags & 4096) != 0;
         int acceptsInput;
         // rotation holds the current action id, matching the values passed to setAction. Each
         // case either takes the keys and lets physics use them (acceptsInput 1) or handles the
         // frame itself.
         switch (rotation) {
          case 0:
          case 1:
          case 2:
           acceptsInput = 1;
           collidable = true;
           // In idle, walk and run, keys are checked in this order: follow-release, skill, attack,
           // guard, follow, power. Only the first one pressed acts. A follow-release does nothing
           // for a non-summoner with rank 0.
           if (followReleased) {
            if (isSummoner) {
             lastFleeTime = teamTime;
             wandering = true;
             spawnsLeft = GraphicsHelper.randomInRange(4, 8);
            } else if (rank > 0) {
             lastFleeTime = teamTime;
             if (state == 1) {
              setAction((byte) 16);
             } else {
              setAction((byte) 17);
             }
             acceptsInput = 0;
            } else if (rank == -1) {
             lastFleeTime = teamTime;
             setAction((byte) 17);
             acceptsInput = 0;
            }
           } else if (skillPressed) {
            lastHitTime = teamTime;
            setAction((byte) 14);
            acceptsInput = 0;
           } else if (attackPressed) {
            // Only the hero checks backgroundFx (items) before attacking.
            if (this == game.hero) {
             collide(game.backgroundFx, false, 0, 0);
            }
            if (rotation != 15) {
             setAction((byte) 7);
             hitEnabled = true;
            }
            acceptsInput = 0;
           } else if (guardPressed) {
            lastSeenTime = teamTime;
            if (isFlying) {
             setAction((byte) 13);
             acceptsInput = 0;
            }
           } else if (followPressed) {
            // A fast unit dashes toward the target's x and baseY. A siege unit instead dashes to
            // the view edge it faces. The dash is refused while any other unit holds dashLock.
            lastDefendTime = teamTime;
            if (isFast && !Unit.dashLock) {
             walkTargetX = targetPosX;
             if (isSiege) {
              walkTargetX = direction == 1 ? level.viewX : level.viewX + level.viewWidth;
             }
             walkTargetY = targetBaseY;
             setAction((byte) 18);
             acceptsInput = 0;
             Unit.dashLock = true;
            }
           } else if (powerPressed) {
            lastAttackTime = teamTime;
            if (actionRepair > 0) {
             setAction((byte) 27);
             acceptsInput = 0;
            }
            switch (unitType) {
             case 5: {
              int spawnCount = GraphicsHelper.randomInRange(2, 4);
              if (game.enemyShots.count <= 1) {
               for (int j = 0; j < spawnCount; j++) {
                Unit spawnedUnit = new Unit(null, null, (byte) GraphicsHelper.randomInRange(5, 7), (byte) 2, level.viewX, 60, game.enemyShots, (byte) 0, direction);
                spawnedUnit.team = 1;
                game.enemies.insert(spawnedUnit, null);
               }
              }
              break;
             }
             default:
              break;
            }
           }
           break;
          case 3:
          case 4:
           acceptsInput = 1;
           // In jump or fall, attack starts the jump attack unless the unit is stationary.
           if (attackPressed) {
            if (!isStationary) {
             setAction((byte) 6);
            }
           }
           break;
          case 6:
           if (animEnded) {
            if (falling) {
             setAction((byte) 4);
            } else {
             setAction((byte) 0);
            }
            hitEnabled = false;
           }
           acceptsInput = 0;
           break;
          case 7:
          case 22:
          case 23:
          case 24:
          case 28:
          case 29:
          case 30:
           // Attack chains: pressing attack during an attack step queues the next entry of
           // actionScript when the animation ends. With set 1's {29, 28}, attack 7 leads to 29 and
           // then 28 if pressed each time, and reaching the end sets triggered. Without a press
           // the unit returns to stand.
           if (attackPressed) {
            comboQueued = true;
           }
           if (animEnded) {
            if (actionScript != null && comboQueued && scriptIndex < actionScript.length) {
             setAction(actionScript[scriptIndex]);
             scriptIndex++;
             if (scriptIndex == actionScript.length) {
              triggered = true;
             }
            } else {
             setAction((byte) 0);
            }
           }
           acceptsInput = 0;
           break;
          // Dead units ignore all input for good.
          case 12:
           acceptsInput = 0;
           break;
          case 8:
           // Hurt lasts until hurtFlag clears, then the unit stands.
           if (!hurtFlag) {
            setAction((byte) 0);
           }
           acceptsInput = 0;
           break;
          case 9:
           if (animEnded) {
            if (health > 0) {
             // A downed unit gets up after spawnWait; at zero health it goes to state 12 and
             // records deathTime.
             if (teamTime - spawnTime > spawnWait) {
              setAction((byte) 10);
             }
            } else {
             setAction((byte) 12);
             deathTime = teamTime;
            }
           }
           acceptsInput = 0;
           break;
          case 10:
           if (animEnded) {
            // After getting up, a state-12 unit turns to its target and at once starts loot if it
            // has one, otherwise a dash when fast, otherwise repair, otherwise stand.
            if (state == 12) {
             if (target != null) {
              if (target.posX < posX) {
               direction = 1;
              } else {
               direction = 2;
              }
             }
             if (actionLoot > 0) {
              setAction((byte) 17);
             } else {
              if (isFast) {
               walkTargetX = targetPosX;
               if (isSiege) {
                walkTargetX = direction == 1 ? level.viewX : level.viewX + level.viewWidth;
               }
               walkTargetY = targetBaseY;
               setAction((byte) 18);
              } else if (actionRepair > 0) {
               setAction((byte) 27);
              } else {
               setAction((byte) 0);
              }
             }
            } else {
             setAction((byte) 0);
            }
           }
           acceptsInput = 0;
           break;
          case 15:
           if (animEnded) {
            setAction((byte) 0);
           }
           acceptsInput = 0;
           break;
          case 13:
           if (animEnded) {
            setAction((byte) 0);
            // The projectile kind depends on unitType: 1 fires kind 9, 5 fires kind 11, and any
            // other kind fires 0. It leaves from the unit's position when the shoot animation
            // ends.
            int shotKind = 0;
            switch (unitType) {
             case 1:
              shotKind = 9;
              break;
             case 5:
              shotKind = 11;
              break;
             default:
              break;
            }
            spawnProjectile(this, game, (byte) shotKind, posX, posY, direction);
           }
           acceptsInput = 0;
           break;
          case 14:
           if (animEnded) {
            setAction((byte) 0);
            // The skill fires when the use animation ends. Ids 0..3 spend a charge and fire
            // projectile kinds 14, 1, 4 and 2; ids 4..10 go through castSkill.
            Skill currentSkill = currentMenu;
            if (currentSkill != null && currentSkill.charges > 0) {
             switch (currentMenu.skillId) {
              case 0:
               currentSkill.charges--;
               spawnProjectile(this, game, (byte) 14, posX, posY, direction);
               break;
              case 1:
               currentSkill.charges--;
               spawnProjectile(this, game, (byte) 1, posX, posY, direction);
               break;
              case 2:
               currentSkill.charges--;
               spawnProjectile(this, game, (byte) 4, posX, posY, direction);
               break;
              case 3:
               currentSkill.charges--;
               spawnProjectile(this, game, (byte) 2, posX, posY, direction);
               break;
              case 4:
              case 5:
              case 6:
              case 7:
              case 8:
              case 9:
              case 10:
               if (currentSkill.castSkill()) {
                // For ids above 6 a successful cast shows text 86 + id - 5, so id 7 shows text 88;
                // a failed id 5 shows text 86. Both bars are then recomputed from current health
                // and rage.
                if (currentMenu.skillId > 6) {
                 spawnOverlay(game, (byte) 0, level.viewX + (game.screenWidth >> 1), level.viewY + (game.screenHeight >> 1), 0, 0, 0, 1, GameScreen.getText(86 + currentMenu.skillId - 5));
                }
               } else if (currentMenu.skillId == 5) {
                spawnOverlay(game, (byte) 0, level.viewX + (game.screenWidth >> 1), level.viewY + (game.screenHeight >> 1), 0, 0, 0, 1, GameScreen.getText(86));
               }
               healthBarLength = scale(healthBarMax, health, maxHealth);
               rageBarLength = scale(rageBarMax, rage, maxRage);
               break;
              default:
               break;
             }
             // An emptied skill is removed at menuIndex, and the cursor falls back to the first
             // entry, or to a placeholder when the bag is empty.
             if (currentSkill.charges == 0) {
              Unit.menuItems.removeElementAt(menuIndex);
              menuIndex = 0;
              GameScreen.itemCursor = 0;
              if (Unit.menuItems.size() > 0) {
               currentMenu = (Skill) Unit.menuItems.elementAt(0);
              } else {
               currentMenu = new Skill((byte) 0, 0);
              }
             }
            }
           }
           acceptsInput = 0;
           break;
          case 16:
           // Fire ends in the loot action. The hero's shot is kind 16 with direction 0, and kind 6
           // fires kind 15 in its facing.
           if (animEnded) {
            setAction((byte) 17);
            if (this == game.hero) {
             spawnProjectile(this, game, (byte) 16, posX, posY, 0);
            } else if (unitType == 6) {
             spawnProjectile(this, game, (byte) 15, posX, posY, direction);
            }
           }
           acceptsInput = 0;
           break;
          case 17:
           if (animEnded) {
            setAction((byte) 0);
           }
           acceptsInput = 0;
           break;
          case 18:
           // The dash action lasts until the dash branch above clears dashing; meanwhile its keys
           // drive physics.
           if (!dashing) {
            setAction((byte) 0);
            hitEnabled = false;
           }
           acceptsInput = 1;
           break;
          case 26:
           // While thrown, a dead unit keeps refreshing deathTime. On landing it goes down and
           // spawnTime starts the get-up wait.
           if (health == 0) {
            deathTime = teamTime;
           }
           if (animEnded && grounded) {
            setAction((byte) 9);
            spawnTime = teamTime;
           }
           acceptsInput = 1;
           break;
          case 27:
           if (animEnded) {
            setAction((byte) 0);
           }
           acceptsInput = 1;
           break;
          default:
           acceptsInput = 1;
           break;
         }
         // acceptsInput 0 means the state handler owns this frame: the movement flags are
         // dropped and physics runs only while jumping or in state 8.
         if (acceptsInput != 0) {
          applyInput = 1;
         }
        }

        // A frame the action handled itself, or a commanded frame, sends no movement keys.
        if (applyInput == 0) {
         flags = 0;
        }
        int newDir = direction;
        if (!firstFrame && !falling) {
         if ((flags & 8) != 0) {
          newDir = 1;
         } else if ((flags & 16) != 0) {
          newDir = 2;
         }
         direction = (byte) newDir;
        }

        // Units collide with the opposing side's list: team 0 with enemyShots, team 1 with
        // playerShots.
        Link hitBoxes;
        if (team == 0) {
         hitBoxes = game.enemyShots;
        } else {
         hitBoxes = game.playerShots;
        }

        // Apply movement physics
        if (applyInput != 0 || falling || rotation == 8) {
         boolean up = (flags & 2) != 0;
         boolean down = (flags & 4) != 0;
         boolean left = (flags & 8) != 0;
         boolean right = (flags & 16) != 0;
         boolean jumpLeft = (flags & 32) != 0;
         boolean jumpRight = (flags & 64) != 0;

         // In the air velX is kept, except when thrown, where it becomes speed plus knockback away
         // from the hit. On the ground, knockback alone pushes away from the hit unless keys
         // override it. A jump starts with velY from attackRange.
         if (!grounded && !onBlocker) {
          if (rotation == 26) {
           if (hitFromRight) {
            velX = -(accelX + knockback);
           } else {
            velX = accelX + knockback;
           }
          }
         } else {
          if (hitFromRight) {
           velX = -knockback;
          } else {
           velX = knockback;
          }
          velY = 0;
          if (jumpLeft || jumpRight) {
           if (jumpLeft) {
            velX = -(accelX + knockback);
            direction = 1;
           } else {
            velX = accelX + knockback;
            direction = 2;
           }
           velY = attackRange;
           grounded = false;
           onBlocker = false;
           falling = true;
          } else {
           if (up) {
            velY = accelY;
           } else if (down) {
            velY = -accelY;
           }
           if (left) {
            velX = -(accelX + knockback);
           } else if (right) {
            velX = accelX + knockback;
           }
          }
         }

         // Speed multiplier for running and dashing states
         boolean enhanced = rotation == 18 || rotation == 2;
         if (enhanced) {
          velX *= 3;
          if (isSiege && rotation == 18) {
           velX *= 3;
          }
          if (!falling) {
           velY *= 3;
          }
         }

         moveWithin(velX, velY, game.ambientFx);

         // Only the hero is clamped to the level's horizontal limits.
         if (this == game.hero) {
          if (game.hero.posX > level.maxX) {
           game.hero.posX = level.maxX;
          } else if (game.hero.posX < level.minX) {
           game.hero.posX = level.minX;
          }
         }

         // State transitions based on movement input
         switch (rotation) {
          case 0:
           if (jumpLeft || jumpRight) {
            setAction((byte) 3);
           } else {
            // From stand, a run selector of 2, 4, 8 or 16 starts running, or wandering for a
            // summoner; other non-zero values do nothing. Any direction key starts walking.
            if (velXFixed != 0) {
             switch (velXFixed) {
              case 2:
              case 4:
              case 8:
              case 16:
               if (isSummoner) {
                wandering = true;
                spawnsLeft = GraphicsHelper.randomInRange(4, 8);
               } else {
                setAction((byte) 2);
               }
               break;
              default:
               break;
             }
            } else if (up || down || left || right) {
             setAction((byte) 1);
            }
           }
           break;
          case 1:
           if (jumpLeft || jumpRight) {
            setAction((byte) 3);
           } else if (!up && !down && !left && !right) {
            setAction((byte) 0);
           }
           break;
          case 2:
           if (jumpLeft || jumpRight) {
            setAction((byte) 3);
           } else if (velXFixed == 0) {
            setAction((byte) 0);
           }
           break;
          case 3:
           if (velY < 0) {
            setAction((byte) 4);
           }
           break;
          case 4:
           // Landing returns to stand, but stationary units land straight into the jump attack.
           if (grounded || onBlocker) {
            if (isStationary) {
             setAction((byte) 6);
            } else {
             setAction((byte) 0);
            }
           }
           break;
          case 7:
           if (animEnded) {
            setAction((byte) 0);
           }
           break;
          default:
           break;
         }
        }

        // Handle collisions with the opposing side
        if (collidable) {
         collide(hitBoxes, true, 0, 0);
         collide(hitBoxes == game.playerShots ? game.pickups : game.foregroundFx, true, 0, 0);
        }

        // Consume the one-shot action keys for the player
        if (this == game.hero) {
         GameCanvas.keyState &= ~128;
         GameCanvas.keyState &= ~2048;
         GameCanvas.keyState &= ~256;
         GameCanvas.keyState &= ~512;
         GameCanvas.keyState &= ~1024;
         GameCanvas.keyState &= ~4096;
        }
    }

    /**
     * Paints the unit, shadow, health bar and buff icon.
     * 
     * @param g Graphics context
     * @param drawX Screen x position
     * @param drawY Screen y position
     */
    public final void draw(Graphics g, int drawX, int drawY) {
        if (visible) {
         // The shadow is drawn at the unit's ground line (baseY), not its drawn height.
         if (showShadow) {
          // The y flips baseY into screen space relative to the view, 3 pixels up.
          g.drawImage(Sprite2.shadowImage, drawX, level.viewHeight - (baseY - level.viewY) - 3, Graphics.TOP | Graphics.HCENTER);
         }
         // The skeleton is mirrored when direction has bit 0 set, which is the left-facing value
         // 1.
         drawSkeleton(g, drawX, drawY, false, (getDirection() & 1) != 0, false);
        } else if (forcedFrame == -1 && teamTime - lastFrameTime > frameDelay) {
         // Invisible - still advance animation to track timing
         animEnded = advanceAnimation();
         lastFrameTime = teamTime;
        }

        // A state-5 unit shows a bar only while hurtFlag is set. Its colour runs from red at zero
        // health to blue at full: ratio 127 gives red 255 + (-32385 >> 8) = 128, green 0, blue
        // 126.
        if (state == 5 && hurtFlag) {
         Sprite2.spriteCache[71][0].draw(g, drawX, drawY - 70, 0, 0);
         int maxBarWidth = Sprite2.spriteCache[71][0].width - 4;
         int healthRatio = (super.health * 255) / super.maxHealth;
         if (healthRatio < 0) healthRatio = 0;
         if (healthRatio > 255) healthRatio = 255;
         int redLow = 255;
         int greenLow = 0;
         int blueLow = 0;
         int redHigh = 0;
         int greenHigh = 0;
         int blueHigh = 255;
         // Manual lerp
         int r = redLow + (healthRatio * (redHigh - redLow) >> 8);
         int gr = greenLow + (healthRatio * (greenHigh - greenLow) >> 8);
         int b = blueLow + (healthRatio * (blueHigh - blueLow) >> 8);
         // Ratio 127 with a 40-pixel bar gives (5080 + 127) >> 8 = 20.
         int drawWidth = (healthRatio * maxBarWidth + 127) >> 8;
         g.setColor(r, gr, b);
         g.fillRect(drawX + 2, drawY - 70 + 2, drawWidth, 3);
        }

        if (isBuffed) {
         Sprite2.spriteCache[79][0].draw(g, drawX, drawY - height, 0, 0);
        }
    }

    /**
     * Changes the current animation and triggers any attached effects.
     * 
     * @param action Animation action id
     */
    public final void setAction(byte action) {
        // Actions map to the animation fields set by initActionTable and set the flags move reads.
        // Most non-movement actions clear ready, which stops thinking until the unit stands again.
        switch (action) {
            case 0:
                // A dead hero is never put back into stand.
                if (this == game.hero && super.health <= 0) {
                 break;
                }
                playAnimation(actionStand, direction, true, true, action);
                // Standing resets the chain index, hit and dash flags and records when idling
                // began.
                idleSince = teamTime;
                super.triggered = false;
                landed = false;
                ready = true;
                scriptIndex = 0;
                hitEnabled = false;
                dashing = false;
                super.canPush = true;
                break;

            case 1:
                playAnimation(actionWalk, direction, true, true, action);
                super.canPush = true;
                ready = true;
                break;
            case 2:
                playAnimation(actionRun, direction, true, true, action);
                super.canPush = true;
                ready = true;
                break;
            case 3:
                playAnimation(actionJump, direction, true, false, action);
                ready = true;
                break;
            case 4:
                playAnimation(actionFall, direction, true, false, action);
                ready = true;
                break;
            case 5:
                playAnimation(actionHit, direction, true, false, action);
                ready = false;
                break;
            case 6: {
                hitEnabled = true;
                byte anim = actionJumpAttack;
                // When an alternate exists, it replaces the jump attack animation half the time.
                if (actionJumpAttackAlt > 0 && GraphicsHelper.randomBelow(2) == 1) {
                 anim = actionJumpAttackAlt;
                }
                ready = false;
                playAnimation(anim, direction, true, false, action);
                break;
            }
            case 7:
                wieldSounds[resourceIndex].startPlayback();
                playAnimation(actionAttack, direction, true, false, action);
                if (unitType == 6) {
                    super.triggered = true;
                }
                break;
            case 8:
                // Hurt sets knockback 9 for the ground push in move's physics.
                super.knockback = 9;
                super.canPush = false;
                playAnimation(actionHurt, direction, true, false, action);
                ready = false;
                break;
            case 9:
                playAnimation(actionDown, direction, true, false, action);
                // Going down shakes the level view for 10 frames.
                level.shakeFrames = 10;
                super.canPush = false;
                ready = false;
                break;
            case 10:
                playAnimation(actionGetUp, direction, true, false, action);
                landed = false;
                ready = false;
                break;
            case 11:
                ready = false;
                break;
            case 12:
                playAnimation(actionDead, direction, true, true, action);
                super.canPush = false;
                ready = false;
                break;
            case 13:
                playAnimation(actionShoot, direction, true, false, action);
                ready = false;
                break;
            case 14:
                playAnimation(actionUseSkill, direction, true, false, action);
                ready = false;
                break;
            case 15:
                playAnimation(actionPickUp, direction, true, false, action);
                ready = false;
                break;
            case 16:
                if (this == game.hero) {
                 // Every hero fire costs one rank, and move refuses it once rank is no longer
                 // above 0.
                 rank--;
                }
                playAnimation(actionFire, direction, true, false, action);
                collidable = false;
                ready = false;
                break;
            case 17:
                playAnimation(actionLoot, direction, true, true, action);
                collidable = true;
                super.canPush = false;
                super.triggered = true;
                hitEnabled = true;
                ready = false;
                break;
            case 18:
                playAnimation(actionDash, direction, true, true, action);
                super.triggered = true;
                hitEnabled = true;
                // dashing makes move's dash branch steer the unit until it arrives at walkTarget.
                dashing = true;
                ready = false;
                break;
            case 19:
                playAnimation(actionSummon, direction, true, false, action);
                ready = false;
                break;

            case 22:
                playAnimation(actionSwing, direction, true, false, action);
                hitEnabled = true;
                super.triggered = true;
                break;
            case 23:
                playAnimation(actionKnockback, direction, true, false, action);
                hitEnabled = true;
                super.triggered = true;
                break;
            case 24:
                playAnimation(actionStagger, direction, true, false, action);
                hitEnabled = true;
                break;
            case 26:
                if (!canRetreat) {
                 setAction((byte) 8);
                } else {
                 playAnimation(actionThrown, direction, true, false, action);
                 grounded = false;
                 super.canPush = false;
                 onBlocker = false;
                 falling = true;
                 // Thrown back: grounded and onBlocker end, and the unit becomes airborne with velY 14
                 // and knockback 15.
                 super.knockback = 15;
                 super.velY = 14;
                }
                ready = false;
                break;
            case 27:
                playAnimation(actionRepair, direction, true, false, action);
                ready = false;
                break;
            case 28:
                wieldSounds[resourceIndex].startPlayback();
                playAnimation(actionCast, direction, true, false, action);
                hitEnabled = true;
                break;
            case 29:
                wieldSounds[resourceIndex].startPlayback();
                playAnimation(actionSpecial, direction, true, false, action);
                hitEnabled = true;
                break;
            case 30:
                wieldSounds[resourceIndex].startPlayback();
                playAnimation(actionRecover, direction, true, false, action);
                hitEnabled = true;
                super.triggered = true;
                break;
            default:
                break;
        }
        // Every call clears comboQueued, so each step of an action chain needs a fresh press during
        // the step before.
        comboQueued = false;
    }

    /**
     * Applies collision damage, buff triggers and item pickups.
     * 
     * @param collided Whether a physical collision occurred
     * @param other Other sprite involved in the collision
     */
    public final void onCollide(boolean collided, Sprite other) {
        if (collisionEnabled) {
         int penalty;
         if (collided) {
          // A solid contact marks landed when the other sprite is triggered. Items in state 3 may
          // be removed on contact, and item kind 11 starts the key-rotating buff.
          if (other.triggered) {
           landed = true;
          }
          if (other.state == 3) {
           if (other.ignoreHits) {
            other.remove();
           }
           switch (other.kind) {
            case 11:
             // The buff rotates direction keys by 1..3 positions until buffDuration passes; see
             // the rotation in move.
             isBuffed = true;
             buffShift = GraphicsHelper.randomInRange(1, 3);
             buffStart = teamTime;
             buffReverse = GraphicsHelper.randomBelow(2) == 1;
             break;
            default:
             break;
           }
          }
          penalty = 0;
          Unit otherUnit;
          // The penalty applies only when the other sprite is the hero in attack (7) or cast (28).
          if (other.state == 1 && (otherUnit = (Unit) other) == game.hero) {
           if (otherUnit.rotation == 7) {
            penalty = 10;
           } else if (otherUnit.rotation == 28) {
            penalty = -10;
           }
          }
          // other.damage is applied as a negative health change. Against the hero in state 7 it is
          // 10 smaller, in state 28 10 larger: damage 30 gives -20 or -40.
          applyDamage((-other.damage) + penalty, collided, other);
          // Solid contacts end here, so pickups are handled only for non-solid contacts.
          return;
         }
         switch (other.state) {
            case 8: {
                // Picking up needs the attack key held while grounded, an item from the other team,
                // and a unit not already in state 15.
                boolean attackHeld = (GameCanvas.keyState & 128) != 0;
                if (super.rotation != 15 && team != other.team && attackHeld && grounded) {
                 setAction((byte) 15);
                 Skill menuItem = new Skill(other.kind, 1);
                 int result = 0;
                 int x = posX;
                 String text;
                 // A bonus item is used at once and its bonus shown as the result. Any other item
                 // goes into the bag, with kinds 13, 19 and 20 stored as kind 0. The overlay text
                 // joins texts 34 + id and 60 + id with a '|'.
                 if (other.bonusItem) {
                  menuItem.castSkill();
                  healthBarLength = scale(healthBarMax, super.health, super.maxHealth);
                  result = menuItem.bonus;
                  other.remove();
                  text = new StringBuffer().append(GameScreen.getText(34 + menuItem.skillId)).append('|').append(GameScreen.getText(60 + menuItem.skillId)).toString();
                 } else {
                  if (other.kind == 13 || other.kind == 19 || other.kind == 20) {
                   other.kind = 0;
                  }
                  if (addMenuItem(other.kind, 1)) {
                   other.remove();
                   // An empty current skill is replaced by the bag's entry of the picked-up kind.
                   if (currentMenu.charges == 0) {
                    // addMenuItem just returned true, so an entry with this id exists and the
                    // search ends on it.
                    for (menuIndex = 0; ((Skill) menuItems.elementAt(menuIndex)).skillId != other.kind; menuIndex++);
                    currentMenu = (Skill) menuItems.elementAt(menuIndex);
                   }
                   result = 1;
                   text = new StringBuffer().append(GameScreen.getText(34 + menuItem.skillId)).append('|').append(GameScreen.getText(60 + menuItem.skillId)).toString();
                  } else {
                   // Shown when the bag already holds 9 other kinds; the item stays on the ground.
                   text = "Đạo cụ đã đầy";
                  }
                 }
                 spawnOverlay(game, (byte) 0, x, posY, 0, 0, result, other.bonusItem ? 0 : 1, text);
                }
                break;
            }
            default:
                break;
         }
        }
    }

    /**
     * Positions the unit at a fixed offset from a leader.
     * 
     * @param leader Leader unit
     */
    public final void onTeleportDone(Unit leader) {
        if (leader == null) {
         return;
        }
        // The unit is placed 50 behind the leader's facing: to the right of a leader facing left
        // (1), otherwise to the left.
        posX = (leader.direction == 1) ? leader.posX + 50 : leader.posX - 50;
        posY = leader.posY;
        baseY = posY;
    }

    /**
     * Loads the unit tables from a data stream.
     * 
     * @param dis Data stream positioned at the unit data
     */
    public static final void loadTemplates(DataInputStream dis) throws IOException {
        // The stream must hold, in order: the skin count and six shorts per skin; the type count
        // and per-type rows; the variety count; nine perk bytes; then the movement patterns.
        // Counts are signed bytes, so they must stay below 128.
        int skinCount = dis.readByte();
        baseStats = new short[skinCount * 6];
        for (int i = 0; i < skinCount * 6; i++) {
         baseStats[i] = dis.readShort();
        }

        // Per-type properties and per-variant tables
        int typeCount = dis.readByte();
        classFlags = new byte[typeCount];
        variantBytes = new byte[typeCount][5][5];
        statTable = new short[typeCount][5][12];
        boxSizes = new short[typeCount][2];
        rangeTable = new short[typeCount][3];
        costTable = new short[typeCount];
        for (int t = 0; t < typeCount; t++) {
         classFlags[t] = dis.readByte();
         boxSizes[t][0] = dis.readShort();
         boxSizes[t][1] = dis.readShort();
         rangeTable[t][0] = dis.readShort();
         rangeTable[t][1] = dis.readShort();
         rangeTable[t][2] = dis.readShort();
         costTable[t] = dis.readShort();
         // Each type has five variants of 3 bytes, 12 shorts and 2 bytes. The variant-1 and
         // variant-2 bytes hold speeds, and the last byte holds the movement pattern id.
         for (int a = 0; a < 5; a++) {
          variantBytes[t][a][0] = dis.readByte();
          variantBytes[t][a][1] = dis.readByte();
          variantBytes[t][a][2] = dis.readByte();
          statTable[t][a][0] = dis.readShort();
          statTable[t][a][1] = dis.readShort();
          statTable[t][a][2] = dis.readShort();
          statTable[t][a][3] = dis.readShort();
          statTable[t][a][4] = dis.readShort();
          statTable[t][a][5] = dis.readShort();
          statTable[t][a][6] = dis.readShort();
          statTable[t][a][7] = dis.readShort();
          statTable[t][a][8] = dis.readShort();
          statTable[t][a][9] = dis.readShort();
          statTable[t][a][10] = dis.readShort();
          statTable[t][a][11] = dis.readShort();
          variantBytes[t][a][3] = dis.readByte();
          variantBytes[t][a][4] = dis.readByte();
         }
        }

        int varietyCount = dis.readByte();
        int perkCount = 9;
        for (int i = 0; i < perkCount; i++) {
         perkTable[i] = dis.readByte();
        }

        // Movement pattern data
        moveMasks = new byte[varietyCount][][];
        moveWeights = new short[varietyCount][][];
        for (int v = 0; v < varietyCount; v++) {
         // Each pattern rule is a condition list read by Link.readBytes followed by exactly 15
         // weight shorts, in the order move reads them.
         int patternCount = dis.readByte();
         moveMasks[v] = new byte[patternCount][];
         moveWeights[v] = new short[patternCount][15];
         for (int p = 0; p < patternCount; p++) {
          moveMasks[v][p] = Link.readBytes(dis);
          for (int field = 0; field < 15; field++) {
           moveWeights[v][p][field] = dis.readShort();
          }
         }
        }
    }

    /**
     * Adds or increases a skill in the unit inventory menu.
     */
    public static boolean addMenuItem(byte type, int amount) {
        // An existing id only gains charges, even when the bag is full. A new id is added only
        // while there are fewer than 9 entries. With 9 distinct kinds, adding one of them succeeds
        // and a tenth kind returns false.
        Skill newItem = new Skill(type, amount);
        if (menuItems != null) {
         for (int i = 0; i < menuItems.size(); i++) {
          Skill existingItem = (Skill) menuItems.elementAt(i);
          if (existingItem.skillId == type) {
           existingItem.charges += amount;
           return true;
          }
         }
         if (menuItems.size() < 9) {
          menuItems.addElement(newItem);
          return true;
         } else {
          return false;
         }
        } else {
         menuItems.addElement(newItem);
         return true;
        }
    }

    /**
     * Prepares action ids for animation playback.
     * 
     * @param type Unit animation set id
     */
    private void initActionTable(byte type) {
        // Each case maps action roles to animation indices in one skeleton set and, for some sets,
        // the attack chain in actionScript. Set 15, for example, chains cast, special and recover
        // (28, 29, 30). Sets 2, 4 and 5, and sets with no case, keep every role at -1.
        switch (type) {
            case 0:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionJump = 3;
                actionFall = 4;
                actionHit = 5;
                actionJumpAttack = 6;
                actionAttack = 7;
                actionHurt = 8;
                actionThrown = 9;
                actionDown = 10;
                actionGetUp = 11;
                actionDead = 12;
                break;
            case 1:
                actionScript = new byte[]{29, 28};
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionJump = 3;
                actionFall = 4;
                actionHit = 5;
                actionJumpAttack = 6;
                actionAttack = 7;
                actionHurt = 8;
                actionDown = 9;
                actionDead = 9;
                actionThrown = 10;
                actionSummon = 11;
                actionGetUp = 12;
                actionCast = 13;
                actionUseSkill = 14;
                actionPickUp = 15;
                actionFire = 16;
                actionLoot = 17;
                actionSpecial = 20;
                break;
            case 2:
                break;
            case 3:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionJump = 3;
                actionFall = 4;
                actionHit = 5;
                actionJumpAttack = 6;
                actionAttack = 7;
                actionHurt = 8;
                actionThrown = 9;
                actionDown = 10;
                actionGetUp = 11;
                actionDead = 12;
                actionShoot = 13;
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionScript = new byte[]{24, 23};
                actionStagger = 5;
                actionKnockback = 6;
                actionAttack = 7;
                actionHurt = 8;
                actionDown = 9;
                actionThrown = 10;
                actionGetUp = 11;
                actionDead = 12;
                actionDash = 13;
                break;
            case 7:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionScript = new byte[]{22};
                actionSwing = 3;
                actionAttack = 4;
                actionShoot = 6;
                actionDash = 7;
                actionHurt = 8;
                actionThrown = 9;
                actionDown = 10;
                actionDead = 10;
                actionGetUp = 11;
                break;
            case 10:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionJump = 3;
                actionFall = 4;
                actionHit = 5;
                actionJumpAttack = 13;
                actionAttack = 6;
                actionStagger = 7;
                actionScript = new byte[]{24};
                actionLoot = 8;
                actionHurt = 9;
                actionThrown = 10;
                actionDown = 11;
                actionDead = 11;
                actionGetUp = 12;
                break;
            case 11:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionJump = 3;
                actionFall = 4;
                actionHit = 0;
                actionAttack = 5;
                actionJumpAttack = 6;
                actionJumpAttackAlt = 7;
                actionDash = 8;
                actionHurt = 9;
                actionLoot = 7;
                actionThrown = 10;
                actionDown = 11;
                actionDead = 11;
                actionGetUp = 12;
                break;
            case 12:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionRepair = 3;
                actionShoot = 4;
                actionAttack = 5;
                actionStagger = 6;
                actionScript = new byte[]{24};
                actionHurt = 7;
                actionThrown = 8;
                actionDown = 9;
                actionDead = 9;
                actionGetUp = 10;
                break;
            case 13:
                actionStand = 0;
                actionWalk = 1;
                actionDash = 2;
                actionAttack = 3;
                actionFire = 4;
                actionLoot = 7;
                actionHurt = 5;
                actionDead = 6;
                break;
            case 15:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionAttack = 5;
                actionCast = 4;
                actionSpecial = 3;
                actionRecover = 6;
                actionScript = new byte[]{28, 29, 30};
                actionDash = 7;
                actionHurt = 8;
                actionThrown = 9;
                actionDown = 10;
                actionDead = 10;
                actionGetUp = 11;
                break;
            case 16:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionAttack = 3;
                actionCast = 4;
                actionSpecial = 5;
                actionScript = new byte[]{28, 29};
                actionLoot = 6;
                actionHurt = 7;
                actionThrown = 8;
                actionDown = 11;
                actionDead = 10;
                actionGetUp = 9;
                break;
            case 17:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionJump = 3;
                actionFall = 4;
                actionJumpAttack = 5;
                actionAttack = 6;
                actionHurt = 7;
                actionThrown = 8;
                actionDown = 11;
                actionGetUp = 10;
                actionDead = 9;
                break;
            case 18:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionJump = 3;
                actionFall = 4;
                actionJumpAttack = 5;
                actionAttack = 6;
                actionHurt = 10;
                actionThrown = 7;
                actionDown = 11;
                actionGetUp = 8;
                actionDead = 9;
                break;
            case 19:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionAttack = 3;
                actionCast = 4;
                actionSpecial = 5;
                actionScript = new byte[]{28, 29};
                actionLoot = 6;
                actionHurt = 7;
                actionThrown = 8;
                actionDown = 10;
                actionGetUp = 11;
                actionDead = 10;
                break;
            case 20:
                actionStand = 0;
                actionWalk = 1;
                actionRun = 2;
                actionAttack = 3;
                actionCast = 4;
                actionSpecial = 5;
                actionScript = new byte[]{28, 29};
                actionLoot = 6;
                actionHurt = 7;
                actionThrown = 8;
                actionDown = 10;
                actionGetUp = 11;
                actionDead = 10;
                break;
            default:
                break;
        }
    }

    /** Saves the player's hero state for persistence across levels. */
    public static void saveGlobals() {
        // These are the values the hero constructor restores when savedHealth is positive. The
        // score baseline for the next level is set from the same points.
        Sprite.savedHealth      = game.hero.health;
        savedRage = game.hero.rage;
        savedRank         = game.hero.rank;
        savedLives   = game.hero.lives;
        savedExperience     = game.hero.points;
        levelStartScore    = game.hero.points;
    }

    /** Clears the saved player state. */
    public static void clearGlobals() {
        // Zeroing savedHealth alone is enough, because the hero constructor only restores saved
        // state when it is positive.
        Sprite.savedHealth = 0;
    }
}
