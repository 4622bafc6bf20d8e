/*
 * Writes config.properties into a temporary server directory with Host.config, runs
 * ConfigHandler.load on it and checks the static fields it fills. The first test shows the parsing
 * rules, and that the file is written back with defaults such as default-radius filled in. The
 * second shows that loading after the file is deleted keeps earlier static values for plain
 * settings but resets the watched interaction list.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.alsaza.config.ConfigHandler;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigHandlerTest {
    @TempDir
    Path dir;

    @Test
    void valuesAreReadTrimmedAndWrittenBack() throws Exception {
        // Only "true", in any case, turns a flag on, so "yes" gives false. Text is trimmed and
        // lowercased while the password is kept as given, a non-number falls back to 250, and
        // blank list entries are dropped.
        Host.config(dir, "log-chat", "TRUE", "log-blocks", "yes", "storage-type", " SQLite ", "max-radius", "abc",
                "lookup-page-size", " 12 ", "mysql-password", " secret ", "log-interact-block-ids", " Mod:Assembler , ,lever");
        ConfigHandler.load(new MinecraftServer(dir));
        assertTrue(ConfigHandler.logChat);
        assertFalse(ConfigHandler.logBlocks);
        assertEquals("sqlite", ConfigHandler.storageType);
        assertEquals(250, ConfigHandler.maxRadius);
        assertEquals(12, ConfigHandler.lookupPageSize);
        assertEquals(" secret ", ConfigHandler.mysqlPassword);
        assertEquals(Set.of("mod:assembler", "lever"), ConfigHandler.watchedInteractBlocks);
        assertTrue(ConfigHandler.isWatchedInteractBlock("minecraft:lever"));
        // Stored entries are lowercase, and an id given in mixed case does not match. A bare entry
        // such as lever matches its minecraft: id.
        assertFalse(ConfigHandler.isWatchedInteractBlock("Mod:Assembler"));
        String written = Files.readString(dir.resolve("config/alsaza/config.properties"));
        assertTrue(written.contains("max-radius=250") && written.contains("log-blocks=false") && written.contains("default-radius=10"), written);
    }

    @Test
    void aReloadKeepsValuesButRestoresTheWatchedList() throws Exception {
        Host.config(dir, "log-signs", "false", "log-interact-block-ids", "lever");
        ConfigHandler.load(new MinecraftServer(dir));
        Files.delete(dir.resolve("config/alsaza/config.properties"));
        ConfigHandler.load(new MinecraftServer(dir));
        assertFalse(ConfigHandler.logSigns);
        assertEquals(Set.of("physics_assembler"), ConfigHandler.watchedInteractBlocks);
        assertTrue(ConfigHandler.isWatchedInteractBlock("create:physics_assembler_large"));
    }
}
