package io.milerix.awb.pipeline.dto;

/**
 * Pipeline node for decision tree regression; it needs only the labelled analytics properties.
 */
public class AnalyticsDecisionTreeNode extends AnalyticsNodeWithLabel<AnalyticsDecisionTreeNode.Properties> {

    protected static class Properties extends AnalyticsNodeWithLabel.Properties {
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        // The node has no property entities, so this always returns null.
        return null;
    }

    @Override
    public String toString() {
        return "AnalyticsDecisionTreeNode {" + "id='" + id + '\'' + ", name='" + name + '\'' + ", properties='" + properties
            + '\'' + "}";
    }
}
