package com.belvenix.interfaces;

import com.belvenix.servlet.RequestContext;

import java.io.ByteArrayOutputStream;

/**
 * Gzip compression of a servlet response, for a request whose compression was switched on
 * (ServletTools.enableCompression) and whose client accepts gzip.
 */
public interface IServletCompression {

    /** True when compression is on for the request and the client accepts gzip. */
    boolean canCompress(RequestContext context);

    /** Switches the context's response to gzip if it can; what is written after is compressed. */
    boolean compressIfPossible(RequestContext context);

    /** Finishes a response that compressIfPossible switched to gzip. */
    void completeResponse(RequestContext context) throws Exception;

    /** Sends the buffer as the response body, gzip-encoded when the request allows it. */
    void compressAndSend(RequestContext context, ByteArrayOutputStream wrapBuf) throws Exception;

    /** As above; bodies shorter than compressThreshold bytes go plain. */
    void compressAndSend(RequestContext context, ByteArrayOutputStream wrapBuf, int compressThreshold) throws Exception;
}
