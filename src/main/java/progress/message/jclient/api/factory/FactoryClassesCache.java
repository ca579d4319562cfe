/*
 * Keeps one shared instance of each of three object factories, each created on its first request.
 * Each getter uses double-checked locking on this class's monitor with a volatile field.
 * Concurrent first calls therefore get the same instance, and later calls return it without taking
 * the lock.
 */
package progress.message.jclient.api.factory;

public class FactoryClassesCache {

    private static volatile BytesMessageObjectFactory bytesMessageObjectFactory;
    private static volatile TopicConnectionFactoryObjectFactory topicConnectionFactoryObjectFactory;
    private static volatile TopicObjectFactory topicObjectFactory;

    public static TopicConnectionFactoryObjectFactory getTopicConnectionFactoryObjectFactory() {
        // All three getters lock the same monitor, so the first creation of one factory briefly
        // blocks the first creation of the others.
        if(topicConnectionFactoryObjectFactory == null) {
            synchronized (FactoryClassesCache.class) {
                if(topicConnectionFactoryObjectFactory == null) {
                    topicConnectionFactoryObjectFactory = new TopicConnectionFactoryObjectFactory();
                }
            }
        }
        return topicConnectionFactoryObjectFactory;
    }


    public static BytesMessageObjectFactory getBytesMessageObjectFactory() {
        if(bytesMessageObjectFactory == null) {
            synchronized (FactoryClassesCache.class) {
                if(bytesMessageObjectFactory == null) {
                    bytesMessageObjectFactory = new BytesMessageObjectFactory();
                }
            }
        }
        return bytesMessageObjectFactory;
    }

    public static TopicObjectFactory getTopicObjectFactory() {
        if(topicObjectFactory == null) {
            synchronized (FactoryClassesCache.class) {
                if(topicObjectFactory == null) {
                    topicObjectFactory = new TopicObjectFactory();
                }
            }
        }
        return topicObjectFactory;
    }


}
