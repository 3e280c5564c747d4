/*
 * Writes a CSS file and a JS file, runs CompressFile.main on both paths, and checks that each gets
 * a sibling with .gz appended whose decompressed bytes equal the input exactly. A path that does
 * not exist must make main throw FileNotFoundException.
 */
package com.belvenix.compression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressFileTest {

    @TempDir
    Path dir;

    /**
     * Decompresses the whole file into memory for a byte-for-byte comparison.
     */
    private byte[] gunzip(Path file) throws Exception {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return in.readAllBytes();
        }
    }

    @Test
    void writesGzipThatDecodesToEachInput() throws Exception {
        // Fifty repeats of one line give input that compresses well.
        Path css = Files.writeString(dir.resolve("app.css"), "body { color: red; }\n".repeat(50));
        // .js files are padded in the gzip header; the content must still come back unchanged
        Path js = Files.writeString(dir.resolve("app.js"), "var x = 1;\nfunction f() { return x; }\n");

        // Several paths in one call; each is compressed on its own.
        CompressFile.main(new String[] {css.toString(), js.toString()});

        assertArrayEquals(Files.readAllBytes(css), gunzip(dir.resolve("app.css.gz")));
        assertArrayEquals(Files.readAllBytes(js), gunzip(dir.resolve("app.js.gz")));
    }

    @Test
    void missingFileFails() {
        assertThrows(FileNotFoundException.class,
                () -> CompressFile.main(new String[] {dir.resolve("absent.txt").toString()}));
    }
}
