/*
 * Tracks which players have inspect mode on and a per-player lookup throttle in concurrent maps
 * keyed by UUID, and renders block history as chat lines. showHistory queries three history tables
 * on a worker thread. It then hands the results back to the server thread, which merges the rows
 * newest first and formats each one with the formatter for its kind. The format methods turn an
 * action code into a verb and shorten type ids through shortType. remove clears both the inspect
 * flag and the cooldown entry for a player.
 */
package net.alsaza.inspector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alsaza.AlsaZa;
import net.alsaza.database.Lookup;
import net.alsaza.util.Chat;
import net.alsaza.util.TimeUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Holds the inspector state (which online players have it toggled on) and renders lookup output.
 */
public final class Inspector
{
    /**
     * Membership alone is the inspect state: toggle flips it and remove drops it.
     */
    private static final Set<UUID> INSPECTING = ConcurrentHashMap.newKeySet();
    /**
     * Millisecond time of each player's last allowed lookup; only tryAcquireCooldown reads or
     * writes it, and remove clears it.
     */
    private static final Map<UUID, Long> LAST_LOOKUP = new ConcurrentHashMap<>();
    private static final long COOLDOWN_MS = 500;

    private Inspector()
    {
    }

    /** @return true if the caller may run another lookup now (acts as the throttle). */
    public static boolean tryAcquireCooldown(final Player player)
    {
        // A lookup is refused while less than COOLDOWN_MS has passed since the last allowed one,
        // and a refused call keeps the old time, so the window counts from the last success.
        // Example: allowed at 1000, a call at 1300 sees 300 < 500 and fails, a call at 1500 sees
        // 500 and passes, storing 1500.
        final long now = System.currentTimeMillis();
        final Long last = LAST_LOOKUP.get(player.getUUID());
        if (last != null && now - last < COOLDOWN_MS)
        {
            return false;
        }
        LAST_LOOKUP.put(player.getUUID(), now);
        return true;
    }

    public static boolean isInspecting(final Player player)
    {
        return INSPECTING.contains(player.getUUID());
    }

    public static void toggle(final ServerPlayer player)
    {
        // remove reports whether the UUID was present, so one call both tests and clears the flag;
        // only when it was absent does the else branch add it.
        if (INSPECTING.remove(player.getUUID()))
        {
            Chat.sendPrefixed(player, Chat.text("Inspector now disabled.", ChatFormatting.WHITE));
        }
        else
        {
            INSPECTING.add(player.getUUID());
            Chat.sendPrefixed(player, Chat.text("Inspector now enabled.", ChatFormatting.WHITE));
        }
    }

    public static void remove(final Player player)
    {
        INSPECTING.remove(player.getUUID());
        LAST_LOOKUP.remove(player.getUUID());
    }

    /**
     * Runs the block-history lookup off-thread and prints results back on the server thread.
     */
    public static void showHistory(final ServerPlayer player, final ServerLevel level, final BlockPos pos)
    {
        // The dimension id and coordinates are copied into locals on the calling thread, so the
        // worker captures only plain values.
        final String world = level.dimension().location().toString();
        final int x = pos.getX();
        final int y = pos.getY();
        final int z = pos.getZ();

        final Thread thread = new Thread(() -> {
            try
            {
                // All three queries finish before anything is sent, and any one of them throwing
                // skips the whole output.
                final List<Lookup.Row> blocks = Lookup.blockHistory(world, x, y, z, "co_block", 7);
                final List<Lookup.Row> containers = Lookup.blockHistory(world, x, y, z, "co_container", 7);
                final List<Lookup.Row> signs = Lookup.blockHistory(world, x, y, z, "co_sign", 3);

                // Chat output is posted back to the server thread with execute, because the
                // lookups ran on this worker thread.
                player.server.execute(() -> {
                    Chat.send(player, Chat.text("---- ", ChatFormatting.DARK_GRAY)
                            .append(Chat.text("AlsaZa", ChatFormatting.DARK_AQUA))
                            .append(Chat.text(" ---- (x" + x + "/y" + y + "/z" + z + ")", ChatFormatting.DARK_GRAY)));

                    // When all three lists are empty the header is followed by a single notice
                    // instead of rows.
                    if (blocks.isEmpty() && containers.isEmpty() && signs.isEmpty())
                    {
                        Chat.send(player, Chat.text("No block data found for this location.", ChatFormatting.WHITE));
                        return;
                    }

                    // Each row is tagged with its source so that, after sorting mixes them, the
                    // right formatter can still be chosen.
                    final List<Entry> merged = new ArrayList<>();
                    blocks.forEach(r -> merged.add(new Entry(r, 0)));
                    containers.forEach(r -> merged.add(new Entry(r, 1)));
                    signs.forEach(r -> merged.add(new Entry(r, 2)));
                    // Newest first by time, and equal times fall back to the larger rowid first.
                    // Example: (time, rowid) pairs (200,5), (100,9), (200,7) sort as (200,7),
                    // (200,5), (100,9).
                    merged.sort((a, b) -> {
                        int cmp = Long.compare(b.row().time(), a.row().time());
                        return cmp != 0 ? cmp : Long.compare(b.row().rowid(), a.row().rowid());
                    });

                    for (final Entry entry : merged)
                    {
                        final MutableComponent line = switch (entry.kind())
                        {
                            case 0 -> formatBlockRow(entry.row());
                            case 1 -> formatContainerRow(entry.row());
                            default -> formatSignRow(entry.row());
                        };
                        Chat.send(player, line);
                    }
                });
            }
            catch (final Exception ex)
            {
                // Query failures are only logged; the player sees no message in that case.
                AlsaZa.LOGGER.error("[AlsaZa] Inspector lookup failed", ex);
            }
        }, "AlsaZa-Inspector");
        // Daemon, so a pending lookup does not keep the JVM running at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /** One merged lookup row; {@code kind}: 0=block, 1=container, 2=sign. */
    private record Entry(Lookup.Row row, int kind)
    {
    }

    public static MutableComponent formatBlockRow(final Lookup.Row r)
    {
        // Codes 0 to 4 get their own verb and any other code reads "changed"; the listeners write
        // 0 for breaks, 1 for places and 3 for explosions.
        final String verb = switch (r.action())
        {
            case 0 -> "broke";
            case 1 -> "placed";
            case 2 -> "clicked";
            case 3 -> "blew up";
            case 4 -> "burned";
            default -> "changed";
        };
        final MutableComponent line = Chat.text(TimeUtils.formatAgo(r.time()) + " ago ", ChatFormatting.GRAY)
                .append(Chat.text("- ", ChatFormatting.WHITE))
                .append(Chat.text(r.user(), ChatFormatting.DARK_AQUA))
                .append(Chat.text(" " + verb + " ", ChatFormatting.WHITE))
                .append(Chat.text(shortType(r.type()), ChatFormatting.DARK_AQUA));
        // Rolled-back rows are still listed, with a grey struck-through marker appended.
        if (r.rolledBack())
        {
            line.append(Chat.text(" (rolled back)", ChatFormatting.GRAY, ChatFormatting.STRIKETHROUGH));
        }
        return line;
    }

    public static MutableComponent formatContainerRow(final Lookup.Row r)
    {
        // Only action 1 reads "added"; every other code, including the 0 written for removals,
        // reads "removed".
        final String verb = r.action() == 1 ? "added" : "removed";
        final MutableComponent line = Chat.text(TimeUtils.formatAgo(r.time()) + " ago ", ChatFormatting.GRAY)
                .append(Chat.text("- ", ChatFormatting.WHITE))
                .append(Chat.text(r.user(), ChatFormatting.DARK_AQUA))
                .append(Chat.text(" " + verb + " ", ChatFormatting.WHITE))
                .append(Chat.text("x" + r.amount() + " ", ChatFormatting.WHITE))
                .append(Chat.text(shortType(r.type()), ChatFormatting.DARK_AQUA));
        if (r.rolledBack())
        {
            line.append(Chat.text(" (rolled back)", ChatFormatting.GRAY, ChatFormatting.STRIKETHROUGH));
        }
        return line;
    }

    public static MutableComponent formatSignRow(final Lookup.Row r)
    {
        // Sign rows print the type field in quotes without passing it through shortType, and they
        // never get a rolled-back marker.
        return Chat.text(TimeUtils.formatAgo(r.time()) + " ago ", ChatFormatting.GRAY)
                .append(Chat.text("- ", ChatFormatting.WHITE))
                .append(Chat.text(r.user(), ChatFormatting.DARK_AQUA))
                .append(Chat.text(" edited sign: ", ChatFormatting.WHITE))
                .append(Chat.text("\"" + r.type() + "\"", ChatFormatting.GRAY));
    }

    /**
     * Builds the same header line that showHistory sends before its rows.
     */
    public static Component header(final int x, final int y, final int z)
    {
        return Chat.text("---- ", ChatFormatting.DARK_GRAY)
                .append(Chat.text("AlsaZa", ChatFormatting.DARK_AQUA))
                .append(Chat.text(" ---- (x" + x + "/y" + y + "/z" + z + ")", ChatFormatting.DARK_GRAY));
    }

    private static String shortType(final String type)
    {
        // Null renders as "unknown". Otherwise the bracketed state properties are cut and only a
        // leading "minecraft:" is dropped, so other namespaces stay. Example:
        // "minecraft:oak_stairs[facing=north]" gives "oak_stairs".
        if (type == null) return "unknown";
        final int bracket = type.indexOf('[');
        final String base = bracket >= 0 ? type.substring(0, bracket) : type;
        return base.startsWith("minecraft:") ? base.substring("minecraft:".length()) : base;
    }
}
