package progress.message.api.factory;

import java.lang.reflect.Constructor;

/**
 * Creates instances of the class a subclass names, loaded by name, so the caller needs no
 * compile-time link to the implementation.
 *
 * @param <T> the type the created objects are used as
 */
public abstract class BaseObjectFactoryByClassName<T> {

    /**
     * @return the fully qualified name of the class this factory creates
     */
    public abstract String getDefaultImplementationClassName();

    /**
     * Creates an instance through the public constructor that takes the given arguments (none for
     * the no-argument constructor).
     *
     * @throws IllegalStateException if the class cannot be loaded, has no such constructor, or
     *         its constructor fails; the cause tells why
     */
    @SuppressWarnings("unchecked")
    public T create(Object... args) {
        // Read only when called, so a wrong class name fails here, not at startup.
        String className = getDefaultImplementationClassName();
        try {
            // The first public constructor that accepts the arguments wins, and getConstructors
            // gives no defined order, so overloads that accept the same arguments are ambiguous.
            for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
                if (accepts(constructor.getParameterTypes(), args)) {
                    // A failing constructor arrives as InvocationTargetException, which the catch
                    // below wraps.
                    return (T) constructor.newInstance(args);
                }
            }
            throw new NoSuchMethodException(className + " has no public constructor for the given arguments");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create an instance of " + className, e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any reference parameter but no primitive one; a primitive
            // parameter checks nothing else here.
            if (types[i].isPrimitive() ? args[i] == null : args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
