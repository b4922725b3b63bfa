/*
 * Appends MDX fragments to a builder. Each member is written as [short number].[number], and
 * members flagged as ignored are skipped. Sets are joined with " * ", while tuples take the first
 * kept member of each dimension.
 */
package kd.epm.eb.olap.impl.query.kd.mdx;

import java.util.List;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/** MDX 片段：成员集合 {[简码].[编码],…} 的交叉、度量、切片元组；忽略的成员不写 */
public class MdxUtils {

    public static void appendSet(StringBuilder mdx, List<Dimension> dimensions) {
        for (int i = 0; i < dimensions.size(); i++) {
            // Dimensions after the first are prefixed by " * ", so two dimensions give
            // "{[A].[x],[A].[y]} * {[B].[z]}". A dimension whose members are all ignored still
            // emits "{}".
            mdx.append(i == 0 ? "{" : " * {");
            boolean first = true;
            for (Member member : dimensions.get(i).getMembers()) {
                if (!member.isIgnore()) {
                    // first flips only after a member is written, so skipped members never leave a
                    // stray comma.
                    mdx.append(first ? "" : ",");
                    appendMember(mdx, dimensions.get(i), member);
                    first = false;
                }
            }
            mdx.append('}');
        }
    }

    public static void appendMeasures(StringBuilder mdx) {
        mdx.append("{[Measures].[va]}");
    }

    /** 每个维度取第一个不忽略的成员 */
    public static void appendTuple(StringBuilder mdx, List<Dimension> dimensions) {
        StringBuilder tuple = new StringBuilder();
        for (Dimension dimension : dimensions) {
            for (Member member : dimension.getMembers()) {
                if (!member.isIgnore()) {
                    appendMember(tuple.append(tuple.length() == 0 ? "" : ","), dimension, member);
                    // Only the first kept member of each dimension enters the tuple; the rest are
                    // ignored.
                    break;
                }
            }
        }
        // When every dimension contributes nothing, no parentheses are written.
        if (tuple.length() > 0) {
            mdx.append('(').append(tuple).append(')');
        }
    }

    private static void appendMember(StringBuilder mdx, Dimension dimension, Member member) {
        mdx.append('[').append(dimension.getShortNumber()).append("].[").append(member.getNumber()).append(']');
    }
}
