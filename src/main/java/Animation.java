/*
 * Loads sprite animation data from /spr/<name>.dat resources into Animation objects, and loads and
 * caches the PNG sheets each animation draws from. The objects sit in static tables that run
 * parallel to a fixed list of animation names. loadAnimation parses the binary layout into
 * per-instance arrays and stores the result at the name's table position. It then maps that
 * position to a hard-coded set of image names and resolves each one to a slot in the shared image
 * cache, loading the image on first use. unload and clearAll drop entries from these tables and
 * ask the VM to collect garbage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Animation {
    /**
     * Five shorts per entry, read in this order: two shorts, two values stored as bytes in format
     * 1 or shorts in format 2, then one byte; entry e starts at index 5*e.
     */
    public short[] frames = null;

    /**
     * One array per frame with four shorts per box: two coordinates (bytes in format 1, shorts in
     * format 2), a byte, then a short; box b of frame f starts at frameBoxes[f][4*b].
     */
    public short[][] frameBoxes = null;

    /**
     * Four values per frame; allocated only when layout is 1 or 3, otherwise null.
     */
    public short[][] offsetsA = null;

    /**
     * Four values per frame; allocated only when layout is 2 or 3, otherwise null.
     */
    public short[][] offsetsB = null;

    /**
     * One array of byte pairs per point set; pair p sits at indices 2*p and 2*p+1, so each length
     * is twice the matching pointCounts entry.
     */
    public short[][] pointData = null;

    /**
     * 1 reads the variable-size fields as bytes and 2 as shorts; any other value reads nothing for
     * them and leaves them at zero.
     */
    private byte format = 0;

    /**
     * Chooses which per-frame offset arrays exist: 1 gives offsetsA, 2 gives offsetsB, 3 gives
     * both.
     */
    private byte layout = 0;

    /**
     * Positions into images and imageNames for the sheets this animation uses, in the order the
     * hard-coded mapping lists them; a name absent from imageNames gives -1.
     */
    public int[] imageIndices;

    /**
     * A name's position here is its index into animations and animLoaded, and it selects the image
     * mapping in loadAnimation.
     */
    public static String[] animNames = null;

    /**
     * Image cache parallel to imageNames; loadImage fills a null slot on demand.
     */
    public static Image[] images = null;

    /**
     * Loaded animations by animNames position; null until loaded and again after unload or
     * clearAll.
     */
    public static Animation[] animations = null;

    private static String[] imageNames = null;

    public static boolean[] animLoaded = null;

    /**
     * Pair count of each point set, narrowed to a byte.
     */
    byte[] pointCounts;

    /**
     * Reads the whole resource in one pass. Counts are read with the signed readByte, so a usable
     * byte count runs from 0 to 127. The table entry is written only after parsing ends, so an
     * IOException while parsing is printed and leaves the table unchanged for this name.
     */
    public static void loadAnimation(String name) {
        Animation anim = new Animation();
        try {
            DataInputStream ds = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/spr/").append(name).append(".dat").toString()));

            anim.format = ds.readByte();
            anim.layout = ds.readByte();
            // The third header byte is read only to advance the stream.
            ds.readByte();
            // The short is the entry count and each entry takes five slots, so 12 entries give a
            // 60-slot array.
            anim.frames = new short[(ds.readShort() * 5)];

            for (int i = 0; i < anim.frames.length; i += 5) {
                anim.frames[i] = ds.readShort();
                anim.frames[(i + 1)] = ds.readShort();
                if (anim.format == 1) {
                    anim.frames[(i + 2)] = ds.readByte();
                    anim.frames[(i + 3)] = ds.readByte();
                } else if (anim.format == 2) {
                    anim.frames[(i + 2)] = ds.readShort();
                    anim.frames[(i + 3)] = ds.readShort();
                }
                anim.frames[(i + 4)] = ds.readByte();
            }

            // The frame count sizes frameBoxes and whichever offset arrays the layout asks for;
            // these must exist before the per-frame loop fills them.
            short frameCount = ds.readByte();
            anim.frameBoxes = new short[frameCount][];

            switch (anim.layout) {
            case 1:
                anim.offsetsA = new short[frameCount][];
                break;
            case 2:
                anim.offsetsB = new short[frameCount][];
                break;
            case 3:
                anim.offsetsA = new short[frameCount][];
                anim.offsetsB = new short[frameCount][];
            }

            for (int f = 0; f < frameCount; f++) {
                int k;
                // Within a frame the stream holds the offsets first and then the box list, so this
                // switch must run before the boxes are read.
                switch (anim.layout) {
                case 1:
                    anim.offsetsA[f] = new short[4];

                    for (k = 0; k < 4; k++) {
                        if (anim.format == 1) {
                            anim.offsetsA[f][k] = ds.readByte();
                        } else if (anim.format == 2) {
                            anim.offsetsA[f][k] = ds.readShort();
                        }
                    }
                    break;
                case 2:
                    anim.offsetsB[f] = new short[4];

                    for (k = 0; k < 4; k++) {
                        if (anim.format == 1) {
                            anim.offsetsB[f][k] = ds.readByte();
                        } else if (anim.format == 2) {
                            anim.offsetsB[f][k] = ds.readShort();
                        }
                    }
                    break;
                case 3:
                    anim.offsetsA[f] = new short[4];

                    for (k = 0; k < 4; k++) {
                        if (anim.format == 1) {
                            anim.offsetsA[f][k] = ds.readByte();
                        } else if (anim.format == 2) {
                            anim.offsetsA[f][k] = ds.readShort();
                        }
                    }
                    anim.offsetsB[f] = new short[4];

                    for (k = 0; k < 4; k++) {
                        if (anim.format == 1) {
                            anim.offsetsB[f][k] = ds.readByte();
                        } else if (anim.format == 2) {
                            anim.offsetsB[f][k] = ds.readShort();
                        }
                    }
                }

                short boxCount = ds.readByte();
                // Shifting left by 2 gives four slots per box: 3 boxes make 12 slots.
                anim.frameBoxes[f] = new short[boxCount << 2];

                for (k = 0; k < anim.frameBoxes[f].length; k += 4) {
                    if (anim.format == 1) {
                        anim.frameBoxes[f][k] = ds.readByte();
                        anim.frameBoxes[f][(k + 1)] = ds.readByte();
                    } else if (anim.format == 2) {
                        anim.frameBoxes[f][k] = ds.readShort();
                        anim.frameBoxes[f][(k + 1)] = ds.readShort();
                    }
                    // In both formats the third and fourth fields are a byte and a short.
                    anim.frameBoxes[f][(k + 2)] = ds.readByte();
                    anim.frameBoxes[f][(k + 3)] = ds.readShort();
                }
            }


            // Point sets follow all frames, and point values are bytes in both formats.
            short sets = ds.readByte();
            anim.pointCounts = new byte[sets];
            anim.pointData = new short[sets][];

            for (int j = 0; j < sets; j++) {
                short pointCount = ds.readByte();
                anim.pointCounts[j] = (byte)pointCount;
                // Two slots per point, so 5 points give 10 slots.
                anim.pointData[j] = new short[pointCount << 1];

                for (int k = 0; k < anim.pointData[j].length; k += 2) {
                    anim.pointData[j][k] = ds.readByte();
                    anim.pointData[j][(k + 1)] = ds.readByte();
                }
            }

            ds.close();
            // indexOf compares references, so name must be the same String object as the animNames
            // entry. A string literal meets this because Java interns literals; any other string
            // gives -1.
            int animIdx = indexOf(animNames, name);
            animations[animIdx] = anim;
            String[] refImages = null;

            // Maps the animNames position to the image names this animation draws from. The
            // mapping is positional, so reordering either name table needs these cases changed
            // with it. Some images belong to more than one animation: imageNames[4] to positions 1
            // and 2, and imageNames[22] to 13 and 21.
            if (animIdx == 1) {
                refImages = new String[3];
                refImages[0] = imageNames[2];
                refImages[1] = imageNames[3];
                refImages[2] = imageNames[4];
            } else if (animIdx == 0) {
                refImages = new String[2];
                refImages[0] = imageNames[0];
                refImages[1] = imageNames[1];
            } else if (animIdx == 2) {
                refImages = new String[1];
                refImages[0] = imageNames[4];
            } else if (animIdx == 3) {
                refImages = new String[2];
                refImages[0] = imageNames[5];
                refImages[1] = imageNames[6];
            } else if (animIdx == 4) {
                refImages = new String[1];
                refImages[0] = imageNames[7];
            } else if (animIdx == 5) {
                refImages = new String[1];
                refImages[0] = imageNames[8];
            } else if (animIdx == 6) {
                refImages = new String[2];
                refImages[0] = imageNames[9];
                refImages[1] = imageNames[10];
            } else if (animIdx == 7) {
                refImages = new String[2];
                refImages[0] = imageNames[11];
                refImages[1] = imageNames[12];
            } else if (animIdx == 8) {
                refImages = new String[1];
                refImages[0] = imageNames[13];
            } else if (animIdx == 9) {
                refImages = new String[1];
                refImages[0] = imageNames[14];
            } else if (animIdx == 10) {
                refImages = new String[2];
                refImages[0] = imageNames[15];
                refImages[1] = imageNames[16];
            } else if (animIdx == 11) {
                refImages = new String[2];
                refImages[0] = imageNames[17];
                refImages[1] = imageNames[18];
            } else if (animIdx == 12) {
                refImages = new String[2];
                refImages[0] = imageNames[19];
                refImages[1] = imageNames[20];
            } else if (animIdx == 13) {
                refImages = new String[2];
                refImages[0] = imageNames[21];
                refImages[1] = imageNames[22];
            } else if (animIdx == 14) {
                refImages = new String[1];
                refImages[0] = imageNames[23];
            } else if (animIdx == 15) {
                refImages = new String[2];
                refImages[0] = imageNames[24];
                refImages[1] = imageNames[25];
            } else if (animIdx == 16) {
                refImages = new String[2];
                refImages[0] = imageNames[26];
                refImages[1] = imageNames[27];
            } else if (animIdx == 17) {
                refImages = new String[1];
                refImages[0] = imageNames[28];
            } else if (animIdx == 18) {
                refImages = new String[1];
                refImages[0] = imageNames[29];
            } else if (animIdx == 19) {
                refImages = new String[2];
                refImages[0] = imageNames[30];
                refImages[1] = imageNames[31];
            } else if (animIdx == 20) {
                refImages = new String[2];
                refImages[0] = imageNames[32];
                refImages[1] = imageNames[33];
            } else if (animIdx == 21) {
                refImages = new String[1];
                refImages[0] = imageNames[22];
            }

            // animNames holds 22 names and positions 0 to 21 each have a case, so refImages is set
            // for every listed name.
            int refLen = refImages.length;
            anim.imageIndices = new int[refLen];

            for (int i = 0; i < refLen; i++) {
                // findImageIndex also loads the sheet when its cache slot is empty.
                anim.imageIndices[i] = findImageIndex(refImages[i]);
            }

        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Load Animation:").append(name).append("  Err").toString());
        }
    }

    /**
     * Linear search by reference equality (==), not String.equals; returns the first matching
     * position, or -1.
     */
    private static int indexOf(String[] arr, String name) {
        for (int i = 0; i < arr.length; i++) {
            if (name == arr[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads /spr/<name>.png only when the slot is null, so later calls reuse the cached Image. On
     * IOException it prints a message and returns null, leaving the slot empty for a later
     * attempt.
     */
    private static Image loadImage(int index) {
        String name = imageNames[index];
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(new StringBuffer().append("/spr/").append(name).append(".png").toString());
            } catch (IOException e) {
                System.out.println(new StringBuffer().append("Load Image:").append(name).append("  ERR").toString());
            }
        }
        return images[index];
    }

    /**
     * Unlike indexOf, this matches by content through compareTo; the first match has its image
     * loaded before its position is returned.
     */
    private static int findImageIndex(String name) {
        for (int i = 0; i < imageNames.length; i++) {
            if (imageNames[i].compareTo(name) == 0) {
                loadImage(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops every animation and cached image reference, then calls System.gc, which only requests
     * a collection.
     */
    public static void clearAll() {
        for (int i = 0; i < animations.length; i++) {
            animations[i] = null;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    public static void unload(int animIndex, boolean force) {
        // Returns early when the animation was never loaded or has already been unloaded;
        // otherwise it clears each image slot the animation lists and then the animation's own
        // entry.
        if (animations[animIndex] == null) {
            return;
        }

        int refCount = animations[animIndex].imageIndices.length;

        for (int i = 0; i < refCount; i++) {
            images[animations[animIndex].imageIndices[i]] = null;
        }

        animations[animIndex] = null;
        System.gc();
    }

    static {
        // Both name tables are filled here, and the other arrays are sized from them so their
        // positions stay parallel.
        animNames = new String[]{"enemy0", "zgl", "xg", "gjs", "lb", "z", "pangzi", "xhd", "fire", "y", "zl", "mh", "cy", "zuoc", "zuocbing", "cc", "lvbu", "xg3", "xg4", "hg", "xhy", "zuochuo"};
        animLoaded = new boolean[animNames.length];
        animations = new Animation[animNames.length];
        imageNames = new String[]{"enemy_00", "enemy_01", "action1", "action2", "action3", "gjsss", "wq111", "lb", "z", "pangzi", "wq", "xhds", "wqs", "fire", "y", "zll", "zljn", "mh_s", "mhjn", "cy-s", "cyjn-s", "zc", "zc_xg", "zc_xg2", "ccs", "ccjn", "lb_s", "lb_xg", "xg3", "xg4", "hg", "hgjn", "xhy", "xhy-jn"};
        images = new Image[imageNames.length];
    }
}
