/*
 * Success means a status from 200 through 299; redirects do not count.
 */
package cse.common.https;

public final class HttpUtil {

  private HttpUtil() {
  }

  public static boolean succeeded(int status) {
    return status >= 200 && status < 300;
  }
}
