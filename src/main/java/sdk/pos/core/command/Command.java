/*
 * Carries one request or reply on the POS link: code and sub-code pick the operation, data is the
 * payload (null allowed), and result stays 0 until a reply is built and its result filled in.
 */
package sdk.pos.core.command;

/**
 * A command to the POS, or its reply: code and sub-code, optional data, and the reply's result.
 */
public class Command {

    private final byte code;
    private final byte subCode;
    private final byte[] data;
    /**
     * The only mutable field, so a reply can be made first and its result set afterwards.
     */
    private int result;

    public Command(byte code, byte subCode) {
        // Data stays null here; CommandSender.toBytes then sends only the two header bytes.
        this(code, subCode, null);
    }

    public Command(byte code, byte subCode, byte[] data) {
        this.code = code;
        this.subCode = subCode;
        this.data = data;
    }

    public byte getCode() {
        return code;
    }

    public byte getSubCode() {
        return subCode;
    }

    public byte[] getData() {
        return data;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
