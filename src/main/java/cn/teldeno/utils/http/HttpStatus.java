/*
 * Response codes as enum constants, each holding its number for value().
 */
package cn.teldeno.utils.http;

/**
 * <p>Module：响应状态码</p>
 */
public enum HttpStatus {
    /** 未授权 */
    UNAUTHORIZED(401),
    /** token失效，需重新登录 */
    TOKEN_EXPIRED(4010);

    private int value;

    HttpStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
