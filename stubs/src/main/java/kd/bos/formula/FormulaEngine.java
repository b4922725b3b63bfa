/*
 * Stand-in for the host platform's formula engine (kd.bos.formula): parses Excel-style formulas such as
 * "=A-B" or "=(A-B)/B" (numbers, identifiers, + - * /, unary minus, parentheses) and evaluates them over
 * BigDecimal, looking identifiers up in a map (a missing or null value counts as 0, as an empty Excel cell).
 * Division by zero throws ArithmeticException.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private final String s;
    private int p;

    private FormulaEngine(String s) {
        this.s = s;
    }

    public static Expr parseFormula(String formula) {
        String f = formula.trim();
        FormulaEngine e = new FormulaEngine(f.startsWith("=") ? f.substring(1) : f);
        Expr x = e.sum();
        if (e.peek() != 0) {
            throw new FormulaException("unexpected '" + e.s.charAt(e.p) + "' in " + formula);
        }
        return x;
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> values) {
        return eval(expr, values);
    }

    private static BigDecimal eval(Expr x, Map<String, Object> vals) {
        if (x.op == '#') {
            return (BigDecimal) x.leaf;
        }
        if (x.op == '$') {
            Object v = vals.get(x.leaf);
            if (v == null || v instanceof BigDecimal) {
                return v == null ? BigDecimal.ZERO : (BigDecimal) v;
            }
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException ex) {
                throw new FormulaException("not a number: " + x.leaf + "=" + v);
            }
        }
        BigDecimal a = eval(x.left, vals);
        if (x.op == 'n') {
            return a.negate();
        }
        BigDecimal b = eval(x.right, vals);
        switch (x.op) {
            case '+': return a.add(b);
            case '-': return a.subtract(b);
            case '*': return a.multiply(b);
            default: return a.divide(b, MathContext.DECIMAL64);
        }
    }

    private char peek() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
            p++;
        }
        return p < s.length() ? s.charAt(p) : 0;
    }

    private Expr sum() {
        Expr x = product();
        for (char c = peek(); c == '+' || c == '-'; c = peek()) {
            p++;
            x = new Expr(c, null, x, product());
        }
        return x;
    }

    private Expr product() {
        Expr x = unary();
        for (char c = peek(); c == '*' || c == '/'; c = peek()) {
            p++;
            x = new Expr(c, null, x, unary());
        }
        return x;
    }

    private Expr unary() {
        char c = peek();
        if (c == '-' || c == '+') {
            p++;
            Expr x = unary();
            return c == '-' ? new Expr('n', null, x, null) : x;
        }
        if (c == '(') {
            p++;
            Expr x = sum();
            if (peek() != ')') {
                throw new FormulaException("missing ')' in " + s);
            }
            p++;
            return x;
        }
        int b = p;
        if (Character.isDigit(c) || c == '.') {
            while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
                p++;
            }
            try {
                return new Expr('#', new BigDecimal(s.substring(b, p)), null, null);
            } catch (NumberFormatException ex) {
                throw new FormulaException("bad number in " + s);
            }
        }
        while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '$')) {
            p++;
        }
        if (b == p) {
            throw new FormulaException("operand expected at " + p + " in " + s);
        }
        return new Expr('$', s.substring(b, p), null, null);
    }
}
