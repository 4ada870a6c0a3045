/*
 * Mutable holder of two lists naming which batch engines support read operations and which support
 * write operations. The lists are stored as given, with no copy and no null check, so the holder
 * and its callers share the same list objects.
 */
package io.milerix.awb.sdk.engine;

import java.util.List;

public class SupportedExecutionEngines {

    private List<BatchEngine> supportedBatchEnginesForReadOperation;
    private List<BatchEngine> supportedBatchEnginesForWriteOperation;

    /**
     * Either list may be null; nothing here rejects it, so getters can return null.
     */
    public SupportedExecutionEngines(List<BatchEngine> supportedBatchEnginesForReadOperation,
                                        List<BatchEngine> supportedBatchEnginesForWriteOperation) {
        this.supportedBatchEnginesForReadOperation = supportedBatchEnginesForReadOperation;
        this.supportedBatchEnginesForWriteOperation = supportedBatchEnginesForWriteOperation;
    }

    public List<BatchEngine> getSupportedBatchEnginesForReadOperation() {
        return supportedBatchEnginesForReadOperation;
    }

    public List<BatchEngine> getSupportedBatchEnginesForWriteOperation() {
        return supportedBatchEnginesForWriteOperation;
    }

    /**
     * Replaces only the read list; the write list is untouched.
     */
    public void setSupportedBatchEnginesForReadOperation(List<BatchEngine> supportedBatchEnginesForRead) {
        this.supportedBatchEnginesForReadOperation = supportedBatchEnginesForRead;
    }

    public void setSupportedBatchEnginesForWriteOperation(List<BatchEngine> supportedBatchEnginesForWriteOperation) {
        this.supportedBatchEnginesForWriteOperation = supportedBatchEnginesForWriteOperation;
    }

}
