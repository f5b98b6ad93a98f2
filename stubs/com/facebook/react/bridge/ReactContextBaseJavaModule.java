// Stand-in for React Native's ReactContextBaseJavaModule (the React Native runtime can't run on the JVM).
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        // Returns whatever the constructor was given, null included; React Native's version
        // asserts that the context is not null.
        return reactApplicationContext;
    }
}
