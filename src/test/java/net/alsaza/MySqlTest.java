/*
 * Runs a lookup and a purge against a MySQL database to show they behave as on the default
 * storage. Every co_ table is dropped first so the mod builds its schema afresh.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the machine's MariaDB: localhost:3306, user root with no password, database test. */
class MySqlTest {
    @TempDir
    Path dir;

    @Test
    void theSameJobsRunOnMySql() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            for (String table : "user world block container entity_kill sign chat command session version".split(" ")) {
                statement.execute("DROP TABLE IF EXISTS co_" + table);
            }
        }
        Host.config(dir, "storage-type", "MySQL", "mysql-host", "localhost", "mysql-database", "test",
                "mysql-username", "root", "mysql-password", "");
        Host host = new Host(dir);
        // status must report the connected backend before its "Consumer queue" line ends the wait.
        assertTrue(host.await("/cl status", "Consumer queue").contains("Database: MySQL localhost:3306/test (connected)"));

        // A join, two block placements and one chat line.
        host.run("join My", "My place 1 64 1 minecraft:oak_door", "My place 2 64 1 minecraft:stone", "My chat hello");
        String answer = host.lookup("/cl lookup u:my r:#global b:oak_door");
        assertTrue(answer.contains("My placed oak_door (x1/y64/z1/overworld)") && answer.contains("(1 result(s))"), answer);

        host.sql("UPDATE co_block SET time = time - 7200 WHERE x = 1");
        host.sql("UPDATE co_chat SET time = time - 7200");
        // Only the door at x1 and the chat line are over an hour old; the stone at x2 and the join
        // session stay.
        assertTrue(host.await("/cl purge t:1h", "successful").contains("Deleted 2 row(s)."));
        assertEquals(List.of("2"), host.sql("SELECT x FROM co_block"));
    }
}
