/*
 * Delegates start-up and shutdown of the Spring web context to Spring's own listener, logs any
 * runtime failure, and rethrows it only when the stopOnError init parameter asks for that.
 */
package com.belvenix.spring;

import com.belvenix.log.Logger;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;

public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {
    private static Logger log = new Logger(ContextLoaderListener.class.getName());

	public static final String STOP_ON_ERROR_PARAM = "stopOnError";

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			super.contextInitialized(sce);
		} catch (RuntimeException e) {
			log.error("Spring context init failed", e);
			propagateExceptionIfConfigured(sce, e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			super.contextDestroyed(sce);
		} catch (RuntimeException e) {
			log.error("Spring context destroy failed", e);
			propagateExceptionIfConfigured(sce, e);
		}
	}

	private void propagateExceptionIfConfigured(ServletContextEvent sce, RuntimeException e) {
		ServletContext context = sce.getServletContext();
		String stopOnError = context.getInitParameter(STOP_ON_ERROR_PARAM);
		if (stopOnError != null) {
			// Trimming lets a value such as " true " count. parseBoolean ignores case and treats
			// null or any other text as false, so by default the error is logged and swallowed.
			stopOnError = stopOnError.trim();
		}
		if (Boolean.parseBoolean(stopOnError)) {
			throw e;
		}
	}
}
