/*
 * Stand-in for the message broker (not shipped with this code base) that the messaging client
 * (progress.message.jclient, jimpl, zclient) connects to. It listens for tcp connections through
 * ProgressEvsSocketFactory and for HTTP-tunnel connections through ProgressHttpSocketFactory,
 * reads and writes the client's own frames (progress.message.zclient.Frame), answers logins and
 * open-sender requests (an unknown queue gets error code 3005), stores each message under its
 * destination (a transacted session's at commit, none after rollback), acknowledges sends when
 * asked, and prints one line per stored message: destination, message ID, type and body.
 *
 * Start: java -cp "target/classes:target/dependency/*" progress.message.broker.Broker TCPPORT HTTPPORT QUEUE...
 */
package progress.message.broker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

import progress.message.jclient.Part;
import progress.message.jimpl.BytesMessage;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.evs.ProgressEvsSocketFactory;
import progress.message.net.http.ProgressHttpSocketFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.Frame;
import progress.message.zclient.Message;

public class Broker {

  /** The broker ID, the message-ID prefix and routing node name, and the session version it gives. */
  static final long BROKER_ID = 1;
  static final String NAME = "Broker1";
  static final int SESSION_VERSION = 30;

  private final Set<String> m_queues;
  private final Map<String, List<javax.jms.Message>> m_stored = new LinkedHashMap<String, List<javax.jms.Message>>();
  private final AtomicInteger m_connections = new AtomicInteger();
  private final ProgressServerSocket m_tcp;
  private final ProgressServerSocket m_http;

  /** Listens on the two ports (0: a free one); knows the queues named. */
  public Broker(int tcpPort, int httpPort, String... queues) throws IOException {
    m_queues = new TreeSet<String>(Arrays.asList(queues));
    m_tcp = ProgressEvsSocketFactory.createProgressServerSocket("tcp", null, tcpPort, 50, null, new Properties());
    m_http = new ProgressHttpSocketFactory().createProgressServerSocket(null, httpPort, 50, null, new Properties());
    acceptOn(m_tcp);
    acceptOn(m_http);
  }

  public int getTcpPort() {
    return m_tcp.getLocalPort();
  }

  public int getHttpPort() {
    return m_http.getLocalPort();
  }

  /** The messages stored under a destination name, in the order stored. */
  public synchronized List<javax.jms.Message> getMessages(String destination) {
    return new ArrayList<javax.jms.Message>(m_stored.getOrDefault(destination, List.of()));
  }

  /** Stops listening; connections end when their clients close them. */
  public void close() throws IOException {
    m_tcp.close();
    m_http.close();
  }

  private static void start(Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
  }

  private void acceptOn(ProgressServerSocket server) {
    start(() -> {
      try {
        while (true) {
          ProgressSocket socket = server.accept();
          start(() -> serve(socket));
        }
      } catch (IOException e) {
        // closed
      }
    });
  }

  private void serve(ProgressSocket socket) {
    Map<Integer, List<Envelope>> uncommitted = new HashMap<Integer, List<Envelope>>();
    try {
      socket.startTransportHandshake();
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      String user = Frame.read(in).envelope.getMessage().readString();
      Message login = ok();
      login.writeUTF(user == null ? "" : user);
      login.writeLong(BROKER_ID);
      login.writeString(NAME);
      login.writeInt(SESSION_VERSION);
      login.writeString(NAME);
      login.writeBoolean(false);
      login.writeBoolean(false);
      login.writeInt(m_connections.incrementAndGet());
      reply(out, 0, 0, login);
      while (true) {
        Frame frame = Frame.read(in);
        Message data = frame.envelope.getMessage();
        if (frame.type == Frame.REQUEST) {
          String subject = String.valueOf(data.getSubject());
          String operation = subject.substring(subject.lastIndexOf('.') + 1);
          Message answer = ok();
          if (operation.equals("openSender")) {
            String queue = data.readUTF();
            if (!data.readBoolean() && !m_queues.contains(queue))
              answer = unknownQueue(queue);
          } else if (operation.equals("commit")) {
            for (Envelope envelope : uncommitted.getOrDefault(frame.session, List.of()))
              store(envelope);
            uncommitted.remove(frame.session);
          } else if (operation.equals("rollback")) {
            uncommitted.remove(frame.session);
          } else {
            answer = error("Unknown request " + subject, 0);
          }
          reply(out, frame.id, frame.session, answer);
        } else if (frame.type == Frame.SEND) {
          Envelope envelope = frame.envelope;
          String dest = String.valueOf(envelope.getDestination());
          Message answer = ok();
          if (envelope.getDestination() instanceof javax.jms.Queue && envelope.getRouting() == null
              && !m_queues.contains(dest))
            answer = unknownQueue(dest);
          else if ((frame.flags & Frame.TRANSACTED) != 0)
            uncommitted.computeIfAbsent(frame.session, k -> new ArrayList<Envelope>()).add(envelope);
          else
            store(envelope);
          if ((frame.flags & Frame.ACK_WANTED) != 0)
            reply(out, frame.id, frame.session, answer);
        }
      }
    } catch (IOException | JMSException e) {
      // end of the connection; uncommitted messages are dropped
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        // already gone
      }
    }
  }

  private static void reply(DataOutputStream out, long id, int session, Message answer) throws IOException {
    new Frame(Frame.REPLY, (byte) 0, id, session, new Envelope(answer)).write(out);
  }

  private static Message ok() throws IOException {
    Message answer = new Message(null);
    answer.writeBoolean(true);
    return answer;
  }

  private static Message error(String text, int code) throws IOException {
    Message answer = new Message(null);
    answer.writeBoolean(false);
    answer.writeUTF(text);
    answer.writeInt(code);
    return answer;
  }

  private static Message unknownQueue(String queue) throws IOException {
    return error("Unknown queue " + queue, 3005);
  }

  private void store(Envelope envelope) throws JMSException {
    progress.message.jimpl.Message message = progress.message.jimpl.Message.unmarshal(envelope);
    String dest = String.valueOf(envelope.getDestination());
    synchronized (this) {
      m_stored.computeIfAbsent(dest, k -> new ArrayList<javax.jms.Message>()).add(message);
    }
    System.out.println("stored under " + (envelope.getDestination() instanceof javax.jms.Queue ? "queue " : "topic ")
        + dest + ": " + envelope.getMessageID() + " " + message.getClass().getSimpleName() + " " + body(message));
  }

  private static String body(javax.jms.Message message) throws JMSException {
    if (message instanceof TextMessage)
      return ((TextMessage) message).getText();
    if (message instanceof BytesMessage)
      return HexFormat.of().formatHex(message.getBody(byte[].class));
    if (message instanceof MultipartMessage) {
      MultipartMessage multipart = (MultipartMessage) message;
      List<String> parts = new ArrayList<String>();
      for (int i = 0; i < multipart.getPartCount(); i++) {
        Part part = multipart.getPart(i);
        Object content = part.getContent();
        parts.add(part.getHeader().getContentType() + ": "
            + (content instanceof byte[] ? HexFormat.of().formatHex((byte[]) content) : content));
      }
      return parts.toString();
    }
    return "";
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: Broker TCPPORT HTTPPORT QUEUE...");
      System.exit(2);
    }
    Broker broker = new Broker(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
        Arrays.copyOfRange(args, 2, args.length));
    System.out.println("Broker stand-in: tcp port " + broker.getTcpPort() + ", http port " + broker.getHttpPort()
        + ", queues " + broker.m_queues);
    Thread.currentThread().join();
  }
}
