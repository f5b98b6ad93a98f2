package app.callback;

import sdk.pos.core.device.DeviceInfo;

/**
 * Receives each device a Bluetooth scan finds, then the end of the scan.
 */
public interface ConnectionHandler {

    void onScanFinished();

    void onDeviceFound(DeviceInfo info);
}
