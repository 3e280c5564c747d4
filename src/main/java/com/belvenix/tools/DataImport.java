package com.belvenix.tools;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataTranslator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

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
}
