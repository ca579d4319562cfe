package progress.message.zclient;

import java.util.concurrent.Future;

/**
 * Hands the broker's replies to the requests waiting for them.
 */
public interface IJobResolver {

  /**
   * The job that the reply to request {@code requestID} completes; it fails with the IOException
   * that ends the connection. Register it before the request goes out.
   */
  Future<Message> addJob(long requestID);
}
