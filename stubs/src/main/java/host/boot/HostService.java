// Stand-in for a loader's Mixin service: hands Mixin class bytes and resources, names the client side, keeps global properties.
package host.boot;

import java.io.*; import java.net.URL; import java.util.*; import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader; import org.objectweb.asm.tree.ClassNode; import org.spongepowered.asm.launch.platform.*; import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase; import org.spongepowered.asm.mixin.transformer.*; import org.spongepowered.asm.service.*; import org.spongepowered.asm.util.*;

public class HostService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
  static volatile ClassLoader loader = HostService.class.getClassLoader();
  static IConsumer<Phase> phase;

  @Override public String getName() { return "FelledHost"; }
  @Override public boolean isValid() { return true; }
  @Override public void wire(Phase p, IConsumer<Phase> consumer) { super.wire(p, consumer); phase = consumer; }
  IMixinTransformer createTransformer() { return getInternal(IMixinTransformerFactory.class).createTransformer(); }
  @Override public IClassProvider getClassProvider() { return this; }
  @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
  @Override public ITransformerProvider getTransformerProvider() { return null; }
  @Override public IClassTracker getClassTracker() { return null; }
  @Override public IMixinAuditTrail getAuditTrail() { return null; }
  @Override public Collection<String> getPlatformAgents() { return List.of(Side.class.getName()); }
  @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
  @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }
  @Override public URL[] getClassPath() { return new URL[0]; }
  @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
  @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader); }
  @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, HostService.class.getClassLoader()); }
  @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
  @Override public ClassNode getClassNode(String name, boolean transform) throws ClassNotFoundException, IOException { return getClassNode(name, transform, 0); }
  @Override public ClassNode getClassNode(String name, boolean transform, int flags) throws ClassNotFoundException, IOException {
    try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
      if (in == null) throw new ClassNotFoundException(name);
      ClassNode node = new ClassNode(); new ClassReader(in).accept(node, flags); return node;
    }
  }

  /** Names the side: the host runs the integrated client, so "client" mixins apply. */
  public static class Side extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override public void init() {}
    @Override public String getSideName() { return Constants.SIDE_CLIENT; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
  }

  public static class Properties implements IGlobalPropertyService {
    record Key(String name) implements IPropertyKey {}
    private static final Map<IPropertyKey, Object> MAP = new ConcurrentHashMap<>();
    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) MAP.get(key); }
    @Override public void setProperty(IPropertyKey key, Object value) { MAP.put(key, value); }
    @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T def) { return (T) MAP.getOrDefault(key, def); }
    @Override public String getPropertyString(IPropertyKey key, String def) { Object v = MAP.get(key); return v != null ? v.toString() : def; }
  }
}
