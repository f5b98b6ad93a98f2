/*
 * The contract every POS link keeps: connect, then send and receive bytes, then disconnect, with
 * failures thrown as CommException carrying a reason.
 */
package sdk.comm.core.channel;

import sdk.comm.core.channel.error.CommException;

/**
 * One link to the POS: Bluetooth, TCP, USB host or serial port.
 */
public interface DeviceConnection {

    enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    void connect() throws CommException;

    ConnectionState getState();

    /**
     * Discards the input still pending from the device.
     */
    void reset();

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /**
     * Waits until maxLength bytes have arrived, the receive timeout passes or cancelReceive is
     * called, and returns what arrived.
     */
    byte[] receive(int maxLength) throws CommException;

    void cancelReceive();

    /**
     * Timeout in milliseconds for the connection's next operations.
     */
    void setTimeout(int timeout);
}
