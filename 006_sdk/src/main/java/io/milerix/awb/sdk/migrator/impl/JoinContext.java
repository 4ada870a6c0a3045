/*
 * Holds a join type string, a join condition string and a left-node flag as mutable state.
 */
package io.milerix.awb.sdk.migrator.impl;

public class JoinContext extends NodeContext {

    /**
     * The fields are plural-named but each holds one string; getJoinType and setJoinType read and
     * write joinTypes as is.
     */
    String joinTypes;
    String joinConditions;
    /**
     * False until setLeftNode(true) is called.
     */
    boolean leftNode;

    public String getJoinType() {
        return joinTypes;
    }

    public void setJoinType(String joinTypes) {
        this.joinTypes = joinTypes;
    }

    public String getJoinCondition() {
        return joinConditions;
    }

    public void setJoinCondition(String joinConditions) {
        this.joinConditions = joinConditions;
    }

    public boolean isLeftNode() {
        return leftNode;
    }

    public void setLeftNode(boolean leftNode) {
        this.leftNode = leftNode;
    }

}
