/*
 * Checks that a @RedisLock-annotated method runs only while it can take the Redis lock named
 * "RedisLock:" plus its argument. The lock is held while the method runs and released afterwards,
 * including when the method throws. When the lock is already held, the call returns null.
 */
package cn.teldeno.framework;

import cn.teldeno.example.ExampleApplication;
import cn.teldeno.example.ExampleController;
import cn.teldeno.framework.core.redis.RedisLock;
import cn.teldeno.framework.core.redis.RedisLockAspect;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class RedisLockTest {

    @Autowired
    private ExampleController controller;

    @Autowired
    private RedissonClient redisson;

    @Autowired
    private RedisLockAspect aspect;

    @Test
    void methodRunsUnderItsLockAndNotWhileAnotherHoldsIt() throws Exception {
        RLock lock = redisson.getLock("RedisLock:41");
        // Returns TRUE while holding RedisLock:41, and the lock is free again once the call
        // returns.
        assertEquals(Boolean.TRUE, controller.lock("41"));
        assertFalse(lock.isLocked());

        // Redisson locks belong to the thread that took them. Locking on another thread makes the
        // test thread a non-owner, so the aspect cannot re-enter the lock.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            other.submit(() -> lock.lock()).get();
            assertNull(controller.lock("41"));
        } finally {
            // The unlock must run on the same executor thread that took the lock.
            other.submit(lock::unlock).get();
            other.shutdown();
        }
    }

    @Test
    void exceptionOfTheMethodReachesTheCallerAndTheLockIsFreed() {
        // Failing is not a Spring bean, so the aspect is applied to it through a hand-built proxy.
        AspectJProxyFactory factory = new AspectJProxyFactory(new Failing());
        factory.addAspect(aspect);
        Failing failing = factory.getProxy();
        assertThrows(IllegalStateException.class, () -> failing.fail("43"));
        assertFalse(redisson.getLock("RedisLock:43").isLocked());
    }

    public static class Failing {
        /**
         * The expression "#id" reads the method argument, so calling fail("43") locks
         * RedisLock:43.
         */
        @RedisLock("#id")
        public Object fail(String id) {
            throw new IllegalStateException(id);
        }
    }
}
