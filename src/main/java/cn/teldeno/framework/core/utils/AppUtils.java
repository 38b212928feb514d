/*
 * Derives an app key from a user name and salt, then an app secret from that key and the same
 * salt, by delegating to SecurityUtils.
 */
package cn.teldeno.framework.core.utils;

public class AppUtils {
    /**
     * 生成appKey
     */
    public static String genAppKey(String uname, String salt){
       return SecurityUtils.getMD5Hash(uname, salt);
    }

    /**
     * 生成appSecret
     */
    public static String genAppSecret(String appkey, String salt){
        return SecurityUtils.getSHA256(appkey, salt, 2);
    }
}
