package com.brarira.felled.entity;

import com.brarira.felled.FelledClientConfig;
import com.brarira.felled.FelledConfig;
import com.brarira.felled.network.FelledNetwork;
import com.brarira.felled.network.ImpactDustPacket;
import com.brarira.felled.registry.ModDamageTypes;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModSounds;
import com.brarira.felled.registry.ModTags;
import com.brarira.felled.tree.TreeScanner;
import com.brarira.zarith.core.physics.BodySettings;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.CellKind;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class FallingTreeEntity extends BlockGroupEntity {

    /** Minimum speed, in blocks per second, a leaf cell needs to crush leaves it passes through. */
    private static final float LEAF_CRUSH_SPEED = 2f;

    /** Spin rate about the fall axis, in radians per second, that the tip assist tops up to while the tree is upright. */
    private static final float TIP_RATE = 0.6f;

    /** Water's density, the upthrust of a submerged solid cell. */
    private static final float WATER_DENSITY = 1000f;

    /** Upthrust of a leaf cell as a multiple of its own density, so leaves float. */
    private static final float LEAF_BUOYANCY = 1.1f;

    /** Share of fluid drag a leaf cell feels against a solid one. */
    private static final float LEAF_DRAG_SHARE = 0.3f;

    /** Fluid drag of a solid cell in water. */
    private static final float WATER_DRAG = 350f;

    /** Fluid drag of a solid cell in lava. */
    private static final float LAVA_DRAG = 1500f;

    /**
     * Player credited for crush damage, copied to split pieces and saved with the tree. It may be
     * null.
     */
    private UUID fellerId;

    /** Axis the tree was felled about; the tip assist spins the tree around it. */
    private final Vector3f fallAxis = new Vector3f();

    /** Cells cut off from the trunk that are waiting to decay. */
    private final IntOpenHashSet decaying = new IntOpenHashSet();

    /** Tick the current decay began, or -1 when nothing is decaying. */
    private int decayStart = -1;

    /** Tick of the last trunk split; splits are at least 10 ticks apart. */
    private int lastSplit = -100;

    /** Ticks until the next leaf rustle sound is allowed. */
    private int rustleCooldown;

    public FallingTreeEntity(EntityType<? extends FallingTreeEntity> type, Level level) {
        super(type, level);
    }

    /** Creates a tree from the given blocks, pose and initial velocities. */
    public static FallingTreeEntity create(ServerLevel level, BlockGrid grid,
                                           Vector3d origin, Quaternionf rotation,
                                           Vector3f linVel, Vector3f angVel, UUID fellerId) {
        FallingTreeEntity entity = new FallingTreeEntity(ModEntities.FALLING_TREE.get(), level);
        entity.setup(grid, origin, rotation, linVel, angVel);
        entity.fellerId = fellerId;
        return entity;
    }

    @Override
    protected BlockGroupEntity newPiece(ServerLevel level) {
        return new FallingTreeEntity(ModEntities.FALLING_TREE.get(), level);
    }

    /**
     * Pieces split off this tree keep the feller, so crush damage from them is still credited to
     * that player.
     */
    @Override
    protected void onPieceSpawned(BlockGroupEntity piece) {
        ((FallingTreeEntity) piece).fellerId = fellerId;
    }

    /** Sets the axis the tree falls about; a near-zero axis is ignored. */
    public void setFallAxis(Vector3f worldAxis) {
        // A squared length of 1e-6 means a length of 0.001. Below that the previous axis stays,
        // and a zero axis disables the tip assist.
        if (worldAxis.lengthSquared() > 1e-6f) fallAxis.set(worldAxis).normalize();
    }

    // =========================================================================
    // Group hooks

    @Override protected float cellDensity(int cell) {
        // Kinds other than SOLID and SOFT have no mass.
        return switch (grid.kind(cell)) {
            case SOLID -> FelledConfig.LOG_DENSITY.get().floatValue();
            case SOFT -> FelledConfig.LEAF_DENSITY.get().floatValue();
            default -> 0f;
        };
    }

    @Override protected void configureBody(BodySettings body) {
        body.friction = FelledConfig.FRICTION.get().floatValue();
        body.restitution = 0.05f;
        body.linearDamping = 0.05f;
        body.angularDamping = 0.15f;
        body.gravityFactor = FelledConfig.GRAVITY_MULTIPLIER.get().floatValue();
        body.passesSoftTerrain = true;
    }

    @Override protected boolean wantsSolid() {
        return FelledConfig.WALKABLE_TRUNKS.get();
    }

    @Override protected boolean softBlocksEntities() {
        return FelledConfig.SOLID_LEAVES.get();
    }

    /**
     * Upthrust for a cell: solid cells get water's density, other cells a little more than their own.
     */
    @Override protected float buoyancy(int cell) {
        if (!FelledConfig.BUOYANCY.get()) return 0f;
        // A non-solid cell's upthrust is 1.1 times its density, so it always exceeds its weight by
        // 10%.
        return grid.kind(cell) == CellKind.SOLID
                ? WATER_DENSITY : cellDensity(cell) * LEAF_BUOYANCY;
    }

    /**
     * Fluid drag for a cell; non-solid cells feel only a share of it.
     */
    @Override protected float fluidDrag(int cell, boolean lava) {
        if (!FelledConfig.BUOYANCY.get()) return 0f;
        float base = lava ? LAVA_DRAG : WATER_DRAG;
        // A leaf cell feels 105 of drag in water and 450 in lava.
        return base * (grid.kind(cell) == CellKind.SOLID ? 1f : LEAF_DRAG_SHARE);
    }

    @Override protected float currentSpeed() {
        return FelledConfig.BUOYANCY.get() ? FelledConfig.CURRENT_SPEED.get().floatValue() : 0f;
    }

    @Override protected double swayAmount() {
        return FelledConfig.BUOYANCY.get() ? FelledConfig.WATER_SWAY.get() : 0.0;
    }

    /** Share of a rider's weight passed on to the tree. */
    @Override protected float riderWeightShare() {
        return FelledConfig.RIDER_WEIGHT.get().floatValue();
    }

    /** Share of the landing push passed on to what the tree lands on. */
    @Override protected float landingShare() {
        return FelledConfig.LANDING_PUSH.get().floatValue();
    }

    @Override protected float pushImpulse(float speed) {
        return FelledConfig.PLAYER_PUSH.get().floatValue() * speed;
    }

    @Override protected boolean burns() {
        return FelledConfig.TREES_BURN.get();
    }

    @Override protected boolean fireSpreadsToWorld() {
        return FelledConfig.FIRE_SPREADS_TO_WORLD.get();
    }

    @Override protected boolean crushes() {
        return FelledConfig.CRUSH_MOBS.get();
    }

    @Override protected float crushDamage(float speed) {
        // 2 damage at speed 4, rising by CRUSH_DAMAGE per unit of speed above that and capped at
        // MAX_CRUSH_DAMAGE. For example, speed 10 with a factor of 0.5 gives 2 + 6 × 0.5 = 5.
        return (float) Math.min(FelledConfig.MAX_CRUSH_DAMAGE.get(),
                2.0 + (speed - 4f) * FelledConfig.CRUSH_DAMAGE.get());
    }

    @Override protected ResourceKey<DamageType> crushDamageType() {
        return ModDamageTypes.TREE_CRUSHING;
    }

    @Override protected Player crushAttacker(ServerLevel level) {
        return fellerId != null ? level.getPlayerByUUID(fellerId) : null;
    }

    @Override protected boolean explosionsAffect() {
        return FelledConfig.EXPLOSIONS_AFFECT_TREES.get();
    }

    /**
     * Whether a blast reaching this cell from the given distance tears it off.
     */
    @Override protected boolean blastBreaks(int cell, double distance, float radius) {
        // Trunks break only within half the radius, other cells within most of it;
        // the chance falls off with distance
        double breakReach = radius * (grid.kind(cell) == CellKind.SOLID ? 0.5 : 0.9);
        if (distance >= breakReach) return false;
        // The chance falls from 1 at the centre to 0.5 at the edge. For example, radius 4 against
        // a trunk cell gives a reach of 2, and a cell at distance 1 breaks with chance 1 − 0.5 ×
        // 0.5 = 0.75.
        return random.nextFloat() < 1.0 - distance / breakReach * 0.5;
    }

    @Override protected boolean canStrip(int cell) {
        return grid.kind(cell) == CellKind.SOLID
                && FelledConfig.STRIP_FALLEN_LOGS.get();
    }

    @Override protected SoundEvent impactSound(boolean heavy, BlockState state) {
        return heavy ? ModSounds.TREE_IMPACT_HEAVY.get() : ModSounds.TREE_IMPACT_LIGHT.get();
    }

    @Override protected float impactSize() {
        // Worked numbers: 6 logs give 0.5. Four or fewer logs give the floor of 0.4, and 20 or
        // more give the ceiling of 1.6.
        return Mth.clamp(grid.liveSolidCount() / 12f, 0.4f, 1.6f);
    }

    @Override protected void impactDust(ServerLevel level, Impact impact, double x, double y, double z) {
        FelledNetwork.sendToTracking(this, new ImpactDustPacket(getId(), impact.cell(),
                impact.direction().x, impact.direction().y, impact.direction().z, impact.strength()));
    }

    @Override public double smokeAmount() {
        return FelledClientConfig.FIRE_SMOKE.get();
    }

    @Override public boolean cullsInnerSoft() {
        return FelledClientConfig.CULL_INNER_LEAVES.get();
    }

    // =========================================================================
    // Per-type behaviour

    @Override protected void onJoinedLevel() {
        TreeRegistry.add(this);
    }

    @Override protected void onLeftLevel() {
        TreeRegistry.remove(this);
    }

    @Override protected void onPose(ServerLevel level) {
        // Helps a tree that is still standing tip over about its fall axis during its first 400 ticks
        if (tickCount >= 400 || fallAxis.lengthSquared() == 0f
                || !FelledConfig.TIP_ASSIST.get()) return;
        // An up.y of 0.87 is about cos 30°, so the assist stops once the trunk leans more than
        // about 30 degrees from vertical.
        Vector3f up = rotation.transform(new Vector3f(0, 1, 0));
        // Has already tipped over, or is moving fast
        if (up.y <= 0.87f || Math.abs(linear.y) >= 0.5f) return;

        // Top up the spin about the fall axis towards TIP_RATE, at most 0.25 per tick
        float along = angular.dot(fallAxis);
        if (along < TIP_RATE) {
            float add = Math.min(TIP_RATE - along, 0.25f);
            // Adds spin only along the fall axis; spin about other axes is left as it is.
            angular.add(fallAxis.x * add, fallAxis.y * add, fallAxis.z * add);
        }

        // Match the linear velocity to the spin about a pivot at the base, shifted half a block
        // along the fall direction
        Vector3f horizontal = new Vector3f(fallAxis).cross(0, 1, 0);
        // baseCentre and the centre of mass are both rotated but not offset by origin, so their
        // difference is a vector in the same world-aligned frame.
        Vector3f base = rotation.transform(baseCentre());
        Vector3f com = rotation.transform(new Vector3f(body.localCenterOfMass()));
        Vector3f lever = com.sub(base).sub(horizontal.x * 0.5f, 0f, horizontal.z * 0.5f);
        // Writes angular × lever into linear, replacing the old linear velocity; angular itself is
        // unchanged, and both go to the body together on the next line.
        angular.cross(lever, linear);
        body.setVelocities(linear, angular);
    }

    @Override protected void onAwake(ServerLevel level) {
        rustle(level);
        breakStandingLeaves(level);
        crushLeaves(level);
    }

    @Override protected void onSettle(ServerLevel level, boolean wokeThisTick) {
        breakBuriedLeaves(level, wokeThisTick);
    }

    @Override protected void onEndTick(ServerLevel level) {
        tickDecay(level);

        // Decay may have removed the last cells and ended the tree, so deal with nothing else
        if (isRemoved()) return;

        if (rustleCooldown > 0) rustleCooldown--;

        int despawn = FelledConfig.DESPAWN_SECONDS.get();
        // A negative setting never despawns. Otherwise seconds become ticks at 20 per second, so
        // 60 seconds gives 1200 resting ticks.
        if (despawn >= 0 && restingTicks > despawn * 20) {
            if (FelledConfig.DROP_ITEMS_ON_DESPAWN.get()) dropEverything(level);
            discard();
        }
    }

    @Override protected void onImpacts(ServerLevel level, List<Impact> impacts) {
        splitAtHardestHit(level, impacts);
    }

    @Override
    protected boolean looseComponent(ServerLevel level, IntList cells) {
        // Loose pieces stay with the tree and decay over time
        decaying.addAll(cells);
        return false;
    }
    @Override protected void noSolidsLeft(ServerLevel level) {
        // With no wood left, everything still live decays
        if (decaying.isEmpty()) grid.forEachLive(decaying::add);
        tickDecay(level);
    }

    @Override protected void onCellsRemoved(ServerLevel level, IntList removed) {
        // Drops cells removed by other means from the decay queue.
        for (int i = 0; i < removed.size(); i++) decaying.remove(removed.getInt(i));
    }

    // =========================================================================

    /**
     * Centre of the lowest layer of trunk cells, in grid space.
     */
    private Vector3f baseCentre() {
        // With no solid cells, lowest stays at MAX_VALUE, nothing matches in the second pass, and
        // the zero vector is returned.
        int lowest = Integer.MAX_VALUE;
        for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
            if (grid.kind(i) == CellKind.SOLID) lowest = Math.min(lowest, grid.y(i));
        }
        float sx = 0, sz = 0;
        int count = 0;
        for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
            if (grid.kind(i) != CellKind.SOLID || grid.y(i) != lowest) continue;
            sx += grid.cx(i);
            sz += grid.cz(i);
            count++;
        }
        // x and z are the mean cell centres of the lowest layer, and y is that layer's grid y. For
        // example, cells centred at x 0.5 and 1.5 give x 1.0.
        return count == 0 ? new Vector3f() : new Vector3f(sx / count, lowest, sz / count);
    }

    /** Plays a leaf rustle while the tree swings, louder the faster it turns. */
    private void rustle(ServerLevel level) {
        // Checked only every 10 ticks, and only while some non-solid cells remain.
        if (rustleCooldown > 0 || tickCount % 10 != 0
                || grid.liveCount() == grid.liveSolidCount()) return;
        // Spin rate times half the average box edge, roughly the speed at the tips. At 3 it plays
        // at volume 0.3, and from 9 upward at 0.9.
        float combined = angular.length() * (float) getBoundingBox().getSize() * 0.5f;
        if (combined < 3.0f) return;
        level.playSound(null, getX(), getY(), getZ(), ModSounds.LEAVES_RUSTLE.get(),
                SoundSource.BLOCKS, Mth.clamp(combined / 10f, 0.2f, 0.9f),
                0.8f + random.nextFloat() * 0.2f);
        rustleCooldown = 10;
    }

    // =========================================================================
    // Leaves

    private static boolean isLeaves(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(ModTags.LEAVES);
    }

    /**
     * Shatters non-wood cells that are inside solid ground, or about to be, while the tree is
     * awake or has only just come to rest.
     */
    private void breakBuriedLeaves(ServerLevel level, boolean wokeThisTick) {
        // Runs on the tick the tree wakes, or while it has been resting for at most 2 ticks.
        if (!wokeThisTick && restingTicks > 2) return;
        if (!FelledConfig.LEAVES_BREAK_ON_GROUND.get()) return;
        if (grid.liveCount() == grid.liveSolidCount()) return; // nothing but wood left

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Vector3d world = new Vector3d();
        Vector3f vel = new Vector3f();
        IntList buried = new IntArrayList();

        for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
            if (grid.kind(i) == CellKind.SOLID) continue;
            cellToWorld(i, world);
            pointVelocity(i, vel);
            // Inside the ground now, or a moment ahead along its motion
            double probe = 0.05f;
            if (insideSolid(level, at, world.x, world.y - 0.25, world.z)
                    || insideSolid(level, at, world.x + vel.x * probe,
                    world.y - 0.25 + vel.y * probe, world.z + vel.z * probe)) {
                buried.add(i);
            }
        }
        if (buried.isEmpty()) return;

        // One sound per batch, at the first buried cell. The volume is halfway between the block's
        // own volume and 1.
        int first = buried.getInt(0);
        cellToWorld(first, world);
        if (rustleCooldown == 0) {
            SoundType sound = grid.state(first).getSoundType();
            level.playSound(null, world.x, world.y, world.z, sound.getBreakSound(),
                    SoundSource.BLOCKS, (sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f);
            level.playSound(null, world.x, world.y, world.z, ModSounds.LEAVES_RUSTLE.get(),
                    SoundSource.BLOCKS, Mth.clamp(buried.size() / 12f, 0.4f, 1f),
                    0.85f + random.nextFloat() * 0.3f);
            rustleCooldown = 5;
        }

        burst(level, buried, FelledConfig.LEAF_SHATTER_DROPS.get());
        removeCells(level, buried);
    }

    /** Breaks natural leaf blocks in the world that trunk cells pass through, up to 24 per tick. */
    private void breakStandingLeaves(ServerLevel level) {
        if (!FelledConfig.TRUNKS_BREAK_STANDING_LEAVES.get()) return;

        boolean drops = FelledConfig.LEAF_SHATTER_DROPS.get();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Vector3d world = new Vector3d();
        int broken = 0;

        for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
            if (grid.kind(i) != CellKind.SOLID) continue;
            cellToWorld(i, world);
            at.set(Mth.floor(world.x), Mth.floor(world.y), Mth.floor(world.z));
            BlockState state = level.getBlockState(at);
            if (!TreeScanner.isLeaves(state) || !TreeScanner.isNaturalLeaves(state)) continue;
            level.destroyBlock(at, drops, this);
            // At most 24 blocks per tick; the rest are reached on later ticks while trunk cells
            // still overlap them.
            if (++broken >= 24) return;
        }
    }

    /**
     * Crushes natural leaf blocks and other falling trees' leaf cells that this tree's fast-moving
     * leaf cells pass through, up to 24 per tick.
     */
    private void crushLeaves(ServerLevel level) {
        if (!FelledConfig.LEAVES_CRUSH_LEAVES.get()) return;
        if (grid.liveCount() == grid.liveSolidCount()) return;

        boolean drops = FelledConfig.LEAF_SHATTER_DROPS.get();
        AABB wide = getBoundingBox();
        // Candidate partners by box, once, rather than every tree on every leaf
        List<FallingTreeEntity> near = new ArrayList<>();
        // Partners are picked once by bounding-box overlap, using the registry that onJoinedLevel
        // and onLeftLevel keep.
        for (FallingTreeEntity other : TreeRegistry.in(level)) {
            if (other != this && !other.isRemoved() && other.getBoundingBox().intersects(wide)) {
                near.add(other);
            }
        }

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Vector3d world = new Vector3d();
        Vector3f vel = new Vector3f();
        IntList mine = new IntArrayList();

        Map<FallingTreeEntity, IntList> theirs = new HashMap<>();
        for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
            if (grid.kind(i) != CellKind.SOFT) continue;
            // Compares squared speeds; the threshold is 2 blocks per second, so 4 when squared.
            if (pointVelocity(i, vel).lengthSquared() < LEAF_CRUSH_SPEED * LEAF_CRUSH_SPEED) continue;

            cellToWorld(i, world);
            at.set(Mth.floor(world.x), Mth.floor(world.y), Mth.floor(world.z));
            BlockState state = level.getBlockState(at);

            boolean crushed;
            // A natural leaf block in the world takes precedence over any partner's leaf cell at
            // the same spot.
            if (TreeScanner.isLeaves(state) && TreeScanner.isNaturalLeaves(state)) {
                level.destroyBlock(at, drops, this);
                crushed = true;
            } else {
                crushed = false;
                // Only the first partner with a leaf cell at this point is hit.
                for (FallingTreeEntity other : near) {
                    int them = other.cellAt(world.x, world.y, world.z);
                    if (them >= 0 && other.grid().kind(them) == CellKind.SOFT) {
                        IntList hit = theirs.computeIfAbsent(other, k -> new IntArrayList());
                        // Stops two of this tree's cells from queueing the same partner cell
                        // twice. The list holds at most 24 cells, so the linear search stays
                        // short.
                        if (!hit.contains(them)) hit.add(them);
                        crushed = true;
                        break;
                    }
                }
            }
            if (crushed) mine.add(i);
            // The cap of 24 counts only this tree's crushed cells; partner cells come along with
            // them.
            if (mine.size() >= 24) break;
        }

        if (mine.isEmpty()) return; // nothing in reach at all, partners included

        // Partners lose their cells before this tree does. Each goes through crushed(), which
        // skips a partner that is already gone.
        theirs.forEach((other, cells) -> other.crushed(level, cells));

        if (rustleCooldown == 0) {
            cellToWorld(mine.getInt(0), world);
            level.playSound(null, world.x, world.y, world.z, ModSounds.LEAVES_RUSTLE.get(),
                    SoundSource.BLOCKS, Mth.clamp(mine.size() / 12f, 0.4f, 1f),
                    0.85f + random.nextFloat() * 0.3f);
            rustleCooldown = 5;
        }
        burst(level, mine, drops);
        removeCells(level, mine);
    }

    /** Removes this tree's leaf cells that another tree crushed. */
    private void crushed(ServerLevel level, IntList cells) {
        // Skip when this tree is gone or has no body
        if (isRemoved() || body == null) return;
        burst(level, cells, FelledConfig.LEAF_SHATTER_DROPS.get());
        removeCells(level, cells);
    }

    /** Whether the point lies inside the collision shape of a block that is neither air nor leaves. */
    private static boolean insideSolid(ServerLevel level, BlockPos.MutableBlockPos at,
                                       double x, double y, double z) {
        at.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        BlockState state = level.getBlockState(at);
        // Air and leaves never count as ground, so leaves cannot bury leaves.
        if (state.isAir() || isLeaves(state)) return false;
        VoxelShape shape = state.getCollisionShape(level, at);
        if (shape.isEmpty()) return false;
        // Collision boxes are in block-local space, so the point is made relative to the block
        // corner.
        double lx = x - at.getX(), ly = y - at.getY(), lz = z - at.getZ();
        for (AABB box : shape.toAabbs()) if (box.contains(lx, ly, lz)) return true;
        return false;
    }

    // =========================================================================

    /** Crumbles decaying cells at random, and all that are left once the decay time is up. */
    private void tickDecay(ServerLevel level) {
        if (decaying.isEmpty()) return;
        // The clock starts when the first cells are queued and only resets once the queue is
        // empty. Cells queued later share the same window, so they may be purged before a full
        // window has passed for them.
        if (decayStart < 0) decayStart = tickCount;

        // Worked numbers: 10 seconds gives a window of 200 ticks and odds of 3/200 = 0.015 per
        // cell per tick. A zero or tiny setting still gives a window of at least 1 tick.
        int window = Math.max(1, (int) (FelledConfig.LEAF_DECAY_SECONDS.get() * 20));
        boolean purge = tickCount - decayStart >= window;
        // About three chances per cell over the decay time
        float odds = 3f / window;

        IntList going = new IntArrayList();
        // Iterates over a copy because cells are removed from decaying inside the loop.
        for (int cell : decaying.toIntArray()) {
            if (!grid.isLive(cell)) {
                decaying.remove(cell);
                continue;
            }
            if (purge || random.nextFloat() < odds) going.add(cell);
        }

        // Nothing was picked this tick. The clock resets only if the queue has emptied.
        if (going.isEmpty()) {
            if (decaying.isEmpty()) decayStart = -1;
            return;
        }

        Vector3d world = new Vector3d();
        for (int i = 0; i < going.size(); i++) {
            int cell = going.getInt(i);
            cellToWorld(cell, world);
            BlockPos pos = BlockPos.containing(world.x, world.y, world.z);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grid.state(cell)),
                    world.x, world.y, world.z, 4, 0.25, 0.25, 0.25, 0.02);

            // The break sound plays at most once per tick, for the first cell, with a one-in-three
            // chance.
            if (i == 0 && random.nextInt(3) == 0) {
                SoundType sound = grid.state(cell).getSoundType();
                level.playSound(null, world.x, world.y, world.z, sound.getBreakSound(),
                        SoundSource.BLOCKS, sound.getVolume() * 0.4f, sound.getPitch() * 0.9f);
            }

            // Burning cells drop nothing
            if (!onFire(cell)) {
                // Drops are computed with no block entity.
                for (ItemStack drop : Block.getDrops(grid.state(cell), level, pos, null)) {
                    spawnDrop(level, drop, world);
                }
            }
            grid.remove(cell);
            decaying.remove(cell);
        }

        if (decaying.isEmpty()) decayStart = -1;
        // The batch is finished once, after all of its cells have left the grid.
        finishRemoval(level, going);
    }

    // =========================================================================
    // Snapping

    /**
     * Tries to crack the trunk at the strong enough impact nearest the centre of mass.
     */
    private void splitAtHardestHit(ServerLevel level, List<Impact> impacts) {
        float minimum = FelledConfig.SPLIT_IMPACT.get().floatValue();
        // A split threshold of zero or below turns snapping off.
        if (!FelledConfig.TRUNKS_SNAP.get() || minimum <= 0f) return;
        if (body == null) return;

        // Centre of mass in world space
        Vector3f c = rotation.transform(new Vector3f(body.localCenterOfMass()));
        // The centre of mass in world space is origin plus the rotated local centre of mass.
        double tx = origin.x + c.x, ty = origin.y + c.y, tz = origin.z + c.z;

        Impact hardest = null;
        double nearest = Double.MAX_VALUE;
        // Strength only filters. Among impacts at or above the minimum, the one nearest the centre
        // of mass wins, not the strongest.
        for (Impact im : impacts) {
            if (im.strength() < minimum) continue;
            double d = im.at().distanceSquared(tx, ty, tz);
            if (d < nearest) {
                nearest = d;
                hardest = im;
            }
        }

        if (hardest != null) maybeSplit(level, hardest.cell(), hardest.strength());
    }

    /**
     * Cracks the trunk through the given cell if the hit is hard enough. Splits the tree when the cut
     * divides the wood in two.
     */
    private void maybeSplit(ServerLevel level, int cell, float strength) {
        float minimum = FelledConfig.SPLIT_IMPACT.get().floatValue();
        if (!FelledConfig.TRUNKS_SNAP.get() || minimum <= 0f || strength < minimum) return;
        // lastSplit starts at -100, so the first split is never held back by the 10-tick spacing.
        if (tickCount - lastSplit < 10 || !grid.isLive(cell)
                || grid.kind(cell) != CellKind.SOLID) return;
        if (grid.liveSolidCount() < 2 || body == null) return;

        // Falls back to index 1 (y) when the state has no AXIS property. The axis ordinal (X=0,
        // Y=1, Z=2) indexes the coordinate arrays below.
        int axis = 1;
        if (grid.state(cell).hasProperty(RotatedPillarBlock.AXIS)) {
            axis = grid.state(cell).getValue(RotatedPillarBlock.AXIS).ordinal();
        }

        // Crack on the side of the hit cell that faces the centre of mass
        Vector3f centre = body.localCenterOfMass();
        double[] at = { grid.cx(cell), grid.cy(cell), grid.cz(cell) };
        double[] c = { centre.x, centre.y, centre.z };
        // Whole-cell centres are compared here, while the crack search below uses integer grid
        // coordinates. A tie counts as +1.
        int sign = c[axis] >= at[axis] ? 1 : -1;

        // Grid space: the world axes may be rotated at this point
        int[] at0 = { grid.x(cell), grid.y(cell), grid.z(cell) };
        LongSet cracks = new LongOpenHashSet();
        for (int n = grid.firstLive(); n >= 0; n = grid.nextLive(n)) {
            if (grid.kind(n) != CellKind.SOLID) continue;
            int[] p = { grid.x(n), grid.y(n), grid.z(n) };
            // Only solid cells in the same layer as the hit cell along the axis can crack.
            if (p[axis] != at0[axis]) continue;
            // Only cells within two blocks of the hit across the axis
            boolean near = true;
            for (int i = 0; i < 3; i++) {
                // Neighbours across the axis are limited to a 5×5 square around the hit.
                if (i != axis && Math.abs(p[i] - at0[i]) > 2) near = false;
            }
            if (!near) continue;
            // Each such cell loses its bonds to up to nine solid neighbours, diagonals included,
            // in the next layer on the centre-of-mass side.
            for (int du = -1; du <= 1; du++) {
                for (int dv = -1; dv <= 1; dv++) {
                    int[] o = new int[3];
                    o[axis] = sign;
                    o[(axis + 1) % 3] = du;
                    o[(axis + 2) % 3] = dv;
                    int m = grid.liveAt(grid.x(n) + o[0], grid.y(n) + o[1], grid.z(n) + o[2]);
                    if (m >= 0 && grid.kind(m) == CellKind.SOLID) {
                        cracks.add(BlockGrid.crackKey(n, m));
                    }
                }
            }
        }

        // Components are counted as if the cracked bonds were absent.
        List<IntList> pieces = grid.components(cracks);
        if (pieces.size() < 2) return; // the crack does not split anything off, so leave the body alone
        // Only set on a real split, so a crack that separates nothing does not start the 10-tick
        // cooldown.
        lastSplit = tickCount;

        Vector3d world = cellToWorld(cell, new Vector3d());
        level.playSound(null, world.x, world.y, world.z, ModSounds.TREE_SNAP.get(),
                SoundSource.BLOCKS, 1.2f, 0.85f + random.nextFloat() * 0.2f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grid.state(cell)),
                world.x, world.y, world.z, 30, 0.4, 0.4, 0.4, 0.15);

        IntList gone = new IntArrayList();
        separate(level, pieces, gone);
        finishRemoval(level, gone);
    }

    // =========================================================================
    // Debugging

    /** One line describing this tree, for debugging. */
    public String describe() {
        Vector3f up = rotation.transform(new Vector3f(0, 1, 0));
        // The clamp keeps rounding error from pushing acos outside its domain. 0 degrees means
        // upright.
        int tipDegrees = Math.round((float) Math.toDegrees(Math.acos(Mth.clamp(up.y, -1, 1))));
        boolean moving = body != null && body.isActive();
        // With no logs, both bounds stay at their extreme starting values in the output.
        double lowLog = Double.MAX_VALUE, highLog = -Double.MAX_VALUE;
        Vector3d w = new Vector3d();
        for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
            if (grid.kind(i) != CellKind.SOLID) continue;
            cellToWorld(i, w);
            lowLog = Math.min(lowLog, w.y);
            highLog = Math.max(highLog, w.y);
        }
        return String.format(
                "#%d at %.1f %.1f %.1f (logs y %.1f..%.1f), %d logs + %d other, tilt %d deg, %s, %s%s%s",
                getId(), getX(), getY(), getZ(), lowLog, highLog,
                grid.liveSolidCount(), grid.liveCount() - grid.liveSolidCount(),
                tipDegrees, moving ? "moving %.1f m/s".formatted(linear.length()) : "resting",
                isSolid() ? "solid" : "not solid",
                fires.isEmpty() ? "" : ", " + fires.size() + " fires",
                wetCells.isEmpty() ? "" : ", " + wetCells.cardinality() + " in fluid");
    }

    /**
     * World positions of the log cells, bottom up.
     */
    private List<Vector3d> logCentres() {
        IntList order = new IntArrayList();
        for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
            if (grid.kind(i) == CellKind.SOLID) order.add(i);
        }
        // Sorted by grid y, not world y, so "bottom up" means butt to crown even after the tree
        // has fallen over.
        order.sort((a, b) -> Integer.compare(grid.y(a), grid.y(b)));
        List<Vector3d> out = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) out.add(cellToWorld(order.getInt(i), new Vector3d()));
        return out;
    }

    /** Standing spot on top of the middle log, or null. */
    public Vec3 trunkTop() {
        if (!isSolid()) return null;
        List<Vector3d> logs = logCentres();
        if (logs.isEmpty()) return null;
        // Takes index size/2: for 5 logs the third one, for 4 logs the upper of the two middle
        // ones.
        Vector3d mid = logs.get(logs.size() / 2);
        double h = topAt(mid.x, mid.z);
        // A NaN surface height means there is no top to stand on; the spot is lifted 0.01 above
        // it.
        return Double.isNaN(h) ? null : new Vec3(mid.x, h + 0.01, mid.z);
    }

    /**
     * Standing spot on the lowest log that has two blocks of head room above it, or null.
     */
    public Vec3 trunkStart() {
        if (!isSolid()) return null;
        for (Vector3d log : logCentres()) { // bottom up, the butt first
            double h = topAt(log.x, log.z);
            if (Double.isNaN(h)) continue;
            // The head box is 0.5 wide and 2 tall, starting 0.2 above the surface.
            AABB head = new AABB(log.x - 0.25, h + 0.2, log.z - 0.25,
                    log.x + 0.25, h + 2.2, log.z + 0.25);
            if (!touches(head)) return new Vec3(log.x, h + 0.2, log.z);
        }
        return null;
    }

    /**
     * Lowest spot above the given log with room to stand, searched up to 1.5 blocks above its top,
     * or null.
     */
    public Vec3 logTop(int index) {
        List<Vector3d> logs = logCentres();
        if (index < 0 || index >= logs.size()) return null;
        Vector3d log = logs.get(index);
        double base = topAt(log.x, log.z);
        if (Double.isNaN(base)) return null;
        // Steps of 0.02 give at most 75 tries; each box is 1.975 tall.
        for (double y = base + 0.01; y < base + 1.5; y += 0.02) {
            if (!touches(new AABB(log.x - 0.25, y, log.z - 0.25,
                    log.x + 0.25, y + 1.975, log.z + 0.25))) {
                return new Vec3(log.x, y, log.z);
            }
        }
        return null;
    }

    /** Along the trunk, flattened to the ground, pointing from the butt to the crown. */
    public Vec3 trunkDirection() {
        Vector3f up = rotation.transform(new Vector3f(0, 1, 0));
        double len = Math.sqrt(up.x * up.x + up.z * up.z);
        // An upright trunk has no horizontal direction, so +x is returned.
        if (len < 1e-3) return new Vec3(1, 0, 0);
        return new Vec3(up.x / len, 0, up.z / len);
    }

    // =========================================================================
    // Persistence

    @Override protected String saveKey() {
        return "felled";
    }

    @Override protected void readGroup(CompoundTag tag) {
        super.readGroup(tag);
        // A tree saved without a feller reads back with none.
        fellerId = tag.read("Feller", UUIDUtil.CODEC).orElse(null);
        readVector(tag, "FallAxis", fallAxis);
    }

    @Override protected void writeGroup(CompoundTag tag) {
        super.writeGroup(tag);
        if (fellerId != null) tag.store("Feller", UUIDUtil.CODEC, fellerId);
        // The axis is saved so the tip assist keeps working after a reload.
        writeVector(tag, "FallAxis", fallAxis);
    }
}
