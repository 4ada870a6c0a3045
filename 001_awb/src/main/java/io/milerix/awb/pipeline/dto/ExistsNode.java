/*
 * Combines two parent nodes, an outer and an inner one, for an exists or not-exists check that an
 * expression drives. NodeConfig builds it in three phases. preConfigure adds the ports and input
 * columns of both parents, configure builds Properties with the outer port, the expression and the
 * type, and postConfigure passes the inputs on as outputs. resolveReferences later finds both
 * parents in the DAG and parses the expression. setEntitiesUsedFromParent then marks the parsed
 * entities as used on whichever parent outputs them.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.ExistContext;
import io.milerix.awb.sql.ExpressionParser;
import io.milerix.awb.sql.ExpressionParserFactory;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExistsNode extends PipelineNode implements NodeConfig<ExistContext> {
    private  static final Logger LOGGER = LoggerFactory.getLogger(ExistsNode.class);
    private static final String PROPERTIES_KEY = "properties";

    /**
     * Null until configure runs or JSON supplies it; resolveReferences reports it missing and
     * stops.
     */
    @JsonProperty(PROPERTIES_KEY)
    private Properties properties;

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {

        private static final String EXPRESSION_KEY = "expression";

        private static final String TYPE_KEY = "type";
        private static final String OUTER_PORT_ID = "outer_port_id";

        @JsonProperty(OUTER_PORT_ID)
        private String outerPortId;

        @JsonProperty(TYPE_KEY)
        private String type;

        @JsonProperty(EXPRESSION_KEY)
        private String expression;

        @JsonIgnore
        private PipelineNode outerTable;

        private String outerTableId;

        @JsonIgnore
        private PipelineNode innerTable;

        private String innerTableId;

        /**
         * Filled by the expression parser, mapping each node to the entities the expression uses;
         * setEntitiesUsedFromParent reads this node's entry.
         */
        @JsonIgnore
        Map<PipelineNode, Set<Entity>> expressionEntities;

        @JsonIgnore
        private ExpressionParser.SubstitutedExpression parsedExpression;

        public void setOuterPortId(String outerPortId) {
            this.outerPortId = outerPortId;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Finds the outer node through the outer port, and the inner node through the other input
         * port. It then parses the expression, whose entities feed setEntitiesUsedFromParent.
         */
        private void resolveReferences(Validator validator, ExistsNode node, JobContext jobContext) {
            Dag<PipelineNode> dag = jobContext.getPipelineNodeDag();

            // The outer port must exist on the node; a missing port fails here, before the null
            // check below records anything.
            outerTableId = node.getPort(outerPortId).getLinkedNodeId();
            outerTable = dag.getNode(outerTableId);

            // Two steps: first the id of the other input port, then, replacing it, the node linked
            // to that port.
            innerTableId = getInnerTableId(node);
            innerTableId = node.getPort(innerTableId).getLinkedNodeId();
            innerTable = dag.getNode(innerTableId);

            validator.checkNotNull(outerTable, OUTER_PORT_ID);
            // With a null or empty expression, parsing is skipped, and parsedExpression and
            // expressionEntities stay null.
            if (!validator.checkNotNullAndNotEmpty(expression, EXPRESSION_KEY)) return;

            ExpressionParser expressionParser = ExpressionParserFactory.getParser(node, jobContext);
            try {
                parsedExpression = expressionParser.translateExpressionWithInputNames(this.expression);
                expressionEntities = expressionParser.getExpressionEntities();
            } catch(Exception e) {
                LOGGER.debug("Error while parsing expression in node {}", node.getId());
                validator.addThrowable(e, Code.SYNTAX_ERROR, EXPRESSION_KEY);
            }
        }

        private String getInnerTableId(ExistsNode node) {
            // Takes the first input port that is not the outer one; with ports P0 (outer) and P1
            // this yields P1. With no such port, get() throws NoSuchElementException.
            return node.getListOfInputPorts().stream().filter(s->!s.equals(node.getOuterPortId())).findFirst().get();
        }
        /**
         * Uses the translated expression once parsing has succeeded, and the raw text before that.
         */
        private long getChecksum(){
            return AwbUtil.hashCode(outerPortId)
                    +31* AwbUtil.hashCode(parsedExpression != null ? parsedExpression.get() : expression)
                    +31*AwbUtil.hashCode(type);
        }
    }

    public PipelineNode getOuterTable() {
        return properties.outerTable;
    }

    public PipelineNode getInnerTable() {
        return properties.innerTable;
    }

    private Map<PipelineNode, Set<Entity>> getExpressionEntities() {
        return properties.expressionEntities;
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        if (!validator.checkNotNull(properties, PROPERTIES_KEY)) return;

        // Errors raised while properties are resolved are recorded under the "properties" field
        // until fieldChecked.
        validator.checkingField(PROPERTIES_KEY);
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public long getChecksum(){
        // Needs properties to be set, or this call throws NullPointerException.
        return super.getChecksum() +31*properties.getChecksum();
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        PipelineNode outerTable = getOuterTable();
        PipelineNode innerTable = getInnerTable();

        Map<PipelineNode, Set<Entity>> entityUsed = getExpressionEntities();
        entityUsed.get(this).stream().forEach(i -> {
            if(outerTable.outputEntities.contains(i.getReferencedEntity())) {
                this.inputEntitiesUsed.add(i);
                outerTable.outputEntitiesUsed.add(i.getReferencedEntity());
            }
            else if(innerTable.outputEntities.contains(i.getReferencedEntity())) {
                this.inputEntitiesUsed.add(i);
                innerTable.outputEntitiesUsed.add(i.getReferencedEntity());
            }
        });
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    public String getOuterPortId() {
        return properties.outerPortId;
    }

    public String getType() {
        return properties.type;
    }

    public String getExpression() {
        // Returns the translated expression, which exists only after a successful parse;
        // getOriginalExpression returns the text as configured.
        return properties.parsedExpression.get();
    }

    public String getOriginalExpression() {
        return properties.getExpression();
    }

    @Override
    public void preConfigure(ExistContext context) {
        // Exactly two parents: the first is the outer node, the second the inner one.
        Preconditions.checkState((context.getParents().size()==2), "Exist node required two input nodes");
        PipelineNode outerNode= (PipelineNode) context.getParents().get(0);
        PipelineNode innerNode=(PipelineNode) context.getParents().get(1);
        Preconditions.checkNotNull(context.getNodeId(),"Node id can not be null");
        // With node id 7 this gives id "EXISTS_NOTEXISTS_7" and name "Exists_7"; %d needs a
        // whole-number node id.
        setId(String.format("%s_%d","EXISTS_NOTEXISTS",context.getNodeId()));
        setName("Exists_"+context.getNodeId());

        // Port P0 goes with the outer node and P1 with the inner node; getInnerTableId later
        // relies on there being one port besides the outer one.
        Port outer_input_port= ColumnUtils.getPort("P0",outerNode);
        addInputPort(outer_input_port.getId(),outer_input_port);

        Port inner_input_port=ColumnUtils.getPort("P1",innerNode);
        addInputPort(inner_input_port.getId(),inner_input_port);


        /*
        Columns of both nodes become inputs; outer node columns keep their names,
        inner node columns are renamed through the node alias map
        */

        setInputEntities(outerNode.getOutputEntities()
                .stream()
                .filter(i->!i.shouldExclude())
                .map(i-> ColumnUtils.getColumn(i.getGivenName(),i.getGivenName(),outerNode,this,Entity.Mapping.REFERENCE_TYPE.PORT))
                .collect(Collectors.toList()));

        // Inner columns are renamed through the node alias map and appended after the outer
        // columns, so outer columns come first in the input list.
        List<Entity> inputColumns=Lists.newArrayList();
        innerNode.getOutputEntities()
                .stream()
                .filter(i->!i.shouldExclude())
                .map(i-> ColumnUtils.getColumn(getRenamedName(this,innerNode,
                        i.getGivenName(),context.getNodeToAliasMap()),i.getGivenName(),true,innerNode,this,Entity.Mapping.REFERENCE_TYPE.PORT,false))
                .forEach(inputColumns::add);
        appendInputEntities(inputColumns);
    }

    @Override
    public void configure(ExistContext context) {
        // The outer port id comes from the outer parent's id; the expression is optional here, and
        // the type is required.
        Properties properties=new Properties();
        PipelineNode outerNode= (PipelineNode) context.getParents().get(0);
        properties.setOuterPortId(getPortIDFromParentNodeID(outerNode.getId()));
        // A null expression is left unset, and resolveReferences then records the expression as
        // missing.
        if(context.getExpression()!=null)
            properties.setExpression(context.getExpression());
        Preconditions.checkNotNull(context.getType(),"Type of exist node is not specified");
        properties.setType(context.getType());
        setProperties(properties);
    }

    /**
     * Each non-excluded input becomes an output of the same name mapped as INPUT, which resolves
     * back to this node's own input entity.
     */
    @Override
    public void postConfigure(ExistContext context) {
        /*
        All non-excluded input columns pass on
        */
        setOutputEntities(getInputEntities()
                .stream()
                .filter(i->!i.shouldExclude())
                .map(i->ColumnUtils.getColumn(i.getGivenName(),this,this,Entity.Mapping.REFERENCE_TYPE.INPUT))
                .collect(Collectors.toList()));

    }
}
