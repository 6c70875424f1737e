// Stand-in for the physics library's block group entity: one rigid body of block cells, stepped in substeps each server tick.
package com.brarira.zarith.group;
import com.brarira.zarith.core.physics.Body; import com.brarira.zarith.core.physics.BodySettings; import com.brarira.zarith.core.physics.PhysicsSpace; import com.brarira.zarith.physics.LevelPhysics;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap; import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap; import it.unimi.dsi.fastutil.ints.IntArrayList; import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet; import it.unimi.dsi.fastutil.longs.Long2IntMap; import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap; import it.unimi.dsi.fastutil.longs.LongOpenHashSet; import it.unimi.dsi.fastutil.longs.LongSets;
import net.minecraft.tags.BlockTags; import net.minecraft.core.BlockPos; import net.minecraft.core.Direction; import net.minecraft.core.particles.BlockParticleOption; import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag; import net.minecraft.resources.ResourceKey; import net.minecraft.server.level.ServerLevel; import net.minecraft.sounds.SoundEvent; import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.damagesource.DamageType; import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.EntityType; import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity; import net.minecraft.world.entity.player.Player; import net.minecraft.world.item.ItemStack; import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block; import net.minecraft.world.level.block.Blocks; import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB; import net.minecraft.world.phys.Vec3; import net.minecraft.world.phys.shapes.Shapes; import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Matrix3f; import org.joml.Quaternionf; import org.joml.Vector3d; import org.joml.Vector3f;
import java.util.ArrayList; import java.util.BitSet; import java.util.List;
public abstract class BlockGroupEntity extends Entity {
  private static final int SUBSTEPS = 4, ITERATIONS = 8, QUIET_TICKS = 10; private static final float DT = 0.05f, H = DT / SUBSTEPS, HARD = 2f, SLOP = 0.005f;
  private static final int[][] SIDES = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 0, 1 }, { 0, 0, -1 }, { 0, 1, 0 }, { 0, -1, 0 } };
  protected BlockGrid grid = new BlockGrid(); protected Quaternionf rotation = new Quaternionf(); protected Vector3f linear = new Vector3f(), angular = new Vector3f();
  protected Body body = new Body(linear, angular); protected Vector3d origin = new Vector3d();
  protected int restingTicks; protected Long2IntMap fires = new Long2IntOpenHashMap(); protected BitSet wetCells = new BitSet();
  private BodySettings settings = new BodySettings(); private int quiet; private boolean woke; private IntOpenHashSet touching = new IntOpenHashSet();
  private final Int2IntOpenHashMap lastCrush = new Int2IntOpenHashMap(); private double sweepX, sweepY, sweepZ;
  protected BlockGroupEntity(EntityType<? extends BlockGroupEntity> type, Level level) { super(type, level); }
  public record Impact(int cell, Vector3d at, Vector3f direction, float strength) {}
  private static final class Contact { int cell; double x, y, z; float depth, bias, jn, kn, approach; BlockState state; final Vector3f r = new Vector3f(), n = new Vector3f(), jt = new Vector3f(); }

  protected abstract BlockGroupEntity newPiece(ServerLevel level);
  protected void onPieceSpawned(BlockGroupEntity piece) {}
  protected float cellDensity(int cell) { return grid.kind(cell) == CellKind.SOLID ? 1f : 0f; }
  protected void configureBody(BodySettings body) {}
  protected boolean wantsSolid() { return true; }
  protected boolean softBlocksEntities() { return false; }
  protected float buoyancy(int cell) { return 0f; }
  protected float fluidDrag(int cell, boolean lava) { return 0f; }
  protected float currentSpeed() { return 0f; }
  protected double swayAmount() { return 0; }
  protected float riderWeightShare() { return 0f; }
  protected float landingShare() { return 1f; }
  protected float pushImpulse(float speed) { return 0f; }
  protected boolean burns() { return false; }
  protected boolean fireSpreadsToWorld() { return false; }
  protected boolean crushes() { return false; }
  protected float crushDamage(float speed) { return 0f; }
  protected ResourceKey<DamageType> crushDamageType() { return null; }
  protected Player crushAttacker(ServerLevel level) { return null; }
  protected boolean explosionsAffect() { return false; }
  protected boolean blastBreaks(int cell, double distance, float radius) { return false; }
  protected boolean canStrip(int cell) { return false; }
  protected SoundEvent impactSound(boolean heavy, BlockState state) { return null; }
  protected float impactSize() { return 1f; }
  protected void impactDust(ServerLevel level, Impact impact, double x, double y, double z) {}
  public double smokeAmount() { return 0; }
  public boolean cullsInnerSoft() { return false; }
  protected void onJoinedLevel() {}
  protected void onLeftLevel() {}
  protected void onPose(ServerLevel level) {}
  protected void onAwake(ServerLevel level) {}
  protected void onSettle(ServerLevel level, boolean wokeThisTick) {}
  protected void onEndTick(ServerLevel level) {}
  protected void onImpacts(ServerLevel level, List<Impact> impacts) {}
  protected boolean looseComponent(ServerLevel level, IntList cells) { return true; }
  protected void noSolidsLeft(ServerLevel level) {}
  protected void onCellsRemoved(ServerLevel level, IntList removed) {}
  protected String saveKey() { return "group"; }

  protected void setup(BlockGrid grid, Vector3d origin, Quaternionf rotation, Vector3f linVel, Vector3f angVel) {
    this.grid = grid; this.origin.set(origin); this.rotation.set(rotation); linear.set(linVel); angular.set(angVel); configure();
  }
  private void configure() { settings = new BodySettings(); configureBody(settings); massProperties(false); syncPos(); }
  private void massProperties(boolean keepMotion) {
    float m = 0; int n = 0; Vector3f c = new Vector3f(), mean = new Vector3f();
    for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
      float d = Math.max(0f, cellDensity(i)); m += d; n++;
      c.add((float) grid.cx(i) * d, (float) grid.cy(i) * d, (float) grid.cz(i) * d); mean.add((float) grid.cx(i), (float) grid.cy(i), (float) grid.cz(i));
    }
    if (n == 0) return;
    boolean massless = m <= 0; if (massless) { c.set(mean.div(n)); m = n; } else c.div(m);
    Matrix3f in = new Matrix3f().zero();
    for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
      float d = massless ? 1f : Math.max(0f, cellDensity(i)), x = (float) grid.cx(i) - c.x, y = (float) grid.cy(i) - c.y, z = (float) grid.cz(i) - c.z;
      in.m00 += d * (1 / 6f + y * y + z * z); in.m11 += d * (1 / 6f + x * x + z * z); in.m22 += d * (1 / 6f + x * x + y * y);
      in.m01 -= d * x * y; in.m02 -= d * x * z; in.m12 -= d * y * z;
    }
    in.m10 = in.m01; in.m20 = in.m02; in.m21 = in.m12;
    if (keepMotion) linear.add(new Vector3f(angular).cross(rotation.transform(new Vector3f(c).sub(body.com))));
    body.mass = m; body.invMass = 1 / m; body.invInertia.set(in).invert(); body.com.set(c);
  }
  private Vector3d comWorld(Vector3d dest) { Vector3f c = rotation.transform(new Vector3f(body.com)); return dest.set(origin.x + c.x, origin.y + c.y, origin.z + c.z); }
  private void syncPos() { if (grid.liveCount() == 0) return; Vector3d c = comWorld(new Vector3d()); setPos(c.x, c.y, c.z); }
  private void wake() { if (!body.active) woke = true; body.active = true; quiet = 0; restingTicks = 0; }

  @Override public void tick() {
    if (!(level() instanceof ServerLevel level) || grid.liveCount() == 0) return;
    if (body.active) {
      restingTicks = 0; onPose(level); step(level); if (isRemoved()) return;
      if (body.active) onAwake(level);
    } else if (++restingTicks % 20 == 0 && contacts(level, comWorld(new Vector3d()), 0.05).isEmpty()) wake();
    if (isRemoved()) return;
    tickFires(level); if (isRemoved()) return;
    boolean w = woke; woke = false; onSettle(level, w); if (isRemoved()) return;
    onEndTick(level); if (!isRemoved()) syncPos();
  }

  private void step(ServerLevel level) {
    float g = 9.81f * settings.gravityFactor; boolean contacted = false;
    IntOpenHashSet now = new IntOpenHashSet(); Int2ObjectOpenHashMap<Contact> hits = new Int2ObjectOpenHashMap<>(); Vector3d com = new Vector3d();
    for (int s = 0; s < SUBSTEPS; s++) {
      linear.y -= g * H; linear.mul(Math.max(0f, 1 - settings.linearDamping * H)); angular.mul(Math.max(0f, 1 - settings.angularDamping * H));
      List<Contact> cs = contacts(level, comWorld(com), 0);
      if (!cs.isEmpty()) { contacted = true; solve(cs); correct(cs); }
      for (Contact c : cs) {
        now.add(c.cell);
        Contact was = hits.get(c.cell);
        if (!touching.contains(c.cell) && c.approach > HARD && (was == null || was.approach < c.approach)) hits.put(c.cell, c);
      }
      comWorld(com).add(linear.x * H, linear.y * H, linear.z * H);
      float w = angular.length();
      if (w > 1e-7f) rotation.premul(new Quaternionf().rotationAxis(w * H, angular.x / w, angular.y / w, angular.z / w)).normalize();
      Vector3f c = rotation.transform(new Vector3f(body.com)); origin.set(com.x - c.x, com.y - c.y, com.z - c.z);
    }
    touching = now;
    if (!hits.isEmpty()) {
      List<Impact> impacts = new ArrayList<>();
      for (Contact c : hits.values()) {
        Impact im = new Impact(c.cell, new Vector3d(c.x, c.y, c.z), new Vector3f(c.n), c.approach); impacts.add(im);
        SoundEvent sound = impactSound(c.approach > 6f && grid.kind(c.cell) == CellKind.SOLID, c.state);
        if (sound != null) level.playSound(null, c.x, c.y, c.z, sound, SoundSource.BLOCKS, impactSize() * Math.min(1f, c.approach / 8f), 0.9f + random.nextFloat() * 0.2f);
        impactDust(level, im, c.x, c.y, c.z);
      }
      onImpacts(level, impacts); if (isRemoved()) return;
    }
    if (crushes()) crush(level);
    if (contacted && linear.lengthSquared() < 1e-4f && angular.lengthSquared() < 1e-4f) { linear.zero(); angular.zero(); }
    syncPos(); if (isSolid()) liftStanding(level);
    quiet = contacted && linear.length() < 0.1f && angular.length() < 0.1f ? quiet + 1 : 0;
    if (quiet >= QUIET_TICKS) { body.active = false; linear.zero(); angular.zero(); quiet = 0; }
  }

  private boolean collides(int cell) { CellKind k = grid.kind(cell); return k == CellKind.SOLID || k == CellKind.SOFT && !settings.passesSoftTerrain; }
  private static boolean solidAt(ServerLevel level, BlockPos.MutableBlockPos at, int x, int y, int z) {
    BlockState s = level.getBlockState(at.set(x, y, z)); return !s.isAir() && !s.getCollisionShape(level, at).isEmpty();
  }
  private List<Contact> contacts(ServerLevel level, Vector3d com, double drop) {
    List<Contact> out = new ArrayList<>(); LongOpenHashSet seen = new LongOpenHashSet(); PhysicsSpace space = LevelPhysics.of(level);
    BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(), near = new BlockPos.MutableBlockPos(); Vector3f p = new Vector3f();
    for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
      if (!collides(i)) continue;
      for (int k = 0; k < 8; k++) {
        int gx = grid.x(i) + (k & 1), gy = grid.y(i) + (k >> 1 & 1), gz = grid.z(i) + (k >> 2 & 1);
        if (!seen.add(BlockPos.asLong(gx, gy, gz))) continue;
        rotation.transform(p.set(gx, gy, gz));
        double wx = origin.x + p.x, wy = origin.y + p.y - drop, wz = origin.z + p.z;
        int bx = (int) Math.floor(wx), by = (int) Math.floor(wy), bz = (int) Math.floor(wz);
        at.set(bx, by, bz); space.terrain.add(at.asLong());
        BlockState state = level.getBlockState(at); if (state.isAir() || settings.passesSoftTerrain && state.is(BlockTags.LEAVES)) continue;
        VoxelShape shape = state.getCollisionShape(level, at); if (shape.isEmpty()) continue;
        double lx = wx - bx, ly = wy - by, lz = wz - bz;
        for (AABB b : shape.toAabbs()) {
          if (!(lx >= b.minX && lx < b.maxX && ly >= b.minY && ly < b.maxY && lz >= b.minZ && lz < b.maxZ)) continue;
          double[] depth = { lx - b.minX, b.maxX - lx, ly - b.minY, b.maxY - ly, lz - b.minZ, b.maxZ - lz };
          boolean[] edge = { b.minX <= 0, b.maxX >= 1, b.minY <= 0, b.maxY >= 1, b.minZ <= 0, b.maxZ >= 1 };
          int face = -1;
          for (int f = 0; f < 6; f++) {
            int sx = f == 0 ? -1 : f == 1 ? 1 : 0, sy = f == 2 ? -1 : f == 3 ? 1 : 0, sz = f == 4 ? -1 : f == 5 ? 1 : 0;
            if (edge[f] && solidAt(level, near, bx + sx, by + sy, bz + sz)) continue;
            if (face < 0 || depth[f] < depth[face]) face = f;
          }
          if (face < 0) face = 3;
          Contact c = new Contact(); c.cell = i; c.x = wx; c.y = wy; c.z = wz; c.depth = (float) depth[face]; c.state = state;
          c.n.set(face == 0 ? -1 : face == 1 ? 1 : 0, face == 2 ? -1 : face == 3 ? 1 : 0, face == 4 ? -1 : face == 5 ? 1 : 0);
          c.r.set((float) (wx - com.x), (float) (wy + drop - com.y), (float) (wz - com.z)); out.add(c);
          break;
        }
      }
    }
    return out;
  }
  private Matrix3f worldInvInertia() { Matrix3f rm = new Matrix3f().set(rotation); return new Matrix3f(rm).mul(body.invInertia).mul(rm.transpose()); }
  private float effMass(Matrix3f iw, Vector3f r, Vector3f d) { Vector3f t = iw.transform(new Vector3f(r).cross(d)).cross(r); return body.invMass + d.dot(t); }
  private void apply(Matrix3f iw, Vector3f r, float jx, float jy, float jz) {
    linear.add(jx * body.invMass, jy * body.invMass, jz * body.invMass); angular.add(iw.transform(new Vector3f(r).cross(jx, jy, jz)));
  }
  private Vector3f velocityAt(Vector3f r, Vector3f dest) { return new Vector3f(angular).cross(r, dest).add(linear); }
  private void solve(List<Contact> cs) {
    Matrix3f iw = worldInvInertia(); Vector3f v = new Vector3f(), t = new Vector3f();
    for (Contact c : cs) { c.kn = effMass(iw, c.r, c.n); c.approach = Math.max(0f, -velocityAt(c.r, v).dot(c.n)); c.bias = c.approach > 1f ? settings.restitution * c.approach : 0f; }
    for (int it = 0; it < ITERATIONS; it++) for (Contact c : cs) {
      float vn = velocityAt(c.r, v).dot(c.n), jn = Math.max(0f, c.jn + (c.bias - vn) / c.kn), dj = jn - c.jn; c.jn = jn;
      apply(iw, c.r, c.n.x * dj, c.n.y * dj, c.n.z * dj);
      velocityAt(c.r, v); v.sub(t.set(c.n).mul(v.dot(c.n))); float len = v.length(); if (len < 1e-6f) continue;
      t.set(v).div(len); float kt = effMass(iw, c.r, t);
      Vector3f jt = new Vector3f(c.jt).sub(t.mul(len / kt)); float max = settings.friction * c.jn; if (jt.length() > max) jt.normalize(max);
      Vector3f d = new Vector3f(jt).sub(c.jt); c.jt.set(jt); apply(iw, c.r, d.x, d.y, d.z);
    }
  }
  private void correct(List<Contact> cs) {
    float[] pos = new float[3], neg = new float[3];
    for (Contact c : cs) for (int a = 0; a < 3; a++) { float n = c.n.get(a); if (n > 0) pos[a] = Math.max(pos[a], c.depth); else if (n < 0) neg[a] = Math.max(neg[a], c.depth); }
    for (int a = 0; a < 3; a++) {
      double push = 0.5 * (Math.max(0, pos[a] - SLOP) - Math.max(0, neg[a] - SLOP));
      if (a == 0) origin.x += push; else if (a == 1) origin.y += push; else origin.z += push;
    }
  }
  private void applyAt(double x, double y, double z, float jx, float jy, float jz) {
    Vector3d c = comWorld(new Vector3d()); apply(worldInvInertia(), new Vector3f((float) (x - c.x), (float) (y - c.y), (float) (z - c.z)), jx, jy, jz);
  }
  private void liftStanding(ServerLevel level) {
    for (Entity e : level.getEntities(this, getBoundingBox().inflate(0, 0.3, 0))) {
      if (e instanceof BlockGroupEntity) continue;
      double gap = surfaceGap(e.getBoundingBox());
      if (gap < 0 && gap > -0.3) e.setPos(e.getX(), e.getY() - gap, e.getZ());
    }
  }
  private void crush(ServerLevel level) {
    DamageSource source = null; Vector3f v = new Vector3f();
    for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) {
      if (grid.kind(i) != CellKind.SOLID || pointVelocity(i, v).y >= 0) continue;
      float speed = v.length(); if (speed < 4f) continue;
      AABB box = cellBox(i).expandTowards(v.x * DT, v.y * DT, v.z * DT);
      for (Entity e : level.getEntities(this, box)) {
        if (!(e instanceof LivingEntity living) || !living.isAlive() || tickCount - lastCrush.getOrDefault(e.getId(), -100) < 10) continue;
        float damage = crushDamage(speed); if (damage <= 0) continue;
        if (source == null) source = level.damageSources().source(crushDamageType(), crushAttacker(level));
        living.hurtServer(level, source, damage); lastCrush.put(e.getId(), tickCount);
      }
    }
  }

  private void tickFires(ServerLevel level) {
    if (fires.isEmpty()) return;
    if (!burns()) { fires.clear(); return; }
    IntList burnt = new IntArrayList(); Long2IntOpenHashMap caught = new Long2IntOpenHashMap();
    for (Long2IntMap.Entry e : fires.long2IntEntrySet()) {
      int cell = (int) e.getLongKey(), age = e.getIntValue();
      if (!grid.isLive(cell)) continue;
      if (random.nextInt(10) == 0) {
        age++;
        int n = grid.liveAt(grid.x(cell) + random.nextInt(3) - 1, grid.y(cell) + random.nextInt(3) - 1, grid.z(cell) + random.nextInt(3) - 1);
        if (n >= 0 && !fires.containsKey(n) && random.nextInt(3) == 0) caught.put(n, 0);
        if (fireSpreadsToWorld() && random.nextInt(4) == 0) igniteWorld(level, cell);
      }
      if (age >= 15) burnt.add(cell); else caught.put(cell, age);
    }
    fires.clear(); fires.putAll(caught);
    if (!burnt.isEmpty()) { burst(level, burnt, false); removeCells(level, burnt); }
  }
  private void igniteWorld(ServerLevel level, int cell) {
    Vector3d w = cellToWorld(cell, new Vector3d()); int[] d = SIDES[random.nextInt(4)];
    BlockPos at = BlockPos.containing(w.x + d[0], w.y, w.z + d[2]); BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
    if (level.getBlockState(at).isAir() && solidAt(level, below, at.getX(), at.getY() - 1, at.getZ())) level.setBlock(at, Blocks.FIRE.defaultBlockState(), 3);
  }
  public void catchFires(Long2IntMap fires) {
    if (!burns()) return;
    for (Long2IntMap.Entry e : fires.long2IntEntrySet()) {
      int x = BlockPos.getX(e.getLongKey()), y = BlockPos.getY(e.getLongKey()), z = BlockPos.getZ(e.getLongKey()), cell = grid.liveAt(x, y, z);
      for (int[] d : SIDES) if (cell < 0) cell = grid.liveAt(x + d[0], y + d[1], z + d[2]);
      if (cell >= 0) this.fires.put(cell, e.getIntValue());
    }
  }
  public void igniteNear(Vec3 at, double radius) {
    if (!burns()) return; Vector3d w = new Vector3d();
    for (int i = grid.firstLive(); i >= 0; i = grid.nextLive(i)) if (cellToWorld(i, w).distanceSquared(at.x, at.y, at.z) <= radius * radius && !fires.containsKey(i)) fires.put(i, 0);
  }
  protected boolean onFire(int cell) { return fires.containsKey(cell); }

  public BlockGrid grid() { return grid; }
  public int cellAt(double x, double y, double z) {
    Vector3d p = rotation.transformInverse(new Vector3d(x - origin.x, y - origin.y, z - origin.z));
    return grid.liveAt((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z));
  }
  public Vector3d cellToWorld(int cell, Vector3d dest) { localToWorld(grid.cx(cell), grid.cy(cell), grid.cz(cell), dest); return dest; }
  public void localToWorld(double x, double y, double z, Vector3d dest) { rotation.transform(dest.set(x, y, z)).add(origin); }
  public Vector3f worldDirection(float x, float y, float z) { return rotation.transform(new Vector3f(x, y, z)); }
  public Vector3f pointVelocity(int cell, Vector3f dest) {
    Vector3f r = rotation.transform(new Vector3f((float) grid.cx(cell), (float) grid.cy(cell), (float) grid.cz(cell)).sub(body.com)); return velocityAt(r, dest);
  }
  public void nudge(float vx, float vy, float vz) { linear.add(vx, vy, vz); wake(); }
  public void landed(Entity entity, float fallDistance) {
    float share = landingShare(); if (share <= 0 || grid.liveCount() == 0) return;
    float j = share * 70f * (float) Math.sqrt(2 * 9.81 * Math.max(0, fallDistance));
    applyAt(entity.getX(), entity.getBoundingBox().minY, entity.getZ(), 0, -j, 0); wake();
  }

  protected void burst(ServerLevel level, IntList cells, boolean drops) {
    Vector3d w = new Vector3d();
    for (int i = 0; i < cells.size(); i++) {
      int c = cells.getInt(i); cellToWorld(c, w);
      level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grid.state(c)), w.x, w.y, w.z, 8, 0.3, 0.3, 0.3, 0.05);
      if (drops && !onFire(c)) for (ItemStack s : Block.getDrops(grid.state(c), level, BlockPos.containing(w.x, w.y, w.z), null)) spawnDrop(level, s, w);
    }
  }
  protected void removeCells(ServerLevel level, IntList cells) {
    IntList gone = new IntArrayList();
    for (int i = 0; i < cells.size(); i++) if (grid.isLive(cells.getInt(i))) { grid.remove(cells.getInt(i)); gone.add(cells.getInt(i)); }
    finishRemoval(level, gone);
  }
  protected void finishRemoval(ServerLevel level, IntList removed) {
    if (removed.isEmpty() || isRemoved()) return;
    boolean solids = false;
    for (int i = 0; i < removed.size(); i++) { fires.remove(removed.getInt(i)); solids |= grid.kind(removed.getInt(i)) == CellKind.SOLID; }
    onCellsRemoved(level, removed);
    if (isRemoved()) return;
    if (grid.liveCount() == 0) { discard(); return; }
    if (grid.liveSolidCount() == 0) { massProperties(true); wake(); if (solids) noSolidsLeft(level); return; }
    List<IntList> pieces = grid.components(LongSets.EMPTY_SET);
    if (pieces.size() > 1) {
      List<IntList> solid = new ArrayList<>();
      for (IntList p : pieces) {
        if (solidCount(p) > 0) solid.add(p);
        else if (looseComponent(level, p)) { burst(level, p, true); for (int i = 0; i < p.size(); i++) grid.remove(p.getInt(i)); onCellsRemoved(level, p); }
      }
      IntList gone = new IntArrayList(); separate(level, solid, gone); if (!gone.isEmpty()) onCellsRemoved(level, gone);
    }
    if (isRemoved()) return;
    massProperties(true); wake(); syncPos();
  }
  private int solidCount(IntList cells) { int n = 0; for (int i = 0; i < cells.size(); i++) if (grid.kind(cells.getInt(i)) == CellKind.SOLID) n++; return n; }
  protected void separate(ServerLevel level, List<IntList> pieces, IntList gone) {
    if (pieces.size() < 2) return;
    int keep = 0;
    for (int i = 1; i < pieces.size(); i++) {
      int a = solidCount(pieces.get(i)), b = solidCount(pieces.get(keep));
      if (a > b || a == b && pieces.get(i).size() > pieces.get(keep).size()) keep = i;
    }
    for (int i = 0; i < pieces.size(); i++) {
      IntList p = pieces.get(i); if (i == keep || solidCount(p) == 0) continue;
      BlockGrid g = new BlockGrid(); BlockGroupEntity piece = newPiece(level);
      for (int j = 0; j < p.size(); j++) {
        int c = p.getInt(j), n = g.add(grid.x(c), grid.y(c), grid.z(c), grid.state(c), grid.kind(c));
        if (fires.containsKey(c)) piece.fires.put(n, fires.get(c));
      }
      piece.setup(g, origin, rotation, linear, angular);
      piece.linear.add(new Vector3f(angular).cross(rotation.transform(new Vector3f(piece.body.com).sub(body.com))));
      onPieceSpawned(piece); level.addFreshEntity(piece);
      for (int j = 0; j < p.size(); j++) { grid.remove(p.getInt(j)); fires.remove(p.getInt(j)); gone.add(p.getInt(j)); }
    }
  }
  protected void spawnDrop(ServerLevel level, ItemStack stack, Vector3d at) { level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, stack)); }
  protected void dropEverything(ServerLevel level) {
    Vector3d w = new Vector3d();
    for (int c = grid.firstLive(); c >= 0; c = grid.nextLive(c)) {
      if (onFire(c)) continue; cellToWorld(c, w);
      for (ItemStack s : Block.getDrops(grid.state(c), level, BlockPos.containing(w.x, w.y, w.z), null)) spawnDrop(level, s, w);
    }
  }

  public boolean isSolid() { return wantsSolid(); }
  @Override public boolean canBeCollidedWith() { return isSolid(); }
  private boolean blocks(int cell) { CellKind k = grid.kind(cell); return k == CellKind.SOLID || k == CellKind.SOFT && softBlocksEntities(); }
  private static double max(float a, float b, float c) { return Math.max(Math.abs(a), Math.max(Math.abs(b), Math.abs(c))); }
  // A rotated cell answers entity queries as a box as wide as its longest extent along each world axis, so neighbouring cells of a yawed trunk do not overlap.
  private AABB cellBox(int cell) {
    Vector3d c = cellToWorld(cell, new Vector3d()); Matrix3f m = new Matrix3f().set(rotation);
    double ex = 0.5 * max(m.m00, m.m10, m.m20), ey = 0.5 * max(m.m01, m.m11, m.m21), ez = 0.5 * max(m.m02, m.m12, m.m22);
    return new AABB(c.x - ex, c.y - ey, c.z - ez, c.x + ex, c.y + ey, c.z + ez);
  }
  private List<AABB> boxes() { List<AABB> out = new ArrayList<>(); for (int c = grid.firstLive(); c >= 0; c = grid.nextLive(c)) if (blocks(c)) out.add(cellBox(c)); return out; }
  @Override protected AABB makeBoundingBox() {
    if (grid == null || grid.liveCount() == 0) return super.makeBoundingBox();
    double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
    for (int c = grid.firstLive(); c >= 0; c = grid.nextLive(c)) {
      AABB a = cellBox(c);
      b[0] = Math.min(b[0], a.minX); b[1] = Math.min(b[1], a.minY); b[2] = Math.min(b[2], a.minZ); b[3] = Math.max(b[3], a.maxX); b[4] = Math.max(b[4], a.maxY); b[5] = Math.max(b[5], a.maxZ);
    }
    return new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
  }
  @Override public void collectCollisions(AABB area, List<VoxelShape> out) { if (isSolid() && grid != null) for (AABB b : boxes()) if (b.intersects(area)) out.add(Shapes.create(b)); }
  private static boolean overlaps(AABB a, AABB b) { return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ; }
  public boolean touches(AABB box) { for (AABB b : boxes()) if (overlaps(b, box)) return true; return false; }
  public double topAt(double x, double z) {
    double top = Double.NaN;
    for (AABB b : boxes()) if (x >= b.minX && x <= b.maxX && z >= b.minZ && z <= b.maxZ && !(b.maxY <= top)) top = b.maxY;
    return top;
  }
  public double surfaceGap(AABB box) {
    double gap = Double.NaN;
    for (AABB b : boxes()) {
      if (!(b.maxX > box.minX && b.minX < box.maxX && b.maxZ > box.minZ && b.minZ < box.maxZ) || b.minY >= box.minY) continue;
      if (!(box.minY - b.maxY >= gap)) gap = box.minY - b.maxY;
    }
    return gap;
  }
  public double sweep(AABB box, Direction.Axis axis, double distance) {
    int a = axis.ordinal(); double d = distance; sweepX = sweepY = sweepZ = 0;
    double[] lo = { box.minX, box.minY, box.minZ }, hi = { box.maxX, box.maxY, box.maxZ };
    for (AABB b : boxes()) {
      double[] bl = { b.minX, b.minY, b.minZ }, bh = { b.maxX, b.maxY, b.maxZ }; boolean across = true;
      for (int o = 0; o < 3; o++) if (o != a && !(bh[o] > lo[o] + 1e-7 && bl[o] < hi[o] - 1e-7)) across = false;
      if (!across) continue;
      int sign = 0;
      if (distance > 0 && hi[a] <= bl[a] + 1e-7 && bl[a] - hi[a] < d) { d = Math.max(0, bl[a] - hi[a]); sign = -1; }
      else if (distance < 0 && lo[a] >= bh[a] - 1e-7 && bh[a] - lo[a] > d) { d = Math.min(0, bh[a] - lo[a]); sign = 1; }
      if (sign != 0) { sweepX = a == 0 ? sign : 0; sweepY = a == 1 ? sign : 0; sweepZ = a == 2 ? sign : 0; }
    }
    return d;
  }
  public double sweepNormalX() { return sweepX; }
  public double sweepNormalY() { return sweepY; }
  public double sweepNormalZ() { return sweepZ; }

  @Override public void onAddedToLevel() { super.onAddedToLevel(); if (!level().isClientSide()) LevelPhysics.of(level()).bodies.add(body); onJoinedLevel(); }
  @Override public void onRemovedFromLevel() { super.onRemovedFromLevel(); LevelPhysics.of(level()).bodies.remove(body); onLeftLevel(); }
  @Override protected void addAdditionalSaveData(CompoundTag tag) { CompoundTag group = new CompoundTag(); writeGroup(group); tag.put(saveKey(), group); }
  @Override protected void readAdditionalSaveData(CompoundTag tag) { readGroup(tag.getCompound(saveKey())); }
  protected void writeGroup(CompoundTag tag) {
    int n = grid.size(); int[] xs = new int[n], ys = new int[n], zs = new int[n], kinds = new int[n], live = new int[n]; List<BlockState> states = new ArrayList<>();
    for (int i = 0; i < n; i++) { xs[i] = grid.x(i); ys[i] = grid.y(i); zs[i] = grid.z(i); kinds[i] = grid.kind(i).ordinal(); live[i] = grid.isLive(i) ? 1 : 0; states.add(grid.state(i)); }
    tag.putIntArray("CellX", xs); tag.putIntArray("CellY", ys); tag.putIntArray("CellZ", zs); tag.putIntArray("Kinds", kinds); tag.putIntArray("Live", live);
    tag.store("States", BlockState.CODEC.listOf(), states);
    tag.putDouble("OriginX", origin.x); tag.putDouble("OriginY", origin.y); tag.putDouble("OriginZ", origin.z);
    writeVector(tag, "Rotation", new Vector3f(rotation.x, rotation.y, rotation.z)); tag.putFloat("RotationW", rotation.w);
    writeVector(tag, "Linear", linear); writeVector(tag, "Angular", angular); tag.putBoolean("Awake", body.active); tag.putInt("Resting", restingTicks);
    int[] fc = new int[fires.size()], fa = new int[fires.size()]; int k = 0;
    for (Long2IntMap.Entry e : fires.long2IntEntrySet()) { fc[k] = (int) e.getLongKey(); fa[k++] = e.getIntValue(); }
    tag.putIntArray("FireCells", fc); tag.putIntArray("FireAges", fa);
  }
  protected void readGroup(CompoundTag tag) {
    int[] xs = tag.getIntArray("CellX"), ys = tag.getIntArray("CellY"), zs = tag.getIntArray("CellZ"), kinds = tag.getIntArray("Kinds"), live = tag.getIntArray("Live");
    List<BlockState> states = tag.read("States", BlockState.CODEC.listOf()).orElse(List.of());
    BlockGrid g = new BlockGrid();
    for (int i = 0; i < xs.length && i < states.size(); i++) g.add(xs[i], ys[i], zs[i], states.get(i), CellKind.values()[kinds[i]]);
    for (int i = 0; i < live.length; i++) if (live[i] == 0) g.remove(i);
    Vector3f q = new Vector3f(); readVector(tag, "Rotation", q); rotation.set(q.x, q.y, q.z, tag.contains("RotationW") ? tag.getFloat("RotationW") : 1f).normalize();
    grid = g; origin.set(tag.getDouble("OriginX"), tag.getDouble("OriginY"), tag.getDouble("OriginZ"));
    readVector(tag, "Linear", linear); readVector(tag, "Angular", angular); body.active = tag.getBoolean("Awake"); restingTicks = tag.getInt("Resting");
    int[] fc = tag.getIntArray("FireCells"), fa = tag.getIntArray("FireAges"); fires.clear();
    for (int i = 0; i < fc.length && i < fa.length; i++) fires.put(fc[i], fa[i]);
    configure();
  }
  protected static void readVector(CompoundTag tag, String key, Vector3f dest) { if (tag.contains(key + "X")) dest.set(tag.getFloat(key + "X"), tag.getFloat(key + "Y"), tag.getFloat(key + "Z")); }
  protected static void writeVector(CompoundTag tag, String key, Vector3f value) { tag.putFloat(key + "X", value.x); tag.putFloat(key + "Y", value.y); tag.putFloat(key + "Z", value.z); }
}
