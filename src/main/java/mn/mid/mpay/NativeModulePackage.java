/*
 * Registers four native modules with React Native, each constructed with the context passed in,
 * and exports no view managers.
 */
package mn.mid.mpay;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeModulePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(
      ReactApplicationContext reactContext) {
    // Each call builds a new list and new module instances bound to this context.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new PosModule(reactContext));
    modules.add(new BluetoothModule(reactContext));
    modules.add(new AesCryptoModule(reactContext));
    modules.add(new UpdateModule(reactContext));

    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    return Collections.emptyList();
  }

}
