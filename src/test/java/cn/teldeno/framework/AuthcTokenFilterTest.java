/*
 * Checks that requests to /me are let through only with a valid "token" header for a known, not
 * kicked-out user, by calling it through MockMvc and reading the JSON reply. A refusal is checked
 * through its code and msg fields, and an accepted call through the userId and permitted fields.
 * Tests set up users and permissions by writing into the service's users and permissions maps,
 * then clearing its caches so the new data is read. One test changes the shared debug property and
 * puts it back when done.
 */
package cn.teldeno.framework;

import cn.teldeno.example.ExampleAlphaService;
import cn.teldeno.example.ExampleApplication;
import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.shiro.AuthcTokenJWT;
import cn.teldeno.utils.http.HttpStatus;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class AuthcTokenFilterTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ExampleAlphaService service;

    @Autowired
    private AuthcTokenJWT jwt;

    @Autowired
    private AlphaProperties props;

    @Value("${alpha.jwt.secret}")
    private String secret;

    @Test
    void noTokenIsRefused() throws Exception {
        // With a null token no header is sent at all, and a missing token is reported with the
        // TOKEN_EXPIRED code, not UNAUTHORIZED.
        refused(me(null, "x"), HttpStatus.TOKEN_EXPIRED, "token不能为空");
    }

    @Test
    void forgedAndExpiredTokensAreRefused() throws Exception {
        // Signed with a fresh random HS256 key rather than the configured secret, so only the
        // signature check can reject it. The reply is the same one an expired token gets.
        String forged = Jwts.builder().setSubject("31").setExpiration(new Date(System.currentTimeMillis() + 60000))
                .signWith(Keys.secretKeyFor(SignatureAlgorithm.HS256)).compact();
        refused(me(forged, "x"), HttpStatus.TOKEN_EXPIRED, "token失效，请重新登录");
        // Signed with the configured secret but expiring one second in the past, so only the
        // expiry check can reject it.
        String expired = Jwts.builder().setSubject("31").setExpiration(new Date(System.currentTimeMillis() - 1000))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
        refused(me(expired, "x"), HttpStatus.TOKEN_EXPIRED, "token失效，请重新登录");
    }

    @Test
    void unknownUserIsUnauthorized() throws Exception {
        // The token is valid, but user 39 is never added to service.users, so the user lookup
        // fails and the reply is UNAUTHORIZED.
        refused(me(jwt.generateToken(39), "x"), HttpStatus.UNAUTHORIZED, "当前用户丢失，缓存未同步");
    }

    @Test
    void kickedOutUserIsRefused() throws Exception {
        service.users.put(32L, Map.of("id", 32, "kickout", true));
        // Without this, a cached entry for user 32 from an earlier call could hide the kickout
        // flag.
        service.clearUserRootInfoCache(32);
        refused(me(jwt.generateToken(32), "x"), HttpStatus.TOKEN_EXPIRED, "您已被踢下线，请重新登录");
    }

    @Test
    void validTokenReachesTheEndpointWithTheUsersPermissions() throws Exception {
        allow(33, "sys:user:view");
        // The token comes from the /login response body, so the test also checks that login output
        // is accepted by the filter.
        String token = mvc.perform(get("/login").param("userId", "33")).andReturn().getResponse().getContentAsString();
        me(token, "sys:user:view").andExpect(jsonPath("$.userId").value("33")).andExpect(jsonPath("$.permitted").value(true));
        // The same token is used for a permission user 33 was not granted, so the call is accepted
        // but permitted is false.
        me(token, "sys:role:edit").andExpect(jsonPath("$.userId").value("33")).andExpect(jsonPath("$.permitted").value(false));
    }

    @Test
    void debugUserIsLetInWithoutTokenInDev() throws Exception {
        allow(34, "sys:user:view");
        props.setDebug(34);
        try {
            // No token is sent, yet user 34 is accepted because it matches the debug id.
            me(null, "sys:user:view").andExpect(jsonPath("$.userId").value("34")).andExpect(jsonPath("$.permitted").value(true));
        } finally {
            // Resetting to 0 in finally keeps debug access from leaking into other tests, since
            // the properties bean is shared across them.
            props.setDebug(0);
        }
    }

    /**
     * Clears both caches after the writes so that values cached by earlier tests do not hide the
     * new user or permission.
     */
    private void allow(long userId, String permission) {
        service.users.put(userId, Map.of("id", userId));
        service.permissions.put(userId, List.of(permission));
        service.clearUserRootInfoCache(userId);
        service.clearUserPermissionsCache(userId);
    }

    private ResultActions me(String token, String perm) throws Exception {
        return mvc.perform(token == null ? get("/me").param("perm", perm) : get("/me").param("perm", perm).header("token", token));
    }

    private static void refused(ResultActions result, HttpStatus status, String msg) throws Exception {
        result.andExpect(jsonPath("$.code").value(status.value())).andExpect(jsonPath("$.msg").value(msg));
    }
}
