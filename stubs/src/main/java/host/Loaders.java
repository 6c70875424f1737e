// Stand-in for the three mod loaders' start-up: constructs the mod and fires registration, config and client events.
package host;

import host.boot.Meta; import java.io.*; import java.lang.reflect.*; import java.nio.file.*; import java.util.*; import java.util.function.*;
import net.fabricmc.api.*; import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents; import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.*; import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents; import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader; import net.minecraft.client.Minecraft; import net.minecraft.client.multiplayer.ClientPacketListener; import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.*; import net.minecraftforge.common.MinecraftForge; import net.minecraftforge.event.*; import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.*; import net.minecraftforge.eventbus.api.IEventBus; import net.minecraftforge.fml.ModLoadingContext; import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent; import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext; import net.minecraftforge.registries.RegisterEvent;
import net.neoforged.api.distmarker.Dist; import net.neoforged.bus.api.BusBuilder; import net.neoforged.fml.ModContainer; import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent; import net.neoforged.neoforge.event.tick.ServerTickEvent; import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Loaders {
  private Loaders() {}

  public static void start(String loader, Path gameDir) {
    switch (loader) {
      case "fabric" -> fabric(gameDir);
      case "forge" -> forge(gameDir);
      case "neoforge" -> neoForge(gameDir);
      default -> throw new IllegalArgumentException("unknown loader: " + loader);
    }
  }

  private static void fabric(Path gameDir) {
    FabricLoader.start(gameDir);
    // Passes null for both the command build context and the registration environment, which
    // Fabric always supplies, so a mod reading either gets null here.
    Hooks.COMMANDS.add(d -> CommandRegistrationCallback.EVENT.invoker().register(d, null, null));
    // Only END_SERVER_TICK is wired; Fabric also fires START_SERVER_TICK before each tick, which
    // never reaches the mod here.
    Hooks.TICK_END.add(s -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(s));
    Hooks.LEVEL_UNLOAD.add(l -> ServerLevelEvents.UNLOAD.invoker().onLevelUnload(MinecraftServer.current(), l));
    // The block entity argument is always null, where Fabric passes the block entity at the
    // position when one exists.
    Hooks.BREAK.add((l, p, pos, s) -> PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(l, p, pos, s, null));
    Hooks.PLAYER_JOIN.add(p -> ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, p.connection::send, MinecraftServer.current()));
    Hooks.CLIENT_LOGOUT.add(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect((ClientPacketListener) Minecraft.getInstance().getConnection(), Minecraft.getInstance()));
    String meta = Meta.read(Meta.file("fabric"));
    for (String c : Meta.json(meta, "main")) ((ModInitializer) construct(c)).onInitialize();
    for (String c : Meta.json(meta, "client")) ((ClientModInitializer) construct(c)).onInitializeClient();
  }

  private static void forge(Path gameDir) {
    String modId = modId("forge");
    IEventBus bus = MinecraftForge.EVENT_BUS, modBus = FMLJavaModLoadingContext.get().getModEventBus();
    Hooks.COMMANDS.add(d -> bus.post(new RegisterCommandsEvent(d)));
    Hooks.PLAYER_JOIN.add(p -> bus.post(new PlayerEvent.PlayerLoggedInEvent(p)));
    Hooks.TICK_START.add(s -> bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START)));
    Hooks.TICK_END.add(s -> bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END)));
    Hooks.LEVEL_UNLOAD.add(l -> bus.post(new LevelEvent.Unload(l)));
    Hooks.BREAK.add((l, p, pos, s) -> !bus.post(new BlockEvent.BreakEvent(l, pos, s, p)));
    Hooks.CLIENT_LOGOUT.add(() -> bus.post(new ClientPlayerNetworkEvent.LoggingOut()));
    construct(Meta.modClass(Meta.file("forge"), "Lnet/minecraftforge/fml/common/Mod;", modId));
    modBus.post(new RegisterEvent());
    configs(gameDir, modId, ModLoadingContext.get().configs, ModConfig::getSpec, ModConfig::getType,
        (c, reload) -> modBus.post(reload ? new ModConfigEvent.Reloading(c) : new ModConfigEvent.Loading(c)));
    modBus.post(new EntityRenderersEvent.RegisterRenderers());
    modBus.post(new RegisterParticleProvidersEvent());
  }

  private static void neoForge(Path gameDir) {
    String modId = modId("neoforge");
    net.neoforged.bus.api.IEventBus bus = NeoForge.EVENT_BUS, modBus = BusBuilder.builder().build();
    Hooks.COMMANDS.add(d -> bus.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(d)));
    Hooks.PLAYER_JOIN.add(p -> bus.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(p)));
    // Only ServerTickEvent.Pre is wired; NeoForge also posts ServerTickEvent.Post after each tick,
    // which never fires here.
    Hooks.TICK_START.add(s -> bus.post(new ServerTickEvent.Pre()));
    Hooks.LEVEL_UNLOAD.add(l -> bus.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(l)));
    Hooks.BREAK.add((l, p, pos, s) -> !bus.post(new BreakBlockEvent(l, pos, s, p)).isCanceled());
    Hooks.CLIENT_LOGOUT.add(() -> bus.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut()));
    ModContainer container = new ModContainer();
    Constructor<?> ctor = load(Meta.modClass(Meta.file("neoforge"), "Lnet/neoforged/fml/common/Mod;", modId)).getConstructors()[0];
    newInstance(ctor, Arrays.stream(ctor.getParameterTypes()).map(t -> t == net.neoforged.bus.api.IEventBus.class ? modBus : t == ModContainer.class ? container
        : t == Dist.class ? Dist.CLIENT : fail("cannot inject " + t.getName() + " into " + ctor)).toArray());
    modBus.post(new net.neoforged.neoforge.registries.RegisterEvent());
    modBus.post(new RegisterPayloadHandlersEvent());
    configs(gameDir, modId, container.configs, net.neoforged.fml.config.ModConfig::getSpec, net.neoforged.fml.config.ModConfig::getType, (c, reload) -> modBus.post(
        reload ? new net.neoforged.fml.event.config.ModConfigEvent.Reloading(c) : new net.neoforged.fml.event.config.ModConfigEvent.Loading(c)));
    modBus.post(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
    modBus.post(new net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent());
  }

  private static String modId(String loader) { return Meta.toml(Meta.read(Meta.file(loader)), "mods", "modId").get(0); }

  private static <T> T fail(String message) { throw new IllegalStateException(message); }

  private static Class<?> load(String name) {
    try { return Class.forName(name, true, Loaders.class.getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
  }

  private static Object construct(String name) { return newInstance(load(name).getConstructors()[0]); }

  private static Object newInstance(Constructor<?> ctor, Object... args) {
    try { return ctor.newInstance(args); }
    catch (InvocationTargetException e) { throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause()); }
    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }

  /** Reads each config's file {@code config/<modid>-<type>.toml} (written with defaults if missing), fires loading, and re-reads on CONFIG_RELOAD. */
  private static <C> void configs(Path gameDir, String modId, List<C> configs, Function<C, Spec> spec, Function<C, Enum<?>> type, BiConsumer<C, Boolean> fire) {
    BiConsumer<C, Boolean> read = (c, reload) -> {
      // Every config type, server included, is read from the shared config folder; Forge and
      // NeoForge keep server configs per world in its serverconfig folder.
      read(spec.apply(c), gameDir.resolve("config").resolve(modId + "-" + type.apply(c).name().toLowerCase(Locale.ROOT) + ".toml"));
      fire.accept(c, reload);
    };
    configs.forEach(c -> read.accept(c, false));
    // Reloading happens only through this console hook; Forge and NeoForge watch the file and fire
    // Reloading when it changes on disk.
    Hooks.CONFIG_RELOAD.add(() -> configs.forEach(c -> read.accept(c, true)));
  }

  private static void read(Spec spec, Path file) {
    Map<String, String> raw = new HashMap<>();
    try {
      if (Files.exists(file)) {
        String section = "";
        // Reads line by line instead of full TOML: no multi-line arrays and no quote handling, so
        // a # cuts the value even inside quotes.
        for (String line : Files.readAllLines(file)) {
          line = line.strip();
          int eq = line.indexOf('=');
          if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1).strip();
          else if (!line.startsWith("#") && eq > 0) raw.put(section + "/" + line.substring(0, eq).strip(), line.substring(eq + 1).replaceAll("#.*", "").strip());
        }
      } else {
        StringBuilder out = new StringBuilder(); String section = "";
        for (Value<?> v : spec.values) {
          if (!v.section.equals(section)) out.append("\n[").append(section = v.section).append("]\n");
          if (v.comment != null) out.append("# ").append(v.comment.replace("\n", "\n# ")).append('\n');
          if (v.range != null) out.append("# ").append(v.range).append('\n');
          out.append(v.key).append(" = ").append(v.fallback).append('\n');
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString().stripLeading());
      }
    } catch (IOException e) { throw new UncheckedIOException(e); }
    // A missing, unparsable or out-of-range entry falls back to the default in memory only; Forge
    // and NeoForge correct the file and save it.
    for (Value<?> v : spec.values) v.set(raw.get(v.section + "/" + v.key));
  }

  /** A Forge or NeoForge config spec: its values in declaration order. */
  public static class Spec {
    final List<Value<?>> values;
    protected Spec(List<Value<?>> values) { this.values = values; }
  }

  /** What the Forge and NeoForge spec builders share: the pushed section path, the comment for the next value and the values so far. */
  public static class SpecBuilder<B extends SpecBuilder<B>> {
    private final List<String> path = new ArrayList<>(); private final List<Value<?>> values = new ArrayList<>(); protected String comment;
    @SuppressWarnings("unchecked") public B push(String name) { path.add(name); return (B) this; }
    @SuppressWarnings("unchecked") public B pop(int count) { path.subList(path.size() - count, path.size()).clear(); return (B) this; }
    @SuppressWarnings("unchecked") public B comment(String text) { comment = text; return (B) this; }
    protected String section() { return String.join(".", path); }
    protected <V extends Value<?>> V add(V value) { values.add(value); comment = null; return value; }
    protected List<Value<?>> values() { return List.copyOf(values); }
  }

  /** A config value: the file's entry when it parses and lies in range, else the default. */
  public static class Value<T> {
    final String section, key, comment, range; final T fallback; final Function<String, T> parse; private volatile T value;
    protected Value(String section, String key, String comment, T fallback, String range, Function<String, T> parse) {
      this.section = section; this.key = key; this.comment = comment; this.fallback = fallback; this.range = range; this.parse = parse; value = fallback;
    }
    public T get() { return value; }
    void set(String raw) { T v = raw == null ? null : parse.apply(raw); value = v == null ? fallback : v; }
  }

  public static Boolean bool(String text) { return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null; }

  public static String range(Object min, Object max) { return "Range: " + min + " ~ " + max; }

  public static <N extends Comparable<N>> Function<String, N> range(N min, N max, Function<String, N> parse) {
    return text -> {
      try { N n = parse.apply(text); return n.compareTo(min) < 0 || n.compareTo(max) > 0 ? null : n; } catch (NumberFormatException e) { return null; }
    };
  }
}
