/*
 * Runs the TokenHandler bean of two Spring contexts over HTTP, in front of an echo handler,
 * against IAM and IAM-proxy stubs. iamMode sets a region and a vm deploy type. physicalProxyMode
 * sets the cseproxy proxy mode, a physical-engine deploy type and the engine's owner and project.
 * Each test sends a request with an X-Auth-Token or AK/SK headers and checks the status, plus
 * either the echoed domain and project or the 401 error message. TokenPool and TokenAcessMgr are
 * static, so failures, cached pairs and open paths recorded by one test remain for the others.
 */
package cse.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.http.ClientProperties;
import cse.common.sign.SignerUtils;
import cse.stubs.IamStub;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class TokenHandlerImplTest {

  private static final Vertx VERTX = Vertx.vertx();

  /**
   * The ShaAKSK for AK-ALICE, made the way IAMClient signs: the HMAC-SHA256 of the AK keyed by the
   * SK.
   */
  private static final String SHA_ALICE = SignerUtils.sha256Encode("SK-ALICE", "AK-ALICE");

  private static AnnotationConfigApplicationContext iamMode;

  private static AnnotationConfigApplicationContext physicalProxyMode;

  private static int iamModePort;

  private static int physicalPort;

  @BeforeClass
  public static void start() throws Exception {
    int iam = await(IamStub.start(VERTX, "127.0.0.1", 0)).actualPort();
    int proxy = await(IamStub.startProxy(VERTX, "127.0.0.1", 0)).actualPort();
    iamMode = spring(iam, proxy, "paas.region", "r1", "paas.deployType", "vm");
    // No paas.region is set here, unlike in iamMode.
    physicalProxyMode = spring(iam, proxy, "cse.server.proxymode", "cseproxy", "paas.deployType",
        "physical-engine", "ENGINE_OWNER", "tenant1", "ENGINE_PROJECT", "cn-north-1");
    iamModePort = serve(iamMode);
    physicalPort = serve(physicalProxyMode);
  }

  @AfterClass
  public static void stop() {
    iamMode.close();
    physicalProxyMode.close();
    VERTX.close();
  }

  private static <T> T await(Future<T> future) throws Exception {
    CompletableFuture<T> done = new CompletableFuture<>();
    // ar.result() is null for a failed future, so setup failures show as nulls rather than as
    // exceptions.
    future.setHandler(ar -> done.complete(ar.result()));
    return done.get(10, TimeUnit.SECONDS);
  }

  private static AnnotationConfigApplicationContext spring(int iam, int proxy, String... settings) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("cse.server.authmode", "token");
    // Settings come as key, value pairs; an odd count makes settings[i + 1] throw.
    for (int i = 0; i < settings.length; i += 2) {
      properties.put(settings[i], settings[i + 1]);
    }
    AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
    spring.registerBean(Vertx.class, () -> VERTX);
    spring.registerBean("iam", ClientProperties.class, () -> client(iam));
    spring.registerBean("iamproxy", ClientProperties.class, () -> client(proxy));
    PaasAdminKey admin = new PaasAdminKey();
    admin.setUser("op_svc_cse");
    admin.setPwd("Admin@123");
    admin.setDomain("op_svc_cse");
    spring.registerBean("paasAdminKey", PaasAdminKey.class, () -> admin);
    spring.scan("cse.common");
    spring.refresh();
    return spring;
  }

  private static ClientProperties client(int port) {
    ClientProperties properties = new ClientProperties();
    properties.setHost("127.0.0.1");
    properties.setPort(port);
    return properties;
  }

  private static int serve(AnnotationConfigApplicationContext spring) throws Exception {
    Router router = Router.router(VERTX);
    // getBean by type needs exactly one TokenHandler subclass among the scanned beans, or Spring
    // refuses.
    router.route().handler(spring.getBean(TokenHandler.class));
    // Reached only when the token handler passes the request on; an absent header prints as null,
    // as in "200 null/null".
    router.route().handler(ctx -> ctx.response().end(ctx.request().getHeader("X-Domain-Name") + "/"
        + ctx.request().getHeader("X-Project-Name")));
    return await(Future.<HttpServer>future(f -> VERTX.createHttpServer().requestHandler(router::accept)
        .listen(0, "127.0.0.1", f))).actualPort();
  }

  /**
   * Base64 of {"token": ...} in the shape Token parses, with a fixed project cn-north-1 of id p
   * and one role.
   */
  private static String token(String user, String domain, boolean verified, String role, Instant expires) {
    JsonObject token = new JsonObject().put("user", new JsonObject().put("name", user)
        .put("domain", new JsonObject().put("name", domain).put("verified", verified)))
        .put("project", new JsonObject().put("name", "cn-north-1").put("id", "p"))
        .put("roles", new JsonArray().add(new JsonObject().put("name", role)))
        .put("expires_at", expires.toString());
    return Base64.getEncoder().encodeToString(new JsonObject().put("token", token).encode()
        .getBytes(StandardCharsets.UTF_8));
  }

  private static String token(String user, String domain, boolean verified, String role) {
    // The token is valid for 600 seconds from now.
    return token(user, domain, verified, role, Instant.now().plusSeconds(600));
  }

  /**
   * The status and body of the answer, as "status body".
   */
  private static String call(int port, String method, String path, String... headers) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    connection.setRequestMethod(method);
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    int status = connection.getResponseCode();
    // HttpURLConnection throws from getInputStream on statuses of 400 and up, so those bodies are
    // read from the error stream.
    byte[] body = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
    String text = new String(body, StandardCharsets.UTF_8);
    // A 401 body is JSON, so only its errorMessage is compared; other bodies are compared whole.
    return status + " " + (status == 401 ? new JsonObject(text).getString("errorMessage") : text);
  }

  @Test
  public void authTokenPassesWithIdentityOrIsRefused() throws Exception {
    // The spoofed X-Domain-Name is replaced by the token's domain before the echo handler reads
    // it.
    assertEquals("200 tenant1/cn-north-1", call(iamModePort, "GET", "/items",
        "X-Auth-Token", token("alice", "tenant1", true, "te_admin"), "X-Domain-Name", "spoofed"));
    assertEquals("401 auth token valid fail: Auth token is expired", call(iamModePort, "GET", "/items",
        "X-Auth-Token", token("alice", "tenant1", true, "te_admin", Instant.now().minusSeconds(1))));
    assertEquals("401 auth token valid fail: invalid token",
        call(iamModePort, "GET", "/items", "X-Auth-Token", "not-a-token"));
    // A request with no token headers at all gets the AK/SK message.
    assertEquals("401 auth token valid fail: AK/SK/project not present", call(iamModePort, "GET", "/items"));
  }

  @Test
  public void akskTokenFromIamOrProxyAndThenFromPool() throws Exception {
    assertEquals("200 tenant1/cn-north-1", call(iamModePort, "GET", "/items", "X-Service-AK", "AK-ALICE",
        "X-Service-ShaAKSK", SHA_ALICE, "X-Service-Project", "cn-north-1"));
    // The pair is cached under the hash of the remote address, AK, ShaAKSK and project.
    assertNotNull(TokenPool.get(TokenPool.getTokenKey("127.0.0.1", "AK-ALICE", SHA_ALICE, "cn-north-1")));
    assertEquals("401 auth token valid fail: AK/SK is not mismatching!", call(iamModePort, "GET", "/items",
        "X-Service-AK", "AK-ALICE", "X-Service-ShaAKSK", "wrong", "X-Service-Project", "cn-north-1"));

    String carol = SignerUtils.sha256Encode("SK-CAROL", "AK-CAROL");
    // The configured owner is tenant1, while the stub's token for this AK is in domain tenant2, so
    // access to the engine is refused.
    assertEquals("401 auth token valid fail: domain tenant2, project cn-north-1 is not allow to access the target engine",
        call(physicalPort, "GET", "/items", "X-Service-AK", "AK-CAROL", "X-Service-ShaAKSK", carol,
            "X-Service-Project", "cn-north-1"));
    // The refused pair still stays in the pool.
    assertNotNull(TokenPool.get(TokenPool.getTokenKey("127.0.0.1", "AK-CAROL", carol, "cn-north-1")));
  }

  @Test
  public void fiveFailuresExceedTheLimit() throws Exception {
    // Each failure is recorded under the key of "bad-token". The sixth call finds five failures
    // within five minutes and gets the limit message instead.
    for (int i = 0; i < 5; i++) {
      assertEquals("401 auth token valid fail: invalid token",
          call(iamModePort, "GET", "/items", "X-Auth-Token", "bad-token"));
    }
    assertEquals("401 auth token valid fail: Number of authentication times exceed limit!",
        call(iamModePort, "GET", "/items", "X-Auth-Token", "bad-token"));
  }

  @Test
  public void rolesDecideWrites() throws Exception {
    String readonly = "401 auth token valid fail: User is readonly!";
    // Readonly and guest roles are refused on writes.
    assertEquals(readonly, call(iamModePort, "POST", "/items", "X-Auth-Token", token("bob", "tenant1", true, "readonly")));
    assertEquals(readonly, call(iamModePort, "PUT", "/items", "X-Auth-Token", token("dan", "tenant1", true, "guest")));
    // iamMode sets a region, so an unverified domain is refused.
    assertEquals("401 auth token valid fail: User has not been verified!",
        call(iamModePort, "DELETE", "/items", "X-Auth-Token", token("carol", "tenant2", false, "cse_adm")));
    assertEquals("200 tenant1/cn-north-1",
        call(iamModePort, "GET", "/items", "X-Auth-Token", token("bob", "tenant1", true, "readonly")));
    // In physical mode, the admin user written in capitals passes a write with neither a verified
    // domain nor a write role.
    assertEquals("200 op_svc_cse/cn-north-1",
        call(physicalPort, "POST", "/items", "X-Auth-Token", token("OP_SVC_CSE", "op_svc_cse", false, "none")));
    assertEquals("200 tenant1/cn-north-1",
        call(physicalPort, "POST", "/items", "X-Auth-Token", token("alice", "tenant1", true, "te_admin")));
  }

  @Test
  public void listedPathSkipsAuthentication() throws Exception {
    // The list is static, so the path stays open for every later request in the JVM.
    TokenAcessMgr.getPaths().add("/open");
    // "null/null" shows that the echo handler ran without identity headers being set.
    assertEquals("200 null/null", call(iamModePort, "GET", "/open"));
  }
}
