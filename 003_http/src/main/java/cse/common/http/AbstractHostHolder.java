package cse.common.http;

/**
 * A holder of a host that can be told to use another address. The host is resolvable until
 * disableHostResolved() is called.
 */
public abstract class AbstractHostHolder {

  private volatile boolean hostResolvable = true;

  public boolean isHostResolvable() {
    return hostResolvable;
  }

  public void disableHostResolved() {
    hostResolvable = false;
  }

  public abstract String getHost();

  public abstract void freshClient(String ip);
}
