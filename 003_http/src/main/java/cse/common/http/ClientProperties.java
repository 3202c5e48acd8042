package cse.common.http;

/**
 * Where a client connects: host, port, a read timeout in milliseconds (0 for none) and whether its
 * host may be re-resolved.
 */
public class ClientProperties {

  private String host;

  private int port;

  private long readTimeout;

  private boolean hostResolvable = true;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public long getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(long readTimeout) {
    this.readTimeout = readTimeout;
  }

  public boolean isHostResolvable() {
    return hostResolvable;
  }

  public void setHostResolvable(boolean hostResolvable) {
    this.hostResolvable = hostResolvable;
  }
}
