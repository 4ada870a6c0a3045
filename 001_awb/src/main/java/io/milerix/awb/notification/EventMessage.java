/*
 * Message kinds for notifications about pipeline builds, pipeline deletion and source or pipeline
 * data export, each in a success and a failure form; getValue gives the lowercase code stored as
 * the message type.
 */
package io.milerix.awb.notification;

public enum EventMessage {

    AWB_PIPELINE_BUILD_SUCCESS("pipeline_build_success"),
    AWB_PIPELINE_BUILD_FAILED("pipeline_build_failed"),
    AWB_PIPELINE_DELETE_SUCCESS("pipeline_delete_success"),
    AWB_PIPELINE_DELETE_FAILED("pipeline_delete_failed"),
    SOURCE_EXPORT_DATA_SUCCESS("source_export_data_success"),
    SOURCE_EXPORT_DATA_FAILED("source_export_data_failed"),
    PIPELINE_EXPORT_DATA_SUCCESS("pipeline_export_data_success"),
    PIPELINE_EXPORT_DATA_FAILED("pipeline_export_data_failed"),

    ;

    private String value;

    EventMessage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
