/*
 * Marks a clean end of input at a block boundary; Base64Decoder throws it so the caller can stop
 * without an error.
 */
package codec;

import java.io.IOException;

/**
 * Thrown by a decoder when its input ends at a block boundary: decoding is complete.
 */
public class StreamExhaustedException extends IOException {

    private static final long serialVersionUID = 1L;
}
