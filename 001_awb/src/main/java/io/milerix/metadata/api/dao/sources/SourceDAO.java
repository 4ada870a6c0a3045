package io.milerix.metadata.api.dao.sources;

/**
 * Source documents.
 */
public interface SourceDAO<T> {

    /**
     * The source with this id, or null.
     */
    T getOne(String sourceId);
}
