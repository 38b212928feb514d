package cn.teldeno.framework.core.log;

/**
 * <p>Module：操作员日志</p>
 */
public class OperationLog {
}
