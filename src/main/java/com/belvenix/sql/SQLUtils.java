package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;

/**
 * Small helpers shared by the SQL clause builders.
 */
public class SQLUtils {

    /**
     * One of two results: a {@link Left} value or a {@link Right} value. SQLWhereClause returns
     * the field to filter on as Left, or a ready clause (null to skip the criterion) as Right.
     */
    public abstract static class Either<L, R> {

        /**
         * Left and Right are final, and their values are reachable only through fromLeft and
         * fromRight.
         */
        public static final class Left<L, R> extends Either<L, R> {
            private final L value;

            public Left(L value) {
                this.value = value;
            }
        }

        public static final class Right<L, R> extends Either<L, R> {
            private final R value;

            public Right(R value) {
                this.value = value;
            }
        }

        /**
         * A null argument is neither Right nor Left. isRight gives false for it, and both
         * accessors give their defaults.
         */
        public static <L, R> boolean isRight(Either<L, R> either) {
            return either instanceof Right;
        }

        /** The Right value, or the default when the result is a Left. */
        public static <L, R> R fromRight(Either<L, R> either, R defaultValue) {
            // A Right holding null yields null, not the default. SQLWhereClause uses Right(null)
            // to mean "skip the criterion".
            return either instanceof Right ? ((Right<L, R>) either).value : defaultValue;
        }

        /** The Left value, or the default when the result is a Right. */
        public static <L, R> L fromLeft(Either<L, R> either, L defaultValue) {
            return either instanceof Left ? ((Left<L, R>) either).value : defaultValue;
        }
    }

    /**
     * A field that criteria filter on, as SQLWhereClause resolves it: its DataSource, the field,
     * its column, its simple base type, the escaped column and the column or expression the
     * clause compares.
     */
    public static class FieldInfo {
        /**
         * All fields are final and set once. When SQLWhereClause.getFieldInfo builds this,
         * columnType is never null, because an unknown base type falls back to text.
         */
        public final BasicDataSource ds;
        public final DSField field;
        public final String columnName;
        public final String columnType;
        public final String escapedColumnName;
        public final String columnOrExpression;

        public FieldInfo(BasicDataSource ds, DSField field, String columnName, String columnType,
                         String escapedColumnName, String columnOrExpression) {
            this.ds = ds;
            this.field = field;
            this.columnName = columnName;
            this.columnType = columnType;
            this.escapedColumnName = escapedColumnName;
            this.columnOrExpression = columnOrExpression;
        }
    }
}
