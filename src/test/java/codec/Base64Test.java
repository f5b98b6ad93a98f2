/*
 * Checks Base64Encoder and Base64Decoder against hand-worked strings and against java.util.Base64
 * for the unbroken output. It covers padding of a short last group, line breaks in long output,
 * decoding across LF and CRLF breaks, and refusal of bad input, which must surface as IOException.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.Base64;

public class Base64Test {

    private final Base64Encoder encoder = new Base64Encoder();
    private final Base64Decoder decoder = new Base64Decoder();

    @Test
    public void padsShortLastAtoms() throws IOException {
        // One or two leftover bytes give two or one padding characters; a full group of three
        // gives none.
        assertEquals("TQ==", encoder.encode("M".getBytes()));
        assertEquals("TWE=", encoder.encode("Ma".getBytes()));
        assertEquals("TWFu", encoder.encode("Man".getBytes()));
        assertEquals("M", new String(decoder.decodeString("TQ==")));
        assertEquals("Ma", new String(decoder.decodeString("TWE=")));
        // Empty input decodes to no bytes rather than failing.
        assertEquals("", new String(decoder.decodeString("")));
    }

    @Test
    public void breaksLinesAfter57BytesAndReadsAcrossLineBreaks() throws IOException {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        String encoded = encoder.encode(data);
        String[] lines = encoded.split("\n");
        // 200 bytes give 268 characters. At 76 characters per line, for 57 bytes, that makes three
        // full lines and a last line of 40 characters.
        assertEquals(4, lines.length);
        assertEquals(76, lines[0].length());
        // Only the line breaks differ from the standard encoding.
        assertEquals(Base64.getEncoder().encodeToString(data), encoded.replace("\n", ""));

        assertArrayEquals(data, decoder.decodeString(encoded));
        assertArrayEquals(data, decoder.decodeString(encoded.replace("\n", "\r\n")));
    }

    @Test
    public void rejectsWhatIsNotBase64() {
        // A character outside the alphabet, data after padding, and a length that is not a
        // multiple of four must each throw IOException.
        for (String bad : new String[]{"TW*u", "TQ=x", "TWF"}) {
            try {
                decoder.decodeString(bad);
                fail(bad);
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
