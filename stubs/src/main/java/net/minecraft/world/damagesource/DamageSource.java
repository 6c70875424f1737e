// Stand-in for Minecraft's damage source: its type id and the attacker.
package net.minecraft.world.damagesource;
import net.minecraft.resources.Identifier; import net.minecraft.world.entity.Entity;
public class DamageSource {
  private final Identifier typeId; private final Entity attacker;
  public DamageSource(Identifier typeId, Entity attacker) { this.typeId = typeId; this.attacker = attacker; }
  public Identifier typeId() { return typeId; }
  public Entity getEntity() { return attacker; }
}
