/*
 * The stream writes into a temporary file made in the target's own directory, and close() moves
 * that file over the target, then deletes whatever temporary file is left. The public constructor
 * resolves the path and chains to the constructor that creates the temporary file.
 */
package com.belvenix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file beside the target and moves it into place on close, so the target
 * is replaced as a whole and never left half-written.
 */
public class AtomicFileOutputStream extends FilterOutputStream {

    private final File target;
    private final File temp;
    private boolean closed = false;

    public AtomicFileOutputStream(String fileName) throws IOException {
        // The absolute path gives a non-null getParentFile() even for a bare name such as
        // "out.txt".
        this(new File(fileName).getAbsoluteFile());
    }

    private AtomicFileOutputStream(File target) throws IOException {
        this(target, File.createTempFile(target.getName() + ".", ".tmp", target.getParentFile()));
    }

    private AtomicFileOutputStream(File target, File temp) throws IOException {
        super(new FileOutputStream(temp));
        this.target = target;
        this.temp = temp;
    }

    /**
     * Passes the whole slice on at once, since FilterOutputStream's default writes it one byte at
     * a time.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // A second close() returns here and does not try the move again.
        if (closed) return;
        closed = true;
        try {
            super.close();
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone; after a failed one this removes
            // it.
            temp.delete();
        }
    }
}
