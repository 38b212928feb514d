/*
 * Salted hashes through Shiro as lowercase hex: 32 characters for MD5, 64 for SHA-256, which
 * hashes iterations times.
 */
package cn.teldeno.framework.core.utils;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.apache.shiro.crypto.hash.Sha256Hash;

/**
 * <p>Module：加密工具，结果为十六进制</p>
 */
public class SecurityUtils {

    public static String getMD5Hash(String source, String salt) {
        return new Md5Hash(source, salt).toHex();
    }

    public static String getSHA256(String source, String salt, int iterations) {
        return new Sha256Hash(source, salt, iterations).toHex();
    }
}
