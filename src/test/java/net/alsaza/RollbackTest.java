/*
 * Rolls back and restores one player's logged actions through the /cl commands, and checks both
 * the world and the rolled_back flags. One shared Host seeds a stone over dirt, broken planks, a
 * chest filled with 70 stone, a killed cow, a click and a chat line. The steps then undo the
 * container, kill and block rows in turn and replay them.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollbackTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = new Host(dir);
    }

    @Test
    void rollbackPutsTheWorldBackAndRestoreReappliesIt() throws Exception {
        host.run("join Rob", "set 1 64 1 minecraft:dirt", "Rob place 1 64 1 minecraft:stone", "set 2 64 1 minecraft:oak_planks",
                "Rob break 2 64 1", "Rob place 3 64 1 minecraft:chest", "Rob open 3 64 1", "Rob put minecraft:stone 70",
                "Rob close", "Rob kill cow 4 64 1", "Rob use 5 64 1", "Rob chat hi");
        // Rollback reads the database, so every queued write must be in first.
        host.flush();

        String r = host.await("/cl rollback t:1h u:Rob a:container", "completed");
        // One container row covers all 70 stone, so one item is counted and the chest is left
        // empty.
        assertTrue(r.contains("Modified 1 item(s)."), r);
        assertEquals("minecraft:chest[facing=north] []", host.await("get 3 64 1", "chest"));
        assertTrue(host.await("/cl rollback t:1h u:Rob a:kill", "completed").contains("Modified 1 entit(ies)."));
        Entity cow = host.main.server.overworld().getAllEntities().iterator().next();
        // The cow comes back at the centre of the block where it died.
        assertEquals("4.5 64.0 1.5", cow.position().x() + " " + cow.position().y() + " " + cow.position().z());
        // Three block rows: the stone goes back to dirt, the planks return and the chest is
        // removed. The click and the chat line are not counted.
        assertTrue(host.await("/cl rollback t:1h r:#global u:Rob", "completed").contains("Modified 3 block(s)."));
        assertEquals("minecraft:dirt", host.await("get 1 64 1", "minecraft"));
        assertEquals("minecraft:oak_planks", host.await("get 2 64 1", "minecraft"));
        assertEquals("minecraft:air", host.await("get 3 64 1", "minecraft"));
        assertEquals(List.of("3"), host.sql("SELECT COUNT(*) FROM co_block WHERE rolled_back = 1"));
        assertEquals(List.of("1|1"), host.sql("SELECT (SELECT rolled_back FROM co_container), (SELECT rolled_back FROM co_entity_kill)"));
        assertEquals(3, host.lookup("/cl lookup u:Rob a:block").split("\\(rolled back\\)").length - 1);
        // Every matching row is already flagged, so a second rollback finds nothing.
        assertTrue(host.await("/cl rb t:1h u:Rob", "AlsaZa - No").contains("No data found to rollback."));

        assertTrue(host.await("/cl restore t:1h u:Rob", "completed").contains("Restore completed. Modified 3 block(s)."));
        assertEquals("minecraft:stone", host.await("get 1 64 1", "minecraft"));
        assertEquals("minecraft:air", host.await("get 2 64 1", "minecraft"));
        assertTrue(host.await("/cl rs t:1h u:Rob a:container", "completed").contains("Modified 1 item(s)."));
        // The 70 stone come back split into a full stack of 64 and one of 6.
        assertEquals("minecraft:chest[facing=north] [minecraft:stone x64, minecraft:stone x6]", host.await("get 3 64 1", "chest"));
        assertEquals(List.of("0"), host.sql("SELECT COUNT(*) FROM co_block WHERE rolled_back = 1"));
        assertEquals(List.of("0"), host.sql("SELECT rolled_back FROM co_container"));
    }

    @Test
    void rollbackNeedsATimeAndAUserOrRadiusAndAWorldAction() throws Exception {
        assertTrue(host.await("/cl rollback u:Rob", "AlsaZa").contains("Please specify the amount of time to rollback"));
        assertTrue(host.await("/cl restore t:1h", "AlsaZa").contains("Please specify a user (u:<user>) and/or a radius"));
        // Each of these actions is refused even with a time and a radius.
        for (String action : new String[] {"chat", "command", "session", "sign"}) {
            assertEquals("AlsaZa - That action cannot be rolled back.", host.await("/cl rollback t:1h r:5 a:" + action, "AlsaZa"));
        }
    }
}
