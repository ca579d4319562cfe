package progress.message.jclient;

import java.applet.Applet;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;
import progress.message.net.ProgressInetAddress;
import progress.message.zclient.SessionConfig;

/**
 * Base of the queue and topic connection factories. Every setting lives in the environment table
 * ({@link #getEnv()}) under its name (the getter's name without "get", e.g. "brokerPort"), which
 * the connections read and {@link #addReferences} writes into a naming reference. The table is
 * serialized with this class.
 */
public abstract class ConnectionFactory implements javax.jms.ConnectionFactory, Referenceable, Serializable {

   /** @exclude */
   static final long serialVersionUID = 5036543578394722011L;

   /** The environment key of the broker URLs to try, in order (a List of Strings): not a setting. */
   public static final String CONNECTION_URL_LIST = "connectionURLList";

   /** The settings that are not Strings, by name: the Hashtable constructor reads these from Strings too. */
   private static final Map<String, Class<?>> TYPES = Map.ofEntries(
         Map.entry("brokerPort", Integer.class), Map.entry("monitorInterval", Integer.class),
         Map.entry("prefetchCount", Integer.class), Map.entry("prefetchThreshold", Integer.class),
         Map.entry("defaultTxnBatchSize", Integer.class), Map.entry("initialConnectTimeout", Integer.class),
         Map.entry("socketConnectTimeout", Integer.class), Map.entry("flowToDisk", Integer.class),
         Map.entry("faultTolerantReconnectTimeout", Integer.class), Map.entry("pingInterval", Long.class),
         Map.entry("sequential", Boolean.class), Map.entry("loadBalancing", Boolean.class),
         Map.entry("persistentDelivery", Boolean.class), Map.entry("selectorAtBroker", Boolean.class),
         Map.entry("durableMessageOrder", Boolean.class), Map.entry("faultTolerant", Boolean.class));

   /**
    * A Hashtable holds no null values, which is why set removes a setting instead of storing null.
    */
   private final Hashtable<String, Object> m_env = new Hashtable<String, Object>();

   protected ConnectionFactory(String defaultDomain) {
      set("brokerURL", defaultDomain);
   }

   /**
    * Takes the settings of an environment table; a setting that is not a String may also be given
    * as its String form, as a naming reference holds it.
    */
   protected ConnectionFactory(Hashtable env) {
      // Keys may be of any type; set stores each under its String form.
      for (Object key : env.keySet()) {
         Object value = env.get(key);
         Class<?> type = TYPES.get(key);
         // Only settings in TYPES are parsed. "2506" becomes Integer 2506, and any text but "true"
         // (case ignored) becomes false for a Boolean; a number that cannot be parsed throws
         // NumberFormatException from this constructor.
         if (value instanceof String && type != null)
            value = type == Integer.class ? Integer.valueOf((String) value)
                  : type == Long.class ? (Object) Long.valueOf((String) value) : Boolean.valueOf((String) value);
         set(String.valueOf(key), value);
      }
   }

   protected ConnectionFactory(String defaultDomain, String connectID) {
      // The base constructor runs first, so the settings set here are added on top of brokerURL.
      this(defaultDomain);
      set("connectID", connectID);
   }

   protected ConnectionFactory(String defaultDomain, String defaultUserName, String defaultPassword) {
      this(defaultDomain);
      set("defaultUser", defaultUserName);
      set("defaultPassword", defaultPassword);
   }

   protected ConnectionFactory(String defaultDomain, String connectID, String defaultUserName,
         String defaultPassword) {
      this(defaultDomain, defaultUserName, defaultPassword);
      set("connectID", connectID);
   }

   protected ConnectionFactory(String brokerHostName, int port, String brokerProtocol, String defaultUserName,
         String defaultPassword) {
      // A null domain leaves brokerURL unset, so resolveConnectionURLs falls back to host and
      // port.
      this(null, defaultUserName, defaultPassword);
      set("brokerHostName", brokerHostName);
      set("brokerPort", port);
      set("brokerProtocol", brokerProtocol);
   }

   protected ConnectionFactory(String brokerHostName, int port, String brokerProtocol, String connectID,
         String defaultUserName, String defaultPassword) {
      this(brokerHostName, port, brokerProtocol, defaultUserName, defaultPassword);
      set("connectID", connectID);
   }

   /** A null value removes the setting, so its default applies. */
   protected void set(String name, Object value) {
      // Removing the setting makes the getter return its default.
      if (value == null)
         m_env.remove(name);
      else
         m_env.put(name, value);
   }

   private Object get(String name, Object defaultValue) {
      Object value = m_env.get(name);
      return value == null ? defaultValue : value;
   }

   /** The environment table the connections read. */
   protected Hashtable getEnv() {
      // The live table, not a copy: the connection and any later set share it.
      return m_env;
   }

   /** The applet whose parameters configure the sockets; none here. */
   protected Applet getApplet() {
      return null;
   }

   /** Checks the login SPI binding before a connection is made; this client has no login SPI. */
   protected void checkSPILoginBind() {
   }

   /**
    * Puts the broker URLs to try into the environment ({@link #CONNECTION_URL_LIST}): the
    * comma-separated connectionURLs, else the default domain (broker URL), else host and port.
    * A URL without protocol gets the broker protocol, one without port the broker port. They keep
    * their order when sequential, else they are shuffled.
    */
   protected void resolveConnectionURLs() {
      // connectionURLs takes precedence over brokerURL, which takes precedence over the host name;
      // with none set, the local host is used.
      String list = getConnectionURLs() != null ? getConnectionURLs() : getBrokerURL();
      if (list == null)
         list = getBrokerHostName() != null ? getBrokerHostName() : ProgressInetAddress.getLocalHostName();
      List<String> urls = new ArrayList<String>();
      // Blank entries are skipped; a list that is all blanks leaves no URL to try.
      for (String url : list.split(",")) {
         url = url.trim();
         if (url.isEmpty())
            continue;
         if (!url.contains("://"))
            url = getBrokerProtocol() + "://" + url;
         if (url.lastIndexOf(':') < url.indexOf("://") + 3)
            url += ":" + getBrokerPort();
         urls.add(url);
      }
      // With sequential false, each connection gets a fresh random order, which spreads
      // connections across brokers.
      if (!getSequential())
         Collections.shuffle(urls);
      // This replaces the list on every connection. It is not a setting, so addReferences leaves
      // it out, but it is serialized with the table.
      m_env.put(CONNECTION_URL_LIST, urls);
   }

   /**
    * Reads the settings that both factories' writeObject write after the version, in their order:
    * broker URL to persistent delivery.
    */
   protected void readSettings(ObjectInputStream s) throws IOException, ClassNotFoundException {
      set("brokerURL", s.readObject());
      set("brokerHostName", s.readUTF());
      set("brokerProtocol", s.readUTF());
      set("brokerPort", s.readInt());
      set("defaultUser", s.readUTF());
      set("defaultPassword", s.readUTF());
      set("connectID", s.readObject());
      set("clientID", s.readObject());
      set("sequential", s.readBoolean());
      set("loadBalancing", s.readBoolean());
      set("connectionURLs", s.readObject());
      set("persistentDelivery", s.readBoolean());
   }

   /**
    * Writes every setting into the reference, one StringRefAddr each: the setting's name and its
    * value as a String; then the version, "versionID" 14.0.
    */
   protected void addReferences(Reference ref) {
      // Values are written with String.valueOf; the Hashtable constructor turns those in TYPES
      // back into their types, and the rest come back as Strings.
      for (Map.Entry<String, Object> setting : m_env.entrySet())
         if (!CONNECTION_URL_LIST.equals(setting.getKey()))
            ref.add(new StringRefAddr(setting.getKey(), String.valueOf(setting.getValue())));
      // The version AdministeredObjectFactory requires; the two must change together.
      ref.add(new StringRefAddr("versionID", "14.0"));
   }

   public javax.jms.Connection createConnection() throws JMSException {
      return createConnection(getDefaultUser(), getDefaultPassword());
   }

   public javax.jms.Connection createConnection(String userName, String password) throws JMSException {
      checkSPILoginBind();
      SessionConfig.initHTTPSProxySetting();
      // Runs before the connection is built, so the table it receives holds a freshly resolved URL
      // list.
      resolveConnectionURLs();
      return new progress.message.jimpl.Connection(getConnectID(), userName, password, getApplet(), getClientID(),
            getEnv());
   }

   public JMSContext createContext() {
      // Every createContext variant ends here; this client offers no JMSContext.
      throw new JMSRuntimeException(prAccessor.getString("UNSUPPORTED"));
   }

   public JMSContext createContext(String userName, String password) {
      return createContext();
   }

   public JMSContext createContext(String userName, String password, int sessionMode) {
      return createContext();
   }

   public JMSContext createContext(int sessionMode) {
      return createContext();
   }

   public String getBrokerURL() { return (String) get("brokerURL", null); }
   public String getBrokerHostName() { return (String) get("brokerHostName", null); }
   /**
    * The casts need each stored value to be of the type TYPES gives; set with another type fails
    * here with ClassCastException.
    */
   public int getBrokerPort() { return (Integer) get("brokerPort", 2506); }
   public String getBrokerProtocol() { return (String) get("brokerProtocol", "tcp"); }
   public String getConnectID() { return (String) get("connectID", null); }
   public String getClientID() { return (String) get("clientID", null); }
   public String getDefaultUser() { return (String) get("defaultUser", ""); }
   public String getDefaultPassword() { return (String) get("defaultPassword", ""); }
   public String getConnectionURLs() { return (String) get("connectionURLs", null); }
   /**
    * Sequential is true unless set, so URLs keep their given order by default.
    */
   public boolean getSequential() { return (Boolean) get("sequential", true); }
   public boolean getLoadBalancing() { return (Boolean) get("loadBalancing", false); }
   public boolean getPersistentDelivery() { return (Boolean) get("persistentDelivery", false); }
   public boolean getSelectorAtBroker() { return (Boolean) get("selectorAtBroker", false); }
   public boolean getDurableMessageOrder() { return (Boolean) get("durableMessageOrder", false); }
   public int getMonitorInterval() { return (Integer) get("monitorInterval", 0); }
   public long getPingInterval() { return (Long) get("pingInterval", 0L); }
   public int getPrefetchCount() { return (Integer) get("prefetchCount", 3); }
   public int getPrefetchThreshold() { return (Integer) get("prefetchThreshold", 1); }
   public int getDefaultTxnBatchSize() { return (Integer) get("defaultTxnBatchSize", 0); }

   public void setConnectionURLs(String connectionURLs) { set("connectionURLs", connectionURLs); }
   public void setConnectID(String connectID) { set("connectID", connectID); }
   public void setDefaultUser(String defaultUser) { set("defaultUser", defaultUser); }
   public void setDefaultPassword(String defaultPassword) { set("defaultPassword", defaultPassword); }
   public void setSequential(boolean sequential) { set("sequential", sequential); }
   public void setLoadBalancing(boolean loadBalancing) { set("loadBalancing", loadBalancing); }
   public void setPersistentDelivery(boolean persistentDelivery) { set("persistentDelivery", persistentDelivery); }
   public void setMonitorInterval(Integer monitorInterval) { set("monitorInterval", monitorInterval); }
   public void setPingInterval(long pingInterval) { set("pingInterval", pingInterval); }
   public void setInitialConnectTimeout(Integer timeout) { set("initialConnectTimeout", timeout); }
   public void setSocketConnectTimeout(Integer timeout) { set("socketConnectTimeout", timeout); }
   public void setFlowToDisk(Integer flowToDisk) { set("flowToDisk", flowToDisk); }
   public void setFaultTolerant(Boolean faultTolerant) { set("faultTolerant", faultTolerant); }
   public void setFaultTolerantReconnectTimeout(Integer timeout) { set("faultTolerantReconnectTimeout", timeout); }
}
