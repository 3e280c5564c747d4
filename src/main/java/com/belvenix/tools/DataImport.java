package com.belvenix.tools;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.DataTranslator;
import com.belvenix.util.ErrorReport;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Importing data into DataSources; the part the data core uses: the default translators that
 * turn imported text into a field's type, by field name (ParseNumber for integer and float
 * fields, ParseDateTime for date and datetime fields).
 */
public class DataImport {

    /** Parses text as a number: a whole number as Long, otherwise BigDecimal; blank as null. */
    public class ParseNumber implements DataTranslator {
        public Object translate(Object value) {
            if (value == null || value instanceof Number) return value;
            String s = value.toString().trim().replace(",", "");
            if (s.isEmpty()) return null;
            BigDecimal n = new BigDecimal(s);
            return n.scale() <= 0 || n.stripTrailingZeros().scale() <= 0 ? (Object) n.longValueExact() : n;
        }
    }

    /** Parses ISO text ("2024-05-01", "2024-05-01T10:30:00", with or without offset) as a Date. */
    public class ParseDateTime implements DataTranslator {
        public Object translate(Object value) {
            if (value == null || value instanceof Date) return value;
            String s = value.toString().trim();
            if (s.isEmpty()) return null;
            ZoneId zone = ZoneId.systemDefault();
            if (s.length() == 10) return Date.from(LocalDate.parse(s).atStartOfDay(zone).toInstant());
            if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$")) return Date.from(OffsetDateTime.parse(s).toInstant());
            return Date.from(LocalDateTime.parse(s.replace(' ', 'T')).atZone(zone).toInstant());
        }
    }

    public DataImport() {
    }

    /**
     * The translator class for each field of the DataSource that needs one, by field name (and,
     * when the map of native names to field names is given, also by native name).
     */
    public Map getTranslators(Map native2DSFieldMap, DataSource ds) {
        Map<String, String> translators = new LinkedHashMap<String, String>();
        for (DSField field : ds.getFields()) {
            String base = ds.getSimpleBaseType(field.getType());
            if (base == null) base = field.getType();
            String translator = null;
            if ("integer".equals(base) || "float".equals(base) || "decimal".equals(base)) {
                translator = DataImport.class.getName() + ".ParseNumber";
            } else if ("date".equals(base) || "datetime".equals(base)) {
                translator = DataImport.class.getName() + ".ParseDateTime";
            }
            if (translator != null) translators.put(field.getName(), translator);
        }
        if (native2DSFieldMap != null) {
            for (Object nativeName : native2DSFieldMap.keySet()) {
                String t = translators.get(native2DSFieldMap.get(nativeName));
                if (t != null) translators.put(nativeName.toString(), t);
            }
        }
        return translators;
    }

    // ---- importing rows (CSV or JSON) into records and DataSources ----

    /** The formats rows are read in: CSV with a header row, or JSON (an array of objects). */
    public enum ImportFormat { CSV, JSON }

    private ImportFormat importFormat = ImportFormat.CSV;
    private String delimiter = ",";
    private List errors = new ArrayList();
    private List validationErrors = new ArrayList();

    /** Reads rows in the given format; a null delimiter is a comma. */
    public DataImport(ImportFormat importFormat, String delimiter) {
        if (importFormat != null) this.importFormat = importFormat;
        if (delimiter != null) this.delimiter = delimiter;
    }

    /** Parses a float as a Double; blank as null. */
    public class ParseFloat implements DataTranslator {
        public Object translate(Object value) {
            if (value == null || value instanceof Double) return value;
            String s = value.toString().trim().replace(",", "");
            return s.isEmpty() ? null : Double.valueOf(s);
        }
    }

    /** Parses an ISO date ("2014-08-02") as a Date at the start of that day; blank as null. */
    public class ParseDate implements DataTranslator {
        public Object translate(Object value) {
            if (value == null || value instanceof Date) return value;
            String s = value.toString().trim();
            if (s.isEmpty()) return null;
            if (s.length() > 10) s = s.substring(0, 10);
            return Date.from(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
    }

    /** Errors that stopped a row from being read (messages). */
    public List getErrors() {
        return errors;
    }

    /** Validation errors of the last importAndValidateDSRows: per row, "rowNum" and "errors". */
    public List getValidationErrors() {
        return validationErrors;
    }

    /**
     * Reads the rows and turns them into records: each column renamed by <code>columnMap</code>
     * (column to field name, when given), each value passed through the translator named for its
     * field in <code>translators</code> (class names; DataImport's own translators by their
     * dotted names).
     */
    public List importToRows(Reader in, Map columnMap, Map translators) throws Exception {
        Map<String, DataTranslator> instances = instantiateTranslators(translators);
        List result = new ArrayList();
        for (Map<String, Object> row : readRows(in)) {
            Map record = new LinkedHashMap();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String field = entry.getKey();
                if (columnMap != null && columnMap.get(field) != null) field = columnMap.get(field).toString();
                Object value = entry.getValue();
                DataTranslator translator = instances.get(field);
                record.put(field, translator == null ? value : translator.translate(value));
            }
            result.add(record);
        }
        return result;
    }

    /**
     * Reads the rows as importToRows does and adds each record to the DataSource; the number of
     * records added.
     */
    public long importToDataSource(Reader in, Map columnMap, Map translators, String dataSourceName) throws Exception {
        long added = 0;
        for (Object record : importToRows(in, columnMap, translators)) {
            DSRequest add = new DSRequest(dataSourceName, "add");
            add.setValues((Map) record);
            DSResponse resp = add.execute();
            if (resp.getStatus() >= 0) added++;
            else errors.add("Record " + record + " not added: " + resp.getData());
        }
        return added;
    }

    /**
     * Reads the rows (in the format and with the delimiter given) as records of the DataSource:
     * columns matched to fields by name or title, display values mapped to stored ones (see
     * {@link #importDataSourceRecord}), values translated to the field types; each record is
     * validated and the errors of a row are kept in {@link #getValidationErrors()}.
     */
    public List importAndValidateDSRows(Reader in, String dataSourceName, ImportFormat format, String delimiter)
            throws Exception {
        if (format != null) importFormat = format;
        if (delimiter != null) this.delimiter = delimiter;
        validationErrors = new ArrayList();
        DataSource ds = DataSourceManager.getDataSource(dataSourceName, null);
        try {
            Map<String, DataTranslator> translators = instantiateTranslators(getTranslators(null, ds));
            List result = new ArrayList();
            int rowNum = 0;
            for (Map<String, Object> row : readRows(in)) {
                Map record = mapDisplayValues(toFieldNames(row, ds), ds, false);
                for (Object key : record.keySet()) {
                    DataTranslator translator = translators.get(key);
                    if (translator == null) continue;
                    try {
                        record.put(key, translator.translate(record.get(key)));
                    } catch (RuntimeException e) {
                        // left as read: validation reports the value
                    }
                }
                ErrorReport report = ds.validate(new LinkedHashMap(record), false);
                if (report != null && !report.isEmpty()) {
                    Map error = new LinkedHashMap();
                    error.put("rowNum", rowNum);
                    error.put("errors", ErrorReport.toImpliedForm(report));
                    validationErrors.add(error);
                }
                result.add(record);
                rowNum++;
            }
            return result;
        } finally {
            DataSourceManager.freeDataSource(ds);
        }
    }

    /**
     * One record as the DataSource stores it: a display value of a field with a valueMap, or with
     * an optionDataSource (fetched by its displayField, through the field's batchUploadOperationId
     * when given), becomes its stored value (the valueMap's id of an integer field as an Integer);
     * values are then validated and converted to the field types.
     */
    public Map importDataSourceRecord(Map record, String dataSourceName) throws Exception {
        DataSource ds = DataSourceManager.getDataSource(dataSourceName, null);
        try {
            Map result = mapDisplayValues(toFieldNames(record, ds), ds, true);
            ds.validate(result, false, null, true);
            return result;
        } finally {
            DataSourceManager.freeDataSource(ds);
        }
    }

    // the record with its keys (field names or titles) as the DataSource's field names
    private Map<String, Object> toFieldNames(Map record, DataSource ds) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Object key : record.keySet()) {
            String name = key.toString();
            if (ds.getField(name) == null) {
                for (DSField field : ds.getFields()) {
                    if (name.equalsIgnoreCase(field.getTitle())) name = field.getName();
                }
            }
            result.put(name, record.get(key));
        }
        return result;
    }

    private Map mapDisplayValues(Map<String, Object> record, DataSource ds, boolean typedIds) throws Exception {
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            DSField field = ds.getField(entry.getKey());
            Object value = entry.getValue();
            if (field == null || value == null) continue;
            Object valueMap = field.get("valueMap");
            if (valueMap instanceof Map) {
                for (Object o : ((Map) valueMap).entrySet()) {
                    Map.Entry option = (Map.Entry) o;
                    if (option.getValue() != null && option.getValue().toString().equalsIgnoreCase(value.toString())) {
                        Object id = option.getKey();
                        String base = ds.getSimpleBaseType(field.getType());
                        if (typedIds && "integer".equals(base != null ? base : field.getType()) && id != null) {
                            id = Integer.valueOf(id.toString().trim());
                        }
                        entry.setValue(id);
                        break;
                    }
                }
            } else if (field.get("optionDataSource") != null) {
                String displayField = field.getString("displayField");
                String valueField = field.getString("valueField");
                if (valueField == null) valueField = field.getName();
                if (displayField == null) continue;
                DSRequest fetch = new DSRequest(field.getString("optionDataSource"), "fetch");
                if (field.get("batchUploadOperationId") != null) {
                    fetch.setOperationId(field.getString("batchUploadOperationId"));
                }
                Map criteria = new HashMap();
                criteria.put(displayField, value);
                fetch.setCriteria(criteria);
                List matches = fetch.execute().getDataList();
                if (matches != null && !matches.isEmpty()) entry.setValue(((Map) matches.get(0)).get(valueField));
            }
        }
        return record;
    }

    // the translator instances for the class names, by field name
    private Map<String, DataTranslator> instantiateTranslators(Map translators) throws Exception {
        Map<String, DataTranslator> result = new HashMap<String, DataTranslator>();
        if (translators == null) return result;
        for (Object key : translators.keySet()) {
            String className = translators.get(key).toString();
            String prefix = DataImport.class.getName() + ".";
            if (className.startsWith(prefix)) className = DataImport.class.getName() + "$" + className.substring(prefix.length());
            Class c = Class.forName(className);
            Object translator = c.getEnclosingClass() == DataImport.class && !Modifier.isStatic(c.getModifiers())
                    ? c.getDeclaredConstructor(DataImport.class).newInstance(this)
                    : c.getDeclaredConstructor().newInstance();
            result.put(key.toString(), (DataTranslator) translator);
        }
        return result;
    }

    // the rows of the input, each a Map of column name to value (text for CSV)
    private List<Map<String, Object>> readRows(Reader in) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (importFormat == ImportFormat.JSON) {
            Object data = new ObjectMapper().readValue(in, Object.class);
            if (data instanceof Map) rows.add((Map) data);
            else for (Object row : (List) data) rows.add((Map) row);
            return rows;
        }
        List<List<String>> lines = readCSV(in, delimiter);
        if (lines.isEmpty()) return rows;
        List<String> header = lines.get(0);
        for (List<String> line : lines.subList(1, lines.size())) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 0; i < header.size(); i++) {
                String value = i < line.size() ? line.get(i) : null;
                row.put(header.get(i).trim(), value == null || value.isEmpty() ? null : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * CSV lines split into values: a value in double quotes may hold the delimiter, line breaks
     * and doubled quotes (standing for one); blank lines are skipped.
     */
    static List<List<String>> readCSV(Reader in, String delimiter) throws IOException {
        StringBuilder read = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = in.read(buf)) != -1;) read.append(buf, 0, n);
        String text = read.toString();
        List<List<String>> lines = new ArrayList<List<String>>();
        List<String> line = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false, lineEmpty = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"') value.append(c);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"') value.append(text.charAt(++i));
                else quoted = false;
            } else if (c == '"') {
                quoted = true;
                lineEmpty = false;
            } else if (text.startsWith(delimiter, i)) {
                line.add(value.toString());
                value.setLength(0);
                i += delimiter.length() - 1;
                lineEmpty = false;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                if (!lineEmpty || value.length() > 0) {
                    line.add(value.toString());
                    lines.add(line);
                }
                line = new ArrayList<String>();
                value.setLength(0);
                lineEmpty = true;
            } else {
                value.append(c);
                lineEmpty = false;
            }
        }
        if (!lineEmpty || value.length() > 0) {
            line.add(value.toString());
            lines.add(line);
        }
        return lines;
    }
}
