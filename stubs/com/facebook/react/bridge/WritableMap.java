// Stand-in for React Native's WritableMap (the React Native runtime can't run on the JVM).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {

    void putString(String key, String value);

    String getString(String key);

    HashMap<String, Object> toHashMap();
}
