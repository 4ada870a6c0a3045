/*
 * Jackson-bound description of one pivot aggregate: its id, the column to aggregate, the function
 * name and a distinct flag, plus helpers that render it as a function-call expression.
 */
package io.milerix.awb.pipeline.dto.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PivotAggregation {

    @JsonProperty("id")
    protected String id;

    @JsonProperty("aggregate_column")
    protected String aggColumn;

    @JsonProperty("aggregate_function")
    protected String aggFunction;

    @JsonProperty("aggregate_is_distinct")
    protected boolean isDistinct;

    public String getId() {
        return id;
    }

    public String getAggColumn() {
        return aggColumn;
    }

    public String getAggFunction() {
        return aggFunction;
    }



    /**
     * Uses the given column id instead of aggColumn. With function "SUM", distinct true and
     * columnId "amt", the result is "SUM( DISTINCT `amt`)"; with distinct false it is
     * "SUM(`amt`)".
     */
    public  String getExpression(String columnId) {
        return String.format("%s(%s`%s`)", aggFunction, isDistinct?" DISTINCT ":"", columnId);
    }

    public  String getExpression() {
        return String.format("%s(%s`%s`)", aggFunction, isDistinct?" DISTINCT ":"", aggColumn);
    }


    /**
     * Leaves out id, and PivotProperties compares these strings to find duplicates, so two
     * aggregations that differ only by id count as duplicates.
     */
    @Override
    public String toString() {
        return "PivotAggregation{" +
                "aggColumn='" + aggColumn + '\'' +
                ", aggFunction='" + aggFunction + '\'' +
                ", isDistinct=" + isDistinct +
                '}';
    }
}
