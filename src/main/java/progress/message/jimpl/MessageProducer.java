package progress.message.jimpl;

import java.io.IOException;

import javax.jms.CompletionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.jclient.Constants;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultipartMessage;
import progress.message.util.DraDestUtil;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.SessionConfig;

/**
 * This class implements the progress.message.jclient.MessageProducer
 * interface.
 */
public class MessageProducer implements progress.message.jclient.MessageProducer {

  /**
   * The default priority, 4.
   */
  final static int DEFAULT_PRIORITY = 4;
  // internal message keys for jms exceptions
  private static final String TOP_PUB_UNIDENT_TOPIC = "TOP_PUB_UNIDENT_TOPIC";
  private static final String CHANNEL_PUSUB_UNSUPPORTED = "CHANNEL_PUSUB_UNSUPPORTED";
  private static final int PRIORITY_MASK = 255;
  private static final String MESSAGE_KEY_DESTINATION_IS_NULL = "DEST_Q_NULL";
  private static final int MIN_PRIORITY = 0;
  private static final int MAX_PRIORITY = 9;

  Session m_jsession = null;

  /**
   * May be any kind of Destination -- we do not restrict what we send to.
   */
  javax.jms.Destination m_appDest = null;

  /**
   * Destination for performing send validations
   */
  Destination m_dest = null;

  /**
   * Time to Live
   */
  long m_timeToLive = 0;

  long m_deliveryDelay = 0;

  /**
   * Delivery Mode of the messages being produced by this producer.
   */
  private int m_deliveryMode = DeliveryMode.PERSISTENT;

  /**
   * Priority of messages being sent by this producer.
   */
  int m_priority = DEFAULT_PRIORITY;

  boolean m_disableMessageID = false;

  boolean m_disableTimestamp = false;

  /**
   * True when we are using SSL(secure)
   */
  protected boolean m_isSecure = false;

  /**
   * True when we are closing
   */
  boolean m_closing = false;
  private long m_brokerID;
  private String m_brokerMIDPrefix;

  private boolean m_isBound = true;
  // cache flag indicating if running FT and NPReplica MsgUpgrade is enabled
  protected final boolean m_NPReplUpgrade;

  /**
   * Constructor
   *
   * @param session  The <code>Session</code> this <code>MessageProducer</code>
   *                 is part of
   * @param dest     The <code>javax.jms.Destination</code> that this Producer will
   * send to
   */
  public MessageProducer(Session session, javax.jms.Destination dest) throws JMSException {
    m_jsession = session;
    m_isSecure = m_jsession.m_jconnection.isSecure();
    m_NPReplUpgrade = m_jsession.m_jconnection.getNPReplUpgrade() && m_jsession.m_jconnection.isFaultTolerant();
    m_appDest = dest;

    // A null destination makes an unbound producer. Only the send overloads that take a
    // destination may then be used, and bound producers may use only the others.
    if (m_appDest != null) {
      // Destination belonging to this producer
      m_dest = (Destination) DestinationFactory.createSonicDestination(m_appDest);

      // A MultiTopic is cloned and stored as both the validation and the application destination,
      // so later changes to the caller's instance do not affect this producer.
      if (m_dest instanceof MultiTopic) {
        // perform protected clone to ensure that the MultiTopic isn't
        // modified
        m_dest = ((MultiTopic) m_dest).protectedClone();
        m_appDest = m_dest;
      }
      m_isBound = true;
    } else // producer with no destination
    {
      m_isBound = false;
    }

    m_brokerID = m_jsession.m_jconnection.getBrokerID();
    m_brokerMIDPrefix = m_jsession.m_jconnection.getBrokerMIDPrefix();

    // Only queue producers ask the broker to open a sender at construction time, so an unknown
    // queue fails here rather than on the first send.
    if (m_dest instanceof javax.jms.Queue)
      makeOpenRequest();

    // The producer is registered with the session only after every step that can throw, so a
    // failed constructor leaves nothing registered.
    session.addProducer(this);
  }

  /**
   * Sets the producer's ability to disable the generation of Message ID values.
   *
   * @param value the boolean indicator for this property
   * @exception JMSException if an internal error occurs
   */
  public void setDisableMessageID(boolean value) throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    m_disableMessageID = value;
  }

  /**
   * Get the producer's ability to disable the generation of Message ID values.
   *
   * @return the value of the DisableMessageID member variable
   * @exception JMSException if an internal error occurs
   */
  public boolean getDisableMessageID() throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    return m_disableMessageID;
  }

  /**
   * Sets the producer's ability to disable the generation of Message Timestamp
   * values.
   *
   * @param value the boolean indicator for this property
   * @exception JMSException if an internal error occurs
   */
  public void setDisableMessageTimestamp(boolean value) throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    m_disableTimestamp = value;
  }

  /**
   * Get the producer's ability to disable the generation of Message Timestamp
   * values.
   *
   * @return the value of the DisableMessageTimestamp member variable
   * @exception JMSException if an internal error occurs
   */
  public boolean getDisableMessageTimestamp() throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    return m_disableTimestamp;
  }

  /**
   * Set the Delivery mode for this producer.
   *
   * @param deliveryMode  Delivery mode
   * @exception JMSException if an internal error occurs
   */
  final public void setDeliveryMode(int deliveryMode) throws JMSException {
    // DISCARDABLE is refused for queues, and for topics in a transacted session. This is checked
    // only for producers bound to a destination; unbound producers check it on each send with
    // explicit arguments.
    if (m_isBound && deliveryMode == DeliveryMode.DISCARDABLE) {
      if (m_appDest instanceof javax.jms.Queue)
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      else if (m_appDest instanceof javax.jms.Topic && m_jsession.getTransactedFlag())
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }

    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    m_deliveryMode = deliveryMode;
  }

  /**
   * Returns the delivery mode used by this producer
   *
   * @return the delivery mode used by this producer
   * @exception JMSException if an internal error occurs
   */
  public int getDeliveryMode() throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    return m_deliveryMode;
  }

  /**
   * Get the message priority level for this producer.
   *
   * @return the message priority level
   * @exception JMSException if an internal error occurs
   */
  public int getPriority() throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    return m_priority;
  }

  /**
   * Set the length of time that a message will remain valid for this producer.
   *
   * @param timeToLive the length of time, in milliseconds
   * @exception JMSException if an internal error occurs
   */
  public void setTimeToLive(long timeToLive) throws JMSException {
    // The new timeToLive is checked against the current delivery delay before it is stored, so
    // lowering the TTL below an existing delay fails and leaves the old value in place.
    checkClosingAndValidateDeliveryDelay(m_deliveryDelay, timeToLive);
    m_timeToLive = timeToLive;
  }

  /**
   * Get the length of time that a message will remain valid for this producer.
   *
   * @return the length of time, in milliseconds
   * @exception JMSException if an internal error occurs
   */
  public long getTimeToLive() throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    return m_timeToLive;
  }

  @Override
  public void setDeliveryDelay(long deliveryDelay) throws JMSException {
    // The delay is validated against the current timeToLive before it is stored; a failure leaves
    // the previous delay unchanged.
    checkClosingAndValidateDeliveryDelay(deliveryDelay, m_timeToLive);
    m_deliveryDelay = deliveryDelay;
  }

  private void checkClosingAndValidateDeliveryDelay(long deliveryDelay, long timeToLive) throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    validateDeliveryDelay(deliveryDelay, timeToLive);
  }

  @Override
  public long getDeliveryDelay() throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    return m_deliveryDelay;
  }

  /**
   * close the MessageProducer.
   *
   * @exception JMSException if a JMS error occurs
   */
  public void close() throws JMSException {
    // The flag is set before the producer is removed from the session, so calls made during
    // removal already see it as closed. Repeated calls are not guarded here.
    m_closing = true;
    m_jsession.removeProducer(this);
  }

  boolean isClosing() {
    return m_closing;
  }

  /**
   * Send a message to a queue. The message ID and Timestamp headers may be set
   * by this method. If an exception is thrown, the message might or might not
   * have been sent.
   *
   * @param queue             Destination to send this message to.
   * @param message           Message to send.
   * @param deliveryModeParam Delivery mode to use.
   * @param priority          Priority for this message.
   * @param timeToLive        Time-to-live for this message.
   * @param deliveryDelay     Delivery delay for this message.
   * @exception JMSException if a JMS error occurs
   */
  public final void internalSend(javax.jms.Queue queue, javax.jms.Message message, int deliveryModeParam,
      int priority, long timeToLive, long deliveryDelay) throws JMSException {
    int deliveryMode = deliveryModeParam;
    Message jmessage = null;

    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    if (queue == null)
      throw new InvalidDestinationException(prAccessor.getString(MESSAGE_KEY_DESTINATION_IS_NULL));

    // The destination is validated against the caller's original message before any copy is made,
    // so a validation failure leaves no copied state behind.
    Destination jDest = (Destination) DestinationFactory.createSonicDestination(queue);
    jDest.validateForSend(message);

    // The message that the user provided stays unchanged, so send a copy
    // of it.
    if (message instanceof Message) {
      // Sending a clone keeps the broker-assigned ID, timestamp and routing off the caller's
      // object until the send succeeds. Foreign messages are converted into this provider's type
      // through MessageUtil.
      jmessage = ((Message) message).protectedClone();
    } else {
      jmessage = MessageUtil.copyMessage(message, m_jsession);
    }

    priority = setDefaultPriority(priority);

    // Priorities outside 0 to 9 are rejected only after the message has been copied and validated
    // for send; in that case nothing is sent.
    if (priority >= MIN_PRIORITY && priority <= MAX_PRIORITY) {
      // mark the envelope as a point-to-point send
      jmessage.m_zenvelope.setPtp((byte) 12);

      // The reply-to is read before setJMSDestination changes the message, so adjustJMSReplyTo
      // below works from the value the caller supplied.
      javax.jms.Destination replyTo = jmessage.getReplyTo(true, true);

      jmessage.setJMSDestination(queue);
      jmessage.setDefaultRoutingForURLDestination(queue);

      // Checks whether it is a valid destination for the client,
      // based on what version the client is compliant with.
      jmessage.validateUndeliveredDestination(queue, m_jsession.getJconnection().getRoutingNodeName());

      // validate the ReplyTo field in message
      jmessage.adjustJMSReplyTo(queue, m_jsession, replyTo);

      // When message IDs are disabled, the clone keeps whatever ID it already carried, and that ID
      // is copied back to the caller's message after the send.
      if (!m_disableMessageID) {
        try {
          jmessage.setJMSMessageID(null);// force a new messageID to be
          // assigned
          jmessage.setMessageID(m_brokerID, m_jsession.m_jconnection.getNextMessageID(), m_brokerMIDPrefix);
        } catch (EGeneralException ge) {
          throw JMSExceptionUtil.createJMSException(ge);
        } catch (IOException e) {
          throw JMSExceptionUtil.createJMSException(e);
        }
      }
      jmessage.setJMSRedelivered(false);

      // The upgrade runs before the sync decision below, so an upgraded NON_PERSISTENT_SYNC is
      // treated as NON_PERSISTENT_REPLICATED and becomes asynchronous when async delivery is
      // enabled.
      deliveryMode = checkDeliveryModeNeedsUpgrade(deliveryMode);
      jmessage.setJMSDeliveryMode(deliveryMode);
      jmessage.setJMSPriority(priority);

      populateExtendedType(jmessage);

      jmessage.m_zenvelope.getMgram().getRoutingHandle().setGSAPublication(false);

      // Remove "JMSXDeliveryCount" before sending
      jmessage.m_zenvelope.getProperties().remove("JMSXDeliveryCount");

      // Marshalling happens after all headers and properties are set. Anything changed on jmessage
      // after this point must be something the envelope holds directly, such as expiration and
      // delivery time.
      jmessage.marshal();
      // handle the ChannelReference (if any) for the message
      ChannelAdmin ca = null;
      // Channel sends are not allowed in transacted sessions. preSend runs before the broker send,
      // and the connection is completed only after the send succeeds, so a failed send never
      // reaches internalCompleteConnection.
      if (jmessage.hasChannelReference()) {
        try {
          // check if session is "transacted" - if yes throw exception
          if (m_jsession.getTransactedFlag())
            throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_SEND_ON_TXN_SESSION"));

          // call preSend of the channel instance in case
          // some pre-processing is required
          ca = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin(jmessage.getChannel());
          ca.connect(jmessage, m_jsession.getJconnection());
          ca.preSend();
        } catch (ClassNotFoundException e) {
          // The reflection failures from loading the channel admin class are mapped to distinct
          // JMS error codes.
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
        } catch (IllegalAccessException e) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003",
              e);
        } catch (InstantiationException e) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
        }
      }

      long currentTime = System.currentTimeMillis();
      // A timeToLive of zero or less gives an expiration of 0, meaning the message never expires.
      // Example: currentTime 1000 and timeToLive 300 give 1300. The same currentTime is passed on
      // so expiry and delivery time share one base.
      long expiration = (timeToLive > 0) ? (currentTime + timeToLive) : 0;
      jmessage.setJMSExpiration(expiration);

      // set the delivery time on the envelope (if applicable)
      doJMSDeliveryDelaySupport(currentTime, timeToLive, deliveryDelay, jmessage.getEnvelope());

      // set sync for message send
      boolean sync = false;
      // Queue sends in a transacted session are always synchronous. Unlike sendMessage, this does
      // not depend on the broker session version, and the acknowledgement flag is always true.
      if (m_jsession.getTransactedFlag())
        sync = true;
      else if (m_jsession.getAsyncDeliveryMode() == Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue()) {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
          sync = true;
        else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED || deliveryMode == DeliveryMode.PERSISTENT)
          sync = false;
        else
          sync = false;
      } else if (m_jsession.getAsyncDeliveryMode() == Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue()) {
        // With async delivery disabled, only NON_PERSISTENT_ASYNC is sent asynchronously.
        // DISCARDABLE is not excepted here because queue sends reject it earlier.
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC)
          sync = false;
        else
          sync = true;
      } else // m_jsession.getAsyncDeliveryMode() ==
      // Constants.ASYNC_DELIVERY_MODE_UNSPECIFIED
      {
        // With async mode unspecified, every queue send except NON_PERSISTENT_ASYNC is
        // synchronous.
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC)
          sync = false;
        else if (deliveryMode == DeliveryMode.NON_PERSISTENT)
          sync = true;
        else if (deliveryMode == DeliveryMode.PERSISTENT)
          sync = true;
        else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED)
          sync = true;
        else if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
          sync = true;
        else
          sync = true;
      }

      // send the message to the broker
      m_jsession.send(queue, jmessage, sync, true);

      // "complete" the connection, if any
      if (jmessage.hasChannelReference()) {
        ca.internalCompleteConnection();
        ca.connectionMade();
      }

      // put the sent message's header values back into the message
      // that the user provided
      message.setJMSDeliveryMode(jmessage.getJMSDeliveryMode());
      message.setJMSMessageID(jmessage.getJMSMessageID());
      message.setJMSTimestamp(jmessage.getJMSTimestamp());
      configMessageJMSDetails(jmessage, message);
    } else
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
  }

  /**
   * Internal publish method
   */
  public final void internalPublish(javax.jms.Topic topic, javax.jms.Message message, int deliveryModeParam,
      int priority, long timeToLive, long deliveryDelay) throws JMSException {
    int deliveryMode = deliveryModeParam;
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    if (topic == null)
      throw new InvalidDestinationException(prAccessor.getString(TOP_PUB_UNIDENT_TOPIC));

    // validate the publish destination and the message
    Destination jDest = (Destination) DestinationFactory.createSonicDestination(topic);
    jDest.validateForSend(message);

    // check whether this is a SonicMQ message, and copy the message
    // accordingly
    boolean isSonic;
    Message jMessage;
    if (message instanceof Message) {
      isSonic = true;
      jMessage = makeCopyOfMessage((Message) message);
    } else {
      isSonic = false;
      jMessage = MessageUtil.copyMessage(message, m_jsession);
    }

    Envelope jMessageEnv = findJMessageEnvelope(topic, jMessage);

    // The upgrade comes before the envelope and sendMessage see the mode, so both the stored mode
    // and the sync/ack choice use the replicated mode.
    deliveryMode = checkDeliveryModeNeedsUpgrade(deliveryMode);

    jMessageEnv.setDeliveryMode(deliveryMode);
    // Only the low eight bits are kept. Unlike internalSend, the publish path does not check the 0
    // to 9 range here.
    jMessageEnv.setPriority((byte) (priority & PRIORITY_MASK));
    populateExtendedType(jMessage);
    jMessageEnv.getMgram().getRoutingHandle().setGSAPublication(false);
    jMessage.marshal();
    jMessageEnv.ptpToPubsub();

    // set the time-to-live
    long currentTime = System.currentTimeMillis();
    // Same rule as for queues: a non-positive timeToLive stores 0 as the expiration.
    jMessageEnv.setExpirationTime((timeToLive > 0) ? (currentTime + timeToLive) : 0);
    doJMSDeliveryDelaySupport(currentTime, timeToLive, deliveryDelay, jMessageEnv);

    sendMessage(topic, deliveryMode, jMessage);

    configMessageProperties(message, jMessage, isSonic, jMessageEnv);
  }

  /**
   * Multipart messages get the multipart extended type. Any other message has its extended type
   * cleared, so a type copied from an earlier message is not sent again.
   */
  private void populateExtendedType(Message jmessage) throws JMSException {
    if (jmessage instanceof MultipartMessage) {
      jmessage.setExtendedType("x-sonicmq-multipart");
    } else {
      jmessage.setExtendedType(null);
    }
  }

  // if this client is connected to a FT broker pair with NPReplica msg
  // upgrade enabled, then upgrade delivery modes of NON_PERSISTENT,
  // NON_PERSISTENT_SYNC and NON_PERSISTENT_ASYNC to NON_PERSISTENT_REPLICATED
  private int checkDeliveryModeNeedsUpgrade(int deliveryModeParam) {
    int deliveryMode = deliveryModeParam;
    if (m_NPReplUpgrade && (deliveryMode == DeliveryMode.NON_PERSISTENT
        || deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC || deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC))
      deliveryMode = DeliveryMode.NON_PERSISTENT_REPLICATED;
    return deliveryMode;
  }

  private Message makeCopyOfMessage(Message message) throws JMSException {
    // Messages that carry a channel cannot be published to topics; this is checked before cloning.
    if (message.hasChannel()) // not supported
    {
      throw new javax.jms.IllegalStateException(prAccessor.getString(CHANNEL_PUSUB_UNSUPPORTED));
    }
    return message.protectedClone();
  }

  /**
   * Prepares the copied message for publishing: it sets the destination and routing, checks remote
   * routing support, fixes up the reply-to and always assigns a new message ID. Unlike
   * internalSend, this ignores m_disableMessageID and passes no broker MID prefix.
   */
  private Envelope findJMessageEnvelope(javax.jms.Topic topic, Message jmessage) throws JMSException {
    // get the envelope
    Envelope jMessageEnv = jmessage.getEnvelope();

    try {
      javax.jms.Destination replyTo = jmessage.getReplyTo(true, true);

      // adjust Destination to be valid
      jmessage.setJMSDestination(topic);
      jmessage.setDefaultRoutingForURLDestination(topic);

      // Checks whether it is a valid destination for the client,
      // based on what version the client is compliant with.
      jmessage.validateUndeliveredDestination(topic, m_jsession.getJconnection().getRoutingNodeName());
      // Routed (remote) publishing is refused when the broker session version is below 25.
      if (jMessageEnv.getRouting() != null && m_jsession.m_jconnection.getBrokerSessionVer() < 25)
        throw new InvalidDestinationException(prAccessor.getString("REMOTE_PUBSUB_NOT_SUPPORTED"));

      // validate the ReplyTo field in message
      jmessage.adjustJMSReplyTo(topic, m_jsession, replyTo);

      // set new Message ID for the publish message
      jmessage.setJMSMessageID(null);
      jmessage.setMessageID(m_brokerID, m_jsession.m_jconnection.getNextMessageID(), null);
      jmessage.setJMSRedelivered(false);
    } catch (IOException ge) {
      throw JMSExceptionUtil.createJMSException(ge);
    }
    return jMessageEnv;
  }

  /**
   * Chooses the sync and acknowledgement flags for a publish from the broker session version, the
   * transacted flag, the session's async delivery mode, the delivery mode and whether the
   * connection is secure. The delivery mode passed in must already be the upgraded one, so a
   * replicated upgrade changes which branch is taken.
   */
  private void sendMessage(javax.jms.Topic topic, int deliveryMode, Message jmessage) throws JMSException {
    boolean acked = false;
    boolean sync;
    // For a transacted session on a broker whose session version is 25 or higher, every publish is
    // synchronous, whatever the delivery mode. On older brokers, transacted publishes fall through
    // to the async-mode rules below.
    if (m_jsession.m_jconnection.getBrokerSessionVer() >= 25 && m_jsession.getTransactedFlag())
      sync = true;
    else {
      // With async delivery enabled, only NON_PERSISTENT_SYNC blocks. PERSISTENT and
      // NON_PERSISTENT_REPLICATED go asynchronously but still ask for an acknowledgement; every
      // other mode is sent asynchronously and unacknowledged.
      if (Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue() == m_jsession.getAsyncDeliveryMode()) {
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
          sync = true;
        else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED || deliveryMode == DeliveryMode.PERSISTENT) {
          sync = false;
          acked = true;
        } else
          sync = false;
      } else if (Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue() == m_jsession.getAsyncDeliveryMode())
        sync = !(deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC || deliveryMode == DeliveryMode.DISCARDABLE);
      else { // m_jsession.getAsyncDeliveryMode() ==
        // Constants.ASYNC_DELIVERY_MODE_UNSPECIFIED
        if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC || deliveryMode == DeliveryMode.DISCARDABLE)
          sync = false;
        else if (deliveryMode == DeliveryMode.NON_PERSISTENT)
          sync = m_isSecure;
        else if (deliveryMode == DeliveryMode.PERSISTENT) {
          acked = true;
          if (m_isSecure)
            sync = true;
          else if (m_jsession.getTransactedFlag()) {
            sync = false;
            acked = false;
          } else
            sync = true;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED) {
          sync = true;
          acked = true;
        } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
          sync = true;
        else
          sync = true;
      }
    }

    m_jsession.send(topic, jmessage, sync, acked);
  }

  /**
   * For messages of this provider's type, the result is written straight into the caller's
   * envelope, including routing and subject. For foreign messages, only the standard JMS headers
   * and a JMSDeliveryTime long property are set.
   */
  private void configMessageProperties(javax.jms.Message message, Message jmessage, boolean isSonic,
      Envelope jMessageEnv) throws JMSException {

    // if originally a SonicMQ message update its envelope with relevant
    // properties of the jmessage, otherwise update the JMS headers
    if (isSonic) {
      Envelope messageEnv = ((Message) message).getEnvelope();
      messageEnv.setDeliveryMode(jmessage.getJMSDeliveryMode());
      messageEnv.setTimestamp(jMessageEnv.getTimestamp());
      message.setJMSMessageID(null);
      messageEnv.setMessageID(jMessageEnv.getBrokerID(), jMessageEnv.getConnectionAndLocalID(), null);
      messageEnv.setExpirationTime(jMessageEnv.getExpirationTime());
      // The delivery time is copied only when one was set, so the caller's envelope keeps its
      // earlier value when there is no delay.
      if (jmessage.getEnvelope().getDeliveryTime() > 0)
        messageEnv.setDeliveryTime(jMessageEnv.getDeliveryTime());

      messageEnv.setPriority(jMessageEnv.getPriority());
      messageEnv.getMessage().setSubject(jMessageEnv.getMessage().getSubject());
      messageEnv.setRouting(jMessageEnv.getRouting());
    } else {
      message.setJMSDeliveryMode(jmessage.getJMSDeliveryMode());
      message.setJMSTimestamp(jmessage.getJMSTimestamp());
      message.setJMSMessageID(jmessage.getJMSMessageID());
      configMessageJMSDetails(jmessage, message);
    }
  }

  private static void configMessageJMSDetails(Message jmessage, javax.jms.Message message) throws JMSException {
    // for JMS, set characteristics not available in envelope
    message.setJMSExpiration(jmessage.getJMSExpiration());
    message.setJMSPriority(jmessage.getJMSPriority());
    message.setJMSDestination(jmessage.getJMSDestination());
    // Foreign messages get no delivery-time header, so the value is exposed as a long property,
    // and only when a delay applied.
    if (jmessage.getEnvelope().getDeliveryTime() > 0)
      message.setLongProperty("JMSDeliveryTime", jmessage.getEnvelope().getDeliveryTime());

  }

  /**
   * Sets the envelope delivery time to currentTime plus the delay. A JMS_SonicMQ_deliveryDelay
   * property already on the message overrides the producer's delay, including with zero, which
   * then sets no delivery time. Example: currentTime 1000, delay 500, timeToLive 2000 gives a
   * delivery time of 1500. With a delay of 3000 and timeToLive 2000, this throws INVALID_DELAY.
   */
  private void doJMSDeliveryDelaySupport(long currentTime, long sendTimeToLive, long producerDeliveryDelay,
      Envelope message) throws JMSException {
    long currentDeliveryDelay = producerDeliveryDelay;

    Long sonicDeliveryDelay = (Long) message.getProperty("JMS_SonicMQ_deliveryDelay");

    if (sonicDeliveryDelay != null) {
      currentDeliveryDelay = sonicDeliveryDelay;
    }

    if (currentDeliveryDelay != 0) {
      validateDeliveryDelay(currentDeliveryDelay, sendTimeToLive);
      long deliveryTime = currentTime + currentDeliveryDelay;
      message.setDeliveryTime(deliveryTime);
    }
  }

  /**
   * A delay of zero is always accepted. A negative delay is rejected. A positive delay must not
   * exceed a positive timeToLive; a timeToLive of zero or less means no expiry, so any positive
   * delay passes.
   */
  private void validateDeliveryDelay(long deliveryDelay, long timeToLive) throws JMSException {
    if (deliveryDelay != 0) {
      if (deliveryDelay < 0)
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("NEGATIVE_DELAY"), null);

      if (timeToLive > 0) {
        if (deliveryDelay > timeToLive)
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_DELAY"), null);
      }
    }
  }

  /**
   * Requests that the broker open a sender on the queue for this producer.
   */
  private void makeOpenRequest() throws JMSException {
    try {
      String userid = m_jsession.m_zconnection.getEffectiveUid();
      String appid = m_jsession.m_zconnection.getApplicationId();
      progress.message.zclient.Message openReq = new progress.message.zclient.Message(
          SessionConfig.getAdminPrefix(userid, appid) + ".openSender");
      String destination = DestUtil.getDestinationName(m_appDest);
      String routing = DestUtil.getRoutingName(m_appDest);

      openReq.writeUTF(destination);
      if (routing == null) {
        if (DraDestUtil.isHttpOrHttps(destination))
          routing = DraDestUtil.SONIC_HTTP;
        else
          openReq.writeBoolean(false);
      }
      if (routing != null) {
        openReq.writeBoolean(true);
        openReq.writeUTF(routing);
      }

      Envelope openEnvelope = new Envelope(openReq);
      IJobResolver openSenderResolver = m_jsession.getAckSession().getConnection();
      // A timeout of -1 is passed, and the call waits on the ack session's connection for the
      // reply.
      progress.message.zclient.Message reply = m_jsession.getAckSession().request(openEnvelope, -1,
          openSenderResolver);

      boolean success = reply.readBoolean();
      if (!success) {
        String errmsg = reply.readUTF();
        int errcode = reply.readInt();
        // error code for an unknown destination
        if (errcode == 3005) {
          throw new InvalidDestinationException(errmsg);
        }
        throw JMSExceptionUtil.createJMSException(errmsg, null);
      }
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Sets the producer's default priority.
   *
   * @param priorityParam producer's default priority
   * @exception JMSException if a JMS error occurs
   */
  final public void setPriority(int priorityParam) throws JMSException {
    int priority = priorityParam;
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    priority = setDefaultPriority(priority);

    if (priority >= MIN_PRIORITY && priority <= MAX_PRIORITY)
      m_priority = priority;
    else
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
  }

  // If we get the default priority then set to our internal default
  private int setDefaultPriority(int priorityParam) {
    int priority = priorityParam;
    if (priority == DEFAULT_PRIORITY)
      priority = DEFAULT_PRIORITY;
    return priority;
  }

  /**
   * Send a message to the producer's destination.
   *
   * @param message Message to send
   * @exception JMSException  if security or destination is invalid
   * @exception UnsupportedOperationException if the producer has no
   *                                          destination
   */
  public void send(javax.jms.Message message) throws JMSException, UnsupportedOperationException {
    // Bound producers send to their own destination; any destination that is not a Topic is
    // treated as a Queue.
    validateAppDest();
    if (m_appDest instanceof javax.jms.Topic)
      internalPublish((javax.jms.Topic) m_appDest, message, m_deliveryMode, m_priority, m_timeToLive,
          m_deliveryDelay);
    else
      internalSend((javax.jms.Queue) m_appDest, message, m_deliveryMode, m_priority, m_timeToLive,
          m_deliveryDelay);
  }

  /**
   * Sends a message using to the destination using the specified delivery mode,
   * priority and time-to-live. Otherwise, this method is equivalent to the
   * send(Message) method.
   *
   * @param message      message to send
   * @param deliveryMode the delivery mode to use
   * @param priority     the priority for this message
   * @param timeToLive   the time-to-live for the message
   * @exception JMSException if a JMS internal error occurs
   */
  public void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException,
      UnsupportedOperationException {
    validateAppDest();
    if (m_appDest instanceof javax.jms.Topic) {
      // When explicit arguments are given, DISCARDABLE is checked per send, using the same rules
      // as setDeliveryMode.
      if (deliveryMode == DeliveryMode.DISCARDABLE && m_jsession.getTransactedFlag())
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      internalPublish((javax.jms.Topic) m_appDest, message, deliveryMode, priority, timeToLive, m_deliveryDelay);
    } else {
      if (deliveryMode == DeliveryMode.DISCARDABLE)
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      internalSend((javax.jms.Queue) m_appDest, message, deliveryMode, priority, timeToLive, m_deliveryDelay);
    }
  }

  /**
   * validate whether the producer has a default destination
   */
  private void validateAppDest() {
    if (m_appDest == null)
      throw new UnsupportedOperationException(prAccessor.getString("DEST_D_NULL"));
  }

  /**
   * Send a message to a specific destination. The JMSDestination header is
   * ignored. If a client has specified a <code>Destination</code> when creating
   * a message producer, calling this method throws an
   * <code>UnsupportedOperationException</code>.
   *
   * @param destination destination to send this message to.
   * @param message     Message to send
   * @exception JMSException  on internal error
   * @exception UnsupportedOperationException if method called on a producer
   *                                          that was created with a
   *                                          Destination
   */
  final public void send(javax.jms.Destination destination, javax.jms.Message message)
      throws JMSException, UnsupportedOperationException {
    // This overload is only for unbound producers. A destination that is not a Topic is cast to
    // Queue, so any other kind fails with a ClassCastException, and a null destination reaches
    // internalSend's null check.
    checkAppDest();
    if (destination instanceof javax.jms.Topic)
      internalPublish((javax.jms.Topic) destination, message, m_deliveryMode, m_priority, m_timeToLive,
          m_deliveryDelay);
    else
      internalSend((javax.jms.Queue) destination, message, m_deliveryMode, m_priority, m_timeToLive,
          m_deliveryDelay);
  }

  /**
   * Sends a message to a specific destination, specifying delivery mode,
   * priority and time to live. In all other respects this method is equivalent
   * to the send(Destination, Message) method.
   *
   * @param destination  destination to send this message to
   * @param message      message to send
   * @param deliveryMode the delivery mode to use
   * @param priority     the priority for this message
   * @param timeToLive   the time-to-live for the message (milliseconds)
   * @exception JMSException if a JMS internal error occurs
   * @exception UnsupportedOperationException if method called on a producer
   * that was created with a Destination
   */
  final public void send(javax.jms.Destination destination, javax.jms.Message message, int deliveryMode, int priority,
      long timeToLive) throws JMSException, UnsupportedOperationException {
    checkAppDest();
    if (destination instanceof javax.jms.Topic) {
      if (deliveryMode == DeliveryMode.DISCARDABLE && m_jsession.getTransactedFlag())
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      internalPublish((javax.jms.Topic) destination, message, deliveryMode, priority, timeToLive, m_deliveryDelay);
    } else {
      if (deliveryMode == DeliveryMode.DISCARDABLE)
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
      internalSend((javax.jms.Queue) destination, message, deliveryMode, priority, timeToLive, m_deliveryDelay);
    }
  }

  private void checkAppDest() {
    if (m_appDest != null)
      throw new UnsupportedOperationException(prAccessor.getString("DEST_D_ALREADY_SET"));
  }

  // Sends with a completion listener

  /**
   * JMS 2.0
   */
  @Override
  public void send(javax.jms.Message message, CompletionListener completionListener) throws JMSException {
    try {
      this.send(message);
    } catch (JMSException exception) {
      processExceptionEvent(message, exception, completionListener);
      throw exception;
    }
    processCompletionEvent(message, completionListener);
  }

  private void processCompletionEvent(javax.jms.Message message, CompletionListener completionListener) {
    if (completionListener != null) {
      completionListener.onCompletion(message);
    }
  }

  private void processExceptionEvent(javax.jms.Message message, JMSException exception,
      CompletionListener completionListener) {
    if (completionListener != null) {
      completionListener.onException(message, exception);
    }
  }

  /**
   * JMS 2.0
   */
  @Override
  public void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive,
      CompletionListener completionListener) throws JMSException {
    try {
      this.send(message, deliveryMode, priority, timeToLive);
    } catch (JMSException exception) {
      processExceptionEvent(message, exception, completionListener);
      throw exception;
    }
    processCompletionEvent(message, completionListener);
  }

  /**
   * JMS 2.0
   */
  @Override
  public void send(javax.jms.Destination destination, javax.jms.Message message,
      CompletionListener completionListener) throws JMSException {
    try {
      this.send(destination, message);
    } catch (JMSException exception) {
      processExceptionEvent(message, exception, completionListener);
      throw exception;
    }
    processCompletionEvent(message, completionListener);
  }

  /**
   * JMS 2.0
   */
  @Override
  public void send(javax.jms.Destination destination, javax.jms.Message message, int deliveryMode, int priority,
      long timeToLive, CompletionListener completionListener) throws JMSException {
    try {
      this.send(destination, message, deliveryMode, priority, timeToLive);
    } catch (JMSException exception) {
      processExceptionEvent(message, exception, completionListener);
      throw exception;
    }
    processCompletionEvent(message, completionListener);
  }

  /**
   * JMS 2.0
   */
  @Override
  public javax.jms.Destination getDestination() throws JMSException {
    if (isClosing() || m_jsession.isClosing())
      throw m_jsession.getJMSObjectClosedException();

    return m_appDest;
  }

  /**
   * This is true only for an http or https destination whose message also has the
   * X-HTTP-DestinationURL property. A property read failure counts as false.
   */
  static final boolean isAmbiguousURLDestination(String dest, javax.jms.Message msg) {
    if (dest != null && DraDestUtil.isHttpOrHttps(dest)) {
      try {
        if (msg.getStringProperty("X-HTTP-DestinationURL") == null)
          return false;
        return true;
      } catch (JMSException e) {
        return false;
      }
    }

    return false;
  }
}
