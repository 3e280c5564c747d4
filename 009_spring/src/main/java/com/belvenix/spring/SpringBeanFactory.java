package com.belvenix.spring;

import com.belvenix.base.Config;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.io.ISCFile;

import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Extraction of the spring bean factory.
 * <p>
 * For internal use only.
 */
public class SpringBeanFactory implements ISpringBeanFactory {
	/**
	 * Built once, on the first call without a servlet context, then reused.
	 */
	protected static ApplicationContext ac;

	/**
	 * Retrieve the spring bean factory
	 * 
	 * @param context
	 *            the ServletContext to use in the factory lookup
	 * @return Object the bean factory
	 * @throws Exception
	 *             - attempt to access bean by context failed
	 */
    @Override
	public Object getBeanFactory(ServletContext context) throws Exception {
    	// A servlet context always takes precedence; the cached standalone context is then neither
    	// used nor built.
    	if (context != null) {
    		// Throws IllegalStateException when no root web application context is registered.
    		return WebApplicationContextUtils.getRequiredWebApplicationContext(context);
		} else if (ac == null) {
			// no servlet context: build a standalone context from the configured files
			Config cfg = Config.getGlobal();
			List file = cfg.getCommaSeparatedList("standalone.spring.applicationContext");
			String[] files = new String[file.size()];
			for (int i = 0; i < file.size(); i++) {
				String fqn = file.get(i) == null ? null : file.get(i).toString();
				if (fqn != null) {
					fqn = ISCFile.canonicalizePath(fqn);
				}
				files[i] = "file://" + fqn;
			}
			
			// If loading throws, ac stays null and the next call tries again.
			ac = new FileSystemXmlApplicationContext(files);
		}
		
		return ac;
    }
	
	
	/**
	 * Access a named bean from the applicationContext
	 * 
	 * @param context
	 *            - may be NULL for access by FSXML file.
	 * @param beanName
	 *            - name of the bean to access
	 * @return Object - the named bean
	 * @throws Exception
	 *             - attempt to access bean by context failed
	 */
	@Override
	public Object getBean(ServletContext context, String beanName) throws Exception {
		// The cast holds because every ApplicationContext is a BeanFactory.
		return ((BeanFactory) getBeanFactory(context)).getBean(beanName);
	}
}
