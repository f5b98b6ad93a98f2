// Stand-in for a terminal's serial port driver (native code that can't be had here): it opens the
// device path's streams; the line settings are for the driver and have no effect on a plain file.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortPax {

    private FileInputStream input;
    private FileOutputStream output;

    public SerialPortPax(File device, int baudRate, int dataBits, int parity, int stopBits, int flags)
            throws SecurityException, IOException {
        input = new FileInputStream(device);
        output = new FileOutputStream(device, true);
    }

    /** The port's input stream. */
    public InputStream a() {
        return input;
    }

    /** The port's output stream. */
    public OutputStream b() {
        return output;
    }

    /** Whether the port's file descriptor is still valid. */
    public boolean c() {
        try {
            return input.getFD().valid();
        } catch (IOException e) {
            return false;
        }
    }

    public void close() throws IOException {
        input.close();
        output.close();
    }
}
