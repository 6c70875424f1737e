// Stand-in for Minecraft's particle engine: providers by particle type, live particles by type id, ticked each client tick.
package net.minecraft.client.particle;
import com.mojang.blaze3d.platform.NativeImage; import net.minecraft.client.multiplayer.ClientLevel; import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions; import net.minecraft.core.particles.ParticleType; import net.minecraft.core.registries.BuiltInRegistries; import net.minecraft.resources.Identifier; import net.minecraft.util.RandomSource;
import java.io.IOException; import java.io.InputStream; import java.nio.charset.StandardCharsets; import java.util.*; import java.util.regex.Matcher; import java.util.regex.Pattern;
public class ParticleEngine {
  public interface SpriteParticleRegistration<T extends ParticleOptions> { ParticleProvider<T> create(SpriteSet sprites); }
  private record Sprites(List<TextureAtlasSprite> list) implements SpriteSet {
    public TextureAtlasSprite get(RandomSource random) { return list.get(random.nextInt(list.size())); }
    public TextureAtlasSprite first() { return list.get(0); }
  }
  private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
  private final Map<String, List<Particle>> live = new TreeMap<>();
  public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
    // The sprite set is built at once at registration in this stub, where the game fills it during
    // resource reload.
    providers.put(type, registration.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
  }
  private static SpriteSet sprites(Identifier id) {
    String file = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json", json;
    try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(file)) {
      if (in == null) throw new IllegalStateException("Missing particle definition " + file);
      json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) { throw new IllegalStateException("Cannot read " + file, e); }
    Matcher list = Pattern.compile("\"textures\"\\s*:\\s*\\[([^\\]]*)]").matcher(json);
    List<TextureAtlasSprite> sprites = new ArrayList<>();
    if (list.find()) for (Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1)); name.find(); ) {
      // Each listed texture becomes a blank white 8x8 sprite in this stub; the named texture is
      // never read, unlike the game, which stitches it into the particle atlas.
      NativeImage image = new NativeImage(8, 8);
      for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) image.setPixel(x, y, 0xFFFFFFFF);
      sprites.add(new TextureAtlasSprite(image));
    }
    if (sprites.isEmpty()) throw new IllegalStateException("No textures in particle definition " + file);
    return new Sprites(sprites);
  }
  @SuppressWarnings("unchecked")
  public <T extends ParticleOptions> Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
    ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
    Particle particle = provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd, level.getRandom());
    if (particle != null) live.computeIfAbsent(BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType()).toString(), k -> new ArrayList<>()).add(particle);
    return particle;
  }
  public void tick() {
    for (List<Particle> particles : live.values()) { for (Particle p : List.copyOf(particles)) p.tick(); particles.removeIf(p -> !p.isAlive()); }
    live.values().removeIf(List::isEmpty);
  }
  public Map<String, List<Particle>> live() { return live; }
}
