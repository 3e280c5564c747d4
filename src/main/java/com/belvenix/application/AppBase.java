package com.belvenix.application;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.servlet.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An application: the operations it defines (operation name to its config: dataSource, type)
 * and the constraints and outputs per user type, and the default execution of a DSRequest,
 * which hands it to its DataSource. Applications are found by ID; an application's operations
 * come from the "apps.&lt;appID&gt;.operations" setting, and the "builtinApplication" that every
 * request uses by default has none of its own.
 */
public class AppBase extends Base {

    /**
     * One instance per appID, created once by computeIfAbsent and shared by every later lookup.
     */
    private static final Map<String, AppBase> apps = new ConcurrentHashMap<String, AppBase>();

    protected String appID;
    protected Map operations;

    public AppBase(String appID) {
        this.appID = appID;
        Object ops = config.get("apps." + appID + ".operations");
        // A missing or non-Map setting gives an empty map, so operations is never null. The
        // setting is read only when the instance is created.
        operations = ops instanceof Map ? (Map) ops : new HashMap();
    }

    public static AppBase findByAppID(String appID) {
        // A null appID means the built-in application.
        if (appID == null) appID = "builtinApplication";
        return apps.computeIfAbsent(appID, AppBase::new);
    }

    public String getAppID() {
        return appID;
    }

    public Map getOperationsMap() {
        return operations;
    }

    /** The user types of the current user; an application without user types has none. */
    public List userIsOfTypes() throws Exception {
        return new ArrayList();
    }

    /** Constraints (field lists) the operation imposes on this user type; null for none. */
    public List getConstraintsForUserType(String userType, String operation) {
        Map op = (Map) operations.get(operation);
        // The user type is not consulted here; an operation with no config has no constraints.
        return op == null ? null : (List) op.get("constraints");
    }

    /** Outputs the operation limits this user type to; null for all fields. */
    public List getOutputsForUserType(String userType, String operation) {
        Map op = (Map) operations.get(operation);
        return op == null ? null : (List) op.get("outputs");
    }

    /** Runs the request on its DataSource. */
    public DSResponse execute(DSRequest dsRequest, RequestContext context) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        if (ds == null) {
            throw new Exception("No DataSource '" + dsRequest.getDataSourceName() + "' for "
                              + dsRequest.getOperationType() + " request");
        }
        return ds.execute(dsRequest);
    }
}
