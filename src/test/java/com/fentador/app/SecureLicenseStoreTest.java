/*
 * Checks SecureLicenseStore against Robolectric's application preferences: state and fingerprint
 * saved by one instance are read back by a fresh one, and a corrupted state string makes read
 * throw.
 */
package com.fentador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureLicenseStoreTest {
  final Context app = RuntimeEnvironment.getApplication();

  @Test public void stateAndFingerprintOutliveTheInstance() throws Exception {
    SecureLicenseStore first = new SecureLicenseStore(app);
    // Robolectric gives each test a fresh application, so nothing is stored yet and read returns
    // the empty default.
    assertEquals("{}", first.read().toString());
    first.write(new JSONObject().put("token", "t").put("high_water", 5));
    // Called after the write, so the fingerprint is created here and must then persist.
    String fingerprint = first.fingerprint();
    SecureLicenseStore second = new SecureLicenseStore(app);
    assertEquals(fingerprint, second.fingerprint());
    assertEquals(5, second.read().getLong("high_water"));
  }

  @Test public void unreadableStateThrows() {
    // Writes unparseable JSON under the store's own file and key, bypassing its write method.
    app.getSharedPreferences("licence", Context.MODE_PRIVATE).edit().putString("state", "{broken").commit();
    assertThrows(Exception.class, () -> new SecureLicenseStore(app).read());
  }
}
