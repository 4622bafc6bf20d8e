// Stand-in for Minecraft's Block: a kind of block with named properties and their default values.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final boolean replaceable;
    private final boolean liquid;
    private final BlockState defaultState;

    /** Properties are given as "name=default". */
    public Block(String... properties) {
        this(false, false, properties);
    }

    /**
     * Minecraft takes a Properties object; here, a string lacking '=' throws.
     */
    public Block(boolean replaceable, boolean liquid, String... properties) {
        this.replaceable = replaceable;
        this.liquid = liquid;
        Map<String, String> values = new LinkedHashMap<>();
        for (String property : properties) {
            values.put(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isReplaceable() {
        return replaceable;
    }

    public boolean isLiquid() {
        return liquid;
    }
}
