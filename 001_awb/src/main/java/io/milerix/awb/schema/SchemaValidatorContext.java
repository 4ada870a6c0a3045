/*
 * Carries validateSchema's results: whether any new columns were found, the new columns with their
 * types, and the column names in write order. Fields start as false and empty lists, so getters
 * return empty lists until a setter replaces them; setters keep the given list itself.
 */
package io.milerix.awb.schema;

import com.google.common.collect.Lists;

import io.milerix.awb.utils.column.TableColumn;

import java.util.List;
import java.util.stream.Collectors;

public class SchemaValidatorContext {
    private boolean isAdditive = false;
    private List<TableColumn> deltaEntities = Lists.newArrayList();
    private List<String> orderedEntities = Lists.newArrayList();

    public boolean isAdditive() {
        return isAdditive;
    }

    public void setAdditive(boolean additive) {
        isAdditive = additive;
    }

    public List<TableColumn> getDeltaEntities() {
        return deltaEntities;
    }

    public void setDeltaEntities(List<TableColumn> deltaEntities) {
        this.deltaEntities = deltaEntities;
    }

    public List<String> getOrderedEntities() {
        return orderedEntities;
    }

    public void setOrderedEntities(List<String> orderedEntities) {
        this.orderedEntities = orderedEntities;
    }

    @Override
    public String toString() {
        // Shows only the names of deltaEntities, not their types.
        return "SchemaValidatorContext{" +
                "isAdditive ='" + isAdditive() + '\'' +
                ", deltaEntities ='" + String.join(", ", deltaEntities.stream().map(i -> i.getName()).collect(Collectors.toList())) + '\'' +
                ", ordered Entities ='" + String.join(", ", orderedEntities);
    }
}
