/*
 * Holds the list of normalizations bound from the JSON "derivations" key, has each entry resolve
 * its references against a validator, node and job context, and adds up their checksums. Once
 * resolveReferences has run the list is non-null, so getChecksum can stream it.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.List;

public class AnalyticsNormalizations {
  private final String NORMALIZATION_DERIVATIONS_KEY = "derivations";

  @JsonProperty(NORMALIZATION_DERIVATIONS_KEY)
  public List<Normalization> normalizations = Lists.newArrayListWithCapacity(0);

  public List<Normalization> getNormalizations() {
    return normalizations;
  }

  public void setNormalizations(List<Normalization> normalizations) {
    this.normalizations = normalizations;
  }

  public void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
    // A null list, for example from setNormalizations(null), becomes an empty one, so the loop
    // below and later checksums see zero entries.
    if (normalizations == null) {
      normalizations = Lists.newArrayListWithCapacity(0);
    }
    normalizations.forEach(n -> n.resolveReferences(validator, node, jobContext));
  }

  public long getChecksum() {
    // The entries' checksums are added up, so order does not matter and an empty list gives 0; a
    // long sum wraps silently on overflow.
    return normalizations.stream().mapToLong(i -> i.getChecksum()).sum();
  }
}
