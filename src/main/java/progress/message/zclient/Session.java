package progress.message.zclient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;

/**
 * A session on a broker connection: its frames carry the session's ID, and its sends are marked
 * transacted when the session is.
 */
public class Session {

  private final Connection m_connection;
  private final int m_id;
  private final boolean m_transacted;

  public Session(Connection connection, int id, boolean transacted) {
    m_connection = connection;
    m_id = id;
    m_transacted = transacted;
  }

  public Connection getConnection() {
    return m_connection;
  }

  /**
   * Sends a request and waits for its reply, which the resolver hands over; a negative timeout
   * waits without limit (until the reply or the end of the connection).
   */
  public Message request(Envelope envelope, long timeout, IJobResolver resolver) throws IOException {
    long id = m_connection.nextRequestID();
    // The job is registered before the frame is written, so a reply that comes back at once
    // already has a job to complete.
    Future<Message> job = resolver.addJob(id);
    m_connection.write(new Frame(Frame.REQUEST, (byte) 0, id, m_id, envelope));
    return await(job, timeout);
  }

  /**
   * Sends a message. The broker acknowledges it when sync or acked; a sync send waits for that
   * acknowledgement and returns it, the others return null.
   */
  public Message send(Envelope envelope, boolean sync, boolean acked) throws IOException {
    long id = m_connection.nextRequestID();
    // Only sync sends register a job. An acked async send is answered, but nothing waits for that
    // answer here.
    Future<Message> job = sync ? m_connection.addJob(id) : null;
    // A sync send on a transacted session gets flags 3 (ACK_WANTED | TRANSACTED). An unacked async
    // send on a plain session gets 0.
    int flags = (sync || acked ? Frame.ACK_WANTED : 0) | (m_transacted ? Frame.TRANSACTED : 0);
    m_connection.write(new Frame(Frame.SEND, (byte) flags, id, m_id, envelope));
    return sync ? await(job, -1) : null;
  }

  private static Message await(Future<Message> job, long timeout) throws IOException {
    try {
      return timeout < 0 ? job.get() : job.get(timeout, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      // Jobs fail only with the connection's IOException, as IJobResolver states, so that cause is
      // rethrown as it is.
      throw (IOException) e.getCause();
    } catch (TimeoutException e) {
      throw new EGeneralException(prAccessor.getString("REQUEST_TIMEOUT"));
    } catch (InterruptedException e) {
      // Restores the interrupt flag that get cleared, so callers further up still see it.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException();
    }
  }
}
