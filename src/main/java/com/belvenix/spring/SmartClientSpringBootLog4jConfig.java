package com.belvenix.spring;

import com.belvenix.log.Log4j2Logger;

import java.io.InputStream;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/** 
 * An Application Context Initializer for Spring Boot Apps.
 * This is registered within their main class via the call to
 * <code>
 * 		new SpringApplicationBuilder()
 *			.sources(...)
 *			.initializers(new SmartClientSpringBootLog4jConfig())
 *			.run(...)
 * </code>
 * call.
 * 
 * When this class is used, it will check for the presence of a log4j2.isc.config.xml file
 * in the classpath, and if found it will be used to initialize Log4j 2.
 */
public class SmartClientSpringBootLog4jConfig
		implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	/**
	 * Any failure is printed to stderr rather than thrown, so a bad log config never stops the
	 * application from starting.
	 */
	public void initialize(ConfigurableApplicationContext context) {
		try {
			// locate log4j 2.x config file and, if found, use it to initialize log4j.
			ClassLoader cl = getClass().getClassLoader();
			// Without this resource the method does nothing and Log4j keeps whatever configuration
			// it found by itself.
			InputStream is = cl.getResourceAsStream("log4j2.isc.config.xml");
			if (is != null) {
				ConfigurationSource source = new ConfigurationSource(is);
				LoggerContext logCtx = Configurator.initialize(cl, source);
				if (logCtx != null) {
					// The framework's logger is pointed at this context only when Configurator
					// returns one.
					Log4j2Logger.setLoggerContext(logCtx);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
