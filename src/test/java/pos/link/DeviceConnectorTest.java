/*
 * Tests DeviceConnector and IpcClient against PosTerminal over loopback TCP, a Robolectric
 * Bluetooth socket and a bound IPC service. Each test clears the singletons and builds a new
 * connector on the Robolectric application. Connects that wait for a service binding go through
 * offMain, so the main looper keeps running while they block. The tests pin the result codes: 0
 * for success, 9001 for bad arguments, 9002 when a link cannot be made, 9004 for calls without a
 * connection and 1001 for a repeated IPC connect. They also check that a failed physical connect
 * is tried twice.
 */
package pos.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.callback.PosCallback;
import app.model.DataType;
import app.model.SelectedApp;
import app.model.TlvData;
import app.model.emv.CardReadResult;
import app.model.emv.Command;
import mn.mid.mpay.AppStart;
import mn.mid.mpay.AppTest;
import sdk.pos.core.command.CommandTable;
import sdk.pos.core.device.DeviceInfo;
import sdk.pos.core.device.DeviceInfo.DeviceType;
import sdk.pos.core.transport.IpcClient;
import standin.PosTerminal;
import terminal.core.util.ByteUtil;

/**
 * The SDK's connect over TCP and IPC to the stand-in terminal, and the codes and retry that the
 * connect and data calls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectorTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One terminal serves each test's TCP or IPC link; the Bluetooth test makes its own
     * PosTerminal for each socket.
     */
    private final PosTerminal terminal = new PosTerminal();
    private DeviceConnector connector;

    @Before
    public void setUp() throws Exception {
        // IpcClient.getInstance is a singleton, so an earlier test's client and its connection are
        // cleared first.
        AppTest.resetSingletons();
        connector = new DeviceConnector(application);
    }

    /**
     * Only the port varies: the terminal's loopback port, a closed port, or the ports used in the
     * argument checks.
     */
    private static DeviceInfo tcp(int port) {
        DeviceInfo device = new DeviceInfo(DeviceType.TCP, "D180", "terminal");
        device.setHost("127.0.0.1");
        device.setPort(port);
        return device;
    }

    private String serial() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        // Reads configuration data under tag 01 01, which must succeed with 0.
        // ByteUtil.decodeString(…, 5) turns the reply into D180000001 over both TCP and IPC.
        assertEquals(0, connector.getData(DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x01}, value));
        return ByteUtil.decodeString(value.toByteArray(), 5);
    }

    /** Runs a call that waits for the main looper (a service binding) off the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> result = executor.submit(call);
        while (!result.isDone()) {
            // Each pass idles the main looper by 10 ms of its clock, delivering any binding
            // callback, then sleeps 10 ms of real time so the worker can go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        executor.shutdown();
        // get rethrows a failure of the call wrapped in ExecutionException, so the failure fails
        // the test.
        return result.get();
    }

    @Test
    public void connectsOverTcpAndReadsTheTerminalsData() throws Exception {
        // listenOnLoopback gives the port the terminal listens on.
        assertEquals(0, connector.connect(tcp(terminal.listenOnLoopback()), 5000));

        assertTrue(connector.isTypeConnected(DeviceType.TCP));
        assertEquals("D180000001", serial());
        assertEquals(0, connector.disconnect());
        assertFalse(connector.isDeviceConnected());
    }

    @Test
    public void connectsOverIpcToTheServiceThatIntentHelperFinds() throws Exception {
        // Registers the terminal as the service that the IPC connect binds to.
        AppStart.World.installIpcService(application, terminal);
        DeviceInfo ipc = new DeviceInfo(DeviceType.IPC, "D180", "service");

        assertEquals(0, (int) offMain(() -> connector.connect(ipc, 5000)));

        assertTrue(connector.isTypeConnected(DeviceType.IPC));
        assertEquals("D180000001", serial());
        // A second connect while the IPC link is up gives 1001. It runs on the test thread, so it
        // must return without waiting for a binding.
        assertEquals(1001, connector.connect(ipc, 5000));
    }

    /** A Bluetooth socket with a terminal at its far end; Robolectric hands out one socket until reset. */
    private BluetoothSocket bluetoothTerminal(String address) throws Exception {
        // With the shadow cleared, the connector's own createRfcommSocketToServiceRecord call gets
        // this new socket, with the terminal already attached.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(AppStart.World.SERIAL_PORT);
        // The terminal reads what the app writes to the socket and feeds its replies into the
        // socket's input stream.
        new PosTerminal().start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return socket;
    }

    private int disconnectReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            // The prefix also matches nested and anonymous classes of DeviceConnector, so a
            // receiver declared inside it counts.
            count += wrapper.getBroadcastReceiver().getClass().getName().startsWith("pos.link.DeviceConnector") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aNewBluetoothLinkClosesTheOldOneAndOneDisconnectReceiverLastsUntilDisconnect() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothSocket first = bluetoothTerminal("00:11:22:33:44:55");
        DeviceInfo firstDevice = new DeviceInfo(DeviceType.BLUETOOTH, "D180", "00:11:22:33:44:55");
        assertEquals(0, connector.connect(firstDevice, 5000));
        // Connecting the same device again still gives 0 and must not register a second disconnect
        // receiver.
        assertEquals(0, connector.connect(firstDevice, 5000));
        assertEquals(1, disconnectReceivers());

        bluetoothTerminal("00:11:22:33:44:66");
        assertEquals(0, connector.connect(new DeviceInfo(DeviceType.BLUETOOTH, "D180", "00:11:22:33:44:66"), 5000));

        // Moving to the second address closes the first socket, while the receiver count stays at
        // one.
        assertFalse("the first link is closed", first.isConnected());
        assertEquals(1, disconnectReceivers());
        assertEquals(0, connector.disconnect());
        // disconnect unregisters the last receiver.
        assertEquals(0, disconnectReceivers());
    }

    @Test
    public void connectWithoutAServiceToBindFails() throws Exception {
        // No service is installed, so the binding never arrives and connect gives 9002 once the
        // 1000 timeout has passed.
        assertEquals(9002, (int) offMain(() -> connector.connect(new DeviceInfo(DeviceType.IPC, "D180", "service"), 1000)));
    }

    /** A POS report during a transaction reaches the caller's PosCallback through PosMessageHandler. */
    @Test
    public void aReportReachesTheCallersPosCallback() throws Exception {
        AppStart.World.installIpcService(application, terminal);
        IpcClient client = IpcClient.getInstance(application);
        // client.connect binds to the service, so it also runs through offMain.
        assertEquals(0, (int) offMain(() -> client.connect(5000)));
        List<String> cardReads = Collections.synchronizedList(new ArrayList<>());
        // Only onReadCard records anything; the other callbacks answer with nothing.
        client.setPosCallback(new PosCallback() {
            public void onReadCard(String prompt, int detectType, int cardStatus) {
                cardReads.add(prompt + "/" + detectType + "/" + cardStatus);
            }

            public void onEnterPin(String prompt, int pinLen, String pinStatus) {
            }

            public ArrayList<Command> onWaitCmd(ArrayList<? extends CardReadResult> results, int timeout) {
                return null;
            }

            public void onReportSearchMode(String prompt, int currentSearchMode) {
            }

            public SelectedApp onSelectApp(String prompt, int timeout, List<String> appNames) {
                return null;
            }

            public ArrayList<TlvData> onSetParam(String prompt, ArrayList<TlvData> configList, ArrayList<TlvData> emvList, int timeout) {
                return null;
            }
        });
        CommandTable start = CommandTable.getCommands().get(CommandTable.CommandId.CMD_TRANS_START);

        // sendCommand blocks for up to 5000 until the reply. The list is checked right after it,
        // so the card-read report must already have reached onReadCard.
        sdk.pos.core.command.Command reply = client.sendCommand(
                new sdk.pos.core.command.Command(start.getCode(), start.getSubCode()), 5000);

        assertEquals(0, reply.getResult());
        // Exactly one report is expected, with its prompt, detect type and card status joined by
        // slashes.
        assertEquals(Collections.singletonList("Insert, swipe or tap the card/7/1"), cardReads);
        assertEquals("", terminal.getLastReportAnswer());
    }

    @Test
    public void badArgumentsGive9001AndCallsWithoutAConnectionGive9004() throws Exception {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        List<TlvData> tlvs = Collections.singletonList(new TlvData(new byte[]{(byte) 0x9F, 0x02}, new byte[6]));
        // Before any connect every call gives 9004, disconnect included.
        assertEquals(9004, connector.getData(DataType.CONFIGURATION_DATA, new byte[]{1, 1}, value));
        assertEquals(9004, connector.setData(DataType.CONFIGURATION_DATA, new byte[]{1}, value));
        assertEquals(9004, connector.setTlvData(DataType.TRANSACTION_DATA, tlvs, value));
        assertEquals(9004, connector.increaseKsn((byte) 1));
        assertEquals(9004, connector.startTransaction());
        assertEquals(9004, connector.disconnect());

        // A null device, a timeout of 0, port 80 and an empty Bluetooth address are all refused as
        // arguments with 9001.
        assertEquals(9001, connector.connect(null, 5000));
        assertEquals(9001, connector.connect(tcp(5000), 0));
        assertEquals(9001, connector.connect(tcp(80), 5000));
        assertEquals(9001, connector.connect(new DeviceInfo(DeviceType.BLUETOOTH, "D180", ""), 5000));

        // Once connected, empty input gives 9001: an empty tag, an empty TLV list, or a list
        // holding an empty tag.
        assertEquals(0, connector.connect(tcp(terminal.listenOnLoopback()), 5000));
        assertEquals(9001, connector.getData(DataType.CONFIGURATION_DATA, new byte[0], value));
        assertEquals(9001, connector.setTlvData(DataType.TRANSACTION_DATA, new ArrayList<>(), value));
        assertEquals(9001, connector.getTlvData(DataType.CONFIGURATION_DATA,
                Collections.singletonList(new byte[0]), new ArrayList<>()));
    }

    @Test
    public void aFailedPhysicalConnectIsRetriedOnceThenGives9002() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at the end of the try
        // leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Cleared so that only this connect's log entries are counted.
        ShadowLog.clear();

        assertEquals(9002, connector.connect(tcp(closedPort), 2000));
        // Two ConnectionFactory entries, one for each attempt, show the single retry.
        assertEquals(2, ShadowLog.getLogsForTag("ConnectionFactory").size());

        // A failed connect leaves the connector usable for the next one.
        assertEquals(0, connector.connect(tcp(terminal.listenOnLoopback()), 5000));
    }
}
