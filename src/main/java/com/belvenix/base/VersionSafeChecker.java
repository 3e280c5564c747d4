package com.belvenix.base;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Reflection checks on enums and generic parameter types. */
public class VersionSafeChecker {

    /**
     * The generic type of a parameter as a tree: index 0 is the raw class, the following ones its
     * type arguments' raw classes; the child node describes the type arguments one level down
     * (for List&lt;Map&lt;String, Integer&gt;&gt;: [List, Map], child [Map, String, Integer]).
     */
    public static class GenericParameterNode {
        protected List<Class> classes = new ArrayList<Class>();
        protected GenericParameterNode childNode;

        public Class getClassByIndex(int index) {
            // An index past the end gives null rather than an exception; adaptValue relies on this
            // for index 1.
            return index < classes.size() ? classes.get(index) : null;
        }

        public int size() {
            return classes.size();
        }

        public GenericParameterNode getChildNode() {
            return childNode;
        }
    }

    public static boolean isEnum(Object obj) {
        // The instanceof check catches enum constants that have their own bodies, whose class does
        // not report isEnum.
        return obj != null && (obj instanceof Enum || obj.getClass().isEnum());
    }

    /** One node per parameter of the method. */
    public static List getGenericParameterTypes(Method method) {
        List<GenericParameterNode> nodes = new ArrayList<GenericParameterNode>();
        for (Type type : method.getGenericParameterTypes()) {
            nodes.add(node(type));
        }
        return nodes;
    }

    private static GenericParameterNode node(Type type) {
        GenericParameterNode node = new GenericParameterNode();
        // Type variables, wildcards and generic arrays become Object.class.
        node.classes.add(rawClass(type));
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            for (Type arg : args) node.classes.add(rawClass(arg));
            // Only the first parameterized type argument gets a child node: for Map<List<String>,
            // Set<Integer>> the child describes List<String> alone.
            for (Type arg : args) {
                if (arg instanceof ParameterizedType) {
                    node.childNode = node(arg);
                    break;
                }
            }
        }
        return node;
    }

    private static Class rawClass(Type type) {
        if (type instanceof Class) return (Class) type;
        if (type instanceof ParameterizedType) return (Class) ((ParameterizedType) type).getRawType();
        return Object.class;
    }
}
