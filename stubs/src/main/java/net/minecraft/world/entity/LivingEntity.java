package net.minecraft.world.entity;
import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.level.Level;
public abstract class LivingEntity extends Entity {
  protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }
  public float getHealth() { throw null; }
  public float getMaxHealth() { throw null; }
  public boolean isAlive() { throw null; }
  public DamageSource getLastDamageSource() { throw null; }
}
