package net.minecraft.world.damagesource;
import net.minecraft.resources.ResourceKey; import net.minecraft.world.entity.Entity;
public class DamageSources { public DamageSource source(ResourceKey<DamageType> type, Entity attacker) { throw null; } }
