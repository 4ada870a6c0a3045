/*
 * Maps the kind of a parsed Calcite call, such as SELECT, UNION or WITH, to an operator converter
 * class, and builds a new instance of it on each getConverter call.
 */
package io.milerix.awb.sqlimport.converter;

import com.google.common.base.Throwables;

import io.milerix.awb.sqlimport.SqlOperations.SqlCreateTableConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlInsertConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlOperatorConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlOrderByConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlSelectConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlUnionConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlWithConverter;

import java.util.HashMap;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlCallFactory {

    protected HashMap<SqlKind, Class> sqlCallFactoryMap = new HashMap<>();

    /**
     * Public and run by the constructor; calling it again only re-puts the same six entries.
     */
    public void init() {
        sqlCallFactoryMap.put(SqlKind.SELECT, SqlSelectConverter.class);
        sqlCallFactoryMap.put(SqlKind.UNION, SqlUnionConverter.class);
        sqlCallFactoryMap.put(SqlKind.INSERT, SqlInsertConverter.class);
        sqlCallFactoryMap.put(SqlKind.CREATE_TABLE, SqlCreateTableConverter.class);
        sqlCallFactoryMap.put(SqlKind.ORDER_BY, SqlOrderByConverter.class);
        sqlCallFactoryMap.put(SqlKind.WITH, SqlWithConverter.class);
    }

    public SqlCallFactory() {
        init();
    }

    private static Logger LOGGER = LoggerFactory.getLogger(SqlCallFactory.class);

    public SqlOperatorConverter getConverter(SqlCall sqlCall) {
        try {
            // A kind with no entry, for example SqlKind.JOIN, gives a null class and a
            // NullPointerException, which is logged with the call's Java class name and rethrown
            // unchanged by propagate. Checked reflection errors come back wrapped in
            // RuntimeException.
            return (SqlOperatorConverter) sqlCallFactoryMap.get(sqlCall.getKind()).getConstructor().newInstance();
        } catch (Exception e) {
            String msg = String.format("No converter found for sql operation : %s", sqlCall.getClass().getName());
            LOGGER.info(msg);
            Throwables.propagate(e);
            return null;
        }
    }
}
