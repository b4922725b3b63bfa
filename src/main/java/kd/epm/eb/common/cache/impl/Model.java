/*
 * Cached model header with the report type that decides how cubes are laid out.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/** 体系 */
public class Model extends BaseCache {
    private String reportType;

    public Model(Long id, String number, String name, String reportType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.reportType = reportType;
    }

    public static Model of(DynamicObject obj) {
        return new Model(obj.getLong("id"), obj.getString("number"), obj.getString("name"), obj.getString("reporttype"));
    }

    /** EB体系：整个体系一个立方体 */
    public boolean isModelByEB() {
        // A null or any other report type gives false.
        return "EB".equals(reportType);
    }
}
