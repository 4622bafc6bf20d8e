/*
 * Builds a Host in a temporary folder and checks what the mod does at start and at stop. At start,
 * config/alsaza/config.properties must hold every listed key, database.db must exist, and the /cl
 * status and /cl version replies must report the connection and the version. The test then sends
 * 300 chat lines while holding Database.lock() and posts ServerStoppingEvent. It expects
 * Database.isReady() to be false and all 300 rows to be in co_chat, so stopping must write out the
 * whole queue before the database closes.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import net.alsaza.database.Database;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    Path dir;

    @Test
    void startWritesTheConfigAndOpensTheDatabaseAndStopFlushesTheQueue() throws Exception {
        Host host = new Host(dir);
        Path data = dir.resolve("config/alsaza");
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(data.resolve("config.properties"))) {
            config.load(in);
        }
        // The key list is split on single spaces, so each continuation string starts with a space;
        // without it, "log-chat" and "log-commands" would join into one key that is never found.
        for (String key : ("log-blocks log-containers log-interactions log-entity-kills log-explosions log-chat"
                + " log-commands log-sessions log-signs log-buckets log-non-player-actions log-interact-block-ids"
                + " storage-type mysql-host mysql-port mysql-database mysql-username mysql-password default-radius"
                + " max-radius lookup-page-size").split(" ")) {
            assertTrue(config.containsKey(key), key);
        }
        assertTrue(Files.exists(data.resolve("database.db")));
        assertTrue(host.await("/cl status", "Consumer queue").contains("database.db (connected)"));
        assertTrue(host.await("/cl version", "Consumer queue").contains("Version: 1.0.0 (NeoForge 1.21.1)"));

        host.run("join Steve");
        // With the lock held the consumer cannot write, so every line is still queued at the stop.
        synchronized (Database.lock()) {
            for (int i = 0; i < 300; i++) host.run("Steve chat line " + i);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        assertFalse(Database.isReady());
        // The file is opened again through the SQLite JDBC driver rather than through the mod, so
        // the count shows what was written before the stop.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("database.db"));
             ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM co_chat")) {
            assertEquals(300, count.getInt(1));
        }
    }
}
