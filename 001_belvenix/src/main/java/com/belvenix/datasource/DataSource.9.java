package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.DataTools;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.apache.commons.lang3.StringUtils;

public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {

	static private Logger log = new Logger(DataSource.class.getName());

	protected DataTypeMap<String, Object> dsConfig;

	private List<String> fieldNames = null;
	
	private DSResponse sampleFileResponse(DSRequest req, Map<String, Object> values, String operationType) throws Exception {
		// File contents are read for getFile, or for any operation when hasFile is configured to
		// return contents.
		boolean includeData = "getFile".equals(operationType) || FileSourceCaches.hasFileReturnsContents;
		// A null return means the sample file does not apply or was not found, and the caller goes
		// on without it.
		if (!SampleDataSourceLocations.applies(this, values.get("fileType"), req)) return null;
		Map<String, Object> sample = SampleDataSourceLocations.readFile(SampleDataSourceLocations.propertyKeyForFileType((String) values.get("fileType")), values, req, includeData);
		if (sample == null) return null;
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		data.add(sample);
		DSResponse response = new DSResponse(this);
		response.setData(data);
		// The sample record may hold fields that this data source does not declare, and they are
		// kept.
		response.setDropExtraFields(false);
		return response;
	}

	/**
	 * Is this data source backed by a sample file that applies to the supplied file record,
	 * and considered "present" because it is not overridden by a row in the data source?
	 * 
	 * @param values - values for a filesource record, i.e. something that would be found (or could be created) in the data source
	 * @param nativeKeys - native primary keys for values
	 * @return true if a sample file exists and no row in the data source matches the native keys
	 * @throws Exception
	 */
	private boolean isSampleWithoutRow(Map<String, Object> values, Map<String, Object> nativeKeys, DSRequest req) throws Exception {
		if (!SampleDataSourceLocations.applies(this, values.get("fileType"), req)) return false;
		// is there actually a file?
		if (SampleDataSourceLocations.findFile(SampleDataSourceLocations.propertyKeyForFileType((String) values.get("fileType")), values, req) == null) return false;
		// we have a file
		// see if there's a row for this
		DSRequest anyOwner = new DSRequest(getName(), "fetch");
		// The keys are copied so that the fetch criteria do not share the caller's map. Only
		// primary keys are fetched, because only existence matters.
		anyOwner.setCriteria(new HashMap<String, Object>(nativeKeys));
		anyOwner.setOutputs(getPrimaryKeys());
		List rows = anyOwner.execute().getDataList();
		
		// no rows means this is a file, not an explicitly flagged row in the database
		if (rows == null || rows.isEmpty()) return true;
		return false;
	}

	/**
	 * Returns the value for a field from the passed values, falling back to the request's advanced criteria
	 */
	private static Object listFilesCriteriaValue(DSRequest req, Map<String, Object> values, String fieldName) {
		// A key present in values wins, even when its value is null. Advanced criteria are
		// consulted only when the key is absent.
		if (values != null && values.containsKey(fieldName)) return values.get(fieldName);
		return req.getIsAdvancedCriteria() ? req.getCriteriaValue(fieldName) : null;
	}
	
	private static String fileSourceKey(Map<String, Object> record) {
		// For example, "main", "ds" and "xml" give "main.ds.xml". A missing part shows up as
		// "null".
		return record.get("fileName") + "." + record.get("fileType") + "." + record.get("fileFormat");
	}

	/**
	 * Returns false only when the tenanted key was pointed at an already cached null-tenant
	 * record. In that case the caller must not cache firstRecord under the full key as well.
	 */
	private boolean cacheFileRecordNormally(String fullFilename, Map values, Map firstRecord) {
		// no tenantId in the values, so there is no ambiguity at all
		if (!values.containsKey("tenantId")) return true;
		Object tenantId = values.get("tenantId");
		// no ambiguity unless a list of tenant ids was passed
		if (!(tenantId instanceof List)) return true;
		
		String tenantIdField = getFileTenantIdField();		
		// the record returned belongs to a specific tenant
		if (firstRecord.get(tenantIdField) != null) return true;
		
		// the record returned is the null-tenant (default) version of the file
		String nullFilename = getFileSourceCacheKey(values, false);
		Map nullFile = FileSourceCaches.getFromCache(this, nullFilename);
		if (nullFile != null) {
			// map the tenanted key to the already cached null-tenant record
			FileSourceCaches.addToCache(this, fullFilename, nullFile);
			return false;
		} else {
			// This also seeds the null-tenant key with the default record, then returns true so
			// the caller caches it under the full key too.
			FileSourceCaches.addToCache(this, nullFilename, firstRecord);  // there may not be a cache entry for the null version of this
			return true;
		}
		
	}

	/**
	 * When mangling duplicate values of a text field, so "Hello there" becomes "Hello there 2",
	 * return the next available index (the "2" in the previous example).
	 *
	 * @return Next available index value
	 * @throws Exception
	 */
	public long getNextUniqueNameIndex(String fieldName, AdvancedCriteria allNamesCrit, String firstIdValue, 
	                                   String baseIdValue, 
	                                   String indexPrefix, 
                                       String indexSuffix, 
                                       boolean ignoreGaps, 
                                       Long indexSeed, RPCManager rpc) throws Exception {

		// An indexSeed is honoured only when prefix, suffix and firstIdValue are all empty.
		// Otherwise it is dropped, and counting starts at 1.
		if (indexSeed != null && !(StringUtils.isEmpty(indexSuffix) && StringUtils.isEmpty(indexPrefix) && StringUtils.isEmpty(firstIdValue))) {
			log.warning("getNextUniqueNameIndex(): using an indexSeed requires that indexPrefix, indexSuffix, and firstIdValue all be empty; ignoring indexSeed");
			indexSeed = null;
		}
		
		if (allNamesCrit == null) allNamesCrit = new AdvancedCriteria(null);

		// The pattern accepts either the unsuffixed first value, or base + prefix + a positive
		// integer with no leading zero + suffix. For base "Hello there" and prefix " ", it matches
		// "Hello there" and "Hello there 12", but not "Hello there 012".
		String regexp = escapeForRegExp(firstIdValue != null ? firstIdValue : baseIdValue);
		regexp += "|" + escapeForRegExp(baseIdValue + indexPrefix, "[1-9][0-9]*", indexSuffix);
		allNamesCrit.addCriteria(fieldName, DefaultOperators.Regexp, "^(" + regexp + ")$");

		DSRequest work = new DSRequest(getName(), "fetch", rpc);
		work.setAdvancedCriteria(allNamesCrit);
		if (ignoreGaps) {
			// Sorting by the length key first, then by value, both descending, makes string order
			// agree with numeric order: "Hello there 10" is longer than "Hello there 9", so it
			// sorts first even though "9" > "1" as text.
			work.setSortBy(new ArrayList() {{add("-" + fieldName + "Length"); add("-" + fieldName);}});
			work.setStartRow(0L);
			// Two rows are enough, because the only reason to look past the first row is when the
			// first row is firstIdValue itself.
			work.setEndRow(2L);
		}
		DSResponse response = work.execute();

		// if no matching rows, then it's quite simple!
		long rowCount = response.getRowCount();
		long index = indexSeed != null ? indexSeed.longValue() : 1;
		// When nothing matches, the seed is returned, or 1 when there is no seed. The caller
		// treats 1 as "use the value unsuffixed".
		if (rowCount == 0) return index;

		List<Map> records = response.getDataList();
		if (ignoreGaps) {
			// Here we're just returning the largest suffix found, plus one, ignoring any gaps.
			// The unsuffixed value counts as index 1, so the first suffix generated is at least 2.
			if (index == 1) index++;
			// records are sorted longest and highest first
			String topMangling = (String) records.get(0).get(fieldName);
			if (firstIdValue != null && firstIdValue.equals(topMangling) && records.size() > 1) {
				// the top record is firstIdValue itself, so use the second one
				topMangling = (String) records.get(1).get(fieldName);
			}
			if (topMangling != null) {
				long topSuffix = getLongSuffixFromMangling(topMangling, baseIdValue, indexPrefix, indexSuffix);
				// The index is only ever raised, never lowered. A top value of "Hello there 7"
				// gives 8, and a seed above 8 is kept as is.
				if (topSuffix >= index) index = topSuffix + 1;
			}

		} else {
			// In this case we're looking for precise gaps, so we keep advancing if we
			// see the current value.
			Set<Long> suffixes = new HashSet<Long>();
			for (Map record : records) {
				suffixes.add(getLongSuffixFromMangling((String) record.get(fieldName), baseIdValue, indexPrefix, indexSuffix));
			}
			// This finds the lowest free index at or above the start. Suffixes {1, 2, 4}, where
			// the unsuffixed value counts as 1, give 3.
			while (suffixes.contains(index)) {
				index++;
			}
		}
		return index;
	}

	private static String escapeForRegExp(String value) {
		// Every character that is not a letter, digit, apostrophe or whitespace gets a backslash,
		// so "a.b" becomes "a\.b" and matches literally.
		return value.replaceAll("([^a-zA-Z0-9'\\s])", "\\\\$1"); 
	}

	private static String escapeForRegExp(String prefix, String regexp, String suffix) {
		return escapeForRegExp(prefix) + regexp + escapeForRegExp(suffix);
	}

	// Return the number starting after baseIdValue + indexPrefix, ending before indexSuffix
	private static long getLongSuffixFromMangling(String mangling, String baseIdValue, String indexPrefix, String indexSuffix) {
		// For base "Hello there", prefix " ", no suffix and mangling "Hello there 12", the number
		// runs from 12 to 14 and parses as 12. Text that is not a number there makes
		// Long.parseLong throw NumberFormatException.
		int startIndex = baseIdValue.length();
		if (indexPrefix != null) startIndex += indexPrefix.length();
		int endIndex = mangling.length();
		if (indexSuffix != null) endIndex -= indexSuffix.length();
		if (startIndex < endIndex) return Long.parseLong(mangling.substring(startIndex, endIndex));
		// no suffix present: the unmangled value counts as 1
		return 1;
	}

	private boolean shouldRemoveFileContentsOutput(String fileSrcOpType, String innerOpType, List<String> clientOutputs) {
		// file contents are the point of these operations
		if ("getFile".equals(fileSrcOpType) || "getFileVersion".equals(fileSrcOpType))
			return false;
		// do we potentially need to preserve fileContents for caching?
		if ("hasFile".equals(fileSrcOpType) && FileSourceCaches.useCache && FileSourceCaches.hasFileReturnsContents)
			return false;
		DSField fileContentsField = getField(getFileContentsField());
		// When no contents field is declared, there is nothing to remove.
		if (fileContentsField == null) return false;
		// Audited change history needs the contents when a row is added or updated, so they stay.
		if ("change".equals(fileContentsField.get("audit")) && ("add".equals(innerOpType) || "update".equals(innerOpType)))
			return false;
		if (clientOutputs != null && clientOutputs.contains("fileContents")) return false;
		// it's OK to remove it
		return true;
	}
	
	protected void convertXmlToJsIfRequested(DSRequest req, DSResponse response) {

		// if we are handling an "xmlToJs" operation, convert to JS
		if (response.statusIsError()) return;
		if (!"xmlToJs".equals(req.getOperationId()) && !"allOwnersXmlToJs".equals(req.getOperationId())) return;

		List<Map<String, Object>> data = response.getDataList();
		for (Map<String, Object> record : data) {
			Object contents = record.get("fileContents");
			// Non-string contents, such as binary data, are left untouched.
			if (contents == null || !(contents instanceof String)) continue;
			String xmlString = (String) contents;
			// A failure on one record leaves that record as XML and does not stop the others.
			try {
				boolean missingDSIsNotFatal = "true".equals(req.getHttpServletRequest().getParameter("missingDSIsNotFatal"));
				String jsString = BuiltinRPC.xmlToJsString(xmlString, missingDSIsNotFatal, req);
				record.put("fileContentsJS", jsString);
			} catch (Exception ex) {
				// leave as XML
				log.warn("Error running xmlToJs on\n" + xmlString + "\nMessage: " + ex.getMessage());					
			}						
		}
		// Records were changed in place. Setting the list again gives the response the same data
		// explicitly.
		response.setData(data);
	}	
	
	
	/**
	 * Checks that each of the given FileSource fields that is configured on this data source
	 * has a value in the passed values.
	 * 
	 * @param values The values to check
	 * @param errorMessage The error message added for each missing field
	 * @param fieldNames The filesource names of the fields to check for
	 * @return Null if all fields are present, otherwise a response carrying an error per missing field
	 */
	protected DSResponse requireFileSourceField(Map<String, Object> values, String errorMessage, List<String> fieldNames) {
		List<String> missingFields = new LinkedList<String>();
		Map<String, String> fileSourceFieldMap = getFileSourceFieldMapToNative();
		
		for (String fieldName : fieldNames) {
			// A FileSource field with no native mapping does not exist on this data source, so it
			// cannot be required.
			if (fileSourceFieldMap.get(fieldName) == null) continue;  // not configured and therefore not present by definition
			if (values.containsKey(fieldName)) continue;
			
			missingFields.add(fieldName);
		}

		// The response holds one error per missing field, all with the same message. A null return
		// means the values passed.
		if (missingFields.size() > 0) {
			DSResponse response = new DSResponse(this);
			for (String fieldName : missingFields) {
				response.addError(fieldName, errorMessage);
			}
			return response;
		}

		return null;
	}

	private List getCustomFileSourceFieldNames(List<String> fieldNames) {
		List custom = new ArrayList();
		Map<String, String> fileSourceFieldMap = getFileSourceFieldMapToNative();
		for (String fieldName : fieldNames) {
			// Unmapped names give null entries, so the result keeps the same size and order as the
			// input.
			custom.add(fileSourceFieldMap.get(fieldName));
		}
		return custom;
	}
	
	/**
	 * Like requireFileSourceField(), but just a log warning for FS fields that are missing
	 */
	protected void warnFileSourceField(Map<String, Object> values, String message, String... fieldNames) {

		Map<String, String> fileSourceFieldMap = getFileSourceFieldMapToNative();

		for (String fieldName : fieldNames) {
			if (fileSourceFieldMap.get(fieldName) == null) continue;  // not configured and therefore not present by definition
			if (values.containsKey(fieldName)) continue;

			log.warn("field '" + fieldName + "': " + message);
		}
	}
	
	/**
	 * Remap the passed map from FileSource field names into the native field names
	 * 
	 * @param values values to be remapped
	 * @return remapped values, or an empty HashMap if values is null
	 */
	protected Map<String, Object> getFileSourceNativeValues(Map values) {
		if (values == null) return new HashMap<String, Object>();
		return DataTools.remapRow(values, getFileSourceFieldMapToNative(), false);
	}

	/**
	 * Remap the passed list of field names from FileSource names to native names.
	 * 
	 * @param keys Fieldnames as they would be referenced in the FileSource API
	 * @return Fieldnames as they are configured on this data source
	 */
	protected List<String> getFileSourceNativeKeys(List keys) {
		return DataTools.remapKeys(keys, getFileSourceFieldMapToNative(), false);
	}
	
	/**
	 * The inverse of getFileSourceNativeValues().  Remap values from the native field names into the FileSource field names.
	 * Returns an empty HashMap for null.
	 * 
	 * @param values Values for a single record with native field names
	 * @return Values with field names remapped to FileSource names
	 */
	protected Map<String, Object> getFileSourceNonNativeValues(Map values) {
		if (values == null) return new HashMap<String, Object>();
		return DataTools.remapRow(values, getFileSourceFieldMapFromNative(), false);
	}

	/**
	 * This list is fixed-size: adding to it throws UnsupportedOperationException.
	 */
	public final static List<String> FS_PRIMARY_KEYS = Arrays.asList("fileName", "fileType", "fileFormat", "tenantId");
	
	/**
	 * From a map in FileSource representation, take the FileSource primary key fields and return
	 * them remapped to the native field names.  Returns an empty HashMap for null.
	 * 
	 * @param values
	 * @return HashMap of primary keys and values in the native naming scheme
	 */
	protected Map<String, Object> getFileSourceNativePrimaryKeys(Map values) {
		if (values == null) return new HashMap<String, Object>();
		// The subset is taken in FileSource names and remapped afterwards, so only key fields
		// reach the native map.
		Map<String, Object> primaryKeys = DataTools.subsetMap(values, FS_PRIMARY_KEYS);
		return getFileSourceNativeValues(primaryKeys);
	}
	
	/**
	 * From a map in native representation, remap to FileSource names and return the FileSource
	 * primary key fields.  Returns an empty HashMap for null.
	 * 
	 * @param values
	 * @return HashMap of primary keys and values in the FileSource naming scheme
	 */
	protected Map<String, Object> getFileSourceNonNativePrimaryKeys(Map values) {
		if (values == null) return new HashMap<String, Object>();
		Map<String, Object> nonNativeValues = getFileSourceNonNativeValues(values);
		Map<String, Object> primaryKeys = DataTools.subsetMap(nonNativeValues, FS_PRIMARY_KEYS);
		return primaryKeys;
	}
	
	/**
	 * Derive a string from the passed values that identifies the primary key of the file source backed data source.
	 * Used to synchronize file set up, i.e. to create specific monitor objects for the given key.
	 * @param values record with values
	 * @return mutex name
	 */
	protected String getFileSourcePrimaryKeyMonitor(Map values) {
		String monitor = "fileSourceMonitor_" + getName();
		Map<String, Object> fileSourcePrimaryKeys = getFileSourceNativePrimaryKeys(values);
				
		for (String pkFragment : fileSourcePrimaryKeys.keySet()) {
			// The file name is left out of the key. Different files with the same type, format and
			// tenant therefore share one monitor.
			if ("fileName".equals(pkFragment)) continue;  // would rather not have the whole filename registered in the strings table
			Object pkFragmentValue = fileSourcePrimaryKeys.get(pkFragment);
			if (pkFragmentValue != null) monitor += "_" + pkFragmentValue.toString();
		}

		// append prevailing sandbox to prevent a coordination lock from
		// one sandbox blocking work in other sandboxes
        try {
            // Any failure here is swallowed below, so the monitor falls back to a key without the
            // sandbox part.
            String prevailingSandbox = getPrevailingSandboxOrDbName();
            if (prevailingSandbox != null) monitor += "_" + prevailingSandbox;
        } catch (Exception e) {
            // ignored
        }        
        
        // Synchronizing on a String is only correct if equal keys share one object. Interning
        // gives them that, across requests and threads.
        return monitor.intern();  // interned so equal keys share one monitor object
    }
    
    protected String getPrevailingSandboxOrDbName() throws Exception {
        String dbName = getConfig().getString("dbName");
        if (dbName == null) return null;
        
        // The lookup is reflective, so this class has no compile-time link to DBSandbox. Without a
        // sandbox, the dbName itself is the suffix.
        String prevailingSandbox = (String) Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox", "getPrevailingSandboxName", new Object[]{dbName});
        return prevailingSandbox == null ? dbName : prevailingSandbox;
    }

	// Map of canonical FileSource field name to locally configured field name, and its inverse
	protected Map<String, String> fileSourceFieldMapToNative = new HashMap<String, String>();
	protected Map<String, String> fileSourceFieldMapFromNative = new HashMap<String, String>();
	protected boolean fileSourceFieldMapInitialized = false;
	// Used to prevent recursion during discovery of fileNameField and to use that in fileContents heuristic 
	private boolean preventFileContentsRecursion = false;
	
	protected Map<String, String> getFileSourceFieldMapToNative() {
		if (!fileSourceFieldMapInitialized) {
			// Every role is resolved once, so that both directions of the map are filled before
			// anything remaps through them. The fileName role comes first because its discovery
			// may in turn resolve fileContents.
			setFileNameField(getFileNameField());
			setFileTypeField(getFileTypeField());
			setFileFormatField(getFileFormatField());
			setFileSizeField(getFileSizeField());
			setFileLastModifiedField(getFileLastModifiedField());
			setFileContentsField(getFileContentsField());
			setFileTenantIdField(getFileTenantIdField());
			fileSourceFieldMapInitialized = true;
		}
		return fileSourceFieldMapToNative;
	}
	
	protected Map<String, String> getFileSourceFieldMapFromNative() {
		// make sure the maps are initialized
		getFileSourceFieldMapToNative();
		return fileSourceFieldMapFromNative;
	}
	
	protected final void setFileSourceField(String fsName, String nativeName) {
		// The inverse map must stay in step: the reverse entry for the replaced native name is
		// dropped before the new one is added.
		String oldNativeName = fileSourceFieldMapToNative.put(fsName, nativeName);
		if (oldNativeName != null) fileSourceFieldMapFromNative.remove(oldNativeName);
		if (nativeName != null) fileSourceFieldMapFromNative.put(nativeName, fsName);
	}
	
	public final void setFileNameField(String fieldName) {
		setFileSourceField("fileName", fieldName);
	}

	public final void setFileTypeField(String fieldName) {
		setFileSourceField("fileType", fieldName);
	}

	public final void setFileFormatField(String fieldName) {
		setFileSourceField("fileFormat", fieldName);
	}
	
	public final void setFileContentsField(String fieldName) {
		setFileSourceField("fileContents", fieldName);
	}

	public final void setFileSizeField(String fieldName) {
		setFileSourceField("fileSize", fieldName);
	}	
	
	public final void setFileLastModifiedField(String fieldName) {
		setFileSourceField("fileLastModified", fieldName);
	}	
	
	public final void setFileTenantIdField(String fieldName) {
		setFileSourceField("tenantId", fieldName);
	}	
	
    /**
     * Returns the field that stores the filename on this DataSource.
     * @return Field which specifies the filename for a record in this DataSource
     */
	public String getFileNameField() {
		// A null lookup result is stored too. containsKey is then true, so a missing optional
		// field is resolved only once and never searched again.
		if (!fileSourceFieldMapToNative.containsKey("fileName")) setFileNameField(getFileNameFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("fileName");
	}
	
	protected String getFileNameFieldWithoutCache() {
    	String fileNameField = dsConfig.getString("fileNameField");
    	if (fileNameField != null) return fileNameField;
    	
    	// check for binary field with combined filename and type fields
    	if (!preventFileContentsRecursion) {
			String fileContentsFieldName = getFileContentsField();
			DSField fileContentsField = getField(fileContentsFieldName);
			if (fileContentsField != null && fileContentsField.isBinary()) {
				String binaryFileNameField = getFilenameField(fileContentsField);

				if (binaryFileNameField != null) return binaryFileNameField;
			}
    	}
    	
    	// look for an obvious "fileName" field
    	if (getField("fileName") != null) return "fileName";

        // also allow "name" and "title"
        if (getField("name") != null) return "name";
        if (getField("title") != null) return "title";

		// otherwise default to the primary key field, if there is only one and it is a text field
		List pks = getPrimaryKeys();    		
		if (pks != null && pks.size() == 1) {
			DSField pk = getField(pks.get(0).toString());
			// The single primary key is used only when it is a text field.
			if ("text".equals(pk.getType())) return pk.getName();
		}				
		
		// This is the last resort. The default name is returned even though no such field may
		// exist.
		log.error("DataSource.getFileNameField: No suitable field found for '" + getName() + "'"); 
		return "fileName";
	}

	/** 
	 * Returns the field that holds the actual "contents" of a file stored in this DataSource.
	 */	
	public String getFileContentsField() {
		if (!fileSourceFieldMapToNative.containsKey("fileContents")) setFileContentsField(getFileContentsFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("fileContents");
	}
	
	protected String getFileContentsFieldWithoutCache() {
    	String fileContentsField = dsConfig.getString("fileContentsField");
    	if (fileContentsField != null) return fileContentsField;

    	// in the absence of another explicitly configured setting, any field of type binary is considered the value for fileContents 
    	if (getField("fileContents") != null) return "fileContents";
    	if (getField("contents") != null) return "contents";
    	// The first binary field in declaration order wins.
    	for (DSField field : getFields()) if (field.isBinary()) return field.getName();
    	
    	// otherwise pick the longest text field not used for another file-source role
    	String fileNameField = null, fileTypeField = null, fileFormatField = null, fileTenantIdField = null;
    	
    	// filter away any fields we're otherwise using but make sure we don't recur through fileContents search here
    	preventFileContentsRecursion = true;
    	// The flag is reset in finally, so an exception here cannot leave name discovery skipping
    	// the binary-field check for good.
    	try {
    		fileNameField = getFileNameField();
    	    fileTypeField = getFileTypeField();
    	    fileFormatField = getFileFormatField();
    	    fileTenantIdField = getFileTenantIdField();
    	} finally {
        	preventFileContentsRecursion = false;
    	}
    	
    	// now look for the text field that is the longest and doesn't match the other config'd fields
    	long bestLength = 0;
    	String bestFieldName = null;
    	for (DSField field : getFields()) {
    		if (!"text".equals(field.getType())) continue;
			String fieldName = field.getName();		
			if (fieldName.equals(fileNameField) || fieldName.equals(fileTypeField) || fieldName.equals(fileFormatField) || fieldName.equals(fileTenantIdField)) continue;
			long length = field.getLength();
			// A strict comparison keeps the first field on ties, and a text field with length 0 is
			// never chosen.
			if (length > bestLength) {
				bestLength = length;
				bestFieldName = fieldName;
			}
    	}
    	
    	if (bestFieldName != null) return bestFieldName;
		
		log.error("DataSource::getFileContentsField() : no suitable field found for '" + getName() + "'");
		return "fileContents";
	}

	/** 
	 * For data sources that store multiple file types with a single name space, the file type field is used to define the 
	 * file type for an individual record in the data source.
	 */
	public String getFileTypeField() {
		if (!fileSourceFieldMapToNative.containsKey("fileType")) setFileTypeField(getFileTypeFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("fileType");
	}
	
	protected String getFileTypeFieldWithoutCache() {
    	String fileTypeField = dsConfig.getString("fileTypeField");
    	if (fileTypeField != null) return fileTypeField;
    	
    	if (getField("fileType") != null) return "fileType";
		
		// can be null
		return null;
	}

	/** 
	 * For data sources that store files that might have multiple formats, the value returned by this method specifies a field in the data source
	 * where the format will be stored for particular files. 
	 */
	public String getFileFormatField() {
		if (!fileSourceFieldMapToNative.containsKey("fileFormat")) setFileFormatField(getFileFormatFieldWithoutCache());
		return fileSourceFieldMapToNative.get("fileFormat");
	}
	
	protected String getFileFormatFieldWithoutCache() {
    	String fileFormatField = dsConfig.getString("fileFormatField");
    	if (fileFormatField != null) return fileFormatField;
    	
    	if (getField("fileFormat") != null) return "fileFormat";
    	
		// can be null
		return null;
	}

	public String getFileSizeField() {
		if (!fileSourceFieldMapToNative.containsKey("fileSize")) setFileSizeField(getFileSizeFieldWithoutCache());
		return fileSourceFieldMapToNative.get("fileSize");
	}
	
	protected String getFileSizeFieldWithoutCache() {
    	String fileSizeField = dsConfig.getString("fileSizeField");
    	if (fileSizeField != null) return fileSizeField;
    	
    	if (getField("fileSize") != null) return "fileSize";
    	
		// can be null
		return null;
	}

	public String getFileLastModifiedField() {
		if (!fileSourceFieldMapToNative.containsKey("fileLastModified")) setFileLastModifiedField(getFileLastModifiedFieldWithoutCache());
		return fileSourceFieldMapToNative.get("fileLastModified");
	}
	
	protected String getFileLastModifiedFieldWithoutCache() {
    	String fileLastModifiedField = dsConfig.getString("fileLastModifiedField");
    	if (fileLastModifiedField != null) return fileLastModifiedField;
    	
    	if (getField("fileLastModified") != null) return "fileLastModified";
    	
    	// Failing that, the first modifierTimestamp field is used.
    	for (DSField field : getFields()) if ("modifierTimestamp".equals(field.getType())) return field.getName();
    	
		// can be null
		return null;
	}

	public String getFileTenantIdField() {
		if (!fileSourceFieldMapToNative.containsKey("tenantId")) setFileTenantIdField(getFileTenantIdFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("tenantId");
	}

	protected String getFileTenantIdFieldWithoutCache() {
		String fileTenantIdField = dsConfig.getString("tenantIdField");
		if (fileTenantIdField != null) return fileTenantIdField;
		
		if (getField("tenantId") != null) return "tenantId";
		
		// can be null
		return null;
	}

	/**
	 * Returns the configured field that stores the file version, if there is one.
	 * @return Field which specifies the version for a record in this DataSource, or null
	 */
	public String getFileVersionField() {
		String fileVersionField = dsConfig.getString("fileVersionField");
		return fileVersionField != null ? fileVersionField : null;
	}

	/**
	 * Return the list of valid fields named in the "fileSourceExtensionFields" config property.
	 * Invalid field names are logged and skipped.
	 *   
	 * @return List of extension field names, empty when none are configured
	 */
	public List<String> getFileExtensionFields() {
		List<String> fields = new ArrayList<String>();

		if (dsConfig.containsKey("fileSourceExtensionFields")) {
			String extensionConfig = dsConfig.getString("fileSourceExtensionFields");

			if (extensionConfig != null) {
				// Space, pipe, colon, semicolon and comma all separate names, so "a, b|c" yields
				// a, b and c.
				StringTokenizer tokenizer = new StringTokenizer(extensionConfig, " |:;,");
				while (tokenizer.hasMoreTokens()) {
					String fieldName = tokenizer.nextToken();
					if (getField(fieldName) == null) {
						log.warn("DataSource " + getName() + " includes the invalid field '" + fieldName + "' in its declaration of the config property 'fileSourceExtensionFields' - ignoring that field");
					} else {
						fields.add(fieldName);
					}
				}
			}
		}

		return fields;
	}
	
	public String getFullFilename(Map values) {
		// This is the full cache key. The variant with false, used for the null-tenant version of
		// a file, is the other form.
		return getFileSourceCacheKey(values, true);
	}

}
