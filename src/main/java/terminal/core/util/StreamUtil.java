/*
 * Returns the hex of every byte written to the stream so far; the stream itself is left as it was
 * and can keep growing.
 */
package terminal.core.util;

import java.io.ByteArrayOutputStream;

import ecr.protocol.ByteUtils;

public class StreamUtil {

    public static String toHex(ByteArrayOutputStream stream) {
        return ByteUtils.toHex(stream.toByteArray());
    }
}
