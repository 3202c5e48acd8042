package cse.common.token;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

public final class TokenHelper {

  private TokenHelper() {
  }

  /**
   * The plain token JSON that an X-Auth-Token carries as base64, or "" where it carries none.
   */
  public static String createToken(String xAuthToken) {
    try {
      String json = new String(Base64.getDecoder().decode(xAuthToken), StandardCharsets.UTF_8);
      return Token.createToken(json).getToken() == null ? "" : json;
    } catch (RuntimeException e) {
      return "";
    }
  }

  /**
   * A token without a readable expiry counts as expired.
   */
  public static boolean isTokenExpired(Token token) {
    try {
      return !Instant.parse(token.getToken().getExpiresAt()).isAfter(Instant.now());
    } catch (RuntimeException e) {
      return true;
    }
  }
}
