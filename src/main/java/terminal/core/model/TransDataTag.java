/*
 * Hands out the tag bytes used to build and read TLV data. Each call returns a new array, so
 * changing one result never alters the next. Most tags are two bytes; the transaction type and
 * date tags are one byte. batchDataTags is the exception: it returns a list of tags, not a single
 * tag.
 */
package terminal.core.model;

/**
 * The tags of the data a transaction sets and reads: configuration tags are two bytes, the others
 * are EMV tags.
 */
public class TransDataTag {

    public byte[] encryptedDataTag() {
        return new byte[]{(byte) 0xDF, 0x01};
    }

    public byte[] ksnTag() {
        return new byte[]{(byte) 0xDF, 0x02};
    }

    public byte[] trackDataTag() {
        return new byte[]{(byte) 0xDF, 0x03};
    }

    public byte[] cardTypeTag() {
        return new byte[]{(byte) 0xDF, 0x04};
    }

    public byte[] transResultTag() {
        return new byte[]{(byte) 0xDF, 0x05};
    }

    public byte[] modeTag() {
        return new byte[]{(byte) 0xDF, 0x06};
    }

    public byte[] optionalDataTag() {
        return new byte[]{(byte) 0xDF, 0x07};
    }

    /** Amount, authorised. */
    public byte[] amountTag() {
        return new byte[]{(byte) 0x9F, 0x02};
    }

    public byte[] transTypeTag() {
        // One byte, unlike most tags here.
        return new byte[]{(byte) 0x9C};
    }

    public byte[] transDateTag() {
        return new byte[]{(byte) 0x9A};
    }

    public byte[] transTimeTag() {
        return new byte[]{(byte) 0x9F, 0x21};
    }

    /**
     * The EMV data an issuer needs for the batch: cryptogram, its information data, issuer
     * application data, unpredictable number, ATC, TVR, date, type, amount, currency, AIP,
     * country, other amount and terminal capabilities.
     */
    public byte[] batchDataTags() {
        // The tags are joined without lengths, so a reader splits them by the EMV tag rule: a
        // first byte whose low five bits are all set, as in 9F or 5F, starts a two-byte tag, while
        // 95, 9A, 9C and 82 stand alone. That gives 14 tags in 24 bytes, in the order described
        // above.
        return new byte[]{(byte) 0x9F, 0x26, (byte) 0x9F, 0x27, (byte) 0x9F, 0x10, (byte) 0x9F, 0x37,
                (byte) 0x9F, 0x36, (byte) 0x95, (byte) 0x9A, (byte) 0x9C, (byte) 0x9F, 0x02,
                0x5F, 0x2A, (byte) 0x82, (byte) 0x9F, 0x1A, (byte) 0x9F, 0x03, (byte) 0x9F, 0x33};
    }
}
