// Stand-in for CodePush, the client of an update server that can't be had here: no update was ever
// downloaded, so the bundle is the one shipped in the app's assets.
package com.microsoft.codepush.react;

public class CodePush {

    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
