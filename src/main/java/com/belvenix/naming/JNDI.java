package com.belvenix.naming;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * JNDI lookups through the JVM's InitialContext (the container's, or the one that
 * <code>java.naming.factory.initial</code> names).
 */
public class JNDI {

    private static final Logger log = new Logger(JNDI.class.getName());

    /** The context name for the InitialContext itself. */
    public static final String CONTAINER_CONTEXT = "_container_";

    /** The context an empty context name selects: the web application's environment. */
    public static final String DEFAULT_CONTEXT = "java:comp/env";

    /**
     * The JNDI context named by a setting.
     * <ul>
     * <li><code>"_container_"</code>: the InitialContext; null if none can be created;</li>
     * <li>empty or null: <code>java:comp/env</code> when bound, else the InitialContext;</li>
     * <li>any other name: the context bound under that name in the InitialContext.</li>
     * </ul>
     */
    public static Context bindConfiguredContext(String contextName) throws NamingException {
        // Checked before any InitialContext is created. Only this name turns a creation failure
        // into null; every other path throws.
        if (CONTAINER_CONTEXT.equals(contextName)) {
            try {
                return new InitialContext();
            } catch (NamingException e) {
                log.warn("Unable to create an InitialContext: " + e.getMessage());
                return null;
            }
        }
        InitialContext root = new InitialContext();
        // A missing or non-Context java:comp/env falls back to the InitialContext instead of
        // failing.
        if (contextName == null || contextName.isEmpty()) {
            try {
                Object env = root.lookup(DEFAULT_CONTEXT);
                if (env instanceof Context) return (Context) env;
            } catch (NamingException e) {
                log.debug(DEFAULT_CONTEXT + " not bound - using the InitialContext");
            }
            return root;
        }
        Object context = root.lookup(contextName);
        // A non-Context binding raises NamingException rather than ClassCastException.
        if (!(context instanceof Context))
            throw new NamingException("JNDI name '" + contextName + "' is not bound to a Context");
        return (Context) context;
    }

    /**
     * Looks up <code>prefix/name</code> (just <code>name</code> without a prefix) in the context.
     *
     * @param type the type the bound object must have
     * @throws NamingException if the name is not bound, or bound to an object of another type
     */
    public static Object lookup(Context context, String prefix, String name, Class type) throws NamingException {
        String fullName = name;
        // No separator is added after "/" or ":". For example, "java:comp/env" + "jdbc/x" gives
        // "java:comp/env/jdbc/x", and "java:" + "jdbc/x" gives "java:jdbc/x".
        if (prefix != null && !prefix.isEmpty())
            fullName = prefix + (prefix.endsWith("/") || prefix.endsWith(":") ? "" : "/") + name;
        Object object = context.lookup(fullName);
        // A null binding is returned without the type check.
        if (object != null && type != null && !type.isInstance(object))
            throw new NamingException("JNDI name '" + fullName + "' is bound to a "
                    + object.getClass().getName() + ", not a " + type.getName());
        return object;
    }

    /**
     * Walks the JNDI tree below a root of the InitialContext and returns the objects of the
     * given type that it finds, as {@link JNDISearchResult}s.
     *
     * @param root name of the context to start at ("" for the InitialContext itself)
     * @param type the class the objects must be instances of
     * @param excludedPaths full names of subtrees not to search (may be null)
     * @throws NamingException if the root cannot be listed
     */
    public static List searchTreeForClass(String root, Class type, List excludedPaths) throws NamingException {
        List results = new ArrayList();
        InitialContext initialContext = new InitialContext();
        // root must name a Context, and an empty or null root starts at the InitialContext.
        Context start = root == null || root.isEmpty() ? initialContext : (Context) initialContext.lookup(root);
        searchTree(start, root == null ? "" : root, type, excludedPaths, results, new IdentityHashMap<>());
        return results;
    }

    private static void searchTree(Context context, String path, Class type, List excludedPaths,
                                   List results, Map<Object, Boolean> visited) throws NamingException {
        // a context reachable under two names is searched once
        if (visited.put(context, Boolean.TRUE) != null) return;
        NamingEnumeration<Binding> bindings = context.listBindings("");
        try {
            while (bindings.hasMore()) {
                Binding binding = bindings.next();
                String name = binding.getName();
                String fullName = path.isEmpty() || path.endsWith("/") || path.endsWith(":")
                        ? path + name : path + "/" + name;
                // Exclusions match the full name exactly, and skipping a name also skips
                // everything below it.
                if (excludedPaths != null && excludedPaths.contains(fullName)) continue;
                Object object = binding.getObject();
                // An object can both match and be a Context. It is then recorded and also
                // searched.
                if (type.isInstance(object)) results.add(new JNDISearchResult(fullName));
                if (object instanceof Context) {
                    try {
                        searchTree((Context) object, fullName, type, excludedPaths, results, visited);
                    } catch (NamingException e) {
                        log.debug("Unable to search JNDI context " + fullName + ": " + e.getMessage());
                    }
                }
            }
        } finally {
            bindings.close();
        }
    }
}
