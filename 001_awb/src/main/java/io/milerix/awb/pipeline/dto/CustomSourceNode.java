/*
 * A custom node that resolves its references by handing them to its properties object, passing
 * itself and the job context along with the validator.
 */
package io.milerix.awb.pipeline.dto;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSourceNode extends AbstractCustomNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomSourceNode.class);

    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        properties.resolveReferences(validator, this, jobContext);
    }
}
