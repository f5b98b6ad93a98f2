/*
 * A plain string holder for the magnetic stripe path: values are kept as given, nothing is checked
 * or converted, and a field that was never set reads as null.
 */
package terminal.core.model;

/**
 * What a magnetic stripe transaction sends on for authorisation.
 */
public class MagCardInfo {
    private String terminalSerial;
    private String phoneImei;
    private String posId;
    /**
     * An opaque string passed through unchanged, next to ksn and the PIN block.
     */
    private String terminalData;
    private String ksn;
    private String pinBlock;
    private String track2;
    /**
     * Kept as the caller's string; no numeric format or currency handling is enforced here.
     */
    private String amount;

    public void setTerminalSerial(String terminalSerial) {
        this.terminalSerial = terminalSerial;
    }

    public String getPhoneImei() {
        return phoneImei;
    }

    public void setPhoneImei(String phoneImei) {
        this.phoneImei = phoneImei;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(String terminalData) {
        this.terminalData = terminalData;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public String getTrack2() {
        return track2;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
