// Stand-in for Minecraft's living entity: health, damage, attributes, gravity.
package net.minecraft.world.entity;
import net.minecraft.core.Holder; import net.minecraft.nbt.CompoundTag; import net.minecraft.server.level.ServerLevel; import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute; import net.minecraft.world.entity.ai.attributes.AttributeInstance; import net.minecraft.world.entity.ai.attributes.Attributes; import net.minecraft.world.level.Level; import java.util.HashMap; import java.util.Map;
public abstract class LivingEntity extends Entity {
  private final Map<Attribute, AttributeInstance> attributes = new HashMap<>(); private float health; private DamageSource lastDamageSource;
  protected LivingEntity(EntityType<?> type, Level level) { super(type, level); health = getMaxHealth(); }
  public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute.value(), AttributeInstance::new); }
  @Override public float maxUpStep() { return (float) getAttribute(Attributes.STEP_HEIGHT).getValue(); }
  /**
   * A tick here only applies gravity and drag, while the game's living entity does much more each
   * tick.
   */
  @Override public void tick() { fall(0.08, 0.91); }
  public float getHealth() { return health; }
  public float getMaxHealth() { return (float) getAttribute(Attributes.MAX_HEALTH).getValue(); }
  public boolean isAlive() { return !isRemoved() && health > 0; }
  public DamageSource getLastDamageSource() { return lastDamageSource; }
  @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
    if (!isAlive() || amount <= 0) return false;
    // Damage comes straight off health in this stub, while the game also applies armour,
    // invulnerability time and damage events.
    lastDamageSource = source; health = Math.max(0, health - amount);
    if (health <= 0) die(source);
    return true;
  }
  protected void die(DamageSource source) {
    System.out.println(getName().getString() + " died (" + source.typeId() + (source.getEntity() == null ? "" : " by " + source.getEntity().getName().getString()) + ")");
    discard();
  }
  @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
  @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
}
