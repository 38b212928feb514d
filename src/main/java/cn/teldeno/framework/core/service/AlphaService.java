package cn.teldeno.framework.core.service;

import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.vo.UserRoot;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Module：Alpha服务接口</p>
 */
public interface AlphaService {

    /**
     * 当项目就绪后，执行的初始化项目
     * @param prop
     */
    void run(AlphaProperties prop);

    /**
     * springboot 应用终止运行的时候， 执行的方法
     * @param prop
     */
    void destroy(AlphaProperties prop);

    /**
     * 获取用户的权限标识
     * @param userId 用户ID
     * @return
     */
    Set<String> getUserPermissions(Long userId);

    /**
     * The next getUserPermissions call reloads from the source. The key uses the primitive id, and
     * a null id there is keyed as 0.
     */
    void clearUserPermissionsCache(long userId);

    /**
     * May come from cache. Null when nothing is cached and the loader returns no data.
     */
    UserRoot getUserRootInfo(long userId);

    /**
     * Call after the user's root data changes, otherwise the cached copy is served until it
     * expires.
     */
    void clearUserRootInfoCache(long userId);

    /**
     * 验证客户端AppKey和AppSecret
     * @param clientAppKey 客户端AppKey
     * @param clientAppSecret 客户端AppSecret
     * @return
     */
    boolean checkAppKeyAndSecret(String clientAppKey, String clientAppSecret);

    /**
     * Evicts the cached salt so a changed developer salt is used before the cache entry expires.
     */
    void clearAppDeveloperSaltCache(String clientAppKey);

    /**
     * 收集日志
     * @param log
     * @param requiredType
     * @param <T>
     */
    <T> void collect(T log, Class<T> requiredType);

    /**
     * 关闭日志收集
     */
    void closeLog();

    /**
     * 自动注册模块
     * {@code
     *  Map<String,Object> row = newHashMap();
     *  row.put("id",null);
     *  row.put("slaves",0); //0：主  1：子
     *  row.put("path","/api/system/user-delete");
     *  row.put("name","移除用户");
     *  row.put("serialNo",null); // 流水号
     *  row.put("moduleId",null); // 模块ID
     *  row.put("pid",5L);
     *  row.put("levelCode",5L);
     *  ...
     * }
     * @param menuList 菜单实体集合
     * @param buttonList 按钮实体集合
     * @param prop
     */
    void registerModule(AlphaProperties prop, List<Map<String,Object>> menuList, List<Map<String,Object>> buttonList);

    /**
     * 用于模块与菜单的关联
     * @param moduleId 模块ID
     * @param menuId 菜单ID
     */
    void linkingMenusForModule(Long moduleId, Long menuId);

    /**
     * 从数据库中移除菜单和模块
     * @param moduleId 模块ID
     * @param menuId 模块对应的菜单ID
     */
    void uninstallModule(Long moduleId, Long menuId);

}
