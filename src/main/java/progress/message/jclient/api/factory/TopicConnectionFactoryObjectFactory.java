/*
 * Gives the generic base factory progress.message.jclient.TopicConnectionFactory as the default
 * class that implements ITopicConnectionFactory.
 */
package progress.message.jclient.api.factory;

import progress.message.api.factory.BaseObjectFactoryByClassName;
import progress.message.jclient.api.ITopicConnectionFactory;

public class TopicConnectionFactoryObjectFactory extends BaseObjectFactoryByClassName<ITopicConnectionFactory> {

    @Override
    public String getDefaultImplementationClassName() {
        return "progress.message.jclient.TopicConnectionFactory";
    }
}
