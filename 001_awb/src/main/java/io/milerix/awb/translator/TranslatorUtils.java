/*
 * Builds the optional statement that creates the target schema, following the job configuration.
 */
package io.milerix.awb.translator;

import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;

import java.util.List;

public class TranslatorUtils {


    public static List<String> getCreateDatabaseStatement(JobContext jobContext, String schemaName) {
        List<String> createDatabaseStmt = Lists.newArrayList();
        // When schema creation is not allowed, the list is empty.
        if (JobConf.getInstance().canCreateTargetSchema()) {
            // backticks inside a quoted identifier are escaped by doubling them
            String quotedSchemaName = schemaName == null ? null : schemaName.replace("`", "``");
            createDatabaseStmt.add(String.format("CREATE DATABASE IF NOT EXISTS `%s`", quotedSchemaName));
        }
        return createDatabaseStmt;
    }


}
