/*
 * Opens SerialPortConnection on a temporary file in place of a device. The comma-separated
 * attribute string must have four fields; with fewer, connect throws SerialPortException with
 * reason 9 and the state stays DISCONNECTED. With four fields, the bytes written to the file are
 * what receive returns.
 */
package serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import sdk.comm.core.channel.DeviceConnection.ConnectionState;

@RunWith(RobolectricTestRunner.class)
public class SerialPortConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anAttributeStringWithoutFourFieldsIsRefusedWithCode9() throws Exception {
        SerialPortConnection port = new SerialPortConnection(folder.newFile().getPath(), "115200,8,e");
        try {
            port.connect();
            fail();
        } catch (SerialPortException e) {
            assertEquals(9, e.getReason());
        }
        assertEquals(ConnectionState.DISCONNECTED, port.getState());
    }

    @Test
    public void fourFieldsOpenThePortForReading() throws Exception {
        File device = folder.newFile();
        Files.write(device.toPath(), new byte[]{1, 2, 3});
        SerialPortConnection port = new SerialPortConnection(device.getPath(), "115200,8,e,1");

        port.connect();

        assertEquals(ConnectionState.CONNECTED, port.getState());
        // receive(2) returns the first two of the three bytes written to the file.
        assertArrayEquals(new byte[]{1, 2}, port.receive(2));
        port.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, port.getState());
    }
}
