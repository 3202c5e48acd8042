/*
 * Serves the configuration API as nine routes, all under PREFIX. Each route handler goes through
 * route, which parses the body, builds the Identity from headers, reads the environment header,
 * runs the DAO call and turns its Future into a JSON answer or a 400. Changes to items go through
 * notifyWatchers, which tells the websocket watchers of that domain, project, environment and
 * dimension only after the change succeeds. Meta changes, cleanup and reads tell no one.
 */
package cse.config.server;

import cse.common.datastore.Environment;
import cse.common.http.error.ErrorHandler;
import cse.common.http.server.Dispatcher;
import cse.common.https.ContextUtil;
import cse.common.identity.Identity;
import cse.common.util.IllegalInputException;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.dao.ItemsDao;
import cse.config.server.dao.MetaDao;
import cse.config.server.items.ItemUtil;
import cse.config.server.watcher.WatcherPool;

import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The configuration API under /v3/{project}/configuration/: items, usage, cleanup and meta. The
 * caller's identity comes from the headers that authentication set, the environment from
 * X-Environment. After items change, the watchers of the dimension are told.
 */
@Component
public class ConfigDispatcher implements Dispatcher {

  /**
   * The :project segment matches any value and is never read; the project comes from the identity
   * headers.
   */
  private static final String PREFIX = "/v3/:project/configuration/";

  /**
   * Serves as both the HTTP status and the errorCode in the error body, as in
   * {"errorCode":400,...}.
   */
  private static final int BAD_REQUEST = 400;

  @Autowired
  private ItemsDao itemsDao;

  @Autowired
  private MetaDao metaDao;

  /**
   * Lets route lambdas throw the checked IllegalInputException so that route can turn it into a
   * 400.
   */
  private interface Call {
    Future<?> apply(RoutingContext ctx, Identity identity, JsonObject body, String env)
        throws IllegalInputException;
  }

  @Override
  public void init(Router router) {
    // The query dimension is unfolded broadest first, so "shop@mall#1" reads shop, shop@mall and
    // shop@mall#1; an invalid one throws before any store call. Only version=true asks for version
    // info.
    route(router, HttpMethod.GET, "items", (ctx, identity, body, env) -> itemsDao.getItemsWithVersion(ctx,
        identity, DimensionUtil.unfold(param(ctx, "dimensionsInfo")), env, "true".equals(param(ctx, "version"))));
    // A missing "items" object becomes empty, so the write still runs and watchers are still told.
    route(router, HttpMethod.POST, "items", (ctx, identity, body, env) -> notifyWatchers(identity, body, env,
        itemsDao.updateItem(ctx, identity, dimension(body), body.getJsonObject("items", new JsonObject()), env)));
    // Deletes the listed keys and writes the given items in one DAO call.
    route(router, HttpMethod.PUT, "items", (ctx, identity, body, env) -> notifyWatchers(identity, body, env,
        itemsDao.deleteAndUpdateItem(ctx, identity, dimension(body), keys(body),
            body.getJsonObject("items", new JsonObject()), env)));
    // flush defaults to false when absent.
    route(router, HttpMethod.DELETE, "items", (ctx, identity, body, env) -> notifyWatchers(identity, body, env,
        itemsDao.deleteItem(ctx, identity, dimension(body), keys(body), body.getBoolean("flush", false), env)));
    // all=true counts across everything, ignoring the caller's identity; anything else counts the
    // caller's own items.
    route(router, HttpMethod.GET, "usage", (ctx, identity, body, env) -> "true".equals(param(ctx, "all"))
        ? itemsDao.getAllCountUsage(ctx) : itemsDao.getCountUsage(ctx, identity));
    route(router, HttpMethod.POST, "cleanup", (ctx, identity, body, env) ->
        itemsDao.cleanup(ctx, identity, body.getString("projectId")));
    // Unlike the write routes, the dimension query parameter is passed on without validation.
    route(router, HttpMethod.GET, "meta", (ctx, identity, body, env) -> "true".equals(param(ctx, "valid"))
        ? metaDao.getValidInfo(ctx, identity, param(ctx, "dimensionsInfo"), env)
        : metaDao.getMetas(ctx, identity, param(ctx, "dimensionsInfo"), env));
    route(router, HttpMethod.POST, "meta", (ctx, identity, body, env) ->
        metaDao.updateMeta(ctx, identity, dimension(body), body.getJsonObject("meta", new JsonObject()), env));
    route(router, HttpMethod.DELETE, "meta", (ctx, identity, body, env) ->
        metaDao.deleteMeta(ctx, identity, dimension(body), keys(body), env));
  }

  /**
   * Answers the call's result as JSON, or its failure as 400 with the message.
   */
  private void route(Router router, HttpMethod method, String path, Call call) {
    router.route(method, PREFIX + path).handler(ctx -> {
      Future<?> result;
      try {
        // A GET without a body gets an empty object; a malformed body makes getBodyAsJson throw a
        // RuntimeException, caught below.
        JsonObject body = ctx.getBody().length() == 0 ? new JsonObject() : ctx.getBodyAsJson();
        result = call.apply(ctx, Identity.create(ctx.request().headers()), body,
            ContextUtil.getEnvironment(ctx.request().headers()));
      } catch (IllegalInputException | RuntimeException e) {
        // Synchronous failures join the asynchronous ones so a single handler answers both.
        result = Future.failedFuture(e);
      }
      // Every failure, whether from input, identity or the store, is answered as 400 with the
      // cause's message.
      result.setHandler(ar -> {
        if (ar.failed()) {
          ErrorHandler.rawResponse(ctx, BAD_REQUEST, BAD_REQUEST, ar.cause().getMessage());
          return;
        }
        // Json.encode renders a Map as an object and an Integer as a bare number, as in "200 0".
        ctx.response().putHeader("Content-Type", "application/json;charset=utf-8").end(Json.encode(ar.result()));
      });
    });
  }

  /**
   * Once the change succeeds, tells each socket watching the dimension {"dimensionsInfo": D}.
   */
  private Future<String> notifyWatchers(Identity identity, JsonObject body, String env, Future<String> change) {
    // A failed change skips this map, so its failure reaches route and no watcher is told.
    return change.map(result -> {
      String dimension = body.getString("dimensionsInfo");
      String message = new JsonObject().put("dimensionsInfo", dimension).encode();
      // Environment.parse turns a missing or unknown header into Empty; the message names the
      // dimension exactly as written.
      WatcherPool.getWatchers(ItemUtil.joinKey(identity.getDomain(), identity.getProject(),
          Environment.parse(env), dimension, "")).forEach(ws -> ws.writeTextMessage(message));
      return result;
    });
  }

  private static String param(RoutingContext ctx, String name) {
    return ctx.request().getParam(name);
  }

  /**
   * Validation happens here, so an invalid dimension fails the request before the DAO runs.
   */
  private static String dimension(JsonObject body) throws IllegalInputException {
    String dimension = body.getString("dimensionsInfo");
    if (!DimensionUtil.validate(dimension)) {
      throw new IllegalInputException("dimensionsInfo invalid: " + dimension);
    }
    return dimension;
  }

  private static JsonArray keys(JsonObject body) {
    return body.getJsonArray("keys", new JsonArray());
  }
}
