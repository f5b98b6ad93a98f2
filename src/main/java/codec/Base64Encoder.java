/*
 * Encodes bytes as Base64, one atom of up to three bytes per encodeAtom call, with BaseEncoder
 * driving the atoms and lines.
 */
package codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Standard Base64: each 3-byte atom becomes 4 characters, a short last atom is padded with '=',
 * and a line holds 57 bytes (76 characters).
 */
public class Base64Encoder extends BaseEncoder {

    /**
     * Shared with Base64Decoder, which looks up each character's value here.
     */
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    @Override
    protected int getBlockSize() {
        return 3;
    }

    @Override
    protected int getLineLength() {
        return 57;
    }

    @Override
    protected void encodeAtom(OutputStream output, byte[] data, int offset, int length) throws IOException {
        int bits = (data[offset] & 0xFF) << 16;
        if (length > 1) {
            bits |= (data[offset + 1] & 0xFF) << 8;
        }
        if (length > 2) {
            bits |= data[offset + 2] & 0xFF;
        }
        for (int i = 0; i < 4; i++) {
            // An atom of length bytes gives length + 1 characters and then '='. For the single
            // byte 0x41, bits 0x410000 give the values 16 and 16, so the output is "QQ==".
            output.write(i <= length ? ALPHABET.charAt((bits >> (18 - 6 * i)) & 0x3F) : '=');
        }
    }
}
