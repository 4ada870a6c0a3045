/*
 * Fetches a sample of rows from a data lake table by wrapping the table in a one-node pipeline and
 * running that pipeline through the interactive pipeline builder. prepare loads the request and
 * the table entity from the metadata store, and validate checks them. execute builds the source
 * node from the table's columns, serializes the pipeline into the job configuration and asks for
 * data from that node. createSourceNode reads the table entity stored by prepare, so prepare must
 * run before execute.
 */
package io.milerix.awb.driver.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.JobDriver;
import io.milerix.awb.executor.impl.ExecutionResult;
import io.milerix.awb.pipeline.builder.InteractivePipelineBuilder;
import io.milerix.awb.pipeline.dto.Column;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.Port;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;
import io.milerix.metadata.pipeline.interactive.request.dto.GetTableSampleRequest;
import io.milerix.metadata.pipeline.interactive.response.dto.PipelineResponse;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TableSampleDriver implements JobDriver {

    private String result;

    /**
     * Set by prepare from the job context and read later by validate and execute.
     */
    private GetTableSampleRequest tableSampleRequest;

    /**
     * Metadata record for the requested table, whose columns define the source node's port and
     * entities.
     */
    private PipelineTableEntity tableEntity;

    @Override
    public void prepare(JobContext jobContext) {
        this.tableSampleRequest = jobContext.getGetTableSampleRequest();
        this.tableEntity = MetadataAccessFactory.getTable().getOne(tableSampleRequest.getTableId());
    }

    @Override
    public void validate(JobContext jobContext) {
        Preconditions.checkNotNull(this.tableSampleRequest, "Table sample request can not be null");
        Preconditions.checkNotNull(this.tableSampleRequest.getTableId(), "Table id can not be null");
        Preconditions.checkNotNull(this.tableEntity, String.format("Table %s does not Exists", tableSampleRequest.getTableId()));
        // Only tables whose configuration is a TableEntityConfiguration pass, and any other table
        // kind fails with an IllegalStateException naming the table id.
        Preconditions.checkState(this.tableEntity.getConfiguration() instanceof TableEntityConfiguration,
                String.format("Table %s is not a data lake table", tableSampleRequest.getTableId()));
    }

    @Override
    public void execute(JobContext jobContext) {

        SourceNode sourceNode = createSourceNode(tableSampleRequest.getTableId());
        Pipeline pipeline = createPipelineWithSourceNode(sourceNode);
        JobConf pipelineJobConf = jobContext.getJobConf();
        // The one-node pipeline reaches the builder as a serialized model inside the job
        // configuration, under a freshly generated pipeline id.
        pipelineJobConf.setPipelineModel(PipelineUtil.serializePipeline(pipeline));
        pipelineJobConf.setPipelineId(Util.generateAndGetRandomId());
        JobContext pipelineJobContext = new JobContext(pipelineJobConf);
        // The source node's id is the table id, so viewing that node asks the builder for the
        // table's own rows, capped at 50 by the row limit below.
        pipelineJobContext.setViewNodeId(sourceNode.getId());
        pipelineJobContext.setGetData(true);
        pipelineJobContext.setRowLimit(50);

        PipelineResponse pipelineResponse = new PipelineResponse();
        try {
            InteractivePipelineBuilder interactivePipelineBuilder = new InteractivePipelineBuilder();
            ExecutionResult executionResult = interactivePipelineBuilder.buildPipeline(pipelineJobContext);

            pipelineResponse.setResult(executionResult);
            this.result = AwbUtil.serialize(pipelineResponse);

        } catch (Exception e) {
            // Errors are rethrown as unchecked exceptions, so result is not set when the build
            // fails.
            Throwables.propagate(e);
        }
    }

    @Override
    public void cleanup(JobContext jobContext) {
    }

    @Override
    public String getExecutionResult() {
        return result;
    }

    private Pipeline createPipelineWithSourceNode(SourceNode sourceNode) {
        Map<String, PipelineNode> pipelineNodeMap = new HashMap<>();
        pipelineNodeMap.put(sourceNode.getId(), sourceNode);

        Pipeline pipeline = new Pipeline();
        pipeline.setNodes(pipelineNodeMap);
        // An empty graph means the pipeline has no edges and holds only the source node.
        pipeline.setPipelineGraph(Lists.newArrayList());

        return pipeline;
    }

    private SourceNode createSourceNode(String tableId) {
        SourceNode sourceNode = new SourceNode();
        sourceNode.setName("SourceNode");
        // Using the table id as the node id lets execute point the view node at it and keeps the
        // node map key equal to the table id.
        sourceNode.setId(tableId);

        SourceNode.Properties sourceNodeProperties = new SourceNode.Properties();
        sourceNodeProperties.setTableId(tableId);
        sourceNodeProperties.setEntityType("source");
        sourceNode.setProperties(sourceNodeProperties);

        List<Entity> sourceEntityList = new ArrayList<>();
        // A table without columns gets no port and no entities. For example, a table with columns
        // a and b gets one port P0, two input columns mapped to that port, and two output columns
        // mapped to those inputs.
        if(this.tableEntity.getColumns() != null){

            Port port = new Port();
            port.setName("P0");
            port.setId(UUID.randomUUID().toString());
            sourceNode.addInputPort(port.getId(), port);

            for (ColumnProperties columnProperties : this.tableEntity.getColumns()) {
                Column sourceColumn = new Column();
                sourceColumn.setId(UUID.randomUUID().toString());
                sourceColumn.setGivenName(columnProperties.getName());
                sourceColumn.setInputName(columnProperties.getName());
                sourceColumn.setOutputName(columnProperties.getName());
                // Each input column is tied to port P0 by the port's id, with no referenced
                // entity.
                sourceColumn.setupMapping(Entity.Mapping.REFERENCE_TYPE.PORT, null, port.getId());
                sourceEntityList.add(sourceColumn);
            }
            sourceNode.setInputEntities(sourceEntityList);
            sourceNode.setOutputEntities(mapEntities(sourceEntityList, Entity.Mapping.REFERENCE_TYPE.INPUT, null));
        }

        return sourceNode;
    }

    /**
     * Creates one new column for each entity, with a fresh id and the same given name, mapped back
     * to the original entity's id under the given reference type. Input and output names are not
     * copied.
     */
    private List<Entity> mapEntities(List<Entity> entities, Entity.Mapping.REFERENCE_TYPE referenceType, String portId) {
        List<Entity> mappedEntities = new ArrayList<>();
        for (Entity entity : entities) {
            Column mappedEntity = new Column();
            mappedEntity.setGivenName(entity.getGivenName());
            mappedEntity.setId(UUID.randomUUID().toString());
            mappedEntity.setupMapping(referenceType, entity.getId(), portId);
            mappedEntities.add(mappedEntity);
        }
        return mappedEntities;
    }

}
