/*
 * Launches the React Native screen, which renders the JavaScript component registered under the
 * name returned below.
 */
package mn.mid.mpay;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component.
   */
  @Override
  protected String getMainComponentName() {
    return "minupay2";
  }
}
