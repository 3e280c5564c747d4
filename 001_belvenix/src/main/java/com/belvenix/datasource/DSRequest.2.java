package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {
	private static Logger log = new Logger(DSRequest.class.getName());

	/**
	 * Kind of timing entry recorded by {@link #recordTimingData(String, TimingLogType)}.
	 */
	public enum TimingLogType {
		START,
		END,
		NORMAL
	}

	// stores the raw request data and derives the request settings from its parameters
	private void setRequestData(Map requestData) {
		this.requestData = requestData;
		// A false or missing parameter leaves the current timing setting as it is. This only ever
		// turns tracking on.
		boolean recordTimings = Boolean.TRUE.equals(getParameter("recordTimingData"));
		if (recordTimings) {
			setShouldTrackTimings(recordTimings);
		}
		// Criteria default to an empty map, so later criteria lookups see a Map rather than null.
		if (getRawCriteria() == null) {
			setCriteria(new HashMap());
		}
		if (getAppID() == null) {
			setAppID("builtinApplication");
		}

		try {
			this.app = getApp();
		} catch (java.lang.Exception e) {
			log.error("Couldn't fetch app definition", e);
		}

		String operation = getOperation();
		Map reqOpConfig = (Map) getParameter("operationConfig");
		this.operationType = operation;
		Map operations = app.getOperationsMap();

		if (operations == null) {
			log.error("No operations defined in app '" + getAppID() + "' - creating empty config");
			operations = new HashMap();
		}

		// The data source and operation type are resolved in this order: the server-side operation
		// config, then the client's operationConfig when it names a dataSource, then the operation
		// name itself.
		Map serverOpConfig = (Map) operations.get(operation);
		Object dataSource = null;
		if (serverOpConfig != null) {
			dataSource = serverOpConfig.get("dataSource");
			if (serverOpConfig.get("type") != null) {
				operationType = (String) serverOpConfig.get("type");
			}
			if (dataSource != null) {
				if (dataSource instanceof String) {
					dataSourceName = (String) dataSource;
				} else {
					// When several data sources are configured, only the first one is used.
					List dataSources = (List) dataSource;
					dataSourceName = (String) dataSources.get(0);
				}
			}
		} else {
			if (reqOpConfig != null && reqOpConfig.get("dataSource") != null) {
				this.operationType = (String) reqOpConfig.get("operationType");
				this.dataSourceName = (String) reqOpConfig.get("dataSource");
			} else {
				// operation names of the form <dataSource>_<operationType>
				if (operation != null && operation.indexOf('_') != -1) {
					// The split is at the last underscore, so "order_item_fetch" gives data source
					// "order_item" and type "fetch".
					this.operationType = operation.substring(operation.lastIndexOf('_') + 1);
					this.dataSourceName = operation.substring(0, operation.lastIndexOf('_'));
				}
			}
		}

		if (dataSourceName != null) {

			this.sandboxContext = sandboxContextFromDsName(dataSourceName);
			if (this.sandboxContext != null) {
				this.sandboxDbName = this.sandboxContext.getString("dbName");
				if (this.sandboxDbName == null) {
					throw new RuntimeException("Sandbox assertion must supply a dbName");
				}
				// Everything from the first "_sbx_" onward is removed, so "orders_sbx_abc" becomes
				// "orders".
				dataSourceName = dataSourceName.substring(0, dataSourceName.indexOf("_sbx_"));
			}
		}

		if (!getAppID().equals("builtinApplication")) {
			// default criteria and outputs must be explicitly applied
			// these can come from 1 or more user types

			List qualifiedUserTypes = DataTools.makeList("*");
			try  {
				DataTools.addAll(qualifiedUserTypes, app.userIsOfTypes());
			} catch (Exception e) {
				log.error("Can't look up app users", e);
			}

			// "*" comes first, so constraints and outputs for all users are added before those of
			// the user's own types.
			Iterator i = qualifiedUserTypes.iterator();
			while (i.hasNext()) {
				String userType = (String) i.next();
				addConstraints(app.getConstraintsForUserType(userType, operation));
				addOutputs(app.getOutputsForUserType(userType, operation));
			}
		}

		this.clientSuppliedCriteria = getParameter("criteria");
		// These are shallow copies, so later top-level changes to the request's criteria or values
		// do not alter these snapshots.
		if (clientSuppliedCriteria != null) {
			if (clientSuppliedCriteria instanceof List) {
				clientSuppliedCriteria = new ArrayList((List) clientSuppliedCriteria);
			} else {
				clientSuppliedCriteria = new HashMap((Map) clientSuppliedCriteria);
			}
		}

		this.clientSuppliedValues = getParameter("values");
		if (clientSuppliedValues != null) {
			if (clientSuppliedValues instanceof List) {
				clientSuppliedValues = new ArrayList((List) clientSuppliedValues);
			} else {
				clientSuppliedValues = new HashMap((Map) clientSuppliedValues);
			}
		}

		// explicitly supplied .outputs property is used only if no outputs are set yet
		if (outputs() == null) {
			Object outputs = getParameter("outputs");
			// A String is treated as a comma-separated list, so "a,b" gives [a, b]. Any other type
			// is ignored.
			if (outputs instanceof List) {
				setOutputs((List) outputs);
			} else if (outputs instanceof String) {
				setOutputs(DataTools.commaSeparatedStringToList((String) outputs));
			}
		}

		Object addInexp = getParameter("addInexpensiveFields");
		if (addInexp != null) {
			setAddInexpensiveFields(DataTools.asBoolean(addInexp));
		}

		// prep operationConfig for eventual usage, merging in any relevant .operationConfig settings
		Map opConfig = new HashMap();
		DataTools.mapMerge(serverOpConfig, opConfig);

		if (reqOpConfig != null) {
			// The client may set only these four keys. They are written after the server config,
			// so they replace the server's values for those keys.
			String[] validReqOpConfigProps = new String[]{"dataSource", "repo", "operationType", "textMatchStyle"};
			for (int i = 0; i < validReqOpConfigProps.length; i++) {
				if (reqOpConfig.containsKey(validReqOpConfigProps[i])) {
					opConfig.put(validReqOpConfigProps[i], reqOpConfig.get(validReqOpConfigProps[i]));
				}
			}
		}

		setOperationConfig(opConfig);

		Object sortOrder = getParameter("sortBy");
		// A sortBy sent with the request wins over the one in the operation config.
		if (sortOrder == null) {
			sortOrder = opConfig.get("sortBy");
		}
		setSortBy(sortOrder);

		//################## GroupBy ##########################################
		Object groupByParam = getParameter("groupBy");
		if(groupByParam != null){
			if (groupByParam instanceof String)
				setGroupBy((String)groupByParam);
			else if(groupByParam instanceof List)
				setGroupBy((List)groupByParam);
		}
		//######################################################################

		//################## SummaryFunctions ##################################
		Object summaryFunctionsParam = getParameter("summaryFunctions");
		if (summaryFunctionsParam != null && summaryFunctionsParam instanceof Map) {
			setSummaryFunctions(convertMapOfStringToMapOfSummaryFunctionType((Map) summaryFunctionsParam));
		}
		//######################################################################

		//################## Filter Before Grouping ############################
		Object filterBeforeGrouping = getParameter("filterBeforeGrouping");
		// applyCriteriaBeforeAggregation is read only when filterBeforeGrouping is absent. Any
		// text other than "true" (in any case) means false.
		if (filterBeforeGrouping != null)
			setFilterBeforeGrouping(Boolean.parseBoolean(filterBeforeGrouping.toString()));
		else {
			Object applyCriteriaBeforeAggregation = getParameter("applyCriteriaBeforeAggregation");
			if (applyCriteriaBeforeAggregation != null)
				setFilterBeforeGrouping(Boolean.parseBoolean(applyCriteriaBeforeAggregation.toString()));
		}
		//######################################################################

		Object startRow = getParameter("startRow");
		if (startRow != null) {
			// The value's text must be a whole number. Text such as "10.0" makes parseLong throw.
			setStartRow(Long.parseLong(startRow.toString()));
		}
		Object endRow = getParameter("endRow");
		if (endRow != null) {
			setEndRow(Long.parseLong(endRow.toString()));
		}

		// update and remove operations match exactly unless multi-update is allowed
		if ((DataSource.isUpdate(getOperationType()) || DataSource.isRemove(getOperationType()))
				&& !getAllowMultiUpdate()) {
			// This forces getAdvancedCriteria to build case-sensitive Equals criteria, so update
			// and remove match values exactly.
			setTextMatchStyle("exactCase");
		}
	}

	public Map<String, SummaryFunctionType> convertMapOfStringToMapOfSummaryFunctionType(Map<String, String> incomingMap){

		Map<String, SummaryFunctionType> summaryFunctions = new HashMap<String, SummaryFunctionType>();

		if (incomingMap != null) {
			for (Map.Entry<String, String> entry : incomingMap.entrySet()) {
				if (StringUtils.isEmpty(entry.getValue())){
					log.warn("Encountered an empty or null SummaryFunctionType. Ignoring.");
					continue;
				}
				try{
					// convert camel case to the enum constant style, e.g. maxDate -> MAX_DATE
					String enumName = entry.getValue().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
					summaryFunctions.put(entry.getKey(), SummaryFunctionType.valueOf(enumName));
				}catch (IllegalArgumentException e){
					log.warn("Encountered unknown SummaryFunctionType '"+entry.getValue()+"'. Ignoring.");
				}
			}
		}

		return summaryFunctions;
	}

	public DSRequest(Map requestData, RequestContext context, RPCManager rpc) throws Exception {
		ensureRCSActive();
		setRPCManager(rpc);
		setContext(context);

		// The tenant id is written into the caller's map before setRequestData, so it is present
		// when parameters are read.
		if (rpc.hasTenantId()) {
			requestData.put("tenantId", rpc.getTenantId());
		}
		setRequestData(requestData);

		recordTimingData("RPCManager construction", TimingLogType.START, rpc.getConstructedTimestamp());
		recordTimingData("DSRequest construction", TimingLogType.START);

		if (getOperation() == null)
			throw new Exception("operation not specified");
		setClientRequest(true);

		// Uploads must be parsed first. Parsing fills each binary field's filename field, and
		// decodeUploadedStrings skips any field whose filename field is set, so multipart values
		// are not base64-decoded.
		parseUploadedFiles();
		decodeUploadedStrings();

		recordTimingData("DSRequest construction", TimingLogType.END);
	}

	/**
	 * Constructor used to create a DSRequest without a RequestContext.
	 */
	public DSRequest(Map requestData) throws Exception {
		// This constructor does not parse uploads, decode base64 values or mark the request as a
		// client request.
		ensureRCSActive();
		setRequestData(requestData);
	}

	@Deprecated
	public RequestContext getRequestContext() {
		return getContext();
	}

	/**
	 * Parse uploaded files from a multipart request into ISCFileItems and attach them to
	 * the DSRequest via setUploadedFiles()
	 *
	 * @return the request
	 * @throws Exception if the parse fails
	 */
	public DSRequest parseUploadedFiles() throws Exception {
		if (context.request.isMultipart()) {
			// File handling supports only a single value set. With more than one, no files are
			// attached and values are left unchanged.
			if (getValueSets().size() > 1) {
				log.warn("Request including a file upload also specified multiple valueSets.  This is not supported.  The uploaded file will be ignored");
				return this;
			}

			DataSource ds = getDataSource();

			List uploadedFiles = null;
			Map addFields = new HashMap();
			Map values = getValues();
			// With the default of 0, any file of one byte or more exceeds the limit unless the
			// field sets maxFileSize.
			int dftMaxSize = config.getInt("DSRequest.maxUploadFileSize", 0);

			for (Iterator i = values.keySet().iterator(); i.hasNext();) {
				String fieldName = (String) i.next();
				DSField field = ds.getField(fieldName);
				if (field == null)
					continue;
				if (!field.isBinary())
					continue;

				// Determine the names of the uploaded files from the field value
				Object fileFieldValue = values.get(fieldName);
				List<String> filenames = new ArrayList<>();

				if (fileFieldValue instanceof String) {
					filenames.add((String) fileFieldValue);
				} else if (fileFieldValue instanceof Map) {
					filenames.add((String) ((Map) fileFieldValue).get("name"));
				} else if (fileFieldValue instanceof List) {
					for (Object entry : (List) fileFieldValue) {
						if (entry instanceof Map) {
							filenames.add((String) ((Map) entry).get("name"));
						} else if (entry instanceof String) {
							filenames.add((String) entry);
						}
					}
				}

				int maxSize = dftMaxSize;
				if (field.get("maxFileSize") != null) {
					maxSize = ((Long) field.get("maxFileSize")).intValue();
				}

				ISCFileItem file = null;
				List errors = null;

				// Retrieve all files corresponding to this DataSource field
				List<ISCFileItem> files = context.request.getUploadedFiles(fieldName);

				if (files != null) {

					int fileIndex = 0;
					for (Iterator<ISCFileItem> iter = files.iterator(); iter.hasNext();) {
						file = iter.next();

						String filename = null;
						// Client-supplied names are matched to uploaded files by position. A
						// missing or empty name falls back to the uploaded item's own name, and
						// then to "".
						if (fileIndex < filenames.size()) {
							filename = filenames.get(fileIndex);
						}
						if (filename == null || filename.isEmpty()) {
							filename = file.getName();
						}
						if (filename == null)
							filename = "";

						filename = ISCFile.canonicalizePath(filename);

						// The short name is the part after the last "/" of the canonical path, so
						// "dir/sub/a.png" gives "a.png".
						String shortFilename = filename;
						if (shortFilename.indexOf("/") != -1)
							shortFilename = shortFilename.substring(shortFilename.lastIndexOf("/") + 1);

						// An oversized file is not dropped. It is still added to the uploaded
						// files with this error attached, and any errors it already had are kept
						// ahead of the new one.
						if (file.getSize() > maxSize) {
							errors = new ArrayList();
							ErrorReport errorReport = new ErrorReport();
							errors.add(errorReport);
							ErrorMessage errorMessage = new ErrorMessage("Size of '" + file.getName() + "' (" +
									DataTools.formatFileSize(file.getSize()) + ") exceeded maximum allowed file size of " +
									DataTools.formatFileSize(maxSize));
							errorReport.addError(fieldName, errorMessage);

							List prevErrors = file.getErrors();
							if (prevErrors != null)
								errors.addAll(0, prevErrors);
							file.setErrors(errors);
						}

						if (file != null) {

							if (uploadedFiles == null)
								uploadedFiles = new ArrayList();
							uploadedFiles.add(file);

							file.setFileName(filename);
							String filenameField = fieldName + "_filename";
							String filesizeField = fieldName + "_filesize";
							String dateCreatedField = fieldName + "_date_created";
							if (ds != null) {
								filenameField = ds.getFilenameField(fieldName);
								filesizeField = ds.getFilesizeField(fieldName);
								dateCreatedField = ds.getDateCreatedField(fieldName);
							}
							addFields.put(filenameField, shortFilename);
							file.setShortFileName(shortFilename);

							addFields.put(filesizeField, file.getSize());
							// The creation date is the time this request is processed, not a date
							// taken from the upload.
							addFields.put(dateCreatedField, getCurrentDate());
						}
						fileIndex++;
					}
				} else {
					log.warn("We found a filename in the values for DataSource '" + ds.getName() +
							"', field '" + fieldName + "', but the expected corresponding binary content in the request body was missing.  Maybe a Filter or a framework like Struts has removed it?");
				}
			}

			setUploadedFiles(uploadedFiles);
			setValues(DataTools.mapMerge(addFields, values));
		}

		// If this is a download request, extract the originating field and file name from the criteria
		Map criteria = getCriteria(false);
		if (criteria != null && criteria.get("download_fieldname") != null) {
			setDownloadFieldName((String) criteria.get("download_fieldname"));
			setDownloadFileName((String) criteria.get("download_filename"));
		}

		return this;
	}

	/**
	 * Determine if incoming string values of binary fields are base64-encoded
	 * and decode them if so.
	 *
	 * @throws Exception propagated
	 */
	protected void decodeUploadedStrings() throws Exception {

		if (getDataSource() == null)
			return;
		for (int k = 0; k < getValueSets().size(); k++) {
			Map values = (Map) getValueSets().get(k);
			if (values == null || values.keySet() == null)
				continue;
			for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
				String fieldName = (String) i.next();
				DSField field = getDataSource().getField(fieldName);
				if (field == null)
					continue;
				Object value = values.get(fieldName);

				// Decoding happens only for a binary field whose value passes looksLikeBase64 and
				// which has no filename value. If the decode yields null, the original value is
				// kept.
				if (value != null && field.isBinary() && looksLikeBase64(value.toString())
						&& values.get(getDataSource().getFilenameField(fieldName)) == null) { // contains possible b64 binary values
					InputStream stream = DataTools.base64Decode(value.toString());
					if (stream != null) {
						values.put(fieldName, stream);
					}
				}
			}
		}
	}

	/**
	 * Check to see whether a string "looks like" base64-encoded data, so that it can be decoded.
	 * Base64-encoded data is encoded with an alphabet consisting of the characters A-Z, a-z, 0-9, '+' and '/'.
	 * The '=' character is allowed for padding.
	 * <p>
	 * Also check to see if the string starts with "C:\fakepath\"  This can be found in File objects when queried
	 * from an HTML INPUT element of type="file".
	 *
	 * @param value the value to check
	 * @return true if there is an indication of base64, otherwise false
	 */
	protected boolean looksLikeBase64(String value) {
		if (value == null)
			return false;

		// if the first characters are "C:\fakepath\" then we know this is not base64
		if (value.startsWith("C:\\fakepath\\")) {
			return false;
		}

		// Only the character set is checked, not the length or the position of the padding. Any
		// plain alphanumeric word such as "abc" passes, and an empty string returns true.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
					c >= '0' && c <= '9' ||
					c == '+' || c == '/' || c == '=')) {
				return false;
			}
		}

		return true;
	}


	private String operationType = null;

	public String getOperationType() { return operationType; }

	public DSRequest setOperationType(String operationType) {
		this.operationType = operationType;
		return this;
	}

	public String getOperationSource() {
		return (String) getParameter("operationSource");
	}

	public String getOperation() {
		return (String) getParameter("operation");
	}

	public String getOperationId() {
		return getOperation();
	}

	/**
	 * Only the "operation" parameter changes. The operationType and data source name derived by
	 * setRequestData are not recomputed.
	 */
	public DSRequest setOperationId(String operationId) {
		setParameter("operation", operationId);
		return this;
	}

	public String getComponentId() {
		return (String) getParameter("componentId");
	}

	public DSRequest setComponentId(String componentId) {
		setParameter("componentId", componentId);
		return this;
	}

	private Boolean usePreparedStatements = null;
	public static final String SQL_PARAM_PREFIX = "^{";
	public static final String SQL_PARAM_SUFFIX = "}";
	private Map sqlParams;
	private Map<String, Integer> sqlParamsCounter;
	private LinkedList preparedSQLParams;

	/**
	 * Indicates whether or not to use Prepared Statements in SQL.
	 * <p>
	 * Taken from the {@code sql.usePreparedStatements} config setting, which may be overridden by the
	 * {@code usePreparedStatements} setting of the DataSource and then of the operation binding.
	 *
	 * @return  true if the SQL is going to run with parameters bound by Prepared Statements.
	 */
	public boolean usePreparedStatements() {
		// The result is computed once and cached. A data source assigned after the first call no
		// longer affects it. Precedence, lowest to highest, is the config setting, then the
		// DataSource, then the operation binding.
		if (usePreparedStatements == null) {
			usePreparedStatements = config.getBoolean("sql.usePreparedStatements", false);

			if (ds != null) {
				usePreparedStatements = DataTools.getBoolean(ds.getConfig(), "usePreparedStatements", usePreparedStatements.booleanValue());
				Map opBinding = ds.getOperationBinding(this);
				if (opBinding != null) {
					usePreparedStatements = DataTools.getBoolean(opBinding, "usePreparedStatements", usePreparedStatements.booleanValue());
				}
			}
		}
		return usePreparedStatements;
	}

	/**
	 * Same as {@link #prepareSQLParam(String, Object, String)} with the value used as its own string form.
	 *
	 * @return the parameter placeholder, or the value itself if prepared statements are not used
	 */
	public String prepareSQLParam(String fieldName, String value) {
		return prepareSQLParam(fieldName, value, value);
	}

	/**
	 * If {@link #usePreparedStatements()} returns <code>false</code>, returns <var>stringValue</var>.
	 * Otherwise registers <var>value</var> in {@link #getSQLParams()} under a key derived from
	 * <var>fieldName</var> (made unique if the name is already used for a different value) and returns
	 * the placeholder <code>^{<var>key</var>}</code>.
	 * In union mode the parameter is registered on the parent request.
	 *
	 * @param fieldName the field the value belongs to
	 * @param value the parameter value
	 * @param stringValue the value as SQL text, used when prepared statements are off
	 * @return the placeholder or <var>stringValue</var>
	 */
	public String prepareSQLParam(String fieldName, Object value, String stringValue) {
		// In union mode every sub-request registers its parameters on the same top-level request,
		// so all placeholders resolve against one map.
		DSRequest unionParentRequest = getParentRequestForSQLParams();
		if (unionParentRequest != null) {
			return unionParentRequest.prepareSQLParam(fieldName, value, stringValue);
		}
		if (usePreparedStatements()) {
			String key = fieldName;

			if (sqlParams == null) {
				sqlParams = new HashMap();
			}

			// The same field with an equal value reuses its key. A different value gets a numbered
			// key. For example, "id"=5 gives ^{id}, then "id"=7 gives ^{id_1}, then "id"=9 gives
			// ^{id_2}. A later "id"=7 compares only against the value under "id", so it gets
			// ^{id_3}.
			if (sqlParams.containsKey(key) && !DataTools.equals(sqlParams.get(key), value)) {
				// Generate unique key
				if (sqlParamsCounter == null) {
					sqlParamsCounter = new HashMap();
				}

				int counter = (sqlParamsCounter.containsKey(key)? sqlParamsCounter.get(key):0) + 1;
				sqlParamsCounter.put(key, counter);
				key = key + "_" + counter;
			}

			sqlParams.put(key, value);
			return SQL_PARAM_PREFIX + key + SQL_PARAM_SUFFIX;
		} else {
			return stringValue;
		}
	}

	/**
	 * Returns the Prepared Statement parameters registered on this request. See {@link #prepareSQLParam(String, Object, String)} and
	 * {@link #usePreparedStatements()} for more information.
	 *
	 * @return The Prepared Statement parameters of this request, by key.
	 */
	public Map getSQLParams() {
		return sqlParams;
	}

	/**
	 * Walks up the unionParentRequest chain to the topmost request. Returns null unless unionMode
	 * is TRUE and a parent is present.
	 */
	public DSRequest getParentRequestForSQLParams() {
		// In union mode, SQL params are registered on the topmost parent request.
		boolean unionMode = Boolean.TRUE.equals(getAttribute("unionMode"));
		DSRequest unionParentRequest = (DSRequest) getAttribute("unionParentRequest");
		if (unionMode && unionParentRequest != null) {
			DSRequest req = unionParentRequest.getParentRequestForSQLParams();
			return req != null? req : unionParentRequest;
		}

		return null;
	}

	/**
	 * Translates the placeholders <code>^{<var>variableName</var>}</code> in an SQL expression
	 * into standard SQL prepared statement's parameters, that is, into the character
	 * <code>'?'</code>, collecting the matching values in {@link #getPreparedSQLParams()}.
	 *
	 * @param sql The SQL statement containing Prepared Statement placeholders.
	 * @return The prepared SQLStatement
	 */
	public String prepareSQLStmt(String sql) {
		DSRequest unionParentRequest = getParentRequestForSQLParams();
		if (unionParentRequest != null) {
			return unionParentRequest.prepareSQLStmt(sql);
		}
		if (usePreparedStatements() && sql != null) {
			int start = 0;
			int varIndex = sql.indexOf(SQL_PARAM_PREFIX);
			int prefixLength = SQL_PARAM_PREFIX.length();
			int suffixLength = SQL_PARAM_SUFFIX.length();

			if (varIndex < 0)
				return sql; // No variables to parametrize

			// Start a new parameter list unless the current one is empty
			if (preparedSQLParams == null || !preparedSQLParams.isEmpty()) {
				// A fresh list is created instead of clearing the old one, so a list handed out
				// earlier by getPreparedSQLParams is not emptied underneath its holder.
				preparedSQLParams = new LinkedList();
			}

			while (varIndex >= 0) {
				int close = sql.indexOf(SQL_PARAM_SUFFIX, varIndex + prefixLength);

				if (close < 0)
					break;    // Illegal format. Return the SQL and let the DB server report the error

				String var = sql.substring(varIndex+prefixLength, close).trim();
				preparedSQLParams.add(sqlParams.get(var));

				// Substitute the variable by standard SQL parametrization.
				sql = sql.substring(0, varIndex)+"?"+sql.substring(varIndex+var.length()+prefixLength+suffixLength);

				// The "?" now sits at varIndex, so the next search starts just past it and never
				// finds the placeholder it has just replaced.
				start = varIndex + suffixLength; // 1 is the length of "}"
				varIndex = sql.indexOf(SQL_PARAM_PREFIX, start);
			}

			return sql;
		} else {
			return sql;
		}
	}

	/**
	 * Clears the list of Prepared Statement parameters of this request.
	 *
	 */
	public void clearPreparedSQLParams() {
		if (preparedSQLParams != null)
			preparedSQLParams.clear();
	}

	/**
	 * Return the Prepared Statement parameters collected by {@link #prepareSQLStmt(String)}.
	 *
	 * @return The list of Prepared Statement parameters, in placeholder order.
	 */
	public LinkedList getPreparedSQLParams() {
		return preparedSQLParams;
	}

	/**
	 * Returns the criteria of this request as a Map, or the values if this is an add operation.
	 *
	 * @see #getRawCriteria
	 * @return a criteria Map for the request.
	 */
	public Map getCriteria() {
		return getCriteria(true);
	}

	/**
	 * Returns the raw criteria of this request in Map form.
	 *
	 * @param returnValuesForAdd When true, this method will return the {@code values}
	 *                           if this is an add operation
	 * @return a Map form of the criteria for the request.
	 */
	public Map getCriteria(boolean returnValuesForAdd) {
		return getCriteria(returnValuesForAdd, getRawCriteria());
	}

	/**
	 * Transform the provided raw criteria into Map form.
	 * <p>
	 * Note that if handed multiple criteria this will only return the first of them.
	 *
	 * @param returnValuesForAdd if set to true, and this is an add request, the values are
	 *                           returned instead of the criteria.
	 * @param criteria           the criteria to return in Map form.
	 * @return the Map form of the criteria, null for an empty list
	 */
	public Map getCriteria(boolean returnValuesForAdd, Object criteria) {
		if (returnValuesForAdd && DataSource.isAdd(getOperationType())) {
			return getValues();
		} else if (criteria instanceof List) {
			List l = (List) criteria;
			// An empty list yields null, while any non-List, non-Map criteria, including null,
			// yield a new empty map.
			if (l.size() == 0) return null;
			if (l.size() == 1) return (Map) l.get(0);
			log.warning("getCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
			return (Map) l.get(0);
		} else if (criteria instanceof Map) {
			return (Map) criteria;
		} else {
			return new HashMap();
		}
	}

	/**
	 * Returns the AdvancedCriteria for a DSRequest, and normalizes "simple" criteria into
	 * AdvancedCriteria if necessary in accordance with the textMatchStyle for the operation
	 *
	 * @return AdvancedCriteria for a request
	 */
	public AdvancedCriteria getAdvancedCriteria() {
		return getAdvancedCriteria(getRawCriteria());
	}

	/**
	 * @param criteria a raw criteria object, in Collections or AdvancedCriteria format
	 * @return AdvancedCriteria interpreted using the current textMatchStyle
	 * @see #getAdvancedCriteria
	 */
	public AdvancedCriteria getAdvancedCriteria(Object criteria) {
		String textMatchStyle = getTextMatchStyle();
		String operator = DefaultOperators.IEquals.getID();
		// A null or unrecognized style keeps the case-insensitive IEquals. Only "exactCase" gives
		// case-sensitive Equals.
		if (textMatchStyle != null) {
			if (textMatchStyle.equals("startsWith")) operator = DefaultOperators.IStartsWith.getID();
			else if (textMatchStyle.equals("substring")) operator = DefaultOperators.IContains.getID();
			else if (textMatchStyle.equals("exactCase")) operator = DefaultOperators.Equals.getID();
		}
		return AdvancedCriteria.fromCollections(criteria, operator, this);
	}

	public boolean getIsAdvancedCriteria() {
		Object criteria = getRawCriteria();
		return getIsAdvancedCriteria(criteria);
	}

	public boolean getIsAdvancedCriteria(Object criteria) {
		List l = null;
		if (criteria instanceof List) {
			l = (List) criteria;
		} else if (criteria instanceof Collection) {
			// Non-List collections are copied into a list so they can be indexed.
			l = new ArrayList((Collection) criteria);
		}
		// a failure to look up the data source is ignored
		DataSource ds = null;
		try {
			ds = getDataSource();
		} catch (java.lang.Exception e) {
		}

		if (l != null) {
			if (l.size() == 1) {
				Map critData = (Map) l.get(0);
				return AdvancedCriteria.isAdvancedCriteria(critData, ds);
			} else {
				// multiple criteria are not treated as advanced criteria
				return false;
			}
		} else if (criteria instanceof Map) {
			Map critData = (Map) criteria;
			return AdvancedCriteria.isAdvancedCriteria(critData, ds);
		}
		return false;
	}

	public DSRequest setAdvancedCriteria(AdvancedCriteria advancedCriteria) {

		Map acMap = advancedCriteria.getCriteriaAsMap();
		this.requestData.put("criteria", acMap);
		// The working copy is refreshed only once it exists. It is deep-cloned so later edits to
		// it leave the raw criteria unchanged.
		if (workingCriteria != null) {
			try {
				workingCriteria = DataTools.deepClone(acMap);
			} catch (Exception e) {
				log.warn("Failed to deep-clone AdvancedCriteria map for workingCriteria; " +
						"rawCriteria and workingCriteria will share the same reference: " + e);

				workingCriteria = acMap;
			}
		}
		rebuildFieldDataIfNeeded();
		return this;
	}

	private Object workingCriteria;

	private Map requestData;
	private AppBase app;

	Object clientSuppliedValues;
	Object clientSuppliedCriteria;

	DataTypeMap sandboxContext = null; // set when the data source name carries a sandbox suffix

	String sandboxDbName = null;

	List uploadedFiles;
	private Map<String, SummaryFunctionType> summaryFunctions = null;

	private String dataSourceName;

	DataSource ds;

	private List outputs = null;
}
