/*
 * Servlet whose GET handler turns on response compression for the current request through
 * ServletTools.
 */
package com.belvenix.compression;

import com.belvenix.servlet.BaseServlet;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This class is used to enable compression of responses on a per-request basis.
 */
public class EnableCompression extends BaseServlet {
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
		try {
			// Any Throwable, including a failure while building the context, goes to handleError
			// instead of reaching the container.
			RequestContext context = RequestContext.instance(this, request, response);
			ServletTools.enableCompression(context);
		} catch (Throwable e) {
            handleError(response, e);
		}
    }
}
