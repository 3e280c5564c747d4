package com.belvenix.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicListHeaderIterator;

/**
 * A completed HTTP exchange as {@link HttpUtil} returns it: the status, the response headers and
 * the whole body, read before the connection was released.
 */
public class SimpleHttpResponse {

    private final int statusCode;
    private final Header[] headers;
    private final byte[] body;
    private final Charset charset;

    public SimpleHttpResponse(int statusCode, Header[] headers, byte[] body, Charset charset) {
        this.statusCode = statusCode;
        // Null becomes an empty array, so headerIterator never sees null.
        this.headers = headers != null ? headers : new Header[0];
        // Kept as given, without a copy; may be null.
        this.body = body;
        // A response that names no charset is decoded as UTF-8.
        this.charset = charset != null ? charset : StandardCharsets.UTF_8;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** True for a 2xx status. */
    public boolean isSuccess() {
        // 1xx and 3xx statuses also count as not successful.
        return statusCode >= 200 && statusCode < 300;
    }

    /** The body as text, in the charset the server named (UTF-8 otherwise); null when empty. */
    public String getBodyAsString() {
        if (body == null || body.length == 0) return null;
        return new String(body, charset);
    }

    /** The response headers of the given name, in the order the server sent them. */
    public HeaderIterator headerIterator(String name) {
        // A null name iterates all headers; names match without regard to case.
        return new BasicListHeaderIterator(Arrays.asList(headers), name);
    }
}
