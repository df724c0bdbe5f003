/*
 * Signs update manifests with an RSA key pair and checks what UpdateVerifier accepts and rejects.
 * envelope wraps a payload as JSON with an algorithm label, the base64url payload and a base64url
 * signature over its UTF-8 bytes; manifest gives a baseline that verifies, and each rejection
 * changes one field or one part of the envelope. rejects accepts any exception whose message is
 * invalidUpdate.
 */
package com.fentador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update key is made here; the manifests are signed with it, as the release server would. */
@RunWith(RobolectricTestRunner.class)
public class UpdateVerifierTest {
  /**
   * Generated once for the class, since every test signs with the same pair the verifier is built
   * from.
   */
  static final KeyPair KEYS = keys();
  final UpdateVerifier verifier = new UpdateVerifier(KEYS.getPublic());

  static KeyPair keys() {
    try { return KeyPairGenerator.getInstance("RSA").generateKeyPair(); } catch (Exception fail) { throw new AssertionError(fail); }
  }

  static JSONObject manifest() throws Exception {
    // sha256 is 64 lowercase hex characters, "ab" 32 times.
    return new JSONObject().put("schemaVersion", 1).put("applicationId", "com.fentador.app").put("versionCode", 6)
        .put("versionName", "1.3.0").put("minSdk", 26).put("size", 1024).put("sha256", "ab".repeat(32))
        .put("apkUrl", "https://app-releases.example/downloads/fentador-1.3.0.apk");
  }

  static String envelope(String payload, String algorithm) throws Exception {
    // Always SHA256withRSA whatever the label, so the RS512 case below carries a valid signature
    // under a wrong label.
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KEYS.getPrivate());
    signer.update(payload.getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("algorithm", algorithm).put("payload", LicenseVerifierTest.encode(payload))
        .put("signature", LicenseVerifierTest.encode(signer.sign())).toString();
  }

  void rejects(String body) {
    try {
      verifier.verify(body);
      fail("accepted " + body);
    } catch (Exception rejected) { assertEquals(body, "invalidUpdate", rejected.getMessage()); }
  }

  @Test public void acceptsASignedManifest() throws Exception {
    JSONObject manifest = verifier.verify(envelope(manifest().toString(), "RS256"));
    assertEquals(6, manifest.getInt("versionCode"));
    assertEquals("https://app-releases.example/downloads/fentador-1.3.0.apk", manifest.getString("apkUrl"));
  }

  @Test public void rejectsForgedOrOutOfBoundsManifests() throws Exception {
    // 65537 characters, one over 64 KiB.
    rejects("x".repeat(64 * 1024 + 1));
    rejects(envelope(manifest().toString(), "RS512"));
    String signed = envelope(manifest().toString(), "RS256");
    // The payload now says versionCode 7 but keeps the signature made over versionCode 6.
    JSONObject tampered = new JSONObject(signed).put("payload", LicenseVerifierTest.encode(manifest().put("versionCode", 7).toString()));
    rejects(tampered.toString());
    // A padding character appended to an otherwise valid signature.
    rejects(new JSONObject(signed).put("signature", new JSONObject(signed).getString("signature") + "=").toString());
    rejects(envelope(manifest().put("applicationId", "com.other").toString(), "RS256"));
    // 1.5 is not a whole number.
    rejects(envelope(manifest().put("versionCode", 1.5).toString(), "RS256"));
    // A two-part version name, where 1.3.0 is accepted.
    rejects(envelope(manifest().put("versionName", "1.3").toString(), "RS256"));
    // 25 is below the baseline's 26.
    rejects(envelope(manifest().put("minSdk", 25).toString(), "RS256"));
    rejects(envelope(manifest().put("size", UpdateVerifier.MAX_APK_BYTES + 1).toString(), "RS256"));
    // Uppercase hex is rejected where the same digest in lowercase passes.
    rejects(envelope(manifest().put("sha256", "AB".repeat(32)).toString(), "RS256"));
    // Plain http, an explicit port, a query string, another host, and a path outside /downloads/
    // are each rejected.
    for (String url : new String[] { "http://app-releases.example/downloads/a.apk", "https://app-releases.example:8443/downloads/a.apk",
        "https://app-releases.example/downloads/a.apk?x=1", "https://evil.example/downloads/a.apk", "https://app-releases.example/a.apk" })
      rejects(envelope(manifest().put("apkUrl", url).toString(), "RS256"));
  }
}
