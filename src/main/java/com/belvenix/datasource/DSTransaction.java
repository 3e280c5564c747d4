package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The requests of one client transaction (queue): each request and its response in order,
 * attributes shared by them (transaction objects such as connections, by key), the user they
 * run for, and whether the rest of the queue is to be skipped after a failure. At the end the
 * requests are committed, or rolled back when one failed.
 */
public class DSTransaction {

    private static Logger log = new Logger(DSTransaction.class.getName());

    protected List<DSRequest> requests = new ArrayList<DSRequest>();
    protected Map<DSRequest, DSResponse> responses = new LinkedHashMap<DSRequest, DSResponse>();
    protected Map<String, Object> attributes = new HashMap<String, Object>();
    protected boolean skipRemainingQueue = false;
    protected boolean processingStarted = false;
    protected boolean usingSpringTransaction = false;
    protected boolean otherRequestFailed = false;
    protected String userId;
    protected List<String> userRoles;
    protected Boolean authenticated;
    protected Set<String> snippetNames;

    /**
     * Applies the request modifiers of the request's operation binding before it runs: each
     * &lt;criteria fieldName=".." operator=".." value=".."/&gt; is added to the criteria (an
     * "and"; operator default "equals"), each &lt;values fieldName=".." value=".."/&gt; is set in
     * the values. A value may be a template ("$userId", "$criteria.id") evaluated with the
     * request's template context.
     */
    public static void applyDSRequestModifiers(DSRequest dsRequest) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        Map binding = ds == null ? null : ds.getOperationBinding(dsRequest);
        if (binding == null) return;
        List criteria = com.belvenix.util.DataTools.makeListIfSingle(binding.get("criteria"));
        List values = com.belvenix.util.DataTools.makeListIfSingle(binding.get("values"));
        if (criteria.isEmpty() && values.isEmpty()) return;
        Map context = com.belvenix.velocity.Velocity.getStandardContextMap(dsRequest);
        for (Object o : criteria) {
            if (!(o instanceof Map) || ((Map) o).get("fieldName") == null) continue;
            Map m = (Map) o;
            String operator = m.get("operator") == null ? "equals" : m.get("operator").toString();
            dsRequest.addToCriteria((String) m.get("fieldName"), operator, modifierValue(m.get("value"), context, dsRequest),
                                    null, null);
        }
        for (Object o : values) {
            if (!(o instanceof Map) || ((Map) o).get("fieldName") == null) continue;
            Map m = (Map) o;
            Object value = modifierValue(m.get("value"), context, dsRequest);
            for (Object set : dsRequest.getValueSets()) {
                if (set instanceof Map) ((Map) set).put(m.get("fieldName"), value);
            }
        }
    }

    private static Object modifierValue(Object value, Map context, DSRequest dsRequest) throws Exception {
        if (!(value instanceof String) || ((String) value).indexOf('$') < 0) return value;
        return com.belvenix.velocity.Velocity.evaluate((String) value, context, "requestModifier",
                                                      dsRequest.getDataSource(), false, true);
    }

    public void registerRequest(DSRequest request) {
        if (!requests.contains(request)) requests.add(request);
    }

    public void registerResponse(DSRequest request, DSResponse response) {
        registerRequest(request);
        responses.put(request, response);
    }

    public List<DSRequest> getRequests() {
        return requests;
    }

    public DSResponse getResponse(DSRequest request) {
        return responses.get(request);
    }

    /** The response of the last request of this operation type on the named DataSource. */
    public DSResponse findLastResponse(String dataSourceName, String operationType) {
        DSResponse found = null;
        for (Map.Entry<DSRequest, DSResponse> e : responses.entrySet()) {
            DSRequest req = e.getKey();
            if (dataSourceName.equals(req.getDataSourceName())
                    && (operationType == null || operationType.equals(req.getOperationType()))) {
                found = e.getValue();
            }
        }
        return found;
    }

    /** Marks the start of request processing, once per transaction. */
    public void initiateRequestProcessing() {
        processingStarted = true;
    }

    public boolean isProcessingStarted() {
        return processingStarted;
    }

    public void skipRemainingQueue() {
        skipRemainingQueue = true;
    }

    public boolean isSkipRemainingQueue() {
        return skipRemainingQueue;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object removeAttribute(String key) {
        return attributes.remove(key);
    }

    public boolean isUsingSpringTransaction() {
        return usingSpringTransaction;
    }

    public void setUsingSpringTransaction(boolean usingSpringTransaction) {
        this.usingSpringTransaction = usingSpringTransaction;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(List<String> userRoles) {
        this.userRoles = userRoles;
    }

    public Boolean getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }

    public Set<String> getSnippetNames() {
        return snippetNames;
    }

    public void addSnippetName(String name) {
        if (snippetNames == null) snippetNames = new LinkedHashSet<String>();
        snippetNames.add(name);
    }

    /** Fails the transaction for a request that is no DSRequest (an RPC, or one that could not be built). */
    public void registerFailure() {
        otherRequestFailed = true;
    }

    /**
     * True when a registered response has an error status (one of a request that could not run
     * included), or another request of the transaction failed.
     */
    public boolean hasFailures() throws Exception {
        if (otherRequestFailed) return true;
        for (Map.Entry<DSRequest, DSResponse> e : responses.entrySet()) {
            DSResponse response = e.getValue();
            if (response != null && response.statusIsError()) return true;
        }
        return false;
    }

    /**
     * Commits every request of the transaction, or rolls them all back if one failed; a
     * successful write that joined the transaction and is rolled back (its DataSource holds a
     * transaction object here) then answers a failure.
     */
    public void complete() throws Exception {
        boolean failed = hasFailures();
        for (DSRequest request : requests) {
            DataSource ds = request.getDataSource();
            DSResponse response = responses.get(request);
            if (failed && ds instanceof BasicDataSource && ((BasicDataSource) ds).joinsTransaction(request)
                    && attributes.get(ds.getTransactionObjectKey(true)) != null && response != null
                    && response.getStatus() == DSResponse.STATUS_SUCCESS && !DataSource.isFetch(request.getOperationType())) {
                response.setFailure("Transaction rolled back: another request of the transaction failed");
            }
        }
        for (DSRequest request : requests) {
            if (request.getDataSource() == null) continue;
            if (failed) {
                request.rollback(this);
            } else {
                request.commit(this);
            }
        }
        if (failed) log.info("Transaction rolled back: a request failed");
    }
}
