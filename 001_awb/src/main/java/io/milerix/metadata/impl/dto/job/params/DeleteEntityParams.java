/*
 * Adds a purge flag to the shared job parameters; it is null when absent.
 */
package io.milerix.metadata.impl.dto.job.params;

/**
 * Parameters of delete_entity jobs.
 */
public class DeleteEntityParams extends Params {

    private Boolean purgeMetaData;

    public Boolean getPurgeMetaData() {
        return purgeMetaData;
    }
}
