// Stand-in for React Native's DeviceEventManagerModule (the React Native runtime can't run on the
// JVM): only the event emitter interface that the modules ask the ReactContext for.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
