package progress.message.jclient.api.factory;

import progress.message.api.factory.BaseObjectFactoryByClassName;
import progress.message.jclient.api.ITopic;

/**
 * Names the default class that is created by name when this factory builds a topic.
 */
public class TopicObjectFactory extends BaseObjectFactoryByClassName<ITopic> {

    @Override
    public String getDefaultImplementationClassName() {
        return "progress.message.jclient.Topic";
    }
}
