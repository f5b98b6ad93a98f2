// Stand-in for React Native's ReactInstanceManager (the React Native runtime can't run on the JVM):
// it turns the packages into native modules at once and passes the host activity's resume, pause
// and results on to the ReactContext. No JavaScript is loaded.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {

    private final ReactApplicationContext reactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages, String jsBundleFile,
                         String jsMainModuleName, boolean useDeveloperSupport) {
        Log.i("ReactNative", "bundle " + jsBundleFile + ", main module " + jsMainModuleName
                + ", developer support " + useDeveloperSupport);
        reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
        }
    }

    public ReactContext getCurrentReactContext() {
        // Never null here, while React Native's returns null until the context has been created in
        // the background.
        return reactContext;
    }

    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onHostPause() {
        reactContext.onHostResume(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
}
