package com.belvenix.servlet;

import java.util.Locale;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The servlet request, response and context a piece of server work runs in; also kept per thread
 * for code that has no request handed to it.
 */
public class RequestContext {

    /**
     * Each thread holds at most one context. It stays until clearThreadLocal() is called or the
     * next instance() call on that thread replaces it.
     */
    private static final ThreadLocal<RequestContext> threadLocal = new ThreadLocal<RequestContext>();

    public ISCHttpServletRequest request;
    public HttpServletResponse response;
    public ServletContext servletContext;
    public Object servlet;

    public RequestContext() {
    }

    /** A context for the request, which becomes the current thread's context. */
    public static RequestContext instance(Object servlet, HttpServletRequest request, HttpServletResponse response) {
        RequestContext context = new RequestContext();
        context.servlet = servlet;
        // A request that is already an ISCHttpServletRequest is used as it is, so wrappers never
        // nest.
        context.request = request == null ? null
                        : request instanceof ISCHttpServletRequest ? (ISCHttpServletRequest) request
                        : new ISCHttpServletRequest(request);
        context.response = response;
        // With a null request, servletContext stays null and getLocale() falls back to the server
        // default.
        if (request != null) context.servletContext = request.getServletContext();
        // Setting the thread's context here replaces any context left on this thread earlier.
        threadLocal.set(context);
        return context;
    }

    public static RequestContext getThreadLocal() {
        return threadLocal.get();
    }

    public static void clearThreadLocal() {
        threadLocal.remove();
    }

    /** The request's locale, else the server's. */
    public Locale getLocale() {
        return request != null ? request.getLocale() : Locale.getDefault();
    }

    /** The authenticated user of the request, or null. */
    public String getUserId() {
        return request != null ? request.getRemoteUser() : null;
    }
}
