package com.brarira.felled.registry;

import com.brarira.felled.Felled;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * These are tag keys only. Membership comes from tag data, so an empty tag makes its check always
 * false.
 */
public final class ModTags {

    private ModTags() {}

    /** Every trunk block a tree is made of. */
    public static final TagKey<Block> LOGS = block("logs");

    /** Leaves counted as tree foliage, in addition to the vanilla leaves tag. */
    public static final TagKey<Block> LEAVES = block("leaves");

    /** Blocks that fall with a tree but are not logs. */
    public static final TagKey<Block> ATTACHMENTS = block("attachments");

    /** Blocks next to a felled tree that are collected as drop positions instead of falling with it. */
    public static final TagKey<Block> DROPS_WHEN_FELLED = block("drops_when_felled");

    /** Logs listed here are never treated as fellable logs. */
    public static final TagKey<Block> UNFELLABLE = block("unfellable");

    /**
     * Every tag lives in the mod namespace, and the path names the tag.
     */
    private static TagKey<Block> block(String path) {
        return TagKey.create(Registries.BLOCK, Felled.id(path));
    }
}
