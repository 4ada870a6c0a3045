/*
 * Contract for a node's property set: it resolves references using a validator, the owning node
 * and the job context, lists its derivations, and reports a checksum.
 */
package io.milerix.awb.pipeline.dto;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.List;

public interface PipelineNodeProperties<T extends PipelineNode, U extends CustomAttributes> {
  String DERIVATIONS_KEY = "derivations";

  void resolveReferences(Validator validator, PipelineNode currentNode, JobContext jobContext);

  List<Derivation<U>> getPropertyDerives();

  long getChecksum();
}
