/*
 * Empty abstract TaskExecutor base that declares no members of its own.
 */
package io.milerix.awb.executor.impl;

import io.milerix.awb.sdk.executor.TaskExecutor;

public abstract class LoadTargetInteractiveExecutor implements TaskExecutor {


}
