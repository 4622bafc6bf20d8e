package net.alsaza.command;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.alsaza.config.ConfigHandler;
import net.alsaza.util.BlockUtils;
import net.alsaza.util.TimeUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/**
 * A parsed lookup/rollback query. Parameters use a {@code key:value} syntax:
 *
 * <pre>
 *   u:&lt;user[,user...]&gt;     user(s)
 *   t:&lt;time&gt;               time window
 *   r:&lt;radius|#global&gt;     radius in blocks, or all worlds
 *   a:&lt;action&gt;             block, +block, -block, click, container, kill, chat,
 *                          command, session
 *   b:&lt;block[,block...]&gt;   include filter (block or item ids)
 *   i:&lt;block[,block...]&gt;   alias for b:
 *   e:&lt;block[,block...]&gt;   exclude filter
 *   w:&lt;world&gt;              world id
 *   p:&lt;page&gt;               result page
 * </pre>
 */
public final class Params {

    public enum LogTable {
        BLOCK("co_block"),
        CONTAINER("co_container"),
        KILL("co_entity_kill"),
        SIGN("co_sign"),
        CHAT("co_chat"),
        COMMAND("co_command"),
        SESSION("co_session");

        /** Table name. */
        public final String tableName;

        LogTable(String tableName) {
            this.tableName = tableName;
        }
    }

    /** Which log table the query targets. Defaults to {@link LogTable#BLOCK}. */
    public LogTable table = LogTable.BLOCK;

    /** Users to match. */
    public final Set<String> users = new HashSet<>();

    /** Lower bound on log time. 0 means no lower bound. */
    public long since = 0;

    /** Search radius in blocks, -1 for global, or {@link Integer#MIN_VALUE} if not specified. */
    public int radius = Integer.MIN_VALUE;

    /** True if a numeric radius was explicitly set (not {@code #global}). */
    public boolean hasRadius() {
        // The unset marker (Integer.MIN_VALUE) and the global marker (-1) both make this false, so
        // only an explicit r:N counts, and r:0 does count.
        return radius != Integer.MIN_VALUE && radius != -1;
    }

    /** True if the query should span all worlds. */
    public boolean isGlobal() {
        return radius == -1;
    }

    /** Center position used for radius filtering. */
    public BlockPos center;

    /** World id (e.g. {@code minecraft:overworld}) used for radius filtering. */
    public String world;

    /** Allowed action ids for the target table. */
    public final Set<Integer> actions = new HashSet<>();

    /** Block/item ids that must match. */
    public final Set<String> include = new HashSet<>();

    /** Block/item ids that must not match. */
    public final Set<String> exclude = new HashSet<>();

    /** Result page. */
    public int page = 1;

    /**
     * Instances come only from parse.
     */
    private Params() {
    }

    /**
     * Parses a string of parameters into a {@link Params} instance.
     *
     * @param source the command source (used for a default center/world)
     * @param input  the raw parameter string, e.g. {@code "u:Steve t:1h r:20 a:block"}
     * @throws IllegalArgumentException if any parameter is malformed
     */
    public static Params parse(CommandSourceStack source, String input) throws IllegalArgumentException {
        Params params = new Params();
        // The center and world default to the sender's position. A later w: replaces only the
        // world, never the center.
        params.center = BlockPos.containing(source.getPosition());
        params.world = source.getLevel().dimension().location().toString();

        for (String rawToken : input.trim().split("\\s+")) {
            // Trimming an empty input and splitting it yields one empty token, which is skipped
            // here.
            if (rawToken.isEmpty()) {
                continue;
            }

            int colon = rawToken.indexOf(':');
            // A missing colon (-1) and an empty key (":x", index 0) both land here. Only the first
            // colon splits, so "w:mymod:dim" keeps "mymod:dim" as its value.
            if (colon <= 0) {
                throw new IllegalArgumentException("Invalid parameter: \"" + rawToken + "\"");
            }

            String key = rawToken.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = rawToken.substring(colon + 1);
            if (value.isEmpty()) {
                throw new IllegalArgumentException("Missing value for parameter: \"" + rawToken + "\"");
            }

            switch (key) {
                case "u", "user", "users" -> {
                    // Empty list entries are dropped: "u:a,,b" gives {a, b}, and "u:," adds
                    // nobody.
                    for (String user : value.split(",")) {
                        if (!user.isEmpty()) {
                            params.users.add(user);
                        }
                    }
                }
                // A repeated t: overwrites the earlier one, so the last token wins.
                case "t", "time" -> params.since = TimeUtils.now() - TimeUtils.parseSeconds(value);
                case "r", "radius" -> {
                    if (value.equalsIgnoreCase("#global") || value.equalsIgnoreCase("global")) {
                        params.radius = -1;
                    } else {
                        try {
                            // Non-numbers and values beyond int range, such as "99999999999",
                            // raise NumberFormatException and are reported as "Invalid radius".
                            int radius = Integer.parseInt(value);
                            if (radius < 0) {
                                throw new IllegalArgumentException("Invalid radius: \"" + value + "\"");
                            }
                            if (radius > ConfigHandler.maxRadius) {
                                throw new IllegalArgumentException(
                                        "The maximum radius is " + ConfigHandler.maxRadius + ".");
                            }
                            params.radius = radius;
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Invalid radius: \"" + value + "\"");
                        }
                    }
                }
                // Each a: token sets the table and adds its action ids, so repeated a: tokens keep
                // every id added while the table comes from the last one.
                case "a", "action" -> applyAction(params, value.toLowerCase(Locale.ROOT));
                case "b", "block", "blocks", "i", "item", "items", "include" -> {
                    for (String id : value.split(",")) {
                        if (!id.isEmpty()) {
                            params.include.add(BlockUtils.normalizeId(id));
                        }
                    }
                }
                case "e", "exclude" -> {
                    for (String id : value.split(",")) {
                        if (!id.isEmpty()) {
                            params.exclude.add(BlockUtils.normalizeId(id));
                        }
                    }
                }
                case "w", "world" -> {
                    String world = value.toLowerCase(Locale.ROOT);
                    params.world = switch (world) {
                        case "overworld", "world", "#overworld" -> "minecraft:overworld";
                        case "nether", "#nether", "world_nether" -> "minecraft:the_nether";
                        case "end", "#end", "world_the_end" -> "minecraft:the_end";
                        // A bare name gets the "minecraft:" namespace, e.g. "w:Foo" becomes
                        // "minecraft:foo". A namespaced id is kept after lowercasing.
                        default -> world.contains(":") ? world : "minecraft:" + world;
                    };
                }
                case "p", "page" -> {
                    try {
                        // Zero and negative pages are clamped to 1, so "p:-3" gives page 1.
                        params.page = Math.max(1, Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid page: \"" + value + "\"");
                    }
                }
                default -> throw new IllegalArgumentException("Invalid parameter: \"" + rawToken + "\"");
            }
        }

        return params;
    }

    /**
     * The action ids are per table, so 0 and 1 mean broken and placed in the block table but
     * different things in the container and session tables. Plain "container", kill, sign, chat,
     * command and "session" add no id.
     */
    private static void applyAction(Params params, String action) {
        switch (action) {
            case "block" -> {
                params.table = LogTable.BLOCK;
                params.actions.add(0); // broken
                params.actions.add(1); // placed
            }
            case "+block" -> {
                params.table = LogTable.BLOCK;
                params.actions.add(1);
            }
            case "-block" -> {
                params.table = LogTable.BLOCK;
                params.actions.add(0);
            }
            case "click", "interact" -> {
                params.table = LogTable.BLOCK;
                params.actions.add(2);
            }
            case "explosion" -> {
                params.table = LogTable.BLOCK;
                params.actions.add(3);
            }
            case "burn", "fire" -> {
                params.table = LogTable.BLOCK;
                params.actions.add(4);
            }
            case "container" -> params.table = LogTable.CONTAINER;
            case "+container" -> {
                params.table = LogTable.CONTAINER;
                params.actions.add(1);
            }
            case "-container" -> {
                params.table = LogTable.CONTAINER;
                params.actions.add(0);
            }
            case "kill", "kills" -> params.table = LogTable.KILL;
            case "sign", "signs" -> params.table = LogTable.SIGN;
            case "chat" -> params.table = LogTable.CHAT;
            case "command", "commands" -> params.table = LogTable.COMMAND;
            case "session", "sessions" -> params.table = LogTable.SESSION;
            case "+session", "login" -> {
                params.table = LogTable.SESSION;
                params.actions.add(1);
            }
            case "-session", "logout" -> {
                params.table = LogTable.SESSION;
                params.actions.add(0);
            }
            default -> throw new IllegalArgumentException("Invalid action: \"" + action + "\"");
        }
    }
}
