package io.milerix.platform.common.core;

/**
 * Kind of platform entity a job or event belongs to; the lower-case names are the values stored in
 * job records and job confs.
 */
public enum EntityType {
    /**
     * Renaming a constant changes the stored value, so existing records no longer match.
     */
    pipeline,
    source
}
