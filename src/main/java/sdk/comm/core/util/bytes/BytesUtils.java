/*
 * Helpers that write a short in either byte order and turn a hex string into bytes.
 */
package sdk.comm.core.util.bytes;

/**
 * Byte order and hex conversions.
 */
public class BytesUtils {

    public enum Endian {
        BIG_ENDIAN, LITTLE_ENDIAN
    }

    /**
     * Which side of an odd-length hex string gets the missing '0'.
     */
    public enum Padding {
        PADDING_LEFT, PADDING_RIGHT
    }

    public static void writeShort(short value, byte[] dest, int offset, Endian endian) {
        byte high = (byte) (value >> 8);
        byte low = (byte) value;
        // 0x1234 is written as 12 34 big-endian and as 34 12 little-endian.
        dest[offset] = endian == Endian.BIG_ENDIAN ? high : low;
        dest[offset + 1] = endian == Endian.BIG_ENDIAN ? low : high;
    }

    public static byte[] hexToBytes(String hex, Padding padding) {
        if (hex.length() % 2 != 0) {
            // "ABC" becomes 0A BC when padded left and AB C0 when padded right; an empty string
            // gives an empty array.
            hex = padding == Padding.PADDING_LEFT ? "0" + hex : hex + "0";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit accepts upper and lower case; any other character throws
            // IllegalArgumentException naming the padded string.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
