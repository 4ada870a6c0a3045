/*
 * Carries the nonempty set of pipeline nodes behind an execution failure and names one of them the
 * prime offender. That is at first whichever node the set's iterator returns first, and a setter
 * can replace it. The message comes from an attached validation error when one is set. Otherwise
 * it comes from the prime offender's first recorded error, formatted as "error: where" when a
 * location is present.
 */
package io.milerix.awb.exception;

import com.google.common.base.Preconditions;

import io.milerix.awb.pipeline.dto.PipelineNode;

import java.util.Set;

public class PipelineExecutionException extends Exception {
  private final Set<PipelineNode> offendingNodes;
  private PipelineNode primeOffender;
  private PipelineValidationError validationError;
  public PipelineExecutionException(Set <PipelineNode> offendingNodes) {
    // An empty set throws IllegalStateException here, because a prime offender must always be
    // picked.
    Preconditions.checkState(offendingNodes.size() > 0);
    this.offendingNodes = offendingNodes;
    this.primeOffender = offendingNodes.iterator().next();
    validationError = null;
  }

  public Set <PipelineNode> getOffendingNodes() {
    return this.offendingNodes;
  }

  public PipelineNode getPrimeOffender() {
    return this.primeOffender;
  }

  public void setPrimeOffender(PipelineNode primeOffender) {
    this.primeOffender = primeOffender;
  }

  @Override
  public String getMessage() {
    if(validationError != null) {
      return validationError.getValidationErrorMessage();
    }else {
      // Without a validation error, this requires the prime offender to hold at least one error.
      io.milerix.awb.pipeline.errors.Error error = primeOffender.getErrors().getErrors().get(0);
      if(error.getWhere() != null) {
        return error.getError() + ": " + error.getWhere();
      }else {
        return error.getError();
      }
    }
  }

  public PipelineValidationError getValidationError() {
    return validationError;
  }

  public void setValidationError(PipelineValidationError validationError) {
    this.validationError = validationError;
  }
}
