/*
 * Holds the settings LocalStorageService reads when writing uploads to disk: a path prefix, a
 * storage directory and a domain, through plain getters and setters.
 */
package cn.teldeno.framework.core.oss;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * <p>Module：本地存储配置</p>
 */
@ApiModel("本地存储配置")
public class LocalStorageConfig {
    /**
     * 本地上传路径前缀
     */
    @ApiModelProperty("本地上传路径前缀")
    private String localPrefix;

    /**
     * 本地上传存储目录
     */
    @ApiModelProperty("本地上传存储目录")
    private String localPath;

    /**
     * 绑定的本地域名
     */
    @ApiModelProperty("本地上传绑定的域名")
    private String localDomain;

    /**
     * LocalStorageService passes this with a suffix to FileUtils.buildPath to form the stored
     * file's relative path.
     */
    public String getLocalPrefix() {
        return localPrefix;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPrefix(String localPrefix) {
        this.localPrefix = localPrefix;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Returned addresses start with this value followed by a slash.
     */
    public String getLocalDomain() {
        return localDomain;
    }

    public void setLocalDomain(String localDomain) {
        this.localDomain = localDomain;
    }
}
