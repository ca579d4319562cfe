package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

import progress.message.client.prAccessor;
import progress.message.net.ProgressInetAddress;
import progress.message.zclient.SessionConfig;

/**
 * A <CODE>QueueConnectionFactory</CODE> is used to create connections
 * to a Sonic Message Service <b>point-to-point domain messaging broker</b>.
 * 
 * <P>Its methods are intended to provide configurable access to a broker via an
 * Sonic Message Service URL or to have this configuration to be instance specific ie. accessing various brokers from one process.
 *
 * @see         javax.jms.Queue
 * @see         javax.jms.QueueSession
 */
public class QueueConnectionFactory
   extends ConnectionFactory
   implements javax.jms.QueueConnectionFactory, Referenceable, Serializable {

   /** @exclude */
   static final long serialVersionUID = -6308106383889074651L;

   /**
    * Construct a new QueueConnectionFactory - uses localhost as default domain.
    */
   public QueueConnectionFactory() throws JMSException {
      // The local host name is resolved once, here, and becomes the default broker list for this
      // factory.
      super(ProgressInetAddress.getLocalHostName());
   }

   /** @exclude */
   protected QueueConnectionFactory(Hashtable env) throws JMSException {
      // Builds the factory from an environment table, as used when it is restored from a naming
      // reference.
      super(env);
   }

   /**
    * Construct a new QueueConnectionFactory.
    *
    * @param defaultDomain  the default domain (broker list) to which connections will be made.
    */
   public QueueConnectionFactory(String defaultDomain) throws JMSException {
      super(defaultDomain);
   }

   /**
    * Construct a new QueueConnectionFactory.
    *
    * @param defaultDomain  defaultDomain  the default domain (broker list) to which connections will be made.
    * @param connectID      connectID      the connect ID for connections created.
    */
   public QueueConnectionFactory(String defaultDomain, String connectID)
      throws JMSException {
         super(defaultDomain, connectID);
   }

   /**
    * Construct a new QueueConnectionFactory.
    *
    * @param defaultDomain     the default domain (broker list) to which connections will be made.
    * @param defaultUserName    the default user name for connections created.
    * @param defaultPassword    the default user password for connections created.
    */
   public QueueConnectionFactory(String defaultDomain,
	                         String defaultUserName,
	                         String defaultPassword) throws JMSException {
      super(defaultDomain, defaultUserName, defaultPassword);
   }

   /**
    * Construct a new QueueConnectionFactory.
    *
    * @param defaultDomain     defaultDomain  the default domain (broker list) to which connections will be made.
    * @param connectID         connectID      the connect ID for connections created.
    * @param defaultUserName    the default user name for connections created.
    * @param defaultPassword    the default user password for connections created.
    */
   public QueueConnectionFactory(String defaultDomain,
	                         String connectID,
	                         String defaultUserName,
	                         String defaultPassword) throws JMSException {
      super(defaultDomain, connectID, defaultUserName, defaultPassword);
   }                     

   /**
    * Construct a new QueueConnectionFactory.
    *
    * @param brokerHostName    the domain (broker IP address or name) to which connections will be made.
    * @param port              the port on which to contact broker.
    * @param brokerProtocol    the information needed to establish a socket connection (e.g. tcp).
    * @param defaultUserName    the default user name for connections created.
    * @param defaultPassword    the default user password for connections created.
    *
    * @deprecated Replaced by
    *             {@link QueueConnectionFactory#QueueConnectionFactory(String)}    
    */
   @Deprecated          
   public QueueConnectionFactory(String brokerHostName,
	                         int port,
	                         String brokerProtocol,
	                         String defaultUserName,
	                         String defaultPassword) throws JMSException {
      super(brokerHostName, port, brokerProtocol, defaultUserName, defaultPassword);
   }
                         
   /**
    * Construct a new QueueConnectionFactory.
    *
    * @param brokerHostName    the domain (broker IP address or name) to which connections will be made.
    * @param port              the port on which to contact broker.
    * @param brokerProtocol    the information needed to establish a socket connection (e.g. tcp).
    * @param connectID         connectID      the connect ID for connections created.
    * @param defaultUserName    the default user name for connections created.
    * @param defaultPassword    the default user password for connections created.
    *
    * @deprecated Replaced by
    *             {@link QueueConnectionFactory#QueueConnectionFactory(String, String)}                              
    */
   @Deprecated          
   public QueueConnectionFactory(String brokerHostName,
	                         int port,
	                         String brokerProtocol,
	                         String connectID,
	                         String defaultUserName,
	                         String defaultPassword) throws JMSException {
	                                               			                                               
      super(brokerHostName, port, brokerProtocol, connectID, defaultUserName, defaultPassword);
   }

   /**
    * Create a QueueConnection with the default user identity.<p>
    * The connection is created in stopped mode. No messages
    * will be delivered until the <CODE>QueueConnection.start</CODE>
    * method is explicitly called.
    *
    * @return A newly created QueueConnection.
    * See description for possible exceptions.
    */
   public javax.jms.QueueConnection createQueueConnection() throws JMSException {
      // Delegates so both overloads go through the same login, proxy and URL setup before a
      // connection is built.
      return createQueueConnection(super.getDefaultUser(), super.getDefaultPassword());
   }

   /**
    * Create a QueueConnection with the specified user identity.<p>
    * The connection is created in stopped mode. No messages
    * will be delivered until the <CODE>QueueConnection.start</CODE>
    * method is explicitly called.
    *
    * @param userName the caller's user name
    * @param password the caller's password
    *
    * @return A newly created QueueConnection.
    * See description for possible exceptions.
    */
   public javax.jms.QueueConnection createQueueConnection(String userName,
                                                          String password) throws JMSException {

      // The order matters: the login binding is checked, then the HTTPS proxy settings are loaded,
      // then the connection URLs are resolved, all before the connection object reads them through
      // getEnv.
      super.checkSPILoginBind();   
      SessionConfig.initHTTPSProxySetting();
      super.resolveConnectionURLs();      
        
      // Each call returns a new connection sharing this factory's connect ID, client ID and
      // environment; the factory itself keeps no reference to it.
      return new progress.message.jimpl.QueueConnection(super.getConnectID(),
                                                        userName,
                                                        password,
                                                        super.getApplet(),
                                                        super.getClientID(),
                                                        super.getEnv());
   }   

   /**
    * Get the Reference instance based on QueueConnectionFactory.
    *
    * @return The Reference instance.
    * See description for possible exceptions.
    */
   public Reference getReference() throws NamingException {
      // The reference names the object factory that rebuilds this class on lookup; the address
      // entries are added by addReferences.
      Reference ref = new Reference(
         "progress.message.jclient.QueueConnectionFactory",
         "progress.message.jclient.AdministeredObjectFactory",
         null);
      addReferences(ref);
      return ref;
   }
   
   /**
    * Method used for serialization
    */
   private void writeObject(ObjectOutputStream s) throws IOException {
      // The version tag is written first so a reader can reject a stream it does not understand
      // before reading any field.
      s.writeUTF("14.0");
      s.writeObject(super.getBrokerURL());
      // A null broker host is replaced by the local host name, since writeUTF cannot write null.
      String hostname = getBrokerHostName() == null ? ProgressInetAddress.getLocalHostName() : getBrokerHostName();
      s.writeUTF(hostname);
      // writeUTF throws on null, so protocol, default user and default password must be set before
      // serializing.
      s.writeUTF(getBrokerProtocol());
      s.writeInt(getBrokerPort());
      s.writeUTF(getDefaultUser());
      s.writeUTF(getDefaultPassword());
      // Connect ID and client ID use writeObject because either may be null.
      s.writeObject(super.getConnectID());
      s.writeObject(super.getClientID());
      s.writeBoolean(getSequential());
      s.writeBoolean(getLoadBalancing());
      // The field order here is the stream format; a reader must consume the same fields in the
      // same order and with the same types.
      s.writeObject(this.getConnectionURLs());
      s.writeBoolean(getPersistentDelivery());
      s.writeInt(getMonitorInterval());
      s.writeLong(getPingInterval());
      // Prefetch count and threshold appear only in the queue format; the topic factory writes
      // other fields instead.
      s.writeInt(getPrefetchCount());
      s.writeInt(getPrefetchThreshold());
      s.writeInt(getDefaultTxnBatchSize());
   }
   
   /**
    * Method used for deserialization
    */
   private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
      String strVersion = null;
      try {
         // The fields are read in the order and with the types that writeObject writes them.
         strVersion = s.readUTF();
         readSettings(s);
         set("monitorInterval", s.readInt());
         set("pingInterval", s.readLong());
         set("prefetchCount", s.readInt());
         set("prefetchThreshold", s.readInt());
         set("defaultTxnBatchSize", s.readInt());
      } catch(IOException e) {
         throw new IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + strVersion);
      }
   }   
}
