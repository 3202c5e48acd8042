package cse.common.http.server;

/**
 * Where the program listens: the API on host and port, the websocket on freshPort.
 */
public class ServerProperties {

  private String host;

  private int port;

  private int freshPort;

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

  public int getFreshPort() {
    return freshPort;
  }

  public void setFreshPort(int freshPort) {
    this.freshPort = freshPort;
  }
}
