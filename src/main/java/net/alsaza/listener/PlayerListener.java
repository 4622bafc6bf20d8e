/*
 * Records player activity in the log store and routes inspection clicks. Login and logout write
 * session entries. Chat and player-issued commands are logged when their config flags are on.
 * Right-click has two handlers. One at HIGHEST priority cancels the event for players in inspect
 * mode and shows block history instead. The other, at LOWEST priority, logs interactions, sign
 * text and bucket use for everyone else. Left-click is used only for inspection.
 */
package net.alsaza.listener;

import net.alsaza.config.ConfigHandler;
import net.alsaza.database.Logs;
import net.alsaza.inspector.Inspector;
import net.alsaza.util.BlockUtils;
import net.alsaza.util.Scheduler;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Player join/leave, chat, commands, and player interactions. */
public final class PlayerListener {

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ConfigHandler.logSessions) {
            // The final argument is 1 here and 0 in onLogout; both calls pass the player's current
            // level and block position.
            Logs.logSession(player.getGameProfile().getName(), player.getStringUUID(), player.serverLevel(), player.blockPosition(), 1);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Inspect mode is cleared before the session check, so it does not carry over to the next
        // login even when session logging is off.
        Inspector.remove(player);
        if (ConfigHandler.logSessions) {
            Logs.logSession(player.getGameProfile().getName(), player.getStringUUID(), player.serverLevel(), player.blockPosition(), 0);
        }
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        if (!ConfigHandler.logChat) return;
        ServerPlayer player = event.getPlayer();
        // The message component is flattened to plain text with getString, so its formatting is
        // not stored.
        Logs.logChat(player.getGameProfile().getName(), event.getMessage().getString());
    }

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        if (!ConfigHandler.logCommands) return;
        // Any exception while reading the parse results is swallowed, and that command simply goes
        // unlogged.
        try {
            CommandSourceStack source = event.getParseResults().getContext().getSource();
            // Sources without a ServerPlayer entity, such as the server console, return here.
            if (!(source.getEntity() instanceof ServerPlayer player)) return;
            // The reader holds the raw input, and a slash is prepended to the stored text.
            String command = "/" + event.getParseResults().getReader().getString();
            Logs.logCommand(player.getGameProfile().getName(), command);
        } catch (Exception ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        if (Inspector.isInspecting(player)) {
            // Cancelling blocks the normal use of the clicked block while the player is
            // inspecting.
            event.setCanceled(true);
            // Right-click fires once per hand, so only the main-hand event shows history, and the
            // cooldown throttles rapid repeated clicks.
            if (event.getHand() == InteractionHand.MAIN_HAND && Inspector.tryAcquireCooldown(player)) {
                Inspector.showHistory(player, level, event.getPos());
            }
        }
    }

    /**
     * LOWEST priority makes this run after all other priorities. The isInspecting check below also
     * skips inspecting players, in case the event still arrives.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void logRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (Inspector.isInspecting(player)) return;

        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        String user = player.getGameProfile().getName();
        BlockEntity blockEntity = level.getBlockEntity(pos);

        // Containers are remembered for InventoryListener whatever the logging flags are, before
        // any of the config checks below.
        if (blockEntity instanceof Container) {
            InventoryListener.rememberInteractedContainer(player, level, pos);
        }

        // Logged with code 2 in two cases: the block is a door, trapdoor, fence gate, button,
        // lever or qualifying block-entity block, or its id is on the configured watch list.
        if (ConfigHandler.logInteractions && (isInteractable(state) || ConfigHandler.isWatchedInteractBlock(BlockUtils.blockId(state)))) {
            Logs.logBlock(user, level, pos, 2, BlockUtils.serialize(state), null);
        }

        if (ConfigHandler.logSigns && blockEntity instanceof SignBlockEntity) {
            // The sign text is read 100 ticks later, so the log holds what the sign says then. A
            // blank sign, or a block that is no longer a sign, logs nothing.
            Scheduler.schedule(100, () -> {
                // Re-fetch the block entity instead of capturing one across ticks.
                BlockEntity delayed = level.getBlockEntity(pos);
                if (delayed instanceof SignBlockEntity signEntity) {
                    String text = BlockListener.SignHelper.readText(signEntity);
                    if (!text.isBlank()) Logs.logSign(user, level, pos, text);
                }
            });
        }

        if (ConfigHandler.logBuckets) {
            ItemStack stack = event.getItemStack();
            if (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET)) {
                // A replaceable clicked block takes the liquid itself. Otherwise the liquid goes
                // to the neighbour across the clicked face; for example, clicking the top face of
                // a block at (0,64,0) gives (0,65,0).
                BlockPos placePos = state.canBeReplaced() ? pos : pos.relative(event.getFace());
                String liquid = stack.is(Items.WATER_BUCKET) ? "minecraft:water" : "minecraft:lava";
                // The last argument is the serialized state currently at the target position,
                // passed alongside the liquid id.
                Logs.logBlock(user, level, placePos, 1, liquid, BlockUtils.serialize(level.getBlockState(placePos)));
            } else if (stack.is(Items.BUCKET)) {
                BlockPos adjacent = pos.relative(event.getFace());
                BlockState clicked = level.getBlockState(pos);
                BlockState neighbour = level.getBlockState(adjacent);
                if (!clicked.getFluidState().isEmpty()) {
                    Logs.logBlock(user, level, pos, 0, BlockUtils.serialize(clicked), "minecraft:air");
                } else if (!neighbour.getFluidState().isEmpty()) {
                    Logs.logBlock(user, level, adjacent, 0, BlockUtils.serialize(neighbour), "minecraft:air");
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        if (Inspector.isInspecting(player)) {
            event.setCanceled(true);
            if (event.getHand() == InteractionHand.MAIN_HAND && Inspector.tryAcquireCooldown(player)) {
                Inspector.showHistory(player, level, event.getPos());
            }
        }
    }

    /**
     * Block-entity blocks count as interactions only while container logging is off.
     */
    private static boolean isInteractable(BlockState state) {
        return state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock
                || state.getBlock() instanceof ButtonBlock
                || state.getBlock() instanceof LeverBlock
                || (state.getBlock() instanceof BaseEntityBlock && !ConfigHandler.logContainers);
    }
}
