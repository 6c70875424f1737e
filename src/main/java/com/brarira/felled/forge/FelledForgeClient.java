/*
 * Client-side wiring run from the mod constructor. It registers the falling tree renderer and the
 * impact dust particle provider on the mod bus, routes received packet bytes to the client
 * handlers, and clears client network state on logout.
 */
package com.brarira.felled.forge;

import com.brarira.felled.client.ClientPacketHandlers;
import com.brarira.felled.client.ImpactDustParticle;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModParticles;
import com.brarira.zarith.client.BlockGroupRenderer;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

final class FelledForgeClient {
  private FelledForgeClient() {}

  static void init(IEventBus bus) {
    bus.addListener(EventPriority.NORMAL, false, EntityRenderersEvent.RegisterRenderers.class,
        e -> e.registerEntityRenderer(ModEntities.FALLING_TREE.get(), BlockGroupRenderer::new));
    bus.addListener(EventPriority.NORMAL, false, RegisterParticleProvidersEvent.class,
        e -> e.registerSpriteSet(ModParticles.IMPACT_DUST.get(), ImpactDustParticle.Provider::new));
    // Setting the receiver from here keeps every reference to client classes out of FelledForge.
    FelledForge.clientReceiver = ClientPacketHandlers::onClient;
    // Registered on the game event bus rather than the mod bus passed in.
    MinecraftForge.EVENT_BUS.addListener(
        EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class,
        e -> ClientPacketHandlers.onDisconnect());
  }
}
