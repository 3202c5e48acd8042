/*
 * Binds IAM token JSON by private fields, since field visibility ANY lets Jackson read and set
 * them without setters. Unknown properties are skipped at every level. tokenKey is never read from
 * or written to JSON; callers set it after parsing.
 */
package cse.common.token;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.vertx.core.json.Json;

import java.util.List;

/**
 * The token JSON that IAM issues: {"token": {"user": {"name", "id", "domain": {"name", "id"}},
 * "project": {"name", "id"}, "roles": [{"id", "name"}], "expires_at"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Token {

  /**
   * Null when the JSON has no token object; TokenHelper.createToken treats that as no token.
   */
  private Body token;

  @JsonIgnore
  private String tokenKey;

  public static Token createToken(String json) {
    return Json.decodeValue(json, Token.class);
  }

  public Body getToken() {
    return token;
  }

  public String getTokenKey() {
    return tokenKey;
  }

  public void setTokenKey(String tokenKey) {
    this.tokenKey = tokenKey;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  public static class Body {
    private User user;

    private IdAndNamePair project;

    private List<IdAndNamePair> roles;

    /**
     * An ISO-8601 instant that TokenHelper.isTokenExpired parses; a missing or unparsable value
     * counts as expired.
     */
    @JsonProperty("expires_at")
    private String expiresAt;

    public User getUser() {
      return user;
    }

    public IdAndNamePair getProject() {
      return project;
    }

    public List<IdAndNamePair> getRoles() {
      return roles;
    }

    public String getExpiresAt() {
      return expiresAt;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  public static class User {
    private String name;

    private String id;

    /**
     * Null when IAM sends no domain; RealNameVerify then treats the user as unverified.
     */
    private Domain domain;

    public String getName() {
      return name;
    }

    public Domain getDomain() {
      return domain;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  public static class IdAndNamePair {
    private String id;

    private String name;

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * A user's domain; verified when IAM has marked its real name verified.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  public static class Domain extends IdAndNamePair {
    /**
     * Defaults to false when the JSON has no verified field.
     */
    private boolean verified;

    public boolean isVerified() {
      return verified;
    }
  }
}
