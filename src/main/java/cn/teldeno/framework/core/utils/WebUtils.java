/*
 * Static helpers for the request being served: reading the auth token, keeping the current user in
 * request scope, and writing a JSON code and message body. The attribute helpers go through
 * RequestContextHolder, so they work only on a thread bound to a request and throw
 * IllegalStateException on any other thread.
 */
package cn.teldeno.framework.core.utils;

import cn.teldeno.framework.core.shiro.AuthcTokenFilter;
import cn.teldeno.framework.core.vo.UserRoot;
import cn.teldeno.utils.StringUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * <p>Module：当前请求的工具</p>
 */
public class WebUtils {

    private static final String USER_KEY = "alpha:user";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 依次取 Header、参数、请求属性中的 token
     */
    public static String getRequestToken(ServletRequest request) {
        String key = AuthcTokenFilter.HEADER_TOKEN_KEY;
        String token = ((HttpServletRequest) request).getHeader(key);
        // Blank means null, empty or whitespace, so a header of "  " falls through to a query
        // parameter of the same name; if all three sources are missing, the result is null.
        if (StringUtils.isBlank(token)) {
            token = request.getParameter(key);
        }
        if (StringUtils.isBlank(token)) {
            // The attribute must hold a String, or this cast fails.
            token = (String) request.getAttribute(key);
        }
        return token;
    }

    public static void setAttribute(String name, Object value) {
        RequestContextHolder.currentRequestAttributes().setAttribute(name, value, RequestAttributes.SCOPE_REQUEST);
    }

    public static UserRoot getUser() {
        // Kept per request, so the user is gone once the request ends.
        return (UserRoot) RequestContextHolder.currentRequestAttributes().getAttribute(USER_KEY, RequestAttributes.SCOPE_REQUEST);
    }

    public static void setUser(UserRoot user) {
        setAttribute(USER_KEY, user);
    }

    /**
     * 输出 JSON：{"code":…,"msg":"…"}
     */
    public static void write(ServletResponse response, int code, String msg) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        // Set before getWriter, because the servlet response fixes the writer's charset at that
        // call; the HTTP status is left as it was.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(MAPPER.writeValueAsString(body));
    }
}
