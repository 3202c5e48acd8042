/*
 * Immutable outcome of one validator: OK, DENY with a message, or INDETERIMINATE, which leaves the
 * decision to the validators after it. Only fail sets a message; the other two carry null.
 */
package cse.common.auth.valid;

public class ValidResult {

  public enum Result {
    OK, DENY, INDETERIMINATE
  }

  private final Result validResult;

  private final String msg;

  private ValidResult(Result validResult, String msg) {
    this.validResult = validResult;
    this.msg = msg;
  }

  public static ValidResult success() {
    return new ValidResult(Result.OK, null);
  }

  public static ValidResult fail(String msg) {
    return new ValidResult(Result.DENY, msg);
  }

  public static ValidResult indeterminate() {
    return new ValidResult(Result.INDETERIMINATE, null);
  }

  public Result getValidResult() {
    return validResult;
  }

  public String getMsg() {
    return msg;
  }
}
