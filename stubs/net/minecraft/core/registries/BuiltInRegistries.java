// Stand-in for Minecraft's BuiltInRegistries: the short fixed lists of blocks, items and entity types.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    static {
        // The lists fill as these classes load; loading them here fills them before any look-up.
        Object[] bootstrap = {Blocks.AIR, Items.AIR, EntityType.PLAYER};
    }

    private BuiltInRegistries() {
    }
}
