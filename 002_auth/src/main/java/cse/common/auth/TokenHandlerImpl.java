/*
 * Authenticates each incoming request, either by an X-Auth-Token header or by AK, hashed AK/SK and
 * project headers, and then decides whether the caller may proceed. handle skips paths listed by
 * TokenAcessMgr and otherwise calls tokenValid, which gets a TokenPair from getServiceToken and
 * then runs the role validators in ascending order(). Token pairs are cached in TokenPool under a
 * key built from the credentials, and the same pool limits how often a key may attempt
 * authentication. A token that is not cached is fetched from IAM with admin credentials, or from
 * the proxy client, depending on proxyMode.
 */
package cse.common.auth;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.auth.valid.PreValidator;
import cse.common.auth.valid.RoleValidator;
import cse.common.auth.valid.ValidResult;
import cse.common.http.error.ErrorHandler;
import cse.common.sign.SignerUtils;
import cse.common.token.Token;
import cse.common.token.TokenHelper;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component("tokenHandler")
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class TokenHandlerImpl extends TokenHandler implements InitializingBean {

  /**
   * Logs the message of every request rejected with 401.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenHandlerImpl.class);

  /**
   * Only the value "iamproxy" selects getTokenFromIam; any other value selects
   * getTokenFromCseProxy.
   */
  @Value("${cse.server.proxymode:iamproxy}")
  private String proxyMode;

  /**
   * A token whose user name equals this value, ignoring case, bypasses every role validator.
   */
  @Value("${paas.domain:op_svc_cse}")
  private String innerUser;

  @Autowired
  private IAMClient iamClient;

  @Autowired
  private IAMProxyClient iamProxyClient;

  @Autowired
  @Qualifier("paasAdminKey")
  private PaasAdminKey paasAdminKey;

  @Autowired
  private List<RoleValidator> roleValidatorList;

  /**
   * Sorts the injected list in place by order(), so tokenValid runs validators with lower numbers
   * first, for example order 1 before order 3.
   */
  @Override
  public void afterPropertiesSet() {
    if (!CollectionUtils.isEmpty(roleValidatorList)) {
      roleValidatorList.sort(Comparator.comparingInt(RoleValidator::order));
    }
  }

  @Override
  public void handle(RoutingContext context) {
    // A path is exempt only when it equals the normalised request path exactly, so it matches
    // neither as a prefix nor with a trailing slash.
    for (String path : TokenAcessMgr.getPaths()) {
      if (path.equals(context.normalisedPath())) {
        context.next();
        return;
      }
    }

    tokenValid(context).setHandler(ar -> {
      String errorMsg = "";
      ValidResult validResult = ar.result();
      boolean failed = false;
      // A failed future, a null or indeterminate result, and a deny result all end in a 401 whose
      // message starts with "auth token valid fail:".
      if (ar.failed()) {
        errorMsg = ar.cause().getMessage();
        if (!StringUtils.isEmpty(errorMsg)) {
          errorMsg = "auth token valid fail: " + errorMsg;
        } else {
          errorMsg = "auth token valid fail: too many errors!";
        }
        failed = true;
      } else if (validResult == null ||
          ValidResult.Result.INDETERIMINATE.equals(validResult.getValidResult())) {
        errorMsg = "auth token valid fail: Unknown User";
        failed = true;
      } else if (ValidResult.Result.DENY.equals(validResult.getValidResult())) {
        errorMsg = "auth token valid fail: " + validResult.getMsg();
        failed = true;
      }

      if (failed) {
        LOGGER.error(errorMsg);
        ErrorHandler.rawResponse(context, 401, 401, errorMsg);
        return;
      }

      context.next();
    });
  }

  @Override
  public Future<ValidResult> tokenValid(MultiMap headers, HttpMethod method, String path, String remoteAddr,
      Consumer<Token> call) {
    return getServiceToken(headers, remoteAddr).compose(tokenPair -> {
      if (call != null) {
        call.accept(tokenPair.getToken());
      }

      // Any user other than the inner user gets a result from the validator chain below.
      Future<ValidResult> future = Future.future();
      String userName = tokenPair.getToken().getToken().getUser().getName();

      if (innerUser.equalsIgnoreCase(userName)) {
        PreValidator.createHeaders(headers, tokenPair);
        future.complete(ValidResult.success());
        return future;
      }

      // The chain starts as indeterminate, so the first validator always runs.
      future.complete(ValidResult.indeterminate());
      for (RoleValidator validator : roleValidatorList) {
        // Each step calls its validator only while the result so far is null or indeterminate. The
        // first success or deny passes unchanged through every later step, so later validators are
        // never called. If every validator stays indeterminate, handle reports "Unknown User".
        future = future.compose(ret -> {
          if (ret == null ||
              ValidResult.Result.INDETERIMINATE.equals(ret.getValidResult())) {
            if (ret == null) {
              LOGGER.warn("RoleValidator {} return null, skip it",
                  validator.getClass().getSimpleName());
            }
            return validator.valid(headers, method, path, remoteAddr, tokenPair);
          }

          return Future.succeededFuture(ret);
        });

      }

      return future;
    });
  }

  @Override
  public Future<TokenPair> getServiceToken(MultiMap headers, String remoteAddr) {
    // xauthtoken mode
    String xAuthToken = headers.get("X-Auth-Token");
    String tokenHashCode = TokenPool.getTokenKey(xAuthToken);
    if (!StringUtils.isEmpty(tokenHashCode)) {
      // The attempt limit is checked before the cache, so a key over the limit fails even when its
      // token is cached.
      if (!TokenPool.validate(tokenHashCode)) {
        return Future.failedFuture("Number of authentication times exceed limit!");
      }

      TokenPair tokenPair = TokenPool.get(tokenHashCode);
      if (tokenPair == null) {
        // On a cache miss the raw header is parsed. If parsing yields nothing, the key is marked
        // invalid in the pool.
        String plainTk = TokenHelper.createToken(xAuthToken);
        if (StringUtils.isEmpty(plainTk)) {
          TokenPool.cacheInvalid(tokenHashCode);
          return Future.failedFuture("invalid token");
        }

        Token newToken = Token.createToken(plainTk);
        newToken.setTokenKey(tokenHashCode);
        tokenPair = new TokenPair(xAuthToken, newToken);

        TokenPool.put(tokenHashCode, tokenPair);
      }

      // Expiry is checked on every call, cached or freshly parsed, and an expired token marks its
      // key invalid.
      if (TokenHelper.isTokenExpired(tokenPair.getToken())) {
        TokenPool.cacheInvalid(tokenHashCode);
        return Future.failedFuture("Auth token is expired");
      }

      return Future.succeededFuture(tokenPair);
    }

    String ak = headers.get("X-Service-AK");
    String shaAKSK = headers.get("X-Service-ShaAKSK");
    String project = headers.get("X-Service-Project");
    String tokenKey = TokenPool.getTokenKey(remoteAddr, ak, shaAKSK, project);
    // The limit is checked before the headers are required, so requests with missing headers are
    // still counted under their key.
    if (!TokenPool.validate(tokenKey)) {
      return Future.failedFuture("Number of authentication times exceed limit!");
    }
    if (StringUtils.isEmpty(ak) || StringUtils.isEmpty(shaAKSK) ||
        StringUtils.isEmpty(project)) {
      TokenPool.cacheInvalid(remoteAddr, ak, shaAKSK, project);
      return Future.failedFuture("AK/SK/project not present");
    }

    TokenPair tokenPair = TokenPool.get(tokenKey);
    // A cached AK/SK pair is returned with no expiry check, unlike the X-Auth-Token branch.
    if (tokenPair != null) {
      return Future.succeededFuture(tokenPair);
    }

    Future<TokenPair> tokenFuture = proxyMode.equals("iamproxy") ?
        getTokenFromIam(ak, shaAKSK, project, remoteAddr) :
        getTokenFromCseProxy(ak, shaAKSK, project, remoteAddr);

    return tokenFuture.map(tk -> {
      // The pool key is stored on the token so that validators can refer back to the same pool
      // entry.
      tk.getToken().setTokenKey(tokenKey);
      TokenPool.put(tokenKey, tk);

      return tk;
    });
  }

  private Future<TokenPair> getTokenFromIam(String ak, String shaAKSK, String project, String remoteAddr) {
    Future<TokenPair> tokenPairFuture = Future.future();

    // Chain: log in as the configured admin, look up the secret key for the AK, confirm the
    // caller's hash, then request a token pair scoped to the project. Any failure along the way
    // fails tokenPairFuture with that cause.
    iamClient.getTokenByPwd(paasAdminKey.getUser().toCharArray(),
        paasAdminKey.getPwd().toCharArray(),
        paasAdminKey.getDomain())
        .compose(adminToken -> iamClient.getSecretKey(adminToken, ak))
        .compose(secretKey -> {
          Future<String> future = Future.future();

          try {
            // The caller must send the SHA-256 value that SignerUtils derives from the secret key
            // and the AK. An exception while hashing is reported the same way as a mismatch.
            String curShaSK = SignerUtils.sha256Encode(secretKey, ak);
            if (curShaSK.equals(shaAKSK)) {
              future.complete(secretKey);
            } else {
              future.fail("AK/SK is not mismatching!");
            }
          } catch (Exception e) {
            future.fail("AK/SK is not mismatching!");
          }
          return future;
        })
        .compose(secretKey -> iamClient.getTokenPairByAKSKProject(ak,
            secretKey,
            project))
        .setHandler(ar -> {
          if (ar.succeeded()) {
            tokenPairFuture.complete(ar.result());
          } else {
            tokenPairFuture.fail(ar.cause());
          }
        });

    return tokenPairFuture;
  }

  private Future<TokenPair> getTokenFromCseProxy(String ak, String shaAKSK, String project, String remoteAddr) {
    return iamProxyClient.getServiceToken(ak, shaAKSK, project, null, remoteAddr)
        .map(simpleToken -> {
          // The proxy's key becomes the pair's raw token, and its value is parsed into the Token.
          Token token = Token.createToken(simpleToken.getValue());
          return new TokenPair(simpleToken.getKey(), token);
        });
  }
}
