/*
 * Runs one Bluetooth discovery at a time. startScan ends any earlier scan, registers a receiver
 * for ACTION_FOUND, starts discovery and posts a stop on the main looper after the given seconds.
 * Each device found goes to the listener as a ScannedDevice. stop(), from the timer or from the
 * caller, cancels discovery, unregisters the receiver and calls onScanFinished once.
 */
package sdk.comm.core.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Bluetooth discovery that reports each device found and ends after the given number of seconds
 * or at stop().
 */
public class BluetoothScanner {

    public interface ScanListener {

        void onDeviceFound(ScannedDevice device);

        void onScanFinished();
    }

    public static class ScannedDevice {
        /**
         * As the device reports it; Android may give null when the name is unknown.
         */
        private final String name;
        private final String address;

        ScannedDevice(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so stop() can remove exactly this callback.
     */
    private final Runnable timeUp = this::stop;
    private ScanListener listener;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Read once, so a concurrent stop can't null it between the check and the call; after
            // a stop, no device is reported.
            ScanListener current = listener;
            if (device != null && current != null) {
                current.onDeviceFound(new ScannedDevice(device.getName(), device.getAddress()));
            }
        }
    };

    public BluetoothScanner(Context context) {
        this.context = context;
    }

    public synchronized void startScan(ScanListener listener, int seconds) {
        // An earlier scan's listener gets onScanFinished before the new one takes over, and its
        // receiver is unregistered, so the receiver is never registered twice.
        stop();
        this.listener = listener;
        context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // 1000L keeps the product a long; 0 seconds stops on the main looper's next pass.
        handler.postDelayed(timeUp, seconds * 1000L);
    }

    public synchronized void stop() {
        ScanListener finished = listener;
        // A null listener means no scan is running, so a second stop does nothing.
        if (finished == null) {
            return;
        }
        // Cleared before the callback, so a stop called from within onScanFinished returns at
        // once.
        listener = null;
        handler.removeCallbacks(timeUp);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        context.unregisterReceiver(foundReceiver);
        finished.onScanFinished();
    }
}
