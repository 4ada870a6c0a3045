/*
 * Wraps a failure from running an interactive pipeline for one view node and turns its cause into
 * display strings once, at construction. The title is the cause's own message. The detail is the
 * message of the deepest root cause, where an IWRunTimeException's propagated exception is
 * preferred over the wrapper itself. Fallbacks fill any part that is missing, and a null cause
 * leaves all text fields null.
 */
package io.milerix.awb.exception;

import com.google.common.base.Throwables;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class InteractivePipelineException extends Exception {

  private String viewNodeId;
  private String errorTitle;
  private String detailedErrorMessage;
  private String stackTraceAsString;

  public InteractivePipelineException(String viewNodeId, Throwable e) {
    super(e);
    this.viewNodeId = viewNodeId;
    if (e != null) {
      this.errorTitle = e.getMessage();
      Throwable rootCause = null;
      // The propagated exception is checked first so that its root, rather than the wrapper's
      // chain, supplies the detail message.
      if (e instanceof IWRunTimeException && ((IWRunTimeException) e).getPropagatedException() != null) {
        rootCause = Throwables.getRootCause(((IWRunTimeException) e).getPropagatedException());
      } 
      if (rootCause == null) {
        rootCause = Throwables.getRootCause(e);
      }
      if (rootCause != null) {
        this.detailedErrorMessage = rootCause.getMessage();
      }
      if (this.errorTitle == null) {
        this.errorTitle = "Interactive pipeline execution error";
      }

      // When the root cause has no message, the detail falls back to the full stack trace of the
      // direct cause.
      if (this.detailedErrorMessage == null) {
        this.detailedErrorMessage = ExceptionUtils.getStackTrace(e);
      }

      this.stackTraceAsString = ExceptionUtils.getStackTrace(e);
    }
    
  }
  public String getViewNodeId() {
    return viewNodeId;
  }

  public String getErrorTitle() {
    return errorTitle;
  }

  public String getDetailedErrorMessage() {
    return detailedErrorMessage;
  }

  public String getStackTraceAsString() {
    return stackTraceAsString;
  }

}
