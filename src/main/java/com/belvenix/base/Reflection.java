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

    public static <T> T newInstance(Class<T> c) throws Exception {
        return c.getDeclaredConstructor().newInstance();
    }

    public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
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
        boolean inner = outer != null && c.getEnclosingClass() != null
                && !java.lang.reflect.Modifier.isStatic(c.getModifiers());
        int n = args == null ? 0 : args.length;
        Class[] types = new Class[n + (inner ? 1 : 0)];
        Object[] values = new Object[types.length];
        if (inner) {
            types[0] = c.getEnclosingClass();
            values[0] = outer;
        }
        for (int i = 0; i < n; i++) {
            types[i + (inner ? 1 : 0)] = argTypes != null ? argTypes[i] : args[i].getClass();
            values[i + (inner ? 1 : 0)] = args[i];
        }
        java.lang.reflect.Constructor ctor = c.getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(values);
    }
}
