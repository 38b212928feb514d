/*
 * Starts the example application and checks the framework's AlphaService through
 * ExampleAlphaService: lifecycle callbacks, cached permissions, user records and developer salts,
 * log delivery, local file storage and module registration. Each caching test clears its entry and
 * seeds the in-memory source. It then changes the source to show that the cached value holds until
 * it is cleared. All tests share one context and one service, so each uses its own user IDs and
 * keys.
 */
package cn.teldeno.framework;

import cn.teldeno.example.ExampleAlphaService;
import cn.teldeno.example.ExampleApplication;
import cn.teldeno.framework.autoconfigure.properties.AlphaProperties;
import cn.teldeno.framework.core.log.AccessLog;
import cn.teldeno.framework.core.log.MaliciousLog;
import cn.teldeno.framework.core.log.OperationLog;
import cn.teldeno.framework.core.oss.CloudStorageService;
import cn.teldeno.framework.core.oss.LocalStorageConfig;
import cn.teldeno.framework.core.utils.AppUtils;
import cn.teldeno.framework.core.utils.SpringUtils;
import cn.teldeno.framework.core.vo.UserRoot;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class AlphaServiceTest {

    @Autowired
    private ExampleAlphaService service;

    @Autowired
    private AlphaProperties props;

    @Autowired
    private CloudStorageService<LocalStorageConfig> storage;

    @Autowired
    private ApplicationContext context;

    @Test
    void runsWhenReadyAndDestroysOnClose() {
        assertSame(props, service.started);
        assertEquals("example", props.getModule());

        // A second application on a random port with its own module name; it has its own
        // ExampleAlphaService, whose started and stopped are checked.
        ConfigurableApplicationContext app = SpringApplication.run(ExampleApplication.class,
                "--server.port=0", "--alpha.module=other");
        ExampleAlphaService other = app.getBean(ExampleAlphaService.class);
        assertEquals("other", other.started.getModule());
        assertNull(other.stopped);
        app.close();
        assertSame(other.started, other.stopped);
        // The second application's SpringUtils bean replaced the static context, so it is set back
        // to this test's context.
        new SpringUtils().setApplicationContext(context);
    }

    @Test
    void permissionsAreLoadedOnceThenCached() {
        // Clearing first stops a value cached by an earlier run from deciding the result.
        service.clearUserPermissionsCache(11);
        service.permissions.put(11L, Arrays.asList("sys:user:add, sys:user:edit", " ", "sys:role:view"));
        // The comma-joined entry is split and trimmed and the blank one dropped, giving three
        // permissions.
        assertEquals(Set.of("sys:user:add", "sys:user:edit", "sys:role:view"), service.getUserPermissions(11L));

        service.permissions.put(11L, List.of("sys:log:view"));
        // The source changed, but the cached set still comes back.
        assertEquals(Set.of("sys:user:add", "sys:user:edit", "sys:role:view"), service.getUserPermissions(11L));
        service.clearUserPermissionsCache(11);
        assertEquals(Set.of("sys:log:view"), service.getUserPermissions(11L));

        // No permissions are seeded for user 12, and the result is an empty set rather than null.
        assertEquals(Set.of(), service.getUserPermissions(12L));
    }

    @Test
    void userRootIsBuiltAndCached() {
        service.clearUserRootInfoCache(21);
        // The string "false" must be converted for kickout, and name, which UserRoot lacks,
        // ignored.
        service.users.put(21L, Map.of("id", 21, "kickout", "false", "name", "not a property"));
        UserRoot user = service.getUserRootInfo(21);
        assertEquals(21, user.getId());
        assertFalse(user.isKickout());

        service.users.put(21L, Map.of("id", 21, "kickout", true));
        assertFalse(service.getUserRootInfo(21).isKickout());
        service.clearUserRootInfoCache(21);
        assertTrue(service.getUserRootInfo(21).isKickout());

        // An unknown user gives null.
        assertNull(service.getUserRootInfo(22));
    }

    @Test
    void appKeyAndSecretAreChecked() {
        // Key and secret both derive from salt-1, so the check passes only while the cached salt
        // is salt-1.
        String appKey = AppUtils.genAppKey("developer", "salt-1");
        String secret = AppUtils.genAppSecret(appKey, "salt-1");
        service.clearAppDeveloperSaltCache(appKey);
        service.salts.put(appKey, "salt-1");
        assertTrue(service.checkAppKeyAndSecret(appKey, secret));
        assertFalse(service.checkAppKeyAndSecret(appKey, "wrong"));
        assertFalse(service.checkAppKeyAndSecret("unknown", secret));

        service.salts.put(appKey, "salt-2");
        // salt-2 in the source stays unseen until the cache is cleared; after that the old secret
        // fails and one derived from salt-2 passes.
        assertTrue(service.checkAppKeyAndSecret(appKey, secret));
        service.clearAppDeveloperSaltCache(appKey);
        assertFalse(service.checkAppKeyAndSecret(appKey, secret));
        assertTrue(service.checkAppKeyAndSecret(appKey, AppUtils.genAppSecret(appKey, "salt-2")));
    }

    @Test
    void logsReachTheirHandlers() throws InterruptedException {
        AccessLog access = new AccessLog();
        MaliciousLog malicious = new MaliciousLog();
        OperationLog operation = new OperationLog();
        service.collect(access, AccessLog.class);
        service.collect(malicious, MaliciousLog.class);
        service.collect(operation, OperationLog.class);
        // Waits at most 50 × 100 ms, five seconds, for the last of the three logs to be handled.
        for (int i = 0; i < 50 && !service.operationLogs.contains(operation); i++) {
            Thread.sleep(100);
        }
        assertTrue(service.accessLogs.contains(access));
        assertTrue(service.maliciousLogs.contains(malicious));
        assertTrue(service.operationLogs.contains(operation));

        AccessLog queued = new AccessLog();
        service.collect(queued, AccessLog.class);
        // closeLog must deliver a still-queued log before it returns, as the next assertion
        // checks.
        service.closeLog();
        assertTrue(service.accessLogs.contains(queued));
    }

    @Test
    void localStorageWritesUnderLocalPath() throws Exception {
        // The URLs and paths asserted below match the default config from ExampleAlphaService:
        // localPath target/upload, prefix img and its domain.
        LocalStorageConfig config = storage.getCloudStorageConfig(CloudStorageService.OSS_CONFIG_CACHE_KEY);
        // An explicit path is joined to the domain with one slash and written under localPath.
        assertEquals("http://localhost:8080/upload/a/b.txt", storage.upload(config, "hello".getBytes(), "a/b.txt"));
        assertEquals("hello", Files.readString(Path.of("target/upload/a/b.txt")));

        String url = storage.uploadSuffix(config, new ByteArrayInputStream(new byte[]{1, 2}), ".png");
        String path = url.substring("http://localhost:8080/upload/".length());
        // A generated name has the shape FileUtils.buildPath produces: prefix, an 8-digit date,
        // word characters, then the suffix.
        assertTrue(path.matches("img/\\d{8}/\\w+\\.png"), path);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(Path.of("target/upload", path)));
    }

    @Test
    void registerModuleCachesMenusUnderTheModule() {
        AlphaProperties prop = new AlphaProperties();
        prop.setModule("shop");
        prop.setAutomenu("auto");
        prop.setActive("test");
        Map<String, Object> menu = item("orders");
        Map<String, Object> button = item("orders");
        Map<String, Object> stray = item("users");
        // menu and button share class orders, so the button is attached to the menu; stray matches
        // no menu of its class and is not cached.
        service.registerModule(prop, List.of(menu), List.of(button, stray));
        Map<String, Object> shop = service.modules.get("shop");
        // A top-level menu takes the module's menuId as both pid and levelCode and records the
        // module's id.
        assertEquals(List.of(shop.get("menuId"), shop.get("menuId"), shop.get("id")),
                List.of(menu.get("pid"), menu.get("levelCode"), menu.get("moduleId")));
        assertEquals(menu.get("id"), button.get("pid"));
        assertTrue(service.menus.containsAll(List.of(menu, button)));
        assertFalse(service.menus.contains(stray));

        int cached = service.menus.size();
        service.registerModule(prop, List.of(item("orders")), List.of());
        // Registering again with auto caches no further menus.
        assertEquals(cached, service.menus.size());

        prop.setAutomenu("delete");
        service.registerModule(prop, List.of(item("orders")), List.of());
        // delete removes the module and, through their moduleId, the menus cached under it.
        assertNull(service.modules.get("shop"));
        assertFalse(service.menus.contains(menu));

        prop.setAutomenu("auto");
        service.registerModule(prop, List.of(item("orders")), List.of());
        Object oldId = service.modules.get("shop").get("id");
        prop.setAutomenu("rewrite");
        prop.setActive("dev");
        Map<String, Object> rewritten = item("orders");
        // rewrite with active dev replaces the module with a new id and links it to its menu, as
        // the last linked pair shows.
        service.registerModule(prop, List.of(rewritten), List.of());
        shop = service.modules.get("shop");
        assertNotEquals(oldId, shop.get("id"));
        assertEquals(List.of(shop.get("id"), shop.get("menuId")), service.linked.get(service.linked.size() - 1));
        assertEquals(shop.get("id"), rewritten.get("moduleId"));
        assertTrue(service.menus.contains(rewritten));
    }

    /**
     * A mutable HashMap, because registration writes fields such as pid and moduleId into the
     * items.
     */
    private static Map<String, Object> item(String clazz) {
        Map<String, Object> item = new HashMap<>();
        item.put("class", clazz);
        return item;
    }
}
