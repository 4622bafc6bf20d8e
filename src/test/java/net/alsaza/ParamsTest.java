/*
 * Tests Params.parse directly with a console source. It covers each key and alias, which log table
 * each action picks, how world names and ids are normalised, and the bounds and error messages.
 * Errors surface as IllegalArgumentException messages, which error() returns.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

import net.alsaza.command.Params;
import net.alsaza.util.TimeUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class ParamsTest {
    /**
     * The console sits at 0 0 0 in the overworld, which is where center and the default world come
     * from.
     */
    static final CommandSourceStack CONSOLE = new MinecraftServer(Path.of("unused")).createCommandSourceStack();

    static Params parse(String input) {
        return Params.parse(CONSOLE, input);
    }

    static String error(String input) {
        return assertThrows(IllegalArgumentException.class, () -> parse(input)).getMessage();
    }

    @Test
    void everyKeyAndAlias() {
        // Keys ignore case, and empty user entries drop out. Ids without a namespace gain
        // minecraft: and are lowercased, and i:, item:, items:, include:, b: and blocks: all add
        // to include.
        Params params = parse("u:Ann user:Bob,,Cy users:, Time:1.5h radius:7 action:+block a:-block blocks:Stone"
                + " b:x i:mod:Gear item:y items:z include:w e:dirt exclude:mod:thing W:nether page:3");
        assertEquals(Set.of("Ann", "Bob", "Cy"), params.users);
        // 1.5h is 5400 seconds before now. The second of slack covers the clock moving on between
        // parse and check.
        assertTrue(Math.abs(TimeUtils.now() - 5400 - params.since) <= 1);
        assertEquals(7, params.radius);
        assertEquals(Params.LogTable.BLOCK, params.table);
        // +block and -block together give actions 1 and 0 on the block table.
        assertEquals(Set.of(0, 1), params.actions);
        assertEquals(Set.of("minecraft:stone", "minecraft:x", "mod:gear", "minecraft:y", "minecraft:z", "minecraft:w"), params.include);
        assertEquals(Set.of("minecraft:dirt", "mod:thing"), params.exclude);
        assertEquals("minecraft:the_nether", params.world);
        assertEquals(3, params.page);
        assertEquals(new BlockPos(0, 0, 0), params.center);

        // Blank input parses to no radius, no time limit and page 1.
        Params defaults = parse("  ");
        assertEquals("minecraft:overworld", defaults.world);
        assertFalse(defaults.hasRadius() || defaults.isGlobal());
        assertEquals(0, defaults.since);
        assertEquals(1, defaults.page);
    }

    @Test
    void actionsChooseTheTable() {
        assertEquals(Params.LogTable.CONTAINER, parse("a:container").table);
        assertEquals(Set.of(1), parse("a:+container").actions);
        assertEquals(Set.of(2), parse("a:click").actions);
        assertEquals(Set.of(3), parse("a:explosion").actions);
        assertEquals(Set.of(4), parse("a:fire").actions);
        assertEquals(Params.LogTable.KILL, parse("a:kills").table);
        assertEquals(Params.LogTable.SIGN, parse("a:sign").table);
        assertEquals(Params.LogTable.CHAT, parse("a:chat").table);
        assertEquals(Params.LogTable.COMMAND, parse("a:commands").table);
        Params logout = parse("a:logout");
        assertEquals(Params.LogTable.SESSION, logout.table);
        assertEquals(Set.of(0), logout.actions);
        // Repeated a: keys add their actions together.
        assertEquals(Set.of(0, 1), parse("a:-container a:+container").actions);
    }

    @Test
    void idsLowercaseAlikeUnderATurkishLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            assertEquals(Set.of("minecraft:oak_sign"), parse("b:OAK_SIGN").include);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void worldNames() {
        for (String name : new String[] {"overworld", "world", "#overworld"}) assertEquals("minecraft:overworld", parse("w:" + name).world);
        for (String name : new String[] {"nether", "#nether", "world_nether"}) assertEquals("minecraft:the_nether", parse("w:" + name).world);
        for (String name : new String[] {"end", "#end", "world_the_end"}) assertEquals("minecraft:the_end", parse("w:" + name).world);
        // Unknown names are lowercased and given the minecraft namespace, and a namespaced name
        // keeps its own.
        assertEquals("minecraft:foo", parse("w:Foo").world);
        assertEquals("mymod:dim", parse("w:MyMod:Dim").world);
    }

    @Test
    void radiusAndPageBounds() {
        assertTrue(parse("r:#global").isGlobal());
        assertTrue(parse("r:GLOBAL").isGlobal());
        // r:0 still counts as a radius.
        assertTrue(parse("r:0").hasRadius());
        assertEquals(250, parse("r:250").radius);
        assertEquals("The maximum radius is 250.", error("r:251"));
        assertEquals("Invalid radius: \"-1\"", error("r:-1"));
        // A value too large for an int is reported as an invalid radius.
        assertEquals("Invalid radius: \"99999999999\"", error("r:99999999999"));
        // Pages below 1 are raised to 1.
        assertEquals(1, parse("p:-3").page);
        assertEquals(1, parse("p:0").page);
        assertEquals("Invalid page: \"two\"", error("p:two"));
    }

    @Test
    void malformedParameters() {
        assertEquals("Invalid parameter: \"Steve\"", error("Steve"));
        assertEquals("Invalid parameter: \":x\"", error(":x"));
        assertEquals("Missing value for parameter: \"u:\"", error("u:"));
        assertEquals("Invalid parameter: \"q:1\"", error("q:1"));
        // The action is quoted lowercased.
        assertEquals("Invalid action: \"dance\"", error("a:Dance"));
        assertEquals("Invalid time value: abc", error("t:abc"));
    }
}
