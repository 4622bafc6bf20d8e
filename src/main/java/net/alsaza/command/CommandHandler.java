/*
 * Builds the Brigadier tree for the mod's commands and registers it twice, under "cl" and
 * "alsaza". Each node either runs on the server thread or parses a free-form parameter string with
 * Params.parse and hands the result to a handler. Lookup and purge move their database work to a
 * daemon thread and post replies back with server.execute. Rollback checks its parameters and
 * passes them to Rollback.run. Apart from help and inspect, every subcommand needs permission
 * level 2. Lookup, rollback and purge refuse to run until Database.isReady() is true.
 */
package net.alsaza.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.function.Predicate;

import net.alsaza.AlsaZa;
import net.alsaza.config.ConfigHandler;
import net.alsaza.database.ConsumerThread;
import net.alsaza.database.Database;
import net.alsaza.database.Lookup;
import net.alsaza.database.Rollback;
import net.alsaza.inspector.Inspector;
import net.alsaza.util.Chat;
import net.alsaza.util.TimeUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * AlsaZa command tree. Registers <code>/alsaza</code> and its
 * <code>/cl</code> alias with these subcommands:
 * <pre>
 *   /cl help
 *   /cl inspect                      (players)
 *   /cl lookup   [params]
 *   /cl rollback [params]
 *   /cl restore  [params]
 *   /cl near [radius]
 *   /cl structures [r:&lt;radius&gt;]
 *   /cl purge  t:&lt;time&gt;
 *   /cl status
 *   /cl version
 * </pre>
 */
public final class CommandHandler {

    /**
     * Operator check (permission level 2) used by every subcommand except help and inspect.
     */
    private static final Predicate<CommandSourceStack> ADMIN =
            source -> source.hasPermission(2);

    private CommandHandler() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both roots get separately built but identical trees, so every subcommand and alias works
        // the same under /cl and /alsaza.
        dispatcher.register(buildRoot("cl"));
        dispatcher.register(buildRoot("alsaza"));
    }

    /**
     * A bare root with no arguments shows help, the same as the "help" literal.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRoot(String name) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name);

        root.executes(ctx -> {
            sendHelp(ctx.getSource());
            return 1;
        });

        root.then(Commands.literal("help").executes(ctx -> {
            sendHelp(ctx.getSource());
            return 1;
        }));

        // /cl i | /cl inspect
        root.then(inspectNode("inspect"));
        // Each alias gets its own node from the same factory, so the long and short forms behave
        // alike.
        root.then(inspectNode("i"));

        // /cl l | /cl lookup
        root.then(paramsNode("lookup", CommandHandler::lookup));
        root.then(paramsNode("l", CommandHandler::lookup));

        // /cl rb | /cl rollback
        root.then(paramsNode("rollback", (s, a) -> rollback(s, a, false)));
        root.then(paramsNode("rb", (s, a) -> rollback(s, a, false)));

        // /cl rs | /cl restore
        root.then(paramsNode("restore", (s, a) -> rollback(s, a, true)));
        root.then(paramsNode("rs", (s, a) -> rollback(s, a, true)));

        // /cl purge
        root.then(paramsNode("purge", CommandHandler::purge));

        // /cl near [radius]
        root.then(Commands.literal("near").requires(ADMIN)
                .executes(ctx -> {
                    // The default radius 5 is passed as is and is not clamped to
                    // ConfigHandler.maxRadius.
                    lookup(ctx.getSource(), "r:5");
                    return 1;
                })
                .then(Commands.argument("radius", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            // integer(1) makes Brigadier reject 0 and negative radii before this
                            // runs.
                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                            // Clamped to the configured maximum: with maxRadius 100, "/cl near
                            // 500" runs the lookup with "r:100".
                            radius = Math.min(radius, ConfigHandler.maxRadius);
                            lookup(ctx.getSource(), "r:" + radius);
                            return 1;
                        })));

        // /cl structures [r:radius]
        root.then(paramsNode("structures", CommandHandler::structures));

        // /cl status
        root.then(Commands.literal("status").requires(ADMIN)
                .executes(ctx -> {
                    status(ctx.getSource());
                    return 1;
                }));

        // /cl version
        root.then(Commands.literal("version").requires(ADMIN)
                .executes(ctx -> {
                    // version shows the same output as status.
                    status(ctx.getSource());
                    return 1;
                }));

        return root;
    }

    /** /cl inspect toggle */
    private static LiteralArgumentBuilder<CommandSourceStack> inspectNode(String name) {
        return Commands.literal(name).executes(ctx -> {
            // getPlayer() is null for console and command-block sources, which cannot use the
            // inspector.
            ServerPlayer player = ctx.getSource().getPlayer();
            if (player == null) {
                Chat.sendPrefixed(ctx.getSource(),
                        Chat.text("You must be a player to use the inspector.", ChatFormatting.RED));
                return 0;
            }
            Inspector.toggle(player);
            return 1;
        });
    }

    @FunctionalInterface
    private interface ParamsCommand {
        /**
         * Receives the raw parameter text, or an empty string when the command had none.
         */
        void run(CommandSourceStack source, String args);
    }

    /** Builds a node with an optional trailing greedy param string. */
    private static LiteralArgumentBuilder<CommandSourceStack> paramsNode(String name, ParamsCommand command) {
        // The permission check sits on the literal, so sources without level 2 can neither see nor
        // run the node or its argument.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(name).requires(ADMIN);
        // Without parameters the handler still runs, with "" as its argument, so each handler
        // decides what an empty string means.
        node.executes(ctx -> {
            command.run(ctx.getSource(), "");
            return 1;
        });
        // greedyString takes the rest of the input, spaces included, so "u:Steve t:1h r:20"
        // reaches the handler as one string.
        node.then(Commands.argument("params", StringArgumentType.greedyString())
                .executes(ctx -> {
                    command.run(ctx.getSource(), StringArgumentType.getString(ctx, "params"));
                    return 1;
                }));
        return node;
    }

    // ---- /cl help ----
    private static void sendHelp(CommandSourceStack source) {
        Chat.send(source, Chat.text("---- ", ChatFormatting.DARK_GRAY)
                .append(Chat.text("AlsaZa ", ChatFormatting.DARK_AQUA))
                .append(Chat.text("v" + AlsaZa.VERSION + " ", ChatFormatting.WHITE))
                .append(Chat.text("----", ChatFormatting.DARK_GRAY)));

        sendHelpLine(source, "/cl help", "Display this list of commands.");
        sendHelpLine(source, "/cl inspect", "Toggle the inspector.");
        // Only operators see the lines for commands that need level 2.
        if (source.hasPermission(2)) {
            sendHelpLine(source, "/cl lookup <params>", "Lookup block/container/other data.");
            sendHelpLine(source, "/cl rollback <params>", "Rollback block data.");
            sendHelpLine(source, "/cl restore <params>", "Restore rolled back data.");
            sendHelpLine(source, "/cl near [radius]", "Lookup nearby (default radius 5).");
            sendHelpLine(source, "/cl structures [r:<radius>]", "List loaded contraptions/physics structures.");
            sendHelpLine(source, "/cl purge t:<time>", "Delete old data.");
            sendHelpLine(source, "/cl status", "View the mod status.");
            Chat.send(source, Chat.text("Params: ", ChatFormatting.DARK_AQUA)
                    .append(Chat.text("u:<user> t:<time> r:<radius|#global> a:<action> "
                            + "b:<blocks> e:<exclude> w:<world> p:<page>", ChatFormatting.GRAY)));
            Chat.send(source, Chat.text("Actions: ", ChatFormatting.DARK_AQUA)
                    .append(Chat.text("block, +block, -block, click, explosion, burn, "
                            + "container, +container, -container, kill, sign, chat, command, "
                            + "session", ChatFormatting.GRAY)));
        }
    }

    private static void sendHelpLine(CommandSourceStack source, String command, String description) {
        Chat.send(source, Chat.text(command, ChatFormatting.DARK_AQUA)
                .append(Chat.text(" - " + description, ChatFormatting.WHITE)));
    }

    // ---- /cl lookup | l ----
    private static void lookup(CommandSourceStack source, String args) {
        // Checked before parsing, so a missing database is reported even when the parameters are
        // invalid.
        if (!Database.isReady()) {
            Chat.sendPrefixed(source, Chat.text("Database is not ready.", ChatFormatting.RED));
            return;
        }
        Params params;
        try {
            // Parsing runs before the blank check, so with empty args a parse error, if any, is
            // shown in place of the usage hint.
            params = Params.parse(source, args);
        } catch (IllegalArgumentException e) {
            Chat.sendPrefixed(source, Chat.text(e.getMessage(), ChatFormatting.RED));
            return;
        }
        if (args.isBlank()) {
            Chat.sendPrefixed(source, Chat.text("Please specify lookup parameters, "
                    + "e.g. \"/cl lookup u:Steve t:1h r:20\".", ChatFormatting.WHITE));
            return;
        }

        // Read once on the command thread so the count, the offset and the page total all use the
        // same page size.
        final int pageSize = ConfigHandler.lookupPageSize;
        // The count and page queries run off the server thread so that a slow query does not stall
        // ticks.
        Thread thread = new Thread(() -> {
            try {
                // The total drives the page count, and rows holds only the requested page.
                int total = Lookup.count(params, null);
                // With page 3 and a page size of 10, the offset is 20, so rows 21 to 30 are
                // fetched.
                int offset = (params.page - 1) * pageSize;
                List<Lookup.Row> rows = Lookup.lookup(params, null, pageSize, offset, false);
                // Rounds up and never goes below 1: 25 results at 10 per page give 3 pages, and 0
                // results still give "1".
                int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
                // Chat output is posted back onto the server thread rather than sent from the
                // lookup thread.
                source.getServer().execute(() -> {
                    // The early return comes after both queries have run, so an empty result still
                    // cost two database calls.
                    if (total == 0) {
                        Chat.sendPrefixed(source, Chat.text("No results found.", ChatFormatting.WHITE));
                        return;
                    }
                    Chat.send(source, Chat.text("---- ", ChatFormatting.DARK_GRAY)
                            .append(Chat.text("AlsaZa Lookup Results ", ChatFormatting.DARK_AQUA))
                            .append(Chat.text("----", ChatFormatting.DARK_GRAY)));
                    for (Lookup.Row row : rows) {
                        Chat.send(source, formatRow(params, row));
                    }
                    // No check compares params.page with totalPages, so a page past the end shows
                    // the header and an empty list.
                    Chat.send(source, Chat.text("Page " + params.page + "/" + totalPages,
                            ChatFormatting.GRAY)
                            .append(Chat.text(" (" + total + " result(s)). "
                                    + "Use p:<page> to view more.", ChatFormatting.GRAY)));
                });
            } catch (Exception e) {
                AlsaZa.LOGGER.error("[AlsaZa] Lookup failed", e);
                // The message of the exception is shown to the caller, and the full stack trace
                // goes to the log.
                source.getServer().execute(() -> Chat.sendPrefixed(source,
                        Chat.text("Lookup failed: " + e.getMessage(), ChatFormatting.RED)));
            }
        }, "AlsaZa-Lookup");
        // As a daemon the thread does not keep the JVM alive if the server exits mid-query.
        thread.setDaemon(true);
        thread.start();
    }

    /** Renders one lookup row: "12m ago - user action target (x/y/z/world)". */
    private static MutableComponent formatRow(Params params, Lookup.Row row) {
        // Time and user prefix shared by the cases that append to it. BLOCK and CONTAINER replace
        // it entirely.
        MutableComponent line = Chat.text(TimeUtils.formatAgo(row.time()) + " ago ",
                        ChatFormatting.GRAY)
                .append(Chat.text("- ", ChatFormatting.WHITE))
                .append(Chat.text(row.user(), ChatFormatting.DARK_AQUA));
        switch (params.table) {
            case BLOCK -> {
                // Shared block line used by both the lookup command and the inspector.
                line = Inspector.formatBlockRow(row);
                line.append(coords(row));
            }
            case CONTAINER -> {
                // Shared container line used by both the lookup command and the inspector.
                line = Inspector.formatContainerRow(row);
                line.append(coords(row));
            }
            case KILL -> line.append(Chat.text(" killed ", ChatFormatting.WHITE))
                    .append(Chat.text(strip(row.type()), ChatFormatting.DARK_AQUA))
                    .append(coords(row));
            case SIGN -> line.append(Chat.text(" edited sign: ", ChatFormatting.WHITE))
                    .append(Chat.text("\"" + row.type() + "\"", ChatFormatting.GRAY))
                    .append(coords(row));
            // Action 1 reads as a login, and any other value reads as a logout.
            case SESSION -> line.append(Chat.text(row.action() == 1 ? " logged in" : " logged out",
                            ChatFormatting.WHITE))
                    .append(coords(row));
            // Chat and command rows show no coordinates, only the stored text held in row.type().
            case CHAT -> line.append(Chat.text(": ", ChatFormatting.WHITE))
                    .append(Chat.text(row.type(), ChatFormatting.GRAY));
            case COMMAND -> line.append(Chat.text(": ", ChatFormatting.WHITE))
                    .append(Chat.text(row.type(), ChatFormatting.GRAY));
            // Any other table leaves just the time and user prefix.
            default -> {
            }
        }
        return line;
    }

    private static MutableComponent coords(Lookup.Row row) {
        return Chat.text(" (x" + row.x() + "/y" + row.y() + "/z" + row.z()
                + "/" + strip(row.world()) + ")", ChatFormatting.GRAY);
    }

    /**
     * Null becomes "unknown". Only the "minecraft:" namespace is removed: "minecraft:overworld"
     * gives "overworld", and ids in other namespaces stay whole.
     */
    private static String strip(String id) {
        if (id == null) return "unknown";
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    // ---- /cl structures ----
    /**
     * Lists currently loaded contraption and physics entities, identified by
     * their entity type id. With a radius, only entities in the caller's level
     * within that distance are listed.
     */
    private static void structures(CommandSourceStack source, String args) {
        Params params;
        try {
            params = Params.parse(source, args);
        } catch (IllegalArgumentException e) {
            Chat.sendPrefixed(source, Chat.text(e.getMessage(), ChatFormatting.RED));
            return;
        }
        // -1 stands for no radius: then every level is scanned and no distance test is applied.
        int radius = params.hasRadius() ? params.radius : -1;
        Chat.send(source, Chat.text("---- ", ChatFormatting.DARK_GRAY)
                .append(Chat.text("Loaded moving structures ", ChatFormatting.DARK_AQUA))
                .append(Chat.text("----", ChatFormatting.DARK_GRAY)));
        int found = 0;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            // With a radius only the caller's own level is scanned, since distances across levels
            // have no meaning.
            if (radius >= 0 && level != source.getLevel()) continue;
            for (Entity entity : level.getAllEntities()) {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                String ns = id.getNamespace();
                // Matching uses only the registry id: an entity counts if its namespace is one of
                // those listed, or if its path contains "contraption" (under "create") or
                // "physics" (in any namespace).
                boolean isContraption = ns.equals("create") && id.getPath().contains("contraption");
                boolean isPhysics = ns.equals("sable") || ns.equals("aeronautics")
                        || ns.equals("create_aeronautics") || id.getPath().contains("physics");
                if (!isContraption && !isPhysics) continue;
                // Straight-line distance from the command source's exact position, not a
                // block-aligned one.
                if (radius >= 0 && entity.position().distanceTo(source.getPosition()) > radius) continue;
                found++;
                Chat.send(source, Chat.text("#" + entity.getId() + " ", ChatFormatting.GRAY)
                        .append(Chat.text(id.toString(), ChatFormatting.DARK_AQUA))
                        .append(Chat.text(" (x" + entity.getBlockX()
                                + "/y" + entity.getBlockY()
                                + "/z" + entity.getBlockZ()
                                + "/" + strip(level.dimension().location().toString()) + ")",
                                ChatFormatting.GRAY)));
            }
        }
        if (found == 0) {
            Chat.send(source, Chat.text("No loaded contraptions or physics structures found"
                    + (radius >= 0 ? " within r:" + radius : "") + ".", ChatFormatting.WHITE));
        }
        // This note is sent on every run, whether or not anything matched.
        Chat.send(source, Chat.text("Sable sub-levels are not entities - query them with "
                + "/sable. For attribution use /cl lookup a:click b:physics_assembler.",
                ChatFormatting.GRAY));
    }

    // ---- /cl rollback | rb | restore | rs ----
    private static void rollback(CommandSourceStack source, String args, boolean restore) {
        if (!Database.isReady()) {
            Chat.sendPrefixed(source, Chat.text("Database is not ready.", ChatFormatting.RED));
            return;
        }
        Params params;
        try {
            params = Params.parse(source, args);
        } catch (IllegalArgumentException e) {
            Chat.sendPrefixed(source, Chat.text(e.getMessage(), ChatFormatting.RED));
            return;
        }
        // A time filter is required so that a rollback cannot reach back without limit.
        if (params.since <= 0L) {
            Chat.sendPrefixed(source, Chat.text("Please specify the amount of time to "
                    + (restore ? "restore" : "rollback") + ", e.g. t:1h.", ChatFormatting.WHITE));
            return;
        }
        // Integer.MIN_VALUE is treated here as no radius given. Without either a user or a radius
        // the rollback would cover everything, so it is refused.
        if (params.users.isEmpty() && params.radius == Integer.MIN_VALUE) {
            Chat.sendPrefixed(source, Chat.text("Please specify a user (u:<user>) "
                    + "and/or a radius (r:<radius>).", ChatFormatting.WHITE));
            return;
        }
        // These tables record events with no world state to revert, so they are turned away before
        // any work starts.
        if (params.table == Params.LogTable.CHAT || params.table == Params.LogTable.COMMAND
                || params.table == Params.LogTable.SESSION || params.table == Params.LogTable.SIGN) {
            Chat.sendPrefixed(source, Chat.text("That action cannot be rolled back.",
                    ChatFormatting.WHITE));
            return;
        }
        // Default action ids for block rollbacks, unless specific actions were given.
        if (params.actions.isEmpty() && params.table == Params.LogTable.BLOCK) {
            // The ids 0, 1, 3 and 4 are added to the parsed Params, so Rollback.run sees them as
            // if they had been given.
            params.actions.add(0);
            params.actions.add(1);
            params.actions.add(3);
            params.actions.add(4);
        }
        Chat.sendPrefixed(source, Chat.text((restore ? "Restore" : "Rollback") + " started...",
                ChatFormatting.WHITE));
        // Called on the command thread, and the "started" message is sent first, whatever
        // Rollback.run does about threading.
        Rollback.run(source, params, restore);
    }

    // ---- /cl purge ----
    private static void purge(CommandSourceStack source, String args) {
        if (!Database.isReady()) {
            Chat.sendPrefixed(source, Chat.text("Database is not ready.", ChatFormatting.RED));
            return;
        }
        Params params;
        try {
            params = Params.parse(source, args);
        } catch (IllegalArgumentException e) {
            Chat.sendPrefixed(source, Chat.text(e.getMessage(), ChatFormatting.RED));
            return;
        }
        // Without a cutoff, "time < 0" would match nothing, so the user is asked for a time.
        if (params.since <= 0L) {
            Chat.sendPrefixed(source, Chat.text("Please specify the age of data to purge, "
                    + "e.g. \"/cl purge t:30d\" removes data older than 30 days.", ChatFormatting.WHITE));
            return;
        }
        // params.since serves as the cutoff here: rows whose time is less than it are deleted,
        // which the hint calls "older than".
        final long threshold = params.since;
        Chat.sendPrefixed(source, Chat.text("Data purge started. This may take some time...",
                ChatFormatting.WHITE));
        Thread thread = new Thread(() -> {
            long removed = 0L;
            try {
                // Holding Database.lock() for every delete, and for the vacuum, keeps other code
                // synchronized on the same lock from using the connection at the same time.
                synchronized (Database.lock()) {
                    Connection conn = Database.connection();
                    // Table names are fixed literals, since they are joined into the SQL, while
                    // the threshold goes in as a bound parameter.
                    String[] tables = {"co_block", "co_container", "co_entity_kill",
                            "co_sign", "co_chat", "co_command", "co_session"};
                    for (String table : tables) {
                        try (PreparedStatement ps = conn.prepareStatement(
                                "DELETE FROM " + table + " WHERE time < ?")) {
                            ps.setLong(1, threshold);
                            // Rows affected are added across all seven tables, so the reported
                            // count is the total for every table.
                            removed += ps.executeUpdate();
                        }
                    }
                    // VACUUM runs only when isMySql() is false, after the deletes, and is where
                    // the file gets compacted.
                    if (!Database.isMySql()) {
                        try (Statement st = conn.createStatement()) {
                            st.execute("VACUUM");
                        }
                    }
                }
                // Copied into a local that is never reassigned so the lambda can capture it, since
                // removed is changed in the loop.
                long total = removed;
                source.getServer().execute(() -> Chat.sendPrefixed(source,
                        Chat.text("Data purge successful. Deleted " + total + " row(s).",
                                ChatFormatting.WHITE)));
            } catch (Exception e) {
                AlsaZa.LOGGER.error("[AlsaZa] Purge failed", e);
                source.getServer().execute(() -> Chat.sendPrefixed(source,
                        Chat.text("Purge failed: " + e.getMessage(), ChatFormatting.RED)));
            }
        }, "AlsaZa-Purge");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- /cl status ----
    private static void status(CommandSourceStack source) {
        Chat.send(source, Chat.text("---- ", ChatFormatting.DARK_GRAY)
                .append(Chat.text("AlsaZa ", ChatFormatting.DARK_AQUA))
                .append(Chat.text("----", ChatFormatting.DARK_GRAY)));
        Chat.send(source, Chat.text("Version: ", ChatFormatting.DARK_AQUA)
                .append(Chat.text(AlsaZa.VERSION + " (NeoForge 1.21.1)", ChatFormatting.WHITE)));
        Chat.send(source, Chat.text("Database: ", ChatFormatting.DARK_AQUA)
                .append(Chat.text(Database.description()
                        + (Database.isReady() ? " (connected)" : " (NOT CONNECTED)"), ChatFormatting.WHITE)));
        if (!Database.isMySql()) {
            long sizeMb = 0L;
            try {
                // Integer division by 1 MiB rounds down, so a file under 1 MiB shows 0 MB. If the
                // size cannot be read, the catch leaves it at 0 as well.
                sizeMb = Files.size(Database.databaseFile()) / (1024 * 1024);
            } catch (Exception ignored) {}
            Chat.send(source, Chat.text("Database size: ", ChatFormatting.DARK_AQUA)
                    .append(Chat.text(sizeMb + " MB", ChatFormatting.WHITE)));
        }
        // A count of queued entries at this moment, read without locking.
        Chat.send(source, Chat.text("Consumer queue: ", ChatFormatting.DARK_AQUA)
                .append(Chat.text(ConsumerThread.size() + " item(s)", ChatFormatting.WHITE)));
    }
}
