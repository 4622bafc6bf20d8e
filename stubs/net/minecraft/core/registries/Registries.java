// Stand-in for Minecraft's Registries: names the block registry for a level's look-up.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class Registries {
    public static final Registry<Block> BLOCK = BuiltInRegistries.BLOCK;

    private Registries() {
    }
}
