// Stand-in for Minecraft's vanilla items: one per host block, plus stick, saplings and an axe.
package net.minecraft.world.item;
import net.minecraft.core.Registry; import net.minecraft.core.registries.BuiltInRegistries; import net.minecraft.resources.Identifier;
public final class Items {
  public static final Item AIR = register("air"), STONE = register("stone"), DIRT = register("dirt"), GRASS_BLOCK = register("grass_block");
  public static final Item OAK_LOG = register("oak_log"), BIRCH_LOG = register("birch_log"), SPRUCE_LOG = register("spruce_log");
  public static final Item OAK_LEAVES = register("oak_leaves"), BIRCH_LEAVES = register("birch_leaves"), SPRUCE_LEAVES = register("spruce_leaves");
  public static final Item TORCH = register("torch"), VINE = register("vine"), NETHER_WART_BLOCK = register("nether_wart_block");
  public static final Item STICK = register("stick"), OAK_SAPLING = register("oak_sapling"), BIRCH_SAPLING = register("birch_sapling"), SPRUCE_SAPLING = register("spruce_sapling");
  public static final Item IRON_AXE = register("iron_axe");
  /**
   * This stub registers a no-argument Item, where the game builds each item from its own
   * properties.
   */
  private static Item register(String name) { return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item()); }
  public static void bootstrap() {}
}
