/*
 * Builds and runs the SQL reads behind the log queries, plus one batched update of the rolled_back
 * flag. lookup and count share where(), which appends each condition's text and adds its bound
 * values to an args list in the same order; bind() then sets them by position, so clause text and
 * args must always grow together. columns() picks each table's select list, and readRows() reads
 * back exactly those columns, resolving user and world ids to names through Database on the same
 * connection. Each method that uses the connection holds Database.lock() for the whole query.
 */
package net.alsaza.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.alsaza.command.Params;

/**
 * Read queries that translate a {@link Params} snapshot into rows. Queries run while
 * holding {@link Database#lock()}.
 */
public final class Lookup {

    /**
     * One flat record serves every table, and fields a table lacks keep their defaults: world
     * stays null and x, y, z stay 0 for chat and command, oldType comes only from block rows,
     * amount only from container rows, and rolledBack is false unless the table has a rolled_back
     * column. type also carries sign text and chat or command messages.
     */
    public record Row(long rowid, long time, String user, String world,
                      int x, int y, int z, int action, String type, String oldType,
                      int amount, boolean rolledBack) {}

    private Lookup() {
    }

    /**
     * Chat and command tables have no wid, x, y or z columns, so this gates both the coordinate
     * filters in where() and reading those columns in readRows().
     */
    private static boolean hasCoords(Params.LogTable table) {
        return table != Params.LogTable.CHAT && table != Params.LogTable.COMMAND;
    }

    /**
     * A null rolledBackFilter applies no rolled_back condition; 0 or 1 is compared with the
     * column. A negative limit omits LIMIT and OFFSET, so offset is ignored. rowid breaks ties
     * between equal times so rows keep a fixed order from page to page.
     */
    public static List<Row> lookup(Params params, Integer rolledBackFilter, int limit, int offset, boolean oldestFirst) throws SQLException {
        synchronized (Database.lock()) {
            Connection conn = Database.connection();
            // Throws rather than returning an empty list, so callers can tell "no connection"
            // apart from "no matching rows".
            if (conn == null) throw new SQLException("Database is not ready");

            StringBuilder sql = new StringBuilder("SELECT rowid, ").append(columns(params.table))
                    .append(" FROM ").append(params.table.tableName);
            List<Object> args = new ArrayList<>();
            // Placeholders are numbered in text order, so the where() values must be in args
            // before the limit and offset values; for example one user filter with limit 10 and
            // offset 20 gives args [user, 10, 20].
            sql.append(where(params, rolledBackFilter, args, conn));
            sql.append(" ORDER BY time ").append(oldestFirst ? "ASC" : "DESC").append(", rowid ")
                    .append(oldestFirst ? "ASC" : "DESC");
            if (limit >= 0) {
                sql.append(" LIMIT ? OFFSET ?");
                args.add(limit);
                args.add(offset);
            }

            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                bind(ps, args);
                try (ResultSet rs = ps.executeQuery()) {
                    return readRows(conn, rs, params.table);
                }
            }
        }
    }

    /**
     * Uses the same where() as lookup, so it counts the rows lookup would return with no limit or
     * offset.
     */
    public static int count(Params params, Integer rolledBackFilter) throws SQLException {
        synchronized (Database.lock()) {
            Connection conn = Database.connection();
            if (conn == null) throw new SQLException("Database is not ready");
            List<Object> args = new ArrayList<>();
            String sql = "SELECT COUNT(*) FROM " + params.table.tableName
                    + where(params, rolledBackFilter, args, conn);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, args);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }
    }

    /**
     * tableName goes straight into the SQL text, and tableFor maps it back to a LogTable only to
     * choose columns and how readRows reads them. If the world name is not in co_world the
     * subquery yields NULL, wid = NULL matches nothing, and the list comes back empty.
     */
    public static List<Row> blockHistory(String world, int x, int y, int z, String tableName, int limit) throws SQLException {
        synchronized (Database.lock()) {
            Connection conn = Database.connection();
            if (conn == null) throw new SQLException("Database is not ready");
            Params.LogTable table = tableFor(tableName);
            String sql = "SELECT rowid, " + columns(table) + " FROM " + tableName
                    + " WHERE wid = (SELECT rowid FROM co_world WHERE world = ?) AND x = ? AND y = ? AND z = ?"
                    + " ORDER BY time DESC, rowid DESC LIMIT ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, world);
                ps.setInt(2, x);
                ps.setInt(3, y);
                ps.setInt(4, z);
                ps.setInt(5, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    return readRows(conn, rs, table);
                }
            }
        }
    }

    /** Marks a batch of rows (by rowid) in the given table. Used by rollback/restore. */
    public static void setRolledBack(String tableName, List<Long> rowids, boolean rolledBack) throws SQLException {
        // Returns before taking the lock when there is nothing to mark; unlike the read methods, a
        // missing connection also returns quietly instead of throwing.
        if (rowids.isEmpty()) return;
        synchronized (Database.lock()) {
            Connection conn = Database.connection();
            if (conn == null) return;
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE " + tableName + " SET rolled_back = ? WHERE rowid = ?")) {
                // Both parameters are set again for every rowid before addBatch, and executeBatch
                // sends all the updates in one call.
                for (Long rowid : rowids) {
                    ps.setInt(1, rolledBack ? 1 : 0);
                    ps.setLong(2, rowid);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
    }

    private static Params.LogTable tableFor(String tableName) {
        for (Params.LogTable table : Params.LogTable.values()) {
            if (table.tableName.equals(tableName)) return table;
        }
        // Unknown table names fall back to BLOCK, so the block column list is used for them.
        return Params.LogTable.BLOCK;
    }

    /**
     * Each list must match what readRows reads for that table: a column listed here but not read
     * is ignored, and one read but not listed makes getInt or getString throw.
     */
    private static String columns(Params.LogTable table) {
        return switch (table) {
            case BLOCK -> "time, user, wid, x, y, z, action, type, old_type, rolled_back";
            case CONTAINER -> "time, user, wid, x, y, z, action, type, amount, rolled_back";
            case KILL -> "time, user, wid, x, y, z, type, rolled_back";
            case SIGN -> "time, user, wid, x, y, z, text";
            case SESSION -> "time, user, wid, x, y, z, action";
            case CHAT, COMMAND -> "time, user, message";
        };
    }

    private static String where(Params params, Integer rolledBackFilter, List<Object> args, Connection conn) throws SQLException {
        // The always-true 1=1 lets every later condition begin with AND; when no filter applies,
        // the clause matches every row.
        StringBuilder where = new StringBuilder(" WHERE 1=1");

        // Only a positive since adds a lower time bound; 0 or less means no bound.
        if (params.since > 0) {
            where.append(" AND time >= ?");
            args.add(params.since);
        }
        // User names are matched through a co_user subquery; when isMySql() is false the NOCASE
        // collation makes the name comparison case-insensitive.
        if (!params.users.isEmpty()) {
            where.append(" AND user IN (SELECT rowid FROM co_user WHERE user")
                    .append(Database.isMySql() ? "" : " COLLATE NOCASE").append(" IN (")
                    .append(placeholders(params.users.size())).append("))");
            args.addAll(params.users);
        }
        if (hasCoords(params.table)) {
            // The radius filters a box, not a sphere. With center (100, 64, -20) and radius 5, x
            // runs 95..105, z -25..-15 and y 59..69; the values are added in x, z, y order to
            // match the SQL text.
            if (params.hasRadius()) {
                where.append(" AND x BETWEEN ? AND ? AND z BETWEEN ? AND ? AND y BETWEEN ? AND ?");
                args.add(params.center.getX() - params.radius);
                args.add(params.center.getX() + params.radius);
                args.add(params.center.getZ() - params.radius);
                args.add(params.center.getZ() + params.radius);
                args.add(params.center.getY() - params.radius);
                args.add(params.center.getY() + params.radius);
            }
            // A global query skips the world condition, so rows from every world match.
            if (!params.isGlobal()) {
                where.append(" AND wid = (SELECT rowid FROM co_world WHERE world = ?)");
                args.add(params.world);
            }
        }
        // Only block, container and session tables have an action column, so the action filter is
        // left out elsewhere.
        if (!params.actions.isEmpty()
                && (params.table == Params.LogTable.BLOCK || params.table == Params.LogTable.CONTAINER
                || params.table == Params.LogTable.SESSION)) {
            where.append(" AND action IN (").append(placeholders(params.actions.size())).append(")");
            args.addAll(params.actions);
        }
        // Compare only the part of type before the first "[" so include/exclude match by id
        // regardless of any bracketed suffix.
        boolean typed = params.table == Params.LogTable.BLOCK || params.table == Params.LogTable.CONTAINER
                || params.table == Params.LogTable.KILL;
        // For example a stored type of minecraft:chest[facing=north] is compared as
        // minecraft:chest, so an include list holding minecraft:chest matches it.
        if (typed && !params.include.isEmpty()) {
            where.append(" AND (CASE WHEN instr(type, '[') > 0 THEN substr(type, 1, instr(type, '[') - 1) ELSE type END) IN (")
                    .append(placeholders(params.include.size())).append(")");
            args.addAll(params.include);
        }
        if (typed && !params.exclude.isEmpty()) {
            where.append(" AND (CASE WHEN instr(type, '[') > 0 THEN substr(type, 1, instr(type, '[') - 1) ELSE type END) NOT IN (")
                    .append(placeholders(params.exclude.size())).append(")");
            args.addAll(params.exclude);
        }
        // Only block, container and kill tables have rolled_back, so for other tables the filter
        // is dropped and rolled-back state is not checked.
        if (rolledBackFilter != null && (params.table == Params.LogTable.BLOCK
                || params.table == Params.LogTable.CONTAINER || params.table == Params.LogTable.KILL)) {
            where.append(" AND rolled_back = ?");
            args.add(rolledBackFilter);
        }

        return where.toString();
    }

    /**
     * For count 3 this returns "?,?,?"; the callers only pass sizes of non-empty lists.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Integer and Long values are bound with their numeric setters; any other value is bound as
     * the string from String.valueOf.
     */
    private static void bind(PreparedStatement ps, List<Object> args) throws SQLException {
        int index = 1;
        for (Object arg : args) {
            if (arg instanceof Integer i) ps.setInt(index++, i);
            else if (arg instanceof Long l) ps.setLong(index++, l);
            else ps.setString(index++, String.valueOf(arg));
        }
    }

    /**
     * Names are resolved one row at a time through Database on the caller's connection, so this
     * must run while the caller still holds the lock and the result set is open.
     */
    private static List<Row> readRows(Connection conn, ResultSet rs, Params.LogTable table) throws SQLException {
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            long rowid = rs.getLong("rowid");
            long time = rs.getLong("time");
            String user = Database.userName(conn, rs.getInt("user"));
            String world = null;
            int x = 0, y = 0, z = 0;
            if (hasCoords(table)) {
                world = Database.worldName(conn, rs.getInt("wid"));
                x = rs.getInt("x");
                y = rs.getInt("y");
                z = rs.getInt("z");
            }
            int action = 0;
            String type = null;
            String oldType = null;
            int amount = 0;
            boolean rolledBack = false;
            switch (table) {
                case BLOCK -> {
                    action = rs.getInt("action");
                    type = rs.getString("type");
                    oldType = rs.getString("old_type");
                    // Only a stored 1 counts as rolled back; any other value reads as false.
                    rolledBack = rs.getInt("rolled_back") == 1;
                }
                case CONTAINER -> {
                    action = rs.getInt("action");
                    type = rs.getString("type");
                    amount = rs.getInt("amount");
                    rolledBack = rs.getInt("rolled_back") == 1;
                }
                case KILL -> {
                    type = rs.getString("type");
                    rolledBack = rs.getInt("rolled_back") == 1;
                }
                case SIGN -> type = rs.getString("text");
                case SESSION -> action = rs.getInt("action");
                case CHAT, COMMAND -> type = rs.getString("message");
            }
            rows.add(new Row(rowid, time, user, world, x, y, z, action, type, oldType, amount, rolledBack));
        }
        return rows;
    }
}
