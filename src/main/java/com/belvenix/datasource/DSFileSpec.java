package com.belvenix.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identifies a file of a FileSource DataSource: fileName, fileType, fileFormat and (for a
 * multi-tenant source) tenantId, with the options of the lookup (sortBy, textMatchStyle,
 * whether to fall back to sample files) and the request whose user and context it runs in.
 */
public class DSFileSpec {

    protected Map<String, Object> values = new LinkedHashMap<String, Object>();
    protected Object sortBy;
    protected String textMatchStyle;
    protected boolean skipSampleFallback = false;
    protected DSRequest requestContext;

    /** A spec from a file record (fileName, fileType, fileFormat, tenantId; other keys ignored). */
    public DSFileSpec(Map values) {
        if (values != null) {
            for (String key : DataSource.FS_PRIMARY_KEYS) {
                if (values.get(key) != null) this.values.put(key, values.get(key));
            }
        }
    }

    /** The identifying values, tenantId included. */
    public Map<String, Object> getPrimaryKeys() {
        return getPrimaryKeys(true);
    }

    /** The identifying values; without tenantId unless includeTenantId. */
    public Map<String, Object> getPrimaryKeys(boolean includeTenantId) {
        Map<String, Object> keys = new LinkedHashMap<String, Object>(values);
        if (!includeTenantId) keys.remove("tenantId");
        return keys;
    }

    public String getFileName() { return (String) values.get("fileName"); }
    public String getFileType() { return (String) values.get("fileType"); }
    public String getFileFormat() { return (String) values.get("fileFormat"); }
    public String getFileTenantId() { return values.get("tenantId") == null ? null : values.get("tenantId").toString(); }
    public boolean hasFileTenantId() { return values.get("tenantId") != null; }

    public Object getSortBy() { return sortBy; }
    public DSFileSpec setSortBy(Object sortBy) { this.sortBy = sortBy; return this; }
    public String getTextMatchStyle() { return textMatchStyle; }
    public DSFileSpec setTextMatchStyle(String style) { textMatchStyle = style; return this; }
    public boolean skipSampleFallback() { return skipSampleFallback; }
    public DSFileSpec setSkipSampleFallback(boolean skip) { skipSampleFallback = skip; return this; }
    public DSRequest getRequestContext() { return requestContext; }
    public DSFileSpec setRequestContext(DSRequest request) { requestContext = request; return this; }
}
