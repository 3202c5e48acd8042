/*
 * Restricts a physical-engine deployment to the single domain and project it is configured for,
 * and is active only when paas.deployType is "physical-engine". It fills the request headers from
 * the token pair, reads the domain and project back from them, and allows the request only when
 * both match ENGINE_OWNER and ENGINE_PROJECT.
 */
package cse.common.auth.valid;

import cse.common.https.ContextUtil;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class PhysicalEngineValidator implements RoleValidator {

  @Value("${ENGINE_OWNER:default}")
  private String engineOwner;

  @Value("${ENGINE_PROJECT:default}")
  private String engineProject;

  @Override
  public int order() {
    // Order 1 places it before CSEValidator. Because it never returns indeterminate, its success
    // or deny ends the validator chain.
    return 1;
  }

  @Override
  public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr,
                                   TokenPair tokenPair) {
    PreValidator.createHeaders(headers, tokenPair);
    String domain = ContextUtil.getDomain(headers);
    String project = ContextUtil.getProjectName(headers);

    // Both must match exactly and case-sensitively. With the environment variables unset, only
    // domain "default" with project "default" is allowed.
    if (this.engineOwner.equals(domain) &&
        this.engineProject.equals(project)) {
      return Future.succeededFuture(ValidResult.success());
    }

    return Future.succeededFuture(ValidResult.fail(String.format(
        "domain %s, project %s is not allow to access the target engine",
        domain,
        project)));
  }
}
