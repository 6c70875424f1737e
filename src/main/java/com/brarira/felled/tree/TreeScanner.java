package com.brarira.felled.tree;

import com.brarira.felled.FelledConfig;
import com.brarira.felled.registry.ModTags;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.CellKind;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the trees that fall when a block is broken.
 *
 * <ol>
 *   <li>Logs touching the break are flooded into groups; a group resting on a solid non-log,
 *       non-leaf block is supported and stays.</li>
 *   <li>Each unsupported group gathers its natural leaves, then pulls in further unsupported log
 *       groups reachable through those leaves.</li>
 *   <li>If the groups hold fewer leaves than {@code MIN_LEAVES}, nothing falls.</li>
 *   <li>Each group is built into a {@link BlockGrid} of logs (SOLID), leaves (SOFT) and attached
 *       blocks (LOOSE); blocks tagged {@code drops_when_felled} are collected separately.</li>
 * </ol>
 */
public final class TreeScanner {

    private TreeScanner() {}

    /** How far attachments may chain away from the tree body. */
    private static final int MAX_ATTACHMENT_DEPTH = 12;

    /** How many leaf steps the loose-log search may take away from a group. */
    private static final int LOOSE_LOG_REACH = 6;

    /** Bound on the cells visited by the loose-log search. */
    private static final int MAX_CANOPY_WALK = 8192;

    /** One detached tree, with its blocks placed relative to {@code gridOrigin}. */
    public record FallingTree(BlockGrid blocks, BlockPos gridOrigin,
                              LongArrayList positions, LongArrayList dropPositions,
                              int logCount, boolean cut) {}

    public static boolean isLog(BlockState state) {
        // Unfellable logs are never treated as logs.
        return state.is(ModTags.LOGS) && !state.is(ModTags.UNFELLABLE);
    }

    /** Leaves from the mod tag or the vanilla leaves tag. */
    public static boolean isLeaves(BlockState state) {
        return state.is(ModTags.LEAVES) || state.is(BlockTags.LEAVES);
    }

    /** Leaves not marked persistent. */
    public static boolean isNaturalLeaves(BlockState state) {
        // Blocks without PERSISTENT always count as natural.
        return !state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT);
    }

    public static List<FallingTree> scan(ServerLevel level, BlockPos broken) {
        long brokenKey = broken.asLong();
        // The break is claimed first, so no flood or leaf walk ever enters it.
        LongSet claimed = new LongOpenHashSet(); // part of felling
        claimed.add(brokenKey); // the cut itself
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Remaining logs of a wide cut act as a hinge and are not crossed.
        LongSet hinge = wideCut(level, broken);

        // Flood each log touching the break; unsupported groups fall.
        List<Group> hanging = new ArrayList<>();
        // All 26 neighbours seed, diagonals included, so the seeds match the 26-way flood.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    long seed = BlockPos.offset(brokenKey, dx, dy, dz);
                    // A claimed seed was already flooded from an earlier neighbour. Skipping it
                    // avoids duplicate groups.
                    if (claimed.contains(seed) || hinge.contains(seed)) continue;
                    if (!isLog(level.getBlockState(cursor.set(seed)))) continue;
                    // An over-cap group comes back null and is dropped, but its logs stay claimed,
                    // so later seeds inside it are skipped.
                    Group group = floodLogs(level, seed, brokenKey, claimed, hinge);
                    if (group != null && !group.supported) {
                        group.cut = true; // detached directly by the cut
                        hanging.add(group);
                    }
                }
            }
        }
        if (hanging.isEmpty()) return List.of();

        // Gather each group's leaves, then add unsupported log groups reachable through them;
        // groups added here are processed by the same loop.
        LongSet rejected = new LongOpenHashSet();
        // This counts leaves of every hanging group, loose ones included. MIN_LEAVES applies to
        // the total, not per group.
        int natural = 0; // real foliage, for the minLeaves gate
        // An index loop is used because findLooseLogs appends to hanging during iteration, and
        // those groups must be processed too.
        for (int g = 0; g < hanging.size(); g++) {
            Group group = hanging.get(g);
            group.leaves = leavesOf(level, group, brokenKey, claimed);
            // Leaves are claimed right away, so foliage shared between groups goes to the first
            // group only.
            claimed.addAll(group.leaves);
            natural += group.leaves.size();
            Group loose;
            // Each loose group found is claimed, so the next search moves past it; the loop ends
            // when none remain. Groups found this way keep cut false.
            while ((loose = findLooseLogs(level, group, brokenKey, claimed, rejected)) != null) {
                hanging.add(loose);
            }
        }
        // Too few leaves overall: not a tree.
        if (natural < FelledConfig.MIN_LEAVES.get()) return List.of();

        List<FallingTree> out = new ArrayList<>();
        // There is one FallingTree per group, each built independently.
        for (Group group : hanging) out.add(build(level, group, brokenKey));
        return out;
    }

    /** A connected run of logs, with the leaves gathered for it. */
    private static final class Group {
        /**
         * Logs are held in flood order; logSet gives membership tests.
         */
        final LongArrayList logs = new LongArrayList();
        final LongSet logSet = new LongOpenHashSet();
        LongArrayList leaves = new LongArrayList();
        boolean supported;
        /** Detached directly by the cut. */
        boolean cut;
    }

    /** @return the group, or null if the flood exceeded the log cap. */
    private static Group floodLogs(ServerLevel level, long seed, long brokenKey,
                                   LongSet claimed, LongSet hinge) {
        int maxLogs = FelledConfig.MAX_LOGS.get();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Group group = new Group();

        // The break, remembered cuts and the hinge count as gaps when checking bonds.
        CutLogs cuts = CutLogs.get(level);
        // A bond may not run through the break, a remembered cut or the hinge.
        LongPredicate gap = pos -> pos == brokenKey || cuts.contains(pos) || hinge.contains(pos);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(seed);
        group.logSet.add(seed);
        // The seed is claimed before the loop, so other seeds inside this group are skipped by
        // scan.
        claimed.add(seed);
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            group.logs.add(key);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        long next = BlockPos.offset(key, dx, dy, dz);
                        // Unloaded neighbours are skipped, so the flood never loads chunks and
                        // never joins logs past them.
                        if (next == brokenKey || hinge.contains(next) || group.logSet.contains(next)
                                || !level.isLoaded(cursor.set(next))) continue;
                        // Only logs bonded to this one across the step join the group.
                        if (!isLog(level.getBlockState(cursor))
                                || !BlockGrid.bonded(key, dx, dy, dz, gap)) continue;
                        group.logSet.add(next);
                        claimed.add(next);
                        // This bails early on huge structures. With MAX_LOGS 200, the flood stops
                        // once 401 logs are queued.
                        if (group.logSet.size() > maxLogs * 2) return null; // far over the cap
                        queue.enqueue(next);
                    }
        }
        // A group between the cap and twice the cap is still rejected here.
        if (group.logs.size() > maxLogs) return null;

        // Support check: a solid block beneath that is not air, leaves, a log or our own cell holds it up.
        for (int i = 0; i < group.logs.size(); i++) {
            long below = BlockPos.offset(group.logs.getLong(i), Direction.DOWN);
            // The break and the group's own logs never count as support.
            if (below == brokenKey || group.logSet.contains(below)) continue;
            BlockState state = level.getBlockState(cursor.set(below));
            // A fellable log below never supports, but an unfellable one does, since isLog rejects
            // it. Blocks without collision, such as flowers, do not support.
            if (!state.isAir() && !isLeaves(state) && !isLog(state)
                    && !state.getCollisionShape(level, cursor).isEmpty()) {
                group.supported = true;
                break;
            }
        }
        return group;
    }

    /**
     * Walks horizontally from the break through remembered cuts and upright logs. If the area
     * spans 2 to 16 cells, still has logs, and at least half of it is already cut, those
     * remaining logs are returned as the hinge; otherwise the result is empty.
     */
    private static LongSet wideCut(ServerLevel level, BlockPos broken) {
        CutLogs cuts = CutLogs.get(level);
        long brokenKey = broken.asLong();
        LongSet seen = new LongOpenHashSet();
        LongSet logs = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        queue.enqueue(brokenKey);
        // The break itself counts as a cut cell.
        seen.add(brokenKey);
        int logCells = 0;
        int nearbyCut = 0;
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            // The break and remembered cuts count as cut; otherwise only upright logs extend the area.
            if (key != brokenKey && !cuts.contains(key)) {
                BlockState state = level.getBlockState(cursor.set(key));
                // Logs without AXIS count as upright.
                boolean upright = !state.hasProperty(RotatedPillarBlock.AXIS)
                        || state.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y;
                // Non-logs and sideways logs are neither counted nor expanded, so they bound the
                // area.
                if (!isLog(state) || !upright) continue;
                logCells++;
                logs.add(key);
            } else {
                nearbyCut++;
            }
            // More than 16 cells means this is not a wide cut. This also bounds the walk.
            if (logCells + nearbyCut > 16) return LongSet.of();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                long next = BlockPos.offset(key, direction);
                if (seen.add(next)) queue.enqueue(next);
            }
        }
        // Example: in a 2x2 trunk where one log is broken, there are 1 cut and 3 logs; 1*2 < 4, so
        // there is no hinge. With 2 cuts and 2 logs, 2*2 >= 4, so the 2 logs become the hinge.
        return logCells + nearbyCut >= 2 && !logs.isEmpty()
                && nearbyCut * 2 >= logCells + nearbyCut ? logs : LongSet.of();
    }

    /**
     * Walks natural leaves outward from the group's logs in six directions, bounded by each
     * leaf's distance and the configured leaf cap.
     */
    private static LongArrayList leavesOf(ServerLevel level, Group group, long brokenKey, LongSet claimed) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxLeaves = FelledConfig.MAX_LEAVES.get();
        int untaggedReach = FelledConfig.UNTAGGED_LEAF_REACH.get();
        Long2IntOpenHashMap leafDepth = new Long2IntOpenHashMap();
        LongArrayList leaves = new LongArrayList();
        LongArrayFIFOQueue leafQueue = new LongArrayFIFOQueue();
        for (int i = 0; i < group.logs.size(); i++) {
            // Logs start at depth 0, and depth counts 6-way leaf steps from this group's logs.
            leafDepth.put(group.logs.getLong(i), 0);
            leafQueue.enqueue(group.logs.getLong(i));
        }
        while (!leafQueue.isEmpty() && leaves.size() < maxLeaves) {
            long key = leafQueue.dequeueLong();
            int depth = leafDepth.get(key);
            for (Direction direction : Direction.values()) {
                long next = BlockPos.offset(key, direction);
                // Skip visited cells, the break and anything already claimed.
                if (leafDepth.containsKey(next) || next == brokenKey || claimed.contains(next)
                        || !level.isLoaded(cursor.set(next))) continue;
                BlockState state = level.getBlockState(cursor);
                if (!isLeaves(state) || !isNaturalLeaves(state)) continue;
                // A leaf's DISTANCE bounds how far from a log it may be reached; distance 7 is
                // detached. Leaves without DISTANCE use the configured reach.
                int reach;
                if (state.hasProperty(LeavesBlock.DISTANCE)) {
                    // A leaf with DISTANCE 2 is accepted only if reached within 2 steps.
                    reach = state.getValue(LeavesBlock.DISTANCE);
                    if (reach >= 7) continue;
                } else {
                    reach = untaggedReach;
                }
                if (depth + 1 > reach) continue;
                leafDepth.put(next, depth + 1);
                leaves.add(next);
                leafQueue.enqueue(next);
                // This stops mid-direction once the cap is hit. The outer loop checks the cap too.
                if (leaves.size() >= maxLeaves) break;
            }
        }
        return leaves;
    }

    /**
     * Another unsupported log group reachable from this group's logs and leaves through natural
     * leaves, or null. Supported groups found on the way are released and rejected.
     */
    private static Group findLooseLogs(ServerLevel level, Group group, long brokenKey,
                                       LongSet claimed, LongSet rejected) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Long2IntOpenHashMap steps = new Long2IntOpenHashMap();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        // The search starts from both logs and gathered leaves at step 0.
        for (int i = 0; i < group.logs.size(); i++) {
            steps.put(group.logs.getLong(i), 0);
            queue.enqueue(group.logs.getLong(i));
        }
        for (int i = 0; i < group.leaves.size(); i++) {
            steps.put(group.leaves.getLong(i), 0);
            queue.enqueue(group.leaves.getLong(i));
        }
        // The cap counts seeds too, so a group with 8192 logs and leaves does no search at all.
        while (!queue.isEmpty() && steps.size() < MAX_CANOPY_WALK) {
            long key = queue.dequeueLong();
            int step = steps.get(key);
            for (Direction direction : Direction.values()) {
                long next = BlockPos.offset(key, direction);
                if (next == brokenKey || steps.containsKey(next)
                        || !level.isLoaded(cursor.set(next))) continue;
                BlockState state = level.getBlockState(cursor);
                // Logs are examined at any step, so a log next to a step-6 leaf is still found.
                if (isLog(state)) {
                    if (claimed.contains(next) || rejected.contains(next)) continue;
                    // The hinge is not passed here, so loose groups may flood across it.
                    Group loose = floodLogs(level, next, brokenKey, claimed, LongSet.of());
                    if (loose == null) {
                        // Only the seed is rejected. The oversized group's logs stay claimed and
                        // are skipped anyway.
                        rejected.add(next);
                        continue;
                    }
                    if (!loose.supported) return loose;
                    // Supported: not part of this fall. Unclaim its logs and remember them as rejected.
                    claimed.removeAll(loose.logSet);
                    rejected.addAll(loose.logSet);
                    continue;
                }
                // Leaves at step 6 are reached but not expanded further.
                if (step >= LOOSE_LOG_REACH || !isLeaves(state) || !isNaturalLeaves(state)) continue;
                // Only natural leaves within reach carry the search further.
                steps.put(next, step + 1);
                queue.enqueue(next);
            }
        }
        return null;
    }

    private static FallingTree build(ServerLevel level, Group group, long brokenKey) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        LongArrayList logs = group.logs;
        LongArrayList leaves = group.leaves;
        LongSet body = new LongOpenHashSet(group.logSet);
        body.addAll(leaves);

        // Attachments reachable from the body, directly or through other attachments up to a
        // depth limit, fall with the tree; drop blocks touching it are collected separately.
        LongArrayList attachments = new LongArrayList();
        LongArrayList drops = new LongArrayList();
        // Seen starts with the body, so body cells are never rechecked. Every visited cell is
        // marked once, matching or not.
        LongSet seen = new LongOpenHashSet(body);
        LongArrayFIFOQueue attachQueue = new LongArrayFIFOQueue();
        Long2IntOpenHashMap attachDepth = new Long2IntOpenHashMap();
        for (long key : body) {
            attachQueue.enqueue(key);
            attachDepth.put(key, 0);
        }
        while (!attachQueue.isEmpty()) {
            long key = attachQueue.dequeueLong();
            int depth = attachDepth.get(key);
            // Attachments chain at most 12 steps from the body.
            if (depth >= MAX_ATTACHMENT_DEPTH) continue;
            for (Direction direction : Direction.values()) {
                long next = BlockPos.offset(key, direction);
                if (next == brokenKey || !seen.add(next)
                        || !level.isLoaded(cursor.set(next))) continue;
                BlockState state = level.getBlockState(cursor);
                // Drops are tested first, so a block in both tags becomes a drop. Drops do not
                // extend the walk.
                if (state.is(ModTags.DROPS_WHEN_FELLED)) {
                    drops.add(next);
                } else if (state.is(ModTags.ATTACHMENTS)) {
                    attachments.add(next);
                    attachDepth.put(next, depth + 1);
                    attachQueue.enqueue(next);
                }
            }
        }

        // The origin is the minimum corner of logs, leaves and attachments; drops are excluded.
        // Logs at x 10..12 with a leaf at x 8 give origin x 8, so x 10 maps to grid x 2.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        LongArrayList all = new LongArrayList(logs.size() + leaves.size() + attachments.size());
        all.addAll(logs);
        all.addAll(leaves);
        all.addAll(attachments);

        for (int i = 0; i < all.size(); i++) {
            long key = all.getLong(i);
            minX = Math.min(minX, BlockPos.getX(key));
            minY = Math.min(minY, BlockPos.getY(key));
            minZ = Math.min(minZ, BlockPos.getZ(key));
        }

        BlockGrid blocks = new BlockGrid();
        // Logs, leaves and attachments are inserted in the same order as in all, and block states
        // are read at scan time.
        addAll(level, blocks, logs, CellKind.SOLID, minX, minY, minZ, cursor);
        addAll(level, blocks, leaves, CellKind.SOFT, minX, minY, minZ, cursor);
        addAll(level, blocks, attachments, CellKind.LOOSE, minX, minY, minZ, cursor);

        // logCount counts logs only, while positions also hold leaves and attachments.
        return new FallingTree(blocks, new BlockPos(minX, minY, minZ),
                all, drops, logs.size(), group.cut);
    }

    private static void addAll(ServerLevel level, BlockGrid blocks, LongArrayList keys, CellKind kind,
                               int minX, int minY, int minZ, BlockPos.MutableBlockPos cursor) {
        for (int i = 0; i < keys.size(); i++) {
            long key = keys.getLong(i);
            BlockState state = level.getBlockState(cursor.set(key));
            blocks.add(BlockPos.getX(key) - minX, BlockPos.getY(key) - minY,
                    BlockPos.getZ(key) - minZ, state, kind);
        }
    }
}
