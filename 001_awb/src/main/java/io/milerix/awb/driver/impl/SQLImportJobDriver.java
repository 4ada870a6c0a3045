/*
 * Runs an SQL import by loading a handler class by name at run time and calling its no-argument
 * convert method, whose returned string becomes the job result. The handler is built with the job
 * context as its only constructor argument. Any failure, including a missing class or method, is
 * turned into a serialized ImportSqlResponse that holds the errors.
 */
package io.milerix.awb.driver.impl;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.driver.BaseJobDriver;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.pipeline.interactive.response.dto.ImportSqlResponse;

import java.lang.reflect.Method;

public class SQLImportJobDriver extends BaseJobDriver {

    private String result;

    private static final String importHandler = "io.milerix.awb.sqlimport.handler.ImportHandler";

    @Override
    public void prepare(JobContext jobContext) {

    }

    @Override
    public void validate(JobContext jobContext) {

    }

    @Override
    public void cleanup(JobContext jobContext) {

    }

    @Override
    public void execute(JobContext jobContext){

        try {
            Object object = Class.forName(importHandler).getConstructor(JobContext.class).newInstance(jobContext);
            Method method = object.getClass().getMethod("convert");

            // The cast requires convert to return a String, and any other type lands in the catch
            // block.
            result = (String)method.invoke(object);
        } catch (Exception e) {
            e.printStackTrace();
            ImportSqlResponse importSqlResponse = new ImportSqlResponse();
            importSqlResponse.setErrors(AwbUtil.convertToErrorWrapper(e));
            result = AwbUtil.serialize(importSqlResponse);
        }
    }

    @Override
    public String getExecutionResult() {
        return result;
    }
}
