// Stand-in for the game's dedicated console and integrated server: runs one world, one player and the console lines.
package host;
import com.mojang.brigadier.*; import com.mojang.brigadier.StringReader; import com.mojang.brigadier.arguments.*; import com.mojang.brigadier.context.CommandContext; import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft; import net.minecraft.commands.CommandSourceStack; import net.minecraft.commands.arguments.coordinates.BlockPosArgument; import net.minecraft.core.*; import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component; import net.minecraft.resources.Identifier; import net.minecraft.server.MinecraftServer; import net.minecraft.server.level.*; import net.minecraft.world.entity.*; import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.*; import net.minecraft.world.level.GameType; import net.minecraft.world.level.block.Block; import net.minecraft.world.level.block.state.BlockState; import net.minecraft.world.phys.Vec3;
import java.io.*; import java.nio.charset.StandardCharsets; import java.nio.file.Path; import java.util.*; import java.util.function.Consumer; import java.util.stream.Collectors;
import static net.minecraft.commands.Commands.*;
public final class Game {
  private final MinecraftServer server; private final ServerLevel level; private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>(); private ServerPlayer player;
  private Game(MinecraftServer server) { this.server = server; level = server.overworld(); }
  public static Game start(String loader, Path gameDir) {
    MinecraftServer server = new MinecraftServer(gameDir);
    Minecraft.start(server.overworld());
    Loaders.start(loader, gameDir);
    Game game = new Game(server);
    game.registerVanilla();
    for (Consumer<CommandDispatcher<CommandSourceStack>> c : Hooks.COMMANDS) c.accept(game.dispatcher);
    game.level.loadPendingEntities();
    ServerPlayer p = game.player = new ServerPlayer(game.level, "Player", 4);
    p.setPos(ServerLevel.SPAWN.x, ServerLevel.SPAWN.y, ServerLevel.SPAWN.z); p.setGameMode(GameType.SURVIVAL);
    p.setOnGround(!game.level.getBlockCollisions(p, p.getBoundingBox().move(0, -1e-3, 0)).isEmpty());
    game.level.addFreshEntity(p); server.getPlayerList().add(p);
    for (Consumer<ServerPlayer> c : Hooks.PLAYER_JOIN) c.accept(p);
    server.runPendingTasks();
    return game;
  }
  public List<String> run(String line) {
    line = line.trim(); if (line.startsWith("/")) line = line.substring(1);
    if (line.isEmpty()) return List.of();
    PrintStream out = System.out; ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) { out.write(b); buf.write(b); }
      @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); buf.write(b, off, len); }
      @Override public void flush() { out.flush(); }
    }, true, StandardCharsets.UTF_8));
    try {
      int result = execute(line);
      server.runPendingTasks();
      summary("sounds", level.soundLog().stream().collect(Collectors.groupingBy(s -> s, LinkedHashMap::new, Collectors.summingInt(s -> 1))));
      summary("particles", level.particleLog());
      level.soundLog().clear(); level.particleLog().clear();
      if (buf.size() == 0) System.out.println("(no feedback, result " + result + ")");
    } finally { System.out.flush(); System.setOut(out); }
    return buf.toString(StandardCharsets.UTF_8).lines().toList();
  }
  private static String hurtBy(LivingEntity l) {
    var source = l.getLastDamageSource();
    return source == null ? "" : " hurt by " + source.typeId() + (source.getEntity() == null ? "" : " from " + source.getEntity().getName().getString());
  }
  private static void summary(String what, Map<String, Integer> counts) {
    StringJoiner j = new StringJoiner(", ", what + ": ", ""); counts.forEach((k, n) -> j.add(k + " x" + n));
    if (!counts.isEmpty()) System.out.println(j);
  }
  private int execute(String line) {
    String[] w = line.split("\\s+");
    try {
      switch (w[0]) {
        case "break": return breakBlock(line.substring(5).trim());
        case "sneak":
          if (w.length != 2 || !w[1].matches("on|off")) { System.out.println("FAILED: Usage: sneak on|off"); return 0; }
          player.setShiftKeyDown(w[1].equals("on")); System.out.println("Sneaking " + w[1]); return 1;
        case "entities":
          List<Entity> all = level.getAllEntities();
          for (Entity e : all) System.out.println(String.format("%d %s %.2f %.2f %.2f", e.getId(), e.typeId(), e.getX(), e.getY(), e.getZ())
            + (e instanceof LivingEntity l ? String.format(" health %.1f", l.getHealth()) + hurtBy(l) : "") + (e instanceof ItemEntity i ? " item " + i.getItem() : ""));
          if (all.isEmpty()) System.out.println("No entities"); return all.size();
        case "client":
          List<String> report = Minecraft.getInstance().report(); report.forEach(System.out::println);
          if (report.isEmpty()) System.out.println("client: nothing to report"); return report.size();
        case "reload-config":
          for (Runnable r : Hooks.CONFIG_RELOAD) r.run(); System.out.println("Reloaded the config"); return 1;
        default: return dispatcher.execute(line, player.createCommandSourceStack());
      }
    } catch (CommandSyntaxException e) { System.out.println("FAILED: " + e.getMessage()); return 0; }
    catch (RuntimeException e) { System.out.println("FAILED: An unexpected error occurred trying to execute that command: " + e); e.printStackTrace(); return 0; }
  }
  private int breakBlock(String coords) throws CommandSyntaxException {
    BlockPos pos = BlockPosArgument.blockPos().parse(new StringReader(coords)).getBlockPos(player.createCommandSourceStack());
    BlockState state = level.getBlockState(pos);
    String at = pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    if (!level.isLoaded(pos)) throw new CommandSyntaxException("That position is not loaded");
    if (state.isAir() || player.isSpectator()) { System.out.println("FAILED: Nothing to break at " + at); return 0; }
    for (Hooks.BreakHandler h : List.copyOf(Hooks.BREAK)) if (!h.allow(level, player, pos, state)) { System.out.println("Breaking " + state + " at " + at + " was cancelled"); return 0; }
    level.destroyBlock(pos, !player.isCreative(), player);
    System.out.println("Broke " + state + " at " + at); return 1;
  }
  public void stop() {
    server.saveAll();
    for (Consumer<ServerLevel> c : Hooks.LEVEL_UNLOAD) c.accept(level);
    for (Runnable r : Hooks.CLIENT_LOGOUT) r.run();
    server.stop();
  }
  private static <T> ArgumentType<T> id(Registry<T> registry, String what) {
    return r -> { String s = r.readUnquotedString(); T v = registry.get(Identifier.parse(s)); if (v == null) throw new CommandSyntaxException("Unknown " + what + " '" + s + "'"); return v; };
  }
  private static void say(CommandContext<CommandSourceStack> c, String text) { c.getSource().sendSuccess(() -> Component.literal(text), true); }
  private void registerVanilla() {
    ArgumentType<BlockState> state = r -> { String s = r.readUnquotedString(); try { return BlockState.parse(s); } catch (IllegalArgumentException e) { throw new CommandSyntaxException(e.getMessage()); } };
    ArgumentType<Item> item = id(BuiltInRegistries.ITEM, "item"); ArgumentType<EntityType<?>> entity = id(BuiltInRegistries.ENTITY_TYPE, "entity");
    // Takes no destroy, keep or replace mode, unlike vanilla /setblock.
    dispatcher.register(literal("setblock").requires(hasPermission(2)).then(argument("pos", BlockPosArgument.blockPos()).then(argument("block", state).executes(c -> {
      BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
      if (!level.setBlock(pos, c.getArgument("block", BlockState.class), Block.UPDATE_ALL)) throw new CommandSyntaxException("Could not set the block");
      say(c, "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()); return 1;
    }))));
    // Takes no destroy, hollow, keep, outline or replace mode, unlike vanilla /fill.
    dispatcher.register(literal("fill").requires(hasPermission(2)).then(argument("from", BlockPosArgument.blockPos()).then(argument("to", BlockPosArgument.blockPos()).then(argument("block", state).executes(c -> {
      BlockPos a = BlockPosArgument.getLoadedBlockPos(c, "from"), b = BlockPosArgument.getLoadedBlockPos(c, "to"); BlockState s = c.getArgument("block", BlockState.class);
      int n = 0;
      // No volume limit is checked here; vanilla /fill rejects a region holding more blocks than
      // its limit, 32768 by default.
      for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
        for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) if (level.setBlock(new BlockPos(x, y, z), s, Block.UPDATE_ALL)) n++;
      if (n == 0) throw new CommandSyntaxException("No blocks were filled");
      say(c, "Successfully filled " + n + " block(s)"); return n;
    })))));
    // Only the single location form exists; vanilla /tp also takes targets, an entity destination
    // and a rotation.
    dispatcher.register(literal("tp").requires(hasPermission(2)).then(argument("location", BlockPosArgument.vec3()).executes(c -> {
      Vec3 to = BlockPosArgument.getVec3(c, "location"); Entity e = c.getSource().getEntityOrException();
      e.teleportTo(to.x, to.y, to.z); e.setDeltaMovement(Vec3.ZERO);
      say(c, String.format("Teleported %s to %f, %f, %f", e.getName().getString(), to.x, to.y, to.z)); return 1;
    })));
    var gamemode = literal("gamemode").requires(hasPermission(2));
    // Registers only the self form; vanilla /gamemode also takes optional target players.
    for (GameType mode : GameType.values()) gamemode.then(literal(mode.getName()).executes(c -> {
      if (!(c.getSource().getEntityOrException() instanceof ServerPlayer p)) throw new CommandSyntaxException("A player is required to run this command here");
      p.setGameMode(mode); say(c, "Set own game mode to " + mode.displayName()); return 1;
    }));
    dispatcher.register(gamemode);
    // Syntax is give <item> [count], aimed at the one player, where vanilla is give <targets>
    // <item> [count].
    dispatcher.register(literal("give").requires(hasPermission(2)).then(argument("item", item).executes(c -> give(c, 1))
      .then(argument("count", IntegerArgumentType.integer(1, 6400)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
    dispatcher.register(literal("summon").requires(hasPermission(2)).then(argument("entity", entity).executes(c -> summon(c, c.getSource().getPosition()))
      .then(argument("pos", BlockPosArgument.vec3()).executes(c -> summon(c, BlockPosArgument.getVec3(c, "pos"))))));
    // The time is a plain integer here, while vanilla takes a time value with units such as 1s.
    dispatcher.register(literal("tick").requires(hasPermission(3)).then(literal("step").executes(c -> step(c, 1))
      .then(argument("time", IntegerArgumentType.integer(1, 1000000)).executes(c -> step(c, IntegerArgumentType.getInteger(c, "time"))))));
    dispatcher.register(literal("save-all").requires(hasPermission(4)).executes(c -> { say(c, "Saving the game (this may take a moment!)"); server.saveAll(); say(c, "Saved the game"); return 1; }));
  }
  private int give(CommandContext<CommandSourceStack> c, int count) {
    Item it = c.getArgument("item", Item.class); ItemStack held = player.getMainHandItem();
    // Grows the held stack with no stack size cap, or replaces the main-hand item outright;
    // vanilla /give adds to the inventory and drops what does not fit.
    if (held.is(it)) held.setCount(held.getCount() + count); else player.setMainHandItem(new ItemStack(it, count));
    say(c, "Gave " + count + " [" + it + "] to " + player.getName().getString()); return count;
  }
  private int summon(CommandContext<CommandSourceStack> c, Vec3 at) throws CommandSyntaxException {
    EntityType<?> type = c.getArgument("entity", EntityType.class); Entity e = type.create(level);
    if (e == null) throw new CommandSyntaxException("Unable to summon entity");
    e.setPos(at.x, at.y, at.z);
    if (!level.addFreshEntity(e)) throw new CommandSyntaxException("Unable to summon entity");
    say(c, "Summoned new " + e.getName().getString()); return 1;
  }
  private int step(CommandContext<CommandSourceStack> c, int n) {
    say(c, "Stepping " + n + " tick(s)");
    // Runs all n server and client ticks at once inside the command, frozen or not; vanilla /tick
    // step only works while frozen and spreads the steps over later ticks.
    for (int i = 0; i < n; i++) { server.tickServer(); Minecraft.getInstance().tick(); }
    return n;
  }
}
