/*
 * Undoes or re-applies logged block, container and kill rows. run() starts a daemon thread that
 * calls execute(), which fetches matching rows through Lookup.lookup off the server thread and
 * then hands one task to server.execute() that applies every row in turn. Each row goes to the
 * applier for its table, whose boolean result decides whether it is counted and its rowid
 * collected. The collected rowids are then queued on ConsumerThread to flip rolled_back, so rows
 * that failed or changed nothing keep their flag and are picked up again by a later run.
 */
package net.alsaza.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.alsaza.AlsaZa;
import net.alsaza.command.Params;
import net.alsaza.util.BlockUtils;
import net.alsaza.util.Chat;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Undoes (rollback) or re-applies (restore) logged block/container/kill changes in the world.
 *
 * <p>The database lookup runs on a background thread; world changes (block placement, entity
 * spawning, inventory changes) are dispatched to the server thread via {@code server.execute()}.
 */
public final class Rollback {

    private Rollback() {
    }

    public static void run(CommandSourceStack source, Params params, boolean restore) {
        // Daemon, so a long lookup never keeps the JVM alive at shutdown.
        Thread thread = new Thread(() -> execute(source, params, restore), "AlsaZa-Rollback");
        thread.setDaemon(true);
        thread.start();
    }

    private static void execute(CommandSourceStack source, Params params, boolean restore) {
        String verb = restore ? "Restore" : "Rollback";
        try {
            // rollback: rows not yet rolled back, newest first; restore: rolled-back rows, oldest first
            List<Lookup.Row> rows = Lookup.lookup(params, restore ? 1 : 0, -1, 0, restore);
            if (rows.isEmpty()) {
                // Replies are sent from the server thread even when nothing was found.
                source.getServer().execute(() -> Chat.sendPrefixed(source,
                        Chat.text("No data found to " + verb.toLowerCase() + ".", ChatFormatting.WHITE)));
                return;
            }

            MinecraftServer server = source.getServer();
            server.execute(() -> {
                int changed = 0;
                List<Long> processed = new ArrayList<>();
                for (Lookup.Row row : rows) {
                    // Each row has its own try, so one failing row is logged and the rest still
                    // run; a failed row is not added to processed.
                    try {
                        boolean applied = switch (params.table) {
                            case BLOCK -> applyBlock(server, row, restore);
                            case CONTAINER -> applyContainer(server, row, restore);
                            // Kills are only rolled back: on restore the && short-circuits,
                            // applyKill is never called and no kill rows are marked. Tables
                            // without an applier change nothing.
                            case KILL -> !restore && applyKill(server, row);
                            default -> false;
                        };
                        if (applied) {
                            changed++;
                            processed.add(row.rowid());
                        }
                    } catch (Exception rowError) {
                        AlsaZa.LOGGER.error("[AlsaZa] {} failed for row {}", verb, row.rowid(), rowError);
                    }
                }

                // Mark these rows so they can be reverted again via the opposite command.
                ConsumerThread.queue(conn ->
                        Lookup.setRolledBack(params.table.tableName, processed, !restore));

                // changed counts only rows whose applier returned true, which can be fewer than
                // the rows fetched.
                Component message = Chat.prefix()
                        .append(Chat.text(verb + " completed. ", ChatFormatting.WHITE))
                        .append(Chat.text("Modified " + changed + " "
                                + (params.table == Params.LogTable.BLOCK ? "block(s)"
                                : params.table == Params.LogTable.CONTAINER ? "item(s)" : "entit(ies)") + ".",
                                ChatFormatting.WHITE));
                Chat.send(source, message);
            });
        } catch (Exception e) {
            // Errors from the lookup, such as "Database is not ready", are logged and reported to
            // the source in red on the server thread.
            AlsaZa.LOGGER.error("[AlsaZa] {} failed", verb, e);
            source.getServer().execute(() -> Chat.sendPrefixed(source,
                    Chat.text(verb + " failed: " + e.getMessage(), ChatFormatting.RED)));
        }
    }

    /**
     * Matches the stored world against each loaded level's dimension id as a string; null means no
     * such level is loaded, and the appliers then skip the row.
     */
    private static ServerLevel level(MinecraftServer server, String world) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(world)) return level;
        }
        return null;
    }

    // ----- Blocks -----

    private static boolean applyBlock(MinecraftServer server, Lookup.Row row, boolean restore) {
        ServerLevel level = level(server, row.world());
        if (level == null) return false;
        BlockPos pos = new BlockPos(row.x(), row.y(), row.z());

        BlockState target;
        // For action 1, rollback places oldType and restore places type; for actions 0, 3 and 4 it
        // is the reverse, with air standing in when oldType is null. Any other action gives a null
        // target and the row is skipped.
        if (!restore) {
            // rollback: place the state from before the logged action
            target = switch (row.action()) {
                case 0, 3, 4 -> BlockUtils.deserialize(row.type(), level);
                case 1 -> BlockUtils.deserialize(row.oldType(), level);
                default -> null;
            };
        } else {
            // restore: re-apply the logged action
            target = switch (row.action()) {
                case 0, 3, 4 -> BlockUtils.deserialize(row.oldType() == null ? "minecraft:air" : row.oldType(), level);
                case 1 -> BlockUtils.deserialize(row.type(), level);
                default -> null;
            };
        }
        // A null target counts as not applied, so the row is not marked.
        if (target == null) return false;

        // Clear the old container's contents before replacing it with a different block.
        if (!level.getBlockState(pos).is(target.getBlock())
                && level.getBlockEntity(pos) instanceof Container container) {
            // When the block type stays the same, only the state changes and the container keeps
            // its contents.
            container.clearContent();
        }
        // setBlock returns false when nothing changed, for example when the position already holds
        // the target state, so such rows are not marked.
        return level.setBlock(pos, target, Block.UPDATE_ALL);
    }

    // ----- Containers -----

    private static boolean applyContainer(MinecraftServer server, Lookup.Row row, boolean restore) {
        ServerLevel level = level(server, row.world());
        if (level == null) return false;
        BlockPos pos = new BlockPos(row.x(), row.y(), row.z());
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // If no container stands at the position, for example because it was broken, the row is
        // skipped.
        if (!(blockEntity instanceof Container container)) return false;

        // The item id is the base id from BlockUtils.baseId; an id the registry does not know
        // skips the row, and an id ResourceLocation.parse rejects throws and is logged by the
        // per-row catch.
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(
                ResourceLocation.parse(BlockUtils.baseId(row.type())));
        if (item.isEmpty()) return false;

        // rollback: undo the logged transaction; restore: re-apply it.
        boolean add = restore ? row.action() == 1 : row.action() == 0;
        // Rollback adds items back for action 0 and removes them otherwise; restore adds for
        // action 1 and removes otherwise. A row with action 0 and amount 5 adds 5 on rollback and
        // removes 5 on restore.
        return add ? addItems(container, item.get(), row.amount()) : removeItems(container, item.get(), row.amount());
    }

    /**
     * Walks the slots in order, filling empty ones and topping up unfilled stacks of the same
     * item. With amount 70, a stack size of 64 and an empty container, slot 0 gets 64 and slot 1
     * gets 6. Items that do not fit are not placed anywhere, and placing any part counts as
     * applied.
     */
    private static boolean addItems(Container container, Item item, int amount) {
        int remaining = amount;
        int maxStack = new ItemStack(item).getMaxStackSize();
        for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) {
                int put = Math.min(remaining, maxStack);
                container.setItem(slot, new ItemStack(item, put));
                remaining -= put;
            } else if (existing.getItem() == item && existing.getCount() < existing.getMaxStackSize()) {
                int put = Math.min(remaining, existing.getMaxStackSize() - existing.getCount());
                existing.grow(put);
                // The stack is set back after grow so the container records the slot as changed.
                container.setItem(slot, existing);
                remaining -= put;
            }
        }
        container.setChanged();
        return remaining < amount;
    }

    /**
     * Takes from matching stacks in slot order until the amount is met. With amount 10 and stacks
     * of 4 and 20, it takes 4 and then 6; removing any part counts as applied, even if fewer items
     * remain than were logged.
     */
    private static boolean removeItems(Container container, Item item, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
            ItemStack existing = container.getItem(slot);
            if (!existing.isEmpty() && existing.getItem() == item) {
                int take = Math.min(remaining, existing.getCount());
                existing.shrink(take);
                // An emptied stack is replaced by ItemStack.EMPTY rather than left as a zero-count
                // stack.
                container.setItem(slot, existing.isEmpty() ? ItemStack.EMPTY : existing);
                remaining -= take;
            }
        }
        container.setChanged();
        return remaining < amount;
    }

    // ----- Kills -----

    private static boolean applyKill(MinecraftServer server, Lookup.Row row) {
        // Recreate a fresh entity of the logged type; its former data is not restored.
        ServerLevel level = level(server, row.world());
        if (level == null) return false;
        Optional<EntityType<?>> type = EntityType.byString(row.type());
        if (type.isEmpty()) return false;
        // create can return null for a type that cannot be made here, and the row is then skipped.
        Entity entity = type.get().create(level);
        if (entity == null) return false;
        // Places the entity at the centre of the logged block with yaw and pitch 0.
        entity.moveTo(row.x() + 0.5, row.y(), row.z() + 0.5, 0, 0);
        // Whether the level accepts the entity decides whether the row is counted and marked.
        return level.addFreshEntity(entity);
    }
}
