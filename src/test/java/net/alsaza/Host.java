package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.alsaza.database.ConsumerThread;
import net.alsaza.database.Database;
import net.minecraft.server.Main;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The stand-in server console with the mod loaded, driven from the test thread, which stands in for
 * the server thread: it runs the lines and pumps the server's task queue and ticks.
 */
final class Host {
    final Main main;
    final List<String> out = new ArrayList<>();

    Host(Path directory) {
        main = new Main(directory);
        main.server.out = out::add;
    }

    void run(String... lines) {
        for (String line : lines) main.handle(line);
    }

    void ticks(int count) {
        for (int tick = 0; tick < count; tick++) main.server.tick();
    }

    /** Runs a console line, then ticks until what it printed contains one of the ends; returns that. */
    String await(String line, String... ends) throws InterruptedException {
        int from = out.size();
        main.handle(line);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            String printed = String.join("\n", out.subList(from, out.size()));
            for (String end : ends) {
                if (printed.contains(end)) return printed;
            }
            assertTrue(System.nanoTime() < deadline, "no end after " + line + ":\n" + printed);
            main.server.tick();
            Thread.sleep(5);
        }
    }

    /** A lookup line's answer, once every write queued before it is in. */
    String lookup(String line) throws InterruptedException {
        flush();
        return await(line, "Page ", "AlsaZa - ", "Integer", "Unknown");
    }

    /** Waits until every write queued so far is committed. */
    void flush() throws InterruptedException {
        CountDownLatch written = new CountDownLatch(1);
        ConsumerThread.queue(connection -> written.countDown());
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // The consumer commits its batch before it lets go of the lock.
        synchronized (Database.lock()) {
        }
    }

    /** Each row of a query, its columns joined by "|"; an update gives no rows. */
    List<String> sql(String sql) throws Exception {
        flush();
        List<String> rows = new ArrayList<>();
        synchronized (Database.lock()) {
            try (Statement statement = Database.connection().createStatement()) {
                if (!statement.execute(sql)) return rows;
                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) {
                        List<String> columns = new ArrayList<>();
                        for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                            columns.add(result.getString(column));
                        }
                        rows.add(String.join("|", columns));
                    }
                }
            }
        }
        return rows;
    }

    /** Block rows matching the condition, oldest first: user|action|x|y|type|old_type. */
    List<String> blocks(String where) throws Exception {
        return sql("SELECT u.user, b.action, b.x, b.y, b.type, b.old_type FROM co_block b"
                + " JOIN co_user u ON u.rowid = b.user WHERE " + where + " ORDER BY b.rowid");
    }

    /** Sets the keys in the config file and starts the mod over, as a server restart would. */
    void restart(String... keysAndValues) throws Exception {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        config(main.server.getServerDirectory(), keysAndValues);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(main.server));
    }

    static void config(Path serverDirectory, String... keysAndValues) throws Exception {
        Path file = Files.createDirectories(serverDirectory.resolve("config/alsaza")).resolve("config.properties");
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        for (int i = 0; i < keysAndValues.length; i += 2) props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        try (OutputStream stream = Files.newOutputStream(file)) {
            props.store(stream, null);
        }
    }
}
