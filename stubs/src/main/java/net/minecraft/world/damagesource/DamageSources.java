// Stand-in for Minecraft's damage source factory; a type needs data/<ns>/damage_type/<path>.json on the class path.
package net.minecraft.world.damagesource;
import net.minecraft.resources.Identifier; import net.minecraft.resources.ResourceKey; import net.minecraft.world.entity.Entity;
public class DamageSources {
  public DamageSource source(ResourceKey<DamageType> type, Entity attacker) {
    Identifier id = type.location();
    if (DamageSources.class.getClassLoader().getResource("data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json") == null)
      throw new IllegalStateException("Missing damage type: " + id);
    return new DamageSource(id, attacker);
  }
}
