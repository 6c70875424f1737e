package net.minecraft.world.entity;
import net.minecraft.resources.ResourceKey; import net.minecraft.world.level.Level;
public final class EntityType<T extends Entity> {
  public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }
  public static final class Builder<T extends Entity> {
    public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { throw null; }
    public EntityType<T> build(ResourceKey<EntityType<?>> key) { throw null; }
  }
}
