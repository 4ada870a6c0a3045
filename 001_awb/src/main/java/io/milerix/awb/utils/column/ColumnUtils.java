/*
 * Creates pipeline ports and columns with new ids. For a column, it attaches the entity mapping
 * that matches its reference type and the kind of node it belongs to. All overloads of `getColumn`
 * delegate to the seven-argument form, which sets names, flags audit columns, and picks mapping
 * arguments by switching on the reference type.
 */
package io.milerix.awb.utils.column;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.AggregateNode;
import io.milerix.awb.pipeline.dto.Column;
import io.milerix.awb.pipeline.dto.Derivation;
import io.milerix.awb.pipeline.dto.DistinctNode;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.Port;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.dto.UnionNode;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class ColumnUtils {

    /**
     * The port id comes from `AwbUtil.getTinyUUID` and is not derived from `portName`. The linked
     * node id stays unset when `linkedNode` is null.
     */
    public static Port getPort( String portName, PipelineNode linkedNode ) {
        Port input_port = new Port();
        input_port.setId(getTinyUUID(portName));
        input_port.setName(portName);
        if (linkedNode != null){
            input_port.setLinkedNodeId(linkedNode.getId());
        }
        return input_port;
    }

    public static String getTinyUUID(String name) {
        return AwbUtil.getTinyUUID();
    }

    /**
     * Returns a fresh random UUID on each call, so the same name and type give different ids every
     * time.
     */
    public static String getColumnId(String name, Entity.Mapping.REFERENCE_TYPE type, boolean isTemp){
        return UUID.randomUUID().toString();
    }

    public static String getColumnId(String name, Derivation.DERIVATION_OUTPUT_TYPE type){
        return UUID.randomUUID().toString();
    }

    public static String getUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static Column getColumn(String name, String originalName,
                                   boolean shouldExclude,
                                   PipelineNode from, PipelineNode node, Entity.Mapping.REFERENCE_TYPE refType,
                                   boolean isTemp) {
        Column c = new Column();
        c.setId(getColumnId(name, refType, isTemp));
        c.setInputName(originalName);
        c.setGivenName(name);

        List<Column.COLUMN_TYPE> columnAttributes = Lists.newArrayList();
        // Audit columns, those whose names start with `ziw_`, get the `IS_AUDIT` type and keep
        // their default exclude flag, ignoring `shouldExclude`.
        if(ColumnUtils.isAuditColumn(name)){
            columnAttributes.add(Column.COLUMN_TYPE.IS_AUDIT);
        }
        c.getProperties().setColumnType(columnAttributes);
        if(!ColumnUtils.isAuditColumn(name)) {
            c.getProperties().setExclude(shouldExclude);
        }

        // For `PORT`, `from` must be non-null, since both its id and its output entity are read.
        if (refType == Entity.Mapping.REFERENCE_TYPE.PORT) {
            c.setFromNodeId(from.getId());
        }
        switch (refType) {
            case PORT:
                // A source node takes the first input port in the map's iteration order rather
                // than looking one up by the parent node.
                if (node instanceof SourceNode) {
                    String portId = ((Port) node.getInputPorts().entrySet()
                            .stream()
                            .map(Map.Entry::getValue)
                            .collect(Collectors.toList()).get(0)).getId();
                    c.setupMapping(refType, from.getOutputEntityIdFromName(originalName), portId);
                } else {
                    c.setupMapping(refType, from.getOutputEntityIdFromName(originalName), node.getPortIDFromParentNodeID(from.getId()));
                }
                break;
            case DERIVATION:
                c.setupMapping(refType, null, null);
                break;
            case PROPERTY:
                // Only distinct, aggregate and union nodes get a mapping for `PROPERTY`. Any other
                // node type leaves the mapping as `Column` initialised it.
                if (node instanceof DistinctNode) {
                    c.setupMapping(refType, DistinctNode.getDerivationIdFromName((DistinctNode) node, name), null);
                }
                else if (node instanceof AggregateNode) {
                    c.setupMapping(refType, null, null);
                }
                else if (node instanceof UnionNode) {
                    c.setupMapping(refType, UnionNode.getDerivationIdFromName((UnionNode) node, name), null);
                }
                break;
            case INPUT:
                c.setupMapping(refType, node.getInputEntityIdFromName(name), null);
                break;
            case NODE_OUTPUT:
                c.setupMapping(refType, null, null);
                break;
        }
        return c;
    }

    public static Column getColumn(String name, String originalName,  PipelineNode from,
                                   PipelineNode node, Entity.Mapping.REFERENCE_TYPE refType) {
        return getColumn(name, originalName, false, from, node, refType, false);
    }

    public static Column getColumn(String name, PipelineNode from, PipelineNode node, Entity.Mapping.REFERENCE_TYPE refType) {
        return getColumn(name, name, false, from, node, refType, false);
    }

    /**
     * Passes a null `from`, so it fits reference types that do not read the upstream node. The
     * linked entity id is then set directly on the mapping.
     */
    public static Column getColumn(String name, PipelineNode node, Entity.Mapping.REFERENCE_TYPE refType, String referenceEntityId, boolean isTemp) {
        Column column = getColumn(name, name, false, null, node, refType, isTemp);
        column.getMapping().setLinkedEntityId(referenceEntityId);
        return column;
    }

    public static Column getColumn(String name, boolean shouldExclude, PipelineNode from,  PipelineNode node, Entity.Mapping.REFERENCE_TYPE refType) {
        return getColumn(name, name, shouldExclude, from, node, refType, false);
    }

    public static boolean isAuditColumn(String columnName) {
        // Lower-cases before the prefix test, so `ZIW_ts` and `ziw_ts` both count as audit
        // columns. A null name throws.
        return columnName.toLowerCase().startsWith("ziw_");
    }
}
