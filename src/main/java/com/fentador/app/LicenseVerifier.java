/*
 * Verifies three-part signed tokens (JWT with EdDSA) against Ed25519 public keys held as JWK
 * objects, then checks that the claims name the expected issuer, the product as audience, and a
 * SHA-256 hash of this device's fingerprint. Each failure surfaces as Rejected with a short code
 * that LicenseManager returns to its callers. isPermanent decides whether a claim set is a
 * non-expiring licence, which changes how expiry is checked.
 */
package com.fentador.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LicenseVerifier {
  /**
   * code is the error key that LicenseManager reports.
   */
  public static final class Rejected extends Exception {
    public final String code;
    Rejected(String code) { super(code); this.code = code; }
  }

  private final String issuer, product;
  private final JSONArray keys;

  public LicenseVerifier(String issuer, String product, JSONArray keys) {
    this.issuer = issuer;
    this.product = product;
    this.keys = keys;
  }

  public static byte[] decode(String value) throws Exception {
    // Only unpadded base64url characters are accepted; null or empty input is rejected as
    // invalidLease before decoding.
    if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new Rejected("invalidLease");
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * SHA-256 of the UTF-8 fingerprint encoded as unpadded base64url; verify compares it with the
   * device_hash claim.
   */
  public static String fingerprintHash(String fingerprint) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    return Base64.encodeToString(digest.digest(fingerprint.getBytes(StandardCharsets.UTF_8)),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Checks size, then shape, header, key, signature and finally claims, so claims are parsed only
   * after the signature holds. now matters only when requireCurrent is true. Any unexpected
   * exception, such as a missing field or malformed JSON, becomes invalidLease.
   */
  public JSONObject verify(String token, String fingerprint, long now, boolean requireCurrent) throws Rejected {
    try {
      if (token == null || token.length() > 16384) throw new Rejected("invalidLease");
      // Limit -1 keeps trailing empty segments, so "a.b." has three parts and then fails when the
      // empty signature is decoded.
      String[] parts = token.split("\\.", -1);
      if (parts.length != 3) throw new Rejected("invalidLease");
      JSONObject header = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
      // Headers that name other key sources or demand extensions are refused, so only the
      // configured keys are ever used.
      if (!"EdDSA".equals(header.optString("alg")) || !"JWT".equals(header.optString("typ")) ||
          header.has("crit") || header.has("jku") || header.has("jwk") || header.has("x5u")) throw new Rejected("invalidLease");
      String keyId = header.getString("kid");
      JSONObject jwk = null;
      for (int i = 0; i < keys.length(); i++) {
        JSONObject candidate = keys.getJSONObject(i);
        // The first key with a matching kid is used.
        if (keyId.equals(candidate.optString("kid"))) { jwk = candidate; break; }
      }
      if (jwk == null) throw new Rejected("unknownKey");
      if (!"OKP".equals(jwk.optString("kty")) || !"Ed25519".equals(jwk.optString("crv"))) throw new Rejected("unknownKey");
      byte[] rawKey = decode(jwk.getString("x"));
      byte[] signature = decode(parts[2]);
      // Ed25519 public keys are 32 bytes and signatures 64 bytes.
      if (rawKey.length != 32 || signature.length != 64) throw new Rejected("invalidLease");
      Ed25519Signer signer = new Ed25519Signer();
      signer.init(false, new Ed25519PublicKeyParameters(rawKey, 0));
      // The signed input is the header and payload segments exactly as received.
      byte[] signed = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
      signer.update(signed, 0, signed.length);
      if (!signer.verifySignature(signature)) throw new Rejected("invalidLease");
      JSONObject claims = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
      // An issuer, audience or device-hash mismatch is reported as wrongDevice.
      if (!issuer.equals(claims.getString("iss")) || !product.equals(claims.getString("aud")) ||
          !fingerprintHash(fingerprint).equals(claims.getString("device_hash"))) throw new Rejected("wrongDevice");
      for (String field : new String[] { "licence_id", "device_id", "sub", "jti" }) {
        if (claims.getString(field).isEmpty()) throw new Rejected("invalidLease");
      }
      long issued = number(claims, "iat");
      boolean perpetual = isPermanent(claims);
      // Permanent licences have a null exp and never expire.
      long expires = perpetual ? Long.MAX_VALUE : number(claims, "exp");
      if (issued <= 0 || expires <= issued) throw new Rejected("invalidLease");
      // With now 1000, an iat of 1121 is rejected as clockChanged and 1120 is accepted.
      if (requireCurrent && issued > now + 120) throw new Rejected("clockChanged");
      if (requireCurrent && expires <= now) throw new Rejected("expired");
      return claims;
    } catch (Rejected rejected) { throw rejected; }
    catch (Exception ignored) { throw new Rejected("invalidLease"); }
  }

  /**
   * Requires every condition together: exp present and null, perpetual exactly true,
   * offline_policy until_next_online, and entitlements exactly ["base"]. Otherwise verify demands
   * a numeric exp.
   */
  public static boolean isPermanent(JSONObject claims) {
    JSONArray entitlements = claims.optJSONArray("entitlements");
    return claims.has("exp") && claims.isNull("exp") && Boolean.TRUE.equals(
        claims.opt("perpetual")) && "until_next_online".equals(claims.optString("offline_policy")) &&
        entitlements != null && entitlements.length() == 1 && "base".equals(entitlements.optString(0));
  }

  private static long number(JSONObject claims, String field) throws Exception {
    // Only whole numbers pass: 1000 or 1000.0 is returned, while 1.5 or a string is rejected as
    // invalidLease.
    Object value = claims.get(field);
    if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue())
      return ((Number) value).longValue();
    throw new Rejected("invalidLease");
  }
}
