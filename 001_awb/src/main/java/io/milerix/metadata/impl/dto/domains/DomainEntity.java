package io.milerix.metadata.impl.dto.domains;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A document of the "domains" collection.
 */
public class DomainEntity {

    @JsonProperty("_id")
    private String id;
    /**
     * This class has only a getter, so nothing here fills the list and it stays null until
     * something does.
     */
    private List<Entity> recentlyUsedEntities;

    public List<Entity> getRecentlyUsedEntities() {
        return recentlyUsedEntities;
    }

    /**
     * An entity recently used in the domain.
     */
    public static class Entity {

        private String entityId;

        public String getEntityId() {
            return entityId;
        }
    }
}
