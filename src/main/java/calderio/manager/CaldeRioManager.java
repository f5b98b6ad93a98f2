package calderio.manager;

import android.content.Context;

import app.callback.ByteTransformer;
import app.callback.ConnectionHandler;
import sdk.pos.core.device.DeviceInfo;
import pos.link.DeviceConnector;
import app.model.DataType;
import app.model.TlvData;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Process-wide wrapper that forwards each call to one DeviceConnector; the synchronized methods
 * run one at a time.
 */
public class CaldeRioManager {

    private static volatile CaldeRioManager instance = null;

    private static synchronized void createInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no reference to an Activity
            // or other short-lived context.
            instance = new CaldeRioManager(context.getApplicationContext());
        }
    }

    public static CaldeRioManager getInstance(Context context) {
        // The first check skips the lock once the instance exists; createInstance checks again
        // under the lock so only one is built.
        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }

    private DeviceConnector caldeRio;

    private Context context;

    private CaldeRioManager(Context context) {
        this.context = context;
        caldeRio = new DeviceConnector(context);
    }

    public synchronized int getLinkStatus() {
        return caldeRio.completeTransaction();
    }

    public synchronized int send(DeviceInfo payload) {
        // Every call uses the same value, 20000, for connect's second argument.
        return caldeRio.connect(payload, 20000);
    }

    public synchronized int receive(byte[] out, ByteArrayOutputStream in) {
        return caldeRio.encryptData(out, in);
    }

    /**
     * Not synchronized, like isConnected, registerCallback, waitForEvent and reset, so these can
     * run while another call holds the lock.
     */
    public DeviceInfo getResponse() {
        return caldeRio.getConnectedDevice();
    }

    public synchronized int queryDevices(DataType dataType, List<byte[]> dataList, List<TlvData> in) {
        return caldeRio.getTlvData(dataType, dataList, in);
    }

    public synchronized int exchangeData(DataType dataType, byte[] out, ByteArrayOutputStream in) {
        return caldeRio.getData(dataType, out, in);
    }

    public synchronized int sendCommand(byte command) {
        return caldeRio.increaseKsn(command);
    }

    public boolean isConnected() {
        return caldeRio.isDeviceConnected();
    }

    public boolean registerCallback(DeviceInfo.DeviceType deviceType) {
        return caldeRio.isTypeConnected(deviceType);
    }

    public int waitForEvent(ConnectionHandler handler, long timeout) {
        return caldeRio.scanBluetooth(handler, timeout);
    }

    public synchronized int collectDevices(DataType dataType, List<TlvData> in, ByteArrayOutputStream out) {
        return caldeRio.setTlvData(dataType, in, out);
    }

    public synchronized int transferData(DataType dataType, byte[] in, ByteArrayOutputStream out) {
        return caldeRio.setData(dataType, in, out);
    }

    public synchronized int getErrorCode() {
        return caldeRio.startTransaction();
    }

    @Deprecated
    public synchronized int applyConfig(ByteTransformer listener) {
        // Both steps run under the lock, so the listener is set before startTransaction begins.
        caldeRio.setReportListener(listener);
        return caldeRio.startTransaction();
    }

    /**
     * Not synchronized, so stopScan can be called while a synchronized call is in progress.
     */
    public void reset() {
        caldeRio.stopScan();
    }
}
