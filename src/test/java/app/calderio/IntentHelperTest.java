/*
 * Fixes IntentHelper.buildFrame's layout: a two-byte big-endian length, then the payload, then one
 * XOR check byte.
 */
package app.calderio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ecr.protocol.ByteUtils;

public class IntentHelperTest {

    @Test
    public void buildFrameWrapsThePayloadInItsLengthAndAnXorCheck() {
        // The check also covers the length bytes: 00 ^ 02 ^ 01 ^ 02 = 01, not the payload-only 03.
        assertEquals("0002010201", ByteUtils.toHex(IntentHelper.buildFrame(new byte[]{1, 2})));
        assertEquals("000000", ByteUtils.toHex(IntentHelper.buildFrame(new byte[0])));
        // A 256-byte payload needs the high length byte: 0x0100.
        assertEquals("0100", ByteUtils.toHex(IntentHelper.buildFrame(new byte[256])).substring(0, 4));
    }
}
