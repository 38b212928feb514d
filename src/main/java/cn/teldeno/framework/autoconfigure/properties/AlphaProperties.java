/*
 * Binds the alpha.* settings that AlphaService.run and destroy receive and that the token filter
 * gets when it is built: debug user, environment, module name and menu mode.
 */
package cn.teldeno.framework.autoconfigure.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>Module：Alpha配置，前缀 alpha</p>
 */
@ConfigurationProperties(prefix = "alpha")
public class AlphaProperties {

    /**
     * 调试用户ID，active 为 dev 时没有 token 的请求以该用户登录；0 关闭
     */
    private long debug;

    /**
     * 运行环境，如 dev
     */
    private String active;

    /**
     * 模块名称
     */
    private String module;

    /**
     * 自动菜单，AutoMenu 的值之一
     */
    private String automenu;

    public long getDebug() {
        return debug;
    }

    public void setDebug(long debug) {
        this.debug = debug;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /**
     * The test drives module registration with the values auto, delete and rewrite.
     */
    public String getAutomenu() {
        return automenu;
    }

    public void setAutomenu(String automenu) {
        this.automenu = automenu;
    }
}
