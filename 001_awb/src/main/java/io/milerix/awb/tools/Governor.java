/*
 * Reports job state changes for tables and pipelines to a remote governor service over HTTP and
 * retries failed calls. Each public method fixes an entity type and action, then delegates to
 * processState. processState reads the governor host, port and timeout from JobConf on every call.
 * Tables are sent by POST with a JSON body, and other entity types by PUT with the id in the path.
 * Failures are logged and never thrown, so callers go on even if the entity stays locked.
 */
package io.milerix.awb.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.platform.common.exception.IWException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Governor {

    /**
     * Entity types; for non-table calls the type is also the path segment, e.g.
     * /api/pipeline/{id}/process/{action}.
     */
    private static final String TABLE = "table";
    private static final String PIPELINE = "pipeline";

    /**
     * Action names go into the URL path after /process/; tables and pipelines share the fail
     * action.
     */
    private static final String meta_completed = "meta_completed";
    private static final String crawl_aborted = "crawl_aborted";
    private static final String export_data_completed = "export_data_completed";
    private static final String build_completed = "build_completed";
    private static final String fail = "fail";
    private static final String crawl_completed = "crawl_completed";

    /**
     * Retry count and pause between attempts are fixed at class load from Constants, not read from
     * JobConf.
     */
    private static final int totalNumRetries = Constants.DEFAULT_GOVERNOR_CLIENT_NUM_RETRIES;
    private static final int retryTimeoutMs = Constants.DEFAULT_GOVERNOR_CLIENT_RETRY_TIMEOUT_MS;

    private static final Logger LOGGER = LoggerFactory.getLogger(Governor.class.getName());

    /**
     * Sends one state update and retries up to totalNumRetries times. The inner catch logs and
     * rethrows so that the outer catch can sleep retryTimeoutMs before the next pass. That sleep
     * also runs after the final failed attempt.
     */
    private static void processState(String jobId, String entityId, String entityType, String methodAction, String jobType) {

        String govUrl = JobConf.getInstance().getGovernorIp();
        int govPort = JobConf.getInstance().getGovernorPort();
        // The setting is in seconds, so 30 becomes 30000 ms; it is applied only as the read
        // timeout.
        int govRequestTimeoutMs = JobConf.getInstance().getGovernorRequestTimeoutSec() * 1000;

        HttpURLConnection conn = null;

        boolean success = false;
        int retries = 0;
        // A null jobType becomes the literal text null, which table requests then send as
        // job_type.
        if(jobType == null) {
            jobType = "null";}
        LOGGER.info("jobType is :" + jobType);
        // retries is incremented inside the test. With totalNumRetries at 3, the checks see 0, 1
        // and 2 and run three attempts; the fourth check sees 3 and stops.
        while( (retries++ < totalNumRetries) && !success) {
            try {
                try {
                    if(entityType.equals(TABLE)) {
                        JSONObject parameters = new JSONObject();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("table_id", entityId);
                        // After Jackson serializes it below, the body is
                        // {"tables":[{"table_id":entityId}]}.
                        parameters.put("tables", new JSONObject[]{jsonObject});


                        URL url = new URL("http://" + govUrl + ":" + govPort + "/api/tables/process/" + methodAction +"?job_id="+ jobId +"&job_type="+jobType);
                        LOGGER.info("URL is  :" + url.toString());
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        conn.setReadTimeout(govRequestTimeoutMs);

                        // Getting the output stream opens the connection, so this branch needs no
                        // explicit connect.
                        OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream());
                        ObjectMapper mapper = new ObjectMapper();
                        wr.write(mapper.writeValueAsString(parameters));
                        wr.flush();
                    }
                    else{
                        // Non-table entities carry the id in the path, send no body and omit
                        // job_type.
                        URL url = new URL("http://" + govUrl + ":" + govPort + "/api/" + entityType + "/" + entityId + "/process/" + methodAction + "?job_id=" + jobId);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setDoOutput(true);
                        conn.setRequestMethod("PUT");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setReadTimeout(govRequestTimeoutMs);
                        conn.connect();

                    }

                    // Reading the input stream completes the request; an error status of 400 or
                    // above makes getInputStream throw, which counts as a failed attempt.
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder responseBuilder = new StringBuilder();
                    while ((line = bReader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    JSONParser parser = new JSONParser();

                    JSONObject jsonResponse = (JSONObject) parser.parse(responseBuilder.toString());

                    // Table responses carry a per-table outcome at result.tables[0].response; a
                    // result there equal to the text null marks the update as failed.
                    if(entityType.equals(TABLE)) {
                        JSONObject result = (JSONObject) jsonResponse.get("result");
                        JSONArray resultArray=(JSONArray)result.get("tables");
                        JSONObject tableResponse=(JSONObject)resultArray.get(0);
                        JSONObject tableResult=(JSONObject)tableResponse.get("response");
                        if (tableResult.get("result").toString().compareToIgnoreCase("null") == 0) {
                            LOGGER.error("{}: {}", jobId, "Failed to update the state of " +  entityType + ": " + entityId + " for action: " + methodAction);
                            LOGGER.error("{}: {}", jobId, jsonResponse.get("error").toString());
                            throw new IWException("Error: " + tableResult.get("error").toString());
                        }
                    }
                    // A top-level result equal to the text null, in any case, is a failure; a
                    // missing or JSON-null result throws on toString and is retried the same way.
                    if (jsonResponse.get("result").toString().compareToIgnoreCase("null") == 0) {
                        LOGGER.error("Failed to update the state of " + entityType + ": " + entityId + " for action: " + methodAction);
                        LOGGER.error(jsonResponse.get("error").toString());
                        throw new IWException("Error: " + jsonResponse.get("error").toString());
                    } else
                        LOGGER.info("Current state of " + entityType + ": " + entityId + " is " + jsonResponse.get("result"));
                    // Reached only when none of the checks above threw, and it ends the loop.
                    success = true;
                } catch (Exception ex) {
                    LOGGER.error("Failed to communicate with Governor service. ", ex);
                    throw new Exception(ex);
                } finally {
                    // Disconnect runs on success and on failure, before any retry sleep.
                    if (conn != null)
                        conn.disconnect();
                }
            } catch (Exception ex) {
                LOGGER.warn("Retry attempt: " + retries + " after " + retryTimeoutMs + " milliseconds");
                try {
                    Thread.sleep(retryTimeoutMs);
                } catch(InterruptedException iex) {
                    // An interrupt is only logged, and the loop goes on to the next attempt.
                    LOGGER.error("Caught: " + Throwables.getStackTraceAsString(iex));
                }
            }
        }
        // Callers get no signal of failure, and this log is the only trace of it.
        if(!success)
            LOGGER.error("Failed to process entity state after " + totalNumRetries +" attempt(s). This may result in entity to remain locked after job finishes.");
    }


    public static void tableCrawlCompleted(String jobId, String entityId) {
        processState(jobId, entityId, TABLE, crawl_completed, null);
    }

    /**
     * Only this method and tableExportDataFailed forward a job type; every other method passes
     * null.
     */
    public static void tableCrawlFailed(String jobId, String entityId, String jobType) {
        processState(jobId, entityId, TABLE, fail, jobType);
    }

    public static void tableCrawlAborted(String jobId, String entityId) {
        processState(jobId, entityId, TABLE, crawl_aborted, null);
    }

    public static void tableExportDataCompleted(String jobId, String entityId) {
        processState(jobId, entityId, TABLE, export_data_completed, null);
    }

    public static void tableExportDataFailed(String jobId, String entityId, String jobType) {
        processState(jobId, entityId, TABLE, fail, jobType);
    }

    public static void tableMetadataCrawlCompleted(String jobId, String entityId) {
        processState(jobId, entityId, TABLE, meta_completed, null);
    }

    public static void tableMetadataCrawlFail(String jobId, String entityId) {
        processState(jobId, entityId, TABLE, fail, null);
    }

    public static void pipelineBuildCompleted(String jobId, String entityId) {
        processState(jobId, entityId, PIPELINE, build_completed, null);
    }

    public static void pipelineBuildFailed(String jobId, String entityId) {
        processState(jobId, entityId, PIPELINE, fail, null);
    }

    public static void pipelineMetadataCompleted(String jobId, String entityId) {
        processState(jobId, entityId, PIPELINE, meta_completed, null);
    }


    public static void pipelineMetadataFailed(String jobId, String entityId) {
        processState(jobId, entityId, PIPELINE, fail, null);
    }

}
