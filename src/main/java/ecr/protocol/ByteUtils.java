/*
 * Static helpers for the frame codec: big-endian reads of 16- and 32-bit values from a byte array,
 * and uppercase hex rendering for logs.
 */
package ecr.protocol;

public class ByteUtils {
    /**
     * Masking stops sign extension, so bytes 00 00 04 00 give 1024 and FF FF FF FF gives -1. It
     * reads exactly four bytes from nPos.
     */
    public static int getInt(byte[] pData, int nPos) {
        return ((pData[nPos + 0] << 24) & 0xFF000000) |
                ((pData[nPos + 1] << 16) & 0x00FF0000) |
                ((pData[nPos + 2] << 8) & 0x0000FF00) |
                (pData[nPos + 3] & 0x000000FF);
    }

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            r.append(HEX_DIGITS[(b & 0xF0) >>> 4]);
            r.append(HEX_DIGITS[b & 0xF]);
        }
        return r.toString();
    }

    public static short getShort(byte[] data, int nPos) {
        return (short)(((data[nPos] << 8) & 0xFF00) |
                (data[nPos + 1] & 0x00FF));
    }
}
