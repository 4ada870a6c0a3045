/*
 * A custom node that first lets its properties resolve references. It then groups its input
 * entities by the node that owns each input's referenced entity, so callers can see which inputs
 * came from each upstream node.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomTransformationNode extends AbstractCustomNode {

    @JsonIgnore
    private Map<PipelineNode, Set<Entity>> inputNodesToComponentsMap = Maps.newHashMap();

    public Map<PipelineNode, Set<Entity>> getInputNodesToComponentsMap() {
        return inputNodesToComponentsMap;
    }

    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        properties.resolveReferences(validator, this, jobContext);
        inputEntities.forEach(input -> {
            // The first input from a given owner creates that owner's set, and later inputs join
            // it. Example: inputs a and b owned by node X and c owned by Y give {X: [a, b], Y:
            // [c]}.
            if (!inputNodesToComponentsMap.containsKey(
                    input.getReferencedEntity().getOwnerNode())) {
                Set<Entity> components = new HashSet<>();
                components.add(input);
                inputNodesToComponentsMap.put(
                        input.getReferencedEntity().getOwnerNode(), components);
            } else
                inputNodesToComponentsMap.get(
                        input.getReferencedEntity().getOwnerNode()).add(input);
        });
    }
}
