/*
 * Checks the model cache built from the demo model: member lookup by number and by id, tree shape
 * (leaves, long numbers, descendant counts), period offsets, dataset dimension order and
 * none-member numbers. One cache is loaded before all tests and the tests only read it, so they do
 * not depend on each other's order.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.example.DemoModel;

class ModelCacheTest {
    /**
     * Shared by every test and set in load before any test runs.
     */
    static IModelCacheHelper cache;

    @BeforeAll
    static void load() {
        cache = ModelCacheContext.getOrCreate(DemoModel.load());
    }

    @Test
    void membersByNumberAndId() {
        Member m = cache.getMember("Entity", "E0101");
        assertEquals(1103L, m.getId());
        assertSame(m, cache.getMember("Entity", 1103L));
        // A zero id passed together with the number is expected to resolve to the same cached
        // instance as the two lookups above.
        assertSame(m, cache.getMember("Entity", 0L, "E0101"));
        assertFalse(cache.getMember("Metric", "Remark").hasAgg());
    }

    @Test
    void leavesAndLongNumbers() {
        Member e01 = cache.getMember("Entity", "E01");
        assertFalse(e01.isLeaf());
        assertTrue(cache.getMember("Entity", "E0102").isLeaf());
        assertEquals("Entity!E01!E0102", cache.getMember("Entity", "E0102").getLongNumber());
        assertEquals(List.of("E0101", "E0102"), e01.getLeaf().stream().map(Member::getNumber).collect(Collectors.toList()));
        // Three members are expected here, although only two of them are leaves.
        assertEquals(3, e01.getAllMembers().size());
        // One period after FY2024.M02 is expected to be FY2025.M01, while stepping back from
        // FY2024.M01 yields null instead of a member.
        assertEquals("FY2025.M01", cache.getMemberOffset("BudgetPeriod", "FY2024.M02", 1).getNumber());
        assertNull(cache.getMemberOffset("BudgetPeriod", "FY2024.M01", -1));
    }

    @Test
    void datasetDimensionsInOrder() {
        assertArrayEquals(new String[]{"Entity", "Account", "BudgetPeriod", "Version", "DataType", "ChangeType",
                "AuditTrail", "InternalCompany", "Metric"}, cache.getDimensionNums(1L));
        // BudgetPeriod is third in the order asserted above, so its zero-based index is 2.
        assertEquals(2, cache.getDimIndexMap(1L, false).get("BudgetPeriod"));
        assertEquals(1L, cache.getBusModelByDataSet(1L));
        // An unknown dataset id gives an empty list, not null.
        assertTrue(cache.getDimensionList(99L).isEmpty());
    }

    @Test
    void noneMember() {
        assertEquals("ATNone", cache.getDimension("AuditTrail").getNoneNumber());
        assertEquals(1105L, MemberServiceHelper.queryNoneMemberIds(1L).get("Entity"));
    }

    @Test
    void unknownIsNull() {
        assertNull(cache.getMember("Entity", "E9999"));
        assertNull(cache.getMember("NoDim", "E01"));
    }
}
