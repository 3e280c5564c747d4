package com.belvenix.datasource;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the client's DataSource action DSRequest to the server.
 */
public class DSRequest extends BaseRequest<DSRequest,DSResponse> implements Committable, Callable<DSResponse> {

    private static Logger log = new Logger(DSRequest.class.getName());

    /**
     * includeFrom definitions for this request, checked by checkRelatedSecurity and trimmed by
     * removeField.
     */
    private List includeFrom = new ArrayList<>();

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

    protected String securityFailureMessage;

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
     * Names of fields removed from a fetch, each listed once.
     */
    private List droppedFields;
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
}
