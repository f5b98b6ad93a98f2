/*
 * Runs ProtocolHost over a Transport whose reads come from incoming, queued before the call, and
 * whose writes are kept in written, one array per frame. The report handler records each report
 * and answers "answer", so a test can see how reports arriving in the middle of a command are
 * handled. readPos advances through incoming across all calls: queued frames are consumed strictly
 * in order, and a later peer call appends to whatever is left. Assertions then check the written
 * frames by position.
 */
package ecr.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ecr.channel.Transport;
import ecr.error.CodeException;

/**
 * ProtocolHost's frames against a scripted peer: what the peer sends is queued up front, what the
 * host writes is kept frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHostTest {

    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final List<byte[]> written = new ArrayList<>();
    /**
     * Shared read cursor that is never reset, so a test can queue more frames after earlier ones
     * were consumed.
     */
    private int readPos;
    private final List<String> reports = new ArrayList<>();

    private final ProtocolHost host = new ProtocolHost(new Transport() {
        public void connect() {
        }

        public boolean isOpen() {
            return true;
        }

        public void write(byte[] message) {
            written.add(message);
        }

        public byte[] read(int length) {
            byte[] all = incoming.toByteArray();
            // Returns fewer bytes than asked, possibly none, once the queue runs out; it never
            // blocks.
            int end = Math.min(all.length, readPos + length);
            byte[] part = Arrays.copyOfRange(all, readPos, end);
            readPos = end;
            return part;
        }
    }, request -> {
        reports.add(new String(request));
        return "answer".getBytes();
    });

    /**
     * Frame layout used by both sides: 02 01, then big-endian pack number, frame number and data
     * length, then the data, an XOR check, and an end byte of 03 for the last frame or 17
     * otherwise. Three data bytes give a 13-byte frame.
     */
    private static byte[] frame(int packNo, int frameNo, byte[] data, boolean last, boolean goodLrc) {
        byte[] frame = new byte[data.length + 10];
        frame[0] = 0x02;
        frame[1] = 0x01;
        frame[2] = (byte) (packNo >> 8);
        frame[3] = (byte) packNo;
        frame[4] = (byte) (frameNo >> 8);
        frame[5] = (byte) frameNo;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        // The check covers header and data, every byte except the last two.
        byte lrc = 0;
        for (int i = 0; i < frame.length - 2; i++) {
            lrc ^= frame[i];
        }
        // XOR with 0x5A always changes the check, which gives a frame the receiver must refuse.
        frame[frame.length - 2] = (byte) (goodLrc ? lrc : lrc ^ 0x5A);
        frame[frame.length - 1] = last ? (byte) 0x03 : (byte) 0x17;
        return frame;
    }

    private void peer(byte[]... frames) {
        for (byte[] frame : frames) {
            incoming.write(frame, 0, frame.length);
        }
    }

    private static byte[] sync(int packSize, int frameSize) {
        // The sync reply is frame 1 of pack 1, and its data holds the pack size and frame size as
        // 32-bit big-endian numbers.
        return frame(1, 1, new byte[]{0, 0, (byte) (packSize >> 8), (byte) packSize,
                0, 0, (byte) (frameSize >> 8), (byte) frameSize}, true, true);
    }

    private static byte[] confirm(int frameNo, int code) {
        // A confirmation is pack 0 with a one-byte code; as the tests show, 0x06 accepts the frame
        // and 0x15 asks for it again.
        return frame(0, frameNo, new byte[]{(byte) code}, true, true);
    }

    private String writtenHead(int index) {
        // The first eight bytes: start bytes, pack number, frame number and data length.
        return ByteUtils.toHex(Arrays.copyOf(written.get(index), 8));
    }

    @Test
    public void syncsFirstThenSendsAPackInFramesAndReceivesAReplyOfSeveralFrames() throws Exception {
        byte[] request = new byte[20];
        Arrays.fill(request, (byte) 7);
        // With a frame size of 8, the 20-byte request takes three frames of 8, 8 and 4 bytes. The
        // peer confirms each one before the reply arrives in two frames.
        peer(sync(1024, 8), confirm(1, 0x06), confirm(2, 0x06), confirm(3, 0x06),
                frame(1000, 1, "abc".getBytes(), false, true), frame(1000, 2, "def".getBytes(), true, true));

        host.send(request);
        byte[] reply = host.receive();

        assertEquals("abcdef", new String(reply));
        assertEquals(1024, host.getPackSize());
        // The host opens with a sync request: pack 1, frame 1, no data.
        assertEquals("0201000100010000", writtenHead(0));
        // Requests go out as pack 1000 (03E8), in frames numbered 1 to 3 with lengths 8, 8 and 4.
        assertEquals("020103E800010008", writtenHead(1));
        assertEquals("020103E800020008", writtenHead(2));
        assertEquals("020103E800030004", writtenHead(3));
        // Only the last frame ends with 03; earlier frames end with 17.
        assertEquals(0x03, written.get(3)[written.get(3).length - 1]);
        assertEquals(0x17, written.get(1)[written.get(1).length - 1]);
        // The host confirms each reply frame it receives with 06 and that frame's number.
        assertArrayEquals(confirm(1, 0x06), written.get(4));
        assertArrayEquals(confirm(2, 0x06), written.get(5));
    }

    @Test
    public void aNakMakesTheHostResendTheFrame() throws Exception {
        // The 0x15 for frame 1 makes the host write the same frame again, and the following 06
        // ends the send.
        peer(sync(1024, 256), confirm(1, 0x15), confirm(1, 0x06));

        host.send("ping".getBytes());

        // The three writes are the sync, the frame and its identical resend.
        assertEquals(3, written.size());
        assertArrayEquals(written.get(1), written.get(2));
    }

    @Test
    public void aFrameWithABadLrcGetsANakAndItsResendIsTaken() throws Exception {
        // The frame with a bad check is refused with 15, and the peer's resend under the same
        // frame number is accepted.
        peer(sync(1024, 256), confirm(1, 0x06),
                frame(1000, 1, "bad".getBytes(), true, false), frame(1000, 1, "good".getBytes(), true, true));

        host.send("ping".getBytes());
        byte[] reply = host.receive();

        assertEquals("good", new String(reply));
        // written 0 is the sync and written 1 the request frame, so the refusal and the acceptance
        // are the third and fourth writes.
        assertArrayEquals(confirm(1, 0x15), written.get(2));
        assertArrayEquals(confirm(1, 0x06), written.get(3));
    }

    @Test
    public void aReportFrameBeforeTheReplyIsAnsweredAndTheReplyStillTaken() throws Exception {
        // A pack-3 frame arriving while the host waits for the reply goes to the report handler.
        // The handler's answer is sent back as a pack-3 frame, and the peer confirms it before the
        // real reply arrives.
        peer(sync(1024, 256), confirm(1, 0x06),
                frame(3, 1, "{\"currentStatus\":\"readCardStatus\"}".getBytes(), true, true), confirm(1, 0x06),
                frame(1000, 1, "reply".getBytes(), true, true));

        host.send("start".getBytes());
        byte[] reply = host.receive();

        assertEquals("reply", new String(reply));
        assertEquals(Arrays.asList("{\"currentStatus\":\"readCardStatus\"}"), reports);
        // Writes in order: sync, request, acceptance of the report, the answer frame, acceptance
        // of the reply.
        assertArrayEquals(confirm(1, 0x06), written.get(2));
        assertArrayEquals(frame(3, 1, "answer".getBytes(), true, true), written.get(3));
        assertArrayEquals(confirm(1, 0x06), written.get(4));
    }

    @Test
    public void aReplyFrameOutOfStepMakesTheHostResyncAndEndTheReceive() throws Exception {
        // Pack 999 is not the reply pack. The host answers it with a fresh sync, the peer replies
        // to that sync, and the receive then ends with -102.
        peer(sync(1024, 256), confirm(1, 0x06), frame(999, 1, "stale".getBytes(), true, true), sync(1024, 256));
        host.send("ping".getBytes());

        CodeException refused = assertThrows(CodeException.class, host::receive);

        assertEquals(-102, refused.getExceptionCode());
        assertEquals("0201000100010000", writtenHead(2));
        // The stale frame gets no confirmation; the only writes are the sync, the request and the
        // new sync.
        assertEquals(3, written.size());
    }

    @Test
    public void aSendAfterAFailedResyncSyncsAgain() throws Exception {
        // The confirmation names frame 2 while frame 1 was sent. None of the frames queued after
        // it is a sync reply, so send ends with -101.
        peer(sync(1024, 256), confirm(2, 0x06), confirm(1, 0x06), confirm(1, 0x06), confirm(1, 0x06));
        assertEquals(-101, assertThrows(CodeException.class, () -> host.send("ping".getBytes())).getExceptionCode());
        // -1 is what getPackSize reads when no sync is in force, which is why the next send has to
        // sync first.
        assertEquals(-1, host.getPackSize());

        peer(sync(1024, 256), confirm(1, 0x06));
        host.send("ping".getBytes());

        // The new sync sets the pack size again.
        assertEquals(1024, host.getPackSize());
    }

    @Test(expected = ecr.error.CodeException.class)
    public void aPackLargerThanThePeersPackSizeIsRefused() throws Exception {
        // A pack size of 16 cannot hold a 17-byte request, so send throws CodeException.
        peer(sync(16, 8));
        host.send(new byte[17]);
    }
}
