/*
 * Parses a code through the algo LeafFeature's of, then returns the constant of the same name
 * here.
 */
package kd.epm.eb.olap.service;

/** 规则执行范围（eb_bizruleset.executerange）：全部、仅明细、仅非明细；编码同 {@link kd.epm.eb.algo.olap.LeafFeature} */
public enum LeafFeature {
    ALL, LEAF, NOTLEAF;

    public static LeafFeature of(String value) {
        return valueOf(kd.epm.eb.algo.olap.LeafFeature.of(value).name());
    }
}
