/*
 * Buffers log objects from any thread in an unbounded queue and passes them, sorted by type, to
 * the subclass's logsHandle. The first collectLog starts one daemon worker that waits up to 200 ms
 * for a log, takes up to 99 more and hands the batch on. closeLog stops that worker, waits for it,
 * then delivers whatever is still queued on the calling thread; a later collectLog starts a new
 * worker.
 */
package cn.teldeno.framework.core.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Module：日志收集，后台线程按类型分批交给 logsHandle</p>
 */
public abstract class LogsHandle {

    /**
     * One polled log plus drainTo's limit of BATCH_SIZE - 1 caps a batch at 100, so 250 logs
     * already queued go out as 100, 100 and 50.
     */
    private static final int BATCH_SIZE = 100;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    /**
     * volatile so the worker sees closeLog's false at its next loop check, at most one 200 ms poll
     * later.
     */
    private volatile boolean running;

    private Thread worker;

    /**
     * 分批处理日志，三个集合都不为null
     */
    public abstract void logsHandle(List<AccessLog> alogs, List<MaliciousLog> mlogs, List<OperationLog> ologs);

    /**
     * 日志入队，立即返回
     */
    public void collectLog(Object log) {
        queue.offer(log);
        synchronized (this) {
            // Checked under the lock so concurrent first calls start only one worker.
            if (worker == null) {
                running = true;
                worker = new Thread(this::work, "alpha-logs");
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    /**
     * 交出队列中剩余的日志，并停止后台线程
     */
    public void closeLog() {
        Thread stopping;
        synchronized (this) {
            stopping = worker;
            worker = null;
            running = false;
        }
        if (stopping != null) {
            try {
                // Joining first keeps the worker and the final drain from delivering logs at the
                // same time.
                stopping.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<Object> rest = new ArrayList<>();
        queue.drainTo(rest);
        handle(rest);
    }

    private void work() {
        while (running) {
            try {
                Object first = queue.poll(200, TimeUnit.MILLISECONDS);
                if (first != null) {
                    List<Object> batch = new ArrayList<>();
                    batch.add(first);
                    queue.drainTo(batch, BATCH_SIZE - 1);
                    handle(batch);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // The failing batch is dropped, and the loop goes on with later logs.
                logger.error("日志处理异常:", e);
            }
        }
    }

    private void handle(List<Object> batch) {
        List<AccessLog> alogs = new ArrayList<>();
        List<MaliciousLog> mlogs = new ArrayList<>();
        List<OperationLog> ologs = new ArrayList<>();
        for (Object log : batch) {
            if (log instanceof AccessLog) {
                alogs.add((AccessLog) log);
            } else if (log instanceof MaliciousLog) {
                mlogs.add((MaliciousLog) log);
            } else if (log instanceof OperationLog) {
                ologs.add((OperationLog) log);
            }
        }
        // A batch holding only objects of other types still calls logsHandle with three empty
        // lists; an empty batch, as closeLog may pass, calls nothing.
        if (!batch.isEmpty()) {
            logsHandle(alogs, mlogs, ologs);
        }
    }
}
