/*
 * Turns an operation name such as "FILTER" or "JOIN" into a new converter object. The constructor
 * fills a name-to-class table, and getConverter looks a name up and builds that class through its
 * public no-argument constructor by reflection. Each call therefore yields a separate instance,
 * and converters share no state through the factory.
 */
package io.milerix.awb.sqlimport.converter;

import com.google.common.base.Throwables;

import io.milerix.awb.sqlimport.SqlOperations.SqlAggregateConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlDeriveConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlDistinctConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlDummyFilterConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlExistConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlFilterConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlHavingConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlInNotInConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlJoinConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlNodeConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlSourceConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlSubQueryConverter;
import io.milerix.awb.sqlimport.SqlOperations.SqlTargetConverter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeConverterFactory {

    private static Logger LOGGER = LoggerFactory.getLogger(NodeConverterFactory.class);
    /**
     * Holds raw Class values under upper-case names, and lookups are case-sensitive. The map is
     * protected, so a subclass can add or replace entries after init runs.
     */
    protected HashMap<String, Class> sqlConverterFactoryMap = new HashMap<>();
    /**
     * Both constants equal keys put in init.
     */
    private static final String SUBQUERY = "SUBQUERY";
    public static final String HAVING = "HAVING";


    public NodeConverterFactory() {
        init();
    }

    private void init() {
        sqlConverterFactoryMap.put("FILTER", SqlFilterConverter.class);
        sqlConverterFactoryMap.put("DUMMY_FILTER", SqlDummyFilterConverter.class);
        sqlConverterFactoryMap.put("AGGREGATE", SqlAggregateConverter.class);
        sqlConverterFactoryMap.put("SOURCE_TABLE", SqlSourceConverter.class);
        sqlConverterFactoryMap.put("DERIVE", SqlDeriveConverter.class);
        sqlConverterFactoryMap.put("IN_NOTIN", SqlInNotInConverter.class);
        sqlConverterFactoryMap.put("EXISTS_NOTEXISTS", SqlExistConverter.class);
        sqlConverterFactoryMap.put("DISTINCT", SqlDistinctConverter.class);
        sqlConverterFactoryMap.put("JOIN", SqlJoinConverter.class);
        sqlConverterFactoryMap.put("TARGET", SqlTargetConverter.class);
        sqlConverterFactoryMap.put("SUBQUERY", SqlSubQueryConverter.class);
        sqlConverterFactoryMap.put("HAVING", SqlHavingConverter.class);
    }

    public SqlNodeConverter getConverter(String sqlType) {
        try {
            // An unknown name makes get return null, so the chained call throws a
            // NullPointerException. A class without a public no-argument constructor fails with a
            // checked reflection exception, and a class that is not a SqlNodeConverter fails the
            // cast.
            return (SqlNodeConverter) sqlConverterFactoryMap.get(sqlType).getConstructor().newInstance();
        } catch (Exception e) {
            String msg = String.format("No converter found for sql operation : %s", sqlType);
            LOGGER.info(msg);
            // propagate always throws, rethrowing unchecked exceptions as they are and wrapping
            // checked ones in RuntimeException; the return below only satisfies the compiler.
            Throwables.propagate(e);
            return null;
        }
    }
}
