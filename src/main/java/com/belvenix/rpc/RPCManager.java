package com.belvenix.rpc;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.servlet.IDACall;
import com.belvenix.servlet.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * One RPC transaction from the client: the servlet request it came in, its DSTransaction, the
 * tenant it runs for, attributes shared by its requests and the template context (values such
 * as transactionDate that every request of the transaction sees alike).
 */
public class RPCManager {

    protected RequestContext context;
    protected DSTransaction dsTransaction;
    protected String tenantId;
    /**
     * A Boolean so that null can mean "not set", apart from true and false.
     */
    protected Boolean shouldTrackTimings;
    /**
     * Fixed at construction, so transactionDate is the same for every request of the transaction.
     */
    protected final long constructedTimestamp = System.currentTimeMillis();
    protected Map<String, Object> attributes = new HashMap<String, Object>();
    protected Map<String, Object> templateContext = new HashMap<String, Object>();

    public RPCManager() {
        this((RequestContext) null);
    }

    public RPCManager(RequestContext context) {
        this.context = context;
        // Each manager starts its own DSTransaction, so BaseRequest.setRPCManager always finds one
        // to join.
        this.dsTransaction = new DSTransaction();
        templateContext.put("transactionDate", new java.util.Date(constructedTimestamp));
    }

    public RPCManager(HttpServletRequest request, HttpServletResponse response) {
        this(RequestContext.instance(null, request, response));
        // Without a tenantId parameter the tenant stays null and hasTenantId is false.
        if (request != null && request.getParameter("tenantId") != null) {
            tenantId = request.getParameter("tenantId");
        }
    }

    public RequestContext getContext() {
        return context;
    }

    public DSTransaction getDsTransaction() {
        return dsTransaction;
    }

    public boolean hasTenantId() {
        return tenantId != null;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getConstructedTimestamp() {
        return constructedTimestamp;
    }

    public Boolean shouldTrackTimings() {
        return shouldTrackTimings;
    }

    public void setShouldTrackTimings(Boolean shouldTrackTimings) {
        this.shouldTrackTimings = shouldTrackTimings;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getFromTemplateContext(String key) {
        return templateContext.get(key);
    }

    public void addToTemplateContext(String key, Object value) {
        templateContext.put(key, value);
    }

    /**
     * Completes the transaction (committed, or rolled back when a request failed), then frees
     * each DSRequest among the requests, whether it ran or not.
     */
    public void completeTransaction(List<?> requests) throws Exception {
        try {
            dsTransaction.complete();
        } finally {
            for (Object request : requests) {
                if (request instanceof DSRequest) ((DSRequest) request).setRequestStarted(true).freeAllResources();
            }
        }
    }

    // the requests of the transaction (read on first use) and the responses sent for them
    protected List<Object> requests;
    protected Map<Object, RPCResponse> responses = new LinkedHashMap<Object, RPCResponse>();

    /**
     * The requests of the transaction in the servlet request, read on the first call as IDACall
     * reads them: a DSRequest per DataSource operation, a Map per RPC, and a failed RPCResponse
     * for a request that could not be built.
     */
    public List<Object> getRequests() throws Exception {
        // Read once; later calls return the same list, so the requests are not read from the
        // servlet request again.
        if (requests == null) requests = IDACall.readRequests(this);
        return requests;
    }

    /**
     * Records the response to one of the transaction's requests (null: the response of running
     * it). Once every DSRequest has its response, the transaction is completed, the requests are
     * freed and all responses
     * go out together, in the order of the requests, as IDACall writes them; an RPC that got no
     * response is answered with a failure.
     */
    public void send(DSRequest request, RPCResponse response) throws Exception {
        // A null response means the request is run here to produce it.
        if (response == null) response = request.execute();
        responses.put(request, response);
        List<Object> all = getRequests();
        for (Object r : all) {
            // Returns until every DSRequest has a response, so only the call that records the last
            // one completes and sends.
            if (r instanceof DSRequest && !responses.containsKey(r)) return;
        }
        completeTransaction(all);
        List<Object> ordered = new ArrayList<Object>();
        for (Object r : all) {
            // An RPCResponse in the request list stands for a request that could not be built, and
            // is sent as it is.
            if (r instanceof RPCResponse) {
                ordered.add(r);
            } else if (responses.containsKey(r)) {
                ordered.add(responses.get(r));
            } else {
                // In this class only send adds to responses, and only for DSRequests, so an RPC
                // Map always ends up here.
                RPCResponse unanswered = new RPCResponse();
                unanswered.setFailure("No response was sent for this request");
                ordered.add(unanswered);
            }
        }
        IDACall.sendResponses(context, ordered);
    }
}
