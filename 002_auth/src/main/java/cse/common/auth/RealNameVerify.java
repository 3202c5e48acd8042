package cse.common.auth;

import cse.common.token.Token;

import org.springframework.util.StringUtils;

/**
 * Real-name verification: in a region, a user whose domain IAM has not marked verified is
 * unverified. With no region, nothing needs verifying.
 */
public final class RealNameVerify {

  private static final RealNameVerify NONE = new RealNameVerify(false);

  private static final RealNameVerify REGIONAL = new RealNameVerify(true);

  private final boolean needed;

  private RealNameVerify(boolean needed) {
    this.needed = needed;
  }

  public static RealNameVerify getVerify(String region) {
    return StringUtils.isEmpty(region) ? NONE : REGIONAL;
  }

  /**
   * True when the token's user is not verified.
   */
  public boolean checkToken(Token token) {
    Token.Domain domain = token.getToken().getUser().getDomain();
    return needed && (domain == null || !domain.isVerified());
  }
}
