// Stand-in for NeoForge's particle provider registration event.
package net.neoforged.neoforge.client.event;
import net.minecraft.client.Minecraft; import net.minecraft.client.particle.ParticleEngine; import net.minecraft.core.particles.*; import net.neoforged.bus.api.Event;
/**
 * Unlike NeoForge's class, this stub omits IModBusEvent.
 */
public class RegisterParticleProvidersEvent extends Event {
  public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) { Minecraft.getInstance().particleEngine.register(type, registration); }
}
