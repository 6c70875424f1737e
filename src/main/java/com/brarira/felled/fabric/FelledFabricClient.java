/*
 * Sets up Fabric clients. It runs the shared client initialization, attaches a renderer to the
 * falling tree entity and a provider to the impact dust particle, receives the mod's payload, and
 * clears synced state on disconnect. Both types are read through holders that the main entrypoint
 * bound.
 */
package com.brarira.felled.fabric;

import com.brarira.felled.Felled;
import com.brarira.felled.client.ClientPacketHandlers;
import com.brarira.felled.client.ImpactDustParticle;
import com.brarira.felled.network.FelledPayload;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModParticles;
import com.brarira.zarith.client.BlockGroupRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric client entrypoint. */
public final class FelledFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Felled.initClient(FabricLoader.getInstance().getGameDir());
        // BlockGroupRenderer draws falling tree entities, and get() returns the entity type bound
        // during main initialization.
        EntityRendererRegistry.register(ModEntities.FALLING_TREE.get(), BlockGroupRenderer::new);
        ParticleProviderRegistry.getInstance().register(
                ModParticles.IMPACT_DUST.get(), ImpactDustParticle.Provider::new);
        // Each received payload hands only its data to the shared client handler. The payload type
        // is the one registered clientbound in the main entrypoint.
        ClientPlayNetworking.registerGlobalReceiver(FelledPayload.TYPE,
                (payload, context) -> ClientPacketHandlers.onClient(payload.data()));
        // Values synced from the last server must not outlive the connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientPacketHandlers.onDisconnect());
    }
}
