/*
 * Gzip-compresses byte arrays, buffers and streams into an in-memory buffer: every compressBuffer
 * overload and the mime-type compressStream reduce to compressStream(InputStream, boolean), which
 * copies the input through the stream getPrimedGZIPOutputStream returns. When padding is asked
 * for, PaddedHeaderStream sits between GZIPOutputStream and the target. It patches the header
 * bytes as they pass and adds the padding before any compressed data.
 */
package com.belvenix.servlet;

import com.belvenix.interfaces.ICompression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of buffers and streams. Padding goes into the gzip header's extra field, so
 * the decompressed content is the input unchanged; it is asked for by JavaScript content.
 */
public class Compression implements ICompression {

    /**
     * Sent as the two-byte little-endian extra-field length: 2048 goes out as 0x00 then 0x08.
     */
    static final int PADDING_LENGTH = 2048;

    /**
     * Case-insensitive: "application/JavaScript" pads, a null type does not.
     */
    static boolean wantsPadding(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().contains("javascript");
    }

    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, String mimeType) throws Exception {
        return compressBuffer(wrapBuf.toByteArray(), wantsPadding(mimeType));
    }

    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, boolean addPadding) throws Exception {
        return compressBuffer(wrapBuf.toByteArray(), addPadding);
    }

    public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, String mimeType) throws Exception {
        return compressBuffer(wrapBuf, wantsPadding(mimeType));
    }

    public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, boolean addPadding) throws Exception {
        return compressStream(new ByteArrayInputStream(wrapBuf), addPadding);
    }

    public ByteArrayOutputStream compressStream(InputStream in, String mimeType) throws Exception {
        return compressStream(in, wantsPadding(mimeType));
    }

    public ByteArrayOutputStream compressStream(InputStream in, boolean addPadding) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        OutputStream gzip = getPrimedGZIPOutputStream(result, addPadding);
        in.transferTo(gzip);
        // Closing finishes the deflate data and writes the gzip trailer into result; without it
        // the output is incomplete.
        gzip.close();
        return result;
    }

    public OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws Exception {
        return getPrimedGZIPOutputStream(out, wantsPadding(mimeType));
    }

    /** A gzip stream whose header has already been written to out. */
    public OutputStream getPrimedGZIPOutputStream(OutputStream out, boolean addPadding) throws Exception {
        // GZIPOutputStream writes its header in its constructor, so padding lands before any
        // compressed data.
        return new GZIPOutputStream(addPadding ? new PaddedHeaderStream(out) : out);
    }

    // sets FEXTRA in the 10-byte gzip header as it passes and writes the padding after it
    private static class PaddedHeaderStream extends FilterOutputStream {
        private int written = 0;

        PaddedHeaderStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            // Byte index 3 is the gzip flag byte; setting bit 4 (FEXTRA) tells readers an extra
            // field follows the header.
            if (written == 3) b |= 4;
            out.write(b);
            // After the tenth header byte comes the length, low byte first, then 2048 zero bytes,
            // so the header grows from 10 to 2062 bytes.
            if (++written == 10) {
                out.write(PADDING_LENGTH & 0xff);
                out.write(PADDING_LENGTH >> 8);
                out.write(new byte[PADDING_LENGTH]);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Header bytes go through the single-byte write so counting and flag patching hold
            // however the header is split; the rest passes straight through.
            while (written < 10 && len > 0) {
                write(b[off++]);
                len--;
            }
            if (len > 0) out.write(b, off, len);
        }
    }
}
