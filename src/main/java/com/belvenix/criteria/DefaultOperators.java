/*
 * Defines the built-in search operators and registers each one, by ID, in one shared map as its
 * static field is initialised. Most operators are a ValueOperator around a small ValueTest built
 * by factory helpers (text, order, regexp, or the constant tests). Ranges, sets and logical nodes
 * have their own OperatorBase subclasses. Every operator reads field values through the Evaluator
 * passed to matches, and logical operators call back into evaluator.matches for their
 * sub-criteria. Evaluation is thus a recursive walk over the criterion tree, driven by the
 * Evaluator.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The built-in search operators, by the IDs the client's AdvancedCriteria uses, and the map of
 * them by ID that Evaluators start from.
 * <p>
 * Text operators compare String forms; the "i" operators ignore case; the "not" forms of the
 * text operators also match a null field. Comparison operators follow
 * {@link OperatorBase#compareValues}; a null field matches none of them. "between" excludes its
 * bounds, "betweenInclusive" includes them; a null bound leaves that side open. The "...Field"
 * operators compare with another field of the same record.
 */
public class DefaultOperators {

    /** A test of a field value against the criterion's value. */
    private interface ValueTest {
        /**
         * Gets the record's field value and the criterion's value, or the other field's value for
         * "...Field" operators; either may be null.
         */
        boolean test(Object fieldValue, Object value);
    }

    /** An operator over one field value and the criterion value (or the other field's value). */
    private static class ValueOperator extends OperatorBase {
        final ValueTest test;
        /**
         * When true, the comparison value is read from another field of the same record rather
         * than from the criterion.
         */
        final boolean otherField;

        ValueOperator(String id, boolean requiresValue, boolean otherField, ValueTest test) {
            super(id, requiresValue);
            this.test = test;
            this.otherField = otherField;
        }

        public boolean matches(Criterion criterion, Map record, Evaluator evaluator) {
            Object fieldValue = evaluator.getFieldValue(record, criterion.getFieldName());
            Object value = criterion.getValue();
            // The other field's name comes from an OtherFieldCriterion, or else from the
            // criterion's value cast to String; a non-String value fails the cast.
            if (otherField) {
                String other = criterion instanceof OtherFieldCriterion
                        ? ((OtherFieldCriterion) criterion).getOtherFieldName() : (String) value;
                value = evaluator.getFieldValue(record, other);
            }
            return test.test(fieldValue, value);
        }
    }

    /** between / betweenInclusive and their case-insensitive forms. */
    private static class RangeOperator extends OperatorBase {
        final boolean inclusive;
        final boolean ignoreCase;

        RangeOperator(String id, boolean inclusive, boolean ignoreCase) {
            super(id, true);
            this.inclusive = inclusive;
            this.ignoreCase = ignoreCase;
        }

        public boolean matches(Criterion criterion, Map record, Evaluator evaluator) {
            Object fieldValue = evaluator.getFieldValue(record, criterion.getFieldName());
            // A null field is outside every range, even one with both bounds open.
            if (fieldValue == null) return false;
            Object min = null, max = null;
            // A criterion that is not a RangeCriterion leaves both bounds null, so any non-null
            // field value matches.
            if (criterion instanceof RangeCriterion) {
                min = ((RangeCriterion) criterion).getMin();
                max = ((RangeCriterion) criterion).getMax();
            }
            // The case-insensitive forms compare the lower-cased String forms of field and bounds,
            // so numbers and dates become text here too.
            if (ignoreCase) {
                fieldValue = fieldValue.toString().toLowerCase();
                if (min != null) min = min.toString().toLowerCase();
                if (max != null) max = max.toString().toLowerCase();
            }
            // Worked example: field 5, min 5, max 10. For "between", c is 0 and c <= 0 rejects it.
            // For "betweenInclusive" only c < 0 rejects, and 5 against 10 gives c < 0, which is
            // not > 0, so it matches.
            if (min != null) {
                int c = compare(fieldValue, min);
                if (inclusive ? c < 0 : c <= 0) return false;
            }
            if (max != null) {
                int c = compare(fieldValue, max);
                if (inclusive ? c > 0 : c >= 0) return false;
            }
            return true;
        }
    }

    /** and / or / not over the sub-criteria of a LogicalCriterion. */
    private static class LogicalOperator extends OperatorBase {
        LogicalOperator(String id) {
            super(id, false);
        }

        public boolean matches(Criterion criterion, Map record, Evaluator evaluator) throws Exception {
            List<Criterion> subs = criterion instanceof LogicalCriterion
                    ? ((LogicalCriterion) criterion).getCriteria() : null;
            // A missing or non-logical sub-criteria list counts as empty: "and" then matches, "or"
            // does not, and "not" does.
            if (subs == null) subs = Collections.emptyList();
            if ("and".equals(id)) {
                for (Criterion sub : subs) {
                    // Null entries in the list are skipped, and the loop stops at the first
                    // sub-criterion that fails.
                    if (sub != null && !evaluator.matches(sub, record)) return false;
                }
                return true;
            }
            // Both "or" and "not" need to know only whether some sub-criterion matches, so the
            // loop stops at the first match.
            boolean any = false;
            for (Criterion sub : subs) {
                if (sub != null && evaluator.matches(sub, record)) {
                    any = true;
                    break;
                }
            }
            // "or" with no sub-criteria matches nothing; "not" matches when no sub-criterion does
            return "or".equals(id) ? any : !any;
        }
    }

    /** inSet / notInSet. */
    private static class SetOperator extends OperatorBase {
        final boolean negate;

        SetOperator(String id, boolean negate) {
            super(id, true);
            this.negate = negate;
        }

        public boolean matches(Criterion criterion, Map record, Evaluator evaluator) {
            Object fieldValue = evaluator.getFieldValue(record, criterion.getFieldName());
            Collection values;
            // Candidate values come from a SetCriterion's array, or from a Collection value, or
            // else from the single value treated as a one-element set.
            if (criterion instanceof SetCriterion) {
                values = Arrays.asList(((SetCriterion) criterion).getValues());
            } else if (criterion.getValue() instanceof Collection) {
                values = (Collection) criterion.getValue();
            } else {
                values = Collections.singletonList(criterion.getValue());
            }
            boolean in = false;
            for (Object v : values) {
                // Membership uses the same equality as "equals", so a field matches the set if it
                // equals any one entry.
                if (OperatorBase.valuesEqual(fieldValue, v)) {
                    in = true;
                    break;
                }
            }
            return negate ? !in : in;
        }
    }

    /**
     * Values that compareValues cannot order count as equal: they fail "between" but pass
     * "betweenInclusive" on that bound.
     */
    private static int compare(Object a, Object b) {
        Integer c = OperatorBase.compareValues(a, b);
        return c == null ? 0 : c;
    }

    /**
     * A Calendar is rendered through its Date's toString, so text operators see the same form for
     * Calendar and Date values.
     */
    private static String str(Object o) {
        return o == null ? null : (o instanceof java.util.Calendar ? ((java.util.Calendar) o).getTime() : o).toString();
    }

    /**
     * The kind selects the test: 0 contains, 1 startsWith, 2 endsWith, 3 equals. With negate, the
     * result is flipped and a null field matches.
     */
    private static ValueTest text(final int kind, final boolean ignoreCase, final boolean negate) {
        return new ValueTest() {
            public boolean test(Object fieldValue, Object value) {
                String f = str(fieldValue), v = str(value);
                // A null criterion value acts as the empty string. For example, "contains" with
                // null on "abc" tests "abc".contains(""), which is true.
                if (v == null) v = "";
                // A null field matches only the negated forms, so "notContains" accepts it and
                // "contains" rejects it.
                if (f == null) return negate;
                if (ignoreCase) {
                    f = f.toLowerCase();
                    v = v.toLowerCase();
                }
                boolean r = kind == 0 ? f.contains(v) : kind == 1 ? f.startsWith(v)
                          : kind == 2 ? f.endsWith(v) : f.equals(v);
                return negate ? !r : r;
            }
        };
    }

    private static ValueTest order(final boolean greater, final boolean orEqual) {
        return new ValueTest() {
            public boolean test(Object fieldValue, Object value) {
                Integer c = OperatorBase.compareValues(fieldValue, value);
                // Values that cannot be compared, including a null on either side, match neither
                // direction, even for the orEqual forms.
                if (c == null) return false;
                return greater ? (orEqual ? c >= 0 : c > 0) : (orEqual ? c <= 0 : c < 0);
            }
        };
    }

    private static ValueTest regexp(final boolean ignoreCase) {
        return new ValueTest() {
            public boolean test(Object fieldValue, Object value) {
                if (fieldValue == null || value == null) return false;
                // The pattern is compiled anew on each call, and find() matches anywhere in the
                // text, so "b" matches "abc" without anchors.
                Pattern p = Pattern.compile(value.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
                return p.matcher(str(fieldValue)).find();
            }
        };
    }

    private static final ValueTest EQUALS = new ValueTest() {
        public boolean test(Object fieldValue, Object value) {
            return OperatorBase.valuesEqual(fieldValue, value);
        }
    };

    private static final ValueTest NOT_EQUAL = new ValueTest() {
        public boolean test(Object fieldValue, Object value) {
            return !OperatorBase.valuesEqual(fieldValue, value);
        }
    };

    private static final ValueTest IS_NULL = new ValueTest() {
        public boolean test(Object fieldValue, Object value) {
            return fieldValue == null;
        }
    };

    /**
     * Only null or an empty String form counts as blank; a field holding " " is not blank.
     */
    private static final ValueTest IS_BLANK = new ValueTest() {
        public boolean test(Object fieldValue, Object value) {
            return fieldValue == null || "".equals(fieldValue.toString());
        }
    };

    /**
     * This must be declared above the operator fields: static initialisers run in textual order,
     * and add() would otherwise find the map still null. Its insertion order is the order of the
     * fields below.
     */
    private static final Map<String, OperatorBase> defaultOperatorMap = new LinkedHashMap<String, OperatorBase>();

    private static OperatorBase value(String id, ValueTest test) {
        return add(new ValueOperator(id, true, false, test));
    }

    private static OperatorBase field(String id, ValueTest test) {
        return add(new ValueOperator(id, true, true, test));
    }

    /**
     * Builds an operator that needs no criterion value. The XOR with negate turns one test into a
     * pair, so "notNull" is the exact inverse of "isNull".
     */
    private static OperatorBase noValue(String id, final ValueTest test, final boolean negate) {
        return add(new ValueOperator(id, false, false, new ValueTest() {
            public boolean test(Object fieldValue, Object value) {
                return test.test(fieldValue, value) != negate;
            }
        }));
    }

    /**
     * Registration happens as a side effect of each field's initialiser, and a later operator with
     * the same ID replaces the earlier one in the map.
     */
    private static OperatorBase add(OperatorBase op) {
        defaultOperatorMap.put(op.getID(), op);
        return op;
    }

    /**
     * Operators that compare the field with the criterion's own value; the "i" and "not" text
     * forms reuse text() with different flags.
     */
    public static final OperatorBase Equals = value("equals", EQUALS);
    public static final OperatorBase NotEqual = value("notEqual", NOT_EQUAL);
    public static final OperatorBase IEquals = value("iEquals", text(3, true, false));
    public static final OperatorBase INotEqual = value("iNotEqual", text(3, true, true));
    public static final OperatorBase GreaterThan = value("greaterThan", order(true, false));
    public static final OperatorBase LessThan = value("lessThan", order(false, false));
    public static final OperatorBase GreaterOrEqual = value("greaterOrEqual", order(true, true));
    public static final OperatorBase LessOrEqual = value("lessOrEqual", order(false, true));
    public static final OperatorBase Contains = value("contains", text(0, false, false));
    public static final OperatorBase StartsWith = value("startsWith", text(1, false, false));
    public static final OperatorBase EndsWith = value("endsWith", text(2, false, false));
    public static final OperatorBase IContains = value("iContains", text(0, true, false));
    public static final OperatorBase IStartsWith = value("iStartsWith", text(1, true, false));
    public static final OperatorBase IEndsWith = value("iEndsWith", text(2, true, false));
    public static final OperatorBase NotContains = value("notContains", text(0, false, true));
    public static final OperatorBase NotStartsWith = value("notStartsWith", text(1, false, true));
    public static final OperatorBase NotEndsWith = value("notEndsWith", text(2, false, true));
    public static final OperatorBase INotContains = value("iNotContains", text(0, true, true));
    public static final OperatorBase INotStartsWith = value("iNotStartsWith", text(1, true, true));
    public static final OperatorBase INotEndsWith = value("iNotEndsWith", text(2, true, true));
    public static final OperatorBase Regexp = value("regexp", regexp(false));
    public static final OperatorBase IRegexp = value("iregexp", regexp(true));
    /**
     * None of these reads the criterion value; each looks at the field alone.
     */
    public static final OperatorBase IsNull = noValue("isNull", IS_NULL, false);
    public static final OperatorBase NotNull = noValue("notNull", IS_NULL, true);
    public static final OperatorBase IsBlank = noValue("isBlank", IS_BLANK, false);
    public static final OperatorBase NotBlank = noValue("notBlank", IS_BLANK, true);
    public static final OperatorBase Between = add(new RangeOperator("between", false, false));
    public static final OperatorBase BetweenInclusive = add(new RangeOperator("betweenInclusive", true, false));
    public static final OperatorBase IBetween = add(new RangeOperator("iBetween", false, true));
    public static final OperatorBase IBetweenInclusive = add(new RangeOperator("iBetweenInclusive", true, true));
    public static final OperatorBase InSet = add(new SetOperator("inSet", false));
    public static final OperatorBase NotInSet = add(new SetOperator("notInSet", true));
    /**
     * The same tests as the value operators above, but compared against another field of the same
     * record.
     */
    public static final OperatorBase EqualsField = field("equalsField", EQUALS);
    public static final OperatorBase NotEqualField = field("notEqualField", NOT_EQUAL);
    public static final OperatorBase IEqualsField = field("iEqualsField", text(3, true, false));
    public static final OperatorBase INotEqualField = field("iNotEqualField", text(3, true, true));
    public static final OperatorBase GreaterThanField = field("greaterThanField", order(true, false));
    public static final OperatorBase LessThanField = field("lessThanField", order(false, false));
    public static final OperatorBase GreaterOrEqualField = field("greaterOrEqualField", order(true, true));
    public static final OperatorBase LessOrEqualField = field("lessOrEqualField", order(false, true));
    public static final OperatorBase ContainsField = field("containsField", text(0, false, false));
    public static final OperatorBase StartsWithField = field("startsWithField", text(1, false, false));
    public static final OperatorBase EndsWithField = field("endsWithField", text(2, false, false));
    public static final OperatorBase IContainsField = field("iContainsField", text(0, true, false));
    public static final OperatorBase IStartsWithField = field("iStartsWithField", text(1, true, false));
    public static final OperatorBase IEndsWithField = field("iEndsWithField", text(2, true, false));
    public static final OperatorBase NotContainsField = field("notContainsField", text(0, false, true));
    public static final OperatorBase NotStartsWithField = field("notStartsWithField", text(1, false, true));
    public static final OperatorBase NotEndsWithField = field("notEndsWithField", text(2, false, true));
    public static final OperatorBase INotContainsField = field("iNotContainsField", text(0, true, true));
    public static final OperatorBase INotStartsWithField = field("iNotStartsWithField", text(1, true, true));
    public static final OperatorBase INotEndsWithField = field("iNotEndsWithField", text(2, true, true));
    /**
     * The logical operators are registered last and recurse through the Evaluator for their
     * sub-criteria.
     */
    public static final OperatorBase And = add(new LogicalOperator("and"));
    public static final OperatorBase Or = add(new LogicalOperator("or"));
    public static final OperatorBase Not = add(new LogicalOperator("not"));

    /** The default operators by ID (a live, shared map: Evaluators copy it). */
    public static Map getDefaultOperatorMap() {
        return defaultOperatorMap;
    }
}
