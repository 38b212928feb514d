package cn.teldeno.framework.core.oss;

import java.io.InputStream;

/**
 * <p>Module：文件存储接口</p>
 */
public interface CloudStorageService<T> {

    /**
     * Being interface fields, these are implicitly public static final, so every storage
     * implementation shares the same cache name and default config key.
     */
    String CACHE_NAME = "alpha";

    String OSS_CONFIG_CACHE_KEY = "oss:config:default";

    /**
     * 根据key获取存储配置
     *
     * @param key 缓存key
     * @return 存储配置
     */
    T getCloudStorageConfig(String key);

    /**
     * 文件上传
     *
     * @param data     文件字节数组
     * @param path     文件路径，包含文件名
     * @param config 云存储配置
     * @return 返回http地址
     */
    String upload(T config, byte[] data, String path);

    /**
     * 根据后缀名上传文件
     *
     * @param data     文件字节数组
     * @param suffix   后缀 .png
     * @param config 云存储配置
     * @return 返回http地址
     */
    String uploadSuffix(T config, byte[] data, String suffix);

    /**
     * 文件上传
     *
     * @param inputStream 字节流
     * @param path        文件路径，包含文件名
     * @param config    云存储配置
     * @return 返回http地址
     */
    String upload(T config, InputStream inputStream, String path);


    /**
     * 根据后缀名上传文件
     *
     * @param inputStream 字节流
     * @param suffix      后缀 .png
     * @param config    云存储配置
     * @return 返回http地址
     */
    String uploadSuffix(T config, InputStream inputStream, String suffix);

}
