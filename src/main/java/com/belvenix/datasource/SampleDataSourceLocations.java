package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only sample files that a FileSource DataSource shows beside its own rows: the files of a
 * file type live in the folder named by the setting "fileSource.samples.&lt;fileType&gt;", as
 * &lt;fileName&gt;.&lt;fileType&gt;.&lt;fileFormat&gt; (e.g. orders.ds.xml). A DataSource takes
 * part when its config sets useSampleFiles: true.
 */
public class SampleDataSourceLocations extends Base {

    /**
     * E.g. file type "ds" gives "fileSource.samples.ds".
     */
    public static String propertyKeyForFileType(String fileType) {
        return "fileSource.samples." + fileType;
    }

    /** Whether sample files apply to this DataSource and file type. */
    public static boolean applies(DataSource ds, Object fileType, DSRequest req) {
        // All three are needed: a file type, the DataSource's opt-in, and the setting present. The
        // folder itself is not checked here.
        return fileType != null && ds.getConfig().getBoolean("useSampleFiles", false)
            && config.getString(propertyKeyForFileType(fileType.toString())) != null;
    }

    /** The failure returned for a write to a sample file. */
    public static DSResponse readOnlyFailure(DataSource ds, Object fileName) {
        DSResponse response = new DSResponse(ds);
        response.setFailure("File '" + fileName + "' is a read-only sample");
        return response;
    }

    private static File dir(String propertyKey) {
        String path = config.getString(propertyKey);
        // A missing setting gives null, and every lookup then finds nothing.
        return path == null ? null : new File(ISCFile.canonicalizePath(path));
    }

    /** The sample file for the record's fileName, fileType and fileFormat, or null. */
    public static File findFile(String propertyKey, Map values, DSRequest req) {
        File dir = dir(propertyKey);
        if (dir == null || values == null) return null;
        // E.g. fileName orders, fileType ds, fileFormat xml gives orders.ds.xml. A missing value
        // puts "null" into the name.
        File f = new File(dir, values.get("fileName") + "." + values.get("fileType") + "." + values.get("fileFormat"));
        // A name holding a path separator resolves outside the folder and gives null, so only
        // files directly in the folder are returned.
        return f.isFile() && dir.equals(f.getParentFile()) ? f : null;
    }

    /** The file record of the sample (with its contents if asked), or null. */
    public static Map<String, Object> readFile(String propertyKey, Map values, DSRequest req, boolean includeData)
            throws Exception {
        File f = findFile(propertyKey, values, req);
        return f == null ? null : record(f, includeData);
    }

    private static Map<String, Object> record(File f, boolean includeData) throws Exception {
        String[] parts = f.getName().split("\\.");
        // A name with fewer than three dot-separated parts is not a sample file.
        if (parts.length < 3) return null;
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        // Only the last two parts are type and format, so "a.b.ds.xml" has fileName "a.b".
        record.put("fileName", String.join(".", java.util.Arrays.copyOfRange(parts, 0, parts.length - 2)));
        record.put("fileType", parts[parts.length - 2]);
        record.put("fileFormat", parts[parts.length - 1]);
        record.put("fileSize", f.length());
        record.put("fileLastModified", new java.util.Date(f.lastModified()));
        if (includeData) record.put("fileContents", ISCFile.newInstance(f.getPath()).getAsString());
        return record;
    }

    /** The sample files of the type that match the format and name given (null matches all). */
    public static List<Map<String, Object>> listFiles(String propertyKey, Object fileType, Object fileFormat,
                                                      Object fileName, DSRequest req) throws Exception {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        File dir = dir(propertyKey);
        // listFiles gives null when the path is not a readable folder; the result is then an empty
        // list.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return result;
        for (File f : files) {
            Map<String, Object> record = f.isFile() ? record(f, false) : null;
            // Subfolders are skipped. A null fileType is compared as the text "null".
            if (record == null || !record.get("fileType").equals(String.valueOf(fileType))) continue;
            if (fileFormat != null && !record.get("fileFormat").equals(fileFormat.toString())) continue;
            if (fileName != null && !record.get("fileName").equals(fileName.toString())) continue;
            result.add(record);
        }
        return result;
    }
}
