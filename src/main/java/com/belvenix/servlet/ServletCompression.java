/*
 * Compression is allowed only when canCompress passes: the request carries the attribute set by
 * ServletTools.enableCompression, the response exists and is not yet committed, and
 * Accept-Encoding accepts gzip. A streaming response goes through compressIfPossible, which swaps
 * context.response for a GzipResponse; completeResponse must then be called after the body is
 * written, or the gzip stream is never closed. A fully buffered body goes through compressAndSend
 * instead, which compresses it in one piece and writes it with its exact length.
 */
package com.belvenix.servlet;

import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.IServletCompression;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Gzip-encodes servlet responses (through {@link Compression}) for requests whose compression was
 * switched on by {@link ServletTools#enableCompression} and whose client sends gzip in
 * Accept-Encoding; other responses go out as they are.
 */
public class ServletCompression implements IServletCompression {

    private final ICompression compression = new Compression();

    /**
     * A committed response has already sent its headers, so Content-Encoding could no longer be
     * set; compressionEnabled also guarantees context.request is non-null before its header is
     * read.
     */
    public boolean canCompress(RequestContext context) {
        if (!ServletTools.compressionEnabled(context) || context.response == null
            || context.response.isCommitted()) return false;
        return acceptsGzip(context.request.getHeader("Accept-Encoding"));
    }

    // gzip (or x-gzip, or *) named in Accept-Encoding without q=0
    static boolean acceptsGzip(String acceptEncoding) {
        if (acceptEncoding == null) return false;
        // Each coding is checked on its own, so "gzip;q=0, *" refuses gzip but is accepted through
        // "*", while "gzip;q=0.000" alone gives false.
        for (String coding : acceptEncoding.toLowerCase().split(",")) {
            String[] parts = coding.trim().split(";");
            String name = parts[0].trim();
            if (!name.equals("gzip") && !name.equals("x-gzip") && !name.equals("*")) continue;
            boolean refused = false;
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim().replace(" ", "");
                // Only zero weights refuse: "q=0", "q=0." and "q=0.00" match, but "q=0.001" or
                // "q=0.5" do not and leave the coding accepted.
                if (param.matches("q=0(\\.0*)?")) refused = true;
            }
            if (!refused) return true;
        }
        return false;
    }

    /** Replaces the context's response by one whose body is gzip-encoded, when it can. */
    public boolean compressIfPossible(RequestContext context) {
        // Returning true for an already wrapped response keeps a second call from nesting one gzip
        // stream inside another.
        if (context.response instanceof GzipResponse) return true;
        if (!canCompress(context)) return false;
        try {
            context.response = new GzipResponse(context.response,
                                                compression.getPrimedGZIPOutputStream(context.response.getOutputStream(), false));
        } catch (Exception e) {
            // On failure context.response is left as it was, so the caller sends the body
            // uncompressed.
            return false;
        }
        return true;
    }

    public void completeResponse(RequestContext context) throws Exception {
        // Does nothing when compressIfPossible never wrapped the response.
        if (context.response instanceof GzipResponse) ((GzipResponse) context.response).finish();
    }

    public void compressAndSend(RequestContext context, ByteArrayOutputStream wrapBuf) throws Exception {
        compressAndSend(context, wrapBuf, 0);
    }

    public void compressAndSend(RequestContext context, ByteArrayOutputStream wrapBuf, int compressThreshold)
            throws Exception {
        HttpServletResponse response = context.response;
        ByteArrayOutputStream body = wrapBuf;
        // The two-argument form passes 0, so any allowed body is compressed; with a threshold of
        // 1024, a 500-byte buffer goes out plain.
        if (wrapBuf.size() >= compressThreshold && canCompress(context)) {
            body = compression.compressBuffer(wrapBuf, response.getContentType());
            response.setHeader("Content-Encoding", "gzip");
        }
        // Vary is added whether or not this body was compressed, since the same URL can answer
        // either way depending on the client's header.
        response.addHeader("Vary", "Accept-Encoding");
        // The length set is that of the bytes actually written, the compressed size when the body
        // was gzipped.
        response.setContentLength(body.size());
        OutputStream out = response.getOutputStream();
        body.writeTo(out);
        out.flush();
    }

    // the response's body goes through a gzip stream
    static class GzipResponse extends HttpServletResponseWrapper {
        private final OutputStream gzip;
        private ServletOutputStream stream;
        private PrintWriter writer;

        GzipResponse(HttpServletResponse response, OutputStream gzip) {
            super(response);
            this.gzip = gzip;
            // Headers are set on the wrapped response at construction, before any body byte can
            // commit it.
            response.setHeader("Content-Encoding", "gzip");
            response.addHeader("Vary", "Accept-Encoding");
        }

        @Override
        public ServletOutputStream getOutputStream() {
            if (stream == null) {
                stream = new ServletOutputStream() {
                    public void write(int b) throws IOException { gzip.write(b); }
                    public void write(byte[] b, int off, int len) throws IOException { gzip.write(b, off, len); }
                    // Writes are blocking: every stream is reported ready and no write listener is
                    // ever called.
                    public boolean isReady() { return true; }
                    public void setWriteListener(WriteListener listener) { }
                };
            }
            return stream;
        }

        @Override
        public PrintWriter getWriter() {
            if (writer == null) {
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), java.nio.charset.Charset.forName(getCharacterEncoding())));
            }
            return writer;
        }

        // the length of the plain body is not that of the gzip body
        @Override
        public void setContentLength(int len) { }

        @Override
        public void setContentLengthLong(long len) { }

        void finish() throws IOException {
            // The PrintWriter and its OutputStreamWriter buffer characters, so they are flushed
            // into the gzip stream before closing it writes the gzip trailer.
            if (writer != null) writer.flush();
            gzip.close();
        }
    }
}
