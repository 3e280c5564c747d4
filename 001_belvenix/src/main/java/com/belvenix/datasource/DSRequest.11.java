package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.util.DataTools;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Request against a DataSource. The code here builds the IncludeFromDefinitions that pull values
 * from related DataSources for outputs, criteria and sortBy. It also moves fieldQuery / valueQuery
 * nodes out of AdvancedCriteria into queryFields.
 */
public class DSRequest extends BaseRequest<DSRequest,DSResponse> implements Committable, Callable<DSResponse> {

    private static Logger log = new Logger(DSRequest.class.getName());

    DataSource ds;

    private List<String> expressionFields = new ArrayList<String>();
    private Map<String, Map> queryFields;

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

    /**
     * Output field names the request is limited to; null means no limit. Invalid dynamic entries
     * are removed from it while definitions are built.
     */
    private List consolidatedOutputs;

    /**
     * Set on the first call. Later calls return at once, even if they pass different criteria.
     */
    private boolean queryFieldsCollected = false;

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
}
