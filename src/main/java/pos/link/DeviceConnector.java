/*
 * Keeps one link to a POS terminal over Bluetooth, USB (host or serial port), TCP or an IPC
 * client, and exchanges table-defined commands with it. connect() chooses the link by device type,
 * opens it, sends a connect command through CommandSender and the shared ProtocolHost, and only on
 * result 0 or 1001 stores the device and registers a broadcast receiver for Bluetooth or USB loss.
 * The data and transaction methods each check isDeviceConnected first, frame a request and route
 * it through transmit, which uses IpcClient for IPC devices and the connection field otherwise.
 * Unsolicited POS reports reaching the protocol host are answered by the report listener or the
 * data listener. Returned codes include 9001 for rejected arguments, 9002 for a link that could
 * not be opened and 9004 when nothing is connected.
 */
package pos.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import ecr.channel.Transport;
import ecr.protocol.ByteUtils;
import ecr.protocol.ProtocolHost;
import ecr.protocol.ReportHandler;
import sdk.comm.core.channel.BluetoothScanner;
import sdk.comm.core.channel.CommPort;
import sdk.comm.core.channel.DeviceConnection;
import sdk.comm.core.channel.DeviceConnection.ConnectionState;
import sdk.comm.core.channel.error.CommException;
import app.usb.host.ConnectionFactory;
import sdk.comm.core.util.bytes.BytesUtils;
import app.callback.ByteTransformer;
import app.callback.ConnectionHandler;
import app.callback.DisconnectListener;
import app.callback.PosCallback;
import sdk.pos.core.command.Command;
import sdk.pos.core.command.CommandTable;
import sdk.pos.core.device.DeviceInfo;
import sdk.pos.core.device.DeviceInfo.DeviceType;
import sdk.pos.core.manager.EasyLinkManager;
import app.model.DataType;
import app.model.TlvData;
import sdk.pos.core.transport.CommandSender;
import sdk.pos.core.transport.IpcClient;
import app.calderio.CaldeRioLogger;
import app.calderio.PosMessageHandler;
import app.calderio.tlv.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the stored device, the live connection and the listeners as mutable instance state; most
 * public operations are synchronized on the instance so only one command is in flight at a time.
 */
public class DeviceConnector {
    /**
     * Set only after connect() succeeds; a later non-IPC disconnect() leaves it in place, and
     * isDeviceConnected then reports false because the connection field is null.
     */
    private DeviceInfo device;
    private Context context;
    /**
     * Null whenever no Bluetooth, USB or TCP link is open; it is replaced on each new physical
     * connect and read by the protocol host's transport at every call.
     */
    private DeviceConnection connection;
    /**
     * Built once in the constructor and reused across reconnects, since its transport looks up the
     * connection field each time rather than capturing one link.
     */
    private ProtocolHost protocolHost;
    private BluetoothScanner scanner;
    /**
     * Called when the receiver sees a Bluetooth or USB disconnect that matches the stored device;
     * null-checked before use.
     */
    private DisconnectListener statusListener;
    /**
     * When both listeners are set, the report handler gives this one precedence over dataListener;
     * setReportListener clears dataListener so only one path is active.
     */
    private ByteTransformer reportListener;
    private PosCallback dataListener;

    /**
     * Static command and manager tables are initialized before any command is built, because every
     * send looks up its code and subcode through CommandTable.getCommands.
     */
    public DeviceConnector(Context context) {
        this.context = context;
        CommandTable.init();
        EasyLinkManager.init();
        initProtocolHost();
    }

    private void registerDisconnectReceiver() {
        // Unregistering first keeps the shared receiver from being registered twice when connect()
        // succeeds again; TCP and IPC links get no receiver.
        unregisterDisconnectReceiver();
        if (device != null) {
            switch (device.getType()) {
                case BLUETOOTH:
                    registerBluetoothReceiver();
                    break;
                case USB:
                    registerUsbReceiver();
                    break;
                default:
                    break;
            }
        }
    }

    private void unregisterDisconnectReceiver() {
        try {
            // Android throws IllegalArgumentException for a receiver that was never registered, so
            // swallowing it lets this method be called unconditionally.
            context.unregisterReceiver(disconnectReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    private void registerBluetoothReceiver() {
        //filter and register necessary parameters
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Only ACL disconnect events are subscribed here; device is non-null because
        // registerDisconnectReceiver checked it before calling.
        if (context != null) {
            CaldeRioLogger.logInfo("start register:" + device.getIdentifier());
            context.registerReceiver(disconnectReceiver, filter);
        }
    }

    /**
     * One receiver serves both Bluetooth and USB; which actions reach it depends on the filter
     * used at registration, so only one kind of event arrives per connection.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CaldeRioLogger.logInfo(" state changed,action:" + action);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // connect events are ignored
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Disconnects of other Bluetooth devices are only logged; the listener fires only
                // when the address equals the stored device's identifier.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                CaldeRioLogger.logWarn("device:" + device.getName() + "addr:" + device.getAddress() + " has disconnected");
                if (DeviceConnector.this.device != null && DeviceConnector.this.device.getIdentifier() != null &&
                        DeviceConnector.this.device.getIdentifier().equals(device.getAddress())) {
                    if (statusListener != null) {
                        statusListener.onDisconnect();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // A detach broadcast without a device extra is ignored.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice == null) {
                    return;
                }
                CaldeRioLogger.logWarn("vid=" + usbDevice.getVendorId());
                CaldeRioLogger.logWarn("pid=" + usbDevice.getProductId());
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    CaldeRioLogger.logWarn(">>>ACTION_USB_DEVICE_DETACHED");
                    String name;
                    // getProductName exists from API 21 and may be empty, in which case the device
                    // path name is used, so the match below depends on what name was stored in the
                    // DeviceInfo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(usbDevice.getProductName())) {
                        name = usbDevice.getProductName();
                    } else {
                        name = usbDevice.getDeviceName();
                    }
                    CaldeRioLogger.logWarn("name=" + name);

                    // All three of name, vendor id and product id must equal the stored device's
                    // values; a detach of any other USB device only produces log output.
                    if (DeviceConnector.this.device != null &&
                            name.equals(DeviceConnector.this.device.getName()) &&
                            usbDevice.getVendorId() == DeviceConnector.this.device.getVid() &&
                            usbDevice.getProductId() == DeviceConnector.this.device.getPid()) {
                        CaldeRioLogger.logWarn(">>>usb disconnect");
                        if (statusListener != null) {
                            statusListener.onDisconnect();
                        }
                    }
                }
            }
        }
    };

    private void registerUsbReceiver() {
        //filter and register necessary parameters
        IntentFilter filter = new IntentFilter();
        // Subscribes to detach events only; attach events never reach the receiver.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (context != null) {
            CaldeRioLogger.logInfo("start usb register,name:" + device.getName() + ",pid:" + device.getPid() + ",vid:" + device.getVid());
            context.registerReceiver(disconnectReceiver, filter);
        }
    }

    private void disconnectIpc() {
        // Acts only when the stored device is both connected and of type IPC; connect() calls this
        // before switching to a Bluetooth, USB or TCP link.
        if (!isDeviceConnected()) {
            CaldeRioLogger.logDebug("disconnectIPC, not connect");
            return;
        }
        if (device != null && device.getType() == DeviceType.IPC) {
            IpcClient.getInstance(context).disconnect();
        }
    }

    private int sendConnectCommand() {
        // Uses a 20000 ms timeout and always sets commReady to true, arming exactly one follow-up
        // retryConnectCommand.
        int result;
        Command connectCmd = buildConnectCommand();
        Command response = CommandSender.send(connection, protocolHost, connectCmd, 20000);
        // Set after the send returns, so a send that throws leaves commReady unchanged.
        commReady = true;
        result = response.getResult();
        return result;
    }

    private int retryConnectCommand() {
        // Resends the connect command once and disarms commReady; a second call without an
        // intervening sendConnectCommand returns 9002 without sending anything.
        int result;
        if (commReady) {
            commReady = false;
            Command connectCmd = buildConnectCommand();
            Command response = CommandSender.send(connection, protocolHost, connectCmd, 20000);
            result = response.getResult();
        } else {
            result = 9002;
        }
        return result;
    }

    private Command buildConnectCommand() {
        // The connect command carries only the table's code and subcode, with no payload.
        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_COMM_CONNECT);
        return new Command(table.getCode(), table.getSubCode());
    }

    private void resetConnection() {
        // The three calls run in order inside one try, so a CommException from disconnect skips
        // cancelReceive and reset.
        CaldeRioLogger.logInfo("resetConnection");
        if (connection != null) {
            try {
                connection.disconnect();
                connection.cancelReceive();
                connection.reset();
            } catch (CommException e) {
                CaldeRioLogger.logErrorMessage("resetConnection error:" + e);
            }
        }
        // The field is cleared even when disconnect, cancelReceive or reset throws.
        connection = null;
    }

    private Command transmit(Command command, int timeout) {
        // Non-IPC sends need a non-null connection; every public caller first passes
        // isDeviceConnected, which for Bluetooth, USB and TCP requires one.
        Command response;
        if (device.getType() == DeviceType.IPC) {
            response = IpcClient.getInstance(context).sendCommand(command, timeout);
        } else {
            response = CommandSender.send(connection, protocolHost, command, timeout);
        }
        return response;
    }

    /**
     * Toggles per physical failure: the first failure sets it false and retries through connect(),
     * the next failure sets it back to true and returns 9002; a retry that succeeds leaves it
     * false.
     */
    private boolean btRetry = true;

    /**
     * Connect to POS using bluetooth.
     */
    private int connectBluetooth(DeviceInfo device, int timeout) {

        int result;
        // The identifier holds the Bluetooth address; without one the call is rejected as 9001
        // before any link is touched.
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }
        CaldeRioLogger.logInfo("BT sdk isConnected =" + isDeviceConnected() + ",connectedDevice=" + this.device + ",getIdentifier=" + device.getIdentifier());
        // A new physical link is opened unless a link is already up to a device of the same type
        // and identifier; in that case only the connect command is resent over the existing
        // connection.
        if (!isDeviceConnected() || this.device == null || device.getType() != this.device.getType() || !TextUtils.equals(device.getIdentifier(), this.device.getIdentifier())) {
            resetConnection();
            connection = ConnectionFactory.getInstance(context).createBluetooth(device.getIdentifier());
            connection.setTimeout(timeout);
            try {
                // If the first connect command returns a non-zero result, it is sent once more and
                // the second result is returned, for example 5 then 0 gives 0.
                connection.connect();
                int connectResult = sendConnectCommand();
                if (connectResult != 0) {
                    connectResult = retryConnectCommand();
                }
                result = connectResult;
            } catch (CommException e) {
                CaldeRioLogger.logErrorMessage("bt physical connect error:" + e.getReason());
                CaldeRioLogger.logInfo(" physical bt connection failed,retry");
                if (btRetry) {
                    btRetry = false;
                    // connect() is synchronized on the same instance; Java monitors are reentrant,
                    // so this recursive retry does not block.
                    result = connect(device, timeout);
                } else {
                    btRetry = true;
                    result = 9002;
                }
            }
        } else {
            CaldeRioLogger.logInfo("BT sdk isConnected but pos may not connect, so send connect cmd as well,use the original mIComm");
            // Reuses the existing connection, because the link may be up while the POS has not
            // accepted a session.
            result = sendConnectCommand();
        }
        return result;
    }

    /**
     * Works like btRetry for TCP physical connect failures.
     */
    boolean tcpRetry = true;

    private int connectTcp(DeviceInfo device, int timeout) {
        int result;
        // The identifier must be non-empty even though the TCP link itself uses host and port.
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }
        String ip = device.getHost();
        int port = device.getPort();
        // Ports below 1024 are rejected; for example 80 returns 9001 while 8080 is accepted.
        if (port < 1024 || port > 65535) {
            return 9001;
        }
        resetConnection();
        connection = ConnectionFactory.getInstance(context).createTcp(ip, port);
        connection.setTimeout(timeout);
        try {
            connection.connect();
            CaldeRioLogger.logDebug("tcp physical connect success");
            // Unlike Bluetooth, a non-zero connect result is returned as is, without a second
            // connect command.
            result = sendConnectCommand();
        } catch (CommException e) {
            CaldeRioLogger.logErrorMessage("wifi physical connect error:" + e.getReason());
            if (tcpRetry) {
                tcpRetry = false;
                result = connect(device, timeout);
            } else {
                tcpRetry = true;
                result = 9002;
            }
        }
        return result;
    }

    private int connectUsb(DeviceInfo device, int timeout) {
        int result;

        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }
        CaldeRioLogger.logDebug("type:" + device.getType() + ", id:" + device.getIdentifier() + ",name:" + device.getName());
        resetConnection();
        // The existence of this device node chooses serial-port mode; when it is absent the code
        // uses USB host mode.
        File sysfile = new File("/dev/ttyUSB_A0");
        CaldeRioLogger.logDebug("is sysfile:" + sysfile.getName() + ", isExist :" + sysfile.exists());
        File appfile = new File("/dev/ttyUSB_A1");
        CaldeRioLogger.logDebug("is appfile:" + appfile.getName() + ", isExist :" + appfile.exists());
        if (!sysfile.exists()) {
            CaldeRioLogger.logDebug("usb host");
            CommPort usbHost = ConnectionFactory.getInstance(context.getApplicationContext()).getUsbHost();
            ArrayList<CommPort.PeerInfo> usbDeviceList = usbHost.listPeerDevices();
            // A null or empty peer list means no USB device is attached, reported as 9002.
            if (usbDeviceList == null || usbDeviceList.isEmpty()) {
                return 9002;
            }
            UsbDevice usbDevice = null;
            for (CommPort.PeerInfo connectedUsbDevice : usbDeviceList) {
                UsbDevice candidate = connectedUsbDevice.getDevice();
                if (candidate == null || !connectedUsbDevice.isSupported()) {
                    continue;
                }

                // The identifier is compared with the decimal text of getDeviceId, so an id of
                // 1003 matches only the identifier "1003"; null or unsupported peers are skipped.
                boolean isDeviceExistent = TextUtils.equals(device.getIdentifier(), String.valueOf(candidate.getDeviceId()));
                if (isDeviceExistent) {
                    usbDevice = candidate;
                    break;
                }
            }
            if (usbDevice == null) {
                return 9002;
            }
            usbHost.setDevice(usbDevice, null, 0);
            CaldeRioLogger.logDebug("connectUSB: start usbHostDevice = ");
            // The USB host port itself becomes the connection, so the transport and disconnect()
            // operate on it directly.
            connection = usbHost;
        } else {
            CaldeRioLogger.logDebug("is Serial Port");
            // The second node is preferred when present and the first is the fallback; both get
            // the same settings string.
            if (new File("/dev/ttyUSB_A1").exists()) {
                connection = ConnectionFactory.getInstance(context).createSerial("/dev/ttyUSB_A1", "115200,8,e,1");
                CaldeRioLogger.logDebug("is multi channel");
            } else {
                CaldeRioLogger.logDebug("not multi channel");
                connection = ConnectionFactory.getInstance(context).createSerial("/dev/ttyUSB_A0", "115200,8,e,1");
            }

            CaldeRioLogger.logDebug("serial Port");
        }
        connection.setTimeout(timeout);
        try {
            CaldeRioLogger.logDebug("connectUSB: connect = ");
            connection.connect();
            result = sendConnectCommand();
        } catch (CommException e) {
            CaldeRioLogger.logErrorMessage("usb physical connect error:" + e.getReason());
            // Works like btRetry for USB, with usbRetry as its own flag.
            if (usbRetry) {
                usbRetry = false;
                result = connect(device, timeout);
            } else {
                usbRetry = true;
                result = 9002;
            }
        }
        return result;
    }

    private boolean usbRetry = true;

    private void initProtocolHost() {
        // Bridges the protocol host to the current connection field at call time; send errors are
        // logged and dropped rather than thrown.
        Transport transport = new Transport() {

            @Override
            public void connect() {
                // The protocol host's connect maps to resetting the current connection, not to
                // opening a new link.
                connection.reset();
            }

            @Override
            public boolean isOpen() {
                return connection.getState() == ConnectionState.CONNECTED;
            }

            @Override
            public void write(byte[] data) {
                try {
                    connection.send(data);
                } catch (CommException e) {
                    CaldeRioLogger.logErrorMessage("onSend error:" + e);
                }
            }

            @Override
            public byte[] read(int timeout) {
                try {
                    return connection.receive(timeout);
                } catch (CommException e) {
                    CaldeRioLogger.logErrorMessage("onRecv error:" + e);
                    // A receive failure yields an empty array, so the protocol host sees no data
                    // instead of an exception.
                    return new byte[0];
                }
            }
        };

        // Answers requests sent by the POS: the request is logged as text, then reportListener
        // transforms it, else PosMessageHandler handles it with dataListener, else an empty reply
        // is returned.
        final ReportHandler reportHandler = new ReportHandler() {
            @Override
            public byte[] handle(byte[] request) {
                if (request != null) {
                    CaldeRioLogger.logInfo("pos reported:" + new String(request));
                }
                if (reportListener != null) {
                    return reportListener.transform(request);
                } else if (dataListener != null) {
                    return PosMessageHandler.handleRequest(dataListener, request);
                }
                return new byte[0];
            }
        };
        protocolHost = new ProtocolHost(transport, reportHandler);
    }

    /**
     * Increase KSN, which means the POS will increase its KSN.
     */
    public synchronized int increaseKsn(byte index) {
        // The payload is the single index byte and the response result is returned with a 20000 ms
        // timeout.
        if (!isDeviceConnected()) {
            return 9004;
        }
        byte[] params = new byte[]{index};
        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_INCREASE_KSN);
        Command cmd = new Command(table.getCode(), table.getSubCode(), params);
        return transmit(cmd, 20000).getResult();
    }

    /**
     * Connect to the POS device.
     */
    public synchronized int connect(DeviceInfo device, int timeout) {
        // A null device or a non-positive timeout returns 9001 before any existing link is
        // touched.
        if (device == null || timeout <= 0) {
            return 9001;
        }

        int result;
        DeviceType type = device.getType();
        switch (type) {
            case BLUETOOTH:
                // A connected IPC session is closed before any Bluetooth, USB or TCP attempt.
                disconnectIpc();
                result = connectBluetooth(device, timeout);
                break;
            case USB:
                disconnectIpc();
                result = connectUsb(device, timeout);
                break;
            case TCP:
                disconnectIpc();
                result = connectTcp(device, timeout);
                break;
            case IPC:
                // An IPC device is reported as 1001 when an IPC link is already up, and the method
                // returns at once without storing the device again.
                if (isDeviceConnected() && this.device != null && device.getType() == this.device.getType()) {
                    return 1001;
                } else {
                    // Tears down whatever link is current, so switching from Bluetooth, USB or TCP
                    // to IPC sends the disconnect command first.
                    disconnect();
                    result = IpcClient.getInstance(context).connect(timeout);
                }
                break;
            default:
                return 9001;
        }
        // On any other result the stored device and receiver are left as they were, and the caller
        // gets the failing code.
        if (result == 0 || result == 1001) {
            this.device = device;
            registerDisconnectReceiver();
        }
        return result;
    }

    public int scanBluetooth(final ConnectionHandler handler, long timeout) {
        // A null handler or non-positive timeout returns 9001; a previous scan is stopped before a
        // new one starts.
        if (handler == null || timeout <= 0) {
            return 9001;
        }
        stopScan();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Blocks in this loop until the adapter reports enabled, calling enable on each pass.
        while (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        BluetoothScanner.ScanListener listener = new BluetoothScanner.ScanListener() {
            @Override
            public void onScanFinished() {
                handler.onScanFinished();
            }

            @Override
            public void onDeviceFound(BluetoothScanner.ScannedDevice device) {
                // Each found device is wrapped as a Bluetooth DeviceInfo whose identifier is its
                // address, so it can be passed straight to connect().
                DeviceInfo info = new DeviceInfo(DeviceType.BLUETOOTH, device.getName(), device.getAddress());
                handler.onDeviceFound(info);
            }
        };
        scanner = ConnectionFactory.getInstance(context).getScanner();
        // The timeout is in milliseconds and is truncated to whole seconds, so 12500 becomes 12
        // and anything under 1000 becomes 0.
        scanner.startScan(listener, (int) (timeout / 1000));
        return 0;
    }

    /**
     * Set TLV data.
     */
    public synchronized int setTlvData(DataType dataType, final List<TlvData> dataList, ByteArrayOutputStream value) {
        // The connection check comes before argument validation, so a disconnected call returns
        // 9004 even with null arguments.
        if (!isDeviceConnected()) {
            return 9004;
        }
        if (dataType == null || dataList == null || value == null) {
            return 9001;
        }
        int listSize = dataList.size();
        if (listSize == 0) {
            return 9001;
        }

        int packSize = protocolHost.getPackSize();
        CaldeRioLogger.logDebug("ecrProtocolHost.getPackSize()=" + packSize);
        // Chooses the encoding buffer size: a negative pack size gives 4096, up to 2048 gives
        // 1024, and larger values are capped at 4096, so 3000 stays 3000 and 8192 becomes 4096.
        if (packSize < 0) {
            packSize = 4096;
        } else if (packSize <= 2048) {
            packSize = 1024;
        } else {
            packSize = Math.min(packSize, 4096);
        }
        CaldeRioLogger.logInfo("packSize:" + packSize);
        // Encoded entries that exceed this buffer make System.arraycopy throw, which the catch
        // below turns into 9001.
        byte[] data = new byte[packSize];

        int index = 0;
        int dataLen = 0;//total length of the encoded tag-length-value data
        try {
            while (index < listSize) {
                TlvData tlvData = dataList.get(index);

                // Entries that are null or have a null or empty tag are skipped; a null value on a
                // tagged entry stops the whole call with 9001 and sends nothing.
                if (tlvData != null && tlvData.getTag() != null && tlvData.getTag().length != 0) {
                    byte[] tag = tlvData.getTag();
                    System.arraycopy(tag, 0, data, dataLen, tag.length);
                    dataLen += tag.length;
                    CaldeRioLogger.logDebug("tag.length=" + tag.length);
                    byte[] tlvValue = tlvData.getValue();
                    if (tlvValue == null) {
                        return 9001;
                    }
                    // Each entry is written as tag bytes, then the length bytes from
                    // TlvUtils.encodeLength, then the value bytes.
                    byte[] len = TlvUtils.encodeLength(tlvValue.length);
                    CaldeRioLogger.logDebug("len.length=" + len.length);
                    System.arraycopy(len, 0, data, dataLen, len.length);
                    dataLen += len.length;
                    System.arraycopy(tlvValue, 0, data, dataLen, tlvValue.length);
                    dataLen += tlvValue.length;
                    CaldeRioLogger.logDebug("value.length=" + tlvValue.length);
                }
                index++;
            }
        } catch (Exception e) {
            CaldeRioLogger.logException(e);
            return 9001;
        }
        CaldeRioLogger.logDebug("dataLen=" + dataLen);
        // request layout: type byte, 2-byte big-endian length, data
        byte[] requestData = new byte[dataLen + 1 + 2];
        // The type byte comes first, then the 2-byte length, then the encoded entries.
        requestData[0] = (byte) dataType.getValue();
        byte[] len = new byte[2];
        // The length field is 16 bits, so dataLen is truncated to a short. For example, dataLen
        // 300 is written as 0x01 0x2C.
        BytesUtils.writeShort((short) dataLen, len, 0, BytesUtils.Endian.BIG_ENDIAN);
        System.arraycopy(len, 0, requestData, 1, 2);
        System.arraycopy(data, 0, requestData, 3, dataLen);

        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_PARAM_SET_DATA);
        Command cmd = new Command(table.getCode(), table.getSubCode(), requestData);
        Command rsp = transmit(cmd, 20000);

        // Response bytes are appended to the caller's stream; a write failure is logged and the
        // device result is still returned.
        byte[] responseData = rsp.getData();

        if (responseData != null && responseData.length > 0) {
            try {
                value.write(responseData);
            } catch (IOException e) {
                CaldeRioLogger.logError("", e);
            }
        }
        return rsp.getResult();
    }

    /**
     * Get TLV data.
     */
    public synchronized int getTlvData(DataType dataType, final List<byte[]> idList, List<TlvData> dataList) {
        // Requests values for a list of tags and parses the reply into TlvData entries.
        if (!isDeviceConnected()) {
            return 9004;
        }
        if (dataType == null || idList == null || idList.isEmpty() || dataList == null) {
            return 9001;
        }

        // Ids are concatenated into this 1024-byte buffer; ids totalling more than 1024 bytes make
        // System.arraycopy throw out of this method.
        byte[] data = new byte[1024];
        int index = 0;
        int dataLen = 0;
        for (byte[] id : idList) {
            // A single null or empty id rejects the whole request with 9001.
            if (id == null || id.length == 0) {
                return 9001;
            }

            System.arraycopy(id, 0, data, index, id.length);
            index += id.length;
            dataLen += id.length;
        }

        // Same framing as setTlvData: type byte, 2-byte big-endian length, then the concatenated
        // ids.
        byte[] requestData = new byte[dataLen + 1 + 2];
        requestData[0] = (byte) dataType.getValue();
        byte[] len = new byte[2];
        BytesUtils.writeShort((short) dataLen, len, 0, BytesUtils.Endian.BIG_ENDIAN);
        System.arraycopy(len, 0, requestData, 1, 2);
        System.arraycopy(data, 0, requestData, 3, dataLen);

        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_PARAM_GET_DATA);
        Command cmd = new Command(table.getCode(), table.getSubCode(), requestData);
        Command rsp = transmit(cmd, 20000);
        byte[] responseData = rsp.getData();
        // With no response data the device result is returned and dataList is left untouched.
        if (responseData == null || responseData.length == 0) {
            return rsp.getResult();
        }
        CaldeRioLogger.logInfo("getData rsp:" + ByteUtils.toHex(responseData));
        // The first two response bytes are dropped before parsing, so a 10-byte reply yields 8
        // bytes of TLV data.
        byte[] tlvBytes = new byte[responseData.length - 2];
        System.arraycopy(responseData, 2, tlvBytes, 0, responseData.length - 2);
        // Parsed entries are appended, not replacing anything the caller already put in dataList.
        dataList.addAll(TlvUtils.parseTlvList(dataType, tlvBytes));
        return rsp.getResult();
    }

    /**
     * Set one data into POS.
     */
    public synchronized int setData(DataType dataType, byte[] data, ByteArrayOutputStream value) {
        if (!isDeviceConnected()) {
            Log.i("ContentValues", "setData, sdk return not connected ");
            return 9004;
        }
        // Empty data is rejected here, unlike encryptData, which accepts a zero-length payload.
        if (dataType == null || data == null || data.length == 0 || value == null) {
            return 9001;
        }
        // Frames the raw data as type byte, 2-byte big-endian length, data; five data bytes give
        // an 8-byte request whose bytes 1 and 2 are 0x00 0x05.
        byte[] request = new byte[data.length + 1 + 2];
        request[0] = (byte) dataType.getValue();
        byte[] len = new byte[2];
        BytesUtils.writeShort((short) data.length, len, 0, BytesUtils.Endian.BIG_ENDIAN);
        System.arraycopy(len, 0, request, 1, 2);
        System.arraycopy(data, 0, request, 3, data.length);

        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_PARAM_SET_DATA);
        Command cmd = new Command(table.getCode(), table.getSubCode(), request);
        Command response = transmit(cmd, 20000);
        byte[] responseData = response.getData();
        // Any response bytes are appended to the caller's stream as received.
        if (responseData != null && responseData.length > 0) {
            try {
                value.write(responseData);
            } catch (IOException e) {
                CaldeRioLogger.logError("", e);
            }
        }
        Log.i("ContentValues", "setData, sdk return : " + response.getResult());
        return response.getResult();
    }

    public void stopScan() {
        // Does nothing if no scan was ever started.
        if (scanner != null) {
            scanner.stop();
        }
    }

    public void setReportListener(ByteTransformer listener) {
        // Clearing dataListener makes the report handler and startTransaction use only this
        // transformer.
        reportListener = listener;
        dataListener = null;
    }

    /*
     * Check if the device of the given type is connected.
     */
    public boolean isTypeConnected(DeviceType type) {
        // False whenever the stored device is absent or of another type, so a type can be
        // connected only while it matches the stored device.
        if (type == null || device == null || device.getType() != type) {
            return false;
        }
        switch (type) {
            case BLUETOOTH:
            case USB:
            case TCP:
                // a bluetooth link also needs the adapter to be enabled
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Bluetooth, USB and TCP all need a non-null connection in CONNECTED state; only
                // Bluetooth also requires the default adapter to be enabled.
                if (connection != null && (type != DeviceType.BLUETOOTH || bluetoothAdapter.isEnabled()) &&
                        connection.getState() == ConnectionState.CONNECTED) {
                    return true;
                } else {
                    return false;
                }
            case IPC:
                // IPC state comes entirely from IpcClient, independent of the connection field.
                return IpcClient.getInstance(context).isConnected();
            default:
                return false;
        }
    }

    public synchronized int getData(DataType dataType, byte[] data, ByteArrayOutputStream value) {
        // Same framing and command handling as setData, but sent as a get command; the raw reply
        // goes to the caller's stream with no bytes stripped.
        if (!isDeviceConnected()) {
            return 9004;
        }
        if (dataType == null || data == null || data.length == 0 || value == null) {
            return 9001;
        }
        byte[] request = new byte[data.length + 1 + 2];
        request[0] = (byte) dataType.getValue();
        byte[] len = new byte[2];
        BytesUtils.writeShort((short) data.length, len, 0, BytesUtils.Endian.BIG_ENDIAN);
        System.arraycopy(len, 0, request, 1, 2);
        System.arraycopy(data, 0, request, 3, data.length);
        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_PARAM_GET_DATA);
        Command cmd = new Command(table.getCode(), table.getSubCode(), request);
        Command response = transmit(cmd, 20000);
        byte[] responseData = response.getData();
        if (responseData != null && responseData.length > 0) {
            try {
                value.write(responseData);
            } catch (IOException e) {
                CaldeRioLogger.logError("", e);
            }
        }
        return response.getResult();
    }

    public synchronized int encryptData(byte[] data, ByteArrayOutputStream value) {
        // Sends only the 2-byte big-endian length and the data, with no type byte; three data
        // bytes give a 5-byte request starting 0x00 0x03.
        if (!isDeviceConnected()) {
            return 9004;
        }
        // A zero-length array passes this check and is sent as a length of 0.
        if (data == null || value == null) {
            return 9001;
        }
        byte[] request = new byte[data.length + 2];
        byte[] len = new byte[2];
        BytesUtils.writeShort((short) data.length, len, 0, BytesUtils.Endian.BIG_ENDIAN);
        System.arraycopy(len, 0, request, 0, 2);
        System.arraycopy(data, 0, request, 2, data.length);
        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_ENCRYPT_DATA);
        Command cmd = new Command(table.getCode(), table.getSubCode(), request);
        Command response = transmit(cmd, 20000);
        byte[] responseData = response.getData();
        if (responseData != null && responseData.length > 0) {
            try {
                value.write(responseData);
            } catch (IOException e) {
                CaldeRioLogger.logError("", e);
            }
        }
        return response.getResult();
    }

    /**
     * Check if device is connected.
     */
    public boolean isDeviceConnected() {
        // True only when a device has been stored by a successful connect and the link for its
        // type is still up.
        if (device == null) {
            return false;
        }
        return isTypeConnected(device.getType());
    }

    /**
     * Get connected device
     */
    public DeviceInfo getConnectedDevice() {
        // Returns null while the link is down, even if a device is still stored.
        DeviceInfo connectedDevice = null;
        if (isDeviceConnected()) {
            connectedDevice = device;
        }
        return connectedDevice;
    }

    /**
     * Shared between sendConnectCommand, which sets it, and retryConnectCommand, which consumes
     * it.
     */
    boolean commReady = true;

    /**
     * Start a new POS transaction.
     */
    public synchronized int startTransaction() {
        // Starts a transaction with no payload and waits up to 132000 ms for the result.
        if (!isDeviceConnected()) {
            return 9004;
        }
        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_TRANS_START);
        Command cmd = new Command(table.getCode(), table.getSubCode(), null);

        DeviceType type = device.getType();
        if (type == DeviceType.IPC) {
            // For IPC the listener is handed to IpcClient for the length of this call and cleared
            // afterwards; non-IPC links receive reports through the protocol host's report handler
            // instead.
            if (dataListener != null) {
                IpcClient.getInstance(context).setPosCallback(dataListener);
            } else if (reportListener != null) {
                IpcClient.getInstance(context).setTransformer(reportListener);
            }
            Command rsp = transmit(cmd, 132000);
            // Runs only when transmit returns normally, so an exception leaves the callbacks
            // installed.
            IpcClient.getInstance(context).clearCallbacks();
            return rsp.getResult();
        }

        return transmit(cmd, 132000).getResult();
    }

    /**
     * Complete a POS transaction.
     */
    public synchronized int completeTransaction() {
        // Sends the complete command with no payload and a 130000 ms timeout.
        if (!isDeviceConnected()) {
            return 9004;
        }
        CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_TRANS_COMPLETE);
        Command cmd = new Command(table.getCode(), table.getSubCode(), null);
        return transmit(cmd, 130000).getResult();
    }

    /**
     * Disconnect from POS.
     */
    public synchronized int disconnect() {
        // Returns 9004 when nothing is connected, so the call cannot be used to clean up a link
        // that has already dropped.
        if (!isDeviceConnected()) {
            CaldeRioLogger.logDebug("disconnect, not connect");
            return 9004;
        }
        if (device != null && device.getType() == DeviceType.IPC) {
            // IPC sessions are closed by IpcClient, and its result is returned directly.
            return IpcClient.getInstance(context).disconnect();
        }
        // The finally block always releases, closes and nulls the connection, even when sending
        // the disconnect command fails. The device field is kept, but isDeviceConnected then
        // reports false for Bluetooth, USB and TCP. 0 is returned only when there was no
        // connection to close. The finally block also unregisters the disconnect receiver.
        if (connection != null) {
            try {
                CommandTable table = CommandTable.getCommands().get(CommandTable.CommandId.CMD_COMM_DISCONNECT);
                Command disconnectCmd = new Command(table.getCode(), table.getSubCode());
                // Waits up to 10000 ms; the device's result, or -1 after an exception, is what the
                // caller receives once the finally block has run.
                Command response = CommandSender.send(connection, protocolHost, disconnectCmd, 10000);
                return response.getResult();
            } catch (Exception e) {
                CaldeRioLogger.logError("", e);
                return -1;
            } finally {
                CaldeRioLogger.logInfo("finally reset connection");
                try {
                    connection.cancelReceive();
                    connection.disconnect();
                } catch (CommException e) {
                    CaldeRioLogger.logError("", e);
                }
                connection = null;
                unregisterDisconnectReceiver();
            }
        }
        return 0;
    }
}
