package io.milerix.awb.pipeline.errors;

public enum Code {

    /**
     * @see{UNKNOWN_ERROR} is a default value, used when no more specific code is given
     */
    UNKNOWN_ERROR(0),

    /**
     * @see{INCOMPLETE_INPUT} code should be used, when there are missing data in JSON configuration
     */
    INCOMPLETE_INPUT(1),

    /**
     * @see{SYNTAX_ERROR} code should be used, when there are incorrect values in JSON configuration
     */
    SYNTAX_ERROR(2),

    /**
     * @see{SEMANTIC_ERROR} code should be used, dependent on correctness of adjacent entities values
     */
    SEMANTIC_ERROR(3);

    /**
     * The numeric code is fixed per constant and independent of ordinal, so reordering constants
     * does not change getCode results.
     */
    private int code;

    Code(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
