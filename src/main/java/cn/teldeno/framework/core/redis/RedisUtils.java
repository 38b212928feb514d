/*
 * Wraps one RedisTemplate set up in the constructor: string keys and hash fields, and
 * JDK-serialized values, so anything passed to set must be Serializable.
 */
package cn.teldeno.framework.core.redis;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * <p>Module：redis操作，key 与 hash 存字符串，value 用 JDK 序列化</p>
 */
public class RedisUtils {

    private final RedisTemplate<String, Object> template = new RedisTemplate<>();

    public RedisUtils(RedisConnectionFactory factory) {
        template.setConnectionFactory(factory);
        template.setKeySerializer(RedisSerializer.string());
        template.setValueSerializer(RedisSerializer.java());
        template.setHashKeySerializer(RedisSerializer.string());
        // Hash values use the string serializer too, which is why hMSet takes only String values.
        template.setHashValueSerializer(RedisSerializer.string());
        // The template is not a Spring bean, so initialisation has to be called by hand; until it
        // runs, the template refuses operations.
        template.afterPropertiesSet();
    }

    public Object get(String key) {
        return template.opsForValue().get(key);
    }

    /**
     * @param value 可以为null，读出时仍为null
     * @param seconds 过期时长，单位秒
     */
    public void set(String key, Object value, long seconds) {
        template.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
    }

    public Set<String> hGetKeys(String key) {
        return template.<String, String>opsForHash().keys(key);
    }

    public void hMSet(String key, Map<String, String> map, long seconds) {
        template.opsForHash().putAll(key, map);
        // The expiry is a second command after putAll; it covers the whole hash and restarts on
        // every call.
        template.expire(key, seconds, TimeUnit.SECONDS);
    }

    public void delete(String key) {
        template.delete(key);
    }
}
