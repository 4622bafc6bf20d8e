/*
 * Records container transactions by snapshotting the item counts of a menu's non-player slots when
 * a player opens it and again on close, then logging the per-item difference. OPEN_CONTAINERS
 * holds the open snapshot per player UUID until the close event takes it out, so a close without a
 * stored snapshot logs nothing. Each snapshot is anchored to the first block entity behind the
 * slots. When no slot belongs to one, it falls back to the position last passed to
 * rememberInteractedContainer.
 */
package net.alsaza.listener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alsaza.config.ConfigHandler;
import net.alsaza.database.Logs;
import net.alsaza.util.BlockUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/**
 * Container transaction logging. Snapshots the item counts of the opened container's slots and
 * diffs them on close, recording net additions (in) / removals (out).
 */
public final class InventoryListener
{
    /**
     * counts maps an item id to its total over all external slots; pos and level from the open
     * snapshot are what the close handler logs against.
     */
    private record Snapshot(BlockPos pos, ServerLevel level, Map<String, Integer> counts)
    {
    }

    /** Snapshot taken when each player opened a container; the last interacted position is the fallback anchor. */
    private static final Map<UUID, Snapshot> OPEN_CONTAINERS = new ConcurrentHashMap<>();
    private static final Map<UUID, BlockPos> LAST_INTERACTED = new ConcurrentHashMap<>();

    /** Records the container position a player last interacted with. */
    static void rememberInteractedContainer(final ServerPlayer player, final ServerLevel level, final BlockPos pos)
    {
        // Stored immutable so a caller later changing a mutable position cannot move the anchor.
        LAST_INTERACTED.put(player.getUUID(), pos.immutable());
    }

    @SubscribeEvent
    public void onContainerOpen(final PlayerContainerEvent.Open event)
    {
        if (!ConfigHandler.logContainers) return;
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        final Snapshot snap = snapshot(player, event.getContainer());
        if (snap != null)
        {
            OPEN_CONTAINERS.put(player.getUUID(), snap);
        }
    }

    @SubscribeEvent
    public void onContainerClose(final PlayerContainerEvent.Close event)
    {
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        // Removing rather than reading the entry makes each open snapshot serve only one close.
        final Snapshot before = OPEN_CONTAINERS.remove(player.getUUID());
        if (before == null) return;

        final Snapshot after = snapshot(player, event.getContainer());
        if (after == null) return;

        final String user = player.getGameProfile().getName();
        // The union of both key sets covers items present only before (all taken out) or only
        // after (newly put in).
        final Set<String> items = new HashSet<>(before.counts().keySet());
        items.addAll(after.counts().keySet());
        for (final String item : items)
        {
            // Example: before {stone 10}, after {stone 4, dirt 2} logs stone with action 0 and
            // amount 6 and dirt with action 1 and amount 2; items with unchanged totals log
            // nothing.
            final int delta = after.counts().getOrDefault(item, 0) - before.counts().getOrDefault(item, 0);
            if (delta > 0)
            {
                Logs.logContainer(user, before.level(), before.pos(), 1, item, delta);
            }
            else if (delta < 0)
            {
                Logs.logContainer(user, before.level(), before.pos(), 0, item, -delta);
            }
        }
    }

    /**
     * Builds a snapshot of the external (non-player-inventory) slots of a menu, anchored to the
     * block-entity backing them.
     */
    private static Snapshot snapshot(final ServerPlayer player, final AbstractContainerMenu menu)
    {
        final Map<String, Integer> counts = new HashMap<>();
        BlockPos pos = null;
        boolean hasExternal = false;
        for (final Slot slot : menu.slots)
        {
            final Container container = slot.container;
            // Player-inventory slots are excluded, so items moved within the player's own
            // inventory never count as a transaction.
            if (container instanceof Inventory) continue;
            hasExternal = true;
            // The first block-entity container sets the anchor, and later slots do not override
            // it.
            if (pos == null && container instanceof final BlockEntity be)
            {
                pos = be.getBlockPos();
            }
            final ItemStack stack = slot.getItem();
            if (!stack.isEmpty())
            {
                // Counts are summed per item id across slots, so rearranging stacks inside the
                // container gives no delta.
                counts.merge(BlockUtils.itemId(stack), stack.getCount(), Integer::sum);
            }
        }
        // Menus with only player-inventory slots, or with no anchor from either source, yield null
        // and are not tracked.
        if (!hasExternal) return null;
        if (pos == null) pos = LAST_INTERACTED.get(player.getUUID());
        if (pos == null) return null;
        return new Snapshot(pos, player.serverLevel(), counts);
    }
}
