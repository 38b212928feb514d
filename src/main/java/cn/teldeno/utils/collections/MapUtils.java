/*
 * Thin pass-throughs to commons-collections4 MapUtils, plus a factory that picks LinkedHashMap or
 * HashMap.
 */
package cn.teldeno.utils.collections;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Module：Map工具，取值时 map 为 null 视同空</p>
 */
public class MapUtils {

    /**
     * @param ordered true：保持插入顺序
     */
    public static <K, V> Map<K, V> newHashMap(boolean ordered) {
        return ordered ? new LinkedHashMap<>() : new HashMap<>();
    }

    public static Long getLong(Map<String, ?> map, String key) {
        // Numbers become long and numeric strings are parsed, so 21 and "21" both give 21L; a
        // missing key or unparseable text gives null.
        return org.apache.commons.collections4.MapUtils.getLong(map, key);
    }

    public static String getString(Map<String, ?> map, String key) {
        return org.apache.commons.collections4.MapUtils.getString(map, key);
    }

    public static boolean getBooleanValue(Map<String, ?> map, String key, boolean defaultValue) {
        // "false" gives false and a non-zero number true; a missing key yields defaultValue.
        return org.apache.commons.collections4.MapUtils.getBooleanValue(map, key, defaultValue);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return org.apache.commons.collections4.MapUtils.isNotEmpty(map);
    }
}
