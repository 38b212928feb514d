/*
 * Issues HMAC-signed JWTs whose subject is the user ID and verifies them with the same key;
 * setSecret and setExpire, filled by property binding, must run before either is used.
 */
package cn.teldeno.framework.core.shiro;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Module：JWT token 生成与校验，配置 alpha.jwt.secret（至少32字节）与 alpha.jwt.expire（秒）</p>
 */
public class AuthcTokenJWT {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private Key key;

    /**
     * 有效时长，单位秒
     */
    private long expire;

    /**
     * 生成token，subject 为用户ID
     */
    public String generateToken(long userId) {
        Date now = new Date();
        // expire is in seconds: with expire 7200 the expiration falls 7,200,000 ms, two hours,
        // after issue.
        return Jwts.builder()
                .setSubject(String.valueOf(userId))
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + expire * 1000))
                .signWith(key)
                .compact();
    }

    /**
     * @return token 伪造、格式错误或已过期时为null
     */
    public Claims getClaimByToken(String token) {
        try {
            // Expired, wrongly signed, malformed, null and empty tokens all end in the catch
            // below.
            return Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(token).getBody();
        } catch (JwtException | IllegalArgumentException e) {
            logger.debug("token校验失败: {}", e.getMessage());
            return null;
        }
    }

    public boolean isTokenExpired(Date expiration) {
        return expiration.before(new Date());
    }

    public void setSecret(String secret) {
        // hmacShaKeyFor rejects keys under 256 bits, so a 31-byte UTF-8 secret already fails here
        // at binding time.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }
}
