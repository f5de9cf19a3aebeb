/* Stand-in for the host platform's DataSet expression engine (internal): parses the conditions of
 * DataSet.filter and the values of DataSet.addFields against a RowMeta.
 *   condition := and ("or" and)*        and := not ("and" not)*
 *   not       := "not" not | "(" condition ")" | operand rest
 *   rest      := ("="|"!="|"<>"|">"|">="|"<"|"<=") operand | ["not"] "in" "(" [operand ("," operand)*] ")"
 *              | "is" ["not"] "null"
 *   operand   := term ("+" term)*       term := ["-"] number | 'text' ('' escapes a quote) | null | column
 * Keywords and column names ignore case; columns may contain dots. Comparisons with null are false.
 * Numbers (and booleans as 1/0) compare by value; a Date compares with 'yyyy-MM-dd[ HH:mm:ss]' text. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.exception.KDBizException;
import kd.bos.mem.Values;

final class Expr {

    private static final List<String> COMPARISONS = List.of("=", "!=", "<>", ">", ">=", "<", "<=");

    private record Token(char kind, String text) {
    }

    private final String source;
    private final RowMeta meta;
    private final List<Token> tokens = new ArrayList<>();
    private int pos;

    private Expr(String source, RowMeta meta) {
        this.source = source;
        this.meta = meta;
        lex();
    }

    static Predicate<Object[]> condition(String source, RowMeta meta) {
        Expr e = new Expr(source, meta);
        Predicate<Object[]> c = e.or();
        e.end();
        return c;
    }

    static Function<Object[], Object> value(String source, RowMeta meta) {
        Expr e = new Expr(source, meta);
        Function<Object[], Object> v = e.operand();
        e.end();
        return v;
    }

    /** Compares two values as described above; null when either is null. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        } else if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    /** A number, boolean (1/0) or numeric text as a BigDecimal; null for anything else. */
    static BigDecimal number(Object v) {
        try {
            return v instanceof Number || v instanceof String || v instanceof Boolean ? Values.toDecimal(v) : null;
        } catch (KDBizException e) {
            return null;
        }
    }

    /** A Date, or text the store reads as a date; null for anything else. */
    private static Date date(Object v) {
        try {
            return v instanceof Date d ? d : v instanceof String s ? Values.toDate(s) : null;
        } catch (KDBizException e) {
            return null;
        }
    }

    private static String text(Object v) {
        return v instanceof BigDecimal d ? d.toPlainString() : v.toString();
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> c = and();
        while (word("or")) {
            c = c.or(and());
        }
        return c;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> c = not();
        while (word("and")) {
            c = c.and(not());
        }
        return c;
    }

    private Predicate<Object[]> not() {
        if (word("not")) {
            return not().negate();
        }
        if (symbol("(")) {
            Predicate<Object[]> c = or();
            expect(")");
            return c;
        }
        Function<Object[], Object> left = operand();
        if (word("is")) {
            boolean negated = word("not");
            if (!word("null")) {
                throw error();
            }
            return r -> (left.apply(r) == null) != negated;
        }
        boolean negated = word("not");
        if (word("in")) {
            expect("(");
            List<Function<Object[], Object>> list = new ArrayList<>();
            if (!symbol(")")) {
                do {
                    list.add(operand());
                } while (symbol(","));
                expect(")");
            }
            return r -> {
                Object v = left.apply(r);
                return v != null && list.stream().anyMatch(e -> Integer.valueOf(0).equals(compare(v, e.apply(r)))) != negated;
            };
        }
        String op = next().text;
        if (negated || !COMPARISONS.contains(op)) {
            throw error();
        }
        Function<Object[], Object> right = operand();
        return r -> {
            Integer c = compare(left.apply(r), right.apply(r));
            return c != null && switch (op) {
                case "=" -> c == 0;
                case "!=", "<>" -> c != 0;
                case ">" -> c > 0;
                case ">=" -> c >= 0;
                case "<" -> c < 0;
                default -> c <= 0;
            };
        };
    }

    private Function<Object[], Object> operand() {
        Function<Object[], Object> f = term();
        while (symbol("+")) {
            Function<Object[], Object> a = f;
            Function<Object[], Object> b = term();
            f = r -> plus(a.apply(r), b.apply(r));
        }
        return f;
    }

    /** Text joins when either side is text, otherwise numbers add; null stays null. */
    private static Object plus(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        return a instanceof String || b instanceof String ? text(a) + text(b) : number(a).add(number(b));
    }

    private Function<Object[], Object> term() {
        Token t = next();
        Object constant;
        if (t.kind == 'o' && t.text.equals("-")) {
            Token n = next();
            if (n.kind != 'n') {
                throw error();
            }
            constant = literal("-" + n.text);
        } else if (t.kind == 'n') {
            constant = literal(t.text);
        } else if (t.kind == 's') {
            constant = t.text;
        } else if (t.kind == 'i' && t.text.equalsIgnoreCase("null")) {
            constant = null;
        } else if (t.kind == 'i') {
            int index = meta.indexOf(t.text);
            return r -> r[index];
        } else {
            throw error();
        }
        return r -> constant;
    }

    /** A number token as the store reads select-list literals (Integer, Long when larger, or BigDecimal). */
    private Object literal(String text) {
        Object number = Values.parseNumber(text);
        if (number == null) {
            throw error();
        }
        return number;
    }

    private void lex() {
        String s = source;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i = j;
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token('i', s.substring(i, j)));
            } else if (Character.isDigit(c)) {
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token('n', s.substring(i, j)));
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                for (; ; j++) {
                    if (j >= s.length()) {
                        throw error();
                    }
                    if (s.charAt(j) == '\'') {
                        if (j + 1 >= s.length() || s.charAt(j + 1) != '\'') {
                            break;
                        }
                        j++;
                    }
                    b.append(s.charAt(j));
                }
                tokens.add(new Token('s', b.toString()));
                j++;
            } else {
                String two = s.substring(i, Math.min(i + 2, s.length()));
                j = COMPARISONS.contains(two) ? i + 2 : j;
                tokens.add(new Token('o', s.substring(i, j)));
            }
            i = j;
        }
    }

    private Token next() {
        if (pos >= tokens.size()) {
            throw error();
        }
        return tokens.get(pos++);
    }

    private boolean word(String w) {
        return accept('i', w);
    }

    private boolean symbol(String s) {
        return accept('o', s);
    }

    private boolean accept(char kind, String text) {
        if (pos < tokens.size() && tokens.get(pos).kind == kind && tokens.get(pos).text.equalsIgnoreCase(text)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!symbol(s)) {
            throw error();
        }
    }

    private void end() {
        if (pos < tokens.size()) {
            throw error();
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Cannot parse DataSet expression: " + source);
    }
}
