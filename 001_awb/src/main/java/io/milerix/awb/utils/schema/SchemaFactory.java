/*
 * Looks up the handler registered for the job's batch engine and returns that handler's schema
 * handler.
 */
package io.milerix.awb.utils.schema;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.schema.BaseSchemaHandler;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;

public class SchemaFactory {
    public static BaseSchemaHandler createSchemaInstance(JobContext jobContext) throws Exception {
        BaseHandler baseHandler = ExecutionHandler.getInstance().getHandler(jobContext.getBatchEngine());
        // This throws ClassCastException if the returned object is not a BaseSchemaHandler.
        return (BaseSchemaHandler) baseHandler.getSchemaHandler();
    }
}
