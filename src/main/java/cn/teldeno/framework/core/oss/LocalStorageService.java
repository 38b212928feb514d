/*
 * Writes uploaded bytes or streams to a file under the configured local directory and returns an
 * address built from the configured domain. Byte-array variants wrap the data in a stream, suffix
 * variants build a relative path first, and all of them end in the stream upload.
 */
package cn.teldeno.framework.core.oss;

import cn.teldeno.framework.core.service.AlphaService;
import cn.teldeno.framework.core.service.CallbackAlphaService;
import cn.teldeno.utils.exception.RException;
import cn.teldeno.utils.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Module：本地存储上传</p>
 */
public class LocalStorageService implements CloudStorageService<LocalStorageConfig> {

    /**
     * Set once in the constructor and returned only by getCloudStorageConfig, whatever key is
     * given; the uploads use their config argument instead.
     */
    private LocalStorageConfig config;

    /**
     * The cast throws ClassCastException for any AlphaService that is not a CallbackAlphaService,
     * and the base method returns null.
     */
    public LocalStorageService(AlphaService alphaService) {
        // 从配置中 获取 配置数据
        config = ((CallbackAlphaService)alphaService).queryLocalDefaultCloudStorageConfig();
    }

    @Override
    public String upload(LocalStorageConfig config,byte[] data, String path) {
        return upload(config,new ByteArrayInputStream(data), path);
    }

    @Override
    public String upload(LocalStorageConfig config,InputStream inputStream, String path) {
        File file = new File(FileUtils.getPath(config.getLocalPath()) + File.separator + path);
        try {
            FileUtils.copyToFile(inputStream, file);
        } catch (IOException e) {
            // An IOException from the copy is rethrown unchecked as RException.
            throw new RException(e);
        }
        // Example: domain D and path a/b.png give D/a/b.png.
        return config.getLocalDomain() + "/" + path;
    }

    @Override
    public String uploadSuffix(LocalStorageConfig config,byte[] data, String suffix) {
        return uploadSuffix(config,new ByteArrayInputStream(data), suffix);
    }

    @Override
    public String uploadSuffix(LocalStorageConfig config,InputStream inputStream, String suffix) {
        return upload(config,inputStream, FileUtils.buildPath(config.getLocalPrefix(), suffix));
    }

    @Override
    public LocalStorageConfig getCloudStorageConfig(String key) {
        return config;
    }

}
