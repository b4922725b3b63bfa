/*
 * Tells how custom-attribute member ranges combine, as intersection or union, using the string
 * code of a model parameter.
 */
package kd.epm.eb.common.pojo;

/** 自定义属性成员范围的组合方式：交集或并集（体系参数） */
public enum CustomAttributeRelationTypeEnum {
    INTERSECTION("0"), UNION("1");

    private final String code;

    CustomAttributeRelationTypeEnum(String code) {
        this.code = code;
    }

    public static CustomAttributeRelationTypeEnum of(String code) {
        // Any code other than the union code, including null, maps to INTERSECTION, so
        // intersection is the default.
        return UNION.code.equals(code) ? UNION : INTERSECTION;
    }
}
