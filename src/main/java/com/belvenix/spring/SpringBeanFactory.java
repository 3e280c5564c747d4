/*
 * Supplies Spring beans to the rest of the server. In a web app it uses the root web application
 * context bound to the ServletContext. With no ServletContext, it builds a file-system XML context
 * once from the standalone.spring.applicationContext list and caches it in a static field.
 */
package com.belvenix.spring;

import com.belvenix.base.Config;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.io.ISCFile;

import jakarta.servlet.ServletContext;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SpringBeanFactory implements ISpringBeanFactory {
	protected static ApplicationContext ac;

	@Override
	public BeanFactory getBeanFactory(ServletContext servletContext) throws Exception {
		if (servletContext != null) {
			// This Spring utility throws IllegalStateException when no root web context has been
			// registered, rather than returning null.
			return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
		} else {
			if (ac == null) {
				Config config = Config.getGlobal();
				List locationList =
						config.getCommaSeparatedList("standalone.spring.applicationContext");

				String[] locations = new String[locationList.size()];
				String path;
				for (int i=0; i<locationList.size(); i++) {					
					path = locationList.get(i) == null ? null: locationList.get(i).toString();
					// A null entry leaves its array slot null.
					if (path != null) {
						// support 'file' and 'classpath' URL schemes
						if (path.startsWith("file:") || path.startsWith("classpath:")) {
							locations[i] = path;
						} else {
							// use 'canonicalizePath' call for 'file' URL scheme
							path = ISCFile.canonicalizePath(path);
							if (!path.startsWith("/")) {
								path = "/" + path;
							}
							locations[i] = "file://" + path;
						}
					}
				}
				ac = new FileSystemXmlApplicationContext(locations);
			}
			return ac;
		}
	}

	public Object getBean(ServletContext servletContext, String bean) throws Exception {
		return getBeanFactory(servletContext).getBean(bean);
	}
}
