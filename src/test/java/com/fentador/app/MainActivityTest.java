/*
 * Runs MainActivity under Robolectric against the local HTTPS server from stubs, which answers
 * every request with 403. tap, also used by Launcher, clicks a button, waits for the status text
 * to change, and parses the new text as JSON.
 */
package com.fentador.app;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Taps the button and waits for the answer that the request thread posts to the status. */
  static JSONObject tap(MainActivity activity, int button) throws Exception {
    TextView status = activity.findViewById(R.id.status);
    String before = status.getText().toString();
    activity.findViewById(button).performClick();
    // Polls every 50 ms for at most 600 rounds, about 30 seconds; if the text never changes, the
    // old status is parsed and returned.
    for (int i = 0; i < 600 && before.equals(status.getText().toString()); i++) {
      Thread.sleep(50);
      // Robolectric runs tasks posted to the main looper only when the test idles it, so
      // runOnUiThread's update needs this.
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
    return new JSONObject(status.getText().toString());
  }

  @Test public void startsBehindTheLicenceCheckAndActivatesAgainstTheStandIn() throws Exception {
    // Port 8443 matches the localhost issuer the app uses.
    HttpsServer server = LicenceServer.start(8443);
    // The server is stopped in finally so the port is free again for the next run.
    try {
      MainActivity activity = Robolectric.setupActivity(MainActivity.class);
      TextView status = activity.findViewById(R.id.status);
      assertEquals("notConfigured", new JSONObject(status.getText().toString()).getString("error"));
      activity.<TextView>findViewById(R.id.code).setText("abcde fghjk lmnpq rstuv wxyz2");
      JSONObject answer = tap(activity, R.id.activate);
      // The 403 maps to invalidCode on activation, while the status part of the answer still
      // reports notConfigured.
      assertEquals("invalidCode", answer.getString("request_error"));
      assertEquals("notConfigured", answer.getString("error"));
    } finally { server.stop(0); }
  }
}
