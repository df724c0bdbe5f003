/*
 * Keeps this device's software licence lease. It loads its config from a bundled asset and
 * persisted state from storage, and answers status queries by verifying the stored signed token
 * against the device fingerprint and a clock that cannot run back past the recorded high-water
 * time. activate and refresh build a JSON request, send it through the Transport, and pass the
 * reply to handle. handle verifies the returned token, writes the new state and returns outcome,
 * which is the status object plus ok and request_error. state, error and the time anchors are
 * mutable fields shared between these methods and guarded by the instance lock.
 */
package com.fentador.app;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class LicenseManager {
  /**
   * Process-wide instance, created lazily by shared(Context) from the application context.
   */
  private static LicenseManager shared;
  private final JSONObject config;
  private final Storage store;
  private final Clock clock;
  private final Transport transport;
  private final LicenseVerifier verifier;
  /**
   * Persisted lease record holding token, device_token, high_water, last_refresh, perpetual and
   * revoked; it is replaced with a fresh copy rather than edited in place.
   */
  private JSONObject state;
  private String fingerprint;
  /**
   * A wall-clock second paired with the elapsed-realtime reading in milliseconds taken at the same
   * moment; effectiveNow advances anchorTime by the elapsed time, so setting the wall clock back
   * does not move effective time back.
   */
  private long anchorTime, anchorElapsed;
  /**
   * Error from construction, "activationStorage" when stored state could not be read; status
   * reports it in place of notActivated until a successful handle clears it.
   */
  private String error = "";

  /**
   * Synchronized so concurrent first callers build one instance; if construction throws, shared
   * stays null and the next call tries again.
   */
  public static synchronized LicenseManager shared(Context context) throws Exception {
    if (shared == null) shared = new LicenseManager(context.getApplicationContext());
    return shared;
  }

  public LicenseManager(Context context) throws Exception {
    // readText rejects a config asset larger than 65536 bytes.
    this(context, new JSONObject(readText(context.getAssets().open("licensing.json"), 65536)));
  }

  private LicenseManager(Context app, JSONObject config) throws Exception {
    this(config, adapt(new SecureLicenseStore(app)), new Clock() {
      public long seconds() { return System.currentTimeMillis() / 1000; }
      public long elapsed() { return SystemClock.elapsedRealtime(); }
    }, new HttpTransport(config.getString("origin")));
  }

  public interface Storage {
    String fingerprint() throws Exception;
    JSONObject read() throws Exception;
    void write(JSONObject value) throws Exception;
  }

  public interface Clock {
    long seconds();
    long elapsed();
  }

  public interface Transport {
    Response post(String path, JSONObject body, String bearerToken) throws Exception;
  }

  public static final class Response {
    public final int status;
    public final JSONObject body;
    public Response(int status, JSONObject body) { this.status = status; this.body = body; }
  }

  private static Storage adapt(final SecureLicenseStore wrapped) {
    return new Storage() {
      public String fingerprint() throws Exception { return wrapped.fingerprint(); }
      public JSONObject read() throws Exception { return wrapped.read(); }
      public void write(JSONObject value) throws Exception { wrapped.write(value); }
    };
  }

  /**
   * Reads config eagerly, so a missing issuer, product_id or keys entry throws here. A failed
   * storage read is tolerated: state becomes empty and error records it. The anchor starts at the
   * later of the current clock and the stored high_water, so a clock set back before launch still
   * starts from the persisted time.
   */
  LicenseManager(JSONObject config, Storage store, Clock clock, Transport transport) throws Exception {
    this.config = config;
    this.store = store;
    this.clock = clock;
    this.transport = transport;
    verifier = new LicenseVerifier(config.getString("issuer"), config.getString("product_id"),
        config.getJSONArray("keys"));
    fingerprint = store.fingerprint();
    try { state = store.read(); } catch (Exception fail) {
      state = new JSONObject(); error = "activationStorage";
    }
    anchorTime = Math.max(clock.seconds(), state.optLong("high_water", 0));
    anchorElapsed = clock.elapsed();
  }

  private long effectiveNow() {
    // Example: anchorTime 1000 with 5500 ms elapsed since the anchor gives 1000 + 5 = 1005, but a
    // clock reading of 2000 wins. The inner max ignores an elapsed reading lower than the anchor,
    // and integer division drops partial seconds.
    return Math.max(clock.seconds(), anchorTime + Math.max(0, clock.elapsed() - anchorElapsed) / 1000);
  }

  /**
   * Runs its checks in order: configured keys, revoked flag, token present, clock rollback, then
   * signature and expiry. Each failure returns early with active false and an error code, and
   * errors are caught so callers get an object.
   */
  public synchronized JSONObject status() {
    JSONObject out = new JSONObject();
    try {
      boolean configured = config.getJSONArray("keys").length() > 0;
      out.put("configured", configured).put("active", false).put("product", "Fentador");
      if (!configured) return out.put("error", "notConfigured");
      if (state.optBoolean("revoked")) return out.put("error", "revoked");
      String token = state.optString("token", "");
      if (token.isEmpty()) return out.put("error", error.isEmpty() ? "notActivated" : error);
      long high = state.optLong("high_water", 0);
      // For non-perpetual leases, a clock more than 300 s behind high_water counts as a rollback:
      // with high_water 10000, a clock of 9600 is rejected and 9800 passes.
      if (!state.optBoolean("perpetual") && clock.seconds() < high - 300) return out.put("error", "clockChanged");
      // Persist the monotonic high-water time so a clock rollback cannot extend the lease.
      if (effectiveNow() - high >= 60) {
        // The copy is written before it replaces state. A write happens only once effective time
        // is at least 60 s past high_water: 10059 against 10000 writes nothing, 10060 persists.
        JSONObject updated = new JSONObject(state.toString());
        updated.put("high_water", effectiveNow());
        store.write(updated);
        state = updated;
      }
      // Expiry is checked against effective time rather than the raw clock, so rolling the clock
      // back cannot make an expired lease current again.
      JSONObject v = verifier.verify(token, fingerprint, effectiveNow(), true);
      boolean perpetual = LicenseVerifier.isPermanent(v);
      // refresh_due is true once 86400 s have passed since last_refresh on the raw clock; with no
      // last_refresh it is compared with 0 and is true.
      return out.put("active", true).put("perpetual", perpetual).put("expires_at",
          perpetual ? JSONObject.NULL : v.getLong("exp"))
          .put("licence_id", v.getString("licence_id")).put("error", "")
          .put("refresh_due", clock.seconds() - state.optLong("last_refresh", 0) >= 86400);
    } catch (LicenseVerifier.Rejected rejected) {
      // Verifier codes such as expired or wrongDevice become the status error; active stays false
      // from the initial put.
      try { return out.put("error", rejected.code); } catch (Exception ignored) { return out; }
    } catch (Exception fail) {
      // Any other failure, including a failed high_water write, is reported as activationStorage.
      try { return out.put("active", false).put("error", "activationStorage"); } catch (Exception ignored) { return out; }
    }
  }

  public synchronized boolean isActive() { return status().optBoolean("active"); }

  /**
   * Not synchronized, so the network call runs without the lock and handle takes it to apply the
   * result; any exception, including missing config, is reported as network.
   */
  public JSONObject activate(String key) {
    try {
      String normalized = normalizeCode(key);
      // The bounds apply to the normalized form, so a 25-character code counts as 29 characters
      // once dashed.
      if (normalized.length() < 8 || normalized.length() > 100) return outcome("invalidCode", false);
      JSONObject body = new JSONObject().put("product_id", config.getString("product_id"))
          .put("activation_code", normalized).put("device_fingerprint", fingerprint)
          .put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).trim());
      return handle(transport.post(config.getString("activate_path"), body, null), false);
    } catch (Exception fail) { return outcome("network", false); }
  }

  static String normalizeCode(String value) {
    String raw = value == null ? "" : value.trim();
    String compact = raw.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    if (compact.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{25}"))
      return compact.substring(0, 5) + "-" + compact.substring(5, 10) + "-"
          + compact.substring(10, 15) + "-" + compact.substring(15, 20) + "-"
          + compact.substring(20, 25);
    return raw;
  }

  /**
   * Copies state under the lock and works on the copy, so the network request runs without holding
   * it.
   */
  public JSONObject refresh() {
    try {
      final JSONObject current;
      synchronized (this) { current = new JSONObject(state.toString()); }
      if (current.optString("token").isEmpty()) return outcome("notActivated", false);
      // Verified with now 0 and requireCurrent false, so an expired lease can still be renewed,
      // but it must still carry a valid signature for this device.
      JSONObject claims = verifier.verify(current.getString("token"), fingerprint, 0, false);
      JSONObject body = new JSONObject().put("product_id", config.getString("product_id"))
          .put("device_fingerprint", fingerprint).put("device_id", claims.getString("device_id"));
      if (LicenseVerifier.isPermanent(claims)) {
        // Permanent licences are validated with their current token instead of a device token.
        body.put("token", current.getString("token"));
        // Uses a fixed path, not one from config, and sends no bearer credential.
        return handle(transport.post("/api/software/validate", body, null), true);
      }
      // Non-permanent leases use the stored device_token as the bearer credential; without one the
      // user must enter the code again.
      if (current.optString("device_token").isEmpty()) return outcome("reenterCode", false);
      return handle(transport.post(config.getString("refresh_path"), body, current.getString("device_token")), true);
    } catch (LicenseVerifier.Rejected rejected) { return outcome(rejected.code, false); }
    catch (Exception fail) { return outcome("network", false); }
  }

  /**
   * renew is true for refresh and false for activation; it changes how error statuses map and lets
   * a stored device_token carry over.
   */
  private synchronized JSONObject handle(Response response, boolean renew) {
    try {
      if (response.status < 200 || response.status >= 300) {
        // Remember a revocation reported by the server during renewal.
        if (renew && (response.status == 403 || response.status == 404)) {
          JSONObject revoked = new JSONObject(state.toString()).put("revoked", true);
          state = revoked;
          store.write(revoked);
        }
        // Mapping: 401 during renewal gives reenterCode, 429 gives rateLimited, 409 gives
        // deviceLimit and 5xx gives server. Any other non-2xx status gives revoked on renewal and
        // invalidCode on activation, so a 403 on refresh is recorded and reported as revoked.
        return outcome(renew && response.status == 401 ? "reenterCode" :
          response.status == 429 ? "rateLimited" : response.status == 409 ? "deviceLimit" :
          response.status >= 500 ? "server" : renew ? "revoked" : "invalidCode", false);
      }
      // The new token must be current by the raw clock, as well as correctly signed and bound to
      // this device.
      JSONObject claims = verifier.verify(response.body.getString("token"), fingerprint, clock.seconds(), true);
      if (renew) {
        // The renewed lease must belong to the same device and licence.
        JSONObject previous = verifier.verify(state.getString("token"), fingerprint, 0, false);
        if (!previous.getString("device_id").equals(claims.getString("device_id")) ||
            !previous.getString("licence_id").equals(claims.getString("licence_id"))) {
          return outcome("invalidLease", false);
        }
      }
      boolean perpetual = LicenseVerifier.isPermanent(claims);
      // The server's device_token wins; renewal falls back to the stored one, and activation falls
      // back to "".
      String device = response.body.optString("device_token", renew ? state.optString("device_token", "") : "");
      // A non-perpetual lease needs a device_token of 32 to 100 URL-safe characters, the same
      // pattern HttpTransport requires of a bearer, unless the lease being renewed is stored as
      // perpetual.
      if (!perpetual && !device.matches("[A-Za-z0-9_-]{32,100}") && !(renew && state.optBoolean("perpetual"))) return outcome("invalidLease", false);
      // Built from scratch, so a previous revoked flag is cleared, and high_water restarts at the
      // current clock.
      JSONObject updated = new JSONObject().put("perpetual", perpetual)
          .put("device_token", device)
          .put("device_token_expires_at", response.body.optLong("device_token_expires_at",
            state.optLong("device_token_expires_at", 0)))
          .put("token", response.body.getString("token")).put("high_water", clock.seconds())
          .put("last_refresh", clock.seconds()).put("revoked", false);
      store.write(updated);
      state = updated; error = "";
      anchorTime = clock.seconds(); anchorElapsed = clock.elapsed();
      return outcome("", true);
    } catch (LicenseVerifier.Rejected rejected) { return outcome(rejected.code, false); }
    catch (Exception fail) { return outcome("activationStorage", false); }
  }

  /**
   * Every activate and refresh result is the full current status plus ok and request_error, which
   * is empty on success.
   */
  private synchronized JSONObject outcome(String code, boolean ok) {
    JSONObject status = status();
    try { return status.put("ok", ok).put("request_error", code); } catch (Exception ignored) { return status; }
  }

  /**
   * Throws before the buffer would pass max: with max 65536, 61440 buffered bytes plus a 4096-byte
   * chunk fit, and one byte more throws. The try-with-resources closes the stream it was given.
   */
  static String readText(InputStream in, int max) throws Exception {
    try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096]; int count;
      while ((count = source.read(buffer)) != -1) {
        if (out.size() + count > max) throw new IllegalStateException("Response too large");
        out.write(buffer, 0, count);
      }
      return out.toString("UTF-8");
    }
  }

  /**
   * Checks the origin once: it must be https with no user info, query or path; each request
   * appends its path to it.
   */
  private static final class HttpTransport implements Transport {
    private final String origin;
    HttpTransport(String origin) throws Exception {
      URL url = new URL(origin);
      if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null ||
          url.getQuery() != null || !url.getPath().isEmpty()) throw new IllegalArgumentException("HTTPS origin required");
      this.origin = origin;
    }
    public Response post(String path, JSONObject body, String bearer) throws Exception {
      // Only /api/ followed by letters, digits, "_", "/" or "-" is accepted, so a path cannot add
      // a query, host or scheme.
      if (!path.matches("/api/[a-zA-Z0-9_/-]+")) throw new IllegalArgumentException("Invalid path");
      HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
      try {
        if (bearer != null) {
          if (!bearer.matches("[A-Za-z0-9_-]{32,100}")) throw new IllegalArgumentException("Invalid credential");
          connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        // Redirects are not followed; a 3xx reply becomes an exception after its body is read.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
        int status = connection.getResponseCode();
        // A status of 400 or more reads the error stream; a null stream is treated as an empty
        // JSON object.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        JSONObject json;
        String text = stream == null ? "{}" : readText(stream, 65536);
        try { json = new JSONObject(text); } catch (Exception invalidJson) {
          // An unparseable body is tolerated only for 5xx, giving an empty object that handle maps
          // to server; otherwise the parse error propagates and callers report network.
          if (status < 500) throw invalidJson; json = new JSONObject();
        }
        if (status >= 300 && status < 400) throw new IllegalStateException("Redirect refused");
        return new Response(status, json);
      } finally { connection.disconnect(); }
    }
  }
}
