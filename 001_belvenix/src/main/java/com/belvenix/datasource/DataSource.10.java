package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringTransactionObjectProvider;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.xml.XML;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Java interface to DataSources (server-side representatives of data).
 * A DataSource represents some data, with operations such as fetch, add, update and remove,
 * and optional file operations (getFile, hasFile, saveFile, listFiles, renameFile, removeFile).
 */
public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable
{
    private static Logger log = new Logger(DataSource.class.getName());

    /**
     * Read by toXML and as one level of the useSpringTransaction lookup.
     */
    protected DataTypeMap<String, Object> dsConfig;

    private final String TRANSACTION_OBJECT_KEY = null;

    /**
     * Guards clearState so the annotated config is cleared at most once.
     */
    private boolean _stateCleared = false;

    // Builds a cache key for a file from its name, type and format fields, optionally
    // prefixed with its tenant id.
    private String getFileSourceCacheKey(Map values, boolean includeTenantId)
    {
        StringBuffer filenameBuffer = new StringBuffer();
        String filenameField = getFileNameField();
        String fileTypeField = getFileTypeField();
        String fileFmtField = getFileFormatField();
        String fileMTIdField = getFileTenantIdField();
        // The tenant prefix is added only when a tenant id field exists and includeTenantId is
        // true, so the same file can be keyed with or without its tenant.
        if (fileMTIdField != null && includeTenantId) {
            Object tenantId = values.get(fileMTIdField);
            // When the tenant id value is a list, only its first element goes into the key.
            if (tenantId instanceof List) tenantId = ((List) tenantId).get(0);
            // With tenant "t1", name "home", type "template" and format "jsp", the key is
            // "mt_t1_home_template_jsp". Without tenant, type or format fields it is just "home".
            filenameBuffer.append("mt_").append(tenantId).append("_");
        }
        filenameBuffer.append(values.get(filenameField));
        if (fileTypeField != null) filenameBuffer.append("_").append(values.get(fileTypeField));
        if (fileFmtField != null)  filenameBuffer.append("_").append(values.get(fileFmtField));
        return filenameBuffer.toString();
    }

    /**
     * Return a Reader for a file handled by this DataSource, from a DSFileSpec, by
     * executing a "getFile" operation.
     *
     * @param fileSpec fileSpec that identifies the file to return
     * @return Reader that allows the contents of the file to be accessed, or null if there
     * is no such file
     * @exception Exception if DSResponse returned an error.
     */
    public Reader getFile(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "getFile");
        req.setValues(fileSpec.getPrimaryKeys(true));

        Object sortBy = fileSpec.getSortBy();
        if (sortBy != null) req.setSortBy(sortBy);

        DSRequest fileSpecRequestContext = fileSpec.getRequestContext();
        if (fileSpecRequestContext != null) {
            // The user id is copied only when the context has one, so a null never overwrites the
            // new request's user id.
            req.inheritClientContext(fileSpecRequestContext);
            String userId = fileSpecRequestContext.getUserId();
            if (userId != null) {
                req.setUserId(userId);
            }
        }

        // The same "allOwners" switch is made in hasFile and listFiles, but not in saveFile,
        // renameFile or removeFile.
        if (getForceAllOwners()) req.setOperationId("allOwners");

        String textMatchStyle = fileSpec.getTextMatchStyle();
        if (textMatchStyle != null) req.setTextMatchStyle(textMatchStyle);

        // The attribute is set only when requested, and otherwise it is absent rather than false.
        if (fileSpec.skipSampleFallback()) req.setAttribute("skipSampleFallback", Boolean.TRUE);

        DSResponse response = req.execute();
        // The response data becomes the exception message, and the suffix is empty when the data
        // is null.
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        Map<String, Object> record = response.getDataMap();
        // A missing record and a record without fileContents both return null, which means there
        // is no such file.
        if (record == null) return null;

        Object fileContents = record.get("fileContents");
        if (fileContents == null) return null;

        // if using multitenancy, but no tenantId was returned when one was required, mark as
        // a fall-back to global files
        if(getFileTenantIdField() != null && fileSpec.hasFileTenantId()
                && record.get("tenantId") == null
                && "xml".equalsIgnoreCase((String)record.get("fileFormat"))
            )
            {
                if (fileContents instanceof String)
                    fileContents = "<FileContents _fallbackTenantId=\"true\">" + fileContents + "</FileContents>";
            }

        return IOUtil.makeReader(fileContents);
    }

    /**
     * Returns the contents of a file handled by this DataSource.  See {@link
     * #getFile(DSFileSpec)}.
     * @param fileSpec fileSpec that identifies the file to return
     * @return String containing the contents of the file, or null if there is no such file
     * @exception Exception if DSResponse returned an error.
     */
    public String getFileAsString(DSFileSpec fileSpec) throws Exception {
        Reader reader = getFile(fileSpec);
        if (reader == null) return null;
        return IOUtil.readerToString(reader);
    }

    /**
     * Return an InputStream over the UTF-8 encoded contents of a file handled by this
     * DataSource.  See {@link #getFile(DSFileSpec)}.
     *
     * @param fileSpec fileSpec that identifies the file to return
     * @return InputStream that allows the contents of the file to be accessed, or null if
     * there is no such file
     * @exception Exception if DSResponse returned an error.
     */
    public InputStream getFileAsInputStream(DSFileSpec fileSpec) throws Exception {
        String contents = getFileAsString(fileSpec);
        if (contents == null) return null;
        // The bytes are always UTF-8, however the file was stored, so their count can differ from
        // the String length.
        return new ByteArrayInputStream(contents.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Returns the size of the specified file.
     * <br>
     * Default implementation calls {@link #getFileAsString(DSFileSpec)} and returns its length,
     * so this method should usually be overridden if the underlying data store can supply the file
     * size without actually transferring the file contents.
     * @param fileSpec fileSpec that identifies the file
     * @return long length of the file contents; or -1 if there is no such file
     * @exception Exception if DSResponse returned an error.
     **/
    public long getFileSize(DSFileSpec fileSpec) throws Exception {
        String contents = getFileAsString(fileSpec);
        if (contents == null) return -1;
        // This is a count of chars, not bytes. A file holding only "é" has size 1 here but is 2
        // bytes long in UTF-8. The whole file is transferred just to measure it.
        return contents.length();
    }

    /**
     * Returns the last modified time of a file handled by this DataSource, using a "hasFile"
     * operation.
     * @param fileSpec a fileSpec that identifies the file to check
     * @return long value indicating the last modified time of the file; 0 if no record was
     * returned, -1 if the record has no usable fileLastModified value
     * @exception Exception if DSResponse returned an error.
     **/
    public long getFileLastModified(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "hasFile");
        // Unlike hasFile, this request sends no owner override, text match style or sample
        // fallback flag.
        req.setValues(fileSpec.getPrimaryKeys());
        req.inheritClientContext(fileSpec.getRequestContext());
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        Map data = response.getDataMap();
        // The two results differ on purpose: 0 means no record came back, and -1 means the record
        // has no usable time.
        if (data == null) return 0;
        Object lastModified = data.get("fileLastModified");
        if (lastModified == null) return -1;
        // Only java.util.Date and its subclasses are accepted. A value of any other type, such as
        // a Long, is logged and gives -1.
        if (lastModified instanceof Date) {
            return ((Date) lastModified).getTime();
        } else {
            log.error("fileLastModified value was of type: " +
                              lastModified.getClass().getName() +  " -- expected java.util.Date");
            return -1;
        }
    }

    /**
     * Explicitly set the last modified time of a file handled by this DataSource.  Only
     * DataSources that specially implement it support this; the default implementation
     * returns false to indicate it is not implemented.
     * @param fileSpec a fileSpec that identifies the file
     * @param lastModified long value to set as the new last modified time
     * @return boolean whether the last modified time was set
     * @exception Exception if an error occurred.
     **/
    public boolean setFileLastModified(DSFileSpec fileSpec, long lastModified) throws Exception {
        return false;
    }

    /**
     * Determine if the given file exists.  See {@link #getFile(DSFileSpec)}.
     * @param fileSpec fileSpec that identifies the file to check for
     * @return boolean whether the file exists
     * @exception Exception if DSResponse returned an error.
     */
    public boolean hasFile(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "hasFile");
        req.setValues(fileSpec.getPrimaryKeys(true));

        DSRequest fileSpecRequestContext = fileSpec.getRequestContext();
        if (fileSpecRequestContext != null) {
            req.inheritClientContext(fileSpecRequestContext);
            String userId = fileSpecRequestContext.getUserId();
            if (userId != null) {
                req.setUserId(userId);
            }
        }

        if (getForceAllOwners()) req.setOperationId("allOwners");

        String textMatchStyle = fileSpec.getTextMatchStyle();
        if (textMatchStyle != null) req.setTextMatchStyle(textMatchStyle);

        if (fileSpec.skipSampleFallback()) req.setAttribute("skipSampleFallback", Boolean.TRUE);

        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        List data = response.getDataList();
        // A null or empty list both mean the file does not exist.
        return (data != null && !data.isEmpty());
    }

    /**
     * Writes the specified data to a file handled by this DataSource.  See {@link
     * #getFile(DSFileSpec)}.
     * @param fileSpec fileSpec that identifies the file to write
     * @param contents contents to write
     * @return record returned from the server, if any
     * @exception Exception if DSResponse returned an error.
     */
    public Map<String, Object> saveFile(DSFileSpec fileSpec, Object contents) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "saveFile");
        DSRequest context = fileSpec.getRequestContext();
        if (context != null) {
            req.inheritClientContext(context);
            // allowMultiUpdate is copied only when a context is given. Otherwise the request keeps
            // its own setting.
            req.setAllowMultiUpdate(context.getAllowMultiUpdate());
        }

        Map<String, Object> values = fileSpec.getPrimaryKeys();
        // The contents travel as the fileContents value alongside the file's key fields.
        values.put("fileContents", contents);
        req.setValues(values);
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        return response.getDataMap();
    }

    /**
     * Returns a list of records representing files matching some criteria.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @param context (Optional) DSRequest determining the context of the operation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria, DSRequest context) throws Exception {
        return listFiles(criteria, null, context);
    }

    /**
     * Returns a list of records representing files matching some criteria.  If all owners
     * are forced, the "allOwners" operation is used and any ownerId criterion is dropped.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @param requestProperties (Optional) map of properties to apply to the DSRequest before
     * invocation
     * @param context (Optional) DSRequest determining the context of the operation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria, Map requestProperties, DSRequest context) throws Exception {
        return listFiles(criteria, requestProperties, context, false);
    }

    /**
     * Only this overload can set skipSampleFallback. The public overloads always pass false.
     */
    List<Map<String, Object>> listFiles(Object criteria, Map requestProperties, DSRequest context, boolean skipSampleFallback) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "listFiles");
        if (context != null) {
            req.inheritClientContext(context);
        }

        if (skipSampleFallback) req.setAttribute("skipSampleFallback", Boolean.TRUE);

        if (criteria != null) {
            if (getForceAllOwners() && criteria instanceof Map) {
                // The criteria are copied before ownerId is removed, so the caller's map is never
                // modified. Criteria that are not a Map are sent unchanged, even when all owners
                // are forced.
                criteria = new HashMap<String, Object>((Map) criteria);
                ((Map)criteria).remove("ownerId"); // owner id ignored when all owners are forced
            }

            req.setCriteria(criteria);
        }

        // The operation id switch applies whether or not criteria were given.
        if (getForceAllOwners()) {
            req.setOperationId("allOwners");
        }

        if ( requestProperties != null ) {
            // Request properties are applied last, after the criteria and operation id are set.
            DataTools.setProperties(
                requestProperties,
                req,
                DataTools.buildMap( "invokeNonConformingSetters", "true" )
            );
        }

        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        return response.getDataList();

    }

    /**
     * Returns a list of records representing files matching some criteria.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria) throws Exception {
        // The cast picks the (Object, DSRequest) overload over (Object, Map).
        return listFiles(criteria, (DSRequest)null);
    }

    /**
     * Returns a list of records representing files matching some criteria.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @param requestProperties properties to apply to the DSRequest before invocation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria, Map requestProperties) throws Exception {
        return listFiles(criteria, requestProperties, (DSRequest)null);
    }

    /**
     * Returns a list of records representing files of the given type and format.
     *
     * @param type file type to retrieve as a String (e.g. "template"), or null for all
     * @param format file format to retrieve as a String (e.g. "jsp"), or null for all
     * @param context (Optional) DSRequest determining the context of the operation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String,Object>> listFiles(String type, String format, DSRequest context) throws Exception {
        return listFiles(type, format, null, context);
    }

    public List<Map<String,Object>> listFiles(String type, String format, String tenantId, DSRequest context) throws Exception {
        Map<String,Object> criteria = new HashMap<String,Object>();
        // A null type or format leaves that key out of the criteria, so every value matches.
        if (type != null) criteria.put("fileType", type);
        if (format != null) criteria.put("fileFormat", format);
        if (format != null) criteria.put("fileFormat", format);
        return listFiles(criteria, context);
    }

    /**
     * Returns a list of records representing files of the given type and format.
     *
     * @param type file type to retrieve as a String (e.g. "template"), or null for all
     * @param format file format to retrieve as a String (e.g. "jsp"), or null for all
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String,Object>> listFiles(String type, String format) throws Exception {
        return listFiles(type, format, (DSRequest)null);
    }

    public List<Map<String,Object>> listFiles(String type, String format, String tenantId) throws Exception {
        return listFiles(type, format, tenantId, (DSRequest)null);
    }

    /**
     * Returns a list of records representing all files handled by this DataSource.
	 *
	 * @return List of Maps containing the field names and values for the file records
	 * @exception Exception if DSResponse returned an error.
	 */
    public List<Map<String,Object>> listFiles() throws Exception {
		// The casts select the (Object, DSRequest) overload. A bare listFiles(null, null) would
		// match several overloads and not compile.
		return listFiles((Object)null, (DSRequest)null);
	}

    /**
     * Rename a file managed by this DataSource.  Any fileType, fileFormat or tenantId not given
     * in the new fileSpec is taken from the old one.  Returns the records matching newSpec
     * after the rename.
     *
     * @param oldSpec fileSpec identifying the file to rename
     * @param newSpec fileSpec identifying the new name or location for the file
     * @return records matching newSpec after the rename
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> renameFile(DSFileSpec oldSpec, DSFileSpec newSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "renameFile");
        req.inheritClientContext(oldSpec.getRequestContext());
        Map<String, Object> values = newSpec.getPrimaryKeys();
        // Type, format and tenant missing from the new spec are taken from the old one, so a plain
        // rename keeps them.
        if (!values.containsKey("fileType")) {
            String oldType = oldSpec.getFileType();
            if (oldType != null) values.put("fileType", oldType);
        }
        if (!values.containsKey("fileFormat")) {
            String oldFormat = oldSpec.getFileFormat();
            if (oldFormat != null) values.put("fileFormat", oldFormat);
        }
        if (!values.containsKey("tenantId")) {
            String oldTenantId = oldSpec.getFileTenantId();
            if (oldTenantId != null) values.put("tenantId", oldTenantId);
        }
        req.setValues(values);
        Map<String, Object> oldValues = oldSpec.getPrimaryKeys();
        // The old spec's keys go in as oldValues so the operation can identify the existing file.
        req.setOldValues(oldValues);
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        // re-fetch with the newSpec context and primary keys
        DSRequest refetchRequest = new DSRequest(getName(), "listFiles");
        refetchRequest.inheritClientContext(newSpec.getRequestContext());
        refetchRequest.setCriteria(newSpec.getPrimaryKeys());
        DSResponse refetchResponse = refetchRequest.execute();
        return refetchResponse.getDataList();
    }

    /**
     * Remove a file managed by this DataSource.
     * 
     * @param fileSpec fileSpec identifying the file to delete
     * @return List of records returned by the underlying removeFile operation
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> removeFile(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "removeFile");
        DSRequest context = fileSpec.getRequestContext();
        if (context != null) {
            req.inheritClientContext(context);
            req.setAllowMultiUpdate(context.getAllowMultiUpdate());
        }
        req.setValues(fileSpec.getPrimaryKeys());
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        return response.getDataList();
    }

	/**
	 * Fetch the last record.  Not supported by this class; subclasses may override.
	 *
	 * @exception Exception always, in this implementation.
	 */
    public Object getLastRow() throws Exception {
        throw new Exception("Not supported by this DataSource (" + this.getName() + ")");
    }

    protected boolean stateCleared() {
        return _stateCleared;
    }

    protected void setStateCleared(boolean newValue) {
        _stateCleared = newValue;
    }
    
    /**
     * Clears the annotated configuration of this DataSource.  Subsequent calls do nothing.
     */
    public void clearState() {
        if (stateCleared()) {
            return;
        } else {
            clearAnnotatedConfig();
            // The flag is set only after clearAnnotatedConfig returns. If that call throws, the
            // state stays uncleared and a later clearState call tries again.
            setStateCleared(true);
        }
    }
    
    /**
     * Runs a plain fetch with no RPCManager and returns the response's data list.
     */
    public List fetch(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "fetch");
        req.setCriteria(criteria);
        return req.execute().getDataList();
    }

    /**
     * @see #fetch(Object)
     */
    public List fetch(String key, Object value) throws Exception {
        return fetch(DataTools.buildMap(key, value));
    }

    public List filter(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "filter");
        req.setCriteria(criteria);
        return req.execute().getDataList();
    }

    /**
     * @see #filter(Object)
     */
    public List filter(String key, Object value) throws Exception {
        return filter(DataTools.buildMap(key, value));
    }

    /**
     * @see #add(Object, RPCManager)
     */
    public long add(Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), "add");
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * Add the specified record to the dataset, integrating the operation with the specified
     * RPCManager.
     *
     * @param values values for the new record
     * @param rpc RPCManager to use
     * @return Number of rows affected
     * @throws Exception if the request failed.
     */
    public long add(Object values, RPCManager rpc) throws Exception {
        DSRequest req = new DSRequest(getName(), "add", rpc);
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    public long replace(Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), "replace");
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * @see #update(Object, Object, RPCManager)
     */
    public long update(Object criteria, Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), "update");
        req.setCriteria(criteria);
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * Updates the records matching criteria with values, integrating the operation with the
     * specified RPCManager.
     *
     * @param criteria criteria for the update operation
     * @param values values to update
     * @param rpcManager RPCManager to use
     * @return Number of records affected
     * @throws Exception if the request failed.
     */
    public long update(Object criteria, Object values, RPCManager rpcManager) throws Exception {
        DSRequest req = new DSRequest(getName(), "update", rpcManager);
        req.setCriteria(criteria);
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    public long remove(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "remove");
        req.setCriteria(criteria);
        return req.execute().getAffectedRows();
    }

    /**
     * @see #add(Object)
     */
    public long insert(Object row) throws Exception {
        return add(row);
    }

    /**
     * @see #remove(Object)
     */
    public long delete(Object criteria) throws Exception {
        return remove(criteria);
    }

    /**
     * @see #fetch(Object)
     */
    public List select(Object criteria) throws Exception {
        return fetch(criteria);
    }

    /**
     * @see #fetch(String, Object)
     */
    public List select(String key, Object value) throws Exception {
        return fetch(key, value);
    }

    /**
     * @see #fetchSingle(Object)
     */
    public Map selectSingle(Object criteria) throws Exception {
        return fetchSingle(criteria);
    }

    /**
     * @see #fetchSingle(String, Object)
     */
    public Map selectSingle(String key, Object value) throws Exception {
        return fetchSingle(key, value);
    }

    /**
     * Not supported
     */
    public Map selectUnique(Map columnsAndValues) throws Exception {
        throw new Exception("not supported by this class");
    }

    /**
     * @see #fetchSingle(Object)
     */
    public Map fetchSingle(String key, Object value) throws Exception {
        return forceSingle(this.fetch(key, value));
    }

    /**
     * Fetches a single record: returns null if there is no result and throws an Exception
     * if there are multiple results.
     */
    public Map fetchSingle(Object criteria) throws Exception {
        return forceSingle(this.fetch(criteria));
    }

    /**
     * Returns the key under which this DataSource's transaction object is stored.
     * @param longForm whether the long form of the key is requested
     * @return String transaction object key
     * @throws Exception if the key could not be determined
     */
    public String getTransactionObjectKey(boolean longForm) throws Exception {
        // Both the long and the short form return the same value in this class.
        return TRANSACTION_OBJECT_KEY;
    }

    /**
     * Returns the transaction object (for example a JDBC connection) stored for this
     * DataSource in the request's DSTransaction.
     * @param req DSRequest to get the transaction object for
     * @return the transaction object, or null if the request has no DSTransaction
     * @throws Exception if req is null
     */
	public Object getTransactionObject(DSRequest req) throws Exception {
        // The long form key is used for the lookup, and the short form is passed along with it.
        return getTransactionObject(req, getTransactionObjectKey(true), getTransactionObjectKey(false));
	}

    /**
     * Returns the transaction object stored under transactionObjectKey in the request's
     * DSTransaction.
     * @param req DSRequest to get the transaction object for
     * @param transactionObjectKey the key to get the transaction object for. Usually a long form
     * transaction object key
     * @param shortTransactionObjectKey the short form of the transaction object key
     * @return the transaction object, or null if the request has no DSTransaction
     * @throws Exception if req is null
     */
    public static Object getTransactionObject(DSRequest req, String transactionObjectKey,
            String shortTransactionObjectKey) throws Exception {
        // A null request is an error, while a request with no DSTransaction just yields null.
        if (req == null) throw new Exception("DSRequest must not be null");
        
        DSTransaction dsTransaction = req.getDsTransaction();
        if (dsTransaction == null)
            {
                return null;
            }
        
        return dsTransaction.getAttribute (transactionObjectKey);
    }
    
    /**
     * Returns whether the request should use a Spring transaction.  The "useSpringTransaction"
     * setting is looked up, in order, on the operation binding, the primary request's operation
     * binding, the DataSource config, the "transactionObjectKey.useSpringTransaction" config
     * setting and the global "useSpringTransaction" config setting; the default is false.
     * @param req DSRequest that is being processed.
     * @param transactionObjectKey the key to get the transaction object for. Usually a long form
     * transaction object key
     * @return boolean true if a Spring transaction is to be used
     * @throws Exception if the settings could not be read
     **/
    public static boolean usesSpringTransaction(DSRequest req, 
            String transactionObjectKey)
        throws Exception
    {
        // With no request or no DataSource, the result is false and the configuration is never
        // read.
        if (req == null) return false;
        
        DataSource ds = req.getDataSource();
        if (ds == null) return false;
        
        Boolean useSpring = null;
        Map opConfig = ds.getOperationBinding(req);

        if (opConfig!= null) {
            // Configured values must be Booleans, because any other type fails this cast.
            useSpring = (Boolean) opConfig.get("useSpringTransaction"); 
        } 
        

        // if we are dealing with a secondary DSRequest, 
        // and there was no configuration, repeat with the primaryDSRequest
        if (useSpring == null && req.getPrimaryDSRequest() != null) {
            opConfig = ds.getOperationBinding(req.getPrimaryDSRequest());
                
            if (opConfig != null) { 
                useSpring = (Boolean) opConfig.get("useSpringTransaction"); 
            } 
        }
        // DataSource-level setting
        if (useSpring == null) {
            useSpring = (Boolean) ds.dsConfig.get("useSpringTransaction"); 
        }
 
        if(useSpring == null){
            // setting qualified by the transaction object key
            useSpring = config.getBoolean(transactionObjectKey 
                    + ".useSpringTransaction");
        
        }
                
        if (useSpring == null) { 
            // global setting
            useSpring = config.getBoolean("useSpringTransaction");
        }
        // When no level gives a value, the default is false.
        if (useSpring == null) {
            useSpring = false;
        }
        return useSpring;
    }
    
    /**
     * If the request uses a Spring transaction, returns the Spring transaction object for
     * transactionObjectKey.
     * @param req DSRequest
     * @param transactionObjectKey the key to get the transaction object for. Usually a long form
     * transaction object key
     * @return Spring transaction object, or null if the request does not use a Spring transaction
     * @throws Exception if the transaction object could not be obtained
     **/
    public static Object getSpringTransaction(DSRequest req, 
            String transactionObjectKey)
        throws Exception
    {
        // InterfaceProvider is loaded only when a Spring transaction is in use.
        if (!usesSpringTransaction(req, transactionObjectKey)) return null;

        ISpringTransactionObjectProvider provider = (ISpringTransactionObjectProvider) 
            InterfaceProvider.load("ISpringTransactionObjectProvider");

        return provider.getSpringTransactionObject(transactionObjectKey);
    }

    protected Map forceSingle(List result) throws Exception {
        // result must not be null here, unlike in forceSingleObject. An empty list gives null, and
        // more than one row throws.
        if (result.isEmpty()) return null;

        if (result.size() > 1)
            throw new Exception("Fetched multiple results when trying single");                

        // Rows are assumed to be Maps.
        return (Map)result.get(0);
    }
    
    protected Object forceSingleObject(List result) throws Exception {
        if (result == null || result.isEmpty()) return null;

        if (result.size() > 1)
            throw new Exception("Fetched multiple results when trying single");                

        return result.get(0);
    }

    /**
     * Export this DataSource's configuration as XML.
     *
     * @return XML description of this DataSource
     */
    public String toXML() {
        return toXML(dsConfig);
    }

    public String toXML(Map dsConfig) {
        return toXML(dsConfig, "DataSource");
    }

    public String toXML(Map dsConfig, String tagName) {
        StringBuffer buf = new StringBuffer();
        // Simple values become attributes of the opening tag, then the fields element follows,
        // then one element per List or Map value. For example, {ID:"x", operationBindings:[{...}]}
        // gives <DataSource ID="x">, then <fields>, then <operationBindings> containing
        // <operationBinding .../>.
        buf.append("<" + tagName + " \n");

        // Write out the simple values first
        List complexValueKeys = new ArrayList();
        Iterator i = dsConfig.keySet().iterator(); 
        while (i.hasNext()) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            if (value instanceof List || value instanceof Map) {
                // "fields" is written separately below, so it is skipped among the complex values.
                if ("fields".equals(key.toString())) continue;
                complexValueKeys.add(key);
            } else {
                buf.append("\t" + key + "=\"" + value + "\"\n");
            }
        }            

        buf.append(">\n");

        // Write out the fields, using the DataSourceField schema
        buf.append("\n\t<fields>\n");
        Object fieldList = dsConfig.get("fields");            
        StringWriter fw = new StringWriter();
        Iterator fields = null;
        // A fields Map contributes only its values, and its keys are ignored. A List is used in
        // order. Any other value writes an empty fields element.
        if (fieldList instanceof Map) {
            fields = ((Map)fieldList).values().iterator();
        } 
        if (fieldList instanceof List)
            fields = ((List)fieldList).iterator();
        if (fields != null) {
            DataSource fieldSchema = null;
            // The schema is freed here only when no RCS was already open at the time of the call.
            boolean rcsActive = DataSourceManager.isActiveRCSOpen();
            try {
                fieldSchema = DataSourceManager.get("DataSourceField");
                while (fields.hasNext()) {
                    fw.write("\t\t");            
                    try {
                        // A field that fails to serialize is skipped and the remaining fields are
                        // still written. The leading tabs for the failed field are already in the
                        // output.
                        XML.recordToXML("field", (Map)fields.next(), fw,
                                                       true,
                                                       false,
                                                       fieldSchema,
                                                       null);
                    } catch (Exception e) { }
                }
            } catch (Exception e) { 
                // Fields written before the schema lookup failed are kept in the output.
                log.warn("Couldn't resolve DataSourceField schema.  Field XML may be wrong.");
            } finally {
                if (!rcsActive) DataSourceManager.free(fieldSchema);
            }
        } 

        buf.append(fw.toString());
        buf.append("\t</fields>\n");

        // Finally, write out the complex values
        i=complexValueKeys.iterator();  
        while (i.hasNext()) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            StringWriter sw = new StringWriter();
            try {
                if (value instanceof List) {
                    buf.append("\t<" +key.toString() + ">\n");

                    for (Object object : (List<?>)value) {
                        if (object instanceof Map) {
                            // The element name for each Map item is the list key minus its last
                            // character, so "operationBindings" yields one "operationBinding"
                            // element per item.
                            XML.recordToXML(key.toString().substring(0, key.toString().length()-1),
                                    (Map)object, sw, true, null);
                        } else {
                            // Items that are not Maps are written as their string form.
                            // ObjectUtils.toString gives "" for a null item.
                            sw.append(ObjectUtils.toString(object));
                        }
                    }

                    buf.append("\t\t" + sw.toString());
                    buf.append("\t</" + key.toString() + ">\n");
                } else if (value instanceof Map) {
                    XML.recordToXML(key.toString(),(Map)value,sw,true,null);
                    buf.append(sw.toString());
                }
            } catch (Exception e) {
                log.warn("Unable to XMLSerialize value for key: " + key.toString());
            }
        }

        buf.append("</" + tagName + ">\n");
        return buf.toString();
    }
    
    
    @Override
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
        // Only the client-safe configuration is serialized, not the full dsConfig.
        jsTrans.toJS(getClientSafeConfig(), out);
    }
}
