/*
 * Each getter looks up one fixed header name and returns its first value, or null when the header
 * is missing.
 */
package cse.common.https;

import io.vertx.core.MultiMap;

/**
 * Reads the caller's identity and environment from the request headers.
 */
public final class ContextUtil {

  private ContextUtil() {
  }

  public static String getDomain(MultiMap headers) {
    return headers.get("X-Domain-Name");
  }

  public static String getProjectName(MultiMap headers) {
    return headers.get("X-Project-Name");
  }

  public static String getProjectId(MultiMap headers) {
    return headers.get("X-Project-Id");
  }

  public static String getEnvironment(MultiMap headers) {
    return headers.get("X-Environment");
  }
}
