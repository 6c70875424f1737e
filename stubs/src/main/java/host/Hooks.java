// Stand-in for the loaders' internal event wiring: the host fires these, each loader stand-in registers into them.
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class Hooks {
  private Hooks() {}

  /** Answers false to cancel the player's break. */
  public interface BreakHandler { boolean allow(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state); }

  public static final List<Consumer<MinecraftServer>> TICK_START = new ArrayList<>();
  public static final List<Consumer<MinecraftServer>> TICK_END = new ArrayList<>();
  public static final List<Consumer<CommandDispatcher<CommandSourceStack>>> COMMANDS = new ArrayList<>();
  public static final List<BreakHandler> BREAK = new ArrayList<>();
  public static final List<Consumer<ServerLevel>> LEVEL_UNLOAD = new ArrayList<>();
  public static final List<Consumer<ServerPlayer>> PLAYER_JOIN = new ArrayList<>();
  public static final List<Runnable> CLIENT_LOGOUT = new ArrayList<>();
  /** Re-reads the loader's config files (the console line reload-config). */
  public static final List<Runnable> CONFIG_RELOAD = new ArrayList<>();
}
