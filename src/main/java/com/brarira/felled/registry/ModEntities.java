/*
 * Holds the entity type for felled trees as a Registered entry named falling_tree, whose supplier
 * builds an EntityType that makes each FallingTreeEntity through its constructor, in the MISC
 * category, keyed by the mod's falling_tree id.
 */
package com.brarira.felled.registry;

import com.brarira.felled.Felled;
import com.brarira.felled.entity.FallingTreeEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {

    private ModEntities() {}

    /** A felled tree: one rigid body holding the tree's blocks. */
    public static final Registered<EntityType<FallingTreeEntity>> FALLING_TREE = new Registered<>(
            "falling_tree", () -> EntityType.Builder.<FallingTreeEntity>of(FallingTreeEntity::new, MobCategory.MISC)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Felled.id("falling_tree"))));
}
