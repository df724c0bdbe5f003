/*
 * Lets the app be driven by hand from the build: a JUnit entry point under Robolectric starts the
 * activity without a device, prints its status, and reuses MainActivityTest.tap to wait for the
 * background answer.
 */
package com.fentador.app;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts MainActivity in Robolectric and prints its status. With -Dcode it types the
 * code and taps Activate, with -Drefresh=true it taps Refresh, e.g.
 * mvn -q test -Dtest=Launcher -Dcode=ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ2
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test public void start() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    System.out.println("Status: " + activity.<TextView>findViewById(R.id.status).getText());
    String code = System.getProperty("code");
    // A code takes precedence, so -Drefresh is ignored whenever -Dcode is set.
    if (code != null) {
      activity.<TextView>findViewById(R.id.code).setText(code);
      System.out.println("Activate: " + MainActivityTest.tap(activity, R.id.activate));
    } else if (Boolean.getBoolean("refresh")) {
      System.out.println("Refresh: " + MainActivityTest.tap(activity, R.id.refresh));
    }
  }
}
