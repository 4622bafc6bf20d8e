// Stand-in for the dedicated server's start: makes the stand-in server in a folder, loads AlsaZa as
// NeoForge would, runs the server thread and reads console lines that act as players and the world.
// The README lists the lines.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import net.alsaza.AlsaZa;
import net.alsaza.database.ConsumerThread;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class Main {
    public final MinecraftServer server;
    private final Map<String, ServerPlayer> players = new HashMap<>();

    /** Makes the server in the folder, constructs the mod and posts command registration and the start. */
    public Main(Path directory) {
        server = new MinecraftServer(directory);
        new AlsaZa(BusBuilder.builder().build(), new ModContainer());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main(Files.createDirectories(Path.of(args.length > 0 ? args[0] : "run")));
        ThreadGroup group = new ThreadGroup("Server");
        Thread serverThread = new Thread(group, () -> {
            try {
                while (!Thread.interrupted()) {
                    main.server.tick();
                    // Sleeps a flat 50 ms after each tick, so a slow tick stretches the period.
                    // The real server plans each tick 50 ms after the previous one's start to keep
                    // 20 ticks a second.
                    Thread.sleep(50);
                }
            } catch (InterruptedException stopped) {
                // the console said stop
            }
        }, "Server thread");
        serverThread.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A line reading stop ends the loop here instead of running as a command, whereas the real
        // console runs stop through the command dispatcher.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String given = line;
            FutureTask<Void> task = new FutureTask<>(() -> main.handle(given), null);
            main.server.execute(task);
            task.get();
            // The mod's threads (lookups, rollbacks, purges) start in the server's group. The next line
            // waits for them and for the mod's queued writes, so a piped session reads like a typed one.
            do {
                Thread.sleep(100);
            } while (group.activeCount() > 1 || ConsumerThread.size() > 0);
        }
        serverThread.interrupt();
        serverThread.join();
        // The stopping event is posted on the console thread after the tick thread has ended,
        // whereas the real server posts it from its own thread while shutting down.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    /** Runs one console line on the calling thread; a line that cannot be read prints why. */
    public void handle(String line) {
        try {
            run(line.trim());
        } catch (IndexOutOfBoundsException e) {
            server.out.accept("Cannot read \"" + line.trim() + "\": too few words");
        } catch (Exception e) {
            server.out.accept("Cannot read \"" + line.trim() + "\": " + e.getMessage());
        }
    }

    private void run(String line) throws Exception {
        if (line.isEmpty()) return;
        // Only a line starting with / goes to the dispatcher here. The real server console treats
        // every line as a command, with or without the slash.
        if (line.startsWith("/")) {
            server.performCommand(server.createCommandSourceStack(), line.substring(1));
            return;
        }
        String[] w = line.split("\\s+");
        ServerPlayer player = players.get(w[0]);
        // The actor is the named player, a "mob" of the given type, or nobody; w[i] is the verb.
        Entity actor = player != null ? player : w[0].equals("mob") ? entity(w[1], server.overworld()) : null;
        int i = player != null ? 1 : actor != null ? 2 : 0;
        ServerLevel level = actor != null ? (ServerLevel) actor.level() : server.overworld();
        if (player != null && w[1].startsWith("/")) {
            server.performCommand(player.createCommandSourceStack(), line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (w[i]) {
            case "join" -> {
                ServerPlayer joined = new ServerPlayer(server, server.overworld(), new GameProfile(
                        UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8)), w[1]),
                        w.length > 2 && w[2].equals("op") ? 4 : 0);
                moveTo(joined, new BlockPos(0, 64, 0));
                players.put(w[1], joined);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
            }
            case "chat" -> {
                String message = line.split("\\s+", 3)[2];
                server.out.accept("<" + w[0] + "> " + message);
                NeoForge.EVENT_BUS.post(new ServerChatEvent(needs(player), Component.literal(message)));
            }
            case "tp" -> {
                needs(player).setLevel(level(w, i + 4, level));
                moveTo(player, pos(w, 2));
            }
            case "place" -> {
                BlockPos pos = pos(w, i + 1);
                BlockState placed = block(w[i + 4]);
                BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
                        new BlockSnapshot(level.getBlockState(pos)), level, pos, placed, actor);
                // The event fires before the block is set, so listeners still find the old state
                // in the level. In NeoForge the block is already placed when the event fires, and
                // a cancel restores the snapshot.
                if (!NeoForge.EVENT_BUS.post(event).isCanceled()) level.setBlock(pos, placed, Block.UPDATE_ALL);
            }
            case "break" -> {
                BlockPos pos = pos(w, i + 1);
                if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            case "use" -> use(needs(player), level, pos(w, 2), w.length > 5 ? new ItemStack(item(w[5])) : ItemStack.EMPTY,
                    w.length > 6 ? Direction.valueOf(w[6].toUpperCase()) : Direction.UP);
            case "hit" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(needs(player), pos(w, 2), Direction.UP, ItemStack.EMPTY));
            case "sign" -> {
                needs(player);
                if (!(level.getBlockEntity(pos(w, 2)) instanceof SignBlockEntity sign)) throw new IllegalArgumentException("no sign there");
                String[] lines = line.split("\\s+", 6)[5].split("\\|");
                for (int n = 0; n < 4; n++) sign.getFrontText().setMessage(n, Component.literal(n < lines.length ? lines[n] : ""));
            }
            case "open" -> {
                if (!(level.getBlockEntity(pos(w, 2)) instanceof Container container)) throw new IllegalArgumentException("no container there");
                needs(player).containerMenu = new AbstractContainerMenu(container, player.getInventory());
                NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, player.containerMenu));
            }
            case "put", "take" -> {
                if (needs(player).containerMenu == null) throw new IllegalArgumentException("no container open");
                Container container = player.containerMenu.slots.get(0).container;
                Item item = item(w[2]);
                int count = Integer.parseInt(w[3]);
                for (int slot = 0; slot < container.getContainerSize() && count > 0; slot++) {
                    ItemStack stack = container.getItem(slot);
                    if (w[1].equals("put") && stack.isEmpty()) {
                        int put = Math.min(count, item.getMaxStackSize());
                        container.setItem(slot, new ItemStack(item, put));
                        count -= put;
                    } else if (w[1].equals("take") && !stack.isEmpty() && stack.is(item)) {
                        int take = Math.min(count, stack.getCount());
                        stack.shrink(take);
                        if (stack.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
                        count -= take;
                        // What is taken goes to a free slot of the player's own inventory.
                        for (int free = 0; free < player.getInventory().getContainerSize(); free++) {
                            if (player.getInventory().getItem(free).isEmpty()) {
                                player.getInventory().setItem(free, new ItemStack(item, take));
                                break;
                            }
                        }
                    }
                }
            }
            case "close" -> {
                if (needs(player).containerMenu == null) throw new IllegalArgumentException("no container open");
                NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(player, player.containerMenu));
                player.containerMenu = null;
            }
            case "kill" -> {
                if (!(entity(w[i + 1], level) instanceof LivingEntity victim)) throw new IllegalArgumentException(w[i + 1] + " cannot die");
                moveTo(victim, pos(w, i + 2));
                level.addFreshEntity(victim);
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(actor)));
                level.removeEntity(victim);
            }
            case "leave" -> {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(needs(player)));
                players.remove(w[0]);
            }
            case "explode" -> {
                BlockPos center = pos(w, 1);
                int radius = Integer.parseInt(w[4]);
                LivingEntity source = w.length < 6 ? null : players.containsKey(w[5]) ? players.get(w[5])
                        : entity(w[5], level) instanceof LivingEntity living ? living : null;
                List<BlockPos> affected = new ArrayList<>();
                // Every non-air block in a cube with sides of 2 × radius + 1 is affected; for
                // example, radius 1 checks 27 positions. A real explosion casts rays and weighs
                // each block's resistance instead.
                for (int x = -radius; x <= radius; x++) {
                    for (int y = -radius; y <= radius; y++) {
                        for (int z = -radius; z <= radius; z++) {
                            BlockPos pos = new BlockPos(center.getX() + x, center.getY() + y, center.getZ() + z);
                            if (!level.getBlockState(pos).isAir()) affected.add(pos);
                        }
                    }
                }
                ExplosionEvent.Detonate event = new ExplosionEvent.Detonate(level, new Explosion(source), affected);
                for (BlockPos pos : NeoForge.EVENT_BUS.post(event).getAffectedBlocks()) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            case "spawn" -> {
                ServerLevel in = level(w, 5, level);
                Entity entity = entity(w[1], in);
                moveTo(entity, pos(w, 2));
                in.addFreshEntity(entity);
            }
            case "set" -> level(w, 5, level).setBlock(pos(w, 1), block(w[4]), Block.UPDATE_ALL);
            case "get" -> {
                ServerLevel in = level(w, 4, level);
                StringBuilder out = new StringBuilder(BlockStateParser.serialize(in.getBlockState(pos(w, 1))));
                if (in.getBlockEntity(pos(w, 1)) instanceof Container container) {
                    List<String> contents = new ArrayList<>();
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        ItemStack stack = container.getItem(slot);
                        if (!stack.isEmpty()) contents.add(BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
                    }
                    out.append(" ").append(contents);
                }
                server.out.accept(out.toString());
            }
            default -> throw new IllegalArgumentException("unknown player or action \"" + w[i] + "\"");
        }
    }

    /** What a right click does once no listener cancelled it: a bucket places or picks up fluid. */
    private static void use(ServerPlayer player, ServerLevel level, BlockPos pos, ItemStack stack, Direction face) throws Exception {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, face, stack);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        if (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET)) {
            BlockPos at = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(face);
            level.setBlock(at, block(stack.is(Items.WATER_BUCKET) ? "water" : "lava"), Block.UPDATE_ALL);
        } else if (stack.is(Items.BUCKET)) {
            BlockPos at = level.getBlockState(pos).getFluidState().isEmpty() ? pos.relative(face) : pos;
            if (!level.getBlockState(at).getFluidState().isEmpty()) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static ServerPlayer needs(ServerPlayer player) {
        if (player == null) throw new IllegalArgumentException("that needs a player who joined");
        return player;
    }

    /** Stands the entity in the middle of the block. */
    private static void moveTo(Entity entity, BlockPos pos) {
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
    }

    private static BlockPos pos(String[] w, int i) {
        return new BlockPos(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    /** The level named at w[i] (overworld, the_nether or the_end), or the fallback where none is named. */
    private ServerLevel level(String[] w, int i, ServerLevel fallback) {
        if (w.length <= i) return fallback;
        ServerLevel level = server.getLevel(w[i]);
        if (level == null) throw new IllegalArgumentException("unknown level " + w[i]);
        return level;
    }

    private static BlockState block(String id) throws CommandSyntaxException {
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, new StringReader(id), false).blockState();
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
    }

    private static Entity entity(String type, ServerLevel level) {
        return EntityType.byString(type).flatMap(t -> Optional.ofNullable((Entity) t.create(level)))
                .orElseThrow(() -> new IllegalArgumentException("unknown entity " + type));
    }
}
