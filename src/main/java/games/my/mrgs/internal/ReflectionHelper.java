package games.my.mrgs.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection over optional classes that may be missing from the app.
 */
public final class ReflectionHelper {
    /**
     * Set from the params at start; reflection failures are logged only while it is true.
     */
    public static boolean debuggable;

    private ReflectionHelper() {
    }

    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static Object getStaticField(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    public static Object invokeStatic(String className, String methodName) throws Exception {
        return invokeStatic(className, methodName, new Class[0], new Object[0]);
    }

    public static Object invokeStatic(String className, String methodName, Class<?>[] types, Object[] args) throws Exception {
        Method method = Class.forName(className).getMethod(methodName, types);
        return method.invoke(null, args);
    }

    public static Object invokeMethod(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }
}
