/*
 * Joins the two JMS connection factory types and adds setters for broker connection settings, so
 * callers can configure a topic connection factory and create topic connections through this one
 * type.
 */
package progress.message.jclient.api;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public interface ITopicConnectionFactory extends ConnectionFactory, TopicConnectionFactory {
    public TopicConnection createTopicConnection() throws JMSException;
    public TopicConnection createTopicConnection(String userName, String password) throws JMSException;
    /**
     * Several setters take boxed Integer or Boolean, so null can be passed; what null does depends
     * on the implementing class.
     */
    public void setMonitorInterval(Integer monitorInterval);
    public void setLoadBalancing(boolean loadBalancing);
    public void setSequential(boolean sequential);
    public void setPersistentDelivery(boolean persistentDelivery);
    public void setInitialConnectTimeout(Integer initialConnectTimeout);
    public void setSocketConnectTimeout(Integer socketConnectTimeout);
    public void setFlowToDisk(Integer flowToDisk);
    public String getConnectionURLs();
    public void setPingInterval(long pingInterval);
    public void setConnectID(String connectID);
    public void setConnectionURLs(String connectionURLs);
    public void setDefaultUser(String defaultUser);
    public void setDefaultPassword(String defaultPassword);
    public void setFaultTolerant(Boolean faultTolerant);
    public void setFaultTolerantReconnectTimeout(Integer faultTolerantReconnectTimeout);
}
