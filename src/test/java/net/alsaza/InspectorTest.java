/*
 * Exercises the inspector. While it is on, a player's use, hit and break print the history of the
 * clicked spot instead of changing or logging anything, and clicks are rate-limited per player.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.alsaza.inspector.Inspector;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InspectorTest {
    @TempDir
    Path dir;

    @Test
    void inspectorShowsABlocksHistoryInsteadOfLogging() throws Exception {
        Host host = new Host(dir);
        assertEquals("AlsaZa - You must be a player to use the inspector.", host.await("/cl inspect", "AlsaZa"));
        // set changes a block without logging it, so the lever at x3 starts with no rows.
        host.run("join Ivy", "Ivy place 1 64 1 minecraft:chest", "Ivy open 1 64 1", "Ivy put minecraft:stone 3", "Ivy close",
                "Ivy place 2 64 1 minecraft:oak_sign", "Ivy sign 2 64 1 Hi", "set 3 64 1 minecraft:lever");
        // Sign text is logged a hundred ticks after the edit, so these ticks get it stored before
        // the lookups.
        host.ticks(100);
        host.sql("UPDATE co_block SET time = time - 60");
        assertEquals("[Ivy] AlsaZa - Inspector now enabled.", host.await("Ivy /cl i", "Inspector"));

        String chest = host.await("Ivy use 1 64 1", "placed chest");
        // History lists newest first, so the three added stones come before the chest's placement.
        assertTrue(chest.startsWith("[Ivy] ---- AlsaZa ---- (x1/y64/z1)\n") && chest.indexOf("added x3") < chest.indexOf("placed"), chest);
        // Waits past the half-second click cooldown so the next click is answered.
        Thread.sleep(500);
        String sign = host.await("Ivy hit 2 64 1", "placed oak_sign");
        assertTrue(sign.indexOf("Ivy edited sign: \"Hi\"") < sign.indexOf("Ivy placed oak_sign"), sign);
        assertTrue(host.await("Ivy break 1 64 1", "placed chest").contains("added x3 stone"));
        assertTrue(host.await("Ivy break 4 64 1", "No block").contains("No block data found for this location."));
        assertTrue(host.await("get 1 64 1", "chest").contains("[minecraft:stone x3]"));
        host.run("Ivy use 3 64 1");
        // Only the two placements are stored; the inspecting click on the lever at x3 left no row.
        assertEquals(List.of("Ivy|1|1|64|minecraft:chest[facing=north]|minecraft:air",
                "Ivy|1|2|64|minecraft:oak_sign[rotation=0]|minecraft:air"), host.blocks("1 = 1"));

        assertEquals("[Ivy] AlsaZa - Inspector now disabled.", host.await("Ivy /cl i", "Inspector"));
        // With the inspector off, the first use is logged. The inspector is then turned on, but
        // leaving and rejoining turns it off again, so the last use is logged too: two rows.
        host.run("Ivy use 3 64 1", "Ivy /cl i", "Ivy leave", "join Ivy", "Ivy use 3 64 1");
        assertEquals(2, host.blocks("b.x = 3").size());
    }

    @Test
    void clicksWithinHalfASecondOfALookupAreThrottled() throws Exception {
        ServerPlayer player = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "Quick"), 0);
        assertTrue(Inspector.tryAcquireCooldown(player));
        assertFalse(Inspector.tryAcquireCooldown(player));
        Thread.sleep(250);
        assertFalse(Inspector.tryAcquireCooldown(player));
        Thread.sleep(300);
        assertTrue(Inspector.tryAcquireCooldown(player));
        assertFalse(Inspector.tryAcquireCooldown(player));
    }
}
