package progress.message.jclient;

/**
 * The JMS delivery modes and this client's own.
 */
public interface DeliveryMode extends javax.jms.DeliveryMode {

   /** Non-persistent; the broker may drop the message when its subscribers fall behind (topics only). */
   int DISCARDABLE = 3;

   /** Non-persistent, sent synchronously. */
   int NON_PERSISTENT_SYNC = 4;

   /** Non-persistent, sent asynchronously. */
   int NON_PERSISTENT_ASYNC = 5;

   /** Non-persistent, replicated to the standby broker of a fault-tolerant pair. */
   int NON_PERSISTENT_REPLICATED = 6;
}
