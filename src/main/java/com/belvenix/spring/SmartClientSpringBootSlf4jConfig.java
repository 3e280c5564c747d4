package com.belvenix.spring;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/** 
 * An Application Context Initializer for Spring Boot Apps.
 * This is registered within their main class via the call to
 * <code>
 * 		new SpringApplicationBuilder()
 *			.sources(...)
 *			.initializers(new SmartClientSpringBootSlf4jConfig())
 *			.run(...)
 * </code>
 * call.
 * 
 * When this class is used it will set the iscUseSlf4j System property, if not already set,
 * from the application environment (defaulting to "true"), enabling slf4j logging.
 */
public class SmartClientSpringBootSlf4jConfig
		implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	public SmartClientSpringBootSlf4jConfig() {
	}

	@Override
	  public void initialize(ConfigurableApplicationContext context) {
	      // A system property set beforehand, such as via -DiscUseSlf4j, takes precedence over the
	      // Spring environment, which in turn defaults to "true".
	      if (System.getProperty("iscUseSlf4j") == null) {
	    	  System.setProperty("iscUseSlf4j", 
	    			  context.getEnvironment().getProperty("iscUseSlf4j", "true"));
	      }
	  }	

}
