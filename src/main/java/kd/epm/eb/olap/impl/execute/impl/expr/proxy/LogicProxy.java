/*
 * Turns AND(...) and OR(...) calls in rule formulas into a BinaryExpr with the matching operator.
 * isLogic only tests the trimmed text. parse strips the function name and outer parentheses,
 * splits the arguments on the single top-level comma, and parses each side through Parse2RPN.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 *  函数代理类
 *  负责两件事情：
 *  1. 检查AND/OR函数是否正确
 *  2. 将AND/OR函数表达式化为BinaryExpr
 * 
 */
public class LogicProxy {
	
	//AND函数表达式格式
	private static final String LOGIC_AND_TAG = "^(?i)AND\\(.*?\\)$";
	//OR函数表达式格式
	private static final String LOGIC_OR_TAG = "^(?i)OR\\(.*?\\)$";
	
	//检查AND/OR函数表达式正确性
	public static boolean isLogic(String formulaStr){
		if(StringUtils.isEmpty(formulaStr))
			return false;
		return formulaStr.trim().matches(LOGIC_AND_TAG) || formulaStr.trim().matches(LOGIC_OR_TAG);
	}
	
	//解析AND/OR函数   AND(MBR:[公式0],0)
	public static BinaryExpr parse(String formulaStr) {
		BinaryExpr binaryExpr = null;
		formulaStr = formulaStr.trim();
		if(formulaStr.trim().matches(LOGIC_AND_TAG)){//AND函数
			binaryExpr = new BinaryExpr(new AndOper());
			// Drops the four characters of "AND(" and the closing parenthesis; the OR branch drops
			// three for "OR(". Matching is case-insensitive, so only lengths matter.
			formulaStr = formulaStr.substring(4, formulaStr.length() - 1);
		}else if(formulaStr.trim().matches(LOGIC_OR_TAG)){//Or函数
			binaryExpr = new BinaryExpr(new OrOper());
			formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
		}else{
			// Text of neither form yields null rather than an exception.
			return null;
		}
		
		int count = formulaStr.length();
		int bracket = 0;//()
		int brace = 0;//{}
		
		StringBuilder conditionStr = new StringBuilder();
		
		int tag = 0; //0-result 1-另外一个result
		for (int index = 0; index < count; index++) {
			char ch = formulaStr.charAt(index);
			if (ch == '(') {
				bracket++;
			}
			if (ch == ')') {
				bracket--;
			}
			if (ch == '{') {
				brace++;
			}
			if (ch == '}') {
				brace--;
			}
			if (bracket < 0) {//右边多出来了，抛出异常
				throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。","LogicProxy_0",
						"epm-eb-olap", new Object[0]));
			}
			
			// Commas inside parentheses or braces stay in the current argument, so in
			// AND(a>1,{x,y}) only the first comma splits. A second separator with text before it
			// is rejected, and an empty first argument leaves left unset.
			if (bracket == 0 && brace == 0 && ch == ',') {
				if (conditionStr.length() > 0) {
					Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
					parse2RPN.parse();
					IExpress expr = parse2RPN.getExpr();
					if (tag == 0) {
                        binaryExpr.setLeft(expr);
                    } else {
						throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。","LogicProxy_0",
								"epm-eb-olap", new Object[0]));
					}
				}
				tag++;
				conditionStr.setLength(0);
			} else {
				conditionStr.append(ch);
			}
		}
		// Exactly one top-level comma is allowed; the text after it becomes the right operand.
		if(tag != 1)
			throw new ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。","LogicProxy_0",
					"epm-eb-olap", new Object[0]));//配置错误
		if (conditionStr.length() > 0) {
			Parse2RPN parse2RPN = new Parse2RPN(conditionStr.toString());
			parse2RPN.parse();
			IExpress expr = parse2RPN.getExpr();
			binaryExpr.setRight(expr);
		}

		return binaryExpr;
	}
}
