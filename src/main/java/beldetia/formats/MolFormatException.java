package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule cannot be read.
 */
public class MolFormatException extends IOException {
  public MolFormatException(String message, Throwable cause) {
    super(message, cause);
  }
}
