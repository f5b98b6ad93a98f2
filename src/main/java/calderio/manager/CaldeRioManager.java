/*
 * Gives one process-wide access point to a DeviceConnector. It forwards connection, scanning, data
 * and transaction calls to it and returns the connector's int results unchanged. The data, key and
 * transaction methods, and connect, are synchronized on the manager, so only one of them runs on
 * the connector at a time. The connection queries and scan control take no lock. getInstance
 * builds the manager and its connector on first use.
 */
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

public class CaldeRioManager {

    /**
     * Volatile so a thread that reads a non-null instance without the lock also sees it fully
     * constructed.
     */
    private static volatile CaldeRioManager instance = null;

    /**
     * Rechecks null under the class lock, so two threads racing through getInstance build only one
     * manager.
     */
    private static synchronized void createInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to a shorter-lived context.
            instance = new CaldeRioManager(context.getApplicationContext());
        }
    }

    /**
     * Once the manager exists, later calls return it and ignore their context argument.
     */
    public static CaldeRioManager getInstance(Context context) {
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

    public synchronized int completeTransaction() {
        return caldeRio.completeTransaction();
    }

    public synchronized int connect(DeviceInfo device) {
        // Always passes 20000 as the connector's connect timeout; callers cannot choose another
        // value.
        return caldeRio.connect(device, 20000);
    }

    public synchronized int encryptData(byte[] data, ByteArrayOutputStream value) {
        return caldeRio.encryptData(data, value);
    }

    /**
     * Not synchronized, like isConnected, isTypeConnected, scanBluetooth and stopScan, so these can
     * run while another call holds the lock.
     */
    public DeviceInfo getConnectedDevice() {
        return caldeRio.getConnectedDevice();
    }

    public synchronized int getTlvData(DataType dataType, List<byte[]> idList, List<TlvData> dataList) {
        return caldeRio.getTlvData(dataType, idList, dataList);
    }

    public synchronized int getData(DataType dataType, byte[] data, ByteArrayOutputStream value) {
        return caldeRio.getData(dataType, data, value);
    }

    public synchronized int increaseKsn(byte index) {
        return caldeRio.increaseKsn(index);
    }

    public boolean isConnected() {
        return caldeRio.isDeviceConnected();
    }

    public boolean isTypeConnected(DeviceInfo.DeviceType deviceType) {
        return caldeRio.isTypeConnected(deviceType);
    }

    public int scanBluetooth(ConnectionHandler handler, long timeout) {
        return caldeRio.scanBluetooth(handler, timeout);
    }

    public synchronized int setTlvData(DataType dataType, List<TlvData> dataList, ByteArrayOutputStream value) {
        return caldeRio.setTlvData(dataType, dataList, value);
    }

    public synchronized int setData(DataType dataType, byte[] data, ByteArrayOutputStream value) {
        return caldeRio.setData(dataType, data, value);
    }

    public synchronized int startTransaction() {
        return caldeRio.startTransaction();
    }

    @Deprecated
    public synchronized int startTransaction(ByteTransformer listener) {
        // The listener is set on the connector before the transaction is started, both under the
        // manager's lock.
        caldeRio.setReportListener(listener);
        return caldeRio.startTransaction();
    }

    public void stopScan() {
        caldeRio.stopScan();
    }
}
