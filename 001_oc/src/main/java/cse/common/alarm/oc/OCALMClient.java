/*
 * Posts alarm JSON to a remote alarm endpoint, getting an auth token first. sendAlarm picks the
 * token source from deployType, and doSendAlarm does the POST. On a first 401, doSendAlarm marks
 * the cached token invalid and retries once with a fresh token. getAlarmToken reuses a token for
 * 25 minutes and, after a token failure, refuses new token requests for 5 minutes. getTokenFromOC
 * blocks on a latch while its response handlers write the shared fields alarmToken, tokenTime,
 * validToken and ocErrorTime.
 */
package cse.common.alarm.oc;

import cse.common.encrypt.SysCipherUtils;
import cse.common.http.AbstractClient;
import cse.common.http.BaseTokenHandler;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * This class is used to get OC token, and send alarm to OC
 *
 */
@Component
@ConditionalOnExpression("'${alarm.mode}' == 'oc'")
public class OCALMClient extends AbstractClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(OCALMClient.class);

  /**
   * Cache lifetime of a token in milliseconds: 25 * 60 * 1000 = 1,500,000.
   */
  private static final long OC_TOKEN_VALID_TIME = 25 * 60 * 1000;

  /**
   * Milliseconds getTokenFromOC waits on its latch for a reply.
   */
  private static final int TIMEOUT = 2000;

  private String alarmToken;

  private long tokenTime;

  /**
   * Set true by a successful token reply, and false by a token failure or by a 401 on an alarm
   * upload.
   */
  private AtomicBoolean validToken = new AtomicBoolean(false);

  @Value("${alarm.auth_user:}")
  private String authUser;

  @Value("${alarm.auth_cred:}")
  private String authPwd;

  // OC映射的IP地址
  @Value("${alarm.auth_host:}")
  private String hostIP;

  @Value("${paas.deployType}")
  private String deployType;

  /**
   * Stays null until the first token request fails, then holds that failure time and starts the
   * backoff window.
   */
  private Long ocErrorTime;

  /**
   * Backoff after a token failure: 5 * 60 * 1000 = 300,000 ms.
   */
  private final Long ocErrorIntervalTime = 5 * 60 * 1000L;

  @Autowired
  @Qualifier("alarm")
  private ClientProperties properties;

  @Autowired
  private BaseTokenHandler tokenHandler;

  @Autowired
  private Vertx vertx;

  @Override
  public boolean useResponseStatusCode() {
    return true;
  }

  @Override
  public ClientProperties getClientProperties() {
    return properties;
  }

  public Future<String> sendAlarm(JsonObject alarm) {
    // On the "physical-engine" deploy type the token comes from tokenHandler, not from the cached
    // token.
    Future<String> future =
        "physical-engine".equalsIgnoreCase(deployType) ? tokenHandler.getInternalToken()
            : getAlarmToken();
    // compose runs only when the token future succeeded, and tryTimes 0 marks the first attempt.
    return future.compose(tk -> doSendAlarm(tk, alarm, 0)).setHandler(ar -> {
      if (ar.failed()) {
        LOGGER.error("send alarm has some error!", ar.cause());
      }
    });
  }

  private Future<String> doSendAlarm(String token, JsonObject alarm, int tryTimes) {
    Future<String> future = Future.future();
    JsonObject body = new JsonObject().put("data", alarm);
    request(ClientRequestOptions.builder()
        .post()
        .url("/oc/v2.3/alarm/thirdalarms")
        .putHeader("Content-Type",
            "application/json;charset=UTF-8")
        .putHeader("X-Auth-Token", token)
        .body(body.encode())
        .bodyHandler(rspBody -> {
          LOGGER.info("upload alarm success: {} {}, firing {}", alarm.getString("alarmid"),
              alarm.getString("resourceid"),
              alarm.getString("category", "1"));
          future.complete(alarm.getString("alarmid"));
        })
        .errorHandler(cause -> {
          // Only the first attempt is retried. A 401 on the retry (tryTimes 1) falls to the else
          // branch, so at most two POSTs are made per alarm.
          if (cause.getStatusCode() == HttpResponseStatus.UNAUTHORIZED.code() && tryTimes == 0) {
            LOGGER.info("upload alarm token invalid, refresh token: " + cause.getMessage());
            // Marks the cached token unusable, so getAlarmToken fetches a new one for the retry. It
            // blocks while OC answers on this event loop, so it runs on a worker.
            validToken.set(false);
            Future<String> fresh = Future.future();
            vertx.<String>executeBlocking(f -> ("physical-engine".equalsIgnoreCase(deployType)
                ? tokenHandler.getInternalToken() : getAlarmToken()).setHandler(f), fresh);
            // completer passes the retry's result or failure on to the future returned to the
            // caller.
            fresh.compose(tk -> doSendAlarm(tk, alarm, 1)).setHandler(future.completer());
          } else {
            LOGGER.error("upload alarms {} fail: {}", alarm, cause.getCause().getMessage());
            future.fail("upload alarms fail: " + cause.getCause().getMessage());
          }
        })
        .build());
    return future;
  }

  private synchronized Future<String> getAlarmToken() {
    // Example: a token fetched at time t is reused at t+24min, while a call at t+26min fetches a
    // new one.
    if (validToken.get() && !StringUtils.isEmpty(alarmToken)
        && (tokenTime + OC_TOKEN_VALID_TIME > System.currentTimeMillis())) {
      return Future.succeededFuture(alarmToken);
    } else if (ocErrorTime != null
        && System.currentTimeMillis() - ocErrorTime < ocErrorIntervalTime) {
      return Future.failedFuture(
          "get oc token fail, will not get the token in next 5 minutes because of OC rate limiter.");
    }
    // Blocks the caller for up to TIMEOUT. Fails unless OC replied with a token in that time.
    String token = getTokenFromOC();
    // Success depends on the handler having set validToken and tokenTime, not on token being
    // non-null. A failed reply leaves validToken false and gives a failed future.
    if (validToken.get() && tokenTime + OC_TOKEN_VALID_TIME > System.currentTimeMillis()) {
      return Future.succeededFuture(token);
    }
    return Future.failedFuture("get oc token fail");
  }

  // 获取OC Token进行校验, 调用API接口获取认证信息
  private String getTokenFromOC() {
    LOGGER.info("Get token from oc!");
    // Either response handler counts down the latch, which releases await early.
    CountDownLatch latch = new CountDownLatch(1);
    JsonObject body = new JsonObject().put("user_id", authUser)
        .put("value", new String(SysCipherUtils.decryptByCommonKey(authPwd.toCharArray())))
        .put("host_ip", hostIP);
    request(ClientRequestOptions.builder()
        .post()
        .url("/oc/v2.3/tokens")
        .putHeader("Content-Type",
            "application/json;charset=UTF-8")
        .body(body.encode())
        .bodyHandler(rspBody -> {
          LOGGER.info("get oc token success!");
          validToken.set(true);
          alarmToken = rspBody.toJsonObject().getString("data");
          tokenTime = System.currentTimeMillis();
          latch.countDown();
        })
        .errorHandler(cause -> {
          LOGGER.error("get oc token fail: {}", cause.getCause().getMessage());
          ocErrorTime = System.currentTimeMillis();
          validToken.set(false);
          LOGGER.error(
              "get oc token fail, won't get the token in next new 5 minutes because of OC rate limiter.");
          latch.countDown();
        })
        .build());
    try {
      // The boolean result of await is ignored. After a timeout the method returns whatever
      // alarmToken holds then.
      latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      LOGGER.error("get oc token timeout: {}");
    }
    return alarmToken;
  }
}
