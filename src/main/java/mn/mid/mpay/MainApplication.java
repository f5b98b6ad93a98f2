/*
 * Sets up the React Native runtime for the app process. The single ReactNativeHost loads the
 * autolinked package list plus NativeModulePackage. It takes the JavaScript bundle from CodePush,
 * keeps developer support off, and uses "index" as the entry module.
 */
package mn.mid.mpay;

import android.app.Application;
import android.content.Context;

import com.facebook.soloader.SoLoader;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.microsoft.codepush.react.CodePush;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // The autolinked list is extended rather than replaced, so both the linked packages and
          // NativeModulePackage are registered.
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new NativeModulePackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }


        /**
         * Bundle file location provided by CodePush.
         */
        @Override
        protected String getJSBundleFile() {
          return CodePush.getJSBundleFile();
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
      // MultiDex must be installed here, before any class from a secondary dex file is loaded.
      androidx.multidex.MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader must be initialized before React Native loads its native libraries.
    SoLoader.init(this, false);
    initializeFlipper(this, this.getReactNativeHost().getReactInstanceManager());
  }

  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
