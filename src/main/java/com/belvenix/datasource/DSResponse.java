/*
 * Carries a request's outcome back to its caller: the status and data held by RPCResponse, plus
 * the row window, validation errors, cache and filter flags, export options and the state of a
 * streamed fetch. setData resets startRow, endRow and totalRows to cover the whole list whenever
 * the data is a Collection, so a paged result must set its range after setting the data. Readers
 * go through getDataList and getDataMap, which unwrap a JSONFilter and give the same shape for a
 * single record, a list or no data. Export options live in one map keyed by option name, so an
 * option never set reads as null.
 */
package com.belvenix.datasource;

import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCResponse;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The response to a DSRequest: status, the records (a List of Maps or a single Map), the row
 * range and total, validation errors by field, and the export settings of an export request.
 */
public class DSResponse extends RPCResponse {

    private static Logger log = new Logger(DSResponse.class.getName());

    protected DataSource dataSource;
    protected String operationType;
    /**
     * These row fields keep their defaults of 0, -1 and -1 until Collection data is set or their
     * setters are called.
     */
    protected long startRow = 0;
    protected long endRow = -1;
    protected long totalRows = -1;
    /**
     * A Long so that "not set" (null) can be told apart from zero; getAffectedRows falls back to
     * the record count while it is null.
     */
    protected Long affectedRows;
    /**
     * When addError has run, index 0 holds a Map of field name to message.
     */
    protected List errors;
    protected boolean invalidateCache = false;
    protected boolean bypassDataFilter = false;
    protected boolean dropExtraFields = false;
    protected boolean connectionCloseRequested = false;
    protected DSRequest cacheSyncContext;
    protected DSCacheManager dsCacheManager;
    /**
     * Every export getter and setter shares this map, so a getter and its setter must use the same
     * key string or the getter returns null.
     */
    protected Map<String, Object> exportSettings = new HashMap<String, Object>();
    protected OutputStream exportTo;

    public DSResponse() {
    }

    public DSResponse(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** A successful response carrying the data (a List of records or one record). */
    public DSResponse(Object data) {
        // Going through setData gives a List result its row range at construction.
        setData(data);
    }

    public DSResponse(Object data, int status) {
        setData(data);
        setStatus(status);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /** Sets the data; for a List the row range and total default to the whole list. */
    public void setData(Object data) {
        this.data = data;
        // For example, a list of 3 records sets startRow 0, endRow 3 and totalRows 3, overwriting
        // any range set earlier; a single Map record leaves the range unchanged.
        if (data instanceof Collection) {
            int size = ((Collection) data).size();
            startRow = 0;
            endRow = size;
            totalRows = size;
        }
    }

    public void setData(List data) {
        // The cast selects the Object overload; without it this method would call itself.
        setData((Object) data);
    }

    /** The data as a List: a single record becomes a one-element list, no data an empty one. */
    public List getDataList() {
        // A JSONFilter wraps the real data, so the list is built from the wrapped object.
        Object d = data instanceof JSONFilter ? ((JSONFilter) data).getObj() : data;
        if (d == null) return new ArrayList();
        // A List is returned as is, so changes made through it change the response's data; any
        // other Collection is copied into a new list.
        if (d instanceof List) return (List) d;
        if (d instanceof Collection) return new ArrayList((Collection) d);
        // Any other single value, such as one Map record, becomes a one-element list.
        List list = new ArrayList();
        list.add(d);
        return list;
    }

    public List getRecords() {
        return getDataList();
    }

    /** The first record, or null. */
    public Map getDataMap() {
        Object d = data instanceof JSONFilter ? ((JSONFilter) data).getObj() : data;
        // Map data is returned directly; otherwise the first element is returned if it is a Map,
        // so a list of strings or an empty list gives null.
        if (d instanceof Map) return (Map) d;
        List list = getDataList();
        return list.isEmpty() || !(list.get(0) instanceof Map) ? null : (Map) list.get(0);
    }

    public Map getRecord() {
        return getDataMap();
    }

    /** Number of records in the data. */
    public long getRowCount() {
        // Counts through getDataList, so a single record counts as 1 and no data as 0.
        return getDataList().size();
    }

    public long getStartRow() {
        return startRow;
    }

    public void setStartRow(long startRow) {
        this.startRow = startRow;
    }

    public long getEndRow() {
        return endRow;
    }

    public void setEndRow(long endRow) {
        this.endRow = endRow;
    }

    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    /** Rows changed by an add, update or remove: as set, else the number of records returned. */
    public long getAffectedRows() {
        // For example, an update that returns its one changed record and never calls
        // setAffectedRows reports 1.
        return affectedRows != null ? affectedRows : getRowCount();
    }

    public void setAffectedRows(long affectedRows) {
        this.affectedRows = affectedRows;
    }

    public List getErrors() {
        return errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    public void setErrors(Map errors) {
        // Replaces any earlier errors with a new list holding only this map.
        this.errors = new ArrayList();
        this.errors.add(errors);
    }

    /** Adds a validation error for the field and marks the response a validation failure. */
    public void addError(String fieldName, Object errorMessage) {
        if (errors == null) errors = new ArrayList();
        Map fieldErrors;
        // The field-error map is reused from index 0; if the list is empty or starts with
        // something else, a new map is inserted at the front and the existing entries move down by
        // one.
        if (errors.isEmpty() || !(errors.get(0) instanceof Map)) {
            fieldErrors = new LinkedHashMap();
            errors.add(0, fieldErrors);
        } else {
            fieldErrors = (Map) errors.get(0);
        }
        // A second error for the same field replaces the first message.
        fieldErrors.put(fieldName, errorMessage);
        // The status is set on every call, so adding errors overrides any success status set
        // earlier.
        setStatus(STATUS_VALIDATION_ERROR);
    }

    public void setInvalidateCache(boolean invalidateCache) {
        this.invalidateCache = invalidateCache;
    }

    public boolean getInvalidateCache() {
        return invalidateCache;
    }

    public void setBypassDataFilter(boolean bypassDataFilter) {
        this.bypassDataFilter = bypassDataFilter;
    }

    public boolean getBypassDataFilter() {
        return bypassDataFilter;
    }

    public void setDropExtraFields(boolean dropExtraFields) {
        this.dropExtraFields = dropExtraFields;
    }

    public boolean getDropExtraFields() {
        return dropExtraFields;
    }

    /** Asks the servlet to close the connection after this response (failed uploads). */
    public void requestConnectionClose() {
        connectionCloseRequested = true;
    }

    public boolean isConnectionCloseRequested() {
        return connectionCloseRequested;
    }

    public void setCacheSyncContext(DSRequest request) {
        this.cacheSyncContext = request;
    }

    public DSRequest getCacheSyncContext() {
        return cacheSyncContext;
    }

    public void setDSCacheManager(DSCacheManager dsCacheManager) {
        this.dsCacheManager = dsCacheManager;
    }

    public DSCacheManager getDSCacheManager() {
        return dsCacheManager;
    }

    /** Logs the status and row range, and the data itself at debug level. */
    public void logData(boolean atDebug) {
        String message = "DSResponse: status " + status + ", rows " + startRow + "->" + endRow
                       + " of " + totalRows;
        // The data is printed only on this path; the info line carries just the status and row
        // range.
        if (atDebug || log.isDebugEnabled()) {
            log.debug(message + ", data: " + data);
        } else {
            log.info(message);
        }
    }

    // ---------------------------------------------------------------- export settings

    private Object export(String key) {
        return exportSettings.get(key);
    }

    public String getExportAs() { return (String) export("exportAs"); }
    public void setExportAs(String v) { exportSettings.put("exportAs", v); }
    public String getExportDelimiter() { return (String) export("exportDelimiter"); }
    public void setExportDelimiter(String v) { exportSettings.put("exportDelimiter", v); }
    public String getExportDisplay() { return (String) export("exportDisplay"); }
    public void setExportDisplay(String v) { exportSettings.put("exportDisplay", v); }
    public Map getExportFieldTitles() { return (Map) export("exportFieldTitles"); }
    public void setExportFieldTitles(Map v) { exportSettings.put("exportFieldTitles", v); }
    public List getExportFields() { return (List) export("exportFields"); }
    public void setExportFields(List v) { exportSettings.put("exportFields", v); }
    public String getExportFilename() { return (String) export("exportFilename"); }
    public void setExportFilename(String v) { exportSettings.put("exportFilename", v); }
    public String getExportFooter() { return (String) export("exportFooter"); }
    public void setExportFooter(String v) { exportSettings.put("exportFooter", v); }
    public String getExportHeader() { return (String) export("exportHeader"); }
    public void setExportHeader(String v) { exportSettings.put("exportHeader", v); }
    /**
     * Boolean.TRUE.equals makes an unset or null value read as false, unlike the other Boolean
     * export getters, which return null.
     */
    public boolean getExportHeaderless() { return Boolean.TRUE.equals(export("exportHeaderless")); }
    public void setExportHeaderless(boolean v) { exportSettings.put("exportHeaderless", v); }
    public String getExportPath() { return (String) export("exportPath"); }
    public void setExportPath(String v) { exportSettings.put("exportPath", v); }
    public String getExportTitleSeparatorChar() { return (String) export("exportTitleSeparatorChar"); }
    public void setExportTitleSeparatorChar(String v) { exportSettings.put("exportTitleSeparatorChar", v); }
    public Boolean getExportDatesAsFormattedString() { return (Boolean) export("exportDatesAsFormattedString"); }
    public void setExportDatesAsFormattedString(Boolean v) { exportSettings.put("exportDatesAsFormattedString", v); }
    public Boolean getExportNumbersAsFormattedString() { return (Boolean) export("exportNumbersAsFormattedString"); }
    public void setExportNumbersAsFormattedString(Boolean v) { exportSettings.put("exportNumbersAsFormattedString", v); }
    public String getLineBreakStyle() { return (String) export("lineBreakStyle"); }
    public void setLineBreakStyle(String v) { exportSettings.put("lineBreakStyle", v); }
    public Boolean getExportResults() { return (Boolean) export("exportResults"); }
    public void setExportResults(Boolean v) { exportSettings.put("exportResults", v); }
    /**
     * Both overloads store under the same key, so the primitive version is boxed to a Boolean and
     * read by getExportResults.
     */
    public void setExportResults(boolean v) { exportSettings.put("exportResults", v); }
    /**
     * Returns null when the option was never set, so a caller must check for null before unboxing.
     */
    public Boolean shouldExportToClient() { return (Boolean) export("exportToClient"); }
    public void setExportToClient(boolean v) { exportSettings.put("exportToClient", v); }
    public Boolean shouldExportToFilesystem() { return (Boolean) export("exportToFilesystem"); }
    public void setExportToFilesystem(boolean v) { exportSettings.put("exportToFilesystem", v); }
    public OutputStream getExportTo() { return exportTo; }
    public void setExportTo(OutputStream exportTo) { this.exportTo = exportTo; }

    @Override
    public String toString() {
        return "DSResponse{status=" + status + ", rows=" + startRow + "->" + endRow + "/" + totalRows
             + ", data=" + data + "}";
    }

    /**
     * Set only for a streamed fetch; holds the objects the caller reads the remaining records
     * from.
     */
    protected Map streamingContext;
    protected boolean hasNextRecord;

    /** The live JDBC objects of a streamed fetch (resultSet, dataSources, dsRequest ...). */
    public Map getStreamingContext() {
        return streamingContext;
    }

    public void setStreamingContext(Map streamingContext) {
        this.streamingContext = streamingContext;
    }

    /** Whether a streamed fetch has a record left to read. */
    public boolean _getHasNextRecord() {
        return hasNextRecord;
    }

    public void _setHasNextRecord(boolean hasNextRecord) {
        this.hasNextRecord = hasNextRecord;
    }
}
