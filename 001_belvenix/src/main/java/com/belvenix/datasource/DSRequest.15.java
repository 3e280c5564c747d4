package com.belvenix.datasource;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.util.DataTools;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * This class is a container for all relevant information for a dataSource request.
 */
public class DSRequest extends BaseRequest<DSRequest, DSResponse>
    implements Committable, Callable<DSResponse> {

    private static Logger log = new Logger(DSRequest.class.getName());
    private Object originalCriteria;

    private Map<Object, Map<String, Object>> mergeData;
    private boolean mergeDataApplied = false;

    private FullTextSearchHandler ftsHandler;

    DataSource ds;

    private static String responseDataRegex;
    private static Pattern responseDataPattern;

    private static String responsesRegex;
    private static Pattern responsesPattern;

    private static Logger relatedRecordLog;

    private List consolidatedOutputs;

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
