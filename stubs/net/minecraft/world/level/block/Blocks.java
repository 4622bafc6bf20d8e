// Stand-in for Minecraft's Blocks: the blocks the mod names, a few plain ones and one modded block.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public final class Blocks {
    public static final Block AIR = register("air", new Block(true, false));

    static {
        register("water", new Block(true, true, "level=0"));
        register("stone", new Block());
        register("dirt", new Block());
        register("oak_planks", new Block());
        register("lava", new Block(true, true, "level=0"));
        // Doors here lack the hinge and powered properties that Minecraft's door states carry, so
        // setting either one throws.
        register("oak_door", new DoorBlock("facing=north", "half=lower", "open=false"));
        register("oak_trapdoor", new TrapDoorBlock("facing=north", "half=bottom", "open=false"));
        register("oak_fence_gate", new FenceGateBlock("facing=north", "open=false"));
        register("stone_button", new ButtonBlock("face=wall", "facing=north", "powered=false"));
        register("lever", new LeverBlock("face=wall", "facing=north", "powered=false"));
        register("chest", new BaseEntityBlock(ChestBlockEntity::new, "facing=north"));
        register("oak_sign", new BaseEntityBlock(SignBlockEntity::new, "rotation=0"));
        register("aeronautics:physics_assembler", new Block());
    }

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(id, block);
    }
}
