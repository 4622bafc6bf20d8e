/*
 * Checks that tasks queued with Scheduler.schedule run when ServerTickEvent.Post ticks are passed
 * to onServerTick. Zero and negative delays run on the first tick, and a delay of 3 has not run
 * after one tick but has run after three. A task that throws neither escapes the tick nor stops
 * the tasks queued after it.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.alsaza.util.Scheduler;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

class SchedulerTest {
    @Test
    void tasksRunOnTheTickTheirDelayEndsAndAFailureDoesNotStopTheRest() {
        // schedule is called on the class while the ticks go through this instance, so the queued
        // tasks are held where this instance can reach them.
        Scheduler scheduler = new Scheduler();
        List<String> ran = new ArrayList<>();
        Scheduler.schedule(1, () -> {
            throw new IllegalStateException("broken task");
        });
        Scheduler.schedule(0, () -> ran.add("zero"));
        Scheduler.schedule(-5, () -> ran.add("negative"));
        Scheduler.schedule(3, () -> ran.add("three"));
        scheduler.onServerTick(new ServerTickEvent.Post());
        assertEquals(List.of("zero", "negative"), ran);
        scheduler.onServerTick(new ServerTickEvent.Post());
        scheduler.onServerTick(new ServerTickEvent.Post());
        assertEquals(List.of("zero", "negative", "three"), ran);
        scheduler.onServerTick(new ServerTickEvent.Post());
        // A fourth tick adds nothing, so each task runs once and is not queued again.
        assertEquals(3, ran.size());
    }
}
