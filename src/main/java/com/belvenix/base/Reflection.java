package com.belvenix.base;

import java.lang.reflect.Method;

/**
 * Reflection helpers: classes by name through the context class loader, and methods looked up by
 * name and argument count.
 */
public class Reflection {

    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Reflection.class.getClassLoader();
        return Class.forName(className, true, loader);
    }

    public static Object instantiateClass(String className) throws Exception {
        return classForName(className).getDeclaredConstructor().newInstance();
    }

    /** The public method of the target (an object or a class) with the given name. */
    public static Method findMethod(Object target, String methodName) throws NoSuchMethodException {
        return findMethod(target, methodName, -1);
    }

    private static Method findMethod(Object target, String methodName, int argCount) throws NoSuchMethodException {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method method : c.getMethods()) {
            if (method.getName().equals(methodName)
                    && (argCount < 0 || method.getParameterCount() == argCount)) {
                return method;
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + methodName);
    }

    public static Object invokeMethod(Object target, String methodName) throws Exception {
        return invokeMethod(target, methodName, new Object[0]);
    }

    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        return findMethod(target, methodName, args.length).invoke(target, args);
    }
}
