/*
 * Emptiness checks that treat null as empty, delegated to commons, plus a parser for comma lists.
 */
package cn.teldeno.utils.collections;

import cn.teldeno.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <p>Module：集合工具</p>
 */
public class CollectionUtils {

    public static boolean isEmpty(Object[] array) {
        return ArrayUtils.isEmpty(array);
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(coll);
    }

    /**
     * 按逗号拆分字符串，去掉空白项
     * @param str 如 "sys:user:add,sys:user:edit"
     */
    public static List<String> asList(String str) {
        List<String> list = new ArrayList<>();
        // split merges adjacent commas, then blank items are dropped and the rest trimmed: "a, b,,
        // ,c" gives [a, b, c].
        for (String item : StringUtils.split(str, ',')) {
            if (StringUtils.isNotBlank(item)) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
