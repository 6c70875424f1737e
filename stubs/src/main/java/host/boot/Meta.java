// Stand-in for the loaders' metadata readers: fabric.mod.json, mods.toml files and the @Mod class scan.
package host.boot;

import java.io.*; import java.net.URL; import java.nio.charset.StandardCharsets; import java.nio.file.*; import java.util.*; import java.util.regex.Pattern; import java.util.stream.Stream;
import org.objectweb.asm.*;

public final class Meta {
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

  public static List<String> mixinConfigs(String loader) {
    String text = read(file(loader));
    return loader.equals("fabric") ? json(text, "mixins") : toml(text, "mixins", "config");
  }

  /** The strings of the JSON array named {@code key} (fabric.mod.json: "mixins", and "main"/"client" under "entrypoints"). */
  public static List<String> json(String text, String key) {
    // A regex, not a JSON parser: it takes the first array under this key anywhere in the text and
    // every quoted string in it, so an object entry in mixins yields its field names and values
    // alike.
    var array = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)]").matcher(text);
    return !array.find() ? List.of() : Pattern.compile("\"([^\"]*)\"").matcher(array.group(1)).results().map(m -> m.group(1)).toList();
  }

  /** Values of {@code key} in every table (or array-of-tables entry) named {@code table}. */
  public static List<String> toml(String text, String table, String key) {
    List<String> out = new ArrayList<>(); String current = "";
    for (String line : text.split("\n")) {
      String[] kv = line.strip().split("\\s*=\\s*", 2);
      // Stripping brackets makes [[mixins]] read as mixins; unlike a TOML parser, a trailing
      // comment after a value stays in the value.
      if (line.strip().startsWith("[")) current = line.replaceAll("[\\[\\]]", "").strip();
      else if (current.equals(table) && kv.length == 2 && kv[0].equals(key)) out.add(kv[1].replaceAll("^\"|\"$", ""));
    }
    return out;
  }

  /** Scans the class directories (and the metadata's own) for the class annotated {@code @Mod(modId)}. */
  public static String modClass(String metadata, String annotation, String modId) {
    try {
      Set<Path> roots = new LinkedHashSet<>(); ClassLoader cl = Meta.class.getClassLoader(); URL meta = cl.getResource(metadata);
      if (meta != null && meta.getProtocol().equals("file")) roots.add(Path.of(meta.toURI()).getParent().getParent());
      for (URL u : Collections.list(cl.getResources(""))) if (u.getProtocol().equals("file")) roots.add(Path.of(u.toURI()));
      for (Path root : roots) try (Stream<Path> files = Files.walk(root)) {
        for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
          String[] found = {null};
          new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
              return !desc.equals(annotation) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                @Override public void visit(String k, Object v) { if (k.equals("value") && modId.equals(v)) found[0] = root.relativize(p).toString(); }
              };
            }
          }, ClassReader.SKIP_CODE);
          if (found[0] != null) return found[0].replace(File.separatorChar, '.').replaceAll("\\.class$", "");
        }
      }
    } catch (IOException e) { throw new UncheckedIOException(e); } catch (java.net.URISyntaxException e) { throw new IllegalStateException(e); }
    throw new IllegalStateException("no class annotated @Mod(\"" + modId + "\") found");
  }
}
