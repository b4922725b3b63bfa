/*
 * Answers read and write permission checks by dimension and member number.
 */
package kd.epm.eb.common.permission;

/** 用户的成员权限 */
public interface IMemberPermCache {
    boolean hasWritePerm(String dimNumber, String memberNumber);

    boolean hasReadPerm(String dimNumber, String memberNumber);
}
