/*
 * Stand-in for the host platform's query service (kd.bos.servicehelper): selects entity rows with SQL
 * (entity = table, p = column p, ref.id = column ref, ref.x = column ref_x); results answer to the names selected.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** 按实体查询；fields 为空或 * 时取全部列。 */
    static DataSet select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        StringBuilder sql = new StringBuilder("select ");
        List<Field> metas = new ArrayList<>();
        if (fields == null || fields.isBlank() || "*".equals(fields.trim())) {
            sql.append('*');
        } else {
            for (String f : fields.split(",")) {
                if (f.isBlank()) { continue; }
                String[] p = f.trim().split("(?i)\\s+as\\s+");
                sql.append('"').append(QFilter.toColumn(p[0]).toUpperCase()).append("\",");// 引号：列名可为 offset 等
                metas.add(new Field(p[p.length - 1].trim().toLowerCase(), null));
            }
            sql.setLength(sql.length() - 1);
        }
        sql.append(" from ").append(entity);
        List<Object> params = new ArrayList<>();
        String and = " where ";
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                sql.append(and).append(filters[i].toSql(params));
                and = " and ";
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            sql.append(" order by ");
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().split("\\s+", 2);
                sql.append(QFilter.toColumn(p[0])).append(p.length > 1 ? " " + p[1] : "").append(',');
            }
            sql.setLength(sql.length() - 1);
        }
        if (top > 0) { sql.append(" limit ").append(top); }
        return DB.query(sql.toString(), params.toArray(), metas.isEmpty() ? null : new RowMeta(metas.toArray(new Field[0])));
    }

    static DynamicObjectCollection toObjects(DataSet ds) {
        DynamicObjectCollection list = new DynamicObjectCollection();
        Field[] fields = ds.getRowMeta().getFields();
        for (Row row : ds) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) { values.put(fields[i].getName(), row.get(i)); }
            list.add(new DynamicObject(values));
        }
        return list;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return select(entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return select(entity, fields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return toObjects(select(entity, fields, filters, null, -1));
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection list = toObjects(select(entity, fields, filters, null, 1));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Row row : select(entity, "id", filters, orderBy, top)) { ids.add(row.get(0)); }
        return ids;
    }
}
