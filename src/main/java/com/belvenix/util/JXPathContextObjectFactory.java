package com.belvenix.util;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathIntrospector;
import org.apache.commons.jxpath.Pointer;

/**
 * Creates the missing steps of a path being written with JXPath (createPath): a Map under a
 * Map parent, or for a bean property an instance of the property's type made with its
 * no-argument constructor (a Map for a Map-typed property).
 */
public class JXPathContextObjectFactory extends AbstractFactory {

    /**
     * Holds no state, so one shared instance serves every context.
     */
    private static final JXPathContextObjectFactory instance = new JXPathContextObjectFactory();

    public static JXPathContextObjectFactory getInstance() {
        return instance;
    }

    @Override
    public boolean createObject(JXPathContext context, Pointer pointer, Object parent, String name, int index) {
        // Under a Map the new step is always an empty LinkedHashMap, whatever the name. index is
        // not used anywhere.
        if (parent instanceof Map) {
            ((Map) parent).put(name, new LinkedHashMap());
            return true;
        }
        if (parent == null) return false;
        PropertyDescriptor pd = JXPathIntrospector.getBeanInfo(parent.getClass()).getPropertyDescriptor(name);
        // Without a descriptor or a setter there is nothing to set. false reports that this step
        // could not be created.
        if (pd == null || pd.getWriteMethod() == null) return false;
        try {
            Class type = pd.getPropertyType();
            // A Map interface cannot be instantiated, so it gets a LinkedHashMap. Any other type
            // needs an accessible no-argument constructor.
            Object value = Map.class.isAssignableFrom(type) && type.isInterface() ? new LinkedHashMap()
                         : type.getDeclaredConstructor().newInstance();
            pd.getWriteMethod().invoke(parent, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
