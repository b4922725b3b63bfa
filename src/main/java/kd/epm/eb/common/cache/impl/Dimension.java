/*
 * Holds one dimension's metadata and member tree. Base members are indexed by number in tree
 * preorder. Every member, base or analysis, is indexed by id. Lookups with a view id go through
 * the View, which falls back to the base members.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 维度及其成员树 */
public class Dimension extends BaseCache {
    String shortNumber;
    String fieldMapped;
    String memberModel;
    boolean keepTree;
    boolean order;
    boolean treeModel = true;
    /**
     * Base members only, keyed by number in preorder; analysis members are left out so they cannot
     * shadow base numbers.
     */
    final Map<String, Member> members = new LinkedHashMap<>();
    /**
     * Both base and analysis members, so lookup by id finds either kind.
     */
    final Map<Long, Member> memberIds = new HashMap<>();
    final Map<Long, View> views = new HashMap<>();
    /**
     * Every analysis member of the dimension, including ones whose view was not loaded.
     */
    final List<Member> viewMembers = new ArrayList<>();

    public String getShortNumber() {
        return shortNumber;
    }

    /** 自定义维度在事实表中的映射字段（不带前缀 f） */
    public String getFieldMapped() {
        return fieldMapped;
    }

    /** “无”成员编码：简码 + None */
    public String getNoneNumber() {
        // A short number of IC gives ICNone; a null short number would give the literal text
        // nullNone.
        return shortNumber + "None";
    }

    public boolean isKeepTree() {
        return keepTree;
    }

    public boolean isOrder() {
        return order;
    }

    public boolean isTreeModel() {
        return treeModel;
    }

    public void setTreeModel(boolean treeModel) {
        this.treeModel = treeModel;
    }

    public Collection<Member> getViewMember() {
        return viewMembers;
    }

    public View getView(Long viewId) {
        return viewId == null ? null : views.get(viewId);
    }

    public Member getMember(String number) {
        return number == null ? null : members.get(number);
    }

    public Member getMember(Long id) {
        return id == null ? null : memberIds.get(id);
    }

    /** 视图下的成员，视图不存在时取基础成员 */
    public Member getMember(Long viewId, String number) {
        View view = getView(viewId);
        // A null or unknown viewId finds no view, so the base member is returned instead.
        return view != null ? view.getMember(number) : getMember(number);
    }

    public List<Member> getMember(Long viewId, Set<Long> ids) {
        // viewId is not used; ids resolve through memberIds, which holds base and analysis members
        // alike.
        return getMemberByIds(ids);
    }

    /**
     * Unknown numbers are skipped silently, and the result follows the iteration order of the
     * given set.
     */
    public Collection<Member> getMember(Set<String> numbers) {
        List<Member> list = new ArrayList<>(numbers.size());
        for (String n : numbers) {
            Member m = getMember(n);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    public List<Member> getMemberByIds(Set<Long> ids) {
        List<Member> list = new ArrayList<>(ids.size());
        for (Long id : ids) {
            Member m = getMember(id);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Resolves each number through the view, falling back to the base member; numbers that match
     * nothing add no id.
     */
    public Collection<Long> getMemberId(Long viewId, Set<String> numbers) {
        List<Long> list = new ArrayList<>(numbers.size());
        for (String n : numbers) {
            Member m = getMember(viewId, n);
            if (m != null) {
                list.add(m.getId());
            }
        }
        return list;
    }

    /** 成员按树的先序排列 */
    public Collection<Member> getMembers() {
        // A live view of the map values, not a copy.
        return members.values();
    }
}
