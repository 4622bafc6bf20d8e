// Stand-in for Minecraft's EntityType: the entity types the mod names, a few mobs and one modded
// contraption.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    /** Players join; they are never created from their type. */
    public static final EntityType<Player> PLAYER = register("player", null);

    static {
        register("zombie", LivingEntity::new);
        register("cow", LivingEntity::new);
        register("creeper", LivingEntity::new);
        register("create:contraption", Entity::new);
    }

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType<>(factory));
    }

    /** Empty for an unknown or malformed id. */
    public static Optional<EntityType<?>> byString(String id) {
        try {
            return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }
}
