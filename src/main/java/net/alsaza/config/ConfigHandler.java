/*
 * Holds the server-wide settings as mutable static fields that start at built-in defaults and are
 * read directly by other code, such as the radius check in query parsing. load resolves
 * config/alsaza under the server directory, reads config.properties if present, overwrites each
 * field whose key is set, then writes every key back so the file lists all settings. The fallback
 * for a missing key is the field's current value, so a reload keeps earlier values for keys
 * removed from the file. dataDir() returns null until load has run.
 */
package net.alsaza.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Loads the configuration from {@code config/alsaza/config.properties}.
 */
public final class ConfigHandler {

    // --- What to log ---
    public static boolean logBlocks = true;
    public static boolean logContainers = true;
    public static boolean logInteractions = true;
    public static boolean logEntityKills = true;
    public static boolean logExplosions = true;
    public static boolean logChat = true;
    public static boolean logCommands = true;
    public static boolean logSessions = true;
    public static boolean logSigns = true;
    public static boolean logBuckets = true;
    public static boolean logNonPlayerActions = true;

    /** Block id substrings matched by {@link #isWatchedInteractBlock(String)}. */
    public static Set<String> watchedInteractBlocks = new HashSet<>(Set.of("physics_assembler"));

    // --- Storage ---
    public static String storageType = "sqlite";
    public static String mysqlHost = "127.0.0.1";
    public static int mysqlPort = 3306;
    public static String mysqlDatabase = "alsaza";
    public static String mysqlUsername = "root";
    /**
     * Unlike the other string settings, load keeps this value untrimmed, so spaces around it in
     * the file stay part of the password.
     */
    public static String mysqlPassword = "";

    // --- Limits ---
    public static int defaultRadius = 10;
    /**
     * Params.parse rejects numeric radii above this value but accepts it exactly, so with 250 the
     * token r:250 passes and r:251 fails.
     */
    public static int maxRadius = 250;
    public static int lookupPageSize = 7;

    private static Path dataDir;

    private ConfigHandler() {
    }

    /**
     * Reads the config file, writing defaults for any missing keys.
     */
    public static void load(MinecraftServer server) throws IOException {
        // createDirectories makes any missing parents and does nothing if the directory already
        // exists.
        dataDir = server.getServerDirectory().resolve("config").resolve("alsaza");
        Files.createDirectories(dataDir);

        Path file = dataDir.resolve("config.properties");
        Properties props = new Properties();

        // With no file, props stays empty and every setting keeps its current value, which on
        // first load is the default.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }

        logBlocks = getBool(props, "log-blocks", logBlocks);
        logContainers = getBool(props, "log-containers", logContainers);
        logInteractions = getBool(props, "log-interactions", logInteractions);
        logEntityKills = getBool(props, "log-entity-kills", logEntityKills);
        logExplosions = getBool(props, "log-explosions", logExplosions);
        logChat = getBool(props, "log-chat", logChat);
        logCommands = getBool(props, "log-commands", logCommands);
        logSessions = getBool(props, "log-sessions", logSessions);
        logSigns = getBool(props, "log-signs", logSigns);
        logBuckets = getBool(props, "log-buckets", logBuckets);
        logNonPlayerActions = getBool(props, "log-non-player-actions", logNonPlayerActions);
        // This list falls back to the literal "physics_assembler" rather than the current set, so
        // removing the key on reload resets it.
        watchedInteractBlocks = parseList(props.getProperty("log-interact-block-ids", "physics_assembler"));

        // Lowercasing lets a value like "SQLite" compare equal to "sqlite".
        storageType = props.getProperty("storage-type", storageType).trim().toLowerCase(Locale.ROOT);
        mysqlHost = props.getProperty("mysql-host", mysqlHost).trim();
        mysqlPort = getInt(props, "mysql-port", mysqlPort);
        mysqlDatabase = props.getProperty("mysql-database", mysqlDatabase).trim();
        mysqlUsername = props.getProperty("mysql-username", mysqlUsername).trim();
        mysqlPassword = props.getProperty("mysql-password", mysqlPassword);

        defaultRadius = getInt(props, "default-radius", defaultRadius);
        maxRadius = getInt(props, "max-radius", maxRadius);
        lookupPageSize = getInt(props, "lookup-page-size", lookupPageSize);

        // Write back so newly added keys show up in the file.
        props.setProperty("log-blocks", String.valueOf(logBlocks));
        props.setProperty("log-containers", String.valueOf(logContainers));
        props.setProperty("log-interactions", String.valueOf(logInteractions));
        props.setProperty("log-entity-kills", String.valueOf(logEntityKills));
        props.setProperty("log-explosions", String.valueOf(logExplosions));
        props.setProperty("log-chat", String.valueOf(logChat));
        props.setProperty("log-commands", String.valueOf(logCommands));
        props.setProperty("log-sessions", String.valueOf(logSessions));
        props.setProperty("log-signs", String.valueOf(logSigns));
        props.setProperty("log-buckets", String.valueOf(logBuckets));
        props.setProperty("log-non-player-actions", String.valueOf(logNonPlayerActions));
        // The set is a HashSet, so the order of ids in the file can differ from how they were
        // entered.
        props.setProperty("log-interact-block-ids", String.join(",", watchedInteractBlocks));
        props.setProperty("storage-type", storageType);
        props.setProperty("mysql-host", mysqlHost);
        props.setProperty("mysql-port", String.valueOf(mysqlPort));
        props.setProperty("mysql-database", mysqlDatabase);
        props.setProperty("mysql-username", mysqlUsername);
        props.setProperty("mysql-password", mysqlPassword);
        props.setProperty("default-radius", String.valueOf(defaultRadius));
        props.setProperty("max-radius", String.valueOf(maxRadius));
        props.setProperty("lookup-page-size", String.valueOf(lookupPageSize));

        // The file is truncated and rewritten, and Properties does not keep comments from the old
        // file.
        try (OutputStream out = Files.newOutputStream(file)) {
            props.store(out, "AlsaZa (NeoForge) configuration");
        }
    }

    /** Root directory for AlsaZa data files. */
    public static Path dataDir() {
        return dataDir;
    }

    /**
     * Matching is a case-sensitive substring test: stored entries are lowercased, but blockId is
     * used as given, so "create:physics_assembler" matches while "Create:Physics_Assembler" does
     * not. Empty entries are skipped because any one would match every id.
     */
    public static boolean isWatchedInteractBlock(String blockId) {
        for (String watched : watchedInteractBlocks) {
            if (!watched.isEmpty() && blockId.contains(watched)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on commas, trims and lowercases each entry, and drops blanks, so " A, ,b" yields {a,
     * b}.
     */
    private static Set<String> parseList(String value) {
        Set<String> result = new HashSet<>();
        for (String entry : value.split(",")) {
            String trimmed = entry.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Boolean.parseBoolean treats only "true", in any case, as true; any other present value gives
     * false, not the default.
     */
    private static boolean getBool(Properties props, String key, boolean def) {
        String value = props.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    /**
     * A value that is not a valid int, including one outside int range, falls back to def instead
     * of failing the load.
     */
    private static int getInt(Properties props, String key, int def) {
        String value = props.getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
