/*
 * Implements DeviceConnection over a pair of streams. A subclass's connect() opens a socket and
 * hands it, with its streams, to attach(). After that, send writes and flushes, receive polls
 * until enough bytes arrive, and disconnect clears the fields and closes the socket. The fields
 * are volatile because disconnect and cancelReceive may run on a different thread from a waiting
 * receive. Each method reads a field once into a local, so a concurrent disconnect can't null it
 * mid-use.
 */
package app.usb.host;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import sdk.comm.core.channel.DeviceConnection;
import sdk.comm.core.channel.error.CommException;

/**
 * A connection over a socket's pair of streams. The Bluetooth (RFCOMM) and TCP connections differ
 * only in how connect() opens the socket and hands it to attach().
 */
abstract class CommStream extends CommBase implements DeviceConnection {
    private volatile Closeable socket;
    private volatile InputStream input;
    private volatile OutputStream output;
    private volatile boolean receiving;

    protected void attach(Closeable socket, InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        // The socket is set last, so getState reports CONNECTED only once both streams are in
        // place.
        this.socket = socket;
    }

    @Override
    public ConnectionState getState() {
        return socket != null ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void reset() {
        InputStream in = input;
        try {
            // Only bytes already buffered are dropped; anything arriving afterwards is kept.
            if (in != null && in.available() > 0) {
                in.skip(in.available());
            }
        } catch (IOException e) {
            UsbLog.w("CommStream", "reset error: " + e);
        }
    }

    @Override
    public void disconnect() {
        // Ends a receive loop in progress. The fields are cleared before close, so a later send or
        // receive fails with reason 2 or 3 rather than using a closed stream.
        receiving = false;
        Closeable closing = socket;
        socket = null;
        input = null;
        output = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                UsbLog.w("CommStream", "close error: " + e);
            }
        }
    }

    @Override
    public void send(byte[] data) throws CommException {
        OutputStream out = output;
        if (out == null) {
            throw new CommException(2);
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            UsbLog.e("CommStream", "send error: " + e);
            throw new CommException(2);
        }
    }

    @Override
    public byte[] receive(int maxLength) throws CommException {
        InputStream in = input;
        if (in == null) {
            throw new CommException(3);
        }
        byte[] buffer = new byte[maxLength];
        int received = 0;
        // Set again at every start, so cancelReceive only ends a receive that is already running.
        receiving = true;
        long endTime = System.currentTimeMillis() + getRecvTimeout();
        try {
            while (receiving && received < maxLength && System.currentTimeMillis() < endTime) {
                // Reading no more than available() keeps read from blocking past the deadline;
                // with nothing available, the loop sleeps 5 ms and polls again.
                int available = in.available();
                if (available > 0) {
                    received += in.read(buffer, received, Math.min(available, maxLength - received));
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            UsbLog.e("CommStream", "receive error: " + e);
            throw new CommException(3);
        } finally {
            receiving = false;
        }
        // On timeout or cancel, the bytes received so far come back, possibly none: with maxLength
        // 10 and 4 bytes in time, the result is a 4-byte array.
        return received == maxLength ? buffer : Arrays.copyOf(buffer, received);
    }

    @Override
    public void cancelReceive() {
        receiving = false;
    }
}
