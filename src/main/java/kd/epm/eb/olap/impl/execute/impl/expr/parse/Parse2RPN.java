/*
 * Converts a formula string into a reverse Polish token sequence with a shunting-yard scan, then
 * hands those tokens to ExprParse to build an IExpress tree. parse() alternates between two steps:
 * reading one operand string, which is classified and turned into an expression object appended to
 * the output stack, and reading one operator or parenthesis, which is placed on the operator stack
 * by precedence. Operand strings that start with '@' are split into arguments by hand or through
 * FunctionExprProxy, and their nested arguments are mostly parsed by a fresh Parse2RPN instance of
 * their own. All scanning state lives in instance fields and only init() resets it; the
 * constructor and parse(String) both run init(), and parse() must run before getTokens() or
 * getExpr().
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ExprParse;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeSFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbsFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeValueExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateDifFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IRRFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IsAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MonthFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NPVFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearValueFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AddOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.CommaOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.EqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterThanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LeftParentheses;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessthanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LogicAndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LogicOrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.ModOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MultiplyOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.SubOper;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.ConditionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.DateProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.FunctionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.LogicProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.MemberProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.NumberProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.WordProxy;

import org.apache.commons.collections4.CollectionUtils;

public class Parse2RPN {

    /**
     * Holds the formula after init(): trimmed and passed through StrUtils.getDbcString; this
     * normalised text is what point and length index into.
     */
    private String formulaStr;
    /**
     * Cached length of formulaStr; getChar compares point with it to detect the end of input.
     */
    private int length = 0;
    /**
     * Index of the next character to read, so after getChar the current character look sits at
     * point-1; once the end is reached it stays equal to length.
     */
    private int point = 0;
    /**
     * The current character; '\0' signals that the whole formula has been read and ends the loop
     * in parse().
     */
    private char look;
    /**
     * Despite its name this is the output queue of the conversion: operand expression objects, and
     * operators released from the operator stack, are appended in evaluation order. It is a raw
     * Stack so both kinds of object fit, and getTokens hands it out as a List.
     */
    private Stack operand= new Stack();
    /**
     * Pending operators and left-parenthesis markers, each waiting for its right operand or its
     * closing parenthesis.
     */
    private Stack<AbstractOper> operator = new Stack();
    /**
     * True right after parse() saw an operator character, false after a parenthesis or a
     * classified operand; getOperandStr reads a following '-' as a sign only while this is true.
     */
    private boolean isOperation =false;

    /**
     * Runs init() at once, so the instance is ready for parse() without passing the text again.
     */
    public Parse2RPN(String formulaStr) {
        this.formulaStr = formulaStr;
        init();
    }

    private void init(){
        // The trimmed text is assigned back so surrounding spaces are never scanned; a null or
        // blank formula is reported through ParseUtils.expected, and the return skips the reset
        // below.
        if(formulaStr==null||(formulaStr=formulaStr.trim()).length()==0) {
            ParseUtils.expected(" formulaStr is null!");
            return;
        }
        formulaStr= StrUtils.getDbcString(formulaStr);
        // Resetting point and clearing both stacks makes a repeated init() start clean instead of
        // appending to tokens from an earlier formula.
        this.point = 0;
        this.length = this.formulaStr.length();
        operator.clear();
        operand.clear();
        // Priming read: look now holds the first character and point is 1, which getOperandStr
        // uses to recognise a minus sign at the very start.
        getChar();
    }
    
    /**
     * 解析，解析后的结果为逆波兰表达式
     * @param formulaStr
     */
    public void parse(String formulaStr){
        // Rebinding the text and re-running init clears the stacks, so one instance can parse
        // several formulas in turn.
        this.formulaStr = formulaStr;
        init();

        parse();
    }
    
    public void parse(){
        // Each round reads one operand, which may come back empty, and then at most one operator
        // or parenthesis. For "a+b*c" the tokens come out as a b c * + when comparePRI ranks '*'
        // above '+', or as a b + c * otherwise.
        while(look!='\0'){
            readOperand();
            
            if(ParseUtils.isOperation(look)||look=='('||look==')'){
                // isOperation is set before the operator is consumed, so the next getOperandStr
                // knows whether a '-' follows an operator; a '(' or ')' clears it.
                if(ParseUtils.isOperation(look)){
                    isOperation=true;
                }else{
                    isOperation=false;
                }
                    
                readOperation(look);
            }
        }
        // Once input is exhausted, the operators still pending are popped top first onto the
        // output, which completes the RPN sequence.
        push2S1();
    }
    
    /**
     * The cast works because Stack extends Vector, which implements List; the same live object is
     * returned, oldest token first.
     */
    public List<Object> getTokens() {
        return (List<Object>)operand;
    }
    
    /**
     * 解析获取表达式
     * @return
     */
    public IExpress getExpr() {
        // A new ExprParse is built on every call, over the token list left by the last parse().
        ExprParse exprParse =new ExprParse(getTokens());
        return exprParse.parse();
    }
    
    private void getChar(){
        // At the end look becomes '\0' and point is not advanced, so further calls keep returning
        // the end marker.
        if(point==length) {
            look='\0';
            return;
        }
        look=formulaStr.charAt(point++);
    }
    
    /**
     * Drains every pending operator into the output, top of stack first.
     */
    private void push2S1(){
        while(!operator.isEmpty()){
            operand.push(operator.pop());
        }
    }
    
    /**
     * Pushes without the precedence check; it is used for '(' so an opening parenthesis never
     * releases earlier operators.
     */
    private void push2S2(AbstractOper oper){
        operator.push(oper);
    }
    
    /**
     * Shunting-yard placement of a binary operator: pending operators that bind at least as
     * tightly as oper move to the output, then oper is pushed. A null oper is ignored.
     */
    private void pushCheck2S2(AbstractOper oper){
        if(oper==null){
            return;
        }
        
        AbstractOper _oper =null;
        while(!operator.isEmpty()){
            _oper=operator.pop();
            //已到左括号
            if(1==_oper.getSID()||2==_oper.getSID()){
                operator.push(_oper);
                break;
            }
            //比较运算优先级
            if(OperationType.comparePRI(oper.getSID(), _oper.getSID())>0){
                operator.push(_oper);
                break;
            }
            operand.push(_oper);
        }
        operator.push(oper);
    }
    
    /**
     * Handles ')': pending operators move to the output until a SID 1 marker is popped, and that
     * marker is dropped rather than emitted. Only SID 1 stops the drain here, and with no marker
     * on the stack every pending operator is emitted.
     */
    private void pushS22S1ByRightP(){
        AbstractOper _oper =null;
        while(!operator.isEmpty()){
            _oper=operator.pop();
            //已到左括号
            if(1==_oper.getSID()){
                break;
            }
            operand.push(_oper);
        }
    }
    
    /**
     * Dispatches on the current character, and each handler consumes its character through match;
     * a character not listed here is left unconsumed.
     */
    private void readOperation(char c){
        if('+'== c){
            add();
        }else if('-'==c){
            sub();
        }else if('*'==c){
            multiply();
        }else if('/'==c){
            div();
        }else if('%'==c){
            mod();
        }else if('='==c){
            assignment();
        }else if('>'==c){
            greaterThan();
        }else if('<'==c){
            lessThan();
        }
        
        else if('('==c){
            leftParentheses();
        }else if(')'==c){
            rightParentheses();
        }else if('&'==c){
            and();
        }else if('|'==c){
            or();
        }else if(','==c)
        {
            comma();
        }
    }
    
    /**
     * 加法
     */
    private void add(){
        match('+');
        pushCheck2S2(new AddOper());
    }
    
    /**
     * 减法
     */
    private void sub(){
        match('-');
        pushCheck2S2(new SubOper());
    }
    
    /**
     * 乘法
     */
    private void multiply(){
        match('*');
        pushCheck2S2(new MultiplyOper());
    }
    
    /**
     * 除法
     */
    private void div(){
        match('/');
        pushCheck2S2(new DivOper());
    }
    
    /**
     * 模
     */
    private void mod(){
        match('%');
        pushCheck2S2(new ModOper());
    }
    
    /**
     * 赋值
     */
    private void assignment(){
        match('=');
        // match has already skipped whitespace after the first '=', so both "==" and "= =" read as
        // equality, while a lone '=' is assignment.
        if(look=='=') {
            equal();
        }else{
            pushCheck2S2(new AssignmentOper());
        }
    }
    
    /**
     * 等于
     */
    private void equal(){
        match('=');
        pushCheck2S2(new EqualOper());
    }
    
    /**
     * 大于
     */
    private void greaterThan(){
        match('>');
        // As with '=', a following '=' (spaces allowed between them) turns '>' into
        // greater-or-equal.
        if(look=='=') {
            greaterEqual();
        }else{
            pushCheck2S2(new GreaterThanOper());
        }
    }
    
    /**
     * 大于等于
     */
    private void greaterEqual(){
        match('=');
        pushCheck2S2(new GreaterEqualOper());
    }
    
    private void lessThan(){
        match('<');
        // After '<', a following '=' gives <= and a following '>' gives <>, the not-equal
        // operator; anything else leaves plain less-than.
        if(look=='='){
            lessEqual();
        }else if(look=='>'){
            notEqual();
        }else{
            pushCheck2S2(new LessthanOper());
        }
    }
    
    private void lessEqual(){
        match('=');
        pushCheck2S2(new LessEqualOper());
    }
    
    private void notEqual(){
        match('>');
        pushCheck2S2(new NotEqualOper());
    }
    
    private void leftParentheses(){
        match('(');
        // Pushed with push2S2 so it marks a group boundary without releasing any earlier
        // operators.
        push2S2(new LeftParentheses());
    }
    
    /**
     * 逗号
     */
    private void comma(){
    	match(',');
    	// The comma is placed like any binary operator, so an argument list is held together by
    	// CommaOper operators, which dfs flattens when they come back as BinaryExpr nodes.
    	pushCheck2S2(new CommaOper());
    }
    
    private void rightParentheses(){
        match(')');
        // match consumes the ')' before the operators are released, so look has already moved on
        // to the next character.
        pushS22S1ByRightP();
    }
    
    private void and(){
        match('&');
        // Only the doubled form is accepted; a single '&' raises a ParseException with a localised
        // message.
        if(look=='&') {
            logicAnd();
            return;
        }
        throw new ParseException(ResManager.loadKDString("不支持&操作符，请使用逻辑与&&",
                "Parse2RPN_0", "epm-eb-business"));
    }
    
    private void logicAnd(){
        match('&');
        pushCheck2S2(new LogicAndOper());
    }
    
    private void or(){
        match('|');
        // Same rule for '|': only '||' is accepted, and a single bar raises a ParseException.
        if(look=='|') {
            logicOr();
            return;
        }
        throw new ParseException(ResManager.loadKDString("不支持|操作符，请使用逻辑或||",
                "Parse2RPN_1", "epm-eb-business"));
    }
    
    private void logicOr(){
        match('|');
        pushCheck2S2(new LogicOrOper());
    }
    
    /**
     * Precondition: look equals x. On success the scan moves past x and any following whitespace,
     * which is why operators may be surrounded by spaces; on a mismatch ParseUtils.expected
     * reports the missing character.
     */
    private void match(char x){
        if(look!=x) {
            ParseUtils.expected(String.valueOf(x));
        }
        else {
            getChar();
            skipWhite();
        }
    }
    
    // Skip over leading white space   
    private void skipWhite() {
        while(ParseUtils.isWhite(look)) {
            getChar();
        }
    }
    
    /**
     * Reads the raw text of one operand starting at look and returns it trimmed, or returns an
     * empty string when no operand stands here or when the operand has already been pushed as a
     * negation. It keeps reading through operator characters while inside (), [], {}, quotes or
     * backticks, and it stops at an operator at depth zero or at a ')' that closes a group opened
     * earlier.
     */
    private String getOperandStr(){
        // Depth counters for parentheses, square brackets and braces, plus two toggles that are 1
        // while inside a quoted string or a backtick member string.
        int brace=0,bracket=0,parenthes=0,strCount=0,memberStrCount=0;
        StringBuilder str = new StringBuilder();
         //特殊处理（显示的小括号,这里有问题，会存在一堆括号的情况， ((2+2))），前面应该是操作符,但是这里支持吗？
        while(look=='('){
            if(look=='(') {
                leftParentheses();
            }
        }
        
        // 不在中括号、小括号、大括号中就认为，后面是运算符了
        boolean check = (brace<=0&&bracket<=0&&parenthes<=0)?!ParseUtils.isOperation(look):true;
        boolean isSub =false;
        int backpoint = -1;
        // All counters are still zero here, so check starts true only when look is not an
        // operator. A '-' counts as a sign when it follows an operator or is the first character
        // of the formula (point is 1 only then); backpoint remembers the position so the '-' can
        // be given back.
        if(look=='-'&&(isOperation||this.point==1)){
            check =true;
            backpoint =this.point;
            isSub =true;
        }
        while(check && look!='\0'){
            
            if(look=='('){
                parenthes++;
            }
            if(look==')'){
                parenthes--;
            }
            
            if(look=='['){
                bracket++;
            }
            if(look==']'){
                bracket--;
            }
            
            if(look=='{'){
                brace++;
            }
            if(look=='}'){
                brace--;
            }  
            
            // Either quote character flips strCount between 0 and 1, so a string opened with one
            // kind can be closed by the other; while it is 1, operator characters stay in the
            // operand.
            if(look=='\"'||look=='\''){
                strCount++;
            }
            if(strCount>=2){
                strCount=0;
            }
            // The test runs before the backtick is appended, so it looks at the text read so far:
            // a backtick right after "formult" neither opens nor closes a member string.
            if(look=='`'&&!checkBeforeIsFormult(str)){
                memberStrCount++;
            }
            if(memberStrCount>=2){
                memberStrCount=0;
            }
            
            // A negative parenthesis count marks a ')' that belongs to a group opened before this
            // operand, such as the last ')' in "(a+b)"; the loop stops without consuming it, and
            // parse() hands it to rightParentheses.
            if(brace<0||bracket<0||parenthes<0){
                if(brace<0||bracket<0){ // 多出的 ] 或 } 不会被读走
                    // An extra ']' or '}' is reported with the text read so far and the offending
                    // character.
                    ParseUtils.expected(" error str!"+str+look);
                }
                break;
            }else{
                
                str.append(look);           
                getChar();
                
              
                // Recomputed after each character: inside any bracket, quote or backtick pair the
                // operand continues, and at depth zero the next operator character ends it. For
                // "x[a+b]*2" the '+' is kept because bracket is 1, and the '*' ends the operand as
                // "x[a+b]".
                check = (brace<=0&&bracket<=0&&parenthes<=0&&strCount<=0&&memberStrCount<=0)?!ParseUtils.isOperation(look):true;
                
            }
        }
        // Whitespace after the operand is skipped so parse() sees the following operator directly.
        skipWhite();
        if(isSub){
            // If NumberProxy accepts the signed text, for example "-5", it is returned whole for
            // readOperand to classify.
            if(NumberProxy.check(str.toString().trim())){
                return str.toString().trim();
            }
            if(str.toString().trim().length()>1){ // 负号：0 - 其后的操作数，作为一个操作数入栈
                // The text after the sign is parsed by a separate instance and finished here, and
                // returning "" keeps readOperand from adding anything else. Because the operand
                // scan stops at the next depth-zero operator, "-a*b" negates only a.
                Parse2RPN negated = new Parse2RPN(str.substring(1));
                negated.parse();
                BinaryExpr neg = new BinaryExpr(new SubOper());
                neg.setLeft(new NumberExpr("0"));
                neg.setRight(negated.getExpr());
                operand.push(neg);
                return "";
            }
            // Only the '-' was collected because the very next character ended the operand, so
            // point and look are rewound to just after reading the '-', which also undoes the
            // skipWhite above; parse() then reads it as subtraction.
            this.point =backpoint;
            this.look ='-';
            return "";
        }
        return str.toString().trim();
    }
    

    /**
     * 判断已读取的内容是否以 formult 结尾，此时的 ` 不计入成员字符串计数
     * @return
     */
    private boolean checkBeforeIsFormult(StringBuilder str) {
    	// Fewer than seven characters cannot end with the seven-letter literal, and this check
    	// also keeps the substring bounds in range.
    	if(str.length()<7) {
    		return false;
    	}
    	  String substring = str.substring(str.length()-7, str.length());
    	  return substring.equals("formult");//formult{
	}



	
    /**
     * Turns one operand string into an expression object appended to the output. The tests run in
     * the order written and the first that accepts the string decides, so the proxy checks for
     * conditions, logic, members and numbers come before the '@' prefix tests, and a prefix tested
     * earlier shadows a later one that shares it.
     */
    private void readOperand(){
        skipWhite();
        String str = getOperandStr();
        // An empty string means no operand stands here, either because look is an operator or
        // because getOperandStr already pushed a negation; isOperation then keeps the value
        // parse() gave it.
        if(str==null||str.length()==0) {
            return;
        }
        
        //尝试从字符串中读取表达式
        if(this.isCondition(str)){
            readCondition(str);
        }else if(this.isLogic(str)){
            readLogic(str);
        }else if(isMember(str)){
            readMember(str);
        }else if(this.isNumber(str)){
            readNumber(str);
        }else if(isSumRangeFun(str)){
            // operand.add appends to the end just like push, since Stack is a Vector.
            operand.add(parseSumRangeFun(str));
        }else if(isAbsFun(str)){
            operand.add(parseAbsFun(str));
        }else if(isAVGRangeFun(str)){
            operand.add(parseAVGRangeFun(str));
        }else if(isAVGRangeSFun(str)){
            operand.add(parseAVGRangeSFun(str));
        }else if(isMaxFun(str)){
            operand.add(parseMaxFun(str));
        }else if(isMaxRangeFun(str)){
            operand.add(parseMaxRangeFun(str));
        }else if(isMinFun(str)){
            operand.add(parseMinFun(str));
        }else if(isMinRangeFun(str)){
            operand.add(parseMinRangeFun(str));
        }else if(isIRRFun(str)){
            operand.add(parseIRRFun(str));
        }else if(isNPVFun(str)){
            operand.add(parseNPVFun(str));
        }else if(isAttributeFun(str)){
            operand.add(parseAttributeFun(str));
        }else if(isGetAttributeFun(str)){
            operand.add(parseGetAttributeFun(str));
        }else if(isSiblingFun(str)){
            operand.add(parseSiblingFun(str));
        }else if(isListFun(str)){
            operand.add(parseListFun(str));
        }else if(isChildrenFun(str)){
            operand.add(parseChildrenFun(str));
        }else if(isIsAttributeFun(str)){
            operand.add(parseIsAttributeFun(str));
        }else if(isRelativeFun(str)){
            operand.add(parseRelativeFun(str));
        }else if(isAncestorFun(str)){
            operand.add(parseAncestorFun(str));
        }else if(isParentFun(str)){
            operand.add(parseParentFun(str));
        }else if(isCurrMBR(str)){
            operand.add(parseCurrMBRFun(str));
        }else if(isIRR(str)){
            operand.add(parseCurrMBRFun(str));
        }else if(isNPV(str)){
            operand.add(parseCurrMBRFun(str));
        }else if(isPeriodShiftFun(str)){
            operand.add(parsePeriodShiftFun(str));
        }
        else if( this.isRoundFunction(str) ){
            // "@Round(" strings and any string FunctionProxy.check accepts both go through
            // FunctionProxy.parse.
            readOtherFunExpr(str);
        }
        else if(this.isFunction(str)){
            readOtherFunExpr(str);
        }else if(str.length()>1&&
        		( (str.startsWith("\'")&&str.endsWith("\'"))||
        		  (str.startsWith("\"")&&str.endsWith("\"")) )){
            // A quoted operand is at least two characters long with the same quote at both ends;
            // both quotes are stripped before the StringExpr is built.
            readString(str);
        }else if(str.length()>1&&
        		(str.startsWith("`")&&str.endsWith("`"))){
            // The same shape with backticks produces a single-member expression.
            readSingleMember(str);
        }else if(this.isWord(str)){
            readWord(str);
        }else if(isMonthFun(str)){
            operand.add(parseMonthFun(str));
        }else if(isYearFun(str)){
            operand.add(parseYearFun(str));
        }else if(isDateDifFun(str)){
            operand.add(parseDateDifFun(str));
        }else if(isDateFunction(str)){
            operand.add(parseDateFun(str));
        }else if(isYearValueFun(str)){
            operand.add(parseYearValueFun(str));
        }else{
            // Nothing matched, so the whole operand text is reported through ParseUtils.expected.
            ParseUtils.expected(" error str!"+str);
        }
        
        // A classified operand ends any sign context, so a '-' right after it is subtraction.
        this.isOperation =false;
    }
    
    private boolean isPeriodShiftFun(String str) {
    	return str!=null&&str.startsWith("@PeriodShift(");
	}



	/**
	 * readOperand guarantees a length above one with a backtick at each end, so substring(1,
	 * length-1) removes exactly those two characters; "``" yields an empty name.
	 */
	private void readSingleMember(String str) {
    	operand.add(new SingleMemberExpr(str.substring(1,str.length()-1)));
		
	}



	/**
	 * The same stripping for either quote style; the inner text is kept as written, spaces
	 * included.
	 */
	private void readString(String str) {
    	operand.add(new StringExpr(str.substring(1,str.length()-1)));
		
	}



	private void readWord(String str) {
    	operand.add(new WordExpr(str));
    }
    
    /**
     * FunctionProxy.parse builds the expression, and a null result is reported through
     * ParseUtils.expected before the add.
     */
    private void readOtherFunExpr(String str){
        OtherFun expr = FunctionProxy.parse(str);
        if(expr==null){
            ParseUtils.expected(" error member!"+str);
        }
        operand.add(expr);
    }
    
    /**
     * The same pattern through DateProxy, producing a date expression.
     */
    private void readDateFunExpr(String str){
        DateExpr expr = DateProxy.parse(str);
        if(expr==null){
            ParseUtils.expected(" error member!"+str);
        }
        operand.add(expr);
    }
    
    private boolean isNumber(String memberStr){
        return NumberProxy.check(memberStr);
    }
    
    private void readNumber(String str){
        operand.add(new NumberExpr(str));
    }
    
    private boolean isMember(String memberStr){
        return MemberProxy.isMember(memberStr);
    }
    
    /**
     * MemberProxy.parse builds the member expression, and a null result is reported through
     * ParseUtils.expected.
     */
    private void readMember(String str){
        MdxMemberExpr expr = MemberProxy.parse(str);
        if(expr==null){
            ParseUtils.expected(" error member!"+str);
        }
        operand.add(expr);
    }
    
    private boolean isLogic(String formulaStr){
        return LogicProxy.isLogic(formulaStr);
    }
    
    /**
     * LogicProxy.parse turns the whole string into one BinaryExpr, and a null result is reported
     * through ParseUtils.expected.
     */
    private void readLogic(String str){
        BinaryExpr expr = LogicProxy.parse(str);
        if(expr==null){
            ParseUtils.expected(" error logic!"+str);
        }
        operand.add(expr);
    }
    
    private boolean isCondition(String conditionStr){
        return ConditionProxy.check(conditionStr);
    }
    
    /**
     * ConditionProxy.parse turns the whole string into one IfExpr, and a null result is reported
     * the same way.
     */
    private void readCondition(String str){
        IfExpr expr = ConditionProxy.parse(str);
        if(expr==null){
            ParseUtils.expected(" error condition!"+str);
        }
        operand.add(expr);
    }
    
    private CurrentMemberFun parseCurrMBRFun(String parseStr){
        CurrentMemberFun currentMemberFun = new CurrentMemberFun();
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        currentMemberFun.setFunKey(funKey);
        String dimNumber = parseStr.substring(firstIndex+1,lastIndex);
        currentMemberFun.setDimNumber(dimNumber);
        
        return currentMemberFun;
    }

    /**
     * FunctionExprProxy.parse returns the parsed arguments. Exactly two are required, the first
     * must be an MdxMemberExpr and the second a SetFun, and each failure throws KDBizException
     * with its own message.
     */
    private SumFun parseSumRangeFun(String parseStr){

        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) ||
                expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.SumRange.name()));

        }
        SumFun sumFun =new SumFun();


        if(!(expressList.get(0) instanceof MdxMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadSumParam1Error());
        }
        sumFun.setMemberExpr((MdxMemberExpr)expressList.get(0));

        if(!(expressList.get(1) instanceof SetFun)){
            throw new KDBizException(ParseExceptionCatcher.loadSumParam2Error());
        }
        sumFun.setSetExpr((SetFun)expressList.get(1));

        return sumFun;
    }

    /**
     * Both arguments must report FunReturnType.Numeric; they are copied in order into a new list
     * handed to MaxFun.
     */
    private MaxFun parseMaxFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) ||
                expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.Max.name()));
        }
        MaxFun maxFun = new MaxFun();

        List<IExpress> args = Lists.newArrayList();

        IExpress arg0 = expressList.get(0);

        if(arg0.getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadMaxParam2Error());
        }
        args.add(arg0);
        IExpress arg1 = expressList.get(1);
        if(arg1.getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadMaxParam2Error());
        }
        args.add(arg1);

        maxFun.setArgs(args);

        return maxFun;
    }

    private MaxRangeFun parseMaxRangeFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) ||
                expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.MaxRange.name()));
        }
        MaxRangeFun maxRangeFun = new MaxRangeFun();

        // Each check runs inside LambdaUtils.run: the first argument must be an MdxMemberExpr, and
        // the second must return a MemberSet or a single Member.
        LambdaUtils.run(()->{
            IExpress arg0 = expressList.get(0);
            if(!(arg0 instanceof MdxMemberExpr)){
                throw new KDBizException(ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.MaxRange.name()));
            }
            maxRangeFun.setArg0(arg0);
        });

        LambdaUtils.run(()->{
            IExpress arg1 = expressList.get(1);
            if(arg1.getReturnType()!=FunReturnType.MemberSet&&
                    arg1.getReturnType()!=FunReturnType.Member){
                throw new KDBizException(ParseExceptionCatcher.loadMaxRangeParam2Error());
            }
            maxRangeFun.setArg1(arg1);
        });

        return maxRangeFun;
    }

    private MinFun parseMinFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) ||
                expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.Min.name()));
        }
        MinFun minFun = new MinFun();

        List<IExpress> args = Lists.newArrayList();
        IExpress arg0 = expressList.get(0);
        if(arg0.getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadMinParam2Error());
        }
        args.add(arg0);

        IExpress arg1 = expressList.get(1);
        if(arg1.getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadMinParam2Error());
        }
        args.add(arg1);

        minFun.setArgs(args);

        return minFun;
    }

    private MinRangeFun parseMinRangeFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) ||
                expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.MinRange.name()));
        }
        MinRangeFun minRangeFun = new MinRangeFun();

        LambdaUtils.run(()->{
            IExpress arg0 = expressList.get(0);
            if(!(arg0 instanceof MdxMemberExpr)){
                throw new KDBizException(ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.MinRange.name()));
            }
            minRangeFun.setArg0(arg0);
        });

        LambdaUtils.run(()->{
            IExpress arg1 = expressList.get(1);
            if(arg1.getReturnType()!=FunReturnType.MemberSet&&
                    arg1.getReturnType()!=FunReturnType.Member){
                throw new KDBizException(ParseExceptionCatcher.loadMinRangeParam2Error());
            }
            minRangeFun.setArg1(arg1);
        });

        return minRangeFun;
    }

    /**
     * Exactly one argument, and it must return a numeric value.
     */
    private AbsFun parseAbsFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) || expressList.size() != 1) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有一个参数。", "ParseExceptionCatcher_41", "epm-eb-olap",ToolEnum.ABS.name()));
        }

        AbsFun absFun = new AbsFun();

        IExpress express = expressList.get(0);
        if(express.getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadAbsError());
        }
        absFun.setExpress(express);

        return absFun;
    }

    /**
     * Exactly one argument, stored without a type check.
     */
    private MonthFun parseMonthFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) || expressList.size() != 1) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有一个参数。", "ParseExceptionCatcher_41", "epm-eb-olap",ToolEnum.Month.name()));
        }

        MonthFun monthFun = new MonthFun();

        IExpress express = expressList.get(0);
        monthFun.setExpress(express);

        return monthFun;
    }

    private Object parseYearFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) || expressList.size() != 1) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有一个参数。", "ParseExceptionCatcher_41", "epm-eb-olap",ToolEnum.Year.name()));
        }

        YearFun yearFun = new YearFun();

        IExpress express = expressList.get(0);
        yearFun.setExpress(express);

        return yearFun;
    }

    /**
     * Exactly three arguments, passed to DateDifFun in source order.
     */
    private Object parseDateDifFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) || expressList.size() != 3) {
            throw new KDBizException(ResManager.loadResFormat("%1函数有且仅有3个参数", "ParseExceptionCatcher_53", "epm-eb-olap","DateDif"));
        }

        return new DateDifFun(expressList.get(0),expressList.get(1),expressList.get(2));
    }

    /**
     * Not split by FunctionExprProxy: funKey comes from the first [...] and the parameter text
     * from between the first '(' and the last ')'. Text starting with "SimpleMemberSetFun" gets a
     * SimpleMemberSetFun on the BudgetPeriod dimension; any other text is parsed by a separate
     * instance and must come back either as a SetFun, also bound to BudgetPeriod, or as a
     * StringExpr.
     */
    private Object parseDateFun(String parseStr){
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        DateFun dateFun = new DateFun();
        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        dateFun.setFunKey(funKey);
        String setFunStr = parseStr.substring(firstIndex+1,lastIndex);
        if(!setFunStr.startsWith("SimpleMemberSetFun")){
            Parse2RPN parse = new Parse2RPN(setFunStr);
            parse.parse();
            IExpress expr = parse.getExpr();
            if(expr instanceof SetFun) {
                dateFun.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                dateFun.setSetFun((SetFun)expr);
            }else if(expr instanceof StringExpr){
                dateFun.setExpr((StringExpr) expr);
            }else {
                throw new KDBizException(ParseExceptionCatcher.loadDateParamError());
            }
        }else {
            SimpleMemberSetFun setFun = new SimpleMemberSetFun(funKey);
            setFun.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
            dateFun.setSetFun(setFun);
        }

        return dateFun;
    }

    /**
     * At least three arguments: a member, a year offset and a specified period. A fourth argument,
     * when present and non-empty, is parsed as a relation set, and any further arguments are
     * ignored; funKey comes from the first [...].
     */
    private YearValueFun parseYearValueFun(String parseStr){

        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
        if(CollectionUtils.isEmpty(expressList) ||
                expressList.size() < 3) {
            throw new KDBizException(ResManager.loadResFormat("%1函数参数个数不能小于3个", "ParseExceptionCatcher_61", "epm-eb-olap",ToolEnum.YearValue.name()));

        }
        YearValueFun yearValueFun =new YearValueFun();
        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));

        if(!(expressList.get(0) instanceof MdxMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadSumParam1Error());
        }
        yearValueFun.setMemberExpr((MdxMemberExpr)expressList.get(0));

        yearValueFun.setFunctionKey(funKey);
        // Arguments two and three must be StringExpr; any other type fails this cast with
        // ClassCastException.
        yearValueFun.setYearoffset(((StringExpr)expressList.get(1)).getName());
        yearValueFun.setSpecifiedperiod(((StringExpr)expressList.get(2)).getName());
        //第四个入参可选
        if (expressList.size() > 3){
            StringExpr relationStr = (StringExpr)expressList.get(3);

            // The fourth argument's toString text is parsed by a separate instance and the result
            // is cast to SetFun.
            if (StringUtils.isNotEmpty(relationStr.toString())){

                Parse2RPN parse = new Parse2RPN(relationStr.toString());
                parse.parse();
                IExpress expr = parse.getExpr();
                yearValueFun.setRelationfun((SetFun)expr);

            }

        }
        return yearValueFun;
    }

    /**
     * Two arguments: the first must both return a numeric value and be an MdxMemberExpr, and the
     * second must return a MemberSet. The list from FunctionExprProxy is stored as it is.
     */
    private AVGRangeFun parseAVGRangeFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.AVGRange.name()));
        }

        if(expressList.get(0).getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadAVGRange1Error());
        }
        if(!(expressList.get(0) instanceof MdxMemberExpr)){
            throw new KDBizException(ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.AVGRange.name()));
        }
        if(expressList.get(1).getReturnType()!=FunReturnType.MemberSet){
            throw new KDBizException(ParseExceptionCatcher.loadAVGRange2Error());
        }

        AVGRangeFun avgRangeFun = new AVGRangeFun();

        avgRangeFun.setArgs(expressList);

        return avgRangeFun;
    }

    /**
     * Two arguments: a member first and a numeric shift second; the parsed list is stored
     * unchanged.
     */
    private PeriodShiftFun parsePeriodShiftFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.PeriodShift.name()));
        }


        if(!(expressList.get(0) instanceof MdxMemberExpr)){
            throw new KDBizException(ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.PeriodShift.name()));
        }
        if(expressList.get(1).getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadPeriodShift2Error());
        }

        PeriodShiftFun periodShiftFun = new PeriodShiftFun();

        periodShiftFun.setArgs(expressList);

        return periodShiftFun;
    }

    private AVGRangeSFun parseAVGRangeSFun(String parseStr){
        List<IExpress> expressList = FunctionExprProxy.parse(parseStr);

        if(CollectionUtils.isEmpty(expressList) ||
                expressList.size() != 2) {
            throw new KDBizException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap",ToolEnum.AVGRangeS.name()));
        }

        if(expressList.get(0).getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadAVGRangeS1Error());
        }

        if(!(expressList.get(0) instanceof MdxMemberExpr)){
            throw new KDBizException(ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.AVGRangeS.name()));
        }

        if(expressList.get(1).getReturnType()!=FunReturnType.MemberSet){
            throw new KDBizException(ParseExceptionCatcher.loadAVGRangeS2Error());
        }

        AVGRangeSFun avgRangeSFun = new AVGRangeSFun();

        avgRangeSFun.setArgs(expressList);

        return avgRangeSFun;
    }

    /**
     * parse2Strings splits the parameter text into exactly four raw strings: dimension number,
     * member set, attribute name and attribute value, with funKey taken from the first [...].
     */
    private AttributeFun parseAttributeFun(String parseStr){
        AttributeFun attributeExpr = new AttributeFun();
        String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
        attributeExpr.setFunKey(funKey);
        List<String> params = FunctionExprProxy.parse2Strings(parseStr);

        if(params.size()!=4) {
            throw new KDBizException(ParseExceptionCatcher.loadAttributeParamSizeError());
        }

        String dimNumber = params.get(0);
        attributeExpr.setDimNumber(dimNumber);

        String setFunStr = params.get(1);
        // A set text starting with "RangeMemberSetFun" is built directly from funKey and the
        // dimension; any other text is parsed by a separate instance and must be a SetFun.
        if(!setFunStr.startsWith("RangeMemberSetFun")){
            Parse2RPN parse = new Parse2RPN(setFunStr);
            parse.parse();
            IExpress expr = parse.getExpr();
            if(!(expr instanceof SetFun)) {
                throw new KDBizException(ParseExceptionCatcher.loadAttributeParam2Error());
            }
            attributeExpr.setSetExpr((SetFun)expr);
        }
        else
        {
            RangeMemberSetFun setFun=new RangeMemberSetFun(funKey);
            setFun.setDimNumber(dimNumber);
            attributeExpr.setSetExpr(setFun);
        }
        String attribute = params.get(2);
        attributeExpr.setAttribute(attribute);

        String attributeValue = params.get(3);
        // A value starting with '@' is parsed as a nested function and cast to SetFun; a plain
        // value is wrapped, together with its attribute name, in an AttributeValueExpr.
        if(attributeValue.startsWith("@"))
        {
            Parse2RPN parse =new Parse2RPN(attributeValue);
            parse.parse();
            IExpress expr = parse.getExpr();
            attributeExpr.setAttributeValue((SetFun)expr);
        } else {
            AttributeValueExpr setFun = new AttributeValueExpr(attribute, attributeValue);
            attributeExpr.setAttributeValue(setFun);
        }
        return attributeExpr;
    }

    private GetAttributeFun parseGetAttributeFun(String parseStr){
        GetAttributeFun getAttributeExpr = new GetAttributeFun();
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        int lastParamIndex = parseStr.lastIndexOf(',');
        String dimNumber = parseStr.substring(firstIndex+1,firstParamIndex);
        getAttributeExpr.setDimNumber(dimNumber);

        String member = parseStr.substring(firstParamIndex+1,lastParamIndex);
        Parse2RPN parse = new Parse2RPN(member);
        parse.parse();
        IExpress expr = parse.getExpr();
        if(!(expr instanceof SingleMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadGetAttributeParam2Error());
        }
        getAttributeExpr.setMemberExpr((SingleMemberExpr)expr);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        getAttributeExpr.setFunKey(funKey);

        String attribute = parseStr.substring(lastParamIndex+1,lastIndex);
        getAttributeExpr.setAttribute(attribute);

        return getAttributeExpr;
    }

    private IsAttributeFun parseIsAttributeFun(String parseStr){
        IsAttributeFun isAttributeExpr = new IsAttributeFun();
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        int lastParamIndex = parseStr.lastIndexOf(',');
        String dimNumber = parseStr.substring(firstIndex+1,firstParamIndex);
        isAttributeExpr.setDimNumber(dimNumber);

        String attribute = parseStr.substring(firstParamIndex+1,lastParamIndex);
        isAttributeExpr.setAttribute(attribute);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        isAttributeExpr.setFunKey(funKey);

        String attributeVal = parseStr.substring(lastParamIndex+1,lastIndex);
        isAttributeExpr.setAttributeValue(attributeVal);

        return isAttributeExpr;
    }

    /**
     * Comma split into dimension, member and level. The member must parse to a SingleMemberExpr,
     * and the level text is trimmed, must not be empty, and goes through Integer.parseInt, which
     * throws NumberFormatException for text such as "x". For "(D,`m`, 2)" the level is 2.
     */
    private AncestorFun parseAncestorFun(String parseStr){
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        int lastParamIndex = parseStr.lastIndexOf(',');

        AncestorFun ancestorFun = new AncestorFun();
        String dimNumber = parseStr.substring(firstIndex+1,firstParamIndex);
        ancestorFun.setDimNumber(dimNumber);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        ancestorFun.setFunKey(funKey);

        String member = parseStr.substring(firstParamIndex+1,lastParamIndex);
        Parse2RPN parse = new Parse2RPN(member);
        parse.parse();
        IExpress expr = parse.getExpr();
        if(!(expr instanceof SingleMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadAncestorParam2Error());
        }
        ancestorFun.setMemberExpr((SingleMemberExpr)expr);

        String level = parseStr.substring(lastParamIndex+1,lastIndex).trim();
        if(org.apache.commons.lang3.StringUtils.isEmpty(level)) {
            throw new KDBizException(ParseExceptionCatcher.loadAncestorParam3Error());
        }
        ancestorFun.setLevel(Integer.parseInt(level));

        return ancestorFun;
    }

    /**
     * Only the first comma splits the text: the dimension lies before it, and everything after it
     * up to the last ')' is the member, which must parse to a SingleMemberExpr.
     */
    private ParentFun parseParentFun(String parseStr){
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        
        ParentFun parentExpr = new ParentFun();
        String dimNumber = parseStr.substring(firstIndex+1, firstParamIndex);
        parentExpr.setDimNumber(dimNumber);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        parentExpr.setFunKey(funKey);

        String member = parseStr.substring(firstParamIndex+1,lastIndex);
        Parse2RPN parse = new Parse2RPN(member);
        parse.parse();
        IExpress expr = parse.getExpr();
        if(!(expr instanceof SingleMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadParentParam2Error());
        }
        parentExpr.setMemberExpr((SingleMemberExpr)expr);

        return parentExpr;
    }

    /**
     * The dimension lies before the first comma and the set text after it. A set text starting
     * with "SimpleMemberSetFun" is built directly from funKey and the dimension; any other text is
     * parsed separately and must be a SetFun.
     */
    private ChildrenFun parseChildrenFun(String parseStr){
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        ChildrenFun childrenFun = new ChildrenFun();
        String dimNumber = parseStr.substring(firstIndex+1,firstParamIndex);
        childrenFun.setDimNumber(dimNumber);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        childrenFun.setFunKey(funKey);

        String setFunStr = parseStr.substring(firstParamIndex+1,lastIndex);


        if(!setFunStr.startsWith("SimpleMemberSetFun")){
            Parse2RPN parse = new Parse2RPN(setFunStr);
            parse.parse();
            IExpress expr = parse.getExpr();
            if(!(expr instanceof SetFun)) {
                throw new KDBizException(ParseExceptionCatcher.loadChildrenParam2Error());
            }
            childrenFun.setSetExpr((SetFun)expr);
        }else{
            SimpleMemberSetFun setFun = new SimpleMemberSetFun(funKey);
            setFun.setDimNumber(dimNumber);
            childrenFun.setSetExpr(setFun);
        }

        return childrenFun;
    }

    private RelativeFun parseRelativeFun(String parseStr){

        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');

        RelativeFun relativeFun = new RelativeFun();
        String dimNumber = parseStr.substring(firstIndex+1,firstParamIndex);
        relativeFun.setDimNumber(dimNumber);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        relativeFun.setFunKey(funKey);

        String setFunStr = parseStr.substring(firstParamIndex+1,lastIndex);

        if(!setFunStr.startsWith("SimpleMemberSetFun")){
            Parse2RPN parse = new Parse2RPN(setFunStr);
            parse.parse();
            IExpress expr = parse.getExpr();
            if(!(expr instanceof SetFun)) {
                throw new KDBizException(ParseExceptionCatcher.loadRelativeParam2Error());
            }
            relativeFun.setSetExpr((SetFun)expr);
        }else{
            SimpleMemberSetFun setFun = new SimpleMemberSetFun(funKey);
            setFun.setDimNumber(dimNumber);
            relativeFun.setSetExpr(setFun);
        }

        return relativeFun;
    }

    private SiblingFun parseSiblingFun(String parseStr){
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');

        SiblingFun siblingExpr = new SiblingFun();
        String dimNumber = parseStr.substring(firstIndex+1,firstParamIndex);
        siblingExpr.setDimNumber(dimNumber);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        siblingExpr.setFunKey(funKey);

        String member = parseStr.substring(firstParamIndex+1,lastIndex);

        Parse2RPN parse = new Parse2RPN(member);
        parse.parse();
        IExpress expr = parse.getExpr();

        if(!(expr instanceof SingleMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadSiblingParam2Error());
        }else{
            siblingExpr.setMemberExpr((SingleMemberExpr)expr);
        }

        return siblingExpr;
    }

    private ListFun parseListFun(String parseStr){
        int firstIndex=parseStr.indexOf('(');
        int lastIndex=parseStr.lastIndexOf(')');
        int firstParamIndex = parseStr.indexOf(',');
        ListFun listFun = new ListFun();
        String dimNumber = parseStr.substring(firstIndex+1,firstParamIndex);
        listFun.setDimNumber(dimNumber);

        String funKey = parseStr.substring(parseStr.indexOf('[')+1,parseStr.indexOf(']'));
        listFun.setFunKey(funKey);

        String setFunStr = parseStr.substring(firstParamIndex+1,lastIndex);
        if(!setFunStr.startsWith("RangeMemberSetFun")){
            Parse2RPN parse = new Parse2RPN(setFunStr);
            parse.parse();
            IExpress expr = parse.getExpr();
            if(!(expr instanceof SetFun)) {
                throw new KDBizException(ParseExceptionCatcher.loadListParam2Error());
            }
            listFun.setSetFun((SetFun)expr);
        }else {
            RangeMemberSetFun setFun = new RangeMemberSetFun(funKey);
            setFun.setDimNumber(dimNumber);
            listFun.setSetFun(setFun);
        }
        return listFun;
    }

    /**
     * Takes two or three arguments through parseParams: a member, an expression returning a
     * MemberSet, and an optional numeric third argument that is stored only when present.
     */
    private IRRFun parseIRRFun(String parseStr){

        List<IExpress> params = parseParams(parseStr, Sets.newHashSet(2, 3));

        IRRFun irrFun = new IRRFun();

        IExpress arg0 = params.get(0);
        if(!(arg0 instanceof MdxMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadIRR1Error());
        }
        irrFun.setArg0((MdxMemberExpr) arg0);

        IExpress arg1 = params.get(1);
        if(arg1.getReturnType()!=FunReturnType.MemberSet){
            throw new KDBizException(ParseExceptionCatcher.loadIRR2Error());
        }
        irrFun.setArg1(arg1);

        if(params.size()==3){
            IExpress arg2 = params.get(2);
            if(arg2.getReturnType()!=FunReturnType.Numeric){
                throw new KDBizException(ParseExceptionCatcher.loadIRR3Error());
            }
            irrFun.setArg2(arg2);
        }

        return irrFun;

    }

    /**
     * Takes exactly three arguments through parseParams: a member, a MemberSet expression and a
     * numeric expression, checked in that order.
     */
    private NPVFun parseNPVFun(String parseStr){

        List<IExpress> params = parseParams(parseStr, Sets.newHashSet(3));

        NPVFun npvFun = new NPVFun();

        if(!(params.get(0) instanceof MdxMemberExpr)){
            throw new KDBizException(ParseExceptionCatcher.loadNPV1Error());
        }
        npvFun.setArg0((MdxMemberExpr) params.get(0));

        IExpress param1 = params.get(1);

        if(param1.getReturnType()!=FunReturnType.MemberSet){
            throw new KDBizException(ParseExceptionCatcher.loadNPV2Error());
        }

        npvFun.setArg1(param1);

        IExpress param2 = params.get(2);

        if(param2.getReturnType()!=FunReturnType.Numeric){
            throw new KDBizException(ParseExceptionCatcher.loadNPV3Error());
        }

        npvFun.setArg2(param2);

        return npvFun;
    }

    /**
     * @Description 参数解析
     * @param parseStr 原解析公式
     * @param paramLength 需要校验的方法参数长度
     */
    private List<IExpress> parseParams(String parseStr, Set<Integer> paramLength) {
        // firstIndex points just past the first '(' and lastIndex is the last ')', which must be
        // the final character. Otherwise the error names the text between the leading character
        // and '(', such as "NPV" for "@NPV(a,b,c)x".
        final int firstIndex = parseStr.indexOf('(') + 1;
        final int lastIndex = parseStr.lastIndexOf(')');
        if (lastIndex != parseStr.length() - 1) {
            throw new ParseException(ResManager.loadResFormat("(%1)函数参数错误。","","",
                    parseStr.substring(1, firstIndex - 1)));
        }

        // The whole argument text is parsed as one expression in a separate instance; commas
        // inside nested calls stay within their operand strings, so only top-level commas separate
        // arguments.
        String paramStr = org.apache.commons.lang3.StringUtils.substring(parseStr, firstIndex ,lastIndex);
        Parse2RPN parse2RPN = new Parse2RPN(paramStr);
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        List<IExpress> params = new ArrayList<>();
        // For "@NPV(m,s,r)" the text "m,s,r" comes back as CommaOper nodes that dfs flattens into
        // [m, s, r], size 3, which the allowed set {3} accepts.
        dfs(expr,params);

        if (!paramLength.contains(params.size())) {
            throw new ParseException(ResManager.loadResFormat("(%1)函数参数错误。","","",
                    parseStr.substring(1, firstIndex - 1)));
        }
        return params;
    }

    /**
     * 方法入参支持表达式递归，所以递归展开逗号表达式得到最终的多个入参
     */
    private void dfs(IExpress expr, List<IExpress> params) {
        // Left is visited before right, so arguments keep their source order however the commas
        // are nested; any other node, including a lone argument with no comma, counts as one
        // parameter.
        if (expr instanceof BinaryExpr && ((BinaryExpr) expr).getOperType() instanceof CommaOper) {
            dfs(((BinaryExpr) expr).getLeft(), params);
            dfs(((BinaryExpr) expr).getRight(), params);
        } else {
            params.add(expr);
        }
    }

    /*
     *
     *判断是否为RoundFun
     * */
    private boolean isRoundFunction(String str) {
        // Only the prefix is tested; readOperand checks this before isFunction, and both routes
        // end in readOtherFunExpr.
        return str!=null&&str.startsWith("@Round(");
    }

    private boolean isDateFunction(String str) { return str!=null&&str.startsWith("@Date"); }
    
    private boolean isYearValueFun(String str) { return str!=null&&str.startsWith("@YearValue"); }

    private boolean isSumRangeFun(String str){
        return str!=null&&str.startsWith("@SumRange(");
    }

    private boolean isMaxFun(String str){
        return str!=null&&str.startsWith("@Max(");
    }

    private boolean isMaxRangeFun(String str){
        return str!=null&&str.startsWith("@MaxRange(");
    }

    private boolean isMinFun(String str){
        return str!=null&&str.startsWith("@Min(");
    }

    private boolean isMinRangeFun(String str){
        return str!=null&&str.startsWith("@MinRange(");
    }

    private boolean isIRRFun(String str){
        return str!=null&&str.startsWith("@IRR(");
    }

    private boolean isNPVFun(String str){
        return str!=null&&str.startsWith("@NPV(");
    }

    private boolean isAbsFun(String str){
        return str!=null&&str.startsWith("@ABS(");
    }

    private boolean isMonthFun(String str){
        return str!=null&&str.startsWith("@Month(");
    }

    private boolean isYearFun(String str){
        return str!=null&&str.startsWith("@Year(");
    }

    private boolean isDateDifFun(String str){
        return str!=null&&str.startsWith("@DateDif(");
    }

    private boolean isAVGRangeFun(String str){
        return str!=null&&str.startsWith("@AVGRange(");
    }

    private boolean isAVGRangeSFun(String str){
        return str!=null&&str.startsWith("@AVGRangeS(");
    }

    /**
     * This prefix and the other prefixes below that lack a '(' match any longer name that starts
     * the same way, so the order of tests in readOperand settles which parser runs.
     */
    private boolean isSiblingFun(String str){
        return str!=null&&str.startsWith("@Sibling");
    }

    private boolean isListFun(String str){
        return str!=null&&str.startsWith("@List");
    }

    private boolean isChildrenFun(String str){
        return str!=null&&str.startsWith("@Children");
    }

    private boolean isIsAttributeFun(String str){
        return str!=null&&str.startsWith("@IsAttribute");
    }

    private boolean isRelativeFun(String str){
        return str!=null&&str.startsWith("@Relative");
    }

    private boolean isAncestorFun(String str){
        return str!=null&&str.startsWith("@Ancestor");
    }

    private boolean isParentFun(String str){
        return str!=null&&str.startsWith("@Parent");
    }

    private boolean isAttributeFun(String str){
        return str!=null&&str.startsWith("@Attribute");
    }

    private boolean isGetAttributeFun(String str){
        return str!=null&&str.startsWith("@GetAttribute");
    }

    private boolean isCurrMBR(String str){
        return str!=null&&str.startsWith("@CurrMBR");
    }

    private boolean isIRR(String str){
        return str!=null&&str.startsWith("@IRR(");
    }

    private boolean isNPV(String str){
        return str!=null&&str.startsWith("@NPV(");
    }

    /**
     * Delegates to FunctionProxy.check, the same proxy whose parse builds the expression in
     * readOtherFunExpr.
     */
    private boolean isFunction(String str) {
        return FunctionProxy.check(str);
    }
    
    /**
     * WordProxy decides which bare words are accepted; readOperand tests it only after the
     * function, quoted and backtick forms.
     */
    private boolean isWord(String str){
    	return WordProxy.check(str);
    }
}
