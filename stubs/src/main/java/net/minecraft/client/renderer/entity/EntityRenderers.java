package net.minecraft.client.renderer.entity;
import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.EntityType;
public final class EntityRenderers { public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) { throw null; } }
