package com.belvenix.datasource;

import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.Scripting;
import com.belvenix.scripting.IScript;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Direct Method Invocation: runs a DSRequest by calling a method of a server object that the
 * operation binding, or else the DataSource, declares:
 * <pre>
 *   &lt;serverObject className="com.example.OrderStore" methodName="fetchOrders"/&gt;
 * </pre>
 * The object is built with its no-argument constructor (lookupStyle "new", the default) or
 * the method is called on the class (a static method). The method is the binding's
 * serverMethod, the serverObject's methodName, or the operation type (for custom operations
 * the operationId). Its parameters are filled by type: DSRequest, RPCManager, RequestContext,
 * DataSource, HttpServletRequest / HttpServletResponse, and a Map (the values for add and
 * update, the criteria otherwise). A DSResponse it returns is the request's response; any other
 * return value becomes the data of a successful response.
 * <p>
 * The method takes the place of the DataSource's own operation, so the request is validated
 * first as DataSource.execute does (every operation but custom ones): a request that fails
 * validation gets the validation failure response and the method is not called.
 * <p>
 * With no serverObject, or when the object has no method for an operation the definition does
 * not name a method for, execute returns null and the request runs by its DataSource.
 */
public class DataSourceDMI {

    private static Logger log = new Logger(DataSourceDMI.class.getName());

    public static DSResponse execute(DSRequest dsRequest, RPCManager rpcManager, RequestContext context)
            throws Exception {
        DataSource ds = dsRequest.getDataSource();
        if (ds == null) return null;
        DataTypeMap binding = ds.getOperationBinding(dsRequest);
        Object serverObject = binding != null ? binding.get("serverObject") : null;
        if (serverObject == null) serverObject = ds.getConfig().get("serverObject");
        // A serverObject that is not a Map counts as absent, and the request runs by its
        // DataSource.
        if (!(serverObject instanceof Map)) return null;
        Map so = (Map) serverObject;

        String className = (String) so.get("className");
        if (className == null) throw new Exception("serverObject of DataSource " + ds.getName() + " has no className");
        String lookupStyle = so.get("lookupStyle") == null ? "new" : so.get("lookupStyle").toString();
        String methodName = binding != null ? binding.getString("serverMethod") : null;
        if (methodName == null) methodName = (String) so.get("methodName");
        // Records whether the definition named the method. That decides whether a missing method
        // is an error or a fallback to the DataSource.
        boolean methodNamed = methodName != null;
        if (methodName == null) {
            String opType = dsRequest.getOperationType();
            // A custom operation with an operationId uses that id as the method name; otherwise
            // the operation type itself is used.
            methodName = "custom".equals(opType) && dsRequest.getOperationId() != null ? dsRequest.getOperationId() : opType;
        }

        // Validation runs before the class is loaded, so a failing request never constructs or
        // calls the server object. Custom operations skip it.
        if (!DataSource.isCustom(dsRequest.getOperationType())) {
            DSResponse validationFailure = ds.validateDSRequest(dsRequest);
            if (validationFailure != null) return validationFailure;
        }

        Class cls = Reflection.classForName(className);
        Method method = null;
        // Takes the first public method with that name, inherited ones included. getMethods has no
        // defined order, so which of several overloads is called is not determined.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName)) {
                method = m;
                break;
            }
        }
        if (method == null) {
            // an operation the object does not implement (loadSchema, validate ...) is left to
            // the DataSource; a method the definition names must exist
            if (!methodNamed) return null;
            throw new Exception("serverObject " + className + " has no public method '" + methodName + "'");
        }
        Object target = null;
        // A static method is called with a null target, and lookupStyle is then ignored.
        if (!Modifier.isStatic(method.getModifiers())) {
            if (!"new".equals(lookupStyle)) {
                throw new Exception("serverObject lookupStyle '" + lookupStyle + "' is not supported; use \"new\"");
            }
            // A fresh instance is built for every request; nothing is kept between calls.
            target = Reflection.newInstance(cls);
        }

        Class[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = argumentFor(types[i], dsRequest, rpcManager, context, ds);
        }
        log.debug("DMI: calling " + className + "." + methodName + " for " + ds.getName() + "." + dsRequest.getOperationType());
        // Set before the call, so it stays set even when the method throws.
        dsRequest.setBeenThroughDMI(true);
        Object result = Reflection._invokeMethod(method, target, args);

        if (result instanceof DSResponse) return (DSResponse) result;
        DSResponse response = new DSResponse(ds);
        // A null or void result still gives a successful response, just with no data.
        if (result != null) response.setData(result);
        response.setSuccess();
        return response;
    }

    private static Object argumentFor(Class type, DSRequest dsRequest, RPCManager rpcManager,
                                      RequestContext context, DataSource ds) throws Exception {
        // Checked first, so any parameter declared as a supertype of DSRequest, Object included,
        // receives the request rather than a later match.
        if (type.isAssignableFrom(DSRequest.class)) return dsRequest;
        if (type.isAssignableFrom(RPCManager.class) && type != Object.class) return rpcManager;
        if (type == RequestContext.class) return context;
        if (DataSource.class.isAssignableFrom(type)) return ds;
        if (type == HttpServletRequest.class) return context == null ? null : context.request;
        if (type == HttpServletResponse.class) return context == null ? null : context.response;
        // Add and update receive the values; every other operation receives the criteria.
        if (Map.class.isAssignableFrom(type)) {
            String op = dsRequest.getOperationType();
            return DataSource.isAdd(op) || DataSource.isUpdate(op) ? dsRequest.getValues() : dsRequest.getCriteria();
        }
        if (List.class.isAssignableFrom(type)) return dsRequest.getValueSets();
        // Parameter types not matched above, primitives included, receive null.
        return null;
    }

    /**
     * Evaluates the script stored under scriptAttribute (transformRequestScript ...) in the
     * operation binding when one is given, else in the DataSource's config. The script sees
     * dsRequest, criteria, values, oldValues, dataSource, rpcManager, requestContext and the
     * request's script context; its value is returned (null when there is no script).
     */
    public static Object evalInlineScript(DSRequest dsRequest, RPCManager rpcManager, RequestContext context,
                                          Map operationBinding, String scriptAttribute) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        // A given operation binding is the only source: if it lacks the attribute, the DataSource
        // config is not consulted and null is returned.
        Map source = operationBinding != null ? operationBinding : (ds == null ? null : ds.getConfig());
        Object script = source == null ? null : source.get(scriptAttribute);
        if (script == null) return null;
        String language = null;
        String text;
        if (script instanceof Map) {
            language = (String) ((Map) script).get("language");
            Object content = ((Map) script).get("script");
            text = content == null ? null : content.toString();
        } else {
            text = script.toString();
        }
        // Language precedence: the script's own language, then the DataSource's scriptLanguage,
        // then groovy.
        if (language == null && ds != null) language = ds.getConfig().getString("scriptLanguage");
        if (language == null) language = "groovy";

        Map<String, Object> bindings = new HashMap<String, Object>();
        // The script context goes in first so the standard names below replace any entries with
        // the same keys.
        if (dsRequest.getScriptContext() != null) bindings.putAll(dsRequest.getScriptContext());
        bindings.put("dsRequest", dsRequest);
        bindings.put("criteria", dsRequest.getCriteria());
        bindings.put("values", dsRequest.getValues());
        bindings.put("oldValues", dsRequest.getOldValues());
        bindings.put("dataSource", ds);
        bindings.put("rpcManager", rpcManager);
        bindings.put("requestContext", context);

        DataTypeMap params = new DataTypeMap();
        params.put("engineName", language);
        params.put("script", text);
        params.put("bindings", bindings);
        IScript iscript = Scripting.getScript(language);
        iscript.configure(params);
        Map<String, Object> result = iscript.eval();
        return result == null ? null : result.get("evalResult");
    }
}
