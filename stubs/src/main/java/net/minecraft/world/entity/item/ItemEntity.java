// Stand-in for Minecraft's dropped item: falls and rests.
package net.minecraft.world.entity.item;
import net.minecraft.core.registries.BuiltInRegistries; import net.minecraft.nbt.CompoundTag; import net.minecraft.resources.Identifier; import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack; import net.minecraft.world.level.Level;
public class ItemEntity extends Entity {
  private ItemStack item;
  public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { super(EntityType.ITEM, level); item = stack; setPos(x, y, z); }
  public ItemStack getItem() { return item; }
  /**
   * A tick here only makes the item fall, while the game's item entity also merges, gets picked up
   * and despawns.
   */
  @Override public void tick() { fall(0.04, 0.98); }
  @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putString("Item", item.getItem().toString()); tag.putInt("Count", item.getCount()); }
  @Override protected void readAdditionalSaveData(CompoundTag tag) { item = new ItemStack(BuiltInRegistries.ITEM.get(Identifier.parse(tag.getString("Item"))), tag.getInt("Count")); }
}
