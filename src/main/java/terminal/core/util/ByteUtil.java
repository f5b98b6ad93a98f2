/*
 * Small byte helpers: ASCII text out of a buffer from an offset, and hex parsing with left
 * padding. With an offset equal to data.length, decodeString gives an empty string. A larger
 * offset makes the length negative, and the String constructor throws.
 */
package terminal.core.util;

import java.nio.charset.StandardCharsets;

import sdk.comm.core.util.bytes.BytesUtils;

public class ByteUtil {

    /**
     * The ASCII text from offset to the end, without trailing NUL or blank padding.
     */
    public static String decodeString(byte[] data, int offset) {
        return new String(data, offset, data.length - offset, StandardCharsets.US_ASCII).trim();
    }

    /**
     * An odd number of digits is read as a number: "100" gives 01 00.
     */
    public static byte[] hexToBytes(String hex) {
        return BytesUtils.hexToBytes(hex, BytesUtils.Padding.PADDING_LEFT);
    }
}
