package com.belvenix.util;

import java.util.Locale;

import org.apache.commons.jxpath.JXPathBeanInfo;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.compiler.NodeNameTest;
import org.apache.commons.jxpath.ri.compiler.NodeTest;
import org.apache.commons.jxpath.ri.model.NodeIterator;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPointer;
import org.apache.commons.jxpath.ri.model.beans.NullPropertyPointer;

/**
 * A JXPath pointer to a bean that, while additional validation is enabled on the thread, only
 * walks properties the bean declares: a step to an undeclared property yields a null pointer
 * (no value) instead of a lenient match.
 */
public class JXPathBeanPointer extends BeanPointer {

    /**
     * Held per thread and false on each thread at first. A value that is set stays on that thread,
     * pooled reuse included, until it is set again.
     */
    private static final ThreadLocal<Boolean> validation = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The introspected bean class; declaresProperty looks names up in it.
     */
    protected final JXPathBeanInfo info;

    public static void enableAdditionalValidation() {
        validation.set(Boolean.TRUE);
    }

    public static void disableAdditionalValidation() {
        validation.set(Boolean.FALSE);
    }

    public static boolean isAdditionalValidationEnabled() {
        return validation.get();
    }

    public JXPathBeanPointer(QName name, Object bean, JXPathBeanInfo info, Locale locale) {
        super(name, bean, info, locale);
        this.info = info;
    }

    public JXPathBeanPointer(NodePointer parent, QName name, Object bean, JXPathBeanInfo info) {
        super(parent, name, bean, info);
        this.info = info;
    }

    /** With validation enabled, a step to an undeclared property has no children to match. */
    @Override
    public NodeIterator childIterator(NodeTest test, boolean reverse, NodePointer startWith) {
        // Only name tests are checked; other node tests go on to the lenient lookup unchanged.
        if (isAdditionalValidationEnabled() && test instanceof NodeNameTest) {
            String name = ((NodeNameTest) test).getNodeName().getName();
            // The wildcard "*" is never rejected. For an undeclared name, a null iterator means
            // the step matches nothing.
            if (!"*".equals(name) && !declaresProperty(name)) return null;
        }
        return super.childIterator(test, reverse, startWith);
    }

    /** Whether the bean declares a property of this name. */
    public boolean declaresProperty(String name) {
        // Exact lookup of the name among the class's property descriptors.
        return info.getPropertyDescriptor(name) != null;
    }

    @Override
    public NodePointer createChild(org.apache.commons.jxpath.JXPathContext context, QName name, int index) {
        // When writing, an undeclared property gives a pointer with no value instead of a newly
        // created child.
        if (isAdditionalValidationEnabled() && !declaresProperty(name.getName())) {
            return new NullPropertyPointer(this);
        }
        return super.createChild(context, name, index);
    }
}
