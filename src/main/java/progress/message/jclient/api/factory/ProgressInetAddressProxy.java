/*
 * Calls the static method getAllHostnamesAndIps of progress.message.net.ProgressInetAddress
 * through reflection and returns its set of host names and IP addresses, with loopback entries
 * included if asked. The class and Method are resolved once, under this class's lock. Any failure
 * in loading, lookup, access or the call itself is rethrown as a RuntimeException.
 */
package progress.message.jclient.api.factory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public final class ProgressInetAddressProxy {

    /**
     * Not volatile, but it is written before the volatile method field inside the lock. A thread
     * that reads a non-null method therefore also sees this class.
     */
    private static Class<?> progressInetAddressClassHolder;
    private static volatile Method getAllHostnamesAndIpsMethodHolder;

    private ProgressInetAddressProxy(){
        throw new UnsupportedOperationException("This class cannot be instantiated");
    }

    public static Set<String> getAllHostnamesAndIps(boolean includeLoopback) {
        try {
            if(getAllHostnamesAndIpsMethodHolder == null) {
                synchronized (ProgressInetAddressProxy.class) {
                    if(getAllHostnamesAndIpsMethodHolder == null) {
                        progressInetAddressClassHolder = Class.forName("progress.message.net.ProgressInetAddress");
                        String methodName = "getAllHostnamesAndIps";
                        Class<?>[] parameters = { boolean.class };
                        getAllHostnamesAndIpsMethodHolder = progressInetAddressClassHolder.getMethod(methodName, parameters);
                    }
                }
            }
            // The boolean is autoboxed into an Object array, which is the form invoke takes for
            // arguments.
            Object[] args = { includeLoopback };
            return (Set<String>) getAllHostnamesAndIpsMethodHolder.invoke(progressInetAddressClassHolder, args);
        } catch(ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
