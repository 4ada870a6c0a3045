package io.milerix.metadata.impl.dto.job.export;

/**
 * A target table of a pipeline_metadata job with its export configuration.
 */
public class ExportEntity {

    private ExportDetails details;
    /**
     * Kept as a plain Object, so its structure is not checked here.
     */
    private Object exportConfiguration;

    public ExportDetails getDetails() {
        return details;
    }

    public Object getExportConfiguration() {
        return exportConfiguration;
    }
}
