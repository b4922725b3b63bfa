/*
 * Lists member-range kinds. Each kind has a stored integer index, a display name and a flag
 * telling whether the starting member itself is included. getRangeByVal turns a stored index back
 * into its constant.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/** 成员范围 */
public enum RangeEnum {
    ONLY(10, "Self", true),
    CHILDREN(20, "Children", false),
    ICHILDREN(30, "IChildren", true),
    DESCENDANTS(40, "Descendants", false),
    ALL(50, "IDescendants", true),
    LEAF(60, "Leaves", false);

    private final int index;
    private final String name;
    /** 是否包含成员本身 */
    public final boolean self;

    RangeEnum(int index, String name, boolean self) {
        this.index = index;
        this.name = name;
        this.self = self;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum r : values()) {
            if (r.index == index) {
                return r;
            }
        }
        // The loop scans values() in order. An index that matches no constant, such as 15, raises
        // a localized business exception carrying that index rather than returning null.
        throw new KDBizException(ResManager.loadResFormat("成员范围“%1”不存在。", "RangeEnum_0", "epm-eb-olap", index));
    }
}
