/*
 * Tests the alarm client against local IAM and OC stubs on one shared Vert.x instance. Setup
 * stores the hex common key as a system property and starts both stubs. Each test then builds its
 * own Spring context through client(), whose properties name the alarm user, a credential made by
 * encrypt() and the deploy type. The tests send alarms through sendAlarm and use the requests
 * OcStub recorded to check which token reached OC, that a refused token request starts a back-off,
 * and that a physical engine sends the admin's IAM token.
 */
package cse.common.alarm.oc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.http.ClientProperties;
import cse.stubs.IamStub;
import cse.stubs.OcStub;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class OCALMClientTest {

  private static final Vertx VERTX = Vertx.vertx();

  private static final String KEY = "00112233445566778899aabbccddeeff";

  private static int iamPort;

  private static int ocPort;

  private static HttpServer oc;

  @BeforeClass
  public static void start() throws Exception {
    // SysCipherUtils.decryptByCommonKey reads this property before CSE_COMMON_KEY, so credentials
    // made by encrypt() below decrypt under the same key.
    System.setProperty("cse.common.key", KEY);
    iamPort = await(IamStub.start(VERTX, "127.0.0.1", 0)).actualPort();
    // Port 0 makes the system pick a free port, and the socket is closed again so the OC stub can
    // bind it. The fixed number lets a test restart the stub at the address the client still
    // points to.
    try (ServerSocket socket = new ServerSocket(0)) {
      ocPort = socket.getLocalPort();
    }
    oc = await(OcStub.start(VERTX, "127.0.0.1", ocPort));
  }

  @AfterClass
  public static void stop() {
    VERTX.close();
  }

  private static <T> T await(Future<T> future) throws Exception {
    CompletableFuture<T> done = new CompletableFuture<>();
    // A failed future yields null rather than an exception, and a future still open after 10
    // seconds makes get throw TimeoutException.
    future.setHandler(ar -> done.complete(ar.succeeded() ? ar.result() : null));
    return done.get(10, TimeUnit.SECONDS);
  }

  private static String failure(Future<?> future) throws Exception {
    CompletableFuture<String> done = new CompletableFuture<>();
    future.setHandler(ar -> done.complete(ar.failed() ? ar.cause().getMessage() : "succeeded"));
    return done.get(10, TimeUnit.SECONDS);
  }

  /**
   * Builds the layout decryptByCommonKey expects: a fixed 16-byte IV, then the ciphertext, all in
   * base64. For example, an 8-byte text pads to one 16-byte block, so data is 32 bytes and the
   * result is 44 characters.
   */
  private static String encrypt(String plain) throws Exception {
    byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(java.util.HexFormat.of().parseHex(KEY), "AES"),
        new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    byte[] data = new byte[16 + encrypted.length];
    System.arraycopy(iv, 0, data, 0, 16);
    System.arraycopy(encrypted, 0, data, 16, encrypted.length);
    return Base64.getEncoder().encodeToString(data);
  }

  private static OCALMClient client(String user, String deployType) throws Exception {
    Map<String, Object> properties = new HashMap<>();
    properties.put("cse.server.authmode", "token");
    properties.put("alarm.mode", "oc");
    properties.put("alarm.auth_user", user);
    properties.put("alarm.auth_cred", encrypt("Oc@12345"));
    properties.put("paas.deployType", deployType);
    // Each call makes a new context, so every bean the scan creates is fresh for each test; the
    // map source is added first so it overrides the other sources.
    AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
    spring.registerBean(Vertx.class, () -> VERTX);
    spring.registerBean("iam", ClientProperties.class, () -> address(iamPort));
    spring.registerBean("iamproxy", ClientProperties.class, () -> address(iamPort));
    spring.registerBean("alarm", ClientProperties.class, () -> address(ocPort));
    PaasAdminKey admin = new PaasAdminKey();
    admin.setUser("op_svc_cse");
    admin.setPwd("Admin@123");
    admin.setDomain("op_svc_cse");
    spring.registerBean("paasAdminKey", PaasAdminKey.class, () -> admin);
    spring.scan("cse.common");
    spring.refresh();
    return spring.getBean(OCALMClient.class);
  }

  private static ClientProperties address(int port) {
    ClientProperties properties = new ClientProperties();
    properties.setHost("127.0.0.1");
    properties.setPort(port);
    return properties;
  }

  /**
   * Returns the token field of the last request OcStub recorded; with none recorded, get(-1)
   * throws.
   */
  private static String lastToken() {
    List<JsonObject> received = OcStub.received();
    return received.get(received.size() - 1).getString("token");
  }

  @Test
  public void alarmsGoOutWithOneCachedOcTokenUntilRefused() throws Exception {
    OCALMClient client = client("alarm_user", "vm");
    assertEquals("a1", await(client.sendAlarm(new JsonObject().put("alarmid", "a1"))));
    String token = lastToken();
    assertEquals("a2", await(client.sendAlarm(new JsonObject().put("alarmid", "a2"))));
    assertEquals(token, lastToken());

    // Restarts the stub on the same port; the test then expects the client to send a different
    // token with the next alarm.
    await(Future.<Void>future(oc::close));
    oc = await(OcStub.start(VERTX, "127.0.0.1", ocPort));
    assertEquals("a3", await(client.sendAlarm(new JsonObject().put("alarmid", "a3"))));
    assertNotEquals(token, lastToken());
  }

  @Test
  public void failedTokenRequestStartsBackOff() throws Exception {
    OCALMClient client = client("nobody", "vm");
    // Records the count before the test, so the final assertion shows that neither alarm reached
    // OC.
    int received = OcStub.received().size();
    failure(client.sendAlarm(new JsonObject().put("alarmid", "b1")));
    assertEquals("get oc token fail, will not get the token in next 5 minutes because of OC rate limiter.",
        failure(client.sendAlarm(new JsonObject().put("alarmid", "b2"))));
    assertEquals(received, OcStub.received().size());
  }

  @Test
  public void physicalEngineSendsInternalToken() throws Exception {
    OCALMClient client = client("nobody", "physical-engine");
    assertEquals("c1", await(client.sendAlarm(new JsonObject().put("alarmid", "c1"))));
    // The token field is base64 of the IAM token JSON, and its user is the admin key's user, not
    // the configured alarm user.
    String token = new String(Base64.getDecoder().decode(lastToken()), StandardCharsets.UTF_8);
    assertEquals("op_svc_cse", new JsonObject(token).getJsonObject("token").getJsonObject("user").getString("name"));
  }
}
