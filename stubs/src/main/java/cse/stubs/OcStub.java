/*
 * Stand-in for OC, the operations center that takes alarms, which cannot be had here. It is not OC:
 * it issues tokens to the OC users of stubs-data.json and keeps the alarms sent with a token that it
 * or the IAM stand-in issued.
 */
package cse.stubs;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OcStub {

  private static final List<JsonObject> RECEIVED = new CopyOnWriteArrayList<>();

  private OcStub() {
  }

  /**
   * POST /oc/v2.3/tokens {"user_id", "value", "host_ip"}; POST /oc/v2.3/alarm/thirdalarms {"data"}
   * with X-Auth-Token. Each server issues its own tokens.
   */
  public static Future<HttpServer> start(Vertx vertx, String host, int port) {
    Set<String> issued = ConcurrentHashMap.newKeySet();
    Router router = Router.router(vertx);
    router.route().handler(BodyHandler.create());
    router.post("/oc/v2.3/tokens").handler(ctx -> {
      JsonObject body = ctx.getBodyAsJson();
      JsonObject user = IamStub.find("oc", "user", body.getString("user_id"));
      if (user == null || !user.getString("password").equals(body.getString("value"))) {
        ctx.response().setStatusCode(401).end("{\"error\": \"wrong user or password\"}");
        return;
      }
      String token = UUID.randomUUID().toString();
      issued.add(token);
      ctx.response().end(new JsonObject().put("data", token).encode());
    });
    router.post("/oc/v2.3/alarm/thirdalarms").handler(ctx -> {
      String token = ctx.request().getHeader("X-Auth-Token");
      if (token == null || !(issued.contains(token) || IamStub.issued(token))) {
        ctx.response().setStatusCode(401).end("{\"error\": \"invalid token\"}");
        return;
      }
      JsonObject alarm = ctx.getBodyAsJson().getJsonObject("data");
      RECEIVED.add(new JsonObject().put("token", token).put("alarm", alarm));
      System.out.println("OC alarm received: " + alarm.encode());
      ctx.response().end("{\"result\": \"ok\"}");
    });
    return IamStub.listen(vertx, router, host, port);
  }

  /**
   * The alarms received, each as {"token", "alarm"}.
   */
  public static List<JsonObject> received() {
    return RECEIVED;
  }
}
