package cn.teldeno.framework.core.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>描述：分布式锁-> 利用redis做分布式锁</p>
 * <p>Module： RedisLock</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RedisLock {

    /**
     * 表达式，必填，用于生成锁的key
     */
    String value();

    /**
     * 锁定时长，单位毫秒
     */
    long keepMills() default 60000L;

    /**
     * 重试次数
     */
    int lockFailMax() default 3;

    /**
     * 间隔时长，单位毫秒
     */
    long sleepMillis() default 1000L;
}
