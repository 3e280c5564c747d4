/*
 * Gives JXPath a JXPathBeanPointer for plain beans. Any other object, or null, gets null from this
 * factory, which leaves it to the factories that follow.
 */
package com.belvenix.util;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.jxpath.JXPathBeanInfo;
import org.apache.commons.jxpath.JXPathIntrospector;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.NodePointerFactory;
import org.apache.commons.jxpath.ri.model.beans.BeanPointerFactory;

/**
 * Makes JXPath use JXPathBeanPointer for plain beans (not Maps, collections, arrays or DOM
 * nodes); ordered just before JXPath's own bean pointer factory.
 */
public class JXPathBeanPointerFactory implements NodePointerFactory {

    public int getOrder() {
        // JXPath asks its factories in ascending order, so one below its bean factory means this
        // one is asked first.
        return BeanPointerFactory.BEAN_POINTER_FACTORY_ORDER - 1;
    }

    private static boolean isPlainBean(Object bean) {
        if (bean == null || bean instanceof Map || bean instanceof java.util.Collection
                || bean.getClass().isArray() || bean instanceof org.w3c.dom.Node) {
            return false;
        }
        JXPathBeanInfo info = JXPathIntrospector.getBeanInfo(bean.getClass());
        // Atomic and dynamic beans are left to JXPath's own pointers.
        return !info.isAtomic() && !info.isDynamic();
    }

    public NodePointer createNodePointer(QName name, Object bean, Locale locale) {
        if (!isPlainBean(bean)) return null;
        return new JXPathBeanPointer(name, bean, JXPathIntrospector.getBeanInfo(bean.getClass()), locale);
    }

    public NodePointer createNodePointer(NodePointer parent, QName name, Object bean) {
        if (!isPlainBean(bean)) return null;
        return new JXPathBeanPointer(parent, name, bean, JXPathIntrospector.getBeanInfo(bean.getClass()));
    }
}
