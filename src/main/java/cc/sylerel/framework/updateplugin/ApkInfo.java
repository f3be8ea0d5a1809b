/*
 * A Serializable value holding the update's download URL, MD5, size in bytes, version, description
 * text and two integer type codes, so it can travel in an Intent extra. Every field is private and
 * set only by the constructor, so a value never changes once it is made.
 */
package cc.sylerel.framework.updateplugin;

import java.io.Serializable;

/**
 * What the caller knows of the new version: MyActivity reads it from the "apkInfo" extra.
 */
public class ApkInfo implements Serializable {

    private String url;
    private String md5;
    private long apkSize;
    private String version;
    private String content;
    private int type;
    private int updateType;

    public ApkInfo(String url, String md5, long apkSize, String version,
                   String content, int type, int updateType) {
        this.url = url;
        this.md5 = md5;
        this.apkSize = apkSize;
        this.version = version;
        this.content = content;
        this.type = type;
        this.updateType = updateType;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public long getApkSize() {
        return apkSize;
    }

    public String getVersion() {
        return version;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public int getUpdateType() {
        return updateType;
    }
}
