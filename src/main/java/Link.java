import java.io.DataInputStream;
import java.io.IOException;

/**
 * A singly linked list (the head is a Link whose next is the first node and whose count is the
 * size), and a record of a level file: an object (kind 0), a spawn template (kind 1) or a spawn
 * def (kind 2). Kinds 0 and 2 carry one script action; trigger() runs it, and update() finishes
 * the record once nothing it waits for is left (count <= 0): it drops its items and releases its
 * continuation, the spawn def at templateIndex, once.
 */
public final class Link
{
    /** Script actions, one for each level entry point. */
    static final byte HERO = 0, TEMPLATE = 1, WAVE = 2, ITEM = 3, OBJECT = 4, RELEASE = 5, DIALOG = 6,
            FOLLOW = 7, ARENA = 8, VERTICAL = 9, FREE = 10, EXIT = 11, COUNTDOWN = 12, ENDING = 13,
            FINISH = 14, RESUME = 15;

    /**
     * trigger and update act on this scene, so it must be set before either runs.
     */
    public static LevelScene levelRef;

    public Link next;
    public Object value;
    public int count;

    public byte flags;
    public byte param;
    public byte unitType;
    public byte behavior;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int targetLevel = -1;
    public int templateIndex = -1;
    public int subType;
    public boolean hostile;
    /** Position in 1/1024 px. */
    public int fixedX;
    public int fixedY;
    /** Destination x in pixels, 0 for none. */
    public int posX;
    /**
     * Where items drop when nonzero; 0 means the start position is used.
     */
    public int lastX;
    public int lastY;
    public Sprite spawned;
    public byte[] items;
    private byte action = -1;
    private short arg;
    private short arg2;

    public Link()
    {
    }

    /**
     * Reads one record. Kind 0: flags, param, x, y, minX, maxX, minY, maxY, targetLevel,
     * unitType, then the action. Kind 1: flags, param (units), unitType, subType, hostile,
     * behavior. Kind 2: count, x, y, posX, then the action. An action is its code, two
     * arguments, the continuation index and an item list. Positions are shorts in pixels.
     */
    public Link(DataInputStream in, byte kind) throws IOException
    {
        // Kind 2 reads count where the other kinds read flags and param.
        if (kind == 2)
        {
            count = in.readByte();
        }
        else
        {
            flags = in.readByte();
            param = in.readByte();
        }
        // Kind 1 ends after six bytes and carries no position or action, so its action stays -1.
        if (kind == 1)
        {
            unitType = in.readByte();
            subType = in.readByte();
            hostile = in.readBoolean();
            behavior = in.readByte();
            return;
        }
        // Shifted to 1/1024 px: 100 reads as 102400.
        fixedX = in.readShort() << 10;
        fixedY = in.readShort() << 10;
        if (kind == 0)
        {
            minX = in.readShort();
            maxX = in.readShort();
            minY = in.readShort();
            maxY = in.readShort();
            targetLevel = in.readByte();
            unitType = in.readByte();
        }
        else
        {
            posX = in.readShort();
        }
        // Kinds 0 and 2 end with the action.
        action = in.readByte();
        arg = in.readShort();
        arg2 = in.readShort();
        templateIndex = in.readByte();
        items = readBytes(in);
    }

    public final void insert(Object v, Link before)
    {
        Link node = this;
        // Stops before `before`, or at the end when before is null or not in the list. Must be
        // called on the head.
        while (node.next != null && node.next != before)
        {
            node = node.next;
        }
        Link added = new Link();
        added.value = v;
        added.next = node.next;
        node.next = added;
        count++;
    }

    public final void remove(Link node)
    {
        // A null or absent node leaves the list and count unchanged; nodes match by identity.
        if (node == null)
        {
            return;
        }
        for (Link prev = this; prev.next != null; prev = prev.next)
        {
            if (prev.next == node)
            {
                prev.next = node.next;
                count--;
                return;
            }
        }
    }

    public final Link find(Object v)
    {
        // Values match by identity, not equals; the first match is returned.
        for (Link node = next; node != null; node = node.next)
        {
            if (node.value == v)
            {
                return node;
            }
        }
        return null;
    }

    public final void clear()
    {
        // Drops the whole chain. count must stay in step with the chain, as copyValues trusts it.
        next = null;
        count = 0;
    }

    public final Link[] toLinkArray()
    {
        // An empty list gives null, not an empty array. Every value must be a Link, or the store
        // throws ArrayStoreException.
        return count <= 0 ? null : (Link[]) copyValues(new Link[count]);
    }

    public final Sprite[] toSpriteArray()
    {
        return count <= 0 ? null : (Sprite[]) copyValues(new Sprite[count]);
    }

    /** Fills array with the values in list order. */
    private Object[] copyValues(Object[] array)
    {
        // Trusts count: a count above the chain's length runs into a null node.
        Link node = next;
        for (int i = 0; i < array.length; i++, node = node.next)
        {
            array[i] = node.value;
        }
        return array;
    }

    public static String replaceAll(String s, String from, String to)
    {
        StringBuffer out = new StringBuffer();
        int start = 0;
        // Matches do not overlap and replaced text is not searched again: "aaa" with "aa" replaced
        // by "b" gives "ba".
        for (int hit = s.indexOf(from); hit >= 0; hit = s.indexOf(from, start))
        {
            out.append(s.substring(start, hit)).append(to);
            start = hit + from.length();
        }
        return out.append(s.substring(start)).toString();
    }

    /**
     * A signed length byte, then that many bytes; a length of 0 or less gives null.
     */
    public static byte[] readBytes(DataInputStream in) throws IOException
    {
        // The length is signed, so at most 127 bytes; a short stream throws EOFException from
        // readFully.
        int length = in.readByte();
        if (length <= 0)
        {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * Runs the record's action. Actions that take time (units to beat, a dialog, a camera move)
     * hand the continuation on; the others finish the record at once.
     */
    public void trigger()
    {
        LevelScene scene = levelRef;
        // Cleared so the record finishes at the update below, unless the action raises count
        // again.
        count = 0;
        switch (action)
        {
        case HERO:
            scene.spawnHero((byte) arg, (byte) arg2, this);
            break;
        case TEMPLATE:
            scene.spawnTemplate(this, (byte) arg, arg2 != 0);
            break;
        case WAVE:
            scene.spawnWave(items, fixedX >> 10, fixedY >> 10, arg != 0, this);
            // Already dropped, so update does not drop them a second time.
            items = null;
            break;
        case ITEM:
            LevelScene.spawnFromItem(this, (byte) arg, arg2);
            // A breakable finishes the record when it breaks, an item when it is gone.
            count = 1;
            break;
        case OBJECT:
            scene.spawnObject(arg);
            break;
        case RELEASE:
            scene.releaseTemplate(arg);
            break;
        case DIALOG:
            scene.dialogScript = scene.stringTable[arg];
            scene.inDialog = true;
            scene.exitRequested = true;
            scene.dialogTemplate = (byte) templateIndex;
            // DIALOG and FOLLOW hand the continuation to the scene and return without calling
            // update.
            templateIndex = -1;
            scene.loadDialogChunk();
            return;
        case FOLLOW:
            scene.cutscene.follow(this, scene.hero, (byte) templateIndex, arg != 0, (byte) arg2);
            templateIndex = -1;
            return;
        case ARENA:
            // The arguments are pixels, stored here as 1/1024 px.
            scene.cutscene.panTo(arg << 10, arg2 << 10);
            break;
        case VERTICAL:
            scene.cutscene.setVerticalLimit(arg << 10);
            break;
        case FREE:
            scene.cutscene.reset();
            break;
        case EXIT:
            scene.pendingExit = true;
            break;
        case COUNTDOWN:
            scene.countdownSeconds = arg;
            // The countdown runs from scene.now.
            scene.startTime = scene.now;
            // A countdown of 0 seconds stops the running one.
            scene.showCountdown = arg > 0;
            break;
        case ENDING:
            scene.endless = true;
            break;
        case FINISH:
            LevelScene.restartOnExit = true;
            break;
        case RESUME:
            scene.exitRequested = false;
            break;
        }
        update();
    }

    public void update()
    {
        // Something the record waits for is still left.
        if (count > 0)
        {
            return;
        }
        if (items != null)
        {
            // Drops at the last position if set, else at the start; a last x or y of 0 counts as
            // unset.
            levelRef.spawnWave(items, lastX != 0 ? lastX : fixedX >> 10, lastY != 0 ? lastY : fixedY >> 10, false, this);
            items = null;
        }
        if (templateIndex >= 0)
        {
            int index = templateIndex;
            // Cleared before the release, so the continuation is released only once even if
            // releaseTemplate comes back to this record.
            templateIndex = -1;
            levelRef.releaseTemplate(index);
        }
    }
}
