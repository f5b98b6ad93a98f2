/*
 * Bridges the CaldeRioManager Bluetooth API to JavaScript as BluetoothModule. searchDevice checks
 * location permissions and then starts a scan. Devices it finds reach JavaScript as "discover"
 * events, while its promise only signals that the scan finished. connectDevice runs the blocking
 * connect on an AsyncTask and settles its promise from the UI thread. The other methods query the
 * manager's current connection state directly.
 */
package mn.mid.mpay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import app.callback.ConnectionHandler;
import sdk.pos.core.device.DeviceInfo;
import calderio.manager.CaldeRioManager;
import calderio.sdk.api.manager.ResponseCodes;

import java.util.ArrayList;
import java.util.HashMap;

public class BluetoothModule extends ReactContextBaseJavaModule {

    /**
     * Shared instance from CaldeRioManager.getInstance, used by every bridge method and by both
     * inner classes.
     */
    CaldeRioManager caldeRioSdkManager;

    /**
     * Each entry maps DEVICE_NAME and DEVICE_MAC to one device's name and MAC.
     */
    private ArrayList<HashMap<String, String>> deviceList = new ArrayList<>();
    private final static String DEVICE_NAME = "DEVICE_NAME";
    private final static String DEVICE_MAC = "DEVICE_MAC";

    private String pairedDeviceName;
    private String pairedDeviceMac;


    public BluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        caldeRioSdkManager = CaldeRioManager.getInstance(reactContext);

        // When Bluetooth is already connected, records the connected device's name and MAC and
        // drops any list entry that matches both.
        if (caldeRioSdkManager.isTypeConnected(DeviceInfo.DeviceType.BLUETOOTH)) {
            pairedDeviceName = caldeRioSdkManager.getConnectedDevice().getName();
            pairedDeviceMac = caldeRioSdkManager.getConnectedDevice().getMac();
            for (int i = 0; i < deviceList.size(); i++) {
                if (pairedDeviceName.equals(deviceList.get(i).get(DEVICE_NAME)) && pairedDeviceMac.equals(deviceList.get(i).get(DEVICE_MAC))) {
                    deviceList.remove(i);
                    break;
                }
            }
        } else if (pairedDeviceName != null && pairedDeviceMac != null) {
            HashMap<String, String> deviceInfo = new HashMap<String, String>();
            deviceInfo.put(DEVICE_NAME, pairedDeviceName);
            deviceInfo.put(DEVICE_MAC, pairedDeviceMac);
            this.deviceList.add(deviceInfo);
            pairedDeviceName = "";
            pairedDeviceMac = "";
        }

    }

    /**
     * Delivers params to the JavaScript listeners of eventName through the device event emitter.
     */
    private void sendEvent(ReactApplicationContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @Override
    public String getName() {
        return "BluetoothModule";
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        promise.resolve(caldeRioSdkManager.isTypeConnected(DeviceInfo.DeviceType.BLUETOOTH));
    }

    @ReactMethod
    public void connectDevice(String deviceName, String deviceMac, Promise promise) {
        new ConnectTask(promise, deviceName, deviceMac).execute();
    }

    @ReactMethod
    public void getConnectedDeviceName(Promise promise) {
        promise.resolve(caldeRioSdkManager.getConnectedDevice().getName());
    }

    @ReactMethod
    public void getConnectedDeviceMac(Promise promise) {
        promise.resolve(caldeRioSdkManager.getConnectedDevice().getMac());
    }

    @ReactMethod
    public void searchDevice(Promise promise) {

        // Below Android M no runtime permission is requested, so the scan starts at once with
        // 10000 as its limit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            caldeRioSdkManager.scanBluetooth(new DiscoverCallback(promise), 10000);
        } else {
            if (ContextCompat.checkSelfPermission(
                    getReactApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Requests the permission and rejects straight away with code "100" and the
                // permission name. The scan does not start, so JavaScript must call searchDevice
                // again once the permission is granted. Coarse location is checked before fine, so
                // a device missing both needs two rounds.
                ActivityCompat.requestPermissions(
                        getReactApplicationContext().getCurrentActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        100);
                promise.reject("100", Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (ContextCompat.checkSelfPermission(
                    getReactApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        getReactApplicationContext().getCurrentActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        101);
                promise.reject("101", Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                // Both permissions are granted; the callback receives this promise.
                caldeRioSdkManager.scanBluetooth(new DiscoverCallback(promise), 10000);
            }
        }
    }

    @ReactMethod
    public void stopSearch() {
        caldeRioSdkManager.stopScan();
    }

    @SuppressLint("StaticFieldLeak")
    class ConnectTask extends AsyncTask<String, String, String> {
        int result;
        String deviceName;
        String deviceMac;
        Promise promise;


        public ConnectTask(Promise promise, String deviceName, String deviceMac) {
            this.promise = promise;
            this.deviceName = deviceName;
            this.deviceMac = deviceMac;
        }


        @Override
        protected String doInBackground(String... params) {
            DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.DeviceType.BLUETOOTH, deviceName, deviceMac);

            // A nonzero return is an error code; it is published as two strings, the code and its
            // ResponseCodes message.
            int errorCode = caldeRioSdkManager.connect(deviceInfo);
            if (errorCode != 0) {
                publishProgress("" + errorCode, ResponseCodes.getMessage(errorCode));
                return null;
            } else {
                this.result = errorCode;
                return null;
            }

        }

        @Override
        protected void onPostExecute(String l) {
            super.onPostExecute(l);


            // Resolves with the integer 0 on success.
            if (this.result == 0) {
                promise.resolve(this.result);
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the code and values[1] the message published in doInBackground; the
            // task is cancelled after the rejection.
            promise.reject(values[0], values[1]);
            cancel(true);
        }
    }

    /**
     * Receives scan results for one searchDevice call and holds that call's promise.
     */
    private class DiscoverCallback implements ConnectionHandler {

        Promise promise;

        DiscoverCallback(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onDeviceFound(DeviceInfo device) {
            WritableMap params = Arguments.createMap();
            // JavaScript receives the MAC under the key "id".
            params.putString("name", device.getName());
            params.putString("id", device.getMac());

            sendEvent(getReactApplicationContext(), "discover", params);

        }

        @Override
        public void onScanFinished() {
            Log.d(">>>", "call discoverComplete");
            // Found devices were already delivered as events, so the promise carries no data.
            promise.resolve(null);
        }

    }
}
