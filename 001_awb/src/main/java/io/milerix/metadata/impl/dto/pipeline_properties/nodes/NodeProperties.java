/*
 * Holds a node's checksum and materialized flag, both boxed so that either can read back as null.
 */
package io.milerix.metadata.impl.dto.pipeline_properties.nodes;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.metadata.AwbMetastoreConstants;

/**
 * The checksum of a node's definition and whether its output is materialized.
 */
public class NodeProperties {

    /**
     * The JSON key comes from AwbMetastoreConstants, not from the field name.
     */
    @JsonProperty(AwbMetastoreConstants.MONGO_NODE_CHECKSUM)
    private Long checkSum;
    private Boolean materialized;

    public Long getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(Long checkSum) {
        this.checkSum = checkSum;
    }

    public Boolean getMaterialized() {
        return materialized;
    }

    /**
     * Takes a primitive, so once set the flag is never null.
     */
    public void setMaterialized(boolean materialized) {
        this.materialized = materialized;
    }
}
