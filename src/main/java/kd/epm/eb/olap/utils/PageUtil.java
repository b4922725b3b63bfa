/*
 * Splits a multidimensional member scope, given either as the filter of a SelectCommandInfo or as
 * a map from dimension number to members, into smaller pages so that each query covers a bounded
 * number of member combinations. A family of builders turns each dimension into a list of member
 * pages: the entity dimension is cut by orgPageSize, most builders keep the budget period as one
 * page, and the other dimensions share a running product of member counts that decides how finely
 * each is cut against pageSize. getDimPage, or CommonServiceHelper.buildDescartes for QueryRequest
 * output, then combines one page from every dimension. The public entry points turn each
 * combination into a SelectCommandInfo, a dimension-to-member-set map, a QueryRequest or a map
 * built on demand by PageIterator. The methods share no state apart from the logger.
 */
package kd.epm.eb.olap.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.olap.entity.DimPage;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * @Description 查询页大小控制
 */
public class PageUtil {
    private static final Log log = LogFactory.getLog(PageUtil.class);

    /**
     * Pages the filter with getTotalPageMapExcludeBp and emits one QueryRequest per combination,
     * taking one page from each dimension. For example, entity pages [E1,E2] and [E3] together
     * with an account kept whole as [A1..A5] give two requests.
     */
    public static List<QueryRequest> getSelectCommandInfoPage(SelectCommandInfo sci, int orgPageSize, int pageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        Map<String, List<List<String>>> dimPageMap = getTotalPageMapExcludeBp(sci, orgPageSize, pageSize);
        List<QueryRequest> result = new ArrayList<>(16);
        // 获取所有维度
        List<List<List<String>>> allMembers = new ArrayList<>(dimPageMap.size());
        // Dimension numbers are captured once in a list, and allMembers is filled in that same
        // order, so index dimIndex in each combination passed to the callback refers to
        // dimensions.get(dimIndex).
        List<String> dimensions = new ArrayList<>(dimPageMap.keySet());
        for (String dimNumber : dimensions) {
            allMembers.add(dimPageMap.get(dimNumber));
        }

        // The callback copies each page into a HashSet per dimension and appends a request to
        // result. It returns false for every combination.
        CommonServiceHelper.buildDescartes(allMembers, memberPage -> {
            QueryRequest request = new QueryRequest();
            Map<String, Set<String>> memberInfo = new HashMap<>(dimensions.size());
            for (int dimIndex = 0; dimIndex < dimensions.size(); dimIndex++) {
                memberInfo.put(dimensions.get(dimIndex), new HashSet<>(memberPage.get(dimIndex)));
            }
            request.setMemberInfo(memberInfo);
            result.add(request);
            return false;
        });
        log.info("分页数：" + result.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return result;
    }

    /**
     * 读取分页数据
     *
     * @param memberScope 成员直接传入；
     * @param pageSize    页大小；
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> memberScope, int orgPageSize, int pageSize) {

        long st = System.currentTimeMillis();
        log.info("开始分页");
        // The three-argument getPageMap reads the size of the budget period entry directly, so
        // memberScope must contain that dimension.
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, orgPageSize, pageSize);
        List<Map<String, Set<String>>> pageList = getSubMap(dimPageMap);
        log.info("分页数：" + pageList.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return pageList;
    }

    /**
     * Builds the same pages as getPageMapExcludeBp but returns an iterator. The combinations come
     * from Guava's cartesianProduct, and each dimension-to-member-set map is only created when
     * next() is called, so this method does not build the full list of maps.
     */
    public static Iterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> memberScope, int orgPageSize, int pageSize) {
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, orgPageSize, pageSize);
        List<List<DimPage>> list = getDimPage(dimPageMap);
        return new PageIterator(list);
    }

    /**
     * 读取分页数据
     *
     * @param memberScope 成员直接传入；
     * @param pageSize    页大小；
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> memberScope, int pageSize) {

        long st = System.currentTimeMillis();
        log.info("开始分页");
        // The two-argument getPageMap has no entity case: entity members are split by the
        // running-product rules like any ordinary dimension.
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize);
        List<Map<String, Set<String>>> pageList = getSubMap(dimPageMap);
        log.info("分页数：" + pageList.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return pageList;
    }

    /**
     * Paging goes through getTotalPageMap, which has no budget-period case, so budget period
     * members count toward the product and can be split. Each combination becomes a
     * SelectCommandInfo.
     */
    public static List<SelectCommandInfo> getSelectCommandInfoPage2(SelectCommandInfo sci, int orgPageSize, int pageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        Map<String, List<List<String>>> dimPageMap = getTotalPageMap(sci, orgPageSize, pageSize);
        List<SelectCommandInfo> subSciList = getSubSciList(dimPageMap);
        log.info("分页数：" + subSciList.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return subSciList;
    }

    /**
     * Pages each dimension on its own through getMemberPageMap, so pageSize bounds the members per
     * dimension in a page rather than the number of combinations. For example, with pageSize 10,
     * two ordinary dimensions of 25 members each give 3 × 3 = 9 commands.
     */
    public static List<SelectCommandInfo> getSelectCommandInfoMemberPage(SelectCommandInfo sci, int orgPageSize, int pageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        Map<String, List<List<String>>> dimPageMap = getMemberPageMap(sci, orgPageSize, pageSize);
        List<SelectCommandInfo> subSciList = getSubSciList(dimPageMap);
        log.info("分页数：" + subSciList.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return subSciList;
    }

    /**
     * Each page combination becomes a new SelectCommandInfo with one filter per dimension, whose
     * values are that page's members. Only these filters are set on the new command.
     */
    private static List<SelectCommandInfo> getSubSciList(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> resultList = getDimPage(dimPageMap);

        List<SelectCommandInfo> sciList = new ArrayList<>(20);
        for (List<DimPage> dimPages : resultList) {
            SelectCommandInfo sci = new SelectCommandInfo();
            for (DimPage dimPage : dimPages) {
                List<String> memberList = dimPage.getMembers();
                sci.addFilter(dimPage.getDimNumber(), memberList.toArray(new String[memberList.size()]));
            }
            sciList.add(sci);
        }
        return sciList;
    }

    /**
     * Walks the combinations the same way as getSubSciList, but each one becomes a map from
     * dimension number to a fresh HashSet of that page's members.
     */
    private static List<Map<String, Set<String>>> getSubMap(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> resultList = getDimPage(dimPageMap);
        List<Map<String, Set<String>>> pageList = Lists.newArrayListWithExpectedSize(20);
        for (List<DimPage> dimPages : resultList) {
            Map<String, Set<String>> scopeMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                scopeMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            pageList.add(scopeMap);
        }
        return pageList;
    }

    /**
     * 获取分页组合列表
     * 1-A
     * 1-B
     * 2-A
     * 2-B
     */
    private static List<List<DimPage>> getDimPage(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> list = new ArrayList<>(dimPageMap.size());
        for (Map.Entry<String, List<List<String>>> entry : dimPageMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<List<String>> pageList = entry.getValue();
            List<DimPage> dimPageList = new ArrayList<>(pageList.size());
            for (List<String> page : pageList) {
                DimPage dimPage = new DimPage(dimNumber, page);
                dimPageList.add(dimPage);
            }
            list.add(dimPageList);
        }
        // Guava's cartesianProduct yields one list per combination, picking one DimPage from each
        // dimension in map iteration order, so the page count is the product of the per-dimension
        // page counts. A dimension with zero pages makes the result empty, while an empty map
        // yields a single empty combination. Guava throws IllegalArgumentException when the
        // product would exceed Integer.MAX_VALUE.
        return Lists.cartesianProduct(list);
    }


    /**
     * Cuts each filter dimension independently and tracks no product across dimensions. Entity
     * members go into runs of orgPageSize, budget period members into one page, and every other
     * dimension into runs of pageSize. Lists.partition rejects a size below 1, so these sizes must
     * be positive whenever the matching dimensions are present.
     */
    public static Map<String, List<List<String>>> getMemberPageMap(SelectCommandInfo queryInfo, int orgPageSize, int pageSize) {
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        List<DimensionFilterItem> filter = queryInfo.getFilter();
        for (DimensionFilterItem item : filter) {
            String dimNumber = item.getName();
            List<String> members = item.getValues();

            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            List<List<String>> memberPageList = Lists.partition(members, pageSize);
            dimPageMap.put(dimNumber, memberPageList);
        }
        return dimPageMap;
    }

    /**
     * Cuts the filter so that, outside the entity and budget period, each page spans at most
     * pageSize combinations. currDescar is the running product of the member counts kept in one
     * page by the ordinary dimensions seen so far, in filter order, so earlier dimensions tend to
     * stay whole and later ones are cut finer.
     */
    public static Map<String, List<List<String>>> getTotalPageMapExcludeBp(SelectCommandInfo queryInfo, int orgPageSize, int pageSize) {
        //默认先排除组织维度
        int currDescar = 1;
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        List<DimensionFilterItem> filter = queryInfo.getFilter();
        for (DimensionFilterItem item : filter) {
            String dimNumber = item.getName();
            List<String> members = item.getValues();
            //先按默认值分页
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }


            // Once the product already exceeds pageSize, each remaining ordinary dimension is
            // split one member per page and the product is no longer updated.
            if (currDescar > pageSize) {
                List<List<String>> memberPageList = Lists.partition(members, 1);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            // Example with pageSize 100: an account of 20 members gives a product of 20 and stays
            // whole. A next dimension of 30 members raises it to 600, so that dimension is cut
            // into runs of 100 / 20 = 5, giving six pages of 100 combinations each. A third
            // dimension then falls into the single-member case.
            currDescar *= members.size();
            List<List<String>> memberPageList = new ArrayList<>();
            if (currDescar > pageSize) {
                // currDescar / members.size() recovers the product before this dimension, which is
                // at most pageSize here, so the run size is at least 1 when pageSize is positive.
                memberPageList = Lists.partition(members, pageSize / (currDescar / members.size()));
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            memberPageList.add(members);
            dimPageMap.put(dimNumber, memberPageList);

        }

        return dimPageMap;
    }


    /**
     * Uses the same splitting as getTotalPageMapExcludeBp, except that the budget period has no
     * special case: its members join the running product and may be cut like any ordinary
     * dimension.
     */
    public static Map<String, List<List<String>>> getTotalPageMap(SelectCommandInfo queryInfo, int orgPageSize, int pageSize) {
        //默认先排除组织维度
        int currDescar = 1;
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        List<DimensionFilterItem> filter = queryInfo.getFilter();
        for (DimensionFilterItem item : filter) {
            String dimNumber = item.getName();
            List<String> members = item.getValues();
            //先按默认值分页
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            if (currDescar > pageSize) {
                List<List<String>> memberPageList = Lists.partition(members, 1);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            currDescar *= members.size();
            List<List<String>> memberPageList = new ArrayList<>();
            if (currDescar > pageSize) {
                memberPageList = Lists.partition(members, pageSize / (currDescar / members.size()));
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            memberPageList.add(members);
            dimPageMap.put(dimNumber, memberPageList);

        }

        return dimPageMap;
    }


    /**
     * Applies the running-product splitting to a map scope. The budget period stays one page but
     * seeds the product with its member count, so other dimensions are cut to leave room for it.
     * Dimensions are visited in the scope's iteration order, which decides which of them stay
     * whole.
     */
    public static Map<String, List<List<String>>> getPageMap(Map<String, Set<String>> queryInfo, int orgPageSize, int pageSize) {
        //默认先排除组织维度
        int currDescar = 1;
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        // Example: 12 periods with pageSize 100 and a next dimension of 20 members give a product
        // of 240. That dimension is cut into runs of 100 / 12 = 8, so each page spans 96
        // combinations.
        currDescar *= queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()).size();

        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            // Members are copied out of the set so they can be partitioned. With orgPageSize 0 the
            // entity check below fails, and the entity is split by the product rules instead of
            // passing 0 to Lists.partition, which rejects it.
            List<String> members = new ArrayList<>(entry.getValue());
            //先按默认值分页
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && orgPageSize != 0) {
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            if (currDescar > pageSize) {
                List<List<String>> memberPageList = Lists.partition(members, 1);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            // 添加当前维度的成员
            int tmp = Integer.MAX_VALUE / currDescar;
            List<List<String>> memberPageList = new ArrayList<>(16);
            // tmp is the largest factor currDescar can be multiplied by without overflowing int.
            // If this dimension is larger than that, the product is left unchanged and the
            // dimension is cut into runs of pageSize / currDescar. That run size is at least 1,
            // because currDescar is at most pageSize at this point.
            if (tmp >= members.size()) {
                currDescar *= members.size();
                //再次判断当前维度成员是否超过分页要求
                if (currDescar > pageSize) {
                    // Dividing currDescar by members.size() gives the product before this
                    // dimension. pageSize divided by that product is how many of this dimension's
                    // members fit in one page.
                    int partSize = pageSize / (currDescar / members.size());
                    memberPageList = Lists.partition(members, partSize);
                } else {
                    memberPageList.add(members);
                }
            } else {
                int partSize = pageSize / currDescar;
                memberPageList = Lists.partition(members, partSize);
            }
            // 添加内层List
            dimPageMap.put(dimNumber, memberPageList);
        }

        return dimPageMap;
    }

    /**
     * Variant without entity handling: the budget period stays as one page and does not count
     * toward the product. Every other dimension, entity included, follows the running-product
     * rules.
     */
    public static Map<String, List<List<String>>> getPageMap(Map<String, Set<String>> queryInfo, int pageSize) {
        int currDescar = 1;
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);

        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> members = new ArrayList<>(entry.getValue());


            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            if (currDescar > pageSize) {
                List<List<String>> memberPageList = Lists.partition(members, 1);
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            currDescar *= members.size();
            List<List<String>> memberPageList = new ArrayList<>();
            if (currDescar > pageSize) {
                memberPageList = Lists.partition(members, pageSize / (currDescar / members.size()));
                dimPageMap.put(dimNumber, memberPageList);
                continue;
            }

            memberPageList.add(members);
            dimPageMap.put(dimNumber, memberPageList);

        }

        return dimPageMap;
    }


    /**
     * Generic form of the running-product splitting for any item type. Keys listed in specialItems
     * bypass the product: a null count keeps all their values on one page, and any other count is
     * the run length given to Lists.partition, so it must be positive. specialItems may be null.
     * Other keys are visited in allItems iteration order.
     */
    public static <T> Map<String, List<List<T>>> toPageMap(Map<String, List<T>> allItems, int pageSize, Map<String, Integer> specialItems) {
        int currDescar = 1;

        Map<String, List<List<T>>> result = new HashMap<>(64);

        for (Map.Entry<String, List<T>> entry : allItems.entrySet()) {

            String itemKey = entry.getKey();
            List<T> itemValues = new ArrayList<>(entry.getValue());

            //指定类型这个维度按照指定页面大小进行展示
            if (specialItems != null && specialItems.containsKey(itemKey)) {
                Integer splitCount = specialItems.get(itemKey);
                List<List<T>> valPageList;
                if (splitCount == null) {
                    valPageList = new ArrayList<>(1);
                    valPageList.add(itemValues);
                } else {
                    valPageList = Lists.partition(itemValues, splitCount);
                }

                result.put(itemKey, valPageList);
                continue;
            }

            if (currDescar > pageSize) {
                List<List<T>> valPageList = Lists.partition(itemValues, 1);
                result.put(itemKey, valPageList);
                continue;
            }

            // 添加当前维度的成员
            currDescar *= itemValues.size();
            List<List<T>> valPageList = new ArrayList<>();
            if (currDescar > pageSize) {
                // Example: with pageSize 50, a first key of 10 values and a second of 12 give a
                // product of 120. The second key is cut into runs of 50 / 10 = 5, giving pages of
                // 5, 5 and 2 values.
                int partSize = pageSize / (currDescar / itemValues.size());
                valPageList = Lists.partition(itemValues, partSize);
                result.put(itemKey, valPageList);
                continue;
            }

            // 添加当前维度的成员
            valPageList.add(itemValues);
            result.put(itemKey, valPageList);
        }
        return result;
    }

    /**
     * Adapts an iterator over page combinations into dimension-to-member-set maps. hasNext and
     * next delegate to the underlying iterator, so next() past the end throws as that iterator
     * does. Each call builds a new map with a fresh HashSet per dimension.
     */
    private static class PageIterator implements Iterator<Map<String, Set<String>>> {
        private Iterator<List<DimPage>> dataIterator;

        PageIterator(List<List<DimPage>> list) {
            log.info("PageIterator分页大小：" + list.size());
            dataIterator = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return dataIterator.hasNext();
        }

        @Override
        public Map<String, Set<String>> next() {
            List<DimPage> dimPages = dataIterator.next();
            Map<String, Set<String>> pageMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                pageMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            return pageMap;
        }
    }
}
