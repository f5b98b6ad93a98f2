// Stand-in for React Native's ReactContext (the React Native runtime can't run on the JVM): it holds the native
// modules by name, the current activity and its listeners, and the JavaScript modules that the
// JavaScript side registers; a JavaScript module that nobody registered drops its calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public synchronized <T> void registerJSModule(Class<T> moduleInterface, T module) {
        jsModules.put(moduleInterface, module);
    }

    public synchronized <T> T getJSModule(Class<T> moduleInterface) {
        Object module = jsModules.get(moduleInterface);
        if (module == null) {
            // An unregistered interface gets a proxy that returns null for every call; React
            // Native's getJSModule throws while no React instance is set up.
            module = Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                    new Class<?>[]{moduleInterface}, (proxy, method, args) -> null);
        }
        return moduleInterface.cast(module);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        // Only stores the activity; React Native also calls each LifecycleEventListener's
        // onHostResume.
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
