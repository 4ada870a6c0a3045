/*
 * Collects the distinct source tables and pipeline parameter names found in a statement; both sets
 * are hash sets returned live, so callers add parameters directly through getPipelineParameters.
 */
package io.milerix.awb.sqlimport.converter;

import com.google.common.collect.Sets;

import io.milerix.awb.sqlimport.structure.TableIdentifier;

import java.util.Set;

public class SourceTableMapping {
    private Set<TableIdentifier> tables;
    private Set<String> pipelineParameters;

    public SourceTableMapping(){
        tables = Sets.newHashSet();
        pipelineParameters = Sets.newHashSet();
    }

    public Set<String> getPipelineParameters() {
        return pipelineParameters;
    }

    public void addToTable(TableIdentifier table){
        tables.add(table);
    }

    public Set<TableIdentifier> getTables() {
        return tables;
    }
}
