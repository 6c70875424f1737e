/*
 * Boots the mod under Forge. The constructor registers the common config and the client-only
 * config, and queues entity, sound and particle registration on the mod bus. It also sets up one
 * network channel and attaches game-event listeners that forward to the loader-neutral handlers.
 * Outgoing traffic goes through FelledNetwork, which is given a converter from raw bytes to a
 * vanilla clientbound packet. Incoming bytes reach clientReceiver, which stays a no-op until the
 * client side replaces it, and client-only setup runs last and only on the client distribution.
 */
package com.brarira.felled.forge;

import com.brarira.felled.FelledClientConfig;
import com.brarira.felled.FelledConfig;
import com.brarira.felled.event.CommonEvents;
import com.brarira.felled.event.FellingHandler;
import com.brarira.felled.event.WalkTest;
import com.brarira.felled.network.FelledNetwork;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModParticles;
import com.brarira.felled.registry.ModSounds;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod("felled")
public final class FelledForge {
  /**
   * Both the client-side and server-side predicates accept only an exact match of this string, so
   * peers whose channel versions differ are rejected when they connect.
   */
  private static final String PROTOCOL = "8";

  static final SimpleChannel CHANNEL =
      NetworkRegistry.newSimpleChannel(
          FelledNetwork.CHANNEL, () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

  public FelledForge() {
    var bus = FMLJavaModLoadingContext.get().getModEventBus();
    // When the common config reloads, a running server rebroadcasts it to clients.
    // getCurrentServer is null when no server is running, and execute queues the send onto the
    // server thread instead of running it on the reloading thread.
    NativeConfig.register(
        bus,
        ModConfig.Type.COMMON,
        FelledConfig.SPEC,
        () -> {
          var server = ServerLifecycleHooks.getCurrentServer();
          if (server != null) {
            server.execute(() -> FelledNetwork.sendConfig(server));
          }
        });
    // The client config is registered only on the client distribution, so a dedicated server never
    // creates it.
    if (FMLEnvironment.dist == Dist.CLIENT) {
      NativeConfig.register(bus, ModConfig.Type.CLIENT, FelledClientConfig.SPEC, () -> {});
    }

    // Forge registers at the mod bus's RegisterEvent, not immediately.
    var entities = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "felled");
    // The registration result is bound back into the loader-neutral holder, so shared code can
    // later resolve the entity type through it.
    ModEntities.FALLING_TREE.bind(
        entities.register(
            ModEntities.FALLING_TREE.name(), ModEntities.FALLING_TREE::create));
    // Attaching the register to the mod bus is what makes the queued entries get created; the
    // sound and particle registers below follow the same pattern.
    entities.register(bus);

    var sounds = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "felled");
    for (var s : ModSounds.ALL) {
      s.bind(sounds.register(s.name(), s::create));
    }
    sounds.register(bus);

    var particles =
        DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "felled");
    ModParticles.IMPACT_DUST.bind(
        particles.register(
            ModParticles.IMPACT_DUST.name(), ModParticles.IMPACT_DUST::create));
    particles.register(bus);

    // Index 0 is the only message on the channel, so every payload travels as a Packet.
    CHANNEL.registerMessage(
        0,
        Packet.class,
        Packet::write,
        Packet::read,
        Packet::handle);
    // FelledNetwork builds its clientbound packets through this converter, which wraps the bytes
    // in a Packet for the play-to-client direction.
    FelledNetwork.setClientbound(data -> CHANNEL.toVanillaPacket(new Packet(data), NetworkDirection.PLAY_TO_CLIENT));

    var busForge = MinecraftForge.EVENT_BUS;
    busForge.addListener(
        EventPriority.NORMAL, false, RegisterCommandsEvent.class,
        e -> CommonEvents.registerCommands(e.getDispatcher()));
    busForge.addListener(
        EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent.class,
        e -> {
          // Each player receives the current config on login, and only server-side players are
          // sent to.
          if (e.getEntity() instanceof ServerPlayer p) {
            FelledNetwork.sendConfig(p);
          }
        });
    busForge.addListener(
        EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class,
        e -> {
          // Tick events fire in two phases, so filtering on END makes the walk test run once per
          // server tick instead of twice.
          if (e.phase == TickEvent.Phase.END) WalkTest.onServerTick();
        });
    busForge.addListener(
        EventPriority.NORMAL, false, LevelEvent.Unload.class,
        e -> {
          // The event carries a LevelAccessor, so only actual Level instances are forwarded.
          if (e.getLevel() instanceof Level l) CommonEvents.onLevelUnload(l);
        });
    // Lowest priority with receiveCanceled false means felling runs after every other listener,
    // and not at all if one of them cancelled the break.
    busForge.addListener(
        EventPriority.LOWEST, false, BlockEvent.BreakEvent.class,
        e -> {
          if (e.getLevel() instanceof ServerLevel sl)
              FellingHandler.onBreak(sl, e.getPos(), e.getState(), e.getPlayer());
        });

    if (FMLEnvironment.dist == Dist.CLIENT) {
      FelledForgeClient.init(bus);
    }
  }

  /**
   * One packet class for all clientbound traffic: this side only ships raw
   * wire bytes, and the client decoders sit in {@code com.brarira.felled.client},
   * which must not be loaded where the client classes don't exist.
   */
  record Packet(byte[] data) {
    void write(FriendlyByteBuf buf) { buf.writeByteArray(data); }
    static Packet read(FriendlyByteBuf buf) { return new Packet(buf.readByteArray()); }
    void handle(Supplier<NetworkEvent.Context> ctx) {
      var context = ctx.get();
      var sender = context.getSender();
      context.enqueueWork(() -> {
        // A null sender marks a packet that came from the server, so only then are the bytes
        // passed on; enqueueWork moves that call onto the main thread.
        if (sender == null) clientReceiver.accept(data);
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Defaults to a no-op, so received bytes are dropped until FelledForgeClient swaps in the client
   * handler.
   */
  static Consumer<byte[]> clientReceiver = data -> {};
}
