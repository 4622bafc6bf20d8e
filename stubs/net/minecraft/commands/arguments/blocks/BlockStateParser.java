// Stand-in for Minecraft's BlockStateParser: block states as namespace:path[key=value,...].
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.StringJoiner;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    public record BlockResult(BlockState blockState) {
    }

    private BlockStateParser() {
    }

    public static String serialize(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (state.getValues().isEmpty()) return id;
        StringJoiner values = new StringJoiner(",", "[", "]");
        state.getValues().forEach((key, value) -> values.add(key + "=" + value));
        return id + values;
    }

    /** Reads the rest of the line; an unknown block or property, or a malformed state, is refused. */
    public static BlockResult parseForBlock(Registry<Block> blocks, StringReader reader, boolean allowNbt)
            throws CommandSyntaxException {
        // Takes the rest of the line whole, whereas Minecraft's parser stops after the closing
        // bracket. allowNbt is ignored here, so no {...} block data is ever read.
        String input = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        int bracket = input.indexOf('[');
        String id = bracket < 0 ? input : input.substring(0, bracket);
        BlockState state;
        try {
            state = blocks.getOptional(ResourceLocation.parse(id))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown block type '" + id + "'"))
                    .defaultBlockState();
            if (bracket >= 0) {
                if (!input.endsWith("]")) throw new IllegalArgumentException("Expected end of properties in " + input);
                for (String pair : input.substring(bracket + 1, input.length() - 1).split(",")) {
                    if (pair.isEmpty()) continue;
                    int equals = pair.indexOf('=');
                    if (equals <= 0) throw new IllegalArgumentException("Expected value for property " + pair);
                    state = state.setValue(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(e.getMessage());
        }
        return new BlockResult(state);
    }
}
