/*
 * Resolves a host name to its textual IP address through the JVM resolver and turns a failed
 * lookup into an unchecked IllegalArgumentException.
 */
package cse.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DNSResoleUtil {

  private DNSResoleUtil() {
  }

  public static String host2ClusterIP(String host) {
    try {
      return InetAddress.getByName(host).getHostAddress();
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("cannot resolve " + host, e);
    }
  }
}
