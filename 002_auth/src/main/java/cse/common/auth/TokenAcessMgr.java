package cse.common.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The paths that skip authentication. Dispatchers add theirs.
 */
public final class TokenAcessMgr {

  private static final List<String> PATHS = new CopyOnWriteArrayList<>();

  private TokenAcessMgr() {
  }

  public static List<String> getPaths() {
    return PATHS;
  }
}
