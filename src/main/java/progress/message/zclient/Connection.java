package progress.message.zclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import progress.message.client.EGeneralException;
import progress.message.net.ProgressSocket;

/**
 * A connection to the broker over a ProgressSocket. After the login a reader thread takes the
 * broker's replies and hands each to the job registered for its request ID.
 */
public class Connection implements IJobResolver {

  private final ProgressSocket m_socket;
  private final DataOutputStream m_out;
  private final DataInputStream m_in;
  /**
   * Jobs by request ID; callers add them from any thread, the reader thread removes each as its
   * reply arrives.
   */
  private final Map<Long, CompletableFuture<Message>> m_jobs = new ConcurrentHashMap<Long, CompletableFuture<Message>>();
  private final AtomicLong m_requestID = new AtomicLong();
  /**
   * Set once by the reader when the stream fails; volatile so addJob and checkConnected on other
   * threads see it.
   */
  private volatile IOException m_lost;
  private String m_effectiveUid;
  private String m_applicationId;

  public Connection(ProgressSocket socket) throws IOException {
    m_socket = socket;
    m_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
  }

  /**
   * Logs in and starts the reader. The connect ID names the application. A refusal is an
   * EGeneralException with the broker's text. The reply is returned read up to the effective
   * user ID; the broker's other answers follow.
   */
  public Message login(String user, String password, String connectID, String clientID) throws IOException {
    // The login request has no subject.
    Message request = new Message(null);
    request.writeString(user);
    request.writeString(password);
    request.writeString(connectID);
    request.writeString(clientID);
    write(new Frame(Frame.LOGIN, (byte) 0, 0, 0, new Envelope(request)));
    // Read here, before the reader thread starts, so the reader cannot take the login reply.
    Message reply = Frame.read(m_in).envelope.getMessage();
    // The reply starts with a success flag, then either the refusal text or the effective user ID.
    if (!reply.readBoolean())
      throw new EGeneralException(reply.readUTF());
    m_effectiveUid = reply.readUTF();
    m_applicationId = connectID;
    // Started only after login, so from then on it is the only reader of m_in.
    Thread reader = new Thread(this::readReplies, "broker connection " + m_socket);
    // A daemon, so an open connection does not keep the JVM running.
    reader.setDaemon(true);
    reader.start();
    return reply;
  }

  private void readReplies() {
    try {
      while (true) {
        Frame reply = Frame.read(m_in);
        // replies nobody waits for (acknowledgements of asynchronous sends) are dropped
        CompletableFuture<Message> job = m_jobs.remove(reply.id);
        if (job != null)
          job.complete(reply.envelope.getMessage());
      }
    } catch (IOException e) {
      m_lost = e;
      // Fails the jobs waiting now; a job added later sees m_lost in addJob.
      for (CompletableFuture<Message> job : m_jobs.values())
        job.completeExceptionally(e);
    }
  }

  /**
   * Register the job before writing its request; a reply that arrives with no job is dropped.
   */
  public Future<Message> addJob(long requestID) {
    CompletableFuture<Message> job = new CompletableFuture<Message>();
    m_jobs.put(requestID, job);
    // Covers a job put after the reader swept the map: it still fails with the same exception.
    if (m_lost != null)
      job.completeExceptionally(m_lost);
    return job;
  }

  public long nextRequestID() {
    // The first ID handed out is 1.
    return m_requestID.incrementAndGet();
  }

  /** Throws the IOException that ended the connection, if it has ended. */
  public void checkConnected() throws IOException {
    if (m_lost != null)
      throw m_lost;
  }

  public void write(Frame frame) throws IOException {
    frame.write(m_out);
  }

  /** The user name the broker logged this connection in as. */
  public String getEffectiveUid() {
    return m_effectiveUid;
  }

  public String getApplicationId() {
    return m_applicationId;
  }

  public void close() throws IOException {
    m_socket.close();
  }
}
