/*
 * Mod entry point that puts one instance of itself, a tick scheduler and four game listeners on
 * the NeoForge game event bus when the mod is constructed. Server start loads config, then opens
 * the database, then starts the consumer thread. Server stop shuts the consumer down before
 * closing the database. The running server is kept in a static field so code without an event can
 * reach it through getServer().
 */
package net.alsaza;

import com.mojang.logging.LogUtils;

import net.alsaza.command.CommandHandler;
import net.alsaza.config.ConfigHandler;
import net.alsaza.database.ConsumerThread;
import net.alsaza.database.Database;
import net.alsaza.listener.BlockListener;
import net.alsaza.listener.EntityListener;
import net.alsaza.listener.InventoryListener;
import net.alsaza.listener.PlayerListener;
import net.alsaza.util.Scheduler;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * AlsaZa entry point. A block/player activity logger for NeoForge
 * 1.21.1 with database storage, an asynchronous consumer thread,
 * rollback/restore, lookup commands, and an inspector tool.
 */
@Mod(AlsaZa.MOD_ID)
public final class AlsaZa {

    public static final String MOD_ID = "alsaza";
    public static final String VERSION = "1.0.0";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set once in the constructor; there is one mod instance per run.
     */
    private static AlsaZa instance;
    /**
     * Null before server start and after server stop, so callers of getServer() must handle null.
     */
    private static MinecraftServer server;

    public AlsaZa(IEventBus eventBus, ModContainer container) {
        instance = this;

        // Lifecycle events.
        NeoForge.EVENT_BUS.register(this);
        // Tick scheduler.
        NeoForge.EVENT_BUS.register(new Scheduler());

        // Game listeners.
        NeoForge.EVENT_BUS.register(new BlockListener());
        NeoForge.EVENT_BUS.register(new PlayerListener());
        NeoForge.EVENT_BUS.register(new EntityListener());
        NeoForge.EVENT_BUS.register(new InventoryListener());
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        // The three steps run in order and share one catch, so a failure skips the steps after it
        // and server start carries on.
        try {
            ConfigHandler.load(server);
            Database.init(server);
            ConsumerThread.start();
            LOGGER.info("[AlsaZa] AlsaZa {} enabled. Storage: {}",
                    VERSION, Database.description());
        } catch (Exception e) {
            LOGGER.error("[AlsaZa] Failed to initialize. Logging is DISABLED.", e);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("[AlsaZa] Flushing queue ({} entries) and shutting down...",
                ConsumerThread.size());
        // The consumer is shut down before the database closes so that it can still write while
        // the queue is flushed.
        ConsumerThread.shutdown();
        Database.close();
        // Cleared so getServer() reports no server once stopping has begun.
        server = null;
        LOGGER.info("[AlsaZa] Disabled.");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandHandler.register(event.getDispatcher());
    }

    public static AlsaZa getInstance() {
        return instance;
    }

    public static MinecraftServer getServer() {
        return server;
    }

}
