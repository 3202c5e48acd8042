package cse.common.http;

import io.vertx.core.Future;

public abstract class BaseTokenHandler {

  /**
   * A token of this service's own, for calls to other services.
   */
  public abstract Future<String> getInternalToken();
}
