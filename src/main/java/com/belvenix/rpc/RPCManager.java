package com.belvenix.rpc;

import com.belvenix.datasource.DSTransaction;
import com.belvenix.servlet.RequestContext;

import java.util.HashMap;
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
    protected Boolean shouldTrackTimings;
    protected final long constructedTimestamp = System.currentTimeMillis();
    protected Map<String, Object> attributes = new HashMap<String, Object>();
    protected Map<String, Object> templateContext = new HashMap<String, Object>();

    public RPCManager() {
        this((RequestContext) null);
    }

    public RPCManager(RequestContext context) {
        this.context = context;
        this.dsTransaction = new DSTransaction();
        templateContext.put("transactionDate", new java.util.Date(constructedTimestamp));
    }

    public RPCManager(HttpServletRequest request, HttpServletResponse response) {
        this(RequestContext.instance(null, request, response));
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
}
