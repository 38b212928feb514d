/*
 * Implements the caching and module registration side of AlphaService over Redis and LogsHandle,
 * and leaves loading and storage to abstract hooks that a subclass supplies. Permission, user and
 * developer-salt lookups read a Redis key built by the build*CacheKey methods, call the matching
 * doLoad method on a miss and cache what it loads. The clear methods delete those keys.
 * registerModule drives createModule, deleteModuleWithMenu, linkingMenusForModule and cacheMenu,
 * and logsHandle routes batched logs to the three handlers.
 */
package cn.teldeno.framework.core.service;

import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.log.AccessLog;
import cn.teldeno.framework.core.log.LogsHandle;
import cn.teldeno.framework.core.log.MaliciousLog;
import cn.teldeno.framework.core.log.OperationLog;
import cn.teldeno.framework.core.oss.LocalStorageConfig;
import cn.teldeno.framework.core.redis.RedisUtils;
import cn.teldeno.framework.core.utils.AppUtils;
import cn.teldeno.framework.core.vo.AutoMenu;
import cn.teldeno.framework.core.vo.UserRoot;
import cn.teldeno.utils.StringUtils;
import cn.teldeno.utils.collections.CollectionUtils;
import cn.teldeno.utils.collections.MapUtils;
import cn.teldeno.utils.parse.BeanUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CallbackAlphaService extends LogsHandle implements AlphaService {

    /**
     * Logs under the AlphaService class name, not under this class's name.
     */
    private static Logger log = LoggerFactory.getLogger(AlphaService.class);

    private static final String CACHE_PERMS_KEY = "shiro:perms:key:";
    private static final String CACHE_DEV_KEY = "shiro:dev:key:";
    private static final String CACHE_USER_KEY = "shiro:user:key:";
    private static final String SERIALNO_KEY = "SerialNo:key:";

    @Autowired
    private RedisUtils redis;

    public abstract List<String> doLoadPermissions(Long userId);

    public abstract Map<String,Object> doLoadUserRootInfo(Long userId);

    public abstract String doLoadDeveloperSalt(String clientAppKey);

    /**
     * 实现要注意线程安全-并发
     * @param logs 访问日志集合
     */
    public abstract void doAccessLogHandle(List<AccessLog> logs);

    /**
     * 实现要注意线程安全-并发
     * @param logs 恶意数据统计集合
     */
    public abstract void doMaliciousHandle(List<MaliciousLog> logs);

    /**
     * 实现要注意线程安全-并发
     * @param logs 操作员日志集合
     */
    public abstract void doOperationHandle(List<OperationLog> logs);

    /**
     * {@code
     *   Map<String,Object> row = newHashMap();
     *   row.put("id",null);
     *   row.put("slaves",0);
     *   row.put("path","/api/system/user-delete");
     *   row.put("name","移除用户");
     *   row.put("serialNo",null);
     *   row.put("moduleId",null);
     *   row.put("pid",5L);
     *   row.put("levelCode",5L);
     *  }
     *
     * @param menu 菜单实体
     */
    public abstract void cacheMenu(Map<String,Object> menu);

    /**
     * @param module 模块实体
     */
    public abstract Map<String,Object> createModule(Map<String,Object> module);

    /**
     *
     * @param moduleId 模块ID
     * @param menuId 菜单ID
     */
    public abstract void deleteModuleWithMenu(Long moduleId, Long menuId);

    /**
     * Returns null unless a subclass overrides it; LocalStorageService keeps whatever this returns
     * as its configuration.
     */
    public LocalStorageConfig queryLocalDefaultCloudStorageConfig() {
        return null;
    }

    @Override
    public void registerModule(AlphaProperties prop, List<Map<String,Object>> menuList, List<Map<String,Object>> buttonList) {
        // createModule always runs first with a fresh bean, so DELETE and REWRITE both act on the
        // id and menuId that it returns.
        Map<String,Object> moduleInfo = createModule(buildModuleBean(prop));
        Long moduleId = MapUtils.getLong(moduleInfo,"id");
        Long menuId   = MapUtils.getLong(moduleInfo,"menuId");
        log.debug("注册模块{}.....开始", moduleInfo.get("name"));
        // The automenu value is matched against the AutoMenu values regardless of case. DELETE
        // stops after uninstalling, REWRITE uninstalls and then creates the module again, and any
        // other value keeps the first result.
        if (AutoMenu.DELETE.value().equalsIgnoreCase(prop.getAutomenu())) {
            log.debug("DELETE->模块{}",moduleInfo.get("name"));
            uninstallModule(moduleId, menuId);
            return ;
        }
        if (AutoMenu.REWRITE.value().equalsIgnoreCase(prop.getAutomenu())) {
            log.debug("REWRITE->模块{}",moduleInfo.get("name"));
            uninstallModule(moduleId, menuId);
            moduleInfo = createModule(buildModuleBean(prop));
        }
        // Re-read so linking and menus use the module returned by the latest createModule, which
        // after REWRITE is the new one.
        moduleId = MapUtils.getLong(moduleInfo,"id");
        menuId   = MapUtils.getLong(moduleInfo,"menuId");
        // Only the dev profile links the module to its menu, and it does so before the isQuery
        // check, so already registered modules are linked too.
        if ("dev".equals(prop.getActive())) {
            log.debug("注册->菜单{}",menuId);
            linkingMenusForModule(moduleId, menuId);
        }
        // isQuery comes from the map returned by createModule and defaults to true when absent, so
        // menus are cached only when that map carries false.
        if (MapUtils.getBooleanValue(moduleInfo,"isQuery",true)) {
            log.debug("模块{}已经注册过了.....!", moduleInfo.get("name"));
            return;
        }
        log.debug("缓存菜单->临时表");
        // Each menu gets menuId as pid and levelCode and is cached. Then every button whose class
        // matches that menu's class is cached with the menu's id as its pid, so a button that
        // matches several menus is cached once for each.
        for (Map<String,Object> menu: menuList) {
            menu.put("pid",       menuId);
            menu.put("levelCode", menuId);
            menu.put("moduleId",  moduleId);
            cacheMenu(menu);
            for (Map<String,Object> btn: buttonList) {
                if (MapUtils.getString(menu,"class").equals(MapUtils.getString(btn,"class"))) {
                    // The menu's id is read after cacheMenu returns, so any id that cacheMenu
                    // leaves in the map becomes the button's parent.
                    btn.put("pid",       MapUtils.getLong(menu,"id"));
                    btn.put("levelCode", menuId);
                    btn.put("moduleId",  moduleId);
                    cacheMenu(btn);
                }
            }
        }
        log.debug("注册模块{}.....完毕", moduleInfo.get("name"));
    }

    /**
     * Example: module user gives name user, path /user, slaves 1, menuId 0, an empty menuName, the
     * current time as ctime and isQuery false.
     */
    private Map<String,Object> buildModuleBean(AlphaProperties prop) {
        Map<String,Object> moduleInfo = MapUtils.newHashMap(false);
        moduleInfo.put("name",   prop.getModule());
        moduleInfo.put("path",   "/"+prop.getModule());
        moduleInfo.put("slaves", 1);
        moduleInfo.put("menuId", 0);
        moduleInfo.put("menuName", "");
        moduleInfo.put("ctime",  new Date());
        moduleInfo.put("isQuery", false);
        return moduleInfo;
    }

    @Override
    public void uninstallModule(Long moduleId, Long menuId) {
        deleteModuleWithMenu(moduleId, menuId);
    }

    @Override
    public Set<String> getUserPermissions(Long userId) {
        // A null userId is cached under shiro:perms:key:0, while doLoadPermissions still receives
        // null.
        String key = buildUserPermissionsCacheKey(userId ==  null ? 0L : userId.longValue());
        Set<String> permsSet = redis.hGetKeys(key);
        // Permissions are the field names of a Redis hash, so a non-empty field set counts as a
        // cache hit.
        if (CollectionUtils.isNotEmpty(permsSet)) {
            return permsSet;
        }

        List<String> permsList = doLoadPermissions(userId);
        // Blank entries are skipped and each other entry is expanded by CollectionUtils.asList
        // before merging, so duplicates collapse in the set.
        if (CollectionUtils.isNotEmpty(permsList)) {
            permsSet = new HashSet<>();
            for (String perms: permsList) {
                if (StringUtils.isBlank(perms)) {
                    continue;
                }
                permsSet.addAll(CollectionUtils.asList(perms));
            }

            Map<String,String> cache = MapUtils.newHashMap(false);
            permsSet.forEach(perm -> cache.put(perm, perm));
            // Each permission is stored as both field and value, with an expiry of 3600 passed to
            // RedisUtils.
            redis.hMSet(key, cache, 3600L);
            return permsSet;
        }

        // A null or empty load is not cached, so the loader runs again on every later call; the
        // returned set is immutable.
        return Collections.emptySet();
    }

    @Override
    public void clearUserPermissionsCache(long userId) {
        String key = buildUserPermissionsCacheKey(userId);
        redis.delete(key);
    }

    @Override
    public UserRoot getUserRootInfo(long userId) {
        String key = buildUserRootInfoCacheKey(userId);
        UserRoot userRoot = (UserRoot) redis.get(key);
        if (userRoot != null) {
            return userRoot;
        }

        Map<String,Object> data = doLoadUserRootInfo(userId);
        // A null or empty map leaves userRoot null, so nothing is cached, the caller gets null and
        // the loader runs again next time.
        if (MapUtils.isNotEmpty(data)) {
            userRoot = new UserRoot();
            BeanUtils.copyMap2Bean(userRoot,data);
        }
        if (userRoot != null) {
            redis.set(key, userRoot, 3600L);
        }
        return userRoot;
    }

    @Override
    public void clearUserRootInfoCache(long userId) {
        String key = buildUserRootInfoCacheKey(userId);
        redis.delete(key);
    }

    @Override
    public boolean checkAppKeyAndSecret(String clientAppKey, String clientAppSecret) {
        String key = buildAppKeyCacheKey(clientAppKey);
        // An empty cached salt counts as a miss, and the loaded salt is passed to redis.set even
        // when it is null or blank.
        String salt = (String) redis.get(key);
        if (StringUtils.isEmpty(salt)) {
            salt = doLoadDeveloperSalt(clientAppKey);
            redis.set(key, salt, 3600L);
        }
        // The secret is recomputed from the key and salt and compared by exact string equality; a
        // blank salt or a null client secret gives false.
        if (StringUtils.isNotBlank(salt)) {
            String serverAppSecret = AppUtils.genAppSecret(clientAppKey,salt);
            return serverAppSecret.equals(clientAppSecret);
        }
        return false;
    }

    @Override
    public void clearAppDeveloperSaltCache(String clientAppKey) {
        String key = buildAppKeyCacheKey(clientAppKey);
        redis.delete(key);
    }

    /**
     * Example: app key K gives shiro:dev:key:K, and user 42 gives shiro:user:key:42.
     */
    public String buildAppKeyCacheKey(String clientAppKey) {
        return CACHE_DEV_KEY + clientAppKey;
    }

    public String buildUserRootInfoCacheKey(long userId) {
        return CACHE_USER_KEY + userId;
    }

    public String buildUserPermissionsCacheKey(long userId) {
        return CACHE_PERMS_KEY + userId;
    }

    public String buildSerialNoCacheKey(String buscode) {
        return SERIALNO_KEY + buscode;
    }

    @Override
    public <T> void collect(T log, Class<T> requiredType) {
        // Only the log object is passed on, to LogsHandle.collectLog.
        super.collectLog(log);
    }

    @Override
    public void closeLog() {
        super.closeLog();
    }

    /**
     * Each list must be non-null because isEmpty is called on it. Empty lists are skipped, and the
     * handlers run in the order access, malicious, operation.
     */
    @Override
    public void logsHandle(List<AccessLog> alogs, List<MaliciousLog> mlogs, List<OperationLog> ologs) {
        if (!alogs.isEmpty()) {
            doAccessLogHandle(alogs);
        }
        if (!mlogs.isEmpty()) {
            doMaliciousHandle(mlogs);
        }

        if (!ologs.isEmpty()) {
            doOperationHandle(ologs);
        }
    }
}
