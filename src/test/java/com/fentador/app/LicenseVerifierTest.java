/*
 * Checks LicenseVerifier's rejection codes on hand-built leases, plus its fingerprint hash and
 * permanence rule. token joins a base64url header, fixed claims and a signature into a three-part
 * string, and rejects asserts that verify throws Rejected with the expected code, using the token
 * as the failure message.
 */
package com.fentador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rejections only: no Ed25519 key is made, so no lease here verifies. */
@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {
  static String encode(byte[] bytes) {
    // Base64url without padding or line breaks, the form of JWT segments; LicenseManagerTest and
    // UpdateVerifierTest reuse it.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  static String encode(String text) { return encode(text.getBytes(StandardCharsets.UTF_8)); }

  /** A lease with the given header, plausible claims and a 64-byte signature that can't match. */
  static String token(String header) {
    return encode(header) + "." + encode("{\"iss\":\"https://localhost:8443\",\"aud\":\"com.fentador.app\"}") + "."
        + encode(new byte[64]);
  }

  static void rejects(LicenseVerifier verifier, String token, String code) {
    try {
      // The time matches LicenseManagerTest's clock and the device its fingerprint.
      verifier.verify(token, "device-1", 1_000_000, true);
      fail("accepted " + token);
    } catch (LicenseVerifier.Rejected rejected) { assertEquals(token, code, rejected.code); }
  }

  @Test public void fingerprintHashIsUnpaddedUrlSafeSha256() throws Exception {
    // A 32-byte SHA-256 digest in unpadded base64url is 43 characters.
    assertEquals("ungWv48Bz-pBQUDeXa4iI7ADYaOWF3qctBD_YfIAFa0", LicenseVerifier.fingerprintHash("abc"));
  }

  @Test public void verifyRejectsMalformedForeignAndUnsignedLeases() throws Exception {
    JSONArray keys = new JSONArray().put(LicenseManagerTest.KEY)
        .put(new JSONObject().put("kid", "rsa").put("kty", "RSA").put("x", "AAAA"));
    LicenseVerifier verifier = new LicenseVerifier("https://localhost:8443", "com.fentador.app", keys);
    String good = "{\"alg\":\"EdDSA\",\"typ\":\"JWT\",\"kid\":\"k1\"}";
    rejects(verifier, null, "invalidLease");
    // Two parts instead of three.
    rejects(verifier, "a.b", "invalidLease");
    // A trailing padding character makes the signature segment invalid.
    rejects(verifier, token(good) + "=", "invalidLease");
    rejects(verifier, token("{\"alg\":\"none\",\"typ\":\"JWT\",\"kid\":\"k1\"}"), "invalidLease");
    // A jku header is refused even with the right algorithm and key id.
    rejects(verifier, token("{\"alg\":\"EdDSA\",\"typ\":\"JWT\",\"kid\":\"k1\",\"jku\":\"https://x\"}"), "invalidLease");
    rejects(verifier, token("{\"alg\":\"EdDSA\",\"typ\":\"JWT\",\"kid\":\"k2\"}"), "unknownKey");
    rejects(verifier, token("{\"alg\":\"EdDSA\",\"typ\":\"JWT\",\"kid\":\"rsa\"}"), "unknownKey");
    rejects(verifier, token(good), "invalidLease");
    // One character over 16384, so the length alone rejects it.
    rejects(verifier, "a".repeat(16385), "invalidLease");
  }

  @Test public void permanentNeedsEveryCondition() throws Exception {
    String permanent = "{\"exp\":null,\"perpetual\":true,\"offline_policy\":\"until_next_online\",\"entitlements\":[\"base\"]}";
    // The test expects all four: exp present and null, perpetual the boolean true, offline_policy
    // until_next_online, and entitlements exactly base.
    assertTrue(LicenseVerifier.isPermanent(new JSONObject(permanent)));
    assertFalse(LicenseVerifier.isPermanent(new JSONObject(permanent).put("exp", 2_000_000_000L)));
    assertFalse(LicenseVerifier.isPermanent(new JSONObject(permanent).put("perpetual", "true")));
    assertFalse(LicenseVerifier.isPermanent(new JSONObject(permanent).put("offline_policy", "online")));
    assertFalse(LicenseVerifier.isPermanent(new JSONObject(permanent).put("entitlements", new JSONArray().put("base").put("pro"))));
    // exp missing counts differently from exp null.
    assertFalse(LicenseVerifier.isPermanent(new JSONObject(permanent.replace("\"exp\":null,", ""))));
  }
}
