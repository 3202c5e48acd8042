package cse.common.datastore;

import java.util.Arrays;
import java.util.List;

/**
 * The environment of a request. Empty (none given) and the named environments are regular; All
 * stands for every regular one.
 */
public enum Environment {
  All("all"), Empty(""), Development("development"), Testing("testing"), Acceptance("acceptance"),
  Production("production");

  private final String name;

  Environment(String name) {
    this.name = name;
  }

  /**
   * The environment of that name; Empty for none or an unknown one.
   */
  public static Environment parse(String name) {
    return Arrays.stream(values()).filter(env -> env.name.equals(name)).findFirst().orElse(Empty);
  }

  public static List<Environment> regularEnvironments() {
    return Arrays.asList(Empty, Development, Testing, Acceptance, Production);
  }

  public boolean isRegular() {
    return this != All;
  }

  @Override
  public String toString() {
    return name;
  }
}
