/*
 * Turns game events into deferred inserts. Each log method reads the time, and where relevant the
 * world name and block coordinates, on the calling thread, then queues a task. When the consumer
 * runs that task it resolves the user and world names to ids and inserts one row into the matching
 * table. Stored times are therefore event times, not write times. If the consumer is stopped or
 * the database is not open, the event is dropped.
 */
package net.alsaza.database;

import java.sql.PreparedStatement;

import net.alsaza.util.TimeUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Помощники записи: сразу фиксируют время, мир и координаты и ставят
 * задачу записи строки в очередь консьюмера.
 */
public final class Logs {

    private Logs() {}

    /** Ресурс-локация мира, напр. {@code minecraft:overworld}. */
    public static String worldName(Level level) {
        // This resource-location string is the key stored in co_world.
        return level.dimension().location().toString();
    }

    public static void logBlock(String user, Level level, BlockPos pos, int action, String type, String oldType) {
        // Captured now because the task may run much later inside a batch.
        final long time = TimeUtils.now();
        final String world = worldName(level);
        // Copied to ints so later changes to a mutable position object cannot alter the queued
        // row.
        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        ConsumerThread.queue(conn -> {
            // Runs on the consumer thread inside the batch transaction; no uuid is passed, so a
            // user first seen here gets a co_user row with a null uuid.
            int uid = Database.userId(conn, user, null);
            int wid = Database.worldId(conn, world);
            // rolled_back is fixed at 0, so every new entry starts as not rolled back.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_block(time, user, wid, x, y, z, action, type, old_type, rolled_back) VALUES (?,?,?,?,?,?,?,?,?,0)")) {
                ps.setLong(1, time);
                ps.setInt(2, uid);
                ps.setInt(3, wid);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                ps.setInt(7, action);
                ps.setString(8, type);
                ps.setString(9, oldType);
                ps.executeUpdate();
            }
        });
    }

    /**
     * The item id is stored in the table's type column next to the amount.
     */
    public static void logContainer(String user, Level level, BlockPos pos, int action, String itemId, int amount) {
        final long time = TimeUtils.now();
        final String world = worldName(level);
        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        ConsumerThread.queue(conn -> {
            int uid = Database.userId(conn, user, null);
            int wid = Database.worldId(conn, world);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_container(time, user, wid, x, y, z, action, type, amount, rolled_back) VALUES (?,?,?,?,?,?,?,?,?,0)")) {
                ps.setLong(1, time);
                ps.setInt(2, uid);
                ps.setInt(3, wid);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                ps.setInt(7, action);
                ps.setString(8, itemId);
                ps.setInt(9, amount);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Kill rows carry no action code, only the entity type.
     */
    public static void logEntityKill(String user, Level level, BlockPos pos, String entityType) {
        final long time = TimeUtils.now();
        final String world = worldName(level);
        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        ConsumerThread.queue(conn -> {
            int uid = Database.userId(conn, user, null);
            int wid = Database.worldId(conn, world);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_entity_kill(time, user, wid, x, y, z, type, rolled_back) VALUES (?,?,?,?,?,?,?,0)")) {
                ps.setLong(1, time);
                ps.setInt(2, uid);
                ps.setInt(3, wid);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                ps.setString(7, entityType);
                ps.executeUpdate();
            }
        });
    }

    /**
     * The sign text is stored as given, in a single column.
     */
    public static void logSign(String user, Level level, BlockPos pos, String text) {
        final long time = TimeUtils.now();
        final String world = worldName(level);
        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        ConsumerThread.queue(conn -> {
            int uid = Database.userId(conn, user, null);
            int wid = Database.worldId(conn, world);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_sign(time, user, wid, x, y, z, text) VALUES (?,?,?,?,?,?,?)")) {
                ps.setLong(1, time);
                ps.setInt(2, uid);
                ps.setInt(3, wid);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                ps.setString(7, text);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Chat rows carry no world or position, so only the user id is resolved.
     */
    public static void logChat(String user, String message) {
        final long time = TimeUtils.now();
        ConsumerThread.queue(conn -> {
            int uid = Database.userId(conn, user, null);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_chat(time, user, message) VALUES (?,?,?)")) {
                ps.setLong(1, time);
                ps.setInt(2, uid);
                ps.setString(3, message);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Same shape as logChat, written to co_command instead.
     */
    public static void logCommand(String user, String message) {
        final long time = TimeUtils.now();
        ConsumerThread.queue(conn -> {
            int uid = Database.userId(conn, user, null);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_command(time, user, message) VALUES (?,?,?)")) {
                ps.setLong(1, time);
                ps.setInt(2, uid);
                ps.setString(3, message);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Only this method passes a uuid, and it is stored only if this call creates the user's
     * co_user row.
     */
    public static void logSession(String user, String uuid, Level level, BlockPos pos, int action) {
        final long time = TimeUtils.now();
        final String world = worldName(level);
        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        ConsumerThread.queue(conn -> {
            // A user first seen here through logSession gets the uuid recorded alongside the name.
            int uid = Database.userId(conn, user, uuid);
            int wid = Database.worldId(conn, world);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_session(time, user, wid, x, y, z, action) VALUES (?,?,?,?,?,?,?)")) {
                ps.setLong(1, time);
                ps.setInt(2, uid);
                ps.setInt(3, wid);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                ps.setInt(7, action);
                ps.executeUpdate();
            }
        });
    }
}
