/*
 * Stand-in for IAM and the IAM proxy, the sign-in services that cannot be had here. It is not IAM:
 * it signs in the users and access keys of stubs-data.json and issues tokens that are the base64
 * of the token JSON.
 */
package cse.stubs;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IamStub {

  private static final long TOKEN_SECONDS = 3600;

  private static final JsonObject DATA = load("/stubs-data.json");

  private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();

  private IamStub() {
  }

  /**
   * IAM: POST /v3/auth/tokens by password or by access key, GET /v3/credentials/{ak} for an admin.
   */
  public static Future<HttpServer> start(Vertx vertx, String host, int port) {
    Router router = Router.router(vertx);
    router.route().handler(BodyHandler.create());
    router.post("/v3/auth/tokens").handler(IamStub::tokens);
    router.get("/v3/credentials/:ak").handler(IamStub::credential);
    return listen(vertx, router, host, port);
  }

  /**
   * The IAM proxy: POST /v3/proxy/tokens {"ak", "shaAKSK", "project", "remoteAddr"}.
   */
  public static Future<HttpServer> startProxy(Vertx vertx, String host, int port) {
    Router router = Router.router(vertx);
    router.route().handler(BodyHandler.create());
    router.post("/v3/proxy/tokens").handler(ctx -> {
      JsonObject body = ctx.getBodyAsJson();
      String project = body.getString("project");
      JsonObject user = userOfKey(body.getString("ak"), body.getString("shaAKSK"));
      System.out.println("proxy token for " + body.getString("ak") + " from " + body.getString("remoteAddr"));
      answerToken(ctx, project == null ? null : user, project);
    });
    return listen(vertx, router, host, port);
  }

  static Future<HttpServer> listen(Vertx vertx, Router router, String host, int port) {
    Future<HttpServer> future = Future.future();
    vertx.createHttpServer().requestHandler(router::accept).listen(port, host, future);
    return future;
  }

  static boolean issued(String rawToken) {
    return ISSUED.contains(rawToken);
  }

  static JsonObject load(String resource) {
    try (InputStream in = IamStub.class.getResourceAsStream(resource)) {
      return new JsonObject(Buffer.buffer(in.readAllBytes()));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  static JsonObject find(String list, String field, String value) {
    return DATA.getJsonArray(list).stream().map(JsonObject.class::cast)
        .filter(item -> item.getString(field).equals(value)).findFirst().orElse(null);
  }

  private static void tokens(RoutingContext ctx) {
    JsonObject auth = ctx.getBodyAsJson().getJsonObject("auth", new JsonObject());
    JsonObject identity = auth.getJsonObject("identity", new JsonObject());
    JsonArray methods = identity.getJsonArray("methods", new JsonArray());
    JsonObject user = null;
    if (methods.contains("password")) {
      JsonObject given = identity.getJsonObject("password", new JsonObject()).getJsonObject("user", new JsonObject());
      user = find("users", "name", given.getString("name"));
      String domain = given.getJsonObject("domain", new JsonObject()).getString("name");
      if (user != null && !(user.getString("password").equals(given.getString("password"))
          && user.getString("domain").equals(domain))) {
        user = null;
      }
    } else if (methods.contains("aksk")) {
      JsonObject aksk = identity.getJsonObject("aksk", new JsonObject());
      user = userOfKey(aksk.getString("access"), aksk.getString("signature"));
    }
    String project = auth.getJsonObject("scope", new JsonObject()).getJsonObject("project", new JsonObject())
        .getString("name");
    answerToken(ctx, user, project);
  }

  private static JsonObject userOfKey(String ak, String signature) {
    JsonObject key = find("keys", "access", ak);
    if (key == null || !hmac(key.getString("secret"), ak).equals(signature)) {
      return null;
    }
    return find("users", "name", key.getString("user"));
  }

  static String hmac(String key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * 201 with the token in X-Subject-Token and its JSON as body; 401 for no user or a project that is
   * not in the user's domain.
   */
  private static void answerToken(RoutingContext ctx, JsonObject user, String projectName) {
    JsonObject project = user == null || projectName == null ? null
        : DATA.getJsonArray("projects").stream().map(JsonObject.class::cast)
            .filter(p -> p.getString("name").equals(projectName) && p.getString("domain").equals(user.getString("domain")))
            .findFirst().orElse(null);
    if (user == null || (projectName != null && project == null)) {
      ctx.response().setStatusCode(401).end("{\"error\": \"authentication failed\"}");
      return;
    }
    JsonArray roles = new JsonArray();
    user.getJsonArray("roles").forEach(role -> roles.add(new JsonObject().put("id", "r-" + role).put("name", role)));
    JsonObject token = new JsonObject()
        .put("user", new JsonObject().put("name", user.getString("name")).put("id", user.getString("id"))
            .put("domain", find("domains", "name", user.getString("domain")).copy()))
        .put("roles", roles)
        .put("expires_at", Instant.now().plusSeconds(TOKEN_SECONDS).toString());
    if (project != null) {
      token.put("project", new JsonObject().put("name", project.getString("name")).put("id", project.getString("id")));
    }
    String json = new JsonObject().put("token", token).encode();
    String raw = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    ISSUED.add(raw);
    ctx.response().setStatusCode(201).putHeader("X-Subject-Token", raw)
        .putHeader("Content-Type", "application/json").end(json);
  }

  private static void credential(RoutingContext ctx) {
    String raw = ctx.request().getHeader("X-Auth-Token");
    JsonObject caller = raw == null || !ISSUED.contains(raw) ? null
        : new JsonObject(new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8)).getJsonObject("token");
    if (caller == null || Instant.parse(caller.getString("expires_at")).isBefore(Instant.now())
        || !find("users", "name", caller.getJsonObject("user").getString("name")).getBoolean("admin", false)) {
      ctx.response().setStatusCode(401).end("{\"error\": \"admin token required\"}");
      return;
    }
    JsonObject key = find("keys", "access", ctx.pathParam("ak"));
    if (key == null) {
      ctx.response().setStatusCode(404).end("{\"error\": \"no such access key\"}");
      return;
    }
    ctx.response().putHeader("Content-Type", "application/json").end(new JsonObject().put("credential",
        new JsonObject().put("access", key.getString("access")).put("secret", key.getString("secret"))).encode());
  }
}
