/*
 * Shows the licence status when the screen opens and sends an activation or a refresh from two
 * buttons. Both buttons go through request, which calls the shared LicenseManager on a new thread
 * and posts the JSON result, or the text of any exception, back to the status view on the UI
 * thread.
 */
package com.fentador.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  private TextView status;
  private EditText code;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.activity_main);
    status = findViewById(R.id.status);
    code = findViewById(R.id.code);
    // The flag picks the call in request: true activates with the typed code, false refreshes.
    findViewById(R.id.activate).setOnClickListener(view -> request(true));
    findViewById(R.id.refresh).setOnClickListener(view -> request(false));
    // A config or storage failure is shown; shared() is tried again on the next tap.
    try { status.setText(LicenseManager.shared(this).status().toString()); }
    catch (Exception fail) { status.setText(fail.toString()); }
  }

  /** The request runs off the main thread, which Android keeps free of network calls. */
  private void request(final boolean activate) {
    // The text is read here, on the main thread, before the worker starts, because views may only
    // be touched on the main thread.
    final String typed = code.getText().toString();
    new Thread(() -> {
      String shown;
      try {
        LicenseManager manager = LicenseManager.shared(this);
        JSONObject result = activate ? manager.activate(typed) : manager.refresh();
        shown = result.toString();
      } catch (Exception fail) { shown = fail.toString(); }
      // The lambda below can only capture an effectively final local, and shown is assigned on two
      // paths, so it is copied first.
      final String text = shown;
      runOnUiThread(() -> status.setText(text));
    }).start();
  }
}
