/*
 * Builds a metric label as method, a space, then URL, as in "GET /200".
 */
package cse.common.metric.sla;

public final class LabelManager {

  private LabelManager() {
  }

  public static String label(String url, String method) {
    return method + " " + url;
  }
}
