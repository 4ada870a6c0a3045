/*
 * Holds a node's filter expression string, plus a select-expression map and a pipeline id.
 */
package io.milerix.awb.sdk.migrator.impl;

import java.util.Map;

public class FilterContext extends NodeContext {

    /**
     * Package-private, so classes in this package can read or assign it directly as well as
     * through the accessors.
     */
    String expression;

    private boolean withFlag;

    private Map<String, String> selectExpression;

    private Map<String, String> anonymousColumnMap;

    private String pipelineId;

    /**
     * @return the expression
     */
    public String getExpression() {
        return expression;
    }

    /**
     * @param expression the expression to set
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Stores the caller's map reference as given, so later changes to that map are seen through
     * this field.
     */
    public void setSelectExpression(Map<String, String> selectExpression) {
        this.selectExpression = selectExpression;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

}
