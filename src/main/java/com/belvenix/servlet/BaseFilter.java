package com.belvenix.servlet;

import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * What the framework's filters share: the framework is started with the filter, a logger under
 * the filter's class name, and the work itself in {@link #_doFilter}.
 */
public abstract class BaseFilter implements Filter {

    /**
     * getClass gives the runtime subclass, so each filter logs under its own name.
     */
    protected Logger log = new Logger(getClass().getName());
    protected FilterConfig filterConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // Every filter and servlet starts the framework on init, passing its class name.
        ISCInit.go(getClass().getName());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // All work goes to _doFilter; passing the request on down the chain is left to it.
        _doFilter(request, response, chain);
    }

    /** The filter's work; passes the request down the chain unless it answers it itself. */
    public abstract void _doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException, IOException;

    @Override
    public void destroy() {
    }
}
