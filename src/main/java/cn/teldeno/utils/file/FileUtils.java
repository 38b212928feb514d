/*
 * Extends commons-io FileUtils with absolute-path lookup and unique upload paths.
 */
package cn.teldeno.utils.file;

import cn.teldeno.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * <p>Module：文件工具，copyToFile 沿用 commons-io（会创建上级目录）</p>
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * 目录的绝对路径
     */
    public static String getPath(String dir) {
        return new File(dir).getAbsolutePath();
    }

    /**
     * 生成唯一的相对路径，如 prefix/20261217/uuid.png
     * @param prefix 路径前缀
     * @param suffix 后缀 .png
     */
    public static String buildPath(String prefix, String suffix) {
        // A new SimpleDateFormat on each call, since that class is not thread-safe; the UUID
        // without dashes is 32 hex characters, giving img/yyyyMMdd/<32 hex>.png.
        String path = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + suffix;
        return StringUtils.isBlank(prefix) ? path : prefix + "/" + path;
    }
}
