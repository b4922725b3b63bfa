/*
 * Stand-in for the Shrek engine's range analysis (kd.epm.eb.common.shrek): which members of a range have data.
 */
package kd.epm.eb.common.shrek.service;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class ShrekExecuteServiceHelper {

    /**
     * 在立方体中找出 range 内有数据的单元格，返回各维度中有数据的成员（非叶子成员按其叶子判断）；
     * 按 range 的全部维度过滤；skipDim 中的维度和立方体外的维度原样返回；没有数据时返回空 map。
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataset, Set<String> skipDim, Map<String, Set<String>> range) {
        Map<String, Set<String>> found = new HashMap<>();
        boolean any = ShrekOlapServiceHelper.scan(model, dataset, range, (covering, value) -> covering.forEach((dim, members) -> found.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(members)));
        Map<String, Set<String>> re = new HashMap<>();
        if (any) {
            range.forEach((dim, members) -> re.put(dim, skipDim != null && skipDim.contains(dim) ? members : found.getOrDefault(dim, members)));
        }
        return re;
    }
}
