/*
 * Terminal-side parameters for one EMV application. Gson fills them from the emvAidParam member of
 * a setEmvAidParam status, and they reach onWaitCmd inside a ParamMessage. Gson matches JSON keys
 * to these private field names, so renaming a field changes the key it expects.
 */
package app.model.emv;

import java.io.Serializable;

public class EmvAidParam implements Serializable {
    /**
     * Application Identifier (AID-Terminal)
     */
    private String applicationId;

    /**
     * Partial AID Selection
     */
    private byte partialAidSelection;

    /**
     * If use local AID name or not
     */
    private int ifUseLocalAidName;

    /**
     * Local AID name
     */
    private String localAidName;

    /**
     * Application Version Number-Terminal
     */

    private String terminalAidVersion;

    /**
     * TAC-Denial
     */
    private String tacDenial;

    /**
     * TAC-Online
     */
    private String tacOnline;

    /**
     * TAC-Default
     */
    private String tacDefault;

    /**
     * Floor Limit
     */
    private long floorLimit;

    /**
     * Threshold Value
     */
    private long threshold;

    /**
     * Target Percentage
     */
    private byte targetPercentage;

    /**
     * Maximum Target Percentage
     */
    private byte maxTargetPercentage;

    /**
     * Terminal Default TDOL
     */
    private String terminalDefaultTDOL;

    /**
     * Terminal Default DDOL
     */
    private String terminalDefaultDDOL;

    /**
     * Terminal Risk Management Data
     */
    private String terminalRiskManagementData;

    /**
     * Gson builds the object through this constructor and then overwrites only the keys present,
     * so an absent String field stays empty rather than null. A JSON null also becomes empty
     * through JsonHelper's String adapter. Numeric fields absent from the JSON stay 0.
     */
    public EmvAidParam() {
        applicationId = "";
        localAidName = "";
        terminalAidVersion = "";
        tacDenial = "";
        tacOnline = "";
        tacDefault = "";
        terminalDefaultTDOL = "";
        terminalDefaultDDOL = "";
        terminalRiskManagementData = "";
    }
    @Override
    public String toString() {
        // Single quotes around the String fields make empty values visible as '' in the waitCmd
        // log line.
        return "EmvAidParam{" +
                "applicationId='" + applicationId + '\'' +
                ", partialAidSelection=" + partialAidSelection +
                ", ifUseLocalAidName=" + ifUseLocalAidName +
                ", localAidName='" + localAidName + '\'' +
                ", terminalAidVersion='" + terminalAidVersion + '\'' +
                ", tacDenial='" + tacDenial + '\'' +
                ", tacOnline='" + tacOnline + '\'' +
                ", tacDefault='" + tacDefault + '\'' +
                ", floorLimit=" + floorLimit +
                ", threshold=" + threshold +
                ", targetPercentage=" + targetPercentage +
                ", maxTargetPercentage=" + maxTargetPercentage +
                ", terminalDefaultTDOL='" + terminalDefaultTDOL + '\'' +
                ", terminalDefaultDDOL='" + terminalDefaultDDOL + '\'' +
                ", terminalRiskManagementData='" + terminalRiskManagementData + '\'' +
                '}';
    }
}
