package cn.teldeno.utils;

/**
 * <p>Module：字符串工具，沿用 commons-lang3 的实现</p>
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
