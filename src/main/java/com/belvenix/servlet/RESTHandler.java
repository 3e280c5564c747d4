package com.belvenix.servlet;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCManager;
import com.belvenix.xml.XML;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DataSource operations over plain HTTP. The request is either a body (POST) in JSON or XML
 * <pre>
 * {"dataSource": "supplyItem", "operationType": "add", "data": {...}, "oldValues": {...},
 *  "startRow": 0, "endRow": 50, "sortBy": ["itemName"], "textMatchStyle": "exact"}
 * &lt;request&gt;&lt;dataSource&gt;supplyItem&lt;/dataSource&gt;&lt;operationType&gt;fetch&lt;/operationType&gt;
 *     &lt;data&gt;&lt;record category="Office"/&gt;&lt;/data&gt;&lt;/request&gt;
 * </pre>
 * or URL parameters: <code>_dataSource</code> (or <code>dataSource</code>),
 * <code>_operationType</code> (or <code>operationType</code>), <code>_startRow</code>,
 * <code>_endRow</code>, <code>_sortBy</code>, <code>_textMatchStyle</code>, and every other
 * parameter not starting with "_" or "isc_" as a field of data. The data is the criteria of a
 * fetch or remove and the values of an add or update. <code>isc_dataFormat</code> (json, the
 * default, or xml) picks the format of the body and of the answer:
 * <code>{"response": {"status": 0, "startRow", "endRow", "totalRows", "data": [...]}}</code> or
 * <code>&lt;response&gt;&lt;status&gt;0&lt;/status&gt;...&lt;data&gt;&lt;record .../&gt;&lt;/data&gt;&lt;/response&gt;</code>.
 * A viewFile or downloadFile operation (of an SQL DataSource: the record by its primary key)
 * answers with the content of the field that <code>download_fieldname</code> names.
 */
public class RESTHandler extends BaseServlet {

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
        // The format comes from the URL parameter, so it is known before the body is parsed. It
        // picks both how the body is read and how the answer is written; any value but xml means
        // JSON.
        boolean xml = "xml".equalsIgnoreCase(request.getParameter("isc_dataFormat"));
        try {
            RPCManager rpc = new RPCManager(request, response);
            // This runs outside the inner try, so an unreadable body, or one that is not a single
            // object, goes to handleError instead of a failure response.
            Map<String, Object> rest = readRequest(request, xml);
            Map<String, Object> result;
            // The request is declared here so the catch can register a failure against it. It
            // stays null when the constructor fails.
            DSRequest dsRequest = null;
            try {
                dsRequest = new DSRequest(toRequestData(rest), rpc.getContext(), rpc);
                if (dsRequest.getDataSource() == null) {
                    throw new Exception("No DataSource '" + rest.get("dataSource") + "'");
                }
                DSResponse dsResponse = dsRequest.execute();
                // A download skips the response map and writes bytes directly. The transaction is
                // completed in the finally, even when writing fails, and the return keeps it from
                // being completed a second time.
                if (dsRequest.isDownload() && dsResponse.statusIsSuccess()) {
                    try {
                        sendDownload(rpc.getContext(), dsRequest, dsResponse);
                    } finally {
                        rpc.completeTransaction(java.util.Collections.singletonList(dsRequest));
                    }
                    return;
                }
                result = IDACall.responseToMap(dsResponse);
            } catch (Exception e) {
                log.warn("REST request failed: " + e, e);
                DSResponse failed = new DSResponse();
                failed.setFailure(String.valueOf(e.getMessage()));
                // A failure is registered only when a DSRequest was built.
                if (dsRequest != null) rpc.getDsTransaction().registerResponse(dsRequest, failed);
                result = IDACall.responseToMap(failed);
            }
            // The list holds null when the DSRequest could not be built.
            rpc.completeTransaction(java.util.Collections.singletonList(dsRequest));
            send(rpc.getContext(), result, xml);
        } catch (Throwable e) {
            handleError(response, e);
        }
    }

    /** The operation as a Map of dataSource, operationType, data, oldValues, startRow ... */
    protected Map<String, Object> readRequest(HttpServletRequest request, boolean xml) throws Exception {
        Map<String, Object> rest = new LinkedHashMap<String, Object>();
        // A body is read only for POSTs that are not form-encoded. Form fields arrive through the
        // parameter names instead.
        String body = "POST".equals(request.getMethod()) && !isForm(request)
                      ? new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        if (!body.trim().isEmpty()) {
            Object parsed = xml ? XML.toDSRecords(new StringReader(body)) : JSTranslater.instance().fromJS(body);
            rest.putAll((Map) parsed);
            Object data = rest.get("data");
            // <data><record .../></data> holds one record
            if (xml && data instanceof Map && ((Map) data).size() == 1 && ((Map) data).get("record") != null) {
                rest.put("data", ((Map) data).get("record"));
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            String value = request.getParameter(name);
            // isc_ parameters only steer the handler and never reach the operation.
            if (name.startsWith("isc_")) continue;
            if (name.startsWith("_")) {
                // putIfAbsent lets values from the body win over URL parameters. For example,
                // _startRow=0 adds startRow "0" as a string only when the body has no startRow.
                rest.putIfAbsent(name.substring(1), value);
            } else if (name.equals("dataSource") || name.equals("operationType")) {
                rest.putIfAbsent(name, value);
            } else {
                data.put(name, value);
            }
        }
        // URL fields are ignored when the body already supplied data.
        if (!data.isEmpty() && rest.get("data") == null) rest.put("data", data);
        return rest;
    }

    private static boolean isForm(HttpServletRequest request) {
        String type = request.getContentType();
        return type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded");
    }

    /** The request data DSRequest reads, from the REST operation. */
    protected Map<String, Object> toRequestData(Map<String, Object> rest) {
        String dataSource = (String) rest.get("dataSource");
        // Without an operationType, the operation is a fetch.
        String operationType = rest.get("operationType") != null ? (String) rest.get("operationType") : "fetch";
        Map<String, Object> requestData = new LinkedHashMap<String, Object>();
        Map<String, Object> opConfig = new LinkedHashMap<String, Object>();
        opConfig.put("dataSource", dataSource);
        opConfig.put("operationType", operationType);
        if (rest.get("textMatchStyle") != null) opConfig.put("textMatchStyle", rest.get("textMatchStyle"));
        // For example, supplyItem and add give "supplyItem_add". A missing dataSource gives
        // "null_add".
        requestData.put("operation", dataSource + "_" + operationType);
        requestData.put("operationConfig", opConfig);
        Object data = rest.get("data");
        boolean valuesOperation = DataSource.isAdd(operationType) || DataSource.isUpdate(operationType);
        // Add and update take the data as values. Every other type, fetch and remove included,
        // takes it as criteria.
        if (data != null) requestData.put(valuesOperation ? "values" : "criteria", data);
        for (String key : new String[] {"oldValues", "startRow", "endRow", "sortBy"}) {
            if (rest.get(key) != null) requestData.put(key, rest.get(key));
        }
        return requestData;
    }

    protected void send(RequestContext context, Map<String, Object> result, boolean xml) throws Exception {
        if (xml) {
            StringWriter out = new StringWriter();
            out.write("<response>\n");
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                Object value = entry.getValue();
                // A list of records, or one record Map, is written as record elements, and each
                // item must be a Map. Data of any other kind goes through writeElements.
                if (entry.getKey().equals("data") && (value instanceof List || value instanceof Map)) {
                    out.write("<data>\n");
                    for (Object record : value instanceof List ? (List) value : List.of(value)) {
                        XML.recordToXML("record", (Map) record, out);
                    }
                    out.write("</data>\n");
                } else if (value != null) {
                    writeElements(entry.getKey(), value, out);
                }
            }
            out.write("</response>\n");
            sendText(context, out.toString(), "text/xml");
        } else {
            Map<String, Object> wrapped = new LinkedHashMap<String, Object>();
            wrapped.put("response", result);
            sendText(context, JSTranslater.strict().toJS(wrapped), "application/json");
        }
    }

    /**
     * A value as elements named tag: a Map's entries as child elements (errors by field), each
     * item of a List in turn, any other value as text.
     */
    private static void writeElements(String tag, Object value, Writer out) throws IOException {
        if (value instanceof List) {
            // A list repeats the tag. For example, errors {"a": ["x", "y"]} gives
            // <errors><a>x</a><a>y</a></errors>.
            for (Object item : (List) value) writeElements(tag, item, out);
            return;
        }
        out.write("<" + tag + ">");
        if (value instanceof Map) {
            out.write("\n");
            for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) writeElements(String.valueOf(entry.getKey()), entry.getValue(), out);
        } else {
            out.write(escapeXML(String.valueOf(value)));
        }
        out.write("</" + tag + ">\n");
    }

    /**
     * The download field of the record a viewFile or downloadFile request fetched, inline for
     * viewFile and as an attachment for downloadFile, named by the request's download_filename,
     * else by the record's file name field; its type is that name's, when the name has one.
     */
    protected void sendDownload(RequestContext context, DSRequest dsRequest, DSResponse dsResponse) throws Exception {
        String field = dsRequest.getDownloadFieldName();
        Map record = dsResponse.getDataMap();
        // A missing record or field yields an empty body.
        Object value = record == null ? null : record.get(field);
        byte[] bytes = value instanceof byte[] ? (byte[]) value
                     : value == null ? new byte[0] : value.toString().getBytes(StandardCharsets.UTF_8);
        Object stored = record == null ? null : record.get(dsRequest.getDataSource().getFilenameField(field));
        String fileName = dsRequest.getDownloadFileName();
        // The name is taken from the request's download_filename first, then the stored file name,
        // then the field name.
        if (fileName == null) fileName = stored != null ? stored.toString() : field;
        // Without a servlet context, or for an unknown extension, the type is
        // application/octet-stream.
        String type = context.servletContext == null ? null : context.servletContext.getMimeType(fileName);
        context.response.setContentType(type != null ? type : "application/octet-stream");
        context.response.setHeader("Content-Disposition", ("viewFile".equals(dsRequest.getOperationType())
                ? "inline" : "attachment") + "; filename=\"" + fileName.replace("\"", "") + "\"");
        context.response.setContentLength(bytes.length);
        context.response.getOutputStream().write(bytes);
    }

    private static String escapeXML(String text) {
        // Only element text is written, so &, < and > are the characters to replace. & goes first
        // so the entities added after it are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
