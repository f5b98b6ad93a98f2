// Stand-in for React Native's ReactActivity (the React Native runtime can't run on the JVM): it
// makes itself the current activity of the app's ReactInstanceManager and hands activity results
// to it. No JavaScript component is rendered.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("ReactNative", "running " + getMainComponentName());
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
    }
}
