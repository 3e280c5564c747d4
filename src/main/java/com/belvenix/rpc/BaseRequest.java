package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSCacheManager;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.servlet.RequestContext;

/**
 * What every server request shares: the servlet request context it runs in, the RPCManager of
 * the transaction it came in with, that transaction, whether the client sent it, and the cache
 * manager it uses.
 *
 * @param <T> the request class itself, returned by the fluent methods
 * @param <R> the response class
 */
public abstract class BaseRequest<T extends BaseRequest, R> extends Base {

    public RequestContext context;
    protected RPCManager rpcManager;
    protected DSTransaction dsTransaction;
    /**
     * False until set, so a request counts as built on the server unless the caller marks it as a
     * client request.
     */
    protected boolean clientRequest = false;
    protected DSCacheManager dsCacheManager;

    public abstract R execute() throws Exception;

    public abstract T freeResources();

    public abstract T freeQueueResources();

    public abstract T freeAllResources();

    public abstract boolean shouldFreeOnExecute();

    public RequestContext getContext() {
        return context;
    }

    public T setContext(RequestContext context) {
        this.context = context;
        // Unchecked cast: chaining only works when each subclass declares itself as T.
        return (T) this;
    }

    public RPCManager getRPCManager() {
        return rpcManager;
    }

    /** Joins the request to the RPCManager's transaction, if it has one. */
    public void setRPCManager(RPCManager rpcManager) {
        this.rpcManager = rpcManager;
        if (rpcManager != null) {
            // The transaction is replaced only when the manager has one, so a transaction set
            // earlier survives a manager without one.
            if (rpcManager.getDsTransaction() != null) dsTransaction = rpcManager.getDsTransaction();
            // A context set before this call wins over the manager's.
            if (context == null) context = rpcManager.getContext();
        }
    }

    public DSTransaction getDsTransaction() {
        return dsTransaction;
    }

    public void setDsTransaction(DSTransaction dsTransaction) {
        this.dsTransaction = dsTransaction;
    }

    /** True for requests that arrived from the client rather than being built on the server. */
    public boolean isClientRequest() {
        return clientRequest;
    }

    public void setClientRequest(boolean clientRequest) {
        this.clientRequest = clientRequest;
    }

    public DSCacheManager getDSCacheManager() {
        return dsCacheManager;
    }

    public void setDSCacheManager(DSCacheManager dsCacheManager) {
        this.dsCacheManager = dsCacheManager;
    }

    /** Switches a sandboxed request to its sandbox; requests without one do nothing. */
    protected void assertSandbox() throws Exception {
    }
}
