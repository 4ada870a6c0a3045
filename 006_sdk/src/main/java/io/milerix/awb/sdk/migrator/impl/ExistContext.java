package io.milerix.awb.sdk.migrator.impl;

/**
 * Context for an EXISTS or NOT EXISTS node: the correlated condition and the type.
 */
public class ExistContext extends NodeContext {

    /**
     * Both fields are stored as given; nothing here checks the condition text or the type.
     */
    String expression;
    String type;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
