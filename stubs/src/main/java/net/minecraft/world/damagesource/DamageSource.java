package net.minecraft.world.damagesource;
import net.minecraft.resources.Identifier; import net.minecraft.world.entity.Entity;
public class DamageSource { public Identifier typeId() { throw null; } public Entity getEntity() { throw null; } }
