/*
 * Declares the tree sound events through one helper. The helper names each entry and builds its
 * event lazily, and it also collects each entry in ALL.
 */
package com.brarira.felled.registry;

import com.brarira.felled.Felled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;

public final class ModSounds {

    private ModSounds() {}

    /**
     * This list must stay declared above the sound fields, because static initializers run in
     * order and register adds to it.
     */
    public static final List<Registered<SoundEvent>> ALL = new ArrayList<>();

    public static final Registered<SoundEvent> TREE_CREAK = register("tree.creak");

    public static final Registered<SoundEvent> TREE_SNAP = register("tree.snap");

    public static final Registered<SoundEvent> TREE_IMPACT_HEAVY = register("tree.impact_heavy");

    public static final Registered<SoundEvent> TREE_IMPACT_LIGHT = register("tree.impact_light");

    public static final Registered<SoundEvent> LEAVES_RUSTLE = register("tree.leaves");

    private static Registered<SoundEvent> register(String name) {
        // The name serves as both the entry name and the event id, for example tree.creak.
        Registered<SoundEvent> sound = new Registered<>(name,
                () -> SoundEvent.createVariableRangeEvent(Felled.id(name)));
        ALL.add(sound);
        return sound;
    }
}
