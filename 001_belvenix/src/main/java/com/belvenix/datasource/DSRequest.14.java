package com.belvenix.datasource;
import com.belvenix.datasource.cachesync.CacheSyncStrategy;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.util.DataTools;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;

/**
 * A request against a DataSource. Derived settings resolve from the request, then the
 * operationBinding, then the dataSource, then global config.
 */
public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {

	private static Logger log = new Logger(DSRequest.class.getName());

	private boolean allowAnyRPC = false;

	// the dataSource bound to this request
	DataSource ds;

	public enum TimingLogType {
		START,
		END,
		NORMAL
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
}
