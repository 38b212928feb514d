/*
 * Copies map entries onto a bean through Spring's BeanWrapper.
 */
package cn.teldeno.utils.parse;

import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * <p>Module：Bean工具</p>
 */
public class BeanUtils {

    /**
     * 把 map 中与 bean 属性同名的值写入 bean，并转换类型；bean 没有的属性跳过
     */
    public static void copyMap2Bean(Object bean, Map<String, ?> map) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
        // The wrapper converts types: {id: 21, kickout: "false", name: …} on UserRoot sets id 21
        // and kickout false, and skips name.
        map.forEach((name, value) -> {
            if (wrapper.isWritableProperty(name)) {
                wrapper.setPropertyValue(name, value);
            }
        });
    }
}
