/*
 * Owns the single shared JDBC connection, either MySQL or a SQLite file under the config data
 * directory, chosen by the configured storage type. init opens it, creates all tables and indexes
 * if absent and appends a version row. close closes it and empties the caches. Writers hold the
 * lock monitor while using the connection. userId and worldId map names to row ids, inserting a
 * row the first time a name is seen, and userName and worldName map ids back, with each result
 * cached in both directions until close.
 */
package net.alsaza.database;

import com.mysql.cj.jdbc.Driver;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.alsaza.AlsaZa;
import net.alsaza.config.ConfigHandler;
import net.alsaza.util.TimeUtils;
import net.minecraft.server.MinecraftServer;

import org.sqlite.JDBC;

/**
 * Соединение с БД (SQLite или MySQL), создание схемы и
 * разрешение user/world во внутренние id с кэшированием.
 */
public final class Database {

    /**
     * Monitor held by init, close and the consumer's batch writes, so these do not overlap on the
     * connection.
     */
    private static final Object LOCK = new Object();

    /**
     * Null until init succeeds and again after close; isReady reports exactly this.
     */
    private static Connection connection;
    /**
     * Set only in SQLite mode; null in MySQL mode.
     */
    private static Path databaseFile;
    private static boolean mysql;

    /**
     * Name-to-id and id-to-name caches, always filled in pairs by the lookups below and cleared by
     * close; concurrent maps let other threads read them.
     */
    private static final Map<String, Integer> USER_IDS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> USER_NAMES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> WORLD_IDS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> WORLD_NAMES = new ConcurrentHashMap<>();

    private Database() {}

    /** Открыть соединение в зависимости от {@code storage_type} и создать схему. */
    public static void init(MinecraftServer server) throws Exception {
        // Any value other than "mysql", in any letter case, selects SQLite; the flag is set before
        // the lock is taken.
        mysql = "mysql".equalsIgnoreCase(ConfigHandler.storageType);
        synchronized (LOCK) {
            if (mysql) {
                databaseFile = null;
                Properties props = new Properties();
                props.setProperty("user", ConfigHandler.mysqlUsername);
                props.setProperty("password", ConfigHandler.mysqlPassword);
                // autoReconnect asks the driver to reopen a dropped connection; SSL is turned off
                // and public key retrieval allowed.
                String url = "jdbc:mysql://" + ConfigHandler.mysqlHost + ":" + ConfigHandler.mysqlPort
                        + "/" + ConfigHandler.mysqlDatabase
                        + "?useUnicode=true&characterEncoding=utf8&autoReconnect=true"
                        + "&useSSL=false&allowPublicKeyRetrieval=true";
                connection = new Driver().connect(url, props);
            } else {
                // The file is database.db inside the config data directory, passed to the driver
                // as an absolute path.
                databaseFile = ConfigHandler.dataDir().resolve("database.db");
                connection = JDBC.createConnection("jdbc:sqlite:" + databaseFile.toAbsolutePath(), new Properties());
            }

            // Первичный ключ: rowid на SQLite, auto-increment на MySQL.
            String pk = mysql ? "rowid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
                    : "rowid INTEGER PRIMARY KEY AUTOINCREMENT";
            // Тип строк: TEXT на SQLite, VARCHAR на MySQL.
            String str = mysql ? "VARCHAR(255)" : "TEXT";

            try (Statement st = connection.createStatement()) {
                if (!mysql) {
                    // WAL lets readers proceed while a write is in progress, and
                    // synchronous=NORMAL syncs to disk less often than FULL.
                    st.execute("PRAGMA journal_mode=WAL");
                    st.execute("PRAGMA synchronous=NORMAL");
                }
                // Отображение user / world в id.
                st.execute("CREATE TABLE IF NOT EXISTS co_user (" + pk + ", time BIGINT, user " + str + " UNIQUE, uuid " + str + ")");
                st.execute("CREATE TABLE IF NOT EXISTS co_world (" + pk + ", world " + str + " UNIQUE)");
                // Изменения блоков.
                st.execute("CREATE TABLE IF NOT EXISTS co_block (" + pk + ", time BIGINT, user INTEGER, wid INTEGER, x INTEGER, y INTEGER, z INTEGER, action INTEGER, type TEXT, old_type TEXT, rolled_back INTEGER DEFAULT 0)");
                // Leading with world, then x, z, y and time, suits lookups by position within one
                // world.
                createIndex(st, "co_block_coords", "co_block(wid, x, z, y, time)");
                createIndex(st, "co_block_user", "co_block(user, time)");
                createIndex(st, "co_block_time", "co_block(time)");
                // Изменения контейнеров / инвентарей.
                st.execute("CREATE TABLE IF NOT EXISTS co_container (" + pk + ", time BIGINT, user INTEGER, wid INTEGER, x INTEGER, y INTEGER, z INTEGER, action INTEGER, type TEXT, amount INTEGER, rolled_back INTEGER DEFAULT 0)");
                createIndex(st, "co_container_coords", "co_container(wid, x, z, y, time)");
                createIndex(st, "co_container_time", "co_container(time)");
                // Убийства сущностей.
                st.execute("CREATE TABLE IF NOT EXISTS co_entity_kill (" + pk + ", time BIGINT, user INTEGER, wid INTEGER, x INTEGER, y INTEGER, z INTEGER, type TEXT, rolled_back INTEGER DEFAULT 0)");
                createIndex(st, "co_entity_kill_time", "co_entity_kill(time)");
                // Тексты табличек.
                st.execute("CREATE TABLE IF NOT EXISTS co_sign (" + pk + ", time BIGINT, user INTEGER, wid INTEGER, x INTEGER, y INTEGER, z INTEGER, text TEXT)");
                // Чат и команды.
                st.execute("CREATE TABLE IF NOT EXISTS co_chat (" + pk + ", time BIGINT, user INTEGER, message TEXT)");
                st.execute("CREATE TABLE IF NOT EXISTS co_command (" + pk + ", time BIGINT, user INTEGER, message TEXT)");
                // Вход / выход.
                st.execute("CREATE TABLE IF NOT EXISTS co_session (" + pk + ", time BIGINT, user INTEGER, wid INTEGER, x INTEGER, y INTEGER, z INTEGER, action INTEGER)");
                // Таблица версий.
                st.execute("CREATE TABLE IF NOT EXISTS co_version (" + pk + ", time BIGINT, version TEXT)");
            }

            // A version row is appended on every init, so the table holds one row per start.
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO co_version(time, version) VALUES (?, ?)")) {
                ps.setLong(1, TimeUtils.now());
                ps.setString(2, AlsaZa.VERSION);
                ps.executeUpdate();
            }
        }
    }

    /** Общий монитор; писатели захватывают его на время работы с соединением. */
    public static Object lock() {
        return LOCK;
    }

    public static Connection connection() {
        return connection;
    }

    public static boolean isReady() {
        return connection != null;
    }

    public static Path databaseFile() {
        return databaseFile;
    }

    public static boolean isMySql() {
        return mysql;
    }

    /** Читабельное описание места хранения. */
    public static String description() {
        // MySQL gives e.g. "MySQL host:3306/db"; SQLite gives the file path, or "null" while
        // databaseFile is unset.
        return mysql
                ? "MySQL " + ConfigHandler.mysqlHost + ":" + ConfigHandler.mysqlPort + "/" + ConfigHandler.mysqlDatabase
                : String.valueOf(databaseFile);
    }

    /**
     * On MySQL the statement is issued without IF NOT EXISTS, so any SQLException there, a
     * duplicate index included, is swallowed; SQLite uses IF NOT EXISTS and lets errors propagate.
     */
    private static void createIndex(Statement st, String name, String def) throws SQLException {
        if (mysql) {
            try {
                st.execute("CREATE INDEX " + name + " ON " + def);
            } catch (SQLException ignored) {
                // индекс уже существует
            }
        } else {
            st.execute("CREATE INDEX IF NOT EXISTS " + name + " ON " + def);
        }
    }

    /** Закрыть соединение и очистить кэши. */
    public static void close() {
        synchronized (LOCK) {
            try {
                if (connection != null) connection.close();
            } catch (SQLException e) {
                AlsaZa.LOGGER.error("[AlsaZa] Failed to close database", e);
            }
            // Nulled even when close failed, so isReady turns false and the consumer stops
            // accepting tasks.
            connection = null;
            // With the caches cleared, ids are read again from whichever database the next init
            // opens.
            USER_IDS.clear();
            USER_NAMES.clear();
            WORLD_IDS.clear();
            WORLD_NAMES.clear();
        }
    }

    /** Разрешить игрока в id, создав строку co_user при необходимости. */
    public static int userId(Connection conn, String user, String uuid) throws SQLException {
        // Cached by name only; the uuid argument matters only when a new row is inserted, so a
        // later call with another uuid for the same name returns the existing id.
        Integer cached = USER_IDS.get(user);
        if (cached != null) return cached;
        try (PreparedStatement ps = conn.prepareStatement("SELECT rowid FROM co_user WHERE user = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    USER_IDS.put(user, id);
                    USER_NAMES.put(id, user);
                    return id;
                }
            }
        }
        // Name not found: insert a row stamped with the current time and take its id from the
        // generated key.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_user(time, user, uuid) VALUES (?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, TimeUtils.now());
            ps.setString(2, user);
            ps.setString(3, uuid);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                int id = rs.getInt(1);
                USER_IDS.put(user, id);
                USER_NAMES.put(id, user);
                return id;
            }
        }
    }

    public static String userName(Connection conn, int id) throws SQLException {
        String cached = USER_NAMES.get(id);
        if (cached != null) return cached;
        try (PreparedStatement ps = conn.prepareStatement("SELECT user FROM co_user WHERE rowid = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String name = rs.getString(1);
                    USER_NAMES.put(id, name);
                    USER_IDS.put(name, id);
                    return name;
                }
            }
        }
        // Unknown ids get this placeholder and are not cached, so each later call queries again.
        return "#unknown";
    }

    /** Разрешить мир в id, создав строку co_world при необходимости. */
    public static int worldId(Connection conn, String world) throws SQLException {
        // Same cache, select, then insert sequence as userId, keyed by the world name.
        Integer cached = WORLD_IDS.get(world);
        if (cached != null) return cached;
        try (PreparedStatement ps = conn.prepareStatement("SELECT rowid FROM co_world WHERE world = ?")) {
            ps.setString(1, world);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    WORLD_IDS.put(world, id);
                    WORLD_NAMES.put(id, world);
                    return id;
                }
            }
        }
        // co_world has no time column, so only the name is inserted.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO co_world(world) VALUES (?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, world);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                int id = rs.getInt(1);
                WORLD_IDS.put(world, id);
                WORLD_NAMES.put(id, world);
                return id;
            }
        }
    }

    public static String worldName(Connection conn, int id) throws SQLException {
        String cached = WORLD_NAMES.get(id);
        if (cached != null) return cached;
        try (PreparedStatement ps = conn.prepareStatement("SELECT world FROM co_world WHERE rowid = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String name = rs.getString(1);
                    WORLD_NAMES.put(id, name);
                    WORLD_IDS.put(name, id);
                    return name;
                }
            }
        }
        // Not cached either, so a missing id is looked up again on every call.
        return "#unknown";
    }
}
