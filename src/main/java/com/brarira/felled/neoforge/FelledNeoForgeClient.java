/*
 * Registers the client-only parts: the falling-tree entity renderer, the impact-dust particle
 * provider, the handler for incoming payload bytes and a logout hook.
 */
package com.brarira.felled.neoforge;

import com.brarira.felled.client.ClientPacketHandlers;
import com.brarira.felled.client.ImpactDustParticle;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModParticles;
import com.brarira.zarith.client.BlockGroupRenderer;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

// Only loaded behind isClient().
final class FelledNeoForgeClient {
    private FelledNeoForgeClient() {}

    static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
            ModEntities.FALLING_TREE.get(), BlockGroupRenderer::new));

        modBus.addListener((RegisterParticleProvidersEvent event) -> event.registerSpriteSet(
            ModParticles.IMPACT_DUST.get(), ImpactDustParticle.Provider::new));

        // Until this assignment, payloads passed to FelledNeoForge.clientReceiver are dropped by
        // its no-op default. After it, they go to ClientPacketHandlers.onClient.
        FelledNeoForge.clientReceiver = ClientPacketHandlers::onClient;
        // Lets client packet state be cleared through onDisconnect when the local player logs out.
        NeoForge.EVENT_BUS.addListener(
            (ClientPlayerNetworkEvent.LoggingOut event) -> ClientPacketHandlers.onDisconnect());
    }
}
