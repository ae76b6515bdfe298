/*
 * Loads one dialog record from a resource stream and keeps its texts, numbers and flags for later
 * reads. The constructor reads every field in a fixed order, each string as a length-prefixed run
 * of encoded character pairs, and turns the numeric fields into ints with Integer.parseInt. The
 * last string is split on '|' into start and end index tables, so getSegment can cut pieces out
 * without scanning again. Body, note and option texts are kept whole and wrapped again on each
 * line request; only the first body and note lines are stored at load time.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class DialogData {
    private String bodyHead;
    private String noteHead;
    private String body;
    private String note;
    /**
     * Both values, and count below, stay 0 when their stored text is empty.
     */
    private int firstValue;
    private int secondValue;
    private boolean flagA;
    private boolean flagB;
    private String title;
    private String subtitle;
    private String options;
    private String footer;
    private boolean flagC;
    private int count;
    private String segmentText;
    /**
     * Inclusive start and end character indexes into segmentText, one pair per segment; entries
     * past the last segment found stay 0.
     */
    private short[] segmentStarts;
    private short[] segmentEnds;
    /**
     * Highest segment index given by the stream; both index tables hold maxIndex + 1 entries.
     */
    private byte maxIndex;

    // Each string is stored as a 16-bit byte length followed by shifted two-byte characters.
    public DialogData(String path) {
        // Fields are read in this order: subtitle, title, four flag bytes with the third dropped,
        // first and second value, body, note, options, a discarded number, count, footer, maxIndex
        // and the segment text. An IOException ends reading silently, so every field not yet
        // reached keeps its default of null, 0 or false.
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The length is a big-endian unsigned 16-bit byte count built from two reads, e.g.
            // bytes 1 and 4 give 260 bytes, which is 130 characters at two bytes each.
            byte[] bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            StringBuffer buffer = new StringBuffer();

            int index;
            for(index = 0; index < bytes.length; index += 2) {
                // Each pair becomes one char: the high byte minus 7 forms the upper eight bits and
                // the low byte plus 9, masked to 0..255, the lower eight, e.g. bytes 7 and 56 give
                // (0 << 8) + 65, the letter 'A', and a low byte of -20 gives -11 & 255 = 245.
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            this.subtitle = new String(buffer);
            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            this.title = new String(buffer);
            if (this.options != null) {
                this.getOptionLine(0).compareTo("1");
            }

            // A flag is true only for a byte of exactly 1; 0, 2 or any other value gives false.
            this.flagA = stream.readUnsignedByte() == 1;
            this.flagB = stream.readUnsignedByte() == 1;
            // This byte is read and dropped so flagC and the strings after it line up with the
            // stream.
            stream.readUnsignedByte();
            this.flagC = stream.readUnsignedByte() == 1;
            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            String text;
            // Empty text leaves firstValue at 0; other text must be a decimal integer, because a
            // NumberFormatException from Integer.parseInt is not an IOException and leaves the
            // constructor uncaught.
            if (!(text = new String(buffer)).equals("")) {
                this.firstValue = Integer.parseInt(text);
            }

            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            text = new String(buffer);
            if (!text.equals("")) {
                this.secondValue = Integer.parseInt(text);
            }

            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            this.body = new String(buffer);
            if (!this.body.equals("") && this.body != null) {
                // bodyHead is the first wrapped line and stays null when body is empty.
                this.bodyHead = GraphicsHelper.wrapText(this.body, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[0];
            }

            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            this.note = new String(buffer);
            if (!this.note.equals("") && this.note != null) {
                this.noteHead = GraphicsHelper.wrapText(this.note, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[0];
            }
            int length = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            bytes = new byte[length];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            // Options stay unwrapped here; getOptionLine wraps them on each call.
            this.options = new String(buffer);
            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            if (!(text = new String(buffer)).equals("")) {
                // This number is parsed and thrown away, yet text that is not a decimal integer
                // still raises NumberFormatException here.
                Integer.parseInt(text);
            }

            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            text = new String(buffer);
            if (!text.equals("")) {
                this.count = Integer.parseInt(text);
            }

            bytes = new byte[(stream.readUnsignedByte() << 8) + stream.readUnsignedByte()];
            stream.readFully(bytes);
            buffer = new StringBuffer();

            for(index = 0; index < bytes.length; index += 2) {
                buffer.append((char)((bytes[index] - 7 << 8) + (bytes[index + 1] + 9 & 255)));
            }

            this.footer = new String(buffer);
            this.maxIndex = stream.readByte();
            int segmentLength = (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();
            // Both tables are sized from maxIndex, so the segment text may hold at most maxIndex
            // '|' separators; one more would index past them.
            this.segmentStarts = new short[this.maxIndex + 1];
            this.segmentEnds = new short[this.maxIndex + 1];
            byte[] segmentBytes = new byte[segmentLength];
            stream.readFully(segmentBytes);
            StringBuffer segmentBuffer = new StringBuffer();

            for(int byteIndex = 0; byteIndex < segmentLength; byteIndex += 2) {
                segmentBuffer.append((char)((segmentBytes[byteIndex] - 7 << 8) + (segmentBytes[byteIndex + 1] + 9 & 255)));
            }

            this.segmentText = new String(segmentBuffer);
            short lastBar = -1;
            byte segment = 0;

            // Segments are separated by '|'.
            int pos;
            // The scan runs over segmentLength >> 1 characters, e.g. 8 bytes give 4. For "ab|c"
            // the bar at 2 records segment 0 as 0..1 and lastBar becomes 2.
            for(pos = 0; pos < segmentLength >> 1; ++pos) {
                if (segmentBuffer.charAt(pos) == '|') {
                    // lastBar starts at -1 so the first segment starts at 0; two adjacent bars, as
                    // in "a||b", give segment 1 start 2 and end 1, which getSegment returns as an
                    // empty string.
                    this.segmentStarts[segment] = (short)(lastBar + 1);
                    this.segmentEnds[segment] = (short)(pos - 1);
                    ++segment;
                    lastBar = (short)pos;
                }
            }

            // Text after the last bar, or the whole text when there is none, closes the final
            // segment, e.g. "ab|c" gives segment 1 as 3..3; an empty segment text gives 0..-1.
            this.segmentStarts[segment] = (short)(lastBar + 1);
            pos = segmentLength >> 1;
            this.segmentEnds[segment] = (short)(pos - 1);
            stream.close();
        } catch (IOException e) {
        }
    }

    public final int getCount() {
        return this.count;
    }

    public final boolean isFlagC() {
        return this.flagC;
    }

    public final String getBodyLine(int line) {
        // The whole body is wrapped again on every call and then indexed; a line number outside
        // the wrapped array throws ArrayIndexOutOfBoundsException.
        String[] lines = GraphicsHelper.wrapText(this.body, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        return lines[line];
    }

    public final String getNoteLine(int line) {
        String[] lines = GraphicsHelper.wrapText(this.note, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        return lines[line];
    }

    public final int getFirstValue() {
        return this.firstValue;
    }

    public final int getSecondValue() {
        return this.secondValue;
    }

    public final boolean isFlagA() {
        return this.flagA;
    }

    public final boolean isFlagB() {
        return this.flagB;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final String getSegment(int segment) {
        // Ends are inclusive, so 1 is added for substring's exclusive end, e.g. 0..1 of "ab|c"
        // yields "ab".
        return this.segmentText.substring(this.segmentStarts[segment], this.segmentEnds[segment] + 1);
    }

    public final String getOptionLine(int line) {
        return GraphicsHelper.wrapText(this.options, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[line];
    }

    public final String getFooter() {
        return this.footer;
    }

    public final String getBodyHead() {
        return this.bodyHead;
    }

    public final String getNoteHead() {
        return this.noteHead;
    }
}
