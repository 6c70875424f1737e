/*
 * Spawns armour stands that walk in a fixed horizontal direction under their own gravity and
 * records how each moves against falling tree entities and blocks. The two command builders feed
 * spawn, which adds a Walker to a static list shared with onServerTick; that tick hook must be
 * called once per server tick to advance every walker. Each tick a walker moves, counts overlaps,
 * stalls and ground contact, and stores detail notes on its first six notable ticks. When its tick
 * budget runs out or its stand is removed, report logs the totals and notes, and the stand is
 * discarded.
 */
package com.brarira.felled.event;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.brarira.felled.Felled;
import com.brarira.felled.entity.FallingTreeEntity;
import com.brarira.felled.entity.TreeRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sends an armour stand walking across falling trees and logs what stops it.
 *
 * <p>{@code walk <ticks> <speed>} walks along the source's facing; {@code walkalong <ticks>
 * <bob> <log> <way>} starts at the top of a log of the nearest tree (or at the trunk start for
 * {@code -1}) and walks along the trunk in direction {@code way}, optionally landing on the
 * trees every ten ticks while on the ground.
 */
public final class WalkTest {
    private WalkTest() {}

    /**
     * State shared by spawn and onServerTick; nextId only grows, so names run walker0, walker1 and
     * so on within a run.
     */
    private static final List<Walker> WALKERS = new ArrayList<>();
    private static int nextId = 0;

    /**
     * Per-walker state: ticks is the remaining budget, the int counters are per-tick tallies for
     * the report, vy is the walker's own vertical speed, maxRise is the largest single-tick rise
     * (never below 0), and startY lets the report give the net climb.
     */
    private static final class Walker {
        final ArmorStand stand;
        final String name;
        final double dx;
        final double dz;
        final double speed;
        final boolean bob;
        int ticks;
        int stalls;
        int insideTree;
        int insideBlock;
        int onGround;
        boolean first = true;
        boolean spawnedInside;
        double vy;
        double maxRise;
        double startY;
        final List<String> notes = new ArrayList<>();

        Walker(ArmorStand stand, String name, double dx, double dz, double speed, int ticks, boolean bob) {
            this.stand = stand;
            this.name = name;
            this.dx = dx;
            this.dz = dz;
            this.speed = speed;
            this.ticks = ticks;
            this.bob = bob;
            this.startY = stand.getY();
        }
    }

    /**
     * Builds walk with ticks 1 to 2000 and speed 0 to 1 blocks per tick; the stand starts at the
     * source's position with bobbing off.
     */
    static LiteralArgumentBuilder<CommandSourceStack> walk() {
        return Commands.literal("walk")
            .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 2000))
                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0, 1))
                    .executes(ctx -> {
                        var source = ctx.getSource();
                        // Degrees to radians; the direction (-sin, cos) follows Minecraft's yaw,
                        // so yaw 0 heads +Z and yaw 90 heads -X.
                        float yaw = source.getRotation().y * 0.017453292F;
                        spawn(source.getLevel(), source.getPosition(),
                            -Mth.sin(yaw), Mth.cos(yaw),
                            DoubleArgumentType.getDouble(ctx, "speed"),
                            IntegerArgumentType.getInteger(ctx, "ticks"),
                            false);
                        return 1;
                    })));
    }

    /**
     * Builds walkalong with ticks 1 to 2000, log -1 to 1000 and way -1 to 1, at a fixed speed of
     * 0.2.
     */
    static LiteralArgumentBuilder<CommandSourceStack> walkAlong() {
        return Commands.literal("walkalong")
            .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 2000))
                .then(Commands.argument("bob", BoolArgumentType.bool())
                    .then(Commands.argument("log", IntegerArgumentType.integer(-1, 1000))
                        .then(Commands.argument("way", IntegerArgumentType.integer(-1, 1))
                            .executes(ctx -> {
                                var source = ctx.getSource();
                                FallingTreeEntity tree = nearest(source.getLevel(), source.getPosition());
                                // Returning 0 reports failure when the level has no tree or the
                                // chosen log has no top.
                                if (tree == null) return 0;
                                int log = IntegerArgumentType.getInteger(ctx, "log");
                                Vec3 top = log < 0
                                    ? tree.trunkStart()
                                    : tree.logTop(log);
                                if (top == null) return 0;
                                // Only the horizontal parts of the scaled direction are used, so
                                // the horizontal step is 0.2 times their length, and way 0 leaves
                                // the stand only falling.
                                Vec3 along = tree.trunkDirection().scale(IntegerArgumentType.getInteger(ctx, "way"));
                                spawn(source.getLevel(), top, along.x, along.z, 0.2,
                                    IntegerArgumentType.getInteger(ctx, "ticks"),
                                    BoolArgumentType.getBool(ctx, "bob"));
                                return 1;
                            })))));
    }

    /**
     * Linear scan by squared distance; on a tie the first tree found is kept, and an empty
     * registry gives null.
     */
    private static FallingTreeEntity nearest(ServerLevel level, Vec3 at) {
        FallingTreeEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (FallingTreeEntity tree : TreeRegistry.in(level)) {
            double d = tree.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = tree;
            }
        }
        return best;
    }

    private static void spawn(ServerLevel level, Vec3 at, double dx, double dz,
                              double speed, int ticks, boolean bob) {
        ArmorStand stand = new ArmorStand(level, at.x, at.y, at.z);
        // No vanilla gravity: the tick applies its own fall speed while moving the stand.
        stand.setNoGravity(true);
        // The step height of a player, so the stand climbs what a player would.
        stand.getAttribute(Attributes.STEP_HEIGHT)
            .setBaseValue(0.6);
        stand.addTag("walker");
        level.addFreshEntity(stand);
        // The counter is read and then bumped, so the first walker is walker0.
        String name = "walker" + nextId++;
        WALKERS.add(new Walker(stand, name, dx, dz, speed, ticks, bob));
        Felled.LOGGER.info("[walk] {} starts at {} heading {} {}", name, at,
            String.format("%.2f", dx), String.format("%.2f", dz));
    }

    public static void onServerTick() {
        if (WALKERS.isEmpty()) return;
        for (Iterator<Walker> it = WALKERS.iterator(); it.hasNext(); ) {
            Walker walker = it.next();
            ArmorStand stand = walker.stand;
            // Post-decrement: a walker started with n ticks moves n times, because the check on
            // the following tick sees 0 and ends it.
            if (stand.isRemoved() || walker.ticks-- <= 0) {
                report(walker);
                stand.discard();
                it.remove();
                continue;
            }
            ServerLevel level = (ServerLevel) stand.level();

            // Bobbing: every ten ticks on the ground the stand lands on each tree.
            if (walker.bob) {
                // The count is already decremented here, so landing happens whenever the remaining
                // count is a multiple of ten.
                if (walker.ticks % 10 == 0 && stand.onGround()) {
                    for (FallingTreeEntity tree : TreeRegistry.in(level)) {
                        tree.landed(stand, 5f);
                    }
                }
            }

            Vec3 before = stand.position();
            boolean inTreeBefore = false;
            // Shrinking the box by 1e-5 keeps faces that merely touch from counting; only real
            // overlap sets the flag.
            for (FallingTreeEntity tree : TreeRegistry.in(level)) inTreeBefore |= tree.touches(stand.getBoundingBox().deflate(1.0e-5));
            // True exactly when some block collides with the box.
            boolean inBlockBefore = level.getBlockCollisions(stand, stand.getBoundingBox().deflate(1.0e-5)).iterator().hasNext();

            // spawnedInside is taken from the state before the first move, so it reflects where
            // the stand was placed.
            if (walker.first) {
                walker.first = false;
                walker.spawnedInside = inTreeBefore || inBlockBefore;
            }

            // The vanilla move resolves collisions and applies the 0.6 step height set in spawn.
            stand.move(MoverType.SELF, new Vec3(walker.dx * walker.speed, walker.vy, walker.dz * walker.speed));
            // Own gravity, reset on landing or hitting a ceiling.
            if (stand.verticalCollision) walker.vy = 0;
            // Falling from rest gives vy -0.0784, then (-0.0784 - 0.08) * 0.98 = -0.155232; a
            // stand on the ground is zeroed each tick and so keeps pushing down by 0.0784, which
            // keeps it grounded.
            walker.vy = (walker.vy - 0.08) * 0.98;
            Vec3 after = stand.position();
            double moved = Math.sqrt((after.x - before.x) * (after.x - before.x)
                + (after.z - before.z) * (after.z - before.z));
            double rise = after.y - before.y;
            walker.maxRise = Math.max(walker.maxRise, rise);
            if (stand.onGround()) walker.onGround++;

            AABB inner = stand.getBoundingBox().deflate(1.0e-5);
            boolean inTree = false;
            for (FallingTreeEntity tree : TreeRegistry.in(level)) inTree |= tree.touches(inner);
            boolean inBlock = level.getBlockCollisions(stand, inner).iterator().hasNext();
            // A stall is covering less than half the intended distance, e.g. under 0.1 blocks at
            // speed 0.2.
            boolean stalled = moved < walker.speed * 0.5;

            if (inTree) walker.insideTree++;
            if (inBlock) walker.insideBlock++;
            if (stalled) walker.stalls++;

            // Only the first six notable ticks in detail: enough to see the pattern without
            // flooding the log.
            boolean notable = inTree || inBlock || stalled || rise > 0.61;
            // The counters above still update after six notes are stored; only the detail stops.
            if (!notable || walker.notes.size() >= 6) {
                continue;
            }
            // For each tree near the walker: how far it lets the box sweep along each axis,
            // and the normal of what it hit.
            StringBuilder why = new StringBuilder();
            AABB box = stand.getBoundingBox();
            for (FallingTreeEntity tree : TreeRegistry.in(level)) {
                // Only trees whose bounds come within one block of the stand are examined.
                if (!tree.getBoundingBox().intersects(box.inflate(1))) continue;
                // Each normal is read right after its own sweep, so the X and Z strings each pair
                // with their axis.
                double sx = tree.sweep(box, Direction.Axis.X, walker.dx * walker.speed);
                String nX = String.format("(%.3f %.3f %.3f)", tree.sweepNormalX(), tree.sweepNormalY(), tree.sweepNormalZ());
                double sz = tree.sweep(box, Direction.Axis.Z, walker.dz * walker.speed);
                String nZ = String.format("(%.3f %.3f %.3f)", tree.sweepNormalX(), tree.sweepNormalY(), tree.sweepNormalZ());
                why.append(String.format(" #%d x %.4f %s z %.4f %s", tree.getId(), sx, nX, sz, nZ));
            }
            // Re-run the vanilla collision and step-up passes by hand from where the stand
            // started this tick, to see which of them blocked it.
            if (stalled) {
                // A vertical -0.0784 matches the first tick of falling from rest computed above.
                Vec3 move = new Vec3(walker.dx * walker.speed, -0.0784, walker.dz * walker.speed);
                // Shifting back by the tick's displacement recovers the box as it stood before
                // this move.
                AABB from = box.move(before.subtract(after));
                float step = stand.maxUpStep();
                List<VoxelShape> shapes = level.getEntityCollisions(stand, from.expandTowards(move));
                // plain is the move with no stepping; together moves horizontally while rising the
                // step height at once.
                Vec3 plain = Entity.collideBoundingBox(stand, move, from, level, shapes);
                Vec3 together = Entity.collideBoundingBox(stand, new Vec3(move.x, step, move.z), from, level, shapes);
                // lift is the upward step alone, checked in a box widened along the move, and
                // stepped is the horizontal move from the lifted box plus that lift; the labels
                // v31 to v33 name these in the note.
                Vec3 lift = Entity.collideBoundingBox(stand, new Vec3(0, step, 0),
                    from.expandTowards(move.x, 0, move.z), level, shapes);
                Vec3 stepped = Entity.collideBoundingBox(stand, new Vec3(move.x, 0, move.z), from.move(lift), level, shapes)
                    .add(lift);
                why.append(String.format(" step=%.2f plain=%s v31=%s v32=%s v33=%s", step, plain, together, lift, stepped));
            }
            // The tick count shown is the remaining budget after decrementing, so notes count
            // down.
            walker.notes.add(String.format("t%d at %.4f %.4f %.4f moved %.3f rise %.3f ground=%s hcol=%s%s%s%s |%s",
                    walker.ticks, after.x, after.y, after.z, moved, rise,
                    stand.onGround(), stand.horizontalCollision,
                    inTreeBefore ? " IN-TREE-BEFORE-MOVE" : "",
                    inTree ? " IN-TREE" : "",
                    inBlock ? " IN-BLOCK" : "",
                    why));
        }
    }

    /**
     * climbed is final Y minus start Y, so a negative value means the stand ended lower; notes
     * follow in the order they were taken.
     */
    private static void report(Walker walker) {
        Felled.LOGGER.info("[walk] {} done{}: stalls {} insideTree {} insideBlock {} onGround {} maxRise {} climbed {} end {}",
            walker.name,
            walker.spawnedInside ? " (spawned inside)" : "",
            walker.stalls, walker.insideTree, walker.insideBlock, walker.onGround,
            String.format("%.3f", walker.maxRise),
            String.format("%.2f", walker.stand.getY() - walker.startY),
            walker.stand.position());
        for (String note : walker.notes) {
            Felled.LOGGER.info("[walk] {}   {}", walker.name, note);
        }
    }
}
