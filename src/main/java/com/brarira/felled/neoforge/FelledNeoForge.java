/*
 * Sets the mod up with NeoForge when the mod is constructed. It registers the common config, and
 * on clients also the client config. It creates deferred registers for the entity, sound and
 * particle types and attaches them to the mod bus. It then adds listeners that pass payloads,
 * commands, logins, server ticks, level unloads and block breaks on to loader-neutral handlers.
 * Client-only hooks are added last through FelledNeoForgeClient, which also installs the receiver
 * for incoming payload bytes. When the common config reloads, it is pushed to every connected
 * player.
 */
package com.brarira.felled.neoforge;

import com.brarira.felled.FelledClientConfig;
import com.brarira.felled.FelledConfig;
import com.brarira.felled.event.CommonEvents;
import com.brarira.felled.event.FellingHandler;
import com.brarira.felled.event.WalkTest;
import com.brarira.felled.network.FelledNetwork;
import com.brarira.felled.network.FelledPayload;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModParticles;
import com.brarira.felled.registry.ModSounds;
import com.brarira.felled.registry.Registered;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@Mod("felled")
public final class FelledNeoForge {

    // Replaced by the client setup; does nothing on a dedicated server.
    static Consumer<byte[]> clientReceiver = data -> {};

    public FelledNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
        // When no server is running, getCurrentServer returns null and the reload is not
        // broadcast. Otherwise execute queues the send on the server thread instead of running it
        // on the thread that delivered the reload.
        NativeConfig.register(container, modBus, ModConfig.Type.COMMON, FelledConfig.SPEC, () -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) server.execute(() -> FelledNetwork.sendConfig(server));
        });
        if (dist.isClient()) {
            NativeConfig.register(container, modBus, ModConfig.Type.CLIENT, FelledClientConfig.SPEC, () -> {});
        }

        DeferredRegister<EntityType<?>> entities =
            DeferredRegister.create(Registries.ENTITY_TYPE, "felled");
        // Bind links the Registered wrapper to the holder that DeferredRegister returns. The
        // register itself must then be added to modBus, or the entry is never created.
        ModEntities.FALLING_TREE.bind(entities.register(
            ModEntities.FALLING_TREE.name(), ModEntities.FALLING_TREE::create));
        entities.register(modBus);

        DeferredRegister<SoundEvent> sounds =
            DeferredRegister.create(Registries.SOUND_EVENT, "felled");
        // Every sound in ModSounds.ALL goes through one register, so adding a sound to that list
        // is enough to register it.
        for (Registered<SoundEvent> sound : ModSounds.ALL) {
            sound.bind(sounds.register(sound.name(), sound::create));
        }
        sounds.register(modBus);

        DeferredRegister<ParticleType<?>> particles =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "felled");
        ModParticles.IMPACT_DUST.bind(
            particles.register(ModParticles.IMPACT_DUST.name(), ModParticles.IMPACT_DUST::create));
        particles.register(modBus);

        // Protocol version "1" is registered for client-bound traffic only. The handler reads the
        // static clientReceiver each time a payload arrives, so the receiver installed later by
        // FelledNeoForgeClient takes effect even though this listener is created first.
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
            event.registrar("1").playToClient(FelledPayload.TYPE, FelledPayload.CODEC,
                (payload, context) -> clientReceiver.accept(payload.data())));

        NeoForge.EVENT_BUS.addListener(
            (RegisterCommandsEvent event) -> CommonEvents.registerCommands(event.getDispatcher()));

        // Each server-side player receives the current common config as soon as they log in.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) FelledNetwork.sendConfig(player);
        });

        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> WalkTest.onServerTick());

        NeoForge.EVENT_BUS.addListener(
            (LevelEvent.Unload event) -> {
                // Only unloads whose level is a Level reach CommonEvents.
                if (event.getLevel() instanceof Level level) CommonEvents.onLevelUnload(level);
            });

        // Registered at LOWEST priority so it is called after higher-priority listeners. It only
        // handles breaks in a ServerLevel.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (BreakBlockEvent event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                FellingHandler.onBreak(level, event.getPos(), event.getState(), event.getPlayer());
            }
        });

        // Client hooks are installed only on the client distribution, so client classes are never
        // loaded on a dedicated server.
        if (dist.isClient()) FelledNeoForgeClient.init(modBus);
    }
}
