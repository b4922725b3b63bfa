/*
 * Builds an expression tree from a token list in postfix order, using one stack that lives only
 * for the duration of parse. Each IExpress token is pushed as an operand. Each AbstractOper token
 * pops its operands into a new BinaryExpr, which is pushed back in their place. Tokens of any
 * other type are skipped, and the expression left on top of the stack at the end is returned.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 
 * 使用逆波兰表达式（后缀表达式）的 tokens 构建表达式树。
 * 
 * 遇到操作数入栈，遇到操作符则弹出右、左操作数组成二元表达式后再入栈。
 *
 */
public class ExprParse {
	
	
	
	/**
	 * Mixed list of AbstractOper and IExpress tokens, already in postfix order; parse reads it by
	 * index and never changes it.
	 */
	private final List tokens  ;
	
	
	
	public ExprParse(List tokens) {
		this.tokens = tokens ;
	}



	/**
	 * 
	 * 使用逆波兰方式。分析器。
	 */
	public IExpress parse() {
			
		// An empty formula yields a null tree rather than an error, so callers must handle null.
		if(tokens==null||tokens.isEmpty()) {
			return null ;
		}
		
		@SuppressWarnings("unchecked")
		Stack<IExpress> stack = new Stack() ;
		
		for (int i = 0,count = tokens.size() ; i < count; i++) {
			Object token = tokens.get(i) ;
			
			if(token instanceof AbstractOper )
				buildBinaryOp(stack, (AbstractOper )token); // 创建表达式

			else if(token instanceof IExpress) {
				stack.push((IExpress) token);
			}
		}
		
		// If no IExpress token was pushed, Stack.pop throws EmptyStackException here.
		return stack.pop() ;
	}
	
	
	/**
	 * The right operand is popped first because in postfix order it is the one pushed last.
	 */
	private void buildBinaryOp(Stack stack,AbstractOper operType) {
		BinaryExpr be = new BinaryExpr( operType) ;
		if(stack.isEmpty())	//运算符缺少操作数
			throw new ParseException(ResManager.loadKDString("输入的公式有错误。","RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0])) ;
		be.setRight( (IExpress ) stack.pop());
		
		// Example: tokens [x, -] leave the stack empty after popping x, so the result is the tree
		// 0 - x; any other operator with a single operand is rejected.
		if(stack.isEmpty() ) {	//表示是 - 成员 的情况
			if( !operType.getOper().equals("-"))
				throw new ParseException(ResManager.loadKDString("输入的公式有错误。","RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0])) ;
			be.setLeft( new NumberExpr("0") );
		}else
			be.setLeft( (IExpress ) stack.pop());
		

		stack.push(be) ;
	}
}
