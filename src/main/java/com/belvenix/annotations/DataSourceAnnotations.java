package com.belvenix.annotations;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * DataSource definitions derived from Java classes. Holds only the mapping of a Java type to a
 * DataSource field type that the generators call.
 */
public class DataSourceAnnotations {

    /**
     * The DataSource field type for values of a Java class: "text", "integer", "float",
     * "boolean", "date", "time", "datetime", "enum", "binary", else "any".
     */
    public static String dsTypeForJavaType(Class c) {
        if (c == null) return "any";
        if (c.isPrimitive()) c = org.apache.commons.lang3.ClassUtils.primitiveToWrapper(c);
        if (c == String.class || c == Character.class) return "text";
        if (c == Integer.class || c == Long.class || c == Short.class || c == Byte.class || c == BigInteger.class) return "integer";
        if (c == Double.class || c == Float.class || c == BigDecimal.class) return "float";
        if (c == Boolean.class) return "boolean";
        if (c == java.sql.Date.class || c == LocalDate.class) return "date";
        if (c == java.sql.Time.class || c == LocalTime.class) return "time";
        if (Date.class.isAssignableFrom(c) || c == LocalDateTime.class || c == ZonedDateTime.class
                || c == OffsetDateTime.class || java.util.Calendar.class.isAssignableFrom(c)) return "datetime";
        if (c.isEnum()) return "enum";
        if (c == byte[].class || c == Byte[].class || java.sql.Blob.class.isAssignableFrom(c)) return "binary";
        return "any";
    }
}
