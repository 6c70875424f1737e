/*
 * Sets up the mod on Fabric by running the shared initialization and then registering the falling
 * tree entity type, every sound in ModSounds.ALL and the impact dust particle in the vanilla
 * registries. Each registered instance is bound back into its holder, so later lookups through the
 * holder return the registered object. It then registers the clientbound payload type and routes
 * Fabric events to the common handlers: config is sent on player join, and there are also
 * commands, walk-test ticking, level unload and felling before block breaks. The client entrypoint
 * reads the holders bound here.
 */
package com.brarira.felled.fabric;

import com.brarira.felled.Felled;
import com.brarira.felled.entity.FallingTreeEntity;
import com.brarira.felled.event.CommonEvents;
import com.brarira.felled.event.FellingHandler;
import com.brarira.felled.event.WalkTest;
import com.brarira.felled.network.FelledNetwork;
import com.brarira.felled.network.FelledPayload;
import com.brarira.felled.registry.ImpactDustOptions;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModParticles;
import com.brarira.felled.registry.ModSounds;
import com.brarira.felled.registry.Registered;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;

/**
 * Fabric entrypoint. Performs architecture-specific setup around the shared
 * logic: entity-type registration (the {@link ModEntities} holders double as
 * pure factories, so Fabric registers its own instances and binds them back)
 * and event wiring to the common handlers.
 */
public final class FelledFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Shared setup runs with the game directory before any registration or event hook below.
        Felled.init(FabricLoader.getInstance().getGameDir());

        // ----- entity types -----
        EntityType<FallingTreeEntity> falling = Registry.register(
                BuiltInRegistries.ENTITY_TYPE,
                Felled.id(ModEntities.FALLING_TREE.name()),
                ModEntities.FALLING_TREE.create());
        // Binding happens only after registration, so the holder's supplier returns the instance
        // actually in the registry; the client entrypoint's ModEntities.FALLING_TREE.get() depends
        // on this.
        ModEntities.FALLING_TREE.bind(() -> falling);

        // ----- sounds -----
        for (Registered<SoundEvent> sound : ModSounds.ALL) {
            // Each sound gets a fresh instance from create() and is registered under an id built
            // from its holder's name.
            SoundEvent registered = Registry.register(
                    BuiltInRegistries.SOUND_EVENT, Felled.id(sound.name()), sound.create());
            // The lambda captures this iteration's local, so each holder's supplier returns its
            // own registered sound rather than the last one in the loop.
            sound.bind(() -> registered);
        }

        // ----- particles -----
        ParticleType<ImpactDustOptions> dust = Registry.register(
                BuiltInRegistries.PARTICLE_TYPE, Felled.id(ModParticles.IMPACT_DUST.name()),
                ModParticles.IMPACT_DUST.create());
        // This uses the same register-then-bind pattern; the client's particle provider looks the
        // type up through this holder.
        ModParticles.IMPACT_DUST.bind(() -> dust);

        // ----- custom payload packets -----
        PayloadTypeRegistry.clientboundPlay().register(FelledPayload.TYPE, FelledPayload.CODEC);

        // ----- config sync: each joining player gets the current common config -----
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> FelledNetwork.sendConfig(handler.player));

        // ----- commands -----
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, commandContext, environment) -> CommonEvents.registerCommands(dispatcher));

        // ----- walk test ticking -----
        ServerTickEvents.END_SERVER_TICK.register(server -> WalkTest.onServerTick());

        // ----- level unload -----
        ServerLevelEvents.UNLOAD.register((server, world) -> CommonEvents.onLevelUnload(world));

        // ----- tree felling on player block-breaks -----
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            // Felling runs only for server levels; for any other level the handler is skipped, but
            // the break still goes ahead.
            if (world instanceof ServerLevel serverLevel) {
                FellingHandler.onBreak(serverLevel, pos, state, player);
            }
            // Returning false from this BEFORE callback would cancel the player's break, so
            // felling always runs alongside the normal break.
            return true; // never cancel the break
        });
    }
}
