// Stand-in for Minecraft's MinecraftServer: a folder, three levels, a task queue for the server thread,
// the command dispatcher and a console that prints what it is sent.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path directory;
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** Where the console's output and the players' messages are printed. */
    public volatile Consumer<String> out = System.out::println;

    public MinecraftServer(Path directory) {
        this.directory = directory;
        for (String name : new String[] {"overworld", "the_nether", "the_end"}) {
            levels.put(name, new ServerLevel("minecraft:" + name));
        }
    }

    public Path getServerDirectory() {
        return directory;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** The level named overworld, the_nether or the_end (with or without minecraft:), or null. */
    public ServerLevel getLevel(String name) {
        return levels.get(name.replace("minecraft:", ""));
    }

    public ServerLevel overworld() {
        return levels.get("overworld");
    }

    /** Queues work for the server thread, which runs it before the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick of the server thread: the queued work, then the end-of-tick event. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), new Vec3(0, 0, 0), null, 4);
    }

    /** Posts CommandEvent, then runs the command unless a listener cancelled it. */
    public void performCommand(CommandSourceStack source, String command) {
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) return;
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }
}
