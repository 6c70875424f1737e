// Stand-in for the three mod loaders' start-up: constructs the mod and fires registration, config and client events.
package host;
import java.nio.file.Path;
public final class Loaders { public static void start(String loader, Path gameDir) { throw null; } }
