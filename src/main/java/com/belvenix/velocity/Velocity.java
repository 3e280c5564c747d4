package com.belvenix.velocity;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;

import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Velocity templates in DataSource definitions, field value expressions and mail: evaluation
 * of a template against a context map, and the standard context a request's templates see:
 * dsRequest, criteria, values, oldValues, dataSource, currentDate, transactionDate, userId,
 * config, and with a servlet request servletRequest, session, httpParameters and
 * requestAttributes.
 */
public class Velocity extends Base {

    private static Logger log = new Logger(Velocity.class.getName());

    /**
     * Matches a template that is only one reference, with an optional "!" and braces and a dotted,
     * indexed or call tail: "$values.id", "${record.name}", "$!a.get('x')". Any text around it
     * means no match.
     */
    private static final Pattern SINGLE_REFERENCE = Pattern.compile("^\\$!?\\{?[a-zA-Z_][\\w.\\[\\]'\"()]*\\}?$");

    private static VelocityEngine engine;

    /**
     * Built on first use and shared. synchronized so that concurrent first calls build only one
     * engine.
     */
    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            VelocityEngine e = new VelocityEngine();
            // Non-strict: an undefined reference renders as written instead of throwing.
            e.setProperty(RuntimeConstants.RUNTIME_REFERENCES_STRICT, "false");
            e.init();
            engine = e;
        }
        return engine;
    }

    public static Map getStandardContextMap(DSRequest dsRequest) {
        return getStandardContextMap(dsRequest, 0);
    }

    /** The standard context; values are those of the valueSetIndex-th value set. */
    public static Map getStandardContextMap(DSRequest dsRequest, int valueSetIndex) {
        Map<String, Object> context = new HashMap<String, Object>();
        // config and currentDate are always present, even without a request.
        context.put("config", config);
        context.put("currentDate", new Date());
        if (dsRequest == null) return context;
        context.put("dsRequest", dsRequest);
        try {
            context.put("criteria", dsRequest.getCriteria());
            List valueSets = dsRequest.getValueSets();
            // With value sets, values is the one at valueSetIndex. An index past the end falls
            // back to getValues().
            Object values = valueSets != null && valueSets.size() > valueSetIndex ? valueSets.get(valueSetIndex)
                                                                                 : dsRequest.getValues();
            context.put("values", values);
            context.put("oldValues", dsRequest.getOldValues());
            context.put("dataSource", dsRequest.getDataSource());
            context.put("userId", dsRequest.getUserId());
            // Without an RPCManager, transactionDate is the same Date as currentDate.
            context.put("transactionDate", dsRequest.getRPCManager() != null
                    ? dsRequest.getRPCManager().getFromTemplateContext("transactionDate") : context.get("currentDate"));
        } catch (Exception e) {
            // A failure keeps the keys put so far, and the context is still returned.
            log.warn("Could not fill the template context from the request", e);
        }
        HttpServletRequest request = dsRequest.getContext() == null ? null : dsRequest.getContext().request;
        if (request != null) {
            context.put("servletRequest", request);
            // false: building a template context never creates a session, so session is null when
            // none exists.
            context.put("session", request.getSession(false));
            context.put("httpParameters", request.getParameterMap());
            // A snapshot of the attributes as they are at this moment.
            Map<String, Object> attributes = new HashMap<String, Object>();
            for (java.util.Enumeration<String> e = request.getAttributeNames(); e.hasMoreElements();) {
                String name = e.nextElement();
                attributes.put(name, request.getAttribute(name));
            }
            context.put("requestAttributes", attributes);
        }
        return context;
    }

    /** The template rendered against the context. */
    public static String evaluate(String template, Map context) throws Exception {
        return (String) evaluate(template, context, "template", null, false, false, null, false);
    }

    public static Object evaluate(String template, Map context, String logName, DataSource dataSource,
                                  boolean escapeHTML, boolean returnObject) throws Exception {
        return evaluate(template, context, logName, dataSource, escapeHTML, returnObject, null, false);
    }

    /**
     * Evaluates the template. With returnObject, a template that is one reference ("$values.id")
     * gives the referenced object itself rather than its String form. escapeHTML escapes the
     * rendered text; escapeStringValues escapes String values of the context before rendering.
     * additionalContext, if given, is added to the context.
     */
    public static Object evaluate(String template, Map context, String logName, DataSource dataSource,
                                  boolean escapeHTML, boolean returnObject, Map additionalContext,
                                  boolean escapeStringValues) throws Exception {
        if (template == null) return null;
        VelocityContext vc = new VelocityContext();
        if (context != null) {
            for (Object key : context.keySet()) {
                Object value = context.get(key);
                // Only top-level String values are escaped; Strings inside maps or beans pass
                // through as they are.
                if (escapeStringValues && value instanceof String) value = StringEscapeUtils.escapeXml10((String) value);
                vc.put(String.valueOf(key), value);
            }
        }
        if (additionalContext != null) {
            // Added after context, so on a key clash these values win.
            for (Object key : additionalContext.keySet()) vc.put(String.valueOf(key), additionalContext.get(key));
        }
        String name = logName == null ? "template" : logName;
        String trimmed = template.trim();
        // Only here can the result be something other than a String.
        if (returnObject && SINGLE_REFERENCE.matcher(trimmed).matches()) {
            // For example, this becomes "#set($__evalResult = $values.id)". The rendered output is
            // discarded and the value is read back below.
            String ref = trimmed.replace("$!", "$");
            engine().evaluate(vc, new StringWriter(), name, "#set($__evalResult = " + ref + ")");
            // Read from vc; the #set does not touch the caller's map.
            return vc.get("__evalResult");
        }
        StringWriter out = new StringWriter();
        engine().evaluate(vc, out, name, template);
        String result = out.toString();
        // escapeHTML applies to the whole output, literal template text included.
        return escapeHTML ? StringEscapeUtils.escapeHtml4(result) : result;
    }

    /** Makes $masterId in the context resolve to the request's master record id for the field. */
    public static void setMasterIdHandler(Map context, final DSRequest dsRequest, final String fieldName) {
        // toString does the lookup, so the master id is fetched only when a template renders
        // $masterId, and again on each rendering.
        context.put("masterId", new Object() {
            @Override
            public String toString() {
                try {
                    return String.valueOf(dsRequest.getMasterId(fieldName, true));
                } catch (Exception e) {
                    // A failed lookup renders as empty text and does not fail the template.
                    return "";
                }
            }
        });
    }

    public static String evaluateAsString(String template, Map context) throws Exception {
        return evaluate(template, context);
    }

    /**
     * A custom SQL expression rendered against the context (of the request's DataSource). With
     * autoQuote, String values of the context are written as SQL string literals (quoted, with
     * quotes doubled), so they cannot end the literal they stand in.
     */
    public static String evaluateWithSnippets(String template, Map context, String logName, DSRequest dsRequest,
                                              boolean autoQuote, boolean escapeHTML) throws Exception {
        Map quoted = context;
        // The caller's map is never changed; quoting works on a copy, and without autoQuote the
        // map is used as it is.
        if (autoQuote && context != null) {
            quoted = new java.util.LinkedHashMap();
            for (Object key : context.keySet()) {
                Object value = context.get(key);
                // Only these three maps are quoted inside; maps under other keys pass with their
                // Strings unquoted.
                if (value instanceof Map && ("values".equals(key) || "criteria".equals(key) || "oldValues".equals(key))) {
                    value = quoteNested((Map) value);
                }
                // Example: O'Brien becomes 'O''Brien', so "name = $values.name" renders one
                // complete literal.
                quoted.put(key, quoteString(value));
            }
        }
        return (String) evaluate(template, quoted, logName, dsRequest == null ? null : dsRequest.getDataSource(),
                escapeHTML, false);
    }

    private static Map quoteNested(Map map) {
        Map copy = new java.util.LinkedHashMap();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            // Nested maps are copied and quoted at any depth; lists and other values are left as
            // they are.
            if (value instanceof Map) value = quoteNested((Map) value);
            copy.put(key, quoteString(value));
        }
        return copy;
    }

    // a String as a SQL string literal (quoted, with quotes doubled); other values as they are
    private static Object quoteString(Object value) {
        return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : value;
    }
}
