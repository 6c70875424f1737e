/*
 * Tracks the falling tree entities present in each level. The package-private add and remove keep
 * one set per level up to date, while other code reads a level's set through in or drops a whole
 * level with forget.
 */
package com.brarira.felled.entity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;

/**
 * The falling trees currently present in each level.
 */
public final class TreeRegistry {
    private TreeRegistry() {}

    /**
     * Weak keys let an unreferenced level's entry go away. The synchronized wrapper guards the map
     * itself, and each per-level set is concurrent, so adding and removing trees needs no outside
     * lock.
     */
    private static final Map<Level, Set<FallingTreeEntity>> TREES =
            Collections.synchronizedMap(new WeakHashMap<>());

    static void add(FallingTreeEntity tree) {
        TREES.computeIfAbsent(tree.level(), level -> ConcurrentHashMap.newKeySet()).add(tree);
    }

    static void remove(FallingTreeEntity tree) {
        // A tree in a level with no set, for example after forget, is simply ignored.
        Set<FallingTreeEntity> set = TREES.get(tree.level());
        if (set != null) {
            set.remove(tree);
        }
    }

    /** Drop a level's registered trees; does not discard the entities themselves. */
    public static void forget(Level level) {
        TREES.remove(level);
    }

    public static Set<FallingTreeEntity> in(Level level) {
        Set<FallingTreeEntity> set = TREES.get(level);
        // Returns the live set, not a copy. Callers that change the world while looping copy it
        // first, as the commands do.
        return set == null ? Collections.emptySet() : set;
    }
}
