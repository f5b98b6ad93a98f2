/*
 * Turns one JSON request from the POS side into a call on the app's PosCallback and, for some
 * requests, into a JSON reply as bytes. handleRequest parses the request, reads currentStatus, the
 * optional prompts and the jsonData object, and dispatches on the status. The read-card, PIN and
 * search-mode statuses only notify the callback and answer with an empty array. waitCmd, selectApp
 * and setParamByClient run the callback on a new thread through a FutureTask and wait at most the
 * request's timeout plus one second. They then wrap the result in an Envelope serialized by
 * JsonHelper.
 */
package app.calderio;

import app.callback.PosCallback;
import sdk.pos.core.transport.CommandSender;
import app.calderio.tlv.TlvUtils;
import app.model.Envelope;
import app.model.ParamResult;
import app.model.SelectedApp;
import app.model.DataType;
import app.model.TlvData;
import app.model.emv.CardReadResult;
import app.model.emv.Command;
import app.model.emv.CommandList;
import app.model.emv.EmvAidParam;
import app.model.emv.IcsParam;
import app.model.emv.ParamMessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import sdk.comm.core.util.bytes.BytesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PosMessageHandler {

    /**
     * Each statusList entry becomes a CardReadResult or ParamMessage carrying its decoded TLV
     * lists. The callback picks the commands to send back, and they are returned inside a
     * CommandList envelope.
     */
    private static byte[] handleWaitCmd(
            PosCallback callback,
            JsonObject jsonObject) {

        // timeout is required and counts seconds, since the wait below uses TimeUnit.SECONDS; a
        // missing key makes get return null and this line throw NullPointerException.
        final int timeout = jsonObject.get("timeout").getAsInt();

        ArrayList<Command> resultList = null;

        final JsonArray jsonArray = jsonObject.getAsJsonArray("statusList");
        // Without a statusList the callback is never called and resultList stays null, giving a
        // reply such as {"action":"waitCmd","payload":{"cmdList":null}}, because JsonHelper keeps
        // nulls.
        if (jsonArray != null) {

            final ArrayList<CardReadResult> cmds = new ArrayList<>();
            for (JsonElement value : jsonArray) {
                // Each element must be a JSON object; anything else throws ClassCastException.
                JsonObject json = (JsonObject) value;
                String strConfigTlv = json.get("configTlv").getAsString();
                String strEmvTlv = json.get("emvTlv").getAsString();
                ParamMessage message;

                CaldeRioLogger.logWarn("configTlv:" + strConfigTlv + "," + "\n emvTlv:" + strEmvTlv);
                // Both hex strings are decoded and parsed before the status is checked, so an
                // entry with an unknown status is still decoded and then dropped.
                ArrayList<TlvData> tlvConfig = TlvUtils.parseTlvList(DataType.CONFIGURATION_DATA, BytesUtils.hexToBytes(strConfigTlv, BytesUtils.Padding.PADDING_RIGHT));
                ArrayList<TlvData> tlvEmv = TlvUtils.parseTlvList(DataType.TRANSACTION_DATA, BytesUtils.hexToBytes(strEmvTlv, BytesUtils.Padding.PADDING_RIGHT));
                String status = json.get("status").getAsString();
                CaldeRioLogger.logErrorMessage("subStatus:" + status);
                switch (status) {
                    case "readCardOK":
                        CardReadResult cardReadResult = new CardReadResult();
                        cardReadResult.setStatus("readCardOK");
                        cardReadResult.setConfigList(tlvConfig);
                        cardReadResult.setEmvList(tlvEmv);
                        cmds.add(cardReadResult);
                        break;
                    case "setICSParam":
                        // Gson maps the iCSParam member onto IcsParam; if the member is missing,
                        // fromJson returns null and that null becomes the param.
                        IcsParam icsParam = JsonHelper.fromJson(json.get("iCSParam"), IcsParam.class);
                        message = new ParamMessage<IcsParam>();
                        message.setParam(icsParam);
                        message.setStatus("setICSParam");
                        message.setConfigList(tlvConfig);
                        message.setEmvList(tlvEmv);
                        cmds.add(message);
                        break;
                    case "setEmvAidParam":
                        EmvAidParam emvAidParam = JsonHelper.fromJson(json.get("emvAidParam"), EmvAidParam.class);
                        // If emvAidParam is absent, fromJson returns null and this toString call
                        // throws NullPointerException.
                        CaldeRioLogger.logWarn("=====" + emvAidParam.toString());
                        message = new ParamMessage<EmvAidParam>();
                        message.setParam(emvAidParam);
                        // The stored status is spelled setEMVAidParam, which differs in case from
                        // the incoming setEmvAidParam, and the callback receives that spelling.
                        message.setStatus("setEMVAidParam");
                        message.setConfigList(tlvConfig);
                        message.setEmvList(tlvEmv);
                        cmds.add(message);
                        break;
                    // Any other status adds nothing, so the callback sees only the three handled
                    // kinds.
                    default:
                        break;
                }
            }

            // The callback runs on its own thread so this method can stop waiting for it; the
            // Callable captures cmds and timeout.
            FutureTask<ArrayList<Command>> futureTask = new FutureTask<ArrayList<Command>>(new Callable<ArrayList<Command>>() {
                @Override
                public ArrayList<Command> call() {
                    return callback.onWaitCmd(cmds, timeout);
                }
            });

            CommandSender.updateTimeout(timeout);

            new Thread(futureTask).start();

            try {
                // Waits one second longer than the request timeout, so a timeout of 30 gives 31
                // seconds. On timeout, on interruption or when the callback throws, the task is
                // cancelled with interruption and resultList stays null.
                resultList = futureTask.get(timeout + 1, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                CaldeRioLogger.logException(e);
                futureTask.cancel(true);
            }
        }

        CommandList info = new CommandList();
        // The callback's list is serialized as returned, null included.
        info.setCmdList(resultList);

        if (resultList != null && resultList.size() > 0) {
            CaldeRioLogger.logWarn(" to pos, size:" + resultList.size());
            for (Command cmd : resultList) {
                CaldeRioLogger.logWarn(" to pos, cmd:" + cmd.getCmd() + ", class:" + cmd.getClass().getSimpleName());
            }
        }

        Envelope envelope = new Envelope<CommandList>();
        envelope.setAction("waitCmd");
        envelope.setPayload(info);

        String result = JsonHelper.toJson(envelope);
        CaldeRioLogger.logInfo("runCmdData, to pos:" + result);
        // getBytes uses the platform default charset, matching the String decoding in
        // handleRequest.
        return result.getBytes();
    }

    /**
     * Passes the decoded configTlv and emvTlv lists to onSetParam. Each returned TLV is formatted
     * by TlvUtils.formatTlv, and the results are joined into one content string under action
     * setParamByClient.
     */
    private static byte[] handleSetParam(
            PosCallback callback,
            String prompts,
            JsonObject jsonObject) {

        String strConfigTlv = jsonObject.get("configTlv").getAsString();
        String strEmvTlv = jsonObject.get("emvTlv").getAsString();
        // configTlv, emvTlv and timeout are all required; a missing one throws
        // NullPointerException before the callback runs.
        int timeout = jsonObject.get("timeout").getAsInt();

        CaldeRioLogger.logWarn("configTlv:" + strConfigTlv + "," + "\n emvTlv:" + strEmvTlv);
        ArrayList<TlvData> tlvConfig = TlvUtils.parseTlvList(DataType.CONFIGURATION_DATA, BytesUtils.hexToBytes(strConfigTlv, BytesUtils.Padding.PADDING_RIGHT));
        ArrayList<TlvData> tlvEmv = TlvUtils.parseTlvList(DataType.TRANSACTION_DATA, BytesUtils.hexToBytes(strEmvTlv, BytesUtils.Padding.PADDING_RIGHT));

        ArrayList<TlvData> result = null;

        FutureTask<ArrayList<TlvData>> futureTask = new FutureTask<ArrayList<TlvData>>(new Callable<ArrayList<TlvData>>() {
            @Override
            public ArrayList<TlvData> call() {
                return callback.onSetParam(prompts, tlvConfig, tlvEmv, timeout);
            }
        });
        CommandSender.updateTimeout(timeout);
        new Thread(futureTask).start();

        try {
            // Uses the same wait as handleWaitCmd: timeout plus one second, with cancellation and
            // a null result on any failure.
            result = futureTask.get(timeout + 1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            CaldeRioLogger.logException(e);
            futureTask.cancel(true);
        }

        ParamResult paramResult = new ParamResult();
        StringBuilder sb = new StringBuilder("");
        // A null result, an empty list and a failed wait all produce empty content rather than an
        // error reply.
        if (result != null && result.size() > 0) {
            for (TlvData tlv : result) {
                sb.append(TlvUtils.formatTlv(tlv));
            }
            paramResult.setContent(sb.toString());
        } else {
            paramResult.setContent("");
        }

        Envelope envelope = new Envelope<ParamResult>();
        envelope.setAction("setParamByClient");
        envelope.setPayload(paramResult);

        String setParamRsp = JsonHelper.toJson(envelope);
        CaldeRioLogger.logInfo("setParamRsp" + setParamRsp);
        return setParamRsp.getBytes();
    }

    /**
     * Returns an empty array when no reply is due or when selectApp ends without a choice; it
     * never returns null.
     */
    public static byte[] handleRequest(
            PosCallback callback,
            byte[] data
    ) {
        String strData = new String(data);
        JsonParser jsonParser = new JsonParser();
        // Malformed JSON makes the Gson parser throw, and a top-level value that is not an object
        // makes getAsJsonObject throw IllegalStateException; neither is caught here.
        JsonElement element = jsonParser.parse(strData);
        JsonObject jsonObject = element.getAsJsonObject();

        // currentStatus is required; a missing key throws NullPointerException.
        String currentStatus = jsonObject.get("currentStatus").getAsString();
        String prompts;
        // prompts is optional. When get returns null, the callbacks receive an empty string.
        if (jsonObject.get("prompts") == null) {
            prompts = "";
        } else {
            prompts = jsonObject.get("prompts").getAsString();
        }
        // jsonData is required and must be a JSON object.
        JsonObject realData = jsonObject.get("jsonData").getAsJsonObject();

        switch (currentStatus) {
            case "readCardStatus":
                final int status = realData.get("status").getAsInt();
                int detectType = realData.get("detectType").getAsInt();

                callback.onReadCard(prompts, detectType, status);

                CaldeRioLogger.logWarn("callback onReadCard");
                break;
            case "enterPin":
                // pinLen is optional and defaults to 0, while pinStatus is required.
                int pinLen = realData.get("pinLen") == null ? 0 : realData.get("pinLen").getAsInt();
                String pinStatus = realData.get("pinStatus").getAsString();
                callback.onEnterPin(prompts, pinLen, pinStatus);
                break;
            case "waitCmd":
                return handleWaitCmd(callback, realData);
            case "searchMode":

                int currentSearchMode = realData.get("curSearchMode").getAsInt();
                callback.onReportSearchMode(prompts, currentSearchMode);

                CaldeRioLogger.logWarn("callback onReportSearchMode");
                break;
            case "selectApp":
                final int time = realData.get("timeout").getAsInt();
                final JsonArray jsonArray = realData.getAsJsonArray("appList");
                CaldeRioLogger.logDebug("selectApp timeout:" + time);
                CaldeRioLogger.logDebug("selectApp jsonArray:" + jsonArray);
                final List<String> appLists = new ArrayList<>();
                // A missing appList leaves the list empty, and then the callback receives null
                // instead of an empty list.
                if (jsonArray != null) {
                    for (JsonElement value : jsonArray) {
                        JsonObject json = (JsonObject) value;
                        appLists.add(json.get("appLabel").getAsString());
                    }
                }
                CaldeRioLogger.logWarn("callback onSelectApp" + ",appLists.size()=" + appLists.size());
                final String prompt = prompts;
                SelectedApp selectedApp = null;

                FutureTask<SelectedApp> futureTask = new FutureTask<SelectedApp>(new Callable<SelectedApp>() {
                    @Override
                    public SelectedApp call() {
                        if (!appLists.isEmpty()) {
                            SelectedApp appName = callback.onSelectApp(prompt, time, appLists);
                            // The CommandSender timeout is updated only when there were apps to
                            // choose from, and only after the callback returns.
                            CommandSender.updateTimeout(time);
                            return appName;
                        } else {
                            return callback.onSelectApp(prompt, time, null);
                        }
                    }
                });
                new Thread(futureTask).start();
                try {
                    // Waits time plus one seconds, so 15 gives 16, and cancels the task on
                    // failure.
                    selectedApp = futureTask.get(time + 1, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    CaldeRioLogger.logException(e);
                    futureTask.cancel(true);
                }
                // No selection, a failed wait or the appName NO_APP all answer with an empty
                // array, the same reply as a status that needs none.
                if (selectedApp == null || "NO_APP".equals(selectedApp.getAppName())) {
                    CaldeRioLogger.logWarn("return report select app byte 0");
                    return new byte[0];
                } else {
                    // Serializes the SelectedApp as the callback returned it; a null appName is
                    // written as JSON null.
                    Envelope envelope = new Envelope<SelectedApp>();
                    envelope.setAction("selectApp");
                    envelope.setPayload(selectedApp);

                    String report = JsonHelper.toJson(envelope);
                    CaldeRioLogger.logDebug("report Response:" + report);
                    CaldeRioLogger.logWarn("return report select app rsp");

                    return report.getBytes();
                }
            case "setParamByClient":
                return handleSetParam(callback, prompts, realData);
            default:
                break;
        }

        CaldeRioLogger.logWarn("return report byte 0");
        return new byte[0];
    }
}
