/*
 * Registers the /felled command tree for sources with gamemaster permission, and drops a level's
 * registry entry when the level unloads. Every subcommand works in the source's level and reads
 * trees from TreeRegistry. Several of them pick the nearest tree by squared distance with the same
 * linear scan. clear and fell change the world, fell only after checking that the block is a log.
 * standon and nudge move entities or trees, and ignite sets a tree alight. The remaining
 * subcommands report diagnostics to the log and chat.
 */
package com.brarira.felled.event;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.brarira.felled.Felled;
import com.brarira.felled.entity.FallingTreeEntity;
import com.brarira.felled.entity.TreeRegistry;
import com.brarira.felled.tree.TreeScanner;
import com.brarira.zarith.core.jolt.ZarithJolt;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.physics.LevelPhysics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side events. */
public final class CommonEvents {
    private CommonEvents() {}

    /** Forget a level's trees when it unloads. */
    public static void onLevelUnload(Level level) {
        // Drops only the registry entry; the tree entities are not discarded here.
        TreeRegistry.forget(level);
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("felled")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear").executes(ctx -> {
                    ServerLevel level = ctx.getSource().getLevel();
                    // Snapshots the set so the discard loop and the reported count work on a fixed
                    // list while entities are removed.
                    List<FallingTreeEntity> trees = new ArrayList<>(TreeRegistry.in(level));
                    trees.forEach(Entity::discard);
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Removed " + trees.size() + " fallen tree(s)."), true);
                    // The command result is the number of trees discarded; 0 when there are none.
                    return trees.size();
                }))
                .then(Commands.literal("fell")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(ctx -> {
                            ServerLevel level = ctx.getSource().getLevel();
                            // getLoadedBlockPos makes the command fail when the position's chunk
                            // is not loaded.
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                            if (!TreeScanner.isLog(level.getBlockState(pos))) {
                                ctx.getSource().sendFailure(Component.literal("That block is not a log."));
                                return 0;
                            }
                            // Felling runs while the targeted log still stands. The block is
                            // destroyed afterwards, with drops.
                            int felled = FellingHandler.fellFrom(level, pos, null, ctx.getSource().getPosition());
                            Felled.LOGGER.info("[felled fell] {} -> {} tree(s)", pos, felled);
                            level.destroyBlock(pos, true);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Felled " + felled + " tree(s)."), true);
                            return felled;
                        })))
                .then(Commands.literal("standon").executes(ctx -> {
                    Entity entity = ctx.getSource().getEntityOrException();
                    ServerLevel level = ctx.getSource().getLevel();
                    FallingTreeEntity nearest = null;
                    double best = Double.MAX_VALUE;
                    // Only trees whose trunkTop is non-null qualify. Squared distance ranks trees
                    // the same as true distance without a square root.
                    for (FallingTreeEntity tree : TreeRegistry.in(level)) {
                        double d = tree.distanceToSqr(entity);
                        if (tree.trunkTop() != null && d < best) {
                            best = d;
                            nearest = tree;
                        }
                    }
                    if (nearest == null) {
                        Felled.LOGGER.info("[felled standon] no resting tree near {}", entity.position());
                        ctx.getSource().sendFailure(Component.literal("No resting fallen tree nearby."));
                        return 0;
                    }
                    Vec3 top = nearest.trunkTop();
                    // Clearing the velocity after the teleport makes the entity start from rest on
                    // the trunk top.
                    entity.teleportTo(top.x, top.y, top.z);
                    entity.setDeltaMovement(Vec3.ZERO);
                    Felled.LOGGER.info("[felled standon] {} -> {}", entity.getName().getString(), top);
                    return 1;
                }))
                .then(Commands.literal("nudge")
                        .then(Commands.argument("vy", FloatArgumentType.floatArg(-50, 50)).executes(ctx -> {
                            Vec3 at = ctx.getSource().getPosition();
                            FallingTreeEntity nearest = null;
                            double best = Double.MAX_VALUE;
                            // Unlike standon, any tree qualifies here, measured from the source's
                            // position rather than from an entity.
                            for (FallingTreeEntity tree : TreeRegistry.in(ctx.getSource().getLevel())) {
                                double d = tree.distanceToSqr(at);
                                if (d < best) {
                                    best = d;
                                    nearest = tree;
                                }
                            }
                            if (nearest == null) {
                                // Returns 0 with no chat message when the level has no trees.
                                return 0;
                            }
                            // Only a vertical push is applied to the chosen tree.
                            nearest.nudge(0, FloatArgumentType.getFloat(ctx, "vy"), 0);
                            Felled.LOGGER.info("[felled nudge] {}", nearest.describe());
                            return 1;
                        })))
                .then(Commands.literal("where").executes(ctx -> {
                    Entity entity = ctx.getSource().getEntityOrException();
                    Felled.LOGGER.info("[felled where] {} at {} onGround={} rain={}",
                            entity.getName().getString(), entity.position(), entity.onGround(),
                            entity.level().isRainingAt(entity.blockPosition()));
                    return 1;
                }))
                .then(WalkTest.walk())
                .then(WalkTest.walkAlong())
                .then(Commands.literal("gap").executes(ctx -> {
                    Entity entity = ctx.getSource().getEntityOrException();
                    AABB box = entity.getBoundingBox();
                    // NaN marks "no tree found", and the report checks it with Double.isNaN.
                    double gap = Double.NaN;
                    boolean touching = false;
                    // Takes the first tree in set order that reports a gap, not the nearest one.
                    for (FallingTreeEntity tree : TreeRegistry.in(ctx.getSource().getLevel())) {
                        double g = tree.surfaceGap(box);
                        if (!Double.isNaN(g)) {
                            gap = g;
                            // The box is shrunk by 0.001 on each side, so a box resting exactly on
                            // the surface does not count as touching.
                            touching = tree.touches(box.deflate(0.001));
                            break;
                        }
                    }
                    String report = Double.isNaN(gap) ? "no tree under it"
                            : String.format("gap %.5f inside=%s", gap, touching);
                    Felled.LOGGER.info("[felled gap] {} at {} onGround={} {}",
                            entity.getName().getString(), entity.position(), entity.onGround(), report);
                    return 1;
                }))
                .then(Commands.literal("ignite").executes(ctx -> {
                    ServerLevel level = ctx.getSource().getLevel();
                    Vec3 at = ctx.getSource().getPosition();
                    FallingTreeEntity nearest = null;
                    double best = Double.MAX_VALUE;
                    for (FallingTreeEntity tree : TreeRegistry.in(level)) {
                        double d = tree.distanceToSqr(at);
                        if (d < best) {
                            best = d;
                            nearest = tree;
                        }
                    }
                    if (nearest == null) {
                        ctx.getSource().sendFailure(Component.literal("No fallen tree nearby."));
                        return 0;
                    }
                    // Uses a radius of 3.0 around the chosen tree's own position.
                    nearest.igniteNear(nearest.position(), 3.0);
                    Felled.LOGGER.info("[felled ignite] {}", nearest.describe());
                    ctx.getSource().sendSuccess(() -> Component.literal("Set a fallen tree alight."), true);
                    return 1;
                }))
                .then(Commands.literal("list").executes(ctx -> {
                    ServerLevel level = ctx.getSource().getLevel();
                    List<FallingTreeEntity> trees = new ArrayList<>(TreeRegistry.in(level));
                    for (FallingTreeEntity tree : trees) {
                        // Each line is held in its own local so the success-message lambda can
                        // capture it.
                        String line = tree.describe();
                        Felled.LOGGER.info("[felled list] {}", line);
                        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    if (trees.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component.literal("No fallen trees."), false);
                    }
                    return trees.size();
                }))
                .then(Commands.literal("info").executes(ctx -> {
                    ServerLevel level = ctx.getSource().getLevel();
                    // The physics space is looked up only when the physics library has loaded.
                    // Otherwise the status carries the failure reason and the counts are 0.
                    boolean ready = ZarithJolt.load();
                    // getIfPresent can return null when the level has no physics space, which also
                    // gives zero body and terrain counts.
                    PhysicsSpace world = ready ? LevelPhysics.getIfPresent(level) : null;
                    String status = ready ? "Jolt ready" : "Jolt unavailable: " + ZarithJolt.failureReason();
                    int trees = TreeRegistry.in(level).size();
                    int bodies = world == null ? 0 : world.bodyCount();
                    int terrain = world == null ? 0 : world.terrainCellCount();
                    Felled.LOGGER.info("[felled info] {} | trees {} | bodies {} | terrain {}",
                            status, trees, bodies, terrain);
                    ctx.getSource().sendSuccess(() -> Component.literal("Felled: " + status
                            + " | trees " + trees + " | bodies " + bodies + " | cached terrain blocks " + terrain),
                            false);
                    // The command result is the level's tree count.
                    return trees;
                })));
    }
}
