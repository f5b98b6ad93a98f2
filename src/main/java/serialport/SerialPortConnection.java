package serialport;

import android.util.Log;

import android_serialport_api.SerialPortPax;
import sdk.comm.core.channel.DeviceConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one serial port opened from a path and an attribute string; connect() must succeed before
 * receive() or send() work, and disconnect() undoes connect().
 */
public class SerialPortConnection implements DeviceConnection {
    private String path;
    private String attributes;
    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;
    private int openTimeout;
    private int readTimeout;
    private SerialPortPax serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    private volatile boolean receiving = false;
    private boolean opened = false;

    public SerialPortConnection(String path, String attributes) {
        this.path = path;
        this.attributes = attributes;
        // These defaults are overwritten by connect(), which always parses the attribute string
        // first.
        baudRate = 115200;
        dataBits = 8;
        // Parity is kept as the character code of its letter, as parseAttributes stores it.
        parity = 'N';
        stopBits = 1;
        openTimeout = 5000;
        readTimeout = 10000;
        opened = false;
    }

    /**
     * Expects exactly four comma-separated fields, baud, data bits, parity, stop bits, e.g.
     * "115200,8,N,1"; a wrong count gives code 9.
     */
    private void parseAttributes(String attributes) throws SerialPortException {
        String[] attrs = attributes.split(",");
        if (attrs.length != 4) {
            Log.e("SerialPort", "connect error - attr error : " + attributes);
            throw new SerialPortException(9);
        }
        // A non-numeric field throws NumberFormatException, and an empty parity field throws
        // StringIndexOutOfBoundsException; connect() does not wrap either.
        baudRate = Integer.parseInt(attrs[0].trim());
        dataBits = Integer.parseInt(attrs[1].trim());
        parity = attrs[2].trim().charAt(0);
        stopBits = Integer.parseInt(attrs[3].trim());
    }

    /**
     * receive() checks this flag on every pass, so it returns what it has gathered at its next check.
     */
    public void cancelReceive() {
        receiving = false;
    }

    public void connect() throws SerialPortException {
        parseAttributes(attributes);
        try {
            serialPort = new SerialPortPax(new File(path), baudRate, dataBits, parity, stopBits, 0);
            outputStream = serialPort.b();
            inputStream = serialPort.a();
            // Set only after both streams are obtained, so getState() is never CONNECTED for a
            // half-opened port.
            opened = true;
            return;
        } catch (SecurityException se) {
            se.printStackTrace();
            Log.e("SerialPort", "connect error - SecurityException");
            throw new SerialPortException(1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.e("SerialPort", "connect error - IOException");
            throw new SerialPortException(1);
        } catch (Exception e) {
            // any other failure is reported as a connect error
            throw new SerialPortException(1);
        }
    }

    public void disconnect() {
        // Flags are cleared first so that a running read loop stops at its next check.
        opened = false;
        receiving = false;
        // Each close is caught on its own, so one failure does not skip the rest, and every field
        // is nulled regardless.
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        serialPort = null;

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        outputStream = null;

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        inputStream = null;
    }

    public ConnectionState getState() {
        return opened ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    /**
     * Busy-polls until expectedLength bytes arrive, the read timeout passes or cancelReceive() is
     * called; returns all bytes, a shorter copy, or an empty array.
     */
    public byte[] receive(int expectedLength) {
        try {
            if (inputStream == null || serialPort == null) {
                throw new SerialPortException(3);
            }

            byte[] rdata = new byte[expectedLength];
            int length = 0;
            receiving = true;
            // The deadline is fixed here, so setTimeout only affects later reads; default
            // 10000 ms.
            long endTime = readTimeout + System.currentTimeMillis();
            try {
                while (receiving) {
                    if (length >= expectedLength) {
                        break;
                    }

                    if (System.currentTimeMillis() >= endTime) {
                        break;
                    }

                    // Checked again on each pass because disconnect() on another thread can null these
                    // fields mid-loop.
                    if (inputStream != null && serialPort != null) {
                        if (!serialPort.c()) {
                            Log.e("SerialPort", "recv error - fd is not valid");
                            throw new SerialPortException(3);
                        }
                    } else {
                        throw new SerialPortException(3);
                    }

                    if (inputStream.available() > 0) {
                        length += inputStream.read(rdata, length, expectedLength - length);
                    }
                }
            } catch (IOException ioe) {
                // An IOException ends the read quietly; the caller gets whatever was gathered so
                // far.
                ioe.printStackTrace();
                Log.e("SerialPort", "recv IOException");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SerialPort", "recv Exception");
                throw new SerialPortException(3);
            }

            receiving = false;
            if (length == expectedLength) {
                return rdata;
            } else if (length > 0 && length < expectedLength) {
                Log.w("SerialPort", "recv not enough data");
                byte[] temp = new byte[length];
                System.arraycopy(rdata, 0, temp, 0, length);
                return temp;
            } else if (length == 0) {
                Log.w("SerialPort", "recv nothing");
                return new byte[]{};
            }
            return new byte[]{};
        } catch (SerialPortException e) {
            // the checked exception is passed on without being declared
            throw SerialPortConnection.<RuntimeException>rethrowUnchecked(e);
        }
    }

    public void reset() {
        // Also stops any read in progress.
        receiving = false;
        if (inputStream != null) {
            try {
                // Discards only what is buffered right now; bytes arriving later are kept.
                int skipCount = inputStream.available();
                if (skipCount == 0) {
                    return;
                }
                inputStream.skip(skipCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void send(byte[] wdata) throws SerialPortException {
        if (outputStream == null || serialPort == null) {
            throw new SerialPortException(2);
        }

        try {
            if (!serialPort.c()) {
                Log.e("SerialPort", "send error - fd is not valid");
                throw new SerialPortException(2);
            }

            outputStream.write(wdata);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerialPortException(2);
        }
    }

    public void setTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler asks for no declaration;
     * the erased cast throws the original exception unchanged. It never returns; the return type
     * only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
