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

	protected abstract void decodeBlock(PushbackInputStream pushbackinputstream, OutputStream outputstream, int j)
			throws IOException;

	public void decodeBuffer(InputStream inputstream, OutputStream outputstream) throws IOException {
		PushbackInputStream pushbackinputstream = new PushbackInputStream(inputstream);

		decodeStart(pushbackinputstream, outputstream);
		try {
			do {

				int i = readLineLength(pushbackinputstream, outputstream);
				int j;
				for (j = 0; j + getBlockSize() < i; j += getBlockSize()) {
					decodeBlock(pushbackinputstream, outputstream, getBlockSize());
					getBlockSize();
				}

				if (j + getBlockSize() == i) {
					decodeBlock(pushbackinputstream, outputstream, getBlockSize());
					getBlockSize();
				} else {
					decodeBlock(pushbackinputstream, outputstream, i - j);
				}
				decodeLineEnd(pushbackinputstream, outputstream);
			} while (true);
		} catch (StreamExhaustedException e) {
			// the end of the input ends decoding
			decodeEnd(pushbackinputstream, outputstream);
		}

		return;
	}

	public byte[] decodeString(String s) throws IOException {
		byte abyte0[] = new byte[s.length()];
		s.getBytes(0, s.length(), abyte0, 0);
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		decodeBuffer(bytearrayinputstream, bytearrayoutputstream);
		return bytearrayoutputstream.toByteArray();
	}

	protected void decodeStart(PushbackInputStream pushbackinputstream, OutputStream outputstream) {

	}

	protected void decodeEnd(PushbackInputStream pushbackinputstream, OutputStream outputstream) {

	}

	protected int readLineLength(PushbackInputStream pushbackinputstream, OutputStream outputstream) {
		return getLineLength();
	}

	protected void decodeLineEnd(PushbackInputStream pushbackinputstream, OutputStream outputstream) {

	}

	protected int readBytes(InputStream inputstream, byte abyte0[], int i, int j) throws IOException {
		for (int k = 0; k < j; k++) {
			int l = inputstream.read();
			if (l == -1) {
				return k != 0 ? k : -1;
			}
			abyte0[k + i] = (byte) l;
		}

		return j;
	}
}
