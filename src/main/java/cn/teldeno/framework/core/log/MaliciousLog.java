package cn.teldeno.framework.core.log;

/**
 * <p>Module：恶意数据统计</p>
 */
public class MaliciousLog {
}
