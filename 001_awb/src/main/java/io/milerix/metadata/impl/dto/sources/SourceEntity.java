package io.milerix.metadata.impl.dto.sources;

/**
 * A document of the "sources" collection: where ingested tables come from.
 */
public class SourceEntity {

    /**
     * No JsonProperty: both fields are bound to keys spelled exactly as the field names.
     */
    private String sourceSchemaName;
    private String sourceSubType;

    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    public String getSourceSubType() {
        return sourceSubType;
    }
}
