package cse.common.util;

public final class ParameterUtil {

  private ParameterUtil() {
  }

  /**
   * Joins the parts' strings with the separator, leaving it out after a part that already ends
   * with it: combine("/", "/a/", "b", "c") gives "/a/b/c".
   */
  public static String combine(String separator, Object... parts) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0 && !sb.toString().endsWith(separator)) {
        sb.append(separator);
      }
      sb.append(parts[i]);
    }
    return sb.toString();
  }
}
