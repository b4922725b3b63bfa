/*
 * Round-trips rule JSON through RuleManageJsonUtil and compares the result field by field: scope
 * condition lists, per-key condition maps, DynamicInfoCollection rows and FormulaMemberPojo
 * references. Empty input gives an empty list from getConditionList but null from getConditions,
 * and malformed JSON throws.
 */
package kd.epm.eb.olap.impl.execute;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

/** 规则 JSON 读回所写 */
class RuleManageJsonUtilTest {

    @Test
    void readsWhatItWrites() {
        // Range values are strings ("10", "60") in the JSON and come back as strings.
        String scope = "[{\"dimensionNumber\":\"Account\",\"memberList\":[{\"number\":\"A0101\",\"range\":\"10\"},{\"number\":\"A01\",\"range\":\"60\"}]}]";
        List<FormulaCondition> conds = RuleManageJsonUtil.getConditionList(scope);
        assertEquals("Account", conds.get(0).getDimensionNumber());
        assertEquals("60", conds.get(0).getMemberList().get(1).getRange());
        assertTrue(RuleManageJsonUtil.getConditionList("").isEmpty());

        Map<String, List<FormulaCondition>> byKey = RuleManageJsonUtil.getConditions(RuleManageJsonUtil.writeValueAsString(Map.of("k1", conds)));
        assertEquals("A01", byKey.get("k1").get(0).getMemberList().get(1).getNumber());
        assertNull(RuleManageJsonUtil.getConditions(""));

        DynamicInfoCollection info = new DynamicInfoCollection("dims", new String[]{"id", "number", "longnumber", "name", "dimNum", "shortnumber", "datasetnumber"});
        // The seven values follow the seven column names in order.
        info.addInfo(1203L, "A0101", "Account!A01!A0101", "收入", "Account", "A", "DS01");
        info.addInfo(1103L, "E0101", "Entity!E01!E0101", "Beijing Co,Ltd", "Entity", "Entity", "DS01");
        DynamicInfoCollection back = RuleManageJsonUtil.getDyInfoCollection(RuleManageJsonUtil.writeInfoAsString(info));
        // Values come back as strings, so the long id 1103 reads as "1103", and a comma inside a
        // name survives the round trip.
        assertEquals(List.of("1103", "E0101", "Entity!E01!E0101", "Beijing Co,Ltd", "Entity", "Entity", "DS01"), back.getValues().get(1).getValues());

        FormulaMemberPojo pojo = new FormulaMemberPojo("k1");
        pojo.getRefDimMembers().add(new DimMemberPojo("Account", "A0101"));
        FormulaMemberPojo read = RuleManageJsonUtil.getRefDimMembers(RuleManageJsonUtil.writeInfoAsString(pojo));
        assertEquals("A0101", read.getRefDimMembers().get(0).getNumber());
        // Malformed JSON raises a RuntimeException instead of returning an empty list.
        assertThrows(RuntimeException.class, () -> RuleManageJsonUtil.getConditionList("{bad"));
    }
}
