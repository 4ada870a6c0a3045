/*
 * Turns any Throwable into an IWRunTimeException, renders it as a short and a detailed message,
 * and packages those messages as a PipelineExecutionException. The static message helpers wrap any
 * input that is not already an IWRunTimeException under the {PIPELINE_EXECUTION_ERROR} key. The
 * instance mapper is set up through withErrorNode and build. When a node is set, the messages are
 * attached to that node's errors; otherwise they are written onto a PipelineExecutionException
 * carried inside the IWRunTimeException.
 */
package io.milerix.awb.utils.exception;

import com.google.common.collect.Sets;

import io.milerix.awb.dag.impl.exceptions.CycleDetectedException;
import io.milerix.awb.dag.impl.exceptions.DuplicateNodeException;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;

public class ExceptionMapper {
    /**
     * The node that receives the error; it stays null unless withErrorNode sets it, which changes
     * what mapToPipelineExecutionException returns.
     */
    private PipelineNode errorNode;

    public static String getErrorMessage(Throwable e) {
        IWRunTimeException runTimeException;
        if(e instanceof IWRunTimeException) {
            runTimeException = (IWRunTimeException)e;
        }else{
            runTimeException = new IWRunTimeException("{PIPELINE_EXECUTION_ERROR}", e);
        }
        // The result has the form [identifier: code]: message, built from the wrapped exception's
        // fields.
        String errorMessage = "["+runTimeException.getErrorIdentifier()+": "+runTimeException.getErrorCode()+"]: "+runTimeException.getErrorMessage();
        return errorMessage;
    }

    public static String getDetailedErrorMessage(Throwable e) {
        IWRunTimeException runTimeException;
        if(e instanceof IWRunTimeException) {
            runTimeException = (IWRunTimeException)e;
        }else{
            runTimeException = new IWRunTimeException("{PIPELINE_EXECUTION_ERROR}", e);
        }
        return runTimeException.getDetailedErrorMessage();
    }

    public Exception mapToPipelineExecutionException(Throwable e) {
        IWRunTimeException runTimeException;
        // The order of checks matters: an existing IWRunTimeException keeps its own key, and the
        // two DAG exceptions must be tested before the general RuntimeException branch.
        if(e instanceof IWRunTimeException) {
            runTimeException = (IWRunTimeException)e;
        }else if(e instanceof CycleDetectedException) {
            runTimeException = new IWRunTimeException("{PIPELINE_CYCLE_DETECTED_ERROR}", e);
        } else if(e instanceof DuplicateNodeException) {
            runTimeException = new IWRunTimeException("{DUPLICATE_NODE_ERROR}", e);
        }else if(e instanceof RuntimeException) {
            runTimeException = new IWRunTimeException("{PIPELINE_EXECUTION_ERROR}", e);
        } else{
            // Checked exceptions and null land here; one level of cause is unwrapped when present,
            // so the message reflects the inner error.
            Throwable t = e;
            if(e != null && e.getCause() != null)
                t=e.getCause();
            runTimeException = new IWRunTimeException("{PIPELINE_EXECUTION_ERROR}", t);
        }
        String errorMessage = getErrorMessage(runTimeException);
        String detailedErrorMessage = getDetailedErrorMessage(runTimeException);
        PipelineExecutionException pipelineExecutionException = null;
        // Without an error node and without a propagated PipelineExecutionException, neither
        // branch runs and the method returns null.
        if(errorNode != null) {
            errorNode.getErrors().addError(Code.SEMANTIC_ERROR, Severity.HIGH, errorMessage, errorNode.getId(), detailedErrorMessage);
            pipelineExecutionException = new PipelineExecutionException(Sets.newHashSet(errorNode));
        }else if(runTimeException.getPropagatedException() instanceof PipelineExecutionException) {
            pipelineExecutionException = (PipelineExecutionException) runTimeException.getPropagatedException();
            pipelineExecutionException.getValidationError().setValidationErrorMessage(errorMessage);
            pipelineExecutionException.getValidationError().setValidationErrorDetail(detailedErrorMessage);
        }
        return pipelineExecutionException;
    }


    public ExceptionMapper withErrorNode(PipelineNode errorNode) {
        this.errorNode = errorNode;
        return this;
    }

    public ExceptionMapper build() {
        // Requires withErrorNode to have set a non-null node; mapToPipelineExecutionException
        // itself does not check this.
        if(errorNode == null) {
            throw new UnsupportedOperationException("error Node Id has to be there");
        }
        return this;
    }
}
