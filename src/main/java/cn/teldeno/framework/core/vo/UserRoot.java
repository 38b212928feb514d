/*
 * Minimal user record; it is Serializable so RedisUtils can store it with JDK serialization, and
 * the fixed serialVersionUID keeps compatible cached copies readable.
 */
package cn.teldeno.framework.core.vo;

import java.io.Serializable;

/**
 * <p>Module：用户根信息，缓存于redis</p>
 */
public class UserRoot implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private long id;

    /**
     * 是否已被踢下线
     */
    private boolean kickout;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isKickout() {
        return kickout;
    }

    public void setKickout(boolean kickout) {
        this.kickout = kickout;
    }
}
