/*
 * A plain string holder: values are kept exactly as given, with no checks or conversion. A field
 * that was never set reads as null. The batch values sit next to the device identity and the PIN
 * block, so a single object holds everything the chip card path passes on.
 */
package terminal.core.model;

/**
 * What a chip card transaction sends on for authorisation.
 */
public class EmvCardInfo {
    /**
     * Kept as given; this class does not check any serial format.
     */
    private String terminalSerial;
    private String phoneImei;
    private String posId;
    private String ksn;
    private String batchKsn;
    private String batchData;
    private String pinBlock;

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

    public String getKsn() {
        return ksn;
    }

    public String getBatchKsn() {
        return batchKsn;
    }

    public void setBatchKsn(String batchKsn) {
        this.batchKsn = batchKsn;
    }

    public String getBatchData() {
        return batchData;
    }

    public void setBatchData(String batchData) {
        this.batchData = batchData;
    }

    public String getPinBlock() {
        return pinBlock;
    }
}
