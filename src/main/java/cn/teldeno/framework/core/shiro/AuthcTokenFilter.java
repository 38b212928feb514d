/*
 * Guards requests with a JWT taken from the request. Login requests pass straight through, and
 * every other request is first refused so that Shiro calls onAccessDenied. That method checks the
 * token, loads the user, stores it with WebUtils.setUser and then runs executeLogin, whose
 * createToken reads the user back. Each request is logged out when it finishes, so every request
 * authenticates again.
 */
package cn.teldeno.framework.core.shiro;

import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.service.AlphaService;
import cn.teldeno.framework.core.utils.SpringUtils;
import cn.teldeno.framework.core.utils.WebUtils;
import cn.teldeno.framework.core.vo.UserRoot;
import cn.teldeno.utils.StringUtils;
import cn.teldeno.utils.http.HttpStatus;

import io.jsonwebtoken.Claims;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthcTokenFilter extends AuthenticatingFilter {
    private Logger logger = LoggerFactory.getLogger(getClass());
    public static final String HEADER_TOKEN_KEY = "token";

    /**
     * Filled lazily from the Spring context in isAccessAllowed, because the constructor receives
     * only the properties; onAccessDenied relies on that lookup having already run.
     */
    private AlphaService alphaService;
    private AuthcTokenJWT jwtTokenGen;
    private AlphaProperties props;

    public AuthcTokenFilter(AlphaProperties props) {
        this.props = props;
    }

    /**
     * 创建登录认证对象
     *
     * @param request     传递token至AuthcToken
     */
    @Override
    protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) throws Exception {
        String token = WebUtils.getRequestToken(request);
        //生成认证对象——AuthcTokenBean
        UserRoot user = WebUtils.getUser();
        // The principal becomes the id of the user that onAccessDenied stored just before calling
        // executeLogin.
        return new AuthcTokenBean(user.getId(), token);
    }

    /**
     * 请求结束后，清除登录信息
     */
    @Override
    public void afterCompletion(ServletRequest request, ServletResponse response, Exception exception) throws Exception {
        super.afterCompletion(request, response, exception);
        //退出登录
        SecurityUtils.getSubject().logout();
    }

    /**
     * 拦截请求路径判断是否放行
     * @return 为true放行
     */
    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        logger.debug("授权拦截URL：{}", this.getPathWithinApplication(request));
        //如果是登录请求
        if (this.isLoginRequest(request, response)) {
            return true;
        }
        // Looked up once and then kept; login requests return before this point and never trigger
        // the lookup.
        if(alphaService == null){
            alphaService = SpringUtils.getBean(AlphaService.class);
        }
        if(jwtTokenGen == null){
            jwtTokenGen = SpringUtils.getBean(AuthcTokenJWT.class);
        }
        // Returning false sends every non-login path on to onAccessDenied.
        return false;
    }

    /**
     * 访问拦截（请求必须账号认证）
     *
     * @return 为true允许访问
     */
    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        String token = WebUtils.getRequestToken(request);
        //干预请求Header携带的TOKEN
        if(props.getDebug() > 0 && props.getActive().equals("dev")){
            token = jwtTokenGen.generateToken(props.getDebug());
            WebUtils.setAttribute(HEADER_TOKEN_KEY, token);
        }
        if (StringUtils.isBlank(token)) {
            WebUtils.write(response, HttpStatus.TOKEN_EXPIRED.value(), "token不能为空");
            return false;
        }

        Claims claims = jwtTokenGen.getClaimByToken(token);
        if (claims == null || jwtTokenGen.isTokenExpired(claims.getExpiration())) {
            WebUtils.write(response, HttpStatus.TOKEN_EXPIRED.value(), "token失效，请重新登录");
            return false;
        }

        // 查询用户信息
        long userId = Long.parseLong(claims.getSubject());
        // A subject that is not a number makes parseLong throw before this lookup is reached.
        UserRoot user = alphaService.getUserRootInfo(userId);
        if(user == null){
            WebUtils.write(response, HttpStatus.UNAUTHORIZED.value(), "当前用户丢失，缓存未同步");
            return false;
        }
        if(user.isKickout()){
            WebUtils.write(response, HttpStatus.TOKEN_EXPIRED.value(),"您已被踢下线，请重新登录");
            return false;
        }
        WebUtils.setUser(user);
        // Shiro's login flow calls createToken here, which reads the user set just above.
        return executeLogin(request, response);
    }
}
