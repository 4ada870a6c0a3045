package io.milerix.awb.utils.watermark;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.Column;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.date.DateUtil;
import io.milerix.metadata.impl.dto.control_table.watermark.WatermarkEntity;
import io.milerix.platform.common.core.EntityJobType;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaterMarkHandler {


    /**
     * Null by default, so "default" low and high watermarks mean no bound.
     */
    public static String DEFAULT_WATER_MARK = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(WaterMarkHandler.class) ;

    private SourceNode sourceNode;

    private JobContext jobContext;

    private WatermarkEntity watermarkEntity;

    private WatermarkEntity oldWatermarkEntity;

    private String currentJobStartTime;



    /**
     * Looks up the previous watermark for this source node by id, then computes the watermarks at
     * construction time.
     */
    public WaterMarkHandler(SourceNode sourceNode, JobContext jobContext) {
        this.sourceNode = sourceNode;
        this.jobContext = jobContext;
        Map<String, WatermarkEntity> watermarkProperties=jobContext.getAuditControlContext().getWatermarkProperties();
        if(watermarkProperties!=null) {
            oldWatermarkEntity = watermarkProperties.get(sourceNode.getId());
        }
        // The job start time in UTC is stored on the new entity and used as the high watermark
        // fallback.
        currentJobStartTime = DateUtil.toUTCString(jobContext.getJobStartTime());
        loadWatermarks();
    }



    public String getLowWatermarkValue() {
        //Enclosing watermark within single quotes, only if it is not null and a string type filter.
        return getWatermarkValueWithQuotes(watermarkEntity.getLowWatermark());
    }

    public String getHighWatermarkValue() {
        //Enclosing watermark within single quotes, only if it is not null and a string type filter.
        return getWatermarkValueWithQuotes(watermarkEntity.getHighWatermark());
    }

    public WatermarkEntity getWatermark() {
        return this.watermarkEntity;
    }

    /*
    Rules to set Low and High watermarks.

    1. If the job is not a pipeline build and jobType is AWB_INTERACTIVE, low and high watermarks are the defaults.
    2. Otherwise:
    a) No previous watermark entry:
        - incremental load: low watermark is the default, high watermark is the last merged watermark;
          if that is null and the watermark column is the default one, the current job start time.
        - full load: low and high watermarks are the defaults.
    b) Previous watermark entry exists, full load: low and high watermarks are the defaults.
    c) Previous watermark entry exists, incremental load:
        - no old watermark column: if the new column is the default watermark column, low watermark is the old
          job start time and high watermark is the last merged watermark or the current job start time;
          else low watermark is the default and high watermark is the last merged watermark.
        - same watermark column: low watermark is the old high watermark, high watermark is the last merged watermark.
        - different watermark column: low watermark is the default, high watermark is the last merged watermark.
        In both cases a null high watermark falls back to the current job start time for the default watermark column.
    d) Watermark values set in the pipeline parameters override the values above.
     */

    private void loadWatermarks() {
        String watermarkColumnName = null;
        // Only incremental sources have a watermark column; for full loads it stays null.
        if (sourceNode.loadIncrementally()) {
            watermarkColumnName = sourceNode.getIncrementalLoadWatermarkColumn().getGivenName();
        }
        String lowWatermark;
        String highWatermark;
        String entityJobType=jobContext.getJobConf().getEntityJobType();
        // Computed watermarks apply to pipeline builds and to any job type other than
        // AWB_INTERACTIVE.
        if(EntityJobType.pipeline_build.name().equalsIgnoreCase(entityJobType) ||!(jobContext.getJobType()== JobType.AWB_INTERACTIVE)){
            if(oldWatermarkEntity==null){
                //No previous watermark entry
                if(sourceNode.loadIncrementally()){
                    lowWatermark=getDefaultLowWaterMark();
                    highWatermark = sourceNode.getlastMergedWatermark();
                    // Assumes watermarkColumnName is non-null, which holds because this branch is
                    // incremental.
                    if(highWatermark==null && watermarkColumnName.equalsIgnoreCase(sourceNode.getProperties().getDefaultWatermarkColumnName()))
                        highWatermark=currentJobStartTime;
                }else{
                    lowWatermark=getDefaultLowWaterMark();
                    highWatermark=getDefaultHighWaterMark();
                }
            }else{
                //A previous watermark entry exists

                String oldWatermarkColumnName = oldWatermarkEntity.getWatermarkColumn();
                if(sourceNode.loadIncrementally()){
                    if(oldWatermarkColumnName == null){
                        LOGGER.info("Control table for the source {} already exists but does not contain watermark column. Probably source node has been configured from full load to incremental load.",sourceNode.getName());
                        //Old metadata table does not have watermark column.Probably it has been configured from full load to incremental load.
                        if(watermarkColumnName.equalsIgnoreCase(sourceNode.getProperties().getDefaultWatermarkColumnName())){
                            // Continues from where the previous run started, since the old entry
                            // has no high watermark for this column.
                            lowWatermark=oldWatermarkEntity.getJobStartTimestamp();
                            if(sourceNode.getlastMergedWatermark()!=null){
                                highWatermark=sourceNode.getlastMergedWatermark();
                            }else
                                highWatermark=currentJobStartTime;
                        }else{
                            lowWatermark=getDefaultLowWaterMark();
                            highWatermark=sourceNode.getlastMergedWatermark();
                        }

                    }else{
                        if(oldWatermarkColumnName.equalsIgnoreCase(watermarkColumnName)){
                            // Same watermark column: continue from the previous high watermark
                            lowWatermark=oldWatermarkEntity.getHighWatermark();
                            highWatermark=sourceNode.getlastMergedWatermark();
                        }else{
                            // If old watermark column is not same as current then low water mark will be default high water mark will be last merged watermark
                            lowWatermark=getDefaultLowWaterMark();
                            highWatermark=sourceNode.getlastMergedWatermark();
                        }
                        // Reached only after the branches above set highWatermark to the last
                        // merged watermark, so a null here means that was null and the job start
                        // time is used.
                        if(highWatermark ==null && watermarkColumnName.equalsIgnoreCase(sourceNode.getProperties().getDefaultWatermarkColumnName())){
                            //Default watermark column without a merged watermark falls back to the job start time
                            if(sourceNode.getlastMergedWatermark()!=null){
                                highWatermark=sourceNode.getlastMergedWatermark();
                            }else
                                highWatermark=currentJobStartTime;
                        }
                    }
                }else{
                    //If source node watermark column is null but old watermark column is not null . Probably source node has been configured from incremental to full load.
                    if(oldWatermarkColumnName!=null){
                        LOGGER.info("Source watermark column for source : {} is null but old watermark control table has watermark column set. Probably source node has been configured from incremental to full load." ,sourceNode.getName());
                    }
                    lowWatermark=getDefaultLowWaterMark();
                    highWatermark=getDefaultHighWaterMark();
                }
            }

            // Override only when the key is both declared as a pipeline parameter and already has
            // a job variable; quotes are stripped so they are not doubled later.
            Map<String,String> pipelineParams=jobContext.getJobConf().getPipelineParameters();
            if(pipelineParams!=null){
                //Pipeline parameters override the computed watermarks.
                if(pipelineParams.containsKey(getLowWatermarkKey())&&jobContext.getVariable(getLowWatermarkKey())!=null){
                    lowWatermark=removeQuotesFromWatermark((String) jobContext.getVariable(getLowWatermarkKey()).get());
                    LOGGER.info("Using low watermark from params : "+lowWatermark);
                }

                if(pipelineParams.containsKey(getHighWatermarkKey())&&jobContext.getVariable(getHighWatermarkKey())!=null){
                    highWatermark=removeQuotesFromWatermark((String) jobContext.getVariable(getHighWatermarkKey()).get());
                    LOGGER.info("Using high watermark from params : "+highWatermark);
                }
            }

        }else{
            lowWatermark=getDefaultLowWaterMark();
            highWatermark=getDefaultHighWaterMark();
        }

        // Order matters: overrides and reset run on the computed entity before the variables are
        // published.
        watermarkEntity = new WatermarkEntity();
        watermarkEntity.setWatermarkColumn(watermarkColumnName);
        watermarkEntity.setLowWatermark(lowWatermark);
        watermarkEntity.setHighWatermark(highWatermark);
        watermarkEntity.setJobStartTimestamp(currentJobStartTime);
        overrideWatermark(watermarkEntity);
        setWatermarkParams();
        LOGGER.info("Using watermarks {} and {} for {}.",watermarkEntity.getLowWatermark(),watermarkEntity.getHighWatermark(),sourceNode.getName());
    }

    /**
     * Variable keys take the form "<source name>.lowWatermark", e.g. "orders.lowWatermark".
     */
    private String getLowWatermarkKey(){
        return new StringBuilder().append(sourceNode.getName()).append(".").append("lowWatermark").toString();
    }

    private String getHighWatermarkKey(){
        return new StringBuilder().append(sourceNode.getName()).append(".").append("highWatermark").toString();
    }

    private String getDefaultLowWaterMark(){
        return DEFAULT_WATER_MARK;
    }

    private String getDefaultHighWaterMark(){
        return DEFAULT_WATER_MARK;
    }

    /**
     * Existing variables, such as pipeline parameters, are left untouched; new ones are lazy
     * suppliers evaluated when read.
     */
    private void setWatermarkParams(){
        if(jobContext.getVariable(getLowWatermarkKey())==null){
            jobContext.setVariable(getLowWatermarkKey(),()->{
                if (getLowWatermarkValue() == null && AwbUtil.getExecutionEnvironment() == ExecutionMode.Env.HADOOP) {

                    // On HADOOP a null low watermark becomes the quoted epoch in UTC so a range
                    // filter still has a lower bound.
                    return String.format("'%s'", DateUtil.toUTCString(new Date(0)));
                }
                return getLowWatermarkValue();
            });
        }

        if(jobContext.getVariable(getHighWatermarkKey())==null){
            jobContext.setVariable(getHighWatermarkKey(),()->{
                if (getHighWatermarkValue() == null && AwbUtil.getExecutionEnvironment() == ExecutionMode.Env.HADOOP) {
                    // On HADOOP a null high watermark becomes the quoted job start time.
                    return String.format("'%s'", currentJobStartTime);
                }
                return getHighWatermarkValue();
            });
        }
    }

    /**
     * For views, a low watermark above the high one with pending CDC is set equal to the high
     * watermark. The comparison is lexicographic on strings.
     */
    private void overrideWatermark(WatermarkEntity watermarkEntity){

        if(sourceNode.isView()){
            String lowWatermark=watermarkEntity.getLowWatermark();
            String highWatermark=watermarkEntity.getHighWatermark();
            if (lowWatermark!=null && highWatermark!=null && lowWatermark.compareTo(highWatermark) > 0){
                LOGGER.warn("Issue with watermarks. Please check lowWatermark = {}, highWatermark= {}", watermarkEntity.getLowWatermark(), watermarkEntity.getHighWatermark());

                //Checking if any CDCs are pending, if Yes, then copy High to Low Watermark value
                long pending_cdc = AwbMetastoreUtil.getTablePendingCDC(sourceNode.getTableId());
                if (pending_cdc > 0) {
                    LOGGER.warn("Pending CDCs {} on Table {}", pending_cdc, sourceNode.getTableName());
                    watermarkEntity.setLowWatermark(watermarkEntity.getHighWatermark());
                }
            }


        }

        // Sources listed in the job conf reset watermarks get both bounds set back to the
        // defaults, matched case-insensitively by name, overriding everything above.
        List<String> jobConfSources=JobConf.getInstance().resetWatermarks();
        if(!jobConfSources.isEmpty()){
            jobConfSources.forEach(sourceName->
                    {
                        if(sourceName.equalsIgnoreCase(sourceNode.getName())){
                            watermarkEntity.setLowWatermark(getDefaultLowWaterMark());
                            watermarkEntity.setHighWatermark(getDefaultHighWaterMark());
                        }
                    }
            );
        }

    }

    /**
     * UDF expressions are returned as is so they stay callable; otherwise non-null values on
     * string-typed columns are wrapped, e.g. abc becomes 'abc'.
     */
    private String getWatermarkValueWithQuotes(String watermark){
        if (containsUDFExpression(watermark)){
            return watermark;
        }
        if (watermark != null && isWaterMarkStringTypeFilter()) {
            return "'" + watermark + "'";
        }
        return watermark;
    }

    private String removeQuotesFromWatermark(String watermark){
        if (watermark != null && !watermark.isEmpty()) {
            // Strips one pair of enclosing single quotes only; a lone "'" is left as is.
            if (watermark.length() >= 2 && watermark.startsWith("'") && watermark.endsWith("'")) {
                return watermark.substring(1, watermark.length() - 1);
            }
        }
        return watermark;
    }

    private boolean containsUDFExpression(String watermark){
        if (watermark != null) {
            // Default matches any value containing "(" followed later by ")", e.g. now(); the job
            // conf regex replaces it when set.
            String udfExpressionRegex = "^.*[\\(].*[\\)].*$";

            if (jobContext.getJobConf().getDTUdfMatchingRegex() != null) {
                udfExpressionRegex = jobContext.getJobConf().getDTUdfMatchingRegex();
            }
            Pattern pattern = Pattern.compile(udfExpressionRegex);
            Matcher matcher = pattern.matcher(watermark);
            return matcher.matches();
        }
        return false;
    }

    /**
     * False for full loads, and for incremental loads whose column has no SQL type.
     */
    private boolean isWaterMarkStringTypeFilter() {
        if(sourceNode.loadIncrementally()) {
            Column watermarkColumn = (Column) sourceNode.getIncrementalLoadWatermarkColumn();
            Integer sqlType =watermarkColumn.getSqlType();
            if(sqlType!=null&&AwbUtil.isStringTypeFilter(sqlType)){
                return true;
            }
        }
        return false;
    }


}
