// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<String, String> values;

    public BlockState(Block block, Map<String, String> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /** A copy with one property set; a property the block lacks is refused. */
    public BlockState setValue(String property, String value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Unknown property " + property);
        Map<String, String> changed = new LinkedHashMap<>(values);
        // Any value string is accepted here, while Minecraft's setValue also refuses a value the
        // property does not allow.
        changed.put(property, value);
        // This gives a new object on each call, unlike Minecraft's shared cached states, so
        // compare states here with equals.
        return new BlockState(block, changed);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean canBeReplaced() {
        return block.isReplaceable();
    }

    public FluidState getFluidState() {
        return new FluidState(!block.isLiquid());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(block, values);
    }
}
