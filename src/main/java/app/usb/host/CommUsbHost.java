/*
 * Drives a USB device from an Android host as a byte-stream port with connect, send, receive,
 * reset and disconnect. setDevice picks the device and whether the framed protocol is used.
 * connect then gets permission, picks the interface, opens and claims it, finds the endpoints and
 * watches for the device being detached. For the traditional types every transfer goes through
 * small signed frames: queryStatus learns how much the peer can take and has pending, sendPacket
 * and readPacket each move at most 508 payload bytes, and signFrame and checkFrame add and verify
 * the checksum. Other devices use plain bulkTransfer calls on the same endpoints. The connection,
 * endpoints, sequence counter, peer sizes and lastStatus are fields shared by all these calls, and
 * the receiving flag is the one value written from outside to stop a running loop.
 */
package app.usb.host;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ecr.protocol.ByteUtils;
import sdk.comm.core.channel.CommPort;
import sdk.comm.core.channel.DeviceConnection;
import sdk.comm.core.channel.error.CommException;

/**
 * USB host communication port.
 * <p/>
 * Devices of the known vendor ids that use the traditional interface are driven
 * through a framed bulk protocol; other devices use plain bulk transfers.
 */
class CommUsbHost extends CommBase implements CommPort {
    /**
     * Application context, used to reach system services and to register and unregister both
     * broadcast receivers.
     */
    private Context context;
    private UsbManager usbManager = null;
    private UsbDevice device = null;
    /**
     * Interface actually claimed by openConnection; findEndpoints scans it, and it is released
     * before the connection is closed.
     */
    private UsbInterface claimedInterface = null;
    /**
     * Interface to claim: passed in by setDevice, and replaced in connect for the known vendor
     * types.
     */
    private UsbInterface usbInterface = null;
    /**
     * Transfer type an endpoint must have to be picked; set by setDevice and forced to bulk in
     * connect for the known types.
     */
    private int endpointType;
    private UsbEndpoint endpointOut = null;
    private UsbEndpoint endpointIn = null;
    private UsbDeviceConnection connection = null;
    /**
     * Recreated on every requestPermission call; the permission receiver signals whichever waiter
     * this field holds at that moment.
     */
    private PermissionWaiter permissionWaiter;

    /**
     * True selects the framed protocol for send, receive and reset; it starts true and setDevice
     * sets it from the vendor type.
     */
    private boolean framedProtocol = true;
    /**
     * Cleared by cancelReceive, reset and disconnect to stop a running receive or drain loop,
     * which test it before each transfer.
     */
    private boolean receiving = false;
    /**
     * Reported by getState; set only at the end of a connect in which every step succeeded, and
     * cleared by disconnect.
     */
    private boolean connected = false;

    /**
     * Four-bit frame sequence number, advanced before each status query and each read packet, and
     * once per send packet; the peer's reply must echo it. Example: (15 + 1) & 0x0F wraps to 0.
     */
    private byte sequence;
    /**
     * Bytes the peer can still accept, taken from bytes 16 to 19 of a status reply; sendPacket
     * never puts more than this in one frame.
     */
    private int peerRecvSize;
    /**
     * Bytes the peer has pending, taken from offset 12 of a status reply; zero means receiveSome
     * and readBuffer have nothing to read.
     */
    private int peerSendSize;

    /**
     * Detach listener, registered once by connect and unregistered by disconnect.
     */
    BroadcastReceiver usbEventReceiver = null;
    /**
     * Result of the latest transfer, frame check or permission request; receive and reset read it
     * to tell whether bytes came in, and requestPermission returns it.
     */
    int lastStatus = -1;

    /**
     * Device classes returned by getVendorDeviceType; only the two TRADITIONAL values select the
     * framed protocol.
     */
    private enum UsbDeviceType {
        USB_OTHER_VENDOR, USB_PAX_TRADITIONAL_UNREG, USB_PAX_PAYDROID_UNREG, USB_PAX_TRADITIONAL_REG, USB_PAX_PAYDROID_REG
    }

    /**
     * Class, subclass and protocol the interface must match for the traditional types; the values
     * are used as given.
     */
    private final int traditionalInterfaceClass = 255;
    private final int traditionalInterfaceSubclass = 0;
    private final int traditionalInterfaceProtocol = 0;
    private final int paydroidInterfaceClass = 10;
    private final int paydroidInterfaceSubclass = 0;
    private final int paydroidInterfaceProtocol = 0;
    private final int bulkEndpointType = UsbConstants.USB_ENDPOINT_XFER_BULK;
    /**
     * Product id that, together with legacyVendorId, marks the older traditional type.
     */
    private final int traditionalProductId = 257;
    private final int legacyVendorId = 4660;
    private final int qualcommVendorId = 807;
    private final int registeredVendorId = 12216;

    public CommUsbHost(Context context) {
        // Stores the application context, on which the receivers are registered; framed mode is
        // the default until setDevice chooses.
        this.context = context.getApplicationContext();

        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        framedProtocol = true;
    }

    /**
     * Implementation class for peer device<br/>
     */
    private class PeerDevice implements PeerInfo {
        private UsbDevice device;
        private boolean supported;
        private ArrayList<UsbInterface> interfaces;

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public boolean isSupported() {
            return supported;
        }

        public void setDevice(UsbDevice device) {
            this.device = device;
        }

        public void setInterfaces(ArrayList<UsbInterface> interfaces) {
            this.interfaces = interfaces;
        }

        public void setSupported(boolean supported) {
            this.supported = supported;
        }
    }

    /**
     * Discards the data still pending from the device.
     */
    @SuppressLint("NewApi")
    @Override
    public void reset() {
        UsbLog.i("CommUsbHost", ">>>reset");
        // Clearing the flag first makes a receive loop running on another thread stop at its next
        // check.
        receiving = false;

        // With no open connection or input endpoint there is nothing to drain, so reset returns
        // quietly instead of throwing as send and receive do.
        if (connection == null) {
            UsbLog.e("CommUsbHost", "reset - mDeviceConnection==null");
            return;
        }
        if (endpointIn == null) {
            UsbLog.e("CommUsbHost", "reset -mEndpointIn==null");
            return;
        }


        // Plain mode reads one byte at a time with a 100 ms timeout until a transfer returns zero
        // or an error, discarding each byte; clearing receiving ends the drain early.
        if (!framedProtocol) {
            byte buffer[] = new byte[1];
            receiving = true;
            do {
                if (!receiving) {
                    return;
                }
                lastStatus = connection.bulkTransfer(endpointIn, buffer, 0, 1, 100);
            } while (lastStatus > 0);
            receiving = false;
            UsbLog.i("CommUsbHost", "clear cache buffer success");
        } else {
            // Framed mode reads the byte count the status reply reports as pending and drops the
            // bytes it gets back.
            readBuffer();
        }
    }

    /**
     * Set device to be connected
     * <p/>
     * This method must be called before calling connect() method.
     *
     * @param peerDevice
     * @param iface
     * @param type
     */
    @Override
    public void setDevice(UsbDevice peerDevice, UsbInterface iface, int type) {
        // A null device is ignored and the earlier selection stays in place.
        if (peerDevice == null) {
            return;
        }
        UsbDeviceType usbType = getVendorDeviceType(peerDevice);

        // Only the two traditional types use frames; the other known types and unknown vendors
        // both get plain bulk transfers.
        if (usbType == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG || usbType == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            framedProtocol = true;
        } else if (usbType == UsbDeviceType.USB_PAX_PAYDROID_UNREG || usbType == UsbDeviceType.USB_PAX_PAYDROID_REG) {
            framedProtocol = false;
        } else {
            framedProtocol = false;
        }

        // iface and type stay in use only for unknown vendors; connect replaces them for the known
        // types.
        device = peerDevice;
        usbInterface = iface;
        endpointType = type;
    }

    /**
     * Classifies the device by its vendor id and product id.
     *
     * @param peerDevice
     * @return
     */
    private UsbDeviceType getVendorDeviceType(UsbDevice peerDevice) {
        // Checked in order: legacyVendorId must match together with traditionalProductId, the
        // second vendor id matches on its own, and registeredVendorId is split by the top four
        // bits of the product id.
        if (peerDevice.getVendorId() == legacyVendorId && peerDevice.getProductId() == traditionalProductId) {
            UsbLog.i("CommUsbHost",
                    "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or allwinner android device)");
            return UsbDeviceType.USB_PAX_TRADITIONAL_UNREG;
        } else if (peerDevice.getVendorId() == qualcommVendorId) {
            UsbLog.i("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm android device)");
            return UsbDeviceType.USB_PAX_PAYDROID_UNREG;
        } else if (peerDevice.getVendorId() == registeredVendorId) {
            // Example: product id 0x2105 gives 0x2105 & 0xF000 = 0x2000, the non-traditional
            // registered type; product id 0x0105 gives 0x0000, the traditional registered type.
            if ((peerDevice.getProductId() & 0xF000) == 0x2000) {
                UsbLog.i("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Qualcomm android device)");
                return UsbDeviceType.USB_PAX_PAYDROID_REG;
            } else {
                UsbLog.i("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, prolin device)");
                return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
            }
        } else {
            UsbLog.i("CommUsbHost", "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
            return UsbDeviceType.USB_OTHER_VENDOR;
        }
    }

    /**
     * Connect to device
     * <p/>
     * This method must be called after setting the device to be connected,
     * otherwise call method setDevice().
     */
    @Override
    public void connect() throws CommException {
        UsbLog.i("CommUsbHost", ">>>connect");
        // disconnect sets device to null, so setDevice must be called again before every connect
        // that follows a disconnect.
        if (device == null) {
            UsbLog.e("CommUsbHost", "not set device to be connected");
            throw new CommException(1);
        }

        /*
         * get permission
         */
        if (requestPermission(device, connectTimeout) < 0) {
            UsbLog.e("CommUsbHost", "requestPermission error");
            throw new CommException(1);
        }

        /*
         * get interface
         */
        UsbDeviceType usbType = getVendorDeviceType(device);
        if (usbType == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG || usbType == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            usbInterface = findSpecialInterface(device, traditionalInterfaceClass, traditionalInterfaceSubclass, traditionalInterfaceProtocol);
            endpointType = bulkEndpointType;
        } else if (usbType == UsbDeviceType.USB_PAX_PAYDROID_UNREG || usbType == UsbDeviceType.USB_PAX_PAYDROID_REG) {
            usbInterface = findSpecialInterface(device, paydroidInterfaceClass, paydroidInterfaceSubclass, paydroidInterfaceProtocol);
            endpointType = bulkEndpointType;
        }

        // For unknown vendors this is still the interface passed to setDevice.
        if (usbInterface == null) {
            UsbLog.e("CommUsbHost", "not set device to be connected");
            throw new CommException(1);
        }

        /*
         * open device connection
         */
        if (openConnection() == false) {
            UsbLog.e("CommUsbHost", "claimInterface error");
            throw new CommException(1);
        }

        /*
         * find out the output and input endpoints
         */
        if (findEndpoints() == false) {
            UsbLog.e("CommUsbHost", "findEndpoints error");
            throw new CommException(1);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is created and registered only when none is held, and it stays registered
        // until disconnect.
        if (usbEventReceiver == null) {
            usbEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    UsbDevice peerDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (peerDevice == null)
                        return;

                    UsbLog.i("CommUsbHost", "vid=" + peerDevice.getVendorId());
                    UsbLog.i("CommUsbHost", "pid=" + peerDevice.getProductId());

                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        UsbLog.i("CommUsbHost", "ACTION_USB_DEVICE_ATTACHED");
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        UsbLog.w("CommUsbHost", ">>>ACTION_USB_DEVICE_DETACHED");
                        // Only a detach of the connected device, matched on id, name, vendor and
                        // product, triggers disconnect; attaches and other devices are only
                        // logged.
                        if (device != null && peerDevice.getDeviceId() == device.getDeviceId()
                                && peerDevice.getDeviceName().equals(device.getDeviceName())
                                && peerDevice.getVendorId() == device.getVendorId()
                                && peerDevice.getProductId() == device.getProductId()) {
                            UsbLog.w("CommUsbHost", ">>>call disconnect");
                            // disconnect runs on the thread that delivers the broadcast, and it
                            // unregisters this same receiver.
                            disconnect();
                        }
                    }
                }
            };
            context.registerReceiver(usbEventReceiver, filter);

        }

        // Reached only after every step above succeeded.
        connected = true;

        UsbLog.i("CommUsbHost", ">>>connect success");
    }

    @Override
    public DeviceConnection.ConnectionState getState() {
        return (connected == true) ? DeviceConnection.ConnectionState.CONNECTED : DeviceConnection.ConnectionState.DISCONNECTED;
    }

    @Override
    public void disconnect() {
        UsbLog.i("CommUsbHost", ">>>disconnect");
        // A receive loop on another thread stops at its next check of this flag.
        receiving = false;

        // With device cleared, connect fails until setDevice is called again.
        device = null;

        if (connection != null) {
            // The interface is released before the connection is closed. Each step is
            // null-checked, so calling disconnect again only logs and resets the flags.
            if (claimedInterface != null) {
                connection.releaseInterface(claimedInterface);
                claimedInterface = null;
                UsbLog.i("CommUsbHost", "release inteface");
            }
            connection.close();
            connection = null;
            UsbLog.i("CommUsbHost", "device connection close\n");
        }

        // This pairs with the single registration in connect; clearing the field lets the next
        // connect register a fresh receiver.
        if (usbEventReceiver != null) {
            context.unregisterReceiver(usbEventReceiver);
            this.usbEventReceiver = null;
        }

        connected = false;
    }

    @Override
    public ArrayList<PeerInfo> listPeerDevices() {
        UsbLog.i("CommUsbHost", ">>>GetPeerDevice");

        ArrayList<PeerInfo> peerDevices = new ArrayList<PeerInfo>();

        /*
         * Check the device if support Android Host feature
         */
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            UsbLog.i("CommUsbHost", "SUPPORT USB HOST!");

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            UsbLog.i("CommUsbHost", "device count: " + deviceList.size());
            while (deviceIterator.hasNext()) {
                UsbDevice peerDevice = deviceIterator.next();

                UsbLog.i("CommUsbHost", "name: " + peerDevice.getDeviceName());
                UsbLog.i("CommUsbHost", "vid: " + peerDevice.getVendorId());
                UsbLog.i("CommUsbHost", "pid: " + peerDevice.getProductId());

                PeerDevice peer = new PeerDevice();
                peer.setDevice(peerDevice);
                // Supported only means the vendor and product ids were recognised; the interfaces
                // are not checked here.
                peer.setSupported(getVendorDeviceType(peerDevice) != UsbDeviceType.USB_OTHER_VENDOR);
                peer.setInterfaces(listInterfaces(peerDevice));

                peerDevices.add(peer);
            }
        } else {
            UsbLog.e("CommUsbHost", "NOT SUPPORT USB HOST!");
        }

        return peerDevices;
    }

    /**
     * Lists all interfaces of the USB device and logs their descriptors.
     *
     * @param peerDevice
     */
    private ArrayList<UsbInterface> listInterfaces(UsbDevice peerDevice) {
        UsbInterface intf;
        ArrayList<UsbInterface> intfList = new ArrayList<UsbInterface>();

        intfList.clear();
        int intfCount = peerDevice.getInterfaceCount();
        UsbLog.i("CommUsbHost", "findInterface-count : " + intfCount);

        // Collects every interface in index order and logs its id, class, subclass and protocol;
        // nothing is filtered out.
        for (int i = 0; i < intfCount; i++) {
            intf = peerDevice.getInterface(i);
            intfList.add(intf);

            UsbLog.i("CommUsbHost", "------------" + i + "------------");
            UsbLog.i("CommUsbHost", "usbInterface-getId : " + intf.getId());
            UsbLog.i("CommUsbHost", "usbInterface-getInterfaceClass : " + intf.getInterfaceClass());
            UsbLog.i("CommUsbHost", "usbInterface-getInterfaceSubclass : " + intf.getInterfaceSubclass());
            UsbLog.i("CommUsbHost", "usbInterface-getInterfaceProtocol : " + intf.getInterfaceProtocol());
        }

        return intfList;
    }

    /**
     * Get the special interface specified by the USB device <br/>
     * The class, subclass and protocol of interface are specified.
     *
     * @param peerDevice
     * @param cls         interface class
     * @param subclass    interface subclass
     * @param protocol    interface protocol
     * @return
     */
    private UsbInterface findSpecialInterface(UsbDevice peerDevice, int cls, int subclass, int protocol) {
        UsbLog.i("CommUsbHost", "try find specilInterface");
        UsbInterface intf;

        int intfCount = peerDevice.getInterfaceCount();
        UsbLog.i("CommUsbHost", "findInterface-count : " + intfCount);
        // The first interface that matches all three values wins, and null is returned when none
        // matches.
        for (int i = 0; i < intfCount; i++) {
            intf = peerDevice.getInterface(i);
            if (intf.getInterfaceClass() == cls && intf.getInterfaceSubclass() == subclass && intf.getInterfaceProtocol() == protocol) {
                UsbLog.i(
                        "CommUsbHost",
                        "found sepcial interface <interfaceClass=" + cls + " interfaceSubclass=" + subclass + " interfaceProtocol=" + protocol);
                return intf;
            }
        }

        UsbLog.e(
                "CommUsbHost",
                "Not found sepcial interface <interfaceClass=" + cls + " interfaceSubclass=" + subclass + " interfaceProtocol=" + protocol);
        return null;
    }

    private boolean openConnection() {
        // close any previous connection first

        if (connection != null) {
            if (claimedInterface != null) {
                connection.releaseInterface(claimedInterface);
                claimedInterface = null;
                UsbLog.i("CommUsbHost", "release intf\n");
            }

            connection.close();
            connection = null;
            UsbLog.i("CommUsbHost", "close device");
        }

        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn != null) {
            // A claim without force is tried first; only when it fails is the claim forced, which
            // lets the system detach a kernel driver bound to the interface.
            if (conn.claimInterface(usbInterface, false)) {
                UsbLog.i("CommUsbHost", "claim interface-false succeeded");
            } else {
                UsbLog.e("CommUsbHost", "claim interface-false failed, try claim interface-true");
                if (conn.claimInterface(usbInterface, true)) {
                    UsbLog.i("CommUsbHost", "claim interface-true succeeded");
                } else {
                    UsbLog.e("CommUsbHost", "claim interface-true failed");
                    // On failure the new connection is closed and the connection field stays null.
                    conn.close();
                    return false;
                }
            }
        } else {
            UsbLog.e("CommUsbHost", "open usb device failed");
            return false;
        }

        // Both fields are set only on success; findEndpoints reads claimedInterface next.
        connection = conn;

        claimedInterface = usbInterface;

        return true;
    }

    /**
     * Find out the output and input endpoints <br/>
     * The right endpoints are pointed only if the interface are confirmed.
     *
     * @return
     */
    private boolean findEndpoints() {
        UsbEndpoint ep = null;
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;

        UsbLog.i("CommUsbHost", "findEndpoints");

        int epCnt = claimedInterface.getEndpointCount();
        UsbLog.i("CommUsbHost", "endpoint count = " + epCnt);
        int i = 0;
        // Keeps the last OUT endpoint and the last IN endpoint of the wanted type, and stops early
        // once both are set and the index is past 1. Example: with bulk IN, bulk OUT and interrupt
        // IN, the loop breaks at index 2 with both set.
        while (i < claimedInterface.getEndpointCount()) {
            ep = claimedInterface.getEndpoint(i);
            if ((epOut != null) && (epIn != null) && i > 1) {
                break;
            }

            UsbLog.i("CommUsbHost", "############" + i + "###########");
            UsbLog.i("CommUsbHost", "ep type = " + ep.getType());
            UsbLog.i("CommUsbHost", "ep direction = " + ep.getDirection());
            UsbLog.i("CommUsbHost", "ep endpoint number = " + ep.getEndpointNumber());
            UsbLog.i("CommUsbHost", "ep endpoint addr = " + ep.getAddress());

            // Any direction other than OUT is taken as IN.
            if (ep.getType() == endpointType) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                    UsbLog.i("CommUsbHost", "find epOut endpoints success : " + epOut.getAddress());
                } else {
                    epIn = ep;
                    UsbLog.i("CommUsbHost", "find epIn endpoints success : " + epIn.getAddress());
                }
            }

            i++;
        }

        // Fails only when neither direction was found.
        if ((epOut == null) && (epIn == null)) {
            UsbLog.e("CommUsbHost", "epOut & epIn Not found");
            return false;
        }

        endpointOut = epOut;
        endpointIn = epIn;
        return true;
    }

    private int requestPermission(UsbDevice peerDevice, int timeout) {
        UsbLog.i("CommUsbHost", ">>>try request permission");

        // Defaults to failure, so a timeout with no broadcast returns -1.
        lastStatus = -1;

        // reinit
        permissionWaiter = new PermissionWaiter();
        // When permission is already held, no receiver or dialog is used and 0 is returned at
        // once.
        if (!usbManager.hasPermission(peerDevice)) {
            UsbLog.w("CommUsbHost", "No permission, request permission");

            String PERMISSION = "com.android.usbcontroller.USB_PERMISSION";
            // register a permission grant receiver
            IntentFilter filter = new IntentFilter(PERMISSION);
            BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {

                @Override
                @SuppressLint("InlinedApi")
                public void onReceive(Context context, Intent intent) {
                    UsbLog.i("CommUsbHost", "mUsbPermissionActionReceiver\n");
                    String action = intent.getAction();
                    // Sets 0 only when permission is granted and the intent carries a device, and
                    // -1 when it is denied; either way the waiter is woken.
                    if (PERMISSION.equals(action)) {
                        synchronized (this) {
                            // get the permission info
                            UsbDevice peerDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            boolean permitted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                            if (permitted) {
                                if (peerDevice != null) {
                                    UsbLog.i("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED");
                                    lastStatus = 0;
                                }
                            } else {
                                UsbLog.i("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED NULL");
                                lastStatus = -1;
                            }
                        }
                        permissionWaiter.signal();
                    }
                }
            };
            context.registerReceiver(mUsbPermissionActionReceiver, filter);

            // request permission
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(PERMISSION), 0);
            usbManager.requestPermission(peerDevice, mPermissionIntent);

            UsbLog.i("CommUsbHost", "wait permation start....");

            permissionWaiter.clear();
            try {
                // Blocks the calling thread until the receiver signals or timeout milliseconds
                // pass; an interrupt just ends the wait with lastStatus as it stands.
                permissionWaiter.await(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The receiver is unregistered whether or not an answer came.
            context.unregisterReceiver(mUsbPermissionActionReceiver);
            UsbLog.i("CommUsbHost", "request permission end");
        } else {
            lastStatus = 0;
            UsbLog.i("CommUsbHost", "Has permission");
        }

        return lastStatus;
    }

    @Override
    public void send(byte[] data) throws CommException {
        UsbLog.i("CommUsbHost", ">>>send");

        int sentLen = 0;

        // A missing connection or OUT endpoint throws CommException(2), the code used for every
        // send failure.
        if (connection == null) {
            UsbLog.e("CommUsbHost", "send error - mDeviceConnection==null");
            throw new CommException(2);
        }
        if (endpointOut == null) {
            UsbLog.e("CommUsbHost", "send error -mEndpointOut==null");
            throw new CommException(2);
        }

        UsbLog.i("CommUsbHost", "--------send data:-------");
        UsbLog.i("CommUsbHost", ByteUtils.toHex(data));
        UsbLog.i("CommUsbHost", "-------------------------");

        // Framed mode splits the data into checked frames; plain mode sends everything in one
        // transfer with the send timeout.
        if (framedProtocol) { // framed bulk protocol
            UsbLog.i("CommUsbHost", ">>>pax usb send");
            sentLen = sendChunked(data);
        } else {
            sentLen = connection.bulkTransfer(endpointOut, data, data.length, getSendTimeout());
        }

        // A short count and a negative error both throw, so the caller does not learn how much was
        // delivered before the failure.
        if (sentLen != data.length) {
            UsbLog.e("CommUsbHost", "send error " + sentLen);
            throw new CommException(2);
        }
        UsbLog.i("CommUsbHost", "send success");
    }

    @SuppressLint("NewApi")
    @Override
    public byte[] receive(int maxLength) throws CommException {
        UsbLog.i("CommUsbHost", ">>>recv");
        int expectedLen = 0;
        int leftLen = 0;
        byte[] tmpBuffer = null;
        byte[] resultBuffer = null;
        int receivedLen = 0;

        if (connection == null) {
            UsbLog.e("CommUsbHost", "recv error - mDeviceConnection==null");
            throw new CommException(3);
        }
        if (endpointIn == null) {
            UsbLog.e("CommUsbHost", "recv error -mEndpointIn==null");
            throw new CommException(3);
        }

        // maxLength is both the buffer size and the goal; with 0 the loop never runs and an empty
        // array is returned.
        resultBuffer = new byte[maxLength];
        expectedLen = maxLength;
        receiving = true;
        // One deadline from getRecvTimeout bounds the whole loop, but an attempt that starts just
        // before the deadline still runs to its end.
        long endTime = System.currentTimeMillis() + getRecvTimeout();
        while (receiving && (receivedLen < expectedLen) && System.currentTimeMillis() < endTime) {
            leftLen = expectedLen - receivedLen;
            if (framedProtocol) {
                // Each pass asks only for the bytes still missing and places them at receivedLen;
                // zero or negative results are ignored and the loop tries again.
                lastStatus = receiveSome(resultBuffer, receivedLen, leftLen, 300);
            } else {
                lastStatus = connection.bulkTransfer(endpointIn, resultBuffer, receivedLen, leftLen, 300);
            }

            if (lastStatus > 0) {
                receivedLen += lastStatus;
            }
        }
        receiving = false;
        // Example: with maxLength 100, getting 40 bytes before the deadline returns a new 40-byte
        // array, 100 bytes returns the buffer itself, and none returns an empty array rather than
        // throwing.
        if (receivedLen <= 0) {
            UsbLog.e("CommUsbHost", "recv nothing ");
            return new byte[0];
        } else if (receivedLen < expectedLen) {
            UsbLog.w("CommUsbHost", "recv not enough data");
            tmpBuffer = new byte[receivedLen];
            System.arraycopy(resultBuffer, 0, tmpBuffer, 0, tmpBuffer.length);

            UsbLog.i("CommUsbHost", "--------recved data:-------");
            UsbLog.i("CommUsbHost", ByteUtils.toHex(tmpBuffer));
            UsbLog.i("CommUsbHost", "---------------------------");

            return tmpBuffer;
        } else {
            UsbLog.i("CommUsbHost", "recv success");
            UsbLog.i("CommUsbHost", "--------recved data:-------");
            UsbLog.i("CommUsbHost", ByteUtils.toHex(resultBuffer));
            UsbLog.i("CommUsbHost", "---------------------------");

            return resultBuffer;
        }
    }

    @Override
    public void cancelReceive() {
        // Only clears the flag; a transfer already in progress runs out its own timeout before the
        // loop sees the change.
        receiving = false;
    }


    /**
     * Send each chunk data with packet size
     *
     * @param buffer
     * @return Sent data length
     */
    private int sendChunked(byte[] buffer) {
        byte[] dataChunk = new byte[512];
        int dataChunkLen;
        int sentLen = 0;
        // 508 is the largest payload that fits a 512-byte frame after its four header bytes.
        int segLen = 508;
        int totalSentLen = 0;
        int total = buffer.length;

        // If total is larger than default packet length, then sent data with
        // packet size<=508 in loop
        while (totalSentLen < total) {
            // Each chunk starts where the accepted bytes end, so when the peer takes fewer bytes
            // than offered, the rest goes in the next pass. Example: 1200 bytes that are fully
            // accepted go as 508, 508 and 184.
            dataChunkLen = total - totalSentLen > segLen ? segLen : total - totalSentLen;
            // pick up each chunk data from buffer
            for (int i = 0; i < dataChunkLen; i++)
                dataChunk[i] = buffer[totalSentLen + i];

            sentLen = sendPacket(dataChunk, dataChunkLen);

            if (sentLen > 0)
                totalSentLen += sentLen;
            else {
                UsbLog.e("CommUsbHost", "cmdBulkOut ret:" + sentLen + "\n");
                // Zero (no room at the peer) or an error stops the loop. That code is returned if
                // nothing was sent yet, otherwise the bytes sent so far, which send rejects as
                // short.
                return (totalSentLen == 0) ? sentLen : totalSentLen;
            }
        }

        return totalSentLen;
    }

    /**
     * Receive the data each chunk with packet size
     *
     * @param data
     * @param expectedLen
     * @param timeout
     * @return Received data length, or an error code if nothing was received
     */
    private int readFully(byte data[], int expectedLen, int timeout) {
        byte[] dataChunk = new byte[512];
        int receivedLen = 0;
        int dataChunkLen;
        int segLen = 508;
        int totalReceivedLen = 0;

        // If total is larger than default packet length, then receive data with
        // packet size<=508 in loop
        while (totalReceivedLen < expectedLen) {
            // Asks for at most 508 bytes per frame.
            dataChunkLen = expectedLen - totalReceivedLen > segLen ? segLen : expectedLen - totalReceivedLen;

            receivedLen = readPacket(dataChunk, dataChunkLen, timeout);

            if (receivedLen > 0) {
                for (int i = 0; i < receivedLen; i++)
                    data[totalReceivedLen + i] = dataChunk[i];

                totalReceivedLen += receivedLen;
                // A packet shorter than asked is taken as the end of the available data, so a
                // request larger than what is pending returns early.
                if (receivedLen != dataChunkLen)
                    break;
            } else {
                // Zero (a status reply in place of data) or an error ends the read; the error code
                // is returned only if nothing was read yet.
                return (totalReceivedLen == 0) ? receivedLen : totalReceivedLen;
            }
        }

        return totalReceivedLen;
    }

    private int receiveSome(byte[] data, int start, int expectedLen, int timeout) {
        int ret;
        byte[] recvBuffer;

        // A status query first refreshes peerSendSize; a failed query passes its negative code up.
        ret = queryStatus();
        if (ret < 0) {
            return ret;
        }

        // No data
        if (peerSendSize == 0) {
            UsbLog.w("CommUsbHost", "No data, waiting...");
            SystemClock.sleep(300);
            return 0;
        }

        // Up to expectedLen bytes are asked for even if fewer are pending; readFully stops at the
        // first short packet.
        recvBuffer = new byte[expectedLen];
        int receivedLen = readFully(recvBuffer, expectedLen, timeout);
        if (receivedLen > 0) {
            // Data lands in data at start, the caller's current fill position.
            System.arraycopy(recvBuffer, 0, data, start, receivedLen);
        }

        return receivedLen;
    }

    /**
     * Send the data each packet with 512 bytes
     *
     * @param buffer
     * @param datalen
     * @return Sent data length
     */
    private int sendPacket(byte[] buffer, int datalen) {
        int ret = 0;
        int sentLen = 0;
        int repeat;
        byte[] sentBuffer = new byte[512];

        // packet len <= 508
        if (datalen > 508)
            datalen = 508;

        // Each packet is preceded by a status query, which also sets peerRecvSize for the limit
        // below; a failed query returns its code.
        ret = queryStatus();
        lastStatus = ret;
        if (ret != 0) {
            return ret;
        }

        // packet len <= peer receive size
        if (datalen > peerRecvSize)
            datalen = peerRecvSize;

        // No data sent
        if (datalen == 0) {
            return 0;
        }

        // One sequence number serves all three attempts for this packet.
        sequence = (byte) (sequence + 0x01 & 0x0f);

        repeat = 0;
        ret = 0;
        // Up to three attempts. ret records the code of the first failure, but -1 is returned
        // after the third failure whatever that code was.
        while (true) {
            if (repeat++ >= 3) {
                return -1;
            }

            int index = 0;

            // Frame layout: sequence, message id 0, payload length as low and high byte, then the
            // payload.
            sentBuffer[index++] = sequence;
            sentBuffer[index++] = (byte) 0x00; // MSG_BULK_OUT
            sentBuffer[index++] = (byte) (datalen & 0xFF);
            sentBuffer[index++] = (byte) (datalen >> 8 & 0xFF);
            for (int i = 0; i < datalen; i++) {
                sentBuffer[index++] = buffer[i];
            }

            // Signing comes after the length bytes are written because signFrame reads them to
            // know how many bytes to cover.
            signFrame(sentBuffer);

            // Send command
            sentLen = connection.bulkTransfer(endpointOut, sentBuffer, index, 300);
            lastStatus = sentLen;
            if (sentLen != index) {
                UsbLog.e("CommUsbHost", "cmdBulkOut0 err:" + sentLen + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -1;
                }
                noOp();
                continue;
            }

            // Read the status reply
            sentLen = connection.bulkTransfer(endpointIn, sentBuffer, 20, 300);
            lastStatus = sentLen;
            if (sentLen < 0) {
                UsbLog.e("CommUsbHost", "cmdBulkOut1 err:" + sentLen + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -2;
                }
                noOp();
                continue;
            }

            // checkFrame also strips the checksum nibbles, so the id and sequence can be compared
            // directly below.
            sentLen = checkFrame(sentBuffer);
            lastStatus = sentLen;
            if (sentLen < 0) {
                UsbLog.e("CommUsbHost", "cmdBulkOut verify err! seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -3;
                }
                continue;
            }
            if (sentBuffer[1] != (byte) 0x02) // MSG_STATUS
            {
                UsbLog.e("CommUsbHost", "cmdBulkOut id err:" + sentBuffer[1] + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -4;
                }
                continue;
            }
            // A reply carrying another sequence number is rejected, like a bad checksum or a wrong
            // id, and the packet is sent again.
            if (sentBuffer[0] != sequence) {
                UsbLog.e("CommUsbHost", "cmdBulkOut id err:" + sentBuffer[1] + "\n");
                if (ret == 0) {
                    ret = -5;
                }
                noOp();
                continue;
            }

            // Update rx_left data
            peerRecvSize = 0;
            peerRecvSize |= (sentBuffer[16] & 0xFF);
            peerRecvSize |= ((sentBuffer[17] << 8) & 0xFF00);
            peerRecvSize |= ((sentBuffer[18] << 16) & 0xFF0000);
            peerRecvSize |= ((sentBuffer[19] << 24) & (0xFF << 24));
            UsbLog.i("CommUsbHost", "###rx_left=" + peerRecvSize);

            // Returns the limited length, which may be less than asked; sendChunked sends the rest
            // next.
            return datalen;
        }
    }

    /**
     * Receive the data each packet with 512 bytes
     *
     * @param buffer
     * @param length
     * @return Received data length
     */
    private int readPacket(byte buffer[], int length, int timeout) {
        int ret;
        int receivedLen = 0;
        int recvLen = 0;
        byte[] recvBuffer = new byte[512];

        // packet len <= 508
        if (length > 508) {
            length = 508;
        }

        // The sequence advances once per call and must be echoed in the reply.
        sequence = (byte) (sequence + 0x01 & 0xF);

        // Create a counter to loop sending command
        int repeat = 0;
        ret = 0;
        // Three attempts; after the third failure the code of the first failure is returned.
        while (true) {
            if (repeat++ >= 3) {
                return ret;
            }

            // Request command: 2-byte payload holding the requested length
            recvBuffer[0] = sequence;
            recvBuffer[1] = (byte) 0x01; // MSG_BULK_IN
            recvBuffer[2] = (byte) 0x02;
            recvBuffer[3] = (byte) 0x00;
            recvBuffer[4] = (byte) (length & 0xFF);
            recvBuffer[5] = (byte) (length >> 8 & 0xFF);

            signFrame(recvBuffer);

            // Send command
            recvLen = connection.bulkTransfer(endpointOut, recvBuffer, 6, timeout);
            lastStatus = recvLen;
            if (recvLen != 6) {
                UsbLog.e("CommUsbHost", "cmdBulkIn0 err:" + recvLen + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -1;
                }
                noOp();
                continue;
            }

            // Get the response from device
            recvLen = connection.bulkTransfer(endpointIn, recvBuffer, length + 4, timeout);
            lastStatus = recvLen;
            if (recvLen < 0) {
                UsbLog.e("CommUsbHost", ">>>cmdBulkIn1 err:" + recvLen + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -2;
                }
                noOp();
                continue;
            }

            recvLen = checkFrame(recvBuffer);
            lastStatus = recvLen;
            if (recvLen < 0) {
                UsbLog.e("CommUsbHost", "cmdBulkIn verify err! seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -3;
                }
                continue;
            }

            if (recvBuffer[0] != sequence) {
                UsbLog.e("CommUsbHost", "cmdBulkIn id err:" + recvBuffer[0] + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -4;
                }
                noOp();
                continue;
            }

            // A status reply in place of data means nothing is ready: peerRecvSize is refreshed
            // and 0 is returned, which readFully takes as the end.
            if (recvBuffer[1] == (byte) 0x02) // MSG_STATUS
            {
                // Update rx_left data
                peerRecvSize = 0;
                peerRecvSize |= (recvBuffer[16] & 0xFF);
                peerRecvSize |= ((recvBuffer[17] << 8) & 0xFF00);
                peerRecvSize |= ((recvBuffer[18] << 16) & 0xFF0000);
                peerRecvSize |= ((recvBuffer[19] << 24) & (0xFF << 24));
                UsbLog.i("CommUsbHost", "cmdBulkIn rx_left:" + peerRecvSize + "\n");
                return 0;
            } else if (recvBuffer[1] == (byte) 0x01) // MSG_BULK_IN
            {
                // Copy data to buffer
                receivedLen = 0;
                receivedLen |= (recvBuffer[2] & 0xFF);
                receivedLen |= ((recvBuffer[3] << 8) & 0xFF00);
                for (int i = 0; i < receivedLen; i++) {
                    buffer[i] = recvBuffer[4 + i];
                }
                UsbLog.i("CommUsbHost", "cmdBulkIn tmp:" + receivedLen + " " + recvBuffer[2] + " " + recvBuffer[3] + "\n");
                return receivedLen;
            } else {
                UsbLog.e("CommUsbHost", "cmdBulkIn seq err:" + recvBuffer[1] + "\n");
                if (ret == 0) {
                    ret = -5;
                }
                noOp();
                continue;
            }
        }
    }

    /**
     * Check the checksum of a received packet and strip it from the header
     *
     * @param buffer
     * @return 0 if valid, -1 otherwise
     */
    private int checkFrame(byte[] buffer) {
        int byteIdx;
        int bufferLength;
        byte xor;

        // The XOR covers index 2 up to the header's payload length plus 3, so the buffer must hold
        // at least that length plus 4 bytes.
        bufferLength = 0;
        bufferLength |= (buffer[2] & 0xFF);
        bufferLength |= ((buffer[3] << 8) & 0xFF00);
        bufferLength += 4;

        xor = (byte) 0;
        for (byteIdx = 2; byteIdx < bufferLength; byteIdx++) {
            xor ^= buffer[byteIdx];
        }
        // The low nibbles of the first two bytes join the XOR. The expected checksum is rebuilt
        // from their high nibbles: byte 1 supplies the low half and byte 0 the high half.
        xor ^= buffer[0] & 0x0F;
        xor ^= buffer[1] & 0x0F;

        if (xor != (byte) ((buffer[1] >> 4 & 0x0F) | (buffer[0] & 0xF0))) {
            return -1;
        }

        // Masking leaves byte 0 as the plain sequence and byte 1 as the plain message id for the
        // callers' checks; this happens only when the check passes.
        buffer[0] &= 0x0F;
        buffer[1] &= 0x0F;

        return 0;
    }

    /**
     * Reads the data the device still has pending
     *
     * @return the data read, empty if there is none
     */
    private byte[] readBuffer() {
        int ret;
        byte[] readData;

        // A failed status query or nothing pending gives an empty array, never null.
        ret = queryStatus();
        if (ret < 0) {
            readData = new byte[0];
            return readData;
        }

        // No data
        if (peerSendSize == 0) {
            UsbLog.w("CommUsbHost", "No data");
            readData = new byte[0];
            return readData;
        }

        // Reads exactly the pending count with a 100 ms timeout per transfer; a short read returns
        // a trimmed copy and a failure returns an empty array.
        byte[] recvBuffer = new byte[peerSendSize];
        ret = readFully(recvBuffer, recvBuffer.length, 100);
        if (ret > 0) {
            if (ret < peerSendSize) {
                byte[] temp = new byte[ret];
                System.arraycopy(recvBuffer, 0, temp, 0, ret);
                return temp;
            } else {
                return recvBuffer;
            }
        } else {
            recvBuffer = new byte[0];
            return recvBuffer;
        }
    }

    /**
     * Send command 'Query status' to device and set peerSendSize and
     * peerRecvSize from the reply
     *
     * @return error code
     */
    private int queryStatus() {
        int repeat;

        byte[] command = new byte[64 + 1];
        int trials = 3; // Set the numbers of request

        // Get a new sequence
        sequence = (byte) (sequence + 1 & 0xf);
        int ret = 0;
        for (repeat = 0; repeat < trials; repeat++) {
            int index = 0;

            // The query is a bare header: sequence, id 2 and a zero payload length, signed in
            // place.
            command[index++] = sequence;
            command[index++] = (byte) 0x02; // MSG_STATUS
            command[index++] = (byte) 0x00;
            command[index++] = (byte) 0x00;

            signFrame(command);

            // Send command
            lastStatus = connection.bulkTransfer(endpointOut, command, index, 300);
            if (lastStatus != index) {
                UsbLog.e("CommUsbHost", "get status0 err:" + lastStatus + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -1;
                }
                noOp();
                continue;
            }

            // Get response from device
            int totalLen = 20;

            // The reply must be exactly 20 bytes and is read over the command buffer.
            lastStatus = connection.bulkTransfer(endpointIn, command, totalLen, 300);
            if (lastStatus != totalLen) {
                UsbLog.e("CommUsbHost", "get status1 err:" + lastStatus + " seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -2;
                }
                noOp();
                continue;
            }

            // Verify received data
            lastStatus = checkFrame(command);
            if (lastStatus != 0) {
                UsbLog.e("CommUsbHost", "status verfiy err seq:" + sequence + "\n");
                if (ret == 0) {
                    ret = -3;
                }
                continue;
            }
            if (command[0] != sequence) {
                UsbLog.e("CommUsbHost", "status seq err:" + sequence + " " + command[0] + "\n");
                if (ret == 0) {
                    ret = -4;
                }
                continue;
            }
            if (command[1] != (byte) 0x02) // MSG_STATUS
            {
                UsbLog.e("CommUsbHost", "status id err:" + command[1] + "\n");
                if (ret == 0) {
                    ret = -5;
                }
                continue;
            }

            // Init the size data
            peerSendSize = 0;
            peerRecvSize = 0;

            peerSendSize = ByteUtil.getInstance().readInt(command, 12, ByteUtil.ByteOrder.LITTLE_ENDIAN);
            peerRecvSize = ByteUtil.getInstance().readInt(command, 16, ByteUtil.ByteOrder.LITTLE_ENDIAN);

            UsbLog.i("CommUsbHost", "peer device send buffer size:" + peerSendSize);
            UsbLog.i("CommUsbHost", "peer device recv buffer size:" + peerRecvSize);

            return 0;
        }

        // After three failed attempts the code of the first failure is returned, from -1 to -5
        // depending on which step failed.
        return ret;
    }

    /**
     * Stores the XOR checksum of the frame in the high nibbles of the first
     * two header bytes; their low nibbles keep the sequence and the message id.
     *
     * @param buffer
     */
    private void signFrame(byte[] buffer) {
        int byteIdx, bufferLength;
        byte xor, sign0, sign1;

        bufferLength = 0;
        bufferLength |= (buffer[2] & 0xFF);
        bufferLength |= ((buffer[3] << 8) & 0xFF00);
        bufferLength += 4;

        // Example: the status query 03 02 00 00 has no payload, so xor = 3 ^ 2 = 1; byte 0 stays
        // 0x03, since the high nibble of xor is 0, and byte 1 becomes 0x12, with the low nibble 1
        // moved up.
        xor = (byte) 0;
        for (byteIdx = 2; byteIdx < bufferLength; byteIdx++)
            xor ^= buffer[byteIdx];
        xor ^= buffer[0] & 0x0f;
        xor ^= buffer[1] & 0x0f;
        sign0 = (byte) ((buffer[0] & 0x0f) | (xor & 0xf0));
        // buffer[1] is used unmasked, so its high nibble must be zero before signing; every caller
        // here writes a plain id of 0, 1 or 2.
        sign1 = (byte) (((xor << 4) & 0xf0) | buffer[1]);
        buffer[0] = sign0;
        buffer[1] = sign1;
    }

    /**
     * The no operation
     *
     * @return
     */
    private int noOp() {
        // Does nothing and returns 0; the framed methods call it after a transfer failure, before
        // retrying.
        return 0;
    }

    /**
     * Waits until the permission result is signalled or the timeout passes.
     */
    class PermissionWaiter {
        /**
         * Set by signal and reset by clear, under the waiter's own monitor.
         */
        private boolean signaled = false;

        public synchronized void signal() {
            signaled = true;
            notifyAll();
        }

        public synchronized void clear() {
            signaled = false;
        }

        /**
         * Waits in steps of at most one second and checks the deadline after each, so the wait can
         * run up to a second past timeout. Example: timeout 2500 ends at the third wake, about
         * 3000 ms.
         */
        public synchronized void await(int timeout) throws InterruptedException {
            long endTime = System.currentTimeMillis() + timeout;
            while (!signaled) {
                wait(1000);
                if (endTime <= System.currentTimeMillis()) {
                    // On timeout the waiter is left marked as signalled; requestPermission creates
                    // a new one for the next request.
                    signaled = true;
                    break;
                }
            }
        }
    }
}
