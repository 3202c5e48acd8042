/*
 * Reads and writes configuration items in the key-value store. Each domain, project, environment
 * and dimension holds one JSON object, stored under a key that ItemUtil.joinKey builds with the
 * items prefix. A read runs one store lookup per dimension and environment pair and joins the
 * results through CompositeFuture. Updates and deletes read the stored JSON, merge in or remove
 * keys, then write it back, or delete the store key once the object is empty. The usage counts add
 * up the top-level keys of every object under a prefix.
 */
package cse.config.server.dao;

import cse.common.datastore.Environment;
import cse.common.datastore.KVStore;
import cse.common.identity.Identity;
import cse.config.server.items.ItemUtil;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemsDaoImpl implements ItemsDao {
  /**
   * Root of every item key. The count and cleanup methods also build store prefixes by hand from
   * this value.
   */
  private static final String ITEM_KEY = "/config_center/items/";

  @Autowired
  private KVStore kvstore;

  /**
   * Expands the environment: All becomes every regular environment, a non-regular value becomes
   * Empty, and a regular value is used as is. For example, two dimensions under All with two
   * regular environments give four lookups. Keys that are missing yield null and are left out, and
   * any failed lookup fails the whole result.
   */
  @Override
  public Future<Map<String, JsonObject>> getItemsWithVersion(RoutingContext context,
      Identity identity, List<String> dimensions, String environment, boolean needVersionInfo) {
    Future<Map<String, JsonObject>> future = Future.future();
    Environment env = Environment.parse(environment);
    List<Environment> environmentList = new ArrayList<>();
    if (Environment.All.equals(env)) {
      environmentList.addAll(Environment.regularEnvironments());
    } else if (!env.isRegular()) {
      environmentList.add(Environment.Empty);
    } else {
      environmentList.add(env);
    }

    List<Future> futures = new ArrayList<>();
    // Fills futures synchronously, so the list is complete before CompositeFuture.all reads it.
    doGetAndParseItems(context, identity, dimensions, env, environmentList, futures, needVersionInfo);

    CompositeFuture.all(futures).setHandler(ar -> {
      if (ar.failed()) {
        future.fail(ar.cause());
      } else {
        // keep the order of environment
        Map<String, JsonObject> items = new LinkedHashMap<>();
        // list() keeps the order in which the futures were added: dimensions outer, environments
        // inner. A repeated dimension overwrites its earlier entry.
        ar.result().<AbstractMap.SimpleEntry<String, JsonObject>>list().forEach(item -> {
          if (item != null) {
            items.put(item.getKey(), item.getValue());
          }
        });
        future.complete(items);
      }
    });

    return future;
  }

  /**
   * Appends one future per dimension and environment pair to the caller's list. Each future yields
   * an entry keyed by dimension, or null when the store has no value.
   */
  private void doGetAndParseItems(RoutingContext context, Identity identity,
      List<String> dimensions, Environment env, List<Environment> environmentList, List<Future> futures,
      boolean needVersionInfo) {
    if (needVersionInfo) {
      dimensions.forEach(dimension -> {
        environmentList.forEach(e -> {
          String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(), e,
              dimension, ITEM_KEY);
          futures.add(kvstore.getValueAndModVersion(context, sKey).map(val -> {
            if (val == null) {
              return null;
            }
            String dimensionKey = dimension;
            // The value is split at the last "#" so that a "#" inside the config text survives.
            // For example, {"a":"x#y"}#12 gives the config {"a":"x#y"} and the version 12. The
            // config is kept as text, not parsed.
            int index = val.lastIndexOf("#");
            String config = val.substring(0, index);
            String version = val.substring(index + 1);
            JsonObject jo = new JsonObject();
            jo.put("config", config);
            jo.put("version", version);
            // Under All the key is the environment joined to the dimension with ":", so entries
            // from different environments do not collide.
            if (Environment.All.equals(env)) {
              dimensionKey = ItemUtil.joinEnvDimension(":", e, dimension);
            }
            return new AbstractMap.SimpleEntry<>(dimensionKey, jo);
          }));
        });
      });
    } else {
      dimensions.forEach(dimension -> {
        environmentList.forEach(e -> {
          String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(), e, dimension,
              ITEM_KEY);
          futures.add(kvstore.getValue(context, sKey).map(val -> {
            if (val == null) {
              return null;
            }
            String dimensionKey = dimension;
            if (Environment.All.equals(env)) {
              dimensionKey = ItemUtil.joinEnvDimension(":", e, dimension);
            }
            // Here the stored value is parsed, so it must be the text of a JSON object.
            return new AbstractMap.SimpleEntry<>(dimensionKey, new JsonObject(val));
          }));
        });
      });
    }
  }

  @Override
  public Future<Map<String, JsonObject>> getItems(RoutingContext context, Identity identity,
      List<String> dimensions, String environment) {
    return getItemsWithVersion(context, identity, dimensions, environment, false);
  }

  @Override
  public Future<String> updateItem(RoutingContext context, Identity identity, String dimension,
      JsonObject items, String environment) {
    String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(),
        Environment.parse(environment), dimension, ITEM_KEY);
    // A missing key starts from an empty object. mergeIn replaces top-level keys it shares with
    // the stored object and keeps the others: {"a":1,"b":2} merged with {"b":3} gives
    // {"a":1,"b":3}.
    return kvstore.getValue(context, sKey).map(val -> {
      JsonObject mItems = (val == null) ? new JsonObject() : new JsonObject(val);
      mItems.mergeIn(items);
      return mItems;
    }).compose(mItems -> kvstore.put(context, sKey, mItems.toString()));
  }

  @Override
  public Future<Integer> getCountUsage(RoutingContext context, Identity identity) {
    // Counts top-level keys in every value the store returns for this domain prefix. For example,
    // two objects with 3 and 2 keys give 5.
    String dKey = ITEM_KEY + identity.getDomain() + "/";
    return kvstore.getValues(context, dKey).map(list -> {
      Integer count = 0;
      for (int i = 0; i < list.size(); i++) {
        count += new JsonObject(list.get(i)).size();
      }
      return count;
    });
  }

  @Override
  public Future<Integer> getAllCountUsage(RoutingContext context) {
    // Same count as getCountUsage, taken over every domain under the items prefix.
    return kvstore.getValues(context, ITEM_KEY).map(list -> {
      Integer count = 0;
      for (int i = 0; i < list.size(); i++) {
        count += new JsonObject(list.get(i)).size();
      }
      return count;
    });
  }

  @Override
  public Future<String> deleteItem(RoutingContext context, Identity identity, String dimension,
      JsonArray keys, boolean flush, String environment) {
    String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(),
        Environment.parse(environment), dimension, ITEM_KEY);
    // A flush removes the whole dimension object without looking at the keys.
    if (flush) {
      return kvstore.delete(context, sKey);
    }
    return kvstore.getValue(context, sKey)
        .map(val -> (val == null) ? new JsonObject() : new JsonObject(val)).compose(items -> {
          // Determine whether the keys passed in exist in the current item
          Map<String, String> emptyKeys = new LinkedHashMap<>();
          keys.stream().forEach(key -> {
            if (!items.containsKey((String) key)) {
              emptyKeys.put((String) key, key.toString());
            }
          });
          // All or nothing: if any requested key is absent, nothing is written and the future
          // fails. The map is used only for its size.
          if (emptyKeys.size() != 0) {
            return Future.failedFuture("Part key does not exist");
          }
          // delete keys
          keys.stream().forEach(key -> {
            items.remove((String) key);
          });
          // When the last key is removed, the store entry is deleted instead of storing an empty
          // object.
          if (items.size() == 0) {
            return kvstore.delete(context, sKey);
          }
          return kvstore.put(context, sKey, items.toString());
        });
  }

  @Override
  public Future<String> deleteAndUpdateItem(RoutingContext context, Identity identity,
      String dimension,
      JsonArray keys, JsonObject modifyItems, String environment) {
    String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(),
        Environment.parse(environment), dimension, ITEM_KEY);
    // Keys are removed before the merge, so a key that is both deleted and in modifyItems keeps
    // its new value. Unlike deleteItem, keys that are absent are ignored.
    return kvstore.getValue(context, sKey)
        .map(val -> (val == null) ? new JsonObject() : new JsonObject(val)).compose(items -> {
          // delete keys
          keys.stream().forEach(key -> {
            items.remove((String) key);
          });
          items.mergeIn(modifyItems);
          if (items.size() == 0) {
            return kvstore.delete(context, sKey);
          }
          return kvstore.put(context, sKey, items.toString());
        });
  }

  @Override
  public Future<String> cleanup(RoutingContext context, Identity identity,
      String projectIdFromBody) {
    // compare the projectId in the request and body
    if (identity.getProjectId().equals(projectIdFromBody)) {
      String sKey = ITEM_KEY + identity.getDomain() + "/" + identity.getProject() + "/";
      return kvstore.deleteByKeyPrefix(context, sKey);
    }
    return Future.failedFuture("ProjectId Invalid");
  }
}
