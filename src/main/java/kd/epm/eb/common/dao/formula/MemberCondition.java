/*
 * Subclass that only forwards number and range to the f7 MemberCondition, giving that type a name
 * in this package.
 */
package kd.epm.eb.common.dao.formula;

/** 成员范围条件（公式中 Base64 序列化传递），同 f7.MemberCondition */
public class MemberCondition extends kd.epm.eb.common.f7.MemberCondition {

    private static final long serialVersionUID = 1L;

    public MemberCondition(String number, int range) {
        super(number, range);
    }
}
