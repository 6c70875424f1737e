/*
 * Turns a loader-neutral ConfigSpec into a NeoForge ModConfigSpec. Dotted sections become nested
 * push/pop scopes, and each value gets a copier that writes the NeoForge value back into the spec.
 * The copiers run on the Loading and Reloading events that belong to this spec alone.
 */
package com.brarira.felled.neoforge;

import com.brarira.felled.config.ConfigSpec;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

final class NativeConfig {
    private NativeConfig() {}

    // Builds a NeoForge config from a loader-neutral spec and copies the live values into the spec
    // on load and on reload; `onReload` runs after each reload.
    static void register(ModContainer container, IEventBus modBus, ModConfig.Type type,
                         ConfigSpec spec, Runnable onReload) {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        List<Runnable> copies = new ArrayList<>();
        // Holds the section segments currently pushed on the builder, starting at the root.
        List<String> path = List.of();
        for (ConfigSpec.Value<?> value : spec.values()) {
            // A section such as "trees.sounds" splits into ["trees", "sounds"]. An empty section
            // means the root.
            List<String> section = value.section().isEmpty()
                ? List.of() : List.of(value.section().split("\\."));
            if (!section.equals(path)) {
                // When moving between sections, the whole path is popped and the new one pushed.
                // For example, going from "a.b" to "a.c" pops 2 segments, then pushes "a" and "c".
                if (!path.isEmpty()) builder.pop(path.size());
                for (String segment : section) builder.push(segment);
                path = section;
            }
            if (value.comment() != null) builder.comment(value.comment());
            if (value instanceof ConfigSpec.BooleanValue b) {
                ModConfigSpec.BooleanValue own = builder.define(b.key(), (boolean) b.fallback());
                copies.add(() -> b.set(own.get()));
            } else if (value instanceof ConfigSpec.IntValue i) {
                ModConfigSpec.IntValue own = builder.defineInRange(
                    i.key(), (int) i.fallback(), i.min(), i.max());
                copies.add(() -> i.set(own.get()));
            } else if (value instanceof ConfigSpec.DoubleValue d) {
                ModConfigSpec.DoubleValue own = builder.defineInRange(
                    d.key(), d.fallback(), d.min(), d.max());
                copies.add(() -> d.set(own.get()));
            }
        }
        // Closes any open section before building, so push and pop stay balanced.
        if (!path.isEmpty()) builder.pop(path.size());
        ModConfigSpec own = builder.build();
        container.registerConfig(type, own);
        modBus.addListener((ModConfigEvent.Loading event) -> {
            // Listeners on the shared mod bus see every config of the mod, so the spec is compared
            // by identity to react only to this one.
            if (event.getConfig().getSpec() == own) copies.forEach(Runnable::run);
        });
        modBus.addListener((ModConfigEvent.Reloading event) -> {
            if (event.getConfig().getSpec() != own) return;
            // Copying runs before onReload, so the callback sees the new values.
            copies.forEach(Runnable::run);
            onReload.run();
        });
    }
}
