/*
 * Starts the whole program once for the class and drives the configuration API over HTTP,
 * comparing answers as "status body" strings. All tests share one token, domain, project and
 * store, so each test keeps to its own dimensions and checks counts with lower bounds. Websocket
 * watching is tested on the separate fresh port.
 */
package cse.config.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cse.common.sign.SignerUtils;

import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.json.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigApiTest {

  /**
   * The project segment matches the token's scoped project name.
   */
  private static final String API = "/v3/cn-north-1/configuration/";

  private static String token;

  @BeforeClass
  public static void start() throws Exception {
    // A one-second metric interval lets the metrics test find a snapshot after a short sleep.
    Program.start("--cse.server.metric.interval=1");
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Program.iamPort
        + "/v3/auth/tokens").openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write(("{\"auth\": {\"identity\": {\"methods\": [\"password\"], \"password\": "
        + "{\"user\": {\"name\": \"alice\", \"password\": \"Alice@123\", \"domain\": {\"name\": \"tenant1\"}}}}, "
        + "\"scope\": {\"project\": {\"name\": \"cn-north-1\"}}}}").getBytes(StandardCharsets.UTF_8));
    // The token from X-Subject-Token authenticates every api call of the class.
    token = connection.getHeaderField("X-Subject-Token");
    // Cleaning up with the caller's own project id first clears items left from earlier runs.
    assertTrue(api("POST", "cleanup", "{\"projectId\": \"p-1\"}", "").startsWith("200"));
  }

  private static String api(String method, String path, String body, String environment) throws Exception {
    // The environment header is always sent; "" selects the unnamed environment, whose keys show
    // without a prefix.
    return Program.call(Program.HOST, method, API + path, body, "X-Auth-Token", token, "X-Environment", environment);
  }

  private static String items(String dimension, String items) throws Exception {
    return api("POST", "items", "{\"dimensionsInfo\": \"" + dimension + "\", \"items\": " + items + "}", "");
  }

  @Test
  public void itemsAreWrittenReadAndDeleted() throws Exception {
    items("shop@mall#1", "{\"a\": \"1\", \"b\": \"2\"}");
    items("shop", "{\"c\": \"3\"}");
    // %23 sends '#' as part of the query instead of a fragment. shop@mall has no items and is left
    // out of the answer.
    assertEquals("200 {\"shop\":{\"c\":\"3\"},\"shop@mall#1\":{\"a\":\"1\",\"b\":\"2\"}}",
        api("GET", "items?dimensionsInfo=shop@mall%231", null, ""));
    // substring(4) drops "200 " to leave the JSON body.
    JsonObject versioned = new JsonObject(api("GET", "items?dimensionsInfo=shop&version=true", null, "").substring(4));
    assertEquals("{\"c\":\"3\"}", versioned.getJsonObject("shop").getString("config"));
    assertTrue(Integer.parseInt(versioned.getJsonObject("shop").getString("version")) > 0);
    api("POST", "items", "{\"dimensionsInfo\": \"shop\", \"items\": {\"d\": \"4\"}}", "production");
    // Reading with "all" covers every regular environment, and named ones get a prefix:
    // production's shop comes back as "production:shop".
    assertEquals("200 {\"shop\":{\"c\":\"3\"},\"production:shop\":{\"d\":\"4\"}}",
        api("GET", "items?dimensionsInfo=shop", null, "all"));

    // One PUT deletes a and sets b to 5.
    api("PUT", "items", "{\"dimensionsInfo\": \"shop@mall#1\", \"keys\": [\"a\"], \"items\": {\"b\": \"5\"}}", "");
    // Because x is missing, the whole delete fails, and the next read still shows b.
    assertEquals("400 {\"errorCode\":400,\"errorMessage\":\"Part key does not exist\"}",
        api("DELETE", "items", "{\"dimensionsInfo\": \"shop@mall#1\", \"keys\": [\"b\", \"x\"]}", ""));
    assertEquals("200 {\"shop\":{\"c\":\"3\"},\"shop@mall#1\":{\"b\":\"5\"}}",
        api("GET", "items?dimensionsInfo=shop@mall%231", null, ""));
    api("DELETE", "items", "{\"dimensionsInfo\": \"shop@mall#1\", \"keys\": [\"b\"]}", "");
    // flush with no keys empties shop, so the last read finds nothing at all.
    api("DELETE", "items", "{\"dimensionsInfo\": \"shop\", \"flush\": true}", "");
    assertEquals("200 {}", api("GET", "items?dimensionsInfo=shop@mall%231", null, ""));
  }

  @Test
  public void watchersAreToldOfTheirDimensions() throws Exception {
    HttpClient client = Vertx.vertx().createHttpClient();
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    MultiMap headers = MultiMap.caseInsensitiveMultiMap().add("X-Auth-Token", token);
    String watch = API + "refresh/items?dimensionsInfo=";
    // Watches svc@app#1 on the fresh port; each text message goes into events.
    client.websocket(Program.freshPort, Program.HOST, watch + "svc@app%231", headers,
        ws -> ws.textMessageHandler(events::add), e -> events.add("failed"));
    String told = null;
    // The socket opens asynchronously, so the write is repeated up to 20 times, 200 ms apart,
    // until the first message arrives.
    for (int i = 0; i < 20 && told == null; i++) {
      items("svc", "{\"k\": \"v\"}");
      told = events.poll(200, TimeUnit.MILLISECONDS);
    }
    // A watcher of svc@app#1 is told about a write to the broader svc, and the message names the
    // dimension that was written.
    assertEquals("{\"dimensionsInfo\":\"svc\"}", told);
    events.clear();
    items("svc@app#1", "{\"k\": \"w\"}");
    assertEquals("{\"dimensionsInfo\":\"svc@app#1\"}", events.poll(5, TimeUnit.SECONDS));
    items("other", "{\"k\": \"v\"}");
    // A write to an unrelated dimension sends nothing within 500 ms.
    assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));

    // Three refused sockets follow: no dimension, a wrong path and a bad token. Each adds one
    // event in no fixed order, so they are checked by containment.
    client.websocket(Program.freshPort, Program.HOST, API + "refresh/items", headers, ws -> { }, e -> events.add("no dimension"));
    client.websocket(Program.freshPort, Program.HOST, "/v3/x/other?dimensionsInfo=svc", headers, ws -> { },
        e -> events.add("other path"));
    client.websocket(Program.freshPort, Program.HOST, watch + "svc", MultiMap.caseInsensitiveMultiMap()
        .add("X-Auth-Token", "bad"), ws -> ws.closeHandler(v -> events.add("closed")), e -> events.add("closed"));
    for (int i = 0; i < 3; i++) {
      String event = events.poll(5, TimeUnit.SECONDS);
      assertTrue(event, "no dimension other path closed".contains(event));
    }

    // Authenticates the socket by AK, project and the SHA-256 signature from SignerUtils instead
    // of a token.
    MultiMap keys = MultiMap.caseInsensitiveMultiMap().add("X-Service-AK", "AK-ALICE").add("X-Service-Project",
        "cn-north-1").add("X-Service-ShaAKSK", SignerUtils.sha256Encode("SK-ALICE", "AK-ALICE"));
    // The socket is closed as soon as it opens.
    client.websocket(Program.freshPort, Program.HOST, watch + "gone", keys,
        ws -> ws.closeHandler(v -> events.add("gone")).close(), e -> events.add("failed"));
    assertEquals("gone", events.poll(5, TimeUnit.SECONDS));
    // The wait lets the server drop the closed watcher; a later write to its dimension must still
    // succeed.
    Thread.sleep(500);
    assertTrue(items("gone", "{\"k\": \"v\"}").startsWith("200"));
  }

  @Test
  public void usageAndCleanup() throws Exception {
    // Writes two items in the testing environment.
    api("POST", "items", "{\"dimensionsInfo\": \"use\", \"items\": {\"a\": \"1\", \"b\": \"2\"}}", "testing");
    int domain = Integer.parseInt(api("GET", "usage", null, "").substring(4));
    // Other tests may add items, so the caller's count must be at least 2 and the all-projects
    // count at least that.
    assertTrue(domain >= 2 && Integer.parseInt(api("GET", "usage?all=true", null, "").substring(4)) >= domain);
    // p-2 is not the caller's project id, so cleanup is refused.
    assertEquals("400 {\"errorCode\":400,\"errorMessage\":\"ProjectId Invalid\"}",
        api("POST", "cleanup", "{\"projectId\": \"p-2\"}", ""));
    api("POST", "cleanup", "{\"projectId\": \"p-1\"}", "");
    // After cleanup the caller's count is 0 across environments, including testing.
    assertEquals("200 0", api("GET", "usage", null, ""));
  }

  @Test
  public void metaIsMergedOnTopOfSharedMeta() throws Exception {
    api("POST", "meta", "{\"dimensionsInfo\": \"m\", \"meta\": {\"a\": {\"type\": \"int\"}}}", "");
    // The second write adds b and keeps a, so meta merges by key; the unknown field x is stored as
    // given.
    api("POST", "meta", "{\"dimensionsInfo\": \"m\", \"meta\": {\"b\": {\"required\": true, \"x\": 1}}}", "");
    assertEquals("200 {\"shared:metaconfig\":{},\"m\":{\"a\":{\"type\":\"int\"},\"b\":{\"required\":true,\"x\":1}}}",
        api("GET", "meta?dimensionsInfo=m", null, ""));
    // The valid view keeps only type and required, dropping x and filling an absent type with null
    // and an absent required with false.
    assertEquals("200 {\"a\":{\"type\":\"int\",\"required\":false},\"b\":{\"type\":null,\"required\":true}}",
        api("GET", "meta?dimensionsInfo=m&valid=true", null, ""));
    api("DELETE", "meta", "{\"dimensionsInfo\": \"m\", \"keys\": [\"a\"]}", "");
    assertEquals("200 {\"shared:metaconfig\":{},\"m\":{\"b\":{\"required\":true,\"x\":1}}}",
        api("GET", "meta?dimensionsInfo=m", null, ""));
  }

  @Test
  public void metricsNeedNoTokenAndTheApiDoes() throws Exception {
    // 1.5 s is longer than the one-second interval, so at least one snapshot exists.
    Thread.sleep(1500);
    String metrics = Program.call(Program.HOST, "GET", "/metrics", null);
    assertTrue(metrics, metrics.startsWith("200 {") && metrics.contains("http_request_total"));
    // The same server refuses the API without a token.
    assertEquals("401 {\"errorCode\":401,\"errorMessage\":\"auth token valid fail: AK/SK/project not present\"}",
        Program.call(Program.HOST, "GET", API + "items?dimensionsInfo=shop", null));
  }
}
