package com.belvenix.devenv;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The development environment's branches and their settings, read from the global settings:
 * <ul>
 * <li><code>devenv.branches</code>: the branch names, oldest first (default "MAIN");</li>
 * <li><code>devenv.branch.&lt;NAME&gt;.&lt;key&gt;</code>: a branch's settings, for example
 * <code>devenv.branch.MAIN.autoTest=true</code> or <code>.scVersion</code>.</li>
 * </ul>
 */
public class DevUtil extends Base {

    /** Every branch, oldest first. */
    public static List<String> branches() {
        List<String> list = config.getCommaSeparatedList("devenv.branches");
        // An empty list means a single branch, MAIN.
        return list.isEmpty() ? Collections.singletonList("MAIN") : list;
    }

    /** Every branch, newest first. */
    public static List<String> branchesDescending() {
        // The list is copied before reversing, so the list branches() returned is not reordered;
        // the MAIN default could not be.
        List<String> list = new ArrayList<String>(branches());
        Collections.reverse(list);
        return list;
    }

    /** A branch's settings (empty when it has none). */
    public static DataTypeMap branchConf(String branch) {
        return config.getSubtree("devenv.branch." + branch);
    }

    /**
     * The branches whose setting <code>key</code> equals <code>value</code>; a number 1 or 0
     * also matches a setting of true or false.
     */
    public static List<String> findBranches(String key, Object value) {
        List<String> found = new ArrayList<String>();
        for (String branch : branches()) {
            String setting = branchConf(branch).getString(key);
            if (setting == null) continue;
            // Values are compared as strings: value 5 matches "5", and a null value matches only
            // the text "null".
            boolean match = setting.equals(String.valueOf(value));
            if (!match && value instanceof Number
                    && ("true".equalsIgnoreCase(setting) || "false".equalsIgnoreCase(setting))) {
                // Any non-zero number matches "true" in any case, and zero matches "false".
                // intValue truncates, so 0.5 matches "false".
                match = Boolean.parseBoolean(setting) == (((Number) value).intValue() != 0);
            }
            if (match) found.add(branch);
        }
        return found;
    }

    /**
     * Negative, zero or positive as branch <code>a</code> is older than, the same as or newer
     * than branch <code>b</code>, by their order in <code>devenv.branches</code>.
     */
    public static int compareBranches(String a, String b) {
        // Both branches must be listed in devenv.branches, or position throws
        // IllegalArgumentException.
        return Integer.compare(position(a), position(b));
    }

    private static int position(String branch) {
        int index = branches().indexOf(branch);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown branch " + branch + ": not in devenv.branches " + branches());
        }
        return index;
    }
}
