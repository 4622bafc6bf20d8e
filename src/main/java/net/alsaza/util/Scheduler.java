/*
 * Runs delayed callbacks on the server thread, counting time in server ticks. schedule queues each
 * task stamped with a target tick. onServerTick must be registered on the event bus as an instance
 * for any task to run. It advances the counter and runs every due task after each tick.
 */
package net.alsaza.util;

import com.mojang.logging.LogUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Main-thread scheduler that runs delayed tasks after server ticks. */
public final class Scheduler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One queued callback, paired with the tick at or after which it runs.
     */
    private static final class Task {
        long runAtTick;
        final Runnable runnable;

        Task(long runAtTick, Runnable runnable) {
            this.runAtTick = runAtTick;
            this.runnable = runnable;
        }
    }

    /**
     * A concurrent queue lets schedule add tasks while onServerTick is iterating, including from
     * inside a running task.
     */
    private static final ConcurrentLinkedQueue<Task> TASKS = new ConcurrentLinkedQueue<>();
    /**
     * Counts ServerTickEvent.Post calls since the class was loaded, and serves as the clock for
     * every runAtTick.
     */
    private static volatile long currentTick = 0;

    /** Schedules a main-thread task after the requested number of ticks. */
    public static void schedule(int delayTicks, Runnable runnable) {
        // Delays below 1 are raised to 1, so a task never runs in the tick that scheduled it. At
        // tick 10, a delay of 100 gives runAtTick 110.
        TASKS.add(new Task(currentTick + Math.max(1, delayTicks), runnable));
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Incrementing first means a task due at the new tick runs in this call. Tasks added
        // during the loop are due at least one tick later, so they wait.
        currentTick++;
        Iterator<Task> iterator = TASKS.iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();
            if (task.runAtTick <= currentTick) {
                // Removing the task before running it keeps it from repeating even if it throws.
                // The exception is logged and the loop goes on.
                iterator.remove();
                try {
                    task.runnable.run();
                } catch (Exception exception) {
                    LOGGER.error("[AlsaZa] Scheduled task failed", exception);
                }
            }
        }
    }
}
