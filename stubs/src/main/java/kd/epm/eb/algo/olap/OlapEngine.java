/*
 * Stand-in for the OLAP engine (kd.epm.eb.algo.olap) that KDDataQueryThread and rule calculation feed with the XML
 * schema, its inputs (dimension tables, fact rows) and the config. It reads the inputs once, then runs the MDX this
 * project writes (execute) and rule expressions cell by cell (calc): a value is the sum of fvalue over the fact rows whose
 * members are the asked members or their descendants (parent-child dimensions, weights, disableAgg honoured).
 */
package kd.epm.eb.algo.olap;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;

public class OlapEngine {
    private final Map<String, Dimension> dims = new LinkedHashMap<>();
    private final List<Dimension> factDims = new ArrayList<>();
    private final List<String[]> factKeys = new ArrayList<>();
    private final List<BigDecimal> factValues = new ArrayList<>();
    private final List<Map<String, List<Integer>>> index = new ArrayList<>();
    private final Map<Member, Map<String, BigDecimal>> contribs = new HashMap<>();
    private final Dimension measures = new Dimension("Measures", null, false);
    private String cubeName;
    private Dimension period;// bpType

    /** 读入 schema 与参数（事实表参数为 Input[]，维度参数为维度表 Input）。 */
    public OlapEngine(InputStream schema, Map<String, Object> params, OlapConfig config) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(schema).getDocumentElement();
            for (Element d : elements(root, "Dimension")) {
                Element level = elements(d, "Level").get(0);
                Map<String, String> props = new HashMap<>();
                for (Element p : elements(level, "Property")) { props.put(p.getAttribute("name"), p.getAttribute("column")); }
                Dimension dim = new Dimension(d.getAttribute("name"), d.getAttribute("table"), level.hasAttribute("orderBy"));
                String parentCol = level.hasAttribute("parentColumn") ? level.getAttribute("parentColumn") : null;
                for (Object in : inputs(params.get(dim.table))) {
                    try (DataSet ds = ((Input) in).open()) {
                        for (Row r : ds) {
                            dim.add(new Member(dim, str(r.get(level.getAttribute("column"))), parentCol == null ? null : str(r.get(parentCol)),
                                    str(r.get(props.getOrDefault("name", "fnumber"))), props.containsKey("weight") ? weight(r.get(props.get("weight"))) : null,
                                    props.containsKey("disableAgg") && Boolean.TRUE.equals(Row.toBoolean(r.get(props.get("disableAgg"))))));
                        }
                    }
                }
                dim.link();
                period = props.containsKey("bpType") ? dim : period;
                dims.put(dim.name, dim);
            }
            Element cube = elements(root, "Cube").get(0);
            cubeName = cube.getAttribute("name");
            for (Element u : elements(cube, "DimensionUsage")) {
                Dimension dim = dim(u.getAttribute("name"));
                dim.foreignKey = u.getAttribute("foreignKey");
                factDims.add(dim);
                index.add(new HashMap<>());
            }
            Element measure = elements(cube, "Measure").get(0);
            measures.add(new Member(measures, "0", null, measure.getAttribute("name"), null, false));
            for (Object in : inputs(params.get(cube.getAttribute("table")))) {
                try (DataSet ds = ((Input) in).open()) {
                    for (Row r : ds) {
                        String[] key = new String[factDims.size()];
                        for (int i = 0; i < key.length; i++) {
                            key[i] = str(r.get(factDims.get(i).foreignKey));
                            index.get(i).computeIfAbsent(key[i], k -> new ArrayList<>()).add(factKeys.size());
                        }
                        factKeys.add(key);
                        factValues.add(Row.toBigDecimal(r.get(measure.getAttribute("column"))));
                    }
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("olap schema error: " + e.getMessage(), e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        List<Element> re = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) { re.add((Element) list.item(i)); }
        return re;
    }

    private static Collection<?> inputs(Object p) {
        return p == null ? Collections.emptyList() : p instanceof Object[] ? Arrays.asList((Object[]) p) : Collections.singletonList(p);
    }

    /** 权重：数值，或 "+"/"-"；其他为空（按 1）。 */
    private static BigDecimal weight(Object o) {
        String s = o == null ? "" : o.toString().trim();
        return s.equals("-") ? BigDecimal.ONE.negate() : s.matches("[-+]?[0-9.]+") ? new BigDecimal(s) : null;
    }

    private static String str(Object o) {
        return o instanceof Number ? new BigDecimal(o.toString()).stripTrailingZeros().toPlainString() : Row.toStr(o);
    }

    private Dimension dim(String name) {
        if ("Measures".equalsIgnoreCase(name)) { return measures; }
        return dims.computeIfAbsent(name, k -> new Dimension(k, k, false));// schema 外的维度（如固定维度）不参与取数
    }

    private static Member member(Dimension d, String name) {
        Member m = d.byName.get(name);
        return m != null ? m : new Member(d, null, null, name, null, false);
    }

    /**
     * 执行查询 MDX：SELECT [NON EMPTY] set ON COLUMNS, [NON EMPTY] set ON ROWS FROM cube [WHERE tuple]；
     * set 为成员集合 {[D].[m],...}、元组或它们的 * 交叉；NON EMPTY 时去掉空单元格。
     */
    public List<Cell> execute(String mdx) {
        Eval e = new Eval(mdx, new HashMap<>());
        e.expect("SELECT");
        boolean nonEmpty = false;
        List<List<Member[]>> axes = new ArrayList<>();
        do {
            if (e.accept("NON")) {
                e.expect("EMPTY");
                nonEmpty = true;
            }
            axes.add(e.toSet(e.expr()));
            e.expect("ON");
            e.next();
        } while (e.accept(","));
        e.expect("FROM");
        String cube = e.next().text;
        if (!cube.equalsIgnoreCase(cubeName)) { throw new IllegalArgumentException("olap: unknown cube " + cube); }
        Member[] where = e.accept("WHERE") ? e.toTuple(e.expr()) : new Member[0];
        if (e.p < e.t.size()) { throw new IllegalArgumentException("olap: unexpected " + e.t.get(e.p).text); }
        List<Member[]> rows = axes.size() > 1 ? axes.get(1) : Collections.singletonList(new Member[0]);
        List<Cell> cells = new ArrayList<>();
        for (Member[] row : rows) {
            for (Member[] col : axes.get(0)) {
                List<Member> ctx = new ArrayList<>();
                for (Member[] part : new Member[][]{row, col, where}) {
                    for (Member m : part) {
                        if (m != null && m.dimension != measures) { ctx.add(m); }
                    }
                }
                BigDecimal v = value(ctx);
                if (v != null || !nonEmpty) { cells.add(new Cell(ctx.toArray(new Member[0]), v)); }
            }
        }
        return cells;
    }

    /**
     * 规则计算：对范围（维度短编码 → 成员编码）内的每个单元格，以左侧成员（逗号分隔的成员或元组）
     * 替换其维度成员，按当前单元格求右侧表达式的值。返回左侧单元格及其值（可为 null）。
     */
    public List<Cell> calc(Map<String, ? extends Collection<String>> scope, String left, String right) {
        List<Dimension> scopeDims = new ArrayList<>();
        List<List<Member>> lists = new ArrayList<>();
        for (Map.Entry<String, ? extends Collection<String>> en : scope.entrySet()) {
            Dimension d = dim(en.getKey());
            scopeDims.add(d);
            List<Member> ms = new ArrayList<>();
            for (String n : en.getValue()) { ms.add(member(d, n)); }
            lists.add(ms);
        }
        Eval leftEval = new Eval(left, new HashMap<>());
        Member[] target = leftEval.toTuple(leftEval.list());
        Map<List<Member>, Cell> out = new LinkedHashMap<>();
        int[] pos = new int[scopeDims.size()];
        while (true) {
            Map<Dimension, Member> cur = new LinkedHashMap<>();
            for (int i = 0; i < pos.length; i++) {
                if (lists.get(i).isEmpty()) { return new ArrayList<>(out.values()); }
                cur.put(scopeDims.get(i), lists.get(i).get(pos[i]));
            }
            for (Member m : target) { cur.put(m.dimension, m); }
            List<Member> key = new ArrayList<>(cur.values());
            if (!out.containsKey(key)) {
                Eval e = new Eval(right, cur);
                Object v = e.expr();
                if (e.p < e.t.size()) { throw new IllegalArgumentException("olap: unexpected " + e.t.get(e.p).text); }
                out.put(key, new Cell(key.toArray(new Member[0]), e.num(v)));
            }
            int i = pos.length - 1;
            while (i >= 0 && ++pos[i] == lists.get(i).size()) { pos[i--] = 0; }
            if (i < 0) { return new ArrayList<>(out.values()); }
        }
    }

    /** 成员及其后代（按权重、跳过 disableAgg）对应的事实键。 */
    private Map<String, BigDecimal> contrib(Member m) {
        return contribs.computeIfAbsent(m, k -> {
            Map<String, BigDecimal> re = new HashMap<>();
            if (m.id != null) { walk(m, BigDecimal.ONE, re); }
            return re;
        });
    }

    private static void walk(Member m, BigDecimal w, Map<String, BigDecimal> re) {
        re.merge(m.id, w, BigDecimal::add);
        for (Member c : m.children) {
            if (!c.disableAgg) { walk(c, c.weight == null ? w : w.multiply(c.weight), re); }
        }
    }

    private BigDecimal value(Collection<Member> at) {
        Map<String, BigDecimal>[] cons = new Map[factDims.size()];
        int best = -1;
        long bestSize = Long.MAX_VALUE;
        for (Member m : at) {
            if (m == null) { return null; }
            int i = factDims.indexOf(m.dimension);
            if (i < 0) { continue; }
            cons[i] = contrib(m);
            long size = 0;
            for (String id : cons[i].keySet()) { size += index.get(i).getOrDefault(id, Collections.emptyList()).size(); }
            if (size < bestSize) {
                best = i;
                bestSize = size;
            }
        }
        List<Integer> rows = new ArrayList<>();
        if (best < 0) {
            for (int r = 0; r < factKeys.size(); r++) { rows.add(r); }
        } else {
            for (String id : cons[best].keySet()) { rows.addAll(index.get(best).getOrDefault(id, Collections.emptyList())); }
        }
        BigDecimal sum = null;
        for (int r : rows) {
            BigDecimal v = factValues.get(r);
            for (int i = 0; i < cons.length && v != null; i++) {
                if (cons[i] != null) {
                    BigDecimal w = cons[i].get(factKeys.get(r)[i]);
                    v = w == null ? null : v.multiply(w);
                }
            }
            if (v != null) { sum = sum == null ? v : sum.add(v); }
        }
        return sum;
    }

    /** NPV：Σ v_i/(1+r)^i，i=1..n。 */
    private static BigDecimal npv(List<BigDecimal> flows, BigDecimal r) {
        if (r == null || flows.isEmpty() || r.doubleValue() == -1) { return null; }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < flows.size(); i++) { sum = sum.add(flows.get(i).divide(BigDecimal.ONE.add(r).pow(i + 1), 20, RoundingMode.HALF_UP)); }
        return sum.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** IRR：Σ v_i/(1+r)^i = 0（i=0..n-1）的根，牛顿法，100 步内不收敛（步长 1e-10）为空。 */
    private static BigDecimal irr(List<BigDecimal> flows, double r) {
        for (int k = 0; k < 100 && r > -1 && Double.isFinite(r); k++) {
            double f = 0, df = 0;
            for (int i = 0; i < flows.size(); i++) {
                f += flows.get(i).doubleValue() / Math.pow(1 + r, i);
                df -= i * flows.get(i).doubleValue() / Math.pow(1 + r, i + 1);
            }
            r -= f / df;
            if (Math.abs(f / df) < 1e-10 && r > -1) { return BigDecimal.valueOf(r).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros(); }
        }
        return null;
    }

    /** p 所在年（根下一层）偏移 offset 年后，其中编码末段为 sp（空则同 p）的期间。 */
    private static Member yearPeriod(Member p, int offset, String sp) {
        Member y = p;
        while (y != null && y.parent != null && y.parent.parent != null) { y = y.parent; }
        Member y2 = y == null || y.parent == null ? null : y.dimension.lead(y, offset);
        return y2 == null || sp.isEmpty() && p == y ? y2 : find(y2, (sp.isEmpty() ? p.name : sp).replaceAll(".*\\.", ""));
    }

    private static Member find(Member m, String last) {
        if (m.name.equals(last) || m.name.endsWith("." + last)) { return m; }
        for (Member c : m.children) {
            Member re = find(c, last);
            if (re != null) { return re; }
        }
        return null;
    }

    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})"), PERIOD = Pattern.compile("\\D*(\\d{4})(?:\\.([MQH])(\\d{1,2}))?");

    /** 日期值：LocalDate 或 yyyy-M-d 文本。 */
    private static LocalDate date(Object o) {
        Matcher m = DATE.matcher(o instanceof String ? ((String) o).trim() : "");
        return o instanceof LocalDate ? (LocalDate) o : m.matches() ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
    }

    /** 期间的日期：输入只有编码，取编码 FYyyyy[.Mmm|.Qn|.Hn] 期间的首日。 */
    private static LocalDate periodDate(Member p) {
        Matcher m = PERIOD.matcher(p == null ? "" : p.name);
        int month = !m.matches() || m.group(2) == null ? 1 : (Integer.parseInt(m.group(3)) - 1) * new int[]{1, 3, 6}["MQH".indexOf(m.group(2))] + 1;
        return m.matches() && month <= 12 ? LocalDate.of(Integer.parseInt(m.group(1)), month, 1) : null;
    }

    private static final class Tok {
        final char kind;
        final String text;

        Tok(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** 词法：[x] 与 `x` 为名称（q），"s" 为文本（s），数字（n），单词（w），其余为运算符（o）。 */
    private static List<Tok> lex(String s) {
        List<Tok> re = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '[' || c == '`' || c == '"') {
                int j = s.indexOf(c == '[' ? ']' : c, i + 1);
                j = j < 0 ? n : j;
                re.add(new Tok(c == '"' ? 's' : 'q', s.substring(i + 1, j)));
                i = j + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) { j++; }
                re.add(new Tok('n', s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) { j++; }
                re.add(new Tok('w', s.substring(i, j)));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String op = Arrays.asList("<>", "<=", ">=").contains(two) ? two : String.valueOf(c);
                re.add(new Tok('o', op));
                i += op.length();
            }
        }
        return re;
    }

    /**
     * 表达式求值（按当前单元格 cur）：数字、文本、+ - * / ( )、比较 = <> < > <= >=、AND/OR；
     * 成员 `D`.`a`.`b`（取末段编码）或 [D].[m]，.CurrentMember/.Lead(n)/.Lag(n)/.Parent；元组 (m1,m2) 与 m1*m2；
     * 集合 {a, b, m1:m2}、`D`.Members 及 * 交叉；后缀 .Children/.Leaves/.Siblings；NULL；% 取余；函数 Value、ToNumber、
     * LinkValue("ds","元组")、ROUND、ABS、Sum/Avg/AvgS/Max/Min（首参为集合时只取集合）、IIF、CoalesceEmpty、
     * Ancestor(m,n)、IsAncestor、IRR、NPV、YearValue、Filter、GetAttribute、Date、Month、Year、DateDiff（日期为 LocalDate）。
     * 成员或元组在数值处取其单元格值。
     */
    private final class Eval {
        final List<Tok> t;
        final Map<Dimension, Member> cur;
        int p;

        Eval(String s, Map<Dimension, Member> cur) {
            this.t = lex(s);
            this.cur = cur;
        }

        Tok next() {
            if (p >= t.size()) { throw new IllegalArgumentException("olap: unexpected end"); }
            return t.get(p++);
        }

        boolean is(String s) {
            return p < t.size() && t.get(p).kind != 's' && t.get(p).kind != 'q' && t.get(p).text.equalsIgnoreCase(s);
        }

        boolean accept(String s) {
            if (is(s)) { p++; return true; }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) { throw new IllegalArgumentException("olap: expected " + s + " at " + (p < t.size() ? t.get(p).text : "end")); }
        }

        /** 逗号分隔的项，合为元组。 */
        Object list() {
            List<Object> items = new ArrayList<>();
            do { items.add(expr()); } while (accept(","));
            return items.size() == 1 ? items.get(0) : toTuple(items);
        }

        Object expr() {
            Object v = and();
            while (accept("OR")) {
                Object r = and();
                v = truth(v) || truth(r);
            }
            return v;
        }

        Object and() {
            Object v = cmp();
            while (accept("AND")) {
                Object r = cmp();
                v = truth(v) && truth(r);
            }
            return v;
        }

        Object cmp() {
            Object a = add();
            for (String op : new String[]{"=", "<>", "<=", ">=", "<", ">"}) {
                if (accept(op)) {
                    Object b = add();
                    if (a instanceof Member || b instanceof Member) { return a == b == op.equals("="); }
                    int c;
                    LocalDate da = date(a), db = date(b);
                    if (da != null && db != null) {
                        c = da.compareTo(db);
                    } else if (a instanceof String || b instanceof String) {
                        c = String.valueOf(a).compareTo(String.valueOf(b));
                    } else {
                        BigDecimal x = num(a), y = num(b);
                        c = (x == null ? BigDecimal.ZERO : x).compareTo(y == null ? BigDecimal.ZERO : y);
                    }
                    switch (op) {
                        case "=": return c == 0;
                        case "<=": return c <= 0;
                        case ">=": return c >= 0;
                        case "<": return c < 0;
                        case ">": return c > 0;
                        default: return c != 0;
                    }
                }
            }
            return a;
        }

        Object add() {
            Object v = mul();
            while (is("+") || is("-")) {
                boolean plus = next().text.equals("+");
                BigDecimal a = num(v), b = num(mul());
                v = a == null && b == null ? null : (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : plus ? b : b.negate());
            }
            return v;
        }

        Object mul() {
            Object v = unary();
            while (is("*") || is("/") || is("%")) {
                String op = next().text;
                boolean times = op.equals("*");
                Object r = unary();
                if (times && (v instanceof List || r instanceof List)) {
                    List<Member[]> re = new ArrayList<>();
                    for (Member[] x : toSet(v)) {
                        for (Member[] y : toSet(r)) { re.add(concat(x, y)); }
                    }
                    v = re;
                } else if (times && isTuple(v) && isTuple(r)) {
                    v = concat(toTuple(v), toTuple(r));
                } else {
                    BigDecimal a = num(v), b = num(r);
                    v = a == null || b == null ? null : times ? a.multiply(b) : b.signum() == 0 ? null
                            : op.equals("%") ? a.remainder(b) : a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
            return v;
        }

        Object unary() {
            if (accept("-")) {
                BigDecimal v = num(unary());
                return v == null ? null : v.negate();
            }
            accept("+");
            return primary();
        }

        Object primary() {
            return postfix(atom());
        }

        Object atom() {
            Tok tok = next();
            if (tok.kind == 'w' && tok.text.equalsIgnoreCase("NULL")) { return null; }
            if (tok.kind == 'n') { return new BigDecimal(tok.text); }
            if (tok.kind == 's') { return tok.text; }
            if (tok.text.equals("(")) {
                Object v = list();
                expect(")");
                return v;
            }
            if (tok.text.equals("{")) {
                List<Member[]> set = new ArrayList<>();
                if (!accept("}")) {
                    do {
                        Object a = expr();
                        if (accept(":")) {
                            // 空的起点从所在层第一个成员开始，空的终点到最后一个成员
                            Member from = (Member) a, to = (Member) expr(), any = from != null ? from : to;
                            List<Member> level = any == null ? Collections.emptyList() : any.dimension.level(any);
                            int end = to == null ? level.size() - 1 : level.indexOf(to);
                            for (int i = from == null ? 0 : level.indexOf(from); i >= 0 && i <= end; i++) { set.add(new Member[]{level.get(i)}); }
                        } else {
                            set.addAll(toSet(a));
                        }
                    } while (accept(","));
                    expect("}");
                }
                return set;
            }
            if (tok.kind == 'w' && is("(")) { return call(tok.text.toUpperCase()); }
            if (tok.kind == 'q' || tok.kind == 'w') { return path(dim(tok.text)); }
            throw new IllegalArgumentException("olap: unexpected " + tok.text);
        }

        Object path(Dimension d) {
            Object m = cur.get(d);
            while (is(".") && p + 1 < t.size() && (t.get(p + 1).kind == 'q' || t.get(p + 1).text.equalsIgnoreCase("CurrentMember")
                    || t.get(p + 1).text.equalsIgnoreCase("Members"))) {
                Tok tok = t.get(++p);
                p++;
                m = tok.kind == 'q' ? member(d, tok.text) : tok.text.equalsIgnoreCase("Members") ? sets(d.members) : cur.get(d);
            }
            return m;
        }

        /** 后缀：.Parent、.Lead(n)、.Lag(n)、.Children、.Leaves、.Siblings（集合时逐个成员求并）。 */
        Object postfix(Object v) {
            while (accept(".")) {
                String op = next().text.toUpperCase();
                int n = 0;
                if (op.equals("LEAD") || op.equals("LAG")) {
                    expect("(");
                    n = num(expr()).intValue() * (op.equals("LEAD") ? 1 : -1);
                    expect(")");
                }
                List<Member> re = new ArrayList<>();
                for (Member[] tu : toSet(v)) {
                    Member m = tu.length == 1 ? tu[0] : null;
                    if (m == null) { continue; }
                    switch (op) {
                        case "PARENT": re.add(m.parent); break;
                        case "LEAD": case "LAG": re.add(m.dimension.lead(m, n)); break;
                        case "CHILDREN": re.addAll(m.children); break;
                        case "SIBLINGS": re.addAll(m.parent == null ? m.dimension.level(m) : m.parent.children); break;
                        case "LEAVES": leaves(m, re); break;
                        default: throw new IllegalArgumentException("olap: unknown ." + op);
                    }
                }
                v = v instanceof List || op.equals("CHILDREN") || op.equals("SIBLINGS") || op.equals("LEAVES") ? sets(re) : re.isEmpty() ? null : re.get(0);
            }
            return v;
        }

        void leaves(Member m, List<Member> re) {
            if (m.children.isEmpty()) { re.add(m); }
            m.children.forEach(c -> leaves(c, re));
        }

        List<Member[]> sets(List<Member> ms) {
            List<Member[]> re = new ArrayList<>();
            ms.forEach(m -> re.add(new Member[]{m}));
            return re;
        }

        Object call(String f) {
            expect("(");
            List<Object> args = new ArrayList<>();
            if (!accept(")")) {
                do { args.add(expr()); } while (accept(","));
                expect(")");
            }
            switch (f) {
                case "VALUE":
                case "TONUMBER":
                    return num(toTuple(args));
                case "LINKVALUE":
                    Eval link = new Eval(String.valueOf(args.get(1)), cur);
                    return link.num(link.list());
                case "ROUND":
                    BigDecimal r = num(args.get(0));
                    return r == null ? null : r.setScale(num(args.get(1)).intValue(), RoundingMode.HALF_UP);
                case "ABS":
                    BigDecimal a = num(args.get(0));
                    return a == null ? null : a.abs();
                case "IIF":
                    return truth(args.get(0)) ? args.get(1) : args.size() > 2 ? args.get(2) : null;
                case "COALESCEEMPTY":
                    for (Object o : args) {
                        if (num(o) != null) { return num(o); }
                    }
                    return null;
                case "ANCESTOR":
                    Member up = (Member) args.get(0);
                    for (int i = num(args.get(1)).intValue(); i > 0 && up != null; i--) { up = up.parent; }
                    return up;
                case "ISANCESTOR":
                    Member anc = (Member) args.get(0), m = (Member) args.get(1);
                    for (Member x = m == null ? null : m.parent; x != null; x = x.parent) {
                        if (x == anc) { return true; }
                    }
                    return false;
                case "IRR":
                case "NPV":
                    List<BigDecimal> flows = new ArrayList<>();
                    toSet(args.get(0)).forEach(tu -> flows.add(num(tu)));
                    flows.removeIf(x -> x == null);
                    BigDecimal rate = args.size() > 1 ? num(args.get(1)) : null;
                    return f.equals("NPV") ? npv(flows, rate) : irr(flows, rate == null ? 0.1 : rate.doubleValue());
                case "YEARVALUE":
                    Member[] tuple = toTuple(args.get(0));
                    Member pm = cur.get(period);
                    for (Member x : tuple) { pm = x != null && x.dimension == period ? x : pm; }
                    tuple = concat(tuple, new Member[]{yearPeriod(pm, num(args.get(1)).intValue(), String.valueOf(args.get(2)).trim())});
                    if (args.size() < 4) { return num(tuple); }
                    BigDecimal total = null;
                    for (Member[] tu : toSet(args.get(3))) {
                        BigDecimal x = num(concat(tu, tuple));
                        total = x == null ? total : total == null ? x : total.add(x);
                    }
                    return total;
                case "DATE":
                    Object d = args.get(0);
                    return d instanceof String ? date(d) : toSet(d).isEmpty() ? null : periodDate(toSet(d).get(0)[0]);
                case "MONTH":
                case "YEAR":
                    LocalDate md = date(args.get(0));
                    return md == null ? null : BigDecimal.valueOf(f.equals("MONTH") ? md.getMonthValue() : md.getYear());
                case "DATEDIFF":
                    LocalDate from = date(args.get(0)), to = date(args.get(1));
                    char unit = (String.valueOf(args.get(2)).trim().toUpperCase() + " ").charAt(0);
                    int u = "YMD".indexOf(unit);
                    return from == null || to == null || u < 0 ? null
                            : BigDecimal.valueOf(new ChronoUnit[]{ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.DAYS}[u].between(from, to));
                case "GETATTRIBUTE":// 维度输入不带成员属性：无成员有属性，Filter 为空集
                    return null;
                // Filter ignores its arguments and always returns an empty set, unlike MDX Filter,
                // which keeps the tuples whose condition is true.
                case "FILTER":
                    return new ArrayList<Member[]>();
                default:
                    List<BigDecimal> vals = new ArrayList<>();
                    for (Object o : args.get(0) instanceof List ? args.subList(0, 1) : args) {
                        if (o instanceof List) {
                            for (Member[] tu : toSet(o)) { vals.add(num(tu)); }
                        } else {
                            vals.add(num(o));
                        }
                    }
                    vals.removeIf(x -> x == null);
                    if (vals.isEmpty()) { return null; }
                    BigDecimal re = vals.get(0);
                    for (BigDecimal x : vals.subList(1, vals.size())) {
                        re = f.equals("MAX") ? re.max(x) : f.equals("MIN") ? re.min(x) : re.add(x);
                    }
                    if (f.startsWith("AVG")) { return re.divide(BigDecimal.valueOf(vals.size()), 10, RoundingMode.HALF_UP).stripTrailingZeros(); }
                    if (f.equals("SUM") || f.equals("MAX") || f.equals("MIN")) { return re; }
                    throw new IllegalArgumentException("olap: unknown function " + f);
            }
        }

        boolean isTuple(Object o) {
            return o instanceof Member || o instanceof Member[];
        }

        Member[] toTuple(Object o) {
            if (o instanceof Member[]) { return (Member[]) o; }
            if (o instanceof Member || o == null) { return new Member[]{(Member) o}; }
            Member[] re = new Member[0];
            for (Object x : (List<?>) o) { re = concat(re, toTuple(x)); }
            return re;
        }

        @SuppressWarnings("unchecked")
        List<Member[]> toSet(Object o) {
            return o instanceof List && (((List<?>) o).isEmpty() || ((List<?>) o).get(0) instanceof Member[])
                    ? (List<Member[]>) o : Collections.singletonList(toTuple(o));
        }

        Member[] concat(Member[] a, Member[] b) {
            Member[] re = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, re, a.length, b.length);
            return re;
        }

        BigDecimal num(Object o) {
            if (o == null || o instanceof BigDecimal || o instanceof LocalDate) { return o instanceof BigDecimal ? (BigDecimal) o : null; }
            if (o instanceof Boolean) { return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO; }
            if (o instanceof String) { return ((String) o).matches("-?[0-9.]+") ? new BigDecimal((String) o) : null; }
            Map<Dimension, Member> at = new HashMap<>(cur);
            for (Member m : toTuple(o)) {
                if (m == null) { return null; }
                at.put(m.dimension, m);
            }
            return value(at.values());
        }

        boolean truth(Object o) {
            BigDecimal v = o instanceof Boolean ? null : num(o);
            return o instanceof Boolean ? (Boolean) o : v != null && v.signum() != 0;
        }
    }
}
