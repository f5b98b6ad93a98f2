// Stand-in for the POS terminal, a device that can't be had here. It speaks the terminal's side of
// ProtocolHost's frames and of CommandSender's commands over any pair of streams (the far end of a
// Bluetooth socket, a loopback TCP port) or as the ICaldeRio service, keeps the data it is sent and
// answers from that and from terminal.properties.
package standin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.calderio.tlv.TlvUtils;
import app.model.DataType;
import app.model.TlvData;
import calderio.aidl.CaldeRioRequest;
import calderio.aidl.ICaldeRio;
import calderio.aidl.IRemoteReportListener;
import ecr.protocol.ByteUtils;
import sdk.comm.core.util.bytes.BytesUtils;

public class PosTerminal {

    private static final byte STX = 0x02, FRAME_TYPE = 0x01, ETX_END = 0x03, ETX_NEXT = 0x17;
    private static final byte ACK = 0x06, NAK = 0x15;
    private static final int SYNC_PACK = 1, CONFIRM_PACK = 0, REPORT_PACK = 3;
    private static final int OK = 0, BAD_REQUEST = 9001;

    /** What the host answers to a report is handed back by the channel that sent it. */
    interface ReportChannel {
        byte[] report(byte[] report) throws IOException;
    }

    private final Properties settings = new Properties();
    private final Map<String, byte[]> data = new ConcurrentHashMap<>();
    private volatile String lastReportAnswer;

    public PosTerminal() {
        try (InputStream in = PosTerminal.class.getResourceAsStream("terminal.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("terminal.properties", e);
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("tag.")) {
                data.put(key.substring(4), BytesUtils.hexToBytes(settings.getProperty(key), BytesUtils.Padding.PADDING_LEFT));
            }
        }
    }

    public String getName() {
        return settings.getProperty("name");
    }

    public String getAddress() {
        return settings.getProperty("address");
    }

    /** The value held under a tag (hex), as sent by the app or read from the data file. */
    public byte[] getData(String tagHex) {
        return data.get(tagHex);
    }

    /** What the host answered to the last report, as text. */
    public String getLastReportAnswer() {
        return lastReportAnswer;
    }

    // ---- commands: code, sub-code, data -> code, sub-code, 2-byte result, data

    synchronized byte[] handle(byte[] request, ReportChannel reports) throws IOException {
        if (request.length < 2) {
            return reply((byte) 0, (byte) 0, BAD_REQUEST, null);
        }
        byte code = request[0], subCode = request[1];
        byte[] body = Arrays.copyOfRange(request, 2, request.length);
        int command = (code & 0xFF) << 8 | (subCode & 0xFF);
        switch (command) {
            case 0x0101: // connect
            case 0x0102: // disconnect
            case 0x0502: // complete transaction
                return reply(code, subCode, OK, null);
            case 0x0201: // increase the KSN's transaction counter
                return reply(code, subCode, body.length == 1 ? increaseKsn() : BAD_REQUEST, null);
            case 0x0301: // set data
                return reply(code, subCode, setData(body), null);
            case 0x0302: // get data
                byte[] found = getData(body);
                return reply(code, subCode, found == null ? BAD_REQUEST : OK, found);
            case 0x0401: // encrypt data
                byte[] encrypted = encrypt(body);
                return reply(code, subCode, encrypted == null ? BAD_REQUEST : OK, encrypted);
            case 0x0501: // start transaction: the card reader reports its status to the app
                lastReportAnswer = new String(reports.report(settings.getProperty("report").getBytes()));
                Log.i("PosTerminal", "report answered: " + lastReportAnswer);
                return reply(code, subCode, OK, null);
            default:
                return reply(code, subCode, BAD_REQUEST, null);
        }
    }

    private static byte[] reply(byte code, byte subCode, int result, byte[] body) {
        byte[] content = body == null ? new byte[0] : body;
        byte[] reply = new byte[content.length + 4];
        reply[0] = code;
        reply[1] = subCode;
        reply[2] = (byte) (result >> 8);
        reply[3] = (byte) result;
        System.arraycopy(content, 0, reply, 4, content.length);
        return reply;
    }

    private int increaseKsn() {
        byte[] ksn = data.get("DF02").clone();
        for (int i = ksn.length - 1; i >= 0 && ++ksn[i] == 0; i--) {
            // carry into the next byte
        }
        data.put("DF02", ksn);
        return OK;
    }

    /** type, 2-byte length, then the entries; null when the length does not match. */
    private static byte[] content(byte[] body) {
        if (body.length < 3 || ((body[1] & 0xFF) << 8 | (body[2] & 0xFF)) != body.length - 3) {
            return null;
        }
        return Arrays.copyOfRange(body, 3, body.length);
    }

    private static DataType typeOf(byte[] body) {
        return body[0] == DataType.CONFIGURATION_DATA.getValue() ? DataType.CONFIGURATION_DATA : DataType.TRANSACTION_DATA;
    }

    private int setData(byte[] body) {
        byte[] entries = content(body);
        if (entries == null || entries.length == 0) {
            return BAD_REQUEST;
        }
        for (TlvData tlv : TlvUtils.parseTlvList(typeOf(body), entries)) {
            data.put(ByteUtils.toHex(tlv.getTag()), tlv.getValue());
        }
        return OK;
    }

    /** 2-byte length, then tag, length and value of each requested tag that the terminal holds. */
    private byte[] getData(byte[] body) {
        byte[] tags = content(body);
        if (tags == null || tags.length == 0) {
            return null;
        }
        boolean configuration = typeOf(body) == DataType.CONFIGURATION_DATA;
        StringBuilder found = new StringBuilder();
        int pos = 0;
        while (pos < tags.length) {
            int end = pos + 1;
            if (configuration) {
                end = pos + 2;
            } else if ((tags[pos] & 0x1F) == 0x1F) {
                while (end < tags.length && (tags[end] & 0x80) != 0) {
                    end++;
                }
                end++;
            }
            String tag = ByteUtils.toHex(Arrays.copyOfRange(tags, pos, Math.min(end, tags.length)));
            byte[] value = data.get(tag);
            if (value != null) {
                found.append(TlvUtils.formatTlv(new TlvData(BytesUtils.hexToBytes(tag, BytesUtils.Padding.PADDING_LEFT), value)));
            }
            pos = end;
        }
        return withLength(BytesUtils.hexToBytes(found.toString(), BytesUtils.Padding.PADDING_LEFT));
    }

    private static byte[] withLength(byte[] content) {
        byte[] result = new byte[content.length + 2];
        BytesUtils.writeShort((short) content.length, result, 0, BytesUtils.Endian.BIG_ENDIAN);
        System.arraycopy(content, 0, result, 2, content.length);
        return result;
    }

    /** 2-byte length, then the data; encrypted with the terminal's data key. */
    private byte[] encrypt(byte[] body) {
        if (body.length < 2 || ((body[0] & 0xFF) << 8 | (body[1] & 0xFF)) != body.length - 2) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(BytesUtils.hexToBytes(settings.getProperty("dataKey"), BytesUtils.Padding.PADDING_LEFT), "AES"),
                    new IvParameterSpec(new byte[16]));
            return withLength(cipher.doFinal(body, 2, body.length - 2));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- frames: STX, type, pack number, frame number, length, data, LRC, ETX

    private static final class Frame {
        int packNo;
        int frameNo;
        byte[] data;
        boolean last;
        boolean lrcOk;
    }

    /**
     * Serves the host on these streams until they end.
     */
    public void serve(InputStream in, OutputStream out) {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        while (true) {
            try {
                Frame frame = readFrame(in);
                if (frame == null) {
                    return;
                }
                if (!frame.lrcOk) {
                    writeFrame(out, CONFIRM_PACK, frame.frameNo, new byte[]{NAK}, true);
                } else if (frame.packNo == SYNC_PACK) {
                    byte[] sizes = new byte[8];
                    putInt(sizes, 0, Integer.parseInt(settings.getProperty("packSize")));
                    putInt(sizes, 4, Integer.parseInt(settings.getProperty("frameSize")));
                    writeFrame(out, SYNC_PACK, 1, sizes, true);
                } else if (frame.packNo >= 1000) {
                    writeFrame(out, CONFIRM_PACK, frame.frameNo, new byte[]{ACK}, true);
                    if (frame.frameNo == 1) {
                        pack.reset();
                    }
                    pack.write(frame.data);
                    if (frame.last) {
                        byte[] reply = handle(pack.toByteArray(), report -> report(in, out, report));
                        sendPack(in, out, frame.packNo, reply);
                    }
                }
            } catch (IOException e) {
                // A pipe whose other thread has ended says so until a live one uses it again.
                if ("Pipe closed".equals(e.getMessage()) || e instanceof java.net.SocketException) {
                    return;
                }
                sleep();
            }
        }
    }

    private byte[] report(InputStream in, OutputStream out, byte[] report) throws IOException {
        writeFrame(out, REPORT_PACK, 1, report, true);
        awaitConfirm(in, 1);
        Frame answer;
        do {
            answer = readFrame(in);
            if (answer == null) {
                throw new IOException("host gone");
            }
        } while (answer.packNo != REPORT_PACK || !answer.lrcOk);
        writeFrame(out, CONFIRM_PACK, answer.frameNo, new byte[]{ACK}, true);
        return answer.data;
    }

    private void sendPack(InputStream in, OutputStream out, int packNo, byte[] reply) throws IOException {
        int frameSize = Integer.parseInt(settings.getProperty("frameSize"));
        int frameNo = 0;
        for (int pos = 0; pos == 0 || pos < reply.length; pos += frameSize) {
            frameNo++;
            int end = Math.min(reply.length, pos + frameSize);
            byte[] part = Arrays.copyOfRange(reply, pos, end);
            for (int tries = 0; tries < 3; tries++) {
                writeFrame(out, packNo, frameNo, part, end == reply.length);
                if (awaitConfirm(in, frameNo) == ACK) {
                    break;
                }
            }
        }
    }

    private byte awaitConfirm(InputStream in, int frameNo) throws IOException {
        while (true) {
            Frame frame = readFrame(in);
            if (frame == null) {
                throw new IOException("host gone");
            }
            if (frame.lrcOk && frame.packNo == CONFIRM_PACK && frame.frameNo == frameNo && frame.data.length == 1) {
                return frame.data[0];
            }
        }
    }

    private static Frame readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b == -1) {
                return null;
            }
        } while (b != STX);
        byte[] head = new byte[8];
        head[0] = STX;
        if (!readFully(in, head, 1, 7) || head[1] != FRAME_TYPE) {
            return readFrame(in);
        }
        Frame frame = new Frame();
        frame.packNo = (head[2] & 0xFF) << 8 | (head[3] & 0xFF);
        frame.frameNo = (head[4] & 0xFF) << 8 | (head[5] & 0xFF);
        frame.data = new byte[(head[6] & 0xFF) << 8 | (head[7] & 0xFF)];
        byte[] tail = new byte[2];
        if (!readFully(in, frame.data, 0, frame.data.length) || !readFully(in, tail, 0, 2)) {
            return null;
        }
        frame.last = tail[1] == ETX_END;
        frame.lrcOk = (lrc(head) ^ lrc(frame.data)) == tail[0];
        return frame;
    }

    private static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        for (int done = 0; done < length; ) {
            int n = in.read(buffer, offset + done, length - done);
            if (n == -1) {
                return false;
            }
            done += n;
        }
        return true;
    }

    private static void writeFrame(OutputStream out, int packNo, int frameNo, byte[] data, boolean last) throws IOException {
        byte[] frame = new byte[data.length + 10];
        frame[0] = STX;
        frame[1] = FRAME_TYPE;
        frame[2] = (byte) (packNo >> 8);
        frame[3] = (byte) packNo;
        frame[4] = (byte) (frameNo >> 8);
        frame[5] = (byte) frameNo;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        frame[frame.length - 2] = lrc(Arrays.copyOf(frame, frame.length - 2));
        frame[frame.length - 1] = last ? ETX_END : ETX_NEXT;
        out.write(frame);
        out.flush();
    }

    private static byte lrc(byte[] bytes) {
        byte lrc = 0;
        for (byte b : bytes) {
            lrc ^= b;
        }
        return lrc;
    }

    private static void putInt(byte[] dest, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            dest[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the ways the host reaches it

    /** Serves the host on these streams from a thread of its own. */
    public Thread start(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> serve(in, out), "pos-terminal");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Listens on a free loopback port, serving each host that connects; returns the port. */
    public int listenOnLoopback() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        }, "pos-terminal-tcp");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** The terminal as the ICaldeRio service of this device. */
    public ICaldeRio.Stub asService() {
        return new ICaldeRio.Stub() {
            private volatile IRemoteReportListener listener;

            {
                attachInterface(this, "com.paxsz.calderio.aidl.ICaldeRio");
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }

            /** in: 2-byte length, the command, then an XOR check of both. */
            @Override
            public byte[] exchange(CaldeRioRequest request, byte[] in) {
                int length = in.length < 3 ? -1 : (in[0] & 0xFF) << 8 | (in[1] & 0xFF);
                if (length != in.length - 3 || lrc(in) != 0) {
                    return reply((byte) 0, (byte) 0, BAD_REQUEST, null);
                }
                try {
                    return handle(Arrays.copyOfRange(in, 2, in.length - 1), report -> {
                        IRemoteReportListener current = listener;
                        return current == null ? new byte[0] : current.onReport(report);
                    });
                } catch (IOException e) {
                    return reply((byte) 0, (byte) 0, BAD_REQUEST, null);
                }
            }

            @Override
            public boolean isAccepted(CaldeRioRequest request) {
                return true;
            }

            @Override
            public void registerListener(IRemoteReportListener reportListener) {
                listener = reportListener;
            }

            @Override
            public void unregisterListener(IRemoteReportListener reportListener) {
                listener = null;
            }
        };
    }
}
