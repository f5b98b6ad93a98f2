// Stand-in for React Native's ViewManager (the React Native runtime can't run on the JVM).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
