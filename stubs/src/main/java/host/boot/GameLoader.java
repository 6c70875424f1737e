// Stand-in for a loader's transforming class loader: loads the game, the loaders and the mod child-first, through Mixin.
package host.boot;

import java.io.IOException; import java.io.InputStream;
import org.spongepowered.asm.mixin.MixinEnvironment; import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameLoader extends ClassLoader {
  static { registerAsParallelCapable(); }
  private static final String[] OWN = {"net.minecraft.", "com.mojang.", "com.brarira.", "net.fabricmc.api.", "net.fabricmc.fabric.", "net.fabricmc.loader.",
      "net.minecraftforge.", "net.neoforged.fml.", "net.neoforged.neoforge.", "net.neoforged.api.", "host."};
  private final IMixinTransformer transformer;

  GameLoader(ClassLoader parent, IMixinTransformer transformer) { super("game", parent); this.transformer = transformer; }

  static boolean owns(String name) {
    if (name.startsWith("host.boot.")) return false;
    for (String p : OWN) if (name.startsWith(p)) return true;
    return false;
  }

  @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!owns(name)) return super.loadClass(name, resolve);
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
          if (in == null) throw new ClassNotFoundException(name);
          bytes = in.readAllBytes();
        } catch (IOException e) { throw new ClassNotFoundException(name, e); }
        bytes = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
        c = defineClass(name, bytes, 0, bytes.length);
      }
      if (resolve) resolveClass(c);
      return c;
    }
  }

  @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
    byte[] bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
    if (bytes == null) throw new ClassNotFoundException(name);
    return defineClass(name, bytes, 0, bytes.length);
  }
}
