package com.belvenix.servlet;

import com.belvenix.base.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the framework's servlets and filters.
 */
public class ServletTools {

    /** The request attribute that marks a request whose response may be compressed. */
    public static final String COMPRESSION_ENABLED_ATTRIBUTE = "com.belvenix.servlet.compressionEnabled";

    /**
     * Switches compression on for the context's request; it holds for the whole request, through
     * includes and forwards, and is used by whatever the framework sends for it afterwards.
     */
    public static void enableCompression(RequestContext context) {
        if (context != null && context.request != null) {
            // The flag is stored on the request rather than in the RequestContext, so any context
            // later built for the same request sees it.
            context.request.setAttribute(COMPRESSION_ENABLED_ATTRIBUTE, Boolean.TRUE);
        }
    }

    public static boolean compressionEnabled(RequestContext context) {
        return context != null && context.request != null
               && Boolean.TRUE.equals(context.request.getAttribute(COMPRESSION_ENABLED_ATTRIBUTE));
    }

    /**
     * The parameters of a URL query string (without the leading "?"), decoded as UTF-8; a name
     * given twice keeps its first value. Null gives an empty map.
     */
    public static Map<String, String> parseQueryString(String queryString) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (queryString == null) return params;
        // A leading "?" is dropped, so "?a=1" and "a=1" parse alike.
        if (queryString.startsWith("?")) queryString = queryString.substring(1);
        for (String pair : queryString.split("&")) {
            // Empty pairs, as in "a=1&&b=2", are skipped.
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            // The split is at the first '='. "a=b=c" gives a → "b=c", and "flag" with no '=' gives
            // flag → "". URLDecoder turns '+' into a space.
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(name, value);
        }
        return params;
    }

    /** True when the URI is that of the realtime messaging endpoint (messaging.websocket.URI). */
    public static boolean isRealtimeMessaging(String requestURI) {
        // The endpoint is read from Config on every call.
        String endpoint = Config.getGlobal().getString("messaging.websocket.URI");
        if (requestURI == null || endpoint == null || endpoint.isEmpty()) return false;
        int query = requestURI.indexOf('?');
        if (query >= 0) requestURI = requestURI.substring(0, query);
        // The query is cut off first, and then the suffix is compared. With endpoint "/ws",
        // "/app/ws?x=1" gives true.
        return requestURI.endsWith(endpoint);
    }
}
