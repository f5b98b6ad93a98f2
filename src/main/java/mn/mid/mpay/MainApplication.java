package mn.mid.mpay;

import android.app.Application;
import android.content.Context;

import com.facebook.soloader.SoLoader;
import com.facebook.v1.g_2;
import com.facebook.v1.p;
import com.facebook.v1.r;
import com.facebook.v1.u;
import com.facebook.v1.v;
import com.microsoft.codepush.react.CodePush;

import java.util.List;

public class MainApplication extends Application implements p {
  private final u mReactNativeHost =
      new u(this) {
        @Override
        public boolean l() {
          return false;
        }

        @Override
        protected List<v> h() {
          List<v> packages = new g_2(this).c();
          packages.add(new NativeModulePackage());
          return packages;
        }

        @Override
        protected String f() {
          return "index";
        }


        /**
         * Bundle file location provided by CodePush.
         */
        @Override
        protected String d() {
          return CodePush.getJSBundleFile();
        }
      };

  @Override
  public u a() {
    return mReactNativeHost;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
      b.p.a_2.l(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, false);
    initializeFlipper(this, this.a().i());
  }

  private static void initializeFlipper(
      Context context, r reactInstanceManager) {
  }
}
