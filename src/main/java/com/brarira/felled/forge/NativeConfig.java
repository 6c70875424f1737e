/*
 * Mirrors each value of a shared config spec into a Forge config builder, opening and closing
 * dotted sections as it goes, and records one copy action per value. The listeners then run those
 * copies whenever Forge loads or reloads that exact spec.
 */
package com.brarira.felled.forge;

import com.brarira.felled.config.ConfigSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Registers a shared, loader-neutral {@link ConfigSpec} as a native Forge config
 * without retyping it: a {@code ForgeConfigSpec} is built alongside the spec and
 * holds the storage, and on load and reload each Forge value is copied back into
 * the matching value of the shared spec.
 */
final class NativeConfig {
  private NativeConfig() {}

  static void register(
      IEventBus modBus, ModConfig.Type type, ConfigSpec spec, Runnable onReload) {
    var builder = new ForgeConfigSpec.Builder();
    var copies = new ArrayList<Runnable>();
    // path holds the sections currently pushed. When a value's section differs, all of them are
    // popped and the new ones pushed, so going from a.b to a.c pops 2 and then pushes a and c.
    var path = List.<String>of();
    for (var value : spec.values()) {
      var section = value.section().isEmpty()
          ? List.<String>of() : List.of(value.section().split("\\."));
      if (!section.equals(path)) {
        if (!path.isEmpty()) builder.pop(path.size());
        for (var p : section) builder.push(p);
        path = section;
      }
      if (value.comment() != null) builder.comment(value.comment());
      // Values other than boolean, int and double get no Forge entry and are never copied.
      if (value instanceof ConfigSpec.BooleanValue b) {
        var own = builder.define(b.key(), b.fallback().booleanValue());
        copies.add(() -> b.set(own.get()));
      } else if (value instanceof ConfigSpec.IntValue i) {
        var own = builder.defineInRange(i.key(), i.fallback().intValue(), i.min(), i.max());
        copies.add(() -> i.set(own.get()));
      } else if (value instanceof ConfigSpec.DoubleValue d) {
        var own = builder.defineInRange(d.key(), d.fallback().doubleValue(), d.min(), d.max());
        copies.add(() -> d.set(own.get()));
      }
    }
    // Closes whatever section the last value left open, so build sees a balanced builder.
    if (!path.isEmpty()) builder.pop(path.size());
    var own = builder.build();
    ModLoadingContext.get().registerConfig(type, own);
    modBus.addListener(EventPriority.NORMAL, false, ModConfigEvent.Loading.class, e -> {
      // Config events on the mod bus fire for every config of the mod, so the identity check keeps
      // one registration's copies from running for another's file.
      if (e.getConfig().getSpec() == own) copies.forEach(Runnable::run);
    });
    modBus.addListener(EventPriority.NORMAL, false, ModConfigEvent.Reloading.class, e -> {
      if (e.getConfig().getSpec() != own) return;
      copies.forEach(Runnable::run);
      // onReload runs only after the copies, so it sees the new values; initial loading never
      // calls it.
      onReload.run();
    });
  }
}
