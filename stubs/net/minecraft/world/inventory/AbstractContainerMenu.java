// Stand-in for Minecraft's AbstractContainerMenu: the slots a player sees in an open container.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;

public class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    /** The container's slots, then the player's inventory. */
    public AbstractContainerMenu(Container container, Container inventory) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) slots.add(new Slot(container, slot));
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) slots.add(new Slot(inventory, slot));
    }
}
