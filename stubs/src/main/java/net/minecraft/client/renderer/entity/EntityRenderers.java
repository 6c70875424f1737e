// Stand-in for Minecraft's entity renderer registry: one renderer per entity type, made at registration.
package net.minecraft.client.renderer.entity;
import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.EntityType; import java.util.HashMap; import java.util.Map;
public final class EntityRenderers {
  private static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();
  public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
    RENDERERS.computeIfAbsent(type, t -> provider.create(new EntityRendererProvider.Context()));
  }
}
