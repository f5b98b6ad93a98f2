/*
 * Checks TlvUtils.parseTlvList under both tag rules, its BER length forms and its handling of a
 * truncated entry, and checks formatTlv's hex output. parse turns hex strings into bytes, and
 * entry renders each parsed item as tag=value so lists compare as strings.
 */
package app.calderio.tlv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import app.model.DataType;
import app.model.TlvData;
import ecr.protocol.ByteUtils;
import sdk.comm.core.util.bytes.BytesUtils;

public class TlvUtilsTest {

    private static List<TlvData> parse(DataType type, String hex) {
        // PADDING_RIGHT would matter only for odd-length hex, and every input here has an even
        // length.
        return TlvUtils.parseTlvList(type, BytesUtils.hexToBytes(hex, BytesUtils.Padding.PADDING_RIGHT));
    }

    private static String entry(TlvData tlv) {
        return ByteUtils.toHex(tlv.getTag()) + "=" + ByteUtils.toHex(tlv.getValue());
    }

    @Test
    public void configurationTagsAreTwoBytes() {
        // A configuration tag always takes two bytes, whatever its value, so 9F02 with length 00
        // parses as one entry with an empty value.
        List<TlvData> list = parse(DataType.CONFIGURATION_DATA, "0101024142" + "9F0200");
        assertEquals(2, list.size());
        assertEquals("0101=4142", entry(list.get(0)));
        assertEquals("9F02=", entry(list.get(1)));
    }

    @Test
    public void transactionTagsAreEmvTagsOfOneOrMoreBytes() {
        // 9C is a one-byte tag and 9F02 a two-byte tag. DF8101 takes three bytes because 81 has
        // its high bit set, so another tag byte follows.
        List<TlvData> list = parse(DataType.TRANSACTION_DATA, "9C0100" + "9F0206000000001000" + "DF810101FF");
        assertEquals(3, list.size());
        assertEquals("9C=00", entry(list.get(0)));
        assertEquals("9F02=000000001000", entry(list.get(1)));
        assertEquals("DF8101=FF", entry(list.get(2)));
    }

    @Test
    public void longLengthsUseTheBerLengthForms() {
        // Up to 127 the length fits in one byte; 128 needs 81 plus one byte, and 256 needs 82 plus
        // two bytes.
        assertEquals("7F", ByteUtils.toHex(TlvUtils.encodeLength(127)));
        assertEquals("8180", ByteUtils.toHex(TlvUtils.encodeLength(128)));
        assertEquals("820100", ByteUtils.toHex(TlvUtils.encodeLength(256)));

        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            value.append("AB");
        }
        // 82 01 2C means 0x012C = 300, so the parser has to skip exactly 600 hex digits to reach
        // the 9A entry.
        List<TlvData> list = parse(DataType.TRANSACTION_DATA, "9F10" + "82012C" + value + "9A03240101");
        assertEquals(2, list.size());
        assertEquals(300, list.get(0).getValueLength());
        assertEquals("9A=240101", entry(list.get(1)));
    }

    @Test
    public void anEntryLongerThanTheDataEndsTheList() {
        // The second entry claims 6 bytes but only 1 follows, so parsing stops and keeps only the
        // first entry.
        List<TlvData> list = parse(DataType.TRANSACTION_DATA, "9A03240101" + "9F020600");
        assertEquals(1, list.size());
    }

    @Test
    public void formatTlvGivesHexOfTagLengthAndValue() {
        assertEquals("9F0206000000001000", TlvUtils.formatTlv(new TlvData(new byte[]{(byte) 0x9F, 0x02},
                BytesUtils.hexToBytes("000000001000", BytesUtils.Padding.PADDING_RIGHT))));
        // An empty value still writes its length byte, 00.
        assertEquals("DF0700", TlvUtils.formatTlv(new TlvData(new byte[]{(byte) 0xDF, 0x07}, new byte[0])));
    }
}
