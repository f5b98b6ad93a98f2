/*
 * Reads and writes tag-length-value lists. parseTlvList walks the bytes entry by entry: it takes a
 * fixed two-byte tag, or an EMV tag measured by emvTagLength, then a BER length, then the value.
 * formatTlv writes one entry back as hex, with its length built by encodeLength.
 */
package app.calderio.tlv;

import app.model.DataType;
import app.model.TlvData;
import ecr.protocol.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tag-length-value lists. CONFIGURATION_DATA tags are two bytes, TRANSACTION_DATA tags are EMV
 * (BER) tags; lengths are BER lengths.
 */
public class TlvUtils {

    /**
     * Parses entries until the data ends; an entry that the data can't hold ends the list.
     */
    public static ArrayList<TlvData> parseTlvList(DataType dataType, byte[] data) {
        ArrayList<TlvData> list = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            int tagLength = dataType == DataType.CONFIGURATION_DATA ? 2 : emvTagLength(data, pos);
            // The byte after the tag must exist to hold the length, so a tag that reaches the end
            // of the data ends the list.
            if (pos + tagLength >= data.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(data, pos, pos + tagLength);
            pos += tagLength;
            int length = data[pos++] & 0xFF;
            // A set top bit means the low seven bits count the length bytes that follow: 81 C8
            // gives 200 and 82 01 2C gives 300. More than three such bytes, or more than remain,
            // ends the list.
            if (length >= 0x80) {
                int count = length & 0x7F;
                if (count > 3 || pos + count > data.length) {
                    break;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = length << 8 | (data[pos++] & 0xFF);
                }
            }
            // A value longer than the rest of the data ends the list, and the entries parsed so
            // far are returned.
            if (pos + length > data.length) {
                break;
            }
            list.add(new TlvData(tag, Arrays.copyOfRange(data, pos, pos + length)));
            pos += length;
        }
        return list;
    }

    /**
     * An EMV tag whose first byte has all five low bits set goes on while its bytes have the top
     * bit set.
     */
    private static int emvTagLength(byte[] data, int pos) {
        int end = pos + 1;
        // Example: 9F 02 has low bits 1F and a second byte without its top bit, so the tag is two
        // bytes long, while 5A is a one-byte tag.
        if ((data[pos] & 0x1F) == 0x1F) {
            while (end < data.length && (data[end] & 0x80) != 0) {
                end++;
            }
            end++;
        }
        return end - pos;
    }

    public static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        } else if (length <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) length};
        } else if (length <= 0xFFFF) {
            return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
        }
        // Three length bytes, the most parseTlvList reads back.
        return new byte[]{(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    /**
     * Hex of tag, length and value.
     */
    public static String formatTlv(TlvData tlv) {
        // A null value is written as length 00 with no value bytes.
        byte[] value = tlv.getValue() == null ? new byte[0] : tlv.getValue();
        return ByteUtils.toHex(tlv.getTag()) + ByteUtils.toHex(encodeLength(value.length)) + ByteUtils.toHex(value);
    }
}
