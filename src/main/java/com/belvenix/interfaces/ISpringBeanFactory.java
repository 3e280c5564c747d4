package com.belvenix.interfaces;

import jakarta.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;

/**
 * Spring beans by name: from the web application's context, or (with no ServletContext) from
 * the standalone context that <code>standalone.spring.applicationContext</code> names.
 */
public interface ISpringBeanFactory {

    BeanFactory getBeanFactory(ServletContext servletContext) throws Exception;

    Object getBean(ServletContext servletContext, String bean) throws Exception;
}
