/*
 * Base for the route handlers that authenticate by token. Subclasses decide validity from the
 * headers, method, path and remote address, and they fetch service tokens. The RoutingContext
 * overload passes tokenValid the normalised path and the remote host, with no token callback.
 * getInternalToken logs the admin key in at IAM by password.
 */
package cse.common.auth;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.auth.valid.ValidResult;
import cse.common.http.BaseTokenHandler;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Authenticates requests by token. The internal token is an IAM token of the admin key.
 */
public abstract class TokenHandler extends BaseTokenHandler implements Handler<RoutingContext> {

  @Autowired
  private IAMClient iamClient;

  @Autowired
  @Qualifier("paasAdminKey")
  private PaasAdminKey paasAdminKey;

  public abstract Future<ValidResult> tokenValid(MultiMap headers, HttpMethod method, String path,
      String remoteAddr, Consumer<Token> call);

  public abstract Future<TokenPair> getServiceToken(MultiMap headers, String remoteAddr);

  /**
   * The normalised path is what gets checked, so path variants that normalise to the same path are
   * judged alike.
   */
  public Future<ValidResult> tokenValid(RoutingContext context) {
    HttpServerRequest request = context.request();
    return tokenValid(request.headers(), request.method(), context.normalisedPath(),
        request.remoteAddress().host(), null);
  }

  @Override
  public Future<String> getInternalToken() {
    return iamClient.getTokenByPwd(paasAdminKey.getUser().toCharArray(),
        paasAdminKey.getPwd().toCharArray(), paasAdminKey.getDomain());
  }
}
