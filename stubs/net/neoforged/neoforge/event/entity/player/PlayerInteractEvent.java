// Stand-in for NeoForge's PlayerInteractEvent: a player clicked a block face with an item in hand;
// cancelling stops what the click would do.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent implements ICancellableEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private final ItemStack stack;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face, ItemStack stack) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
        this.stack = stack;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getFace() {
        return face;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, Direction face, ItemStack stack) {
            super(player, hand, pos, face, stack);
        }
    }

    /** Always the main hand. */
    public static class LeftClickBlock extends PlayerInteractEvent {
        /**
         * It carries no click action, unlike NeoForge's, whose left-click event holds a start,
         * stop or abort action that handlers can check.
         */
        public LeftClickBlock(Player player, BlockPos pos, Direction face, ItemStack stack) {
            super(player, InteractionHand.MAIN_HAND, pos, face, stack);
        }
    }
}
