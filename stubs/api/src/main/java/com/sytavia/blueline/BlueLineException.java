// Stand-in for the imaging service's API exception: unchecked, as the facade throws it without declaring it.
package com.sytavia.blueline;

public class BlueLineException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public BlueLineException(String message) {
    super(message);
  }

  public BlueLineException(Throwable cause) {
    super(cause);
  }
}
