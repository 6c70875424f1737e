package net.minecraft.client.particle;
import net.minecraft.core.particles.ParticleOptions; import net.minecraft.core.particles.ParticleType;
public class ParticleEngine {
  public interface SpriteParticleRegistration<T extends ParticleOptions> { ParticleProvider<T> create(SpriteSet sprites); }
  public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) { throw null; }
}
