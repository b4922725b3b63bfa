/*
 * Stand-in for the host platform's business data service (kd.bos.servicehelper): loads entity rows as
 * DynamicObjects through QueryServiceHelper's mapping; the "cache" forms read the database each time.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : QueryServiceHelper.query(entity, fields, filters)) { map.put(obj.get("id"), obj); }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, "*", new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    /** 按主键取整行，不存在时为 null。 */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return QueryServiceHelper.queryOne(entity, "*", new QFilter[]{new QFilter("id", "=", pk)});
    }
}
