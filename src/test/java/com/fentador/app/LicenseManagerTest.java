/*
 * Builds LicenseManager with in-memory storage, a settable clock and a fake transport, then steers
 * each case by changing the test's fields between calls. The transport records every request in
 * sent and answers with the status held in answer, or fails as offline when answer is null, always
 * carrying JUNK_LEASE. Because that lease's signature can't verify, every path that reaches
 * verification ends in invalidLease, so the tests cover the checks before and around it.
 */
package com.fentador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Behind the licence check: no lease here verifies, as no key is made for it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
  // A key entry to look leases up by; nothing can sign for it.
  static final JSONObject KEY = json("{\"kid\":\"k1\",\"kty\":\"OKP\",\"crv\":\"Ed25519\",\"x\":\"" + "A".repeat(43) + "\"}");
  /**
   * The header names k1, which KEY lists, so this lease gets past the key lookup and fails only at
   * the signature.
   */
  static final String JUNK_LEASE = LicenseVerifierTest.token("{\"alg\":\"EdDSA\",\"typ\":\"JWT\",\"kid\":\"k1\"}");

  /**
   * read and write copy through toString, so the manager and the test never share one JSONObject.
   */
  JSONObject stored = new JSONObject();
  boolean readFails, writeFails;
  long seconds = 1_000_000, elapsed = 0;
  /**
   * An Integer rather than an int, so null can mean the network is down.
   */
  Integer answer;
  final List<JSONObject> sent = new ArrayList<>();

  static JSONObject json(String text) {
    try { return new JSONObject(text); } catch (Exception fail) { throw new AssertionError(fail); }
  }

  LicenseManager manager(JSONArray keys) throws Exception {
    // The issuer and product id match the iss and aud claims that LicenseVerifierTest.token puts
    // in every lease.
    JSONObject config = new JSONObject().put("issuer", "https://localhost:8443").put("product_id", "com.fentador.app")
        .put("keys", keys).put("activate_path", "/api/software/activate").put("refresh_path", "/api/software/refresh");
    return new LicenseManager(config, new LicenseManager.Storage() {
      public String fingerprint() { return "device-1"; }
      public JSONObject read() throws Exception {
        if (readFails) throw new IllegalStateException("unreadable");
        return new JSONObject(stored.toString());
      }
      public void write(JSONObject value) throws Exception {
        if (writeFails) throw new IllegalStateException("full");
        stored = new JSONObject(value.toString());
      }
    }, new LicenseManager.Clock() {
      public long seconds() { return seconds; }
      public long elapsed() { return elapsed; }
    }, (path, body, bearer) -> {
      // The request is recorded before the offline check, so failed calls are counted in sent too.
      sent.add(new JSONObject().put("path", path).put("body", body));
      if (answer == null) throw new java.io.IOException("offline");
      return new LicenseManager.Response(answer, new JSONObject().put("token", JUNK_LEASE));
    });
  }

  LicenseManager configured() throws Exception { return manager(new JSONArray().put(KEY)); }

  @Test public void statusWithoutKeysOrLeaseStaysInactive() throws Exception {
    JSONObject status = manager(new JSONArray()).status();
    assertEquals("notConfigured", status.getString("error"));
    assertFalse(status.getBoolean("active"));
    assertEquals("notActivated", configured().status().getString("error"));
    assertFalse(configured().isActive());
    readFails = true;
    assertEquals("activationStorage", configured().status().getString("error"));
    readFails = false;
    // The revoked flag wins over the lease: JUNK_LEASE would otherwise give invalidLease.
    stored.put("revoked", true).put("token", JUNK_LEASE);
    assertEquals("revoked", configured().status().getString("error"));
  }

  @Test public void clockRulesAndHighWaterMark() throws Exception {
    stored.put("token", JUNK_LEASE).put("high_water", seconds + 301);
    // The mark is 301 seconds ahead of the clock, one past the tolerance.
    assertEquals("clockChanged", configured().status().getString("error"));
    // Within the 300-second tolerance the stored mark is the anchor, and elapsed time moves it on.
    stored.put("high_water", seconds + 200);
    LicenseManager manager = configured();
    elapsed = 90_000;
    assertEquals("invalidLease", manager.status().getString("error"));
    // elapsed counts milliseconds: anchor 1_000_200 plus 90_000 / 1000 = 90 gives 1_000_290, and
    // the mark is saved even though the lease then fails.
    assertEquals(seconds + 290, stored.getLong("high_water"));
    // A permanent state skips the rollback check; a failed write of the mark is reported as storage.
    stored.put("perpetual", true).put("high_water", seconds + 1000);
    assertEquals("invalidLease", configured().status().getString("error"));
    // A mark of 0 lies behind the clock, so it must be raised and written, and the write fails.
    stored.put("high_water", 0);
    writeFails = true;
    assertEquals("activationStorage", configured().status().getString("error"));
  }

  @Test public void activateNormalizesPostsAndMapsAnswers() throws Exception {
    LicenseManager manager = configured();
    assertEquals("invalidCode", manager.activate("").getString("request_error"));
    assertEquals("invalidCode", manager.activate(" ab-c ").getString("request_error"));
    // Both codes are rejected locally: nothing reaches the transport.
    assertTrue(sent.isEmpty());
    // 401 means "reenterCode" and 403 a revocation only on renewal.
    int[] statuses = { 401, 403, 409, 429, 500 };
    String[] codes = { "invalidCode", "invalidCode", "deviceLimit", "rateLimited", "server" };
    for (int i = 0; i < statuses.length; i++) {
      answer = statuses[i];
      JSONObject result = manager.activate(" abcde fghjk-lmnpq rstuv wxyz2 ");
      assertEquals(codes[i], result.getString("request_error"));
      assertFalse(result.getBoolean("ok"));
    }
    // The first request of the loop shows the spaces trimmed and turned into dashes, the letters
    // uppercased, and the stored fingerprint attached.
    JSONObject request = sent.get(0);
    assertEquals("/api/software/activate", request.getString("path"));
    assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ2", request.getJSONObject("body").getString("activation_code"));
    assertEquals("device-1", request.getJSONObject("body").getString("device_fingerprint"));
    answer = 200;
    assertEquals("invalidLease", manager.activate("ABCDEFGH").getString("request_error"));
    answer = null;
    assertEquals("network", manager.activate("ABCDEFGH").getString("request_error"));
    // No failure, the 403 included, leaves a token or a revoked flag in storage.
    assertFalse(stored.has("token"));
    assertFalse(stored.has("revoked"));
  }

  @Test public void normalizeRegroupsOnlyWholeCodes() {
    assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ2", LicenseManager.normalizeCode("abcdefghjklmnpqrstuvwxyz2"));
    // O and 0 are outside the code alphabet, and 24 characters are too few: sent trimmed, as typed.
    assertEquals("abcde-fghjk-lmnpq-rstuv-wxyzO", LicenseManager.normalizeCode(" abcde-fghjk-lmnpq-rstuv-wxyzO "));
    assertEquals("", LicenseManager.normalizeCode(null));
  }

  @Test public void refreshNeedsAVerifiedLease() throws Exception {
    // With nothing stored there is no lease to renew.
    assertEquals("notActivated", configured().refresh().getString("request_error"));
    stored.put("token", JUNK_LEASE).put("device_token", "t".repeat(40));
    answer = 200;
    // The stored lease fails local verification before any request, even though answer is 200.
    assertEquals("invalidLease", configured().refresh().getString("request_error"));
    assertTrue(sent.isEmpty());
  }
}
