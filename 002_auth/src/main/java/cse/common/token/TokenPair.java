package cse.common.token;

/**
 * A raw token string and the token it carries.
 */
public class TokenPair {

  private final String rawToken;

  private final Token token;

  public TokenPair(String rawToken, Token token) {
    this.rawToken = rawToken;
    this.token = token;
  }

  public String getRawToken() {
    return rawToken;
  }

  public Token getToken() {
    return token;
  }
}
