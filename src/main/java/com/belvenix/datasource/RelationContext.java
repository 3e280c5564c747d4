package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A path given by the definition (includeVia, or a subquery's queryFK) that the search for a
 * relation between DataSources must follow: steps separated by ':', each "field" or
 * "dataSource.field" (several fields of a composite key joined by ','), walked in order or, for
 * a search from the far end, in reverse. While a step is being matched, the fields validated
 * against it form a draft; the draft is valid when every field of the step was confirmed, and
 * next() moves on to the following step. A context without steps constrains nothing.
 */
public class RelationContext {

    /**
     * ds is null when the segment has no "dataSource." prefix, and then any DataSource matches.
     */
    protected static class Step {
        String ds;
        List<String> fields;
    }

    protected List<Step> steps = new ArrayList<Step>();
    protected boolean inUse;
    protected int index = 0;
    protected Set<String> drafted = new HashSet<String>();
    protected Set<String> confirmed = new HashSet<String>();

    public static RelationContext instance(String path, boolean reverse) {
        RelationContext ctx = new RelationContext();
        // A null or blank path gives a context with no steps, which allows every field.
        ctx.inUse = path != null && !path.trim().isEmpty();
        if (ctx.inUse) {
            for (String segment : path.trim().split(":")) {
                Step step = new Step();
                String s = segment.trim();
                int dot = s.indexOf('.');
                // Only the first dot splits off a DataSource name: "a.b.c" gives ds "a" and field
                // "b.c". A leading dot is kept as part of the field.
                if (dot > 0) {
                    step.ds = s.substring(0, dot);
                    s = s.substring(dot + 1);
                }
                step.fields = new ArrayList<String>();
                // Empty pieces are dropped, so "a,,b" gives [a, b]. "x." gives a step with no
                // fields, and for such a step validDraft is true at once.
                for (String f : s.split(",")) if (!f.trim().isEmpty()) step.fields.add(f.trim());
                ctx.steps.add(step);
            }
            // For a search from the far end, the steps are walked last to first.
            if (reverse) Collections.reverse(ctx.steps);
        }
        return ctx;
    }

    /** A copy with the same steps and position, to try a branch without moving this one. */
    public static RelationContext instance(RelationContext other) {
        RelationContext ctx = new RelationContext();
        if (other != null) {
            // Steps are shared, not copied. They are never changed after creation, so only
            // position and draft need copying.
            ctx.steps = other.steps;
            ctx.inUse = other.inUse;
            ctx.setState(other);
        }
        return ctx;
    }

    /** Takes over the position and draft of another context of the same path. */
    public void setState(RelationContext other) {
        index = other.index;
        // New sets, so a branch's draft never leaks back into the context it was copied from.
        drafted = new HashSet<String>(other.drafted);
        confirmed = new HashSet<String>(other.confirmed);
    }

    public boolean inUse() {
        return inUse;
    }

    public boolean empty() {
        return steps.isEmpty();
    }

    public boolean finished() {
        return index >= steps.size();
    }

    /** The DataSource the current step names, or null. */
    public String ds() {
        return finished() ? null : steps.get(index).ds;
    }

    /** The fields of the current step. */
    public List<String> fields() {
        return finished() ? null : steps.get(index).fields;
    }

    /**
     * Whether the field of the DataSource may take part in the current step; a field that may
     * is added to the draft. An empty or finished context allows every field.
     */
    public boolean validateField(String dsName, String fieldName) {
        if (empty() || finished()) return true;
        Step step = steps.get(index);
        // For "order.customerId:customer.addrA,addrB", the first step takes only customerId of
        // order.
        boolean ok = (step.ds == null || step.ds.equals(dsName)) && step.fields.contains(fieldName);
        if (ok) drafted.add(fieldName);
        return ok;
    }

    public boolean drafted() {
        return !drafted.isEmpty();
    }

    public void confirmField(String fieldName) {
        // A field that was not drafted through validateField cannot be confirmed.
        if (drafted.contains(fieldName)) confirmed.add(fieldName);
    }

    public void cancelField(String fieldName) {
        drafted.remove(fieldName);
        confirmed.remove(fieldName);
    }

    /** Every field of the current step was confirmed. */
    public boolean validDraft() {
        // A finished context never has a valid draft.
        return !finished() && confirmed.containsAll(steps.get(index).fields);
    }

    public void next() {
        // Moving on discards the draft of the step just left.
        index++;
        cancel();
    }

    public void cancel() {
        drafted.clear();
        confirmed.clear();
    }

    @Override
    public String toString() {
        List<String> s = new ArrayList<String>();
        for (Step step : steps) s.add((step.ds != null ? step.ds + "." : "") + String.join(",", step.fields));
        return "RelationContext" + s + "@" + index;
    }
}
