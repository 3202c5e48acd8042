/*
 * A static cache shared by every caller in the JVM. TOKENS maps a SHA-256 key to a token pair, and
 * get drops a pair once it finds it expired. FAILURES keeps the times of failed attempts per key,
 * and validate prunes them to the last five minutes before counting.
 */
package cse.common.auth;

import cse.common.token.TokenHelper;
import cse.common.token.TokenPair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Deque;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.util.StringUtils;

/**
 * Caches token pairs by key and counts failed attempts: a key with 5 failures within 5 minutes is
 * refused.
 */
public final class TokenPool {

  private static final int MAX_FAILURES = 5;

  private static final long FAILURE_WINDOW = 5 * 60 * 1000L;

  private static final Map<String, TokenPair> TOKENS = new ConcurrentHashMap<>();

  private static final Map<String, Deque<Long>> FAILURES = new ConcurrentHashMap<>();

  private TokenPool() {
  }

  /**
   * A missing or empty header maps to "", so all requests without a token share one failure count.
   */
  public static String getTokenKey(String xAuthToken) {
    return StringUtils.isEmpty(xAuthToken) ? "" : sha256(xAuthToken);
  }

  public static String getTokenKey(String remoteAddr, String ak, String shaAKSK, String project) {
    return sha256(String.join("|", remoteAddr, ak, shaAKSK, project));
  }

  private static String sha256(String data) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void put(String key, TokenPair tokenPair) {
    TOKENS.put(key, tokenPair);
  }

  /**
   * The cached pair, or null where none is cached or its token has expired.
   */
  public static TokenPair get(String key) {
    TokenPair tokenPair = TOKENS.get(key);
    if (tokenPair != null && TokenHelper.isTokenExpired(tokenPair.getToken())) {
      TOKENS.remove(key);
      return null;
    }
    return tokenPair;
  }

  public static void cacheInvalid(String key) {
    // This only appends; validate drops the old times later.
    FAILURES.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>()).addLast(System.currentTimeMillis());
  }

  public static void cacheInvalid(String remoteAddr, String ak, String shaAKSK, String project) {
    cacheInvalid(getTokenKey(remoteAddr, ak, shaAKSK, project));
  }

  public static void verifyErrorTime(String tokenKey) {
    cacheInvalid(tokenKey);
  }

  public static boolean validate(String key) {
    Deque<Long> failures = FAILURES.get(key);
    if (failures == null) {
      return true;
    }
    // Example: five failures within the last 300000 ms leave a size of 5, and 5 < 5 is false, so
    // the key is refused until one of them ages out.
    long since = System.currentTimeMillis() - FAILURE_WINDOW;
    failures.removeIf(time -> time < since);
    return failures.size() < MAX_FAILURES;
  }
}
