/*
 * Reads a packed resource made of a little-endian u16 entry count, one u32 offset per entry and
 * the concatenated blocks, through one shared forward-only stream. open loads the offset table,
 * seek reaches a block by skipping forward or by reopening the resource to go back, and the read
 * helpers decode bytes, shorts and ints low byte first. The same class holds a 256-entry sine
 * table with a seeded Random for the math helpers, and a zero-separated string table from "/o".
 * open must precede seek or readBlock, and loadTable must precede sin, cos and randomRange.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

final class ResourceReader {
    private static InputStream stream;
    private static String resourcePath;
    private static int entryCount;
    private static int[] offsets;
    /**
     * Index of the block whose start the stream is taken to sit at; reading block i leaves it at i
     * + 1.
     */
    private static int currentIndex;

    static Random random;
    static int[] lookupTable;

    static short separatorCount;
    static byte[] textData;
    static short[] textOffsets;

    static final boolean open(String path) {
        try {
            // Paths are compared by reference, so reopening the same string keeps the current
            // stream position and offsets.
            if (path == resourcePath) {
                return true;
            }

            if (stream != null) {
                stream.close();
                stream = null;
                System.gc();
            }
            System.gc();

            resourcePath = path;
            stream = resourcePath.getClass().getResourceAsStream(path);
            currentIndex = 0;

            // Header: entry count (u16) followed by one u32 offset per entry, relative to the end of the header.
            entryCount = readUnsignedShort();
            if (offsets != null) {
                offsets = null;
            }
            offsets = new int[entryCount];
            for (int idx = 0; idx < entryCount; idx++) {
                // Stored offsets become absolute file positions; with 3 entries the header is 2 +
                // 12 = 14 bytes, so a stored 0 becomes 14.
                offsets[idx] = 2 + 4 * entryCount + readInt();
            }

        } catch (Exception ignored) {
        }
        return true;
    }

    static final void seek(int index) {
        try {
            // The stream already sits at this block's start, so nothing is skipped.
            if (currentIndex == index) {
                currentIndex = index + 1;
                return;
            } else if (currentIndex > index) {
                // A stream cannot go back, so an earlier block reopens the resource and skips to
                // the first block.
                stream.close();
                stream = resourcePath.getClass().getResourceAsStream(resourcePath);
                currentIndex = 0;
                stream.skip(offsets[0]);
            }

            int diff;
            // Skips from the current block's start to the target, e.g. offsets[5] - offsets[2]
            // when moving from 2 to 5; this relies on the stream being at offsets[currentIndex].
            if ((diff = offsets[index] - offsets[currentIndex]) > 0) {
                stream.skip(diff);
            }

            currentIndex = index + 1;
        } catch (Exception ignored) {
        }
    }

    static final void close() {
        try {
            if (resourcePath != null) {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                // Clearing resourcePath makes the next open of any path read its header again.
                offsets = null;
                resourcePath = null;
                System.gc();
            }
        } catch (Exception ignored) {
        }
    }

    static final int readByte() {
        try {
            return stream.read();
        } catch (Exception ignored) {
        }
        // An exception yields 0, while end of stream passes through as -1.
        return 0;
    }

    static final int read(byte[] arr) {
        return readFully(arr, 0, arr.length);
    }

    static final int readFully(byte[] buf, int offset, int len) {
        int pos = offset;
        int remaining = len;
        int count;
        try {
            while (remaining > 0) {
                count = stream.read(buf, pos, remaining);
                remaining -= count;
                pos += count;
            }
        } catch (Exception ignored) {
        }
        // Returns the requested length rather than a count of bytes read.
        return len;
    }

    static final byte[] readBlock(int index) {
        byte[] result = null;
        if (index < 0 || index >= entryCount) {
            return null;
        }

        seek(index);
        // The block length is the gap to the next offset.
        read(result = new byte[offsets[index + 1] - offsets[index]]);
        return result;
    }

    static final int readUnsignedByte() {
        return readByte() & 0xff;
    }

    static final int readUnsignedShort() {
        // Low byte first: bytes 0x34 then 0x12 give 0x1234.
        return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
    }

    static final int readInt() {
        return (readByte() & 0xff)
                | ((readByte() & 0xff) << 8)
                | ((readByte() & 0xff) << 16)
                | ((readByte() & 0xff) << 24);
    }

    static final byte[] readByteArray(int index) {
        byte[] result = null;
        seek(index);
        int count;
        // A single count byte limits the array to 255 entries.
        result = new byte[count = readByte() & 0xff];
        for (int i = 0; i < count; i++) {
            result[i] = (byte) readByte();
        }
        return result;
    }

    static final byte[][] readByteArrays(int index) {
        byte[][] result = null;
        seek(index);
        int count;
        result = new byte[count = readByte() & 0xff][];
        for (int i = 0; i < count; i++) {
            // Each sub-array has its own length byte before its data.
            int len = readByte() & 0xff;
            if (result[i] != null) {
                result[i] = null;
            }
            result[i] = new byte[len];
            for (int j = 0; j < len; j++) {
                result[i][j] = (byte) readByte();
            }
        }
        return result;
    }

    static final short[][] readShortArrays(int index) {
        short[][] result = null;
        seek(index);
        int count;
        result = new short[count = readByte() & 0xff][];
        for (int i = 0; i < count; i++) {
            int len = readByte() & 0xff;
            if (result[i] != null) {
                result[i] = null;
            }
            result[i] = new short[len];
            for (int j = 0; j < len; j++) {
                // The cast turns values above 32767 negative.
                result[i][j] = (short) readUnsignedShort();
            }
        }
        return result;
    }

    static final int[][] readIntArrays(int index) {
        int[][] result = null;
        seek(index);
        int count;
        result = new int[count = readByte() & 0xff][];
        for (int i = 0; i < count; i++) {
            int len = readByte() & 0xff;
            if (result[i] != null) {
                result[i] = null;
            }
            result[i] = new int[len];
            for (int j = 0; j < len; j++) {
                result[i][j] = readInt();
            }
        }
        return result;
    }

    static final void loadTable(int index) {
        // A negative index skips the table but still reseeds the random generator.
        if (index >= 0) {
            seek(index);
            if (lookupTable != null) {
                lookupTable = null;
            }
            lookupTable = new int[256];
            for (int i = 0; i < 256; i++) {
                lookupTable[i] = readInt();
            }
        }
        random = new Random(System.currentTimeMillis());
    }

    static final int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    static final int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int r = random.nextInt();
        if (r < 0) {
            r *= -1;
        }
        // Gives a value from min up to max - 1; with min 3 and max 7, r % 4 adds 0 to 3.
        return min + r % (max - min);
    }

    // Angles use 256 steps per full turn.
    static final int cos(int angle) {
        // 64 steps is a quarter turn, so angle 0 reads sin(64).
        return sin(64 - angle);
    }

    static final int sin(int angle) {
        return lookupTable[angle & 0xff];
    }

    // Rational approximation of the arctangent for a fixed-point tangent ratio (256 = 1.0).
    private static int arctan(int start, int end, int ratio) {
        // For ratio up to 1.0 the first formula is used; larger ratios use the reciprocal form
        // subtracted from end, a quarter turn.
        if (ratio <= 256) {
            return start + 256 * ratio / (1536 + 432 * ratio * ratio / 65536);
        }
        return end - ratio * 256 / (432 + ratio * ratio * 6 / 256);
    }

    /**
     * Returns the vector's direction in 256 steps per turn, picking the quadrant from the signs
     * and passing the scaled ratio to arctan; for dx = 1, dy = 1 the ratio is 256 and the result
     * is 65536 / (1536 + 432) = 33.
     */
    static final int angle(int dx, int dy) {
        if (dx > 0) {
            if (dy > 0) {
                return arctan(0, 64, dy * 256 / dx);
            } else if (dy == 0) {
                return 0;
            }
            return 256 - (arctan(0, 64, -(dy * 256) / dx));
        }
        if (dx == 0) {
            if (dy > 0) {
                return 64;
            } else if (dy == 0) {
                return 0;
            }
            return 192;
        }
        if (dy > 0) {
            return 128 - (arctan(0, 64, -(dy * 256) / dx));
        } else if (dy == 0) {
            return 128;
        }
        // Both components negative give a positive ratio, measured from the half turn at 128.
        return arctan(128, 192, dy * 256 / dx);
    }

    static final int sqrt(long value) {
        // Builds the root one bit at a time from bit 15 down, keeping a bit when the remaining
        // value covers the square it adds; for 10, bits 2 and 1 are kept, giving 3.
        long result = 0L;
        long bit = 32768L;
        long idx = 15L;
        do {
            long temp;
            if (value >= (temp = ((result << 1) + bit) << (int) idx--)) {
                result += bit;
                value -= temp;
            }
        } while ((bit >>= 1L) > 0L);

        return (int) result;
    }

    // Loads a block of zero-separated strings and records the position of each separator.
    static final void loadText(int index) {
        separatorCount = 0;
        textOffsets = null;
        textData = null;
        open("/o");
        textData = readBlock(index);
        // Starting at 1 makes the count equal the number of strings, one more than the zeros.
        separatorCount = 1;
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                separatorCount++;
            }
        }
        if (textOffsets != null) {
            textOffsets = null;
        }
        textOffsets = new short[separatorCount + 2];
        short pos = 0;
        int n = 0;
        while (pos < textData.length) {
            if (textData[pos] == 0) {
                // Slot 0 keeps 0 as the start of the first string; later slots hold separator
                // positions and slot separatorCount holds the data length, the last string's end.
                textOffsets[++n] = pos;
            }
            pos++;
        }
        // With data "ab\0c" the table begins 0, 2, 4, so string 0 is "ab" and string 1 is "c".
        textOffsets[separatorCount] = (short) textData.length;
        close();
    }

    static final String getString(int index) {
        if (textData == null) {
            return "";
        }
        if (index >= 0 && index < textOffsets.length) {
            int start;
            if ((start = textOffsets[index] & 0xffff) != 0) {
                // A nonzero start is a separator position, so the string begins one byte later.
                start++;
            }
            int len;
            if ((len = (textOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            // Bytes are decoded with the platform default encoding.
            return new String(textData, start, len);
        }
        return "";
    }

    static final Image loadImage(String path, int index) {
        // Keeps the open stream without rereading the header when the same path string is already
        // open.
        open(path);
        return createImage(index);
    }

    static final Image createImage(int index) {
        byte[] data;
        return Image.createImage(data = readBlock(index), 0, data.length);
    }
}
