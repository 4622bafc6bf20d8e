// Stand-in for Minecraft's Items: the items the mod names and a few plain ones.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item BUCKET = register("bucket", 16);
    public static final Item WATER_BUCKET = register("water_bucket", 1);
    public static final Item LAVA_BUCKET = register("lava_bucket", 1);

    static {
        // Only these ids are registered; Minecraft's other items are missing here.
        for (String id : new String[] {"stone", "dirt", "oak_planks", "oak_door", "lever", "chest"}) {
            register(id, 64);
        }
        register("oak_sign", 16);
    }

    private Items() {
    }

    private static Item register(String id, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(id, new Item(maxStackSize));
    }
}
