/*
 * Compares the keys of a select-expression map with the columns of input entities, using the
 * column lookup inherited from SqlConverter and skipping anonymous columns.
 */
package io.milerix.awb.sqlimport.util;

import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.sqlimport.SqlOperations.SqlConverter;
import io.milerix.awb.sqlimport.converter.VisitorContext;

import java.util.List;
import java.util.Map;

public class EndNodeUtils extends SqlConverter {
    /**
     * Collects every non-anonymous select key that has no matching input column, in map iteration
     * order, and logs each one at debug level; an empty map gives an empty list.
     */
    public List<String> mismatchedColumnList(Map<String, String> selectExpression, List<Entity> columns, VisitorContext context) {
        List<String> missingcolumns = Lists.newArrayList();
        for (Map.Entry<String, String> select : selectExpression.entrySet()) {
            if (!isAnonymousColumn(select.getKey()) && !columnExists(select.getKey(), columns)) {
                LOGGER.debug("selected column {} not found in input entities ", select.getKey());
                missingcolumns.add(select.getKey());
            }
        }
        return missingcolumns;
    }

    /**
     * Applies the same test as mismatchedColumnList but returns false at the first missing column;
     * an empty map returns true.
     */
    public boolean allColumnsExistInInputEntities(Map<String, String> selectExpression, List<Entity> columns, VisitorContext context) {
        for (Map.Entry<String, String> select : selectExpression.entrySet()) {
            if (!isAnonymousColumn(select.getKey()) && !columnExists(select.getKey(), columns)) {
                return false;
            }
        }
        return true;
    }
}
