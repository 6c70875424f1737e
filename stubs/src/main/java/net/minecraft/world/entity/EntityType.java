// Stand-in for Minecraft's entity type: id, factory and size.
package net.minecraft.world.entity;
import net.minecraft.core.Registry; import net.minecraft.core.registries.BuiltInRegistries; import net.minecraft.core.registries.Registries; import net.minecraft.resources.Identifier; import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.ArmorStand; import net.minecraft.world.entity.item.ItemEntity; import net.minecraft.world.item.ItemStack; import net.minecraft.world.entity.player.Player; import net.minecraft.world.level.Level;
public final class EntityType<T extends Entity> {
  public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of(null, MobCategory.MISC).sized(0.6f, 1.8f));
  public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of((t, l) -> new ArmorStand(l, 0, 0, 0), MobCategory.MISC).sized(0.5f, 1.975f));
  public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of((t, l) -> new ItemEntity(l, 0, 0, 0, ItemStack.EMPTY), MobCategory.MISC).sized(0.25f, 0.25f));
  public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }
  private final EntityFactory<T> factory; private final float width, height; private final Identifier id;
  private EntityType(EntityFactory<T> factory, float width, float height, Identifier id) { this.factory = factory; this.width = width; this.height = height; this.id = id; }
  private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
    Identifier id = Identifier.withDefaultNamespace(name);
    return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
  }
  public static void bootstrap() {}
  public T create(Level level) { return factory == null ? null : factory.create(this, level); }
  public float getWidth() { return width; } public float getHeight() { return height; }
  public Identifier id() { return id; }
  @Override public String toString() { return String.valueOf(id); }
  public static final class Builder<T extends Entity> {
    private final EntityFactory<T> factory; private float width = 1, height = 1;
    private Builder(EntityFactory<T> factory) { this.factory = factory; }
    /**
     * The category is ignored in this stub, while the game's builder keeps it for the type.
     */
    public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }
    public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
    public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, width, height, key.location()); }
  }
}
