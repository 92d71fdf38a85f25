/* Stand-in for the host platform: the small expression language of DataSet filters, where clauses
 * and added fields, as far as the project writes it. It knows literals ('text', 12, 1.5, null),
 * field names (dots allowed, case ignored), a + b (sum, or concatenation when a side is text),
 * cast(x as String), the comparisons = == <> != < <= > >=, x in (...), and, parentheses.
 * "x = null" and "x <> null" test for null; any other comparison with a null side is false.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Expr {
    interface Node {
        Object eval(Object[] row);

        DataType type();
    }

    record Item(Node node, String alias) {
    }

    private final String text;
    private final RowMeta meta;
    private final List<String> tokens;
    private int pos;

    private Expr(String text, RowMeta meta) {
        this.text = text;
        this.meta = meta;
        this.tokens = tokenize(text);
    }

    /** Parses a whole expression whose field names refer to meta. */
    static Node parse(String text, RowMeta meta) {
        Expr p = new Expr(text, meta);
        Node node = p.and();
        p.expectEnd();
        return node;
    }

    /** Parses "expression [as alias]"; without alias the name is the text itself. */
    static Item parseItem(String text, RowMeta meta) {
        Expr p = new Expr(text, meta);
        Node node = p.and();
        String alias = text.trim();
        if (p.acceptWord("as")) {
            alias = p.take();
        }
        p.expectEnd();
        return new Item(node, alias);
    }

    static boolean test(Node node, Object[] row) {
        return Boolean.TRUE.equals(node.eval(row));
    }

    // ---- tokens ----

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("unclosed quote in: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                out.add(sb.toString());
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                    out.add(two);
                    i += 2;
                } else if ("=<>+(),".indexOf(c) >= 0) {
                    out.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected '" + c + "' in: " + s);
                }
            }
        }
        return out;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String take() {
        if (pos >= tokens.size()) {
            throw error("unexpected end");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        if (token.equals(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        if (isWord(peek(), word)) {
            pos++;
            return true;
        }
        return false;
    }

    private static boolean isWord(String token, String word) {
        return token != null && token.equalsIgnoreCase(word);
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error("expected '" + token + "'");
        }
    }

    private void expectWord(String word) {
        if (!acceptWord(word)) {
            throw error("expected '" + word + "'");
        }
    }

    private void expectEnd() {
        if (pos < tokens.size()) {
            throw error("unexpected '" + peek() + "'");
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at token " + pos + " in expression: " + text);
    }

    // ---- grammar ----

    private Node and() {
        Node left = comparison();
        while (acceptWord("and")) {
            Node l = left;
            Node r = comparison();
            left = bool(row -> test(l, row) && test(r, row));
        }
        return left;
    }

    private Node comparison() {
        Node left = additive();
        if (acceptWord("in")) {
            return in(left);
        }
        String op = peek();
        if (op == null || !List.of("=", "==", "<>", "!=", "<", "<=", ">", ">=").contains(op)) {
            return left;
        }
        pos++;
        Node right = additive();
        boolean inequality = op.equals("<>") || op.equals("!=");
        if ((op.startsWith("=") || inequality) && right instanceof Literal && ((Literal) right).value == null) {
            return isNull(left, inequality);
        }
        return bool(row -> {
            Object a = left.eval(row);
            Object b = right.eval(row);
            if (a == null || b == null) {
                return false;
            }
            int c = Values.compare(a, b);
            switch (op) {
                case "=", "==": return c == 0;
                case "<>", "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        });
    }

    private Node isNull(Node operand, boolean not) {
        return bool(row -> (operand.eval(row) == null) != not);
    }

    private Node in(Node operand) {
        expect("(");
        List<Node> list = new ArrayList<>();
        do {
            list.add(additive());
        } while (accept(","));
        expect(")");
        return bool(row -> {
            Object v = operand.eval(row);
            if (v == null) {
                return false;
            }
            for (Node n : list) {
                Object e = n.eval(row);
                if (e != null && Values.compare(v, e) == 0) {
                    return true;
                }
            }
            return false;
        });
    }

    private Node additive() {
        Node left = primary();
        while (accept("+")) {
            Node l = left;
            Node r = primary();
            DataType type;
            if (l.type() == DataType.StringType || r.type() == DataType.StringType) {
                type = DataType.StringType;
            } else if (isWhole(l.type()) && isWhole(r.type())) {
                type = DataType.LongType;
            } else {
                type = DataType.BigDecimalType;
            }
            left = node(type, row -> plus(l.eval(row), r.eval(row)));
        }
        return left;
    }

    private static boolean isWhole(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType;
    }

    private static Object plus(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof String || b instanceof String) {
            return Values.toStr(a) + Values.toStr(b);
        }
        if (isWholeValue(a) && isWholeValue(b)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return Values.toBigDecimal(a).add(Values.toBigDecimal(b));
    }

    private static boolean isWholeValue(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private Node primary() {
        String t = take();
        if (t.equals("(")) {
            Node inner = and();
            expect(")");
            return inner;
        }
        if (t.startsWith("'")) {
            return new Literal(t.substring(1), DataType.StringType);
        }
        if (Character.isDigit(t.charAt(0))) {
            return number(t);
        }
        if (isWord(t, "null")) {
            return new Literal(null, DataType.AnyType);
        }
        if (isWord(t, "cast") && accept("(")) {
            Node operand = and();
            expectWord("as");
            DataType type = castType(take());
            expect(")");
            return node(type, row -> Values.convert(operand.eval(row), type));
        }
        if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
            int index = meta.getFieldIndex(t);
            if (index < 0) {
                throw error("no field '" + t + "' in " + java.util.Arrays.toString(meta.getFieldNames()));
            }
            return node(meta.getField(index).getDataType(), row -> row[index]);
        }
        throw error("unexpected '" + t + "'");
    }

    private Node number(String t) {
        BigDecimal d;
        try {
            d = new BigDecimal(t);
        } catch (NumberFormatException e) {
            throw error("bad number '" + t + "'");
        }
        if (d.scale() <= 0 && t.indexOf('.') < 0) {
            try {
                return new Literal(d.longValueExact(), DataType.LongType);
            } catch (ArithmeticException tooBig) {
                // stays a BigDecimal
            }
        }
        return new Literal(d, DataType.BigDecimalType);
    }

    private DataType castType(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "string": return DataType.StringType;
            case "long": return DataType.LongType;
            case "integer", "int": return DataType.IntegerType;
            case "bigdecimal", "decimal": return DataType.BigDecimalType;
            case "boolean": return DataType.BooleanType;
            default: throw error("unknown cast type '" + name + "'");
        }
    }

    // ---- nodes ----

    private static final class Literal implements Node {
        final Object value;
        final DataType type;

        Literal(Object value, DataType type) {
            this.value = value;
            this.type = type;
        }

        @Override
        public Object eval(Object[] row) {
            return value;
        }

        @Override
        public DataType type() {
            return type;
        }
    }

    private interface Body {
        Object eval(Object[] row);
    }

    private static Node node(DataType type, Body body) {
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                return body.eval(row);
            }

            @Override
            public DataType type() {
                return type;
            }
        };
    }

    private static Node bool(Body body) {
        return node(DataType.BooleanType, body);
    }
}
