package io.milerix.awb.sdk.job.handler;

/**
 * Handler class Interactive Pipeline Requests.
 * */
public interface InteractiveJobHandler {
	/**
	 * Handles one interactive request from its command-line arguments and returns the response as
	 * a string.
	 */
	public String handleRequest(String[] commandLineArgs);
}
