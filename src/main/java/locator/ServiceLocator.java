package locator;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance per class, made with its no-argument constructor on first request.
 */
public final class ServiceLocator {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    private ServiceLocator() {
    }

    public static synchronized <T> T get(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            try {
                java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                service = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can't create " + type.getName(), e);
            }
            services.put(type, service);
        }
        return type.cast(service);
    }
}
