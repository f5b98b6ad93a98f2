/*
 * Describes one device to connect to, and its type decides which fields matter. Type, name and
 * identifier are fixed at construction. Host, port, vid and pid are set afterwards and stay null
 * or 0 when left unset, so a TCP device needs setHost and setPort before it can be dialled.
 */
package sdk.pos.core.device;

/**
 * A POS device to connect to. The identifier is the Bluetooth address, the decimal USB device id
 * or, for TCP, any non-empty name; TCP dials host and port, and a USB detach is matched on vid and
 * pid.
 */
public class DeviceInfo {

    public enum DeviceType {
        BLUETOOTH, USB, TCP, IPC
    }

    private final DeviceType type;
    private final String name;
    private final String identifier;
    private String host;
    private int port;
    private int vid;
    private int pid;

    public DeviceInfo(DeviceType type, String name, String identifier) {
        this.type = type;
        this.name = name;
        this.identifier = identifier;
    }

    public DeviceType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the same value as getIdentifier; it reads as an address only for a Bluetooth device.
     */
    public String getMac() {
        return identifier;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    @Override
    public String toString() {
        // Host, port, vid and pid are left out, so two TCP devices with the same name and
        // identifier print alike.
        return type + " " + name + " " + identifier;
    }
}
