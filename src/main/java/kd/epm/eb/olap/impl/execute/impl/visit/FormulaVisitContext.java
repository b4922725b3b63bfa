package kd.epm.eb.olap.impl.execute.impl.visit;

/** 公式重写的上下文（目前无状态） */
public class FormulaVisitContext {
}
