/*
 * Computes hex HMAC-SHA256 over UTF-8 bytes; the 32-byte MAC gives 64 lowercase hex characters.
 * IAMClient uses it for the AK/SK signature, and the tests use it to make ShaAKSK values.
 */
package cse.common.sign;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignerUtils {

  private SignerUtils() {
  }

  /**
   * The hex HMAC-SHA256 of data under key.
   */
  public static String sha256Encode(String key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
