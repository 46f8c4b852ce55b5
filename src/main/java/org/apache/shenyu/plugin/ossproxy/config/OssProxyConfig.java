package org.apache.shenyu.plugin.ossproxy.config;

/**
 * OssProxy Plugin Configuration.
 *
 * <p>
 * Configuration structure for the oss-proxy plugin in ShenYu admin console.
 * When plugin data is received, the OssProxyPluginDataHandler updates the cache,
 * so no restart is needed.
 * </p>
 *
 * <p>
 * Example config JSON:
 * <pre>
 * {
 *     "ossAccessUrl": "https://your-bucket.oss-cn-beijing.aliyuncs.com",
 *     "pagesBasePath": "",
 *     "stripPrefix": "/rest"
 * }
 * </pre>
 * </p>
 */
public class OssProxyConfig {

    /**
     * The OSS access URL.
     * e.g., "https://bucket.oss-cn-beijing.aliyuncs.com"
     */
    private String ossAccessUrl = "";

    /**
     * The base path within OSS where frontend pages are stored.
     * e.g., "" (pages are at bucket root) or "/pages"
     */
    private String pagesBasePath = "";

    /**
     * The URL prefix to strip from requests before proxying to OSS.
     * This segment is removed from the start of the path to determine
     * the actual OSS object key.
     * e.g., "/rest" — a request to "/rest/assets/main.js" will request
     *       "/assets/main.js" from OSS.
     * If the value is blank or the path does not start with it, the full path is forwarded.
     */
    private String stripPrefix = "/rest";

    /**
     * Get the OSS access URL.
     *
     * @return the OSS access URL
     */
    public String getOssAccessUrl() {
        return ossAccessUrl;
    }

    /**
     * Set the OSS access URL.
     *
     * @param ossAccessUrl the OSS access URL
     */
    public void setOssAccessUrl(final String ossAccessUrl) {
        // Stored as given, with no format check or trailing-slash handling. The field stays an
        // empty string until it is set.
        this.ossAccessUrl = ossAccessUrl;
    }

    /**
     * Get the pages base path.
     *
     * @return the pages base path
     */
    public String getPagesBasePath() {
        return pagesBasePath;
    }

    /**
     * Set the pages base path.
     *
     * @param pagesBasePath the pages base path
     */
    public void setPagesBasePath(final String pagesBasePath) {
        // Stored as given. An empty string means pages sit at the bucket root, as in the field
        // example.
        this.pagesBasePath = pagesBasePath;
    }

    /**
     * Get the prefix to strip from request paths.
     *
     * @return the strip prefix
     */
    public String getStripPrefix() {
        return stripPrefix;
    }

    /**
     * Set the prefix to strip from request paths.
     *
     * @param stripPrefix the strip prefix
     */
    public void setStripPrefix(final String stripPrefix) {
        // Stored as given, with no null, trim or blank check. As the field note says, a blank
        // value sends the full request path to OSS.
        this.stripPrefix = stripPrefix;
    }
}
