package com.belvenix.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Storer and provider of ApplicationContext. 
 * 
 * Instantiated via spring configuration.
 * 
 */
public class SpringApplicationContextProvider implements ApplicationContextAware {
			
	/**
	 * Static so the context given to the Spring-created instance is reachable from the static
	 * getters; stays null until Spring calls the setter.
	 */
	private static ApplicationContext applicationContext = null;
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		SpringApplicationContextProvider.applicationContext = applicationContext;
	}
	
	/**
	 * Getter for the applicationContext. May be null if this class has not been 
	 * instantiated via spring configure, or if spring has not configured this 
	 * class yet.
	 * 
	 * @return ApplicationContext the ApplicationContext
	 */
	public static ApplicationContext getInstance() {
		return applicationContext;
	}

	/**
	 * Returns the same field as getInstance.
	 */
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
