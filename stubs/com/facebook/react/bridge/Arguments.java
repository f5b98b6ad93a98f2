// Stand-in for React Native's Arguments (the React Native runtime can't run on the JVM).
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        // React Native's createMap gives a WritableNativeMap.
        return new JavaOnlyMap();
    }
}
