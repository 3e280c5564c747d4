package com.belvenix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stream and reader helpers.
 */
public class IOUtil {

    /** Copies all of in to out; closes neither. */
    public static long copyStreams(InputStream in, OutputStream out) throws IOException {
        // Returns the number of bytes copied. in is left at its end, and out is neither flushed
        // nor closed here.
        return in.transferTo(out);
    }

    /** Reads reader to its end and closes it. */
    public static String readerToString(Reader reader) throws IOException {
        // Putting the parameter in try-with-resources closes the caller's reader, even when the
        // copy throws.
        try (Reader r = reader) {
            StringWriter out = new StringWriter();
            r.transferTo(out);
            return out.toString();
        }
    }

    /**
     * A Reader over contents: a Reader as it is, a String, an InputStream or byte[] read as UTF-8,
     * anything else as its toString(); null for null.
     */
    public static Reader makeReader(Object contents) {
        // A null cast to Reader stays null, so this one test covers both the null case and the
        // Reader case.
        if (contents == null || contents instanceof Reader) return (Reader) contents;
        if (contents instanceof InputStream) {
            // The stream is wrapped, not copied, so closing the returned Reader also closes it.
            return new InputStreamReader((InputStream) contents, StandardCharsets.UTF_8);
        }
        if (contents instanceof byte[]) {
            return new InputStreamReader(new ByteArrayInputStream((byte[]) contents), StandardCharsets.UTF_8);
        }
        return new StringReader(contents.toString());
    }

    /**
     * Shared by all threads. incrementAndGet gives every call its own count, even two calls on the
     * same thread.
     */
    private static final AtomicLong tmpFileCounter = new AtomicLong();

    /**
     * prefix made unique to this process, thread and call (".pid.threadId.count" appended), so
     * concurrent writers never share a temporary file.
     */
    public static String threadSafeTmpFileName(String prefix) {
        // Example: prefix "out", pid 4120, thread 17, third call overall gives "out.4120.17.3".
        return prefix + "." + ProcessHandle.current().pid() + "." + Thread.currentThread().getId()
                + "." + tmpFileCounter.incrementAndGet();
    }
}
