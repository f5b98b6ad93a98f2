/*
 * Turns a Command into request bytes, hands them to the protocol host and parses the reply into a
 * new Command. Its result holds either the device's status, from 0 to 65535, or a negative local
 * failure code. The connection and its base timeout sit in static fields while send runs, so
 * updateTimeout, called from another thread, can lengthen the wait. Only one send is tracked at a
 * time: a second concurrent send overwrites both fields.
 */
package sdk.pos.core.transport;

import ecr.error.CodeException;
import ecr.protocol.ProtocolHost;
import sdk.comm.core.channel.DeviceConnection;
import sdk.pos.core.command.Command;

/**
 * Sends one command through the protocol host and waits for its reply. A request is code,
 * sub-code and data; a reply is code, sub-code, a 2-byte big-endian result and data.
 */
public class CommandSender {

    /** Result of a reply too short to hold code, sub-code and result. */
    static final int MALFORMED_REPLY = -107;

    /**
     * Set only while a send runs and read by updateTimeout from another thread, so it is volatile.
     */
    private static volatile DeviceConnection activeConnection;
    private static volatile int activeTimeout;

    public static Command send(DeviceConnection connection, ProtocolHost protocolHost, Command command, int timeout) {
        connection.setTimeout(timeout);
        // Recorded so that updateTimeout adds to this base and not to an already lengthened value:
        // with 30000 here, updateTimeout(20) sets 50000, and calling it again still sets 50000.
        activeTimeout = timeout;
        activeConnection = connection;
        try {
            protocolHost.send(toBytes(command));
            return fromReply(command, protocolHost.receive());
        } catch (CodeException e) {
            // A transport or protocol failure becomes a reply carrying the exception's code, so
            // callers always get a Command back and never this exception.
            return failed(command, e.getExceptionCode());
        } finally {
            // Cleared so that a late updateTimeout does nothing once the exchange has ended;
            // activeTimeout keeps its last value.
            activeConnection = null;
        }
    }

    /**
     * Lets the command in progress wait the given seconds longer for its reply, while the POS
     * waits for the customer.
     */
    public static void updateTimeout(int seconds) {
        // Read once into a local, because send may clear the field between the check and the call.
        DeviceConnection connection = activeConnection;
        if (connection != null) {
            connection.setTimeout(activeTimeout + seconds * 1000);
        }
    }

    static byte[] toBytes(Command command) {
        byte[] data = command.getData() == null ? new byte[0] : command.getData();
        byte[] request = new byte[data.length + 2];
        request[0] = command.getCode();
        request[1] = command.getSubCode();
        System.arraycopy(data, 0, request, 2, data.length);
        return request;
    }

    /** The reply to a command that got no valid answer. */
    static Command failed(Command command, int result) {
        // A failed reply keeps the request's code and sub-code and has null data.
        Command reply = new Command(command.getCode(), command.getSubCode());
        reply.setResult(result);
        return reply;
    }

    static Command fromReply(Command command, byte[] reply) {
        // Four bytes is the least a reply can be: code, sub-code and the two result bytes.
        if (reply == null || reply.length < 4) {
            return failed(command, MALFORMED_REPLY);
        }
        byte[] data = new byte[reply.length - 4];
        System.arraycopy(reply, 4, data, 0, data.length);
        Command response = new Command(reply[0], reply[1], data);
        // Masking stops sign extension: bytes 0x01 0x2C give 300, and 0xFF 0xFF give 65535 instead
        // of -1, so a parsed result is never negative.
        response.setResult((reply[2] & 0xFF) << 8 | (reply[3] & 0xFF));
        return response;
    }
}
