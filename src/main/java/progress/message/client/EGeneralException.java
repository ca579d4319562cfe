package progress.message.client;

import java.io.IOException;

/**
 * A general failure inside the client's messaging layer. It is an IOException, so the callers
 * that handle the layer's I/O failures handle it too.
 */
public class EGeneralException extends IOException {

  /**
   * Fixed so that serialized instances stay readable when the class changes.
   */
  private static final long serialVersionUID = 1L;

  public EGeneralException(String message) {
    super(message);
  }
}
