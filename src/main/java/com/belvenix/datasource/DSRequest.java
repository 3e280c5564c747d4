package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.OperatorBase;
import com.belvenix.criteria.SimpleCriteria;
import com.belvenix.criteria.SubqueryResolver;
import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.cachesync.CacheSyncStrategy;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.DataExport;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.AtomicFileOutputStream;
import com.belvenix.util.DataTools;
import com.belvenix.util.DefaultValidators;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import com.belvenix.velocity.IOWrapper;
import com.belvenix.velocity.Velocity;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.Message;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A class that represents a "request" to a DataSource.
 * <p>
 * A single data-source operation. It implements Callable so it can be handed to an executor, where
 * call() simply runs execute(). Most request state lives in the requestData map, which several
 * accessors assume is non-null.
 * <p>
 * Represents the client's DataSource action DSRequest to the server.
 * <p>
 * A request against a DataSource. Commit and rollback always go to that DataSource, and resources
 * are freed in two phases, request and queue, each at most once.
 * <p>
 * Request against a DataSource. The code here builds the IncludeFromDefinitions that pull values
 * from related DataSources for outputs, criteria and sortBy. It also moves fieldQuery / valueQuery
 * nodes out of AdvancedCriteria into queryFields.
 * <p>
 * A DataSource request that can also run as a Callable. Besides its fetch settings, it fills in
 * fields included from related DataSources with extra fetches, and filters results in memory when
 * the query cannot apply all criteria.
 * <p>
 * Implements Callable so a request can be run as a task that returns its DSResponse.
 * <p>
 * A request against a DataSource. Derived settings resolve from the request, then the
 * operationBinding, then the dataSource, then global config.
 * <p>
 * This class is a container for all relevant information for a dataSource request.
 */
public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable,
                                                                             Callable<DSResponse> {
  private String operationType = null;
	// the dataSource bound to this request
	DataSource ds;					// Current DataSource for this request
  FreeResourcesHandler freeResourcesHandler;
  private static Logger log = new Logger(DSRequest.class.getName());
  
  
  public static final String TRANSFORM_REQUEST_ATTRIBUTE_NAME = "transformRequestScript";
  public static final String TRANSFORM_RESPONSE_ATTRIBUTE_NAME = "transformResponseScript";
  public static final String TRANSFORM_RAW_RESPONSE_ATTRIBUTE_NAME = "transformRawResponseScript";
  /**
   * These share the same attribute names as the transform request and response constants above.
   */
  public static final String REQUEST_TEMPLATE_ATTRIBUTE_NAME = "transformRequestScript";
  public static final String RESPONSE_TEMPLATE_ATTRIBUTE_NAME = "transformResponseScript";
  public static final String PAD_WITH_NULLS_STRATEGY = "padWithNulls";
  public static final String DROP_NON_MATCHING_RECORDS_STRATEGY = "dropRecords";
  public static final String DROP_NON_MATCHING_FIELDS_STRATEGY = "dropFields";

  public static final String POST_AGGREGATION_CRITERIA_ATTRIBUTE_NAME = "_postAggregationCriteria";
  public static final String PRE_AGGREGATION_CRITERIA_ATTRIBUTE_NAME = "_preAggregationCriteria";

  public static final String NORMALIZED_FLAG_PROP = "criteria.normalizedFlagKey";

  public static String getNormalizedFlagKey() {
    return Config.getGlobal().getString(NORMALIZED_FLAG_PROP, "__normalized");
  }

    @SuppressWarnings("rawtypes")
    private Map requestData;

  private AppBase app;

  Object clientSuppliedValues;
    /** The criteria supplied by the client for this request.
     * @see #getClientSuppliedCriteria() */
  Object clientSuppliedCriteria;
  private Object originalCriteria;

  public Object getParameter(Object key) { return requestData.get(key); }
  public boolean hasParameter(Object key) { return requestData.containsKey(key); }
  public DSRequest setParameter(Object key,Object value) {
    requestData.put(key,value);
    return this;
  }

  private Map<Object, Map<String, Object>> mergeData;
  private boolean mergeDataApplied = false;

  private FullTextSearchHandler ftsHandler;
    // when true, execute() skips the DMI preparation and invocation steps
  private boolean beenThroughDMI = false;

  public boolean getBeenThroughDMI() { return beenThroughDMI; }
  public DSRequest setBeenThroughDMI(boolean newValue) {
    beenThroughDMI = newValue;
    return this;
  }

    /** Whether the criteria has been normalized, and should be skipped in future attempts to do so */
  private boolean criteriaIsNormalized = false;

  public boolean getCriteriaIsNormalized() { return criteriaIsNormalized; }
  public DSRequest setCriteriaIsNormalized(boolean newValue) {
    criteriaIsNormalized = newValue;
    return this;
  }

  private Boolean restoreCriteriaAtCompletion = null;

  public boolean isRestoreCriteriaAtCompletion() { 
    // An explicit setting wins; otherwise the server config decides, defaulting to false.
    return restoreCriteriaAtCompletion != null ? restoreCriteriaAtCompletion : config.getBoolean("datasources.restoreCriteriaAtCompletion", false);
  }

  public void setRestoreCriteriaAtCompletion(boolean v) {
    restoreCriteriaAtCompletion = v;
  }

  private boolean beenThroughFieldLevelSecurity = false;
  public boolean hasBeenThroughFieldLevelSecurity() { return beenThroughFieldLevelSecurity; }
  public DSRequest setBeenThroughFieldLevelSecurity(boolean newValue) {
    beenThroughFieldLevelSecurity = newValue;
    return this;
  }

  private boolean validated = false;
  private boolean allowAnyRPC = false;

  public boolean getValidated() { return validated; }
  public DSRequest setValidated(boolean newValue) {
    validated = newValue;
    return this;
  }

  /**
   * Clears the cached row and keys so the next getLastRow or getLastPrimaryKeys call recomputes
   * them.
   */
  public void clearCache () {
    lastRow = null;
    lastPrimaryKeys = null;
    lastPrimaryKeysData = null;
  }

  private Object lastRow = null;

  public Object getLastRow() throws Exception {
    return getLastRow(null, true);
  }

  public Object getLastRow(DSResponse resp, boolean qualifyColumnNames) throws Exception {
    // Run cache sync now unless the strategy says it should be deferred
    if (lastRow == null) {
      CacheSyncStrategy strategy = getCacheSyncStrategy();
      if (strategy.shouldRunCacheSync(this) && !shouldDeferCacheSync()) {
        log.debug("Running cache sync eagerly");
        lastRow = strategy.getCacheSyncData(this, resp);
      } else {
        log.debug("Deferring cache sync...");
      }
    }
    return lastRow;
  }

  private Map lastPrimaryKeys = null;

  public void setLastPrimaryKeys(Map primaryKeys) {
    lastPrimaryKeys = primaryKeys;
  }

  /**
   * Returns the primary keys of the last written record, fetching sequence values
   * when the DataSource uses native sequences for an "add".
   */
  public Map getLastPrimaryKeys(DSResponse resp) throws Exception {
    if (lastPrimaryKeys != null) {
      return lastPrimaryKeys;
    }
    DataSource ds = getDataSource();
    ISQLDataSource sqlDs = (ISQLDataSource) ds;
    // Zero affected rows yields an empty map, and it is not cached, so a later call can still
    // compute keys.
    if (resp != null && resp.getAffectedRows() == 0) {
      return new HashMap();
    }

    if (lastPrimaryKeysData == null) {
      throw new Exception(
          "getLastPrimaryKeys() called before valid insert/replace/update operation has been performed");
    }
    Map submittedPrimaryKeys = DataTools.subsetMap(lastPrimaryKeysData,
        ds.getPrimaryKeys());
    // Some primaryKeys may have been submitted, but unspecified (i.e. null). Remove entries with
    // null values so they are useful as a basis for criteria, below.
    Iterator i = submittedPrimaryKeys.keySet().iterator();
    while(i.hasNext()) {
      String keyName = (String)i.next();
      if(submittedPrimaryKeys.get(keyName) == null) i.remove();
    }
    // Primary keys with no submitted value; only those of type "sequence" are kept below. Example:
    // keys [id, code], submitted {code: "A", id: null} leaves {code: "A"} and, if id is a
    // sequence, [id].
    List sequencesNotPresent = DataTools.setDisjunction(ds
        .getPrimaryKeys(), DataTools.keysAsList(submittedPrimaryKeys));
    if (sequencesNotPresent.isEmpty()) {
      lastPrimaryKeys = submittedPrimaryKeys;
    } else {
      Iterator<String> i1 = sequencesNotPresent.iterator();
      while (i1.hasNext()) {
        String fieldName = i1.next();
        DSField field = ds.getField(fieldName);
        if (field != null && field.getType().equals("sequence")) {
          continue;
        } else {
          i1.remove();
        }
      }
      // Sequence values are fetched only for native sequence mode on an "add"; otherwise the
      // submitted keys alone are used, even if sequence keys are absent.
      if ("native".equals(sqlDs.getSequenceModeName()) && "add".equalsIgnoreCase(getOperationType())) {
        lastPrimaryKeys = sqlDs.fetchLastPrimaryKeys(submittedPrimaryKeys, sequencesNotPresent,this);
      } else {
        lastPrimaryKeys = submittedPrimaryKeys;
      }
    }

    log.info("primaryKeys: " + lastPrimaryKeys);

    return lastPrimaryKeys;
  }
  
  /**
   * Adds the passed values to the last primary keys, computing those first if they are not
   * yet known. Values already present are overwritten by the passed ones.
   *
   * @param resp the response of the operation, may be null
   * @param morePKs a Map containing primary key field values
   */
  public void addToLastPrimaryKeys(DSResponse resp, Map morePKs) throws Exception {
    // The map returned by getLastPrimaryKeys becomes the cached one, so the values added here are
    // also seen by later getLastPrimaryKeys calls.
    if (lastPrimaryKeys == null) lastPrimaryKeys = getLastPrimaryKeys(resp);
    lastPrimaryKeys.putAll(morePKs);
  }

  private Map lastPrimaryKeysData = null;

  public void setLastPrimaryKeysData(Map keys) throws Exception {
    DataSource ds = getDataSource();
    // Local copy shadowing the field; the field is set below.
    Map lastPrimaryKeysData;
    // An AdvancedCriteria is not data: traverse it looking for the primary keys and their
    // associated values instead of subsetting it as a record.
    if (AdvancedCriteria.isAdvancedCriteria(keys)) {
      Map pkData = new HashMap();
      _extractPrimaryKeysData(pkData, keys, ds.getPrimaryKeys());
      lastPrimaryKeysData = pkData;
    } else {
      lastPrimaryKeysData = DataTools.subsetMap(keys, ds.getPrimaryKeys());
    }
    // The first call sets the data; later calls only fill keys not already present, so the
    // earliest value for each key wins.
    if (this.lastPrimaryKeysData == null) {
      this.lastPrimaryKeysData = lastPrimaryKeysData;
    } else { // keep the values already held, add only the missing ones
      DataTools.putAllNotPresent(this.lastPrimaryKeysData, lastPrimaryKeysData);
    }
  }

  /**
   * Recursively inspects an AdvancedCriteria Map for nested Maps which have attributes "fieldName" and "value" and
   * for which the fieldName attribute value corresponds to an entry in pkList. The fieldName to value pairs are then
   * put into extractedPKData. It is up to the calling code to initialize extractedPKData.
   * 
   * @param extractedPKData The Map into which discovered values are placed
   * @param criteria The AdvancedCriteria being traversed
   * @param pkList A list of fieldNames which are considered to be primary keys
   */
  private void _extractPrimaryKeysData(Map extractedPKData, Map criteria, List pkList) {
    if (criteria != null && pkList != null && extractedPKData != null) {
      // A nested "criteria" list takes precedence over a fieldName at the same level. Operators
      // are not inspected, so any clause naming a key counts; a later clause for the same key
      // overwrites an earlier one. Example: {operator: "and", criteria: [{fieldName: "id",
      // operator: "equals", value: 5}]} with keys [id] gives {id: 5}.
      if (criteria.containsKey("criteria")) {
        for (Object c : (List) criteria.get("criteria")) {
          _extractPrimaryKeysData(extractedPKData, (Map) c, pkList);
        }
      } else if (criteria.containsKey("fieldName")) {
        String fieldName = (String) criteria.get("fieldName");
        if (pkList.contains(fieldName)) {
          extractedPKData.put(fieldName, criteria.get("value"));
        }
      }
    }
  }

  private Boolean partOfTransaction = null;

  public boolean isPartOfTransaction() { return Boolean.TRUE.equals(partOfTransaction); }

  public boolean isPartOfTransactionKnown() { return partOfTransaction != null; }

  private boolean beenThroughMailProcessing = false;

  private List<DSRequest> subRequests = new ArrayList<>();

  public DSRequest addSubRequest(DSRequest req) {
    subRequests.add(req);
    return this;
  }

  public List getSubRequests() { return subRequests; }


  /**
   * No-op; DataSource instances are cached by the resource capture scope.
   *    @deprecated Use Resource Capture Scopes instead.
   */
  @Deprecated
  public DSRequest cacheDataSourceInstance(String dsName, DataSource ds) {
    if (log.isDebugEnabled()) {
      log.debug("cacheDataSourceInstance() called for '" + dsName + "' - no-op (caching handled by RCS)");
    }
    return this;
  }

  /**
   * No-op; DataSource instances are cached by the resource capture scope.
   *    @deprecated Use Resource Capture Scopes instead.
   */
  @Deprecated
  public DSRequest uncacheDataSourceInstance(String dsName) {
    if (log.isDebugEnabled()) {
      log.debug("uncacheDataSourceInstance() called for '" + dsName + "' - no-op (caching handled by RCS)");
    }
    return this;
  }

  /**
   * Returns the DataSource instance for this DSRequest, or null if it cannot be obtained.
   */
  public DataSource getCachedDataSourceInstance(String dsName) {
    try {
      // Any lookup failure is logged and turned into null, so callers must check the result.
      return DataSourceManager.getDataSource(dsName, this, null, true);
    } catch (Exception e) {
      log.warn("Error getting cached DataSource instance for '" + dsName + "': " + e.getMessage(), e);
      return null;
    }
  }

  /**
   * Always returns an empty Map.
   *    @deprecated Use Resource Capture Scopes instead.
   */
  @Deprecated
  public Map<String, DataSource> getCachedDataSourceInstances() {
    return new HashMap<String, DataSource>();
  }

  private boolean exportObjectCalled = false;
  public boolean getExportObjectCalled() { return exportObjectCalled; }
  public void setExportObjectCalled(boolean value) { exportObjectCalled = value; }

  private boolean sendRegularDSResponse = false;
  public boolean sendRegularDSResponse() { return sendRegularDSResponse; }
  public void setSendRegularDSResponse(boolean value) { sendRegularDSResponse = value; }

  public DSRequest setPartOfTransaction(boolean newValue) {
    partOfTransaction = newValue;
    // Joining a transaction turns off free-on-execute; passing false leaves that setting
    // unchanged.
    if (newValue) setFreeOnExecute(false);
    return this;
  }

  public boolean getUseStrictJSON() {
    // When present, the parameter must be a Boolean; absence means false.
    Object strict = getParameter("useStrictJSON");
    if (strict == null) return false;
    return (Boolean)strict;
  }

  public String getTextMatchStyle() {
    return ((String)getOperationProperty("textMatchStyle"));
  }

  public DSRequest setTextMatchStyle(String textMatchStyle) {
    // A null style is ignored, leaving any existing textMatchStyle unchanged.
    if (textMatchStyle == null) {
      log.warn("setTextMatchStyle called with null value.  " +
          "Abandoning because we do not support setting textMatchStyle to null");
    } else {
      setOperationProperty("textMatchStyle", textMatchStyle);
    }
    return this;
  }

  /**
   * The DSRequest this one was created on behalf of, if any; set for cache sync requests.
   */
  protected DSRequest primaryDSRequest = null;
  public DSRequest getPrimaryDSRequest() { return primaryDSRequest; }

  public DSRequest setPrimaryDSRequest(DSRequest newValue) {
    primaryDSRequest = newValue;
    return this;
  }

  public boolean isCacheSyncRequest() { return primaryDSRequest != null; }

  public boolean isConcatFetchRequest() {
    return Boolean.TRUE.equals(getAttribute("_isConcatFetch"));
  }

  public DSRequest markAsConcatFetchRequest() { return setAttribute("_isConcatFetch", true); }

  @Override public DSTransaction getDsTransaction() {
    DSTransaction dsTran = super.getDsTransaction();
    // A cache sync request without its own transaction uses the one of the request it serves.
    if (dsTran == null && isCacheSyncRequest()) {
      dsTran = primaryDSRequest.getDsTransaction();
    }
    return dsTran;
  }

    /**
     * Once set these flags are never reset here. They are volatile so a cleanup call on any thread
     * sees the latest state.
     */
  private volatile boolean resourcesFreed = false;
  private volatile boolean queueResourcesFreed = false;
  private volatile DataSourceResourceCaptureScope rcs;
  private boolean useIsolatedRCS = false; // true to use a new isolated RCS instead of joining an existing RCS

  // Ensure the DSRequest actually has an open ResourceCaptureScope, replacing a missing or
  // stopped remembered RCS with a newly-started one bound to this request.
  private void ensureRCSActive() {
    // Refuses to replace a scope that is still open but yielded, so resources held from an earlier
    // execution are not orphaned by starting a new scope.
    checkRCSCanBeReused();
    if (rcs == null || rcs.isStopped()) {
      DataSourceResourceCaptureScope newRCS = new DataSourceResourceCaptureScope(useIsolatedRCS);
      // The stop callback holds the request only weakly, so a registered scope does not keep an
      // otherwise unreachable request alive; if it is gone, the callback does nothing.
      WeakReference<DSRequest> requestRef = new WeakReference<>(this);
      boolean started = false;
      try {
        newRCS.startCapturingResources();
        started = true;
        newRCS.registerOwnerStopCallback(() -> {
          DSRequest request = requestRef.get();
          if (request != null) request.cleanupAtOwningRCSStop(newRCS);
        });
      } catch (RuntimeException | Error e) {
        // Only a scope that actually started is stopped again; a failure inside
        // startCapturingResources leaves nothing to undo.
        if (started) {
          try {
            newRCS.stopCapturingResources();
          } catch (Throwable cleanupFailure) {
            // Throwable.addSuppressed rejects self-suppression, so the same throwable raised again
            // during cleanup is not attached to itself.
            if (cleanupFailure != e) e.addSuppressed(cleanupFailure);
          } // try/catch
        }
        throw e;
      } // try/catch
      // The freed flags are reset, and the new scope is adopted, only after start and callback
      // registration both succeed; on failure the previous rcs value is kept.
      resourcesFreed = false;
      queueResourcesFreed = false;
      rcs = newRCS;
    } else if (!rcs.isOwningScopeActive()) {
        throw new IllegalStateException("This DSRequest's ResourceCaptureScope is open, but its owning " +
                                        "scope is not currently active; finish the intervening isolated " +
                                        "request before reusing this request");
    }
  }

  // Frees this request when its owning scope stops it.
  private void cleanupAtOwningRCSStop(DataSourceResourceCaptureScope requestRCS) {
    Throwable failure = null;
    try {
      freeResources();
    } catch (Throwable t) {
      failure = t;
    } try {
      freeQueueResources();
    } catch (Throwable t) {
      failure = addResourceCleanupFailure(failure, t);
    } finally {
      detachDataSourceManagedBy(requestRCS);
      resourcesFreed = true;
      queueResourcesFreed = true;
      freeResourcesHandler = null;
      // Cleared only if the stopped scope is still this request's current one, so a newer scope
      // adopted meanwhile is not dropped.
      if (rcs == requestRCS && requestRCS.isStopped()) rcs = null;
    }
    if (failure != null) rethrowResourceCleanupFailure(failure);
  }

  // Drops the reference to the DataSource if the owning scope of the given RCS manages it.
  private void detachDataSourceManagedBy(DataSourceResourceCaptureScope requestRCS) {
    // Read once so the check and the clearing act on the same DataSource.
    DataSource currentDS = ds;
    if (currentDS != null && requestRCS.owningScopeManages(currentDS)) ds = null;
  }

  private void checkRCSCanBeReused() {
    if (rcs != null && !rcs.isStopped() && rcs.isYielded()) {
      throw new IllegalStateException("This isolated DSRequest still holds resources from an earlier " +
                                      "execution; call freeResources() before reusing it");
    }
  }

  // Validate that this DSRequest's RCS is active for creating a nested child
  // request. A stopped RCS is an error condition, not a state to be repaired.
  void requireActiveRCSForNestedRequest(String operation) {
    checkRCSCanBeReused();
    // Unlike ensureRCSActive, this never starts a replacement scope; any missing, stopped or
    // inactive scope is an error.
    if (rcs != null && !rcs.isStopped() && rcs.isOwningScopeActive()) return;
    throw new IllegalStateException("Cannot " + operation + " because the parent DSRequest does not have " +
                                    "its owning ResourceCaptureScope active on the current thread");
  }

  private void stopRCS() {
    // Nothing to stop when no scope was ever adopted or it was cleared at owner stop.
    if (rcs == null) return;
    rcs.stopCapturingResources();
  }

  public DSRequest(String dataSourceName, String operationType, ValidationContext vc) {
    this();

    initFromValidationContext(vc);

    this.operationType = operationType;
    setDataSourceName(dataSourceName);
  }

  public DSRequest(String dataSourceName, String operationType) {
    this();
    this.operationType = operationType;
    setDataSourceName(dataSourceName);
  }

  public DSRequest(DataSource dataSource, String operationType) {
    this();
    this.operationType = operationType;
    setDataSource(dataSource);
  }

  public DSRequest(String dataSourceName, String operationType, RPCManager rpcManager) {
    this();
    setRPCManager(rpcManager);
    this.operationType = operationType;
    setDataSourceName(dataSourceName);
  }

  public DSRequest(DataSource dataSource, String operationType, RPCManager rpcManager) {
    this();
    setRPCManager(rpcManager);
    this.operationType = operationType;
    setDataSource(dataSource);
  }

  /** Base constructor.
   */
  public DSRequest() {
    // Every request starts with an active resource capture scope, joining an outer one unless
    // isolation was requested.
    setRequestData(new HashMap());
    setAppID("builtinApplication");  // default application
    ensureRCSActive();
  }

  /**
   * @param dataSourceName Name of the datasource
   * @param operationType Name of the operation
   * @param joinOuterRCS
   * {@code true} if this DSRequest should join any existing {@link DataSourceResourceCaptureScope}
   * or {@code false} if it should start its own isolated RCS
   */
  public DSRequest(String dataSourceName, String operationType, boolean joinOuterRCS) {
    // Does not delegate to this(), because useIsolatedRCS must be set before ensureRCSActive
    // creates the scope.
    useIsolatedRCS = !joinOuterRCS;
    setRequestData(new HashMap());
    setAppID("builtinApplication");  // default application
    ensureRCSActive();
    this.operationType = operationType;
    setDataSourceName(dataSourceName);
  }

  public DSRequest(String dataSourceName, String operationType, DSCacheManager dsCacheManager) {
    this();
    setDSCacheManager(dsCacheManager);
    this.operationType = operationType;
    setDataSourceName(dataSourceName);
  }

  public DSRequest(DataSource dataSource, String operationType, DSCacheManager dsCacheManager) {
    this();
    setDSCacheManager(dsCacheManager);
    this.operationType = operationType;
    setDataSource(dataSource);
  }


	DataTypeMap sandboxContext = null; // set when the data source name carries a sandbox suffix
  boolean assertedSandbox = false;
  Object dbSandboxToRestore = null;

  String sandboxDbName = null;


  public static DataTypeMap sandboxContextFromParams(RequestContext requestContext) {
    DataTypeMap sandboxContext = new DataTypeMap();
    Enumeration e = requestContext.request.getParameterNames();
    while (e.hasMoreElements()) {
      String paramName = (String)e.nextElement();
      // Example: parameter "sbx_user" is stored under key "user"; parameters without the prefix
      // are ignored.
      if (paramName.startsWith("sbx_")) {
        String key = paramName.substring("sbx_".length());
        sandboxContext.put(key, requestContext.request.getParameter(paramName));
      }
    }
    // Null, not an empty map, when no sandbox parameters are present.
    return sandboxContext.size() == 0 ? null : sandboxContext;
  }

  public static DataTypeMap sandboxContextFromDsName(String dsName) {
    if (!dsName.contains("_sbx_")) return null;

    DataTypeMap sandboxContext = new DataTypeMap();

    // Example: "orders_sbx_user_bob" splits into ["orders", "_user_bob"], giving key "user" and
    // value "bob". A key cannot contain an underscore, a value can, and each segment must contain
    // an underscore after its key.
    String[] l = dsName.split("_sbx");

    for (int i = 1; i < l.length; i++) {

      String s = l[i].substring(1);  //cut off leading "_"

      int underscoreIndex = s.indexOf("_");

      String key = s.substring(0, underscoreIndex);
      String value = s.substring(underscoreIndex + 1);

      sandboxContext.put(key, value);
    }

    return sandboxContext;
  }

	/**
	 * Kind of timing entry recorded by {@link #recordTimingData(String, TimingLogType)}.
	 */
	/**
	 * START and END are recorded in pairs around each phase of buildFieldData.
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

    /** Copy of the raw criteria used for processing, so that modifications made while processing
     * (security filtering, pre-aggregation criteria, subquery annotations) don't alter the raw
     * criteria. */
	private Object workingCriteria;

    /**
     * The List of FileItems that are part of a multipart request.
     */
	List uploadedFiles;
    // client-requested summary functions.
	private Map<String, SummaryFunctionType> summaryFunctions = null;

	private String dataSourceName;

    private List outputs = null;   // optional output field list

    /** Message describing why the security checks failed. */
    protected String securityFailureMessage;

    /**
     * Consolidated outputs for this DSRequest; null if they were not set.
     */
    /**
     * Output field names the request is limited to; null means no limit. Invalid dynamic entries
     * are removed from it while definitions are built.
     */
    private List consolidatedOutputs;

    /**
     * Whether this request is a subquery.
     */
    private boolean isSubquery = false;


    /**
     * Return the clientSuppliedCriteria.
     * @see #clientSuppliedCriteria */
    public Map getClientSuppliedCriteria () {
        // For add operations the submitted values act as the criteria, so the
        // clientSuppliedCriteria field is not consulted at all.
        if (DataSource.isAdd(getOperationType())) return getValues();
        else {
            Object criteria = clientSuppliedCriteria;
            // A List criteria is reduced to one Map: an empty list gives null, and a list of two
            // or more gives its first element, with a warning.
            if (criteria instanceof List) {
                List l = (List) criteria;
                if (l.size() == 0) return null;
                else if (l.size() == 1) return (Map) l.get(0);
                else {
                    log.warning("getClientSuppliedCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
                    return (Map) l.get(0);
                }
            } else return (Map)criteria;
        }
    }

    /** Gets the raw criteria as a list of criteria sets. */
    public List getCriteriaSets () {
        return DataTools.makeListIfSingle(getRawCriteria());
    }

    /** Sets the criteria.  After calling this, {@link
     * #getCriteria} and {@link #getAdvancedCriteria} will return the new values.
     * @see #getCriteria
     * @see #getAdvancedCriteria */
    public DSRequest setCriteria (Object criteria) {
        if (criteria instanceof AdvancedCriteria) {
            setAdvancedCriteria((AdvancedCriteria)criteria);
        } else {
            requestData.put("criteria", criteria);
            // If the raw criteria changes, an already-derived working criteria is replaced too.
            if (workingCriteria != null) workingCriteria = criteria;
            rebuildFieldDataIfNeeded();
        }
        return this;
    }

    /** A convenience method to replace the criteria with a Map containing a single
     * fieldName/value pair.<br>
     * <br>
     * Updates the raw criteria of the dsRequest.
     */
    public DSRequest setCriteria (String fieldName, Object value)
    {
        Map map = new HashMap();
        map.put( fieldName, value );
        requestData.put( "criteria", map );
        rebuildFieldDataIfNeeded();

        return this;
    }

    /**
     * Get the raw criteria, as passed in by the client or "as-submitted".
     * Will be a Map for a single criteria-block, or a List containing zero or more Maps for
     * multiple criteria-blocks.
     * <br><br>
     * To access the most up-to-date criteria, possibly set while processing this request,
     * use {@link #getProcessingCriteriaRaw}
     *
     */
    public Object getRawCriteria() {
        return requestData.get("criteria");
    }
    public void setRawCriteria(Object rawCriteria) {
        requestData.put("criteria", rawCriteria);
    }

    /**
     * Utility method to get the raw working criteria.
     *
     * Avoid using directly, use getProcessingCriteriaRaw or getProcessingCriteriaMap() instead
     * @see #getProcessingCriteriaRaw()
     *
     */
    public Object getWorkingCriteria () {
        return workingCriteria;
    }
    public Map getWorkingCriteriaMap() {
        return workingCriteria != null ? getCriteria(false, workingCriteria) : getCriteria(false);
    }
    void setWorkingCriteria (Object value) {
        this.workingCriteria = value;
    }

    /**
     * Returns the working criteria if one has been derived, otherwise the raw criteria.
     */
    Object getProcessingCriteriaRaw () {
        return workingCriteria != null ? workingCriteria : getRawCriteria();
    }
    Map getProcessingCriteriaMap () {
        return getCriteria(false, getProcessingCriteriaRaw());
    }
    void setProcessingCriteria (Object value) {
        // Once a working criteria exists, only it is replaced and the raw criteria stays as
        // submitted; before derivation the raw criteria itself is replaced.
        if (workingCriteria != null) {
            workingCriteria = value;
        } else {
            setCriteria(value);
        }
    }

    /** Adds a new criterion to the given criteria.  This makes the top-level operator
     * "and", regardless of what the old top-level operator was. */
    private Map addCriterionToMap (Map ac, String fieldName, String operator, Object value,
                                   Object start, Object end, List<Criterion> subCriteria)
            throws Exception {

        // Start from an empty criteria if none was passed.
        if (ac == null) ac = new HashMap();
        // Simple criteria are converted to AdvancedCriteria form first, so the code below can rely
        // on "operator" and "criteria" keys.
        if (!getIsAdvancedCriteria(ac)) ac = getAdvancedCriteria(ac).getCriteriaAsMap();
        String op = (String)ac.get("operator");
        if (op == null) throw new Exception("Top-level AdvancedCriteria has no operator specified");

        //verify the args
        if (fieldName == null && subCriteria == null) throw new Exception("Invalid parameters - " +
                "both fieldName and criteria are null");

        //build the new clause
        Map newClause = new HashMap();
        if (fieldName != null) newClause.put("fieldName", fieldName);
        if (subCriteria != null) {
            List<Map> convertedCriteria = new ArrayList<>();
            for (int i = 0; i < subCriteria.size(); i++)
                convertedCriteria.add(AdvancedCriteria.getCriteriaAsMap(subCriteria.get(i)));
            newClause.put("criteria", convertedCriteria);
        }
        newClause.put("operator", operator);
        if (value != null) newClause.put("value", value);
        if (start != null) newClause.put("start", start);
        if (end != null) newClause.put("end", end);

        // Anything normalized will still have the flag.
        boolean wasNormalized = Boolean.TRUE.equals(ac.get(getNormalizedFlagKey()));

        // A non-"and" top level is wrapped rather than edited. The new map copies every key of ac,
        // including the normalized flag and "_constructor". For example {operator:"or",
        // criteria:[A,B]} plus clause C becomes {operator:"and", criteria:[C, {operator:"or",
        // criteria:[A,B]}]}, with the new clause first.
        if (!op.equals("and")) {
            //build a new and clause
            Map topLevel = new HashMap(ac);
            topLevel.put("operator", "and");
            List<Map> crit = new ArrayList<Map>();
            crit.add(newClause);
            crit.add(ac);
            topLevel.put("criteria", crit);
            ac = topLevel;
        } else {
            Object critObj = ac.get("criteria");
            if (!(critObj instanceof List) && critObj != null)
                throw new Exception("Top-level AdvancedCriteria has 'criteria' property" +
                        " that is not a java.util.List");
            List origCrit = (List)critObj;
            // The list and the map are copied before adding, so the caller's criteria objects are
            // never mutated.
            List newCrit = origCrit != null ? new ArrayList(origCrit) : new ArrayList();

            // If we were normalized, we've got to keep that marker in place.
            if (wasNormalized) {
                // The new clause is parsed into normalized form before being flagged, so it
                // matches the shape of the already-normalized clauses around it.
                AdvancedCriteria temp = DataSource.parseAdvancedCriteria(newClause);
                newClause = temp.getCriteriaAsMap();
                newClause.put(getNormalizedFlagKey(), true);
            }

            newCrit.add(newClause);
            Map newAc = new HashMap(ac);
            newAc.put("criteria", newCrit);
            ac = newAc;
        }

        // Normalize the new criteria if it wasn't already normalized.
        if (!wasNormalized) {
            // The round trip through getAdvancedCriteria normalizes the whole result.
            // Already-normalized criteria skip it so the flag and existing shape are kept.
            ac = getAdvancedCriteria(ac).getCriteriaAsMap();
        }
        return ac;
    }

    /**
     * Normalizes the criteria of the DSRequest if they are AdvancedCriteria, replacing them with a
     * normalized copy.  Runs only once per request.
     */
    public DSRequest normalizeCriteria () throws Exception {
        // The flag makes this run once. It is set even when the criteria are not advanced or there
        // is no DataSource, so those cases are not re-examined.
        if (!criteriaIsNormalized) {
            // Reads the working criteria if one was derived, and setCriteria below also replaces
            // that working criteria when it is non-null.
            Map criteria = getWorkingCriteriaMap();

            DataSource ds = getDataSource();
            if (ds != null && ds.isAdvancedCriteria(criteria)) {

                Map normalized = ds.normalizeAdvancedCriteria(criteria);

                try {
                    // First, a deep clone in order to protect the normalized object.
                    Map rawNormalized = (Map)DataTools.deepClone(normalized);
                    // Remove the normalized flag so that we don't confuse evaluators.
                    rawNormalized.remove(getNormalizedFlagKey());
                    // The flag is removed only from the copy; the normalized map returned by the
                    // DataSource keeps it.
                    setCriteria(rawNormalized);
                } catch (Exception e) {
                    log.warn("normalizeCriteria: criteria could not be prepared for evaluation: " + e.getMessage());

                    // Best effort: shallow copy, still taking off the normalized flag.
                    Map rawNormalized = new HashMap(normalized);
                    rawNormalized.remove(getNormalizedFlagKey());
                    setCriteria(rawNormalized);
                }
            }

            criteriaIsNormalized = true;
        }
        return this;
    }

    /**
     * Derive the working criteria for the dsRequest.
     * The working criteria is a copy of the raw criteria and is used for processing, so that
     * changes to it don't change the raw criteria.  For fetches with manual aggregation it is
     * replaced by the pre-aggregation criteria, and subqueries in it are validated and separated.
     */
    public void deriveWorkingCriteria () throws Exception {

        // The early return applies only to a non-null working criteria. A request whose raw
        // criteria is null derives again on every call.
        if (workingCriteria != null)
            return; // Already derived.

        Object rawCrit = getRawCriteria();


        // Deep-clone Map or Collection criteria, so that subquery annotations added to the
        // working criteria are not visible in the raw criteria; other values are aliased.
        if (rawCrit instanceof Map || rawCrit instanceof Collection) {
            try {
                workingCriteria = DataTools.deepClone(rawCrit);
            }
            catch (Exception e) {
                log.warn("deriveWorkingCriteria: failed to deep-clone rawCriteria; workingCriteria " +
                         "will alias rawCriteria \u2014 SubqueryValidator annotations may be visible " +
                         "via getCriteria(): " + e);
                workingCriteria = rawCrit;
            }
        } else {
            workingCriteria = rawCrit;
        }
        // Marking the working copy as normalized makes addCriterionToMap insert clauses in
        // normalized form and keep the marker. The raw criteria stays unflagged unless cloning
        // failed and the two are aliased.
        if (workingCriteria instanceof Map && getIsAdvancedCriteria()) {
            ((Map)workingCriteria).put(getNormalizedFlagKey(), true);
        }

        DataSource ds = getDataSource();
        // Order matters here. The post-aggregation criteria are taken from the full working
        // criteria before the working criteria is narrowed to its pre-aggregation part.
        if (ds != null && DataSource.isFetch(getOperationType()) &&
            ds.shouldApplyManualAggregation()) {
            Map wCrit = getWorkingCriteriaMap();
            setAttribute("_postAggregationCriteria", getPostAggregationCriteria(wCrit));
            Object preAgg = getPreAggregationCriteria(wCrit);
            setAttribute("_preAggregationCriteria", preAgg);
            workingCriteria = preAgg;
        }

        // Each call re-reads the working criteria map, because it may have been replaced just
        // above. Shortcuts are expanded before subqueries are validated, so the validator sees the
        // expanded form.
        AdvancedCriteria.applySubqueryShortcuts(getWorkingCriteriaMap());

        // Validate subqueries and separate them for later resolution.
        Map _subQuerySeparation = new HashMap();

        SubqueryResolver resolver = new SubqueryValidator(this, _subQuerySeparation);

        // The validator fills _subQuerySeparation while walking the criteria. The map is stored as
        // a request parameter for the later resolution step.
        AdvancedCriteria.resolveSubqueries(getWorkingCriteriaMap(), resolver, _subQuerySeparation);

        // Save off the subQuerySeparation
        setParameter("_subQuerySeparation", _subQuerySeparation);
    }

    /** Whether {@link #resolveSeparatedSubqueries} has already run. */
    private boolean separatedSubqueriesResolved = false;

    /**
     * Resolves the subqueries separated in {@link #deriveWorkingCriteria}.  Runs only once.
     */
    public void resolveSeparatedSubqueries() throws Exception {
        if (separatedSubqueriesResolved)
            return;
        // The flag is set before resolving, so if resolution throws, a later call returns without
        // retrying.
        separatedSubqueriesResolved = true;

        // Get the up-to-date criteria, since it may have been changed in-place.
        Map criteria = getWorkingCriteriaMap();

        // Resolve any previously-separated subquery domains.
        if (criteria != null && AdvancedCriteria.isAdvancedCriteria(criteria)) {
            SubqueryResolver resolver = new ValidatedSubqueryResolver(this);

            AdvancedCriteria.resolveSubqueries(criteria, resolver, true);
        }

    }

    /**
     * Returns the fields of the criteria to apply before aggregation (the criteria fields that are
     * not aggregated), or after it (the aggregated fields).
     */
    private List<String> getPreOrPostAggregationCriteriaFields (Map criteria, boolean pre) throws Exception {
        // With pre=true the result is the criteria fields minus the summary-function fields; with
        // pre=false it is every summary-function field, whether or not the criteria mention it.
        // For example, criteria on [region, total] with summaryFunctions {total: SUM} give pre
        // [region] and post [total].
        if (criteria == null) return null;
        List<String> criteriaFields;
        if (getDataSource().isAdvancedCriteria(criteria)) {
            DataSource ds = this.ds;
            criteriaFields = DataSource.extractFieldNamesFromAdvancedCriteria(criteria);
        } else {
            criteriaFields = new ArrayList<>(getCriteria().keySet());
        }
        Map functions = getSummaryFunctions();
        // With no summary functions the post-aggregation list is null, which filterCriteria turns
        // into an empty map.
        List<String> aggregatedFields = functions != null ? new ArrayList<>(functions.keySet()) : null;
        if (!pre) return aggregatedFields;
        return DataTools.setDisjunction(criteriaFields, aggregatedFields);
    }

    public Object getPreAggregationCriteria (Map criteria) throws Exception {
        return filterCriteria(criteria, getPreOrPostAggregationCriteriaFields(criteria, true));
    }

    public Object getPostAggregationCriteria (Map criteria) throws Exception {
        return filterCriteria(criteria, getPreOrPostAggregationCriteriaFields(criteria, false));
    }

    /** Keeps only the parts of the criteria that refer to the given fields. */
    private Object filterCriteria (Object raw, List<String> fieldsToKeep) {
        // Whether the criteria are treated as advanced depends on the request, not on the map
        // passed in. This matters when recursing into list elements.
        boolean isAdvanced = getIsAdvancedCriteria();
        // A null or empty field list yields an empty map, never the original criteria.
        if (fieldsToKeep != null && !fieldsToKeep.isEmpty()) {
            if (raw instanceof Map) {
                Map newMap = new HashMap();
                if (isAdvanced) {
                    newMap = _filterCriteria((Map)raw, fieldsToKeep);
                    // "_constructor" is put back on the filtered map so the result is still
                    // recognized as AdvancedCriteria.
                    if (newMap != null && "AdvancedCriteria".equals(((Map)raw).get("_constructor"))) {
                        newMap.put("_constructor", "AdvancedCriteria");
                    }
                    return newMap;
                }
                Iterator i = ((Map)raw).keySet().iterator();
                while (i.hasNext()) {
                    String fieldName = (String)i.next();
                    if (fieldsToKeep.contains(fieldName)) {
                        newMap.put(fieldName, ((Map)raw).get(fieldName));
                    }
                }
                return newMap;
            }
            if (raw instanceof List) {
                List newCriteria = new ArrayList();
                Iterator i = ((List)raw).iterator();
                while (i.hasNext()) {
                    newCriteria.add(filterCriteria(i.next(), fieldsToKeep));
                }
                return newCriteria;
            }
            // Values that are neither a Map nor a List are returned unchanged.
            return raw;
        }
        return new HashMap();
    }

    /** Filters an AdvancedCriteria clause recursively; returns null if nothing of it is kept. */
    private Map _filterCriteria (Map criteria, List<String> fieldsToKeep) {
        if (criteria == null) return null;
        // A compound clause is kept even when all of its sub-clauses are dropped; it then carries
        // an empty "criteria" list.
        if (criteria.containsKey("criteria")) {
            Map newMap = new HashMap(criteria);
            List newCrit = new ArrayList();
            for (Object c : (List)criteria.get("criteria")) {
                c = _filterCriteria((Map)c, fieldsToKeep);
                if (c != null) newCrit.add(c);
            }
            newMap.put("criteria", newCrit);
            return newMap;
        }
        if (criteria.containsKey("fieldName")) {
            String fieldName = (String)criteria.get("fieldName");
            return fieldsToKeep.contains(fieldName) ? criteria : null;
        }
        // A clause with no fieldName is kept only if it has fieldQuery or fieldStaticValue;
        // anything else is dropped.
        if (!criteria.containsKey("fieldQuery") && !criteria.containsKey("fieldStaticValue")) {
            return null;
        }
        return criteria;
    }

    /**
     * Handles processing criteria containing a subquery on the server.
     */
    Map processCriteriaSubquery(DSRequest subquery, boolean validateOnly) throws Exception {
        // Requests not marked as subqueries yield null.
        if (!subquery.isSubquery) return null;

        // Map the consolidated outputs to raw field names.
        List mappedFieldNames = null;
        if (consolidatedOutputs != null) {
            mappedFieldNames = new ArrayList(consolidatedOutputs);
            mapRawOutputFieldNames(mappedFieldNames);
        }

        BasicDataSource thisDs = (BasicDataSource)this.getDataSource();

        BasicDataSource subDs = (BasicDataSource)subquery.getDataSource();
        if (!subDs.allowAdvancedCriteria()) {
            String msg = "DataSource '" + subDs.getID() + "' specified on a 'fieldQuery' or 'valueQuery' criteria element, " +
                      "but that dataSource does not support AdvancedCriteria, which is a " +
                      "requirement of subquery criteria elements.  Cannot continue";

            log.warn(msg);
            throw new Exception(msg);
        }

        /*
         * Build up some minimal component parts from the subquery
         */
        Map subqueryConfig = new HashMap();
        subqueryConfig.put("queryFK", subquery.getParameter("queryFK"));
        subqueryConfig.put("queryOutput", subquery.getQueryOutput());

        if (subquery.getSummaryFunctions() != null) {
            Map<String, String> sfStrings = new HashMap<>();
            for (Map.Entry<String, SummaryFunctionType> entry : subquery.getSummaryFunctions().entrySet()) {
                sfStrings.put(entry.getKey(), entry.getValue().toString());
            }
            subqueryConfig.put("summaryFunctions", sfStrings);
        }

        subqueryConfig.put("groupBy", subquery.getGroupBy());
        /*
         * Now derive the subquery metadata from the config
         */
        SubqueryMetadata meta = SubqueryMetadata.fromConfig(subqueryConfig, subDs, thisDs, !validateOnly);
        List<String> fromFieldNames = meta.fromFieldNames;
        List<String> toFieldNames = meta.toFieldNames;
        String outputFieldName = meta.outputFieldName;
        // When joined to the parent, the subquery's outputs become the join fields, plus any
        // summary-function fields, plus queryOutput, plus the output field if it is not already
        // listed. Group-by defaults to the join fields, but only when the query will actually run.
        if (meta.joinToParentDS) {
            List<String> fromFieldList = new ArrayList<String>(fromFieldNames);
            Map sf = subquery.getSummaryFunctions();
            List<String> gb = subquery.getGroupBy();
            if (sf != null && !sf.keySet().isEmpty()) {
                if ((gb == null || gb.isEmpty()) && !validateOnly) {
                    subquery.setGroupBy(fromFieldList);
                }
                fromFieldList.addAll(subquery.getSummaryFunctions().keySet());
            }
            if (subquery.getQueryOutput() != null) {
                fromFieldList.add(subquery.getQueryOutput());
            }
            if (!fromFieldList.contains(outputFieldName)) {
                fromFieldList.add(outputFieldName);
            }
            subquery.setOutputs(fromFieldList);
            subquery.setClientRequest(true);
        }

        /*
         * When only validating, check the subquery's security and stop.
         */
        if (validateOnly) {
            // A validate-only call checks security using the outputs set above and returns null
            // without executing the subquery.
            if (!subquery.passesSecurityChecks()) {
                throw new SecurityException(
                    "A validate-only sub-request did not pass security checks.  DataSource: "
                    + subDs.getID() + ", fields: "
                    + subquery.getOutputs()
                    + "  Security failure message: "
                    + subquery.securityFailureMessage);
            }
            return null;
        }

        // Ok, run that query!
        DSResponse resp = subquery.execute();

        List<Map> records = resp.getRecords();
        // Records are coerced only when the subquery has summary functions.
        if (records != null && subquery.getSummaryFunctions()!=null) {
            records = coerceAggregatedValueTypes(records, subquery.getSummaryFunctions());
        }

        Map value = new HashMap();
        if (fromFieldNames != null) {
            // The first from/to pair is also stored under the singular keys, for consumers that
            // handle a single join field.
            value.put("fromFieldName", fromFieldNames.get(0));
            value.put("toFieldName", toFieldNames.get(0));
            value.put("fromFieldNames", fromFieldNames);
            value.put("toFieldNames", toFieldNames);
        }
        value.put("records", records);
        value.put("subqueryOutputField", outputFieldName);
        return value;
    }

    /**
     * Records are copied before coercion, so the response's own records are not modified.
     */
    private List<Map> coerceAggregatedValueTypes(List<Map> in, Map<String, SummaryFunctionType> summaryFunctions) {
        List<Map> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            Map record = new HashMap(in.get(i));
            for (Iterator funcs = summaryFunctions.keySet().iterator(); funcs.hasNext();) {
                String fieldName = (String)funcs.next();
                SummaryFunctionType sft = summaryFunctions.get(fieldName);
                String sftName = sft.toString();

                switch (sftName) {
                    case "COUNT":
                    case "COUNT_DISTINCT":
                        // COUNT and COUNT_DISTINCT values are parsed as int from their string
                        // form, so 3L or "3" becomes 3. A value such as "3.0", or one beyond the
                        // int range, makes Integer.parseInt throw NumberFormatException.
                        record.put(fieldName, Integer.parseInt(record.get(fieldName).toString()));
                        break;
                    default:
                        break;
                }
            }
            out.add(record);
        }
        return out;
    }

    /** Analysis of a criteria to see if it specifies all primary keys.
     */
    public boolean criteriaHasPKs (Map criteria, List<String> primaryKeys, boolean forceSingle) {
        return criteriaHasPKs(criteria, primaryKeys, forceSingle, null);
    }

    /** Analysis of a criteria to see if it specifies all primary keys.
     * @param passedKeys A list to fill with the keys found while analysing the criteria
     */
    public boolean criteriaHasPKs (Map criteria, List<String> primaryKeys,
                                   boolean forceSingle, List<String> passedKeys) {
        boolean returnVal = false;


        //plain map case
        if (!AdvancedCriteria.isAdvancedCriteria(criteria)) {
            // For simple criteria every primary key must appear as a key. Found keys are added to
            // passedKeys even when the check later fails.
            List<String> keysPresent = DataTools.setIntersection(primaryKeys,
                    new ArrayList(criteria.keySet()));
            if (passedKeys != null) passedKeys.addAll(keysPresent);
            List<String> keysMissing = DataTools.setDisjunction(primaryKeys, keysPresent);

            if (keysMissing.isEmpty()) {
                for (String key : keysPresent) {
                    // With forceSingle, a list value with more than one entry fails unless
                    // allowMultiPKUpdates is set. For example, PKs [id] with {id:[1,2]} gives
                    // false.
                    if ((criteria.get(key) instanceof List) && forceSingle &&
                            ((List)criteria.get(key)).size() > 1 &&
                            !config.getBoolean("allowMultiPKUpdates", false))
                        return false;
                }
                //all keys have top-level scalar or single-value match
                return true;
            } else return false;
        }


        // A shared list is needed so that the recursion over AND sub-clauses can pool the keys
        // each one supplies.
        if (passedKeys == null) passedKeys = new ArrayList<String>();
        if (DefaultOperators.And.getID().equals(criteria.get("operator"))) {
            // For an AND clause, at least one of the criterion must contain a key field within an
            // equals clause, and between all of the criterion, we must have all keys represented.
            boolean oneIsSpecific = false;
            Object criteriaObj = criteria.get("criteria");
            // Only the first element is checked to be a Map.
            if (criteriaObj == null || !(criteriaObj instanceof List)
                    || ((List)criteriaObj).size() == 0 ||
                    !(((List)criteriaObj).get(0) instanceof Map)) {
                log.warn("In criteriaHasPKs, found an AND clause which has invalid 'criteria': "
                         + "it is either missing entirely, null, empty or not a List of Maps");
                return false;
            }
            for (Map criteriaMap : (List<Map>)criteria.get("criteria")) {
                if (criteriaHasPKs(criteriaMap, primaryKeys, forceSingle, passedKeys)) {
                    oneIsSpecific = true;
                    // A single primary key is satisfied by any one specific sub-clause, so the
                    // loop stops there.
                    if (primaryKeys.size() == 1) return true; //single PK is enough to return true
                }
            }
            if (oneIsSpecific) {
                // Be sure we have one for each key.
                List keysPresent = DataTools.setIntersection(primaryKeys, passedKeys);
                List keysMissing = DataTools.setDisjunction(primaryKeys, keysPresent);
                if (keysMissing.isEmpty()) return true;
                else return false;
            } else return false;
        } else if (DefaultOperators.Or.getID().equals(criteria.get("operator"))) {
            // For an OR clause we must have a single primary key, and every criterion must
            // contain a criterion on that key; with forceSingle, only one criterion is allowed.
            Object criteriaObj = criteria.get("criteria");
            if (criteriaObj == null || !(criteriaObj instanceof List)
                    || ((List)criteriaObj).size() == 0 ||
                    !(((List)criteriaObj).get(0) instanceof Map)) {
                log.warn("In criteriaHasPKs, found an OR clause which has invalid 'criteria': "
                         + "it is either missing entirely, null, empty or not a List of Maps");
                return false;
            }
            List<Map> criterions = (List<Map>) criteria.get("criteria");
            // An OR qualifies only for a single-key DataSource where every branch pins that key.
            // With forceSingle, a second branch fails at once.
            if (primaryKeys.size() != 1) return false;
            else {
                int count = 0;
                for (Map criteriaMap : criterions){
                    if (forceSingle && count > 0) return false;
                    if (!criteriaHasPKs(criteriaMap, primaryKeys, forceSingle, passedKeys)) {
                        return false;
                    }
                    count++;
                }
            }
            return true;
        } else if (DefaultOperators.Not.getID().equals(criteria.get("operator"))) {
            // For a NOT clause, we can't really say that a single PK was defined in the
            // criteria...
            return false;
        } else {
            // Else it's a "normal" operator.
            for (String key : primaryKeys) {
                if (key.equals(criteria.get("fieldName"))) {
                    // Only equals and iEquals count, plus inSet when allowMultiPKUpdates is
                    // enabled.
                    if (DefaultOperators.IEquals.getID()
                            .equals(criteria.get("operator")) ||
                            (DefaultOperators.Equals.getID()
                                    .equals(criteria.get("operator"))) ||
                                (DefaultOperators.InSet.getID()
                                    .equals(criteria.get("operator")) && config.getBoolean(
                                        "allowMultiPKUpdates", false))) {
                        //If forceSingle, only if criterion is scalar-value or if multivalue updates are supported do we update the passedKeys
                        if (!forceSingle || !(criteria.get("value") instanceof List) 
                                || ((List)criteria.get("value")).size() == 1
                                || config.getBoolean("allowMultiPKUpdates", false)) {
                            passedKeys.add(key);
                            returnVal = true;
                            break;
                        }
                    }
                }
            }
        }
        return returnVal;
    }



    public DSRequest setFilterBeforeGrouping (boolean filterBeforeGrouping) {
        setParameter("filterBeforeGrouping", filterBeforeGrouping);
        return this;
    }
    public Object getFilterBeforeGrouping () {
        Object val = getParameter("filterBeforeGrouping");
        if (val != null) return val;
        // If filterBeforeGrouping was never set, the applyCriteriaBeforeAggregation parameter is
        // used instead.
        return getParameter("applyCriteriaBeforeAggregation");
    }

    public DSRequest setApplyCriteriaBeforeAggregation (boolean applyCriteriaBeforeAggregation) {
        // Both setters write the same filterBeforeGrouping parameter, so the last call wins.
        return setFilterBeforeGrouping(applyCriteriaBeforeAggregation);
    }
    public Object getApplyCriteriaBeforeAggregation () {
        return getFilterBeforeGrouping();
    }

    /**
     * Sets any uploaded files (i.e, parts of the request with file names).
     * @param uploadedFiles a List  to be used as the uploaded files
     */
    public DSRequest setUploadedFiles (List uploadedFiles) {        
        this.uploadedFiles = uploadedFiles;
        // A null list clears the files and logs nothing.
        if (uploadedFiles == null) return this;
        String logMsg = "We parsed " + uploadedFiles.size() + " uploaded file(s)";
        if (uploadedFiles.size() > 0) {
            logMsg += ": ";
            for (int i = 0; i < uploadedFiles.size(); i++) {
                // Every entry is included in the logged count, but only ISCFileItem entries are
                // listed by name and size.
                if (uploadedFiles.get(i) instanceof ISCFileItem) {
                    ISCFileItem ifi = (ISCFileItem) uploadedFiles.get(i);
                    if (i > 0) logMsg += ", ";
                    logMsg += "\"" + ifi.getName() + "\" (" + ifi.getSize() + " bytes)";
                }
            }
        }
        log.info(logMsg);
        return this;
    }

    /**
     * Clears any previous list of uploaded files from this dsRequest
     */
    public DSRequest clearUploadedFiles() {
        setUploadedFiles(null);
        return this;
    }

    /**
     * Get a particular FileItem that relates to the part from a multipart request that was labeled
     * with a form field equal to the value of 'fieldName' parameter.
     * @param fieldName form-field label of the attached file
     * @return file item matching the form-field, if any
     */
    public ISCFileItem getUploadedFile (String fieldName) throws Exception {
        ISCFileItem fileItem = context.request.getUploadedFile(fieldName);

        return fileItem;
    }


    /** @return a List of {@link ISCFileItem} */
    public List getUploadedFiles() {
        return uploadedFiles;
    }

    /**
     * Get the value corresponding to the fieldName in values, if it is an InputStream, or else an
     * InputStream to the attached file, if there is one.
     */
    public InputStream getUploadedFileStream(String fieldName) throws Exception {
        ISCFileItem fileItem = context.request.getUploadedFile(fieldName);
        // An InputStream already present in the values for this field takes precedence over an
        // uploaded file of the same name.
        if (getValues().get(fieldName) instanceof InputStream)
            return (InputStream)getValues().get(fieldName);
        return fileItem != null ? fileItem.getInputStream() : null;
    }
	
	private boolean preparedFieldData = false;
	
	/** @return  A list of InputStream instances for the data uploaded with this DSRequest, 
			     or null if no data was uploaded. Note that getUploadedFiles() returns an
			     ISCFileItems object which will contain the form element name, original data-uploaded
			     file name, and the input stream. The stream is included here by itself for user
			     convenience to make it easier to retrieve all input streams without receiving
			     unneeded information about the files' names. */
	public List getUploadedFileStreams() {
		List uploadedFiles = getUploadedFiles();
		if (uploadedFiles == null) return null;
		
		List uploadedFileStreams = new ArrayList();
		Iterator i = uploadedFiles.iterator();
		while(i.hasNext()) {
			ISCFileItem file = (ISCFileItem)i.next();
			String fieldName = file.getFieldName();
			// If the values already hold an InputStream under the upload's field name, that stream
			// is used instead of the file item's own stream.
			if (getValues().get(fieldName) instanceof InputStream) {
				uploadedFileStreams.add(getValues().get(fieldName));
			} else {
				uploadedFileStreams.add(file.getInputStream());
			}
		}
		return uploadedFileStreams;
	}
	
    /**
     * includeFrom definitions for this request, checked by checkRelatedSecurity and trimmed by
     * removeField.
     */
	private List includeFrom = new ArrayList();
	/** A list of the binary streams in this request, ordered by field name. For a batch add,
	    this is a list of the InputStream values found in every value set, ordered by value
	    set index and field name; otherwise uploaded files are combined with the InputStream
	    values found in values. */
	public List getBinaryStreams() throws Exception {
		// getBinaryStreams pairs this list with getUploadedFiles() by index, so both lists must
		// keep the same size and order.
		List streams = getUploadedFileStreams(); 
		List uploadedFiles = getUploadedFiles();
		List fieldStreamMaps = new ArrayList();
		boolean processUploadedFiles = true;
		// With more than one value set, uploads cannot be tied to a single record, so they are
		// left out of the result.
		if(getValueSets().size() > 1) {
			if(uploadedFiles != null && uploadedFiles.size() > 0)
				log.warn("Request including a file upload also specified multiple valueSets.  This is not supported.  The upload(s) will be ignored");
			processUploadedFiles = false;
		}
		
		if(processUploadedFiles && uploadedFiles != null && uploadedFiles.size() > 0) {
			for(int i=0; i<uploadedFiles.size(); i++) {
				ISCFileItem file = (ISCFileItem)uploadedFiles.get(i);

				Map fieldStreamMap = new HashMap();
				fieldStreamMap.put("name", file.getFieldName());
				fieldStreamMap.put("stream", (InputStream)streams.get(i));

				int j;
				// Insertion sort by field name keeps fieldStreamMaps ascending. An equal name goes
				// after the existing entry because the loop only stops on a strictly smaller name.
				for(j=0; j<fieldStreamMaps.size(); j++) {
					Map otherFieldStreamMap = (Map)fieldStreamMaps.get(j);
					String myFieldName = (String)fieldStreamMap.get("name");
					String yourFieldName = (String)otherFieldStreamMap.get("name");
					if(myFieldName.compareTo(yourFieldName) < 0) {
						break;
					}
				}
				fieldStreamMaps.add(j, fieldStreamMap);
			}
		}
		// check if this a multi-insert
        getDataSource();

        // Only an add whose "isBatchAdding" attribute is exactly Boolean.TRUE takes the
        // per-value-set branch.
        boolean multiInsert = DataSource.isAdd(getOperationType()) && Boolean.TRUE.equals(getAttribute("isBatchAdding"));
		if (!multiInsert) {
			Map values = getValues();
			if(values != null) {
				
				Iterator i = values.keySet().iterator();
				while(i.hasNext()) {
					String key = (String)i.next(); 	
					if(values.get(key) instanceof InputStream) {
						int j;
						for(j=0; j<fieldStreamMaps.size(); j++) {
							Map fieldStreamMap = (Map)fieldStreamMaps.get(j);
							String fieldName = (String)fieldStreamMap.get("name");
							// A value stream replaces an uploaded entry with the same field name
							// and is inserted at the same index, so the order holds. A null on
							// either side also counts as a match.
							if(key == null || fieldName == null || key.equals(fieldName)) {
								fieldStreamMaps.remove(j);
								break;
							} else if(key.compareTo(fieldName) < 0) {
								break;
							}
						}
						Map fieldStreamMap = new HashMap();
						fieldStreamMap.put("name", key);
						fieldStreamMap.put("stream", (InputStream)values.get(key));
						fieldStreamMaps.add(j, fieldStreamMap);
					}
				}
			}
			
			List rtn = new ArrayList();
			Iterator i = fieldStreamMaps.iterator();
			while(i.hasNext()) {
				rtn.add(((Map)i.next()).get("stream"));
			}
			return rtn;
		} else {
			// Zero padding makes string order follow the value set index. Index 3 gives
			// "0000003-photo", which sorts before "0000012-photo", whereas plain "12" would sort
			// before "3". This holds for indexes up to 9999999.
			DecimalFormat df = new DecimalFormat("0000000");
			for(int i=0; i<getValueSets().size(); i++) {
				Map values = (Map)getValueSets().get(i);
				if(values != null) {
					Iterator iter = values.keySet().iterator();
					while(iter.hasNext()) {
						String key = (String)iter.next();
						Object value = values.get(key);
						if(value instanceof InputStream) {
							key = df.format(i) + "-" + key;
							int j;
							for(j=0; j<fieldStreamMaps.size(); j++) {
								Map fieldStreamMap = (Map)fieldStreamMaps.get(j);
								String identifier = (String)fieldStreamMap.get("identifier");
								if(key == null || identifier == null || key.equals(identifier)) {
									fieldStreamMaps.remove(j);
									break; 
								} else if(key.compareTo(identifier) < 0) {
									break;
								}
							}
							Map fieldStreamMap = new HashMap();
							fieldStreamMap.put("identifier", key);
							fieldStreamMap.put("stream", (InputStream)value);
							fieldStreamMaps.add(j, fieldStreamMap);
						}
					}
				}
			}
			
			List rtn = new ArrayList();
			Iterator i = fieldStreamMaps.iterator();
			while(i.hasNext()) {
				rtn.add(((Map)i.next()).get("stream"));
			}
			return rtn;
		}
	}

	/** @return  The name of the field to get data for, or null if it is not set. */
	String downloadFieldName = null;
	public DSRequest setDownloadFieldName(String downloadFieldName) {
	    this.downloadFieldName = downloadFieldName;
	    return this;
	}
	public String getDownloadFieldName() {
	    return downloadFieldName;
	}

	/** The name for the file that will be downloaded using download operations. 
     */
	String downloadFileName = null;
	public DSRequest setDownloadFileName(String downloadFileName) {
	    this.downloadFileName = downloadFileName;
	    return this;
	}
	public String getDownloadFileName() {
	    return downloadFileName;
	}
	
	/**
	 * True only when a download field name is set and the operation is "downloadFile" or
	 * "viewFile".
	 */
	public boolean isDownload() {
	    if(getDownloadFieldName() != null) {
	    	String opType = getOperationType();
	        if("downloadFile".equals(opType) || "viewFile".equals(opType)) 
	            return true;
	    }
	    return false;
	}
	
	// Binary fields are included unless set otherwise, except for client requests that are
	// not downloads and for cache sync requests.
	private Boolean includeBinaryFields = null;
	public void setIncludeBinaryFields(boolean includeBinaryFields) {
	    this.includeBinaryFields = includeBinaryFields;
	}
	public boolean getIncludeBinaryFields() {
	    // An explicit setIncludeBinaryFields call always overrides the defaults below.
	    if(includeBinaryFields != null) return includeBinaryFields;
	    if(isClientRequest() && !isDownload()) {
			return false;
		}
	    if(isCacheSyncRequest()) return false;
	    return true;
	}
	
	// processing export request?
    public boolean isExport() {
        return getExportResults();
    }
    
    public boolean shouldReportDownloadErrorsAsDocuments() {
    	return DataTools.asBoolean(getParameter("reportDownloadErrorsAsDocuments"), false);
    }
    /**
     * Returns the values being passed to the DataSource.
     * 
     * @return the criteria if operationType is "fetch" or "remove", otherwise the values
     */
    public Map getValues() {
    	return getValues(true);
    }
	
	/**
	 * Behaves like {@link #getValues()}, except you can specify you don't want the criteria
	 * returned for fetch and remove operations.
	 * 
	 * @param returnCriteriaForFetch should the criteria be returned for fetch and remove?
	 * 
	 * @return the values (NOTE: values will not be immutable)
	 */
	public Map getValues(boolean returnCriteriaForFetch) {
		// For fetch and remove the criteria are returned, not the values; pass false to read the
		// raw values instead.
		if (returnCriteriaForFetch) {
			if(DataSource.isFetch(getOperationType())) {
				return getCriteria();
			}
			else if(DataSource.isRemove(getOperationType())) {
				return getCriteria();
			}
		}
		Object values = getRawValues();
		if(values instanceof List) {
			List l = (List)values;
			// An empty list yields null. A list of several maps yields the first map, with a
			// warning logged.
			if(l.size() == 0) return null;
			if(l.size() == 1) return (Map)l.get(0);
			log.warning("getValues() called on dsRequest containing multiple sets of values, returning first in list");
			return (Map)l.get(0);
		}
		// A raw value that is neither a List nor a Map fails here with a ClassCastException.
		return (Map)values;
	}
	
	/**
	 * This method is like getValues, but returns the client-supplied values instead.
	 * 
	 * @return the client-supplied values
	 */
	public Map getClientSuppliedValues() {
		// behave like getValues() whenever it has any special behavior
		if(DataSource.isFetch(getOperationType())) {
			return getClientSuppliedCriteria();
		}
		else if(DataSource.isRemove(getOperationType())) {
			return getClientSuppliedCriteria();
		}
		
		Object values = clientSuppliedValues;
		if(values instanceof List) {
			List l = (List)values;
			if(l.size() == 0) return null;
			if(l.size() == 1) return (Map)l.get(0);
			log.warning("getClientSuppliedValues() called on dsRequest containing multiple sets of values, returning first in list.");
			return (Map)l.get(0);
		}
		return (Map)values;
	}
	
	/**
	 * The list of value sets. For "fetch" and "remove" operations this is the list of
     * criteria sets; otherwise it is the raw values, wrapped in a list if single.
     * 
     * @return a list of values[non-immutable]
     */
	public List getValueSets() {
		if(DataSource.isFetch(getOperationType())) {
			return this.getCriteriaSets();
		}
		else if(DataSource.isRemove(getOperationType())) {
			return this.getCriteriaSets();
		}
		
		// A single values map comes back as a one-element list.
		return DataTools.makeListIfSingle(getRawValues());
    }
	
    public DSRequest setValues(Object values) {
		requestData.put("values", values);
		return this;
	}
	
	public Object getRawValues() {
		return requestData.get("values");
	}
	
	public Map getOldValues() {
		Object values = getRawOldValues();
		if(values instanceof List) {
			List l = (List)values;
			if(l.size() == 0) return null;
			if(l.size() == 1) return (Map)l.get(0);
			log.warning("getOldValues() called on dsRequest containing multiple sets of values, returning first in list.");
			return (Map)l.get(0);
		}
		return (Map)values;
	}
	
	public List getOldValueSets() {
		return DataTools.makeListIfSingle(getRawOldValues());
	}
	
	public Object getRawOldValues() {
		return requestData.get("oldValues");
	}
	
	public DSRequest setOldValues(Map oldValues) {
		//values not cloned
		requestData.put("oldValues", oldValues);
		return this;
	}
	
	
	// returns first in list of sortBy fields if there are multiple
	public String getSortBy() {
		if(sortBy instanceof List) {
			List l = (List)sortBy;
			if(l.size() == 0) return null;
			if(l.size() == 1) return (String)l.get(0);
			log.warning("getSortBy() called on dsRequest containing multiple sortBy fields, returning first in list.");
			return (String)l.get(0);
		}
		return (String)sortBy;
	}
	
	private Object sortBy = null;
	private List<String> summaryFields;
	
	// returns a String for a single sort field or a List of String tor multiple sort fields.
	// note: user needs to check instanceof
	public Object getRawSortBy() {
		return sortBy;
	}
	
	// returns a List of sort fields whether there are one or more
	public List getSortByFields() {
		return DataTools.makeListIfSingle(this.sortBy);
	}
	
	public DSRequest setSortBy(Object sortBy) {
		this.sortBy = sortBy;

		// Once through DMI, keep the includeFrom definitions in step with the
		// new sort fields. If that fails, the exception is suppressed and the
		// field data is marked as not prepared.
		if (beenThroughDMI) {
			try {
				createIncludeFromDefinitionFromSortBy(includeFrom, null, true);
			} catch (Exception ex) {
				preparedFieldData = false;
			}
		}

		return this;
	}

	private void buildSummaryFields() {
		if (summaryFields == null) {
			summaryFields = new ArrayList<String>();
		} else {
			summaryFields.clear();
		}
		List<String> groupByList = null;
		List<String> newGroupByList = new ArrayList<String>();
		Map<String, SummaryFunctionType> summaryFunctionsMap = null;
		DataSource ds = null;
		try {
			ds = getDataSource();
		} catch (Exception e) {
			// swallow the exception so in case the DS was not found,
			// getOperationBinding is not called and default system settings
			// are used.
		}

		// The flag is resolved in order: global config (default true), then DataSource config,
		// then operation binding. Each level defaults to the one before it.
		boolean allowClientRequestedSummaries = config
				.getBoolean(
						"datasources.allowClientRequestedSummaries", true);
		if (ds != null) {
			allowClientRequestedSummaries = DataTools.getBoolean(ds.getConfig(),
					"allowClientRequestedSummaries", allowClientRequestedSummaries);
			Map opBinding = ds.getOperationBinding(this);
			if (opBinding != null) {
				allowClientRequestedSummaries = DataTools.getBoolean(opBinding,
						"allowClientRequestedSummaries", allowClientRequestedSummaries);
				// groupBy and summaryFunctions are taken from the operation binding only when that
				// binding allows client-requested summaries.
				if (allowClientRequestedSummaries) {
					groupByList = DataTools
							.makeListIfSingle(opBinding.get("groupBy"));
					summaryFunctionsMap = convertMapOfStringToMapOfSummaryFunctionType((Map) opBinding
							.get("summaryFunctions"));
				} 
			}
		}		
		
		// build summary from groupBy or summaryFunctions set via the API
		if ((allowClientRequestedSummaries)
				&& ((groupByList == null || groupByList.isEmpty()) && (summaryFunctionsMap == null || summaryFunctionsMap
						.isEmpty()))) {
			// get groupBy and summaryFunctions from DSRequest
			groupByList = getGroupBy();
			// The request's own settings are used only when allowed and the binding supplied
			// neither groupBy nor summaryFunctions.
			summaryFunctionsMap = getSummaryFunctions();
		} 
		if (groupByList != null && !groupByList.isEmpty() || summaryFunctionsMap == null
				|| !summaryFunctionsMap.isEmpty()) {
		}
		
		if (summaryFunctionsMap != null) {
			Iterator i = summaryFunctionsMap.keySet().iterator();
			while(i.hasNext()){
				String fieldName = (String)i.next();
				// Without a DataSource no validation happens, and every summary-function field is
				// accepted.
				if (ds != null) {
					SummaryFunctionType summaryFunctionType = (SummaryFunctionType) summaryFunctionsMap
							.get(fieldName);
					if (summaryFunctionType == null) {
						log.warn("A null function name was specified in summaryFunctions for field '"
								+ ds.getName() + "." + fieldName + "'. Skipping.");
						// Rejected entries are removed in place from the map, which later becomes
						// this.summaryFunctions.
						i.remove();
						continue;
					} else if (!ds.supportsSummaryFunction(summaryFunctionType
							.getFunctionName())) {
						String functionName = summaryFunctionType
								.getFunctionName().toLowerCase();						
						// A function the DataSource does not support natively is kept only if the
						// DataSource does not aggregate inherently and SummaryFunctions knows the
						// lower-cased name.
						if(ds.supportsAggregationInherently()
								|| SummaryFunctions.getSummaryFunction(functionName) == null){
							log.warn("Function name: '"
									+ summaryFunctionType.getFunctionName()
									+ "' specified in summaryFunctions for field '"
									+ ds.getName() + "." + fieldName
									+ "' is not supported by this type of DataSource. Skipping.");
							i.remove();
							continue;
						}
					}
					DSField field = ds.getField(fieldName);
					if (field == null) { 
						// try to get field from additionalOutputs 
						field = getAdditionalOutputsField(fieldName);
						if (field == null) {
							log.warn("Field name: '" + fieldName
									+ "' specified in group-by or summaryFunctions is not defined in data source. Skipping.");
							i.remove();
							continue;
						}
					}
					// The field-level flag defaults to the resolved DataSource or binding flag.
					if (!field.getBoolean("allowClientRequestedSummaries",
							allowClientRequestedSummaries)) {
						log.warn("Client-requested summarization is NOT allowed for field '"
								+ fieldName
								+ "' specified in group-by or summaryFunctions. Skipping.");
						i.remove();
						continue;
					}
				}
				
				// add the field
				if (!summaryFields.contains(fieldName)) {
					summaryFields.add(fieldName);
				}
			}
		}
		if (groupByList != null) {
			Iterator<String> i = groupByList.iterator();
			while (i.hasNext()) {
				String fieldNameString = (String) i.next();
				// groupBy clause can have field names separated by "," instead
				// of String array
				if (fieldNameString != null) {
					boolean fieldShouldBeRemoved = false;
					// A single groupBy entry may list several names, for example "a, b"; each is
					// trimmed before use.
					for (String fieldName : fieldNameString.split(",")) {
						fieldName = fieldName.trim();
						// Check if same field is already present in summary
						// functions
						if (summaryFunctionsMap != null
								&& summaryFunctionsMap.containsKey(fieldName)) {
							log.warn("Field name: '"
									+ fieldName
									+ "' is already specified in summary functions to use in select statement. Excluding it from group by clause.");
						} else {

							if (ds != null) {
								DSField field = ds.getField(fieldName);
								if (field == null) {
									// try to get field from additionalOutputs
									field = getAdditionalOutputsField(fieldName);
									if (field == null) {
										log.warn("Field name: '"
												+ fieldName
												+ "' specified in group-by or summary functions is not defined in data source. Skipping.");
										fieldShouldBeRemoved = true;
										continue;
									}
								}
								if (!field.getBoolean(
										"allowClientRequestedSummaries",
										allowClientRequestedSummaries)) {
									log.warn("Client-requested summarization is NOT allowed for field '"
											+ fieldName
											+ "' specified in group-by or summary functions. Skipping.");
									fieldShouldBeRemoved = true;
									continue;
								}
							}
							// Duplicates are dropped, and the first occurrence keeps its position.
							if (!summaryFields.contains(fieldName)) {
								summaryFields.add(fieldName);
								newGroupByList.add(fieldName);
							}
						}
					}
					if (fieldShouldBeRemoved) {
						i.remove();
					}
				}
			}
		}

		// Only accepted, split, de-duplicated names remain. Example: groupBy ["a, b", "c"] with
		// summaryFunctions {b: sum} gives summaryFields [b, a, c] and groupBy [a, c].
		// Summary-function fields come first.
		groupBy = newGroupByList;
		summaryFunctions = summaryFunctionsMap;
	}
	
	//
	// summary fields are fields from groupBy and summaryFunctions, taken from the
	// operationBinding "groupBy" and "summaryFunctions" or from the ones set on this request
	public List<String> getSummaryFields() {
		return this.summaryFields;
	}
	
	public boolean isSummary(){
		return this.summaryFields != null && this.summaryFields.size() > 0 ? true : false;
	}
    
    // client-requested group-by
    private List<String> groupBy = null;
    public List<String> getGroupBy() { return groupBy; }
    public DSRequest setGroupBy(List<String> groupBy) {
        this.groupBy = groupBy;
        rebuildFieldDataIfNeeded();
        return this;
    }
    public DSRequest setGroupBy(String... groupBy) {
        // Wrapped in a resizable ArrayList because buildSummaryFields removes rejected entries
        // from the list it reads through getGroupBy(), and a fixed-size Arrays.asList list would
        // throw UnsupportedOperationException.
        this.setGroupBy(new ArrayList(Arrays.asList(groupBy)));
        return this;
    }
    private Map<String, String> rawSummaryFunctions = null;

    public Map<String, SummaryFunctionType> getSummaryFunctions() { return summaryFunctions; }
    public DSRequest setSummaryFunctions(Map<String, SummaryFunctionType> summaryFunctions) {
        this.summaryFunctions = summaryFunctions;
        rebuildFieldDataIfNeeded();
        return this;
    }
    
    public Map<String,String> getRawSummaryFunctions() {
    	if(rawSummaryFunctions == null) {
    		if(isClientRequest()) {
    			// Read lazily from the client parameters on first call; for server-built requests
    			// it stays null unless set.
    			rawSummaryFunctions = (Map<String, String>) getParameter("summaryFunctions");
    		}
    	}
    	return rawSummaryFunctions;
    }
    public DSRequest setRawSummaryFunctions(Map<String,String> rawSummaryFunctions) {
    	this.rawSummaryFunctions = rawSummaryFunctions;
    	return this;
    }
    
    private List summaryFunctionFields;
    public List getSummaryFunctionFields() { return summaryFunctionFields; }
    public void setSummaryFunctionFields(List summaryFunctionFields) { this.summaryFunctionFields = summaryFunctionFields; }

    public static final long FETCH_ALL = -1;


    /**
     * Returns true if this DSRequest represents a request for a paged dataset.  Returns false if the request is for a
     * self-contained dataset that will be returned in full.
     * 
     * @return boolean
     */
    public boolean isPaged() {
        // The defaults are batchSize -1, startRow 0 and endRow -1, and any change makes the
        // request paged. For example, startRow 0 with endRow 75 is paged.
        return this.batchSize != -1 || this.startRow != 0 || this.endRow != -1;
    }
    
    private long batchSize = -1;
    private boolean _explicitBatchSize = false;
    public boolean _isExplicitBatchSize() {
		return this._explicitBatchSize;
	}
    public long getBatchSize() { return batchSize; }
    public DSRequest _setBatchSize(long batchSize) throws Exception {
		// A value set through setBatchSize is never overwritten here.
		if (!_explicitBatchSize) {
			this.batchSize = batchSize;
		}
		return this;
	}
    public DSRequest setBatchSize(long batchSize) { 
    	this.batchSize = batchSize; 
    	this._explicitBatchSize = true;
    	return this;
    }
    
    private long startRow = 0;

    public long getStartRow() { return startRow; }
    public DSRequest setStartRow(long startRow) { 
    	this.startRow = startRow;
    	return this;
    }
    
    static final public long ENDROW_UNSET = -1;
    private long endRow = ENDROW_UNSET;
    
    public long getEndRow() { return endRow; }
    public DSRequest setEndRow(long endRow) { 
    	this.endRow = endRow;
    	return this;
    }   
    public Boolean getProgressiveLoading() { return (Boolean)getParameter("progressiveLoading"); }
    public DSRequest setProgressiveLoading(Boolean progressiveLoading) {
        setParameter("progressiveLoading", progressiveLoading);
    	return this;
    }


    public Object getFieldValue(Object fieldName) {
        // check values first
        Map valueSet = getValues();
        // A null value falls through to the criteria, the same as an absent key.
        if (valueSet != null && valueSet.get(fieldName) != null) return valueSet.get(fieldName);
        // return nothing for adds
        if (DataSource.isAdd(getOperationType())) return null;
        // check criteria
        return getCriteriaValue(fieldName);
    }

    public Object getCriteriaValue(Object fieldName) {
        if (getIsAdvancedCriteria()) {
            AdvancedCriteria ac = getAdvancedCriteria();
            if (ac != null) {
                Object res = ac.getFieldValue((String)fieldName);
                if (res != null) return res;
            }
        } else {
            Map criteria = getCriteria();
            if (criteria != null && criteria.get(fieldName) != null) return criteria.get(fieldName);
        }
        return null;
    }

    public Object setCriteriaValue(String fieldName, Object value) {
        Object retValue = null;
        if (getIsAdvancedCriteria()) {
            AdvancedCriteria ac = getAdvancedCriteria();
            // Advanced criteria are ANDed with a new "equals" criterion rather than edited.
            // Earlier conditions on the field stay in place, and null is returned instead of the
            // old value.
            SimpleCriterion newCriterion = new SimpleCriterion(
				fieldName, "equals", value);
            Criterion oldCriterion = ac.asCriterion();
            ac = new AdvancedCriteria(DefaultOperators.And, newCriterion, oldCriterion);
            setAdvancedCriteria(ac);
        } else {
            Map criteria = getCriteria();
            // Simple criteria are replaced in place, and the previous value is returned.
            retValue = criteria.get(fieldName);
            criteria.put(fieldName, value);
            setCriteria(criteria);
        }
        return retValue;
    }

    public DSRequest setFieldValue(Object fieldName, Object value) {
        Map valueSet = getValues();
        // Add and update write into the values, creating an insertion-ordered map when none
        // exists. Every other operation type writes into the criteria instead.
        if (valueSet == null && DataSource.isAddOrUpdate(getOperationType())) {
            valueSet = new LinkedHashMap();
            setValues(valueSet);
        }

        if (DataSource.isAddOrUpdate(getOperationType())) {
            valueSet.put(fieldName, value);
        } else {
            setCriteriaValue(fieldName.toString(), value);
        }
        return this;
    }
    
    public String getDataSourceName() { return dataSourceName; } 

    public DSRequest setDataSource(String dataSource) { return setDataSourceName(dataSource); }
    
    public DSRequest setDataSourceName(String dataSourceName) {
		// Setting the same name, or null when the name is already null, is a no-op and skips
		// ensureRCSActive and the reload.
		if (this.dataSourceName == null && dataSourceName == null ||
			dataSourceName != null && dataSourceName.equals(this.dataSourceName))
		{
    		return this;
		}
    	ensureRCSActive();
    	this.dataSourceName = dataSourceName;
    	this.ds = null; //cache will be invalidated
    	// The DataSource is resolved eagerly. A failure is only logged, so the name is still set
    	// but no default text match style is applied.
    	try {
			this.getDataSource();
		} catch (Exception e) {
			log.warn("Caught exception attempting to get DataSource",e);
		}
    	if (this.ds != null) applyDefaultTextMatchStyle(this.ds);
    	return this;
	}
    
    public DataSource getDataSource() throws Exception {
    	if (this.ds == null && getDataSourceName() != null) {
			ensureRCSActive();
			// The sandbox is asserted once, before the first lookup.
			if (sandboxContext!=null && !assertedSandbox) {
				assertSandbox();
			}
    		this.ds = this.getCachedDataSourceInstance(this.getDataSourceName());
    		if (this.ds==null) {
				this.ds = DataSourceManager.getDataSource(this.getDataSourceName(), this);
		        log.debug("Caching instance "+(this.ds==null ? "null" : this.ds.getInstanceId() + " of DS '" + this.ds.getID() + "' from DSRequest.getDataSource()"));
				if (this.ds!=null) {
					// The name is replaced by the resolved DataSource's name, so the cache entry
					// is stored under that name, not necessarily the requested one.
					dataSourceName = this.ds.getName();
				}
	    		// A null result is cached too, but ds stays null, so the next call looks it up
	    		// again.
	    		this.cacheDataSourceInstance(this.getDataSourceName(), this.ds);
    		}
    	}
    	return this.ds;
    }
    
    public DSRequest setDataSource(DataSource ds) {
        // An identical instance returns early without the checkRCSCanBeReused check.
        if (ds == this.ds)
    		return this;
    	checkRCSCanBeReused();
        this.ds = ds;
    	// Passing null clears the instance but keeps dataSourceName, so the next getDataSource()
    	// reloads by that name.
    	if (ds!=null) {
    		this.dataSourceName = ds.getName();
    		applyDefaultTextMatchStyle(ds);
    	}
    	return this;
	}
    
    public void clearDataSource(){
    	setDataSource((DataSource)null);
    }
    
    public boolean isDataSourceNull(){
    	return ds == null;
    }

    /**
     * For each query field, maintain a mapping to a Map representing criteria that define the query field. The Map
     * has a "criteria" key with the criteria object.
     */
    private Map<String, Map> queryFields;

    private Object constraints = null;

    /**
     * Set on the first call. Later calls return at once, even if they pass different criteria.
     */
    private boolean queryFieldsCollected = false;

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

    /**
     * Once true, setJoinTransaction throws and freeAllResources stops ignoring calls.
     */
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

    private boolean addInexpensiveFields = false;

    public void executePostUpdateDataSourceOperations(DSResponse dsResponse) throws Exception {

        // Runs only for responses carrying the "_cameThruDsExecute" marker, which
        // executePostTransformOperations clears.
        if (!Boolean.TRUE.equals(dsResponse.getParameter("_cameThruDsExecute"))) return;

        // Only add, remove and update operations trigger the DataSource's post-update operations.
        if (DataSource.isAdd(this.getOperationType()) ||
            DataSource.isRemove(this.getOperationType()) ||
            DataSource.isUpdate(this.getOperationType()))
                this.getDataSource().executePostUpdateDataSourceOperations(this, dsResponse);     
    }

    public void executePostCacheSyncTransformations(DSResponse dsResponse) throws Exception {

        if (DataSource.isFetch(this.getOperationType())) {
            this.fetchRelatedValues(dsResponse);

            DataSource _ds = this.getDataSource();
            if (_ds!=null
                && DataSource.isFetch(this.getOperationType()) && 
                _ds.shouldApplyManualAggregation()) {
                    Map _wCrit = this.getWorkingCriteriaMap();
                    
                    // Both criteria must be stored before aggregation runs, because the second
                    // filter pass below reads "_postAggregationCriteria" back from the request
                    // attributes.
                    setAttribute("_postAggregationCriteria", getPostAggregationCriteria(_wCrit));
                    setAttribute("_preAggregationCriteria", getPreAggregationCriteria(_wCrit));
            }

            // Order matters: filter on the plain criteria, group and aggregate, filter the
            // aggregated rows on the post-aggregation criteria, and sort last so the sort sees the
            // final rows.
            this.applyManualFilter(dsResponse, null);
            if (this.applyManualGroupByAndAggregation(dsResponse))
                this.applyManualFilter(dsResponse, this.getAttribute("_postAggregationCriteria"));

            this.applyManualSort(dsResponse);
        }

        List outputColumns = null;

        // look up the operation binding, if we have a DataSource
        Map operationBinding = null;
        DataSource ds = this.getDataSource();
        if (ds != null) {
            operationBinding = ds.getOperationBinding(this.getOperationType(), this.getOperationId());
        }

        // if there's a operation binding and it has an outputs directive
        if (operationBinding!=null && operationBinding.get("outputs")!=null) {
            String outputString = (String)operationBinding.get("outputs");
            // The list is split on commas and trimmed, so "a, b ,c" gives [a, b, c].
            String[] outputArray = outputString.split(",");

            // set up the output columns
            outputColumns = new ArrayList();
            for (int i=0; i<outputArray.length; i++){
                outputColumns.add(outputArray[i].trim());
            }
        }

        // we don't apply any of this if we're in loadSchema
        if("loadSchema".equals(this.getOperationType()))
            return;

        List<String> clientOutputs  = null;
        // With addInexpensiveFields set, the list consolidated by an earlier call is reused in
        // place of the client's outputs.
        if (addInexpensiveFields && consolidatedOutputs != null) {
            clientOutputs = consolidatedOutputs;
        } else {
            clientOutputs = this.outputs() ;
        }
        
        // the client gave outputs; reconcile them with any server outputs
        if (clientOutputs != null) {
        	
        	boolean unionMode;
            if (outputColumns != null) {
                // are all the client outputs also in the server outputs?
                if (outputColumns.containsAll(this.outputs())){
                    outputColumns = this.outputs();
                } else {
                	// intersect
                	List<String> resultList = new ArrayList<String>();
                	Boolean tempbool = true;
                	for (String item : clientOutputs) {
                		if (outputColumns.contains(item))
                			resultList.add(item);
                	}
                	// The intersection keeps client order. With server outputs "a,b", client [b,c]
                	// gives [b]; client [c] gives nothing, so [a,b] is kept.
                	if (resultList.size()>0)
                		outputColumns = resultList;
                	else
                		log.warn("The dsRequest contains a client-specified 'outputs', but this does not contain any fields that are also present in the server-specified 'outputs' for this operationBinding (" + this.getOperationId() + "). Ignoring the client-specified value");
                }
            } else {
                // need to build the server side outputs from the client specified

                // get the field names form the DS
                List fieldNames = ds._getFieldNames();

                // go through the names in 'outputs' and figure out if they are valid
                outputColumns = new ArrayList<String>();
                // In unionMode every client name is accepted, even if it is not a field of this
                // DataSource.
                unionMode = Boolean.TRUE.equals(this.getAttribute("unionMode"));
                for (Iterator i = clientOutputs.iterator(); i.hasNext() ;) {

                    String outputName = (String) i.next();

                    // names that aren't fields of this DataSource (unless we're in unionMode)
                    if (!unionMode && !fieldNames.contains(outputName)) {
                        // see if it's a dynamicInclude
                        if (IncludeFromDefinition.isDynamicInclusion(outputName)) {
                            // A dynamic inclusion is recorded under the field name it resolves to,
                            // not under the raw client string.
                            IncludeFromDefinition work = new IncludeFromDefinition(outputName, this);
                            outputColumns.add(work.getThisFieldName());
                        } else {
                            if (this.getAdditionalOutputsField(outputName) != null) {
                                outputColumns.add(outputName);
                            } else {
                                log.warn("The dsRequest contains a client-specified 'outputs' which contains a reference to a field '" + outputName + "' that is not on this DataSource and is not a dynamic reference to a field on another DataSource. Ignoring it.");
                            }
                        }
                    } else {
                        outputColumns.add(outputName);
                    }
                }
            }

            // Stored so that later calls with addInexpensiveFields set can reuse it.
            consolidatedOutputs = outputColumns;
        }

        List dataList = dsResponse.getDataList();

        // retain an unfiltered dataList
        List unfilteredDataList = null;
        // The copy is a new list holding the same record objects, so later steps that drop or
        // replace entries leave it intact, but the hash field removal below also changes the
        // records it holds.
        if (dataList != null)
            unfilteredDataList = new ArrayList(dataList);

        DeclarativeSecurity.applyCreatorOverridesToResultSet(dataList, this);

        applyVisibleWhenFiltering(dataList);

        // remove hash fields that aren't in the outputs
	    if (ds != null && dataList != null) {
	    	// Names are collected first and removed afterwards. Hash fields stay when getOutputs()
	    	// is null, and entries that are not Maps are skipped.
	    	List<String> fieldsToRemove = new ArrayList<String>();
            for (DSField field : ds.getFields()) {
                // if this is a hash field remove it at this point if it isn't in the outputs
               if (field.getStoreWithHash() != null) {
                   List outputs = getOutputs();
                   if (outputs != null && !outputs.contains(field.getName()))
                   		fieldsToRemove.add(field.getName());
               }
            }
            for (String fieldName : fieldsToRemove) {	
                for (Object obj: dataList) {
	                if (!(obj instanceof Map)) continue;
	                Map record = (Map) obj;
	            	record.remove(fieldName);
	            }
	        }     
	    }

        // transform the response
        Map transformContext = new HashMap();
        transformContext.put("responseObjectsUnfiltered", unfilteredDataList);
        ds.applyEarlyResponseTransformations(this, dsResponse, transformContext);

        // transformResponse may already have been applied to this request
        if (!Boolean.TRUE.equals(getAttribute("transformResponseApplied"))) {
            ds.transformResponse(dsResponse.getDataList(), this, dsResponse);
            setAttribute("transformResponseApplied", true);
        }
        ds.applyTransformResponseScript(this, dsResponse, transformContext);

        ds.applyFieldValueScripts(this, dsResponse);

    }

    /**
     * Applies the operation binding's export settings to the response, runs any direct
     * export and sends any mail defined on the operation binding.
     * @param dsResponse response produced by the {@code DataSource}
     * @throws Exception problem occurred
     */
    public void executePostTransformOperations(DSResponse dsResponse) throws Exception {

        // Clearing this marker makes any later executePostUpdateDataSourceOperations call on this
        // response return at once, so post-update operations run at most once per response.
        dsResponse.setParameter("_cameThruDsExecute", null);

        Map operationBinding = null;
        DataSource ds = this.getDataSource();
        if (ds != null)
            operationBinding = ds.getOperationBinding(this.getOperationType(), this.getOperationId());
        // if we got an operationBinding, see if it has any export properties
        if (operationBinding!=null) {
            // Only keys present in the binding override the response; each value is cast, so a
            // value of another type throws ClassCastException.
            if (operationBinding.containsKey("exportResults")) {
                Boolean exportResults = (Boolean) operationBinding.get("exportResults");
                dsResponse.setExportResults(exportResults);
            }
            if (operationBinding.containsKey("exportFilename")) {
                dsResponse.setExportFilename((String) operationBinding.get("exportFilename"));
            }
            if (operationBinding.containsKey("exportAs")) {
                dsResponse.setExportAs((String) operationBinding.get("exportAs"));
            }
            if (operationBinding.containsKey("exportDelimiter")) {
                dsResponse.setExportDelimiter((String) operationBinding.get("exportDelimiter"));
            }
            if (operationBinding.containsKey("exportTitleSeparatorChar")) {
                dsResponse.setExportTitleSeparatorChar((String) operationBinding.get("exportTitleSeparatorChar"));
            }
            if (operationBinding.containsKey("lineBreakStyle")) {
                dsResponse.setLineBreakStyle((String) operationBinding.get("lineBreakStyle"));
            }
            if (operationBinding.containsKey("exportDisplay")) {
                dsResponse.setExportDisplay((String) operationBinding.get("exportDisplay"));
            }
            if (operationBinding.containsKey("exportHeader")) {
                dsResponse.setExportHeader((String) operationBinding.get("exportHeader"));
            }
            if (operationBinding.containsKey("exportHeaderless")) {
                dsResponse.setExportHeaderless(DataTools.asBoolean(operationBinding.get("exportHeaderless"), false));
            }
            if (operationBinding.containsKey("exportFooter")) {
                dsResponse.setExportFooter((String) operationBinding.get("exportFooter"));
            }
            if (operationBinding.containsKey("exportFields")) {
                Map map = (Map) operationBinding.get("exportFields");
                // Only the value under the map's first key is used, and only if it is a List; the
                // map must not be empty.
                Object value = map.get(map.keySet().toArray()[0]);
                if (value != null && value instanceof List)
                    dsResponse.setExportFields((List) value);
            }
            if (operationBinding.containsKey("exportDatesAsFormattedString")) {
                Boolean exportDatesAsFormattedString = (Boolean) operationBinding.get("exportDatesAsFormattedString");
                dsResponse.setExportDatesAsFormattedString(exportDatesAsFormattedString);
            }
            if (operationBinding.containsKey("exportNumbersAsFormattedString")) {
                Boolean exportNumbersAsFormattedString = (Boolean) operationBinding.get("exportNumbersAsFormattedString");
                dsResponse.setExportNumbersAsFormattedString(exportNumbersAsFormattedString);
            }
        }

        // Export directly when there is no RPCManager and we're writing to the filesystem, when an
        // export stream or export object was given, or when exportAs is "objects"
        if ((this.getRPCManager() == null && this.shouldExportToFilesystem()) || this.getExportTo() != null || this.getExportObjectCalled() || "objects".equals(this.getExportAs())) {
            this.copyExportSettingsToResponse(dsResponse);

            List data = new ArrayList();
            Iterator iterator = null;
            Object initData = dsResponse.getData();
            // Data is normalized for export: a List is used as is, an array is copied, an Iterator
            // is streamed, and anything else, null included, becomes a one-element list.
            if (initData instanceof List) {
                data = (List)initData;
            } else if (initData instanceof Object[]) {
                Object[] arr = (Object[])initData;
                for (int i=0; i<arr.length; i++)
                    data.add(arr[i]);
            } else if (initData instanceof Iterator) {
                iterator = (Iterator) initData;
            } else {
                data.add(initData);
            }

            Map fieldMap = this.getExportFieldTitles();
            // When the caller supplied titles, fieldMap is left untouched; otherwise it is filled
            // with the titles computed below.
            boolean receivedTitleMap = true;
            if (fieldMap == null) {
                fieldMap = new HashMap();
                receivedTitleMap = false;
            }

            ds = (dsResponse.getDataSource() != null ? dsResponse.getDataSource() : this.getDataSource()); 

            List<String> fieldNames = dsResponse.getExportFields();

            Map<String, String> otherFields;
            List<String> finalFields;
            {
                finalFields = (List<String>) dsResponse.getParameter("exportFields");
                if (finalFields == null)
                    finalFields = new ArrayList<String>();

                // Export fields are built here only if none were passed in the "exportFields"
                // parameter; a passed list is used as given.
                boolean createExportFields = finalFields.isEmpty();
                if (fieldNames == null || fieldNames.isEmpty())
                    fieldNames = ds._getFieldNames();

                // canExport:false fields are dropped only when the request has no values; with
                // values present, every field name is kept and titles become attribute names.
                if (this.getValues(false) == null || this.getValues(false).size() == 0) {
                    List<String> filtered = new ArrayList<String>();
                    for (String fn : fieldNames) {
                        DSField f = ds.getField(fn);
                        if (f != null && f.get("canExport") != null && !f.getBoolean("canExport"))
                            continue;
                        filtered.add(fn);
                    }

                    fieldNames = filtered;
                }

                String exportAs = dsResponse.getExportAs();
                if (exportAs != null) {
                    exportAs = exportAs.toLowerCase();
                    }

                String lineBreakStyle = dsResponse.getLineBreakStyle();
                    if (lineBreakStyle != null) {
                    lineBreakStyle = lineBreakStyle.toLowerCase();
                }

                String separatorChar = dsResponse.getExportTitleSeparatorChar();

                otherFields = (Map<String, String>) dsResponse.getParameter("exportOtherFields");
                if (otherFields == null)
                    otherFields = new HashMap<String, String>();

                // Titles are computed only when there are neither header spans nor caller-supplied
                // other fields.
                boolean createOtherFields = dsResponse.getParameter("exportHeaderSpans") == null 
                    && otherFields.isEmpty();

                for (int i=0; i<fieldNames.size(); i++){
                    String fieldName = (String) fieldNames.get(i);
                    if (createOtherFields && !otherFields.containsKey(fieldName)) {
                        String fieldTitle = fieldName;
                        Map exportFieldTitles = this.getExportFieldTitles();
                        DSField field = ds.getField(fieldName);
                        // Title precedence: an explicit export title from the request, then a
                        // non-hidden field's exportTitle, then its title; otherwise the field name
                        // stays.
                        if (exportFieldTitles != null && exportFieldTitles.containsKey(fieldName))
                            fieldTitle = (String) exportFieldTitles.get(fieldName);
                        else if (field != null && !field.getBoolean("hidden"))
                            fieldTitle = field.getProperty("exportTitle") != null ? field.getProperty("exportTitle") : field.getTitle();

                        if ("xml".equals(exportAs)) {
                            if (separatorChar == null)
                                separatorChar = "";
                            if (fieldTitle == null)
                                fieldTitle = fieldName;
                            // For XML, "$&<>()" and spaces become the separator. With no
                            // separator, "Unit Price ($)" gives "UnitPrice"; with "_" it gives
                            // "Unit_Price____".
                            fieldTitle = fieldTitle.replaceAll("[$&<>() ]", separatorChar);
                        }
                        if (!receivedTitleMap)
                            fieldMap.put(fieldName, fieldTitle);
                        // Keyed by the DataSource field's name when the field exists, otherwise by
                        // the requested name.
                        otherFields.put(field != null ? field.getName() : fieldName, fieldTitle);
                    }
                    if (createExportFields && !finalFields.contains(fieldName)) {
                        finalFields.add(fieldName);
                    }
                }
                
                // A LinkedHashMap keeps the settings in insertion order.
                Map settings = new LinkedHashMap();
                settings.put("exportAs", exportAs);
                settings.put("lineBreakStyle", lineBreakStyle);
                settings.put("exportDelimiter", dsResponse.getExportDelimiter());
                settings.put("dataSource", ds);
                settings.put("exportFields", finalFields);
                settings.put("exportHeader", dsResponse.getExportHeader());
                settings.put("exportHeaderless", dsResponse.getExportHeaderless());
                settings.put("exportFooter", dsResponse.getExportFooter());
                settings.put("exportOtherFields", otherFields);
                settings.put("exportDatesAsFormattedString", dsResponse.getExportDatesAsFormattedString());
                settings.put("exportNumbersAsFormattedString", dsResponse.getExportNumbersAsFormattedString());
                settings.put("formulaFields", dsResponse.getParameter("formulaFields"));
                settings.put("formulaRemap", dsResponse.getParameter("formulaRemap"));
                settings.put("exportDefaultBGColor", dsResponse.getParameter("exportDefaultBGColor"));
                settings.put("exportAlternateRowBGColor", dsResponse.getParameter("exportAlternateRowBGColor"));
                settings.put("exportRowBGColors", dsResponse.getParameter("exportRowBGColors"));
                settings.put("exportColumnBGColors", dsResponse.getParameter("exportColumnBGColors"));
                settings.put("exportRawValues", dsResponse.getParameter("exportRawValues"));
                settings.put("exportCurrencySymbol", dsResponse.getParameter("exportCurrencySymbol"));
                settings.put("exportHeaderHeight", dsResponse.getParameter("exportHeaderHeight"));
                settings.put("exportHeaderSpans", dsResponse.getParameter("exportHeaderSpans"));
                settings.put("exportFieldPixelWidths", dsResponse.getParameter("exportFieldPixelWidths"));
                settings.put("exportWidthScale", dsResponse.getParameter("exportWidthScale"));
                settings.put("exportWrapHeaderTitles", dsResponse.getParameter("exportWrapHeaderTitles"));
                settings.put("exportAlignments", dsResponse.getParameter("exportAlignments"));
                settings.put("exportStreaming", dsResponse.getParameter("exportStreaming"));
                settings.put("exportPropertyIdentifier", dsResponse.getParameter("exportPropertyIdentifier"));
                settings.put("exportTZ", dsResponse.getParameter("exportTZ"));
                settings.put("exportValueFields", DataTools.asBooleanObject(dsResponse.getParameter("exportValueFields")));
                if (this.getValues(false) != null && this.getValues(false).size() != 0) {
                    settings.put("useTitlesAsAttributeNames", true);
                } else {
                    settings.put("useTitlesAsAttributeNames", false);
                }
                

                DataExport de = DataExport.getDataExport(settings, this);
                
                OutputStream os = null;
                String qname = null;
                if (shouldExportToFilesystem()) {
                    if (dsResponse.getExportTo() != null) {
                        os = dsResponse.getExportTo();
                    } else {
                        // Filesystem export needs export.allow.filesystem set to true; without it
                        // the response is switched off filesystem export and os stays null.
                        if (!config.getBoolean("export.allow.filesystem", false)) {
                            log.warn("Cannot export to filesystem because the system is not configured to allow it. Add 'export.allow.filesystem: true' to your server.properties file to correct this");
                            dsResponse.setExportToFilesystem(false);
                        } else {
                            qname = config.getPath("export.location");

                            if (qname == null) qname = "";
                            // A slash is added only between non-empty parts lacking one, so
                            // "/data", "reports" and "out.csv" give "/data/reports/out.csv".
                            if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
                            qname += dsResponse.getExportPath();
                            if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
                            qname += dsResponse.getExportFilename();
                            os = new BufferedOutputStream(new AtomicFileOutputStream(qname));
                            log.info("Trying to export to file " + qname);
                        }
                    }
                }

                if (iterator == null) {
                    iterator = data.iterator();
                }
                de.exportResultSet(iterator, fieldMap, os, dsResponse);

                // This also closes a stream that came from the response's getExportTo.
                if(os != null) {
                    os.close();
                }
            }
       }

       // Load mail settings from the operationBinding as well
       if (operationBinding != null && operationBinding.get("mail") != null && !this.beenThroughMailProcessing) {
           // don't double process mail
           this.beenThroughMailProcessing = true;

           List mailDefs;
           // A single mail definition is wrapped so one or many are handled alike.
           if (!(operationBinding.get("mail") instanceof List)) {
                mailDefs = new ArrayList();
                mailDefs.add(operationBinding.get("mail"));
           } else {
               mailDefs = (List) operationBinding.get("mail");
           }

           for (Iterator i = mailDefs.iterator() ; i.hasNext() ; ) {
               Map mail = (Map) i.next();

               // get the data to make individual email on
               Object baseData;
               baseData = dsResponse.getData();

               // allow developer override of the data to use for the multiplicity.
               String msgData = (String) mail.get("messageData");
               // messageData is evaluated as a Velocity expression, and its result replaces the
               // response data as the source of records.
               if(msgData != null) {
                   // we've got an override
                   baseData = Velocity.evaluate(msgData, Velocity.getStandardContextMap(this));
               }

               // use a flag set in the configuration to know whether we're looking to send one email for the whole result set
               List data = null;
               if (mail.get("multiple") != null) {
                 Boolean multiple = (Boolean) mail.get("multiple");
                 // multiple=false sends one message built from the first record only.
                 if (!multiple) {
                    data = new ArrayList();
                    if (baseData instanceof List) {
                      data.add(((List)baseData).get(0));
                    } else {
                      data.add(baseData);
                    }
                 }
               }

               // create the data to use for the multiplicity
               if (data == null) {
                   // When multiple is absent or true, one message is sent per record; null data
                   // sends none.
                   if (baseData instanceof List) {
                       data = (List) baseData;
                   } else {
                       data = new ArrayList();

                       // allow the base data to be null
                       if(baseData != null) {
                           data.add(baseData);
                       }
                   }
               }

               // extract the message template, whichever is specified
               String messageTemplate = (String) mail.get("messageTemplate");
               String templateFile = (String) mail.get("templateFile");

               // Neither template given: this definition is skipped. Both given: both are passed
               // on to the message below.
               if (templateFile == null && messageTemplate == null) {
                 log.warn("DataSource "+this.getDataSourceName()+", operation "+operationBinding.get("operationId")+": A <mail> defiition is given, but it does not provide a templateFile property or a <messageTemplate> element. One of these is required - it will form the body of the email.");
                 continue;
               } else if (templateFile != null && messageTemplate != null) {
                   log.warn("DataSource "+this.getDataSourceName()+", operation "+operationBinding.get("operationId")+": The <mail> defiition for this operation provides both a templateFile property and a <messageTemplate> element. Only one of these is allowed - ignoring the templateFile property.");
               }

               // handle multiplicity
               for (Iterator j = data.iterator() ; j.hasNext() ; ) {
                   // create the full set of values
                   Map item;
                   Object nextItem = j.next();
                   if (nextItem instanceof Map) {
                       // The record is copied, so merging it into the context leaves the response
                       // data unchanged.
                       item = new HashMap((Map)nextItem);
                   } else {
                       if (!(nextItem instanceof JSONFilter)) {
                           log.warn("Encountered non-Map object ["+nextItem+"] while processing email definitions");
                           continue;
                       }
                       // JSONFilter entries are unwrapped; only Map contents yield a message.
                       nextItem = ((JSONFilter)nextItem).getObj();
                       if (!(nextItem instanceof Map)) {
                           log.warn("Encountered non-Map object ["+nextItem+"] while processing email definitions");
                           continue;
                       }
                       item = new HashMap((Map)nextItem);
                   }

                   // construct the basic message
                   TemplatedMailMessage msg;
                   msg = new TemplatedMailMessage(this);

                   // add any mail settings given
                   if (mail.get("from") != null) {
                       msg.setFrom((String) mail.get("from"));
                   }
                   if (mail.get("replyTo") != null) {
                       msg.setReplyTo((String) mail.get("replyTo"));
                   }
                   if (mail.get("to") != null) {
                       msg.addRecipients((String) mail.get("to"), Message.RecipientType.TO);
                   }
                   if (mail.get("cc") != null) {
                       msg.addRecipients((String) mail.get("cc"), Message.RecipientType.CC);
                   }
                   if (mail.get("bcc") != null) {
                       msg.addRecipients((String) mail.get("bcc"), Message.RecipientType.BCC);
                   }
                   if (mail.get("subject") != null) {
                       msg.setSubject((String) mail.get("subject"));
                   }
                   if (mail.get("contentType") != null) {
                       msg.setContentType((String) mail.get("contentType"));
                   }
                   if (mail.get("encoding") != null) {
                       msg.setEncoding((String) mail.get("encoding"));
                   }
                   if (mail.get("host") != null) {
                       msg.setHost((String) mail.get("host"));
                   }
                   if (mail.get("port") != null) {
                       msg.setPort((String) mail.get("port"));
                   }
                   if (mail.get("auth") != null) {
                       msg.setAuth((String) mail.get("auth"));
                   }
                   if (mail.get("user") != null) {
                       msg.setUser((String) mail.get("user"));
                   }
                   if (mail.get("password") != null) {
                       msg.setPassword((String) mail.get("password"));
                   }

                   // pass any other non-empty mail properties through to the message
                   for (Object key : mail.keySet()) {
                       // Keys not handled above go through as message properties if non-blank;
                       // each value is cast to String, so other types throw.
                       if (!knownMailProps.contains(key)) {
                           Object value = mail.get(key);
                           if (value != null && !"".equals(((String) value).trim())) {
                             msg.setProperty((String) key, (String) value);
                           }
                       }
                   }

                   // The record's values are merged into the standard Velocity context used to
                   // render the template.
                   Map contextMap = DataTools.mapMerge(Velocity.getStandardContextMap(this), item);
                   msg.setContextMap(contextMap);

                   msg.setMessageTemplate(messageTemplate);
                   msg.setTemplateFile(templateFile);

                   // install the value wrappers into the context
                   IOWrapper.installWrappersToContext(contextMap, (Map)nextItem);

                   msg.buildMessage(new HashMap(), (String)null);

                   // A failed send is only logged, so the remaining records and definitions still
                   // get their messages.
                   try {
                       msg.send();
                   } catch (Exception e) {
                     log.warn(e);
                   }
               }
           }
       }
    }

    /**
     * Must list every key handled explicitly above, or that key would also be passed through as a
     * raw property.
     */
    private static List<String> knownMailProps;

    static {
        knownMailProps = new ArrayList<String>() {{
        	add("messageData");
        	add("multiple");
        	add("messageTemplate");
        	add("templateFile");
            add("from");
            add("replyTo");
            add("to");
            add("cc");
            add("bcc");
            add("subject");
            add("contentType");
            add("encoding");
            add("host");
            add("port");
            add("auth");
            add("user");
            add("password");
        }};
    }

    DateTime currentDateTime;

    /**
     * Returns the request's current date/time as a {@code Date}.
     */
    public synchronized Date getCurrentDate() {
        return this.getCurrentDateTime().toDate();
    }

    /**
     * Returns the request's current date/time in UTC as a {@code Date}.
     */
    public synchronized Date getCurrentDateUTC() {
        return this.getCurrentDateTimeUTC().toDate();
    }

    private static String responseDataRegex;
    private static Pattern responseDataPattern;
    private static String responsesRegex;
    private static Pattern responsesPattern;

    /**
     * The instant is fixed lazily and once per request, so every use within the request sees the
     * same time. synchronized prevents two concurrent first calls from creating different values.
     */
    public synchronized DateTime getCurrentDateTime() {
        if (currentDateTime == null) {
            currentDateTime = new DateTime();
        }
        return currentDateTime;
    }

    /**
     * withZone changes only the zone, not the instant, so this matches getCurrentDateTime.
     */
    public synchronized DateTime getCurrentDateTimeUTC() {
        return getCurrentDateTime().withZone(DateTimeZone.UTC);
    }

    /**
     * Primary-key values for operations other than add and custom go into the criteria rather than
     * the values, because those operations identify the target record through criteria. For
     * example, an update setting "id" puts the value in the criteria map. Advanced criteria take
     * the value through setCriteriaValue and return early. A working criteria copy, when present,
     * also gets the value so the in-progress criteria stays in step. Non-key fields, and every
     * field on add or custom, land in the values.
     */
    private void applyFieldValue(String fieldName, Object value) throws Exception {
        boolean isKey = getDataSource().getPrimaryKeys().contains(fieldName);
        Map valueset = getValues();
        if (isKey && !DataSource.isAdd(getOperationType()) && !DataSource.isCustom(getOperationType())) {
            // primary key values go into the criteria for operations other than add and custom
            valueset = getCriteria();
            if (getIsAdvancedCriteria()) {
                setCriteriaValue(fieldName, value);
                return;
            }
            if (workingCriteria != null) {
                getProcessingCriteriaMap().put(fieldName, value);
            }
        }
        valueset.put(fieldName, value);
    }

    private void applyFieldValueExpressions() throws Exception {
        // Client requests skip expression evaluation entirely when this setting is false; it
        // defaults to true. Server requests always evaluate.
        if (this.isClientRequest() && !config.getBoolean("dataSource.allowClientFieldValueExpressions", true)) {
            return;
        }

        Map expressions = getFieldValueExpressions();
        if (expressions == null) {
            return;
        }
        // currentDate is read once before the loop, so every $currentDate field in one request
        // gets the same value.
        Date currentDate = getCurrentDate();

        Map params = Velocity.getStandardContextMap(this);

        Iterator i = expressions.keySet().iterator();
        while (i.hasNext()) {
            String fieldName = (String)i.next();
            // Each expression must be a non-null String; it is cast and trimmed before use.
            String value = ((String) expressions.get(fieldName)).trim();
            // Client requests may use only the fixed variables and the two pattern-checked forms.
            // Anything else throws and stops the loop, while fields already applied keep their
            // values.
            if (this.isClientRequest()) {
                // only allow fixed variable evaluations
                if ("$currentDate".equals(value)) {
                    applyFieldValue(fieldName, currentDate);
                } else if ("$transactionDate".equals(value)) {
                    // Without a transaction, $transactionDate falls back to the current date.
                    if (getDsTransaction() != null) applyFieldValue(fieldName, params.get("transactionDate"));
                    else applyFieldValue(fieldName, currentDate);
                } else if ("$userId".equals(value)) {
                    applyFieldValue(fieldName, this.getUserId());
                } else if ("$masterId".equals(value)) {
                    applyFieldValue(fieldName, this.getMasterId(fieldName, true));
                } else if (isValidResponseDataExpression(value)) {
                    Object evaluated =
                        Velocity.evaluate(value, params, getOperationId(), getDataSource(), false, true);
                    applyFieldValue(fieldName, evaluated);
                } else if (isValidResponsesExpression(value)) {
                    Object evaluated =
                        Velocity.evaluate(value, params, getOperationId(), getDataSource(), false, true);
                    applyFieldValue(fieldName, evaluated);
                } else {
                    String msg = "Value '" + value + "' not allowed in fieldValueExpression: client-initiated fieldValueExpressions "+
                                    "may only be one of the documented fixed variable names, prefixed with '$'.  Please scan the client-side docs "+
                                    "for 'fieldValueExpressions'";
                    log.warn(msg);
                    throw new Exception(msg);
                }
            } else {
                System.out.println("Evaluating '" + value + "' to '" + Velocity.evaluate(value,params) + "'");
                // For fields where foreignKey is set to a valid "dataSourceID.fieldName",
                // make the $masterId variable available while evaluating this field's expression
                Velocity.setMasterIdHandler(params, this, fieldName);
                applyFieldValue(fieldName, Velocity.evaluate(value,params));
            }
        }
    }

    public boolean isValidResponseDataExpression(String value) {
        Matcher matcher = responseDataPattern.matcher(value);
        return matcher.matches();
    }

    public boolean isValidResponsesExpression(String value) {
        Matcher matcher = responsesPattern.matcher(value);
        return matcher.matches();
    }

    
    /*
     * determine the $masterId variable available inside field
     * value expressions, from the last "add" response of the DataSource
     * that fieldName foreignKeys into
     */
    public Object getMasterId(String fieldName, boolean warn) throws Exception {
        DSTransaction dsTransaction = getDsTransaction();

        if (dsTransaction == null) {
            if (warn) log.warn("$masterId cannot be determined - no DSTransaction");
            return null;
        }
        DataSource ds = getDataSource();

        if (ds == null) {
            if (warn) log.warn("$masterId cannot be determined - no DataSource on this DSRequest");
            return null;
        }
        DSField field = ds.getField(fieldName);

        if (field == null) {
            if (warn) log.warn("$masterId cannot be determined - field '" + fieldName + "' not found");
            return null;
        }

        if (field.getForeignKey() == null) {
            if (warn) log.warn("$masterId cannot be determined - field '" + fieldName + "' does not declare a foreignKey");
            return null;
        }
        // "order.id" names DataSource "order" and field "id". A name with no dot refers to a field
        // on this DataSource. With more than two parts, only the first two are used.
        String[] fkElements = field.getForeignKey().split("\\.");
        DataSource otherDS = null;
        String otherFieldName = null;

        if (fkElements.length == 1) {
            otherDS = ds;
            otherFieldName = fkElements[0];
        } else {
            otherDS = DataSourceManager.getDataSource(fkElements[0],this);
            otherFieldName = fkElements[1];
        }
        if (otherDS == null) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - the foreignKey definition (" + field.getForeignKey() +  
                    ") does not name a DataSource known to the system");
            return null;
        }
        if (otherDS.getField(otherFieldName) == null) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - the foreignKey definition (" + field.getForeignKey() + 
                    ") targets a field  that does not exist on the target DataSource"); 
            return null;
        }
        // Only the most recent "add" response in the transaction for the master DataSource is
        // consulted.
        DSResponse lastResponse = (DSResponse)dsTransaction.findLastResponse(otherDS.getName(), "add");
        if (lastResponse == null) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - no prior \"add\" operation to the master DataSource " + otherDS.getName()  +
                    " was found");
            return null;
        }
        //The column may be null, but if the response didn't contain the column, it might be an indication
        //of an error
        Map record = lastResponse.getRecord();
        // A key that is present with a null value returns null without a warning. Every failure
        // path returns null, and warn only controls logging.
        if (!record.containsKey(otherFieldName)) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - the response data for the prior \"add\" operation to the master DataSource " +
                    otherDS.getName() + " did not contain a value for field \"" + otherFieldName + "\"");
            return null;
        }
        return record.get(otherFieldName);
    }

    /**
     * Returns a map of fieldName -> expression as provided by the
     * caller.
     * @return Map of fieldName -> expression,
     */
    public Map getFieldValueExpressions() {
        // Returns null when no expressions were set; applyFieldValueExpressions then does nothing.
        return (Map)getParameter("fieldValueExpressions");
    }

    /**
     * Set fieldValueExpressions on this DSRequest.  A fieldValueExpression is a Velocity
     * expression that is evaluated before performing the requested operation, with the
     * result applied as the value of the named field.  For client-initiated requests only
     * a fixed set of variables is allowed.
     * 
     * @param fieldValueExpressions -- a Map of fieldName -> expression
     * @return this DSRequest, for chaining setup calls
     */
    public DSRequest setFieldValueExpressions(Map fieldValueExpressions) {
        setParameter("fieldValueExpressions", fieldValueExpressions);
        return this;
    }

	private List skippedFields;

	/**
	 * Runs its steps once per request unless overwrite is true. preparedFieldData is set only
	 * after every step finishes, so an exception leaves it false and the next call starts over.
	 * Summary fields and consolidated outputs are built before expression fields because
	 * buildExpressionFields reads both summaryFields and consolidatedOutputs.
	 */
	public void buildFieldData(boolean overwrite) throws Exception {

		if (overwrite || !this.preparedFieldData) {
    		if (this.ds != null) this.ds.reportAmbiguousIncFrom();
    		
	    	// Reset everything known to be processed for includeFrom so that we can
	    	// determine now what to do for includeFrom handling.
			resetAmbiguousIncFromFields();
	    	
    		if (DataSource.isFetch(getOperationType())) {
    			recordTimingData("groupBy processing", TimingLogType.START);
				buildSummaryFields();
				recordTimingData("groupBy processing", TimingLogType.END);
    		}
    		
    		if (DataSource.isFetch(getOperationType()) || DataSource.isAddOrUpdate(getOperationType())) {
    			recordTimingData("outputs processing", TimingLogType.START);
	            buildConsolidatedOutputs();
    			recordTimingData("outputs processing", TimingLogType.END);
    		}

    		if (DataSource.isFetch(getOperationType())) {
    			recordTimingData("expressions processing", TimingLogType.START);
	            buildExpressionFields();
    			recordTimingData("expressions processing", TimingLogType.END);
    		}

    		if (DataSource.isFetch(getOperationType()) || DataSource.isAddOrUpdate(getOperationType())) {
    			recordTimingData("includeFrom processing", TimingLogType.START);
	            this.includeFrom = buildIncludeFromDefinitions(this.getDataSource(), true, null);
    			recordTimingData("includeFrom processing", TimingLogType.END);
	        }
    		
            // If the requested outputs name fields the DataSource doesn't have,
            // clear consolidatedOutputs so the entire DataSource field list is used
    		checkForBogusOutputs();

    		this.preparedFieldData = true;
    	}
    }

    /**
     * This applies only after DMI. A failure is swallowed, and preparedFieldData is cleared so a
     * later buildFieldData(false) rebuilds.
     */
    private void rebuildFieldDataIfNeeded() {
       if (this.beenThroughDMI) {
          try {
             this.buildFieldData(true);
          } catch (Exception ex) {
             this.preparedFieldData = false;
          }
       }
    }

    private void checkForBogusOutputs() {
        if (this.ds == null) return;
        List reqOutputs = this.getOutputs();
    	// An empty requested-outputs list is treated the same as none.
    	if (reqOutputs != null && reqOutputs.isEmpty()) reqOutputs = null;
    	List obOutputs = null;
        Map opBinding = this.ds.getOperationBinding(getOperationType(), getOperationId());
        if (opBinding != null && opBinding.get("outputs") != null) {
            Object outputsObj = opBinding.get("outputs");
            if (outputsObj instanceof List) obOutputs = (List)outputsObj;
            else obOutputs = DataTools.commaSeparatedStringToList(outputsObj.toString());
        }
        // OperationBinding outputs take precedence, so requested outputs need no check when a
        // binding declares outputs.
        if (obOutputs != null) return;
        // Requested outputs that are not all present on the DataSource are discarded
        if (reqOutputs != null && !ds._getFieldNames().containsAll(reqOutputs)) {
        	consolidatedOutputs = null;
        }
	}

    private void buildConsolidatedOutputs() {
        if (this.ds == null) return;
        List reqOutputs = this.getOutputs();
    	if (reqOutputs != null && reqOutputs.isEmpty()) reqOutputs = null;
    	List obOutputs = null;
        Map opBinding = this.ds.getOperationBinding(getOperationType(), getOperationId());
        if (opBinding != null && opBinding.get("outputs") != null) {
            Object outputsObj = opBinding.get("outputs");
            if (outputsObj instanceof List) obOutputs = (List)outputsObj;
            else obOutputs = DataTools.commaSeparatedStringToList(outputsObj.toString());
        }
        // OperationBinding outputs, when present, take precedence over the request's outputs
        if (obOutputs != null) {
            // This is a copy, so names added to consolidatedOutputs later do not change the
            // binding's list.
            consolidatedOutputs = new ArrayList(obOutputs);
            if (reqOutputs != null) {
            	// Report the reqOutputs that are not in obOutputs, if any
            	StringBuffer droppedFields = new StringBuffer();
            	for (Iterator i = reqOutputs.iterator(); i.hasNext(); ) {
            		String fieldName = (String)i.next();
            		if (!obOutputs.contains(fieldName)) {
            			if (droppedFields.length() > 0) droppedFields.append(", ");
            			droppedFields.append(fieldName);
            		}
            	}
                if (droppedFields.length() > 0) {
                    log.info("DataSource '" + this.ds.getName() + "', OperationBinding: '" + this.getOperationId() + 
                    		"': A DSRequest.outputs attribute specified fields that are not included in the " + 
                    		"OperationBinding.outputs attribute.  Dropping the following disallowed fields: " + droppedFields);
                }
            }
        // otherwise use the reqOutputs, filtered by outputWhen
        } else {
        	// consolidatedOutputs is assigned here only when the request names outputs. With no
        	// request outputs, the loop below walks every DataSource field just to collect
        	// skippedFields.
        	if (reqOutputs != null) consolidatedOutputs = new ArrayList();
            // If there is no list of reqOutputs, iterate the list of names from the ds
            for (String fieldName : (List<String>) (reqOutputs != null ? reqOutputs : this.ds._getFieldNames())) {
                // for outputWhen, we must consult the DSField
                DSField field = this.ds.getField(fieldName);
                String outputWhen = (field != null ? (String)field.get("outputWhen") : null);
                // outputWhen rules: "never" always skips the field. "single" outputs it for cache
                // sync, and otherwise only when the criteria carry the primary keys. "whenPresent"
                // outputs it only for cache sync, and only when the primary request's values or
                // oldValues contain it. Any other value, or no DSField, outputs the field.
                if ("never".equals(outputWhen)) {
                    if (this.skippedFields == null) this.skippedFields = new ArrayList();
                    this.skippedFields.add(fieldName);
                } else if ("single".equals(outputWhen)) {
                    if (isCacheSyncRequest()) {
                        if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                    } else {
                        if (criteriaHasPKs(getCriteria(), this.ds.getPrimaryKeys(), true )) {
                            if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                        } else {
                            if (this.skippedFields == null) this.skippedFields = new ArrayList();
                            this.skippedFields.add(fieldName);
                        }
                    }
                } else if ("whenPresent".equals(outputWhen)) {
                    if (isCacheSyncRequest()) {
                        // cacheSync - output the field if the primary request's values or
                        // oldValues contain it
                        Map values = null, oldValues = null;
                        DSRequest primaryReq = this.getPrimaryDSRequest();
                        if (primaryReq != null) {
                            values = primaryReq.getValues();
                            oldValues = primaryReq.getOldValues();
                        }
                        if ((values != null && values.containsKey(fieldName)) ||
                                (oldValues != null && oldValues.containsKey(fieldName))) {

                            if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                        } else {
                            if (this.skippedFields == null) this.skippedFields = new ArrayList();
                            this.skippedFields.add(fieldName);
                        }
                    } else {
                        if (this.skippedFields == null) this.skippedFields = new ArrayList();
                        this.skippedFields.add(fieldName);
                    }
                } else {
                    if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                }
            }
            // The warning is logged only when the caller named outputs explicitly; skips that come
            // from the full DataSource field list are silent.
            if (this.skippedFields != null && this.skippedFields.size() > 0 && reqOutputs != null && !reqOutputs.isEmpty()) {
            	StringBuffer droppedFields = new StringBuffer();
            	for (String skipped : (List<String>)this.skippedFields) {
                    if (droppedFields.length() > 0) droppedFields.append(", ");
                    droppedFields.append(skipped);
            	}
                log.warn("DataSource '" + this.ds.getName() + "', OperationBinding: '" + this.getOperationId() + 
                		"': A DSRequest.outputs attribute specified fields that are not matching requirements of the " + 
                		"DSField.outputWhen attribute. Dropping the following fields: " + droppedFields);
            }

            // Handle addInexpensiveFields: supplement consolidatedOutputs with fields
            // that are not expensive. Fields already in consolidatedOutputs or skippedFields
            // are left as-is.
            if (this.addInexpensiveFields
                    && reqOutputs != null
                    && consolidatedOutputs != null) {
                List<String> added = null;
                // Join paths already used by the current outputs; includeFrom fields sharing
                // one of these paths need no additional join.
                Set<String> requiredJoinPaths = null;
                // requiredJoinPaths stays null when the DataSource has no includeFrom fields, and
                // then no includeFrom field is added.
                Map<String, IncludeFromInfo> incFields = this.ds.includeFromFields;
                if (incFields != null) {
                    requiredJoinPaths = new HashSet<String>();
                    for (Object outObj : consolidatedOutputs) {
                        IncludeFromInfo info = incFields.get((String) outObj);
                        if (info != null) requiredJoinPaths.add(_joinPathKey(info));
                    }
                }
                for (String fieldName : this.ds._getFieldNames()) {
                    if (consolidatedOutputs.contains(fieldName)
                            || (skippedFields != null && skippedFields.contains(fieldName))) {
                        continue; // already resolved
                    }
                    DSField field = this.ds.getField(fieldName);
                    if (field == null) continue;
                    boolean shouldAdd;
                    Object explicitVal = field.get("expensive");
                    // An explicit "expensive" attribute decides on its own, even for includeFrom
                    // fields. For example, expensive=false adds the field whatever its join path.
                    if (explicitVal != null) {
                        shouldAdd = !DataTools.asBoolean(explicitVal);
                    } else if (field.getIncludeFrom() != null) {
                        // includeFrom fields are only added when their join path is already required
                        IncludeFromInfo info = (requiredJoinPaths != null && incFields != null)
                            ? incFields.get(fieldName) : null;
                        // An includeFrom field with no explicit "expensive" setting is added only
                        // when its path and via key is already used by a current output, so adding
                        // it never introduces a new join.
                        shouldAdd = info != null && requiredJoinPaths.contains(_joinPathKey(info));
                    } else {
                        shouldAdd = !this.ds.isExpensive(field);
                    }
                    if (shouldAdd) {
                        if (added == null) added = new ArrayList<String>();
                        added.add(fieldName);
                    }
                }
                if (added != null) {
                    consolidatedOutputs.addAll(added);
                    log.debug("DataSource '" + this.ds.getName()
                            + "': addInexpensiveFields added: " + added);
                }
            }
        }
        // An empty list becomes null. Downstream, null means no output restriction:
        // buildExpressionFields filters on consolidatedOutputs only when it is non-null. So if
        // every field was skipped, all fields pass that filter.
        if (consolidatedOutputs != null && consolidatedOutputs.isEmpty()) {
            consolidatedOutputs = null;
        }
	}

    /**
     * Builds the key from path and via, with null treated as empty. For example, path "a" with no
     * via gives "a||", and via "a" with no path gives "||a", so the two stay distinct.
     */
    private static String _joinPathKey(IncludeFromInfo info) {
        String p = info.getIncludePath(), v = info.getIncludeVia();
        return (p != null ? p : "") + "||" + (v != null ? v : "");
    }

    /**
     * Names of fields removed from a fetch, each listed once.
     */
    private List droppedFields;
    
    /**
    * If outputWhen caused any fields to be skipped, getSkippedFields() returns a List of the fields
    * that will be skipped, otherwise null.
    *
    * Fields are skipped due to the outputWhen attribute of their DSField declaration.
    *
    * @return List of fields that will be skipped
    */
    public List getSkippedFields() {
        return this.skippedFields;
    }
    
    /**
    * Whether the given field was skipped for this operation by outputWhen.
    *
    * @param fieldName -- name of field to check
    * @return if fieldName was skipped due to outputWhen
    */
    public boolean skipField(String fieldName) {
        return this.skippedFields != null && skippedFields.contains(fieldName);
    }
    
    /**
     * Fields named in the criteria get expression fields even when they are not outputs, so the
     * criteria can refer to them. For advanced criteria, the names are pulled from the nested
     * criteria structure.
     */
    private void buildExpressionFieldsFromCriteria() throws Exception {
        // Build expression fields for the fields referenced by the criteria
        if (this.ds == null) return;
        boolean unionMode = Boolean.TRUE.equals(getAttribute("unionMode"));
        UnionDataSource unionDs = (UnionDataSource) getAttribute("unionDataSource");
        DataSource ds = getDataSource();
        Map criteriaForExprFields = getWorkingCriteriaMap();
        if (criteriaForExprFields == null) return;

        
        for (Iterator i = ds.isAdvancedCriteria(criteriaForExprFields) ? 
                            DataSource.extractFieldNamesFromAdvancedCriteria(criteriaForExprFields).iterator() :
                                criteriaForExprFields.keySet().iterator(); i.hasNext(); ) {
            
            String fieldName = (String)i.next();
             DSField field = ds.getField(fieldName);
             if (field != null) {
                if (unionMode) {
                    DSField unionField = unionDs.getRenamedField(ds, field, this);
                    if (unionField != null) field = unionField;
                }
                addExpressionField(field, false);
            }
        }
    }
    
    private void buildExpressionFields() throws Exception {
        if (this.ds == null) return;
        boolean unionMode = Boolean.TRUE.equals(getAttribute("unionMode"));
        UnionDataSource unionDs = (UnionDataSource) getAttribute("unionDataSource");
        DataSource ds = getDataSource();
        Iterator<String> fieldIterator;
        // Expression fields follow the order of the outputs only when enforceOutputsFieldOrder is
        // set; otherwise they follow the DataSource field order.
        if ( (getOutputs() != null) && Boolean.TRUE.equals(getAttribute("enforceOutputsFieldOrder")) ) {
            fieldIterator = getOutputs().iterator();
        } else {
            fieldIterator = ds._getFieldNames().iterator();
        }
        while (fieldIterator.hasNext()) {
            String fieldName = fieldIterator.next();
            DSField field = ds.getField(fieldName);
            if (unionMode) {
                DSField unionField = ds.getField(unionDs.getOriginalFieldName(ds, fieldName, this));
                if (unionField != null) field = unionField;
            }
            // In union mode, a field with no DSField is still passed on by name.
            if (field == null && !unionMode) continue;
            // In a summary request, a field that is not summarized is dropped unless it is among
            // the outputs. In that case it is given the MIN function so it stays in the result
            // set. This branch reads summaryFields directly.
            if (isSummary())  {
                // an output field without an explicit summary gets the MIN aggregation function
                // so it is retained in the result set
                if (!summaryFields.contains(fieldName)) {
                    if (consolidatedOutputs == null || consolidatedOutputs.isEmpty() || !consolidatedOutputs.contains(fieldName)) {
                        continue;
                    } else {
                        if (this.summaryFunctions == null) this.summaryFunctions = new HashMap();
                        summaryFunctions.put(fieldName, SummaryFunctionType.MIN);
                        if (this.summaryFields == null) this.summaryFields = new ArrayList();
                        summaryFields.add(fieldName);

                        log.info("Field '" + fieldName
                                + "' is listed in the outputs, but is not included in the summary request. Applying default aggregation function 'MIN' to retain it in the result set.");
                    }
                } 
            } else {
                if (consolidatedOutputs != null && !consolidatedOutputs.contains(fieldName)) {
                    // field is not among the outputs
                    continue;
                }
            }
            
            addExpressionField(field, false, fieldName);
        }
        // Build expression fields for the fields referenced by the criteria
        buildExpressionFieldsFromCriteria();
 
        boolean sortClause = false;
        List sortBy = getSortByFields();
        if (sortBy != null && sortBy.size() != 0) {
            for (Iterator i = sortBy.iterator(); i.hasNext(); ) {
                String fieldName = (String)i.next();
                // A leading "-" marks a descending sort and is stripped before lookup. Each sort
                // name must be non-empty, or substring throws.
                if ("-".equals(fieldName.substring(0,1)))
                    fieldName = fieldName.substring(1);
                DSField field = ds.getField(fieldName);
                if (unionMode && field == null) {
                    field = ds.getField(unionDs.getOriginalFieldName(ds, fieldName, this));
                }
                if (field != null) {
                    addExpressionField(field, true);
                    sortClause = true;
                } else {
                    // A dotted name that matches no field is still added by name.
                    String[] elements = fieldName.split("\\.");
                    if (elements.length > 1) {
                        addExpressionField(fieldName);
                        sortClause = true;
                    }
                }
            }
        }
        
        // Paged or value operations may need a forced sort, or records can shift
        // between pages
        if (isPaged() || isValueOperation()) {
            Map opBinding = ds.getOperationBinding(this);
            String paging = ds.getSQLPaging(this, opBinding);
            if ((("sqlLimit".equals(paging) || isValueOperation())
                && ds.shouldForceSort(this))) {

                String dbType = ds.getDBType();

                // The forced sort is left out only when an explicit sort clause exists, the
                // database is sqlserver, and the legacy limit flag is on.
                if ( !sortClause
                        || !"sqlserver".equals(dbType)
                        || !config.getBoolean("sql.sqlserver.legacyLimitBehavior",false)) {
                    
                    List<String> sortFields = getForceSortFieldNames();
                    if (sortFields != null) {
                        for (int i = 0; i < sortFields.size(); i++) {
                            addExpressionField(ds.getField(sortFields.get(i)), true);
                        }
                    }
                    
                }

            }
        }
    }

    /**
     * Return a List of the fields on which sorting will be forced if 
     * none of the currently-specified sortByFields are valid or relevant.  This is
     * normally applied for SQL "limit" queries, where sorting is required in order
     * to page through the dataSet.
     * @return forceSort field names
     */
    public List<String> getForceSortFieldNames() {
        // Sort field precedence: the configured defaultSortField, then the primary keys, then the
        // first summary field, then the first DataSource field. For a summary request with primary
        // keys [id] and summary fields [region], "id" is excluded and the result is [region]. If
        // an exception occurs, it is logged and the method returns whatever was built so far,
        // which may be null.
        List sortBy = null;
        try {
            List pkList = this.getDataSource().getPrimaryKeys();
            String defaultSortField = this.getDataSource().getConfig().getString("defaultSortField");
            if (defaultSortField != null) {
                sortBy = new ArrayList();
                sortBy.add(defaultSortField);
            }
    
            List summaryFields = (this.isSummary() ? this.getSummaryFields() : null);
    
            if ((sortBy == null) && !pkList.isEmpty()) {
                for (Iterator i = pkList.iterator(); i.hasNext(); ) {
                    String fieldName = (String)i.next();
                    // for GroupBy, if you haven't retrieved the PK - don't do this
                    if (fieldName != null && (summaryFields == null || summaryFields.contains(fieldName))) {
                        if (sortBy == null) sortBy = new ArrayList();
                        sortBy.add(fieldName);
                    }
                }
            }
            if ((sortBy == null) || sortBy.isEmpty()) {
                if (summaryFields != null && !summaryFields.isEmpty()) {
                    sortBy = new ArrayList();
                    sortBy.add(summaryFields.get(0));
                } else {
                    sortBy = new ArrayList();
                    sortBy.add(this.getDataSource()._getFieldNames().get(0));
                }
            }
        } catch (Exception e) {
            log.warn("Caught exception trying to determine forceSort fields", e);
        }
        return sortBy;
    }

    
    // Collects the names referenced as #{...} in the field's template, or null if there are none
    public List<String> parseTemplate(DSField field) {
        List<String> expressions = null;
        Object templateObj = field.get("template");
        if (templateObj == null) return null;
        
        String template;
        // A Map-shaped template holds its text under "text"; any other value is cast to String.
        if (templateObj instanceof Map) {
            template = (String)((Map) templateObj).get("text");
        } else {
            template = (String)templateObj;
        }
        
        int start = 0;
        for (int varIndex = template.indexOf("#{"); varIndex >= 0; 
             varIndex = template.indexOf("#{", start)) {
            int close = template.indexOf("}", varIndex+2);  
            // An unterminated "#{" ends the scan; any text after it is ignored.
            if (close < 0) break;
            String var = template.substring(varIndex + 2, close).trim();
            // An empty "#{}" adds nothing, so a template with no usable names returns null rather
            // than an empty list.
            if (!"".equals(var)) {
                if (expressions == null) expressions = new ArrayList<String>();
                expressions.add(var);            
            }
            // Skips past the closing brace so the next search starts after this reference, e.g.
            // "#{ab} #{cd}" gives start 5 after "ab" and then finds "cd". The length is taken from
            // the trimmed name.
            start = varIndex + 2 + var.length() + 1;
        }

        return expressions;
    }

    private List<String> expressionFields = new ArrayList<String>(); // field names
    private Object expressions; // field name -> field data
    private List<String> sortExpressionFields;
    
    private DSRequest addExpressionField(String fieldName) {
        // Duplicate names are dropped and first-insertion order is kept.
        if (!expressionFields.contains(fieldName)) expressionFields.add(fieldName);
        return this;
    }
    private DSRequest addExpressionField(DSField field, boolean sorting) {
        return addExpressionField(field, sorting, null);
    }
    /**
     * The override only changes the name that is recorded. Template references are still read from
     * the field itself and added after its name. A null field adds nothing.
     */
    private DSRequest addExpressionField(DSField field, boolean sorting, String overrideFieldName) {
        if (field != null) {
            addExpressionField(overrideFieldName != null ? overrideFieldName : field.getName());
            if (sorting) {
                if (sortExpressionFields == null) sortExpressionFields = new ArrayList<>();
                // Unlike expressionFields, this list is not de-duplicated.
                sortExpressionFields.add(overrideFieldName != null ? overrideFieldName : field.getName());
            }
            List<String> fields = parseTemplate(field);
            if (fields != null) {
                for (String f: fields) {
                    addExpressionField(f);
                    if (sorting) {
                        if (sortExpressionFields == null) sortExpressionFields = new ArrayList<>();
                        sortExpressionFields.add(f);
                    }
                }
            }
        }
        return this;
    }

    public List<String> getExpressionFields() {
        return expressionFields;
    }

    public Object getExpressions() {
        return expressions;
    }

    public DSRequest setExpressions(Object expressions) {
        this.expressions = expressions;
        return this;
    }

    public DSRequest addExpression(String fieldName, Object expression) {
        // A map is created on first use and keeps insertion order.
        if (expressions == null) expressions = new LinkedHashMap();
        ((Map)expressions).put(fieldName, expression);
        return this;
    }

    public DSRequest removeExpression(String fieldName) {
        // Does nothing when expressions is null or not a Map.
        if (expressions != null && expressions instanceof Map) {
            ((Map)expressions).remove(fieldName);
        }
        return this;
    }
    
    public List<String> getSortExpressionFields() {
        return sortExpressionFields;
    }
    
    private boolean summaryFunction = false;

    public DSRequest setSummaryFunction(boolean summaryFunction) {
        this.summaryFunction = summaryFunction;
        return this;
    }

    public boolean isSummaryFunction() {
        return summaryFunction;
    }

    private boolean valueOperation = false;

    public DSRequest setValueOperation(boolean valueOperation) {
        this.valueOperation = valueOperation;
        return this;
    }

    public boolean isValueOperation() {
        return valueOperation;
    }
    
    private Relation subqueryRelations = null;

    public Relation getSubqueryRelations() {
        return subqueryRelations;
    }

    public DSRequest setSubqueryRelations(Relation subqueryRelations) {
        this.subqueryRelations = subqueryRelations;
        return this;
    }

    private Relation subqueryConnector = null;
    /** Prefix for automatically-generated queryField identifiers */
    private static final String QUERY_FIELD_NAME_PREFIX = "__qf__";

    public Relation getSubqueryConnector() {
        return subqueryConnector;
    }

    public DSRequest setSubqueryConnector(Relation subqueryConnector) {
        this.subqueryConnector = subqueryConnector;
        return this;
    }

    /**
     * Collect the query fields nested in the given query field's criteria, then register the query field itself.
     * If the given query field is null, a placeholder with empty data is registered so that callers behave
     * gracefully.
     *
     * @param queryField Criteria Map with "criteria" root key
     * @return the generated identifier to reference the query field
     */
    public String addQueryField(Map queryField) {
        if (queryFields == null) {
            queryFields = new HashMap<>();
        }
        if (queryField == null) {
        	log.warn("addQueryField() called with null queryField.  Returning a placeholder that will generate a no-op expression");
        	// A null query field still uses up an id. The empty Map keeps later ids numbered by
        	// size.
        	String queryFieldId = QUERY_FIELD_NAME_PREFIX + queryFields.size();
        	queryFields.put(queryFieldId, new HashMap());
        	return queryFieldId;        	
        }

        Object criteria = queryField.get("criteria");
        if (criteria instanceof List) {
            collectQueryFieldsRecursively((List) criteria);
        }
        else if (criteria instanceof Map) {
            Map criteriaMap = (Map) criteria;
            List criteriaList = (List) criteriaMap.get("criteria");
            // A criteria Map without a nested "criteria" list is wrapped as a one-element list, so
            // both shapes go through the same recursive pass.
            if (criteriaList == null) {
                criteriaList = new ArrayList();
                criteriaList.add(criteriaMap);
            }
            collectQueryFieldsRecursively(criteriaList);
        }

        // Ids come from the current map size: the first entry is "__qf__0", the next "__qf__1".
        // They stay unique only because entries are never removed here.
        String queryFieldId = QUERY_FIELD_NAME_PREFIX + queryFields.size();

        queryFields.put(queryFieldId, queryField);
        return queryFieldId;
    }

    /**
     * Return the query fields mapped to their criteria.
     *
     * @return query field identifiers mapped to their data; null if no query field was added
     */
    public Map<String, Map> getQueryFields() {
        return queryFields;
    }

    /**
     * Whether the field name is from a {@link #addQueryField query field}.
     *
     * @param fieldName to test
     * @return true if the field name starts with the query field prefix
     */
    public boolean isQueryField(String fieldName) {
        // This is a pure prefix test. Any field name that starts with "__qf__" counts as a query
        // field.
        return fieldName != null && fieldName.startsWith(QUERY_FIELD_NAME_PREFIX);
    }

    /** Prefix for automatically-generated staticValueField identifiers */
    private static final String STATIC_VALUE_FIELD_NAME_PREFIX = "__sv__";

    /**
     * For each static value field, the Map describing that field.
     */
    private Map<String, Map> staticValueFields;

    /**
     * Add a static value field and return the generated placeholder for the caller to incorporate into expressions etc.
     *
     * @param fieldStaticMap the data describing the static value field
     * @return the generated placeholder for the static value field
     */
    public String addStaticValueField(Map fieldStaticMap) {
        if (staticValueFields == null) {
            staticValueFields = new HashMap<>();
        }

        // Numbered by map size like query fields, e.g. "__sv__0" then "__sv__1". A null map is
        // stored and still gets an id.
        final String staticValueFieldId = STATIC_VALUE_FIELD_NAME_PREFIX + String.valueOf(staticValueFields.size());
        staticValueFields.put(staticValueFieldId, fieldStaticMap);
        return staticValueFieldId;
    }

    /**
     * Return the static value fields.
     *
     * @return static value field identifiers mapped to their data; null if none was added
     */
    public Map<String, Map> getStaticValueFields() {
        return staticValueFields;
    }

    /**
     * Whether the field name is from a {@link #addStaticValueField static value field}.
     *
     * @param fieldName to test
     * @return true if the field name starts with the static value field prefix
     */
    public boolean isStaticValueField(String fieldName) {
        return fieldName != null && fieldName.startsWith(STATIC_VALUE_FIELD_NAME_PREFIX);
    }

    /**
     * Values already on the response win. The request only fills settings that are null or empty
     * there.
     */
    public DSRequest copyExportSettingsToResponse(DSResponse dsResponse) {
        dsResponse.setExportResults(getExportResults());
        if (dsResponse.getExportAs() == null || "".equals(dsResponse.getExportAs()))
            dsResponse.setExportAs(getExportAs());
        if (dsResponse.getExportFilename() == null || "".equals(dsResponse.getExportFilename()))
            dsResponse.setExportFilename(getExportFilename());
        if (dsResponse.getExportPath() == null || "".equals(dsResponse.getExportPath()))
            dsResponse.setExportPath(getExportPath());
        if (dsResponse.getExportDelimiter() == null || "".equals(dsResponse.getExportDelimiter()))
            dsResponse.setExportDelimiter(getExportDelimiter());
        if (dsResponse.getExportDisplay() == null || "".equals(dsResponse.getExportDisplay()))
            dsResponse.setExportDisplay(getExportDisplay());
        if (dsResponse.getLineBreakStyle() == null || "".equals(dsResponse.getLineBreakStyle()))
            dsResponse.setLineBreakStyle(getLineBreakStyle());
        if (dsResponse.getExportFields() == null || dsResponse.getExportFields().isEmpty())
            dsResponse.setExportFields(getExportFields());
        if (dsResponse.getExportFieldTitles() == null || dsResponse.getExportFieldTitles().isEmpty())
            dsResponse.setExportFieldTitles(getExportFieldTitles());
        if (dsResponse.getExportHeader() == null || dsResponse.getExportHeader().length() == 0)
            dsResponse.setExportHeader(getExportHeader());
        // The flag can only be turned on from the request. A response already set to headerless
        // keeps it.
        if (!dsResponse.getExportHeaderless())
            dsResponse.setExportHeaderless(getExportHeaderless());
        if (dsResponse.getExportFooter() == null || dsResponse.getExportFooter().length() == 0)
            dsResponse.setExportFooter(getExportFooter());
        if (dsResponse.getExportTitleSeparatorChar() == null)
            dsResponse.setExportTitleSeparatorChar(getExportTitleSeparatorChar());
        if (dsResponse.shouldExportToClient() == null) dsResponse.setExportToClient(shouldExportToClient());
        if (dsResponse.shouldExportToFilesystem() == null)
            dsResponse.setExportToFilesystem(shouldExportToFilesystem());
        if (dsResponse.getExportTo() == null) dsResponse.setExportTo(getExportTo());

        // These parameters are copied even when the request's value is null. In that case the
        // response simply stays unset.
        if (dsResponse.getParameter("exportHeaderSpans") == null)
            dsResponse.setParameter("exportHeaderSpans", getParameter("exportHeaderSpans"));
        if (dsResponse.getParameter("exportOtherFields") == null)
            dsResponse.setParameter("exportOtherFields", getParameter("exportOtherFields"));
        if (dsResponse.getExportDatesAsFormattedString() == null)
            dsResponse.setExportDatesAsFormattedString(getExportDatesAsFormattedString());
        if (dsResponse.getExportNumbersAsFormattedString() == null)
            dsResponse.setExportNumbersAsFormattedString(getExportNumbersAsFormattedString());
        if (dsResponse.getParameter("formulaFields") == null)
            dsResponse.setParameter("formulaFields", getParameter("formulaFields"));
        if (dsResponse.getParameter("formulaRemap") == null)
            dsResponse.setParameter("formulaRemap", getParameter("formulaRemap"));
        if (dsResponse.getParameter("exportDefaultBGColor") == null)
            dsResponse.setParameter("exportDefaultBGColor", getParameter("exportDefaultBGColor"));
        if (dsResponse.getParameter("exportAlternateRowBGColor") == null)
            dsResponse.setParameter("exportAlternateRowBGColor", getParameter("exportAlternateRowBGColor"));
        if (dsResponse.getParameter("exportRowBGColors") == null)
            dsResponse.setParameter("exportRowBGColors", getParameter("exportRowBGColors"));
        if (dsResponse.getParameter("exportColumnBGColors") == null)
            dsResponse.setParameter("exportColumnBGColors", getParameter("exportColumnBGColors"));
        if (dsResponse.getParameter("exportRawValues") == null)
            dsResponse.setParameter("exportRawValues", getParameter("exportRawValues"));
        if (dsResponse.getParameter("exportCurrencySymbol") == null)
            dsResponse.setParameter("exportCurrencySymbol", getParameter("exportCurrencySymbol"));
        if (dsResponse.getParameter("exportHeaderHeight") == null)
            dsResponse.setParameter("exportHeaderHeight", getParameter("exportHeaderHeight"));
        if (dsResponse.getParameter("exportFieldPixelWidths") == null)
            dsResponse.setParameter("exportFieldPixelWidths", getParameter("exportFieldPixelWidths"));
        if (dsResponse.getParameter("exportWidthScale") == null)
            dsResponse.setParameter("exportWidthScale", getParameter("exportWidthScale"));
        if (dsResponse.getParameter("exportWrapHeaderTitles") == null)
            dsResponse.setParameter("exportWrapHeaderTitles", getParameter("exportWrapHeaderTitles"));
        if (dsResponse.getParameter("exportAlignments") == null)
            dsResponse.setParameter("exportAlignments", getParameter("exportAlignments"));
        if (dsResponse.getParameter("exportStreaming") == null)
            dsResponse.setParameter("exportStreaming", getParameter("exportStreaming"));
        if (dsResponse.getParameter("exportPropertyIdentifier") == null)
            dsResponse.setParameter("exportPropertyIdentifier", getParameter("exportPropertyIdentifier"));
        if (dsResponse.getParameter("exportTZ") == null)
            dsResponse.setParameter("exportTZ", getParameter("exportTZ"));
        if (dsResponse.getParameter("exportValueFields") == null)
            dsResponse.setParameter("exportValueFields", getParameter("exportValueFields"));
        return this;
    }

    Map templateContext = new HashMap();
    Set<String> snippets = new HashSet<String>();

    public Set<String> getSnippetNames() {
        // Returns a new set on each call. Changing it does not affect this request's snippets or
        // the transaction's.
        Set<String> combined = new HashSet<String>(snippets);
        if (getDsTransaction() != null && getDsTransaction().getSnippetNames() != null) {
            combined.addAll(getDsTransaction().getSnippetNames());
        }
        return combined;
    }

    public DSRequest addToTemplateContext(String name, Object value) {
        return addToTemplateContext(name, value, false);
    }
    /**
     * Snippet names are also recorded separately, so getSnippetNames can report them apart from
     * the other context entries.
     */
    public DSRequest addToTemplateContext(String name, Object value, boolean isSnippet) {
        templateContext.put(name, value);
        if (isSnippet) {
            snippets.add(name);
        }
        return this;
    }

    public Map getTemplateContext() {
        return templateContext;
    }

    Map scriptContext = new HashMap();
    public static final String BUILTIN_APPLICATION = "builtinApplication";
    public static final String RUNNING_ROWCOUNT_QUERY_MARKER = "_runningRowCountQuery";

    public DSRequest addToScriptContext(String name, Object value) {
        scriptContext.put(name, value);
        return this;
    }

    public DSRequest removeFromScriptContext(String name) {
        scriptContext.remove(name);
        return this;
    }

    public Map getScriptContext() {
        return scriptContext;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // The volatile field is read once, so the checks and the message all describe the same
            // scope object.
            DataSourceResourceCaptureScope requestRCS = rcs;
            // Only report an incomplete RCS-managed lifecycle; no cleanup is attempted on the Finalizer thread.
            if (requestRCS != null && (!requestRCS.isStopped() || !resourcesFreed || !queueResourcesFreed)) {
                String message = "DSRequest " + System.identityHashCode(this) + " for DataSource '" + dataSourceName + "', operationType '" + getOperationType() + "', was finalized " +
                        "before its RCS-managed lifecycle completed (rcsStopped=" + requestRCS.isStopped() + ", " +
                        "resourcesFreed=" + resourcesFreed + ", queueResourcesFreed=" + queueResourcesFreed + "). " +
                        "Deterministic request and/or scope cleanup was omitted or failed. " +
                        "The Finalizer thread will not attempt cleanup because it cannot clear the owner worker's " +
                        "activeRCS ThreadLocal or safely return that worker's DataSources.";
                Throwable activation = requestRCS.getActivationDiagnostic(
                        "The owning ResourceCaptureScope most recently became active here");
                if (activation != null) {
                    log.error(message, activation);
                }
                else {
                    log.error(message);
                }
            }
        }
        finally {
            // This runs in finally, so a failure while building or logging the message still lets
            // the superclass finalizer run.
            super.finalize();
        }
    }
    
    // {{{ appID property
    public String getAppID() { return (String) getParameter("appID"); }
    /**
     * Clears the cached application so the next getApp() looks it up by the new id.
     */
    public DSRequest setAppID(String appID) { setParameter("appID", appID); app = null; return this; }
    public AppBase getApp() throws Exception {
        // Only a non-null result is cached. When no application is found, the lookup runs again on
        // every call.
        if (app == null)
            app = AppBase.findByAppID(getAppID());
        return app;
    }
    // }}} 

    // {{{ allowMultiUpdate property
    private Boolean _allowMultiUpdate = null;

    public DSRequest setAllowMultiUpdate(boolean newValue) {
        _allowMultiUpdate = newValue;
        return this;
    }

    // Lets other code check whether the flag has already been set explicitly before setting it itself.
    public boolean isAllowMultiUpdateExplicitlySet() {
        return (_allowMultiUpdate != null);
    }

    /**
     * Returns true when an update may affect more than one row. Precedence is: the operation
     * binding's allowMultiUpdate, then the explicit setter, then the DataSource's
     * defaultMultiUpdatePolicy, then the global setting, which defaults to "rpcManager".
     */
    public boolean getAllowMultiUpdate() {
        // An allowMultiUpdate setting on the operation binding takes precedence
    	Map opBinding = null;
    	try {
    		// Any failure to look up the DataSource or its binding is swallowed, and the
    		// lower-precedence sources decide instead.
    		opBinding = getDataSource().getOperationBinding(getOperationType(), getOperationId());
    	} catch (Exception e) {}
    	if (opBinding != null) {
    		Boolean multiUpdate = (Boolean)opBinding.get("allowMultiUpdate");
    		if (multiUpdate != null) return multiUpdate;
    	}
        if (_allowMultiUpdate != null) return _allowMultiUpdate;
        

        String defaultMultiUpdatePolicy = null;

        try {
            // Get default policy from DataSource config ...
            defaultMultiUpdatePolicy = (String)getDataSource().getConfig().get("defaultMultiUpdatePolicy");
        } catch (Exception ignore) { }
        // A blank DataSource policy counts as unset.
        if (defaultMultiUpdatePolicy == null || "".equals(defaultMultiUpdatePolicy.trim())) {
            // ... fallback to the datasources.defaultMultiUpdatePolicy config setting, "rpcManager" by default
            defaultMultiUpdatePolicy = config.getString("datasources.defaultMultiUpdatePolicy", "rpcManager");
        }

        // "never" means multi-row updates are never restricted.
        if ("never".equalsIgnoreCase(defaultMultiUpdatePolicy)) {
            return true;

        } else if ("clientRequest".equalsIgnoreCase(defaultMultiUpdatePolicy)) {
            // Multi-row updates are allowed only for requests that did not come from the client.
            return !this.isClientRequest();

        } else if ("rpcManager".equalsIgnoreCase(defaultMultiUpdatePolicy)) {
            // Multi-row updates are allowed only for requests with no RPCManager attached.
            return (this.getRPCManager() == null);

        } else if ("always".equals(defaultMultiUpdatePolicy)) {
            // "always" is matched case-sensitively, unlike the other policies. Other casings fall
            // through to the same false result below.
            return false;
        }

        // unrecognized policy
        return false;
    }
    // }}} 
    
    private boolean _allowArbitrarySubqueries = false;
    
    public DSRequest setAllowArbitrarySubqueries(boolean newValue) {
        _allowArbitrarySubqueries = newValue;
        return this;
    }

    public boolean allowArbitrarySubqueries() {
        return _allowArbitrarySubqueries;
    }

    public Object constraints() {
        return constraints;
    }
    
    public DSRequest addConstraints(Object obj) {
        // A null argument leaves the existing constraints untouched.
        if (obj == null) return this;
        if (constraints == null) {
            constraints = new ArrayList();
        }
        List newConstraints = 
            com.belvenix.util.DataTools.makeListIfSingle(obj);
        // A "*" entry resets the constraints to null, the same as the initial state. A later call
        // starts a new list from scratch.
        if (newConstraints.contains("*")) {
            constraints = null;
            return this;
        }
        com.belvenix.util.DataTools.addDisjunctionToSet((List)constraints, newConstraints);
        return this;
    }

    public List outputs() {
        return outputs;
    }

    public List getOutputs() {
        return outputs;
    }

    public DSRequest setOutputs(List outputs) {
        this.outputs = outputs;
        rebuildFieldDataIfNeeded();
        return this;
    }
    
    public DSRequest addOutputs(Object obj) {
        if (obj == null) return this;
        if (outputs == null) {
            outputs = new ArrayList();
        }
        List addedOutputs = 
            com.belvenix.util.DataTools.makeListIfSingle(obj);
        // A "*" entry resets outputs to null, the same as the initial state. A later call starts a
        // new list.
        if (addedOutputs.contains("*")) {
            outputs = null;
            return this;
        }
        com.belvenix.util.DataTools.addDisjunctionToSet(outputs, addedOutputs);
        return this;
    }
    
    public boolean getAddInexpensiveFields() {
        return addInexpensiveFields;
    }
    
    public DSRequest setAddInexpensiveFields(boolean addInexpensiveFields) {
        this.addInexpensiveFields = addInexpensiveFields;
        return this;
    }
    
    private List additionalOutputs = null;

    /**
     * Parsed once from the "additionalOutputs" parameter and then cached. Changing that parameter
     * afterwards has no effect here.
     */
    public List getAdditionalOutputs() {
        if (additionalOutputs == null) {
            additionalOutputs = new ArrayList();
            String additionalOutputsString = (String)getParameter("additionalOutputs");
            if (additionalOutputsString != null) {
                String[] additionalOutputsList = additionalOutputsString.split(",");
                
                // Turn each additionalOutputs entry into a DSField and put it into additionalOutputs array
                for (String singleAdditionalOutput : additionalOutputsList) {
                    // Entries are "name!includeFrom", separated by commas. Entries without "!" are
                    // dropped, and parts after a second "!" are ignored.
                    if (singleAdditionalOutput.contains("!")) {
                        String[] properties = singleAdditionalOutput.split("!");
                        Map fieldData = new HashMap();
                        fieldData.put("includeFrom", properties[1]);
                        if (properties[0] == null || properties[0].trim().equals("")) {
                            // Name is optional.  If there is no name specified, use foreignKey name,
                            // using everything after the dot.  If there is no dot, use includeFrom.
                            if (properties[1].contains(".")) {
                            	// When no name is given, the name is the part after the last dot,
                            	// e.g. "!order.customerName" gives "customerName".
                            	// "cust!order.customerName" gives "cust".
                            	fieldData.put("name", properties[1].substring(properties[1].lastIndexOf(".") + 1));
                            } else {
                            	fieldData.put("name", properties[1]);
                            }
                        } else {
                            fieldData.put("name", properties[0]);
                        }
                        fieldData.put("type", "text");
                        fieldData.put("additionalOutput", true);
                        additionalOutputs.add(new DSField(fieldData));
                    }
                }
            }
        }
        return additionalOutputs;
    }
    
    public DSField getAdditionalOutputsField(String fieldName) {
        if (fieldName == null) return null;
        Iterator<DSField> i = getAdditionalOutputs().iterator();
        while (i.hasNext()) {
            DSField field = i.next();
            if (fieldName.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    // {{{ operationConfig property
    private Map operationConfig = null;

    // Direct getter, caller knows it might not be instantiated
    public Map operationConfig() {
        return operationConfig;
    }

    public DSRequest setOperationConfig(Map operationConfig) {
        this.operationConfig = operationConfig;
        return this;
    }
    
    public Map getOperationConfig() {
        return operationConfig;
    }

    public Object getOperationProperty(String property) {
        // A null property or a missing config returns null.
        if (operationConfig != null && property!=null)
            return operationConfig.get(property);
        return null;
    }
    public Object getOperationProperty(String property, Object defaultValue) {
        Object value = getOperationProperty(property);
        if (value != null) return value;
        return defaultValue;
    }

    public DSRequest setOperationProperty(String property, Object value) {
        // The config map is created even when the property is null and nothing gets stored.
        if (operationConfig == null) operationConfig = new HashMap();
        if (property != null) operationConfig.put(property,value);
        return this;
    }
    // }}} 

    // {{{ forceInvalidateCache property
    private boolean forceInvalidateCache = false;

    public boolean forceInvalidateCache() {
        return forceInvalidateCache;
    }

    public DSRequest forceInvalidateCache(boolean value) {
        forceInvalidateCache = value; return this;
    }
    // }}} 
    
    
    public DSRequest setValidatedValues(Object values) {
        // Only the first call records the pre-validation values. Later calls are ignored so those
        // original raw values are not overwritten.
        if (requestData.containsKey("_unvalidatedValues")) {
            log.warn("setValidatedValues called more than once for this DSRequest object");
            return this;
        }
        // The raw values must be saved before setValues replaces them.
        requestData.put("_unvalidatedValues", getRawValues());
        setValues(values);
        return this;
    }
    
    public Object getUnvalidatedValues() {
        // If validated values were never set, the current raw values are the unvalidated ones.
        if (requestData.containsKey("_unvalidatedValues")) {
            return requestData.get("_unvalidatedValues");
        } else {
            return getRawValues();
        }
    }
    
    public boolean getExportResults() {
        // A missing parameter reads as false.
        if (getParameter("exportResults") == null) return false;
        return (Boolean)getParameter("exportResults");
    }
    
    public DSRequest setExportResults(Boolean exportResults) {
        // A null is stored as false, so getExportResults can always cast the parameter to Boolean.
        if (exportResults == null) exportResults = false;
        setParameter("exportResults", exportResults);
        return this;
    }
    
    public DSRequest setExportResults(boolean exportResults) {
        setParameter("exportResults", exportResults);
        return this;
    }
    public String getExportAs() {
        return (String)getParameter("exportAs"); 
    }
    
    public DSRequest setExportAs(String exportAs) {
        setParameter("exportAs", exportAs);
        return this;
    }
    
    public String getExportDelimiter() {
        return (String)getParameter("exportDelimiter");
    }
    
    public DSRequest setExportDelimiter(String exportDelimiter) {
        setParameter("exportDelimiter", exportDelimiter);
        return this;
    }
    
    public String getExportTitleSeparatorChar() {
        return (String)getParameter("exportTitleSeparatorChar");
    }

    public DSRequest setExportTitleSeparatorChar(String exportTitleSeparatorChar) {
        setParameter("exportTitleSeparatorChar", exportTitleSeparatorChar);
        return this;
    }

    public String getExportFilename() {
        return (String) getParameter("exportFilename");
    }

    public DSRequest setExportFilename(String exportFilename) {
        setParameter("exportFilename", exportFilename);
        return this;
    }

    /**
     * The path where the exported file will be written.
     */
    public String getExportPath() {
        return (String) getParameter("exportPath");
    }

    public DSRequest setExportPath(String exportPath) {
        setParameter("exportPath", exportPath);
        return this;
    }

    /**
     * Indicates what will happen to an export after it is generated.
     *
     * @return the value of the parameter "exportDisplay", or null if unset.
     */
    public String getExportDisplay() {
        return (String) getParameter("exportDisplay");
    }

    public DSRequest setExportDisplay(String exportDisplay) {
        setParameter("exportDisplay", exportDisplay);
        return this;
    }

    /**
     * Controls how linebreaks in cell values are exported.
     *
     * @return export style for linebreaks, or null if unset.
     */
    public String getLineBreakStyle() {
        return (String) getParameter("lineBreakStyle");
    }

    public DSRequest setLineBreakStyle(String lineBreakStyle) {
        setParameter("lineBreakStyle", lineBreakStyle);
        return this;
    }

    /**
     * Inside an "export" operation, provides the list of field names in the order that they
     * should be exported.
     * @return List of field names in the order they should be exported.
     */
    public List getExportFields() {
        return (List) getParameter("exportFields");
    }

    public DSRequest setExportFields(List exportFields) {
        setParameter("exportFields", exportFields);
        return this;
    }

    /**
     * Inside an "export" operation, provides the titles to use in the header row.
     *
     * @return Map of field names to the titles they should be exported with.
     */
    public Map getExportFieldTitles() {
        return (Map) getParameter("exportFieldTitles");
    }

    public DSRequest setExportFieldTitles(Map exportFieldTitles) {
        setParameter("exportFieldTitles", exportFieldTitles);
        return this;
    }

    /**
     * The fields whose exported values should be hashed.
     *
     * @return List of fields whose exported output should be hashed.
     */
    public List getHashedFields() {
        return (List) getParameter("hashedFields");
    }

    public DSRequest setHashedFields(List hashedFields) {
        setParameter("hashedFields", hashedFields);
        return this;
    }

    /**
     * Optional string to be added to start of export file
     *
     * @return String to be output to export file before any other output.
     */
    public String getExportHeader() {
        return (String) getParameter("exportHeader");
    }

    public DSRequest setExportHeader(String exportHeader) {
        setParameter("exportHeader", exportHeader);
        return this;
    }

    /**
     * Do not generate column header row at top of export.
     *
     * @return true to export without a column header row.
     */
    public boolean getExportHeaderless() {
        // Unset gives false.
        return DataTools.asBoolean(getParameter("exportHeaderless"), false);
    }

    public DSRequest setExportHeaderless(boolean exportHeaderless) {
        setParameter("exportHeaderless", exportHeaderless);
        return this;
    }

    /**
     * Optional string to be added to end of export file
     *
     * @return String to be output to export file after any other output.
     */
    public String getExportFooter() {
        return (String) getParameter("exportFooter");
    }

    public DSRequest setExportFooter(String exportFooter) {
        setParameter("exportFooter", exportFooter);
        return this;
    }

    /**
     * Whether dates are exported as formatted strings.
     */
    public DSRequest setExportDatesAsFormattedString(boolean exportDatesAsFormattedString) {
        return setExportDatesAsFormattedString(Boolean.valueOf(exportDatesAsFormattedString));
    }

    public DSRequest setExportDatesAsFormattedString(Boolean exportDatesAsFormattedString) {
        setParameter("exportDatesAsFormattedString", exportDatesAsFormattedString);
        return this;
    }

    /**
     * Unlike the boolean flags, this returns null when unset, so callers can tell unset apart from
     * false.
     */
    public Boolean getExportDatesAsFormattedString() {
        return (Boolean) getParameter("exportDatesAsFormattedString");
    }

    /**
     * Whether numbers are exported as formatted strings.
     */
    public DSRequest setExportNumbersAsFormattedString(boolean exportNumbersAsFormattedString) {
        return setExportNumbersAsFormattedString(Boolean.valueOf(exportNumbersAsFormattedString));
    }

    public DSRequest setExportNumbersAsFormattedString(Boolean exportNumbersAsFormattedString) {
        setParameter("exportNumbersAsFormattedString", exportNumbersAsFormattedString);
        return this;
    }

    /**
     * Returns null when unset, like getExportDatesAsFormattedString.
     */
    public Boolean getExportNumbersAsFormattedString() {
        return (Boolean) getParameter("exportNumbersAsFormattedString");
    }

    /**
     * Whether results should be streamed one record at a time rather than built as a whole.
     */
    public DSRequest setStreamResults(boolean streamResults) {
        setParameter("streamResults", streamResults);
        return this;
    }

    // results are never streamed while the row count query runs
    public boolean shouldStreamResults() {
        return DataTools.asBoolean(getParameter("streamResults"), false) && !DataTools.asBoolean(getAttribute("_runningRowCountQuery"), false);
    }

    /**
     * Whether a streamed export is saved to the server's filesystem.
     *
     * @see #getExportPath()
     * @see #getExportFilename()
     */
    public DSRequest setExportToFilesystem(boolean exportToFilesystem) {
        setParameter("exportToFilesystem", exportToFilesystem);
        return this;
    }

    public boolean shouldExportToFilesystem() {
        return DataTools.asBoolean(getParameter("exportToFilesystem"), false);
    }

    /**
     * If true, streamed exports will be transferred to the client. Defaults to true.
     *
     * @see #setExportToFilesystem(boolean)
     */
    public DSRequest setExportToClient(boolean exportToClient) {
        setParameter("exportToClient", exportToClient);
        return this;
    }

    public boolean shouldExportToClient() {
        // Unlike the other export flags, this one defaults to true when unset.
        return DataTools.asBoolean(getParameter("exportToClient"), true);
    }

    /**
     * Set the export's default background color.
     */
    public DSRequest setExportDefaultBGColor(String exportDefaultBGColor) {
        setParameter("exportDefaultBGColor", exportDefaultBGColor);
        return this;
    }

    public String getExportDefaultBGColor() {
        return (String) getParameter("exportDefaultBGColor");
    }

    /**
     * Set the export's alternate row background color.
     */
    public DSRequest setExportAlternateRowBGColor(String exportAlternateRowBGColor) {
        setParameter("exportAlternateRowBGColor", exportAlternateRowBGColor);
        return this;
    }

    public String getExportAlternateRowBGColor() {
        return (String) getParameter("exportAlternateRowBGColor");
    }

    /**
     * Set the export's row background colors by supplying a Map of row number and color.
     */
    public DSRequest setExportRowBGColors(Map exportRowBGColors) {
        setParameter("exportRowBGColors", exportRowBGColors);
        return this;
    }

    public Map getExportRowBGColors() {
        return (Map) getParameter("exportRowBGColors");
    }

    /**
     * Set the export's column background colors by supplying a Map of column number and color.
     */
    public DSRequest setExportColumnBGColors(Map exportColumnBGColors) {
        setParameter("exportColumnBGColors", exportColumnBGColors);
        return this;
    }

    public Map getExportColumnBGColors() {
        return (Map) getParameter("exportColumnBGColors");
    }

    OutputStream exportOutputStream = null;

    public OutputStream getExportTo() {
        return exportOutputStream;
    }

    /**
     * Optionally provides the output stream that export should write to. A non-null
     * stream also turns on exportToFilesystem.
     *
     * @see #setExportPath
     */
    public DSRequest setExportTo(OutputStream exportOutputStream) {
        this.exportOutputStream = exportOutputStream;
        // A null stream clears the stream but leaves exportToFilesystem as it was.
        if (exportOutputStream != null) {
            setExportToFilesystem(true);
        }
        return this;
    }

    /**
     * @return whether request originated from a REST service
     */
    public Boolean getREST() {
        // Never returns null, and unset gives false. A stored value that is not a Boolean makes
        // the cast throw.
        return Boolean.TRUE.equals((Boolean) getParameter("REST"));
    }

    public DSRequest setREST(Boolean isREST) {
        setParameter("REST", isREST);
        return this;
    }

    /**
     * Whether the request arrived as a raw REST request.
     *
     * @see #getREST()
     */
    public Boolean getRawREST() {
        return Boolean.TRUE.equals((Boolean) getParameter("rawREST"));
    }

    public DSRequest setRawREST(Boolean isRawREST) {
        setParameter("rawREST", isRawREST);
        return this;
    }

    /**
     * The data format for REST calls. Allowed values are <code>json</code> and <code>xml</code>.
     *
     * @return The data format in the REST call.
     */
    public String getDataFormat() {
        return (String) getParameter("dataFormat");
    }

    public DSRequest setDataFormat(String dataFormat) {
        // Matching is case-insensitive and the value is stored in lowercase, so "JSON" is stored
        // as "json". A null value fails both tests and throws IllegalArgumentException.
        if (!"xml".equalsIgnoreCase(dataFormat) && !"json".equalsIgnoreCase(dataFormat)) {
            throw new IllegalArgumentException("Accepted values: xml, json. Passed value:" + dataFormat);
        }
        setParameter("dataFormat", dataFormat.toLowerCase());
        return this;
    }

    /**
     * @return boolean indicating whether REST JSON responses should be wrapped
     */
    public Boolean getWrapJSONResponses() {
        // There is no cast here, so any value other than Boolean.TRUE, including the String
        // "true", gives false.
        return Boolean.TRUE.equals(getParameter("wrapJSONResponses"));
    }

    public DSRequest setWrapJSONResponses(Boolean wrapJSONResponses) {
        setParameter("wrapJSONResponses", wrapJSONResponses);
        return this;
    }

    /**
     * For REST calls, the prefix to use for JSON responses.
     *
     * @see #getJsonSuffix()
     */
    public String getJsonPrefix() {
        return (String) getParameter("jsonPrefix");
    }

    public DSRequest setJsonPrefix(String jsonPrefix) {
        setParameter("jsonPrefix", jsonPrefix);
        return this;
    }

    /**
     * For REST calls, the suffix to use for JSON responses.
     *
     * @see #getJsonPrefix()
     */
    public String getJsonSuffix() {
        return (String) getParameter("jsonSuffix");
    }

    public DSRequest setJsonSuffix(String jsonSuffix) {
        setParameter("jsonSuffix", jsonSuffix);
        return this;
    }

    /**
     * Roles used when there is no DSTransaction and none have been set. Arrays.asList gives a
     * fixed-size list, so it must be replaced rather than added to.
     */
    protected List<String> userRoles = Arrays.asList("*");
    protected String userId;

    /**
     * Check that the current user is permitted to perform this request, based on your DataSource
     * configuration and the roles of the current user.
     *
     * @return true if DSRequest is valid according to DataSource security configuration, false otherwise.
     */
    public boolean passesSecurityChecks() throws Exception {
        return passesSecurityChecks(null, null);
    }

    /**
     * Check that the current user is permitted to use an item for this request, based on your DataSource
     * configuration and the roles of the current user.
     *
     * @return true if declarative security checks pass, false otherwise.
     */
    boolean passesSecurityChecks(DataSource ds, String fieldName) throws Exception {
        return DeclarativeSecurity.dsRequestPassesSecurityChecks(this, ds, fieldName);
    }

    /**
     * Names of DataSources already passed by checkRelatedSecurity, without duplicates.
     */
    List checkedDataSources = new ArrayList();

    /**
     * With a field name, only the includeFrom definitions for that field are checked; without one,
     * every includeFrom on this request is checked. The first failure returns false at once, and
     * securityFailureMessage is left holding the wrapped message.
     */
    boolean checkRelatedSecurity(DataSource ds, String fieldName) throws Exception {
        List includeFromList;

        if (fieldName != null) {
            includeFromList = buildIncludeFromDefinitions(ds, false, fieldName);
        } else {
            includeFromList = includeFrom;
        }

        Iterator i = includeFromList.iterator();
        while (i.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            // only includeFroms that name DataSources are checked
            if (incFrom.getDataSources() == null || incFrom.getDataSources().length == 0) {
                continue;
            }

            // Every to-field on every hop of the relation chain must pass before the DataSource
            // holding the included field is checked.
            for (Relation r = incFrom.getRelation(); r != null; r = r.getNextRelation()) {
                DataSource relatedDS = r.getToDataSource();
                
                for (DSField toField : r.getToFields()) {
                    if (!passesSecurityChecks(relatedDS, toField.getName())) {
                        // The message from the failed inner check is embedded in this new message
                        // rather than replaced.
                        securityFailureMessage = "Security check on related DataSource '" + relatedDS.getName() +
                            "', required for included field '" + toField.getName() +
                            "', failed.  Failure message is: \"" + securityFailureMessage + "\"";
                        return false;
                    }
    
                    // Intermediate DataSources are recorded once each. The includeFrom's own
                    // DataSource is skipped here and recorded only after its own check passes
                    // below.
                    if (!relatedDS.getName().equals(incFrom.getDataSourceName()) && !checkedDataSources.contains(relatedDS.getName())) {
                        checkedDataSources.add(relatedDS.getName());
                    }
                }
            }

            // check the datasource that has the included field last
            if (!passesSecurityChecks(incFrom.getDataSource(), incFrom.getIncludedFieldName())) {
                securityFailureMessage = "Security check on related DataSource '" + ds.getName() +
                    "', required for included field '" + incFrom.getThisFieldName() +
                    "', failed.  Failure message is: \"" + securityFailureMessage + "\"";
                return false;
            }
            if (!checkedDataSources.contains(incFrom.getDataSourceName())) {
                checkedDataSources.add(incFrom.getDataSourceName());
            }
        }

        return true;
    }
    /**
     * Values of removed fields, indexed like getValueSets(), with one map of field name to value
     * per value set.
     */
    private List<Map> droppedFieldValues;

    public DSRequest removeField(String fieldName, boolean isFetch) {
        return removeField(fieldName, isFetch, 0);
    }

    /**
     * getValueSets() must have an entry at valueSetIndex, otherwise the get throws. The field's
     * value is read from that value set even for a fetch.
     */
    public DSRequest removeField(String fieldName, boolean isFetch, int valueSetIndex) {
        Object fieldValue = ((Map) getValueSets().get(valueSetIndex)).get(fieldName);

        if (droppedFieldValues == null) {
            droppedFieldValues = new ArrayList();
        }
        // Padding example: an empty list with valueSetIndex 2 gets two empty maps and then a third
        // at index 2, giving size 3.
        if (droppedFieldValues.size() <= valueSetIndex || droppedFieldValues.get(valueSetIndex) == null) {
            // pad the list so that an entry exists at valueSetIndex
            while (droppedFieldValues.size() < valueSetIndex) {
                droppedFieldValues.add(new HashMap());
            }
            droppedFieldValues.add(valueSetIndex, new HashMap());
        }
        // Only the first value recorded for a field is kept, so removing the same field twice does
        // not overwrite the value that was saved.
        if (!droppedFieldValues.get(valueSetIndex).keySet().contains(fieldName)) {
            droppedFieldValues.get(valueSetIndex).put(fieldName, fieldValue);
        }

        // For a fetch, the field is removed from criteria, outputs, summaries, grouping and
        // expressions, and its name is remembered. The value set itself is changed only in the
        // else branch.
        if (isFetch) {
            if (droppedFields == null) {
                droppedFields = new ArrayList();
            }
            if (!droppedFields.contains(fieldName)) {
                droppedFields.add(fieldName);
            }

            getProcessingCriteriaMap().remove(fieldName);
            if (getOutputs() != null) getOutputs().remove(fieldName);
            if (getConsolidatedOutputs() != null) getConsolidatedOutputs().remove(fieldName);
            if (getSummaryFunctionFields() != null) getSummaryFunctionFields().remove(fieldName);
            if (getSummaryFunctions() != null) getSummaryFunctions().remove(fieldName);
            if (getGroupBy() != null) getGroupBy().remove(fieldName);
            if (getExpressionFields() != null) getExpressionFields().remove(fieldName);
            removeExpression(fieldName);

            // Remove the first includeFrom for this field, if any.
            Iterator i = includeFrom.iterator();
            while (i.hasNext()) {
                IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
                if (fieldName.equals(incFrom.getThisFieldName())) {
                    i.remove();
                    break;
                }
            }
        } else {
            ((Map) getValueSets().get(valueSetIndex)).remove(fieldName);
        }
        return this;
    }

    /**
     * Indicate whether the user making this request is authenticated. Without a
     * DSTransaction this is always true.
     *
     * @return Boolean indicating whether the user has been authenticated.
     *
     * @see #setUserRoles(List)
     */
    public Boolean getAuthenticated() {
        // With no DSTransaction the answer is always TRUE.
        if (getDsTransaction() != null) {
            return getDsTransaction().getAuthenticated();
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * The roles of the current user, taken from the DSTransaction if there is one.
     *
     * @return List roles of the current user.
     */
    public List<String> getUserRoles() {
        if (getDsTransaction() != null) {
            return getDsTransaction().getUserRoles();
        }
        return userRoles;
    }

    /**
     * Set the current user's roles based on a comma-separated string.
     *
     * @param rolesString comma-separated list of roles of the current user
     *
     * @return this DSRequest, to facilitate method call chaining.
     *
     * @see #setUserRoles(List)
     * @see #setUserRoles(String...)
     */
    public DSRequest setUserRoles(String rolesString) {
        List<String> list = DataTools.commaSeparatedStringToList(rolesString);
        return setUserRoles(list);
    }

    /**
     * Set the current user's roles.
     *
     * @param roles Array of roles of the current user
     *
     * @return this DSRequest, to facilitate method call chaining.
     *
     * @see #setUserRoles(List)
     * @see #setUserRoles(String)
     */
    public DSRequest setUserRoles(String... roles) {
        // Arrays.asList is backed by the given array, so later changes to that array show up in
        // the stored roles.
        List<String> list = Arrays.asList(roles);
        return setUserRoles(list);
    }

    /**
     * Set the current user's roles based on a List. The roles are stored on the
     * DSTransaction if there is one. Also marks this request as a client request.
     *
     * @param userRoles roles of the current user.
     *
     * @return this DSRequest, to facilitate method call chaining.
     *
     * @see #setUserRoles(String)
     */
    public DSRequest setUserRoles(List<String> userRoles) {
        // With a DSTransaction the roles live on the transaction and this request's own field is
        // left untouched. Either way the request becomes a client request.
        if (getDsTransaction() != null) {
            getDsTransaction().setUserRoles(userRoles);
        } else {
            this.userRoles = userRoles;
        }
        this.setClientRequest(true);
        return this;
    }

    /**
     * The userId of the current user. With a DSTransaction, the transaction's userId is
     * used, falling back to the remote user of the servlet request.
     *
     * @return the userId of the current user.
     *
     * @see #getUserRoles()
     */
    public String getUserId() {
        // With a DSTransaction, its userId wins, then the servlet request's remote user. If
        // neither is available, the field is returned, and setUserId never writes that field while
        // a transaction exists.
        if (getDsTransaction() != null) {
            if (getDsTransaction().getUserId() != null) {
                return getDsTransaction().getUserId();
            } else if (getRPCManager() != null && getRPCManager().getContext() != null && getRPCManager().getContext().request != null) {
                return getRPCManager().getContext().request.getRemoteUser();
            }
        }
        return userId;
    }

    /**
     * Sets the userId, unless this request has a DSTransaction. Also marks this request
     * as a client request.
     *
     * @param userId the userId of the current user
     *
     * @return this DSRequest, to facilitate method call chaining.
     */
    public DSRequest setUserId(String userId) {
        // With a DSTransaction the userId is not stored and a warning is logged, but the request
        // is still marked as a client request.
        if (getDsTransaction() != null) {
            log.warn("setUserId() called on a DSRequest that has a DSTransaction.  User ID is managed at the transaction " +
                     "level for DSRequests like this");
        } else {
            this.userId = userId;
        }
        this.setClientRequest(true);
        return this;
    }

    /**
     * The user's roles come from the DSTransaction or this request; only when that list is null
     * are roles asked of the servlet request. With neither available, the answer is always false.
     */
    public boolean isUserInRole(String roles, HttpServletRequest req) {
        List<String> userRoles = getUserRoles();
        if (userRoles == null && req == null) {
            return false;
        }

        // A blank or unset superuser role turns this shortcut off. When it is set, a user holding
        // it passes every role check, whatever roles were asked for.
        String superUserRole = StringUtils.trim(config.getString("authentication.superuserRole"));
        if (StringUtils.isNotBlank(superUserRole) &&
            (userRoles == null ? req.isUserInRole(superUserRole) : userRoles.contains(superUserRole))) {
            return true;
        }

        boolean requireAllRoles = config.getBoolean("authentication.requireAllRoles", false);
        List<String> rolesList = DataTools.commaSeparatedStringToList(roles);
        for (String role : rolesList) {
            boolean inRole = userRoles != null ? userRoles.contains(role) : req.isUserInRole(role);
            if (inRole) {
                return true;
            }
            if (requireAllRoles) {
                return false;
            }
        }
        return requireAllRoles;
    }

    /** Lazily created cache of fetched related records (or null), keyed by DataSource name and criteria. */
    private Map<String, Map> relatedRecordCache;
    private static Logger relatedRecordLog;

    /** Returns the cache used by the getRelatedRecord family of methods. */
    public Map<String, Map> getRelatedRecordCache() { return relatedRecordCache; }

    /**
     * Fetch a related record by following foreign key relations from the current record.
     * The current record is this request's values, or else its criteria.
     *
     * @param relationalRef dot-separated chain of DataSource names, each optionally
     *     prefixed with "includeVia:" to choose the relation to follow.
     * @return the fetched related record as a Map, or null if any hop fails
     *     (null FK value, no relation path, etc.).
     */
    public Map getRelatedRecord(String relationalRef) throws Exception {
        return getRelatedRecord(relationalRef, null);
    }

    public Map getRelatedRecord(String relationalRef, Map sourceRecord) throws Exception {
        if (relationalRef == null || relationalRef.isEmpty()) return null;

        // Start from the given record, else the request's values, else its criteria.
        if (sourceRecord == null) {
            sourceRecord = getValues();
            if (sourceRecord == null) sourceRecord = getCriteria();
        }
        if (sourceRecord == null) return null;

        DataSource currentDS = getDataSource();
        if (currentDS == null) return null;

        //
        // -- Per-request chain depth ------------------------
        //
        // Check for maxRelationDepth override (which may only lower the global
        // setting) in this order:
        //   1. getParameter("ServerDynamicCriteria.maxRelationDepth")
        //   2. record["ServerDynamicCriteria.maxRelationDepth"]
        //   3. Config.getGlobal ("ServerDynamicCriteria.maxRelationDepth")
        String depthKey = "ServerDynamicCriteria.maxRelationDepth";
        Object perReqDepth = getParameter(depthKey);
        if (perReqDepth == null && sourceRecord != null) {
            perReqDepth = sourceRecord.get(depthKey);
        }
        int configuredMaxDepth = Config.getGlobal().getInt(depthKey, 5);
        int maxDepth;
        // A per-request value can only lower the global limit. With a global 5, a per-request 3
        // gives 3 and a per-request 10 gives 5. A value that is not an integer makes parseInt
        // throw NumberFormatException.
        if (perReqDepth != null) {
            maxDepth = Math.min(Integer.parseInt(perReqDepth.toString()), configuredMaxDepth);
        } else {
            maxDepth = configuredMaxDepth;
        }

        String[] hops = relationalRef.split("\\.");
        Map currentRecord = sourceRecord;
        DataSource hopSource = currentDS;

        // Each segment of the ref is one hop, and the record fetched by one hop becomes the source
        // of the next.
        for (int depth = 0; depth < hops.length; depth++) {
            // For example, with maxDepth 3 the ref "A.B.C.D" resolves three hops and then returns
            // null on the fourth without fetching it.
            if (depth >= maxDepth) {
                relatedRecordLog.warn("getRelatedRecord: chain depth " + (depth+1) +
                    " exceeds max " + maxDepth + " for ref '" + relationalRef + "'");
                return null;
            }
            if (depth > 2) {
                relatedRecordLog.warn("getRelatedRecord: chain depth " + (depth+1) +
                    " for ref '" + relationalRef + "' (max " + maxDepth + ")");
            }

            // "includeVia:targetDsName" or just "targetDsName"
            String hopSpec = hops[depth];
            String includeVia = null;
            String targetDSName;
            // The split is at the first colon, so "shipCity:City" gives includeVia "shipCity" and
            // target "City".
            if (hopSpec.contains(":")) {
                int colonIdx = hopSpec.indexOf(':');
                includeVia = hopSpec.substring(0, colonIdx);
                targetDSName = hopSpec.substring(colonIdx + 1);
            } else {
                targetDSName = hopSpec;
            }

            DataSource targetDS = DataSourceManager.get(targetDSName, this);
            if (targetDS == null) {
                relatedRecordLog.warn("getRelatedRecord: target DS '" + targetDSName + "' not found");
                return null;
            }

            // Find the FK relation from hopSource to targetDS
            Relation relation;
            if (includeVia != null) {
                relation = hopSource.getRelation(targetDS, includeVia);
            } else {
                relation = hopSource.getRelation(targetDS);
            }
            if (relation == null) {
                relatedRecordLog.warn("getRelatedRecord: no FK path found from '" +
                    hopSource.getName() + "' to '" + targetDSName + "'" +
                    (includeVia != null ? " via '" + includeVia + "'" : "") +
                    ".  If this reference is in a requiresWhen or *When criterion, the gate will deny the operation.  Check that the target DataSource is reachable via foreign keys from '" + hopSource.getName() + "'");
                return null;
            }

            // Build criteria from the FK field mapping
            List<DSField> fromFields = relation.getFromFields();
            List<DSField> toFields = relation.getToFields();
            if (fromFields == null || toFields == null || fromFields.isEmpty()) {
                relatedRecordLog.warn("getRelatedRecord: invalid relation at hop " + (depth + 1));
                return null;
            }

            Map fetchCriteria = new HashMap();
            // Build a cache key from the criteria so the same record is fetched
            // only once per request
            StringBuilder cacheKeyBuf = new StringBuilder(targetDSName);
            // fromFields and toFields are paired by position, so toFields must have at least as
            // many entries as fromFields. One null FK value ends the whole lookup with null.
            for (int i = 0; i < fromFields.size(); i++) {
                String fromName = fromFields.get(i).getName();
                String toName = toFields.get(i).getName();
                Object fkValue = currentRecord.get(fromName);
                if (fkValue == null) {
                    relatedRecordLog.debug("getRelatedRecord: null FK value for '" + fromName + "' at hop " + (depth + 1));
                    return null;
                }
                fetchCriteria.put(toName, fkValue);
                // Key example: target "Order" with toFields orderId=7 and lineNo=2 gives
                // "Order:orderId=7:lineNo=2".
                cacheKeyBuf.append(":").append(toName).append("=").append(fkValue);
            }
            String cacheKey = cacheKeyBuf.toString();

            // Check the cache
            if (relatedRecordCache == null) relatedRecordCache = new HashMap();
            // containsKey is used rather than get so that a stored null, meaning an earlier fetch
            // found nothing, is told apart from a key never looked up.
            if (relatedRecordCache.containsKey(cacheKey)) {
                currentRecord = relatedRecordCache.get(cacheKey);
                if (relatedRecordLog.isDebugEnabled()) relatedRecordLog.debug("getRelatedRecord: cache hit for " + cacheKey);
                if (currentRecord == null) return null; // cached null = no record was found earlier
                hopSource = targetDS;
                continue;
            }

            // Fetch the related record as a sub-request of this one
            DSRequest fetchReq = new DSRequest(targetDSName, "fetch", this.getRPCManager());
            fetchReq.setCriteria(fetchCriteria);
            addSubRequest(fetchReq);

            if (relatedRecordLog.isDebugEnabled()) relatedRecordLog.debug("getRelatedRecord: fetching from '" + targetDSName + "' with criteria " + fetchCriteria);
            DSResponse resp = fetchReq.execute();
            Map fetched = resp.getDataMap();
            // Misses are cached as null too, so an absent record is fetched at most once per
            // request.
            relatedRecordCache.put(cacheKey, fetched);

            if (fetched == null) {
                relatedRecordLog.debug("getRelatedRecord: no record found in '" + targetDSName + "' for criteria " + fetchCriteria);
                return null;
            }
            if (relatedRecordLog.isInfoEnabled() && depth == hops.length - 1) {
                relatedRecordLog.info("getRelatedRecord: resolved '" + relationalRef +
                    "' (" + (depth+1) + " hop" + (depth>0?"s":"") + ")");
            }

            currentRecord = fetched;
            hopSource = targetDS;
        }

        return currentRecord;
    }

    /**
     * Navigate through FK relations to reach a field on a related record.
     * The current record is this request's values, or else its criteria.
     * <p>
     * Delegates to {@link #getRelatedRecord} for the navigation,
     * then extracts the final field.
     * <p>
     * Example:
     * <pre>
     *   String state = (String) orderReq.getRelatedFieldValue(
     *       "ShipCity.regionCode");
     *
     *   // Use a specific FK path:
     *   String city = (String) orderReq.getRelatedFieldValue(
     *       "shipCity:City.name");
     * </pre>
     *
     * @param relationalRef dot-separated path where the last segment is the
     *     target field and preceding segments are hops through relations.
     * @return the field value, or null if navigation fails.
     */
    public Object getRelatedFieldValue(String relationalRef) throws Exception {
        return getRelatedFieldValue(relationalRef, null);
    }

    /**
     * The split is at the last dot, so "shipCity:City.name" gives the path "shipCity:City" and the
     * field "name". A ref with no dot returns null, and a null field value cannot be told apart
     * from a failed lookup.
     */
    public Object getRelatedFieldValue(String relationalRef, Map sourceRecord) throws Exception {
        if (relationalRef == null || !relationalRef.contains(".")) return null;

        int lastDot = relationalRef.lastIndexOf('.');
        String relationPath = relationalRef.substring(0, lastDot);
        String fieldName = relationalRef.substring(lastDot + 1);

        Map record = getRelatedRecord(relationPath, sourceRecord);
        if (record == null) return null;
        return record.get(fieldName);
    }

    /**
     * Takes the RPCManager and its context for this request and marks it as not
     * a client request.
     *
     * @param rpc the RPCManager instance
     *
     * @return this DSRequest
     */
    public DSRequest inheritTemplateContext(RPCManager rpc) {
        // rpc must be non-null, because its context is read directly. The request is marked as not
        // a client request regardless of how it was before.
        setRPCManager(rpc);
        context = rpc.getContext();
        setClientRequest(false);
        return this;
    }

    /**
     * Carries over the context, tenant, RPCManager and client request flag of another
     * DSRequest.
     *
     * @param req the request to inherit from
     *
     * @return this DSRequest
     */
    public DSRequest inheritClientContext(DSRequest req) {
        // A null req leaves this request unchanged.
        if (req != null) {
            context = req.context;
            setTenantId(req.getTenantId());
            setRPCManager(req.getRPCManager());
            setClientRequest(req.isClientRequest());
        }
        return this;
    }

    /**
     * Obtain the HttpServletRequest for the DSRequest, or null if there is no context.
     *
     * @return the HttpServletRequest
     */
    public HttpServletRequest getHttpServletRequest() {
        // Returns null when no context has been set.
        return context == null ? null : context.request;
    }

    /**
     * Obtain the ServletContext for the DSRequest, or null if there is no context.
     *
     * @return the ServletContext or null
     */
    public ServletContext getServletContext() {
        return context == null ? null : context.servletContext;
    }

    /**
     * Sets the RequestContext of the DSRequest.
     *
     * @param context the request context.
     *
     * @deprecated call {@link #setContext(com.belvenix.servlet.RequestContext)}
     *
     * @return the DSRequest
     */
    @Deprecated
    public DSRequest setRequestContext(RequestContext context) {
        return setContext(context);
    }

    private Map attributes = new HashMap();

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * The iterator is over the live key set of the attributes map, so removing through it removes
     * the attribute itself.
     */
    public Iterator getAttributeNames() {
        return attributes.keySet().iterator();
    }

    public DSRequest setAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    public DSRequest removeAttribute(String key) {
        attributes.remove(key);
        return this;
    }

    private boolean _isAuditRequest = false;

    public DSRequest setIsAuditRequest(boolean newValue) {
        _isAuditRequest = newValue;
        return this;
    }

    public boolean isAuditRequest() {
        return _isAuditRequest;
    }

    // replace the values of storeWithHash fields by their hashes, skipping fields already hashed
    private DSRequest hashFieldValues() throws Exception {

        // With no DataSource there are no field definitions, so the request is returned unchanged.
        if (getDataSource() == null) return this;

        List hashed = getHashedFields();
        List fields = getDataSource().getFields();
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            DSField field = (DSField) i.next();
            String fieldHash = field.getStoreWithHash();
            if (fieldHash != null) {
                String fieldName = field.getName();
                // Fields listed by getHashedFields are skipped, so a value is never hashed twice.
                if (hashed != null && hashed.contains(fieldName)) continue;
                List valueSets = getValueSets();
                Iterator j = valueSets.iterator();
                while (j.hasNext()) {
                    Map values = (Map) j.next();
                    // Values are cast to String. Null or missing values are left out of hashing.
                    String value = (String) values.get(fieldName);
                    if (value != null) {
                        value = DataTools.hashValue(value, fieldHash);
                        values.put(fieldName, value);
                    }
                }
            }
        }

        return this;
    }

    /**
     * Strips from every value set each field this operation may not write. The rules add up: once
     * any rule removes a field, it stays removed. Unset canSave, canInit and canUpdate count as
     * true.
     */
    protected DSRequest removeIllegalValues() throws Exception {

        DataSource ds = getDataSource();
        if (ds == null) return this;

        // Built on first need, so the request context is only added when some field has a Map
        // condition. Because it is a copy, values stripped after it is built are still seen by
        // later conditions.
        Map whenRecord = null; // lazy-built once per method call

        String opType = getOperationType();
        boolean isAdd = "add".equals(opType);
        boolean isUpdate = "update".equals(opType);

        Iterator i = ds.getFields().iterator();
        while (i.hasNext()) {
            DSField field = (DSField) i.next();
            if (!field.getBoolean("canSave", true)) {
                removeFieldFromAllValueSets(field.getName());
            }
            // canInit applies only to "add" and canUpdate only to "update". Other operations
            // ignore both.
            if (isAdd) {
                if (!field.getBoolean("canInit", true)) {
                    removeFieldFromAllValueSets(field.getName());
                }
            }
            if (isUpdate) {
                if (!field.getBoolean("canUpdate", true)) {
                    removeFieldFromAllValueSets(field.getName());
                }
            }

            // wholly operation-agnostic
            Object readOnlyWhen = field.get("readOnlyWhen");
            // A when-condition that is not a Map is ignored.
            if (readOnlyWhen instanceof Map) {
                if (whenRecord == null) whenRecord = buildWhenRecord(ds);
                if (_matchSDC((Map) readOnlyWhen, whenRecord, ds)) {
                    removeFieldFromAllValueSets(field.getName());
                }
            }

            Object editWhen = field.get("editWhen");
            if (editWhen instanceof Map) {
                if (whenRecord == null) whenRecord = buildWhenRecord(ds);
                // editWhen is inverted: the field survives only on a match. An evaluation error
                // counts as no match, so errors strip editWhen, initWhen and updateWhen fields but
                // keep readOnlyWhen fields.
                if (!_matchSDC((Map) editWhen, whenRecord, ds)) {
                    removeFieldFromAllValueSets(field.getName());
                }
            }

            Object initWhen = field.get("initWhen");
            if (initWhen instanceof Map) {
                if (isUpdate) {
                    // update - condition is never met - strip field
                    removeFieldFromAllValueSets(field.getName());
                } else if (isAdd) {
                    if (whenRecord == null) whenRecord = buildWhenRecord(ds);
                    if (!_matchSDC((Map) initWhen, whenRecord, ds)) {
                        removeFieldFromAllValueSets(field.getName());
                    }
                }
                // otherwise not add or update (e.g. remove/fetch) — leave field alone
            }

            Object updateWhen = field.get("updateWhen");
            if (updateWhen instanceof Map) {
                if (isAdd) {
                    // add - condition is never met - strip field
                    removeFieldFromAllValueSets(field.getName());
                } else if (isUpdate) {
                    if (whenRecord == null) whenRecord = buildWhenRecord(ds);
                    if (!_matchSDC((Map) updateWhen, whenRecord, ds)) {
                        removeFieldFromAllValueSets(field.getName());
                    }
                }
                // otherwise not add or update (e.g. remove/fetch) — leave field alone
            }
        }

        return this;
    }

    private void removeFieldFromAllValueSets(String fieldName) {
        List valueSets = getValueSets();
        for (int j = 0; j < valueSets.size(); j++) {
            removeField(fieldName, false, j);
        }
    }

    // copy of the request values without "_constructor" and "operator", plus the request context
    Map buildWhenRecord(DataSource ds) {
        Map record = getValues();
        Map whenRecord = new HashMap(record != null ? record : new HashMap());
        whenRecord.remove("_constructor");
        whenRecord.remove("operator");
        DefaultValidators.injectRequestContext(whenRecord, this);
        return whenRecord;
    }

    // resolve SDC criteria against the record before matching; any failure counts as no match
    private boolean _matchSDC(Map criteria, Map whenRecord, DataSource ds) {
        try {
            Map resolved = DefaultValidators.resolveSDC(criteria, whenRecord, this, ds);
            return ds.matchesCriteria(whenRecord, resolved);
        } catch (Exception e) {
            relatedRecordLog.warn("_matchSDC: exception evaluating criteria: " + e.getMessage());
            return false;
        }
    }

    /**
     * Evaluate a field-level when criteria (as used by readOnlyWhen/editWhen/
     * visibleWhen/initWhen/updateWhen) against a candidate record. Public
     * delegate over the {@code _matchSDC} helper.
     *
     * @param criteria the when criterion to test
     * @param whenRecord the record to test against
     * @param ds the data source used for SDC resolution and matching
     * @return true if the record satisfies the criterion, false otherwise (or
     *         when an exception occurs - the helper logs a warning and returns
     *         false rather than propagating)
     */
    public boolean evaluateWhenCriteria(Map criteria, Map whenRecord, DataSource ds) {
        return _matchSDC(criteria, whenRecord, ds);
    }

    /**
     * Apply field-level visibleWhen filtering to the rows of a response. For
     * each field of the DataSource whose {@code visibleWhen} is a Map, the
     * criterion is evaluated against each row; rows that fail it have that
     * field removed.
     * Nothing is done when there is no DataSource, no rows, or no field
     * declaring {@code visibleWhen}. Non-Map rows are skipped.
     *
     * @param dataList the response rows
     * @throws Exception from the {@code getDataSource()} lookup
     */
    protected void applyVisibleWhenFiltering(List dataList) throws Exception {
        DataSource ds = getDataSource();
        if (ds == null || dataList == null || dataList.isEmpty()) return;

        // pre-scan fields to skip per-row work when no field carries visibleWhen
        List<DSField> fieldsWithVisibleWhen = new java.util.ArrayList<DSField>();
        Iterator i = ds.getFields().iterator();
        while (i.hasNext()) {
            DSField field = (DSField) i.next();
            Object visibleWhen = field.get("visibleWhen");
            if (visibleWhen instanceof Map) {
                fieldsWithVisibleWhen.add(field);
            }
        }
        if (fieldsWithVisibleWhen.isEmpty()) return;

        for (Object obj : dataList) {
            if (!(obj instanceof Map)) continue;
            Map record = (Map) obj;

            // build a whenRecord seeded with the row plus the request context
            Map whenRecord = new HashMap(record);
            DefaultValidators.injectRequestContext(whenRecord, this);

            for (DSField field : fieldsWithVisibleWhen) {
                Map criteria = (Map) field.get("visibleWhen");
                if (_matchSDC(criteria, whenRecord, ds) == false) {
                    record.remove(field.getName());
                }
            }
        }
    }

    /**
     * Populate the modifier, modifierTimestamp, creator, creatorTimestamp and uuid fields of a DSRequest based on fields of the given types.
     *
     * @param addMode true if creator, creatorTimestamp and uuid fields should be treated as if this is an add request.
     */
    private DSRequest populateModifierAndCreatorFields(boolean addMode) throws Exception {

        if (getDataSource() == null) return this;

        String modifier = getUserId();
        Date modifierTimestamp;

        if (getRPCManager() != null) {
            // Inside an RPCManager the timestamp comes from its "transactionDate" template value,
            // not the clock.
            modifierTimestamp = (Date) getRPCManager().getFromTemplateContext("transactionDate");
        } else {
            modifierTimestamp = getCurrentDate();
        }

        // ensure there is at least one values object to populate
        if (getValueSets().size() == 0) {
            setValues(new HashMap());
        }

        List<DSField> fields = getDataSource().getFields();
        for (DSField field : fields) {
            try {
                if ("modifier".equals(field.getType())) {
                    populateAllValueSets(field.getName(), modifier);
                } else if ("modifierTimestamp".equals(field.getType())) {
                    populateAllValueSets(field.getName(), modifierTimestamp);
                } else if ("creator".equals(field.getType())) {
                    if (addMode) {
                        populateAllValueSets(field.getName(), modifier);
                    } else {
                        // Outside add mode, creator fields are removed from the submitted values.
                        removeFromAllValueSets(field.getName());
                    }
                } else if ("creatorTimestamp".equals(field.getType())) {
                    if (addMode) {
                        populateAllValueSets(field.getName(), modifierTimestamp);
                    } else {
                        removeFromAllValueSets(field.getName());
                    }
                } else if ("uuid".equals(field.getType())) {
                    if (addMode) {
                        // One UUID is generated per field and written only to value sets that lack
                        // one. A supplied value is kept.
                        populateAllValueSetsIfEmpty(field.getName(), UUID.randomUUID().toString());
                    }
                }
            } catch (NullPointerException npe) {
                log.warn("Unable to overwrite modifier or timestamp on record due to passed values object not supporting null inserts");
            }
        }

        return this;
    }

    private void populateAllValueSets(String fieldName, Object value) {
        // By default generated values overwrite submitted ones. With
        // writeToGeneratedFields="modifiersAndTimestamps", only missing or null values are filled.
        // For example, a submitted modifier "x" is replaced by default but kept with the
        // parameter.
        boolean alwaysOverwrite = !"modifiersAndTimestamps".equals(getParameter("writeToGeneratedFields"));
        List<Map> valueSets = getValueSets();
        for (int i=0; i<valueSets.size(); i++) {
            Map values = valueSets.get(i);
            if (values.get(fieldName) == null || alwaysOverwrite) {
                values.put(fieldName, value);
            }
        }
    }

    private void populateAllValueSetsIfEmpty(String fieldName, Object value) {
        List<Map> valueSets = getValueSets();
        for (int i=0; i<valueSets.size(); i++) {
            Map values = valueSets.get(i);
            if (values.get(fieldName) == null) {
                values.put(fieldName, value);
            }
        }
    }

    private void removeFromAllValueSets(String fieldName) {
        List<Map> valueSets = getValueSets();
        for (int i=0; i<valueSets.size(); i++) {
            Map values = valueSets.get(i);
            values.remove(fieldName);
        }
    }

    private Boolean joinTransaction = null;


    /**
     * Will this request join a current transaction?
     */
    public Boolean shouldJoinTransaction(){
      return joinTransaction;
    }

    /**
     * Sets whether this request should try to participate in a current transaction.
     */
    public DSRequest setJoinTransaction(Boolean newValue) throws DSRequestAlreadyStartedException{
      // Once processing has started this setting is frozen.
      if (requestStarted) {
        throw new DSRequestAlreadyStartedException("Request processing has started;  join transactions setting cannot be changed");
      }
      joinTransaction = newValue;
      return this;
    }

    public boolean hasFreeResourcesHandler() {
        return getFreeResourcesHandler() != null;
    }

    public FreeResourcesHandler getFreeResourcesHandler() {
        return freeResourcesHandler;
    }

    public DSRequest registerFreeResourcesHandler(FreeResourcesHandler freeResourcesHandler) {
        // With a DataSource as the handler, a non-DataSource handler is ignored. In every other
        // case the newest handler replaces the old one.
        if (this.freeResourcesHandler != null
                && this.freeResourcesHandler instanceof DataSource
                && !( freeResourcesHandler instanceof DataSource ) ) {
            // a DataSource handler is never replaced by a non-DataSource one
            log.debug("Ignored request to change the FreeResourcesHandler from a '" + this.freeResourcesHandler.getClass().getName() + "' to a '" + freeResourcesHandler.getClass().getName() + "'");
        } else {
            if( this.freeResourcesHandler != null) {
                log.debug("Clobbering existing FreeResourcesHandler of type '" + this.freeResourcesHandler.getClass().getName() + "' with a '" + freeResourcesHandler.getClass().getName() + "'");
            }
            this.freeResourcesHandler = freeResourcesHandler;
        }
        return this;
    }

    @Override
    public DSRequest freeResources() {

        // fail fast on incorrect cleanup across threads. may log and throw !
        checkRCSOwnerThreadForCleanup();

        Throwable failure = null;

        /*
         * The cleanup phases are independently resilient: a failure in one phase
         * does not prevent the following phases from running.
         */

        try {
            // The flag is set before the handler runs, so a handler that throws or calls back in
            // is never run twice.
            boolean requestResourcesAlreadyFreed = resourcesFreed;

            // Only a primary request (no getPrimaryDSRequest()) calls the handler. A secondary
            // request just marks itself freed.
            boolean freeRequestResources = ! requestResourcesAlreadyFreed && freeResourcesHandler != null && getPrimaryDSRequest() == null;

            resourcesFreed = true;

            if ( freeRequestResources ) {
                freeResourcesHandler.freeResources(this);
            } else {
                log.debug("Ignoring freeResources call because " + (requestResourcesAlreadyFreed ? "they have already been freed" : (freeResourcesHandler == null ? "there is no FreeResourcesHandler" : "this is not a primary request!")));
            }
        } catch(Throwable t) {
            failure = t;
        }

        try {
            // Without a DSTransaction the queue phase runs here as well. With one, it waits for a
            // separate freeQueueResources call.
            if ( getDsTransaction() == null ) {
                // freeQueueResources guards against double call, no guard needed here
                freeQueueResources();
            }
        } catch (Throwable t) {
            failure = addResourceCleanupFailure(failure, t);
        }

        try {
            stopRCS();

        } catch(Throwable t) {
            failure = addResourceCleanupFailure(failure, t);
        }

        // The handler reference is dropped only after both phases are done. Until then it is kept
        // for the remaining phase.
        clearFreeResourcesHandlerIfComplete();

        // The first failure is thrown. A checked Throwable is wrapped in a RuntimeException,
        // because freeResources declares none.
        if (failure != null) {
            // later failures are attached as suppressed exceptions
            rethrowResourceCleanupFailure(failure);
        }

        return this;
    }

    private static Throwable addResourceCleanupFailure(Throwable existing, Throwable additional) {
        if (existing == null) {
            return additional;
        }
        // The same Throwable can come back from two phases.
        if (existing != additional) {
            // addSuppressed rejects self-suppression
            existing.addSuppressed(additional);
        }
        return existing;
    }

    private static void rethrowResourceCleanupFailure(Throwable failure) {
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        throw new RuntimeException(failure);
    }

    @Override
    public DSRequest freeQueueResources() {

        // fail fast on incorrect cleanup across threads. may log and throw!
        checkRCSOwnerThreadForCleanup();

        boolean queueResourcesAlreadyFreed = this.queueResourcesFreed;

        // As in freeResources, only a primary request reaches the handler, and the flag is set
        // before the call.
        boolean freeQueue = ! queueResourcesAlreadyFreed && freeResourcesHandler != null && getPrimaryDSRequest() == null;

        queueResourcesFreed = true;

        try {
            if ( freeQueue ) {
                freeResourcesHandler.freeQueueResources(this);
            } else {
                log.debug("Ignoring freeQueueResources call because " + (queueResourcesAlreadyFreed ? "they have already been freed" : (freeResourcesHandler == null ? "there is no FreeResourcesHandler" : "this is not a primary request!")));
            }
        } finally {
            // Runs even if the handler throws, so completing both phases always releases the
            // handler.
            clearFreeResourcesHandlerIfComplete();
        }

        return this;
    }

    private void checkRCSOwnerThreadForCleanup() {
        DataSourceResourceCaptureScope requestRCS = this.rcs;
        if (requestRCS != null) {
            requestRCS.checkOwnerThreadForRequestCleanup();
        }
    }

    private void clearFreeResourcesHandlerIfComplete() {
        if ( resourcesFreed && queueResourcesFreed ) {
            freeResourcesHandler = null;
        }
    }

    @Override
    public DSRequest freeAllResources() {
        // Before processing starts nothing is freed and both flags stay false, so a later call
        // still works.
        if (!requestStarted) {
            log.warn("freeAllResources() called for a DSRequest that has not yet started processing - ignoring");
            return this;
        }

        freeResources();
        freeQueueResources();

        return this;
    }

    private Boolean freeOnExecute = null;

    @Override
    public boolean shouldFreeOnExecute() {
        return getFreeOnExecute();
    }

    @Override
    public void commit(DSTransaction dsTransaction) throws Exception {
        log.debug("In commit(), 'usingSpringTransaction' is " + dsTransaction.isUsingSpringTransaction() + " for DSRequest " + this.hashCode());
        // always defer to the associated DataSource
        getDataSource().commit(dsTransaction);
    }

    @Override
    public void rollback(DSTransaction dsTransaction) throws Exception {
        // always defer to the associated DataSource
        getDataSource().rollback(dsTransaction);
    }

    public boolean getFreeOnExecute() {
        // An unset value means true.
        return this.freeOnExecute == null ? true : this.freeOnExecute.booleanValue();
    }

    public DSRequest setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
        return this;
    }

    public boolean isFreeOnExecuteSet() {
        return this.freeOnExecute != null;
    }
    private Map<String, IncludeFromDefinition> validIncludeFromFields;

    public List getIncludeFrom() {
        return includeFrom;
    }

    public List getConsolidatedOutputs() {
        return consolidatedOutputs;
    }

    public List getDroppedFields() {
        // Returns a shallow copy, so callers cannot change the stored list. Returns null when
        // nothing was dropped.
        return droppedFields != null ? new ArrayList(droppedFields) : null;
    }

    public Map getDroppedFieldValues(int index) {
        // Returns a shallow copy of the map at index. An index outside the list throws.
        return droppedFieldValues != null ? new HashMap(droppedFieldValues.get(index)) : null;
    }

    /**
     * Clears the recorded definitions, so the next ambiguity check starts from an empty set.
     */
    private void resetAmbiguousIncFromFields() {
        validIncludeFromFields = null;
    }

    /**
     * Records unambiguous includeFrom definitions by key. The first definition with a key wins,
     * and any later one with the same key is treated as ambiguous and not recorded. A warning is
     * logged only when the later one is dynamic.
     */
    private void logIncFromIfAmbiguous(IncludeFromDefinition newDef) throws Exception {
        boolean ambig = getDataSource().isIncFromAmbiguous(newDef);
        String incFromKey = DataSource.buildIncFromKey(newDef);
        if (!ambig) {
            if (validIncludeFromFields == null) {
                validIncludeFromFields = new HashMap<String, IncludeFromDefinition>();
            }
            for (Map.Entry<String, IncludeFromDefinition> report : validIncludeFromFields.entrySet()) {
                IncludeFromDefinition existing = report.getValue();
                if (incFromKey.equals(DataSource.buildIncFromKey(existing))) {
                    // check for dynamic
                    if (newDef.isDynamic()) {
                        String logPref;
                        if (newDef.isCriteria()) {
                            logPref = "In criteria, dynamic ";
                        } else if (newDef.isSortBy()) {
                            logPref = "In sortBy, dynamic ";
                        } else {
                            logPref = "Dynamic ";
                        }
                        log.warn(logPref + "definition '" + newDef.getThisFieldName() + "' includes the same field from the same related " +
                                "DataSource as does the '" + existing.getThisFieldName() + "' field. This is not allowed, for more details see the " +
                                "'Ambiguous includeFrom definitions and logging' section of includeVia docs in Smartclient reference.");
                    }
                    ambig = true;
                    break;
                }
            }
        }
        if (!ambig) {
            validIncludeFromFields.put(incFromKey, newDef);
        }
    }

    // List of IncludeFromDefinitions for obtaining values from related dataSources.
    private List buildIncludeFromDefinitions(DataSource dataSource, boolean includeDynamics, String fieldName) throws Exception {
        List includeFrom = new ArrayList();

        if (ds == null) {
            return includeFrom;
        }

        // Either the DataSource config or the request config can turn caching off. Clearing
        // happens before any getIncludeFromInfo / getRelation call below, so this build looks
        // relations up afresh.
        if (!DataTools.getBoolean(ds.getConfig(), "cacheRelations", true)) {
            // if we aren't supposed to be caching relation metadata, drop all previously cached relations
            ds.clearCachedRelations();
        } else if (!config.getBoolean("cacheRelations", true)) {
            // the request's config may also turn off relation caching
            ds.clearCachedRelations();
        }

        boolean unionMode = Boolean.TRUE.equals(getAttribute("unionMode"));
        UnionDataSource unionDS = (UnionDataSource) getAttribute("unionDataSource");

        Iterator i = dataSource.getFields().iterator();
        while (i.hasNext()) {
            DSField field = (DSField) i.next();
            IncludeFromInfo incFrom = dataSource.getIncludeFromInfo(field, this);
            if (incFrom == null) {
                // this field doesn't include other fields
                continue;
            }

            String realFieldName = field.getName();
            // Starts as the declared name. In union mode it can become the renamed field's name,
            // which is the name consolidatedOutputs is checked against.
            String outputsFieldName = realFieldName;
            // The fallback name is used only for matching fieldName. The expressionFields and skip
            // checks still use field.getName().
            if (realFieldName == null) {
                // no name: fall back to the included field's name
                realFieldName = incFrom.getIncludedFieldName();
            }
            if (fieldName != null) {
                if (!fieldName.equals(realFieldName)) {
                    continue;
                }
            } else {
                boolean expressionNeeded = false;
                if (expressionFields != null) {
                    if (expressionFields.contains(field.getName())) {
                        expressionNeeded = true;
                    } else if (unionMode && unionDS != null) {
                        DSField unionField = unionDS.getRenamedField(ds, field, this);
                        if (unionField != null) {
                            outputsFieldName = unionField.getName();
                            expressionNeeded = expressionFields.contains(unionField.getName());
                        }
                    }
                }

                // In a summary request, non-grouping fields are dropped unless an expression still
                // needs them.
                if (isSummary() && !getSummaryFields().contains(field.getName())) {
                    // if grouping and this is not a specified grouping field, still need to include it if this is an expressionField
                    if (!expressionNeeded) {
                        continue;
                    }
                } else if ((consolidatedOutputs != null && !consolidatedOutputs.contains(outputsFieldName)) || skipField(field.getName())) {
                    if (Boolean.TRUE.equals(getAttribute("unionMode"))) {
                        UnionDataSource uds = (UnionDataSource) getAttribute("unionDataSource");
                        DSField renamedField = uds.getRenamedField(dataSource, field, this);
                        // consolidatedOutputs contains the post rename name, field.getName() would be the
                        // original name, so check the renamed field
                        if (renamedField == null || (consolidatedOutputs != null && !consolidatedOutputs.contains(renamedField.getName())) || skipField(renamedField.getName())) {
                            continue;
                        } 
                    } else {
                        if (!expressionNeeded) {
                            continue;
                        }
                    }                    
                }
            }
            IncludeFromDefinition newDef = IncludeFromDefinition.create(incFrom, this);
            logIncFromIfAmbiguous(newDef); 
            includeFrom.add(newDef);
        }

        if (includeDynamics) {
            // now add any include from definitions for "fields" that do not exist in the dataSource,
            // from the additionalOutputs
            for (Object fieldObject : getAdditionalOutputs()) {
                DSField field = (DSField) fieldObject;
                String fldName = field.getName();

                // Dynamic outputs have no expression exemption. A non-grouping entry is always
                // skipped in a summary request.
                if (isSummary() && !getSummaryFields().contains(field.getName())) {
                    // if grouping and this is not a specified grouping field, skip it
                    continue;
                }

                IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
                
                incFrom.setDynamic(true);
                String thisFieldName = incFrom.getThisFieldName();

                // this dynamic incFrom will map onto a field of the same name on this DataSource,
                // which is an error
                if (ds.getField(thisFieldName) != null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a field name ('" + thisFieldName +
                            "') that is already declared on this dataSource ('" +
                            ds.getName() + "').  Ignoring this outputs entry."); 
                    // ok, ignore it.
                    continue;
                }

                DataSource relatedDS = incFrom.getDataSource();
                if (relatedDS == null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                            "') that does not exist.  Ignoring this outputs entry."); 
                    // ok, ignore it.
                    continue;
                }
                // The related field is not declared. It is still accepted when the relation points
                // back at ds and an earlier definition in the list already produces that field.
                // The included field is then taken from the additionalOutputs entry of that name.
                // So an output built on another output is accepted only if that one is listed
                // before it.
                if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                    boolean ok = false;
                    if (ds == relatedDS) {
                        for (int i1 = 0; i1 < includeFrom.size(); i1++) {
                            IncludeFromDefinition otherIncFrom = (IncludeFromDefinition) includeFrom.get(i1);
                            if (otherIncFrom.getThisFieldName().equals(incFrom.getIncludedFieldName())) {
                                for (int j = 0; j < getAdditionalOutputs().size(); j++) {
                                    DSField addOutFld = (DSField) getAdditionalOutputs().get(j);
                                    if (addOutFld.getName().equals(incFrom.getIncludedFieldName())) {
                                        incFrom.setIncludedField(addOutFld);
                                        break;
                                    }
                                }
                                // interdependent dynamic incFroms: the included field is
                                // defined by an earlier definition
                                ok = true;
                                break;
                            }
                        }
                    }
                    if (!ok) {
                        log.warn("In outputs, definition '" + fldName + "' refers to a field name ('" + 
                                incFrom.getIncludedFieldName() + "') that does not exist on the related DataSurce ('" + 
                                relatedDS.getName() + "').  Ignoring this outputs entry."); 
                         // ok, ignore it.
                        continue;
                        
                    }
                }

                // A bad name in the DataSource chain only marks the definition in error. It is
                // still added unless no relation is found below.
                if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
                    for (String dsName : incFrom.getDataSourceNames()) {
                        DataSource realDS = getCachedDataSourceInstance(dsName);
                        if (realDS == null) {
                            // an invalid DataSource name is referred to,
                            // so log the problem and turn off this incFrom.
                            log.warn("In outputs, definition '" + fldName + "' refers to a related DataSource ('" + 
                                    dsName + "') that does not exist. Ignoring this field.");
                            incFrom.setInError(true);
                        }
                    }
                }
                // Outputs entries honour includeVia. The consolidatedOutputs and dynamic
                // criteria/sortBy paths call getRelation without it.
                incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), field.getProperty("includeVia"), this));

                if (incFrom.getRelation() == null) {
                    // declared relationship doesnt exist
                    log.warn("In outputs, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                            "') that is not related to this dataSource ('" +
                            ds.getName() + "'). You can only specify fields in related DataSources" +
                            " where a foreignKey property establishes the relation from this dataSource " +
                            "('" + ds.getName() + "') to the related DataSource. Ignoring this outputs entry.");
                    continue; // ok, ignore it.
                }
                logIncFromIfAmbiguous(incFrom);
                includeFrom.add(incFrom);
            }

            // consolidated outputs may contain dynamic include froms that don't match up
            // to a real field on the dataSource
            if (consolidatedOutputs != null) {
                // Invalid dynamic entries are removed from consolidatedOutputs itself through the
                // iterator. Later contains() checks, including those for criteria and sortBy, no
                // longer see them.
                Iterator i1 = consolidatedOutputs.iterator();
                while (i1.hasNext()) {
                    String fldName = (String) i1.next();

                    if (isSummary() && !getSummaryFields().contains(fldName)) {
                        // if grouping and this is not a specified grouping field, skip it
                        continue;
                    }

                    // Only dynamic-inclusion names are handled here. Plain names were already
                    // matched against the declared fields in the first pass.
                    if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
                        IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                        incFrom.setDynamic(true);

                        String thisFieldName = incFrom.getThisFieldName();

                        // this dynamic incFrom will map onto a field of the same name on this DataSource,
                        // which is an error
                        if (ds.getField(thisFieldName) != null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a field name ('" + thisFieldName +
                                    "') that is already declared on this dataSource ('" +
                                    ds.getName() + "').  Ignoring this outputs entry."); 
                            // ok, ignore it.
                            i1.remove();
                            continue;
                        }

                        DataSource relatedDS = incFrom.getDataSource();
                        if (relatedDS == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                                    "') that does not exist.  Ignoring this outputs entry."); 
                             // ok, ignore it.
                            i1.remove();
                            continue;
                        }
                        if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a field name ('" + 
                                    incFrom.getIncludedFieldName() + "') that does not exist on the related DataSurce ('" + 
                                    relatedDS.getName() + "').  Ignoring this outputs entry."); 
                             // ok, ignore it.
                            i1.remove();
                            continue;
                        }

                        if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
                            for (String dsName : incFrom.getDataSourceNames()) {
                                DataSource realDS = getCachedDataSourceInstance(dsName);
                                if (realDS == null) {
                                    // an invalid DataSource name is referred to,
                                    // so log the problem and turn off this incFrom.
                                    log.warn("In outputs, definition '" + fldName + "' refers to a related DataSource ('" + 
                                            dsName + "') that does not exist. Ignoring this field.");
                                    incFrom.setInError(true);
                                }
                            }
                        }

                        incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), this));

                        if (incFrom.getRelation() == null) {
                            // declared relationship doesnt exist
                            log.warn("In outputs, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                                    "') that is not related to this dataSource ('" +
                                    ds.getName() + "'). You can only specify fields in related DataSources" +
                                    " where a foreignKey property establishes the relation from this dataSource " +
                                    "('" + ds.getName() + "') to the related DataSource. Ignoring this outputs entry.");
                            i1.remove();
                            continue; // ok, ignore it.
                        }
                        logIncFromIfAmbiguous(incFrom);
                        includeFrom.add(incFrom);
                    }
                }
            }

            // The same thing for criteria
            createIncludeFromDefinitionFromCriteria(includeFrom, false);
        }

        // The same thing for sortBy
        createIncludeFromDefinitionFromSortBy(includeFrom, fieldName, false);

        // now go back and resolve any "target" IncludeFromDefinitions
        Iterator i1 = includeFrom.iterator();
        while (i1.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i1.next();
            if (!incFrom.isTargetInspected()) {
                DataSource includeDS = incFrom.getDataSource();
                DSField includedField = incFrom.getIncludedField();

                IncludeFromDefinition target = IncludeFromDefinition.create(includeDS.getIncludeFromInfo(includedField, this), this);
                incFrom.setTargetIncludeFrom(target);
            }
        }

        // now prepare any definitions not prepared yet
        i1 = includeFrom.iterator();
        while (i1.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i1.next();

            if (!incFrom.isPrepared()) {
                incFrom.prepareField();
            }
        }

        return includeFrom;
    }

    public void collectQueryFieldsFromAdvancedCriteria(Map advancedCriteria) {
        // query fields are only collected once
        if (queryFieldsCollected)
            return;
        
        queryFieldsCollected = true;

        // A top-level criterion with no "criteria" list is wrapped in a one-element list. Changes
        // made during the walk then land in advancedCriteria itself.
        List criteria = (List) advancedCriteria.get("criteria");
        if (criteria == null) {
            criteria = new ArrayList();
            criteria.add(advancedCriteria);
        }
        // traverse the criteria tree looking for fieldQuery / valueQuery nodes, and wherever we find
        // one, add it to our queryFields list and move it over
        collectQueryFieldsRecursively(criteria);

        // for determinism, sort the queryFields map by key
        if (queryFields != null && queryFields.size() > 1) {
            Map unsortedMap = queryFields;
            LinkedHashMap sortedMap = new LinkedHashMap();
            
            List sortedKeys = new ArrayList(unsortedMap.keySet());
            Collections.sort(sortedKeys);
            for (Object key : sortedKeys) {
                sortedMap.put(key, unsortedMap.get(key));
            }
            
            queryFields = sortedMap;
        }
    }

    /**
     * Rewrites the criteria in place. fieldQuery becomes fieldName, valueQuery becomes value, and
     * fieldStaticValue becomes fieldName, each set to the name returned for the registered query
     * field.
     */
    public void collectQueryFieldsRecursively(List criteria) {
        Iterator i = criteria.iterator();
        while (i.hasNext()) {
            Map criterion = (Map) i.next();

            if (criterion.containsKey("criteria")) {
                // this is a nested AdvancedCriteria, so traverse into it
                collectQueryFieldsRecursively((List)criterion.get("criteria"));
            } else {
                
                // we now know this is a normal "criterion" in an AdvancedCriteria
                
                if (criterion.containsKey("fieldQuery")) {
    
                    String fieldName = addQueryField((Map) criterion.get("fieldQuery"));
                    criterion.remove("fieldQuery");
                    criterion.put("fieldName", fieldName);
                }
    
                if (criterion.containsKey("valueQuery")) {
                    Map criterionMap = (Map) criterion.get("valueQuery");
                    
                    // pass the operator of the surrounding criterion along with the query field
                    criterionMap.put("_operator", criterion.get("operator"));
                    
                    String value = addQueryField(criterionMap);
                    criterion.remove("valueQuery");
                    criterion.put("value", value);
    
                    if (criterion.containsKey("fieldStaticValue")) {
                        Object staticValue = criterion.get("fieldStaticValue");
                        Map staticMap = new HashMap();
                        staticMap.put("fieldStaticValue", staticValue);
                        staticMap.put("valueQuery", criterionMap);
                        // When a criterion has both fieldQuery and fieldStaticValue, this name
                        // replaces the fieldName set from fieldQuery above.
                        String fieldName = addStaticValueField(staticMap);
                        criterion.remove("fieldStaticValue");
                        criterion.put("fieldName", fieldName);
                    }
                }
            }
        }
    }

    /**
     * No working criteria means nothing to add. AdvancedCriteria are searched for field names at
     * every level; simple criteria use their keys.
     */
    private void createIncludeFromDefinitionFromCriteria(List includeFrom, boolean checkForDuplicates) throws Exception {
        if (getWorkingCriteriaMap() == null) {
            return;
        }
        Iterator i;
        if (ds.isAdvancedCriteria(getWorkingCriteriaMap())) {
            i = ds.extractFieldNamesFromAdvancedCriteria(getWorkingCriteriaMap(), true).iterator();
        } else {
            i = getWorkingCriteriaMap().keySet().iterator();
        }
        while (i.hasNext()) {
            String fldName = (String) i.next();
            createIncludeFromDefinitionFromCriteria(fldName, includeFrom, checkForDuplicates);
        }
    }

    /**
     * With checkForDuplicates, a name that an existing definition already produces is skipped.
     * Non-dynamic names use the first matching additionalOutputs entry; failing that, a declared
     * includeFrom field. A declared field is skipped when consolidatedOutputs lists it, since the
     * outputs pass covers those. Dynamic names are checked the same way as dynamic outputs, and
     * each one accepted is also registered as an expression field.
     */
    private void createIncludeFromDefinitionFromCriteria(String fldName, List includeFrom, boolean checkForDuplicates) throws Exception {

        if (checkForDuplicates) {
            for (IncludeFromDefinition incFrom : (List<IncludeFromDefinition>) includeFrom) {
                if (fldName.equals(incFrom.getThisFieldName())) {
                    return;
                }
            }
        }

        if (!IncludeFromDefinition.isDynamicInclusion(fldName)) {
            //Now check for the existence of an includeFrom def for the field matching in additional outputs
            boolean found = false;
            for(Object fieldObject : getAdditionalOutputs()){
                DSField field = (DSField) fieldObject;
                if(!fldName.equals(field.getName()))
                    continue;
                // Definitions taken from additionalOutputs get no relation or existence check
                // here.
                IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
                incFrom.setCriteria(true);

                logIncFromIfAmbiguous(incFrom);
                includeFrom.add(incFrom);
                
                found = true;
                break;
            }
            if(!found && (consolidatedOutputs == null || !consolidatedOutputs.contains(fldName))){
                DSField field = ds.getField(fldName);
                // A declared field without includeFrom needs no definition.
                if (field == null || (field != null && field.get("includeFrom") == null)) {
                    return;
                }

                IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String) field.get("includeFrom"), this);
                if (incFrom == null) {
                    return;
                }

                incFrom.setCriteria(true);
                incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), field.getProperty("includeVia"), this));

                if (incFrom.getRelation() == null) {
                    // declared relationship doesnt exist
                    log.warn("In criteria, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                            "') that is not related to this dataSource ('" +
                             ds.getName() + "'). You can only specify fields in related DataSources" +
                            " where a foreignKey property establishes the relation from this dataSource " +
                            "('" + ds.getName() + "') to the related DataSource. Ignoring this outputs entry.");
                    return;
                }

                logIncFromIfAmbiguous(incFrom);
                includeFrom.add(incFrom);
            }
            return;
        }

        IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
        incFrom.setCriteria(true);
        incFrom.setDynamic(true);

        String thisFieldName = incFrom.getThisFieldName();

        // this dynamic incFrom will map onto a field of the same name on this DataSource,
        // which is an error
        if (ds.getField(thisFieldName) != null) {
             log.warn("In criteria, definition '" + fldName + "' refers to a field name ('" + thisFieldName +
                     "') that is already declared on this dataSource ('" +
                     ds.getName() + "').  Ignoring this criteria entry."); 
             // ok, ignore it.
             return;
         }

         DataSource relatedDS = incFrom.getDataSource();
         if (relatedDS == null) {
             log.warn("In criteria, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                     "') that does not exist.  Ignoring this criteria entry."); 
             // ok, ignore it.
             return;
         }
         if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
             log.warn("In criteria, definition '" + fldName + "' refers to a field name ('" + 
                     incFrom.getIncludedFieldName() + "') that does not exist on the related DataSource ('" + 
                     relatedDS.getName() + "').  Ignoring this criteria entry."); 
             // ok, ignore it.
             return; 
         }

         if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
             for (String dsName : incFrom.getDataSourceNames()) {
                 DataSource realDS = getCachedDataSourceInstance(dsName);
                 if (realDS == null) {
                     // an invalid DataSource name is referred to,
                     // so log the problem and turn off this incFrom.
                     log.warn("In criteria, definition '" + fldName + "' refers to a related DataSource ('" + 
                             dsName + "') that does not exist. Ignoring this field.");
                     incFrom.setInError(true);
                 }
             }
         }

         incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), this));

         if (incFrom.getRelation() == null) {
             // declared relationship doesnt exist
             log.warn("In criteria, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                     "') that is not related to this dataSource ('" + ds.getName() +
                      "'). You can only specify fields in related DataSources where a foreignKey property establishes the relation from this dataSource ('" + ds.getName() + "') to the related DataSource. Ignoring this criteria entry.");
             return; // ok, ignore it.
         }
         logIncFromIfAmbiguous(incFrom);
         includeFrom.add(incFrom);
         // Registered only for dynamic criteria names, so the value is produced as an expression.
         addExpressionField(fldName);
    }

    /**
     * Adds definitions for sortBy entries. When fieldName is given, only the duplicate check runs
     * and nothing is added. Invalid dynamic entries are removed from the list getSortByFields
     * returned.
     */
    private void createIncludeFromDefinitionFromSortBy(List includeFrom,String fieldName, boolean checkForDuplicates) throws Exception {

        if (checkForDuplicates && fieldName != null) {
            for (IncludeFromDefinition incFrom : (List<IncludeFromDefinition>) includeFrom) {
                if (fieldName.equals(incFrom.getThisFieldName())) {
                    return;
                }
            }
        }

        List sortBy = getSortByFields();

        if (sortBy == null || sortBy.size() == 0) {
            return;
        }
        if (fieldName != null) {
            return;
        }

        Iterator i = sortBy.iterator();
        while (i.hasNext()) {
            String fldName = (String) i.next();
            
            // strip off a preceding descending sort indicator if present
            if ("-".equals(fldName.substring(0, 1))) {
                fldName = fldName.substring(1);
            }

            if (IncludeFromDefinition.isDynamicInclusion(fldName)) {

                IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                incFrom.setSortBy(true);
                incFrom.setDynamic(true);
                String thisFieldName = incFrom.getThisFieldName();

                // this dynamic incFrom will map onto a field of the same name on this DataSource,
                // which is an error
                if (ds.getField(thisFieldName) != null) {
                    log.warn("In sortBy, definition '" + fldName + "' refers to a field name ('" + thisFieldName +
                            "') that is already declared on this dataSource ('" +
                            ds.getName() + "').  Ignoring this sortBy entry."); 
                    // ok, ignore it.                                            
                    i.remove();                                               
                    continue;
                }

                DataSource relatedDS = incFrom.getDataSource();
                if (relatedDS == null) {
                    log.warn("In sortBy, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                            "') that does not exist.  Ignoring this sortBy entry."); 
                    // ok, ignore it.                                            
                    i.remove();                                               
                    continue;
                }
                if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                    log.warn("In sortBy, definition '" + fldName + "' refers to a field name ('" +
                            incFrom.getIncludedFieldName() + "') that does not exist on the related DataSource ('" +
                            relatedDS.getName() + "').  Ignoring this sortBy entry.");
                    // ok, ignore it.
                    i.remove();
                    continue;
                }

                if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
                    for (String dsName : incFrom.getDataSourceNames()) {
                        DataSource realDS = getCachedDataSourceInstance(dsName);
                        if (realDS == null) {
                            // an invalid DataSource name is referred to,
                            // so log the problem and turn off this incFrom.
                            log.warn("In sortBy, definition '" + fldName + "' refers to a related DataSource ('" + 
                                    dsName + "') that does not exist. Ignoring this field.");
                            incFrom.setInError(true);
                        }
                    }
                }

                incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), this));

                if (incFrom.getRelation() == null) {
                    // declared relationship doesnt exist
                    log.warn("In sortBy, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                            "') that is not related to this dataSource ('" +
                            ds.getName() + "'). You can only specify fields in related DataSources" +
                            " where a foreignKey property establishes the relation from this dataSource " +
                            "('" + ds.getName() + "') to the related DataSource. Ignoring this sortBy entry.");
                    i.remove();                                               
                    continue; // ok, ignore it.
                }

                logIncFromIfAmbiguous(incFrom);
                // The expression id is the name without the "-" prefix.
                incFrom.setExpressionId(fldName);
                addExpressionField(fldName);
                includeFrom.add(incFrom);

                continue;
            }
            //Non-Dynamic field
            //Now check for the existence of an includeFrom def for the field matching in additional outputs
            boolean found = false;
            // Only the first additionalOutputs entry with this name is used.
            for(Object fieldObject : getAdditionalOutputs()){
                DSField field = (DSField) fieldObject;
                if(!fldName.equals(field.getName()))
                    continue;
                IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
                incFrom.setSortBy(true);

                logIncFromIfAmbiguous(incFrom);
                includeFrom.add(incFrom);
                found = true;
                break;
            }
            // Declared fields listed in consolidatedOutputs are skipped, since the outputs pass
            // already covers them.
            if(!found && (consolidatedOutputs == null || !consolidatedOutputs.contains(fldName))){
                DSField field = ds.getField(fldName);
                if (field == null || (field != null && field.get("includeFrom") == null)) {
                    continue;
                }

                IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String) field.get("includeFrom"), this);
                incFrom.setSortBy(true);
                if (incFrom == null) {
                    continue;
                }

                incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), field.getProperty("includeVia"), this));

                if (incFrom.getRelation() == null) {
                    // declared relationship doesnt exist
                    log.warn("In sortBy, definition '" + fldName + "' refers to a related DataSource ('" + incFrom.getDataSourceName() +
                            "') that is not related to this dataSource ('" +
                            ds.getName() + "'). You can only specify fields in related DataSources" +
                            " where a foreignKey property establishes the relation from this dataSource " +
                            "('" + ds.getName() + "') to the related DataSource. Ignoring this outputs entry.");
                    continue; // ok, ignore it.
                }

                logIncFromIfAmbiguous(incFrom);
                includeFrom.add(incFrom);

            }
        }
    }
	
    /**
     * Fetch all values for fields included from related DataSources, for the
     * record(s) held in the response given as input to this method.
     * 
     * @param response
     * @return this DSRequest
     * @throws Exception
     */
	private DSRequest fetchRelatedValues(DSResponse response) throws Exception {
		
		// get the outputs field list if available
        List mappedFieldNames = null;
        // A null consolidatedOutputs means there is no output list, so every included field counts
        // as requested.
        if(consolidatedOutputs != null) {
        	// mapRawOutputFieldNames changes the list it is given, so a copy is mapped and
        	// consolidatedOutputs keeps its own names.
        	mappedFieldNames = new ArrayList(consolidatedOutputs);
            mapRawOutputFieldNames(mappedFieldNames);
        }
        
		DataSource ds = this.getDataSource();
		
		if(!ds.canJoinIncludedFields()) {
			// iterate over all IncludeFrom entries, for fields included
			// from dataSources other than this one
			
			List includedDataSources = new ArrayList();
			Iterator i = includeFrom.iterator();
			while(i.hasNext()) {
				IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
				// If in error, we can't do anything with it anyway, so skip
				if(!incFrom.isInError() && !incFrom.isCriteria()) {
					// mapped field names will be null if the DSRequest has no specified outputs
					// in this case, we just need to add everything to our set of dataSources
					if( (mappedFieldNames==null || mappedFieldNames.contains(incFrom.getThisFieldName())) && !includedDataSources.contains(incFrom.getDataSourceName()) ) {
						// Each related DataSource is listed once, so it is fetched once however
						// many fields come from it.
						includedDataSources.add(incFrom.getDataSourceName());	
					}
				}
			}
			i = includedDataSources.iterator();
			while(i.hasNext()) {
				String dsName = (String)i.next();
				Relation relation = null;
				List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();
				Iterator i2 = includeFrom.iterator();
				// Once a DataSource is chosen, every included field from it is fetched, not only
				// those named in the outputs.
				while(i2.hasNext()) {
					IncludeFromDefinition incFrom = (IncludeFromDefinition)i2.next();
					// For this datasource, add it in
					if(!incFrom.isInError() && !incFrom.isCriteria()) {
						if(dsName.equals(incFrom.getDataSourceName()) ) {
							// The relation comes from the first include entry for this DataSource,
							// and every other field from it is matched through that same relation.
							if(relation == null) {
								relation = incFrom.getRelation();
							}
							// outputs and mappedOutputs are parallel lists. Each index in outputs
							// names a field in the related DataSource, and the same index in
							// mappedOutputs names that field in this DataSource's records. Every
							// add must go to both lists in the same order, or values are copied
							// into the wrong fields.
							mappedOutputs.add(incFrom.getThisFieldName());
							outputs.add(incFrom.getIncludedFieldName());
						}
					}
				}
				applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);
			}
			
		} else {  // may be able to do a join - skip the joinable steps of each includeFrom chain
			// iterate over all IncludeFrom entries, for fields included
			// from dataSources other than this one
			
			List includedDataSources = new ArrayList();
			Iterator i = includeFrom.iterator();
			while(i.hasNext()) {
				IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
				// If in error, we can't do anything with it anyway, so skip
				if(!incFrom.isInError() && !incFrom.isCriteria()) {
					// follow the chain past every DataSource that can join its included fields
					while(incFrom != null && incFrom.getDataSource().canJoinIncludedFields())
						incFrom = incFrom.getTargetIncludeFrom();

					if(incFrom == null) continue;


					if( (mappedFieldNames==null || mappedFieldNames.contains(incFrom.getThisFieldName())) && !includedDataSources.contains(incFrom.getDataSourceName()) ) {
						includedDataSources.add(incFrom.getDataSourceName());	
					}
				}
			}

			i = includedDataSources.iterator();
			while(i.hasNext()) {
				String dsName = (String)i.next();
				Relation relation = null;
				List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();
				Iterator i2 = includeFrom.iterator();
				while(i2.hasNext()) {
					IncludeFromDefinition incFrom = (IncludeFromDefinition)i2.next();
					// For this datasource, add it in
					if(!incFrom.isInError() && !incFrom.isCriteria()) {
						if(dsName.equals(incFrom.getDataSourceName())  ) {
							// Again, skip the joinable steps of the chain
							while(incFrom != null && incFrom.getDataSource().canJoinIncludedFields())
								incFrom = incFrom.getTargetIncludeFrom();

							if(incFrom == null) continue;

							// In this branch, the relation and field names come from the first
							// non-joinable step of the chain, not from the entry itself.
							if(relation == null) {
								relation = incFrom.getRelation();
							}
							mappedOutputs.add(incFrom.getThisFieldName());
							outputs.add(incFrom.getIncludedFieldName());
						}
					}
				}
				applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);
			}
			
		}
		
		return this;
	}

	
    /**
     * Set to true on child requests that must return criteria fields from a related DataSource.
     */
    private boolean selectCriteriaFields = false;
    
    /**
     * For fetch operations, should fields that are part of the request criteria be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @return should fields from the request criteria that are not in the selected field list be added to it?
     */
    public boolean selectCriteriaFields() {
        return selectCriteriaFields;
    }
    
    /**
     * For fetch operations, should fields that are part of the request criteria be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @param newVal should criteria fields be automatically included in the select clause?
     * @return this DSRequest
     */
    public DSRequest setSelectCriteriaFields(boolean newVal) {
        selectCriteriaFields = newVal;
        return this;
    }
    
    /**
     * Set to true on child requests that must return sort fields from a related DataSource.
     */
    private boolean selectSortByFields = false;
    
    /**
     * For fetch operations, should fields that are part of the request sort list be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @return should fields from the request sort list that are not in the selected field list be added to it?
     */
    public boolean selectSortByFields() {
        return selectSortByFields;
    }
    
    /**
     * For fetch operations, should fields that are part of the request sort list be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @param newVal should sort fields be automatically included in the select clause?
     * @return this DSRequest
     */
    public DSRequest setSelectSortByFields(boolean newVal) {
        selectSortByFields = newVal;
        return this;
    }

    /**
     * Tell if request is a subquery
     * @return true if the request was issued for a subquery
     */
    public boolean isSubquery() {
    	return isSubquery;
    }

    /**
     * Sets the subquery flag. To be called only internally
     * @param val
     */
    void setIsSubquery(boolean val) {
    	isSubquery = val;
    }
    
    private String forcedAlias = null;
    
    /**
     * The table alias forced on this request, if any.
     * 
     * @see #setForcedAlias
     * 
     * @return the alias to use (if any)
     */
    public String getForcedAlias() {
                return forcedAlias;
    }
    
    /**
     * Force the table alias to be of the specified value.
     * 
     * @see #getForcedAlias
     * 
     * @param forcedAlias the alias to use (if any)
     * @return this DSRequest
     */
    public DSRequest setForcedAlias(String forcedAlias) {
                this.forcedAlias = forcedAlias;
                return this;
    }
	
    // for DRS: specify single field to output subquery results into
    private String queryOutput = null;
    
    /**
     * Get the <code>queryOutput</code> value: the name of the single field into which
     * subquery results are output.
     * 
     * @return value of core <code>queryOutput</code> property.
     */
    public String getQueryOutput() {
    	return queryOutput;
    }

    /**
     * Set the <code>queryOutput</code> value: the name of the single field into which
     * subquery results are output.
     * 
     * @param value new value for the <code>queryOutput</code> setting
     */
    public void setQueryOutput(String value) {
    	queryOutput = value;
    }
    
    // boolean for internal use, indicates whether we're a related fetch or a user-driven one
    private boolean isNestedSubRequest = false;
    
    private DSRequest applyRelatedDSRequest(String dsName, List outputs, List mappedOutputs, Relation relation, DSResponse response) throws Exception {
        // check to make sure we have data to work with
        List dataList = response.getRecords();
        // With no records there is nothing to enrich, and no related fetch is issued.
        if (dataList == null || dataList.size() == 0) return this;
        
//      assemble criteria by going through all records
        Map criteriaValuesMap = new HashMap();
        Set criteriaValuesSet = new HashSet();
        for(int i=0; i<dataList.size(); i++) {
            Map record = (Map)dataList.get(i);
            Map criteriaValue = new HashMap();
            List keyValues = new ArrayList();
            StringBuffer mapKey = new StringBuffer();
            if(relation.isComposite()){
                for(int k=0; k<relation.getFromFields().size(); k++) {
                    DSField fromField = (DSField) relation.getFromFields().get(k);
                    DSField toField = (DSField) relation.getToFields().get(k);
                    String keyFrom = fromField.getName();
                    String keyTo = toField.getName();
                    Object value = record.get(keyFrom);

                    // With join type 0, a record that lacks a key value is removed from the
                    // response data instead of being matched. Null key values under other join
                    // types are kept and used as criteria.
                    if (value == null && fromField.getJoinType() == 0) {
                        // a missing key value drops the record
                        dataList.remove(i);
                        response.setData(dataList);
                        break;
                    } else {
                        // we need to keep populating the map
                        keyValues.add(value);
                        if(mapKey.length()!=0) {
                            mapKey.append("_");
                        }
                        // Composite key values are joined with "_" into one string key. For
                        // example, values 7 and "A" give "7_A", and a null value adds an empty
                        // string. Records whose keys join to the same string share one criteria
                        // entry, so each key combination is fetched once.
                        mapKey.append(value==null?"":value.toString());
                        criteriaValue.put(keyTo, value);
                    }
                }
                if(!criteriaValuesMap.containsKey(mapKey.toString()))
                    criteriaValuesMap.put(mapKey.toString(), criteriaValue);
            } else {
                // a one-to-many relation has many records with the same fromField.getName() value.
                // criteriaValues should only consist of unique values.
                Object value = record.get(((DSField)relation.getFromFields().get(0)).getName());
                // Nulls are left out, and the set holds each foreign key value once, however many
                // records share it.
                if (value != null && !criteriaValuesSet.contains(value))
                    criteriaValuesSet.add(value);
            }
        }
    
        // apply this criteria to a child DSRequest with the fields in outputs
        DSRequest req = new DSRequest(dsName, "fetch", this.getRPCManager());
        req.setRPCManager(this.getRPCManager());
        int c = 0;
        // add the fields we need to match records
        for (DSField toField : relation.getToFields()) {
            if (!outputs.contains(toField.getName())) {
                outputs.add(toField.getName());
                mappedOutputs.add( ((DSField)relation.getFromFields().get(c)).getName() );
            }
            c++;
        }
        // check criteria and sortBy for fields from this related DS and add those too
        for (Iterator i1 = getCriteria().keySet().iterator(); i1.hasNext();) {
            String fieldName = (String) i1.next();
            IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);
            if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
                // fetch the raw included field name from the child ds and keep track of our
                // mapped name for later re-insertion
                outputs.add(incFrom.getIncludedFieldName());
                mappedOutputs.add(incFrom.getThisFieldName());
                req.setSelectCriteriaFields(true);
            }
        }
        for (Iterator i1 = getSortByFields().iterator(); i1.hasNext();) {
            String fieldName = (String) i1.next();
            IncludeFromDefinition incFrom = IncludeFromDefinition.forSortByField(includeFrom, fieldName, false);
            if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
                // fetch the raw included field name from the child ds and keep track of our
                // mapped name for later re-insertion
                outputs.add(incFrom.getIncludedFieldName());
                mappedOutputs.add(incFrom.getThisFieldName());
                req.setSelectSortByFields(true);
            }
        }
        req.setOutputs(outputs);
        DSResponse work = null;
        DataSource ds = req.getDataSource();
        if(relation.isComposite()) {
//          if advanced criteria are allowed, just do a fetch with the keys for criteria and fetch all at once
            if(ds.allowAdvancedCriteria()){
                int cn = 0;
                // One "or" of "and" groups covers every key combination. For example, keys
                // {a:1,b:2} and {a:3,b:4} give or(and(a=1,b=2), and(a=3,b=4)), so a single fetch
                // serves all records.
                Criterion[] crits = new Criterion[criteriaValuesMap.keySet().size()];
                for (Iterator i = criteriaValuesMap.keySet().iterator(); i.hasNext();) {
                    Map rawCrit = (Map) criteriaValuesMap.get(i.next());
                    Criterion[] inner = new SimpleCriterion[rawCrit.keySet().size()];
                    int cn2 = 0;
                    for (Iterator i2 = rawCrit.keySet().iterator(); i2.hasNext();) {
                        String fieldName = (String) i2.next();
                        inner[cn2++] = new SimpleCriterion(fieldName, "equals", rawCrit.get(fieldName));
                    }
                    crits[cn++] = new AndCriterion(inner);
                }
                req.setAdvancedCriteria(new AdvancedCriteria("or", crits));
                // The child is marked nested so that its own manual filter step does not filter
                // these results again.
                req.isNestedSubRequest = true;
                work = req.execute();
            } else {            
            	// We need to fetch on a record-by-record basis.

                work = fetchRecordByRecord(ds, criteriaValuesMap);
            }
        } else {
            Map criteria = new HashMap();
            // This is a single fetch whose criteria hold every distinct key value as a list.
            criteria.put(((DSField)relation.getToFields().get(0)).getName(), new ArrayList(criteriaValuesSet));
            req.setCriteria(criteria);
            req.isNestedSubRequest = true;
            work = req.execute();
        }
        
        // If we got nothing, just return 
        if(work == null) return this;
        // Otherwise, blow through the data and copy the appropriate values into this DS's records  
        Object responseData  = work.getData();
        List responseList = null;
        // unpack data to the most useful form - a Java List of Java Maps
        if(responseData instanceof List) {
            responseList = (List)responseData;
        } else if(responseData instanceof Map) {
            responseList = new ArrayList();
            responseList.add(responseData);
        } else if(responseData instanceof JSONFilter) {
            // it's an object that might be a list, that's wrapped in a JSON Filter
            // extract it and see what we got
            responseData = ((JSONFilter)responseData).getObj();
            if(responseData instanceof List) {
                responseList = (List)responseData;
            } else if(responseData instanceof Map) {
                responseList = new ArrayList();
                responseList.add(responseData);
            }
        }
        // warn and return if we failed to extract usable data
        if(responseList == null) {
            log.warn("Unable to handle response data during processing of related DSRequests. " +
                    "The custom DataSource returned a data member of type '"+(responseData == null ? "null" : responseData.getClass().getName())
                    +"'; we expect a List of Maps or a single Map, or a JSONFilter wrapping a List " +
                    "of Maps or a single Map");
            return this;
        }

        // pre-build an index into the records we got, rather than searching the
        // responseList from end to end for each record
        Map index = new HashMap();
// loop through original data and house responses
        for(int i=0; i<dataList.size(); i++) {
            // get the record and the criteria values we had used to fetch it
            Map record = (Map)dataList.get(i);
            // This from-side key string must be built the same way as the to-side value from
            // getToFieldIndexValue, or no related record will match.
            String criteriaValue = relation.getFromFieldIndexValue(record);
            int indexEntry = -1;
            Map subRecord = null;
            Map summarizedValues = new HashMap();
            // A mapped field that declares includeSummaryFunction takes the function's result over
            // all matching related records, not the single indexed record. Below, summarizedValues
            // wins over the plain copy.
            for(int j = 0; j < mappedOutputs.size(); j++) {
                String fieldName = (String)mappedOutputs.get(j);
                DSField field = getDataSource().getField(fieldName);
                String funcName = (String)((field==null)? null : field.get("includeSummaryFunction"));
                if(funcName != null) { 
                    SummaryFunctions.SummaryFunction func = SummaryFunctions.getSummaryFunction(funcName.toLowerCase());
                    if(func != null) {
                        List<DSField> criteriaToFields = relation.getToFields();
                        if(criteriaToFields == null) {
                            log.warn("Trying to manually filter related records for an aggregate function, we found no fields in the relation from dataSource " +
                                            relation.getFromDataSource().getName()+" to dataSource "+relation.getToDataSource().getName()+".  This is an " +
                                            "unexpected and unrecoverable state - bailing out");
                            return this;
                        }
                        if(criteriaToFields.size()>1) {
                            log.warn("Trying to manually filter related records for an aggregate function, we found a composite key " +
                                            "relation from dataSource " +
                                            relation.getFromDataSource().getName()+" to dataSource "+relation.getToDataSource().getName()+
                                            ".  Manually-resolved aggregate function relations are not currently supported with composite " +
                                            "keys.  We will use just the first key - this may well give incorrect results");
                        }
                        Map innerCrit = new HashMap();
                        innerCrit.put(criteriaToFields.get(0).getName(), criteriaValue);
                        // req is reused here. Its criteria are overwritten with this record's key,
                        // so manuallyApplyRequestCriteria picks only the related rows that belong
                        // to this record. Only the first to-field is used, as the warning above
                        // says.
                        req.setCriteria(innerCrit);
                        // pick the related records matching this record, on which to compute the aggregate
                        List<Map> matchingSubset = req.manuallyApplyRequestCriteria(responseList);
                        // now we can just call summarize
                        String includingFieldName = (String) outputs.get(j);
                        DSField includingField = req.getDataSource().getField(includingFieldName);
                        summarizedValues.put(fieldName, func.apply(matchingSubset, req.getDataSource(), includingField));
                    }
                }
            }
            // Records without a key value get no included values at all.
            if (criteriaValue != null) {
                // search for the index of the criteria value
                if (!index.containsKey(criteriaValue)) {
                    for(int j=0; j<responseList.size(); j++) {
                        subRecord = (Map)responseList.get(j);
                        if(criteriaValue.equals(relation.getToFieldIndexValue(subRecord))) {
                            index.put(criteriaValue, j);
                            indexEntry = j;
                            break;
                        }
                    }
                } else {
                    indexEntry = (Integer) index.get(criteriaValue);
                    subRecord = (Map) responseList.get(indexEntry);
                }
                // When no related record matches, the included fields of this record are left as
                // they are and nothing is written.
                if(indexEntry==-1) {
                    if(!relation.isComposite()) {
                        log.info("In response from related DataSource '" + dsName + "' we could not find a record where " +
                                 "primary key field '"+ ((DSField)relation.getToFields().get(0)).getName() +"' matched the value " +
                                 "of the foreign key field '" + ((DSField)relation.getFromFields().get(0)).getName() + "' for value [" + criteriaValue + "]. " +
                                 "Values from that related DS will be null");
                    } else {
                        log.info("In response from related DataSource '" + dsName + "' we encountered a record where " +
                                 "primary key field values could not be matched with foreign key field values " +
                                 "(in other words, there is a missing record in the response)");
                    }
                } else {
                    // fill fields in the outer record with any required fields from the inner one
                    Iterator i2 = outputs.iterator();
                    Iterator i3 = mappedOutputs.iterator();
                    while(i2.hasNext()) {
                        String includedFieldName = (String)i2.next();
                        String thisFieldName = (String)i3.next();
                        // Key fields were mapped to the from-field names, which the record already
                        // holds, so they are not copied back.
                        if(relation.isAToField(includedFieldName)) continue; // relation key fields are not copied
                        if(summarizedValues.containsKey(thisFieldName)) {
                            record.put(thisFieldName, summarizedValues.get(thisFieldName));
                        } else {
                            // An included field absent from the related record is written as null.
                            record.put(thisFieldName, subRecord.get(includedFieldName));
                        }
                    }
                }
            }
        }

        return this;
    }
	 
    
    /**
     * Fetches each key combination separately and gathers the first record of each result into one
     * response. Empty results are skipped with a warning. Only data is set on the returned
     * response, not row counts.
     */
    protected DSResponse fetchRecordByRecord(DataSource ds, Map criteriaValues) throws Exception {
        List dataList = new ArrayList();

        // for each value, perform a fetch
        for (Iterator i = criteriaValues.keySet().iterator(); i.hasNext();) {
            DSRequest req = new DSRequest(ds.getName(), "fetch");
            Object critValues = criteriaValues.get(i.next());
            req.setCriteria(critValues);
            req.isNestedSubRequest = true;

            DSResponse resp = req.execute();
            List records = resp.getRecords();

            if (records == null || records.size() == 0) {
                log.warn("Got null or empty data from a fetch on DataSource "+ds.getName()+" with criteria: "+req.getCriteria());
                continue;
            }
            // A fetch by full key is expected to give one record, so any extras are dropped.
            if (records.size() > 1)
                log.warn("Got more than one record from a PK fetch on DataSource "+ds.getName()+"; ignoring all but the first.  Criteria " +
                		"was: "+req.getCriteria());

            dataList.add(records.get(0));
        }

        DSResponse resp = new DSResponse();
        resp.setData(dataList);

        return resp;
    }

    /**
     * Given a list of records, apply the criteria already associated with this
     * DSRequest (or its pre-aggregation criteria, where the DataSource applies
     * manual aggregation) and return the matching records.
     * @param data a List of Maps
     * @return A List of the input records that match the criteria.  If the criteria
     * match nothing, the returned List will have zero elements
     * 
     * @throws Exception The internal call to {@link DSRequest#getDataSource getDataSource} will
     * throw an exception on any problem with DS resolution. 
     */
    @SuppressWarnings("unchecked")
	public List<Map> manuallyApplyRequestCriteria(List<Map> data) throws Exception {
        // if the DataSource applies manual aggregation, filter by the pre-aggregation
        // criteria rather than the request's whole criteria
    	
    	Map crit = getCriteria();
        // Null criteria are treated as empty criteria.
        if(crit == null) crit = new HashMap();
        DataSource _ds = getDataSource();
        // With manual aggregation, only the pre-aggregation criteria apply. If there are none,
        // every input record is returned in a new list.
        if(_ds != null && _ds.shouldApplyManualAggregation()) {
	        Object preAgg = getPreAggregationCriteria(crit);
	        if(preAgg == null) return new ArrayList(data);
	        crit = getCriteria(false, preAgg);
        }
        
        // wrap the data in a response to filter it
        DSResponse resp = new DSResponse(data);
        
        // forceFilter is true because requests built for related values carry isNestedSubRequest.
        // Without it, applyManualFilter would return without filtering them.
        applyManualFilter(resp, crit, true);
        return (List<Map>)resp.getData();
    }
    
    /**
     * Apply manual filtering to the given response
     * 
     * @throws Exception The internal call to {@link DSRequest#getDataSource getDataSource} will
     * throw an exception on any problem with DS resolution. 
     */
    private void applyManualFilter(DSResponse response, Object pCriteria) throws Exception {
        applyManualFilter(response, pCriteria, false);
    }
    
    /**
     * Apply manual filtering to the given response.
     * 
     * @param forceFilter filter even when this is a nested related request
     * 
     * @throws Exception The internal call to {@link DSRequest#getDataSource getDataSource} will
     * throw an exception on any problem with DS resolution. 
     */
    private void applyManualFilter(DSResponse response, Object pCriteria, boolean forceFilter) throws Exception {
        
        // Null criteria means the call only serves include-from fields. In that case it uses the
        // request's pre-aggregation criteria when present, or its plain criteria otherwise.
        boolean processIncludeFromsOnly = pCriteria == null;
        Map criteria = null;
        if(pCriteria == null) {
	        Object preAgg = getAttribute("_preAggregationCriteria");
	        criteria = (preAgg != null)
							? getCriteria(false, preAgg)
							: getCriteria();
        } else {
        	criteria = getCriteria(false,pCriteria);
        }
        
        // Nothing is included from other DataSources, so there is nothing to filter.
        if(processIncludeFromsOnly && (includeFrom == null || includeFrom.size() == 0)) {
            return;            
        }
        
        // don't filter requests issued internally for related values unless forced
        if(!forceFilter && isNestedSubRequest) { 
            return;
        }

        // bail if we have a limited resultset and we need to build a filter
        if (getEndRow() != -1 && getNonSqlCriteriaFields() != null) {
            log.warn("SmartClient/SmartGWT Server does not currently support sort or filter on fields " +
                     "from non-SQL DataSources when performing paged fetches. If you need to sort or filter on these fields, " +
                     "use a basic fetch (ie, do not specify endRow), but be aware that this may drastically affect performance.  " +
                     "The following fields have been dropped from the specified criteria: " + getNonSqlCriteriaFields());
            return;
        }
        
        DataSource ds = getDataSource();
        boolean isAdvanced = AdvancedCriteria.isAdvancedCriteria(criteria);
        
        // filter only where there is non-SQL criteria or the DataSource can't join included fields
        if(hasNonSqlCriteria() || (ds != null && !ds.canJoinIncludedFields()) ) {
            int removed = 0;
   
            AdvancedCriteria ac = null;
            SimpleCriteria sc = null;
            Evaluator evaluator = new Evaluator();
            
			String textMatchStyle = (String)getOperationProperty("textMatchStyle");
            // filter operations default to substring matching
			if(textMatchStyle == null && "filter".equals(getOperationType())) textMatchStyle = "substring";
            
            if(isAdvanced) {
                // work on a copy of the criteria
            	Map workCrit = new HashMap(criteria);
            	
            	if(ds instanceof BasicDataSource)
            		com.belvenix.criteria.AdvancedCriteria.applySubqueryShortcuts(workCrit);
        	
            	mapRawAdvancedCriteria(workCrit);

                // if the ds is Basic, kick off subquery resolution
                if(ds instanceof BasicDataSource)
                	com.belvenix.criteria.AdvancedCriteria.resolveSubqueries(workCrit, 
                					new DSRequestSubqueryResolver((BasicDataSource) ds));

            	ac = Evaluator.parseAdvancedCriteria(workCrit);
            } else {
                sc = new com.belvenix.criteria.SimpleCriteria(criteria);
            	mapSimpleCriteria(sc);
            }
            
            //get criteria field names
            List criteriaFields = new ArrayList(criteria.keySet());
            if (isAdvanced) {
                criteriaFields = DataSource.extractFieldNamesFromAdvancedCriteria(criteria);
            }
            mapRawCriteriaFieldNames(criteriaFields);

            //figure out what the data is
            List dataList = null;
            Object data = response.getData();
            if(data instanceof List) {
                dataList = (List)data;
            } else if (data instanceof Map) {
                dataList = new ArrayList();
                dataList.add(data);
            }else if(data instanceof JSONFilter) {
                // it's an object that might be a list, that's wrapped in a JSON Filter
                // extract it and see what we got
                data = ((JSONFilter)data).getObj();
                if(data instanceof List) {
                    dataList = (List)data;
                } else if(data instanceof Map) {
                    dataList = new ArrayList();
                    dataList.add(data);
                }
            }

            //if we failed to extract a list, give up
            if(dataList == null) {
                log.warn("DSResponse data was of unexpected type: "+(data == null ? "null" : data.getClass().getName())+".  Abandoning manual filter/sort");
                return;
            }
            
            if(dataList.size() == 0) {
                log.debug("In manual filter/sort, primary resultset was empty so nothing to do");
                return;
            }
            
            //iterate over the criteria fields, and if any of them do not exist in the first record warn user
            Object recordObj = dataList.get(0);
            Map record;
            
			if(recordObj instanceof Map) {
		    	record = (Map)recordObj;
		    } else { // not a Map, get the field values out into a Map
		    	// Records that are not Maps are read through the DataSource's property access.
		    	record = (Map)getDataSource().getProperties(recordObj);
		    }
            
            String fieldList = "";
            for(Iterator i = criteriaFields.iterator(); i.hasNext(); ) {
            	String fieldName = (String)i.next();
            	if(record.containsKey(fieldName) == false) {
            		if(fieldList.length() > 0) fieldList += ", ";
            		fieldList += fieldName;
            	}
            }
            if(fieldList.length() > 0) {
            	log.warn("In manual filter, we found filter values for which there is no corresponding field in the first record " +
            			"of the resultset.  This may be expected, but it may be an indicator that you are not fetching all required fields -" +
            			" manual (ie, non-SQL) sort and filter can only work if you actually fetch the criteria and sortBy fields " +
            			"from the database. Affected fields: "+fieldList);
            }
            
            // remove any record that does not fit the criteria from a copy of the data
            dataList = new ArrayList(response.getDataList());
            for(Iterator i = dataList.iterator(); i.hasNext(); ) {

				recordObj = i.next();
				if(recordObj instanceof Map) {
                	record = (Map)recordObj;
                } else {
                    record = (Map)getDataSource().getProperties(recordObj);
                }
				
				if(isAdvanced) {
					if(!evaluator.valuesMatchCriteria(record, ac)) {
						removed++;
						i.remove();
					}
				} else {
					if(!evaluator.valuesMatchCriteria(record, sc, textMatchStyle)) {
						removed++;
						i.remove();
					}
				}
            }
            response.setData(dataList);
            // update rowcounts
            if(removed > 0) {
            	// Row counts drop by the number removed. For example, totalRows of 50 with 5
            	// removed becomes 45, and endRow moves back by the same amount.
            	response.setTotalRows(response.getTotalRows() - removed);
            	response.setEndRow(response.getEndRow() - removed);
            }
        }
        return;
    }

	

    public boolean hasNonSqlCriteria() throws Exception {
        return getNonSqlCriteriaFields() != null;
    }

	//  Request Extensions : utility methods
    //-----------------------------------------------------------------------------------

    /**
     * Returns the names of the criteria fields that are included from a DataSource
     * which cannot join included fields, so they cannot be handled in the query.
     *
     * @return the set of such field names, or null if there are none or the request
     *      is in union mode against a SQL DataSource
     * @throws Exception an exception occurred
     */
    public Set getNonSqlCriteriaFields() throws Exception {

        UnionDataSource unionDs = (UnionDataSource)getAttribute("unionDataSource");
        // In union mode against a SQL DataSource, no criteria field is reported as non-SQL.
        if (Boolean.TRUE.equals(getAttribute("unionMode")) && unionDs != null && unionDs.isSQLDataSource(unionDs))
            return null;

        boolean isAdvanced = AdvancedCriteria.isAdvancedCriteria(getCriteria());
        List criteriaFields = new ArrayList(getCriteria().keySet());
        if (isAdvanced) {
            getDataSource();
            criteriaFields = DataSource.extractFieldNamesFromAdvancedCriteria(getCriteria());

        }

        //map from included (subfield) names to thisField names
        mapRawCriteriaFieldNames(criteriaFields);

        Set nonSql = null;

        Iterator i = includeFrom.iterator();
        while (i.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            String fromField = incFrom.getThisFieldName();

            if (criteriaFields.contains(fromField)) {
                while (incFrom != null) {

                    // The local field is reported if any link in the include chain cannot join,
                    // not just the first one.
                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        if (nonSql == null) nonSql = new HashSet();
                        nonSql.add(fromField);
                    }

                    // test all of the "targetIncludeFrom" links in the chain
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }

        }

        // Null rather than an empty set means every criteria field can be handled in the query.
        return nonSql;
    }

    private boolean testCriteriaDivisibilityRecursively(Map criteria, boolean negated) {
        String operator = (String)criteria.get("operator");
        List subCriteria = (List)criteria.get("criteria");

        //if we're in a "not" we switch the meaning of "or" and "and"
        if (operator.equals("not")) negated = !negated;

        if ((operator.equals("or") && !negated) ||
            (operator.equals("and") && negated)) {
            // a disjunction (or a negated conjunction) cannot be divided
            return false;
        } else if (subCriteria == null) {
            // a criterion with no subcriteria does not prevent divisibility
            return true;
        } else {
            // A node is divisible only if every subcriterion is, and the current negation state
            // carries down into each one.
            for (int i = 0; i < subCriteria.size(); i++) {
                Map subCrit = (Map) subCriteria.get(i);
                if (!testCriteriaDivisibilityRecursively(subCrit, negated))
                    return false;
            }
        }

        return true;
    }

    /**
     * Tells whether the criteria on this request is divisible.  Criteria that is
     * not advanced is always divisible; advanced criteria is divisible unless it
     * contains an "or" (or a negated "and") anywhere in its tree.
     *
     * @return true if the criteria is divisible, false otherwise
     * @throws Exception an exception occurred
     */
    public boolean criteriaIsDivisible() throws Exception {
        if (!getDataSource().isAdvancedCriteria(getCriteria()))
            return true;

        return testCriteriaDivisibilityRecursively(getCriteria(), false);
    }

    /**
     * Tells whether the requested sort fields can be sorted in the query.  A sort
     * on an included field is only possible if every DataSource in its include
     * chain can join included fields.
     *
     * @return true if the sort fields can be sorted in the query, false otherwise
     * @throws Exception an exception occurred
     */
    public boolean canSortInQuery() throws Exception {

        //chop - strip out a "-" if it is there to signal "descending sort" for
        // field
        List sortByUndecorated = new ArrayList();
        Iterator i = getSortByFields().iterator();
        while (i.hasNext()) {
            String fieldName = new String((String) i.next());
            // A leading "-" only marks descending order and is not part of the field name.
            if (fieldName.indexOf("-") == 0)
                fieldName = fieldName.substring(1);
            sortByUndecorated.add(fieldName);
        }

        i = includeFrom.iterator();
        while (i.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();

            // A sort field can name the local field or the "dataSource.field" form of the included
            // field, and either form triggers the chain check.
            if (sortByUndecorated.contains(incFrom.getThisFieldName())
                || sortByUndecorated.contains(incFrom.getDataSourceName()+"."+incFrom.getIncludedFieldName()))
            {
                // A single DataSource anywhere in the targetIncludeFrom chain that cannot join
                // makes in-query sorting impossible.
                while (incFrom != null) {

                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        return false;
                    }

                    // test all of the "targetIncludeFrom" links in the chain
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }

        }

        return true;
    }

	//  For manual in-memory processing requests
    //-----------------------------------------------------------------------------------

	private Comparator comparator = new Comparator() {
        public int compare(Object arg0, Object arg1) {
            // Null records sort before non-null ones, and the same rule applies to null field
            // values below.
            if (arg0 == null) {
                if (arg1 == null) return 0;
                return -1;
            }
            if (arg1 == null)                                                           	return 1;
            
            Map map0;
            Map map1;
            
            if (arg0 instanceof Map) {
            	map0 = (Map)arg0;
            	map1 = (Map)arg1;
            } else {
            	try {
					// Records that are not Maps are read through the DataSource's property access
					// so both kinds sort by field name.
					map0 = getDataSource().getProperties(arg0);
					map1 = getDataSource().getProperties(arg1);
				} catch (Exception e) {
					log.warn("Exception during sorting", e);
					// If properties cannot be read, the pair is treated as equal rather than
					// failing the sort.
					return 0;
				}
            }   
            
            Iterator i = getSortByFields().iterator();
            while (i.hasNext()) {
                String fieldName = (String) i.next();

                boolean descending = false;
                if (fieldName.indexOf("-") == 0) {
                    fieldName = fieldName.substring(1);
                    descending = true;
                }

                // An included sort field is read from the local field it is stored under in the
                // record.
                IncludeFromDefinition incFrom = 
                    IncludeFromDefinition.forSortByField(
                        includeFrom, fieldName, true);

                if (incFrom != null) fieldName = incFrom.getThisFieldName();

				Object value0 = map0.get(fieldName);
				Object value1 = map1.get(fieldName);

				if (value0 == null) {
					if (value1 == null) return 0;
					return -1;
				}
				if (value1 == null) {
					return 1;
				}                

	            if (value0 instanceof Comparable) {
	                int result = 0;
	                try {
	                    result = ((Comparable)value0).compareTo(value1);
	                } catch(Exception e) {
	                    
	                	// if comparing different Number types e.g. Integer vs Double,
	                	// compare as BigDecimal rounded to some precision to handle floating point 
	                	// errors.
	                	if (value0 instanceof Number && value1 instanceof Number) {
	
		                	try {
		                		// The Integer-versus-Double case throws from compareTo, so both
		                		// numbers are rounded to the configured scale (default 3, HALF_UP)
		                		// before comparing. For example, Integer 2 and Double 2.0000001
		                		// both become 2.000 and count as equal, so the next sort field
		                		// decides.
		                		int dp = Base.config.getInt("manual.server.sort.rounding.scale", 3);            		                		
		                		BigDecimal bd0,bd1;
		                		bd0 = new BigDecimal(((Number)value0).doubleValue());
		                		bd0 = bd0.setScale(dp, RoundingMode.HALF_UP);		                		
		                		bd1 = new BigDecimal(((Number)value1).doubleValue());
		                		bd1 = bd1.setScale(dp, RoundingMode.HALF_UP);
		    					result = bd0.compareTo(bd1);
		                	} catch (Exception e2) {
		                		log.warn("Error comparing values "+value0 + " and "+value1 + " for field "+fieldName);
		                		// If the BigDecimal fallback also fails, the first
		                		// ClassCastException from compareTo is rethrown rather than the
		                		// rounding error.
		                		throw e; // the *original* exception
		                	}
	                	}
	                }
	
	                // A zero result falls through to the next sort field. So does a comparison
	                // that threw on non-numeric values, and so does a value that is not
	                // Comparable.
	                if (result != 0) {
	                    return result * (descending ? -1 : 1);
	                }
	            }
	        }
	
	        return 0;
        }
    };
    
    public DSRequest setComparator(Comparator comparator) {
    	this.comparator = comparator;    	
    	return this;
    }
    
    public Comparator getComparator() {    	
    	return this.comparator;
    }
    
	protected DSRequest applyManualSort(DSResponse response) throws Exception {
		return applyManualSort(response, false);
	}

	protected DSRequest applyManualSort(DSResponse response, 
			boolean force) throws Exception {

		// In-memory sorting only happens when the query itself cannot sort, unless force is set.
		// It sorts the response's data list in place with the current comparator, which
		// setComparator can replace.
		if (force || !canSortInQuery()) {
			Collections.sort(response.getDataList(), this.comparator);
		}

		return this;
	}

	@SuppressWarnings("unchecked")
	private boolean applyManualGroupByAndAggregation(DSResponse response) throws Exception {
		DataSource ds = getDataSource();

		// Returning false means the response data was not replaced.
		if (!ds.shouldApplyManualAggregation()) return false;

		List<String> groupByFields = null;

		groupByFields = getGroupBy();

		// validate field names and find any incorrect ones in the groupBy list
		// and in the summaryFunctions
		if (groupByFields != null) {
			List<String> fieldNames = ds._getFieldNames();
			for (int i=0; i<groupByFields.size(); i++) {
				if (!fieldNames.contains(groupByFields.get(i))) {
					log.warn("Ignoring request to groupBy unrecognized field '"+
								groupByFields.get(i) +"'");
				}
			}
			// Unknown groupBy names are dropped here after the warning, so grouping only uses real
			// fields.
			groupByFields = DataTools.setIntersection(groupByFields, fieldNames);
		}

		Map<String, SummaryFunctionType> functions = getSummaryFunctions();

		if (functions != null) {
			for (String functionFieldName : functions.keySet()) {
				SummaryFunctionType type = functions.get(functionFieldName);
				String functionName = type.getFunctionName().toLowerCase();

				// An unregistered function is only logged; the entry stays in functions and is
				// still passed to applySummaryFunction below.
				if (SummaryFunctions.getSummaryFunction(functionName) == null) {
					log.warn("Ignoring unregistered summary function '"+functionName+"'");
				}
			}
		}

		List<Map> baseData = response.getRecords();

		// if no groupByFields and no functions to perform then just return data as is
		if ((groupByFields == null || groupByFields.size() == 0) &&
			(functions == null || functions.size() == 0))
		{
			return false;
		}

		// there's a groupby or at least one summary function

		List<Map> groupedData = new ArrayList<Map>();

		if (groupByFields != null && groupByFields.size() > 0) {
			for (int i=0; i<baseData.size(); i++) {
				Map grouped = new HashMap();
				for (int j=0; j<groupByFields.size(); j++) {
					String name = groupByFields.get(j);
					Object value = baseData.get(i).get(name);

					grouped.put(name, value);
				}
				// Groups are the distinct combinations of group-by values, kept in first-seen
				// order by Map equality. Records with a null in a group-by field form their own
				// group.
				if (!groupedData.contains(grouped)) {
					groupedData.add(grouped);
				}
			}

			if (functions == null || functions.size() == 0) {
				response.setData(groupedData);

				// The row window is only adjusted when the request asked for a bounded range; -1
				// means no endRow.
				if (getEndRow() != -1L) {
					// The response row window is shifted by the change in record count. For
					// example, startRow 0, endRow 75 and 4 groups give delta 4 - 75 = -71, so
					// endRow becomes 4 and totalRows drops by 71.
					long delta = groupedData.size() -
							(response.getEndRow() - response.getStartRow());
					response.setEndRow(response.getEndRow() + delta);
					response.setTotalRows(response.getTotalRows() + delta);
				}
				return true;
			}

			// fall through to the summary functions with the groupedData as input
		}

		List<Map> summarizedData = new ArrayList<Map>();

		// without grouping, a single map holds the summary of all records...
		if (groupedData.size() == 0) {
			summarizedData.add(new HashMap());
		} else {
			// ... otherwise each group gets its own copy of its group-by values
			for (Map group : groupedData) {
				summarizedData.add(new HashMap(group));
			}
		}

		for (String fieldName : functions.keySet()) {
			for (int i=0; i<summarizedData.size(); i++) {
				// Each group's records are those in baseData whose group-by values match the group
				// map. summarizedData and groupedData share indexes.
				List<Map> group = groupedData.size() == 0 ?
						baseData : DataTools.findAll(baseData, groupedData.get(i));

				String functionName = functions.get(fieldName).getFunctionName().toLowerCase();

				Object value = SummaryFunctions.applySummaryFunction(group, ds,
								ds.getField(fieldName), functionName);
				summarizedData.get(i).put(fieldName, value);
			}
		}

		response.setData(summarizedData);

		if (getEndRow() != -1L) {
			long delta = summarizedData.size() -
					(response.getEndRow() - response.getStartRow());
			response.setEndRow(response.getEndRow() + delta);
			response.setTotalRows(response.getTotalRows() + delta);
		}
		return true;
	}
    //  For editing the criteria
    //-----------------------------------------------------------------------------------

	private DSRequest mapRawCriteriaFieldNames(List names) {

		for (int i = 0; i < names.size(); i++) {

			String rawField = (String)names.get(i);

			IncludeFromDefinition incFrom =
				IncludeFromDefinition.forCriteriaField(includeFrom, rawField);

			if (incFrom != null) {
				// Entries are replaced in place, so the caller's list ends up holding local field
				// names.
				names.set(i, incFrom.getThisFieldName());
			}
		}
		return this;
	}

	private DSRequest mapRawOutputFieldNames(List names) {

		for (int i = 0; i < names.size(); i++) {

			String rawField = (String)names.get(i);

			// Output names are resolved against the ds field rather than through getDataSource().
			IncludeFromDefinition incFrom =
				IncludeFromDefinition.forRelatedField(includeFrom, rawField, ds);

			if (incFrom != null) {
				names.set(i, incFrom.getThisFieldName());
			}
		}
		return this;
	}

	private DSRequest mapSimpleCriteria(SimpleCriteria sc) {

		Iterator i = sc.keySet().iterator();

		while (i.hasNext()) {
			String key = (String)i.next();
			Object criteriaValue = sc.get(key);

			IncludeFromDefinition incFrom =
				IncludeFromDefinition.forCriteriaField(includeFrom, key);

			if (incFrom != null) {
				// The value moves from the included name to the local field name.
				sc.put(incFrom.getThisFieldName(), criteriaValue);
				sc.remove(key);
			}
		}

		return this;
	}

	private DSRequest mapRawAdvancedCriteria(Map ac) {
		mapRawAdvancedCriteriaRecursively((List)ac.get("criteria"));
		return this;
	}

	/**
	 * Criterion maps are rewritten in place at every nesting level. A null or empty list ends the
	 * recursion, and a node without a fieldName still has its subcriteria visited.
	 */
	private DSRequest mapRawAdvancedCriteriaRecursively(List criteria) {

		if (criteria == null || criteria.size() == 0) return this;

		Iterator i = criteria.iterator();
		while (i.hasNext()) {
			Map criterion = (Map)i.next();

			String fieldName = (String)criterion.get("fieldName");
			if (fieldName != null) {
				IncludeFromDefinition incFrom =
					IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);

				if (incFrom != null) {
					criterion.put("fieldName", incFrom.getThisFieldName());
				}
			}

			List subcriteria = (List)criterion.get("criteria");
			mapRawAdvancedCriteriaRecursively(subcriteria);
		}
		return this;
	}


	/**
	 * Add an "equals" criterion as with calling addToCriteria(field, "equals", value) for
	 * non-text fields, and a more specific text-match operator (equals, iEquals, iContains or
	 * iStartsWith) for text fields, based on the textMatchStyle passed to the DSRequest or
	 * the DataSource's "defaultTextMatchStyle" property.
	 * If the existing criteria is not advanced, the value is simply added to it (or, for an
	 * add operation, to the values).
	 *
	 * @param fieldName Field name to add to criteria
	 * @param value value to match against the field
	 * @return  this
	 * @throws Exception an exception occurred
	 */
	public DSRequest addToCriteria(String fieldName, Object value) throws Exception {
	    
	    // Simple criteria is extended by key, so adding an existing field name replaces its value
	    // instead of ANDing.
	    if (!getIsAdvancedCriteria(getRawCriteria())) {

	    	// if this is an add operation, add to values rather than criteria
	    	if (DataSource.isAdd(getOperationType())) {
	    	    // An add operation reads values, not criteria, so the pair goes there and criteria
	    	    // is left alone.
	    	    getValues().put(fieldName, value);
	    	    return this;
	    	}

	        if (getProcessingCriteriaRaw() == null)
	            setProcessingCriteria(new HashMap());
	        
	        getProcessingCriteriaMap().put(fieldName, value);

	        // includeFrom definitions are only derived from criteria after DMI has run; before
	        // that the fieldName is just recorded.
	        if (beenThroughDMI) {
				createIncludeFromDefinitionFromCriteria(fieldName, 
									includeFrom, true);
	        }
	        addExpressionField(fieldName);
            
            // Keep workingCriteria in step whenever processingCriteria is touched.
            if (workingCriteria != null) setCriteria(workingCriteria);
            
	        return this;	 
	    }

	    // NOTE: if we get here, it means we were passed some sort of Advanced
	    // criteria.

	    DataSource ds = getDataSource();
	    if (ds instanceof BasicDataSource) {
	    	BasicDataSource bds = (BasicDataSource)ds;
	    	DSField field = bds.getField(fieldName);
	    	if (field != null) {
	    		String baseType = bds.getSimpleBaseType(field.getType());
	    		//special case:
		    	// if its a text field, automatically perform a text match 
	    		// as per the textMatchStyle
		    	if (("text".equals(baseType)) ||
		    		(("integer".equals(baseType) || "float".equals(baseType)) 
		    			&& value instanceof String)) 
		    	{
	    			String operatorId=null;
	    			String textMatchStyle = getTextMatchStyle();
	    			if (textMatchStyle == null)
	    				textMatchStyle = bds.getProperty("defaultTextMatchStyle");
	    			if (textMatchStyle == null)
	    				textMatchStyle = "exact";
	    			// Any style other than exactCase, exact or startsWith maps to iContains. A
	    			// missing style falls back first to the DataSource default, then to exact
	    			// (case-insensitive equals).
	    			if (textMatchStyle.equals("exactCase"))
	    				operatorId = "equals";
	    			else if (textMatchStyle.equals("exact"))
	    				operatorId = "iEquals";
	    			else if (textMatchStyle.equals("startsWith"))
	    				operatorId = "iStartsWith";
	    			else
	    				operatorId = "iContains";
	    			
	    			return addToCriteria(fieldName, operatorId, value.toString());
		    	}
	    	}
	    }	    
	    
	    // not a String field; add as an "=" operator.
	    return addToCriteria(fieldName, "equals", value);
	}


   /**
     * Add to this DSRequest criteria a criterion to represent
     * <code>fieldName</code> must have the operator <code>operator</code> with
     * the value <code>value</code>.  If an existing criteria is in place, the
     * two criteria will be matched with 'AND' conjunction (accepted rules for
     * an AdvancedCriteria object still apply).
     *
     * <p><b>Note:</b> If you wish to add non-advanced criteria to this 
     * DSRequest's criteria object, you must include a call to setCriteria()
     * with valid criteria prior to calling addToCriteria(), e.g.:
     * <p>
     * DSRequest dsRequest;
     * Map criteria = new LinkedHashMap();
     * criteria.put("field1", "value1");
     * dsRequest.setCriteria(criteria);
     * dsRequest.addToCriteria("field2", "value2");
     * </p>
     * @param fieldName The field name to which the new criterion applies.
     * @param operator The operator applied to the field.
     * @param value the value that the field must be evaluated to satisfy the criteria
     * @return this
     */
    public DSRequest addToCriteria(String fieldName, String operator, Object value) throws Exception {
        return addToCriteria(fieldName, operator, value, null, null);
    }

    /**
     * Add to this DSRequest criteria a SetCriterion to represent
     * <code>fieldName</code> must have the operator <code>operator</code> with
     * the values <code>value</code>.  If an existing criteria is in place, the
     * two criteria will be matched with 'AND' conjunction (accepted rules for
     * an AdvancedCriteria object still apply).  See addToCriteria(String, String, Object)
     * for important notes.
     *
     * @param fieldName The field name to which the new criterion applies.
     * @param operator The operator applied to the field.
     * @param value the values for the criterion
     * @return this
     */
    public DSRequest addToCriteria(String fieldName, String operator, Object[] value) throws Exception {
        return addToCriteria(new SetCriterion(fieldName, operator, value));
    }

    /**
     * @see #addToCriteria(String, String, Object)
     */
    public DSRequest addToCriteria(String fieldName, OperatorBase operator, Object value) throws Exception {
        return addToCriteria(fieldName, operator.getID(), value, null, null);
    }

    /**
     * @see #addToCriteria(String, String, Object[])
     */
    public DSRequest addToCriteria(String fieldName, OperatorBase operator, Object[] value) throws Exception {
        return addToCriteria(new SetCriterion(fieldName, operator.getID(), value));
    }

    /**
     * @see #addToCriteria(String, String, Object)
     */
    public DSRequest addToCriteria(String fieldName, String operator, Object value, Object start, Object end) throws Exception {
        return addToCriteria(fieldName, operator, value, start, end, null);
    }
    /**
     * If an existing criteria is in place, the
     * two criteria will be matched with 'AND' conjunction (accepted rules for
     * an AdvancedCriteria object still apply).  See the addToCriteria(String, Object)
     * for important notes regarding usage of this method.
     *
     * @param fieldName The field name to which the new criterion applies.
     * @param operator The operator applied to the field.
     * @param value the value that the field must be evaluated to satisfy the criteria
     * @param start the start of a range, if any
     * @param end the end of a range, if any
     * @param subCriteria sub-criteria of a logical criterion, if any
     * @return this
     */

    public DSRequest addToCriteria(String fieldName, String operator, Object value, Object start, Object end, List<Criterion> subCriteria) throws Exception {

        // With neither an operator nor subcriteria, the two-argument form picks the operator from
        // the field type and textMatchStyle.
        if (operator == null && subCriteria == null)
            return addToCriteria(fieldName, value);

        if (operator == null)
            operator = "equals";
        
        // (see note in addToCriteria(String,Object) re workingCriteria.
        if (getProcessingCriteriaMap() == null)
            setProcessingCriteria(new HashMap());
        
        // processingCriteria is always updated. The client-facing criteria is only rebuilt when
        // workingCriteria exists, so the two stay consistent.
        setProcessingCriteria(addCriterionToMap(
        						getProcessingCriteriaMap(), 
        						fieldName, operator, value, start, end, subCriteria));

        if (workingCriteria != null) {
        	if (getRawCriteria() == null) setCriteria(new HashMap());
        	
            setCriteria(addCriterionToMap(
                            getCriteria(false, getRawCriteria()), 
        					fieldName, operator, value, start, end, subCriteria));    
        }

        // A logical criterion has no single fieldName, so includeFrom definitions and expression
        // fields are rebuilt from the whole criteria instead.
        if (beenThroughDMI) {
            if (fieldName != null) {
                createIncludeFromDefinitionFromCriteria(fieldName, includeFrom, true);
                addExpressionField(fieldName);    
            } else {
                createIncludeFromDefinitionFromCriteria(includeFrom, true);
                buildExpressionFieldsFromCriteria();
            }
        }

        return this;
    }

    /**
     * Add the provided criterion to this request's criterion, linking them
     * by an 'and' operator.
     * @param criterion criterion to add to this request.
     * @return this
     */
    public DSRequest addToCriteria(Criterion criterion) throws Exception {

        if (criterion instanceof SimpleCriterion) {
            SimpleCriterion sc = (SimpleCriterion) criterion;
            return addToCriteria(sc.getFieldName(), sc.getOperatorId(),
                                    sc.getValue(), null, null);
        } else if (criterion instanceof CustomCriterion) {
            CustomCriterion cc = (CustomCriterion) criterion;
            return addToCriteria(cc.getFieldName(), cc.getOperatorId(),
                                    cc.getValue(), null, null);
        } else if (criterion instanceof IsNullCriterion) {
            IsNullCriterion ic = (IsNullCriterion) criterion;
            return addToCriteria(ic.getFieldName(), ic.getOperatorId(),
                                    ic.getValue(), null, null);
        } else if (criterion instanceof NotNullCriterion) {
            NotNullCriterion nc = (NotNullCriterion) criterion;
            return addToCriteria(nc.getFieldName(), nc.getOperatorId(),
                                    nc.getValue(), null, null);
        } else if (criterion instanceof LogicalCriterion) {
            LogicalCriterion lc = (LogicalCriterion) criterion;
            return addToCriteria(lc.getFieldName(), lc.getOperatorId(),
                                    lc.getValue(), null, null, lc.getCriteria());
        } else if (criterion instanceof OtherFieldCriterion) {
            OtherFieldCriterion oc = (OtherFieldCriterion) criterion;
            // The other field's name travels as the criterion value.
            return addToCriteria(oc.getFieldName(), oc.getOperatorId(),
                                    oc.getOtherFieldName(), null, null);
        } else if (criterion instanceof SetCriterion) {
            SetCriterion sc = (SetCriterion) criterion;
            // The whole value array goes to the Object overload as a single value.
            return addToCriteria(sc.getFieldName(), sc.getOperatorId(),
                                    sc.getValues(), null, null);
        } else {
            // Every Criterion type not matched above is cast to RangeCriterion; any other subtype
            // fails with ClassCastException.
            RangeCriterion rc = (RangeCriterion) criterion;
            return addToCriteria(rc.getFieldName(), rc.getOperatorId(),
                                    rc.getValue(), rc.getMin(), rc.getMax());
        }

    }

    /**
     * Add to this request's criterion the provided AdvancedCriteria, linking them
     * by an 'and' operator.
     * @param criteria criteria to add to this request.
     * @return this
     */
    public DSRequest addToCriteria(AdvancedCriteria criteria) throws Exception {
        return addToCriteria(criteria.asCriterion());
    }


    public Map getParentNode() {
        return (Map)getParameter("parentNode");
    }

    public String getResultTreeIdField() {
        return (String)getParameter("resultTreeIdField");
    }

    public String getResultTreeParentIdField() {
        return (String)getParameter("resultTreeParentIdField");
    }

    public boolean getKeepParentsOnFilter() {
        return DataTools.getBoolean(requestData, "keepParentsOnFilter", false);
    }


    //  For validation and prep of data before an add or update
    //-----------------------------------------------------------------------------------
	public List getMissingPrimaryKeysForAdd() throws Exception {
        return getMissingPrimaryKeysForAdd(getValues());
	}

	public List getMissingPrimaryKeysForAdd(int valueSetIndex) throws Exception {
        Object valuesObj = getValueSets().get(valueSetIndex);
        
        // Each value set must be a Map of field names to values.
        if (!(valuesObj instanceof Map)) {
            throw new Exception("valueSets["+valueSetIndex+"] is not a Map!");
        }
        Map valueMap = (Map) valuesObj;
        
        return getMissingPrimaryKeysForAdd(valueMap);
	}
	
	/**
	 * For a client "add" request, checks the values provided for any primary keys
	 * that are missing.  Primary keys that are auto-generated or have a
	 * customInsertExpression are not reported as missing.
     *
     * @param values A map of field ids and values for the add operation.
     * @return any missing primary key field ids or an empty list
     *
	 */
	@SuppressWarnings("rawtypes")
	public List getMissingPrimaryKeysForAdd(
			Map values)
			throws Exception {
        // The check only applies to client add requests that are not multi-updates and only while
        // validate.primaryKeys.for.add is on; in every other case an empty list comes back.
        if ("add".equals(getOperationType()) && config.getBoolean("validate.primaryKeys.for.add", true) && isClientRequest() && !getAllowMultiUpdate()) {

	        DataSource ds = getDataSource();

            //Get an intersection from properties provided with primary keys defined for the DataSource.
			@SuppressWarnings("unchecked")
            List passedKeys = new ArrayList((Set)values.keySet());
			List keysPresent = DataTools.setIntersection(ds.getPrimaryKeys(), passedKeys);

			List keysMissing = DataTools.setDisjunction(ds.getPrimaryKeys(), keysPresent);

            Iterator missing = keysMissing.iterator();
	        while (missing.hasNext()) {
	        	// Remove the keys that won't be provided from the list
	        	// of keys missing.
	            DSField field = ds.getField((String)missing.next());
	            if (field != null && (field.isAutoGenerated() || field.containsKey("customInsertExpression")) )
	            	missing.remove();
	        }

			return keysMissing;
        }
        return new ArrayList();
	}
	
    /**  
     * Will the server track timings for the current DSRequest?
     * <p>  
     * Returns false if "DSRequest.allowReturnTimingData" is false.  Otherwise the
     * result of {@link #shouldTrackTimings()} decides if it is not null; failing that,
     * the session attribute "__isc_trackServerTimings" and finally the
     * "DSRequest.returnTimingData" setting.
     *
     * @return boolean true / false 
     */
    public boolean trackTimings() {

        // This switch overrides every other source, including a value set with
        // setShouldTrackTimings.
        if (!config.getBoolean("DSRequest.allowReturnTimingData", true)) return false;
        
        Boolean shouldTrack = shouldTrackTimings();

        // With an RPCManager present, its answer decides unless it returns null. Without one the
        // result is FALSE. So the session and config checks below only run when the RPCManager
        // reports null.
        if (shouldTrack != null) return Boolean.TRUE.equals(shouldTrack);

        if (context != null && context.request != null) {
            Boolean track = null;
            try {
                // getSession(false) returns null when there is no session. The resulting
                // exception, or a non-Boolean attribute, makes the answer false rather than
                // falling through to the config default.
                track = (Boolean)context.request.getSession(false).getAttribute("__isc_trackServerTimings");
            } catch (Exception e) {
                return false;
            }
            
            if (Boolean.TRUE.equals(track)) return true;
            if (Boolean.FALSE.equals(track)) return false;
        }
        
        if (config.getBoolean("DSRequest.returnTimingData", false)) return true;
        
        return false;
    }
    
    private Boolean _shouldTrackTimings = null;

    /**
     * Should we measure server timings for this request? 
     * <p> 
     * Uses the value set directly on this DSRequest if any, otherwise asks the
     * RPCManager around the DSRequest.
     *
     * @return should we take timings for this request?
     */
    protected Boolean shouldTrackTimings() {
        if (_shouldTrackTimings != null) return _shouldTrackTimings;

        RPCManager rpc = getRPCManager();
        if (rpc != null) return rpc.shouldTrackTimings();

        // without an RPCManager, don't track
        return Boolean.FALSE;
    }

    /**
     * Sets whether timings should be tracked for this request, and passes a non-null
     * value on to the wrapping RPCManager, if any.
     *
     * @param newValue whether this request should track timings
     */
    public void setShouldTrackTimings(Boolean newValue) {
        _shouldTrackTimings = newValue;
        // Passing null only clears this request's own override; the RPCManager keeps whatever it
        // had.
        if (newValue != null) {
            RPCManager rpc = getRPCManager();
            if (rpc != null) rpc.setShouldTrackTimings(newValue);
        }
    }

	/**
	 * Record an item to the request timing data.
	 *
	 * @param description the description of the item or event being timed
	 * @param type is this a 'START', an 'END' or a 'NORMAL' log entry?
	 */
	public void recordTimingData(String description, TimingLogType type) {
		recordTimingData(description, type, Long.MIN_VALUE);
	}

	/**
	 * Record timing data
	 * 
	 * @param description to identify timed operation
	 * @param type
	 */
	public void recordTimingData(String description, final TimingLogType type, long time) {
		if (!trackTimings()) {
			return;
		}

		// Long.MIN_VALUE means "now". For NORMAL entries the value is stored as "millis", so
		// passing the sentinel there stores the current clock value.
		if (time == Long.MIN_VALUE) {
			time = System.currentTimeMillis();
		}

		Stack<Map> timingStack = (Stack<Map>) getAttribute("timingStack");
		if (timingStack == null) {
			timingStack = new Stack<>();
			setAttribute("timingStack", timingStack);
		}

		// The first entry creates the root "Server processing" node, published as the "timing"
		// attribute and kept at the bottom of the stack.
		if (timingStack.isEmpty()) {
			Map timing = new LinkedHashMap<>(); 
			timing.put("name", "Server processing");
			timing.put("start", time);
			
			List children = new ArrayList<>();
			timing.put("children", children);

			setAttribute("timing", timing);
			timingStack.push(timing);
		}

		Map timing = timingStack.peek();

		// START nests a new node, and later entries go under it until the matching END.
		if (type == TimingLogType.START) {
			Map work = new LinkedHashMap<>();
			work.put("name", description);
			work.put("start", time);
			
			List children = new ArrayList<>();
			work.put("children", children);
			
			((List) timing.get("children")).add(work);
			timingStack.push(work);
		} else if (type == TimingLogType.END) {
			// END stamps the node on top and pops it. An END with only the root left closes the
			// root, and the next call starts a fresh root that replaces "timing".
			timing.put("end", time);
			timingStack.pop();
		} else {
			// TimingLogType.NORMAL
			Map work = new LinkedHashMap<>();
			work.put("name", description);
			work.put("millis", time);

			((List) timing.get("children")).add(work);
		}
	}

	/**
	 * Copy all timing data to response
	 *
	 * @return the request
	 */
	public DSRequest copyTimingDataToResponse(DSResponse dsResponse) {
		if (dsResponse != null) {
			dsResponse.setParameter("timing", getAttribute("timing"));
		}

		return this;
	}

	// whether to skip the entire cache sync phase of this request
	private Boolean skipCacheSync = false;

	public void setSkipCacheSync(boolean skip) {
		skipCacheSync = skip;
	}

	public boolean isCacheSyncSkipped() {
		return skipCacheSync;
	}

	private Boolean skipAudit = null;

	DSRequestCallback callback;

	public DSRequest setSkipAudit(boolean skip) {
		skipAudit = skip;
		return this;
	}

	/**
	 * Precedence is the explicit setter, then the operationBinding, then the operation config,
	 * then false. Any failure looking up the binding falls back to the operation-config value.
	 */
	public boolean isAuditSkipped() {
		if (skipAudit != null) return skipAudit;
		
		boolean reqSkipAudit = DataTools.getBoolean(getOperationConfig(), "skipAudit", false);
		try {
			DataSource ds = this.getDataSource();
			Map opBinding = ds.getOperationBinding(this);
			return DataTools.getBoolean(opBinding, "skipAudit", reqSkipAudit);
		} catch (Exception e) {
			return reqSkipAudit;
		}
	}

	public void setAllowAnyRPC(boolean allowAnyRPC) {
		this.allowAnyRPC = allowAnyRPC;
	}

	public boolean getAllowAnyRPC() {
		return allowAnyRPC;
	}

	/**
	 * Controls whether this DSRequest is allowed to participate in cache synchronization.
	 *
	 * @param canSyncCache true if the DSRequest will be allowed to participate in cache synchronisation 
	 */
	public void setCanSyncCache(boolean canSyncCache) {
		setOperationProperty("canSyncCache", canSyncCache);
	}

	public DSRequest setCallback(DSRequestCallback callback) {
		this.callback = callback;
		return this;
	}

	public DSRequestCallback getCallback() {
		return this.callback;
	}

	/**
	 * Strategy for handling a multi-row insert operation.  Taken from the request, then the
	 * operationBinding, then the dataSource, and finally the global config (default "<code>simple</code>").
	 */
	public String getMultiInsertStrategy() {
		// Precedence is the request, the operationBinding, the dataSource, then global config. If
		// the dataSource cannot be obtained, only the request and global config are consulted.
		String strategy = (String)getParameter("multiInsertStrategy");
		BasicDataSource dataSource = null;
		try {
			dataSource = (BasicDataSource)getDataSource();
		} catch (Exception e) {
			log.warn("Exception trying to getDataSource() in getMultiInsertStrategy() for DSRequest (dataSourceName: '"
					+ getDataSourceName() + "', operationType: '" + getOperationType() + "'):\n" + DataTools.getStackTrace(e));
		}
		if (strategy == null && dataSource != null) {
			Map opBinding = dataSource.getOperationBinding(this);
			if (opBinding != null) {
				strategy = (String)opBinding.get("multiInsertStrategy");
			}
		}
		if (strategy == null && dataSource != null) {
			strategy = dataSource.getMultiInsertStrategy();
		}
		return strategy != null ? strategy : config.getString("sql.multi.insert.strategy", "simple");
	}

	/**
	 * The number of values to batch into one operation for a multi-row insert.
	 */
	public Long getMultiInsertBatchSize() {
		Long batchSize = DataTools.getLong((Number)getParameter("multiInsertBatchSize"));
		BasicDataSource dataSource = null;
		try {
			dataSource = (BasicDataSource)getDataSource();
		} catch (Exception e) {
			log.warn("Exception trying to getDataSource() in getMultiInsertBatchSize() for DSRequest (dataSourceName: '"
					+ getDataSourceName() + "', operationType: '" + getOperationType() + "'):\n" + DataTools.getStackTrace(e));
		}
		if (batchSize == null && dataSource != null) {
			Map opBinding = dataSource.getOperationBinding(this);
			if (opBinding != null) {
				batchSize = DataTools.getLong(opBinding, "multiInsertBatchSize");
			}
		}
		if (batchSize == null && dataSource != null) {
			batchSize = dataSource.getMultiInsertBatchSize();
		}
		// Without any setting, the batch size is 50.
		return batchSize != null ? batchSize.longValue() : config.getLong("sql.multi.insert.batchSize", 50L);
	}

	/**
	 * Controls what to do when the rows of a multi-row insert do not match in structure.
	 * The default is <code>padWithNulls</code> - pad out non-matching values with nulls.
	 */
	public String getMultiInsertNonMatchingStrategy() {
		String strategy = (String)getParameter("multiInsertNonMatchingStrategy");
		BasicDataSource dataSource = null;
		try {
			dataSource = (BasicDataSource)getDataSource();
		} catch (Exception e) {
			log.warn("Exception trying to getDataSource() in getMultiInsertNonMatchingStrategy() for DSRequest (dataSourceName: '"
					+ getDataSourceName() + "', operationType: '" + getOperationType() + "'):\n" + DataTools.getStackTrace(e));
		}
		if (strategy == null && dataSource != null) {
			Map opBinding = dataSource.getOperationBinding(this);
			if (opBinding != null) {
				strategy = (String)opBinding.get("multiInsertNonMatchingStrategy");
			}
		}
		if (strategy == null && dataSource != null) {
			strategy = dataSource.getMultiInsertNonMatchingStrategy();
		}
		return strategy != null ? strategy : config.getString("sql.multi.insert.non.matching.strategy", "padWithNulls");
	}

	
	private Boolean _deferCacheSync = null;
	
	/**
	 * Should the cache sync for this request occur lazily
	 * 
	 * @return true if the cache sync should be performed lazily
	 */
	public boolean shouldDeferCacheSync() throws Exception {
		// The result is computed once and then fixed for the life of the request, so changing
		// cacheSyncTiming afterwards has no effect. An exception thrown by the dataSource checks
		// below propagates and leaves the value uncomputed.
		if (_deferCacheSync != null) {
			// We've already calculated this value.
			return _deferCacheSync;
		}
		
		// Only add, update and remove can sync lazily; fetches and other operations always sync
		// immediately.
		if (! DataSource.isAdd(getOperationType()) && ! DataSource.isUpdate(getOperationType()) && ! DataSource.isRemove(getOperationType())) {
			_deferCacheSync = false;
			return false;
		}
		
		boolean isExplicit = true;
		
		// we track whether this is an explicit setting.  There is only actually a difference in handling
		// if the syncTiming is set to "lazy" - we ordinarily suppress lazy syncTiming if we detect that
		// auditing will be performed or relational integrity updates are required, but in such a 
		// case if the developer explicitly *asked* for a lazy syncTiming, we'll warn that it won't be
		// possible.
		
		String syncTiming = (String)getParameter("cacheSyncTiming");
		
		// get the dataSource
		BasicDataSource dataSource = null;
		try {
			dataSource = (BasicDataSource)getDataSource();
		} catch (Exception e) {
			log.warn("Exception trying to getDataSource() in shouldDeferCacheSync() for DSRequest (dataSourceName: '"
					+ getDataSourceName() + "', operationType: '" + getOperationType() + "'):\n" + DataTools.getStackTrace(e));
		}
		if (dataSource == null) {
			_deferCacheSync = false;
			return false;
		}
		
		if (syncTiming == null) {
			// check for operationBinding
			Map opBinding = dataSource.getOperationBinding(this);
			if (opBinding != null) {
				syncTiming = (String)opBinding.get("cacheSyncTiming"); 
			}
		}
		
		if (syncTiming == null) {
			syncTiming = dataSource.getCacheSyncTiming();
		}

		// Reaching the defaults marks the timing as not explicit. That suppresses the
		// lazy-override warning and enables the auto-switch further down.
		if (syncTiming == null) {
			isExplicit = false;
			syncTiming = dataSource.getDefaultCacheSyncTiming();
			if (syncTiming == null) {
				syncTiming = config.getString("default.cache.sync.timing", "immediate");
			}
		}
		
		// The dataSource can veto deferral even when lazy timing was asked for explicitly.
		if (! "immediate".equals(syncTiming)) {
			if (! dataSource.shouldDeferCacheSync(this)) {
				syncTiming = "immediate";
			} 
		}
		
		if (! "immediate".equals(syncTiming)) {
			
			boolean audit = dataSource.shouldAuditRequest(this);
			boolean childUpdates = dataSource.requestRequiresChildUpdates(this);
			
			if (audit || childUpdates) {
				// override the requested timing - lazy cache sync is not allowed together with
				// automatic auditing or relational integrity updates
				
				if (isExplicit) {
					log.warn("DataSource '" + dataSource.getName() + "', operation '" + getOperationId() + "' is explicitly" +
							" configured for lazy cache sync at the dataSource, operation or request level, but" +
							" this cannot be allowed because " +
							(audit ? "automatic auditing is in place" : "relational integrity updates are required") + 
							".  The lazy cache sync request will be ignored");
				}
				syncTiming = "immediate";
			}
		}

		// if !isExplicit and autoSwitchCacheSyncTiming is enabled, switch to immediate if this is running inside
		// an RPCManager request or is a clientRequest

		if (!isExplicit && dataSource.shouldAutoSwitchCacheSyncTiming()) {
			if (isClientRequest() || (getRPCManager() != null && !Boolean.TRUE.equals(getRPCManager().getAttribute("__doNotForceImmediateCacheSync")))) {
				if (!"immediate".equals(syncTiming)) {
					String msg = "Switching cacheSyncTiming to 'immediate' because";
					if (isClientRequest()) {
						msg += " this is a client '" + getOperationType() + "' request";
					} else if (getRPCManager() != null) {
						msg += " this request is associated with an RPCManager";
					}
					if (dataSource.shouldAuditRequest(this)) {
						if (!msg.endsWith("because")) {
							msg += " and";
						}
						msg += " this request is going to be automatically audited";
					}
					msg += " (dataSource is '" + dataSource.getName() + "')";
					log.info(msg);
				}
				syncTiming = "immediate";
			}
		}
		
		// Only the exact value "lazy" defers; any other resolved timing, including an unrecognised
		// name, means immediate sync.
		_deferCacheSync = "lazy".equals(syncTiming);
		return _deferCacheSync;
	}
	
	private String _discoveredCacheSyncStrategyName = null;
	private CacheSyncStrategy _discoveredCacheSyncStrategy = null;

	private boolean _warnIfFieldLevelSecurityFails;
	private boolean _throwIfFieldLevelSecurityFails;

	/* Controls whether a warning is logged when a field fails field-level security.
	 * @param warnIfFieldLevelSecurityFails warn if the field fails the field-level security test
	 */
	public void setWarnIfFieldLevelSecurityFails(boolean warnIfFieldLevelSecurityFails) {
		this._warnIfFieldLevelSecurityFails = warnIfFieldLevelSecurityFails;
	}

	/* @return should we warn if a field fails the field-level security test
	 */
	public boolean warnIfFieldLevelSecurityFails() {
		return this._warnIfFieldLevelSecurityFails;
	}

	/* Controls whether an exception is thrown when a field fails field-level security.
	 * @param throwFieldLevelSecurityFails throw if the field fails the field-level security test
	 */
	public void setThrowIfFieldLevelSecurityFails(boolean throwFieldLevelSecurityFails) {
		this._throwIfFieldLevelSecurityFails = throwFieldLevelSecurityFails;
	}

	/* @return should we throw if a field fails the field-level security test
	 */
	public boolean throwIfFieldLevelSecurityFails() {
		return this._throwIfFieldLevelSecurityFails;
	}

	/**
	 * Get the CacheSyncStrategy for this request.
	 * <p>
	 * The strategy name is taken from the request, then the operationBinding, then the dataSource,
	 * and finally from defaults, which may be switched depending on the request.
	 * @return the {@link CacheSyncStrategy} that should be used to sync the cache with changes to the data for this request.
	 */
	public CacheSyncStrategy getCacheSyncStrategy() {
		// Strategy and name are resolved once and cached together, so a setCacheSyncStrategy()
		// call made after the first lookup is ignored.
		if (_discoveredCacheSyncStrategy == null) {
			// get the dataSource
			BasicDataSource dataSource = null;
			try {
				dataSource = (BasicDataSource)getDataSource();
			} catch (Exception e) {
				log.warn("Exception trying to getDataSource() in getCacheSyncStrategy() for DSRequest (dataSourceName: '"
						+ getDataSourceName() + "', operationType: '" + getOperationType() + "'):\n" + DataTools.getStackTrace(e));
			}
			// Non-write operations get "none" without recording a name or marking the sync
			// skipped, so getCacheSyncStrategyName() returns null for them.
			if (! DataSource.isAdd(getOperationType()) && ! DataSource.isUpdate(getOperationType()) && ! DataSource.isRemove(getOperationType()) && dataSource != null) {
				_discoveredCacheSyncStrategy = dataSource.getCacheSyncStrategy("none");
				return _discoveredCacheSyncStrategy;
			}
			
			boolean isExplicit = true;
			String strategyName = (String)getParameter("cacheSyncStrategy");
			if (strategyName == null && dataSource != null) {
				// check for operationBinding
				Map opBinding = dataSource.getOperationBinding(this);
				if (opBinding != null) {
					strategyName = (String)opBinding.get("cacheSyncStrategy"); 
				}
			}
			if (strategyName == null && dataSource != null) {
				strategyName = dataSource.getCacheSyncStrategyName();
			}

			if (strategyName == null) {
				isExplicit = false;
				strategyName = dataSource.getDefaultCacheSyncStrategyName();
				if (strategyName == null) {
					strategyName = config.getString("default.cache.sync.strategy", "refetch");
				}
			}
			
			// With more than one value set and no explicit strategy, use 'none' if that is the
			// configured default for multi-updates
			
			List originalValueSets = (List)getAttribute("originalValueSets");
			// Either the original or the current value sets holding more than one entry counts as
			// a multi-row request.
			if ((originalValueSets != null && originalValueSets.size() > 1) || (getValueSets().size() > 1)) {
			    if (! isExplicit) {
                    // The config key defaults to "none", so unless it is configured otherwise, a
                    // defaulted multi-row request gets no cache sync.
                    if ("none".equals(config.getString("default.multi.update.cache.sync.strategy", "none"))) {
                        strategyName = "none";
                    }
                }                                   
            }

            // If allowMultiUpdate is on and this is not an add, and no strategy was chosen explicitly,
            // switch to 'none' when more than one row is affected or the criteria lack the primaryKeys.

			if (! DataSource.isAdd(getOperationType()) && getAllowMultiUpdate() && ! isExplicit) {

				// if the "_affectedRows" attribute of the request has been set, go by it
				Object rowsAffected = getAttribute("_affectedRows");
				boolean isMultiUpdate = false;

				// "_affectedRows" must be an Integer. When it is absent or at most 1, the criteria
				// are checked for primary keys instead.
				if (rowsAffected != null && (((Integer)rowsAffected).intValue() > 1)) {
					isMultiUpdate = true;
				} else {
				
					if (!config.getBoolean("suppressInvalidateCacheForMultiUpdatesWithMissingKeys", false)) {
						try {
							// Criteria lacking the primary keys are treated as a multi-update. If
							// the check throws, isMultiUpdate stays false.
							isMultiUpdate = !criteriaHasPKs(getCriteria(false), dataSource.getPrimaryKeys(), true);
						} catch (Exception e) {
							log.warn("Caught Exception trying to determine if all primaryKeys are present", e);
						}
					}
				}

				if (isMultiUpdate) {
					log.info("An update request on dataSource '" + dataSource.getName() + "' for operationBinding '" + this.getOperationId()
						+ "' is either marked allowMultiUpdate: true, or is defaulting to allowMultiUpdate because it is a server-side request,"
						+ " and is either updating more than one record, or does not have a value for the primaryKey field(s)."
						+ "  Because this update does not explicitly declare a cacheSyncStrategy on"
						+ " either the request or the operation, we are therefore switching to 'none'");
					strategyName = "none";
				}
			}

			// The downgrades to "refetch" apply only to defaulted strategies; an explicit choice
			// is always kept as given.
			if (! isExplicit) {

				if (strategyName.equals("requestValuesPlusSequences")) {
					String baseMessage = "Switching from default CacheSyncStrategy 'requestValuesPlusSequences' to 'refetch' because";
					BasicDataSource source = dataSource;
					if (BasicDataSource.isUpdate(getOperationType())) {

						// if we are updating relational keys (aka performing child updates)
						// then we need to refetch
						boolean requiresChildUpdates = false;
						try {
							requiresChildUpdates = dataSource.requestRequiresChildUpdates(this);
						} catch (Exception e) {
							log.warn("Encountered exception while checking if request requires child updates.  Assuming refetch is required", e);
							// A failure in the check is treated as requiring child updates, so the
							// more complete "refetch" is used.
							requiresChildUpdates = true;
						}
						
						if (requiresChildUpdates) {
							log.info(baseMessage + " this update request on dataSource '" + dataSource.getName() + "' involves updates to foreign" +
									" keys to maintain relational integrity (aka child updates)");
							strategyName = "refetch";
							
						} else if (dataSource.hasGeneratedFieldValues(this)) {
							log.info(baseMessage + " this update request is on a dataSource (" + dataSource.getName() + ") that has generated fields");
							strategyName = "refetch";
							
						} else if (dataSource.requestIsMissingRequiredValues(this)) {
							log.info(baseMessage + " this update request is missing required values (dataSource is '" + dataSource.getName() + "')");
							strategyName = "refetch";

						} else if (! dataSource.requestHasUsableOldValues(this)) {
							log.info(baseMessage + " this update request does not include 'oldValues', or the" +
								" 'oldValues' are just a copy of the update data (dataSource is '" + dataSource.getName() + "')");
							strategyName = "refetch";
						}
						
					} else {
						BasicDataSource source1 = dataSource;
						if (BasicDataSource.isAdd(getOperationType())) {
							if (dataSource.hasGeneratedFieldValues(this)) {
								log.info(baseMessage + " this add request is on a dataSource (" + dataSource.getName() + ") that has generated fields");
								strategyName = "refetch";
								
							} else if (dataSource.isSequenceModeNone()) {
								log.info(baseMessage + " this dataSource (" + getDataSourceName() + ") uses sequenceMode 'none' so cannot auto-retrieve keys");
								strategyName = "refetch";
							}
						}
					}
				} else if (strategyName.equals("responseValues")) {
					// "_responseValues" may be a single record or a List; a single record is
					// wrapped so both shapes are checked the same way.
					Object respValuesObj = getParameter("_responseValues" );
					List respValues = null;
					if (!(respValuesObj instanceof List)) {
						if (respValuesObj != null) {
							respValues = new ArrayList();
							respValues.add(respValuesObj);
						}
					} else {
						respValues = (List)respValuesObj;
					}
					BasicDataSource source = dataSource;
					if (BasicDataSource.isUpdate(getOperationType())) {
						if (respValues == null || respValues.size() == 0) {
							log.info("Default cacheSyncStrategy 'responseValues' is in force for DataSource '" + dataSource.getName() +
								"', but the responseValues are null or empty.  Switching to 'refetch'");
							strategyName = "refetch";
						} else if (respValues.size() > 1) {
							// only a single responseValues record is checked for missing values
							log.info("Default cacheSyncStrategy 'responseValues' is in force for DataSource '" + dataSource.getName() +
								"', and there is more than one responseValues record; we will not check for missing values");
						} else if (! (respValues.get(0) instanceof Map)) {
							log.info("Default cacheSyncStrategy 'responseValues' is in force for DataSource '" + dataSource.getName() +
								"', but the responseValues record is not an instance of java.util.Map; we will not check for missing values");
						} else if(dataSource.responseValuesMissingRequiredValue(this, (Map)respValues.get(0))) {
							log.info("Default cacheSyncStrategy 'responseValues' is in force for DataSource '" + dataSource.getName() +
								"', but the responseValues record is missing a value for a required field.  Switching to 'refetch'");
							strategyName = "refetch";
						}
					}
				}
			}
			
			// An unregistered name falls back to "refetch", but the requested name is still the
			// one recorded, so the stored name and strategy can disagree.
			CacheSyncStrategy strategy = dataSource.getCacheSyncStrategy(strategyName);
			
			if (strategy == null) {
				log.warn("No registered CacheSyncStrategy for name '" + strategyName + "'.  If you have created a custom cacheSyncStrategy" +
					", be sure to register it with CacheSyncStrategy.registerStrategy(). Falling back to 'refetch'");
				strategy = dataSource.getCacheSyncStrategy("refetch");
			}
			_discoveredCacheSyncStrategyName = strategyName;
			_discoveredCacheSyncStrategy = strategy;
			
			// This only ever sets the skip flag; nothing here clears it again.
			if ("none".equals(strategyName)) {
				// no cache sync will be performed, so mark it as skipped
				setSkipCacheSync(true);
			}
		}
		return _discoveredCacheSyncStrategy;
	}
	
	public String getCacheSyncStrategyName() {
		if (_discoveredCacheSyncStrategyName == null) {
			// Resolving the strategy records the name as a side effect.
			getCacheSyncStrategy();		// get it so that the name is set
		}
		return _discoveredCacheSyncStrategyName;
	}
	
	/**
	 * Set the cacheSyncStrategy for this request to the provided strategy.  Be sure
	 * to call CacheSyncStrategy.registerStrategy() for any custom strategy you create.
	 * @param strategyName name of the cache sync strategy to use
	 */
	public void setCacheSyncStrategy(String strategyName) {
		// An unregistered name is only logged and the request keeps its previous setting. Any
		// failure, such as a missing dataSource, is logged and ignored.
		try {
			if (getDataSource().getCacheSyncStrategy(strategyName) == null) {
				log.warn("No registered CacheSyncStrategy for name '" + strategyName + "'.  If you have created a custom cacheSyncStrategy" +
						", be sure to register it with CacheSyncStrategy.registerStrategy()");
			} else {
				setParameter("cacheSyncStrategy", strategyName);
			}
		} catch (Exception e) {
			log.warn("Encounctered error in DSRequest.setCacheSyncStrategy()", e);
		}
	}
	
	/**
	 * Should arrayCriteria require exact matches - we decide this by looking to see if the request set
	 * arrayCriteriaForceExact, and if it didn't, by looking at the operationBinding and then the dataSource config
	 * @return the arrayCriteriaForceExact setting found, else null
	 */
	public Boolean shouldApplyArrayCriteriaForceExact() throws Exception {
		// Only a real Boolean parameter counts; a string such as "true" falls through to the
		// operationBinding and the dataSource config.
		if (Boolean.TRUE.equals(getParameter("arrayCriteriaForceExact")) || Boolean.FALSE.equals(getParameter("arrayCriteriaForceExact"))) {
			return (Boolean)getParameter("arrayCriteriaForceExact");
		}
		
		Map op = getDataSource().getOperationBinding(this);
		if (op != null && op.get("arrayCriteriaForceExact") != null) {
			return (Boolean)op.get("arrayCriteriaForceExact");
		}
		
		if (getDataSource().getConfig().getBoolean("arrayCriteriaForceExact") != null) {
			return getDataSource().getConfig().getBoolean("arrayCriteriaForceExact");
		}
		// Null means no level set it, leaving the decision to the caller.
		return null;
	}
	
	/*
	 * Get the maximum number of rows we should fetch for this request.
	 */
	public Map getMaxRowsToFetch() {
		// Returns a map with "maxRows" and "reason"; -1 means no limit was resolved.
		Map result = new HashMap<>();

		Integer maxRows = null;
		String reason = null;
		try {
			DataSource ds = getDataSource();
			// For client requests, clientRequestMaxRows (per-DataSource, else global) wins. A
			// missing value or -1 falls through to requestMaxRows, e.g. client -1 with a
			// requestMaxRows of 500 gives 500 with reason "DataSource requestMaxRows".
			if (isClientRequest()) {
				// Check for 'clientRequestMaxRows' per-DS setting, if we find it then this is what is used.
				// Otherwise, we look for a global setting. 
				Object clientRequestMaxRowsObj = ds.getConfig().get("clientRequestMaxRows");
				if (clientRequestMaxRowsObj != null) {
					try {
						// The value is parsed from its string form, so "100" and 100 both work. An
						// unparseable value is logged and treated as unset.
						maxRows = Integer.parseInt(clientRequestMaxRowsObj.toString());
						reason = "DataSource clientRequestMaxRows";						
					} catch(NumberFormatException nfe) {
						log.warn("Caught NumberFormatException attempting read clientRequestMaxRows setting for DataSource " + ds.getID() 
								+ ".  The value weread from config was '" + clientRequestMaxRowsObj + "'");
						maxRows = null;
					}
				} else {
					// try to get from global settings
					maxRows = config.getInteger("sql.clientRequestMaxRows");
					// The reason is set even when the global value is absent; the null check at
					// the end replaces it with "Defaulted to -1".
					reason = "Global clientRequestMaxRows";
				}
				
				// If we've resolved a maxRows which is not -1, then we are done.  Else, try to get requestMaxRows.
				if ((maxRows != null) && (maxRows.intValue() != -1)) {
					result.put("maxRows", maxRows);
					result.put("reason", reason);
					return result;
				}
			}
			
			// try to get requestMaxRows - first check for an override at the dataSource level, else
			// fall back to the global setting.
			Object requestMaxRowsObj = ds.getConfig().get("requestMaxRows");
			if (requestMaxRowsObj != null) {
				try {
					maxRows = Integer.parseInt(requestMaxRowsObj.toString());
					reason = "DataSource requestMaxRows";
				} catch(NumberFormatException nfe) {
					log.warn("Caught NumberFormatException attempting read requestMaxRows setting for DataSource " + ds.getID() 
							+ ".  The value weread from config was '" + requestMaxRowsObj + "'");
					maxRows = null;
				}
			} else {
				// try to get from global settings
				maxRows = config.getInteger("sql.requestMaxRows");
				reason = "Global requestMaxRows";
			}
		} catch (Exception e) {
			log.warn("Caught Exception trying to derive requestMaxRows for DSRequest (dataSourceName: '"
					+ getDataSourceName() + "', operationType: '" + getOperationType() + "'):\n" + DataTools.getStackTrace(e));
		}
		result.put("maxRows", (maxRows == null) ? -1 : maxRows.intValue());
		result.put("reason", (maxRows == null) ? "Defaulted to -1" : reason);
		return result;
	}

    public boolean involvesSummaryFunctions() throws Exception {
        // Checked in order: summary functions on the request, then on the operation binding, then
        // includeSummaryFunction on the fields. The first hit returns true.
        if (getSummaryFunctions() != null && getSummaryFunctions().size() > 0) {
            return true;
        } else {
            //Determine in the schema whether there are summaryfunctions appliable to this operation
            DataSource ds = getDataSource();
            DataTypeMap opBinding = ds.getOperationBinding(this);
            if (opBinding != null && opBinding.getMap("summaryFunctions") != null && opBinding.getMap("summaryFunctions").size() > 0) return true;

            Iterator<String> fieldIter;
            // A non-empty consolidatedOutputs limits the field scan to those names. Otherwise
            // every field of the DataSource is scanned.
            if (consolidatedOutputs != null && consolidatedOutputs.size() > 0) {
                fieldIter = consolidatedOutputs.iterator();
            } else {
                List<String> fieldNames = ds._getFieldNames();
                fieldIter = fieldNames.iterator();
            }
            while(fieldIter.hasNext()) {
                DSField field = ds.getField(fieldIter.next());
                // Field names with no field definition are skipped. Any non-null
                // includeSummaryFunction value counts.
                if (field != null && field.getString("includeSummaryFunction") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean criteriaTrimmed = false;

    // Builds the patterns that recognise $responseData and $responses references
    static {
        // The operation names from OPS_VALID_FOR_FIELDVALUEEXPRESSION go into the regex as raw
        // text, so they must hold no regex metacharacters. The list is spliced in twice, once for
        // a single-quoted and once for a double-quoted second argument. If the list is empty, each
        // group becomes "()" and only a quoted empty operation matches.
        responseDataRegex = "\\$responseData\\.(last|first)(\\( *('[\\$_a-zA-Z][\\$_a-zA-Z0-9]*'|\"[\\$_a-zA-Z][\\$_a-zA-Z0-9]*\")( *, *('(";
        boolean first = true;
        Iterator opIter = DataSource.OPS_VALID_FOR_FIELDVALUEEXPRESSION.iterator();
        while (opIter.hasNext()) {
            if (!first) {
                responseDataRegex = responseDataRegex + "|";
            }
            responseDataRegex = responseDataRegex + opIter.next();
            first = false;
        }
        responseDataRegex = responseDataRegex + ")'|\"(";
        first = true;
        Iterator quotedOpIter = DataSource.OPS_VALID_FOR_FIELDVALUEEXPRESSION.iterator();
        while (quotedOpIter.hasNext()) {
            if (!first) {
                responseDataRegex = responseDataRegex + "|";
            }
            responseDataRegex = responseDataRegex + quotedOpIter.next();
            first = false;
        }
        // Example: "$responseData.last[2].name" and "$responseData.first('orders').id" both match.
        // The pattern is anchored only at the end, with "$".
        responseDataRegex = responseDataRegex
                + ")\"))? *\\))?(\\[[0-9]+\\]|\\.allRecords)?\\.(last\\.)?[\\$_a-zA-Z][\\$_a-zA-Z0-9]*$";
        responseDataPattern = Pattern.compile(responseDataRegex);

        responsesRegex = "\\$responses\\.(last|first)(\\( *('[\\$_a-zA-Z][\\$_a-zA-Z0-9]*'|\"[\\$_a-zA-Z][\\$_a-zA-Z0-9]*\")( *, *('(";
        first = true;
        Iterator responsesOpIter = DataSource.OPS_VALID_FOR_FIELDVALUEEXPRESSION.iterator();
        while (responsesOpIter.hasNext()) {
            if (!first) {
                responsesRegex = responsesRegex + "|";
            }
            responsesRegex = responsesRegex + responsesOpIter.next();
            first = false;
        }
        responsesRegex = responsesRegex + ")'|\"(";
        first = true;
        Iterator responsesQuotedOpIter = DataSource.OPS_VALID_FOR_FIELDVALUEEXPRESSION.iterator();
        while (responsesQuotedOpIter.hasNext()) {
            if (!first) {
                responsesRegex = responsesRegex + "|";
            }
            responsesRegex = responsesRegex + responsesQuotedOpIter.next();
            first = false;
        }
        // Unlike $responseData, a $responses reference takes no index or allRecords part. It must
        // end in one of RESPONSE_PROPS_VALID_FOR_FIELDVALUEEXPRESSION, which is also spliced in
        // unescaped.
        responsesRegex = responsesRegex + ")\"))? *\\))?\\.(";
        first = true;
        Iterator propIter = DataSource.RESPONSE_PROPS_VALID_FOR_FIELDVALUEEXPRESSION.iterator();
        while (propIter.hasNext()) {
            if (!first) {
                responsesRegex = responsesRegex + "|";
            }
            responsesRegex = responsesRegex + propIter.next();
            first = false;
        }
        responsesRegex = responsesRegex + ")$";
        responsesPattern = Pattern.compile(responsesRegex);
        relatedRecordLog = new Logger("com.belvenix.criteria.ServerDynamicCriteria");
    }

    /**
     * Whether restricted criteria rules were trimmed off this request's criteria.
     * @return boolean
     */
    public boolean isCriteriaTrimmed() {
        return criteriaTrimmed;
    }
    /**
     * Records whether restricted criteria rules were trimmed off this request's criteria.
     * @param value boolean
     */
    public void setCriteriaTrimmed(boolean value) {
        this.criteriaTrimmed = value;
    }


    /**
     * Returns the original criteria that were submitted with this request, before any server side
     * processing took place, or null if none were remembered.
     *
     * @return original criteria, if remembering them
     */
    public Object getOriginalCriteria() {
        return originalCriteria;
    }

    public DSRequest setOriginalCriteria(Object criteria) {
        try {
            // If cloning fails, the caller's object is kept as is. Later changes to those criteria
            // will then show up here too.
            this.originalCriteria = DataTools.deepClone(criteria);
        } catch (Exception e) {
            log.warn("Failed to deep clone originalCriteria, using direct reference: " + e);
            this.originalCriteria = criteria;
        }
        return this;
    }

    /**
     * Get the merge data for this request. Merge data contains field values
     * to be merged into response records.
     * @return the merge data map (PK value -> field name -> value), or null if no merge data
     */
    public Map<Object, Map<String, Object>> getMergeData() {
        return mergeData;
    }

    /**
     * Add merge data for a single record.
     * @param primaryKeyValue the primary key value of the record to enrich
     * @param fieldValues the field values to merge
     * @return this request (for chaining)
     */
    public DSRequest addMergeData(Object primaryKeyValue, Map<String, Object> fieldValues) {
        // A null key or null values are ignored without any notice.
        if (primaryKeyValue == null || fieldValues == null) return this;
        if (mergeData == null) {
            mergeData = new LinkedHashMap<>();
        }
        var existing = mergeData.get(primaryKeyValue);
        if (existing == null) {
            // The values are copied, so later changes to the caller's map do not reach the merge
            // data. For a key added again, later values replace earlier ones field by field.
            mergeData.put(primaryKeyValue, new LinkedHashMap<>(fieldValues));
        } else {
            existing.putAll(fieldValues);
        }
        return this;
    }

    /**
     * Apply merge data to the response data, merging enriched fields into the response
     * records by matching primary keys.
     * Only applies merge data once per request (idempotent).
     * @param response the DSResponse to merge data into
     * @return this request (for chaining)
     * @throws Exception if merging fails
     */
    @SuppressWarnings("unchecked")
    public DSRequest mergeNow(DSResponse response) throws Exception {
        // mergeDataApplied is set only after a merge attempt or on an empty record list. A missing
        // primary key or null data leaves it false, so a later call tries again.
        if (mergeDataApplied || mergeData == null || mergeData.isEmpty()) return this;
        if (response == null || response.getData() == null) return this;

        DataSource ds = getDataSource();
        String pkField = ds != null ? ds.getPrimaryKey() : null;
        if (pkField == null) {
            log.warn("Cannot merge FTS data: no primary key field found for DataSource " +
                    (ds != null ? ds.getID() : "null"));
            return this;
        }

        List records = response.getDataList();
        if (records == null || records.isEmpty()) {
            mergeDataApplied = true;
            return this;
        }

        int mergeCount = 0;
        for (Object record : records) {
            if (!(record instanceof Map)) continue;
            Map<String, Object> rec = (Map<String, Object>) record;
            Object pkValue = rec.get(pkField);
            if (pkValue == null) continue;

            // Try exact match first, then string comparison
            Map<String, Object> toMerge = mergeData.get(pkValue);
            // This fallback matches keys of different types by their toString(), e.g. Integer 5
            // and the String "5". The first match in insertion order wins, and each unmatched
            // record costs a scan of all merge entries.
            if (toMerge == null) {
                String pkString = pkValue.toString();
                for (var entryPair : mergeData.entrySet()) {
                    if (pkString.equals(entryPair.getKey().toString())) {
                        toMerge = entryPair.getValue();
                        break;
                    }
                }
            }

            if (toMerge != null) {
                // Merged values overwrite any field of the same name already in the response
                // record.
                rec.putAll(toMerge);
                mergeCount++;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("FTS merge: merged data into " + mergeCount + " of " + records.size() +
                    " records (merge data had " + mergeData.size() + " entries)");
        }

        mergeDataApplied = true;
        return this;
    }

    /**
     * Whether merge data has already been applied to a response (idempotency guard).
     * @return true if merge data has already been applied by mergeNow()
     */
    public boolean isMergeDataApplied() {
        return mergeDataApplied;
    }

    /**
     * Set the FullTextSearchHandler for this request.
     * @param handler the configured FTS handler
     * @return this request (for chaining)
     */
    public DSRequest setFTSHandler(FullTextSearchHandler handler) {
        this.ftsHandler = handler;
        return this;
    }

    /**
     * Get the FullTextSearchHandler for this request, or null if FTS was not configured.
     * @return the configured FTS handler, or null
     */
    public FullTextSearchHandler getFTSHandler() {
        return ftsHandler;
    }


}
