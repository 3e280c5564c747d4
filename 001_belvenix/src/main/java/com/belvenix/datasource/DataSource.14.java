package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.criterion.DateRangeCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.RelativeDateRangeCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.date.DateUtil;
import com.belvenix.util.date.Period;
import com.belvenix.util.date.RelativeDate;
import com.belvenix.util.date.RelativeDateRangePosition;
import com.belvenix.util.date.RelativeDateShortcut;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {

    private static Logger log = new Logger(DataSource.class.getName());

    /**
     * Write the CreateTrace data to System.out, or to a file if specified.
     *
     * @param createTrace The list of create trace entries to dump
     * @param dsName      If not null, only those DataSources with an ID
     *                    starting with this name are included in the dump.
     * @param filename    If not null, the File with this name is opened/created
     *                    and used instead of System.out
     * @param dumpStack   if true, will produce stack traces (costly)
     * @param dumpConfig  if true, will output instance config (often large)
     */
    public static void dumpCreateTrace(List<Map> createTrace, String dsName, String filename,
                                       boolean dumpStack, boolean dumpConfig) throws Exception {
        // The dump holds the list's lock while it iterates, so other code that synchronizes on the
        // same list cannot change it mid-dump.
        synchronized (createTrace) {
            PrintStream out = null;
            if (filename == null) {
                out = System.out;
            } else {
                File file = new File(filename);
                // PrintStream(File) truncates an existing file, so each dump replaces earlier file
                // contents.
                file.createNewFile();
                out = new PrintStream(file);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            out.println("\nDumping Create Trace data for DataSource " + (dsName == null ? "(all)" : (dsName + "*")));

            Iterator<Map> i = createTrace.iterator();
            while (i.hasNext()) {
                Map map = i.next();

                String id = (String) map.get("ID");
                // Matching is by ID prefix, so "order" also selects "orderItem". Each entry needs
                // a String "ID", a Long "time" in epoch milliseconds and, when dumpStack is set, a
                // StackTraceElement[] "stack".
                if (dsName != null && !id.startsWith(dsName)) continue;   // skip unmatched

                // always dump simple line with ID and instanceId
                out.println(sdf.format(new Date(((Long) map.get("time")).longValue())) + " ID: " + map.get("ID") + ", instanceId: " + map.get("instanceId"));

                // optional dump of Config (large)
                if (dumpConfig) {
                    out.println("Config: " + map.get("config"));
                }

                // optional dump of stack (wide)
                if (dumpStack) {
                    out.println("Stacktrace: ");
                    StackTraceElement[] ste = (StackTraceElement[]) map.get("stack");
                    for (int j = 0; j < ste.length; j++) {
                        out.println(ste[j]);
                    }
                }
            }

            out.println("\nEnd of Create Trace data for DataSource " + (dsName == null ? "(all)" : dsName) + "\n");
            // Only a stream opened here is closed; System.out is left open.
            if (filename != null) {
                out.close();
            }
        }
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param advancedCriteria (AdvancedCriteria) an AdvancedCriteria object
     * to inspect for relative dates.
     * @return an AdvancedCriteria with equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static AdvancedCriteria convertRelativeDates(AdvancedCriteria advancedCriteria) {
        return convertRelativeDates(advancedCriteria, null);
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param advancedCriteria (AdvancedCriteria) an AdvancedCriteria object
     * to inspect for relative dates.
     * @param baseDate (Date) the base date from which to measure relative dates.
     * @return an AdvancedCriteria with equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static AdvancedCriteria convertRelativeDates(AdvancedCriteria advancedCriteria, Date baseDate) {
        // Converts in place; the returned object is the one passed in.
        advancedCriteria.convertRelativeDates(baseDate);
        return advancedCriteria;
    }

    public static Criterion convertRelativeDates(Criterion criterion) {
        return convertRelativeDates(criterion, null, null);
    }

    public static Criterion convertRelativeDates(Criterion criterion, Date baseDate, DataSource ds) {
        return convertRelativeDates(criterion, baseDate, ds, false);
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param criterion (Criterion) a Criterion object
     * to inspect for relative dates.
     * @param baseDate (Date) the base date from which to measure relative dates.  Null for the current date.
     * @param ds repository of datetime columns
     * @return equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static  Criterion convertRelativeDates(Criterion criterion, Date baseDate, DataSource ds, boolean useEmbeddedTZ) {

        if (criterion == null) return null;

        // The base instant is fixed once and handed down the recursion, so every relative date in
        // the tree is measured from the same moment.
        Date localBaseDate = baseDate != null ? baseDate : new Date();

        if (criterion instanceof LogicalCriterion) {
            LogicalCriterion logicalCriterion = (LogicalCriterion) criterion;
            List<Criterion> newCriterions = new LinkedList<Criterion>();

            // Null sub-criteria are dropped. The logical criterion is changed in place and the
            // same instance is returned.
            for (Criterion subCriterion : logicalCriterion.getCriteria()) {
                if (subCriterion != null) {
                    if (subCriterion instanceof LogicalCriterion) {
                        // recursively process sub-criterion
                        Criterion newCriterion = convertRelativeDates(subCriterion, localBaseDate, ds, useEmbeddedTZ);
                        newCriterions.add(newCriterion);
                    } else {
                        // A leaf may come back as a different criterion type, such as a
                        // DateRangeCriterion or NotCriterion, so the list is rebuilt rather than
                        // edited.
                        Criterion newCriterion = mapRelativeDate(subCriterion, localBaseDate, ds, useEmbeddedTZ);
                        newCriterions.add(newCriterion);
                    }
                }
            }

            logicalCriterion.setCriteria(newCriterions);
            return criterion;
        } else {
            return mapRelativeDate(criterion, localBaseDate, ds, useEmbeddedTZ);
        }

    }

    public static Criterion mapRelativeDate(Criterion criterion, Date baseDate, DataSource ds, boolean useEmbeddedTZ) {

        Date localBaseDate = baseDate != null ? baseDate : new Date();

        String fieldName = criterion.getFieldName();
        boolean logicalDate = false;
        boolean confirmedAsTemporalField = false;
        if (ds != null) {
            // When ds is given, fieldName must name a field of ds. If the type can't be derived,
            // both flags stay false and the value is treated as a non-logical, unconfirmed field.
            String type = ds.getField(fieldName).getType();
            try {
                String simpleBaseType = ds.getSimpleBaseType(type);
                // Only a "date" base type counts as a logical date; datetime and time fields get
                // the whole-day widening below.
                logicalDate = "date".equals(simpleBaseType);
                confirmedAsTemporalField = "date".equals(simpleBaseType) || "datetime".equals(simpleBaseType) || "time".equals(simpleBaseType);
            } catch (Exception e) {
                log.warn("Exception deriving field type", e);
            }
        }

        if (criterion instanceof SimpleCriterion) {

            RelativeDate relativeDate = null;
            RelativeDateRangePosition rangePosition = null;
            RelativeDateShortcut shortcut = null;
            boolean assignedRelativeDate = false;
            GregorianCalendar absoluteDate = null;

            // save a flag indicating that dateValue is fully definitive and does not need field type cross-reference
            boolean isDateValue = false;

            // A relative date arrives as a Map with a "value" string and an optional "browserTZ"
            // offset. It is converted regardless of field type.
            if(DateUtil.isRelativeDate(criterion.getValue())){
                isDateValue = true;
                Map<String, Object> valueMap = (Map<String, Object>) criterion.getValue();
                rangePosition = RelativeDateRangePosition.START;
                relativeDate = new RelativeDate((String) valueMap.get("value"), rangePosition);
                // if we have a valid browserTZ see if we also have the useEmbeddedTZ flag
                String embeddedTZ = (String) valueMap.get("browserTZ");
                if(useEmbeddedTZ && embeddedTZ != null && embeddedTZ.length() > 0){
                    // we have useEmbeddedTZ and a browserTZ
                    // get clientTZ (TZ of user/browser)
                    TimeZone clientTZ = TimeZone.getTimeZone("GMT"+embeddedTZ);
                    if(clientTZ == null){
                        log.warn("Error: No valid Java TimeZone for embeddedTZ '" + embeddedTZ + "'.  Using server timezone instead");
                    }
                    // send clientTZ to getAbsoluteDate with the request;
                    GregorianCalendar work = relativeDate.getAbsoluteDate(localBaseDate, logicalDate, clientTZ);
                    // and convert the time
                    absoluteDate = new ISCGregorianCalendar(work);

                } else {
                    absoluteDate = new ISCGregorianCalendar(relativeDate.getAbsoluteDate(localBaseDate, logicalDate, null));
                }

                // reset any existent shortcut value, if found
                shortcut = RelativeDateShortcut.parseShortcut((String) valueMap.get("value"));

            } else if (confirmedAsTemporalField) {
                
                // On a temporal field a plain string counts only if it parses as a shortcut;
                // anything else leaves isDateValue false and the criterion is returned unchanged.
                String value = criterion.getValue() == null ? "" : criterion.getValue().toString();
                
                shortcut = RelativeDateShortcut.parseShortcut(value);
                if (shortcut != null) {
                    rangePosition = RelativeDateRangePosition.START;
                    relativeDate = new RelativeDate(value, rangePosition);
                    absoluteDate = new ISCGregorianCalendar(relativeDate.getAbsoluteDate(localBaseDate, logicalDate, null));
                    isDateValue = true;
                }
            }

            if(isDateValue){
                // for non-logical dates, yesterday/today/tomorrow are widened to cover the whole day
                if (!logicalDate && shortcut!= null && (shortcut.equals(RelativeDateShortcut.YESTERDAY) || shortcut.equals(RelativeDateShortcut.TODAY) || shortcut.equals(RelativeDateShortcut.TOMORROW))) {
                    // The operator ID must be non-null here.
                    if (criterion.getOperatorId().equals("equals")) {
                        Date startOfDay = DateUtil.getStartOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        Date endOfDay = DateUtil.getEndOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        return new DateRangeCriterion(fieldName, "betweenInclusive", startOfDay, endOfDay);
                    } else if (criterion.getOperatorId().equals("notEqual")) {
                        Date startOfDay = DateUtil.getStartOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        Date endOfDay = DateUtil.getEndOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        DateRangeCriterion dateRangeCriterion = new DateRangeCriterion(fieldName, "betweenInclusive", startOfDay, endOfDay);
                        return new NotCriterion(dateRangeCriterion);
                    } else if (criterion.getOperatorId().equals("lessThan") || criterion.getOperatorId().equals("greaterOrEqual")) {
                        Date startOfDay = DateUtil.getStartOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        return new SimpleCriterion(fieldName, criterion.getOperatorId(), startOfDay);
                    } else if (criterion.getOperatorId().equals("greaterThan") || criterion.getOperatorId().equals("lessOrEqual")) {
                        Date endOfDay = DateUtil.getEndOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        return new SimpleCriterion(fieldName, criterion.getOperatorId(), endOfDay);
                    } else {
                        return new SimpleCriterion(fieldName, criterion.getOperatorId(), absoluteDate);
                    }
                } else {
                    return new SimpleCriterion(fieldName, criterion.getOperatorId(), absoluteDate);
                }
            }

        } else if (criterion instanceof RelativeDateRangeCriterion) {
            RelativeDateRangeCriterion rangeCriterion = (RelativeDateRangeCriterion) criterion;

            // Each bound may already be a Date or still a RelativeDate. A null bound stays null
            // and is passed through as null. Bounds are resolved without any browser time zone.
            Date startDate = rangeCriterion.getMin() instanceof Date ? (Date) rangeCriterion.getMin() : null;
            Date endDate = rangeCriterion.getMax() instanceof Date ? (Date) rangeCriterion.getMax() : null;

            if (startDate == null) {
                RelativeDate start = (RelativeDate) rangeCriterion.getMin();
                if (start != null) {
                    startDate = start.getAbsoluteDate(localBaseDate, logicalDate).getTime();
                }
            }

            if (endDate == null) {
                RelativeDate end = (RelativeDate) rangeCriterion.getMax();
                if (end != null) {
                    endDate = end.getAbsoluteDate(localBaseDate, logicalDate).getTime();
                }
            }

            return new DateRangeCriterion(fieldName, criterion.getOperatorId(), startDate, endDate);
        }

        // Criteria of other types, and simple criteria without a recognised relative value, are
        // returned as given.
        return criterion;
    }

    public static Object convertRelativeDates(Map criteria, DSRequest request) {
        // No DataSource is passed, so every field is treated as a non-logical date.
        return convertRelativeDates(criteria, null, null, false, request);
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param criteria (Map) a criteria Map to inspect for relative dates.
     * @param baseDate (Date) the base date from which to measure relative dates.  Null for the current date.
     * @param ds the datasource that owns the specified criteria.
     * @param req request used to build AdvancedCriteria when needed.
     * @return criteria Map with equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static Object convertRelativeDates(Map criteria, Date baseDate, DataSource ds, boolean useEmbeddedTZ, DSRequest req) {
        if (criteria == null) return null;
        Date localBaseDate = baseDate != null ? baseDate : new Date();
        Iterator i = criteria.keySet().iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            Object value = criteria.get(fieldName);
            if(DateUtil.isRelativeDate(value)) {
                Map<String, Object> valueMap = (Map<String, Object>) value;
                boolean logicalDate = false;
                if (ds != null) {
                    String type = ds.getField(fieldName).getType();
                    try {
                        logicalDate = "date".equals(ds.getSimpleBaseType(type));
                    } catch (Exception e) {
                        log.warn("Exception deriving field type", e);
                    }
                }
                // yesterday, today and tomorrow require special date criteria handling
                RelativeDateShortcut shortcut = RelativeDateShortcut.parseShortcut((String) valueMap.get("value"));
                // When any field holds yesterday/today/tomorrow on a non-logical-date field, the
                // whole Map is rebuilt as an AdvancedCriteria and returned instead of the Map.
                // Fields already converted earlier in this loop carry their absolute values into
                // it. req must be non-null on this path.
                if (!logicalDate && shortcut!= null && (shortcut.equals(RelativeDateShortcut.YESTERDAY) || shortcut.equals(RelativeDateShortcut.TODAY) || shortcut.equals(RelativeDateShortcut.TOMORROW))) {

                    //convert criteria Map to a list of criterion that can be represented in AdvancedCriteria object
                    AdvancedCriteria ac = req.getAdvancedCriteria(criteria);
                    // The caller's baseDate is passed on, not localBaseDate, so a null baseDate
                    // lets the inner call take its own current instant.
                    return new AdvancedCriteria(convertRelativeDates(ac.asCriterion(), baseDate, ds, useEmbeddedTZ));
                }
                RelativeDateRangePosition rangePosition = RelativeDateRangePosition.START;
                RelativeDate relativeDate = new RelativeDate((String) valueMap.get("value"), rangePosition);
                GregorianCalendar absoluteDate;
                // if we have a valid browserTZ see if we also have the useEmbeddedTZ flag
                String embeddedTZ = (String) valueMap.get("browserTZ");
                if(useEmbeddedTZ && embeddedTZ != null && embeddedTZ.length() > 0){
                    // we have useEmbeddedTZ and a browserTZ
                    // get clientTZ (TZ of user/browser)
                    TimeZone clientTZ = TimeZone.getTimeZone("GMT"+embeddedTZ);
                    if(clientTZ == null){
                        log.warn("Error: No valid Java TimeZone for embeddedTZ '" + embeddedTZ + "'.  Using server timezone instead");
                    }
                    // send clientTZ to getAbsoluteDate with the request;
                    GregorianCalendar work = relativeDate.getAbsoluteDate(localBaseDate, logicalDate, clientTZ);
                    // and convert the time
                    absoluteDate = new ISCGregorianCalendar(work);

                } else {
                    absoluteDate = new ISCGregorianCalendar(relativeDate.getAbsoluteDate(localBaseDate, logicalDate, null));
                }
                // Replacing the value of a key already in the map is not a structural change, so
                // the keySet iterator above stays valid while values are swapped in place.
                criteria.put(fieldName, absoluteDate);
            }
        }
        return criteria;
    }

    @Override
    public String toString() {
        return getID() + " DataSource with instanceId " + getInstanceId();
    }


    /**
     * Set up a storage model for this DataSource. The base implementation does nothing.
     *
     * @param dropFirst if storage models with this name exist, drop them before creating
     * new ones.
     */
    public void createStorage(boolean dropFirst) throws Exception {}

    Boolean _isCacheable = null;

    /**
     * @return whether the DataSource is cacheable; always true here
     */
    public boolean isCacheable() {
        // Independent of _isCacheable and isCacheableAcrossSandboxes().
        return true;
    }

    public boolean isCacheableAcrossSandboxes() {
        // The result is computed once per instance and kept. setIsCacheable() overrides it,
        // including before the first call.
        if (_isCacheable == null) {
            // if immutableAcrossSandboxes is set, assume the DataSource instance is immutable
            // and safe to cache
            if (dsConfig.getBoolean("immutableAcrossSandboxes", false)) {
                _isCacheable = Boolean.TRUE;
            } else if (isSandboxEligible(this)) {
                _isCacheable = Boolean.FALSE;
            } else {
                // otherwise check the DataSource this one is derived from
                String parentDatasourceId = getSourceDataSourceID();

                if (isSandboxEligible(parentDatasourceId)) {
                    _isCacheable = Boolean.FALSE;
                } else {
                    _isCacheable = Boolean.TRUE;
                }
            }
        }
        log.debug(getID() + " isCacheable?: " + _isCacheable.toString());
        return _isCacheable;
    }

    public void setIsCacheable(boolean value) {
        _isCacheable = value;
    }

    private static ConcurrentHashMap<String, Boolean> sandboxEligibleCache;
    /**
     * Returns whether the DataSource with the given ID is sandbox-eligible.
     * @param ID The datasource id to check
     * @return true if the DataSource is sandbox eligible; false otherwise, or if it can't be loaded
     */
    public static boolean isSandboxEligible(String ID) {
        if (ID == null) {
            return false;
        }
        DataSource ds = null;
        // Whether an RCS was already open is read before the lookup. Only when none was open is
        // the fetched instance freed here.
        boolean rcsActive= DataSourceManager.isActiveRCSOpen();
        try {
            ds = DataSourceManager.get(ID);
            return isSandboxEligible(ds);
        } catch (Exception e) {
            // The DataSource could not be loaded. Proceed as if it is NOT sandbox
            // eligible, which is the most conservative approach.
            return false;
        } finally {
            if(!rcsActive) {
                DataSourceManager.free(ds);
            }
        }
    }

    /**
     * Returns whether the given DataSource is sandbox-eligible: either its dbName has
     * sandboxing enabled, or it has no dbName and is a mock or "fromServer" DataSource.
     * Results are cached by DataSource ID.
     * @param ds The datasource to check
     * @return true if the DataSource is sandbox eligible, otherwise false
     */
    public static boolean isSandboxEligible(DataSource ds) {
        if (ds == null) {
            return false;
        }

        String ID = ds.getID();
        // Results are cached per ID for the life of the cache, including a false recorded after an
        // exception, so later calls for that ID never re-check.
        Boolean result = sandboxEligibleCache.get(ID);
        if (result == null) {
            // Defaults to false, so only a positive check marks the DataSource eligible.
            result = Boolean.FALSE;   // be safe: not sandbox eligible unless we can prove otherwise
            try {
                String dbName = ds.getConfig().getString("dbName");
                // A dbName decides alone: the reflective DBSandbox check is used, and the mock and
                // fromServer tests below are not reached.
                if (dbName != null) {
                    // invoked reflectively
                    Boolean sandboxingEnabled = (Boolean)
                            Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox",
                                    "isEnabled", new Object[]{dbName});
                    if (sandboxingEnabled) result = Boolean.TRUE;
                } else if (ds.isMock() || ds.getConfig().getBoolean("fromServer", false)) {
                    // mock DataSources and those marked fromServer
                    result = Boolean.TRUE;
                }
            } catch (Exception e) {
                log.warn("Caught exception when checking if DataSource " + ds.getName() + " is" +
                        "eligible for sandboxing", e);
            }
            sandboxEligibleCache.put(ID, result);
        }
        log.debug(ID + "isSandboxEligible?: " + result);

        return result;
    }

    protected DataTypeMap<String, Object> dsConfig;


    public DataSource() {
        // This runs during construction, so an override of isValidSubclass() is called before the
        // subclass's own field initializers and constructor body have run; overrides must not
        // depend on subclass state.
        checkIsValidSubclass();
    }

    // log any direct subclasses of DataSource that are not BasicDataSources
    private void checkIsValidSubclass() {
        Class<? extends DataSource> c = getClass();
        Class dsc = DataSource.class;
        Class bdsc = BasicDataSource.class;
        // Only exact DataSource and BasicDataSource instances skip the check; every other class,
        // including subclasses of BasicDataSource, is warned about unless isValidSubclass()
        // returns true.
        if (c != dsc && c != bdsc) {
            if (!isValidSubclass()) {
                log.warn(c + ": Direct subclassing of DataSource is not allowed. Subclass " +
                        "BasicDataSource instead. If you are sure you need to subclass DataSource " +
                        "directly, implement isValidSubclass() returning true.");
            }
        }
    }

    // DataSource subclasses that are intentionally subclassing DataSource directly must
    // override this to return true, to suppress the warning.
    protected boolean isValidSubclass() {
        return false;
    }

    /**
     * Can this DataSource query its own table? The base implementation logs a warning
     * and returns false.
     * @return true if the datasource queries its own table
     */
    public boolean canQueryTable() throws Exception {
        log.warn("canQueryTable() method called on unsupported DataSource type - returning false");
        return false;
    }

    /**
     * Sets the "componentSchema" flag in this DataSource's config.
     */
    public void setComponentSchema(boolean componentSchema) {
        dsConfig.put("componentSchema", componentSchema);
    }

    public boolean getComponentSchema() {
        Boolean ret = (Boolean) dsConfig.get("componentSchema");
        // A missing or false value both give false.
        if (ret != null && ret) {
            return true;
        }
        return false;
    }

    /**
     * Utility method for DataSources
     * @param sortByFields field names, each optionally prefixed with "-" for descending order
     * @return a list of fields where each field in the list is translated based on field.sortByField
     * information in the server
     */
    public List getSortByFields(List sortByFields) {
        // A null list gives an empty result, never null.
        List result = new ArrayList();
        if (sortByFields == null) {
            return result;
        }

        Iterator i = sortByFields.iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            boolean ascending = true;
            // A leading "-" marks descending order and is kept through the mapping. For example
            // "-name" whose field has sortByField "sortName" becomes "-sortName".
            if (fieldName.startsWith("-")) {
                fieldName = fieldName.substring(1);
                ascending = false;
            }

            DSField field = getField(fieldName);

            if (field != null) {
                String sortByField = field.getProperty("sortByField");
                // A blank sortByField is ignored. Unknown field names pass through unchanged.
                if (sortByField != null && !"".equals(sortByField.trim())) {
                    fieldName = sortByField;
                }
            }
            result.add((ascending ? "" : "-") + fieldName);
        }
        return result;
    }

    /** foreignKey and displayField details of a field, see getIncludedDisplayFieldProperties() */
    public static class DisplayFieldProperties {
        public String fieldName;
        public String displayFieldName;
        public String fkDataSourceName;
        public String fkFieldName;
        public String foreignDisplayFieldDataSourceName;
        public String foreignDisplayFieldName;
        public String batchUploadOperationId;
        public boolean batchUploadCaseSensitive = false;

    }

    /**
     * Given a specific fieldName on this DataSource, determine if the field specifies a foreignKey and
     * a displayField that is included from another DataSource.  If so, and both target the same
     * DataSource, return a properties object describing them.
     * <p/>
     * @param fieldName field to return properties from
     * @return a properties object for the specified field, if appropriate or null.
     */
    public DisplayFieldProperties getIncludedDisplayFieldProperties(String fieldName) {
        // Returns null unless the field exists, declares both foreignKey and displayField, and
        // that displayField names a field with includeFrom.
        DisplayFieldProperties props = new DisplayFieldProperties();
        props.fieldName = fieldName;
        DSField field = getField(fieldName);
        if (field == null) return null;
        String fk = field.getForeignKey();
        if (fk == null || field.get("displayField") == null) {
            return null;
        }

        DSField displayField = getField((String)field.get("displayField"));
        if (displayField == null) return null;

        String dfTarget = displayField.getIncludeFrom();
        if (dfTarget == null) return null;

        props.displayFieldName = displayField.getName();

        // "orders.id" splits into DataSource "orders" and field "id"; a bare "id" refers to this
        // DataSource. Elements after the second are ignored.
        String[] fkElements = fk.split("\\.");
        String[] dfElements = dfTarget.split("\\.");

        if (fkElements.length == 1) {
            props.fkDataSourceName = getName();
            props.fkFieldName = fkElements[0];
        } else {
            props.fkDataSourceName = fkElements[0];
            props.fkFieldName = fkElements[1];
        }
        if (dfElements.length == 1) {
            props.foreignDisplayFieldDataSourceName = getName();
            props.foreignDisplayFieldName = dfElements[0];
        } else {
            props.foreignDisplayFieldDataSourceName = dfElements[0];
            props.foreignDisplayFieldName = dfElements[1];
        }

        // Lookups by display value only work when the key and the display field come from the same
        // DataSource.
        if (!props.fkDataSourceName.equals(props.foreignDisplayFieldDataSourceName)) {
            log.info("Field " + fieldName + " on DataSource " + getName() + " declares a foreignKey "+
                "and a displayFIeld that target different dataSource. This is rarely correct." );
            return null;
        }

        props.batchUploadOperationId = (String)field.get("batchUploadOperationId");
        // Accepts a Boolean or a string; parseBoolean treats only "true", in any case, as true.
        if (field.get("batchUploadCaseSensitive") != null && Boolean.parseBoolean(field.get("batchUploadCaseSensitive").toString())) {
            props.batchUploadCaseSensitive = true;
        }

        return props;
    }

    /**
     * returns the record which has the specified displayValue associated with the fieldname.  Used in
     * transformImportValue().
     * <p/>
     * @param fieldName field
     * @param displayValue the display Value that will be used the lookup the associated foreignKey.
     * @return returnFields Map representing the related record, or null.
     */
    @Deprecated
    public Map getRelatedDisplayRecord(String fieldName, Object displayValue) throws Exception {
        return getRelatedDisplayRecord(fieldName, displayValue, null);
    }

    public Map getRelatedDisplayRecord(String fieldName, Object displayValue, DSRequest dsRequest) throws Exception {
        DisplayFieldProperties props = getIncludedDisplayFieldProperties(fieldName);
        if (props == null) return null;

        // The fetch runs against the foreignKey's DataSource, matching on the display field and
        // returning only the key field.
        DSRequest fetch = new DSRequest(props.fkDataSourceName, "fetch");
        fetch.inheritClientContext(dsRequest);

        // With exactCase the display value must match case as well.
        if (props.batchUploadCaseSensitive) {
            fetch.setTextMatchStyle("exactCase");
        }

        Map criteria = new HashMap();
        criteria.put(props.foreignDisplayFieldName, displayValue);
        fetch.setCriteria(criteria);
        fetch.setOperationId(props.batchUploadOperationId);
        fetch.setOutputs(DataTools.makeList(props.fkFieldName));
        return fetch.execute().getDataMap();
    }

    /**
     * Given a specific fieldName on this DataSource with a foreignKey and an included displayField,
     * look up the related record by its display value and return its foreignKey value, depending on
     * the field's importStrategy.
     * <p/>
     * @param fieldName field the value belongs to
     * @param rawValue displayValue of the field this is looking for.
     * @param defaultStrategy strategy used when the field's importStrategy is unset or "auto".
     * @return the foreignKey corresponding to the displayValue; rawValue (or null for "displayRequired")
     * if no related record is found; null if the lookup doesn't apply.
     */
    @Deprecated
    public Object transformImportValue(String fieldName, Object rawValue, String defaultStrategy) throws Exception {
        return transformImportValue(fieldName, rawValue, defaultStrategy, null);
    }

    public Object transformImportValue(String fieldName, Object rawValue, String defaultStrategy, DSRequest dsRequest) throws Exception {
        DisplayFieldProperties props = getIncludedDisplayFieldProperties(fieldName);
        Object transformed = null;
        if (props == null) {
            return transformed;
        }

        DSField field = getField(fieldName);
        String importStrategy = field == null ? null : (String) field.get("importStrategy");
        // An unset or "auto" importStrategy falls back to defaultStrategy. Any strategy other than
        // "display" or "displayRequired" yields null.
        if (importStrategy == null || "auto".equals(importStrategy)) {
            importStrategy = defaultStrategy;
        }

        if ("display".equals(importStrategy) || "displayRequired".equals(importStrategy)) {
            Map record = getRelatedDisplayRecord(fieldName, rawValue, dsRequest);
            if (record == null) {
                // No match: "display" keeps the raw value, and "displayRequired" yields null.
                transformed = "displayRequired".equals(importStrategy) ? null : rawValue;
            } else {
                // the foreignKey may be "dataSource.field" or just "field"
                String fk = field.getForeignKey();
                // field is non-null here because the props lookup above already required it.
                String[] fkElements = fk.split("\\.");
                String fkname = fkElements.length == 1 ? fkElements[0] : fkElements[1];
                transformed = record.get(fkname);
            }
        }

        return transformed;
    }

    /**
     * return true if this DataSource is serverOnly.
     * Checks the config property "serverOnly"
     * @return true if this datasource is server only
     */
    public boolean isServerOnly() {
        return dsConfig.getBoolean("serverOnly", false);
    }

    // true if "clientOnly" or "mockMode" is set, or this is a mock DataSource
    public boolean isClientOnly() {
        DataTypeMap<String, Object> config = dsConfig;
        Map<String, Object> annotatedConfig = getAnnotatedConfig();
        // prefer the annotated config when it is a DataTypeMap
        if (annotatedConfig instanceof DataTypeMap) {
            config = (DataTypeMap) annotatedConfig;
        }
        return config.getBoolean("clientOnly", false) || config.getBoolean("mockMode", false) || isMock();
    }

    // whether security is enforced client side; defaults to isClientOnly() unless
    // "enforceSecurityOnClient" is set in the config
    public boolean enforceSecurityOnClient() {
        DataTypeMap<String, Object> config = dsConfig;
        // An explicit enforceSecurityOnClient overrides the default; isClientOnly() is still
        // evaluated each call as the default argument.
        return config.getBoolean("enforceSecurityOnClient", isClientOnly());
    }

    public boolean isAuditDataSource() {
        // Presence of the key is enough, whatever its value.
        return dsConfig.containsKey("auditedDataSourceID");
    }

    /** internal */
    public boolean isMock() {
        // The base class is never a mock.
        return false;
    }

}
