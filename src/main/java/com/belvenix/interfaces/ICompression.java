package com.belvenix.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gzip compression of buffers and streams. The String overloads take a MIME type, the boolean
 * ones whether to pad the output.
 */
public interface ICompression {

    ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, String mimeType) throws Exception;

    ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, boolean addPadding) throws Exception;

    ByteArrayOutputStream compressBuffer(byte[] wrapBuf, String mimeType) throws Exception;

    ByteArrayOutputStream compressBuffer(byte[] wrapBuf, boolean addPadding) throws Exception;

    ByteArrayOutputStream compressStream(InputStream in, String mimeType) throws Exception;

    ByteArrayOutputStream compressStream(InputStream in, boolean addPadding) throws Exception;

    /**
     * Data written through the returned stream reaches out gzip-compressed. The gzip trailer is
     * written only when the returned stream is finished or closed.
     */
    OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws Exception;

    OutputStream getPrimedGZIPOutputStream(OutputStream out, boolean addPadding) throws Exception;
}
