package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one validation or conversion run over records: the errors found, by record path
 * ("/" for a single record, "/2" for the third of a list) and field; the DataSources met as
 * types (cached, and freed at the end); the request and RPC transaction it runs for; and flags
 * such as propertiesOnly (check only the values present, not missing required fields).
 * Free-form settings are kept as map entries.
 */
public class ValidationContext extends HashMap<String, Object> {

    private static Logger log = new Logger(ValidationContext.class.getName());

    /**
     * Keyed by type name. A null value records a name that resolved to no DataSource, so that name
     * is not looked up again.
     */
    public Map<String, DataSource> typeCache = new HashMap<String, DataSource>();
    public DSRequest dsRequest;

    /**
     * Created on the first error. The LinkedHashMap keeps record paths in the order their first
     * error was filed.
     */
    protected Map<String, ErrorReport> errors;
    protected String currentRecordPath = "/";
    protected boolean propertiesOnly = false;
    protected boolean skipNonTypeValidations = false;
    protected boolean encodeBinaryFields = false;
    protected boolean excludeAllDS = false;
    protected Set<String> excludedDS = new HashSet<String>();
    protected String retrieverProject;
    protected String source;
    protected RPCManager rpcManager;
    protected RequestContext requestContext;
    protected Map<String, DataSource> projectDataSources;
    protected List<DataSource> loadedDataSources = new ArrayList<DataSource>();

    public ValidationContext() {
    }

    // ---------------------------------------------------------------- errors

    /** The path of the record being validated; errors are filed under it. */
    public void setCurrentRecordPath(String path) {
        // Set this before validating each record of a list ("/0", "/1", ...). addError(fieldName,
        // message) files under whatever path is current.
        currentRecordPath = path;
    }

    public String getCurrentRecordPath() {
        return currentRecordPath;
    }

    /** Records an error for a field of the current record. */
    public void addError(String fieldName, ErrorMessage message) {
        addError(currentRecordPath, fieldName, message);
    }

    public void addError(String recordPath, String fieldName, ErrorMessage message) {
        // There is one ErrorReport per record path, shared by every field of that record.
        if (errors == null) errors = new LinkedHashMap<String, ErrorReport>();
        ErrorReport report = errors.get(recordPath);
        if (report == null) {
            report = new ErrorReport();
            errors.put(recordPath, report);
        }
        report.addError(fieldName, message);
    }

    /** The errors by record path, or null when there are none. */
    public Map getErrors() {
        // Returns null rather than an empty map, so callers test for null.
        return errors == null || errors.isEmpty() ? null : errors;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    // ---------------------------------------------------------------- flags

    public boolean getPropertiesOnly() {
        return propertiesOnly;
    }

    /**
     * This only ever sets the flag; clear it with setPropertiesOnly(false).
     */
    public void setPropertiesOnly() {
        propertiesOnly = true;
    }

    public void setPropertiesOnly(boolean propertiesOnly) {
        this.propertiesOnly = propertiesOnly;
    }

    public boolean getSkipNonTypeValidations() {
        return skipNonTypeValidations;
    }

    public void setSkipNonTypeValidations(boolean skip) {
        skipNonTypeValidations = skip;
    }

    public boolean getEncodeBinaryFields() {
        return encodeBinaryFields;
    }

    public void setEncodeBinaryFields(boolean encodeBinaryFields) {
        this.encodeBinaryFields = encodeBinaryFields;
    }

    /** Where the data came from ("ds" for a DataSource definition). */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean excludeAllDS() {
        return excludeAllDS;
    }

    public void setExcludeAllDS(boolean excludeAllDS) {
        this.excludeAllDS = excludeAllDS;
    }

    public Set<String> getExcludedDS() {
        return excludedDS;
    }

    public String getRetrieverProject() {
        return retrieverProject;
    }

    public void setRetrieverProject(String retrieverProject) {
        this.retrieverProject = retrieverProject;
    }

    public void addProjectDataSources(Map<String, DataSource> dataSources) {
        // Maps are merged in order, so a later DataSource with the same name replaces the earlier
        // one.
        if (projectDataSources == null) projectDataSources = new LinkedHashMap<String, DataSource>();
        projectDataSources.putAll(dataSources);
    }

    public Map<String, DataSource> getProjectDataSources() {
        return projectDataSources;
    }

    // ---------------------------------------------------------------- request

    public DSRequest getDSRequest() {
        return dsRequest;
    }

    public void setDSRequest(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    public RPCManager getRPCManager() {
        return rpcManager;
    }

    public void setRPCManager(RPCManager rpcManager) {
        this.rpcManager = rpcManager;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    // ---------------------------------------------------------------- types

    public void addToTypeCache(String name, DataSource ds) {
        // Entries added here are not in loadedDataSources. freeResources drops them from the cache
        // but does not free them.
        typeCache.put(name, ds);
    }

    /**
     * The DataSource that a type name refers to, or null for a built-in simple type or an
     * unknown name. DataSources loaded here are freed by freeResources.
     */
    public DataSource getType(String name) {
        if (name == null) return null;
        DataSource ds = typeCache.get(name);
        // containsKey tells a cached null (a name known to have no DataSource) from a name not yet
        // tried. Without it, every lookup of an unknown name would go back to the
        // DataSourceManager.
        if (ds != null || typeCache.containsKey(name)) return ds;
        // Built-in simple types are neither cached nor loaded.
        if (DataSource.getBuiltinType(name) != null) return null;
        try {
            ds = DataSourceManager.get(name, dsRequest);
        } catch (Exception e) {
            // A failed lookup is logged at debug level only and cached as null, so validation
            // carries on without the type.
            log.debug("No DataSource for type '" + name + "': " + e);
        }
        typeCache.put(name, ds);
        // Only DataSources loaded here are tracked, so freeResources frees nothing this context
        // did not obtain.
        if (ds != null) loadedDataSources.add(ds);
        return ds;
    }

    /** Returns the DataSources this context loaded to the DataSourceManager. */
    public void freeResources() {
        // Call this once the run is over. Both collections are cleared, so a second call frees
        // nothing and a later getType loads afresh.
        for (DataSource ds : loadedDataSources) {
            DataSourceManager.free(ds);
        }
        loadedDataSources.clear();
        typeCache.clear();
    }
}
