/*
 * Parses one SQL import statement with Apache Calcite and hands the parse tree to visitors that
 * either build a pipeline or collect source tables. Each constructor that takes a configuration
 * stores the SQL and lookup maps, then reads the quoting style and conformance from it. Identifier
 * casing stays upper-case. getSqlParser picks the DDL or plain parser by the first keyword and
 * strips a trailing semicolon. parseQuery fills a fresh VisitorContext through ParseTreeVisitor,
 * while fetchTableDetails fills a caller's context through SourceTableVisitor.
 */
package io.milerix.awb.sqlimport.converter;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.sqlimport.dto.ImportConfiguration;
import io.milerix.awb.sqlimport.structure.TableIdentifier;
import io.milerix.awb.sqlimport.util.ParserUtil;
import io.milerix.awb.sqlimport.visitor.ParseTreeVisitor;
import io.milerix.awb.sqlimport.visitor.SourceTableVisitor;

import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserImplFactory;
import org.apache.calcite.sql.parser.ddl.SqlDdlParserImpl;
import org.apache.calcite.sql.parser.impl.SqlParserImpl;
import org.apache.calcite.sql.validate.SqlConformance;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalciteConverter {

    /**
     * These defaults are kept only by the no-argument constructor, which skips initConfiguration.
     * Both casings fold identifiers to upper case, quoted ones included.
     */
    Quoting quoting = Quoting.DOUBLE_QUOTE;
    Casing unquotedCasing = Casing.TO_UPPER;
    Casing quotedCasing = Casing.TO_UPPER;
    SqlConformance conformance = SqlConformanceEnum.LENIENT;

    String importSql;
    private Map<TableIdentifier, String> tableToIdMap;
    private Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap;
    private JobContext jobContext;
    private ImportConfiguration importConfiguration;


    public static final Logger LOGGER = LoggerFactory.getLogger(CalciteConverter.class);

    public CalciteConverter() {}

    /**
     * Leaves the table maps and job context null, so such an instance can serve fetchTableDetails,
     * but parseQuery stops at its null checks.
     */
    public CalciteConverter(String sql, ImportConfiguration importConfiguration) {
        this.importSql = sql;
        this.importConfiguration = importConfiguration;
        initConfiguration();
    }

    public CalciteConverter(String sql, Map<TableIdentifier, String> tableToIdMap, Map<TableIdentifier, LinkedHashSet<String>> tableToColumnsMap, JobContext jobContext, ImportConfiguration importConfiguration) {
        this.importSql = sql;
        this.tableToIdMap = tableToIdMap;
        this.tableToColumnsMap = tableToColumnsMap;
        this.jobContext = jobContext;
        this.importConfiguration = importConfiguration;
        initConfiguration();
    }

    /**
     * Runs after importConfiguration is assigned in each constructor, since both lookups read it.
     */
    protected void initConfiguration () {
        this.quoting = ParserUtil.getSqlQuotingEnum(this.importConfiguration);
        this.conformance = ParserUtil.getSqlConformance(this.importConfiguration);
    }

    /**
     * The factory is chosen from the text without leading whitespace, so a comment before UPDATE
     * or CREATE gets the plain parser.
     */
    protected SqlParserImplFactory parserImplFactory(String sql) {
        if(isDDLStatement(sql)){
            return SqlDdlParserImpl.FACTORY;
        }
        return SqlParserImpl.FACTORY;
    }

    public Pipeline convertSqlToPipeline() throws SqlParseException{
        VisitorContext context = parseQuery(importSql);
        return context.getPipeline();
    }

    public VisitorContext parseQuery(String sql) throws SqlParseException {
        final SqlParser sqlParser = getSqlParser(sql);
        SqlNode sqlNode = null;
        // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones,
        // such as SqlParseException, in a RuntimeException, so a parse failure reaches the caller
        // unchecked.
        try {
            sqlNode = sqlParser.parseQuery();
        } catch (Exception e) {
            LOGGER.info("Calcite Parsing Exception :  ");
            Throwables.propagate(e);
        }
        // The maps are checked only after a successful parse, so a syntax error is reported before
        // a missing map.
        Preconditions.checkNotNull(this.tableToIdMap, "Table id map can not be null");
        Preconditions.checkNotNull(this.tableToColumnsMap, "Table column list can not be null");
        VisitorContext context = new VisitorContext(this.tableToIdMap, tableToColumnsMap);
        // jobContext must be set here; only the five-argument constructor supplies it.
        context.setPipelineId(jobContext.getPipelineId());
        sqlNode.accept(new ParseTreeVisitor(context));
        return context;
    }

    /**
     * Strips a single trailing semicolon and the whitespace after it, e.g. "SELECT 1;\n" becomes
     * "SELECT 1"; a second ";" is left in place.
     */
    private String purifySql(String sql){
        if(sql != null && sql.trim().endsWith(";")){
            sql = sql.substring(0, sql.lastIndexOf(';'));
        }
        return sql;
    }

    /**
     * The parser gets the semicolon-free text, while the factory choice looks at the original
     * text; both agree because only the start of the statement matters. For example, "create table
     * t (a int);" is parsed as "create table t (a int)" by SqlDdlParserImpl.
     */
    public SqlParser getSqlParser(String sql){
        return SqlParser.create( purifySql(sql),
                SqlParser.configBuilder()
                        .setParserFactory(parserImplFactory(sql))
                        .setQuoting(quoting)
                        .setUnquotedCasing(unquotedCasing)
                        .setQuotedCasing(quotedCasing)
                        .setConformance(conformance)
                        .build());
    }

    /**
     * Parses importSql again without catching errors, so a SqlParseException reaches the caller as
     * thrown; the table maps are not needed here.
     */
    public void fetchTableDetails(VisitorContext context) throws SqlParseException {
        LOGGER.info("Parsing query to fetch table names : {}", importSql);
        final SqlParser sqlParser = getSqlParser(importSql);
        SqlNode sqlNode = sqlParser.parseQuery();
        sqlNode.accept(new SourceTableVisitor(context));
    }

    /**
     * Uppercasing before the prefix test makes the match case-insensitive, so "  update t set a =
     * 1" counts, while a SELECT or INSERT returns false.
     */
    private boolean isDDLStatement(String sql) {
        String modifiedSql = sql.toUpperCase().trim();
        if(modifiedSql.startsWith("UPDATE") || modifiedSql.startsWith("CREATE")){
            return true;
        }
        return false;
    }
}
