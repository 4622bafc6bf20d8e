/*
 * Turns block events into log rows through Logs.logBlock, with action code 0 for breaks, 1 for
 * places and 3 for explosion damage. Each row carries the serialized affected state plus a second
 * state: air for breaks and explosions, and the replaced block for places. Breaks also trigger the
 * inspector: a player in inspect mode has the break cancelled and gets the block history instead.
 * Player placements additionally schedule a delayed sign-text read that is logged through
 * Logs.logSign, and every logging path is gated by ConfigHandler flags.
 */
package net.alsaza.listener;

import net.alsaza.config.ConfigHandler;
import net.alsaza.database.Logs;
import net.alsaza.inspector.Inspector;
import net.alsaza.util.BlockUtils;
import net.alsaza.util.Scheduler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Block-related game events: breaks (also used to trigger the inspector), places (and the
 * replaced block), sign text and blocks destroyed by explosions.
 */
public final class BlockListener
{
    /**
     * Highest priority, so the inspector cancels the break before later handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBlockBreak(final BlockEvent.BreakEvent event)
    {
        if (!(event.getLevel() instanceof final ServerLevel level))
        {
            return;
        }
        final Player breaker = event.getPlayer();

        // The inspector check runs before the logBlocks gate, so inspecting works with block
        // logging off, and the cancelled break is never logged.
        if (breaker instanceof final ServerPlayer sp && Inspector.isInspecting(sp))
        {
            event.setCanceled(true);
            Inspector.showHistory(sp, level, event.getPos());
            return;
        }

        if (!ConfigHandler.logBlocks) return;

        // A break with no player is logged under "#environment".
        final String user = breaker != null ? breaker.getGameProfile().getName() : "#environment";
        final BlockState state = event.getState();
        Logs.logBlock(user, level, event.getPos(), 0, BlockUtils.serialize(state), "minecraft:air");
    }

    /**
     * Lowest priority together with the isCanceled check below, so only placements that no other
     * handler cancelled are logged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBlockPlace(final BlockEvent.EntityPlaceEvent event)
    {
        if (event.isCanceled() || !ConfigHandler.logBlocks) return;
        if (!(event.getLevel() instanceof final ServerLevel level)) return;

        final Entity entity = event.getEntity();
        final String user;
        // Players are named by profile name and a null entity is not logged. Other entities become
        // "#" plus their type id without "minecraft:", and only when logNonPlayerActions is on.
        if (entity instanceof final ServerPlayer sp)
        {
            user = sp.getGameProfile().getName();
        }
        else if (entity == null)
        {
            return;
        }
        else
        {
            if (!ConfigHandler.logNonPlayerActions) return;
            user = "#" + BlockUtils.entityId(entity.getType()).replace("minecraft:", "");
        }

        final BlockState placed = event.getPlacedBlock();
        BlockState replaced;
        // If reading the snapshot throws, the replaced block is recorded as air.
        try
        {
            replaced = event.getBlockSnapshot().getState();
        }
        catch (final Exception ignored)
        {
            replaced = null;
        }
        final String oldType = replaced != null ? BlockUtils.serialize(replaced) : "minecraft:air";
        Logs.logBlock(user, level, event.getPos(), 1, BlockUtils.serialize(placed), oldType);

        // Sign text is applied after placement, so read it with a delay.
        if (ConfigHandler.logSigns && entity instanceof final ServerPlayer signer)
        {
            // Position and name are captured now because the task runs later through Scheduler.
            final BlockPos pos = event.getPos();
            final String name = signer.getGameProfile().getName();
            Scheduler.schedule(100, () -> {
                final BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof final SignBlockEntity sign)
                {
                    final String text = SignHelper.readText(sign);
                    // Blank signs produce no sign row, leaving only the placement row.
                    if (!text.isBlank())
                    {
                        Logs.logSign(name, level, pos, text);
                    }
                }
            });
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onExplosion(final ExplosionEvent.Detonate event)
    {
        if (!ConfigHandler.logExplosions) return;
        if (!(event.getLevel() instanceof final ServerLevel level)) return;

        // Blame goes to the indirect source: a player by name, another entity as "#" plus its
        // short type id, or "#explosion" when there is none. Unlike placements, this path does not
        // check logNonPlayerActions.
        final LivingEntity src = event.getExplosion().getIndirectSourceEntity();
        final String user;
        if (src instanceof final Player p)
        {
            user = p.getGameProfile().getName();
        }
        else if (src != null)
        {
            user = "#" + BlockUtils.entityId(src.getType()).replace("minecraft:", "");
        }
        else
        {
            user = "#explosion";
        }

        for (final BlockPos pos : event.getAffectedBlocks())
        {
            // Each affected position's current state is read from the level, and air is skipped
            // because nothing was there to destroy.
            final BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            Logs.logBlock(user, level, pos, 3, BlockUtils.serialize(state), "minecraft:air");
        }
    }

    /** Joins the non-blank front lines of a sign with " | ". */
    static final class SignHelper
    {
        static String readText(final SignBlockEntity sign)
        {
            final StringBuilder out = new StringBuilder();
            // Example: front lines "Hi", "", "there", "" give "Hi | there", since the separator is
            // added only before a second or later kept line.
            for (int line = 0; line < 4; line++)
            {
                final String text = sign.getFrontText().getMessage(line, false).getString();
                if (!text.isBlank())
                {
                    if (out.length() > 0) out.append(" | ");
                    out.append(text);
                }
            }
            return out.toString();
        }
    }
}
