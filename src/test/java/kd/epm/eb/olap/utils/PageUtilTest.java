/*
 * Tests PageUtil's splitting of a member scope into pages, both from plain maps and from
 * SelectCommandInfo filters. assertPages checks each page against the limits and checks that all
 * pages together cover every Entity × A pair exactly once. selectOf turns the same scope into
 * filters, so both forms can be checked against one expectation.
 */
package kd.epm.eb.olap.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.olap.service.request.QueryRequest;

class PageUtilTest {

    /**
     * Builds the members in insertion order. For example, set("E", 5) gives E1 to E5.
     */
    private static Set<String> set(String prefix, int n) {
        Set<String> s = new LinkedHashSet<>();
        for (int i = 1; i <= n; i++) {
            s.add(prefix + i);
        }
        return s;
    }

    /** 每页维度成员之积不超过页大小，所有页的组合之和等于整个范围；组织按 orgPageSize 预分，期间不拆 */
    private static void assertPages(List<Map<String, Set<String>>> pages, Map<String, Set<String>> scope, int pageSize) {
        Set<String> all = new TreeSet<>();
        int combinations = 0;
        for (Map<String, Set<String>> page : pages) {
            assertEquals(scope.get("BudgetPeriod"), page.get("BudgetPeriod"));
            // The 2 matches the orgPageSize that every caller of this method passes.
            assertTrue(page.get("Entity").size() <= 2);
            // The product leaves out Entity and BudgetPeriod, so with this scope it is just the
            // size of A.
            int product = 1;
            for (Map.Entry<String, Set<String>> e : page.entrySet()) {
                if (!"Entity".equals(e.getKey()) && !"BudgetPeriod".equals(e.getKey())) {
                    product *= e.getValue().size();
                }
            }
            assertTrue(product <= pageSize);
            combinations += page.get("Entity").size() * page.get("A").size();
            for (String e : page.get("Entity")) {
                for (String a : page.get("A")) {
                    all.add(e + "|" + a);
                }
            }
        }
        // For the scope in scopeIsSplitIntoPages this is 5 × 8 = 40 pairs.
        assertEquals(scope.get("Entity").size() * scope.get("A").size(), combinations);
        assertEquals(combinations, all.size());
    }

    @Test
    void scopeIsSplitIntoPages() {
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("BudgetPeriod", set("FY2026.M", 2));
        scope.put("Entity", set("E", 5));
        scope.put("A", set("A", 8));
        List<Map<String, Set<String>>> pages = PageUtil.getPageMapExcludeBp(scope, 2, 8);
        // 期间2个计入笛卡尔积：科目每页 8/2=4 个，共 2 页；组织 5 个按 2 个一页分为 3 页
        assertEquals(6, pages.size());
        assertPages(pages, scope, 4);

        // A page size of 4 here gives the same 6 pages that 8 gave above.
        List<QueryRequest> requests = PageUtil.getSelectCommandInfoPage(selectOf(scope), 2, 4);
        assertEquals(6, requests.size());
        assertPages(requests.stream().map(QueryRequest::getMemberInfo).toList(), scope, 4);
    }

    @Test
    void entityAndPeriodBranches() {
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("BudgetPeriod", set("P", 3));
        scope.put("Entity", set("E", 3));
        scope.put("A", set("A", 1));
        // orgPageSize 为 0 时组织维不预分，与其它维度一样计入页大小
        List<Map<String, Set<String>>> pages = PageUtil.getPageMapExcludeBp(scope, 0, 3);
        // With 3 periods on every page, a page size of 3 leaves room for one entity and one
        // account, so there are 3 pages.
        assertEquals(3, pages.size());
        pages.forEach(p -> assertEquals(3, p.get("BudgetPeriod").size()));
        // 两参数版本不预分组织、不计期间
        assertEquals(1, PageUtil.getPageMapExcludeBp(scope, 3).size());
        // 各维度单独分页：组织按 orgPageSize，期间整体一页
        Map<String, List<List<String>>> memberPages = PageUtil.getMemberPageMap(selectOf(scope), 1, 5);
        // orgPageSize 1 puts each of the 3 entities on its own page.
        assertEquals(3, memberPages.get("Entity").size());
        assertEquals(1, memberPages.get("BudgetPeriod").size());
    }

    /**
     * Adds one filter per dimension with all its members, so the request-based methods see the
     * same scope as the map-based ones.
     */
    private static SelectCommandInfo selectOf(Map<String, Set<String>> scope) {
        SelectCommandInfo sci = new SelectCommandInfo();
        scope.forEach((dim, members) -> sci.addFilter(dim, members.toArray(new String[0])));
        return sci;
    }
}
