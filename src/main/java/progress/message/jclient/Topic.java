package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;
import progress.message.jclient.api.ITopic;

/**
 * A <CODE>Topic</CODE> object encapsulates a Sonic Message Service 
 * <b>topic</b> for publish/subscribe messaging.<P>
 *
 * @see javax.jms.TopicConnectionFactory
 * @see javax.jms.TopicSession
 */
public class Topic implements javax.jms.Topic, Referenceable, Serializable, ITopic  {

   /** @exclude */
   progress.message.jimpl.Topic m_topic;
   
   /** @exclude */
   static final long serialVersionUID = 3471113146032658355L;
   
   private String subjectString = null;

   /** Construct a Topic with the given name. */
   public Topic(String topicname) throws JMSException {
      // The name is kept both in the inner topic and as a plain string so getReference and
      // writeObject still work when only the string is set.
      m_topic = new progress.message.jimpl.Topic(topicname, false);
      this.subjectString = topicname;
   }

   /**
    * Get a topic name.
    *
    * @return The topic name.
    */
   public String getTopicName() throws JMSException {
	// A topic built with the no-argument constructor or setNameOnly has no inner topic, so the
	// stored string is returned instead.
	if (m_topic == null) {
		return this.subjectString;
	}
      return m_topic.getTopicName();
   }

   /**
    * Set the topic name of this topic.
    *
    * @param name The topic's name.<br>
    *             <i>Topic names can have any number of periods (.) in them.</i>
    */
   public void setTopicName(String name) throws JMSException {
      // Each rename replaces the inner topic rather than changing it, so the string and the inner
      // topic stay in step.
      m_topic = new progress.message.jimpl.Topic(name, false);
      this.subjectString = name;      
   }

   /**
    *
    * @return  The topic's name.
    */
   public String toString() {
	if (m_topic == null) {
		return this.subjectString;
	}
      return m_topic.toString();
   }

   /**
    * Construct a new, empty Topic.
    */
   public Topic() {
   }

   /**
    * Get the Reference instance based on Topic.
    *
    * @return The Reference instance.
    * See description for possible exceptions.
    */
   public Reference getReference() throws NamingException {
      // The name goes into the reference as a string; it is null for a topic that was never named.
      Reference ref = new Reference(
         "progress.message.jclient.Topic",
         new StringRefAddr("name", subjectString),
         "progress.message.jclient.AdministeredObjectFactory",
         null);
      ref.add(new StringRefAddr("versionID", "14.0"));
      return ref;
   }
    
   /**
    * Method used for serialization
    */
   private void writeObject(ObjectOutputStream s) throws IOException {
      // The format is a version tag followed by the name; writeUTF throws if the name is null.
      s.writeUTF("14.0");
      s.writeUTF(subjectString);
   }
   
   /**
    * Method used for deserialization
    */
   private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
      String strVersion = null;
      try {       
         // The version is read first only so it can be quoted in the error if the name read fails.
         strVersion = s.readUTF(); // read the version number
         // setTopicName rebuilds the inner topic, which is not written to the stream.
         this.setTopicName(s.readUTF());
      } catch(IOException e) {
         throw new IOException(
            prAccessor.getString("INCOMPATIBLE_VERSION") + strVersion);
      } catch(JMSException ex) {
         // The JMSException is wrapped because readObject may only throw IOException or
         // ClassNotFoundException.
         throw new IOException(ex.getMessage());
      }
   }  
   /**
    * Set the name of this Topic.
    *
    * @param name  The Topic name.
    * @see   #setTopicName
    */
   public void setName(String name) throws JMSException {
      this.setTopicName(name);
   }

   /**
    * Get the name of this Topic.
    *
    * @return The Topic name.
    * @see   #getTopicName
    */
   public String getName() throws JMSException {
      return this.getTopicName();
   }
   
   /* sets the name without creating the underlying topic */
   protected final void setNameOnly(String name) {
	   // The inner topic is left as it is, so getters keep returning its name until it is
	   // replaced.
	   this.subjectString = name;
   }
   
   /**
    * Uses the same precedence as equals (inner topic, then name, then identity) so equal topics
    * hash alike.
    */
   public int hashCode() {
	   if (m_topic != null) {
		   return m_topic.hashCode();
	   } 
	   if (subjectString != null) {
		   return subjectString.hashCode();
	   }
	   return super.hashCode();
   }
   
   public boolean equals(Object obj) {
	   if (obj == null) {
		   return false;
	   }
	   if (obj == this) {
		   return true;
	   }
	   // An exact class match is required, so a subclass never equals a plain Topic with the same
	   // name.
	   if (!this.getClass().equals(obj.getClass())) {
		   return false;
	   }
	   // When this topic has an inner topic the other's inner topic decides equality, even if the
	   // other one has only a name.
	   if (m_topic != null) {
		   return m_topic.equals(((Topic)obj).m_topic);
	   } 
	   if (subjectString != null) {
		   return subjectString.equals(((Topic)obj).subjectString);
	   }
	   return super.equals(obj);
   }
}
