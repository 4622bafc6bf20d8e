// Stand-in for Minecraft's Explosion: who set it off.
package net.minecraft.world.level;

import net.minecraft.world.entity.LivingEntity;

public class Explosion {
    private final LivingEntity indirectSource;

    public Explosion(LivingEntity indirectSource) {
        this.indirectSource = indirectSource;
    }

    public LivingEntity getIndirectSourceEntity() {
        return indirectSource;
    }
}
