/*
 * Extends DeviceConnection for links with several attached peers: listPeerDevices reports them
 * with whether each is supported, and setDevice picks the device, interface and endpoint type to
 * use before connect.
 */
package sdk.comm.core.channel;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * A connection to one of several attached peer devices, chosen with setDevice before connect.
 */
public interface CommPort extends DeviceConnection {

    interface PeerInfo {

        UsbDevice getDevice();

        boolean isSupported();
    }

    void setDevice(UsbDevice device, UsbInterface usbInterface, int endpointType);

    ArrayList<PeerInfo> listPeerDevices();
}
