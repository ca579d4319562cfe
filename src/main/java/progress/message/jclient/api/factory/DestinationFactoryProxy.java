/*
 * Calls static methods of the class progress.message.jclient.DestinationFactory through
 * reflection, with the class and each method resolved by name at run time. The Class and each
 * Method are looked up once, on first use, with double-checked locking on this class's monitor.
 * The volatile fields make a value written inside the lock visible to threads that read it without
 * the lock. Any failure to load, find, access or run the target is wrapped in an unchecked
 * RuntimeException.
 */
package progress.message.jclient.api.factory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;

import progress.message.jclient.MultiTopic;

public class DestinationFactoryProxy {

    private static volatile Class<?> classHolder;
    private static volatile Method createSonicDestinationMethodHolder;
    private static volatile Method createMultiTopicMethodHolder;
    private static volatile Method createTopicMethodHolder;

    /**
     * The second null check inside the lock keeps two threads that both saw null from each loading
     * and assigning the class.
     */
    private static Class getClassHolder() throws ClassNotFoundException {
        if(classHolder == null) {
            synchronized (DestinationFactoryProxy.class) {
                if(classHolder == null) {
                    classHolder = Class.forName("progress.message.jclient.DestinationFactory");
                }
            }
        }
        return classHolder;
    }

    public static final Destination createSonicDestination(Destination dest) throws JMSException {
        try {
            if (createSonicDestinationMethodHolder == null) {
                synchronized (DestinationFactoryProxy.class) {
                    if (createSonicDestinationMethodHolder == null) {
                        String methodName = "createSonicDestination";
                        createSonicDestinationMethodHolder = getClassHolder().getMethod(methodName, Destination.class);
                    }
                }
            }
            // Method.invoke ignores its first argument for a static method, so passing the Class
            // object has no effect. A result that is not a Destination fails the cast with an
            // unwrapped ClassCastException.
            return (Destination) createSonicDestinationMethodHolder.invoke(getClassHolder(), dest);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // A JMSException thrown by the target arrives inside an InvocationTargetException, so
            // callers get it as the cause of a RuntimeException, not as the declared JMSException.
            throw new RuntimeException(e);
        }
    }

    public static final MultiTopic createMultiTopic() throws JMSException {
        try {
            if (createMultiTopicMethodHolder == null) {
                synchronized (DestinationFactoryProxy.class) {
                    if (createMultiTopicMethodHolder == null) {
                        String methodName = "createMultiTopic";
                        // getMethod with no parameter types finds only a public no-argument
                        // method.
                        createMultiTopicMethodHolder = getClassHolder().getMethod(methodName);
                    }
                }
            }
            return (MultiTopic) createMultiTopicMethodHolder.invoke(getClassHolder());
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static final Topic createTopic(String topicName) throws JMSException {
        try {
            if (createTopicMethodHolder == null) {
                synchronized (DestinationFactoryProxy.class) {
                    if (createTopicMethodHolder == null) {
                        String methodName = "createTopic";
                        // The lookup needs a public method taking exactly one String.
                        createTopicMethodHolder = getClassHolder().getMethod(methodName, String.class);
                    }
                }
            }
            return (Topic) createTopicMethodHolder.invoke(getClassHolder(), topicName);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
