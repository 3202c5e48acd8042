package cse.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SysCipherUtils {

  private SysCipherUtils() {
  }

  /**
   * Decrypts the base64 of a 16-byte IV followed by AES-128-CBC (PKCS5) ciphertext under the common
   * key: 16 bytes given in hex by the system property cse.common.key or else the variable
   * CSE_COMMON_KEY.
   */
  public static char[] decryptByCommonKey(char[] encrypted) {
    String key = System.getProperty("cse.common.key", System.getenv("CSE_COMMON_KEY"));
    if (key == null) {
      throw new IllegalStateException("no common key: set cse.common.key or CSE_COMMON_KEY");
    }
    byte[] data = Base64.getDecoder().decode(new String(encrypted));
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"),
          new IvParameterSpec(data, 0, 16));
      return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8).toCharArray();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("cannot decrypt with the common key", e);
    }
  }
}
