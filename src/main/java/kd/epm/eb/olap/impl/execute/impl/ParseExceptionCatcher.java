/*
 * Supplies the parse-time error messages for rule formulas. The throw methods build a localized
 * text and always throw ParseException, so a caller invokes them where a nesting or dimension rule
 * is broken. The load methods only return the localized text, for the caller to raise or show.
 * Every text except the unsupported-function one is looked up through ResManager by its key in the
 * epm-eb-olap project, with the Chinese text as default. The loadResFormat calls fill %1 and %2
 * from their arguments. No state is kept, so methods can be called in any order.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseExceptionCatcher {

    /**
     * Raised when a relation function appears outside SumRange. Although declared void, it never
     * returns normally.
     */
    public static void throwRelationNotInSumRangeException() {
        throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在SumRange函数中使用。", "ParseExceptionCatcher_1", "epm-eb-olap"));
    }

    /**
     * Arguments reach the template in the reverse of the parameter order: dimNumber fills %1, the
     * current function, and parentDimNumber fills %2, the parent. A call with ("Account",
     * "Entity") therefore reports current Entity and parent Account.
     */
    public static void throwDimNotEqualsParentException(String parentDimNumber, String dimNumber) {
        throw new ParseException(
            ResManager.loadResFormat("关系函数嵌套时，维度必须与父函数对应维度相同。当前函数维度“%1”,父函数维度“%2”。", "ParseExceptionCatcher_3", "epm-eb-olap", dimNumber,
                parentDimNumber));
    }

    /**
     * Raised when the dimension given to Attribute equals the main dimension.
     */
    public static void throwAttributeDimIsMainDimException() {
        throw new ParseException(ResManager.loadKDString("Attribute函数维度不能与主维度相同。", "ParseExceptionCatcher_2", "epm-eb-olap"));
    }

    public static void throwDimNotInDataSetException() {
        throw new ParseException(ResManager.loadKDString("当前规则科目成员所在数据集不包含关系函数中指定的维度。",
            "ParseExceptionCatcher_4", "epm-eb-olap"));
    }

    /**
     * Only this message is not localized: the class name is appended to a fixed English prefix.
     */
    public static void throwUnsupportedFunctionTypeException(String className) {
        throw new ParseException("unsupported function type:" + className);
    }

    /**
     * This has the same default text as loadNotDataSetString but uses key ParseExceptionCatcher_6.
     * The two keys can be translated separately, so the choice between them only affects the
     * localized wording.
     */
    public static String loadNoLink() {
        return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_6", "epm-eb-olap");
    }
    
    public static String loadNotDataSetString() {
        return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_10", "epm-eb-olap");
    }
    
    /**
     * The text says SumRange may not be combined with a period-offset variable.
     */
    public static String loadNotPeriodOffset() {
        return ResManager.loadKDString("SumRange函数不允许与期间偏移变量共同使用。", "ParseExceptionCatcher_5", "epm-eb-olap");
    }

    public static String loadSumParam1Error() {
        return ResManager.loadKDString("SumRange函数第一个参数必须是成员。", "ParseExceptionCatcher_11", "epm-eb-olap");
    }
    
    public static String loadSumParam2Error() {
        return ResManager.loadKDString("SumRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_12", "epm-eb-olap");
    }
    
    /**
     * The Max and Min texts say their parameters must be members or numbers.
     */
    public static String loadMaxParam2Error() {
        return ResManager.loadKDString("Max函数的参数必须是成员或数值。", "ParseExceptionCatcher_22", "epm-eb-olap");
    }
    
    public static String loadMaxRangeParam1Error() {
        return ResManager.loadKDString("MaxRange函数第一个参数必须是成员。", "ParseExceptionCatcher_23", "epm-eb-olap");
    }
    
    public static String loadMaxRangeParam2Error() {
        return ResManager.loadKDString("MaxRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_24", "epm-eb-olap");
    }
    
    public static String loadMinParam2Error() {
        return ResManager.loadKDString("Min函数的参数必须是成员或者数值。", "ParseExceptionCatcher_25", "epm-eb-olap");
    }
    
    public static String loadMinRangeParam1Error() {
        return ResManager.loadKDString("MinRange函数第一个参数必须是成员。", "ParseExceptionCatcher_26", "epm-eb-olap");
    }
    
    public static String loadMinRangeParam2Error() {
        return ResManager.loadKDString("MinRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_27", "epm-eb-olap");
    }
    
    public static String loadAttributeParam2Error() {
        return ResManager.loadKDString("Attribute函数第二个参数必须返回集合。", "ParseExceptionCatcher_13", "epm-eb-olap");
    }

    public static String loadAncestorParam2Error() {
        return ResManager.loadKDString("Ancestor函数第二个参数必须返回成员", "ParseExceptionCatcher_59", "epm-eb-olap");
    }

    /**
     * Only the text is returned here. It states the accepted range of 1 to 30 for Ancestor's third
     * argument, but no check is made in this method.
     */
    public static String loadAncestorParam3Error() {
        return ResManager.loadKDString("Ancestor函数第三个参数必须是1到30的正整数", "ParseExceptionCatcher_60", "epm-eb-olap");
    }

    public static String loadParentParam2Error() {
        return ResManager.loadKDString("Parent函数第二个参数必须返回成员。", "ParseExceptionCatcher_14", "epm-eb-olap");
    }

    public static String loadChildrenParam2Error() {
        return ResManager.loadKDString("Children函数第二个参数必须返回集合", "ParseExceptionCatcher_58", "epm-eb-olap");
    }

    public static String loadRelativeParam2Error() {
        return ResManager.loadKDString("Relative函数第二个参数必须返回集合。", "ParseExceptionCatcher_15", "epm-eb-olap");
    }
    
    public static String loadSiblingParam2Error() {
        return ResManager.loadKDString("Sibling函数第二个参数必须返回成员。", "ParseExceptionCatcher_16", "epm-eb-olap");
    }

    public static String loadAbsError() {
        return ResManager.loadKDString("ABS函数参数不正确。", "ParseExceptionCatcher_19", "epm-eb-olap");
    }

    public static String loadMonthError() {
        return ResManager.loadKDString("Month函数参数错误。", "ParseExceptionCatcher_51", "epm-eb-olap");
    }
    
    public static String loadAVGRangeError() {
        return ResManager.loadKDString("AVGRange函数参数错误。", "ParseExceptionCatcher_20", "epm-eb-olap");
    }
    
    public static String loadAVGRangeSError() {
        return ResManager.loadKDString("AVGRangeS函数参数错误。", "ParseExceptionCatcher_21", "epm-eb-olap");
    }
    
    public static String loadListError() {
        return ResManager.loadKDString("List函数参数不正确。", "ParseExceptionCatcher_28", "epm-eb-olap");
    }
    
    /**
     * Raised when the main-dimension member range in List conflicts with the dimension named in a
     * relation function.
     */
    public static void throwListException() {
        throw new ParseException(ResManager.loadKDString("List中主维度成员指定的成员范围与关系函数中指定的维度存在冲突。", "ParseExceptionCatcher_29", "epm-eb-olap"));
    }
    
    public static String loadListParam2Error() {
        return ResManager.loadKDString("List函数第二个参数必须返回成员。", "ParseExceptionCatcher_30", "epm-eb-olap");
    }

    public static String loadDateParamError() {
        return ResManager.loadKDString("Date函数参数不正确", "ParseExceptionCatcher_52", "epm-eb-olap");
    }

    /**
     * This is the general form of the SumRange nesting rule: relation functions must sit inside
     * some range function.
     */
    public static void throwRangeException() {
        throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在范围函数中使用。", "ParseExceptionCatcher_31", "epm-eb-olap"));
    }
    
    public static String loadAVGRangeS1Error() {
        return ResManager.loadKDString("AVGRangeS函数第一个参数必须是成员或数值。", "ParseExceptionCatcher_32", "epm-eb-olap");
    }
    
    public static String loadAVGRangeS2Error() {
        return ResManager.loadKDString("AVGRangeS函数第二个参数必须返回集合。", "ParseExceptionCatcher_33", "epm-eb-olap");
    }
    
    public static String loadAVGRange1Error() {
        return ResManager.loadKDString("AVGRange函数第一个参数必须是成员或数值。", "ParseExceptionCatcher_34", "epm-eb-olap");
    }
    
    public static String loadAVGRange2Error() {
        return ResManager.loadKDString("AVGRange函数第二个参数必须返回集合。", "ParseExceptionCatcher_35", "epm-eb-olap");
    }

    /**
     * The IRR and NPV loaders share keys _37, _38 and _39 and differ only in %1. That placeholder
     * is filled with the enum constant's name(), so ToolEnum.IRR yields the text for IRR and
     * ToolEnum.NPV the text for NPV.
     */
    public static String loadIRR1Error() {
        return ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", ToolEnum.IRR.name());
    }

    public static String loadIRR2Error() {
        return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap", ToolEnum.IRR.name());
    }

    public static String loadIRR3Error() {
        return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。", "ParseExceptionCatcher_39", "epm-eb-olap", ToolEnum.IRR.name());
    }

    public static String loadNPV1Error() {
        return ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", ToolEnum.NPV.name());
    }

    public static String loadNPV2Error() {
        return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap", ToolEnum.NPV.name());
    }

    public static String loadNPV3Error() {
        return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。", "ParseExceptionCatcher_39", "epm-eb-olap", ToolEnum.NPV.name());
    }

    /**
     * The PeriodShift text is filled the same way from ToolEnum.PeriodShift.name().
     */
    public static String loadPeriodShift2Error() {
        return ResManager.loadResFormat("%1函数第二个参数必须是成员或者数值", "ParseExceptionCatcher_50", "epm-eb-olap", ToolEnum.PeriodShift.name());
    }

    public static void throwGetAttributeNotInAttributeException() {
        throw new ParseException(ResManager.loadKDString("GetAttribute函数必须嵌套在Attribute函数中使用", "ParseExceptionCatcher_56", "epm-eb-olap"));
    }

    /**
     * Like the dimension check above, attributeNumber fills %1, the current function, and
     * parentAttributeNumber fills %2, the parent.
     */
    public static void throwGetAttributeNotEqualsAttributeException(String parentAttributeNumber, String attributeNumber) {
        throw new ParseException(
            ResManager.loadResFormat("GetAttribute函数嵌套在Attribute函数时，属性必须与父函数相同。当前函数属性(%1),父函数属性(%2)",
                "ParseExceptionCatcher_57", "epm-eb-olap", attributeNumber,
                parentAttributeNumber));
    }

    public static String loadGetAttributeParam2Error() {
        return ResManager.loadKDString("GetAttribute函数第二个参数必须返回成员", "ParseExceptionCatcher_54", "epm-eb-olap");
    }

    /**
     * This returns the text that Attribute takes four parameters. The count itself is not checked
     * here.
     */
    public static String loadAttributeParamSizeError() {
        return ResManager.loadKDString("Attribute函数必须要有四个参数", "ParseExceptionCatcher_55", "epm-eb-olap");
    }
}
