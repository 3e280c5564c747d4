package com.belvenix.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jakarta.servlet.http.Part;

/**
 * A file uploaded with a multipart request: the form field it came in, the file name (as sent
 * and its short form without folders), size, contents, and the errors found checking it (too
 * large, for instance).
 */
public class ISCFileItem {

    protected Part part;
    protected String fileName;
    protected String shortFileName;
    protected List errors;

    public ISCFileItem(Part part) {
        this.part = part;
        // fileName starts as the submitted name but can be replaced, while getName always returns
        // the submitted one. shortFileName and errors stay null until set.
        this.fileName = part.getSubmittedFileName();
    }

    /** The form field (DataSource field) the file was uploaded for. */
    public String getFieldName() {
        return part.getName();
    }

    /** The file name as the client sent it. */
    public String getName() {
        return part.getSubmittedFileName();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getShortFileName() {
        return shortFileName;
    }

    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    public long getSize() {
        return part.getSize();
    }

    /** The file's contents; a failure to open them is an UncheckedIOException. */
    public InputStream getInputStream() {
        try {
            return part.getInputStream();
        } catch (IOException e) {
            // The exception is unchecked so callers need no throws clause; the IOException is kept
            // as its cause.
            throw new java.io.UncheckedIOException(e);
        }
    }

    public String getContentType() {
        return part.getContentType();
    }

    public List getErrors() {
        return errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }
}
