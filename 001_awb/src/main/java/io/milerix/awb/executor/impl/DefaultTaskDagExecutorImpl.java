/*
 * Runs a DAG of task nodes on a fixed thread pool, and starts each node only after all of its
 * incoming nodes have finished. The calling thread in execute seeds a priority queue with the
 * start nodes. It then repeatedly takes a ready node, wraps it in a runnable and submits it, and
 * it waits on the queue's monitor when nothing is ready. A worker that succeeds marks its node
 * done under the queue lock, reports progress, enqueues successors whose dependencies are all
 * done, and then notifies the submitter. Both sides share the done set and the queued, running and
 * failed counters; one failure stops further submission and makes queued tasks skip.
 */
package io.milerix.awb.executor.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.executor.TaskDagExecutor;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.sdk.task.TaskNode;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.logger.AwbLogger;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Threaded Implementation of TaskDagExecutor.
 * For serial execution, run with 1 thread.
 *
 */
public class DefaultTaskDagExecutorImpl implements TaskDagExecutor {
    private static Logger LOGGER = LoggerFactory.getLogger(DefaultTaskDagExecutorImpl.class);
    private final int numThreads;
    private final double totalProgressPercentage;
    private final ListeningExecutorService pool;
    /**
     * Nodes whose dependencies are all done. Its monitor also guards the done-marking and is the
     * wait/notify channel between the workers and the submitting thread.
     */
    private final BlockingQueue<TaskNode> readyQueue;
    private JobContext jobContext;
    private HashSet<TaskNode> doneTasks;
    /**
     * Tasks handed to the pool whose runnable has not started yet. Together with doneTasks and
     * numRunningTasks, it tells the submitter when every node is accounted for.
     */
    private AtomicInteger numQueued;
    private AtomicInteger numRunningTasks;
    /**
     * Any non-zero value ends submission and makes queued runnables return without running.
     */
    private AtomicInteger numFailedTasks;


    /**
     * Leaves room for validation progress: if getValidationProgressPercent returns 10, the tasks
     * share 90 percent.
     */
    public DefaultTaskDagExecutorImpl(JobContext jobContext, int numThreads) {
        this(jobContext,numThreads,100 - JobConf.getInstance().getValidationProgressPercent());
    }

    public DefaultTaskDagExecutorImpl(JobContext jobContext, int numThreads, int totalProgressPercentage) {
        this.jobContext = jobContext;
        this.numThreads = numThreads;
        this.totalProgressPercentage = totalProgressPercentage;
        ThreadFactory tf = new ThreadFactoryBuilder().setNameFormat("awb-t-%d").build();
        // Fixed pool of numThreads threads, named awb-t-0, awb-t-1 and so on. With one thread,
        // nodes run one at a time.
        this.pool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(this.numThreads,tf));
        Comparator<TaskNode> nodePriorityComparator = new Comparator<TaskNode>() {
            @Override
            public int compare(TaskNode t1, TaskNode t2) {
                return Integer.compare(t1.getPriority(),t2.getPriority());
            }
        };
        // PriorityBlockingQueue polls the smallest element first, so a node with priority 1 leaves
        // before one with priority 5. The 3 is only the initial capacity.
        this.readyQueue = new PriorityBlockingQueue<TaskNode>(3,nodePriorityComparator);
        doneTasks = Sets.newHashSet();
        numRunningTasks = new AtomicInteger(0);
        numFailedTasks = new AtomicInteger(0);
        numQueued = new AtomicInteger(0);

        reset();
    }

    /**
     * Clears per-run state. execute calls it first so that counters from an earlier run do not
     * carry over.
     */
    private void reset() {
        this.readyQueue.clear();
        this.doneTasks.clear();
        this.numRunningTasks.set(0);
        this.numFailedTasks.set(0);
        this.numQueued.set(0);
    }

    @Override
    public synchronized TaskExecutorContext execute(Dag<TaskNode> taskDag) {
        reset();
        int numTasks = taskDag.getAllNodes().size();
        LOGGER.info("Trying to execute dag of size : {}, parallelism {}",numTasks,numThreads);
        List<ListenableFuture<?>> futures = Lists.newArrayList();
        TaskExecutorContext executorCtx = new TaskExecutorContextImpl(jobContext);
        try {
            // Only start nodes are queued up front; every other node enters the queue when its
            // last parent finishes.
            for (TaskNode taskNode : taskDag.getStartNodes()) {
                LOGGER.info("Adding start node to ready queue : {}",taskNode.getId());
                readyQueue.add(taskNode);
            }

            //launch all tasks
            while (!(numFailedTasks.get() > 0 || doneSubmittingAllTasks(taskDag))) {
                ListenableFuture<?> taskFuture = queueTask(taskDag, executorCtx);
                if(taskFuture != null){
                    futures.add(taskFuture);
                }
            }

            LOGGER.info("Done with {}/{} jobs, Num of failed jobs : {}. Waiting for {} queued and {} jobs to finish. Ready queue size {} ",doneTasks.size(),numTasks,numFailedTasks.get(), numQueued.get(), numRunningTasks.get(), readyQueue.size());
            //wait for all to get over; ignoring result as we already stronly handle it.
            //consolidate result to exception
            Futures.successfulAsList(futures).get();
            // get on a failed future throws ExecutionException. Its cause is reused if it is an
            // IWRunTimeException; otherwise the whole exception is wrapped.
            futures.forEach(listenableFuture -> {
                try {
                    listenableFuture.get();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    IWRunTimeException.propagate(e1.getCause() instanceof IWRunTimeException ? (IWRunTimeException) e1.getCause() : new IWRunTimeException("{TASK_EXECUTION_ERROR}", e1), "TASK_EXECUTION_ERROR");
                }
            });
            return executorCtx;
        } catch (Exception e) {
            LOGGER.error("Error while trying to execute task {}",e.getMessage());
            IWRunTimeException.propagate(e instanceof IWRunTimeException ? (IWRunTimeException) e : new IWRunTimeException("{TASK_EXECUTION_ERROR}", e), "TASK_EXECUTION_ERROR");
            return null;
        } finally {
            pool.shutdown();
        }
    }

    /**
     * There are two ways to be done: all nodes finished, or every node is finished, running or
     * waiting in the pool, so nothing is left to submit. With 5 nodes, 2 done, 1 running and 2
     * queued make 5, so submission stops.
     */
    private synchronized boolean doneSubmittingAllTasks(Dag<TaskNode> taskDag) {
        int numTasks = taskDag.getAllNodes().size();
        return (doneTasks.size() == numTasks
                || doneTasks.size() + numRunningTasks.get() + numQueued.get() == numTasks);
    }

    /**
     * Called with the queue monitor held, so checking emptiness and then waiting cannot miss a
     * worker's notify. Returns null instead of blocking once a task has failed or nothing remains
     * to submit.
     */
    private ListenableFuture<?> queueTask(Dag<TaskNode> taskDag, TaskExecutorContext executorCtx) throws InterruptedException {
        synchronized (readyQueue) {
            while (readyQueue.isEmpty()) {
                if (numFailedTasks.get() > 0) {
                    LOGGER.info("{} Task(s) failed, not adding further tasks",numFailedTasks.get());
                    return null;
                }
                if (doneSubmittingAllTasks(taskDag)) {
                    LOGGER.info("All tasks done / submitted");
                    return null;
                }
                LOGGER.debug("Waiting as ready queue is empty");
                // The monitor is released while waiting; a finishing worker's notify wakes this
                // thread to re-check the queue and the exit conditions.
                readyQueue.wait();
            }

            TaskNode taskNode = readyQueue.poll();
            LOGGER.debug("Submitting to pool from queue : {}",taskNode);
            Runnable taskRunnable = createRunnableForTask(taskDag, taskNode, executorCtx);
            // Counted under the lock before submit, so the node is never missing from every count
            // between leaving the ready queue and reaching the pool.
            numQueued.incrementAndGet();
            return pool.submit(taskRunnable);
        }

    }

    private Runnable createRunnableForTask(Dag<TaskNode> taskDag, TaskNode task, TaskExecutorContext executorCtx) {
        //this is the actual task runnable
        Runnable taskRunnable = () -> {
            // Records whether this runnable has added itself to numRunningTasks, so the count is
            // decremented exactly once on either path.
            boolean running = false;
            try {
                // Leaving the pool queue comes before the failure check, so a skipped task also
                // stops counting as queued.
                int numQueuedLeft = numQueued.decrementAndGet();
                AwbLogger.setIWMDC(jobContext);

                // A task that was queued before another one failed returns here without running
                // and without being marked done.
                if (numFailedTasks.get() > 0) {
                    LOGGER.warn("Some job has failed, skipping {}",task.getId());
                    return;
                }

                int taskNum = numRunningTasks.incrementAndGet();
                running = true;
                LOGGER.info("Picked up task {} : {}. Number of tasks in queue {}",taskNum,task,numQueuedLeft);
                TaskExecutor taskExecutor = TaskExecutorFactory.getExecutor(task, jobContext);
                taskExecutor.execute(task, executorCtx);
                LOGGER.info("Completed task {} : {}",taskNum,task);
                // Marking done and releasing successors happen under one lock, so two finishing
                // parents cannot both enqueue the same child. The task leaves the running count in
                // the same step, so doneSubmittingAllTasks never counts it twice.
                synchronized (readyQueue) {
                    numRunningTasks.decrementAndGet();
                    running = false;
                    doneTasks.add(task);
                    LOGGER.info("Completed Progress : {}/{} ",doneTasks.size(), taskDag.getAllNodes().size());
                    updateProgress(jobContext, doneTasks.size(), taskDag.getAllNodes().size());
                    // doneTasks already holds this task at this point, so getReadyTasks counts it
                    // as a met dependency.
                    checkAndAddReadyNodes(taskDag, task);
                }
            } catch (Throwable e) {
                LOGGER.debug("Failed {} : {}", task, Throwables.getStackTraceAsString(e));
                numFailedTasks.incrementAndGet();
                LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(e));
                IWRunTimeException.propagate(e instanceof IWRunTimeException ? (IWRunTimeException) e : new IWRunTimeException("{TASK_EXECUTION_ERROR}", e), "TASK_EXECUTION_ERROR");
            } finally {
                // Only a task that failed while running still counts as running here.
                if (running) {
                    numRunningTasks.decrementAndGet();
                }
                synchronized (readyQueue) {
                    //wake the submitting thread whenever a task finishes
                    LOGGER.debug("Notifying waiting threads");
                    // The only thread that waits on this monitor is the one in queueTask, so
                    // notify reaches the submitter.
                    readyQueue.notify();
                }
                AwbLogger.unsetIWMDC();
            }

        };
        return taskRunnable;
    }

    /**
     * Runs under the queue monitor from the worker. A node that is already queued or done would be
     * scheduled twice, so it throws instead; the runnable catches that throw and counts it as a
     * task failure.
     */
    private void checkAndAddReadyNodes(Dag<TaskNode> taskDag, TaskNode task) {
        Set<TaskNode> newReadyTasks = getReadyTasks(task, doneTasks, taskDag);
        LOGGER.info("Adding {} new ready tasks",newReadyTasks.size());
        for (TaskNode readyTask : newReadyTasks) {
            if (!readyQueue.contains(readyTask) && !doneTasks.contains(readyTask)) {
                readyQueue.add(readyTask);
            } else {
                LOGGER.error("Task already completed or in queue : {}", readyTask);
                throw new RuntimeException("Task already completed or in queue : " + readyTask);
            }
        }
    }

    /**
     * Each call adds the same share, not a running total. With totalProgressPercentage 90 and 4
     * nodes, each finished task adds floor(90 × 0.25) = 22, so rounding can leave the sum short of
     * 90. numDone is only logged.
     */
    private void updateProgress(JobContext jobContext, int numDone, int numTotal) {
        // Interactive jobs report no progress.
        if (jobContext.getJobType() == JobType.AWB_INTERACTIVE) {
            return;
        }
        int actualPercInc = (int) Math.floor((double) totalProgressPercentage * (1d / (double) numTotal));
        LOGGER.info("Updating Progress {}/{}.", numDone, numTotal);
        try {
            ProgressUtil.updateProgress(jobContext.getJobId(), (actualPercInc));
        } catch (Exception e) {
            LOGGER.debug("Exception while updating progress :{}",e.getMessage());
        }
    }

    /**
     * A successor is ready only when every one of its incoming nodes is done. If C depends on A
     * and B and A finishes first, B is unmet and C is skipped. When B finishes, both are done and
     * C is returned. Because calls are serialized by the queue lock, only the last parent to
     * finish releases C.
     */
    private Set<TaskNode> getReadyTasks(TaskNode task, Set<TaskNode> doneTasks, Dag<TaskNode> taskDag) {
        //if a task is done, check any outgoing nodes, add them to ready queue
        Set<TaskNode> newReadyTasks = new HashSet<>();
        taskDag.getOutgoingNodes(task).stream()
                .filter(outNode -> {

                    //get unmet deps
                    List<TaskNode> unmetDeps = taskDag.getIncomingNodes(outNode).stream().filter(incomingNode -> !doneTasks.contains(incomingNode)).collect(Collectors.toList());
                    unmetDeps.forEach(depTask -> LOGGER.debug("Unmet dependency {} for {}", depTask, outNode));
                    //if there are unmeted deps for this node(pending tasks), then dont schedule it
                    return unmetDeps.isEmpty();
                }).forEach(newReadyTask -> {
                    LOGGER.info("Adding task {} to ready queue", newReadyTask);
                    newReadyTasks.add(newReadyTask);
                }
        );
        return newReadyTasks;
    }
}
