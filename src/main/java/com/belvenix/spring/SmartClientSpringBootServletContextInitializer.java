package com.belvenix.spring;

import com.belvenix.base.ISCInit;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.stereotype.Component;

/** Implementation of the ServletContextInitializer interface.
 * The implementation is scanned at runtime by Spring Boot, then loaded and
 * its onStartup() method is called, which records the ServletContext for ISCFile
 * and initializes the SmartClient server framework.
 */
@Component(value = "SmartClientSpringBootServletContextInitializer")
public class SmartClientSpringBootServletContextInitializer
		implements ServletContextInitializer {

	Logger log;

	@Override
	public void onStartup(ServletContext servletContext) throws ServletException {
		if (log == null) {
			log = new Logger(this.getClass().getName());
		}
		// The first non-null ServletContext wins; later calls do not replace one already recorded.
		if (servletContext != null && ISCFile.servletContext == null) {
			ISCFile.servletContext = servletContext;
		}
		// Runs on every onStartup call, after the ServletContext is recorded so initialization can
		// see it.
		ISCInit.go(this.getClass().getName());
	}

}
