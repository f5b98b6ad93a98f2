/*
 * Drives PosMessageHandler.handleRequest with JSON reports built by handle and a recording
 * PosCallback. It checks both the reply bytes and which callbacks ran. Statuses that only notify
 * give an empty reply, while selectApp, waitCmd and setParamByClient answer with an action
 * envelope whose payload comes from the callback's return value. selected steers what onSelectApp
 * answers, appNames records the list it received, and seen keeps the order of the other callbacks.
 */
package app.calderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.callback.PosCallback;
import app.model.SelectedApp;
import app.model.TlvData;
import app.model.emv.CardReadResult;
import app.model.emv.Command;
import ecr.protocol.ByteUtils;

public class PosMessageHandlerTest {

    private String selected;
    private List<String> appNames;
    private final List<String> seen = new ArrayList<>();

    private final PosCallback callback = new PosCallback() {
        public void onReadCard(String prompt, int detectType, int cardStatus) {
            seen.add("readCard " + prompt + " " + detectType + " " + cardStatus);
        }

        public void onEnterPin(String prompt, int pinLen, String pinStatus) {
            seen.add("enterPin " + pinLen + " " + pinStatus);
        }

        public ArrayList<Command> onWaitCmd(ArrayList<? extends CardReadResult> results, int timeout) {
            seen.add("waitCmd " + results.size() + " " + timeout);
            return null;
        }

        public void onReportSearchMode(String prompt, int currentSearchMode) {
        }

        public SelectedApp onSelectApp(String prompt, int timeout, List<String> names) {
            appNames = names;
            // Builds the SelectedApp through JSON with appName set to selected, so each test picks
            // the answer by setting that field first.
            return JsonHelper.fromJson(JsonParser.parseString("{\"appName\":\"" + selected + "\"}"), SelectedApp.class);
        }

        public ArrayList<TlvData> onSetParam(String prompt, ArrayList<TlvData> configList, ArrayList<TlvData> emvList, int timeout) {
            // Records the first config tag and the number of EMV entries, then returns the config
            // list plus one extra 9F02 entry that the reply has to carry.
            seen.add("setParam " + ByteUtils.toHex(configList.get(0).getTag()) + " " + emvList.size());
            ArrayList<TlvData> result = new ArrayList<>(configList);
            result.add(new TlvData(new byte[]{(byte) 0x9F, 0x02}, new byte[]{0x10}));
            return result;
        }
    };

    private String handle(String status, String prompts, String jsonData) {
        // When prompts is null, the field is left out of the JSON entirely, which exercises the
        // missing-field path.
        String request = "{\"currentStatus\":\"" + status + "\"," + (prompts == null ? "" : "\"prompts\":\"" + prompts + "\",")
                + "\"jsonData\":" + jsonData + "}";
        return new String(PosMessageHandler.handleRequest(callback, request.getBytes()));
    }

    @Test
    public void notifyingStatusesCallBackAndGiveAnEmptyReply() {
        assertEquals("", handle("readCardStatus", null, "{\"status\":1,\"detectType\":7}"));
        assertEquals("", handle("enterPin", "PIN", "{\"pinStatus\":\"input\"}"));
        // An unknown status is accepted too and gives the same empty reply, with no callback.
        assertEquals("", handle("unknown", "x", "{}"));
        // The double space shows that a missing prompts field reaches onReadCard as an empty
        // string. status maps to cardStatus (1) after detectType (7). pinLen is 0 because jsonData
        // gives none.
        assertEquals(List.of("readCard  7 1", "enterPin 0 input"), seen);
    }

    @Test
    public void selectAppRepliesWithTheChosenAppOrNothingForNoApp() {
        selected = "VISA";
        // The chosen name comes back as the payload's appName inside a selectApp envelope.
        assertEquals("{\"action\":\"selectApp\",\"payload\":{\"appName\":\"VISA\"}}",
                handle("selectApp", "Choose", "{\"timeout\":5,\"appList\":[{\"appLabel\":\"VISA\"},{\"appLabel\":\"UPI\"}]}"));
        // App labels reach the callback in appList order.
        assertEquals(List.of("VISA", "UPI"), appNames);

        selected = "NO_APP";
        // Choosing NO_APP gives an empty reply.
        assertEquals("", handle("selectApp", "Choose", "{\"timeout\":5,\"appList\":[]}"));
        // appNames still held the first call's list, so null here shows that the callback ran
        // again and received null for the empty appList.
        assertNull(appNames);
    }

    @Test
    public void waitCmdRepliesWithItsEnvelopeEvenWhenTheCallbackGivesNoCommands() {
        // Two entries are sent, but only the readCardOK one reaches onWaitCmd, as the recorded
        // count of 1 shows.
        String reply = handle("waitCmd", null, "{\"timeout\":3,\"statusList\":["
                + "{\"status\":\"readCardOK\",\"configTlv\":\"01010141\",\"emvTlv\":\"9C0100\"},"
                + "{\"status\":\"other\",\"configTlv\":\"\",\"emvTlv\":\"\"}]}");

        // A null command list from the callback is still wrapped, and serialised as cmdList null.
        assertEquals("{\"action\":\"waitCmd\",\"payload\":{\"cmdList\":null}}", reply);
        assertEquals(List.of("waitCmd 1 3"), seen);
    }

    @Test
    public void setParamByClientRepliesWithTheReturnedTlvsJoined() {
        // configTlv 0101 02 4142 is one entry with a two-byte tag; emvTlv 9A 03 240101 is one EMV
        // entry.
        String reply = handle("setParamByClient", "Set", "{\"configTlv\":\"0101024142\",\"emvTlv\":\"9A03240101\",\"timeout\":3}");

        // content joins every returned TLV as hex: the echoed 0101024142 followed by the added
        // 9F02 01 10.
        assertEquals("{\"action\":\"setParamByClient\",\"payload\":{\"content\":\"01010241429F020110\"}}", reply);
        assertEquals(List.of("setParam 0101 1"), seen);
    }
}
