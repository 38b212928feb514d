/*
 * Example implementation of the framework's callbacks, backed by public in-memory maps and lists
 * that the tests seed and then inspect. The doLoad methods read users, permissions and salts
 * straight from those maps, the log handlers append each batch, and the module and menu callbacks
 * draw ids from one counter and record links. The collections are concurrent because the log test
 * waits for handlers that run off the test thread.
 */
package cn.teldeno.example;

import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.log.AccessLog;
import cn.teldeno.framework.core.log.MaliciousLog;
import cn.teldeno.framework.core.log.OperationLog;
import cn.teldeno.framework.core.oss.LocalStorageConfig;
import cn.teldeno.framework.core.service.CallbackAlphaService;
import cn.teldeno.utils.collections.MapUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The caller's AlphaService: users, permissions, developer salts and modules/menus kept in memory.
 */
@Service
public class ExampleAlphaService extends CallbackAlphaService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shared by menus and modules; the first incrementAndGet returns 101.
     */
    private final AtomicLong ids = new AtomicLong(100);

    public final Map<Long, List<String>> permissions = new ConcurrentHashMap<>();
    public final Map<Long, Map<String, Object>> users = new ConcurrentHashMap<>();
    public final Map<String, String> salts = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Object>> modules = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> menus = new CopyOnWriteArrayList<>();
    public final List<List<Long>> linked = new CopyOnWriteArrayList<>();

    public final List<AccessLog> accessLogs = new CopyOnWriteArrayList<>();
    public final List<MaliciousLog> maliciousLogs = new CopyOnWriteArrayList<>();
    public final List<OperationLog> operationLogs = new CopyOnWriteArrayList<>();

    /**
     * volatile so the test thread sees what the ready and close listeners stored.
     */
    public volatile AlphaProperties started;
    public volatile AlphaProperties stopped;

    @Override
    public List<String> doLoadPermissions(Long userId) {
        // Null when nothing is seeded; the test expects that to come out as an empty set for user
        // 12.
        return permissions.get(userId);
    }

    @Override
    public Map<String, Object> doLoadUserRootInfo(Long userId) {
        return users.get(userId);
    }

    @Override
    public String doLoadDeveloperSalt(String clientAppKey) {
        return salts.get(clientAppKey);
    }

    @Override
    public void doAccessLogHandle(List<AccessLog> logs) {
        logger.info("access logs: {}", logs.size());
        accessLogs.addAll(logs);
    }

    @Override
    public void doMaliciousHandle(List<MaliciousLog> logs) {
        logger.info("malicious logs: {}", logs.size());
        maliciousLogs.addAll(logs);
    }

    @Override
    public void doOperationHandle(List<OperationLog> logs) {
        logger.info("operation logs: {}", logs.size());
        operationLogs.addAll(logs);
    }

    /**
     * Adds user 1, holding sys:user:view, to try the example with.
     */
    @Override
    public void run(AlphaProperties prop) {
        logger.info("run: module {}, active {}", prop.getModule(), prop.getActive());
        // Map.of and List.of are immutable, so tests replace these seeds rather than edit them.
        users.put(1L, Map.of("id", 1));
        permissions.put(1L, List.of("sys:user:view"));
        started = prop;
    }

    @Override
    public void destroy(AlphaProperties prop) {
        logger.info("destroy: module {}", prop.getModule());
        stopped = prop;
    }

    @Override
    public void cacheMenu(Map<String, Object> menu) {
        // putIfAbsent keeps an id the caller already set; otherwise, with the counter at 100, the
        // menu gets 101.
        menu.putIfAbsent("id", ids.incrementAndGet());
        menus.add(menu);
    }

    /**
     * A module of a known name comes back with isQuery true; a new one gets its ids.
     */
    @Override
    public Map<String, Object> createModule(Map<String, Object> module) {
        Map<String, Object> known = modules.get(MapUtils.getString(module, "name"));
        if (known != null) {
            // The stored map itself is flagged and returned, so the flag stays on it for later
            // lookups.
            known.put("isQuery", true);
            return known;
        }
        // A new module takes two consecutive ids, such as id 101 and menuId 102; the map must be
        // mutable and carry a name, since ConcurrentHashMap rejects a null key.
        module.put("id", ids.incrementAndGet());
        module.put("menuId", ids.incrementAndGet());
        modules.put(MapUtils.getString(module, "name"), module);
        return module;
    }

    @Override
    public void deleteModuleWithMenu(Long moduleId, Long menuId) {
        // getLong turns the stored ids into Long, so equals compares like with like.
        modules.values().removeIf(m -> moduleId.equals(MapUtils.getLong(m, "id")));
        menus.removeIf(m -> moduleId.equals(MapUtils.getLong(m, "moduleId")));
    }

    @Override
    public void linkingMenusForModule(Long moduleId, Long menuId) {
        linked.add(Arrays.asList(moduleId, menuId));
    }

    @Override
    public LocalStorageConfig queryLocalDefaultCloudStorageConfig() {
        LocalStorageConfig config = new LocalStorageConfig();
        // Relative to the working directory, which puts uploads under target/upload and generated
        // names under img.
        config.setLocalPath("target/upload");
        config.setLocalPrefix("img");
        config.setLocalDomain("http://localhost:8080/upload");
        return config;
    }
}
