package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Evaluator;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base data source. Relation, streaming and transaction hooks here are no-ops or return
 * false/null, and includeFrom and valueOperation resolution copies properties from related data
 * sources into local fields.
 */
public class DataSource extends Base implements Committable, IType, IToJSON,
                                                FreeResourcesHandler, Serializable  {

    private static Logger log = new Logger(DataSource.class.getName());

    public static enum DSInheritanceMode {
        FULL, NONE;

        /**
         * Prints "full" or "none" rather than the constant name.
         */
        public String toString() {
            return name().toLowerCase();
        }
    }

    // unique name for this data source
    protected String dsName;

    protected DataTypeMap<String, Object> dsConfig;
    protected Map<String, IncludeFromInfo> includeFromFields;

    protected Map<String, String> filenameField = new HashMap<String, String>();
    protected Map<String, String> filesizeField = new HashMap<String, String>();
    protected Map<String, String> dateCreatedField = new HashMap<String, String>();

    /**
     * Map of all includeFrom definitions marked as ambiguous
     */
    private Map<String, String> ambiguousIncFrom;


    /**
     * <p>
     * 	Determine whether a field is "pure autoDerived".
     * </p>
     * <p>
     * 	A field is PureAutoDerived if: 
     * </p>
     * - the name of the field is not present in getLocalFieldNames()<br>
     * AND<br>
     * - {@link DataSource#isAutoDerived} returns true for the field
     * 
     * @param  field  the field
     * @return true if the field is "pure autoDerived", false otherwise
     *  @see DataSource#isAutoDerived    
     */
    public boolean isPureAutoDerived(DSField field) {
        List locals = getLocalFieldNames();
        String name = field.getName();
        // A field declared locally is never pure autoDerived, whatever isAutoDerived says.
        if (locals.contains(name)) return false;
        return isAutoDerived(field);
    }
    
    /**
     * Obtains the DataSource that is this DataSource's superclass.
     *
     * @return this DataSource's superclass, or null if this DataSource does not have a superclass.
     */
    protected DataSource getSuper() {
        return null;
    }

    protected DataSource getSuper(ValidationContext context) {
        return null;
    }
    
    /**
     * Used for project-provided custom datasources. Should return an instance of the autoDeriveDS.
     * 
     * @return the auto derive form custom datasource.
     */
    public DataSource getAutoDeriveDS() {
        return null;
    }

    /**
     * <p>
     * 	Determines whether the supplied field is a binary metadata field - that is, whether its name is
     * 	<code>nameField_filename</code>, <code>nameField_filesize</code>, or <code>nameField_date_created</code>
     *  and the DataSource defines the field <code>nameField</code>.
     * </p><p>
     *  This method is case-insensitive when comparing field names.  If the specified field is
     * 	<code>null</code> or the name field for which this field is a metadata field isn't present, then method will
     *  return <code>false</code>.
     * </p><p>
     *  This method does not check the type of the metadata fields.
     * </p>
     *
     * @param field field object to test
     * @return <code>true</code> if the field is a binary metadata field for an existing name field, or false
     *         otherwise.
     * @see DataSource#getFilenameField(DSField)
     * @see DataSource#getFilenameField(String)
     * @see DataSource#getFilesizeField(DSField)
     * @see DataSource#getFilesizeField(String)
     * @see DataSource#getDateCreatedField(DSField)
     * @see DataSource#getDateCreatedField(String)
     */
    public boolean isBinaryMetadata(DSField field) {
        if (field == null) return false;
        String name = field.getName();
        if (name == null) return false;
        String lowerName = name.toLowerCase();
        List fields = _getFieldNames();
        // Example: "Photo_FILENAME" matches suffix "_filename" case-insensitively, and its base
        // "Photo", cut from the original-case name, is then matched against "photo".
        String[] sfx = {"_filename", "_filesize", "_date_created"};
        for (int i = 0; i < sfx.length; i++) {
            if (lowerName.endsWith(sfx[i])) {
                String baseName = name.substring(0, name.length() - sfx[i].length());
                for (int j = 0; j < fields.size(); j++) {
                    if (baseName.equalsIgnoreCase((String) fields.get(j))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether a field is "expensive" to compute.
     * 
     * @param field the field
     * @return true if the field is "expensive"
     */
    public boolean isExpensive(DSField field) {
        
        if (field == null) return false;

        Object explicitVal = field.get("expensive");
        if (explicitVal != null) {
            return DataTools.asBoolean(explicitVal);
        }

        // The order matters: an explicit flag, then response encoding, then long text, outputWhen
        // and detail. The first match decides.
        if (field.shouldEncodeInResponse()) return true;

        String type = field.getType();
        if ((type != null) && (type.equals("text"))) {
            Long length = field.getLength();
            if (length != null) {
                // The threshold defaults to 255. A text field of length 256 is expensive, while
                // 255 is not. A text field with no length is never expensive by this rule.
                long threshold = (long) Config.getGlobal().getInt("sql.expensiveFieldLengthThreshold", 255);
                if (length > threshold) return true;
            }
        }
        
        if (field.get("outputWhen") != null) return true;

        // detail fields count as expensive
        if (field.getBoolean("detail")) return true;
        
        return false;
    }

    /**
     * Test whether a field is "expensive" in the context of a particular DSRequest object. Fields with an explicit
     * <code>expensive</code> property report that value, and fields which are not includeFrom fields are delegated
     * to {@link #isExpensive(DSField)} regardless of the DSRequest. An includeFrom field is not expensive if another
     * field in the request's outputs is included via the same include path and includeVia.
     * 
     * @param field the field
     * @param request the DSRequest which is processing the field
     * @return true if the field is "expensive". Always returns true for includeFrom fields when request is null.
     */
    public boolean isExpensive(DSField field, DSRequest request) {
        if (field == null) return false; // null field cannot be expensive

        Object explicitVal = field.get("expensive");
        if (explicitVal != null) {
            return DataTools.asBoolean(explicitVal);
        }

        // The explicit expensive flag is checked before delegating, so it wins for both kinds of
        // field.
        if (field.getIncludeFrom() == null)
            return isExpensive(field); // is not includeFrom, delegate to isExpensive(DSField)

        if (field.shouldEncodeInResponse())
            return true;

        // without a request or known includeFrom fields, treat the field as expensive
        if (request == null || includeFromFields == null) return true;

        IncludeFromInfo thisInfo = includeFromFields.get(field.getName());
        if (thisInfo == null)
            return true;

        String thisPath = thisInfo.getIncludePath();
        String thisVia = thisInfo.getIncludeVia();

        List reqOutputs = request.getOutputs();
        if (reqOutputs == null || reqOutputs.isEmpty())
            return true;
        // An includeFrom field is cheap when any other requested output shares its include path
        // and includeVia, since one join then serves both. Example: outputs "custName" and
        // "custCity" both via "customer" make each other cheap.
        for (Iterator i = reqOutputs.iterator(); i.hasNext();) {
            String outputName = (String) i.next();
            if (outputName.equals(field.getName()))
                continue;
            IncludeFromInfo siblingInfo = includeFromFields.get(outputName);
            if (siblingInfo == null)
                continue;
            // another output is included via the same path and includeVia, so this one is not expensive
            if (DataTools.equals(thisPath, siblingInfo.getIncludePath())
                    && DataTools.equals(thisVia, siblingInfo.getIncludeVia()))
                return false;
        }
        return true;
    }

    /**
     * If a field is a binary field with associated filename storage, this gets the name of the associated
     * filename storage field.
     *
     * 
     * @param baseField the field for which you are interested in obtaining the filename field
     * @return the associated filename field, or null if baseField is null.
     */
    public String getFilenameField(DSField baseField) {
        if(baseField == null) return null;
        return getFilenameField(baseField.getName());
    }

    /**
     * If named field is a binary field with associated filename storage, this gets the name of the associated
     * filename storage field.
     *
     * 
     * @param baseFieldName the name of a field for which you are interested in obtaining the filename field
     * @return the associated filename field, or the hypothetical field name if none exists.
     */
    public String getFilenameField(String baseFieldName) {
        // The first answer for a base name is cached, including a hypothetical name, and is
        // returned from then on without looking at the fields again.
        if(filenameField.containsKey(baseFieldName)) return filenameField.get(baseFieldName);
        filenameField.put(baseFieldName, getMetadataField(baseFieldName, "_filename"));
        return filenameField.get(baseFieldName);
    }

    /**
     * If a field is a binary field with associated filesize storage, this gets the name of the associated
     * filesize storage field.
     *
     * 
     * @param baseField the field for which you are interested in obtaining the filesize field
     * @return the associated filesize field, or null if baseField is null.
     */
    public String getFilesizeField(DSField baseField) {
        if(baseField == null) return null;
        return getFilesizeField(baseField.getName());
    }

    /**
     * If named field is a binary field with associated filesize storage, this gets the name of the associated
     * filesize storage field.
     *
     * 
     * @param baseFieldName the name of a field for which you are interested in obtaining the filesize field
     * @return the associated filesize field, or the hypothetical field name if none exists.
     */
    public String getFilesizeField(String baseFieldName) {
        if(filesizeField.containsKey(baseFieldName)) return filesizeField.get(baseFieldName);
        filesizeField.put(baseFieldName, getMetadataField(baseFieldName, "_filesize"));
        return filesizeField.get(baseFieldName);
    }

    /**
     * If a field is a binary field with associated date created storage, this gets the name of the associated
     * date storage field.
     *
     * 
     * @param baseField the field for which you are interested in obtaining the date created field
     * @return the associated date created field, or null if baseField is null.
     */
    public String getDateCreatedField(DSField baseField) {
        if(baseField == null) return null;
        return getDateCreatedField(baseField.getName());
    }

    /**
     * If named field is a binary field with associated date created storage, this gets the name of the associated
     * date created storage field.
     *
     * 
     * @param baseFieldName the name of a field for which you are interested in obtaining the date created field
     * @return the associated date created field, or the hypothetical field name if none exists.
     */
    public String getDateCreatedField(String baseFieldName) {
        if(dateCreatedField.containsKey(baseFieldName)) return dateCreatedField.get(baseFieldName);
        dateCreatedField.put(baseFieldName, getMetadataField(baseFieldName, "_date_created"));
        return dateCreatedField.get(baseFieldName);
    }

    /**
     * Returns the metadata field associated with <i>baseFieldName</i> in this datasource.
     *
     * @param baseFieldName the base field we want to get a metadata field for.
     * @param suffix the binary metadata field name suffix (ie "_filename")
     * @return the metadata field name, or the hypothetical field name if no metadata field is present.
     */
    protected String getMetadataField(String baseFieldName, String suffix) {
        // The actual field name is returned in its stored case. Example: base "photo" with a field
        // "Photo_Filename" returns "Photo_Filename". With no match, "photo_filename" itself is
        // returned.
        String fld = baseFieldName + suffix;
        List fields = _getFieldNames();
        for (int i = 0; i < fields.size(); i++) {
            if (fld.equalsIgnoreCase((String) fields.get(i))) return (String) fields.get(i);
        }
        return fld;
    }

    /**
     * Delegates to {@link com.belvenix.criteria.Evaluator#parseAdvancedCriteria(Map)}.
     *
     * @param rawCriteria  the raw criteria
     * @return the advanced criteria
     */
    public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
        return Evaluator.parseAdvancedCriteria(rawCriteria);
    }

    public boolean handlesRelations() {
        return false;
    }

    public boolean embedsRelatedObjects() {
        return false;
    }
    
    public boolean handlesNto1Relations() {
        return false;
    }

    protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList,
                                         ValidationContext vc) throws Exception {
        // Reads only the relation's field name from the object and returns its value.
        return (Object) DataTools.getProperties(obj, DataTools.buildList(new String[]{relationFieldInfo.getFieldName()})).get(relationFieldInfo.getFieldName());
    }

    protected void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception {
        // Sets only the relation's field on the object, passing this data source along with the
        // value.
        DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), value), obj, this);
    }

    /**
     * Records a mis-defined "includeFrom" field as ambiguous, to be reported later.
     * 
     * @param newField the new field
     * @param existingField the existing field
     * @param incFromKey the include-from key
     */
    protected void markIncFromAsAmbiguous(String newField, String existingField, String incFromKey) {
        // Created lazily. Insertion order is kept so warnings come out in the order they were
        // found, and only the first existing field recorded for a name is kept.
        if (ambiguousIncFrom == null)
            ambiguousIncFrom = new LinkedHashMap<String, String>();
        // keep only the first mapping recorded for a field
        if (!ambiguousIncFrom.containsKey(newField)) {
            ambiguousIncFrom.put(newField, existingField);
        }
    }

    /**
     * Logs a warning about each mis-defined "includeFrom" field.
     */
    protected void reportAmbiguousIncFrom() {
        if (ambiguousIncFrom != null)
            for (Map.Entry<String, String> report : ambiguousIncFrom.entrySet()) {
                String reportedField, existingField;
                reportedField = report.getKey();
                existingField = report.getValue();
                log.warn("Field definition '" + reportedField + "' of the '" + getName() + "' DataSource includes the same field from the same related DataSource as does the '"
                        + existingField
                        + "' field. This is not allowed, for more details see the 'Ambiguous includeFrom definitions and logging' "+
                        "section of includeVia docs in Smartclient reference.");
            }
    }
    
    /**
     * Checks if the passed in <code>def</code> is ambiguous, and logs a warning if the definition is dynamic.
     * 
     * @param def the definition
     * @return <code>true</code> if the passed in include-from definition is ambiguous, otherwise <code>false</code>
     */
    protected boolean isIncFromAmbiguous(IncludeFromDefinition def) {
        if (includeFromFields != null && def != null) {
            String incFromKey = buildIncFromKey(def);
            for (Map.Entry<String, IncludeFromInfo> report : includeFromFields.entrySet()) {
                // Ambiguous means another field already holds the same key. The same field
                // matching its own key is not ambiguous. Only dynamic definitions are logged here;
                // the rest are reported through reportAmbiguousIncFrom.
                if (incFromKey.equals(report.getValue().getKey())
                        && !def.getThisFieldName().equals(report.getValue().getThisFieldName())) {
                    if (def.isDynamic()){
                        log.warn("Dynamic field '" + def.getThisFieldName()
                                + "' includes the same field from the same related DataSource as does the '"
                                + report.getValue().getThisFieldName()
                                + "' field. This is not allowed, for more details see the 'Ambiguous includeFrom definitions and logging' "+
                                "section of includeVia docs in Smartclient reference.");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param def the IncludeFrom definition for which key will be built
     * @return key for the associated includeFrom definition
     */
    static String buildIncFromKey(IncludeFromDefinition def) {
       return buildIncFromKey(def.getThisDataSource().getBaseName(), def.getIncludePath()+"."+def.getIncludedFieldName(),
                              def.getIncludeVia(), (def.getThisField() != null ? def.getThisField().getString("includeSummaryFunction") : null),
                              (def.getThisField() != null ? def.getThisField().getString("valueOperation") : null), 
                              def.isCriteria(), def.isSortBy());
    }
    
    /**
     * @param ds name of the DataSource
     * @param includeFrom the includeFrom definition
     * @param includeVia the includeVia definition
     * @param function the summary function
     * @param valueOperation the valueOperation definition
     * @param isCriteria whether the definition is used for criteria
     * @param isSortBy whether the definition is used for sorting
     * @return key for the associated includeFrom definition
     */
    static String buildIncFromKey(String ds, String includeFrom, String includeVia, String function,
                                  String valueOperation, boolean isCriteria, boolean isSortBy) {
       // Null parts are appended as the text "null", so a missing includeVia and an includeVia
       // that literally reads "null" give the same key.
       return new StringBuffer().append(ds).append("___").append(includeFrom).append("___")
                                .append(includeVia).append("___").append(function).append("___")
                                .append(valueOperation).append("___").append(isCriteria)
                                .append("___").append(isSortBy).toString();
    }

    /**
     * Inspects the given field for an <code>includeFrom</code> or <code>valueOperation</code> definition. If found,
     * this method parses it, looks up each DataSource of the include path, discovers the relation between them,
     * locates the included field and copies its properties into the given field where they are not already set.
     * <p/>
     * If any of these steps fail, then this will log a warning and return null.
     * <p/>
     * Each dependency is looked up with <code>DataSourceManager.get(DataSourceName, DSRequest)</code> unless it is
     * already being initialized or cached on the request.
     * 
     * @param field a DSField object
     * @param dsRequest context under which the request is being processed.  May be passed
     * as null if one is not currently available, in which case this method will construct a dummy DSRequest.
     * @return the includeFrom information, or null if the field has no valid definition
     * @throws Exception if an error occurs
     */
    protected IncludeFromInfo getIncludeFromInfo(DSField field, DSRequest dsRequest) throws Exception {
        // Data sources still being initialized are checked first, then the request's cached
        // instances, and only then DataSourceManager.
        HashMap<String, DataSource> inInitState = getInInitState();
        boolean createdDummyDSRequest = false;
        try {
            // Fallback for callers where dsRequest is not available
            if (dsRequest == null) {
                dsRequest = new DSRequest();
                createdDummyDSRequest = true;
                log.debug("Created dummy DSRequest for includeFrom processing (fallback path)");
            }

            // A field already resolved on this data source returns its stored info before any
            // parsing or lookup.
            if (includeFromFields != null && includeFromFields.get(field.getName()) != null) {
            return includeFromFields.get(field.getName());
            }
            String includePath = null;
            String includedFieldName = null;
            String operationId = null;
            String text = (String) field.get("includeFrom");
            if (text != null) {
                // For "a.b.c", includePath is "a.b" and includedFieldName is "c". A value with no
                // period, such as "c", is rejected.
                String[] parsed = text.split("\\.");
                if (parsed.length < 2) {
                    log.warn("Field "+field.getName()+" has invalid IncludeFromDefinition definition: '"+text+"'.  Should be of the form 'dataSourceName.fieldName'. You can also define "+
                    "multiple data sources to request certain  path to connect indirectly related data sources: 'dataSourceName1.dataSourceName2.fieldName'.");
                    return null;
                }
                includePath = text.substring(0,text.lastIndexOf("."));
                includedFieldName = text.substring(text.lastIndexOf(".")+1);
            } else {
                text = (String) field.get("valueOperation");
                if (text != null) {
                    // "ds.op.fld" gives path "ds", operationId "op" and field "fld". "op.fld"
                    // targets this data source's own base name. One part, or four or more, is
                    // rejected.
                    String[] parsed = text.split("\\.");
                    if (parsed.length < 2 || parsed.length > 3) { 
                        log.warn("Field '"+field.getName()+ "' has invalid valueOperation: '" +text+
                                  "'. Should be of the form 'dataSourceName.operationId.fieldName' or 'operationId.fieldName' if"+
                                  " valueOperation targets same dataSource.");
                        return null;
                    }
                    includedFieldName = parsed[parsed.length - 1];
                    operationId = parsed[parsed.length - 2];
                    includePath = parsed.length == 2 ? getBaseName() : parsed[0];
                }   
            }
            
            // guard against infinite recursion
            if (dsRequest.getAttribute("_includeFromsAlreadySeen") == null) {
                dsRequest.setAttribute("_includeFromsAlreadySeen", new HashMap<String, IncludeFromInfo>());
            }
            @SuppressWarnings("unchecked")
            Map<String, IncludeFromInfo> includeFromsAlreadySeen = (Map<String, IncludeFromInfo>) dsRequest
                .getAttribute("_includeFromsAlreadySeen");
            // The key is built from whichever text was parsed (includeFrom or valueOperation),
            // with the criteria and sortBy flags always false here. Example: base name "order"
            // with includeFrom "customer.name" and nothing else set gives
            // "order___customer.name___null___null___null___false___false".
            String incFromKey = buildIncFromKey(getBaseName(), text, field.getString("includeVia"),
                                                field.getString("includeSummaryFunction"),
                                                field.getString("valueOperation"), false, false);
            // A key already seen for this same field, or an entry whose stored key differs or is
            // null, is returned as is. When a different field produced the same key, it is
            // recorded as ambiguous and processing continues, so the entry is replaced below.
            if (includeFromsAlreadySeen.containsKey(incFromKey)) {
                IncludeFromInfo cached = includeFromsAlreadySeen.get(incFromKey);
                if (cached == null || !incFromKey.equals(cached.getKey())
                    || DataTools.equals(cached.getThisFieldName(), field.getName())) {
                    return cached;
                }
                // if the same includeFrom info is generated by a different field we have to 
                // report the ambiguous definition
                markIncFromAsAmbiguous(field.getName(), cached.getThisFieldName(), incFromKey);
            }

            //the "path"-format is a period delimited list of datasources.  We locate the DataSource object for each successive datasource.
            if (includePath != null) {
                IncludeFromInfo includeFromInfo = new IncludeFromInfo();
                String[] parsed = includePath.split("\\.");
                DataSource[] dataSources = new DataSource[parsed.length];
                String[] dataSourceNames = new String[parsed.length];
                for (int i=0;i<parsed.length;i++) {
                    String dsName = parsed[i];
                    DataSource ds = inInitState.get(dsName);
                    if (ds == null && dsRequest != null) {
                        ds = dsRequest.getCachedDataSourceInstance(dsName);
                    }
                    if (ds == null) ds = DataSourceManager.get(dsName, dsRequest);
                    if (ds == null) {
                        log.warn("includeFrom field named '" + field.getName() +
                                "' refers to a related DataSource ('" + dsName + "') that does not exist. Ignoring this field.");
                        return null;
                    }
                    dataSources[i] = ds;
                    dataSourceNames[i] = dsName;
                }
                includeFromInfo.setThisDataSourceName(getBaseName());
                includeFromInfo.setThisFieldName(field.getName());
                includeFromInfo.setIncludedFieldName(includedFieldName);
                includeFromInfo.setIncludePath(includePath);
                includeFromInfo.setDataSourceNames(dataSourceNames);
                includeFromInfo.setValueOperationId(operationId);
                // some sources may have multiple relations between same DataSources, so in this case we should pick 
                // the one preferred by developers by specifying includeVia
                String includeVia = (String)field.getProperty("includeVia");
                Relation relationObject = getRelation(dataSources, includeVia, dsRequest);
                if (relationObject != null && relationObject.isValid()) {
                    includeFromInfo.setRelation(RelationInfo.create(relationObject));
                    if (includeVia != null && !"".equals(includeVia.trim()))
                        includeFromInfo.setIncludeVia(includeVia);
                    // The included field always comes from the last data source in the path. The
                    // earlier entries only serve relation discovery.
                    DataSource includeFromDS = dataSources[dataSources.length - 1];
                    DSField includedField = includeFromDS.getField(includedFieldName);                    
                    if (includedField == null) {
                        // field is not present in the target DS, check the additionalOutputs 
                        DSField addOutFld = dsRequest.getAdditionalOutputsField(includedFieldName);
                        if (addOutFld != null) {
                            includedField = addOutFld;
                        }
                        
                        if (includedField == null) {
                            log.warn("includeFrom field named '" + field.getName() + "' refers to a '" + includedFieldName
                                     + "' field that does not exist in '" + includeFromDS.getName()
                                     + "' data source. Ignoring this field.");
                            return null;
                        }
                    }
                    // guard against infinite recursion (for instance, if includeFrom: "age" refers to an age field that has includeFrom: "age")
                    if (getName().equals(includeFromDS.getName()) && includedField.equals(field)) {
                        log.warn("includeFrom field named '" + field.getName() + "' of datasource '" + getName() + "' refers to itself. Ignoring this field.");
                        return null;
                    }
                    // Registered before recursing into the target field, so a chain of includes
                    // that leads back to this field with the same key stops at the already-seen
                    // check above and does not recurse again.
                    includeFromsAlreadySeen.put(incFromKey, includeFromInfo);
                    includeFromInfo.setTargetIncludeFrom(includeFromDS.getIncludeFromInfo(includedField, dsRequest));
                    includeFromInfo.setTargetInspected(true);
    
                    // apply changes both to the dsField and to its config declaration
                    DataTypeMap configField = null;
                    DataTypeMap configFieldsList = dsConfig.getMap("fields");
                    if (configFieldsList != null) {
                        configField = configFieldsList.getMap(field.getName());
                    }
                    // Unless canEdit is already true, an included field is forced read-only, both
                    // on the field and on its config declaration.
                    if (!field.getBoolean("canEdit")) {
                        field.put("canEdit", Boolean.FALSE);
                        if (configField != null) {
                            configField.put("canEdit", Boolean.FALSE);
                        }
                    }
                    // preset includeFrom in the original declaration
                    if (configField != null && !configField.containsKey("includeFrom")) {
                        String includeFrom = (String) field.get("includeFrom");
                        if(includeFrom != null && !includeFrom.isEmpty()) {
                            configField.put("includeFrom", includeFrom);
                        }
                    }
                    // declare foreign key
                    if (configField != null && !configField.containsKey("foreignKey")) {
                        String fk = field.getForeignKey();
                        if(fk != null && !fk.isEmpty()) {
                            configField.put("foreignKey", fk);
                        }
                    }
    
                    Iterator copyableProps = includedField.keySet().iterator();
                    while (copyableProps.hasNext()) {
                        Object propertyName = copyableProps.next();
                        // Keys, relation settings, validation and requirement rules, computed
                        // values and includeVia stay with the included field and are never copied.
                        // displayField is also skipped when a summary function is set.
                        if (propertyName == null || "primaryKey".equals(propertyName) || "foreignKey".equals(propertyName) ||
                                      "joinType".equals(propertyName) || "required".equals(propertyName) ||
                                      "conditionallyRequired".equals(propertyName) || "validators".equals(propertyName) || 
                                      "__cachedType".equals(propertyName) || propertyName.toString().startsWith("editRequires") ||
                                      propertyName.toString().startsWith("updateRequires") ||
                                      propertyName.toString().startsWith("initRequires") || 
                                      "template".equals(propertyName) || "formula".equals(propertyName) || 
                                      "valueOperation".equals(propertyName) || "includeVia".equals(propertyName) || 
                                      (field.getProperty("includeSummaryFunction") != null && "displayField".equals(propertyName))) {
                            continue;
                        }
                        if ("type".equals(propertyName)) {
                            // always override the type, unless the original simply used default type.
                            boolean overwrite = (field.getType() == null || field.typeIsDefaulted());
    
                            // For a multiple-valued field whose type is not built in, the type is
                            // still replaced when it names the foreign key's data source. Example:
                            // foreignKey "item.id" with type "item", or a single-part key with
                            // type equal to this data source's ID.
                            if (!overwrite && field.isMultiple() && getBuiltinType(field.getType()) == null) {
                                String fk = field.getForeignKey();
                                if (fk != null && fk.trim().length() != 0) {
                                    String[] fkElements = fk.split("\\.");
                                    if (fkElements.length == 1) { 
                                        overwrite = getID().equals(field.getType());
                                    } else if(fkElements.length == 2) {
                                        overwrite = fkElements[0].equals(field.getType());
                                    }
                                }
                            }
    
                            if (overwrite) {
                                // An included sequence becomes a plain integer, since the value is
                                // only read here, not generated.
                                if ("sequence".equalsIgnoreCase(includedField.getString(propertyName))) {
                                    // an included sequence becomes a plain integer
                                    field.put("type", "integer");
                                } else {
                                    // give the field a data-type identical to the related fields data type
                                    field.put("type", includedField.get("type"));
                                }
                                if (configField != null) configField.put("type", field.get("type"));
                            }
                        } else if (!field.containsKey(propertyName)) {
                            field.put(propertyName, includedField.get(propertyName));
                            if (configField != null) configField.put(propertyName, includedField.get(propertyName));
                        }
                    }
    
                    // a DataSource is allowed to claim that it will explicitly embed related objects
                    if (handlesRelations() && embedsRelatedObjects()) {
                        RelationInfo r = includeFromInfo.getRelation();
                        String propertyName = null;
                        while (r != null) {
                            if (propertyName == null) {
                                propertyName = (String) r.getFromFields().get(0);
                            } else {
                                propertyName = propertyName + "/" + (String) r.getFromFields().get(0);
                            }
                            r = r.getNextRelation();
                        }
                        // at the very end, append the path of the related property
                        if (includeFromInfo.getTargetIncludeFrom() != null) {
                            propertyName = propertyName + "/" + includedField.getValueXPath();
                        } else {
                            propertyName = propertyName + "/" + includedFieldName;
                        }
                        field.setValueXPath(propertyName);
                        if (configField != null) configField.put("valueXPath", propertyName);
                    }
                    
                    // Only a fully prepared info gets its key, which the ambiguity check in
                    // isIncFromAmbiguous compares against.
                    includeFromInfo.setPrepared(true);
                    includeFromInfo.setKey(incFromKey);
                    return includeFromInfo;
                } else {
                    log.warn("includeFrom field named '" + field.getName() +
                            "' refers to a related DataSource ('" + dataSourceNames[dataSourceNames.length-1] +
                            "'). Failed to discover relation between data sources. Ignoring this field.");
                    return null;
                }
            }

            //no valid 'includeFrom' configuration
            return null;
        } finally {
            // Clean up dummy DSRequest if we created one
            if (createdDummyDSRequest) {
                // The dummy request is marked as started before its resources are freed.
                dsRequest.setRequestStarted(true);
                dsRequest.freeAllResources();
                log.debug("Freed dummy DSRequest created for includeFrom processing");
            }
        }
    }

    /**
     * Does this DataSource implementation support the given custom summary function in a SummaryFunction definition?
     * 
     * @param functionName a custom summary function name
     * @return true if the function is supported
     */
    public boolean supportsSummaryFunction(String functionName) {
        return false;
    }


    /**
     * Return the javaClass used by the named field, taken from the field's "javaClass" property.
     *
     * @param propertyName the field's name
     * @param field the dsField object.
     * @param value Object to inspect. (note, can pass null for parameter)
     * @return the property's javaClass.  Can return null, if the java class is not specified.
     * @throws Exception if an exception occurs
     */
    public Class getPropertyJavaClass(String propertyName, DSField field, Object value) throws Exception {
        if (field == null) return null;
        String typeName = (String) field.getProperty("javaClass");
        
        if (typeName != null) return Reflection.classForName(typeName);

        return null;
    }

    /**
     * Returns the Java type for the given field, or <code>null</code> if no type is defined.
     *
     * @param fieldName  the field name
     * @return the Class, or null if no type is defined.
     */
    public Class getFieldJavaType(String fieldName) {
        return getFieldJavaType(getField(fieldName));
    }

    /**
     * Returns the Java type for the given field, or <code>null</code> if no type is defined.
     *
     * @param field  the field
     * @return the Class, or null if no type is defined.
     */
    public Class getFieldJavaType(DSField field) {
        return null;
    }

    private Map<DSField, Class> convertedProps = new HashMap<DSField, Class>();

    /**
     * Empties the per-field class cache so the next lookup calls getPropertyJavaClass again.
     */
    public void _clearConvertedProperties() {
        convertedProps.clear();
    }

    /**
     * The cache is keyed by field only, so the name and value of later calls are ignored once a
     * field is cached. A null class is cached too, and the lookup is not repeated.
     */
    public Class _getPropertyJavaClass(String name, DSField field, Object value) throws Exception {
        if (convertedProps.containsKey(field)) {
            return convertedProps.get(field);
        }
        Class c = getPropertyJavaClass(name, field, value);

        convertedProps.put(field, c);
        return c;
    }

    // --------------------------------------------------------
    // Streaming DataSources
    // --------------------------------------------------------

    public boolean hasNextRecord(DSResponse response) throws StreamingResponseException {
        // The streaming methods in this class always throw, so a data source type has to override
        // them to stream.
        throw new StreamingResponseException("Streaming is not supported by this DataSource type");
    }

    public Map streamNextRecord(DSResponse response) throws StreamingResponseException {
        throw new StreamingResponseException("Streaming is not supported by this DataSource type");
    }

    public Object streamNextRecordAsObject(DSResponse response)  throws StreamingResponseException {
        throw new StreamingResponseException("Streaming is not supported by this DataSource type");
    }

    /**
     * Returns the progressiveLoadingThreshold configuration property, or 200000 if it is not set.
     * @return the progressive loading threshold
     */
    public int getProgressiveLoadingThreshold() {
        // Integers are returned directly. Any other value is parsed from its string form, and
        // Integer.parseInt throws NumberFormatException on non-numeric text.
        Object fromConfig = dsConfig.get("progressiveLoadingThreshold");
        if (fromConfig == null) {
            return 200000;
        } else if (fromConfig instanceof Integer) {
            return (Integer) fromConfig;
        } else {
            // parse a string value
            return Integer.parseInt(fromConfig.toString());
        }
    }

    /**
     * Defaults to 1 when not configured. A string value is parsed the same way as the progressive
     * loading threshold.
     */
    public int getLookAhead() {
        Object fromConfig = dsConfig.get("lookAhead");
        if (fromConfig == null) {
            return 1;
        } else if (fromConfig instanceof Integer) {
            return (Integer) fromConfig;
        } else {
            // parse a string value
            return Integer.parseInt(fromConfig.toString());
        }
    }

    /**
     * Defaults to 20 when not configured. A string value is parsed the same way as the progressive
     * loading threshold.
     */
    public int getEndGap() {
        Object fromConfig = dsConfig.get("endGap");
        if (fromConfig == null) {
            return 20;
        } else if (fromConfig instanceof Integer) {
            return (Integer) fromConfig;
        } else {
            // parse a string value
            return Integer.parseInt(fromConfig.toString());
        }
    }
    /**
     * The inheritance mode used by this DataSource.
     *
     * @return the inheritance mode used by this DataSource; FULL by default.
     */
    public DSInheritanceMode getInheritanceMode() {
        // The inheritance mode returned is always FULL.
        return DSInheritanceMode.FULL;
    }

    // --------------------------------------------------------
    // Utility / housekeeping methods
    // --------------------------------------------------------

    /**
     * Does nothing; you should overwrite this if you can participate in a transaction.
     *
     * @param dsTransaction information about the transaction
     * @throws Exception on error
     * @see DSTransaction
     */
    @Override
    public void commit(DSTransaction dsTransaction) throws Exception {
    }

    /**
     * Does nothing; you should overwrite this if you can participate in a transaction.
     *
     * @param dsTransaction information about the transaction
     * @throws Exception on error 
     * @see DSTransaction
     */
    @Override
    public void rollback(DSTransaction dsTransaction) throws Exception {
    }


}
