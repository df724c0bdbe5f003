/*
 * Checks a signed update envelope and returns its manifest only when the signature and every
 * checked field pass. verify parses the JSON envelope and decodes its payload and signature
 * through decode. It verifies SHA256withRSA over the raw payload bytes with the key given at
 * construction, then parses the payload and bounds its fields using number. Each rejection it
 * makes itself throws IllegalArgumentException("invalidUpdate"), while JSON or crypto errors
 * propagate as their own exceptions.
 */
package com.fentador.app;

import android.os.Build;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

public final class UpdateVerifier {
  public static final String ORIGIN = "https://app-releases.example";
  public static final long MAX_APK_BYTES = 25L * 1024L * 1024L;
  private final PublicKey publicKey;

  public UpdateVerifier(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public JSONObject verify(String body) throws Exception {
    if (body == null || body.length() > 64 * 1024) throw new IllegalArgumentException("invalidUpdate");
    JSONObject envelope = new JSONObject(body);
    if (!"RS256".equals(envelope.getString("algorithm"))) throw new IllegalArgumentException("invalidUpdate");
    byte[] payload = decode(envelope.getString("payload"));
    byte[] signature = decode(envelope.getString("signature"));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey);
    verifier.update(payload);
    // The signature is checked before the payload is parsed, so JSON parsing only ever sees signed
    // bytes.
    if (!verifier.verify(signature)) throw new IllegalArgumentException("invalidUpdate");
    JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    // versionName accepts forms such as 1.2.3 or 1.2.3-beta.1, and minSdk must be at least Android
    // O.
    if (number(manifest, "schemaVersion") != 1 || !"com.fentador.app".equals(manifest.getString("applicationId")) || number(manifest, "versionCode") < 1 || number(manifest, "versionCode") > Integer.MAX_VALUE || !manifest.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?") || number(manifest, "minSdk") < Build.VERSION_CODES.O || number(manifest, "minSdk") > 1000) {
      throw new IllegalArgumentException("invalidUpdate");
    }
    long size = number(manifest, "size");
    // MAX_APK_BYTES is 25 MiB, i.e. 26214400 bytes, and sha256 must be 64 lowercase hex digits.
    if (size < 1 || size > MAX_APK_BYTES || !manifest.getString("sha256").matches("[a-f0-9]{64}")) throw new IllegalArgumentException("invalidUpdate");
    URI apk = new URI(manifest.getString("apkUrl"));
    // A port of -1 means none was written, and the raw path keeps percent escapes, so a path
    // containing %2F fails the pattern.
    if (!"https".equals(apk.getScheme()) || !"app-releases.example".equals(apk.getHost()) || apk.getPort() != -1 || apk.getUserInfo() != null || apk.getQuery() != null || apk.getFragment() != null || !apk.getRawPath().matches("/downloads/[A-Za-z0-9._-]+\\.apk")) throw new IllegalArgumentException("invalidUpdate");
    return manifest;
  }

  private static byte[] decode(String value) {
    // Padding '=' and the standard-alphabet '+' and '/' are rejected before decoding.
    if (!value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("invalidUpdate");
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static long number(JSONObject object, String name) throws Exception {
    Object value = object.get(name);
    // A JSON 3.0 passes as 3, 3.5 fails because 3.5 != 3, and the string "3" fails as a
    // non-Number.
    if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()) throw new IllegalArgumentException("invalidUpdate");
    return ((Number) value).longValue();
  }
}
