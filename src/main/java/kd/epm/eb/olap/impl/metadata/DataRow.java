/*
 * Describes one data column of a drill-down analysis. The column has an index, a type, an
 * expression, and dimension/member settings, and most setters return the column for chaining. The
 * expression may reference members as [dimension.member]. getExpressions extracts those
 * references, and getExtMetas groups them by dimension. getExpr compiles the expression once and
 * returns a function that reads the referenced cells around a given cell key and evaluates the
 * formula. Both caches are transient and cleared by setExpression, so they are rebuilt lazily
 * after a change or after deserialization.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * 钻取分析的数据列。表达式可按数据列序号计算（如 "=A-B"），
 * 也可引用成员（如 "=[DataType.Budget]-[DataType.Actual]"：在当前单元格上替换该维度的成员取数）。
 */
public class DataRow implements IDataRow {
    private static final long serialVersionUID = 1L;
    /**
     * Matches [dim.member], where dim contains no '.' or ']' and member contains no ']'. So in
     * [DataType.Budget] group 1 is DataType and group 2 is Budget.
     */
    private static final Pattern REF = Pattern.compile("\\[([^\\].]+)\\.([^\\]]+)]");
    private final String index;
    private final DataRowEnum type;
    private String expression;
    private String lead;
    private String refIndex;
    private Map<String, String> metas = new LinkedHashMap<>();
    private Map<String, String> calcMetas = new LinkedHashMap<>();
    private Map<String, Long> dimensionViews;
    /**
     * Cached result of getExpressions; null until first use.
     */
    private transient List<String[]> refs;
    /**
     * Parsed formula with each reference replaced by a $n variable; null until getExpr compiles
     * it.
     */
    private transient Expr formula;

    public DataRow(String index, DataRowEnum type, String expression) {
        this.index = index;
        this.type = type;
        this.expression = expression;
    }

    public DataRow setMeta(String dimNumber, String memberNumber) {
        metas.put(dimNumber, memberNumber);
        return this;
    }

    public DataRow setLead(String lead) {
        this.lead = lead;
        return this;
    }

    public DataRow setRefIndex(String refIndex) {
        this.refIndex = refIndex;
        return this;
    }

    public DataRow setDimensionViews(Map<String, Long> dimensionViews) {
        this.dimensionViews = dimensionViews;
        return this;
    }

    @Override
    public String getIndex() {
        return index;
    }

    @Override
    public DataRowEnum getDataRowType() {
        return type;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public void setExpression(String expression) {
        this.expression = expression;
        // Both caches derive from the expression, so they are dropped here to force a rebuild on
        // the next call.
        refs = null;
        formula = null;
    }

    @Override
    public String getLead() {
        return lead;
    }

    @Override
    public String getRefIndex() {
        return refIndex;
    }

    @Override
    public Map<String, String> getMetas() {
        return metas;
    }

    @Override
    public Map<String, String> getCalcMetas() {
        return calcMetas;
    }

    @Override
    public void addCalcMetas(String dimNumber, String memberNumber) {
        calcMetas.put(dimNumber, memberNumber);
    }

    @Override
    public Map<String, Long> getDimensionViews() {
        return dimensionViews;
    }

    /** 成员引用：[维度编码, 成员编码] */
    @Override
    public List<String[]> getExpressions() {
        if (refs == null) {
            refs = new ArrayList<>();
            // A null expression yields an empty, cached list.
            Matcher m = REF.matcher(expression == null ? "" : expression);
            while (m.find()) {
                // For "=[DataType.Budget]-[DataType.Actual]" this collects [DataType, Budget] and
                // then [DataType, Actual], in text order and without removing duplicates.
                refs.add(new String[]{m.group(1).trim(), m.group(2).trim()});
            }
        }
        return refs;
    }

    @Override
    public Map<String, Set<String>> getExtMetas(IModelCacheHelper modelHelper, Map<String, IDataRow> dataRows, Map<String, String> commDims) {
        Map<String, Set<String>> ext = new LinkedHashMap<>();
        for (String[] r : getExpressions()) {
            // Built only from the references. For the example above the result is DataType ->
            // {Budget, Actual}, with dimensions and members in first-seen order and duplicates
            // collapsed.
            ext.computeIfAbsent(r[0], k -> new LinkedHashSet<>()).add(r[1]);
        }
        return ext;
    }

    @Override
    public IAnalyseExpr getExpr(MembersKey key, Map<String, Integer> dimIndex) {
        List<String[]> rs = getExpressions();
        if (rs.isEmpty()) {
            // Columns without member references yield no expression here.
            return null;
        }
        if (formula == null) {
            Matcher m = REF.matcher(expression);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; m.find(); i++) {
                // Replaces the i-th reference with the literal variable $i, so the example becomes
                // "=$0-$1". The backslash keeps the $ from being read as a group reference.
                m.appendReplacement(sb, "\\$" + i);
            }
            formula = FormulaEngine.parseFormula(m.appendTail(sb).toString());
        }
        Expr f = formula;
        // The returned function captures the reference list and the parsed formula as they are
        // now, so a later setExpression does not affect functions already handed out.
        return (k, cells, idx) -> {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < rs.size(); i++) {
                Integer d = idx.get(rs.get(i)[0]);
                if (d == null) {
                    // If any referenced dimension has no position in the index map, the whole cell
                    // evaluates to null.
                    return null;
                }
                Object[] mk = k.getKeys().clone();
                // The key array is cloned so the caller's key is untouched. Slot d + 1 is
                // overwritten because dimension positions in idx are offset by one within the key
                // array, so position 2 replaces element 3.
                mk[d + 1] = rs.get(i)[1];
                IKDCell c = cells.get(new MembersKey(mk));
                // Only existing cells with a decimal value supply $i; other references leave their
                // variable unset.
                if (c != null && c.getValue().isDecimal()) {
                    values.put("$" + i, c.getValue().getDecimal());
                }
            }
            try {
                // No values at all gives null, and evaluation errors such as division by zero or a
                // formula failure are also turned into null.
                return values.isEmpty() ? null : FormulaEngine.execExcelFormula(f, values);
            } catch (ArithmeticException | FormulaException e) {
                return null;
            }
        };
    }

    @Override
    public IDataRow copy() {
        // The maps are copied into new maps, so edits to the copy do not reach this column. The
        // caches are not copied and are rebuilt on demand from the shared expression.
        DataRow r = new DataRow(index, type, expression);
        r.lead = lead;
        r.refIndex = refIndex;
        r.metas = new LinkedHashMap<>(metas);
        r.calcMetas = new LinkedHashMap<>(calcMetas);
        r.dimensionViews = dimensionViews == null ? null : new LinkedHashMap<>(dimensionViews);
        return r;
    }
}
