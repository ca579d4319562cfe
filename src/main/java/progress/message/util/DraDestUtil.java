package progress.message.util;

/**
 * Destinations of dynamic routing: http and https URL destinations go through the broker's
 * HTTP routing.
 */
public class DraDestUtil {

  /** The routing of http and https URL destinations. */
  public static final String SONIC_HTTP = "HTTP";

  public static boolean isHttpOrHttps(String dest) {
    return dest != null && (dest.regionMatches(true, 0, "http://", 0, 7) || dest.regionMatches(true, 0, "https://", 0, 8));
  }
}
