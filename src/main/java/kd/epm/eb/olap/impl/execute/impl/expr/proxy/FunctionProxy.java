/*
 * Recognises function calls in rule formulas and turns them into OtherFun nodes, parsing each
 * argument through Parse2RPN. Two forms are handled: built-in calls written as @Name(...) with
 * Name taken from RuleFunctionEnum, and custom calls written as MBR:[F`name`digits] with an
 * optional argument list. check accepts either form and verify tests only the custom patterns. Of
 * the built-ins, parse builds only Round and returns null for any other name.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

/**
 *  函数代理类
 *  负责三件事情：
 *  1. 检查自定义函数是否正确
 *  2. 将自定义函数表达式化为OtherFun
 *  3. 将内置函数化为OtherFun
 * 
 */
public class FunctionProxy {
	
	//自定义函数表达式格式
	public static final String FUNCTION_EXPR_TAG1 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]\\(.*?\\)$";
	/**
	 * The custom form with no argument list.
	 */
	public static final String FUNCTION_EXPR_TAG2 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]$";
	/**
	 * The bare key form, without the MBR wrapper or brackets.
	 */
	public static final String FUNCTION_EXPR_TAG3 = "^F`[a-zA-Z]*`[0-9]*";
	
	//检查表达式正确性
	public static boolean check(String str){
		// A built-in matches when the text starts with @, an enum name and an opening parenthesis;
		// the closing parenthesis is not checked here.
		if(str != null){

			//判断是否内置函数
			for (RuleFunctionEnum function : RuleFunctionEnum.values()) {
				if(str.startsWith("@"+function.getName()+"(")){
					return true;
				}
			}

			//判断是自定义函数
			return verify(str);
		}
		return false;
	}
		
	//判断是自定义函数
	public static boolean verify(String functionStr){
		if(StringUtils.isEmpty(functionStr))
			return false;
		return functionStr.trim().matches(FUNCTION_EXPR_TAG1) ||
                functionStr.trim().matches(FUNCTION_EXPR_TAG2);
	}
	
	/**
	 * 解析函数 
	 * 支持：内置函数和自定义函数
	 * @param str 函数表达式
	 */
	public static OtherFun parse(String str) {
		OtherFun funcExpr = new OtherFun(str);

        //内置函数  以@开头
        if(str.startsWith("@")){
            // The name is the text between the @ and the first '(', so "@Round(a+b,2)" gives
            // Round, used as both key and name.
            int startIndex = str.indexOf('@');
            int endIndex = str.indexOf('(');
            int lastIndex = str.lastIndexOf(')');

            String functionName = str.substring(startIndex + 1, endIndex);
            funcExpr.setFunctionName(functionName);
            funcExpr.setFunctionKey(functionName);

            funcExpr.setParams(new ArrayList<>());

            //round函数
            if(functionName.equals("Round")){
                //解析右半边
                int lastParamIndex = str.lastIndexOf(',');
                // The last comma splits the two arguments. In "@Round(a+b,2)" endIndex is 6 and
                // the comma is at 10, so the precision is "2" and the value "a+b". When no comma
                // follows the '(' there is one argument and the precision defaults to "0".
                String lastParam = lastParamIndex < endIndex ? "" : str.substring(lastParamIndex + 1, lastIndex);// 只有一个参数时同第二个参数为空
                if(lastParam.trim().equals("")){
                    lastParam = "0";
                }
                Parse2RPN parse2RPN = new Parse2RPN(lastParam);
                parse2RPN.parse();
                IExpress iExpre = parse2RPN.getExpr();
                if(iExpre instanceof NumberExpr){
                    BigDecimal val = ((NumberExpr) iExpre).getNumber();
                    // A scale above zero marks a fractional literal, so "2.0" (scale 1) is
                    // rejected along with "2.5".
                    if(val.scale() > 0){
                        throw new KDBizException(ResManager.loadKDString("Round函数第二个参数只能是整数。",
                                "FunctionProxy_0", "epm-eb-olap", new Object[0]));
                    }
                    // The precision must lie from 0 to 10 inclusive.
                    if(val.compareTo(BigDecimal.ZERO) < 0 || val.compareTo(BigDecimal.TEN) > 0){
                        throw new KDBizException(ResManager.loadKDString("Round函数第二个参数的只能大于等于0且小于等于10。",
                                "FunctionProxy_1", "epm-eb-olap", new Object[0]));
                    }

                    // Both arguments are inserted at index 0, precision first, so the final order
                    // is value then precision.
                    funcExpr.getParams().add(0,iExpre);
                }else{
                    throw new KDBizException(ResManager.loadKDString("Round函数第二个参数类型错误。",
                            "FunctionProxy_3", "epm-eb-olap", new Object[0]));
                }

                String firstParam = str.substring(endIndex + 1, lastParamIndex < endIndex ? lastIndex : lastParamIndex);
                if(StringUtils.isEmpty(firstParam))
                    throw new KDBizException(ResManager.loadKDString("Round函数第一个参数不能为空。",
                            "FunctionProxy_4", "epm-eb-olap", new Object[0]));

                Parse2RPN parse2RPN1 = new Parse2RPN(firstParam);
                parse2RPN1.parse();
                IExpress iExpre1 = parse2RPN1.getExpr();
                // The value must parse to an expression with a numeric return type.
                if(FunReturnType.Numeric == iExpre1.getReturnType()){
                    funcExpr.getParams().add(0, iExpre1);
                }else{
                    throw new KDBizException(ResManager.loadKDString("Round函数第一个参数类型错误。",
                            "FunctionProxy_2", "epm-eb-olap", new Object[]{}));
                }
                return funcExpr;
            }else{
                // 其他类型暂时不支持
                return null;
            }
        }else{
            String functionKey = null;

            //自定义函数
            if (!StringUtils.isEmpty(str)) {//判断字符串是否为空
                // The key is the text inside the first square brackets, e.g. "F`sum`12" from
                // "MBR:[F`sum`12](x,y)"; the name is then read from that key.
                int index1 = str.indexOf('[') + 1;
                int index2 = str.indexOf(']');
                functionKey = str.substring(index1, index2);
                funcExpr.setFunctionKey(functionKey);
                funcExpr.setFunctionName(getFunctionNameFromKey(functionKey));
                index1 = str.indexOf('(') + 1;
                index2 = str.lastIndexOf(')');
                // index1 is 0 when there is no '(', so arguments are read only when both
                // parentheses exist. Each argument string is parsed and appended in order.
                if (index1 > 1 && index2 > 0) {
                    String[] params = FunctionExprProxy.parse2Strings(str).toArray(new String[0]);
                    for (String param : params) {
                        Parse2RPN parse2RPN = new Parse2RPN(param);
                        parse2RPN.parse();
                        IExpress iExpre = parse2RPN.getExpr();
                        funcExpr.getParams().add(iExpre);
                    }
                }
            }
        }


		return funcExpr;
	}
	
	/**
	 * Returns the text between the first and second backtick, e.g. "sum" for "F`sum`12". With no
	 * backtick the result is empty, and with only one it is everything after it.
	 */
	private static String getFunctionNameFromKey(String functionKey) {
		StringBuilder sb = new StringBuilder();
		boolean findFirstSign = false;
		for(char word : functionKey.toCharArray()){
			if(findFirstSign != true){
				if(word == '`'){
					findFirstSign = true;
				}
			}else{
				if(word == '`'){
					break;
				}
				sb.append(word);
			}
		}
		
		return sb.toString();
	}
}
