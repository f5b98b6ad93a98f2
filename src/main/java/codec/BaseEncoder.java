/*
 * Turns bytes into encoded text a line at a time, with subclasses supplying the atom encoding.
 * encodeBuffer fills a buffer of getLineLength() bytes and brackets each line with encodeLineStart
 * and encodeLineEnd. It hands the line to encodeAtom in getBlockSize() pieces, and encodeStart and
 * encodeEnd wrap the whole run. encodeStart creates the shared printStream that encodeLineEnd
 * writes through, so any override of encodeStart must still set it.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class BaseEncoder {

	/** Stream that understands &quot;printing&quot; */
	protected PrintStream printStream;

    /**
     * @return number of bytes processed per atom
     */
    protected abstract int getBlockSize();

    /**
     * @return number of bytes that can be encoded per line.
     */
    protected abstract int getLineLength();

    /**
     * Encode the byte array and return the encoded string.
     *
     * @param data data to be encoded
     * @return encoded string
     */
    
    public String encode(byte data[]) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        try
        {
            encodeBuffer(input, output);
            // ISO-8859-1 maps each output byte to exactly one char. Any failure is rethrown as an
            // Error, so callers never see a checked exception.
            return output.toString("8859_1");
        }
        catch(Exception exception)
        {
            throw new Error("CharacterEncoder.encode internal error");
        }
    }

    /**
     * Encode bytes from the input stream, and write them to the output stream.
     *
     * @param input InputStream
     * @param output OutputStream
     * @throws IOException IOException
     */
    
    public void encodeBuffer(InputStream input, OutputStream output) throws IOException
    {
        byte line[] = new byte[getLineLength()];
        encodeStart(output);
        do {
            int lineLength = readBytes(input, line);
            // Empty input ends here at once. Input whose length is an exact multiple of the line
            // length also ends here, after its last full line.
            if(lineLength == 0)
                break;
            encodeLineStart(output, lineLength);
            // The last atom may be short: a 6-byte line with block size 4 gives atoms of 4 and 2
            // bytes.
            for(int offset = 0; offset < lineLength; offset += getBlockSize())
                encodeAtom(output, line, offset, offset + getBlockSize() <= lineLength ? getBlockSize() : lineLength - offset);

            // A line shorter than the buffer can only come from the end of the stream, so it ends
            // the loop without a line end.
            if(lineLength < getLineLength())
                break;
            encodeLineEnd(output);
        } while(true);
        encodeEnd(output);
    }

    protected abstract void encodeAtom(OutputStream output, 
                                       byte data[], int offset, int length) throws IOException;

    protected void encodeStart(OutputStream output) {
        printStream = new PrintStream(output);
    }

    protected void encodeEnd(OutputStream output) {
    }

    protected void encodeLineStart(OutputStream output, int bufferLength) {
    }

    protected void encodeLineEnd(OutputStream output) {
        
            printStream.println();
       
    }

    /**
     * Fills the whole buffer unless the stream ends first, and returns the count stored.
     */
    protected int readBytes(InputStream input, byte buffer[]) throws IOException
    {
        for(int i = 0; i < buffer.length;)
        {
            int b = input.read();
            if(b == -1)
                return i;
            buffer[i] = (byte)b;
            i++;
        }

        return buffer.length;
    }

}
