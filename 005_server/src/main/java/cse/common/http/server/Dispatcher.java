package cse.common.http.server;

import io.vertx.ext.web.Router;

/**
 * A bean that puts its routes on every router of the HTTP server.
 */
public interface Dispatcher {

  void init(Router router);
}
