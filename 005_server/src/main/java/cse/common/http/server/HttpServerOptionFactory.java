/*
 * Turns ServerProperties' host and port into Vert.x server options; freshPort is not used here.
 */
package cse.common.http.server;

import io.vertx.core.http.HttpServerOptions;

public final class HttpServerOptionFactory {

  private HttpServerOptionFactory() {
  }

  public static HttpServerOptions buildOptions(ServerProperties properties) {
    return new HttpServerOptions().setHost(properties.getHost()).setPort(properties.getPort());
  }
}
