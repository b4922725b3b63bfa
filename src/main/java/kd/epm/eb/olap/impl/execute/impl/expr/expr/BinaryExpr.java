/*
 * Represents one binary operation node in an expression tree, holding an AbstractOper and two
 * operand subtrees that are set after construction. Every rendering or analysis method recurses
 * into both children, so left and right must be set first. toMdx and toShrekString write infix
 * text and wrap a child BinaryExpr in parentheses when OperationType.comparePRI of this SID
 * against the child's SID is zero or more. toPanel builds display panels. analyzeRange,
 * checkRuleEnlarge and checkRightHasNumber combine the two children's results by union when the
 * operator's isUnion is true, otherwise by intersection. doCheck validates operators and operand
 * types recursively, reading and changing flags on the shared CheckEnvironment.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 
 * 二元操作表达式：+ - * /、比较、and、or。
 * 
 *
 */
public class BinaryExpr implements IExpress {
	
	
	/**
	 * Decides the operator text, its priority through the SID, and whether children's results are
	 * merged by union or intersection.
	 */
	private AbstractOper operType ;
	
	public BinaryExpr(AbstractOper oper) {
		this.operType = oper ;
	}
	
	/**
	 * Looks the operator up by its text through OperationType.getOperByStr.
	 */
	public BinaryExpr(String oper) {
		this.operType = OperationType.getOperByStr(oper) ;
	}
	
	
	private IExpress left  = null ;
	private IExpress right = null ;
	
	public AbstractOper getOperType() {
		return this.operType ;
	}
	
	public void setOperType(AbstractOper operationType) {
		this.operType = operationType;
	}
	
	public void setLeft(IExpress left) {
		this.left = left ;
	}
	
	public IExpress getLeft() {
		return this.left ;
	}
	
	public void setRight(IExpress right) {
		 this.right =  right ;
	}
	
	public IExpress getRight() {
		return this.right ;
	}
	
	

	@Override
	public String toMdx(Environment env) {
		/**
		 * 子表达式优先级不高于当前操作符时加括号。
		 */
		StringBuilder mdx = new StringBuilder() ;
		
		if(left instanceof BinaryExpr) {
			BinaryExpr leftBinary = (BinaryExpr)left ;
		 
			// Equal-priority results also get parentheses, so the left side is wrapped whenever
			// comparePRI returns 0 or more, not only when it is positive.
			if( OperationType.comparePRI(getOperType().getSID(), leftBinary.getOperType().getSID())>=0 )
				mdx.append('(').append(left.toMdx(env)).append(')');
			else
				mdx.append(left.toMdx(env)) ;
		}else
			mdx.append(left.toMdx(env)) ;

		mdx.append(' ').append(getOperType().getOper()).append(' ');	//操作符
		
		// For SID 20, the operator doCheck requires at the root of a main rule, the right side is
		// written without any parentheses.
		if(getOperType().getSID() == 20) {
			mdx.append(right.toMdx(env)) ;
		}else 	if(right instanceof BinaryExpr) {
			BinaryExpr rightBinary = (BinaryExpr)right ;
			if( OperationType.comparePRI(getOperType().getSID(), rightBinary.getOperType().getSID())>=0 )
				mdx.append('(').append(right.toMdx(env)).append(')');
			else
				mdx.append(right.toMdx(env));
		}else
			mdx.append(right.toMdx(env));
		
		return mdx.toString() ;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		// AND and OR are shown in function form, for example AND ( left , right ); the operands
		// are never wrapped, because the comma and outer brackets already separate them.
		if(this.getOperType() instanceof AndOper || this.getOperType() instanceof OrOper) {
			appendStringPanel(env, panels, this.getOperType().getOper());
			appendStringPanel(env, panels, "(");
			appendPartPanel(env, panels, false,left);
			appendStringPanel(env, panels, ",");
			appendPartPanel(env, panels, false,right);
			appendStringPanel(env, panels, ")");
		}else {
			boolean leftAddParenthesis = isAddParenthesis(left);
			boolean rightAddParenthesis = isAddParenthesis(right);
			appendPartPanel(env, panels, leftAddParenthesis, left);
  			appendStringPanel(env, panels, this.getOperType().getOper());//操作符
  			appendPartPanel(env, panels, rightAddParenthesis, right);
		}
		return panels;
	}

	/**
	 * Uses the same priority rule as toMdx; a child that is not a BinaryExpr is never wrapped.
	 */
	public boolean isAddParenthesis(IExpress express) {
		if(express instanceof BinaryExpr ) {
			BinaryExpr binaryExpress = (BinaryExpr)express ;
			return 	OperationType.comparePRI(this.getOperType().getSID(), binaryExpress.getOperType().getSID())>=0 ;
		} 
		return false;
	}
	private void appendPartPanel(PanelEnvironment env, List<ExprPanel> panels, boolean addParenthesis,IExpress part) {
		if(addParenthesis) appendStringPanel(env, panels, "(");
		panels.addAll(part.toPanel(env));
		if(addParenthesis) appendStringPanel(env, panels, ")");
	}
	private void appendStringPanel(PanelEnvironment env, List<ExprPanel> panels, String s) {
		// Each text panel takes a fresh key from env.createKey, so keys follow the order in which
		// panels are appended.
		ExprPanel panel1= new ExprPanel(env.createKey(), ExprPanelType.String,false);
		panel1.addShowStringAndValue(s, null);
		panels.add(panel1);
	}
	

	@Override
	public String toShrekString(Environment env) {
		/**
		 * 子表达式优先级不高于当前操作符时加括号。
		 */
		StringBuilder shrek = new StringBuilder() ;
		
		// Division skips the priority rule because both operands become function arguments, for
		// example a / (b + c) renders as div(a , b + c , null ).
		if(getOperType() instanceof DivOper) {	//除法转成 div 函数
			shrek.append("div(").append(left.toShrekString(env)).append(" , ").append(right.toShrekString(env)).append(" , ").append("null )");
			return shrek.toString();
		}
		
		if(left instanceof BinaryExpr) {
			BinaryExpr leftBinary = (BinaryExpr)left ;
		 
			if( OperationType.comparePRI(getOperType().getSID(), leftBinary.getOperType().getSID())>=0 )
				shrek.append('(').append(left.toShrekString(env)).append(')');
			else
				shrek.append(left.toShrekString(env)) ;
		}else
			shrek.append(left.toShrekString(env)) ;

		// Uses getOperForShrek rather than the getOper text used in toMdx.
		shrek.append(' ').append(getOperType().getOperForShrek()).append(' ');	//操作符
		
		if(getOperType().getSID() == 20) {
			shrek.append(right.toShrekString(env)) ;
		}else 	if(right instanceof BinaryExpr) {
			BinaryExpr rightBinary = (BinaryExpr)right ;
			if( OperationType.comparePRI(getOperType().getSID(), rightBinary.getOperType().getSID())>=0 )
				shrek.append('(').append(right.toShrekString(env)).append(')');
			else
				shrek.append(right.toShrekString(env));
		}else
			shrek.append(right.toShrekString(env));
		
		return shrek.toString() ;
	}	

	
	
	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		
		// Both children are analysed against the same incoming range; the merge uses
		// evaluator.getDimensionNum().
		Map<String, Set<String>> leftAnalyzeRange = this.left.analyzeRange(leftRange,evaluator);
		Map<String, Set<String>> rightAnalyzeRange = this.right.analyzeRange(leftRange,evaluator);
	
		boolean union = this.getOperType().isUnion() ;
		if(union) {
			return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
		}else {
			return RangeMapUtils.intersection(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
		}
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		
		Set<String> leftDim = left.checkRuleEnlarge(evaluator);
		Set<String> rightDim = right.checkRuleEnlarge(evaluator);
		
		// Both results are taken before either is tested, so both subtrees are always visited.
		if(leftDim==null&&rightDim==null) {
			return Sets.newLinkedHashSet();		//都是数字，无意义
		}else if(leftDim==null) {		//左侧数字
			return rightDim;
		}else if(rightDim==null) {	//右侧数字
			return leftDim;
		}else {	//数字以外部分
			boolean union = this.getOperType().isUnion() ;
			if(union) {			//取并集
				// addAll and retainAll change the set that the left child returned, and that same
				// set is returned. For example, {A,B} with {B,C} gives {A,B,C} for a union
				// operator and {B} otherwise.
				leftDim.addAll(rightDim);
			}else {			//取交集
				leftDim.retainAll(rightDim);
			}
			return leftDim;
		}
	}

	
	
	
	/********************************************************************************************
	 * 公式注册检查
	 *********************************************************************************************/
	
	@Override
	public void doCheck(CheckEnvironment env) {
		
		int sid = getOperType().getSID() ;
		
		// In main mode this node must be SID 20 with an MdxMemberExpr on its left; in any other
		// mode the SID must belong to logicCompare or jiajianchengchu.
		if(env.isMain()) {
			if(sid!=20)
				throw new ParseException(ResManager.loadKDString("非赋值表达式，请重新设置","RuleManagePlugin2_102", "epm-eb-formplugin", new Object[0])) ;
			
			if(!(this.getLeft() instanceof MdxMemberExpr))	//此BinaryExpr是mdx 的左侧
				throw new KDBizException(ResManager.loadKDString("规则左式必须是成员。","RuleManagePlugin2_93", "epm-eb-formplugin", new Object[0])) ;
			
		}else {
			if (!OperationType.logicCompare.contains(sid) && !OperationType.jiajianchengchu.contains(sid)) 
				throw new ParseException(ResManager.loadResFormat("解析出错,不支持的符号:%1" ,"RuleManagePlugin2_42","epm-eb-formplugin",new Object[] { this.getOperType().getOper()})) ;
		}
		
		
		getLeft().doCheck(env);			//左
		
		
		
		
		
		// Main mode is switched off only after the left side is checked, so the right side and
		// everything below it check as non-main. The flag is not restored afterwards, so it stays
		// false for whatever env checks next.
		env.setMain(false);
		getRight().doCheck(env);		//右
		
		
		
		/**
		 *  左右递归完毕，再做检查
		 */
		if(env.isIfHasNotParam() && (getLeft() instanceof IfExpr || getRight() instanceof IfExpr)
				 && OperationType.jiajianchengchu.contains(sid)) {
			throw new ParseException(ResManager.loadKDString("当使用包含空参数的IF函数时，IF函数之外不允许使用任何计算符号。","RuleManagePlugin2_128", "epm-eb-formplugin", new Object[0])) ;
		}
		
		// SIDs 22 and 23 (AND/OR, according to the error text) skip type matching; each operand
		// must instead pass checkAndOrExpr.
		if (sid == 22 || sid == 23) {
			checkAndOrExpr(getLeft(),env);
			checkAndOrExpr(getRight(),env);
		}else {
			/**
			 * 类型检查
			 */
			FunReturnType leftReturnType = getLeft().getReturnType(env) ;
			FunReturnType rightReturnType = getRight().getReturnType(env) ;
 
			 // getReturnType returns null for a BinaryExpr whose SID is in neither logicCompare
			 // nor jiajianchengchu.
			 if(leftReturnType==null || rightReturnType == null) {
				 throw new ParseException(ResManager.loadKDString("等式右侧不能出现赋值表达式","RuleManagePlugin2_103", "epm-eb-formplugin", new Object[0])) ;
			 }
			
			 // A Word operand pairs only with Word or Numeric; any other pairing is reported with
			 // NULL in place of the Word side's type name.
			 if(leftReturnType == FunReturnType.Word || rightReturnType ==FunReturnType.Word ) {	
				 FunReturnType otherFunReturnType = (leftReturnType ==FunReturnType.Word ? rightReturnType : leftReturnType);
				 
				 if (otherFunReturnType != FunReturnType.Word && otherFunReturnType != FunReturnType.Numeric) {
					 String lName = leftReturnType == FunReturnType.Word?"NULL":leftReturnType.getName() ;
					 String rName = rightReturnType ==FunReturnType.Word ?"NULL":rightReturnType.getName() ;
					 
					 throw new ParseException(ResManager.loadResFormat("类型无法比较/加减(%1 %2 %3)" ,"RuleManagePlugin2_105","epm-eb-formplugin",new Object[] { lName,this.operType.getOper(),rName})) ;
				 }
			 }else if(leftReturnType != rightReturnType) {	//左右都不是Word
				 throw new ParseException(ResManager.loadResFormat("不能跨数据类型进行比较或加减(%1 %2 %3)" ,"RuleManagePlugin2_106","epm-eb-formplugin",new Object[] { leftReturnType.getName(),this.operType.getOper(),rightReturnType.getName()})) ;
			 }else {
				 // Reaching here means both types are equal, so checking the left type alone is
				 // enough to require Numeric on both sides.
				 if (OperationType.jiajianchengchu.contains(sid))	{ //只能对Numeric
					 if (FunReturnType.Numeric != leftReturnType ) 
							throw new ParseException(ResManager.loadResFormat("只能对数值类型加减乘除(%1 %2 %3)" ,"RuleManagePlugin2_107","epm-eb-formplugin",new Object[] { leftReturnType.getName(),this.operType.getOper(),rightReturnType.getName()})) ;
				 
				 }else if (OperationType.logicCompare.contains(sid)) { 
					  // Comparisons accept Numeric, String and Date. String operands allow only
					  // SID 20 or 18, and never a member compared with another member.
					  if (FunReturnType.Numeric != leftReturnType && FunReturnType.String!= leftReturnType && FunReturnType.Date != leftReturnType ) 
						  throw new ParseException(ResManager.loadResFormat("该数据类型不能比较(%1 %2 %3)" ,"RuleManagePlugin2_100","epm-eb-formplugin",new Object[] { leftReturnType.getName(),this.operType.getOper(),rightReturnType.getName()})) ;
					  else if(FunReturnType.String== leftReturnType) {						 
						 if(20 != sid && 18 != sid ) 
							 throw new ParseException(ResManager.loadResFormat("文本类型比较只能用=/<>(%1 %2 %3)" ,"RuleManagePlugin2_108","epm-eb-formplugin",new Object[] { leftReturnType.getName(),this.operType.getOper(),rightReturnType.getName()})) ;
						 else if(getLeft() instanceof MdxMemberExpr && getRight() instanceof MdxMemberExpr)
							 throw new ParseException(ResManager.loadResFormat("无法比较两个文本类型的成员(%1 %2 %3)" ,"RuleManagePlugin2_111","epm-eb-formplugin",new Object[] { leftReturnType.getName(),this.operType.getOper(),rightReturnType.getName()})) ;
					  }
				 }
			} 
		}
		
		// Inside an IF condition, a SID 20 node with a Numeric left side that is neither a member
		// nor a number may not compare against a WordExpr named null in any letter case.
		if(env.isIfCondition() && sid==20) {
			boolean notCheck = getLeft() instanceof MdxMemberExpr || getLeft() instanceof NumberExpr ; 
			if(!notCheck) {
				 if(getLeft().getReturnType(env) ==FunReturnType.Numeric ) {
					if(getRight() instanceof WordExpr){
						WordExpr wordExpr = (WordExpr) getRight();
						if ("null".equalsIgnoreCase(wordExpr.getName())) {
							throw new ParseException(ResManager.loadKDString("IF函数判断条件函数不能设置成等于null，请设置成等于0","RuleManagePlugin2_129", "epm-eb-formplugin", new Object[0]));
						}
					}
 				 }
			}
		}
		
	}

	/**
	 * Each AND/OR operand must be a BinaryExpr or an OtherFun, and its getReturnType must be
	 * Boolean.
	 */
	private void checkAndOrExpr(IExpress express, CheckEnvironment env ) {
		if(!(express instanceof BinaryExpr) && !(express instanceof OtherFun)) 
			throw new ParseException(ResManager.loadResFormat("解析出错。逻辑表达式%1内部含有非二元表达式。" ,"RuleManagePlugin2_104","epm-eb-formplugin",new Object[] {this.getOperType().getOper()})) ;
		
		FunReturnType returnType = express.getReturnType(env) ;
		if (FunReturnType.Boolean != returnType)	
			 throw new ParseException(ResManager.loadResFormat("解析出错,AND/OR函数的参数必须返回布尔类型" ,"RuleManagePlugin2_39","epm-eb-formplugin",new Object[0])) ; 
	}

	@Override
	public FunReturnType getReturnType(CheckEnvironment env) {
		// Comparisons return Boolean. Arithmetic takes the left type unless it is Word, so Word +
		// Numeric gives Numeric. Any other SID returns null, which doCheck reports as an error.
		int sid = getOperType().getSID() ;
		if (OperationType.logicCompare.contains(sid))	return FunReturnType.Boolean ;
		else if (OperationType.jiajianchengchu.contains(sid))	{
			FunReturnType lReturnType = getLeft().getReturnType(env) ;
			if(FunReturnType.Word  == lReturnType) {
				return getRight().getReturnType(env) ;
			}else {
				return lReturnType ;
			}
		}
		
		return null ;
	}
	
	@Override
	public FunReturnType getReturnType() {
		int sid = getOperType().getSID() ;
		if (OperationType.logicCompare.contains(sid))	return FunReturnType.Boolean ;
		else if (OperationType.jiajianchengchu.contains(sid))	{
			FunReturnType lReturnType = getLeft().getReturnType() ;
			if(FunReturnType.Word  == lReturnType) {
				return getRight().getReturnType() ;
			}else {
				return lReturnType ;
			}
		}
		return null ;
	}

	@Override
	public boolean checkRightHasNumber() {
		// Both children are always evaluated, with no short-circuit. For a union operator either
		// side having a number is enough; otherwise both must have one.
		boolean leftHave = getLeft().checkRightHasNumber();
		boolean rightHave = getRight().checkRightHasNumber(); 
		
		boolean union = this.getOperType().isUnion() ;
		if(union) {
			return leftHave||rightHave ;
		}else {
			return leftHave && rightHave ;
		}
	}
}
