package com.belvenix.servlet;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The endpoint of the client's RPC transactions. A transaction is JSON, posted as the request
 * body (or as the form parameter <code>_transaction</code>):
 * <pre>
 * {"transactionNum": 1, "operations": [
 *     {"operationConfig": {"dataSource": "supplyItem", "operationType": "fetch"},
 *      "criteria": {"category": "Office"}, "startRow": 0, "endRow": 75},
 *     {"operationConfig": {"dataSource": "supplyItem", "operationType": "add"},
 *      "values": {"itemName": "Pens"}},
 *     {"methodName": "getDefinedDataSourcesAsList", "args": []}
 * ]}
 * </pre>
 * Each DSRequest carries the keys DSRequest reads (operation, operationConfig, criteria,
 * values, oldValues, startRow, endRow, sortBy, textMatchStyle ...); "operation" defaults to
 * <i>dataSource</i>_<i>operationType</i>. A request with a methodName instead is an RPC to that
 * public static method of {@link BuiltinRPC}, or of the subclass of BuiltinRPC its className
 * names (such as <code>{"className": "com.belvenix.tools.AdminConsole", "methodName":
 * "getDefinedDatabases", "args": [true]}</code>). All requests run in the transaction of one
 * {@link RPCManager}, which is committed when all succeeded and rolled back otherwise (a write
 * rolled back then answers a failure); the requests are freed once it has completed. The
 * answer is a JSON array with one response per request, in order:
 * <code>{"status": 0, "data": ..., "startRow", "endRow", "totalRows", "affectedRows", "errors"}</code>;
 * a request that cannot run answers a failure status with the message as its data.
 */
public class IDACall extends BaseServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // There is one RPCManager per HTTP request, and every operation below runs in its
            // transaction.
            RPCManager rpc = new RPCManager(request, response);
            List<Object> requests = readRequests(rpc);
            List<Object> responses = new ArrayList<Object>();
            for (Object req : requests) {
                // readRequests yields three kinds: a DSRequest, a ready failure RPCResponse passed
                // on as it is, or a Map that names an RPC method.
                Object answer = req instanceof DSRequest ? handleDSRequest((DSRequest) req, rpc)
                              : req instanceof RPCResponse ? req
                              : handleRPCRequest((Map) req, rpc);
                // Any failed answer, including one for a request that could not be built, marks
                // the transaction failed. It is then rolled back instead of committed.
                if (((RPCResponse) answer).statusIsError()) rpc.getDsTransaction().registerFailure();
                responses.add(answer);
            }
            // The transaction is completed after every request has run and before anything is
            // sent.
            rpc.completeTransaction(requests);
            sendResponses(rpc.getContext(), responses);
        } catch (Throwable e) {
            handleError(response, e);
        }
    }

    /**
     * The requests of the transaction: a DSRequest for each DataSource operation, the Map of each
     * RPC, and a failed RPCResponse in place of a request that could not be built.
     */
    public static List<Object> readRequests(RPCManager rpc) throws Exception {
        HttpServletRequest request = rpc.getContext().request;
        // The form parameter wins. The body is read only when the parameter is absent.
        String text = request.getParameter("_transaction");
        if (text == null) text = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A blank transaction throws, so processRequest sends no response array.
        if (text.trim().isEmpty()) throw new Exception("No RPC transaction in the request");
        Object transaction = JSTranslater.instance().fromJS(text);
        // Three shapes are accepted: {"operations": [...]}, a bare array, or one operation object,
        // which is wrapped into a list below.
        if (transaction instanceof Map && ((Map) transaction).get("operations") != null) {
            transaction = ((Map) transaction).get("operations");
        }
        List operations = transaction instanceof List ? (List) transaction : List.of(transaction);
        List<Object> requests = new ArrayList<Object>();
        for (Object operation : operations) {
            // The operation is copied so the moves below leave the parsed map untouched. An
            // operation that is not an object throws ClassCastException and fails the whole call,
            // not one request.
            Map data = new LinkedHashMap((Map) operation);
            // A methodName takes precedence over any DataSource keys.
            if (data.get("methodName") != null) {
                requests.add(data);
                continue;
            }
            Map opConfig = (Map) data.get("operationConfig");
            // The flat form is moved into an operationConfig. For example, {"dataSource":
            // "supplyItem", "operationType": "fetch"} becomes operationConfig {dataSource:
            // supplyItem, operationType: fetch}. A missing operationType is stored as null.
            if (opConfig == null && data.get("dataSource") != null) {
                opConfig = new LinkedHashMap();
                opConfig.put("dataSource", data.remove("dataSource"));
                opConfig.put("operationType", data.remove("operationType"));
                data.put("operationConfig", opConfig);
            }
            // A top-level textMatchStyle applies only when operationConfig has none of its own.
            if (opConfig != null && data.get("textMatchStyle") != null) {
                opConfig.putIfAbsent("textMatchStyle", data.get("textMatchStyle"));
            }
            if (data.get("operation") == null && opConfig != null) {
                // For example, supplyItem and fetch give "supplyItem_fetch". A missing part reads
                // "null", as in "supplyItem_null".
                data.put("operation", opConfig.get("dataSource") + "_" + opConfig.get("operationType"));
            }
            try {
                requests.add(new DSRequest(data, rpc.getContext(), rpc));
            } catch (Exception e) {
                // A failure takes the place of the request, so each answer keeps the position of
                // its operation.
                requests.add(failure(e));
            }
        }
        return requests;
    }

    /**
     * This never throws. A failure becomes a failed DSResponse, registered with the transaction
     * against its request.
     */
    protected Object handleDSRequest(DSRequest dsRequest, RPCManager rpc) {
        try {
            // An unknown DataSource name is reported as a failure before execute is called.
            if (dsRequest.getDataSource() == null) {
                throw new Exception("No DataSource '" + dsRequest.getDataSourceName() + "'");
            }
            return dsRequest.execute();
        } catch (Throwable e) {
            log.warn("DSRequest failed: " + e);
            DSResponse failed = new DSResponse();
            // When the exception has no message, the text is "null".
            failed.setFailure(String.valueOf(e.getMessage()));
            rpc.getDsTransaction().registerResponse(dsRequest, failed);
            return failed;
        }
    }

    /**
     * Runs the named public static method of BuiltinRPC, or of the BuiltinRPC subclass the
     * request's className names, with the request's args.
     */
    protected Object handleRPCRequest(Map request, RPCManager rpc) {
        try {
            String methodName = (String) request.get("methodName");
            // Absent args, or args that are not a list, mean a call with no arguments.
            List args = request.get("args") instanceof List ? (List) request.get("args") : List.of();
            String className = (String) request.get("className");
            Class rpcClass = className == null ? BuiltinRPC.class
                : Class.forName(className, false, BuiltinRPC.class.getClassLoader());
            if (!BuiltinRPC.class.isAssignableFrom(rpcClass)) {
                throw new Exception("Class '" + className + "' offers no RPC methods");
            }
            // getMethods lists public methods only, inherited ones included. The declaring-class
            // check drops those of Object. Overloads are matched by argument count alone, and the
            // first match in getMethods order wins.
            for (Method method : rpcClass.getMethods()) {
                if (!method.getName().equals(methodName)
                    || !BuiltinRPC.class.isAssignableFrom(method.getDeclaringClass())
                    || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.size()) continue;
                Object result = Reflection._invokeMethod(method, null, args.toArray());
                // Any other result, including null, is wrapped as the data of a successful
                // RPCResponse.
                return result instanceof RPCResponse ? result : new RPCResponse(result);
            }
            throw new Exception("No RPC method '" + methodName + "' taking " + args.size() + " arguments");
        } catch (Throwable e) {
            return failure(e);
        }
    }

    private static RPCResponse failure(Throwable e) {
        RPCResponse response = new RPCResponse();
        response.setFailure(String.valueOf(e.getMessage()));
        return response;
    }

    /** The JSON form of one response. */
    public static Map<String, Object> responseToMap(Object response) {
        // Every response must be an RPCResponse, DSResponse included, or a ClassCastException
        // follows.
        RPCResponse rpcResponse = (RPCResponse) response;
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", rpcResponse.getStatus());
        if (response instanceof DSResponse) {
            DSResponse dsResponse = (DSResponse) response;
            // Row range and total are sent for fetches only. affectedRows is sent only for a
            // successful non-fetch.
            if (DataSource.isFetch(dsResponse.getOperationType())) {
                result.put("startRow", dsResponse.getStartRow());
                result.put("endRow", dsResponse.getEndRow());
                result.put("totalRows", dsResponse.getTotalRows());
            }
            if (dsResponse.statusIsSuccess() && !DataSource.isFetch(dsResponse.getOperationType())) {
                result.put("affectedRows", dsResponse.getAffectedRows());
            }
            if (dsResponse.getErrors() != null) result.put("errors", dsResponse.getErrors());
            if (dsResponse.getInvalidateCache()) result.put("invalidateCache", true);
        }
        // data is put last, so it follows the other keys in the insertion-ordered map.
        result.put("data", rpcResponse.getData());
        return result;
    }

    /** Writes the responses, in order, as the JSON array that answers the transaction. */
    public static void sendResponses(RequestContext context, List<Object> responses) throws Exception {
        List<Object> out = new ArrayList<Object>();
        for (Object response : responses) out.add(responseToMap(response));
        sendText(context, JSTranslater.strict().toJS(out), "application/json");
    }
}
