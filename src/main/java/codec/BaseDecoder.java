/*
 * Decodes text-encoded input back into bytes, line by line and block by block, and leaves the
 * block format to subclasses. decodeBuffer wraps the input in a pushback stream and calls
 * decodeStart once. It then loops: readLineLength gives a line length, decodeBlock handles it in
 * getBlockSize() pieces, and decodeLineEnd closes the line. The loop has no normal exit; decoding
 * stops only when a StreamExhaustedException escapes one of these hooks, and decodeEnd then runs.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class BaseDecoder {

	protected abstract int getBlockSize();

	protected abstract int getLineLength();

	protected abstract void decodeBlock(PushbackInputStream input, OutputStream output, int length)
			throws IOException;

	public void decodeBuffer(InputStream input, OutputStream output) throws IOException {
		PushbackInputStream pushback = new PushbackInputStream(input);

		decodeStart(pushback, output);
		try {
			do {

				int lineLength = readLineLength(pushback, output);
				int offset;
				// Full blocks are decoded while a whole block still leaves bytes over. With block
				// size 4 and line length 10, this decodes offsets 0 and 4 and stops at offset 8.
				for (offset = 0; offset + getBlockSize() < lineLength; offset += getBlockSize()) {
					decodeBlock(pushback, output, getBlockSize());
				}

				// An exact fit gets one more full block; otherwise the remainder goes as a short
				// block, 10 - 8 = 2 in that example. A line length of 0 passes length 0.
				if (offset + getBlockSize() == lineLength) {
					decodeBlock(pushback, output, getBlockSize());
				} else {
					decodeBlock(pushback, output, lineLength - offset);
				}
				decodeLineEnd(pushback, output);
			} while (true);
		} catch (StreamExhaustedException e) {
			// the end of the input ends decoding
			decodeEnd(pushback, output);
		}
	}

	public byte[] decodeString(String s) throws IOException {
		byte bytes[] = new byte[s.length()];
		// This deprecated overload keeps only the low eight bits of each char, so each character
		// becomes one byte.
		s.getBytes(0, s.length(), bytes, 0);
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		decodeBuffer(input, output);
		return output.toByteArray();
	}

	protected void decodeStart(PushbackInputStream input, OutputStream output) {

	}

	protected void decodeEnd(PushbackInputStream input, OutputStream output) {

	}

	protected int readLineLength(PushbackInputStream input, OutputStream output) {
		return getLineLength();
	}

	protected void decodeLineEnd(PushbackInputStream input, OutputStream output) {

	}

	protected int readBytes(InputStream input, byte buffer[], int offset, int length) throws IOException {
		for (int i = 0; i < length; i++) {
			int b = input.read();
			if (b == -1) {
				// A short read returns the count already stored; -1 comes back only when the
				// stream ended before any byte was read.
				return i != 0 ? i : -1;
			}
			buffer[i + offset] = (byte) b;
		}

		return length;
	}
}
