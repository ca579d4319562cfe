package progress.message.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The client's message texts, read from prAccessor.properties beside this class.
 */
public class prAccessor {

  private static final Properties TEXTS = new Properties();

  static {
    // Loaded once, when the class is first used. A read failure escapes the initializer, and the
    // class then cannot be used at all.
    try (InputStream in = prAccessor.class.getResourceAsStream("prAccessor.properties")) {
      TEXTS.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The text of a key; the key itself when the bundle has no such entry. */
  public static String getString(String key) {
    // A missing entry yields the key itself, so a caller never gets null.
    return TEXTS.getProperty(key, key);
  }
}
