// Part of the stand-in for the host platform (not the real host).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.orm.query.QueryEngine;

/**
 * A parsed filter expression over DataSet rows: comparisons "field op value" (=, !=, <>, >, <, >=, <=,
 * in (..), not in (..), like, not like, ftlike, is null, is not null) joined by AND / OR and
 * parentheses; values are numbers, 'text' or null. This is the form QFilter.toString() writes.
 */
final class FilterExpression {
    private interface Node {
        boolean test(Row row);
    }

    private final String src;
    private int pos;
    private Node root;

    private FilterExpression(String src) {
        this.src = src;
    }

    static FilterExpression parse(String expression) {
        FilterExpression f = new FilterExpression(expression == null ? "" : expression);
        f.skip();
        f.root = f.pos >= f.src.length() ? row -> true : f.or();
        return f;
    }

    boolean test(Row row) {
        return root.test(row);
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    private boolean word(String w) {
        skip();
        int end = pos + w.length();
        if (src.regionMatches(true, pos, w, 0, w.length())
                && (end >= src.length() || !Character.isLetterOrDigit(src.charAt(end)) || !Character.isLetter(w.charAt(w.length() - 1)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private Node or() {
        Node l = and();
        while (word("OR")) {
            Node a = l;
            Node b = and();
            l = row -> a.test(row) || b.test(row);
        }
        return l;
    }

    private Node and() {
        Node l = factor();
        while (word("AND")) {
            Node a = l;
            Node b = factor();
            l = row -> a.test(row) && b.test(row);
        }
        return l;
    }

    private Node factor() {
        if (word("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        skip();
        int start = pos;
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || "_.$-".indexOf(src.charAt(pos)) >= 0)) {
            pos++;
        }
        String field = src.substring(start, pos);
        String cp;
        if (word("is not null")) {
            cp = "is not null";
        } else if (word("is null")) {
            cp = "is null";
        } else if (word("not in")) {
            cp = "not in";
        } else if (word("not like")) {
            cp = "not like";
        } else {
            cp = null;
            for (String op : new String[] {"!=", "<>", ">=", "<=", "=", ">", "<", "in", "like", "ftlike"}) {
                if (word(op)) {
                    cp = op;
                    break;
                }
            }
            if (cp == null) {
                throw new IllegalArgumentException("Bad filter at " + pos + ": " + src);
            }
        }
        Object value = cp.startsWith("is") ? null : value();
        String op = cp;
        boolean literal = field.matches("-?\\d+(\\.\\d+)?");
        return row -> QueryEngine.matches(op, Collections.singletonList(literal ? field : row.get(field)), value);
    }

    private void expect(String s) {
        if (!word(s)) {
            throw new IllegalArgumentException("Expected " + s + " at " + pos + ": " + src);
        }
    }

    private Object value() {
        skip();
        if (word("(")) {
            List<Object> l = new ArrayList<>();
            if (!word(")")) {
                do {
                    l.add(value());
                } while (word(","));
                expect(")");
            }
            return l;
        }
        if (word("null")) {
            return null;
        }
        if (pos < src.length() && src.charAt(pos) == '\'') {
            StringBuilder b = new StringBuilder();
            pos++;
            while (pos < src.length()) {
                char c = src.charAt(pos++);
                if (c == '\'') {
                    if (pos < src.length() && src.charAt(pos) == '\'') {
                        b.append('\'');
                        pos++;
                    } else {
                        return b.toString();
                    }
                } else {
                    b.append(c);
                }
            }
            throw new IllegalArgumentException("Unclosed text in " + src);
        }
        int start = pos;
        while (pos < src.length() && "+-.0123456789Ee".indexOf(src.charAt(pos)) >= 0) {
            pos++;
        }
        return new BigDecimal(src.substring(start, pos));
    }
}
