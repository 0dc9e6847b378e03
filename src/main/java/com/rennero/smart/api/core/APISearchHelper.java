package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The search grammar of the q parameter. A term is &lt;attribute&gt;&lt;operator&gt;&lt;value&gt; on an attribute of the
 * root segment, the operator one of == != =lt= =le= =gt= =ge=; a * in the value of == or != makes it a
 * LIKE pattern. Terms are joined by ; (AND) or , (OR): a term next to a comma is an OR term, and the OR
 * terms form one group that is ANDed with the others, e.g. status==C;poNo==PO1,poNo==PO2.
 */
public final class APISearchHelper {

    /**
     * The attribute name must start with a letter or underscore. The value is the rest of the
     * term; it may be empty, and with DOTALL it may span lines.
     */
    private static final Pattern TERM = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)(==|!=|=lt=|=le=|=gt=|=ge=)(.*)",
            Pattern.DOTALL);
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        OPERATORS.put("==", "=");
        OPERATORS.put("!=", "<>");
        OPERATORS.put("=lt=", "<");
        OPERATORS.put("=le=", "<=");
        OPERATORS.put("=gt=", ">");
        OPERATORS.put("=ge=", ">=");
    }

    private APISearchHelper() {
    }

    /**
     * One term as a search joined with andOr ("AND" or "OR"). With utcEnabled a date-time value
     * (yyyy-MM-dd HH:mm:ss, in the tenant's time zone) is turned to UTC.
     *
     * @throws IllegalArgumentException the term is not of the grammar, or names no attribute of the root
     */
    public static Search getSearchCriteria(String expression, Resource resource, boolean utcEnabled, String andOr) {
        Matcher matcher = TERM.matcher(expression.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid search expression : " + expression);
        }
        Segment root = resource.getRootSegment();
        Attribute attribute = root.getAttributeByName(matcher.group(1));
        if (attribute == null) {
            throw new IllegalArgumentException("Search attribute not found : " + matcher.group(1));
        }
        String operator = OPERATORS.get(matcher.group(2));
        String value = matcher.group(3);
        // Only == and != turn * into a LIKE wildcard: status==C* becomes status like C%. With the
        // other operators the * stays literal.
        if (value.contains("*") && ("=".equals(operator) || "<>".equals(operator))) {
            operator = "=".equals(operator) ? " like " : " not like ";
            value = value.replace('*', '%');
        }
        // Only an exact yyyy-MM-dd HH:mm:ss value is converted; a plain date or any other value is
        // bound unchanged.
        if (utcEnabled && DATE_TIME.matcher(value).matches()) {
            value = toUTC(value);
        }
        return new Search(root, attribute, operator, value, andOr);
    }

    /**
     * The searches of a whole q expression; none when q is empty.
     */
    public static List<Search> getSearchCriteriaList(String q, Resource resource, boolean utcEnabled) {
        List<Search> searchList = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return searchList;
        }
        List<String> terms = new ArrayList<>();
        List<Character> separators = new ArrayList<>();
        int start = 0;
        // Every ; and , splits the expression, so a value cannot contain either. A trailing
        // separator leaves an empty term, which fails the grammar.
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == ';' || c == ',') {
                terms.add(q.substring(start, i));
                separators.add(c);
                start = i + 1;
            }
        }
        terms.add(q.substring(start));
        for (int i = 0; i < terms.size(); i++) {
            // A term is OR when the separator before or after it is a comma. For
            // status==C;poNo==PO1,poNo==PO2 the separators are ; and , so the terms are AND, OR,
            // OR.
            boolean or = (i > 0 && separators.get(i - 1) == ',') || (i < separators.size() && separators.get(i) == ',');
            searchList.add(getSearchCriteria(terms.get(i), resource, utcEnabled, or ? "OR" : "AND"));
        }
        return searchList;
    }

    private static String toUTC(String value) {
        try {
            // New formatters are made on each call because SimpleDateFormat is not thread-safe.
            // The local formatter parses in the JVM default zone.
            SimpleDateFormat local = new SimpleDateFormat(DATE_TIME_FORMAT);
            SimpleDateFormat utc = new SimpleDateFormat(DATE_TIME_FORMAT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(local.parse(value));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date : " + value, e);
        }
    }
}
