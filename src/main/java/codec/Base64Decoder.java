/*
 * Decodes Base64 one block per decodeBlock call, as BaseDecoder drives it, reading characters from
 * the stream and writing the bytes they carry.
 */
package codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Standard Base64: blocks of 4 characters, '=' padding, line breaks skipped. Any other character
 * is an error.
 */
public class Base64Decoder extends BaseDecoder {

    @Override
    protected int getBlockSize() {
        return 4;
    }

    @Override
    protected int getLineLength() {
        return 76;
    }

    @Override
    protected void decodeBlock(PushbackInputStream input, OutputStream output, int length) throws IOException {
        int bits = 0;
        int chars = 0;
        for (int i = 0; i < length; i++) {
            int c = input.read();
            // Line breaks inside a block are skipped and don't count toward its length.
            while (c == '\r' || c == '\n') {
                c = input.read();
            }
            // End of input at the start of a block means decoding is done; in the middle of a
            // block it is an error.
            if (c == -1) {
                if (i == 0) {
                    throw new StreamExhaustedException();
                }
                throw new IOException("Base64 block ends early");
            }
            if (c == '=') {
                continue;
            }
            int value = Base64Encoder.ALPHABET.indexOf(c);
            // chars < i means a '=' came earlier in the block, so a letter after padding is
            // rejected.
            if (value < 0 || chars < i) {
                throw new IOException("not Base64: " + (char) c);
            }
            bits = bits << 6 | value;
            chars++;
        }
        // Example "QQ==": chars is 2 and bits is 16<<6|16 = 1040, shifted 12 to fill 24 bits.
        // chars - 1 = 1 byte is written: (1040<<12)>>16 = 65, which is 'A'.
        bits <<= 6 * (length - chars);
        for (int i = 0; i < chars - 1; i++) {
            output.write(bits >> (6 * length - 8 * (i + 1)) & 0xFF);
        }
    }
}
