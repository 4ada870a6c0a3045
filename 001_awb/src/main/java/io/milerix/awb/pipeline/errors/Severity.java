package io.milerix.awb.pipeline.errors;

/*@formatter:off*/
public enum Severity {
    /**
     * Order matters: Errors compares constants by ordinal to keep the maximum, so new levels must
     * be placed by increasing severity.
     */
    NONE,/*No errors*/
    LOW,/*Configuration is semantically incorrect (some parameters are suspicious), possibly would be solved with basic elements configuration*/
    HIGH;/*Configuration is semantically incorrect, invalid by design*/
}
/*@formatter:on*/
