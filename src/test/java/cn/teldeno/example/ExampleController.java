/*
 * Endpoints for trying the framework by hand: issuing a token, reading the current subject and one
 * of its permissions, and running under a Redis lock.
 */
package cn.teldeno.example;

import cn.teldeno.framework.core.redis.RedisLock;
import cn.teldeno.framework.core.shiro.AuthcTokenJWT;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @Autowired
    private AuthcTokenJWT jwt;

    @Autowired
    private RedissonClient redisson;

    @GetMapping("/login")
    public String login(@RequestParam long userId) {
        // Signs a token for whatever userId is given, valid for alpha.jwt.expire seconds.
        return jwt.generateToken(userId);
    }

    /**
     * The current user, and whether the subject holds the permission perm.
     */
    @GetMapping("/me")
    public Map<String, Object> me(@RequestParam String perm) {
        Subject subject = SecurityUtils.getSubject();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("userId", subject.getPrincipal());
        // isPermitted goes to the realm, which asks AlphaService for the user's permissions; user
        // 1, seeded in run, holds sys:user:view.
        body.put("permitted", subject.isPermitted(perm));
        return body;
    }

    /**
     * Runs under the lock RedisLock:&lt;id&gt;, and answers whether this thread holds it.
     */
    @GetMapping("/lock/{id}")
    @RedisLock(value = "#id", lockFailMax = 1, sleepMillis = 100)
    public Boolean lock(@PathVariable String id) {
        // True when the calling thread holds that lock at this point.
        return redisson.getLock("RedisLock:" + id).isHeldByCurrentThread();
    }
}
