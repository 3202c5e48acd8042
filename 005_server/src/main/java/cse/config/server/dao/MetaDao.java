/*
 * Reads, merges and deletes the per-key meta of a dimension in an environment.
 */
package cse.config.server.dao;

import cse.common.identity.Identity;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Map;

public interface MetaDao {

  /**
   * The tests show the result keyed by "shared:metaconfig" and the dimension.
   */
  Future<Map<String, JsonObject>> getMetas(RoutingContext context, Identity identity, String dimension,
      String environment);

  Future<String> updateMeta(RoutingContext context, Identity identity, String dimension, JsonObject meta,
      String environment);

  /**
   * Reduces each key's meta to type and required; absent fields stay null and false.
   */
  Future<Map<String, ValidatorMeta>> getValidInfo(RoutingContext context, Identity identity, String dimension,
      String environment);

  Future<String> deleteMeta(RoutingContext context, Identity identity, String dimension, JsonArray keys,
      String environment);
}
