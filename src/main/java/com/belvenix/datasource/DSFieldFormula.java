package com.belvenix.datasource;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Word replacements in field formulas: a database dialect names the words it spells otherwise
 * (function names, say) and each whole-word occurrence in a formula is replaced.
 */
public class DSFieldFormula {

    /** A pattern matching any of the replacements' keys as a whole word. */
    public static Pattern createPattern(Map<String, String> replacements) {
        StringBuilder alternatives = new StringBuilder();
        for (String key : replacements.keySet()) {
            if (alternatives.length() > 0) alternatives.append('|');
            alternatives.append(Pattern.quote(key));
        }
        return Pattern.compile("\\b(" + alternatives + ")\\b");
    }

    /**
     * The formula with every match of the pattern replaced by its replacement, or null when
     * nothing in the formula matched.
     */
    public static String transformFormula(String formula, Pattern pattern, Map<String, String> replacements) {
        Matcher m = pattern.matcher(formula);
        if (!m.find()) return null;
        StringBuffer result = new StringBuffer();
        do {
            m.appendReplacement(result, Matcher.quoteReplacement(replacements.get(m.group(1))));
        } while (m.find());
        m.appendTail(result);
        return result.toString();
    }
}
