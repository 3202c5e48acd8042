package cse.common.datastore;

import io.vertx.core.Future;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

/**
 * The key-value store. A read of a missing key gives null; the context may be null.
 */
public interface KVStore {

  Future<String> getValue(RoutingContext context, String key);

  /**
   * The value and its last modification revision, as value#revision.
   */
  Future<String> getValueAndModVersion(RoutingContext context, String key);

  Future<List<String>> getValues(RoutingContext context, String prefix);

  Future<String> put(RoutingContext context, String key, String value);

  Future<String> delete(RoutingContext context, String key);

  Future<String> deleteByKeyPrefix(RoutingContext context, String prefix);
}
