/*
 * Holds one RPC response's status, its data and an ordered map of parameters sent back with it.
 * Success is decided by the status's sign: statusIsSuccess and statusIsError split on zero, so
 * every status shown here falls into exactly one. Properties and parameters share one map, so
 * setProperty("x", v) and setParameter("x", w) overwrite each other and getParameter("x") returns
 * whichever was set last.
 */
package com.belvenix.rpc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The response to one RPC request: a status (0 success, negative on failure), the data and any
 * extra parameters sent back to the client.
 */
public class RPCResponse {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_VALIDATION_ERROR = -4;
    public static final int STATUS_LOGIN_REQUIRED = -7;
    /**
     * Positive, so statusIsSuccess is true for it: a skipped request does not count as an error.
     */
    public static final int STATUS_PROCESSING_SKIPPED = 4;

    /**
     * A new response is successful until setFailure or setStatus changes it.
     */
    protected int status = STATUS_SUCCESS;
    protected Object data;
    /**
     * LinkedHashMap keeps the parameters in the order they were first set.
     */
    protected Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public RPCResponse() {
    }

    public RPCResponse(Object data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public RPCResponse setStatus(int status) {
        this.status = status;
        return this;
    }

    public void setSuccess() {
        status = STATUS_SUCCESS;
    }

    public void setFailure() {
        status = STATUS_FAILURE;
    }

    /** Marks the response failed with the message as its data. */
    public void setFailure(String message) {
        status = STATUS_FAILURE;
        data = message;
    }

    /**
     * Zero and positive are success, so 4 passes while -4 and -7 fail.
     */
    public boolean statusIsSuccess() {
        return status >= 0;
    }

    public boolean statusIsError() {
        return status < 0;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setParameter(String name, boolean value) {
        parameters.put(name, value);
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /** Extra properties travel with the parameters. */
    public void setProperty(String name, Object value) {
        parameters.put(name, value);
    }

    public Object getProperty(String name) {
        return parameters.get(name);
    }
}
