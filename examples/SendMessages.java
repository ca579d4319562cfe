/*
 * Connects to a broker through a queue connection factory and, for a queue and then a topic, sends
 * three messages in turn: plain text, an XML message carrying a string property, and a two-part
 * multipart message whose XML part has a content ID. Each message is printed in its XML form right
 * after it is sent. The connection is closed in a finally block whether sending worked or not.
 */
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import com.bradetec.util.msgutil.impl.JMSMessageToXmlConverterImpl;

import progress.message.jclient.Part;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;

/**
 * Sends a text, an XML and a multipart message to the queue Q1 and to the topic T1 of the broker
 * at the URL given (default tcp://localhost:2506), and prints each as XML.
 *
 * java -cp "target/classes:target/dependency/*" examples/SendMessages.java tcp://localhost:2506
 */
public class SendMessages {

  public static void main(String[] args) throws Exception {
    // Only the first argument is read; with none the local broker URL is used.
    QueueConnectionFactory factory = new QueueConnectionFactory(args.length > 0 ? args[0] : "tcp://localhost:2506");
    Connection connection = factory.createConnection();
    try {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // Each pass builds new message objects, so the queue and the topic each get their own three
      // messages.
      for (Destination dest : new Destination[] { session.createQueue("Q1"), session.createTopic("T1") }) {
        MessageProducer producer = session.createProducer(dest);
        send(producer, session.createTextMessage("Hello from SendMessages"));

        XMLMessage xml = new XMLMessage();
        xml.setText("<order id=\"42\"><item>book</item></order>");
        xml.setStringProperty("customer", "ACME");
        send(producer, xml);

        MultipartMessage multipart = new MultipartMessage();
        multipart.addPart(multipart.createPart("The order is attached.", "text/plain"));
        Part order = multipart.createPart("<order id=\"42\"/>", "text/xml");
        order.getHeader().setContentId("order");
        multipart.addPart(order);
        send(producer, multipart);
      }
    } finally {
      connection.close();
    }
  }

  private static void send(MessageProducer producer, Message message) throws Exception {
    producer.send(message);
    // Conversion runs after send, so the printed form includes headers that a JMS send sets on the
    // message, such as the destination and message ID.
    System.out.println(new JMSMessageToXmlConverterImpl().getAsString(message));
  }
}
