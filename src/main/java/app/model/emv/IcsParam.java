package app.model.emv;

import java.io.Serializable;

/**
 * Deserialized from the iCSParam JSON object of a setICSParam status entry.
 */
public class IcsParam implements Serializable {
    /**
     * Issuer Referrals Supported
     */
    private int issuerReferralsSupported;

    /**
     * Exception File Supported
     */
    private int exceptionFileSupported;

    /**
     * Card data input capability
     */
    private String cardDataInputCapability;

    /**
     * CVM capability
     */
    private String cvmCapability;

    /**
     * Bypass PIN Entry
     */
    private int bypassPinEntry;

    /**
     * Subsequent Bypass PIN Entry
     */
    private int subsequentBypassPinEntry;

    /**
     * Get Data for PIN Try Counter
     */
    private int getDataForPinTryCounter;

    /**
     * Security capability
     */
    private String securityCapability;

    /**
     * Additional Terminal Capabilities
     */
    private String additionalTerminalCapabilities;

    /**
     * Forced Online Capability
     */
    private int forcedOnlineCapability;

    /**
     * Strings start as "" so fields absent from the JSON stay empty instead of null. Int flags
     * default to 0.
     */
    public IcsParam() {
        cardDataInputCapability = "";
        cvmCapability = "";
        securityCapability = "";
        additionalTerminalCapabilities = "";
    }

}
