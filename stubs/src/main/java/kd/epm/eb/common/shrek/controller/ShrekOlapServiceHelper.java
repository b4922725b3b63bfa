/*
 * Stand-in for the Shrek OLAP engine and its client (kd.epm.eb.common.shrek), held in memory: one cube per
 * (model, dataset id, dataset number), the number being the sandbox name for a sandbox cube; cells keyed by member
 * numbers in the cube's dimension order (the dimensions of its first save), measure FMONEY. Reads sum the leaves of
 * non-leaf filter members (leaves from the model cache). Started when system property epm.shrek.start is true.
 */
package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.LogStats;

public class ShrekOlapServiceHelper {

    private static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();

    private static final class Cube {
        String[] dims;
        final Map<List<String>, Object> cells = new LinkedHashMap<>();
    }

    private static String key(Model model, Dataset dataset) {
        return model.getId() + "/" + dataset.getId() + "/" + dataset.getNumber();
    }

    public static boolean isStartShrek() {
        return Boolean.getBoolean("epm.shrek.start");
    }

    public static boolean existCube(Model model, Dataset dataset) {
        return CUBES.containsKey(key(model, dataset));
    }

    /** 建沙盘：复制数据集立方体到名为 sandboxName 的立方体（已存在则重建），之后以 new Dataset(数据集id, sandboxName) 访问。 */
    public static synchronized void createSandbox(Model model, Dataset dataset, String sandboxName) {
        Cube src = CUBES.get(key(model, dataset)), box = new Cube();
        if (src != null) {
            box.dims = src.dims;
            box.cells.putAll(src.cells);
        }
        CUBES.put(key(model, new Dataset(dataset.getId(), sandboxName)), box);
    }

    public static void dropSandbox(Model model, Dataset dataset, String sandboxName) {
        CUBES.remove(key(model, new Dataset(dataset.getId(), sandboxName)));
    }

    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo command, LogStats stats) {
        Map<String, List<String>> filter = new LinkedHashMap<>();
        for (DimensionFilterItem item : command.getFilter()) {
            filter.computeIfAbsent(item.getName(), k -> new ArrayList<>()).addAll(item.getValues());
        }
        List<String> dims = command.getDimensions();
        Map<List<String>, Object> groups = new LinkedHashMap<>();
        scan(model, dataset, filter, (covering, value) -> {
            List<List<String>> combos = Collections.singletonList(new ArrayList<>());
            for (String dim : dims) {
                List<List<String>> next = new ArrayList<>();
                for (List<String> c : combos) {
                    for (String m : covering.getOrDefault(dim, Collections.singletonList(null))) {
                        List<String> n = new ArrayList<>(c);
                        n.add(m);
                        next.add(n);
                    }
                }
                combos = next;
            }
            combos.forEach(c -> groups.merge(c, value, (a, b) -> a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).add((BigDecimal) b) : a));
        });
        List<Object[]> rows = new ArrayList<>();
        groups.forEach((members, value) -> {
            List<Object> row = new ArrayList<>();
            row.add(value);
            row.addAll(members);
            rows.add(row.toArray());
        });
        return new ShrekOlapReader(rows);
    }

    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset dataset, SelectCommandInfo command, LogStats stats) {
        return queryReader(model, dataset, command, stats);
    }

    /**
     * 遍历立方体中满足过滤（维度 → 成员编码，非叶子取其叶子）的单元格，回调各维度（立方体维度顺序）→
     * 覆盖该单元格成员的过滤成员（未过滤维度为该成员本身），及值；返回是否有单元格满足。
     */
    public static synchronized boolean scan(Model model, Dataset dataset, Map<String, ? extends Collection<String>> filter,
                                            BiConsumer<Map<String, List<String>>, Object> hit) {
        Cube cube = CUBES.get(key(model, dataset));
        if (cube == null) { return false; }
        IModelCacheHelper helper = filter.isEmpty() ? null : ModelCacheContext.getOrCreate(model.getId());
        List<Map<String, List<String>>> leafMaps = new ArrayList<>();
        for (String dim : cube.dims) {
            Map<String, List<String>> leaves = null;
            if (filter.containsKey(dim)) {
                leaves = new HashMap<>();
                Dimension d = helper.getDimension(dim);
                for (String number : filter.get(dim) == null ? Collections.<String>emptyList() : filter.get(dim)) {
                    Member m = d == null ? null : d.getMember(number);
                    for (Member leaf : m == null ? Collections.<Member>emptyList() : m.getLeaf()) {
                        leaves.computeIfAbsent(leaf.getNumber(), k -> new ArrayList<>()).add(number);
                    }
                    if (m == null) { leaves.computeIfAbsent(number, k -> new ArrayList<>()).add(number); }
                }
            }
            leafMaps.add(leaves);
        }
        boolean any = false;
        for (Map.Entry<List<String>, Object> cell : cube.cells.entrySet()) {
            Map<String, List<String>> covering = new LinkedHashMap<>();
            for (int i = 0; i < cube.dims.length && covering != null; i++) {
                List<String> o = leafMaps.get(i) == null ? Collections.singletonList(cell.getKey().get(i)) : leafMaps.get(i).get(cell.getKey().get(i));
                if (o == null) { covering = null; } else { covering.put(cube.dims[i], o); }
            }
            if (covering != null) {
                any = true;
                hit.accept(covering, cell.getValue());
            }
        }
        return any;
    }

    public static IShrekSave saveData(Model model, Dataset dataset, String[] dims, Map<String, String> traceInfo) {
        return new Save(key(model, dataset), dims, false);
    }

    public static IShrekSave saveDataByIncrement(Model model, Dataset dataset, String[] dims, Map<String, String> traceInfo) {
        return new Save(key(model, dataset), dims, true);
    }

    private static final class Save implements IShrekSave {
        private final String key;
        private final String[] dims;
        private final boolean increment;
        private final List<Object[]> adds = new ArrayList<>();

        Save(String key, String[] dims, boolean increment) {
            this.key = key;
            this.dims = dims;
            this.increment = increment;
        }

        @Override
        public void add(String[] members, Object value) {
            adds.add(new Object[]{members.clone(), value instanceof Number ? new BigDecimal(value.toString()) : value});
        }

        @Override
        public void close() {
            synchronized (ShrekOlapServiceHelper.class) {
                Cube cube = CUBES.computeIfAbsent(key, k -> new Cube());
                if (cube.dims == null) { cube.dims = dims.clone(); }
                for (Object[] add : adds) {
                    List<String> cell = new ArrayList<>();
                    for (String dim : cube.dims) {
                        int i = Arrays.asList(dims).indexOf(dim);
                        cell.add(i < 0 ? null : ((String[]) add[0])[i]);
                    }
                    Object old = cube.cells.get(cell), value = add[1];
                    if (increment && old instanceof BigDecimal && value instanceof BigDecimal) { value = ((BigDecimal) old).add((BigDecimal) value); }
                    if (value == null) { cube.cells.remove(cell); } else { cube.cells.put(cell, value); }
                }
                adds.clear();
            }
        }
    }
}
