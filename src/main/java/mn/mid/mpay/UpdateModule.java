/*
 * Asks an external activity to check for an app update and hands its answer to JavaScript under
 * the name Update. checkUpdate keeps the promise and launches the activity with request code 300.
 * onActivityResult arrives because the constructor registers the module as an activity listener.
 * It resolves on result code 200 with the returned result extra and rejects on other codes.
 */
package mn.mid.mpay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class UpdateModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  final ReactApplicationContext reactApplicationContext;
  /**
   * Only the latest checkUpdate promise is kept, so a result for request 300 settles whichever
   * promise is stored.
   */
  Promise promise;

  public UpdateModule(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    this.reactApplicationContext = reactApplicationContext;
    reactApplicationContext.addActivityEventListener(this);
  }

  @ReactMethod
  public void checkUpdate(String appId, String version, final Promise promise) {
    this.promise = promise;
    Intent intent = new Intent();
    intent.setAction("mn.mid.edc.ACTION_UPDATE");
    intent.setClassName("", "mn.mid.pay.AppUpdateActivity");
    intent.setFlags(0);
    intent.putExtra("appId", appId);
    intent.putExtra("version", version);
    Activity activity = reactApplicationContext.getCurrentActivity();
    if (activity == null) {
      promise.reject("300", "no activity");
      return;
    }
    try {
      activity.startActivityForResult(intent,300);
    } catch (ActivityNotFoundException e) {
      promise.reject(e);
    }
  }

  @Override
  public String getName() {
    return "Update";
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if(requestCode==300 && resultCode == 200) {
      WritableMap map = Arguments.createMap();
      map.putString("result",data.getExtras().getString("result"));
      promise.resolve(map);
    } else if (requestCode == 300) {
      promise.reject(String.valueOf(resultCode), "update result " + resultCode);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {

  }
}
