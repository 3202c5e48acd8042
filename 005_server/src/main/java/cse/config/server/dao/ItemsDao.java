/*
 * Reads, writes and counts configuration items per identity, dimension and environment, each
 * asynchronously. ConfigDispatcher passes the String results of writes through to its answers
 * after telling watchers.
 */
package cse.config.server.dao;

import cse.common.identity.Identity;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Map;

public interface ItemsDao {

  /**
   * With needVersionInfo, the tests show each dimension mapped to {"config": items, "version":
   * number}; otherwise it maps to its items.
   */
  Future<Map<String, JsonObject>> getItemsWithVersion(RoutingContext context, Identity identity,
      List<String> dimensions, String environment, boolean needVersionInfo);

  Future<Map<String, JsonObject>> getItems(RoutingContext context, Identity identity, List<String> dimensions,
      String environment);

  Future<String> updateItem(RoutingContext context, Identity identity, String dimension, JsonObject items,
      String environment);

  Future<Integer> getCountUsage(RoutingContext context, Identity identity);

  Future<Integer> getAllCountUsage(RoutingContext context);

  /**
   * The tests show that deleting a missing key fails the whole request, and that flush clears the
   * dimension's items without any keys.
   */
  Future<String> deleteItem(RoutingContext context, Identity identity, String dimension, JsonArray keys,
      boolean flush, String environment);

  Future<String> deleteAndUpdateItem(RoutingContext context, Identity identity, String dimension,
      JsonArray keys, JsonObject modifyItems, String environment);

  /**
   * The tests show a projectId that is not the caller's rejected as "ProjectId Invalid", and usage
   * at 0 afterwards.
   */
  Future<String> cleanup(RoutingContext context, Identity identity, String projectIdFromBody);
}
