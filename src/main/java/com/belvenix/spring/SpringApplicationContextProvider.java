/*
 * Keeps the Spring ApplicationContext in a static field when Spring hands it to this component, so
 * code outside Spring can reach it. Both static getters return null until that callback has run.
 */
package com.belvenix.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringApplicationContextProvider implements ApplicationContextAware {

	// Spring Application Context Provider for Spring-Boot applications
	private static ApplicationContext applicationContext = null;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// A later callback overwrites the context stored by an earlier one.
		SpringApplicationContextProvider.applicationContext = applicationContext;
	}

	public static ApplicationContext getInstance() {
		return applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

}
