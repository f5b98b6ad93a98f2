// Stand-in for SoLoader, part of the React Native stand-in: it would load React Native's native
// libraries, which can't run on the JVM, so there is nothing to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
    }
}
