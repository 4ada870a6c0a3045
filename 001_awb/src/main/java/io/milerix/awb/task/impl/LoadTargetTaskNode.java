/*
 * Task node contract that exposes a load target, the translator for that target and the
 * translator's state.
 */
package io.milerix.awb.task.impl;

import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.sdk.translator.LoadTargetTranslator;
import io.milerix.awb.sdk.translator.TranslatorState;

public interface LoadTargetTaskNode extends TaskNode {
     LoadTarget getSink();
     LoadTargetTranslator getSinkTranslator();
     TranslatorState getTranslatorState();
}
