/*
 * Turns the SQL conformance and quoting strings of an import configuration into Calcite parser
 * enums. Each falls back to a default when the configuration or its value is null. An unrecognised
 * value is rethrown as an unchecked exception through Guava's Throwables.propagate.
 */
package io.milerix.awb.sqlimport.util;

import com.google.common.base.Throwables;

import io.milerix.awb.sqlimport.dto.ImportConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParserUtil.class);

    private static final Map<String, SqlConformanceEnum> conformanceMap = new HashMap<String, SqlConformanceEnum>() {
        {
            put("PRAGMATIC", SqlConformanceEnum.PRAGMATIC_2003);
            put("MYSQL", SqlConformanceEnum.MYSQL_5);
            put("ORACLE", SqlConformanceEnum.ORACLE_12);
            put("SQL_SERVER", SqlConformanceEnum.SQL_SERVER_2008);
            put("STRICT", SqlConformanceEnum.STRICT_2003);
        }
    };

    /**
     * Returns LENIENT when the configuration or its conformance string is null; otherwise resolves
     * the string through getConformanceEnum.
     */
    public static SqlConformanceEnum getSqlConformance(ImportConfiguration importConfiguration){
        SqlConformanceEnum conformance = SqlConformanceEnum.LENIENT;
        conformance = importConfiguration != null && importConfiguration.getSqlConformnace() != null ? getConformanceEnum(importConfiguration.getSqlConformnace()) : conformance;
        return conformance;
    }

    /**
     * Returns DOUBLE_QUOTE when no quoting is set. Otherwise the string must match a Quoting
     * constant name exactly, case included; any other value is wrapped and thrown.
     */
    public static Quoting getSqlQuotingEnum(ImportConfiguration importConfiguration){
        Quoting quoting = Quoting.DOUBLE_QUOTE;
        try {
            quoting = importConfiguration != null && importConfiguration.getQuoting() != null ? Quoting.valueOf(importConfiguration.getQuoting()) : quoting;
        } catch (Exception e) {
            Throwables.propagate(new Exception(String.format("Invalid escape character : Error while converting quoting %s to enum",importConfiguration.getQuoting())));
        }
        return quoting;
    }

    /**
     * Short aliases are matched case-insensitively through the map, so "mysql" gives MYSQL_5. Any
     * other name goes to valueOf with its case unchanged, so "LENIENT" resolves but "lenient"
     * throws. A null argument fails at toUpperCase.
     */
    public static SqlConformanceEnum getConformanceEnum(String conformance) {
        SqlConformanceEnum conformanceEnum = SqlConformanceEnum.LENIENT;
        if (conformanceMap.containsKey(conformance.toUpperCase()))
            return conformanceMap.get(conformance.toUpperCase());
        else{
            try {
                conformanceEnum = SqlConformanceEnum.valueOf(conformance);
            } catch (Exception e) {
                Throwables.propagate(
                        new Exception(String.format("Invalid sql conformance : Error while converting sql source type %s to enum ",
                                conformance)));
            }
        }
        return conformanceEnum;
    }
}
