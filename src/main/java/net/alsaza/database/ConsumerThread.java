/*
 * Buffers database write tasks in a static queue and runs them on one background thread. Callers
 * add tasks through queue once start has run and the database is open. The thread waits briefly
 * for a first task, drains up to 999 more and hands the batch to process, which runs them in one
 * transaction under the database lock. A failing task is logged and skipped, so the rest of its
 * batch still commits. shutdown clears the running flag, and the loop goes on until the queue is
 * empty, with shutdown waiting up to 30 seconds.
 */
package net.alsaza.database;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.alsaza.AlsaZa;

/**
 * Перекладывает ожидающие записи в БД фоновым потоком.
 * Потребитель забирает пачку задач из очереди, пишет всё батчем в одной
 * транзакции и глотает ошибки: одна битая запись не должна убить весь логгер.
 */
public final class ConsumerThread implements Runnable {

    /** Задача записи: получает соединение и пишет строки. */
    @FunctionalInterface
    public interface DbTask {
        void run(Connection connection) throws Exception;
    }

    /**
     * Unbounded and shared by every producer and the single consumer thread.
     */
    private static final BlockingQueue<DbTask> QUEUE = new LinkedBlockingQueue<>();
    private static final int MAX_BATCH = 1000;
    /**
     * Volatile so the consumer loop sees the write made by shutdown on another thread.
     */
    private static volatile boolean running = false;
    private static Thread thread;

    public static void start() {
        if (running) return;
        running = true;
        thread = new Thread(new ConsumerThread(), "AlsaZa-Consumer");
        // Non-daemon, so JVM exit waits for the thread instead of cutting off a batch.
        thread.setDaemon(false);
        thread.start();
    }

    public static void queue(DbTask task) {
        // Tasks offered before start, after shutdown, or while no connection is open are dropped
        // without notice.
        if (!running || !Database.isReady()) return;
        QUEUE.add(task);
    }

    public static int size() {
        return QUEUE.size();
    }

    public static void shutdown() {
        running = false;
        if (thread != null) {
            try {
                thread.join(30_000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        // Checking the queue as well lets tasks queued before shutdown still be written after
        // running turns false.
        while (running || !QUEUE.isEmpty()) {
            try {
                // The 500 ms timeout lets an idle loop recheck running instead of blocking
                // forever.
                DbTask first = QUEUE.poll(500, TimeUnit.MILLISECONDS);
                if (first == null) continue;
                List<DbTask> batch = new ArrayList<>();
                batch.add(first);
                // One polled task plus at most 999 drained caps a batch at MAX_BATCH = 1000.
                QUEUE.drainTo(batch, MAX_BATCH - 1);
                process(batch);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                AlsaZa.LOGGER.error("[AlsaZa] Consumer error", e);
            }
        }
    }

    private static void process(List<DbTask> batch) {
        synchronized (Database.lock()) {
            Connection connection = Database.connection();
            // With no open connection the whole batch is dropped.
            if (connection == null) return;
            try {
                connection.setAutoCommit(false);
                for (DbTask task : batch) {
                    try {
                        task.run(connection);
                    } catch (Exception e) {
                        AlsaZa.LOGGER.error("[AlsaZa] Failed to write log entry", e);
                    }
                }
                connection.commit();
            } catch (Exception e) {
                AlsaZa.LOGGER.error("[AlsaZa] Failed to commit batch", e);
            } finally {
                // Restores auto-commit so other users of the shared connection are not left inside
                // a transaction.
                try { connection.setAutoCommit(true); } catch (Exception ignored) {}
            }
        }
    }
}
