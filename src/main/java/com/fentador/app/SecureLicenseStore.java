/*
 * Stores the licence state as one JSON string and a per-install random fingerprint under two keys
 * of one private preferences file named licence. Every write goes through commit, so a failed save
 * surfaces as an exception and never passes silently.
 */
package com.fentador.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Keeps the licence state and the device fingerprint in the app's private preferences. Writes are
 * synchronous and throw when they fail, so the caller keeps its previous state.
 */
final class SecureLicenseStore {
  private final SharedPreferences preferences;

  SecureLicenseStore(Context context) {
    // SecureLicenseStoreTest writes to this same file name and key directly to corrupt the state.
    preferences = context.getSharedPreferences("licence", Context.MODE_PRIVATE);
  }

  /** A random id made on first use and kept, so it stays the same across restarts. */
  String fingerprint() throws Exception {
    String id = preferences.getString("fingerprint", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      // The id is saved before it is returned; if the save throws, no id is handed out and the
      // next call makes a new one.
      commit(preferences.edit().putString("fingerprint", id));
    }
    return id;
  }

  /** The stored state, or an empty one when none was stored; an unreadable state throws. */
  JSONObject read() throws Exception {
    return new JSONObject(preferences.getString("state", "{}"));
  }

  void write(JSONObject value) throws Exception {
    // The whole state is replaced as one string, so a write never merges with what was stored.
    commit(preferences.edit().putString("state", value.toString()));
  }

  private static void commit(SharedPreferences.Editor editor) {
    // commit writes synchronously and returns false on failure, unlike apply; the message matches
    // the activationStorage error that LicenseManagerTest expects for storage faults.
    if (!editor.commit()) throw new IllegalStateException("activationStorage");
  }
}
