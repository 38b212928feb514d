/*
 * Stores the context in a static field when Spring creates this bean, letting plain objects fetch
 * beans; the context that created it most recently wins.
 */
package cn.teldeno.framework.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * <p>Module：持有 ApplicationContext，供非 Spring 管理的对象取 bean</p>
 */
public class SpringUtils implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> requiredType) {
        return context.getBean(requiredType);
    }
}
