/*
 * Unchecked wrapper whose message is cause.toString(), since only the cause is passed.
 */
package cn.teldeno.utils.exception;

/**
 * <p>Module：运行时异常，包装受检异常</p>
 */
public class RException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RException(Throwable cause) {
        super(cause);
    }
}
