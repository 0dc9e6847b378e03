/*
 * Stand-in for WebMacro's org.webmacro.engine.StringTemplate (WebMacro is served by no registry
 * here): a template given as a string. It parses and evaluates the part of the WebMacro template
 * language that the program's SQL templates use:
 * - $name, $(name), and chains $name.Property and $name.method(args) on context values: a Map's
 *   key, a bean's getX() or isX(), a public field, get("x"), or a public method. A value is written
 *   as it is and never evaluated again; a void method writes nothing.
 * - A variable with no value (not in the context, or null) writes the warning that WebMacro's
 *   default exception handler writes: <!-- $name has no value -->.
 * - '$' before anything but a letter, '_' or "(name)" is text; so are ';' after a variable and
 *   '.' when no name follows it.
 * - #if (cond) ... #elseif (cond) ... #else ... #end, #foreach $x in expr ... #end, #set $x = expr.
 *   Expressions: $references, "strings" (their $variables evaluated), 'strings', numbers, true,
 *   false, null, ==, !=, <, >, <=, >=, &&, ||, ! and parentheses; only null and false are false.
 * - '#' before any other word is text; \$, \# and \\ write $, # and \, any other backslash is text.
 */
package org.webmacro.engine;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.Template;

/**
 * Parses the template text, by recursive descent over a shared cursor (pos), into a list of Node
 * lambdas, then on each evaluation writes those nodes into a StringBuilder against a Context;
 * evaluateAsString parses first if parse() was not called. Block parsing records in the field
 * ended which of #end, #else or #elseif stopped it, and the #if and #foreach parsing reads that
 * field right after each nested block. Expressions become Expr lambdas built by precedence: ||,
 * then &&, then one comparison, then !. References find members when evaluated, by reflection over
 * the public classes and interfaces of the target. Parse errors are IllegalArgumentExceptions that
 * give the character position.
 */
public class StringTemplate implements Template {

    /** a part of the template */
    private interface Node {
        void write(StringBuilder out, Context context);
    }

    /** an expression of the template */
    private interface Expr {
        Object value(Context context);
    }

    /** what a void method gives */
    private static final Object VOID = new Object();
    /** what call() gives when the object has no such method */
    private static final Object NONE = new Object();
    private static final String[] COMPARISONS = {"==", "!=", "<=", ">=", "<", ">"};

    private final String src;
    private int pos;
    /** the directive that ended the last block parsed: "end", "else", "elseif" */
    private String ended;
    private List<Node> nodes;

    /**
     * The broker is ignored in this stub, whereas WebMacro's templates get their parser and
     * settings through the broker.
     */
    public StringTemplate(Broker broker, String text) {
        this.src = text;
    }

    public void parse() {
        pos = 0;
        nodes = block(false);
    }

    public String evaluateAsString(Context context) {
        if (nodes == null) {
            parse();
        }
        StringBuilder out = new StringBuilder();
        write(nodes, out, context);
        return out.toString();
    }

    private static void write(List<Node> nodes, StringBuilder out, Context context) {
        for (Node node : nodes) {
            node.write(out, context);
        }
    }

    /* ---- parsing ---- */

    /** the nodes up to the end of the text or, inside a directive, up to #end, #else or #elseif */
    private List<Node> block(boolean inner) {
        List<Node> list = new ArrayList<Node>();
        StringBuilder text = new StringBuilder();
        while (pos < src.length()) {
            char c = src.charAt(pos);
            int start = pos;
            Node node = null;
            if (c == '\\' && pos + 1 < src.length() && "$#\\".indexOf(src.charAt(pos + 1)) >= 0) {
                text.append(src.charAt(pos + 1));
                pos += 2;
                continue;
            } else if (c == '$') {
                Expr ref = reference();
                if (ref != null) {
                    node = output(ref, src.substring(start, pos));
                }
            } else if (c == '#') {
                String word = word(pos + 1);
                if (word.equals("end") || word.equals("else") || word.equals("elseif")) {
                    if (!inner) {
                        throw error("#" + word + " without #if or #foreach");
                    }
                    pos += 1 + word.length();
                    addText(text, list);
                    ended = word;
                    return list;
                }
                node = directive(word);
            }
            if (node == null) {
                text.append(c);
                pos = start + 1;
            } else {
                addText(text, list);
                list.add(node);
            }
        }
        if (inner) {
            throw error("#end missing");
        }
        addText(text, list);
        return list;
    }

    private static void addText(StringBuilder text, List<Node> list) {
        if (text.length() > 0) {
            final String s = text.toString();
            list.add((out, context) -> out.append(s));
            text.setLength(0);
        }
    }

    /** #if, #foreach or #set at pos; null (pos unchanged) when the text there is no directive */
    private Node directive(String word) {
        int start = pos;
        pos += 1 + word.length();
        if (word.equals("if")) {
            skipSpaces();
            if (!at('(')) {
                pos = start;
                return null;
            }
            final List<Expr> conditions = new ArrayList<Expr>();
            final List<List<Node>> bodies = new ArrayList<List<Node>>();
            conditions.add(condition());
            bodies.add(block(true));
            while (ended.equals("elseif")) {
                skipSpaces();
                conditions.add(condition());
                bodies.add(block(true));
            }
            List<Node> otherwise = Collections.emptyList();
            if (ended.equals("else")) {
                otherwise = block(true);
                if (!ended.equals("end")) {
                    throw error("#" + ended + " after #else");
                }
            }
            final List<Node> elseNodes = otherwise;
            return (out, context) -> {
                for (int i = 0; i < conditions.size(); i++) {
                    if (isTrue(conditions.get(i).value(context))) {
                        write(bodies.get(i), out, context);
                        return;
                    }
                }
                write(elseNodes, out, context);
            };
        }
        if (word.equals("foreach") || word.equals("set")) {
            skipSpaces();
            final String name = at('$') ? identifier(pos + 1) : "";
            pos += 1 + name.length();
            skipSpaces();
            boolean foreach = word.equals("foreach");
            if (name.isEmpty() || !(foreach ? word(pos).equals("in") : at('='))) {
                pos = start;
                return null;
            }
            pos += foreach ? 2 : 1;
            final Expr value = expression();
            if (!foreach) {
                return (out, context) -> context.put(name, unvoid(value.value(context)));
            }
            final List<Node> body = block(true);
            if (!ended.equals("end")) {
                throw error("#" + ended + " in #foreach");
            }
            return (out, context) -> {
                for (Object item : items(value.value(context))) {
                    context.put(name, item);
                    write(body, out, context);
                }
            };
        }
        pos = start;
        return null;
    }

    /** "(expression)" */
    private Expr condition() {
        if (!at('(')) {
            throw error("( expected");
        }
        pos++;
        Expr e = expression();
        skipSpaces();
        if (!at(')')) {
            throw error(") expected");
        }
        pos++;
        return e;
    }

    private Expr expression() {
        Expr left = and();
        while (operator("||")) {
            final Expr a = left, b = and();
            left = context -> isTrue(a.value(context)) || isTrue(b.value(context));
        }
        return left;
    }

    private Expr and() {
        Expr left = comparison();
        while (operator("&&")) {
            final Expr a = left, b = comparison();
            left = context -> isTrue(a.value(context)) && isTrue(b.value(context));
        }
        return left;
    }

    private Expr comparison() {
        final Expr left = unary();
        for (final String op : COMPARISONS) {
            if (operator(op)) {
                final Expr right = unary();
                return context -> compare(op, left.value(context), right.value(context));
            }
        }
        return left;
    }

    private Expr unary() {
        skipSpaces();
        if (at('!')) {
            pos++;
            final Expr e = unary();
            return context -> !isTrue(e.value(context));
        }
        return primary();
    }

    private Expr primary() {
        skipSpaces();
        if (at('(')) {
            return condition();
        }
        if (at('$')) {
            Expr ref = reference();
            if (ref == null) {
                throw error("variable name expected");
            }
            return ref;
        }
        if (at('"') || at('\'')) {
            return string();
        }
        int start = pos;
        if (at('-')) {
            pos++;
        }
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
            pos++;
        }
        if (pos > start && Character.isDigit(src.charAt(pos - 1))) {
            String n = src.substring(start, pos);
            final Object number = n.indexOf('.') >= 0 ? (Object) new BigDecimal(n)
                    : n.length() > 9 ? (Object) Long.valueOf(n) : (Object) Integer.valueOf(n);
            return context -> number;
        }
        pos = start;
        String word = identifier(pos);
        if (word.equals("true") || word.equals("false") || word.equals("null")) {
            pos += word.length();
            final Boolean b = word.equals("null") ? null : Boolean.valueOf(word);
            return context -> b;
        }
        throw error("value expected");
    }

    /** 'text' as it is, or "text" evaluated as a template */
    private Expr string() {
        char quote = src.charAt(pos++);
        StringBuilder s = new StringBuilder();
        while (true) {
            if (pos >= src.length()) {
                throw error("string not closed");
            }
            char c = src.charAt(pos++);
            if (c == quote) {
                break;
            }
            if (c == '\\' && pos < src.length() && src.charAt(pos) == quote) {
                c = quote;
                pos++;
            }
            s.append(c);
        }
        final String text = s.toString();
        if (quote == '\'') {
            return context -> text;
        }
        final StringTemplate template = new StringTemplate(null, text);
        template.parse();
        return context -> template.evaluateAsString(context);
    }

    /** $name, $(name) or $name.member... at pos; null (pos unchanged) when none is there */
    private Expr reference() {
        int start = pos;
        boolean delimited = pos + 1 < src.length() && src.charAt(pos + 1) == '(';
        final String name = identifier(pos + (delimited ? 2 : 1));
        pos += (delimited ? 2 : 1) + name.length();
        if (name.isEmpty() || (delimited && !at(')'))) {
            pos = start;
            return null;
        }
        Expr e = context -> context.get(name);
        if (delimited) {
            pos++;
            return e;
        }
        while (at('.') && !identifier(pos + 1).isEmpty()) {
            final String member = identifier(pos + 1);
            pos += 1 + member.length();
            final Expr target = e;
            if (at('(')) {
                final List<Expr> args = arguments();
                e = context -> {
                    Object t = unvoid(target.value(context));
                    if (t == null) {
                        return null;
                    }
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = unvoid(args.get(i).value(context));
                    }
                    Object result = call(t, member, values);
                    if (result == NONE) {
                        throw new IllegalArgumentException("no method " + member + " with " + values.length
                                + " fitting arguments on " + t.getClass().getName());
                    }
                    return result;
                };
            } else {
                e = context -> property(unvoid(target.value(context)), member);
            }
        }
        return e;
    }

    private List<Expr> arguments() {
        List<Expr> args = new ArrayList<Expr>();
        pos++;
        skipSpaces();
        if (at(')')) {
            pos++;
            return args;
        }
        while (true) {
            args.add(expression());
            skipSpaces();
            if (at(')')) {
                pos++;
                return args;
            }
            if (!at(',')) {
                throw error(", or ) expected");
            }
            pos++;
        }
    }

    private Node output(final Expr ref, final String text) {
        return (out, context) -> {
            Object value = ref.value(context);
            if (value == null) {
                out.append("<!-- ").append(text).append(" has no value -->");
            } else if (value != VOID) {
                out.append(value);
            }
        };
    }

    private boolean operator(String op) {
        int start = pos;
        skipSpaces();
        if (src.startsWith(op, pos) && !(op.length() == 1 && src.startsWith("=", pos + 1))) {
            pos += op.length();
            return true;
        }
        pos = start;
        return false;
    }

    private boolean at(char c) {
        return pos < src.length() && src.charAt(pos) == c;
    }

    private void skipSpaces() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    /** the letters at index i */
    private String word(int i) {
        int end = i;
        while (end < src.length() && Character.isLetter(src.charAt(end))) {
            end++;
        }
        return end < src.length() && isNamePart(src.charAt(end)) ? "" : src.substring(i, end);
    }

    /** the name (a letter or '_', then letters, digits, '_') at index i, "" when none */
    private String identifier(int i) {
        if (i >= src.length() || !(Character.isLetter(src.charAt(i)) || src.charAt(i) == '_')) {
            return "";
        }
        int end = i;
        while (end < src.length() && isNamePart(src.charAt(end))) {
            end++;
        }
        return src.substring(i, end);
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at character " + pos + " of the template");
    }

    /* ---- evaluation ---- */

    private static Object unvoid(Object value) {
        return value == VOID ? null : value;
    }

    private static boolean isTrue(Object value) {
        return value != null && value != VOID && !Boolean.FALSE.equals(value);
    }

    private static boolean compare(String op, Object l, Object r) {
        l = unvoid(l);
        r = unvoid(r);
        if (op.equals("==") || op.equals("!=")) {
            boolean same;
            if (l == null || r == null) {
                same = l == r;
            } else if (l instanceof Number && r instanceof Number) {
                same = new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString())) == 0;
            } else if (l instanceof String || r instanceof String) {
                same = l.toString().equals(r.toString());
            } else {
                same = l.equals(r);
            }
            return same == op.equals("==");
        }
        if (l == null || r == null) {
            return false;
        }
        int c;
        if (l instanceof Number && r instanceof Number) {
            c = new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
        } else if (l instanceof Comparable && l.getClass().isInstance(r)) {
            @SuppressWarnings("unchecked")
            Comparable<Object> comparable = (Comparable<Object>) l;
            c = comparable.compareTo(r);
        } else {
            throw new IllegalArgumentException("cannot compare " + l + " with " + r);
        }
        return op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
    }

    private static Iterable<?> items(Object value) {
        value = unvoid(value);
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Iterable) {
            return (Iterable<?>) value;
        }
        if (value instanceof Iterator) {
            @SuppressWarnings("unchecked")
            final Iterator<Object> it = (Iterator<Object>) value;
            return () -> it;
        }
        if (value instanceof Enumeration) {
            return Collections.list((Enumeration<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        throw new IllegalArgumentException("#foreach cannot go through " + value.getClass().getName());
    }

    private static Object property(Object target, String name) {
        if (target == null) {
            return null;
        }
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(name);
        }
        String capital = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + capital, "is" + capital}) {
            Object value = call(target, getter, new Object[0]);
            if (value != NONE) {
                return value;
            }
        }
        try {
            java.lang.reflect.Field field = target.getClass().getField(name);
            if (Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
                return field.get(target);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // no public field of that name: try get(name)
        }
        Object value = call(target, "get", new Object[] {name});
        if (value != NONE) {
            return value;
        }
        throw new IllegalArgumentException("no property " + name + " on " + target.getClass().getName());
    }

    /** calls the first public method of that name that takes the arguments; NONE when there is none */
    private static Object call(Object target, String name, Object[] args) {
        Set<Class<?>> types = new LinkedHashSet<Class<?>>();
        addTypes(target.getClass(), types);
        for (Class<?> type : types) {
            if (!Modifier.isPublic(type.getModifiers())) {
                continue;
            }
            for (Method m : type.getMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length
                        || !Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                    continue;
                }
                Object[] converted = convert(m.getParameterTypes(), args);
                if (converted == null) {
                    continue;
                }
                try {
                    Object result = m.invoke(target, converted);
                    return m.getReturnType() == void.class ? VOID : result;
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("cannot call " + name + ": " + e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    throw new IllegalArgumentException(name + " failed: " + e.getCause(), e.getCause());
                }
            }
        }
        return NONE;
    }

    private static void addTypes(Class<?> type, Set<Class<?>> types) {
        if (type != null && types.add(type)) {
            addTypes(type.getSuperclass(), types);
            for (Class<?> i : type.getInterfaces()) {
                addTypes(i, types);
            }
        }
    }

    /** the arguments as the parameter types take them, null when they do not fit */
    private static Object[] convert(Class<?>[] params, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = MethodType.methodType(params[i]).wrap().returnType();
            Object a = args[i];
            if (a == null && params[i].isPrimitive()) {
                return null;
            } else if (a == null || type.isInstance(a)) {
                out[i] = a;
            } else if (type == String.class) {
                out[i] = a.toString();
            } else if (a instanceof Number && (type == Integer.class || type == Long.class
                    || type == Double.class || type == BigDecimal.class)) {
                Number n = (Number) a;
                out[i] = type == Integer.class ? (Object) n.intValue() : type == Long.class ? (Object) n.longValue()
                        : type == Double.class ? (Object) n.doubleValue() : new BigDecimal(n.toString());
            } else {
                return null;
            }
        }
        return out;
    }
}
