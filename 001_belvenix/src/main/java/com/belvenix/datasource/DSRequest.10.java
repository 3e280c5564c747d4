package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.util.DataTools;
import com.belvenix.util.DefaultValidators;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A request against a DataSource. Commit and rollback always go to that DataSource, and resources
 * are freed in two phases, request and queue, each at most once.
 */
public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {

    private static Logger log = new Logger(DSRequest.class.getName());

    /**
     * Once set these flags are never reset here. They are volatile so a cleanup call on any thread
     * sees the latest state.
     */
    private volatile boolean resourcesFreed = false;
    private volatile boolean queueResourcesFreed = false;
    private volatile DataSourceResourceCaptureScope rcs;

    /**
     * Once true, setJoinTransaction throws and freeAllResources stops ignoring calls.
     */
    boolean requestStarted = false;
    private static Logger relatedRecordLog;

    private Map attributes = new HashMap();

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


    FreeResourcesHandler freeResourcesHandler;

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

    private List includeFrom = new ArrayList();
    private List consolidatedOutputs;
    private List droppedFields;
    private List<Map> droppedFieldValues;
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
}
