package io.milerix.awb.driver.state;

/**
 * Job states that the executor can have.
 */
public enum JobState {

    /**
     * Rejected by PipelineStateManager with an INVALID_JOB_STATE error.
     */
    INVALID,

    BUILD_SUCCESS,

    BUILD_VALIDATION_FAILURE,

    BUILD_EXECUTION_FAILURE,

    /**
     * The METACRAWL states report metadata crawl outcomes instead of build outcomes.
     */
    METACRAWL_SUCCESS,

    METACRAWL_FAILURE
}
