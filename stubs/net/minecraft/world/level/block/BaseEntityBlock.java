// Stand-in for Minecraft's BaseEntityBlock: a block that comes with a block entity.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BaseEntityBlock extends Block {
    private final BiFunction<BlockPos, BlockState, BlockEntity> factory;

    public BaseEntityBlock(BiFunction<BlockPos, BlockState, BlockEntity> factory, String... properties) {
        super(properties);
        this.factory = factory;
    }

    /**
     * Unlike Minecraft's abstract BaseEntityBlock, a passed factory builds each entity.
     */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return factory.apply(pos, state);
    }
}
