package com.belvenix.datasource;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.SubqueryResolver;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.util.DataTools;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A class that represents a "request" to a DataSource. */
public class DSRequest extends BaseRequest<DSRequest, DSResponse>
        implements Committable, Callable<DSResponse> {
    private static Logger log = new Logger(DSRequest.class.getName());

    private Map requestData;

    /** The criteria supplied by the client for this request.
     * @see #getClientSuppliedCriteria() */
    Object clientSuppliedCriteria;

    /** Whether the criteria has been normalized, and should be skipped in future attempts to do so */
    private boolean criteriaIsNormalized = false;

    /** Copy of the raw criteria used for processing, so that modifications made while processing
     * (security filtering, pre-aggregation criteria, subquery annotations) don't alter the raw
     * criteria. */
    private Object workingCriteria;

    private Map<String, SummaryFunctionType> summaryFunctions = null;

    DataSource ds;

    /** Message describing why the security checks failed. */
    protected String securityFailureMessage;

    /**
     * Consolidated outputs for this DSRequest; null if they were not set.
     */
    private List consolidatedOutputs;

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
     * The List of FileItems that are part of a multipart request.
     */
    List uploadedFiles;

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
}
