package com.belvenix.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * A Writer (UTF-8) whose file appears only when the writer is closed, whole: it writes through an
 * {@link AtomicFileOutputStream}.
 */
public class AtomicFileWriter extends OutputStreamWriter {

    public AtomicFileWriter(String fileName) throws IOException {
        // Nothing appears under fileName until close. A writer that is never closed leaves only
        // its temp file.
        super(new AtomicFileOutputStream(fileName), StandardCharsets.UTF_8);
    }
}
