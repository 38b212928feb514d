/*
 * Registers the framework's beans: Redis helpers, the JWT tool bound from alpha.jwt.*, a local
 * storage service, and a Shiro chain of realm, security manager and filter factory. AlphaService
 * sits at the centre. The storage service and the realm take it, and the ready and close listeners
 * call its run and destroy with the bound AlphaProperties. Beans marked @ConditionalOnMissingBean
 * give way to the host's own, so an application that declares its own AlphaService is used instead
 * of DefaultAlphaServiceImpl.
 */
package cn.teldeno.framework.autoconfigure;

import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.oss.CloudStorageService;
import cn.teldeno.framework.core.oss.LocalStorageConfig;
import cn.teldeno.framework.core.oss.LocalStorageService;
import cn.teldeno.framework.core.redis.RedisLockAspect;
import cn.teldeno.framework.core.redis.RedisUtils;
import cn.teldeno.framework.core.service.AlphaService;
import cn.teldeno.framework.core.service.DefaultAlphaServiceImpl;
import cn.teldeno.framework.core.shiro.AuthcTokenFilter;
import cn.teldeno.framework.core.shiro.AuthcTokenJWT;
import cn.teldeno.framework.core.shiro.AuthcTokenRealm;
import cn.teldeno.framework.core.utils.SpringUtils;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * <p>Module：Alpha自动配置，由 META-INF/spring.factories 加载</p>
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(AlphaProperties.class)
public class AlphaAutoConfiguration {

    /**
     * Must be a bean so that Spring calls setApplicationContext and fills the static context that
     * SpringUtils.getBean reads.
     */
    @Bean
    public SpringUtils springUtils() {
        return new SpringUtils();
    }

    /**
     * Needs a RedisConnectionFactory in the context; the helper builds its own template on it.
     */
    @Bean
    public RedisUtils redisUtils(RedisConnectionFactory factory) {
        return new RedisUtils(factory);
    }

    @Bean
    @ConditionalOnMissingBean
    public AlphaService alphaService() {
        return new DefaultAlphaServiceImpl();
    }

    /**
     * Binding alpha.jwt.* calls setSecret and setExpire before the bean is injected, so the key
     * exists before any token is made or checked.
     */
    @Bean
    @ConfigurationProperties(prefix = "alpha.jwt")
    public AuthcTokenJWT authcTokenJWT() {
        return new AuthcTokenJWT();
    }

    @Bean
    public RedisLockAspect redisLockAspect() {
        return new RedisLockAspect();
    }

    @Bean
    public CloudStorageService<LocalStorageConfig> localStorageService(AlphaService alphaService) {
        return new LocalStorageService(alphaService);
    }

    @Bean
    @ConditionalOnMissingBean
    public Realm authcTokenRealm(@Lazy AlphaService alphaService) {
        return new AuthcTokenRealm(alphaService);
    }

    @Bean
    @ConditionalOnMissingBean
    public SecurityManager securityManager(Realm realm) {
        return new DefaultWebSecurityManager(realm);
    }

    /**
     * 所有路径经过 AuthcTokenFilter；过滤器不注册为 bean，以免 Spring Boot 再注册一次。
     * 它是 BeanPostProcessor，故方法为 static，realm 延迟取 AlphaService，使其余 bean 照常被代理
     */
    @Bean
    @ConditionalOnMissingBean
    public static ShiroFilterFactoryBean shiroFilterFactoryBean(SecurityManager securityManager, AlphaProperties prop) {
        ShiroFilterFactoryBean factory = new ShiroFilterFactoryBean();
        factory.setSecurityManager(securityManager);
        factory.setLoginUrl("/login");
        factory.getFilters().put("authcToken", new AuthcTokenFilter(prop));
        factory.getFilterChainDefinitionMap().put("/**", "authcToken");
        return factory;
    }

    /**
     * 项目就绪后执行 AlphaService.run
     */
    @EventListener
    public void run(ApplicationReadyEvent event) {
        // Beans come from the context that fired the event, so each application context runs its
        // own AlphaService with its own properties; the test checks this with a second
        // application.
        ApplicationContext context = event.getApplicationContext();
        context.getBean(AlphaService.class).run(context.getBean(AlphaProperties.class));
    }

    /**
     * 应用终止时执行 AlphaService.destroy
     */
    @EventListener
    public void destroy(ContextClosedEvent event) {
        // destroy receives the same AlphaProperties instance that run got, which the test asserts.
        ApplicationContext context = event.getApplicationContext();
        context.getBean(AlphaService.class).destroy(context.getBean(AlphaProperties.class));
    }
}
