package com.brarira.felled.event;

import com.brarira.felled.FelledConfig;
import com.brarira.felled.entity.FallingTreeEntity;
import com.brarira.felled.registry.ModSounds;
import com.brarira.felled.tree.TreeScanner;
import com.brarira.felled.tree.TreeScanner.FallingTree;
import com.brarira.zarith.core.jolt.ZarithJolt;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Decides which broken log topples the tree, scans it on the server thread, and hands it
 * to a {@link FallingTreeEntity}.
 */
public final class FellingHandler {
    /**
     * Holds only static entry points and is never instantiated.
     */
    private FellingHandler() {}

    /**
     * Called for every block broken on the server. Each early return leaves the log to break
     * normally, so felling happens only for a non-spectator player who passes every configured
     * check.
     */
    public static void onBreak(ServerLevel level, BlockPos pos, BlockState state, Player player) {
        if (!TreeScanner.isLog(state)) return;
        if (player == null || player.isSpectator()) return;

        // When configured, sneaking breaks the log normally instead of felling the tree.
        if (player.isShiftKeyDown() && FelledConfig.SNEAK_TO_CHOP_NORMALLY.get()) return;
        // Creative players fell trees only when the config allows it.
        if (player.isCreative() && !FelledConfig.CREATIVE_FELLS_TREES.get()) return;
        // Counts as an axe only if the main-hand item is in the vanilla axes tag.
        if (FelledConfig.REQUIRE_AXE.get() && !isAxe(player.getMainHandItem())) return;

        // Without the native library nothing would move, so the log is broken normally instead.
        if (!ZarithJolt.load()) return;

        // The push direction radiates from the player's eyes.
        fellFrom(level, pos, player, player.getEyePosition());
    }

    /**
     * Fell the tree whose trunk contains {@code origin}, pushing away from {@code pushFrom}
     * ({@code null} picks a random horizontal direction).
     *
     * <p>The player is passed as the breaker of dropped blocks and the tree's owner, not for
     * the direction.
     *
     * @return the number of trees that fell
     */
    public static int fellFrom(ServerLevel level, BlockPos origin, Player player, Vec3 pushFrom) {
        List<FallingTree> trees = TreeScanner.scan(level, origin);
        if (trees.isEmpty()) return 0;

        // The direction runs horizontally from the eye to the centre of the broken block, ignoring
        // height. For example, an eye 3 blocks west of the centre gives dx = 3, dz = 0, so the
        // tree leans east.
        double dx = pushFrom == null ? 0 : origin.getX() + 0.5 - pushFrom.x;
        double dz = pushFrom == null ? 0 : origin.getZ() + 0.5 - pushFrom.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        double theta;
        // A null pushFrom gives dx = dz = 0 and lands here. So does an eye almost exactly above
        // the block.
        if (len < 1.0e-4) {
            theta = level.getRandom().nextDouble() * Math.PI * 2;
        } else {
            theta = Math.atan2(dz, dx);
        }
        // Adds plus or minus 15 degrees, so trees felled from the same spot do not all land in one
        // line.
        theta += (level.getRandom().nextDouble() - 0.5) * Math.toRadians(30); // a little wobble
        float pushX = (float) Math.cos(theta);
        float pushZ = (float) Math.sin(theta);

        for (FallingTree tree : trees) {
            fell(level, player, tree, pushX, pushZ);
        }
        // One break can bring down several trees, and each is counted.
        return trees.size();
    }

    private static boolean isAxe(ItemStack stack) {
        return stack.is(ItemTags.AXES);
    }

    /**
     * Collect the fires burning on the felled logs.
     *
     * <p><b>This must run before anything is removed.</b> Taking the logs removes the support
     * of the fires, so looking afterwards would judge them by air instead of the tree.
     *
     * <p>Keyed by packed offset from {@code corner} so the keys survive the block coordinates
     * changing once the tree becomes an entity and starts moving relative to the world.
     */
    private static Long2IntMap fireOn(ServerLevel level, LongArrayList logs, BlockPos corner) {
        // A hash set turns the per-neighbour membership test into a constant-time lookup.
        LongOpenHashSet inTree = new LongOpenHashSet(logs);
        Long2IntOpenHashMap fires = new Long2IntOpenHashMap();
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();

        for (int i = 0; i < logs.size(); i++) {
            for (Direction dir : Direction.values()) {
                long neighbour = BlockPos.offset(logs.getLong(i), dir);
                // Two neighbouring logs are both in the set, so faces shared inside the tree are
                // never checked for fire.
                if (inTree.contains(neighbour)) continue; // another log, not burning

                cur.set(neighbour);
                BlockState state = level.getBlockState(cur);
                if (!(state.getBlock() instanceof FireBlock)) continue;

                // A fire standing on a log, or on something that cannot hold it up, burns the
                // tree and goes with it. A fire on solid ground outside the tree stays.
                long below = BlockPos.offset(neighbour, Direction.DOWN);
                // The support is only inspected when the block below is not a log. A fire with a
                // log under it always goes with the tree.
                if (!inTree.contains(below)) {
                    cur.set(below);
                    if (level.getBlockState(cur).isFaceSturdy(level, cur, Direction.UP)) continue;
                }

                // A fire next to several logs is found more than once. Each find writes the same
                // key and age, so it is stored once. For example, a fire at (10,65,-3) with corner
                // (8,60,-5) is stored under offset (2,5,2).
                fires.put(
                    BlockPos.asLong(
                        BlockPos.getX(neighbour) - corner.getX(),
                        BlockPos.getY(neighbour) - corner.getY(),
                        BlockPos.getZ(neighbour) - corner.getZ()
                    ),
                    (int) state.getValue(FireBlock.AGE)
                );
            }
        }
        return fires;
    }

    private static void fell(ServerLevel level, Player player, FallingTree tree, float pushX, float pushZ) {
        // Blocks that drop are broken normally before the rest is removed.
        for (int i = 0; i < tree.dropPositions().size(); i++) {
            // A fresh position per call, dropping items with the player as breaker.
            level.destroyBlock(new BlockPos.MutableBlockPos().set(tree.dropPositions().getLong(i)), true, player);
        }

        // Collected before anything is removed: taking the logs takes the supports of the
        // fires with them.
        LongArrayList logs = tree.positions();
        // This corner is both the entity's spawn position and the origin of the fire keys, so
        // catchFires and the removal below share one frame.
        BlockPos corner = tree.gridOrigin();
        Long2IntMap fires = fireOn(level, logs, corner);

        // Then the whole tree: what is added back is the entity.
        // Flags: send to clients, skip shape updates (done by hand below).
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();

        // The fires go first, then the tree from the last position back.
        for (Long2IntMap.Entry fire : fires.long2IntEntrySet()) {
            // The keys are offsets, so moving by the corner turns them back into world positions.
            level.setBlock(cur.set(fire.getLongKey()).move(corner), air, flags);
        }

        for (int i = logs.size() - 1; i >= 0; i--) {
            level.setBlock(cur.set(logs.getLong(i)), air, flags);
        }

        // The vanilla update to a removed shape: notify the neighbours and let anything
        // hanging off what was there update or break.
        for (int i = 0; i < logs.size(); i++) {
            // Made immutable because cur is reused and pos must stay fixed while its six
            // neighbours are visited.
            BlockPos pos = cur.set(logs.getLong(i)).immutable();
            level.updateNeighborsAt(pos, Blocks.AIR);
            for (Direction dir : Direction.values()) {
                BlockPos neighbour = pos.relative(dir);
                BlockState before = level.getBlockState(neighbour);
                // Seen from the neighbour, the removed block lies in the opposite direction, so
                // that face is updated against air.
                BlockState after = before.updateShape(level, level, neighbour, dir.getOpposite(), pos, air, level.getRandom());
                // UPDATE_ALL notifies neighbours and sends the change to clients. A state that can
                // no longer survive is destroyed.
                if (after != before) Block.updateOrDestroy(before, after, level, neighbour, Block.UPDATE_ALL);
            }
        }

        // Only a cut tree gets spin and push; the spin axis lies across the push direction.
        float spin = tree.cut() ? FelledConfig.FALL_SPIN.get().floatValue() : 0;
        float push = tree.cut() ? FelledConfig.FALL_PUSH.get().floatValue() : 0;
        // Spin is the up axis crossed with the push. For a push of (1,0) the axis is (0,0,-spin),
        // which tips the top towards +X.
        Vector3f angular = new Vector3f(pushZ * spin, 0, -pushX * spin);
        Vector3f linear = new Vector3f(pushX * push, 0, pushZ * push);

        FallingTreeEntity entity = FallingTreeEntity.create(
            level, tree.blocks(),
            new Vector3d(corner.getX(), corner.getY(), corner.getZ()),
            new Quaternionf(), linear, angular,
            player == null ? null : player.getUUID()
        );
        // When the tree is not cut, this is the zero vector.
        entity.setFallAxis(angular);
        // Fires are carried along before the entity is added, if configured.
        if (!fires.isEmpty() && FelledConfig.FIRE_FALLS_WITH_TREE.get()) {
            entity.catchFires(fires);
        }
        level.addFreshEntity(entity);

        // 8 logs give a volume of 1.0. From 16 logs on, the cap of 1.5 holds.
        float volume = Math.min(1.5f, 0.5f + tree.logCount() / 16f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            ModSounds.TREE_SNAP.get(), SoundSource.BLOCKS, 0.8f * volume, 0.9f + level.getRandom().nextFloat() * 0.2f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            ModSounds.TREE_CREAK.get(), SoundSource.BLOCKS, 0.9f * volume, 0.85f + level.getRandom().nextFloat() * 0.25f);
    }
}
