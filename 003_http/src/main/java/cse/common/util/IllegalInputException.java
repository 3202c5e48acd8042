/*
 * A checked exception for rejected input that carries only a message.
 */
package cse.common.util;

public class IllegalInputException extends Exception {

  private static final long serialVersionUID = 1L;

  public IllegalInputException(String message) {
    super(message);
  }
}
