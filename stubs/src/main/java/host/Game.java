// Stand-in for the game's dedicated console and integrated server: runs one world, one player and the console lines.
package host;
import java.nio.file.Path; import java.util.List;
public final class Game {
  public static Game start(String loader, Path gameDir) { throw null; }
  public List<String> run(String line) { throw null; }
  public void stop() { throw null; }
}
