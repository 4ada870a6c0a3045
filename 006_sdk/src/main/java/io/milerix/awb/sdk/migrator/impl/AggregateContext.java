/*
 * Holds a node's aggregation as two maps keyed by output alias, one of group-by expressions and
 * one of aggregate expressions; the setters keep the given maps as they are and the getters return
 * them, null until set.
 */
package io.milerix.awb.sdk.migrator.impl;

import java.util.Map;

public class AggregateContext extends NodeContext {

    // alias -> group-by expression
    Map<String, String> groupBys;
    // alias -> aggregate expression
    Map<String, String> aggExpression;

    public Map<String, String> getGroupBys() {
        return groupBys;
    }

    public void setGroupBys(Map<String, String> groupBys) {
        this.groupBys = groupBys;
    }

    public Map<String, String> getAggExpression() {
        return aggExpression;
    }

    public void setAggExpression(Map<String, String> aggExpression) {
        this.aggExpression = aggExpression;
    }
}
