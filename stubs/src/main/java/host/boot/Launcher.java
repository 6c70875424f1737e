// Stand-in for a loader's launcher: applies the mod's mixins, starts the host game and feeds it console lines.
package host.boot;

import java.io.BufferedReader; import java.io.InputStreamReader; import java.lang.reflect.InvocationTargetException; import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets; import java.nio.file.Path; import java.util.HashSet; import java.util.List; import java.util.Set; import java.util.function.Function;
import org.spongepowered.asm.launch.MixinBootstrap; import org.spongepowered.asm.mixin.MixinEnvironment; import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer; import org.spongepowered.asm.service.MixinService;

public final class Launcher {
  private static IMixinTransformer transformer;
  private static final Set<String> CONFIGS = new HashSet<>();
  private static Object game;

  public static void main(String[] args) throws Exception {
    try { Meta.file(args.length == 1 || args.length == 2 ? args[0] : ""); }
    catch (IllegalArgumentException e) { System.err.println(e.getMessage() + "\nusage: Launcher <fabric|forge|neoforge> [gameDir, default ./run]"); System.exit(2); }
    Function<String, List<String>> console = launch(args[0], Path.of(args.length > 1 ? args[1] : "run"));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) console.apply(line);
    stop();
  }

  /** Starts a fresh host (own class loader, own game statics) and answers a function that runs one console line. */
  @SuppressWarnings("unchecked")
  public static synchronized Function<String, List<String>> launch(String loader, Path gameDir) {
    List<String> configs = Meta.mixinConfigs(loader);
    // The served NeoForge bus logs through log4j-api alone; its simple logger avoids a missing-implementation error.
    System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    if (transformer == null) MixinBootstrap.init();
    for (String c : configs) if (CONFIGS.add(c)) Mixins.addConfiguration(c);
    if (transformer == null) {
      HostService.phase.accept(MixinEnvironment.Phase.DEFAULT);
      transformer = ((HostService) MixinService.getService()).createTransformer();
    }
    ClassLoader child = new GameLoader(Launcher.class.getClassLoader(), transformer);
    HostService.loader = child;
    try {
      Class<?> type = Class.forName("host.Game", true, child);
      Object g = call(type.getMethod("start", String.class, Path.class), null, loader, gameDir);
      Method run = type.getMethod("run", String.class);
      game = g;
      return line -> (List<String>) call(run, g, line);
    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }

  /** Stops the host started last: saves, unloads the level, logs the client out. */
  public static synchronized void stop() {
    if (game == null) return;
    try { call(game.getClass().getMethod("stop"), game); } catch (NoSuchMethodException e) { throw new IllegalStateException(e); } finally { game = null; }
  }

  private static Object call(Method m, Object target, Object... args) {
    try { return m.invoke(target, args); }
    catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException r) throw r;
      if (e.getCause() instanceof Error r) throw r;
      throw new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
  }
}
