/*
 * Turns an IF(condition, first, second) rule expression into an IfExpr. check tests only the
 * trimmed text against the pattern, so run it before parse, which strips characters by position
 * and then splits the inner text into three pieces parsed by Parse2RPN.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 *  函数代理类
 *  负责两件事情：
 *  1. 检查IF函数是否正确
 *  2. 将函数表达式化为IfExpr
 * 
 */
public class ConditionProxy {
	
	//if表达式格式
	private static final String CONDITION_TAG = "^(?i)IF\\(.*?\\)$";
	
	//检查表达式正确性
	public static boolean check(String conditionStr){
		if(StringUtils.isEmpty(conditionStr))
			return false;
		// The pattern is case-insensitive, so "if(...)" also passes, and the whole trimmed text
		// must start with IF( and end with a closing parenthesis.
		return conditionStr.trim().matches(CONDITION_TAG);
	}
	
	//解析条件表达式   IF(MBR:[公式0],0,MBR:[公式1])
	public static IfExpr parse(String formulaStr) {
		//先去除公式首尾部分
		formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
		IfExpr conexpr = new IfExpr();
		
		int count = formulaStr.length();
		
		int bracket = 0;//()
		
		StringBuilder conditionStr = new StringBuilder();
		// Counts the top-level commas seen so far and so picks which part of the IfExpr the
		// current piece fills.
		int tag = 0; //0-condition 1-其中一个result 2-另外一个result
		for (int index = 0; index < count; index++) {
			char ch = formulaStr.charAt(index);
			if (ch == '(') {
				bracket++;
			}
			if (ch == ')') {
				bracket--;
			}
			if (bracket < 0) {//右边多出来了，抛出异常
				throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。","ConditionProxy_0",
						"epm-eb-olap", new Object[0]));
			}
			
			// Only a comma at depth zero splits, so in IF(a>1,ROUND(b,2),c) the comma inside ROUND
			// stays in the second piece. The first piece becomes the condition and the second the
			// left result, and a third separator with text before it is rejected. An empty piece
			// is skipped but still advances tag, leaving that part unset.
			if (bracket == 0 && ch == ',') {
				if (conditionStr.length() > 0) {
					Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
					parse2RPN.parse();
					IExpress expr = parse2RPN.getExpr();
					if (tag == 0) {
						conexpr.setCondition(expr);
					} else if (tag == 1) {
						conexpr.setLeft(expr);
					} else {
						throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。","ConditionProxy_0",
								"epm-eb-olap", new Object[0]));
					}
				}
				tag++;
				conditionStr.setLength(0);
			} else {
				conditionStr.append(ch);
			}
		}
		// Exactly two top-level commas are required; the text after the second becomes the right
		// result.
		if(tag != 2)
			throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。","ConditionProxy_0",
					"epm-eb-olap", new Object[0]));//配置错误
		if (conditionStr.length() > 0) {
			Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
			parse2RPN.parse();
			IExpress expr = parse2RPN.getExpr();
			conexpr.setRight(expr);
		}

		return conexpr;
	}
}
