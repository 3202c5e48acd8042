/*
 * Builds Vert.x client options from ClientProperties, setting only the default host and port,
 * which requests given just a path use.
 */
package cse.common.http;

import io.vertx.core.http.HttpClientOptions;

public final class HttpClientOptionFactory {

  private HttpClientOptionFactory() {
  }

  public static HttpClientOptions buildOptions(ClientProperties properties) {
    return new HttpClientOptions().setDefaultHost(properties.getHost())
        .setDefaultPort(properties.getPort());
  }
}
