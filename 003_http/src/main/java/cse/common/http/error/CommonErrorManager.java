/*
 * Sorts a failure into Network or Other by walking its cause chain, so callers can tell connection
 * trouble apart from other errors however deeply it is wrapped.
 */
package cse.common.http.error;

import cse.common.http.error.beans.ErrorType;

import io.netty.channel.ConnectTimeoutException;
import io.vertx.core.VertxException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

public final class CommonErrorManager {

  private CommonErrorManager() {
  }

  /**
   * Network for a failure to reach or keep a connection, anywhere in the cause chain.
   */
  public static ErrorType classify(Throwable cause) {
    for (Throwable t = cause; t != null; t = t.getCause()) {
      if (t instanceof ConnectException || t instanceof UnknownHostException
          || t instanceof ConnectTimeoutException || t instanceof NoRouteToHostException
          || t instanceof ClosedChannelException
          || (t instanceof VertxException && "Connection was closed".equals(t.getMessage()))) {
        return ErrorType.Network;
      }
    }
    // Also the result for a null cause, since the loop never runs.
    return ErrorType.Other;
  }
}
