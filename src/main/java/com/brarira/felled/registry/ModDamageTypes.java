/*
 * Holds the resource key for the tree crushing damage type in the damage type registry.
 */
package com.brarira.felled.registry;

import com.brarira.felled.Felled;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {

    private ModDamageTypes() {}

    public static final ResourceKey<DamageType> TREE_CRUSHING =
            ResourceKey.create(Registries.DAMAGE_TYPE, Felled.id("tree_crushing"));
}
