/*
 * Wraps an int error code in a CommException for serial port failures.
 */
package serialport;

import sdk.comm.core.channel.error.CommException;

public class SerialPortException extends CommException {
    private static final long serialVersionUID = 1L;

    public SerialPortException(int exceptionCode) {
        super(exceptionCode);
    }
}
