/*
 * Exposes a card transaction flow to JavaScript under the name Pos, driving the CaldeRioManager
 * SDK singleton. transact stores the amount and runs a TransactionTask in the background. The task
 * calls transPrepare to load the amount, date and time TLVs, starts the transaction, reads the
 * card type, then calls online to gather terminal data into a map. Progress steps reach JavaScript
 * as onMessage and onDismiss events, and a nonzero code from a checked SDK step rejects the
 * promise. The amount and the SDK handle are instance state shared between the bridge method and
 * the task.
 */
package mn.mid.mpay;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import app.callback.ByteTransformer;
import calderio.manager.CaldeRioManager;
import calderio.sdk.api.manager.ResponseCodes;
import app.model.DataType;
import app.model.TlvData;

import terminal.core.model.EmvCardInfo;
import terminal.core.model.MagCardInfo;
import terminal.core.model.TransDataTag;
import terminal.core.util.ByteUtil;
import terminal.core.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PosModule extends ReactContextBaseJavaModule {
  /**
   * Shared SDK handle obtained once per module from CaldeRioManager.getInstance; every read, write
   * and transaction call in this class goes through it.
   */
  CaldeRioManager caldeRioSdkManager;
  /**
   * Supplies the tag byte arrays passed to the SDK's reads and TLV writes.
   */
  TransDataTag transDataTag;

  /**
   * Set by transact before the task starts, then read on the background thread by transPrepare and
   * by the first branch of online.
   */
  String amount;
  private String dateAndTime;


  public PosModule(ReactApplicationContext reactContext) {
    super(reactContext);
    caldeRioSdkManager = CaldeRioManager.getInstance(reactContext);
    transDataTag = new TransDataTag();
  }

  @Override
  public String getName() {
    return "Pos";
  }

  @ReactMethod
  public void isConnected(final Promise promise) {
    // Resolves at once with whatever the SDK reports; this method never rejects.
    promise.resolve(caldeRioSdkManager.isConnected());
  }

  @SuppressLint("HardwareIds")
  private WritableMap online(String type) {
    WritableMap map = Arguments.createMap();
    int dataResult;

    ByteArrayOutputStream phoneImei = new ByteArrayOutputStream();
    ByteArrayOutputStream posId = new ByteArrayOutputStream();
    ByteArrayOutputStream terminalData = new ByteArrayOutputStream();
    // Both streams are filled before the branch so the first two paths can use them. Each
    // configuration hex string below drops its first 10 hex characters, that is, the first five
    // bytes of the response.
    caldeRioSdkManager.getData(DataType.CONFIGURATION_DATA, transDataTag.encryptedDataTag(), phoneImei);
    caldeRioSdkManager.getData(DataType.CONFIGURATION_DATA, transDataTag.ksnTag(), posId);
    if (type.equals("")) {
      MagCardInfo transactionInfo = new MagCardInfo();
      caldeRioSdkManager.getData(DataType.CONFIGURATION_DATA, transDataTag.trackDataTag(), terminalData);

      transactionInfo.setPhoneImei(StreamUtil.toHex(phoneImei).substring(10));
      transactionInfo.setPosId(StreamUtil.toHex(posId).substring(10));
      transactionInfo.setTerminalSerial(terminalSerial());
      // substring throws StringIndexOutOfBoundsException when a response is shorter than five
      // bytes. The catch turns that into a null result, which the task reports as a rejection.
      try {
        transactionInfo.setTerminalData(StreamUtil.toHex(terminalData).substring(10));
        transactionInfo.setKsn(StreamUtil.toHex(posId).substring(10));
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      transactionInfo.setAmount(amount.replaceAll("", ""));

      // write to map
      map.putString("type", "");
      map.putString("phoneImei", transactionInfo.getPhoneImei());
      map.putString("posId", transactionInfo.getPosId());
      map.putString("", transactionInfo.getTerminalData());
      map.putString("", transactionInfo.getKsn());
      map.putString("pinBlock", transactionInfo.getPinBlock());
      map.putString("track2", transactionInfo.getTrack2());
      map.putString("amount", transactionInfo.getAmount());
    } else if (type.equals("EMV-online")) {
      Log.i("pos module", "emv online here");
      EmvCardInfo emvInfo = new EmvCardInfo();
      ByteArrayOutputStream emvDataOnline = new ByteArrayOutputStream();

      emvInfo.setTerminalSerial(terminalSerial());
      emvInfo.setPhoneImei(StreamUtil.toHex(phoneImei).substring(10));
      emvInfo.setPosId(StreamUtil.toHex(posId).substring(10));
      emvInfo.setBatchKsn(StreamUtil.toHex(posId).substring(10));
      // batchData
      byte[] batchTags = transDataTag.batchDataTags();
      // Reads all batch tags in one TRANSACTION_DATA call, and only a zero result produces a map.
      dataResult = caldeRioSdkManager.getData(DataType.TRANSACTION_DATA, batchTags, emvDataOnline);

      Log.i("pos module", dataResult + "data get all");

      if (dataResult == 0) {
        try {
          // Only the first four hex characters (two bytes) are dropped here, unlike the five-byte
          // cut used for configuration reads.
          emvInfo.setBatchData(StreamUtil.toHex(emvDataOnline).substring(4));
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
        map.putString("type", "");
        map.putString("phoneImei", emvInfo.getPhoneImei());
        map.putString("posId", emvInfo.getPosId());
        map.putString("batchData", emvInfo.getBatchData());
        map.putString("", emvInfo.getKsn());
        map.putString("batchKsn", emvInfo.getBatchKsn());
        map.putString("pinBlock", emvInfo.getPinBlock());
        map.putString("encryptionMode", "ONLINE");
      } else {
        return null;
      }
    } else if (type.equals("EMV-offline")) {
      EmvCardInfo emvInfo = new EmvCardInfo();
      emvInfo.setTerminalSerial(terminalSerial());
      ByteArrayOutputStream emvData = new ByteArrayOutputStream();
      emvInfo.setPhoneImei("");
      emvInfo.setPosId("");
      //batchData
      byte[] batchTags = transDataTag.batchDataTags();
      dataResult = caldeRioSdkManager.getData(DataType.TRANSACTION_DATA, batchTags, emvData);
      byte[] resp = emvData.toByteArray();
      ByteArrayOutputStream forCardData = new ByteArrayOutputStream();
      // The offline path hex-encodes the SDK-encrypted copy of the batch bytes rather than the raw
      // read. Encryption runs before dataResult is checked.
      caldeRioSdkManager.encryptData(resp, forCardData);

      // The stream still holds the bytes read at the top of the method. Without reset, the new
      // read would be appended after them and substring(10) would return both.
      posId.reset();
      caldeRioSdkManager.getData(DataType.CONFIGURATION_DATA, transDataTag.ksnTag(), posId);
      emvInfo.setBatchKsn(StreamUtil.toHex(posId).substring(10));
      if (dataResult == 0) {
        try {
          emvInfo.setBatchData(StreamUtil.toHex(forCardData).substring(4));
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
        map.putString("type", "");
        map.putString("phoneImei", emvInfo.getPhoneImei());
        map.putString("posId", emvInfo.getPosId());
        map.putString("batchData", emvInfo.getBatchData());
        map.putString("", emvInfo.getKsn());
        map.putString("batchKsn", emvInfo.getBatchKsn());
        map.putString("pinBlock", emvInfo.getPinBlock());
        map.putString("encryptionMode", "OFFLINE");
      } else {
        return null;
      }
    }
    return map;
  }

  private void sendEvent(ReactApplicationContext reactContext, String eventName, WritableMap params) {
    // Emits to JavaScript through the device event emitter, where listeners subscribe by
    // eventName.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  /**
   * Reads a configuration value and decodes the serial from byte offset 5 onward. A nonzero SDK
   * code yields "unknown", and a response of four bytes or fewer, or a zero at index 4, yields
   * "Unknown terminal".
   */
  public String terminalSerial() {
    ByteArrayOutputStream responseData = new ByteArrayOutputStream();
    byte[] typeCode = {(byte) 0x01, (byte) 0x01};
    String serialNumber;
    if (caldeRioSdkManager.getData(DataType.CONFIGURATION_DATA, typeCode, responseData) != 0) {
      return "unknown";
    }
    if (responseData.toByteArray().length > 4 && responseData.toByteArray()[4] != 0x00) {
      // A specific two-byte marker at indices 4 and 5 skips decoding and returns a fixed value
      // instead.
      if (responseData.toByteArray()[4] == 0x01 && responseData.toByteArray()[5] == 0x23) {
        serialNumber = "";
      } else {
        serialNumber = ByteUtil.decodeString(responseData.toByteArray(), 5);
      }
    } else {
      return "Unknown terminal";
    }
    return serialNumber;
  }

  /**
   * Advances the KSN, writes configuration, then loads amount, type, optional data, mode, date and
   * time as TLVs in one setTlvData call. That call's code is returned, and doInBackground
   * continues only on zero.
   */
  public int transPrepare(String amount) {
    // The KSN moves forward before any data is written, so each prepare call advances it even if a
    // later step fails.
    caldeRioSdkManager.increaseKsn((byte) 0x01);
    //prepare data
    ArrayList<TlvData> transDataTlv = new ArrayList<TlvData>();
    // The amount field is fixed at six bytes and the converted bytes are right-aligned. A two-byte
    // value lands in indices 4 and 5 while indices 0 to 3 stay zero. More than six bytes makes
    // arraycopy throw IndexOutOfBoundsException.
    byte[] amountCoded = new byte[6];

    byte[] cost = ByteUtil.hexToBytes(amount.replaceAll("", ""));
    System.arraycopy(cost, 0, amountCoded, amountCoded.length - cost.length, cost.length);
    transDataTlv.add(new TlvData(transDataTag.amountTag(), amountCoded));
    transDataTlv.add(new TlvData(transDataTag.transTypeTag(), new byte[]{0x00}));
    transDataTlv.add(new TlvData(transDataTag.optionalDataTag(), new byte[]{}));

    ByteArrayOutputStream forCardData = new ByteArrayOutputStream();
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);

    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);
    caldeRioSdkManager.setData(DataType.CONFIGURATION_DATA, new byte[]{}, forCardData);


    transDataTlv.add(new TlvData(transDataTag.modeTag(), new byte[]{0x02}));

    // substring(2, 10) keeps yy-MM-dd, and dropping the dashes leaves the six digits yyMMdd.
    // substring(11) keeps HH:mm:ss, which becomes HHmmss. Each six-digit string goes through
    // hexToBytes to form its tag value.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    String currentDateAndTime = sdf.format(new Date(System.currentTimeMillis()));
    dateAndTime = currentDateAndTime;
    transDataTlv.add(new TlvData(transDataTag.transDateTag(), ByteUtil.hexToBytes(currentDateAndTime.substring(2, 10).replace("-", ""))));
    transDataTlv.add(new TlvData(transDataTag.transTimeTag(), ByteUtil.hexToBytes(currentDateAndTime.substring(11).replace(":", ""))));

    ByteArrayOutputStream responseData = new ByteArrayOutputStream();
    return caldeRioSdkManager.setTlvData(DataType.TRANSACTION_DATA, transDataTlv, responseData);
  }

  @SuppressLint("StaticFieldLeak")
  class TransactionTask extends AsyncTask<String, String, String> {
    Promise promise;
    /**
     * Starts as an empty map that online replaces with a map or null. If the transaction result
     * matches none of 02, 01 or 03, it stays empty and is still resolved.
     */
    WritableMap result = Arguments.createMap();

    public TransactionTask(final Promise promise) {
      this.promise = promise;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      int dataResult;

      // Transaction prepare=====================================================================================
      int prepareResult = transPrepare(amount);
      if (prepareResult != 0) {
        publishProgress(prepareResult + "",
            ResponseCodes.getMessage(prepareResult));
        return null;
      }

      // Prompts JavaScript for the card only after preparation succeeded.
      publishProgress("event", "card");

      // Query-Devices Apply-Config=====================================================================================
      ArrayList<TlvData> resultList = new ArrayList<>();
      List<byte[]> filters = new ArrayList<>();
      filters.add(new byte[]{});
      int queryResult = caldeRioSdkManager.getTlvData(DataType.CONFIGURATION_DATA, filters, resultList);
      if (queryResult != 0) {
        publishProgress(queryResult + "",
            ResponseCodes.getMessage(queryResult));
        return null;
      }

      // A non-empty first query result whose value has nonzero length and a nonzero first byte
      // selects startTransaction with a transformer, which returns an empty array for any input.
      // Otherwise the plain startTransaction overload runs.
      if (!resultList.isEmpty() && resultList.get(0).getValueLength() != 0x00 && resultList.get(0).getValue()[0] != 0x00) {
        int applyResult = caldeRioSdkManager.startTransaction(new ByteTransformer() {
          @Override
          public byte[] transform(byte[] data) {
            return new byte[0];
          }
        });
        if (applyResult != 0) {
          publishProgress(applyResult + "",
              ResponseCodes.getMessage(applyResult));
          return null;
        }
      } else {
        int errorCode = caldeRioSdkManager.startTransaction();
        if (errorCode != 0) {
          publishProgress(errorCode + "",
              ResponseCodes.getMessage(errorCode));
          return null;
        }
      }

      ByteArrayOutputStream cardTypeData = new ByteArrayOutputStream();
      // Exchange-Data Reading data card====================================================================================

      dataResult = caldeRioSdkManager.getData(DataType.CONFIGURATION_DATA, transDataTag.cardTypeTag(), cardTypeData);
      if (dataResult != 0) {
        publishProgress(dataResult + "",
            ResponseCodes.getMessage(dataResult));
        return null;
      }

      // The last byte of the card-type response picks the path. 0x01 or 0x02 go to the first
      // online branch, and anything else reads the transaction result.
      if (cardTypeData.toByteArray()[cardTypeData.size() - 1] == 0x01 || cardTypeData.toByteArray()[cardTypeData.size() - 1] == 0x02) {
        result = online("");
      } else {
        ByteArrayOutputStream transResultData = new ByteArrayOutputStream();
        byte[] resultTag = transDataTag.transResultTag();
        dataResult = caldeRioSdkManager.getData(DataType.CONFIGURATION_DATA, resultTag, transResultData);
        if (dataResult != 0) {
          publishProgress(dataResult + "",
              ResponseCodes.getMessage(dataResult));
          return null;
        }
        // With its first five bytes dropped, the result response must be exactly one byte. 02
        // leads to the online EMV map and 01 or 03 to the offline map, and both first dismiss the
        // JavaScript prompt.
        if (StreamUtil.toHex(transResultData).substring(10).equals("02")) {
          publishProgress("event", "type");
          result = online("EMV-online");
        } else if (StreamUtil.toHex(transResultData).substring(10).equals("01") || StreamUtil.toHex(transResultData).substring(10).equals("03")) {
          publishProgress("event", "type");
          result = online("EMV-offline");
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if(this.result != null) {
        this.promise.resolve(this.result);
        caldeRioSdkManager.completeTransaction();
      } else {
        this.promise.reject("11111","error");
      }
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
      // Dispatches on the first value: event pairs become JavaScript events, and any other pair is
      // an error code and message.
      if (values[0].equals("event")) {
        if (values[1].equals("card")) {
          WritableMap onMessage = Arguments.createMap();
          onMessage.putString("message", "Картаа уншуулна уу!");
          sendEvent(getReactApplicationContext(), "onMessage", onMessage);
        } else if (values[1].equals("type")) {
          WritableMap onDismiss = Arguments.createMap();
          sendEvent(getReactApplicationContext(), "onDismiss", onDismiss);
        }
      } else {
        this.promise.reject(values[0],values[1]);
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the promise
        // rejected here is not settled a second time.
        this.cancel(true);
      }
    }
  }

  @ReactMethod
  public void transact(String amount, final Promise promise) {
    this.amount = amount;
    TransactionTask task = new TransactionTask(promise);
    task.execute();
  }
}
