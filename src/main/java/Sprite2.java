/*
 * Holds whole images or rectangular cells of a shared image, with an optional transform, and draws
 * them through clipping or drawRegion. The static side reads a frame table once from /spr_s60.dat
 * into names, cell sizes and per-frame definition entries. loadFrame then builds each frame id's
 * Sprite2 array on demand, either by cutting a sheet into cells or by loading numbered images, and
 * appends transformed copies of base frames. Built arrays stay in spriteCache by id until
 * unloadFrames clears them; loadSpriteTable must run before any loadFrame, which reads the tables
 * it fills.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    /**
     * One Sprite2 array per frame id; an entry is null until loadFrame builds it and again after
     * unloadFrames.
     */
    public static Sprite2[][] spriteCache = null;
    public static Image shadowImage = null;
    public int width;
    public int height;
    private Image image;
    private int srcX;
    private int srcY;
    /**
     * A sub-frame shows only the width by height region at srcX, srcY of an image that other
     * Sprite2 objects share.
     */
    private boolean isSubFrame = false;
    /**
     * Transform bits ORed with the draw call's flip argument; the result indexes transformTable.
     */
    private byte transform = 0;
    /**
     * Replaced by the count read in loadSpriteTable.
     */
    private static short frameCount = 98;
    /**
     * Indexed by flip | transform, so that value must stay within 0..16; the entry is passed to
     * drawRegion as its transform.
     */
    private static int[] transformTable = new int[]{0, 2, 1, 3, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 5};
    private static String[] frameNames = null;
    /**
     * frameDefs[id] holds one entry per definition: two bytes, type and value, or three when the
     * type is 4.
     */
    private static byte[][][] frameDefs = null;
    /**
     * Three shorts per id: cell width, cell height and definition count, at id * 3, id * 3 + 1 and
     * id * 3 + 2.
     */
    private static short[] frameInfo = null;
    public static final byte[] singleFrameIds = new byte[]{82};
    /**
     * Id groups for loadFrames and unloadFrames; ids found in more than one group, such as 14,
     * load once because loadFrame skips cached ids.
     */
    public static final byte[] commonFrameIds = new byte[]{15, 54, 5, 51, 49, 50, 55, 56, 57, 58, 0, 71, 72, 75, 76, 77, 44, 45, 78, 79, 66, 80, 34, 97};
    public static final byte[] battleFrameIds = new byte[]{74, 73, 16, 17, 48, 86, 87, 88, 89, 91, 90, 92, 93, 94, 95, 52, 53};
    public static final byte[] pairFrameIds = new byte[]{59, 60};
    public static final byte[] smallFrameIds = new byte[]{65, 47, 46, 14, 7, 68, 83};
    public static final byte[] extraFrameIds = new byte[]{70, 14, 81, 83, 84, 85, 7, 65, 68};

    public Sprite2(String path) {
        try {
            // A failed load is swallowed, leaving image null and width and height 0.
            this.image = Image.createImage(path);
            this.width = (short)this.image.getWidth();
            this.height = (short)this.image.getHeight();
            System.gc();
        } catch (Exception e) {
        }

    }

    public Sprite2(Sprite2 source, int x, int y, int width, int height) {
        // The sub-frame shares the source's image object rather than cutting a new one.
        this.image = source.image;
        this.width = (short)width;
        this.height = (short)height;
        this.srcX = (short)x;
        this.srcY = (short)y;
        this.isSubFrame = true;
    }

    private Sprite2(Sprite2 source, int extraTransform) {
        this.image = source.image;
        this.width = source.width;
        this.height = source.height;
        this.srcX = source.srcX;
        this.srcY = source.srcY;
        this.isSubFrame = source.isSubFrame;
        // ORing keeps the source's transform bits and adds the new ones.
        this.transform = (byte)(source.transform | extraTransform);
    }

    public final void draw(Graphics g, int x, int y, int anchor, int flip) {
        if (this.isSubFrame) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Narrows the clip to the frame box, its right and bottom edges held within the old
            // clip, so drawing the whole shared image shows only this cell.
            g.clipRect(x, y, Math.min(x + this.width, clipX + clipWidth) - x, Math.min(y + this.height, clipY + clipHeight) - y);
            if (flip == 0 && this.transform == 0) {
                // Drawing the full image shifted by -srcX, -srcY places the cell's top-left corner
                // at x, y.
                g.drawImage(this.image, x - this.srcX, y - this.srcY, 0);
            } else {
                g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, transformTable[flip | this.transform], x, y, 0);
            }

            // Restores the caller's clip.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if (flip == 0 && this.transform == 0) {
            g.drawImage(this.image, x, y, 0);
        } else {
            g.drawRegion(this.image, 0, 0, this.width, this.height, transformTable[flip | this.transform], x, y, 0);
        }

    }

    public static void drawNumber(Graphics g, String text, int x, int y, int minDigits, Sprite2[] digits) {
        int length;
        // Pads with leading zeros up to minDigits, e.g. "7" with 3 becomes "007"; length ends as
        // the padded length.
        for(length = text.length(); length < minDigits; ++length) {
            text = "0" + text;
        }

        int charIndex = 0;
        int drawX = x;

        for(int i = 0; i < length; ++i) {
            char ch = text.charAt(charIndex);
            // Digit sprites sit at 0..9 and ':' at 10, so text must hold only digits and colons;
            // the colon pulls the next glyph one pixel left.
            if (ch == ':') {
                digits[10].draw(g, drawX, y, 0, 0);
                --drawX;
            } else {
                digits[ch - '0'].draw(g, drawX, y, 0, 0);
            }

            // Every glyph advances by the width of digit 0.
            drawX += digits[0].width;
            ++charIndex;
        }

    }

    /**
     * An id already in spriteCache is left as it is, so each id is built once until unloaded.
     */
    public static final void loadFrame(int id) {
        System.out.println("Looking for: " + frameNames[id]);
        if (spriteCache[id] == null) {
            Sprite2[] frames;
            int baseCount;
            // Type 32/64 means the frames are stored as separate numbered images.
            if (frameInfo[id * 3 + 2] > 0 && (frameDefs[id][0][0] == 32 || frameDefs[id][0][0] == 64)) {
                // The count is a signed byte; negatives move into 0..255, e.g. -56 becomes 200,
                // before type 64 halves it.
                baseCount = frameDefs[id][0][1];
                if (baseCount < 0) {
                    baseCount += 256;
                }

                if (frameDefs[id][0][0] == 64) {
                    baseCount /= 2;
                }

                // Room for the numbered images plus every definition after the first, e.g. a count
                // of 6 and 3 definitions give 8 slots.
                frames = new Sprite2[baseCount + (frameInfo[id * 3 + 2] - 1)];

                for(int part = 0; part < baseCount; ++part) {
                    // Cuts at the last '.', e.g. "a.png" loads "/FrameImg/a_0.png".
                    frames[part] = new Sprite2("/FrameImg/" + frameNames[id].substring(0, frameNames[id].lastIndexOf('.')) + "_" + part + ".png");
                }
            } else {
                int columns;
                int rows;
                // Otherwise one sheet image is loaded and cut into cells sized by frameInfo.
                Sprite2 sheet = new Sprite2("/FrameImg/" + frameNames[id]);
                short cellWidth = frameInfo[id * 3];
                short cellHeight = frameInfo[id * 3 + 1];
                // A negative cell width keeps the whole sheet as one frame.
                if (cellWidth < 0) {
                    columns = 1;
                    rows = 1;
                } else {
                    // A zero cell size, or one at least the sheet size, gives one cell on that
                    // axis; else integer division, e.g. a 100-wide sheet with 32-wide cells gives
                    // 3 columns and leaves 4 pixels unused.
                    columns = cellWidth >= sheet.width || cellWidth == 0 ? 1 : sheet.width / cellWidth;
                    rows = cellHeight >= sheet.height || cellHeight == 0 ? 1 : sheet.height / cellHeight;
                }

                baseCount = columns * rows;
                // Here every definition gets a slot after the cells.
                frames = new Sprite2[baseCount + frameInfo[id * 3 + 2]];
                // A single cell uses the sheet itself, not a sub-frame.
                if (baseCount == 1) {
                    frames[0] = sheet;
                } else {
                    for(int row = 0; row < rows; ++row) {
                        for(int column = 0; column < columns; ++column) {
                            // Cells fill row by row, e.g. with 3 columns the cell at row 1, column
                            // 2 goes to index 5.
                            frames[row * columns + column] = new Sprite2(sheet, cellWidth * column, cellHeight * row, cellWidth, cellHeight);
                        }
                    }
                }
            }

            int offset = 0;

            // Derived frames reuse a base frame with an extra transform.
            for(int def = 0; def < frameInfo[id * 3 + 2]; ++def) {
                // For type 64, which got one fewer slot above, offset -1 moves each derived frame
                // back one slot.
                if (frameDefs[id][0][0] == 64) {
                    offset = -1;
                }

                // Only two-byte definitions make frames; three-byte type 4 entries leave their
                // slot null. For type 32 every such definition is skipped, for type 64 only the
                // first.
                if (frameDefs[id][def].length == 2) {
                    if (frameDefs[id][0][0] == 32 || frameDefs[id][0][0] == 64 && def == 0) {
                        continue;
                    }

                    try {
                        // Byte 1 names the base frame index and byte 0 the extra transform bits; a
                        // failure, such as an index outside frames, is printed and the slot stays
                        // null.
                        frames[baseCount + def + offset] = new Sprite2(frames[frameDefs[id][def][1]], frameDefs[id][def][0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The array is cached with any null slots it still has.
            spriteCache[id] = frames;
        }

    }

    public static final void loadSpriteTable() throws IOException {
        // Runs once; later calls return while spriteCache is set.
        if (spriteCache == null) {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/spr_s60.dat"));
            GameScreen.noOp();
            // frameCount comes from one signed byte and sizes all four tables.
            spriteCache = new Sprite2[frameCount = stream.readByte()][];
            frameNames = new String[frameCount];
            frameDefs = new byte[frameCount][][];
            frameInfo = new short[frameCount * 3];

            for(int id = 0; id < frameCount; ++id) {
                frameNames[id] = stream.readUTF();
                frameInfo[id * 3] = stream.readShort();
                frameInfo[id * 3 + 1] = stream.readShort();
                // A count of 0 or below leaves frameDefs[id] null; loadFrame then takes the sheet
                // path and its definition loop does not run.
                short defCount = frameInfo[id * 3 + 2] = stream.readByte();
                if (defCount > 0) {
                    frameDefs[id] = new byte[defCount][];

                    for(int def = 0; def < defCount; ++def) {
                        // Each definition is a type byte and a value byte, plus a third byte only
                        // for type 4.
                        short type = stream.readByte();
                        short value = stream.readByte();
                        if (type == 4) {
                            frameDefs[id][def] = new byte[3];
                            frameDefs[id][def][2] = stream.readByte();
                        } else {
                            frameDefs[id][def] = new byte[2];
                        }

                        frameDefs[id][def][0] = (byte)type;
                        frameDefs[id][def][1] = (byte)value;
                    }
                }
            }

            stream.close();
        }
    }

    public static void loadCommonFrames() throws IOException {
        loadFrames(commonFrameIds);
        // The shadow image is loaded after the common frames; an IOException from it reaches the
        // caller.
        shadowImage = Image.createImage("/FrameImg/shadow.png");
    }

    public static void loadSmallFrames() {
        loadFrames(smallFrameIds);
    }

    public static void loadFrames(byte[] ids) {
        for(int i = 0; i < ids.length; ++i) {
            loadFrame(ids[i]);
        }

    }

    public static void unloadFrames(byte[] ids) {
        for(int i = 0; i < ids.length; ++i) {
            // Clearing an entry lets loadFrame rebuild it on the next request; System.gc then asks
            // the VM to reclaim the dropped arrays.
            spriteCache[ids[i]] = null;
        }

        System.gc();
    }
}
