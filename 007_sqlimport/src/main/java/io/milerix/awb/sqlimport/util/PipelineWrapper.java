/*
 * Computes canvas positions for the nodes of a pipeline and writes them into the pipeline's JSON.
 * A breadth-first walk over the pipeline DAG gives each node a level, and nodes are grouped by
 * level. Each level becomes a column on the grid, and the nodes within it are spread above and
 * below a base row. wrapLocation then sets a "loc" string on every JSON node and enriches
 * source-table nodes from the metastore and from the table-name map. setPipelineNodeLocationMap,
 * or setNodeToLocationMap, must run before wrapLocation for locations to be added.
 */
package io.milerix.awb.sqlimport.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

public class PipelineWrapper {

    /**
     * Grid origin and the spacing between levels and between siblings, in canvas units.
     */
    private static final Integer startX = -500;
    private static final Integer startY = -500;
    private static final Integer dx = 200;
    private static final Integer dy = 200;
    /**
     * Level number to the node ids at that level, built from nodeLevelHashMap after the traversal.
     */
    private HashMap<Integer, ArrayList<String>> levelFrequency = new HashMap<>();
    /**
     * Node id to its BFS level, where start nodes are level 1.
     */
    private HashMap<String, Integer> nodeLevelHashMap = new HashMap<>();
    private Map<String, String> tableIdToName;
    private Pipeline pipeline;
    private Map<String, String> nodeToLocationMap;

    public PipelineWrapper(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * Creates the location map only if none was supplied, so a map passed to setNodeToLocationMap
     * is filled in place.
     */
    public void setPipelineNodeLocationMap() {
        if (nodeToLocationMap == null)
            nodeToLocationMap = new HashMap<>();

        levelOrderTraversal();
        assignLocation();
    }

    public void setTableIdToName(Map<String, String> tableIdToName) {
        this.tableIdToName = tableIdToName;
    }

    /**
     * Each node is enqueued only the first time it is reached, so its level is one more than the
     * shortest hop count from any start node. Nodes that cannot be reached from a start node get
     * no level and no location.
     */
    public void levelOrderTraversal() {
        Dag<PipelineNode> pipelineDag = PipelineUtil.convertToDag(pipeline);
        List<String> sourceList = pipelineDag.getStartNodes().stream().map(PipelineNode::getId).collect(Collectors.toList());
        Queue<String> queue = new LinkedList<>();
        for (String sourceNode : sourceList) {
            queue.add(sourceNode);
            nodeLevelHashMap.put(sourceNode, 1);
        }

        while (!queue.isEmpty()) {
            String currentNode = queue.poll();
            List<String> adjacencyList = pipelineDag.getOutgoingNodes(pipelineDag.getNode(currentNode)).stream().map(PipelineNode::getId).collect(Collectors.toList());
            for (String adjacentNode : adjacencyList) {
                if (!nodeLevelHashMap.containsKey(adjacentNode)) {
                    queue.add(adjacentNode);
                    nodeLevelHashMap.put(adjacentNode, nodeLevelHashMap.get(currentNode) + 1);
                }
            }
        }

        // Groups node ids by level. Order inside a level follows HashMap key iteration, so it is
        // not the traversal order.
        for (String key : nodeLevelHashMap.keySet()) {
            Integer level = nodeLevelHashMap.get(key);
            if (levelFrequency.containsKey(level)) {
                levelFrequency.get(level).add(key);
            } else {
                ArrayList nodeList = new ArrayList<>();
                nodeList.add(key);
                levelFrequency.put(level, nodeList);
            }
        }
    }

    /**
     * X grows by 200 per level, so level 1 is at -500 and level 2 at -300. Within a level, odd
     * positions go up and even positions go down from the base row: times 1 gives y=-300, times 2
     * gives -700, and times 3 gives -100.
     */
    public void assignLocation() {
        for (Integer key : levelFrequency.keySet()) {
            int times = 1;
            Integer locationX = startX + (key - 1) * dx;
            for (String node : levelFrequency.get(key)) {
                Integer locationY = startY;
                if ((times & 1) == 1) {
                    locationY += ((times + 1) >> 1) * dx;
                } else {
                    locationY += (times >> 1) * -1 * dy;
                }
                assignLocation(node, locationX, locationY);
                times++;
            }
        }
    }

    public void assignLocation(String nodeName, Integer x, Integer y) {
        // Stored as "x y" with a space between the values, for example "-500 -300".
        String locValue = String.format("%s %s", x.toString(), y.toString());
        nodeToLocationMap.put(nodeName, locValue);
    }

    /**
     * Returns the input unchanged when no locations were computed. Every entry of the "nodes"
     * object receives "loc" from the map. For SOURCE_TABLE nodes, tableIdToName must already be
     * set. If parsing fails, the stack trace is printed and the original string is returned.
     */
    public String wrapLocation(String pipelineJsonString) {

        if (nodeToLocationMap == null)
            return pipelineJsonString;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode pipelineJsonNode = objectMapper.readTree(pipelineJsonString);
            Iterator<Map.Entry<String, JsonNode>> pipeLineNodes = pipelineJsonNode.get("nodes").fields();
            while (pipeLineNodes.hasNext()) {
                Map.Entry<String, JsonNode> entry = pipeLineNodes.next();
                String key = entry.getKey();
                JsonNode pipelineNode = entry.getValue();
                String locValue = nodeToLocationMap.get(key);
                ((ObjectNode) pipelineNode).put("loc", locValue);
                String nodeType = ((ObjectNode) pipelineNode).get("type").textValue();
                switch (nodeType) {
                    case "SOURCE_TABLE":
                        String tableId = pipelineNode.get("properties").get("table_id").textValue();
                        ((ObjectNode) pipelineNode).put("datalake_table_name", tableIdToName.get(tableId));
                        JsonNode properties = pipelineNode.get("properties");
                        // A table that has a parent entity type is reported as a pipeline target
                        // identified by its pipeline id. Otherwise it is reported as a source
                        // identified by its source value.
                        PipelineTableEntity tableObj = AwbMetastoreUtil.loadTable(tableId);
                        String entity_type = "source";
                        String entity_id;
                        if (tableObj.getParentEntityType() != null) {
                            entity_type = "pipeline_target";
                            entity_id = tableObj.getPipelineId();
                        } else {
                            entity_id = tableObj.getSource();
                        }
                        ((ObjectNode) properties).put("entity_type", entity_type);
                        ((ObjectNode) properties).put("entity_id", entity_id);
                        ((ObjectNode) pipelineNode).put("properties", properties);
                        break;
                }

            }
            // Serialises the modified tree again. The mutations above change pipelineJsonNode in
            // place through the ObjectNode casts.
            pipelineJsonString = pipelineJsonNode.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pipelineJsonString;
    }

    public void setNodeToLocationMap(Map<String, String> nodeToLocationMap) {
        this.nodeToLocationMap = nodeToLocationMap;
    }

    public Map<String, String> getNodeToLocationMap() {
        return nodeToLocationMap;
    }
}
