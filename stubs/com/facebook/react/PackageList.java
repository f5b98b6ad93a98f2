// Stand-in for React Native's autolinked PackageList (the React Native runtime can't run on the
// JVM): no third-party package is linked here, so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // React Native's generated PackageList also returns MainReactPackage; this one returns
        // none.
        return new ArrayList<>();
    }
}
