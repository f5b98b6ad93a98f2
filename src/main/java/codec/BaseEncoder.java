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
     * @param abyte0 data to be encoded
     * @return encoded string
     */
    
    public String encode(byte abyte0[]) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        try
        {
            encodeBuffer(bytearrayinputstream, bytearrayoutputstream);
            return bytearrayoutputstream.toString("8859_1");
        }
        catch(Exception exception)
        {
            throw new Error("CharacterEncoder.encode internal error");
        }
    }

    /**
     * Encode bytes from the input stream, and write them to the output stream.
     *
     * @param inputstream InputStream
     * @param outputstream OutputStream
     * @throws IOException IOException
     */
    
    public void encodeBuffer(InputStream inputstream, OutputStream outputstream) throws IOException
    {
        byte abyte0[] = new byte[getLineLength()];
        encodeStart(outputstream);
        do {
            int i = readBytes(inputstream, abyte0);
            if(i == 0)
                break;
            encodeLineStart(outputstream, i);
            for(int j = 0; j < i; j += getBlockSize())
                encodeAtom(outputstream, abyte0, j, j + getBlockSize() <= i ? getBlockSize() : i - j);

            if(i < getLineLength())
                break;
            encodeLineEnd(outputstream);
        } while(true);
        encodeEnd(outputstream);
    }

    protected abstract void encodeAtom(OutputStream outputstream, 
                                       byte abyte0[], int i, int j) throws IOException;

    protected void encodeStart(OutputStream outputstream) {
        printStream = new PrintStream(outputstream);
    }

    protected void encodeEnd(OutputStream outputstream) {
    }

    protected void encodeLineStart(OutputStream outputstream, int bufferLength) {
    }

    protected void encodeLineEnd(OutputStream outputstream) {
        
            printStream.println();
       
    }

    protected int readBytes(InputStream inputstream, byte abyte0[]) throws IOException
    {
        for(int i = 0; i < abyte0.length;)
        {
            int j = inputstream.read();
            if(j == -1)
                return i;
            abyte0[i] = (byte)j;
            i++;
        }

        return abyte0.length;
    }

}
