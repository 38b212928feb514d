/*
 * Shiro realm that accepts only AuthcTokenBean tokens and turns the token's principal into
 * authentication and permission data.
 */
package cn.teldeno.framework.core.shiro;

import cn.teldeno.framework.core.service.AlphaService;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * AuthcTokenFilter has already checked the JWT and the user, so authentication takes the token as
 * it is; permissions come from AlphaService.getUserPermissions.
 */
public class AuthcTokenRealm extends AuthorizingRealm {

    private AlphaService alphaService;

    public AuthcTokenRealm(AlphaService alphaService) {
        this.alphaService = alphaService;
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return token instanceof AuthcTokenBean;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // Principal and credentials go back exactly as the token holds them, so the default
        // SimpleCredentialsMatcher compares the token's credentials with themselves.
        return new SimpleAuthenticationInfo(token.getPrincipal(), token.getCredentials(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // The primary principal must be a String of decimal digits: "42" becomes user 42L, and
        // anything else fails in Long.valueOf.
        info.setStringPermissions(alphaService.getUserPermissions(Long.valueOf((String) principals.getPrimaryPrincipal())));
        return info;
    }
}
