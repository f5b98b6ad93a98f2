/*
 * Runs a framed link over a Transport. send splits a payload into frames of at most frameSize
 * bytes, each retried up to three times until ACKed, and receive reassembles frames until one ends
 * with etxEnd, confirming each. Every frame is stx, frameType, big-endian pack number, frame
 * number and data length, then the data, an XOR LRC and an end byte. Pack numbers 0, 1, 2 and 3
 * are confirm, sync, out-of-step and report frames, and data packages count from 1000. A sync sets
 * packSize and frameSize and restarts numbering before the first send or after numbering slips.
 */
package ecr.protocol;

import android.os.SystemClock;

import ecr.channel.Transport;
import ecr.error.CodeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ProtocolHost {
    /**
     * Fixed marker bytes that are written into every outgoing frame and compared against every
     * received one.
     */
    private byte frameType = (byte)0x01;
    private byte stx = (byte)0x02;
    private byte etxNext = (byte)0x17;
    private byte etxEnd = (byte)0x03;
    private byte ack = (byte)0x06;
    private byte nak = (byte)0x15;

    /**
     * Both sizes come from the peer's sync response; -1 means no sync has succeeded, which makes
     * sendPack sync first.
     */
    int packSize = -1;
    int frameSize = -1;
    /**
     * packNo starts at 1000 (0x03E8), above the special pack numbers 0 to 3; frameNo counts frames
     * inside a package from 1.
     */
    int packNo = 1000;
    int frameNo = 0;
    private Transport channel = null;
    private ReportHandler reportHandler = null;

    /**
     * reportHandler may be null; a pack-3 report frame then fails the pack number check in
     * recvDataFrame, which leads to a resync and -102.
     */
    public ProtocolHost(Transport transport, ReportHandler reportHandler) {
        this.channel = transport;
        this.reportHandler = reportHandler;
        this.resetState();
    }

    /**
     * Reads frames until it finds a confirm (pack 0) for frameNo and returns its ACK or NAK byte.
     * It returns 0, the resync signal, when the confirm names another frame number or when a
     * pack-2 frame arrives. Data frames (pack >= 1000) and confirms without a single ack or nak
     * byte are skipped, any other pack number is logged and reading goes on, and errors from
     * recvFrame propagate.
     */
    private byte recvAck(int frameNo) throws CodeException {
        Logger.warn("EcrProtocolHost", "recvConfirm confirm frame:"+frameNo);
        Frame frame = new Frame();
        while (true) {
            this.recvFrame(frame);
            short recvpackNo = ByteUtils.getShort(frame.head, 2);
            short recvframeNo = ByteUtils.getShort(frame.head, 4);
            Logger.debug("EcrProtocolHost", "recvConfirm peerPackNo = " + recvpackNo + ",peerFrameNo:" + recvframeNo);
            if (recvpackNo >= 1000) {
                Logger.warn("EcrProtocolHost", "recvConfirm  frame is not confirm frame, retry to recv confirm  frame ");
                continue;
            }
            if (recvpackNo == 0x0000) {
                if (frameNo == recvframeNo) {
                    if (frame.data.length == 1 && (frame.data[0] == ack || frame.data[0] == nak)) {
                        return frame.data[0];
                    } else {
                        Logger.warn("EcrProtocolHost", "recvConfirm frame data invalid, data is not 0x06 or 0x15");
                        continue;
                    }
                } else {
                    Logger.warn("EcrProtocolHost", "recvConfirm frame number dose not match, do sync");
                    // 0 equals neither ack nor nak, so callers can tell the resync signal apart
                    // from a real confirm.
                    return 0;
                }
            } else if (recvpackNo == 0x0002) {
                Logger.warn("EcrProtocolHost", "recvConfirm recv out step frame, do sync");
                return 0;
            } else {
                Logger.warn("EcrProtocolHost", "recvConfirm frame number dose not match, do sync");
            }
        }
    }

    /**
     * XOR of length bytes from offset; an empty range gives 0. Because XOR undoes itself, XOR-ing
     * an intact frame's head, data and LRC byte gives 0, which is the check recvFrame relies on.
     */
    private  byte computeLrc(byte[] data, int offset, int length) {
        byte lrc = 0;
        for (int i = 0; i < length; i++) {
            lrc ^= data[i + offset];
        }
        return lrc;
    }

    /**
     * Sends one frame for the current packNo and frameNo. It returns 0 once the frame is ACKed, or
     * 1 after a resync, which tells the caller to restart the package. A NAK or a recoverable
     * receive error uses up one of three tries. Codes -110 and -108 become -101; -108 is also what
     * a failed synWithSlave throws. Running out of tries throws -102.
     */
    private int sendFrame(byte[] data, boolean last) throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "sendFrame isConnect false");
            throw new CodeException(-100);
        }
        Logger.debug("EcrProtocolHost", "sendFrame try to send package "+packNo+" frame "+frameNo);
        // Ten bytes of framing surround the data: 8 header bytes before it, and the LRC and end
        // byte after it. For example, 3 data bytes make a 13-byte frame with the LRC at index 11.
        byte[] sendData = new byte[data.length + 10];
        sendData[0] = stx;
        sendData[1] = frameType;
        sendData[2] = (byte)((packNo >> 8) & 0xff);
        sendData[3] = (byte)((packNo >> 0) & 0xff);
        sendData[4] = (byte)((frameNo >> 8) & 0xff);
        sendData[5] = (byte)((frameNo >> 0) & 0xff);
        // Only the low 16 bits of data.length fit in these two bytes.
        sendData[6] = (byte)((data.length >> 8) & 0xff);
        sendData[7] = (byte)((data.length >> 0) & 0xff);
        System.arraycopy(data, 0, sendData, 8, data.length);
        // The LRC covers every earlier byte, including stx and the header.
        sendData[sendData.length - 2] = computeLrc(sendData, 0, sendData.length - 2);
        // etxNext tells the peer more frames of this package follow; etxEnd marks the last one.
        sendData[sendData.length - 1] = last ? etxEnd : etxNext;
        Logger.debug("EcrProtocolHost", "sendFrame current frame data: " + ByteUtils.toHex(sendData));

        int repeatTimes = 3;
        while (repeatTimes > 0) {
            repeatTimes--;
            try {
                channel.connect();
                Logger.debug("EcrProtocolHost", repeatTimes < 2 ?
                        "sendFrame re-sending data... countdown:" + (4 - repeatTimes) :
                        "sendFrame sending data...");
                channel.write(sendData);

                Logger.debug("EcrProtocolHost", "sendFrame waiting for resp ACK/NAK...");
                // The confirm must carry the frame number just sent.
                byte confirmFrameCode = recvAck(frameNo);
                if (confirmFrameCode == ack) {
                    Logger.debug("EcrProtocolHost", "sendFrame has recved ACK, send package: " + packNo + " frame: " + frameNo + " sucess");
                    return 0;
                } else if (confirmFrameCode == nak) {
                    Logger.debug("EcrProtocolHost", "sendFrame recved NAK, resend frame:"+frameNo+", continue...");
                    continue;
                }

                else if(confirmFrameCode == 0){
                    // A resync resets packNo to 1000 and may change the sizes, so the partial
                    // package is dropped. Returning 1 makes sendPack resend it from the first
                    // frame.
                    synWithSlave();
                    return 1;
                }
            } catch (CodeException e) {
                if (e.getExceptionCode() == -110) {
                    throw new CodeException(-101);
                } else if (e.getExceptionCode() == -108) {
                    throw new CodeException(-101);
                } else {
                    Logger.error("EcrProtocolHost", "sendFrame EcrProtocolException: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    Logger.error("EcrProtocolHost", "sendFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
                }
            }
        }
        Logger.error("EcrProtocolHost", "sendFrame retry recv frame fail");
        throw new CodeException(-102);
    }

    /**
     * Returns the instance to the unsynced state; the -1 sizes force a sync on the next send.
     */
    private void resetState() {
        packSize = -1;
        frameSize = -1;
        packNo = 1000;
        frameNo = 0;
    }

    /**
     * Sends an 11-byte confirm with pack number 0, the given frame number and one data byte (ack
     * or nak), always ended with etxEnd. It is written once, and no reply is awaited.
     */
    private void sendConfirmFrame(int frameNo, byte ack) throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "sendConfirmFrame isConnect false");
            throw new CodeException(-100);
        }

        Logger.debug("EcrProtocolHost", "sendConfirmFrame frameNo = " + frameNo + ", confirmCode = " + ack);
        byte[] sendData = new byte[11];
        sendData[0] = stx;
        sendData[1] = frameType;
        sendData[2] = 0x00;
        sendData[3] = 0x00;
        sendData[4] = (byte)((frameNo >> 8) & 0xff);
        sendData[5] = (byte)((frameNo >> 0) & 0xff);
        sendData[6] = 0;
        sendData[7] = 0x01;
        sendData[8] = ack;
        sendData[sendData.length - 2] = computeLrc(sendData, 0, sendData.length - 2);
        sendData[sendData.length - 1] = etxEnd;
        Logger.debug("EcrProtocolHost", "sendConfirmFrame sendData = " + ByteUtils.toHex(sendData));
        channel.write(sendData);
    }

    /**
     * Receives frame frameNo of package packNo into chunk, ACKs it, and sets hasMore from its end
     * byte. Within three tries it NAKs frames that fail the LRC or framing check (-105, -106) and
     * re-ACKs a repeat of the previous frame without storing it. Report frames are answered
     * without spending a try. A wrong pack number or any other frame number triggers a resync and
     * -102, and other errors are rethrown.
     */
    private void recvDataFrame(ReceivedChunk chunk) throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "recvDataFram isConnect false");
            throw new CodeException(-100);
        }

        Logger.debug("EcrProtocolHost", "recvDataFrame try to recv package: " + packNo + " frame: " + frameNo);
        Frame frame = new Frame();
        int repeatTime = 3;
        while (repeatTime-- > 0) {
            try {
                recvFrame(frame);
                short recvPackNo = ByteUtils.getShort(frame.head,2);
                short recvFrameNo = ByteUtils.getShort(frame.head,4);
                Logger.debug("EcrProtocolHost", "recvDataFrame peerPackNo = "+recvPackNo);
                Logger.debug("EcrProtocolHost", "recvDataFrame peerFrameNo = "+recvFrameNo);
                Logger.debug("EcrProtocolHost", "recvDataFrame this.packNo = "+packNo);
                Logger.debug("EcrProtocolHost", "recvDataFrame this.frameNo = "+frameNo);

                // A report frame can arrive in the middle of a receive. It is ACKed as frame 1,
                // its payload goes to the handler, and the handler's bytes return as a pack-3
                // response before reading resumes for the expected data frame.
                if ((reportHandler != null) && (recvPackNo == (short)0x03)) {
                    Logger.debug("EcrProtocolHost", "recvDataFrame has received reported frame");
                    sendConfirmFrame(0x01, ack);
                    byte[] responseData = this.reportHandler.handle(frame.data);
                    sendReportRespFrame(responseData);
                    // a reported frame does not use up a retry
                    repeatTime++;
                    continue;
                }
                // With packNo 1000 and frameNo 2, frames 2 or 1 of package 1000 pass, while frame
                // 3, or any frame of package 1001, forces a resync.
                if ((recvPackNo != packNo) || ((recvFrameNo != frameNo) && (recvFrameNo != frameNo - 1))) {
                    Logger.debug("EcrProtocolHost", "recvDataFrame outof step, request do sync, then terminate recv");
                    synWithSlave();
                    throw new CodeException(-102);
                }

                // At this point recvFrameNo is either frameNo or frameNo - 1, and only the first
                // is new data.
                if (recvFrameNo != frameNo - 1) {
                    Logger.debug("EcrProtocolHost", "recvDataFrame recv package: "+packNo+" frame: "+frameNo+" success");
                    sendConfirmFrame(frameNo, ack);
                    chunk.data = frame.data;
                    // recvFrame has already checked that tail[1] is either etxNext or etxEnd.
                    if(frame.tail[1] == etxNext) {
                        Logger.debug("EcrProtocolHost", "recvDataFrame has next frame, continue to recv next frame");
                        chunk.hasMore = true;
                    } else {
                        Logger.debug("EcrProtocolHost", "recvDataFrame last frame");
                        chunk.hasMore = false;
                    }
                    return;
                } else {
                    Logger.debug("EcrProtocolHost", "recvDataFrame it is previous frame, discard, send ACK and continue to recv...");
                    // The repeat is ACKed again but not stored, and reading continues for the
                    // expected frame number.
                    sendConfirmFrame(frameNo, ack);
                    continue;
                }

            } catch (CodeException e) {
                if (e.getExceptionCode() == -105 ||
                        e.getExceptionCode() == -106) {
                    Logger.error("EcrProtocolHost", "recvDataFrame LRC error, send NAK, continue recv...");
                    // The NAK names the expected frameNo rather than a number from the rejected
                    // frame's header.
                    sendConfirmFrame(frameNo, nak);
                    continue;
                } else {
                    e.printStackTrace();
                    Logger.error("EcrProtocolHost","recvDataFrame EcrProtocolException: " + e.getMessage());
                    throw e;
                }
            }
        }
        Logger.error("EcrProtocolHost", "recvDataFrame retry recv frame fail");
        throw new CodeException(-102);
    }

    /**
     * Fills frame from three exact-length reads: 8 head bytes, then the data length given by head
     * bytes 6 and 7, then 2 tail bytes. A null or short read throws -104. A wrong stx, frameType
     * or end byte calls clearIncoming and throws -106, and a nonzero LRC sum does the same with
     * -105. The head is checked before the data is read, so a bad start byte never drives a read
     * of an unchecked length.
     */
    private void recvFrame(Frame frame) throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "recvFrame isConnect false");
            throw new CodeException(-100);
        }

        Logger.debug("EcrProtocolHost", "recvFrame");
        frame.head = channel.read(8);
        int recvHeadLen = 0;
        if (frame.head != null) {
            recvHeadLen = frame.head.length;
        }
        if (frame.head == null || recvHeadLen != 8) {
            Logger.error("EcrProtocolHost", "recvFrame  receive head fail");
            throw new CodeException(-104);
        }
        Logger.debug("EcrProtocolHost", "recvFrame head = " + ByteUtils.toHex(frame.head));
        if (frame.head[0] != stx || frame.head[1] != frameType) {
            Logger.error("EcrProtocolHost", "recvFrame receive head fail, first byte is not stx");
            clearIncoming();
            throw new CodeException(-106);
        }
        // The running XOR starts with the head and must reach 0 after the data and tail[0], the
        // sender's LRC. For example, a head XOR of 0x5A and a data XOR of 0x11 give a sender LRC
        // of 0x4B, and 0x5A ^ 0x11 ^ 0x4B = 0.
        byte lrc = computeLrc(frame.head, 0, 8);
        short dataLen = ByteUtils.getShort(frame.head,6);
        Logger.debug("EcrProtocolHost", "recvFrame head dataLen = "+dataLen);
        frame.data = channel.read(dataLen);
        if (frame.data == null || frame.data.length != dataLen) {
            Logger.error("EcrProtocolHost", "recvFrame receive data fail");
            throw new CodeException(-104);
        }
        Logger.debug("EcrProtocolHost", "recvFrame recv data = " + ByteUtils.toHex(frame.data));
        lrc ^= computeLrc(frame.data, 0, dataLen);
        frame.tail = channel.read(2);
        if (frame.tail == null || frame.tail.length != 2) {
            Logger.error("EcrProtocolHost", "recvFrame receive tail fail");
            throw new CodeException(-104);
        }
        Logger.debug("EcrProtocolHost", "recvFrame recv tail = " + ByteUtils.toHex(frame.tail));
        // The end byte is checked before the LRC, so a bad end byte reports -106 rather than -105.
        if (frame.tail[1] != etxEnd && frame.tail[1] != etxNext) {
            Logger.error("EcrProtocolHost", "recv tail[1] not MSG_ETX_END or MSG_ETX_NEXT");
            clearIncoming();
            throw new CodeException(-106);
        }
        lrc ^= frame.tail[0];
        if (lrc != 0) {
            Logger.error("EcrProtocolHost", "recvFrame check lrc failed lrc = "+lrc);
            clearIncoming();
            throw new CodeException(-105);
        }
        Logger.debug("EcrProtocolHost", "recvFrame end ");
    }

    /**
     * Splits data into frames of at most frameSize bytes, numbered from 1, and sends them in order
     * with sendFrame; a return of 1 restarts from the first frame. Data longer than packSize is
     * rejected with -103, and an empty array sends nothing. packNo is never incremented here; only
     * receivePack advances it.
     */
    private void sendPack(byte[] data) throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "sendPack isConnect false");
            throw new CodeException(-100);
        }

        // After construction packSize is -1 and frameNo is 0, so the first send always runs a
        // sync.
        if (packNo <= 0 || frameNo <= 0 || packSize < 0) {
            synWithSlave();
        }

        Logger.debug("EcrProtocolHost", "sendPack  sendData.length="+data.length);
        if (data.length > packSize) {
            throw new CodeException(-103);
        }
        frameNo = 0;
        Logger.debug("EcrProtocolHost", "sendPack begin send data");
        // The frame count is the ceiling of data.length / frameSize: 600 bytes with frameSize 256
        // gives (600 + 255) / 256 = 3 frames of 256, 256 and 88 bytes.
        Logger.debug("EcrProtocolHost", "sendPack this package include : " + (data.length + frameSize - 1) / frameSize+" frame");

        int sendPos = 0;
        next_step:
        while (sendPos < data.length) {
            byte[] frameData;
            boolean lastFrame;
            frameNo++;
            // The strict < makes an exact multiple end on a full last frame. For 512 bytes with
            // frameSize 256, the second frame finds 256 + 256 < 512 false and goes out marked
            // last.
            if (sendPos + frameSize < data.length) {
                lastFrame = false;
                frameData = new byte[frameSize];
                System.arraycopy(data, sendPos, frameData, 0, frameData.length);
                sendPos += frameSize;
            } else {
                lastFrame = true;
                Logger.debug("EcrProtocolHost", "sendPack last remain bytes = "+(data.length - sendPos));
                frameData = new byte[data.length - sendPos];
                System.arraycopy(data, sendPos, frameData, 0, frameData.length);
                sendPos += (data.length - sendPos);
            }
            int result = sendFrame(frameData, lastFrame);
            switch (result) {
                case 0:
                    if (lastFrame) {
                        Logger.debug("EcrProtocolHost", "sendPack send package: "+packNo+" sucess");
                        return;
                    }
                    continue next_step;
                case 1:
                    Logger.debug("EcrProtocolHost", "sendPack try resend whole package");
                    // Resetting the position and counter makes the loop's frameNo++ restart the
                    // package at frame 1, under the packNo the sync just set.
                    sendPos = 0;
                    frameNo = 0;
                    continue next_step;
                default:
            }
        }
    }

    /**
     * Sends the handler's response as a single pack-3, frame-1 frame, always ended with etxEnd. It
     * waits for the confirm with the same three tries and error mapping as sendFrame. On a resync
     * signal it resyncs and returns without resending the response.
     */
    private void sendReportRespFrame(byte[] data) throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "sendReportRespFrame isConnect false");
            throw new CodeException(-100);
        }

        Logger.debug("EcrProtocolHost", "sendReportRespFrame try to send package " + packNo + " frame " + frameNo);
        byte[] sendData = new byte[data.length + 10];
        sendData[0] = stx;
        sendData[1] = frameType;
        sendData[2] = 0;
        sendData[3] = 0x03;
        sendData[4] = 0;
        sendData[5] = 0x01;
        sendData[6] = (byte)((data.length >> 8) & 0xff);
        sendData[7] = (byte)((data.length >> 0) & 0xff);
        System.arraycopy(data, 0, sendData, 8, data.length);
        sendData[sendData.length - 2] = computeLrc(sendData, 0, sendData.length - 2);
        sendData[sendData.length - 1] = etxEnd;

        int repeatTimes = 3;
        while (repeatTimes > 0) {
            repeatTimes--;
            try {
                channel.connect();
                Logger.debug("EcrProtocolHost", repeatTimes < 2 ?
                        "sendReportRespFrame re-sending data... countdown:" + (4 - repeatTimes) :
                        "sendReportRespFrame sending data...");
                channel.write(sendData);

                Logger.debug("EcrProtocolHost", "sendReportRespFrame waiting for resp ACK/NAK...");
                // The peer's confirm must name frame 1, the number this response carries.
                byte confirmFrameCode = recvAck(0x01);
                if (confirmFrameCode == ack) {
                    Logger.debug("EcrProtocolHost", "sendReportRespFrame has received ACK, send package: " + packNo + " frame: " + frameNo + " sucess");
                    return;
                } else if (confirmFrameCode == nak) {
                    Logger.debug("EcrProtocolHost", "sendReportRespFrame received NAK, resend frame:"+frameNo+", continue...");
                    continue;
                } else if(confirmFrameCode == 0){
                    synWithSlave();
                    return;
                }
            } catch (CodeException e) {
                if (e.getExceptionCode() == -110) {
                    throw new CodeException(-101);
                } else if (e.getExceptionCode() == -108) {
                    throw new CodeException(-101);
                } else {
                    Logger.error("EcrProtocolHost", "sendReportRespFrame EcrProtocolException: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    Logger.error("EcrProtocolHost", "sendReportRespFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
                }
            }
        }
        Logger.error("EcrProtocolHost", "sendReportRespFrame retry recv frame fail");
        throw new CodeException(-102);
    }

    /**
     * A null channel counts as disconnected. Every send and receive path checks this first and
     * throws -100.
     */
    private boolean isConnected() {
        return (this.channel == null) ? false : this.channel.isOpen();
    }

    /**
     * Runs only when connected: it pauses 500 ms and calls connect on the channel before the
     * caller throws its framing or LRC error.
     */
    private void clearIncoming() {
        if (isConnected()) {
            Logger.debug("EcrProtocolHost", "clearFlush clearing incoming garbage bytes");
            SystemClock.sleep(500L);
            channel.connect();
        }
    }

    /**
     * Sends the 10-byte sync request (pack 1, frame 1, no data, etxEnd) after calling connect;
     * recvSynResp reads the answer.
     */
    private void sendSynFrame() throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "sendSynFrame isConnect false");
            throw new CodeException(-100);
        }

        Logger.debug("EcrProtocolHost", "sendSynFrame req");
        byte[] synData = new byte[10];
        synData[0] = stx;
        synData[1] = frameType;
        synData[2] = 0x00;
        synData[3] = 0x01;
        synData[4] = 0x00;
        synData[5] = 0x01;
        synData[6] = 0x00;
        synData[7] = 0x00;
        synData[synData.length - 2] = computeLrc(synData, 0, synData.length - 2);
        synData[synData.length - 1] = etxEnd;
        Logger.debug("EcrProtocolHost", "sendSynFrame synData = " + ByteUtils.toHex(synData));
        channel.connect();
        channel.write(synData);
    }

    /**
     * One received frame: 8 head bytes, data of the length given in the head, and 2 tail bytes
     * (the LRC, then the end byte).
     */
    private class Frame {
        private byte[] head;
        private byte[] data;
        private byte[] tail;
    }

    /**
     * Out-parameter of recvDataFrame: the frame's data, and whether another frame of the package
     * follows.
     */
    private class ReceivedChunk{
        private byte[] data;
        private boolean hasMore;
    }

    /**
     * Accepts only a pack-1 frame with 8 data bytes and throws -108 otherwise. The data holds
     * packSize then frameSize as big-endian ints, so 00 00 04 00 00 00 01 00 gives packSize 1024
     * and frameSize 256. packNo restarts at 1000, and frameNo is left to the caller.
     */
    private void recvSynResp() throws CodeException {
        Logger.debug("EcrProtocolHost", "recvSynResp try to recv sync response");
        Frame frame = new Frame();
        recvFrame(frame);
        if (frame.data.length != 8) {
            Logger.error("EcrProtocolHost", "recvSynResp sync resp's data must be 8 bytes");
            throw new CodeException(-108);
        }
        short peerPackNo = ByteUtils.getShort(frame.head,2);
        short peerFrameNo = ByteUtils.getShort(frame.head,4);
        Logger.debug("EcrProtocolHost", "recvSynResp peerPackNo = "+peerPackNo);
        Logger.debug("EcrProtocolHost", "recvSynResp peerFrameNo = "+peerFrameNo);
        if (peerPackNo != 0x0001) {
            Logger.error("EcrProtocolHost", "recvSynResp frame is not sync Frame");
            throw new CodeException(-108);
        }
        Logger.debug("EcrProtocolHost", "recvSynResp recv sync resp success ");

        packSize = ByteUtils.getInt(frame.data,0);
        frameSize = ByteUtils.getInt(frame.data,4);
        packNo = 0x03E8;
        Logger.debug("EcrProtocolHost", "recvSynResp packSize = " + packSize);
        Logger.debug("EcrProtocolHost", "recvSynResp frameSize = " + frameSize);
    }

    /**
     * Runs up to three request and response rounds; any CodeException in a round, such as a short
     * read or an LRC error, just starts the next round. If all three fail, packSize and frameSize
     * go back to -1 so the next sendPack syncs again, and -108 is thrown.
     */
    private void synWithSlave() throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "synWithSlave isConnect false");
            throw new CodeException(-100);
        }

        Logger.debug("EcrProtocolHost", "synWithSlave try to do sync");
        for(int i = 0; i < 3; i++) {
            try {
                sendSynFrame();
                recvSynResp();
                return;
            } catch (CodeException e) {
                Logger.error("EcrProtocolHost", "EcrProtocolException: " + e.getMessage() + "continue do sync...");
                e.printStackTrace();
                Logger.error("EcrProtocolHost", "the " + (i+1) + " time to sync");
            }
        }

        Logger.warn("EcrProtocolHost", "synWithSlave try to do sync");
        packSize = -1;
        frameSize = -1;
        throw new CodeException(-108);
    }

    /**
     * Receives one package. frameNo starts at 0 and is incremented before each recvDataFrame, so
     * frames are expected as 1, 2, 3 and so on until one ends with etxEnd, and their data is
     * appended in order. packNo advances only after a whole package arrives.
     */
    private byte[] receivePack() throws CodeException {
        if (!isConnected()) {
            Logger.warn("EcrProtocolHost", "recvPack isConnect false");
            throw new CodeException(-100);
        }

        Logger.debug("EcrProtocolHost", "recvPack begin to recv data");
        ReceivedChunk chunk = new ReceivedChunk();
        chunk.hasMore = true;
        frameNo = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (chunk.hasMore) {
            frameNo++;
            recvDataFrame(chunk);
            try {
                out.write(chunk.data);
            } catch (IOException e) {
                Logger.error("EcrProtocolHost", "recvPack IOException："+e);
            }
        }
        // The cast keeps packNo in signed 16-bit range, so it compares equal to getShort's signed
        // result. 32767 + 1 becomes -32768, and counting on from -1 reaches 0, which is replaced
        // by 1000.
        packNo = (short) (packNo + 1);
        if(packNo == 0){
            Logger.error("EcrProtocolHost", "recvPack reset currentPageNum");
            packNo = 0x03E8;
        }
        byte[] resultData = out.toByteArray();

        Logger.debug("EcrProtocolHost", "recvPack ++++++++++++++++++Received Package++++++++++++++++++++");
        Logger.debug("EcrProtocolHost", "recvPack total len: "+resultData.length);
        Logger.debug("EcrProtocolHost", "recvPack received data : " + ByteUtils.toHex(resultData));
        Logger.debug("EcrProtocolHost", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        return resultData;
    }

    /**
     * Returns -1 until a sync succeeds, and again after a failed one.
     */
    public int getPackSize() {
        return this.packSize;
    }

    /**
     * send and receive both lock the instance, so they never interleave on the shared packNo,
     * frameNo and channel.
     */
    public synchronized byte[] receive() throws CodeException {
        return receivePack();
    }

    public synchronized void send(byte[] data) throws CodeException {
        sendPack(data);
    }
}
