package com.belvenix.base;

import java.lang.reflect.Method;

/**
 * Reflection helpers: classes by name through the context class loader, and methods looked up by
 * name and argument count.
 */
public class Reflection {

    /**
     * The thread's context class loader comes first, so classes from the application's own loader
     * are found. It falls back to this class's loader when the thread has none. The class is
     * initialised on loading.
     */
    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Reflection.class.getClassLoader();
        return Class.forName(className, true, loader);
    }

    /**
     * Uses the declared no-argument constructor, which is not made accessible here, so it must
     * already be reachable.
     */
    public static Object instantiateClass(String className) throws Exception {
        return classForName(className).getDeclaredConstructor().newInstance();
    }

    /** An instance of the named class built by its constructor taking these argument types. */
    public static Object instantiateClass(String className, Class[] argTypes, Object[] args) throws Exception {
        return _newInstance(classForName(className).getConstructor(argTypes), args);
    }

    /** An instance of the named class built by the public constructor matching the arguments' count. */
    public static Object newInstance(String className, Object[] args) throws Exception {
        // The first public constructor with the right parameter count wins, and types are not
        // checked. getConstructors has no fixed order, so with two constructors of the same count
        // the choice is not fixed.
        for (java.lang.reflect.Constructor c : classForName(className).getConstructors()) {
            if (c.getParameterCount() == args.length) return _newInstance(c, args);
        }
        throw new NoSuchMethodException(className + ".<init> with " + args.length + " arguments");
    }

    private static Object _newInstance(java.lang.reflect.Constructor c, Object[] args) throws Exception {
        try {
            return c.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Only an Exception thrown by the constructor is unwrapped; an Error leaves the
            // InvocationTargetException thrown.
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }

    /** The public method of the target (an object or a class) with the given name. */
    public static Method findMethod(Object target, String methodName) throws NoSuchMethodException {
        return findMethod(target, methodName, -1);
    }

    /**
     * An argCount of -1 accepts any count. The first public method with the name wins, in
     * getMethods order, which is not fixed among overloads.
     */
    private static Method findMethod(Object target, String methodName, int argCount) throws NoSuchMethodException {
        // A Class target searches that class's own public methods, static ones included, not the
        // methods of java.lang.Class.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method method : c.getMethods()) {
            if (method.getName().equals(methodName)
                    && (argCount < 0 || method.getParameterCount() == argCount)) {
                return method;
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + methodName);
    }

    /** The public method of the target (an object or a class) with this name and parameter types. */
    public static Method findMethod(Object target, String methodName, Class[] paramTypes) throws NoSuchMethodException {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        return c.getMethod(methodName, paramTypes);
    }

    public static Object invokeMethod(Object target, String methodName) throws Exception {
        return invokeMethod(target, methodName, new Object[0]);
    }

    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        // Exceptions from the method reach the caller wrapped in InvocationTargetException;
        // _invokeMethod unwraps them.
        return findMethod(target, methodName, args.length).invoke(target, args);
    }

    public static <T> T newInstance(Class<T> c) throws Exception {
        return c.getDeclaredConstructor().newInstance();
    }

    public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
        // The method must be static, since it is invoked with no target.
        return findMethod(classForName(className), methodName, args.length).invoke(null, args);
    }

    /** Invokes the method, unwrapping the exception the method itself threw. */
    public static Object _invokeMethod(Method method, Object target, Object[] args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
    }

    /**
     * An instance of a class nested in the outer object's class: an inner class gets the outer
     * object as its enclosing instance, a static nested class is built without it. The
     * argument types and values given (either may be null) are passed to the constructor.
     */
    public static Object instantiateInnerClass(String className, Object outer, Class[] argTypes, Object[] args)
            throws Exception {
        Class c = classForName(className);
        // A non-static nested class counts as inner only when an outer object is given.
        boolean inner = outer != null && c.getEnclosingClass() != null
                && !java.lang.reflect.Modifier.isStatic(c.getModifiers());
        int n = args == null ? 0 : args.length;
        Class[] types = new Class[n + (inner ? 1 : 0)];
        Object[] values = new Object[types.length];
        if (inner) {
            // An inner class's constructor takes its enclosing instance as its first parameter, so
            // it is placed before the given arguments.
            types[0] = c.getEnclosingClass();
            values[0] = outer;
        }
        for (int i = 0; i < n; i++) {
            // Without argTypes, each argument's runtime class must match the parameter exactly: an
            // ArrayList argument does not match a List parameter, and a null argument throws here.
            types[i + (inner ? 1 : 0)] = argTypes != null ? argTypes[i] : args[i].getClass();
            values[i + (inner ? 1 : 0)] = args[i];
        }
        java.lang.reflect.Constructor ctor = c.getDeclaredConstructor(types);
        // Lets private and package-private constructors be used.
        ctor.setAccessible(true);
        return ctor.newInstance(values);
    }

    /**
     * The value converted to the class a setter or parameter takes: numbers, Strings, booleans,
     * dates (from Date, millis or ISO text) and enums (by name) are converted; a Collection or
     * array becomes the target collection or array, its elements converted to the element class
     * that the generic info (index 1), elementClass or javaClass names; a Map becomes a Map, or
     * a bean of the target class whose properties are set from the Map's entries. A value that
     * already fits is returned as it is, one that cannot be converted raises an exception.
     *
     * @param target the class to convert to
     * @param genericInfo generic type of the target, or null
     * @param argument the value and whether it may be converted
     * @param elementClass class of collection elements, or null
     * @param subDataSource the DataSource describing nested records, or null (unused here: beans
     *        are filled by their properties)
     * @param javaClass class override for the value or its elements, or null
     * @param javaCollectionClass collection class override, or null
     * @param javaKeyClass class override for Map keys, or null
     * @param dsRequest the request the conversion is for, or null
     */
    public static Object adaptValue(Class target, VersionSafeChecker.GenericParameterNode genericInfo,
                                    ReflectionArgument argument, Class elementClass, Object subDataSource,
                                    Class javaClass, Class javaCollectionClass, Class javaKeyClass,
                                    Object dsRequest) throws Exception {
        Object value = argument.getValue();
        if (value == null) return null;
        // Wrapping a primitive lets isInstance and the == checks below work: int becomes Integer.
        if (target.isPrimitive()) target = org.apache.commons.lang3.ClassUtils.primitiveToWrapper(target);
        // javaClass narrows the target only to a subtype of it. For collections and arrays it
        // names the element class instead.
        if (javaClass != null && target.isAssignableFrom(javaClass) && !java.util.Collection.class.isAssignableFrom(target)
                && !target.isArray()) {
            target = javaClass;
        }
        // Element class order: elementClass, then type argument 1 of the generic info, then
        // javaClass.
        Class elements = elementClass != null ? elementClass
                       : genericInfo != null && genericInfo.getClassByIndex(1) != null ? genericInfo.getClassByIndex(1)
                       : javaClass;
        if (target.isArray() || java.util.Collection.class.isAssignableFrom(target)) {
            // A single value becomes a list of one, so "a" passed for a List gives ["a"].
            java.util.Collection in = value instanceof java.util.Collection ? (java.util.Collection) value
                : value.getClass().isArray() ? com.belvenix.util.DataTools.arrayToList(value)
                : java.util.Collections.singletonList(value);
            Class elementType = target.isArray() ? target.getComponentType() : elements != null ? elements : Object.class;
            java.util.List converted = new java.util.ArrayList();
            for (Object o : in) {
                // Each element gets the child generic node and is always marked convertible,
                // whatever the outer argument says.
                converted.add(adaptValue(elementType, genericInfo == null ? null : genericInfo.getChildNode(),
                        new ReflectionArgument(o == null ? Object.class : o.getClass(), o, true, true),
                        null, subDataSource, null, null, null, dsRequest));
            }
            if (target.isArray()) {
                Object array = java.lang.reflect.Array.newInstance(elementType, converted.size());
                for (int i = 0; i < converted.size(); i++) java.lang.reflect.Array.set(array, i, converted.get(i));
                return array;
            }
            // A concrete target class is built itself and needs a no-argument constructor. For an
            // interface or abstract class, a Set gets a LinkedHashSet and anything else an
            // ArrayList, both keeping element order.
            Class collectionClass = javaCollectionClass != null ? javaCollectionClass
                : !target.isInterface() && !java.lang.reflect.Modifier.isAbstract(target.getModifiers()) ? target
                : java.util.Set.class.isAssignableFrom(target) ? java.util.LinkedHashSet.class : java.util.ArrayList.class;
            java.util.Collection out = (java.util.Collection) collectionClass.getDeclaredConstructor().newInstance();
            out.addAll(converted);
            return out;
        }
        // This comes after the collection branch, so a collection or array is always rebuilt even
        // when the value already fits.
        if (target.isInstance(value)) return value;
        // A value that is not convertible is refused only when it does not already fit.
        if (!argument.isConvertible()) throw new IllegalArgumentException("Cannot pass " + value.getClass().getName() + " as " + target.getName());
        String text = value.toString().trim();
        // Strings come back untrimmed; every other conversion below reads the trimmed text.
        if (target == String.class) return value.toString();
        // A number is true when its int value is non-zero. Text is true only for "true" in any
        // case, so "yes" gives false.
        if (target == Boolean.class) return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(text);
        if (Number.class.isAssignableFrom(target)) {
            // Going through toString keeps a Double's decimal form: 0.1 stays 0.1. NaN or infinity
            // throws NumberFormatException. The narrowing below truncates: "12.7" as Integer gives
            // 12.
            java.math.BigDecimal n = value instanceof Number ? new java.math.BigDecimal(value.toString()) : new java.math.BigDecimal(text);
            if (target == Integer.class) return n.intValue();
            if (target == Long.class) return n.longValue();
            if (target == Short.class) return n.shortValue();
            if (target == Byte.class) return n.byteValue();
            if (target == Double.class) return n.doubleValue();
            if (target == Float.class) return n.floatValue();
            if (target == java.math.BigInteger.class) return n.toBigInteger();
            return n;
        }
        if (java.util.Date.class.isAssignableFrom(target)) {
            // Ten-character text is read as yyyy-mm-dd at midnight in the JVM's zone. Other text
            // is ISO-8601, and text without a Z or ±hh:mm offset is taken as UTC.
            long millis = value instanceof java.util.Date ? ((java.util.Date) value).getTime()
                : value instanceof Number ? ((Number) value).longValue()
                : text.length() == 10 ? java.sql.Date.valueOf(text).getTime()
                : java.time.OffsetDateTime.parse(text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$") ? text : text + "Z")
                      .toInstant().toEpochMilli();
            if (target == java.sql.Date.class) return new java.sql.Date(millis);
            if (target == java.sql.Timestamp.class) return new java.sql.Timestamp(millis);
            if (target == java.sql.Time.class) return new java.sql.Time(millis);
            return new java.util.Date(millis);
        }
        // The constant's name must match exactly, case included; otherwise Enum.valueOf throws
        // IllegalArgumentException.
        if (target.isEnum()) return Enum.valueOf(target, text);
        // Text of any other length falls through to the failure at the end.
        if (target == Character.class && text.length() == 1) return text.charAt(0);
        if (value instanceof java.util.Map) {
            // Reached only for a Map or LinkedHashMap target that the value does not already fit;
            // the copy keeps entry order.
            if (target.isAssignableFrom(java.util.LinkedHashMap.class)) return new java.util.LinkedHashMap((java.util.Map) value);
            // The bean needs a no-argument constructor. Properties without a setter or with no
            // non-null entry keep their constructed value; entries that match no property are
            // ignored.
            Object bean = target.getDeclaredConstructor().newInstance();
            for (java.beans.PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(target).getPropertyDescriptors()) {
                java.lang.reflect.Method setter = pd.getWriteMethod();
                Object v = ((java.util.Map) value).get(pd.getName());
                if (setter == null || v == null) continue;
                // The setter's first parameter's generic node guides nested collection conversion.
                java.util.List nodes = VersionSafeChecker.getGenericParameterTypes(setter);
                VersionSafeChecker.GenericParameterNode node = nodes.isEmpty() ? null : (VersionSafeChecker.GenericParameterNode) nodes.get(0);
                setter.invoke(bean, adaptValue(setter.getParameterTypes()[0], node,
                        new ReflectionArgument(v.getClass(), v, true, true), null, subDataSource, null, null, null, dsRequest));
            }
            return bean;
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + target.getName());
    }

    /**
     * DataSource fields for the bean properties of a class (those with a getter): name and type,
     * plus the valueMap of an enum property.
     */
    public static java.util.List getBeanFields(String className) throws Exception {
        java.util.List fields = new java.util.ArrayList();
        // Stopping at Object leaves out the "class" property.
        for (java.beans.PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(classForName(className), Object.class).getPropertyDescriptors()) {
            // Write-only properties are skipped.
            if (pd.getReadMethod() == null) continue;
            java.util.Map field = new java.util.LinkedHashMap();
            field.put("name", pd.getName());
            field.put("type", com.belvenix.annotations.DataSourceAnnotations.dsTypeForJavaType(pd.getPropertyType()));
            if (pd.getPropertyType().isEnum()) field.put("valueMap", getEnumValues(pd.getPropertyType(), false));
            fields.add(field);
        }
        return fields;
    }

    /** The constants of an enum as a valueMap: keyed by name, or by ordinal when ordinalKeys; the name as value. */
    public static java.util.Map getEnumValues(Class enumClass, boolean ordinalKeys) {
        java.util.Map values = new java.util.LinkedHashMap();
        for (Object constant : enumClass.getEnumConstants()) {
            Enum e = (Enum) constant;
            // Ordinal keys are boxed Integers. Entries follow declaration order. A class that is
            // not an enum has no constants, and this loop then throws.
            values.put(ordinalKeys ? (Object) e.ordinal() : e.name(), e.name());
        }
        return values;
    }
}
