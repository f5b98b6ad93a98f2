package mn.mid.mpay;

import com.facebook.v1.m_2;

public class MainActivity extends m_2 {

  /**
   * Returns the name of the main component.
   */
  @Override
  protected String O() {
    return "minupay2";
  }
}
