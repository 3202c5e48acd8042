/*
 * Keeps per-dimension metadata JSON in the key-value store, together with a shared default loaded
 * once at startup from a classpath properties file. getMetas returns the shared entry first, then
 * the dimension's stored entry when there is one. getValidInfo flattens those entries into one map
 * of ValidatorMeta. Update and delete read, change and write back the stored JSON, and a null
 * environment counts as "production".
 */
package cse.config.server.dao;

import cse.common.datastore.KVStore;
import cse.common.identity.Identity;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetaDaoImpl implements MetaDao, InitializingBean {
  private static final String META_KEY = "/config_center/meta/";

  private static final String SHARED_META_KEY = "shared:metaconfig";

  /**
   * Filled once in afterPropertiesSet and only read after that. getMetas hands out copies, so
   * callers cannot change it.
   */
  private JsonObject sharedMeta = new JsonObject();

  @Autowired
  private KVStore kvstore;

  @Override
  public Future<Map<String, JsonObject>> getMetas(RoutingContext context, Identity identity,
      String dimension, String environment) {
    // When the environment is null it counts as "production", which connectKey maps to a key with
    // no environment segment.
    String senvironment = environment == null ? "production" : environment;
    if (!DimensionUtil.validate(dimension)) {
      return Future.failedFuture("dimension invalid");
    }

    Map<String, JsonObject> metas = new LinkedHashMap<>();
    // Putting the shared entry first means a merge over the map's values applies the dimension
    // entry after it.
    metas.put(SHARED_META_KEY, sharedMeta.copy());
    String sKey = connectKey(dimension, identity.getDomain(), identity.getProject(), senvironment);
    return kvstore.getValue(context, sKey).map(val -> {
      if (val != null) {
        metas.put(dimension, new JsonObject(val));
      }
      return metas;
    });
  }

  @Override
  public Future<String> updateMeta(RoutingContext context, Identity identity, String dimension,
      JsonObject meta, String environment) {
    String senvironment = environment == null ? "production" : environment;
    String sKey = connectKey(dimension, identity.getDomain(), identity.getProject(), senvironment);
    return kvstore.getValue(context, sKey).map(val -> {
      JsonObject mItems = (val == null) ? new JsonObject() : new JsonObject(val);
      return mItems.mergeIn(meta);
    }).compose(mItems -> kvstore.put(context, sKey, mItems.toString()));
  }

  /**
   * This method will be executed when starting the configuration center service
   * to obtain the default meta information inside the configuration center
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    Properties pro = new Properties();
    InputStream stream = null;
    try {
      stream = this.getClass().getClassLoader()
          .getResourceAsStream("META-INF/shared-metaconfig.properties");
      pro.load(stream);
      // Keys that start with "example." are skipped. Every other value must be the text of a JSON
      // object, or startup fails. If the resource is absent, load receives null and throws.
      pro.forEach((key, value) -> {
        if (!key.toString().startsWith("example.")) {
          sharedMeta.put(key.toString(), new JsonObject(value.toString()));
        }
      });
    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  @Override
  public Future<Map<String, ValidatorMeta>> getValidInfo(RoutingContext context,
      Identity identity,
      String dimension, String environment) {
    // Merges the entries in map order, shared defaults first. mergeIn is shallow, so a top-level
    // key in the dimension entry replaces the shared one; for example, shared {a,b} and dimension
    // {b} give a from shared and b from the dimension. Each value is then decoded into
    // ValidatorMeta.
    return getMetas(context, identity, dimension, environment)
        .map(metas -> metas.values().stream().reduce(new JsonObject(), (result, m) -> {
          return result.mergeIn(m);
        }).stream().collect(Collectors.toMap(meta -> meta.getKey(), meta -> Json
            .decodeValue(meta.getValue().toString(), ValidatorMeta.class))));
  }

  @Override
  public Future<String> deleteMeta(RoutingContext context, Identity identity, String dimension,
      JsonArray keys,
      String environment) {
    String senvironment = environment == null ? "production" : environment;
    String sKey = connectKey(dimension, identity.getDomain(), identity.getProject(), senvironment);
    return kvstore.getValue(context, sKey).map(val -> {
      return (val == null) ? new JsonObject() : new JsonObject(val);
    }).compose(items -> {
      // Determine whether the keys passed in exist in the current item
      Map<String, String> emptyKeys = new LinkedHashMap<>();
      keys.stream().forEach(key -> {
        if (!items.containsKey((String) key)) {
          emptyKeys.put((String) key, key.toString());
        }
      });
      // All or nothing: one missing key fails the call before anything is removed or written.
      if (emptyKeys.size() != 0) {
        return Future.failedFuture("Part key does not exist");
      }
      // delete keys
      keys.stream().forEach(key -> {
        items.remove((String) key);
      });
      // An empty result removes the store key instead of storing an empty object.
      if (items.size() == 0) {
        return kvstore.delete(context, sKey);
      } else {
        return kvstore.put(context, sKey, items.toString());
      }
    });
  }

  /**
   * "production" leaves out the environment segment. Domain d, project p and dimension x give
   * /config_center/meta/d/p/x, and the environment "test" gives /config_center/meta/d/p/test/x.
   */
  private String connectKey(String dimension, String sdomain, String sproject,
      String senvironment) {
    String sKey = null;
    if (senvironment.equals("production")) {
      sKey = META_KEY + sdomain + "/" + sproject + "/" + dimension;
    } else {
      sKey = META_KEY + sdomain + "/" + sproject + "/" + senvironment + "/" + dimension;
    }
    return sKey;
  }
}
