/*
 * Holds the mutable state that one visitor pass over a parse tree shares: the lookup maps passed
 * in, counters for node, port and anonymous column ids, the pipeline's node map and edge list,
 * alias maps, and flags for WITH queries, self joins, EXISTS and duplicate filters. Converters
 * read and change this state through the getters and setters as they visit nodes, and the finished
 * pipeline is read back with getPipeline. Collections are returned as they are, so changes callers
 * make to them land in this context.
 */
package io.milerix.awb.sqlimport.converter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sqlimport.structure.TableIdentifier;
import io.milerix.awb.sqlimport.util.SqlUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.sql.SqlNode;

/*
 * This class maintains the context at each node visit.
 */
public class VisitorContext {
    /**
     * The caller's maps are stored by reference, not copied, so edits made elsewhere are visible
     * here.
     */
    private Map<TableIdentifier, String> tableToIdMap ;
    private Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap;
    /**
     * All three counters start at 0 and move only on explicit calls. Reading and incrementing are
     * separate steps, so each converter decides whether an id is taken before or after the
     * increment.
     */
    private int nodeUniqueId;
    private int portUniqueId;
    private int anonymousColumnId;
    private Pipeline pipeline;
    /**
     * A LinkedHashMap, so nodes come back in the order they were added.
     */
    private Map<String, PipelineNode> nodes;
    /**
     * Keyed by PipelineNode, so lookups depend on that class's equals and hashCode.
     */
    private Map<PipelineNode,String> nodeToAliasMap;
    private Map<String,String> unsupportedExpMap;
    private Map<String, String> anonymousColumnMap;
    private TableIdentifier targetTable;
    private List<Pipeline.PipelineEdge> edges;
    private Set<String> nodeNames;
    /**
     * Depth counter for nested queries; incrementQueryLevel raises it and setQueryLevel resets it
     * to 0.
     */
    private int queryLevel;
    private SqlUtils sqlUtils;
    /**
     * mode, pipelineId and targetTable stay null until a setter runs; CalciteConverter.parseQuery
     * sets pipelineId from the job context.
     */
    private String mode;
    private String pipelineId;
    private Map<String,SqlNode> tableToAliasMap;
    private Map<String, PipelineNode> dagToAliasMap;
    private boolean withQueryFlag;
    private boolean duplicateFilterNode;
    private SourceTableMapping sourceTableMapping;
    private boolean rightSelfJoin;
    private boolean existsFlag;


    public VisitorContext(Map<TableIdentifier, String> tableToIdMap, Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap) {
        this.tableToIdMap = tableToIdMap;
        this.tableToColumnsMap = tableToColumnsMap;
        nodeUniqueId = 0;
        portUniqueId = 0;
        anonymousColumnId = 0;
        queryLevel = 0;
        nodes = Maps.newLinkedHashMap();
        edges = Lists.newArrayList();
        nodeNames = Sets.newHashSet();
        nodeToAliasMap = Maps.newHashMap();
        unsupportedExpMap = Maps.newHashMap();
        anonymousColumnMap = Maps.newHashMap();
        // The node map and edge list are handed to the pipeline right after they are created,
        // before any node is added.
        pipeline = new Pipeline();
        pipeline.setNodes(nodes);
        pipeline.setPipelineGraph(edges);
        sqlUtils = new SqlUtils();
        tableToAliasMap = Maps.newHashMap();
        dagToAliasMap = Maps.newHashMap();
        withQueryFlag = false;
        duplicateFilterNode = false;
        sourceTableMapping = new SourceTableMapping();
        rightSelfJoin = false;
        existsFlag = false;
    }

    public SqlUtils getSqlUtils() {
        return sqlUtils;
    }

    /**
     * Takes no argument and always resets the level to 0.
     */
    public void setQueryLevel() {
        this.queryLevel = 0;
    }

    public int getNodeUniqueId() {
        return nodeUniqueId;
    }

    public void incrementNodeUniqueId() {
        this.nodeUniqueId++;
    }

    public int getPortUniqueId() {
        return portUniqueId;
    }

    public void incrementPortUniqueId() {
        this.portUniqueId++;
    }

    /**
     * Lets a caller rewind or jump the port counter, so port ids stay unique only if callers never
     * set it back to a value already handed out.
     */
    public void setPortUniqueId(int portUniqueId) {
        this.portUniqueId = portUniqueId;
    }

    public int getAnonymousColumnId() {
        return anonymousColumnId;
    }

    public void incrementAnonymousColumnId() {
        this.anonymousColumnId++;
    }

    public List<Pipeline.PipelineEdge> getEdges() {
        return edges;
    }

    public Set<String> getNodeNames() {
        return nodeNames;
    }

    public TableIdentifier getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(TableIdentifier targetTable) {
        this.targetTable = targetTable;
    }

    public void setRightSelfJoin(boolean rightSelfJoin) {
        this.rightSelfJoin = rightSelfJoin;
    }

    public Map<String, String> getAnonymousColumnMap() {
        return anonymousColumnMap;
    }

    public Map<String, PipelineNode> getNodes() {
        return nodes;
    }

    public Map<PipelineNode, String> getNodeToAliasMap() {
        return nodeToAliasMap;
    }

    public Map<String, String> getUnsupportedExpMap() {
        return unsupportedExpMap;
    }

    public int getQueryLevel() {
        return queryLevel;
    }

    public void incrementQueryLevel() {
        this.queryLevel++;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    /**
     * Replaces only the pipeline field; the nodes and edges fields keep the collections created in
     * the constructor.
     */
    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public Map<TableIdentifier, String> getTableToIdMap() {
        return tableToIdMap;
    }

    public Map<TableIdentifier, LinkedHashSet<String>> getTableToColumnsMap() {
        return tableToColumnsMap;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public void setTableToAliasMap(Map<String, SqlNode> tableToAliasMap) {
        this.tableToAliasMap = tableToAliasMap;
    }

    public Map<String, SqlNode> getTableToAliasMap() {
        return tableToAliasMap;
    }

    public void setDagToAliasMap(Map<String, PipelineNode> dagToAliasMap) {
        this.dagToAliasMap = dagToAliasMap;
    }

    public Map<String, PipelineNode> getDagToAliasMap() {
        return dagToAliasMap;
    }

    public void setWithQueryFlag(boolean withQueryFlag) {
        this.withQueryFlag = withQueryFlag;
    }

    public boolean isWithQueryFlag() {
        return withQueryFlag;
    }

    public boolean isRightSelfJoin() {
        return rightSelfJoin;
    }

    public void setDuplicateFilterNode(boolean duplicateFilterNode) {
        this.duplicateFilterNode = duplicateFilterNode;
    }

    public boolean isDuplicateFilterNode() {
        return duplicateFilterNode;
    }

    public SourceTableMapping getSourceTableMapping() {
        return sourceTableMapping;
    }

    public void setExistsFlag(boolean existsFlag) {
        this.existsFlag = existsFlag;
    }

    public boolean isExistsFlag() {
        return existsFlag;
    }
}
