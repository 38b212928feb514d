/*
 * Wraps a user id and a request token as a Shiro authentication token. The principal is the id as
 * a decimal string, so 42 gives "42", and the credentials are the raw token.
 */
package cn.teldeno.framework.core.shiro;

import org.apache.shiro.authc.AuthenticationToken;

public class AuthcTokenBean implements AuthenticationToken {

    private static final long serialVersionUID = 3599691940428409833L;

    private String token;

    private long userId;

    public AuthcTokenBean(long userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    @Override
    public String getPrincipal() {
        return String.valueOf(userId);
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
