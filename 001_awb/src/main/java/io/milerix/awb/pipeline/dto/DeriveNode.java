/*
 * A pipeline node that adds computed columns to the rows of a single parent. The migrator builds
 * it through three calls that must run in order. preConfigure sets an id and name from the
 * context's node id, wires port P0 to the parent, and copies the parent's non-excluded outputs as
 * inputs. configure turns the context's temporary and output derivation maps into Derivation
 * objects and excludes any input whose name they reuse. postConfigure sets the outputs to the
 * remaining inputs followed by one column per output derivation. Reference resolution and tracking
 * of entities used from the parent do nothing here.
 */
package io.milerix.awb.pipeline.dto;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.DeriveContext;
import io.milerix.awb.utils.column.ColumnUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeriveNode extends PipelineNode implements NodeConfig<DeriveContext> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeriveNode.class);

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {

    }

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {

    }

    @Override
    public long getChecksum() {
        return super.getChecksum();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return false;
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    @Override
    public void preConfigure(DeriveContext context) {

        LOGGER.debug("Creating derive Node ");
        // A null parent list, or a list of any size other than one, throws IllegalStateException.
        Preconditions.checkState(context.getParents() != null && context.getParents().size() == 1, "Parent list can not be null");
        PipelineNode parent = (PipelineNode) context.getParents().get(0);
        Preconditions.checkNotNull(context.getNodeId(), "Node id is required for node");
        // Example: node id 7 gives id DERIVE_7 and name Derive7.
        setId(String.format("%s_%d", "DERIVE", context.getNodeId()));
        setName("Derive" + context.getNodeId());
        Port input_port = ColumnUtils.getPort("P0", parent);
        addInputPort(input_port.getId(), input_port);
        // Inputs mirror the parent's non-excluded outputs, each linked to the parent by a PORT
        // reference.
        setInputEntities(parent
                .getOutputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), parent, this, Entity.Mapping.REFERENCE_TYPE.PORT))
                .collect(Collectors.toList()));

    }

    @Override
    public void configure(DeriveContext context) {

        List<Entity> tempEntities = Lists.newArrayList();
        List<Derivation> derivations = Lists.newArrayList();

        Map<String, String> outputDerivation = context.getOutputDerivation();
        Map<String, String> tempDerivation = context.getTempDerivation();
        Preconditions.checkNotNull(outputDerivation, "Output derivation can not be null");
        Preconditions.checkNotNull(tempDerivation, "temporary derivation can not be null");

        for (Entity e : getInputEntities()) {
            // Matching lowercases the input name, so the derivation maps are checked against
            // lowercase keys. Example: an input named Amount is excluded when either map has the
            // key amount.
            if (outputDerivation.containsKey(e.getGivenName().toLowerCase())
                    || tempDerivation.containsKey(e.getGivenName().toLowerCase())) {
                // Excluded inputs are filtered out in postConfigure, so only the derived value of
                // that name reaches the outputs.
                e.getProperties().setExclude(true);
                removeFromIdToEntityMap(e.getGivenName());
            }

        }

        tempDerivation.forEach(((key, value) -> {
            // Temporary derivations become temp entities linked to the derivation id rather than
            // outputs, which is where Derivation.resolveReferences searches for TEMPORARY types.
            String id = ColumnUtils.getColumnId(key, Derivation.DERIVATION_OUTPUT_TYPE.TEMPORARY);
            Derivation derive = new Derivation();
            derive.setId(id);
            derive.setDerivationOutputCount(1);
            derive.setDerivationOutputType(Derivation.DERIVATION_OUTPUT_TYPE.TEMPORARY);
            // The expression text is formatted by the context's SQL converter before it is stored
            // as the original expression.
            derive.setOriginalExpression(context.getSqlConverterUtils().formatString(value, false));
            derivations.add(derive);
            tempEntities.add(ColumnUtils.getColumn(key, this, Entity.Mapping.REFERENCE_TYPE.DERIVATION, id, true));
        }));
        outputDerivation.forEach((key, value) -> {
            String id = ColumnUtils.getColumnId(key, Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
            Derivation derive = new Derivation();
            derive.setId(id);
            derive.setDerivationOutputCount(1);
            derive.setDerivationOutputType(Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
            derive.setOriginalExpression(context.getSqlConverterUtils().formatString(value, false));
            // Only output derivations get a given name, and postConfigure uses it to name the
            // projected column.
            derive.setGivenName(key);
            derivations.add(derive);
        });

        setDerivations(derivations);
        setTempEntities(tempEntities);

    }

    @Override
    public void postConfigure(DeriveContext context) {

        // Surviving inputs are recreated with an INPUT reference pointing at this node, so they
        // pass straight through to the outputs.
        List<Entity> inputEntities = getInputEntities()
                .stream()
                .filter(i -> !i.shouldExclude())
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), this, this, Entity.Mapping.REFERENCE_TYPE.INPUT))
                .collect(Collectors.toList());

        // Creates one column per OUTPUT derivation, linked by a DERIVATION reference to the
        // derivation's id; Derivation.resolveReferences later matches the column on that id.
        List<Column> projectionsDerived = getDerivations()
                .stream()
                .filter(derive -> derive.getDerivationOutputType() == Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT)
                .map(i -> ColumnUtils.getColumn(i.givenName, this, Entity.Mapping.REFERENCE_TYPE.DERIVATION, i.getId(), false))
                .collect(Collectors.toList());
        // Passed-through inputs come first, and derived columns follow them.
        setOutputEntities(Stream.concat(inputEntities.stream(), projectionsDerived.stream()).collect(Collectors.toList()));

    }

}
