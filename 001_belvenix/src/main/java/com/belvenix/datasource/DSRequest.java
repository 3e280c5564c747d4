package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.datasource.cachesync.CacheSyncStrategy;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable,
                                                                             Callable<DSResponse> {
  private String operationType = null;
  DataSource ds;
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

  private Map requestData;

  private AppBase app;

  Object clientSuppliedValues;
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
  private boolean beenThroughDMI = false;

  public boolean getBeenThroughDMI() { return beenThroughDMI; }
  public DSRequest setBeenThroughDMI(boolean newValue) {
    beenThroughDMI = newValue;
    return this;
  }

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


  DataTypeMap sandboxContext = null;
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


}
