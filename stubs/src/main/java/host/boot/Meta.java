// Stand-in for the loaders' metadata readers: fabric.mod.json, mods.toml files and the @Mod class scan.
package host.boot;

import java.io.IOException; import java.io.InputStream; import java.io.UncheckedIOException; import java.net.URL; import java.nio.charset.StandardCharsets;
import java.nio.file.Files; import java.nio.file.Path; import java.util.*; import java.util.stream.Stream;
import org.objectweb.asm.AnnotationVisitor; import org.objectweb.asm.ClassReader; import org.objectweb.asm.ClassVisitor; import org.objectweb.asm.Opcodes;

public final class Meta {
  private final String s; private int at;
  private Meta(String s) { this.s = s; }

  public static String file(String loader) {
    return switch (loader) {
      case "fabric" -> "fabric.mod.json"; case "forge" -> "META-INF/mods.toml"; case "neoforge" -> "META-INF/neoforge.mods.toml";
      default -> throw new IllegalArgumentException("unknown loader: " + loader + " (fabric, forge or neoforge)");
    };
  }

  public static String read(String resource) {
    try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) throw new IllegalStateException("missing " + resource + " on the class path");
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  @SuppressWarnings("unchecked")
  public static List<String> mixinConfigs(String loader) {
    String f = file(loader);
    if (!loader.equals("fabric")) return toml(read(f), "mixins", "config");
    return (List<String>) ((Map<String, Object>) json(read(f))).getOrDefault("mixins", List.of());
  }

  /** Values of {@code key} in every table (or array-of-tables entry) named {@code table}. */
  public static List<String> toml(String text, String table, String key) {
    List<String> out = new ArrayList<>(); String current = "";
    for (String line : text.split("\n")) {
      line = line.strip();
      if (line.startsWith("[")) current = line.replaceAll("[\\[\\]]", "").strip();
      else if (current.equals(table) && line.contains("=") && line.substring(0, line.indexOf('=')).strip().equals(key))
        out.add(line.substring(line.indexOf('=') + 1).strip().replaceAll("^\"|\"$", ""));
    }
    return out;
  }

  /** The class annotated {@code @Mod(modId)} (annotation given by descriptor) in the class directories. */
  public static String modClass(String metadata, String annotation, String modId) {
    Set<Path> roots = new LinkedHashSet<>();
    try {
      URL meta = Meta.class.getClassLoader().getResource(metadata);
      if (meta != null && meta.getProtocol().equals("file")) roots.add(Path.of(meta.toURI()).getParent().getParent());
      for (URL u : Collections.list(Meta.class.getClassLoader().getResources(""))) if (u.getProtocol().equals("file")) roots.add(Path.of(u.toURI()));
      for (Path root : roots) try (Stream<Path> files = Files.walk(root)) {
        for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
          String[] found = {null};
          new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
            String name;
            @Override public void visit(int v, int a, String n, String sig, String sup, String[] itf) { name = n; }
            @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
              return !desc.equals(annotation) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                @Override public void visit(String k, Object v) { if (k.equals("value") && modId.equals(v)) found[0] = name.replace('/', '.'); }
              };
            }
          }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
          if (found[0] != null) return found[0];
        }
      }
    } catch (IOException e) { throw new UncheckedIOException(e); } catch (java.net.URISyntaxException e) { throw new IllegalStateException(e); }
    throw new IllegalStateException("no class annotated @Mod(\"" + modId + "\") found");
  }

  /** Plain JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
  public static Object json(String text) {
    Meta p = new Meta(text); Object v = p.value(); p.ws();
    if (p.at < text.length()) throw p.error();
    return v;
  }

  private void ws() { while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++; }
  private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + at); }
  private char next() { ws(); if (at >= s.length()) throw error(); return s.charAt(at++); }

  private Object value() {
    char c = next();
    if (c == '{') {
      Map<String, Object> m = new LinkedHashMap<>(); ws();
      if (at < s.length() && s.charAt(at) == '}') { at++; return m; }
      do { if (next() != '"') throw error(); String k = string(); if (next() != ':') throw error(); m.put(k, value()); c = next(); } while (c == ',');
      if (c != '}') throw error();
      return m;
    }
    if (c == '[') {
      List<Object> l = new ArrayList<>(); ws();
      if (at < s.length() && s.charAt(at) == ']') { at++; return l; }
      do { l.add(value()); c = next(); } while (c == ',');
      if (c != ']') throw error();
      return l;
    }
    if (c == '"') return string();
    int start = --at;
    while (at < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at)) < 0) at++;
    String w = s.substring(start, at);
    switch (w) { case "true": return true; case "false": return false; case "null": return null; }
    try { return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w); } catch (NumberFormatException e) { throw error(); }
  }

  private String string() {
    StringBuilder b = new StringBuilder();
    for (char c; (c = s.charAt(at++)) != '"'; ) {
      if (c != '\\') { b.append(c); continue; }
      c = s.charAt(at++);
      switch (c) {
        case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r'); case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
        case 'u' -> { b.append((char) Integer.parseInt(s.substring(at, at + 4), 16)); at += 4; }
        default -> b.append(c);
      }
    }
    return b.toString();
  }
}
