/*
 * Logs deaths of non-player entities with the killer's name and the victim's type id at the
 * victim's block position, gated by ConfigHandler flags.
 */
package net.alsaza.listener;

import net.alsaza.config.ConfigHandler;
import net.alsaza.database.Logs;
import net.alsaza.util.BlockUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Logs entity kills. */
public final class EntityListener
{
    @SubscribeEvent
    public void onLivingDeath(final LivingDeathEvent event)
    {
        if (!ConfigHandler.logEntityKills) return;

        final LivingEntity victim = event.getEntity();
        // Client-side deaths are skipped so that only the server logs each death.
        if (victim.level().isClientSide()) return;
        if (victim instanceof ServerPlayer) return; // player deaths are not tracked

        // The killer is the damage source's entity, and deaths without one are not logged.
        // Non-player killers need logNonPlayerActions and are named "#" plus their short type id.
        final Entity killer = event.getSource().getEntity();
        final String user;
        if (killer instanceof final ServerPlayer sp)
        {
            user = sp.getGameProfile().getName();
        }
        else if (killer != null)
        {
            if (!ConfigHandler.logNonPlayerActions) return;
            user = "#" + BlockUtils.entityId(killer.getType()).replace("minecraft:", "");
        }
        else
        {
            return;
        }

        Logs.logEntityKill(user, victim.level(), victim.blockPosition(), BlockUtils.entityId(victim.getType()));
    }
}
