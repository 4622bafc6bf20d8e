/*
 * Feeds player, mob, environment and event-bus actions into one shared Host and reads the rows
 * back with SQL. The block, sign, container and kill tests each use their own z row and filter on
 * it. Action codes seen here are 0 for a removal, 1 for a placement, 2 for an interaction and 3
 * for an explosion.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import com.mojang.authlib.GameProfile;

import net.alsaza.database.ConsumerThread;
import net.alsaza.database.Logs;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Explosion;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = new Host(dir);
        host.run("join Steve");
    }

    @Test
    void blockBreaksPlacesAndExplosions() throws Exception {
        // set is not logged. A break with no player is logged as #environment, a mob's placement
        // under #zombie, and the player's stone over dirt keeps dirt as old_type.
        host.run("set 1 64 1 minecraft:dirt", "Steve place 1 64 1 minecraft:stone", "Steve break 1 64 1",
                "set 2 64 1 minecraft:stone", "break 2 64 1", "mob zombie place 3 64 1 minecraft:dirt",
                "set 4 64 1 minecraft:stone");
        ServerLevel overworld = host.main.server.overworld();
        // A detonation whose explosion has no source. The second position is still air, so only
        // the stone at y64 gets a row, under #explosion.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(overworld, new Explosion(null),
                List.of(new BlockPos(4, 64, 1), new BlockPos(4, 65, 1))));
        host.run("set 5 64 1 minecraft:stone", "explode 5 64 1 0 creeper");
        // A break row stores the removed block as type and air as old_type.
        assertEquals(List.of("Steve|1|1|64|minecraft:stone|minecraft:dirt", "Steve|0|1|64|minecraft:stone|minecraft:air",
                "#environment|0|2|64|minecraft:stone|minecraft:air", "#zombie|1|3|64|minecraft:dirt|minecraft:air",
                "#explosion|3|4|64|minecraft:stone|minecraft:air", "#creeper|3|5|64|minecraft:stone|minecraft:air"),
                host.blocks("b.z = 1"));

        // With mob logging off, neither the zombie's placement nor its kill is stored. It is
        // turned back on because the kill test expects a #zombie row.
        host.restart("log-non-player-actions", "false");
        host.run("mob zombie place 6 64 1 minecraft:dirt", "mob zombie kill cow 6 64 1");
        host.restart("log-non-player-actions", "true");
        assertEquals(List.of(), host.blocks("b.x = 6"));
        assertEquals(List.of(), host.sql("SELECT * FROM co_entity_kill WHERE x = 6"));
    }

    @Test
    void interactionsAndBuckets() throws Exception {
        // Using the door, lever and assembler is logged as action 2 with no old_type, and using
        // plain stone is not. A water bucket on top of 5 63 2 places water at y64, the lava bucket
        // places at the given spot, and the empty bucket later takes the water back as action 0.
        host.run("set 1 64 2 minecraft:oak_door", "Steve use 1 64 2", "set 2 64 2 minecraft:lever", "Steve use 2 64 2",
                "set 3 64 2 aeronautics:physics_assembler", "Steve use 3 64 2", "set 4 64 2 minecraft:stone", "Steve use 4 64 2",
                "set 5 63 2 minecraft:stone", "Steve use 5 63 2 minecraft:water_bucket up", "Steve use 6 64 2 minecraft:lava_bucket",
                "Steve use 5 63 2 minecraft:bucket up");
        assertEquals(List.of("Steve|2|1|64|minecraft:oak_door[facing=north,half=lower,open=false]|null",
                "Steve|2|2|64|minecraft:lever[face=wall,facing=north,powered=false]|null",
                "Steve|2|3|64|aeronautics:physics_assembler|null", "Steve|1|5|64|minecraft:water|minecraft:air",
                "Steve|1|6|64|minecraft:lava|minecraft:air", "Steve|0|5|64|minecraft:water[level=0]|minecraft:air"),
                host.blocks("b.z = 2"));
    }

    @Test
    void signTextIsReadAHundredTicksAfterPlacingOrClicking() throws Exception {
        // A double bar splits the sign into lines, which are stored joined by " | ". The second
        // sign starts blank.
        host.run("Steve place 1 64 3 minecraft:oak_sign", "Steve sign 1 64 3 Hello||World",
                "Steve place 2 64 3 minecraft:oak_sign");
        // Nothing is stored at 99 ticks, and the row appears at the hundredth.
        host.ticks(99);
        assertEquals(List.of(), host.sql("SELECT x, text FROM co_sign WHERE z = 3"));
        host.ticks(1);
        assertEquals(List.of("1|Hello | World"), host.sql("SELECT x, text FROM co_sign WHERE z = 3"));
        // Editing and then using the second sign schedules a fresh read, which now finds text; its
        // blank placement gave no row.
        host.run("Steve sign 2 64 3 Later", "Steve use 2 64 3");
        host.ticks(100);
        assertEquals(List.of("1|Hello | World", "2|Later"), host.sql("SELECT x, text FROM co_sign WHERE z = 3"));
    }

    @Test
    void containerChangesAreLoggedAsNetAdditionsAndRemovals() throws Exception {
        // Changes within one open are netted. The second visit takes 30 stone, puts 30 back, adds
        // 5 dirt and takes 4 stone, which gives -4 stone and +5 dirt.
        host.run("Steve place 1 64 4 minecraft:chest", "Steve open 1 64 4", "Steve put minecraft:stone 100", "Steve close",
                "Steve open 1 64 4", "Steve take minecraft:stone 30", "Steve put minecraft:stone 30",
                "Steve put minecraft:dirt 5", "Steve take minecraft:stone 4", "Steve close");
        assertEquals(List.of("1|minecraft:stone|100", "0|minecraft:stone|4", "1|minecraft:dirt|5"),
                host.sql("SELECT action, type, amount FROM co_container WHERE z = 4 ORDER BY rowid, type DESC"));
    }

    @Test
    void killsByPlayersAndMobsButNoPlayerDeaths() throws Exception {
        host.run("Steve kill cow 1 64 5", "mob zombie kill creeper 2 64 5");
        ServerLevel overworld = host.main.server.overworld();
        // A player killed by another player must leave no kill row at x3.
        ServerPlayer victim = new ServerPlayer(host.main.server, overworld, new GameProfile(UUID.randomUUID(), "Victim"), 0);
        victim.moveTo(3, 64, 5, 0, 0);
        ServerPlayer killer = new ServerPlayer(host.main.server, overworld, new GameProfile(UUID.randomUUID(), "Killer"), 0);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(killer)));
        assertEquals(List.of("Steve|1|minecraft:cow", "#zombie|2|minecraft:creeper"), host.sql("SELECT u.user, k.x, k.type"
                + " FROM co_entity_kill k JOIN co_user u ON u.rowid = k.user WHERE k.z = 5 ORDER BY k.rowid"));
    }

    @Test
    void chatCommandsAndSessions() throws Exception {
        // The console's own /cl help has no user and is not stored as a command. Join and leave
        // give session actions 1 then 0.
        host.run("join Sam", "Sam chat hi there", "Sam /cl help", "/cl help", "Sam leave");
        assertEquals(List.of("Sam|hi there"), host.sql("SELECT u.user, c.message FROM co_chat c JOIN co_user u ON u.rowid = c.user"
                + " WHERE u.user = 'Sam'"));
        assertEquals(List.of("Sam|/cl help"), host.sql("SELECT u.user, c.message FROM co_command c JOIN co_user u ON u.rowid = c.user"));
        assertEquals(List.of("1", "0"), host.sql("SELECT s.action FROM co_session s JOIN co_user u ON u.rowid = s.user"
                + " WHERE u.user = 'Sam' ORDER BY s.rowid"));
        // Offline players get the name-based UUID of "OfflinePlayer:" plus the name.
        assertEquals(List.of(UUID.nameUUIDFromBytes("OfflinePlayer:Sam".getBytes()).toString()),
                host.sql("SELECT uuid FROM co_user WHERE user = 'Sam'"));
    }

    @Test
    void aFailingWriteDoesNotLoseTheRestOfItsBatch() throws Exception {
        CountDownLatch queued = new CountDownLatch(1);
        // This job blocks the consumer until the latch opens, so both chats and the failing job
        // queue up behind it together.
        ConsumerThread.queue(connection -> queued.await());
        Logs.logChat("Batch", "one");
        // A job that throws, yet both chats around it must still be committed.
        ConsumerThread.queue(connection -> {
            throw new SQLException("broken entry");
        });
        Logs.logChat("Batch", "two");
        queued.countDown();
        assertEquals(List.of("one", "two"), host.sql("SELECT c.message FROM co_chat c JOIN co_user u ON u.rowid = c.user"
                + " WHERE u.user = 'Batch' ORDER BY c.rowid"));
    }
}
