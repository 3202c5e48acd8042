package cse.common.datastore;

import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * KVStore on etcd's v3 JSON gateway. Keys and values travel as base64; a prefix is the range from
 * it to its end. Writes answer the store's revision after them.
 */
@Component
public class EtcdKVStore extends AbstractClient implements KVStore {

  /**
   * Bound from the "etcd" settings by ServerConfiguration; AbstractClient takes host, port and the
   * rest through getClientProperties.
   */
  @Autowired
  @Qualifier("etcd")
  private ClientProperties properties;

  @Override
  public ClientProperties getClientProperties() {
    return properties;
  }

  @Override
  public Future<String> getValue(RoutingContext context, String key) {
    // A missing key gives an empty kvs array, so the result is null rather than a failure.
    return range(key, false).map(kvs -> kvs.isEmpty() ? null : decode(kvs.getJsonObject(0).getString("value")));
  }

  @Override
  public Future<String> getValueAndModVersion(RoutingContext context, String key) {
    // The value and its mod_revision are joined with '#', so value "x" last changed at revision 7
    // gives "x#7".
    return range(key, false).map(kvs -> kvs.isEmpty() ? null
        : decode(kvs.getJsonObject(0).getString("value")) + "#" + kvs.getJsonObject(0).getString("mod_revision"));
  }

  @Override
  public Future<List<String>> getValues(RoutingContext context, String prefix) {
    // Keeps the store's order and gives an empty list when nothing lies under the prefix.
    return range(prefix, true).map(kvs -> kvs.stream()
        .map(kv -> decode(((JsonObject) kv).getString("value"))).collect(Collectors.toList()));
  }

  @Override
  public Future<String> put(RoutingContext context, String key, String value) {
    return call("/v3/kv/put", new JsonObject().put("key", encode(key)).put("value", encode(value)))
        .map(EtcdKVStore::revision);
  }

  @Override
  public Future<String> delete(RoutingContext context, String key) {
    // Without range_end, deleterange removes only this exact key.
    return call("/v3/kv/deleterange", new JsonObject().put("key", encode(key))).map(EtcdKVStore::revision);
  }

  @Override
  public Future<String> deleteByKeyPrefix(RoutingContext context, String prefix) {
    return call("/v3/kv/deleterange", keyRange(prefix, true)).map(EtcdKVStore::revision);
  }

  private Future<JsonArray> range(String key, boolean prefix) {
    // The gateway can leave out "kvs" when nothing matches, so an empty array stands in to keep
    // callers' isEmpty checks working.
    return call("/v3/kv/range", keyRange(key, prefix)).map(rsp -> rsp.getJsonArray("kvs", new JsonArray()));
  }

  private static JsonObject keyRange(String key, boolean prefix) {
    JsonObject range = new JsonObject().put("key", encode(key));
    if (prefix) {
      // range_end is the prefix with its last byte raised by one, so "/a/" ends at "/a0" and
      // covers every key that starts with "/a/". The prefix must be non-empty, or indexing the
      // last byte throws.
      byte[] end = key.getBytes(StandardCharsets.UTF_8);
      end[end.length - 1]++;
      // The raised bytes are base64-encoded directly because they need not form valid UTF-8 text
      // any more.
      range.put("range_end", Base64.getEncoder().encodeToString(end));
    }
    return range;
  }

  private static String revision(JsonObject rsp) {
    return rsp.getJsonObject("header").getString("revision");
  }

  private Future<JsonObject> call(String url, JsonObject body) {
    // Completed by the body handler or failed by the error handler; tryFail returns false instead
    // of throwing if the future is already done.
    Future<JsonObject> future = Future.future();
    request(ClientRequestOptions.builder()
        .post()
        .url(url)
        .body(body.encode())
        .bodyHandler(rsp -> future.complete(rsp.toJsonObject()))
        .errorHandler(cause -> future.tryFail(cause))
        .build());
    return future;
  }

  private static String encode(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String decode(String base64) {
    return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
  }
}
