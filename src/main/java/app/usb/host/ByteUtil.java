/*
 * A stateless singleton that reads four-byte integers in either byte order from the USB status
 * frames.
 */
package app.usb.host;

import ecr.protocol.ByteUtils;

/**
 * Reads the integers of the USB status frames.
 */
class ByteUtil {

    enum ByteOrder {
        BIG_ENDIAN, LITTLE_ENDIAN
    }

    private static final ByteUtil INSTANCE = new ByteUtil();

    static ByteUtil getInstance() {
        return INSTANCE;
    }

    int readInt(byte[] data, int offset, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            return ByteUtils.getInt(data, offset);
        }
        // In little-endian order the lowest byte comes first, so 01 00 00 00 reads as 1.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
}
