package cn.teldeno.framework.core.log;

/**
 * <p>Module：访问日志</p>
 */
public class AccessLog {
}
