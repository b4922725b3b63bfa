/*
 * Stand-in for the host OLAP data source's cell set (kd.bos.olap.common): per measure, the cells to save
 * (member key -> value), read back as kotlin Pairs.
 */
package kd.bos.olap.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public class CellSet {
    private final Map<String, Map<MembersKey, Object>> cells = new LinkedHashMap<>();

    public void set(String measure, MembersKey key, Object value) {
        cells.computeIfAbsent(measure, k -> new LinkedHashMap<>()).put(key, value);
    }

    /** 单元格个数 */
    public int getCount() {
        return cells.values().stream().mapToInt(Map::size).sum();
    }

    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        return cells.getOrDefault(measure, Map.of()).entrySet().stream()
                .map(e -> new Pair<>(e.getKey(), e.getValue())).iterator();
    }
}
