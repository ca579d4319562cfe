package progress.message.client;

/**
 * A general failure inside the client's messaging layer.
 */
public class EGeneralException extends Exception {

  private static final long serialVersionUID = 1L;

  public EGeneralException(String message) {
    super(message);
  }
}
