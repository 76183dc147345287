package jetbrains.youtrack.spring.runtime;

import org.springframework.context.ApplicationContext;

/**
 * Looks beans up in the Spring context that the application hands it.
 */
public final class ServiceLocator {
    private static ApplicationContext applicationContext;

    private ServiceLocator() {
    }

    public static void setApplicationContext(final ApplicationContext context) {
        applicationContext = context;
    }

    public static Object getBean(final String name) {
        return applicationContext.getBean(name);
    }
}
