/*
 * Carries one waitCmd status entry to onWaitCmd: the status string and the decoded configuration
 * and EMV TLV lists. ParamMessage extends it with a parsed parameter object.
 */
package app.model.emv;

import app.model.TlvData;

import java.util.ArrayList;

public class CardReadResult {

    /**
     * Current Status
     */
    private String status;

    /**
     * Config list
     */
    private ArrayList<TlvData> configList;

    /**
     * Emv list
     */
    private ArrayList<TlvData> emvList;

    public CardReadResult() {
    }

    public void setConfigList(ArrayList<TlvData> configList) {
        this.configList = configList;
    }

    public void setEmvList(ArrayList<TlvData> emvList) {
        this.emvList = emvList;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
