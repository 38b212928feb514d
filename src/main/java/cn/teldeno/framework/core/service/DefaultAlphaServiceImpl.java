/*
 * Supplies every hook of CallbackAlphaService as a no-op: the loaders and createModule return
 * null, and the handlers and lifecycle methods do nothing. Through the base class, permissions
 * come back as an empty set, user info as null and app key checks as false.
 */
package cn.teldeno.framework.core.service;

import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.log.AccessLog;
import cn.teldeno.framework.core.log.MaliciousLog;
import cn.teldeno.framework.core.log.OperationLog;

import java.util.List;
import java.util.Map;

public class DefaultAlphaServiceImpl extends CallbackAlphaService {

    @Override
    public List<String> doLoadPermissions(Long userId) {
        // A null list makes getUserPermissions return an empty set without caching anything.
        return null;
    }

    @Override
    public Map<String, Object> doLoadUserRootInfo(Long userId) {
        return null;
    }

    @Override
    public String doLoadDeveloperSalt(String clientAppKey) {
        // With a null salt, checkAppKeyAndSecret returns false.
        return null;
    }

    @Override
    public void doAccessLogHandle(List<AccessLog> logs) {

    }

    @Override
    public void doMaliciousHandle(List<MaliciousLog> logs) {

    }

    @Override
    public void doOperationHandle(List<OperationLog> logs) {

    }

    @Override
    public void run(AlphaProperties prop) {

    }

    @Override
    public void destroy(AlphaProperties prop) {

    }

    @Override
    public void cacheMenu(Map<String, Object> menu) {

    }

    @Override
    public Map<String, Object> createModule(Map<String, Object> module) {
        return null;
    }

    @Override
    public void deleteModuleWithMenu(Long moduleId, Long menuId) {

    }

    @Override
    public void linkingMenusForModule(Long moduleId, Long menuId) {

    }
}
