/*
 * Mutable holder of the admin user, password and domain; TokenHandler reads all three to log in at
 * IAM by password for its internal token.
 */
package cse.common.auth.bean;

/**
 * The admin account of this service at IAM.
 */
public class PaasAdminKey {

  private String user;

  private String pwd;

  private String domain;

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPwd() {
    return pwd;
  }

  public void setPwd(String pwd) {
    this.pwd = pwd;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }
}
