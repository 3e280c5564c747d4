package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.criteria.criterion.DateRangeCriterion;
import com.belvenix.criteria.criterion.FieldCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.RelativeDateRangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DataSource;
import com.belvenix.util.date.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates criteria against records held in memory, and parses the client's map form of
 * AdvancedCriteria into Criterion trees. Each Evaluator starts with the default operators;
 * operators added with addSearchOperator apply to this instance only.
 */
public class Evaluator {

    /**
     * Copied from the shared default map, so operators added or replaced here never reach other
     * Evaluators.
     */
    protected Map<String, Operator> operators = new LinkedHashMap<String, Operator>(DefaultOperators.getDefaultOperatorMap());
    protected Criterion criterion;
    protected DataSource dataSource;
    // the last AdvancedCriteria matched, and its copy with relative dates resolved
    private AdvancedCriteria lastCriteria;
    /**
     * Cached by object identity (see valuesMatchCriteria), so relative dates are resolved once per
     * criteria object, not once per record.
     */
    private Criterion lastResolved;

    public Evaluator() {
    }

    /**
     * An evaluator of the given criteria; relative dates in it are resolved against now, in a
     * copy, so the criteria given are left as they are.
     */
    public Evaluator(AdvancedCriteria criteria, DataSource dataSource) {
        // Null criteria leave the criterion null, and then every record matches.
        this(criteria == null ? null : criteria.asCriterion(), dataSource);
    }

    public Evaluator(Criterion criterion, DataSource dataSource) {
        this.dataSource = dataSource;
        this.criterion = resolve(criterion);
    }

    /** A copy of the criterion with its relative dates resolved against now. */
    private Criterion resolve(Criterion c) {
        if (c == null) return null;
        // Going through the map form and parsing it back yields a new tree, so resolving relative
        // dates does not alter the caller's criterion. With no map form, the given criterion
        // itself is passed on.
        Map<String, Object> map = AdvancedCriteria.getCriteriaAsMap(c);
        Criterion copy = map != null ? parseCriterion(map) : c;
        return DataSource.convertRelativeDates(copy, null, dataSource);
    }

    public void addSearchOperator(Operator op) {
        // A later operator with the same ID replaces the earlier one, default operators included.
        operators.put(op.getID(), op);
    }

    public Operator getSearchOperator(String id) {
        return id == null ? null : operators.get(id);
    }

    /** Whether the record matches this evaluator's criterion (no criterion matches everything). */
    public boolean valuesMatchCriteria(Map values) throws Exception {
        return criterion == null || matches(criterion, values);
    }

    public boolean valuesMatchCriteria(Map values, AdvancedCriteria criteria) throws Exception {
        if (criteria == null || criteria.asCriterion() == null) return true;
        // Compared with != rather than equals. Changing the same criteria object after its first
        // use keeps the earlier resolved copy.
        if (criteria != lastCriteria) {
            lastResolved = resolve(criteria.asCriterion());
            lastCriteria = criteria;
        }
        return matches(lastResolved, values);
    }

    /**
     * Simple criteria: every key must match. A String value is matched by textMatchStyle
     * ("substring" and "startsWith" ignore case, "exactCase" is case sensitive, "exact" or none
     * is plain equality); a List value matches when any of its values does.
     */
    public boolean valuesMatchCriteria(Map values, SimpleCriteria criteria, String textMatchStyle) throws Exception {
        if (criteria == null) return true;
        for (Object key : criteria.keySet()) {
            Object critValue = criteria.get((String) key);
            Object fieldValue = getFieldValue(values, (String) key);
            // Any Collection, not just a List, means "any of". An empty collection matches
            // nothing, so the record fails.
            Collection options = critValue instanceof Collection ? (Collection) critValue : null;
            boolean any = false;
            if (options == null) {
                any = simpleMatch(fieldValue, critValue, textMatchStyle);
            } else {
                for (Object option : options) {
                    if (simpleMatch(fieldValue, option, textMatchStyle)) {
                        any = true;
                        break;
                    }
                }
            }
            // Stops at the first key that fails. Empty criteria match every record.
            if (!any) return false;
        }
        return true;
    }

    private boolean simpleMatch(Object fieldValue, Object critValue, String textMatchStyle) {
        // Text styles apply only to a String value against a non-null, non-Number field. A Number
        // field is compared numerically, so 5 matches "5". An unknown style falls through to plain
        // equality.
        if (critValue instanceof String && fieldValue != null && !(fieldValue instanceof Number)) {
            String f = fieldValue.toString(), v = (String) critValue;
            // For example, "AB" matches "xaby" under substring.
            if ("substring".equals(textMatchStyle)) return f.toLowerCase().contains(v.toLowerCase());
            if ("startsWith".equals(textMatchStyle)) return f.toLowerCase().startsWith(v.toLowerCase());
            if ("exactCase".equals(textMatchStyle)) return f.equals(v);
        }
        return OperatorBase.valuesEqual(fieldValue, critValue);
    }

    /** Whether the record matches one criterion, by the operator its ID names. */
    public boolean matches(Criterion c, Map record) throws Exception {
        Operator op = getSearchOperator(c.getOperatorId());
        // An unknown operator is an error, not a non-match, so a misspelt ID cannot silently
        // filter out every record.
        if (op == null) {
            throw new Exception("Unknown search operator '" + c.getOperatorId() + "' in criterion " + c);
        }
        return op.matches(c, record, this);
    }

    /** The record's value for a field. */
    public Object getFieldValue(Map record, String fieldName) {
        if (record == null || fieldName == null) return null;
        return record.get(fieldName);
    }

    /**
     * Parses the client's map form ({_constructor: "AdvancedCriteria", operator, criteria}) into
     * an AdvancedCriteria. A map of simple criteria ({field: value}) is converted with
     * AdvancedCriteria.fromCollections.
     */
    public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
        if (rawCriteria == null) return null;
        // A map with no operator, no criteria and no AdvancedCriteria marker is read as simple
        // criteria.
        if (!rawCriteria.containsKey("operator") && !rawCriteria.containsKey("criteria")
                && !AdvancedCriteria.isAdvancedCriteria(rawCriteria)) {
            return AdvancedCriteria.fromCollections(rawCriteria);
        }
        AdvancedCriteria ac = new AdvancedCriteria(parseCriterion(rawCriteria));
        Object strict = rawCriteria.get("strictSQLFiltering");
        // Only a Boolean is honoured; the string "true" is ignored.
        if (strict instanceof Boolean) ac.setStrictSQLFiltering((Boolean) strict);
        return ac;
    }

    /**
     * Parses one criterion map: a logical node (operator and/or/not, or a "criteria" list) or a
     * field test. The Criterion class follows the operator: ranges, sets, null checks and
     * field-to-field comparisons get their own classes; an operator that is not a default one
     * gives a CustomCriterion holding the raw map.
     */
    public static Criterion parseCriterion(Map raw) {
        if (raw == null) return null;
        String op = (String) raw.get("operator");
        // A "criteria" key makes a logical node even when the operator is a field operator.
        if (raw.containsKey("criteria") || "and".equals(op) || "or".equals(op) || "not".equals(op)) {
            List<Criterion> subs = new ArrayList<Criterion>();
            Object list = raw.get("criteria");
            // A single sub-map is accepted as a one-element list.
            if (list instanceof Map) list = java.util.Collections.singletonList(list);
            if (list instanceof Collection) {
                for (Object sub : (Collection) list) {
                    // Entries that are not maps are dropped without error.
                    if (sub instanceof Map) subs.add(parseCriterion((Map) sub));
                }
            }
            // A criteria list without an operator means "and".
            if (op == null || "and".equals(op)) return new AndCriterion(subs);
            if ("or".equals(op)) return new OrCriterion(subs);
            if ("not".equals(op)) return new NotCriterion(subs);
            return new LogicalCriterion(op, subs);
        }
        if (op == null) op = DefaultOperators.Equals.getID();
        String fieldName = (String) raw.get("fieldName");
        Object value = raw.get("value");
        // Checked against the default map, not this instance's operators. Any other ID becomes a
        // CustomCriterion that keeps the whole raw map.
        if (!DefaultOperators.getDefaultOperatorMap().containsKey(op)) {
            return new CustomCriterion(raw);
        }
        FieldCriterion c;
        if ("isNull".equals(op)) {
            c = new IsNullCriterion(fieldName);
        } else if ("notNull".equals(op)) {
            c = new NotNullCriterion(fieldName);
        } else if ("inSet".equals(op) || "notInSet".equals(op)) {
            c = new SetCriterion(fieldName, op, value);
        } else if (AdvancedCriteria.isFieldComparisonOperator(op)) {
            // The value names the other field, so it is kept as its String form.
            c = new OtherFieldCriterion(fieldName, op, value == null ? null : value.toString());
        } else if (op.toLowerCase().contains("between")) {
            Object start = raw.get("start"), end = raw.get("end");
            // Tested first, so relative date values do not end up in a String range.
            if (DateUtil.isRelativeDate(start) || DateUtil.isRelativeDate(end)) {
                c = new RelativeDateRangeCriterion(fieldName, op, start, end);
            } else if ((start == null || start instanceof Date) && (end == null || end instanceof Date)) {
                c = new DateRangeCriterion(fieldName, op, (Date) start, (Date) end);
            } else {
                c = new RangeCriterion(fieldName, op, comparable(start), comparable(end));
            }
        } else {
            c = new SimpleCriterion(fieldName, op, value);
        }
        if (raw.get("fieldQuery") instanceof Map) c.setFieldQuery((Map) raw.get("fieldQuery"));
        if (raw.get("valueQuery") instanceof Map) c.setValueQuery((Map) raw.get("valueQuery"));
        return c;
    }

    private static Comparable comparable(Object o) {
        // A value that is not Comparable is compared by its String form.
        if (o == null || o instanceof Comparable) return (Comparable) o;
        return o.toString();
    }
}
