package io.milerix.metadata.impl.dto.analytics_model.feature;

/**
 * A column of an analytics model; the prediction column is the model's output.
 */
public class FeatureProperties {

    private String columnName;
    /**
     * A primitive, so a column read without the flag counts as a feature and not as the prediction
     * column.
     */
    private boolean predictionColumn;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isPredictionColumn() {
        return predictionColumn;
    }

    public void setPredictionColumn(boolean predictionColumn) {
        this.predictionColumn = predictionColumn;
    }
}
