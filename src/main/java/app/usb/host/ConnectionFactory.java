/*
 * Creates unconnected connections to the POS. Bluetooth RFCOMM and TCP links are CommStream
 * subclasses whose connect() opens the socket and attaches its streams. Serial, USB host and
 * scanning are handed to their own classes. Every call returns a new object, which the caller must
 * connect and later disconnect.
 */
package app.usb.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import sdk.comm.core.channel.BluetoothScanner;
import sdk.comm.core.channel.CommPort;
import sdk.comm.core.channel.DeviceConnection;
import sdk.comm.core.channel.error.CommException;
import serialport.SerialPortConnection;

/**
 * Makes the connections to the POS, each new and not yet connected.
 */
public class ConnectionFactory {

    /** The Bluetooth serial port profile. */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;

    private ConnectionFactory(Context context) {
        this.context = context;
    }

    /**
     * Not a singleton: every call makes a new factory for the given context.
     */
    public static ConnectionFactory getInstance(Context context) {
        return new ConnectionFactory(context);
    }

    public DeviceConnection createBluetooth(final String address) {
        return new CommStream() {
            @Override
            public void connect() throws CommException {
                try {
                    // An invalid address makes getRemoteDevice throw IllegalArgumentException,
                    // which is caught below as a connect failure, just like an IOException.
                    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Waits as long as the platform's connect does; connectTimeout is not applied
                    // to Bluetooth.
                    socket.connect();
                    attach(socket, socket.getInputStream(), socket.getOutputStream());
                } catch (IOException | IllegalArgumentException e) {
                    UsbLog.e("ConnectionFactory", "bluetooth connect error: " + e);
                    throw new CommException(1);
                }
            }
        };
    }

    public DeviceConnection createTcp(final String host, final int port) {
        return new CommStream() {
            @Override
            public void connect() throws CommException {
                try {
                    Socket socket = new Socket();
                    // Bounded by connectTimeout, 20 s unless setTimeout changed it. An unresolved
                    // host, or a port outside 0 to 65535, also ends as CommException reason 1.
                    socket.connect(new InetSocketAddress(host, port), connectTimeout);
                    attach(socket, socket.getInputStream(), socket.getOutputStream());
                } catch (IOException | IllegalArgumentException e) {
                    UsbLog.e("ConnectionFactory", "tcp connect error: " + e);
                    throw new CommException(1);
                }
            }
        };
    }

    /**
     * Each of these also returns a new object.
     */
    public DeviceConnection createSerial(String path, String attributes) {
        return new SerialPortConnection(path, attributes);
    }

    public CommPort getUsbHost() {
        return new CommUsbHost(context);
    }

    public BluetoothScanner getScanner() {
        return new BluetoothScanner(context);
    }
}
