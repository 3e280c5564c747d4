package com.belvenix.servlet;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.Part;

/**
 * The servlet request as the framework sees it: the container's request plus access to the
 * files of a multipart upload by form field.
 */
public class ISCHttpServletRequest extends HttpServletRequestWrapper {

    public ISCHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public boolean isMultipart() {
        String type = getContentType();
        // The type is lowercased so that "Multipart/form-data" also matches. A request without a
        // content type is not multipart.
        return type != null && type.toLowerCase().startsWith("multipart/");
    }

    /** The files uploaded for the field, or null when there are none. */
    public List<ISCFileItem> getUploadedFiles(String fieldName) throws Exception {
        // getParts fails on a request that is not multipart, so that case returns null first.
        if (!isMultipart()) return null;
        List<ISCFileItem> files = new ArrayList<ISCFileItem>();
        for (Part part : getParts()) {
            // Parts without a submitted file name are plain form fields and are skipped.
            if (part.getName().equals(fieldName) && part.getSubmittedFileName() != null) {
                files.add(new ISCFileItem(part));
            }
        }
        // An empty result becomes null, so callers test for null rather than for an empty list.
        return files.isEmpty() ? null : files;
    }

    /** The first file uploaded for the field, or null. */
    public ISCFileItem getUploadedFile(String fieldName) throws Exception {
        List<ISCFileItem> files = getUploadedFiles(fieldName);
        // The first file is taken in the order getParts returns.
        return files == null ? null : files.get(0);
    }
}
