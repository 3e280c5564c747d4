package com.belvenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and reader helpers.
 */
public class IOUtil {

    /** Copies all of in to out; closes neither. */
    public static long copyStreams(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
