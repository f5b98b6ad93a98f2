/*
 * These are the calls PosMessageHandler makes for each request status. The void methods are
 * notifications made on the calling thread. onWaitCmd, onSelectApp and onSetParam run on a
 * separate thread, and their results are abandoned after timeout plus one second.
 */
package app.callback;

import app.model.SelectedApp;
import app.model.TlvData;
import app.model.emv.CardReadResult;
import app.model.emv.Command;

import java.util.ArrayList;
import java.util.List;

public interface PosCallback {

    void onReadCard(String prompt, int detectType, int cardStatus);

    void onEnterPin(String prompt, int pinLen, String pinStatus);

    ArrayList<Command> onWaitCmd(ArrayList<? extends CardReadResult> results, int timeout);

    void onReportSearchMode(String prompt, int currentSearchMode);

    SelectedApp onSelectApp(String prompt, int timeout, List<String> appNames);

    ArrayList<TlvData> onSetParam(String prompt, ArrayList<TlvData> configList, ArrayList<TlvData> emvList, int timeout);
}
