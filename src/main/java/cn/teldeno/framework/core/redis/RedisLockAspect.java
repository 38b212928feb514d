package cn.teldeno.framework.core.redis;

import cn.teldeno.framework.core.utils.SpelUtil;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Module：redis分布式锁</p>
 */
@Aspect
public class RedisLockAspect {

    /** 分布式锁的key前缀 */
    private static final String LOCK_KEY = "RedisLock:";

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Optional injection. Without a client, getLock throws inside around's try, which is logged
     * and returns null instead of running the method.
     */
    @Autowired(required = false)
    private RedissonClient redissonClient;

    /**
     * 切入点，切入带有 RedisLock注解的方法
     */
    @Pointcut("@annotation(cn.teldeno.framework.core.redis.RedisLock)")
    private void lockPoint() {

    }

    /**
     * 加锁的主要逻辑
     */
    @Around("lockPoint()")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        // Stays null when the lock is not obtained or taking it throws, so callers get null rather
        // than an error in those cases.
        Object obj = null;
        RLock lock = null;
        // 获取锁状态
        boolean success = false;
        // Exceptions from taking the lock are caught and logged here; those from proceed (thrown
        // once success is set) reach the caller.
        try {
            RedisLock lockInfo = getLockAnnotation(point);
            String lockKey = getRedisKey(point, lockInfo.value());
            // 获取锁
            lock = getLock(lockKey);
            // With defaults this is up to 4 attempts (1 + 3 retries), each waiting up to 1000 ms,
            // so about 4 s before giving up. The lock auto-expires after 60000 ms.
            success = this.lock(lock, lockInfo.keepMills(), lockInfo.lockFailMax(), lockInfo.sleepMillis());
            if (success) {
                log.debug("请求得到锁===>{}", lockKey);
                // 加锁成功，执行程序
                obj = point.proceed();
            } else {
                log.debug("请求锁失败===>{}", lockKey);
            }
        } catch (Exception e) {
            if (success) {
                throw e;
            }
            log.error("请求锁异常:", e);
        }
        // 释放锁
        finally {
            // Unlock only after a successful acquire, so a failed attempt never releases a lock
            // held by another caller.
            if (lock != null && success) {
                this.unlock(lock);
                log.debug("释放请求锁===>{}", lock.getName());
            }
        }
        // 返回接口原始请求内容
        return obj;
    }

    /**
     * 尝试加锁
     *
     * @param lock 锁
     * @param lockTimeout 锁持有时长（毫秒）
     * @param retryTimes 重试次数
     * @param sleepMillis 查询间隔（毫秒）
     * @return
     */
    private boolean lock(RLock lock, long lockTimeout, int retryTimes, long sleepMillis) {
        boolean result = false;
        try {
            // 首次加锁
            result = lock.tryLock(sleepMillis, lockTimeout, TimeUnit.MILLISECONDS);
            // 是否重试
            while (!result) {
                // Post-decrement: retryTimes 3 allows three more attempts after the first, and 0
                // allows none.
                if (retryTimes-- > 0) {
                    log.debug("get redisDistributeLock failed, retrying..." + retryTimes);
                } else {
                    break;
                }
                result = lock.tryLock(sleepMillis, lockTimeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // On interruption the loop ends and false is returned, so the method body does not
            // run; the interrupt flag is kept for the caller.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * 获取注解
     *
     * @param point
     * @return
     * @throws NoSuchMethodException
     */
    private RedisLock getLockAnnotation(ProceedingJoinPoint point) throws NoSuchMethodException {
        MethodSignature signature = (MethodSignature) point.getSignature();
        // Looked up as a public method on the target's runtime class. A non-public method raises
        // NoSuchMethodException, which around catches and logs.
        Method method = point.getTarget().getClass().getMethod(signature.getName(), signature.getParameterTypes());
        return method.getAnnotation(RedisLock.class);
    }

    /**
     * 获取 EL key
     *
     * @param joinPoint
     * @param spel
     * @return
     */
    private String getRedisKey(ProceedingJoinPoint joinPoint, String spel) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method targetMethod = methodSignature.getMethod();
        Object target = joinPoint.getTarget();
        Object[] arguments = joinPoint.getArgs();
        // For example, if the expression evaluates to 42, the key is "RedisLock:42".
        return LOCK_KEY + SpelUtil.parse(target, spel, targetMethod, arguments);
    }

    /**
     * 获取锁
     *
     * @param key
     * @return
     */
    private RLock getLock(String key) {
        return redissonClient.getLock(key);
    }

    /**
     * 释放锁
     *
     * @param lock
     */
    private void unlock(RLock lock) {
        lock.unlock();
    }
}
