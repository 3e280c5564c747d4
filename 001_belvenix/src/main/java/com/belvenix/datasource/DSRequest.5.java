package com.belvenix.datasource;

import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.Evaluator;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * A single data-source operation. It implements Callable so it can be handed to an executor, where
 * call() simply runs execute(). Most request state lives in the requestData map, which several
 * accessors assume is non-null.
 */
public class DSRequest extends BaseRequest<DSRequest,DSResponse> implements Committable, Callable<DSResponse> {

    private Map requestData;

    private static Logger log = new Logger(DSRequest.class.getName());

    // when true, execute() skips the DMI preparation and invocation steps
    private boolean beenThroughDMI = false;

    private boolean criteriaIsNormalized = false;

    private volatile DataSourceResourceCaptureScope rcs;
    private boolean useIsolatedRCS = false;

    DataTypeMap sandboxContext = null;
    boolean assertedSandbox = false;
    Object dbSandboxToRestore = null;
    String sandboxDbName = null;

    private Object workingCriteria;

    private boolean separatedSubqueriesResolved = false;

    private String dataSourceName;
    DataSource ds;
    private Map<String, Map> queryFields;

    private Object constraints = null;

    private List outputs = null;

    protected String securityFailureMessage;

    private boolean queryFieldsCollected = false;

    public enum TimingLogType {
        START,
        END,
        NORMAL
    }

    /**
     * This applies only when no text match style is set yet. The DataSource's
     * defaultTextMatchStyle wins over the global config default.
     */
    private void applyDefaultTextMatchStyle(DataSource ds) {
        if (getTextMatchStyle() == null) {
            if (ds != null && ds.getConfig().get("defaultTextMatchStyle") != null) {
                setTextMatchStyle((String)ds.getConfig().get("defaultTextMatchStyle"));
            } else if (config.get("global.default.textMatchStyle") != null) {
                setTextMatchStyle(config.getString("global.default.textMatchStyle"));
            }
        }
    }

    /**
     * Set RPCManager for DSRequest.
     *
     * @param rpcManager the new RPCManager for this DSRequest
     */
    @Override
    public void setRPCManager(RPCManager rpcManager) {
        super.setRPCManager(rpcManager);
        // setTenantId throws when there is no data map, so the tenant ID is copied only when
        // requestData exists and the manager actually carries one.
        if (requestData != null && rpcManager != null && rpcManager.hasTenantId()) {
            setTenantId(rpcManager.getTenantId());
        }
    }

	/**
	 * Initializes using the provided `ValidationContext`.
	 */
	private void initFromValidationContext(ValidationContext vc) {
        if (vc == null) {
            return;
        }
        // First, initialize from the validation context's RPCManager (which may be null).
        RPCManager rpcManager = vc.getRPCManager();
        // Then, if the context has a DSRequest, inherit the tenant id and RPCManager from that request.
        // This may override what we just set, but that's OK.
        DSRequest contextReq = vc.getDSRequest();
        // The context's own DSRequest takes precedence: its tenant ID and RPCManager replace the
        // ones taken from the validation context.
        if (contextReq != null) {
            setTenantId(contextReq.getTenantId());
            rpcManager = contextReq.getRPCManager();
        }
        setRPCManager(rpcManager);
    }

    /**
     * Returns this DSRequest's tenant ID; see {@link RPCManager#getTenantId()}.
     * @return the tenant ID, if one is set
     */
    public String getTenantId() {
        // Requires requestData to be non-null. A null result means no tenant is set.
        return (String) requestData.get("tenantId");
    }

    /**
     * Returns whether this DSRequest has a tenant ID for multi-tenancy; see {@link RPCManager#hasTenantId()}.
     * @return whether a tenant ID is set on this DSRequest
     */
    public boolean hasTenantId() {
        return getTenantId() != null;
    }

    /**
     * Clears any tenant ID that has been set on this request. Returns {@code false} if there was no tenant ID to clear.
     */
    public boolean clearTenantId() {
        if (!hasTenantId()) {
            return false;
        }
        // includeFrom processing stashes state in the request, so clear it out along with the tenant ID
        removeAttribute("_includeFromsAlreadySeen");
        // The flag removed above is cleared together with the tenant ID, so the next includeFrom
        // pass starts fresh for the new tenant.
        requestData.remove("tenantId");
        return true;
    }

    // we only want to warn about reloading a DataSource for a new tenant ID once per application run
    private static final AtomicBoolean warnedOfDataSourceReload = new AtomicBoolean(false);

    private static String getReloadDataSourceMessage(String baseName) {
        return "A DataSource was already loaded for this DSRequest (e.g. during construction)."
                + "  Setting a new tenant ID now forcse the DataSource to be reloaded, and the base name '"
                + baseName + "' to be recached."
                + "  To avoid, either pass an RPCManager with the authenticated tenant ID to the DSRequet constructor"
                + " (if you're not now), or make sure this DataSource cannot be loaded as a non-multi-tenant"
                + " DataSource.";
    }

    /**
     * Applies a tenant ID to this DSRequest. See {@link RPCManager#getTenantId()}.
     * <p>
     * Note that this method throws {@link IllegalStateException} if the request has no data map.
     * @param tenantId the tenant ID
     */
    public DSRequest setTenantId(String tenantId) {
        if (requestData == null) {
            throw new IllegalStateException("request has no data map - can't set tenant ID");
        }

        // put() returns the previous tenant ID, so a change can be detected in the same step,
        // including null to value and value to null.
        Object lastTenantId = requestData.put("tenantId", tenantId);

        // Check if we need to drop the cached DataSource instance, if a datasource has already been fetched.
        if (ds != null &&
                (tenantId != null ? !tenantId.equals(lastTenantId) : lastTenantId != null)) {
            // Only a DataSource fetched before the tenant changed needs dropping. Setting the same
            // ID again, or setting one before any DataSource is loaded, keeps the cached instance.
            String baseName = ds.getBaseName();
            // drop the Datasource
            uncacheDataSourceInstance(baseName);
            // The name is reset before the base name is set again, so the request no longer refers
            // to the instance loaded under the old tenant ID.
            dataSourceName = null;
            setDataSourceName(baseName);
            String message = getReloadDataSourceMessage(baseName);
            // warn (once) per application run
            if (warnedOfDataSourceReload.compareAndSet(false, true)) {
                log.warn(message);
            } else {
                log.debug(message);
            }
        }

        return this;
    }

    public String getValidationMode() {
        return (String) requestData.get("validationMode");
    }

    public DSRequest setValidationMode(String validationMode) {
        requestData.put("validationMode", validationMode);
        return this;
    }

    public boolean getPendingAddFlag() {
        return DataTools.getBoolean(requestData, "pendingAdd", false);
    }

    public DSRequest setPendingAddFlag(boolean pendingAdd) {
        requestData.put("pendingAdd", pendingAdd);
        return this;
    }

    /**
     * Runs validation on this DSRequest and returns the first error report, or null if there are no errors.
     */
    public ErrorReport validate() throws Exception {
        List l = DataSource.validateDSRequest(getDataSource(), this);
        // Only the first report in the list is returned. A null list means validation found
        // nothing.
        if (l != null) return (ErrorReport) l.get(0);
        return null;
    }

    public Boolean getGenerateRelatedUpdates() {
        // if the generateRelatedUpdates parameter has been explicitly set, we'll accept that; otherwise, we
        // return null, so higher layers can apply their own rules.
        Object generateRelatedUpdates = getParameter("generateRelatedUpdates");

        // Null means "not set" and is passed through, so callers can tell an explicit false from
        // an absent value.
        if (generateRelatedUpdates == null) return null;
        else return DataTools.asBoolean(generateRelatedUpdates);
    }

    public void setGenerateRelatedUpdates(Boolean generateRelatedUpdates) {
        setParameter("generateRelatedUpdates", generateRelatedUpdates);
    }

    public void convertRelativeDates() {
        if (AdvancedCriteria.isAdvancedCriteria(getCriteria())) {
            // Advanced criteria are parsed into a Criterion tree, converted, and wrapped again.
            // Simple criteria are converted as a map.
            Criterion criterion = Evaluator.parseAdvancedCriteria(getCriteria()).asCriterion();
            setCriteria(new AdvancedCriteria(DataSource.convertRelativeDates(criterion)));
        } else {
            setCriteria(DataSource.convertRelativeDates(getCriteria(),this));
        }
        if (workingCriteria != null) {
            Map wc = getWorkingCriteriaMap();
            if (AdvancedCriteria.isAdvancedCriteria(wc)) {
                Criterion wcCriterion = Evaluator.parseAdvancedCriteria(wc).asCriterion();
                Map converted = new AdvancedCriteria(DataSource.convertRelativeDates(wcCriterion)).getCriteriaAsMap();
                // The rebuilt map does not carry the normalized marker, so it is copied across.
                // Otherwise normalization would run again on already-normalized criteria.
                if (Boolean.TRUE.equals(wc.get(getNormalizedFlagKey()))) {
                    converted.put(getNormalizedFlagKey(), true);
                }

                setWorkingCriteria(converted);
            } else {
                setWorkingCriteria(DataSource.convertRelativeDates(wc, this));
            }
        }

    }

    boolean requestStarted = false;

    public boolean getRequestStarted() {
        return requestStarted;
    }

    public DSRequest setRequestStarted(boolean newValue) {
        requestStarted = newValue;
        return this;
    }

    @Override
    public DSResponse call() throws Exception {
        return execute();
    }

    protected void assertSandbox() throws Exception {
        log.info("Asserting sandboxContext: " + DataTools.prettyPrint(sandboxContext));
        dbSandboxToRestore = Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox", "getRequestSandbox", new Object[] { sandboxDbName });
        Reflection.invokeStaticMethod("com.belvenix.site.SandboxFilter", "assertSandboxForContext", new Object[] { context, sandboxContext });
    }

    public static int maxValuesMesssageLength = 1000;

    private boolean logResponseData = true;

    public boolean shouldLogResponseData() {
        return logResponseData;
    }

    public void setLogResponseData(boolean newValue) {
        logResponseData = newValue;
    }

    @Override
    public DSResponse execute() throws Exception {
        // The resource capture scope must be active before any step that may acquire resources.
        // The finally block stops it or yields it.
        ensureRCSActive();
        String opType = getOperationType();
        // File-source operations and their subrequests log at debug instead of info, and their
        // values are never truncated.
        boolean logAtDebug = DataSource.isFileSource(opType) || DataSource.isFileSourceSubrequest(opType, getOperationId());
        if (logAtDebug ? log.isDebugEnabled() : log.isInfoEnabled()) {
            // print out something nicer than the default toString for complex objects like maps
            List values = getValueSets();
            JSTranslater jsTrans = JSTranslater.instance().enablePrettyPrinting(true).
                    collapseSmallContainers(true);
            String valuesString = "";
            // Fetch and remove requests never log values. A single value set is printed in full,
            // and several are summarised as a count, for example "values: 3 valueSets".
            if (values != null && !DataSource.isFetch(opType) && !DataSource.isRemove(opType)) {
                if (values.size() == 1) {
                    valuesString = "\nvalues: " + jsTrans.toJS(values.get(0));
                } else {
                    valuesString = "\nvalues: " + values.size() + " valueSets";
                }
            }

            String componentId = getComponentId();
            String message = "Executing " + (componentId != null ? componentId + "->" : "") +
                        getDataSourceName() + "." + getOperationType();

            // if this operation is bound, append the server-side operation ID
            if (getDataSource() != null) {
                Map operationBinding = getDataSource().getOperationBinding(opType, getOperationId());
                if (operationBinding != null) {
                    String operationId = (String) operationBinding.get("operationId");
                    if (operationId != null) message += "[" + operationId + "]";
                }
            }

            if (DataSource.isFetch(opType)) {
                message += " rows: " + getStartRow() + "->" + getEndRow();
            }

            // truncate long values unless logging at debug level
            if (!logAtDebug && valuesString.length() > maxValuesMesssageLength) {
                valuesString = valuesString.substring(0, maxValuesMesssageLength);
                valuesString += "... [set log category to DEBUG to see full object]";
            }
            message += " with" +
                (constraints() != null ? "\nconstraints: " + constraints() : "") +
                (outputs() != null ? "\noutputs: " + outputs() : "") +
                (getRawCriteria() != null ? "\ncriteria: " + jsTrans.toJS(getRawCriteria()) : "") +
                (getSortByFields().size() > 0 ? "\nsortBy: " + getSortByFields() : "") +
                valuesString;
            if (logAtDebug) {
                log.debug(message);
            } else {
                log.info(message);
            }
        }
        DSTransaction dsTransaction = getDsTransaction();
        if (dsTransaction != null) {
            // The request is registered before the skip check, so a skipped request still appears
            // in the transaction together with its response.
            dsTransaction.registerRequest(this);
            if (dsTransaction.isSkipRemainingQueue()) {
                log.debug("DSTransaction.skipRemainingQueue is " +
                          "true so we're returning a DSResponse with status " +
                          "PROCESSING_SKIPPED.");
                DSResponse dsResponse = new DSResponse();
                // Status 4 is the PROCESSING_SKIPPED status named in the log line. The request
                // returns without normalizing criteria or running any checks.
                dsResponse.setStatus(4);
                dsTransaction.registerResponse(this, dsResponse);
                freeResources();
                return dsResponse;
            }
        }

        DSResponse dsResponse = null;

        // save per-execution state so it can be restored when execute() completes

        Object savedWorkingCriteria = workingCriteria;
        boolean savedCriteriaIsNormalized = criteriaIsNormalized;
        Map<String, Map> savedQueryFields = queryFields;
        boolean savedQueryFieldsCollected = queryFieldsCollected;
        boolean savedSeparatedSubqueriesResolved = separatedSubqueriesResolved;

        // Derived criteria and query-field state start empty for every execute() call. The finally
        // block restores the saved values, so a re-executed request behaves the same each time.
        workingCriteria = null;
        criteriaIsNormalized = false;
        queryFields = null;
        queryFieldsCollected = false;
        separatedSubqueriesResolved = false;

        Map savedRawCriteriaForRestore = null;
        // A deep clone is taken because processing may change the criteria map in place. If
        // cloning fails, execution continues and the criteria are simply not restored.
        if (isRestoreCriteriaAtCompletion()) {
            Object rawCrit = getRawCriteria();
            if (rawCrit instanceof Map) {
                try {
                    savedRawCriteriaForRestore = (Map) DataTools.deepClone(rawCrit);
                } catch (Exception e) {
                    log.warn("restoreCriteriaAtCompletion: failed to clone rawCriteria; "
                            + "criteria will not be restored after execute(): " + e);
                }
            }
        }

        try {
            try {
                recordTimingData("DSRequest processing", TimingLogType.START);

                normalizeCriteria();

                if (getDataSource() != null) {
                    getDataSource().dsRequestStarted(this);
                }

                // The sandbox is asserted only when a sandbox context is present and has not
                // already been asserted. The finally block undoes it using sandboxDbName.
                if (sandboxContext != null && !assertedSandbox) {
                    assertSandbox();
                }

                buildFieldData(false);

                //>Security
                boolean skipSecurityCheck = false;
                // A cache-sync request skips declarative security only when its operationId
                // matches the operationId of the resolved operation binding. Any other cache-sync
                // request is checked normally.
                if (isCacheSyncRequest()) {
                    String cacheSyncOp = getOperationId();
                    if (cacheSyncOp != null && getDataSource() != null) {
                        Map operationBinding = getDataSource().getOperationBinding(
                                                getOperationType(), getOperationId());
                        if (operationBinding != null
                            && cacheSyncOp.equals(operationBinding.get("operationId")))
                        {
                            skipSecurityCheck = true;
                        }
                    }
                }
                if (!skipSecurityCheck) {
                    recordTimingData("Declarative security checks", TimingLogType.START);
                    if (!passesSecurityChecks()) {
                        throw new SecurityException(securityFailureMessage);
                    }
                    recordTimingData("Declarative security checks", TimingLogType.END);
                }
                //<Security
                //>Check for file upload conditions that fail immediately
                if (getUploadedFiles() != null) {
                    recordTimingData("Uploaded files processing", TimingLogType.START);
                    // An unset config value gives a default limit of 0. A field's own maxFileSize
                    // overrides it.
                    long dftMaxSize = config.getDataSizeNumBytes("DSRequest.maxUploadFileSize",
                                                                    0L);
                    Iterator i = getUploadedFiles().iterator();
                    while (i.hasNext()) {
                        ISCFileItem file = (ISCFileItem) i.next();
                        List errors = file.getErrors();
                        // Every file with errors builds a fresh response, so the last such file
                        // supplies the reported names and sizes. The request returns after the
                        // loop rather than at the first error.
                        if (errors != null && getDataSource() != null) {
                            dsResponse = new DSResponse(getDataSource());
                            DSField field = ds.getField(file.getFieldName());
                            long maxSize = dftMaxSize;
                            if (field.get("maxFileSize") != null) {
                                maxSize = field.getDataSizeNumBytes("maxFileSize");
                            }
                            dsResponse.setParameter("maxFileSize",DataTools.formatFileSize(maxSize));
                            dsResponse.setParameter("uploadedFileName", file.getShortFileName());
                            dsResponse.setParameter("uploadedFileSize", DataTools.formatFileSize(file.getSize()));

                            dsResponse.setStatus(-11);
                            // Status -11 is sent together with a request to close the connection.
                            dsResponse.requestConnectionClose();
                        }
                    }
                    recordTimingData("Uploaded files processing", TimingLogType.END);
                    if (dsResponse != null) return dsResponse;
                }

                //>Set default batch size for unbounded fetches
                if (getEndRow() == -1 && DataSource.isFetch(getOperationType())) {
                    Integer defaultFetchBatchSize = config.getInteger("sql.defaultFetchBatchSize");
                    if (defaultFetchBatchSize != null) {
                        _setBatchSize(defaultFetchBatchSize);
                    }
                }
                //<Set default batch size.
                //>Set cache-sync batching.
                if (isCacheSyncRequest() && !isConcatFetchRequest()) {
                    Integer cacheSyncBatchSize = config.getInteger("sql.cacheSyncBatchSize");
                    // unset or zero means no batch size is applied
                    if (cacheSyncBatchSize != null && cacheSyncBatchSize != 0) {
                        _setBatchSize(cacheSyncBatchSize);
                    }
                }
                //<Set cache-sync batching.


                if (getDataSource() != null) {

                    getDataSource().applyTransformRequestScript(this, new HashMap<String, Object>());

                    // filter ops that need certain criteria (i.e. to filter by id)
                    DataTypeMap binding = getDataSource().getOperationBinding(this);
                    // requiredCriterion is a comma-separated field list. Each field must appear as
                    // a field criterion in the advanced criteria.
                    List<String> required = binding == null ? null : binding.getCommaSeparatedList("requiredCriterion");
                    if (required != null) {
                        ErrorReport er = new ErrorReport();
                        ArrayList<String> missing = new ArrayList<String>();
                        String msg = "Criterion required for field.";
                        for (String criteriaName : required) {
                            if (getAdvancedCriteria() == null || getAdvancedCriteria().getFieldCriterion(criteriaName) == null) {
                                er.addError(criteriaName, new ErrorMessage(msg));
                                String criteriaDisplayName = criteriaName;
                                DSField field = getDataSource().getField(criteriaName);
                                if (field != null) {
                                    String fieldTitle = field.getTitle(getContext().getLocale());
                                    if (fieldTitle != null) {
                                        // Titles are HTML-unescaped because they go into a plain
                                        // message. For example, missing fields with the titles
                                        // "Id" and "Name" give missingCriterion "Id, Name" with
                                        // status -13.
                                        criteriaDisplayName = StringEscapeUtils.unescapeHtml4(fieldTitle);
                                    }
                                }
                                missing.add(criteriaDisplayName);
                            }
                        }
                        if (!missing.isEmpty()) {
                            dsResponse = new DSResponse(getDataSource());
                            dsResponse.setStatus(-13);
                            dsResponse.setProperty("missingCriterion", StringUtils.join(missing, ", "));
                            return dsResponse;
                        }
                    }
                }

                // When the request has already been through DMI, every preparation step and the
                // DMI call are skipped. Execution goes straight to the post-DMI steps.
                if (!beenThroughDMI) {
                    if (dsTransaction != null) {
                        dsTransaction.initiateRequestProcessing();
                    }

                    // Apply any field value expressions before the remaining request preparation
                    applyFieldValueExpressions();

                    // Security: skip field-level checks if the request has already been through them
                    if (!hasBeenThroughFieldLevelSecurity()) {
                        recordTimingData("Field-level declarative security checks", TimingLogType.START);
                        DeclarativeSecurity.performFieldLevelDSRequestChecks(this);
                        recordTimingData("Field-level declarative security checks", TimingLogType.END);
                        recordTimingData("Prepare DSRequest for DMI", TimingLogType.START);
                    }
                    // Illegal values are removed only for update and add. The same operations
                    // later get hashing and audit fields.
                    if ("update".equals(getOperationType()) || "add".equals(getOperationType())) {
                        removeIllegalValues();
                    }

                    if (getDataSource() != null) {
                        getDataSource().trimCriteria(this);
                    }

                    // Give modifiers a chance to alter the request
                    DSTransaction.applyDSRequestModifiers(this);

                    if ("update".equals(getOperationType()) || "add".equals(getOperationType())) {
                        this.hashFieldValues();
                        this.populateModifierAndCreatorFields("add".equals(getOperationType()));

                        // add uploaded files to the values
                        List files = getUploadedFiles();
                        if (files != null) {
                            for (Object f : files) {
                                ISCFileItem file = (ISCFileItem)f;
                                // Uploaded files become input streams in the values, keyed by
                                // field name. This happens after hashing and the first audit-field
                                // pass.
                                getValues().put(file.getFieldName(), file.getInputStream());
                            }
                        }
                    }

                    // Auto-convert relative dates before DMI if so configured
                    if ("preDMI".equalsIgnoreCase(config.getString("datasources.autoConvertRelativeDates"))) {
                        convertRelativeDates();
                    }
                    recordTimingData("Prepare DSRequest for DMI", TimingLogType.END);


                    recordTimingData("DMI", TimingLogType.START);
                    dsResponse = DataSourceDMI.execute(this, getRPCManager(), context);
                    recordTimingData("DMI", TimingLogType.END);
                }

                // Audit fields are filled again because DMI may have replaced or changed the
                // values.
                if ("update".equals(getOperationType()) || "add".equals(getOperationType())) {
                    // post-dmi pass of audit fields
                    this.populateModifierAndCreatorFields("add".equals(getOperationType()));
                }

                // Auto-convert relative dates after DMI if so configured
                String autoConvertRelativeDates = config.getString("datasources.autoConvertRelativeDates", "disabled");
                if ("postDMI".equalsIgnoreCase(autoConvertRelativeDates) || "true".equalsIgnoreCase(autoConvertRelativeDates))
                {
                    convertRelativeDates();
                }

                // If DMI produced no response, the default application path runs the operation.
                if (dsResponse == null) {
                    dsResponse = getApp().execute(this, context);
                }

                if (dsResponse != null) {
                    dsResponse.setCacheSyncContext(this);
                    dsResponse.setDSCacheManager(getDSCacheManager());
                    dsResponse.setOperationType(getOperationType());

                    // default the response's DataSource to this request's DataSource
                    if (dsResponse.getDataSource() == null) {
                        dsResponse.setDataSource(getDataSource());
                    }

                    if (config.getBoolean("devenv", false)) {
                        dsResponse.setParameter("_subQuerySeparation", getParameter("_subQuerySeparation"));
                    }
                }
                // When cache sync is deferred, post-update operations are not run here.
                // Post-cache-sync and post-transform steps run unless cache sync will run and is
                // deferred.
                if (!shouldDeferCacheSync()) {

                    executePostUpdateDataSourceOperations(dsResponse);
                }
                if (!getCacheSyncStrategy().shouldRunCacheSync(this) || !shouldDeferCacheSync()) {
                    executePostCacheSyncTransformations(dsResponse);
                    executePostTransformOperations(dsResponse);
                }

                if (shouldLogResponseData()) dsResponse.logData(logAtDebug);
                return dsResponse;
            } catch (Exception e) {
                // Skip the remaining queue if the DataSource or the operation binding has
                // the skipRemainingQueue flag set.
                DataSource ds = getDataSource();
                // Before the exception is rethrown, a "true" skipRemainingQueue string on either
                // the DataSource config or the operation binding stops the rest of the transaction
                // queue.
                if (dsTransaction != null && ds != null) {
                    Map binding = ds.getOperationBinding(
                        getOperationType(), getOperationId());
                    boolean dsSkipRemainingQueue =
                        "true".equals(ds.getConfig().get("skipRemainingQueue"));
                    boolean bindingSkipRemainingQueue =
                        binding != null
                              && "true".equals(binding.get("skipRemainingQueue"));
                    if (dsSkipRemainingQueue || bindingSkipRemainingQueue) {
                        dsTransaction.skipRemainingQueue();
                    }
                }

                throw e;
            }
        } finally {
            // Restoration happens on every exit path, including early returns and exceptions, so
            // the saved per-execution state is never left replaced.
            workingCriteria = savedWorkingCriteria;
            criteriaIsNormalized = savedCriteriaIsNormalized;
            queryFields = savedQueryFields;
            queryFieldsCollected = savedQueryFieldsCollected;
            separatedSubqueriesResolved = savedSeparatedSubqueriesResolved;
            if (savedRawCriteriaForRestore != null) {
                setRawCriteria(savedRawCriteriaForRestore);
            }

            if (dsResponse!=null) {
                if (dsTransaction!=null) {
                    getDsTransaction().registerResponse(this, dsResponse);
                    // An error-status response is treated like a thrown exception: either
                    // skipRemainingQueue flag stops the rest of the queue.
                    if (dsResponse.statusIsError()) {
                        DataSource ds = getDataSource();
                        if (ds != null) {
                            Map binding = ds.getOperationBinding(
                                getOperationType(), getOperationId());
                            boolean dsSkipRemainingQueue =
                                "true".equals(ds.getConfig().get("skipRemainingQueue"));
                            boolean bindingSkipRemainingQueue =
                                binding != null
                                      && "true".equals(binding.get("skipRemainingQueue"));
                            if (dsSkipRemainingQueue || bindingSkipRemainingQueue) {
                                String message = "DSRequest about to return response "
                                               + "with error status and DataSource or "
                                               + "operationBinding has skipRemainingQueue set. "
                                               + "Calling DSTransaction.skipRemainingQueue()";
                                log.debug(message);
                                dsTransaction.skipRemainingQueue();
                            }
                        }
                    }
                }
            }
            // When freeOnExecute is false, resources stay held until the caller frees them or the
            // RCS handling below does.
            if (getFreeOnExecute()) {
                // after the operation completes, clear up resources we're holding
                log.debug("About to free up resources for request of type " + getOperationType() +
                              " on DataSource " + getDataSourceName());
                freeResources();
            } else {
                log.debug("freeOnExecute is false for request of type " + getOperationType() +
                              " on DataSource " + getDataSourceName() + " - not freeing resources!");
            }
            if (trackTimings()) {
                recordTimingData("DSRequest processing", TimingLogType.END);
                copyTimingDataToResponse(dsResponse);
            }

            // restore whatever database sandbox was active before, or clear it
            if (sandboxDbName != null) {
                if(dbSandboxToRestore != null) {
                    log.info("Restoring sandboxDbName: " + sandboxDbName);
                    Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox", "setRequestSandbox", new Object[] { dbSandboxToRestore });
                } else {
                    log.info("Clearing sandboxDbName: " + sandboxDbName);
                    Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox", "clearRequestSandbox", new Object[] { sandboxDbName });
                }
            }

            // If we should free our RCS when execute() completes, go ahead and stop it.
            if (!getFreeOnExecute()) {
                // An isolated scope that is still running yields to the outer scope to free
                // resources. A shared scope is stopped only when it is not the outermost one,
                // which is left to its owner.
                if (useIsolatedRCS) {
                    if (!rcs.isStopped()) {
                        rcs.yieldToOuter(() -> {
                            freeResources();
                        });
                    }
                } else if (!rcs.isOutermostScope()) {
                    stopRCS();
                }
            } else {
                stopRCS();
            }
        }
    }

}
