/*
 * Works out, before a query runs, which members the enabled business rules of the cube's model
 * reference on their right-hand side. Rule-account rows are read from the database and their JSON
 * is parsed into FormulaMemberDto lists, grouped by rule id into left and right sides. A rule
 * counts only when its left side names an account that the query requests. The right-hand member
 * numbers of those rules, grouped per dimension, are stored on the request with
 * setRefMemberByCalc.
 */
package kd.epm.eb.olap.impl.execute;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;

/** 查询用的业务规则 */
public class BizRuleManager {
    private static final BizRuleManager INSTANCE = new BizRuleManager();

    public static BizRuleManager getInstance() {
        return INSTANCE;
    }

    /**
     * 找出左侧科目在查询中的启用规则，把它们右侧公式引用的成员记到请求上（查询据此确定要读的事实表）
     */
    public void initBizRules(IKDOlapRequest request, IKDCube cube) {
        // The result can only be stored on a KDOlapRequest, and without a query there are no
        // accounts to match; in both cases the request's reference map is left as it was.
        if (!(request instanceof KDOlapRequest) || request.getOlapQuery() == null) {
            return;
        }
        // This is null when the query has no account dimension; then no rule matches and an empty
        // map is stored.
        Set<String> accounts = request.getRefMember().get(SysDimensionEnum.Account.getNumber());
        Map<Long, List<FormulaMemberDto>> lefts = new HashMap<>(), rights = new HashMap<>();
        SqlBuilder sql = new SqlBuilder().append("select a.ruleid, a.isleft, a.dimenstionjsonfix from eb_bizrulesetacc a join eb_bizruleset r on a.ruleid = r.id"
                + " where r.model = ? and r.status = true", cube.getId());
        try (DataSet ds = DB.queryDataSet("initBizRules", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                String json = row.getString("dimenstionjsonfix");
                // Rows with null or empty JSON are skipped; several rows with the same rule id and
                // side add to one list.
                if (json != null && !json.isEmpty()) {
                    (Boolean.TRUE.equals(row.getBoolean("isleft")) ? lefts : rights).computeIfAbsent(row.getLong("ruleid"), k -> new ArrayList<>())
                            .addAll(JSON.parseArray(json, FormulaMemberDto.class));
                }
            }
        }
        Map<String, Set<String>> refs = new HashMap<>();
        rights.forEach((ruleId, members) -> {
            // Example: a left side holding Account member A, with the query requesting accounts
            // {A,B}, marks the rule as used, so its right-side members are collected.
            boolean used = accounts != null && lefts.getOrDefault(ruleId, List.of()).stream()
                    .anyMatch(m -> SysDimensionEnum.Account.getNumber().equals(m.getDimNumber()) && accounts.contains(m.getNumber()));
            for (FormulaMemberDto m : used ? members : List.<FormulaMemberDto>of()) {
                // Null numbers, variables and numbers starting with @ are not recorded as
                // referenced members.
                if (m.getNumber() != null && !m.getVariable() && !m.getNumber().startsWith("@")) {
                    refs.computeIfAbsent(m.getDimNumber(), k -> new LinkedHashSet<>()).add(m.getNumber());
                }
            }
        });
        ((KDOlapRequest) request).setRefMemberByCalc(refs);
    }
}
