/*
 * Converts between block states, registry ids and strings for storage and lookup. serialize and
 * deserialize carry a state to and from the command block-state syntax, and the id helpers read
 * registry keys. The string helpers tidy user-entered ids, and isKnownId checks them.
 */
package net.alsaza.util;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Helper for block, item and entity identifiers. */
public final class BlockUtils {
    private BlockUtils() {}

    /**
     * On any serialization failure the plain registry id is returned, so properties such as facing
     * are dropped.
     */
    public static String serialize(BlockState state) {
        try {
            return BlockStateParser.serialize(state);
        } catch (Exception ignored) {
            return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        }
    }

    public static BlockState deserialize(String serialized, ServerLevel level) {
        // Null or empty input yields air, and so does unparsable input below, instead of an
        // exception.
        if (serialized == null || serialized.isEmpty()) return Blocks.AIR.defaultBlockState();
        try {
            // The final true permits NBT in the string, but only the block state from the result
            // is used.
            BlockStateParser.BlockResult result = BlockStateParser.parseForBlock(
                    level.holderLookup(Registries.BLOCK), new StringReader(serialized), true);
            return result.blockState();
        } catch (CommandSyntaxException ignored) {
            return Blocks.AIR.defaultBlockState();
        }
    }

    public static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    public static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public static String entityId(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
    }

    /**
     * Strips the property list: "minecraft:oak_stairs[facing=north]" gives "minecraft:oak_stairs",
     * and a string without '[' is returned unchanged.
     */
    public static String baseId(String serialized) {
        int index = serialized.indexOf('[');
        return index >= 0 ? serialized.substring(0, index) : serialized;
    }

    /**
     * " Stone " becomes "minecraft:stone"; an id that already contains a colon keeps its
     * namespace.
     */
    public static String normalizeId(String id) {
        String lower = id.trim().toLowerCase(Locale.ROOT);
        return lower.contains(":") ? lower : "minecraft:" + lower;
    }

    /**
     * True if the id names a block, item or entity type. Malformed ids make parse throw, which
     * returns false.
     */
    public static boolean isKnownId(String id) {
        try {
            ResourceLocation location = ResourceLocation.parse(id);
            return BuiltInRegistries.BLOCK.containsKey(location)
                    || BuiltInRegistries.ITEM.containsKey(location)
                    || BuiltInRegistries.ENTITY_TYPE.containsKey(location);
        } catch (Exception ignored) {
            return false;
        }
    }
}
